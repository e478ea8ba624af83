// Stand-in for Minecraft's BlockState: a block with property values; the real game can't be had
// here.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean isAir() { return owner == Blocks.AIR; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) v;
    }

    /**
     * Any value is accepted and a fresh state is built on each call, unlike Minecraft, which
     * throws for a value the property does not allow and returns one shared state.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(owner, copy);
    }

    public boolean isSignalSource() { return owner.isSignalSource(this); }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    /**
     * States compare by block and values here, while Minecraft's shared states compare by
     * identity.
     */
    @Override public boolean equals(Object o) {
        return o instanceof BlockState s && s.owner == owner && s.values.equals(values);
    }
    @Override public int hashCode() { return System.identityHashCode(owner) * 31 + values.hashCode(); }
    @Override public String toString() { return "Block{" + owner + "}" + values; }
}
