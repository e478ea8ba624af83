// Stand-in for Minecraft's BlockBehaviour: block properties and the overridable callbacks the level
// drives; the real game can't be had here.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected BlockBehaviour(Properties properties) {}

    /** Called on the old state after the level holds the new one. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {}

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}

    protected boolean isSignalSource(BlockState state) { return false; }

    public static class Properties {
        public static Properties of() { return new Properties(); }

        /**
         * Settings are ignored here; Minecraft's Properties store them.
         */
        public Properties mapColor(MapColor color) { return this; }

        public Properties strength(float strength) { return this; }

        public Properties noOcclusion() { return this; }
    }
}
