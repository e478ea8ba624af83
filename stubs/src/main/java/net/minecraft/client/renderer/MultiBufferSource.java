// Stand-in for Minecraft's MultiBufferSource (the mod draws through Tesselator instead); the real
// game can't be had here.
package net.minecraft.client.renderer;

public interface MultiBufferSource {}
