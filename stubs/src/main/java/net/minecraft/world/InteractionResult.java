// Stand-in for Minecraft 1.21.1's InteractionResult; the real game can't be had here.
package net.minecraft.world;

/**
 * Only three of the 1.21.1 values; CONSUME and the others are left out.
 */
public enum InteractionResult { SUCCESS, PASS, FAIL }
