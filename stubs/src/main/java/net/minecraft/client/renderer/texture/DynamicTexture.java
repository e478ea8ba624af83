// Stand-in for Minecraft's DynamicTexture (a texture made from a NativeImage); the real game can't be
// had here.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    @Override public NativeImage pixels() { return pixels; }
}
