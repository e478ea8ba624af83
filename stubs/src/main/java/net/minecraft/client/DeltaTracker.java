// Stand-in for Minecraft's DeltaTracker; the real game can't be had here.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
