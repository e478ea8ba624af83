// Stand-in for Minecraft's Blocks (the few the host needs); the real game can't be had here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of());
    public static final Block REDSTONE_BLOCK = new PoweredBlock(BlockBehaviour.Properties.of());

    private Blocks() {}
}
