// Stand-in for Minecraft's PoweredBlock (the redstone block): a constant signal source; the real game
// can't be had here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class PoweredBlock extends Block {
    public PoweredBlock(Properties properties) { super(properties); }

    /**
     * Gives no signal strength; Minecraft's gives 15 on every side.
     */
    @Override protected boolean isSignalSource(BlockState state) { return true; }
}
