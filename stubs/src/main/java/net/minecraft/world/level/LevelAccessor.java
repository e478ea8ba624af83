// Stand-in for Minecraft's LevelAccessor; the real game can't be had here.
package net.minecraft.world.level;

public interface LevelAccessor {
    boolean isClientSide();
}
