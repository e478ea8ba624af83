// Stand-in for Minecraft's BlockEntity with NeoForge's onLoad/onChunkUnloaded hooks; the real game
// can't be had here.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() { return type; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState blockState) { this.blockState = blockState; }
    public void setRemoved() { remove = true; }

    /** NeoForge: called once the block entity is in a loaded level. */
    public void onLoad() {}

    /** NeoForge: called when the chunk holding it unloads. */
    public void onChunkUnloaded() {}
}
