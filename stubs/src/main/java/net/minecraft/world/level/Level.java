// Stand-in for Minecraft's Level: block states, block entities and entities at positions, with the
// game's update order on a block change; the real game can't be had here.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements LevelAccessor {
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(boolean isClientSide) { this.isClientSide = isClientSide; }

    @Override public boolean isClientSide() { return isClientSide; }

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Stand-in helper: the loaded block entities, for the frame renderer. */
    public List<BlockEntity> blockEntityList() { return new ArrayList<>(blockEntities.values()); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Ignores isMoving and always sets air; Minecraft leaves the fluid there.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * The new state is stored first; the old state's onRemove sees it. Only a change of block
     * removes the old block entity and creates the new one; then the neighbours are told.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.isAir()) states.remove(pos); else states.put(pos, state);
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity oldBe = blockEntities.get(pos);
        // The block entity goes before onRemove here; on a Minecraft server, onRemove removes it.
        if (blockChanged && oldBe != null) {
            blockEntities.remove(pos);
            oldBe.setRemoved();
        }
        old.onRemove(this, pos, state, false);
        if (blockChanged && state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = eb.newBlockEntity(pos, state);
            if (be != null) {
                be.setLevel(this);
                blockEntities.put(pos, be);
                be.onLoad();
            }
        } else if (!blockChanged && oldBe != null) {
            oldBe.setBlockState(state);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction d : Direction.values()) {
                BlockPos nb = pos.relative(d);
                getBlockState(nb).handleNeighborChanged(this, nb, state.getBlock(), pos, false);
            }
        }
        return true;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            // Any adjacent signal source counts, even at strength zero; Minecraft checks signal
            // strength.
            if (getBlockState(pos.relative(d)).isSignalSource()) return true;
        }
        return false;
    }

    public boolean addFreshEntity(Entity entity) { return entities.add(entity); }

    /** Stand-in helper: entities added to this level (dropped items). */
    public List<Entity> entityList() { return new ArrayList<>(entities); }

    /** Stand-in helper: unloading tells every block entity its chunk went away. */
    public void unloadBlockEntities() {
        for (BlockEntity be : blockEntityList()) be.onChunkUnloaded();
    }
}
