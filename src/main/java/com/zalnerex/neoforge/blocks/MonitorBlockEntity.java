/*
 * Block entity that tells ScreenGroupManager when its monitor joins a loaded level and when it
 * leaves, whether by removal or by its chunk unloading. The manager learns only the position on
 * leaving.
 */
package com.zalnerex.neoforge.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Reports its monitor to {@link ScreenGroupManager} while loaded; drawn by {@link MonitorBER}. */
public class MonitorBlockEntity extends BlockEntity {

    public MonitorBlockEntity(BlockPos pos, BlockState state) {
        super(ZalneRexBlocks.MONITOR_BE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The manager is told only once a level is attached; the unload calls below need only the
        // position.
        if (level != null) ScreenGroupManager.onLoaded(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        ScreenGroupManager.onUnloaded(worldPosition);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Chunk unloading is reported the same way as removal, so the manager treats both as the
        // monitor going away.
        ScreenGroupManager.onUnloaded(worldPosition);
    }
}
