// Stand-in for Minecraft's RegistryFriendlyByteBuf; the real game can't be had here.
package net.minecraft.network;

/**
 * Carries no RegistryAccess, unlike the game's, which takes one in its constructor.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {}
