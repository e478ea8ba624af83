package com.zalnerex.neoforge.online;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Pulls the local player's head from their resolved skin texture and
 * returns it as a small PNG byte array.
 *
 * Both the base 8x8 head pixels (grid (8..15, 8..15)) and the hat
 * overlay (grid (40..47, 8..15)) are composited, so skins with a hat
 * layer keep it.
 *
 * The flow:
 *   1. Look up the player's skin texture via the texture manager and
 *      take its GPU texture id.
 *   2. Download the skin into a 64x64 {@link NativeImage} via
 *      {@link NativeImage#downloadTexture}.
 *   3. Crop the head + hat sub-rects, alpha-composite, encode as PNG.
 *
 * Returns null if not on the render thread, the player isn't loaded yet,
 * the skin texture isn't available, or any image-handling step fails.
 */
public final class SkinHeadExtractor {

    private SkinHeadExtractor() {}

    public static byte[] extractOwnHeadPng() {
        if (!RenderSystem.isOnRenderThread()) {
            // GL work has to happen on the render thread; bail rather
            // than crash.
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return null;

        PlayerSkin skin = player.getSkin();
        ResourceLocation rl = skin.texture();
        AbstractTexture tex = mc.getTextureManager().getTexture(rl);
        if (tex == null) return null;

        // Bind the resolved GPU id and download into a CPU NativeImage.
        int texId = tex.getId();
        // 0 is never a valid GL texture name.
        if (texId <= 0) return null;

        NativeImage full = null;
        NativeImage head = null;
        try {
            // Assumes the 64x64 skin layout: head at (8..15, 8..15), hat at (40..47, 8..15).
            full = new NativeImage(64, 64, false);
            RenderSystem.bindTexture(texId);
            // downloadTexture reads level 0 of whatever texture is bound, so the bind above must
            // come first.
            full.downloadTexture(0, false);

            // 8x8 output image for the composited head.
            head = new NativeImage(8, 8, false);

            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    int base = full.getPixelRGBA(8 + x, 8 + y);
                    int hat  = full.getPixelRGBA(40 + x, 8 + y);
                    int composite = alphaOver(base, hat);
                    head.setPixelRGBA(x, y, composite);
                }
            }
            // Encoded to PNG here, before finally closes the image.
            return head.asByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            // Frees the native image memory on every path, including the early return of the PNG.
            if (full != null) full.close();
            if (head != null) head.close();
        }
    }

    /** {@code over} drawn on top of {@code under}, ABGR-packed (the
     *  format NativeImage uses, low byte = R). */
    private static int alphaOver(int under, int over) {
        int aOver = (over >>> 24) & 0xFF;
        // Fully transparent hat pixels leave the base unchanged; fully opaque ones replace it.
        if (aOver == 0) return under;
        if (aOver == 0xFF) return over;

        int rOver = over & 0xFF;
        int gOver = (over >> 8) & 0xFF;
        int bOver = (over >> 16) & 0xFF;

        int aUnder = (under >>> 24) & 0xFF;
        int rUnder = under & 0xFF;
        int gUnder = (under >> 8) & 0xFF;
        int bUnder = (under >> 16) & 0xFF;

        // Integer "over" blend, truncating. For example, aOver 128 over aUnder 255 gives 128 +
        // 255*127/255 = 255. A red of 255 over 0 at aOver 128 gives 255*128/255 = 128.
        int outA = aOver + (aUnder * (255 - aOver) / 255);
        int outR = (rOver * aOver + rUnder * (255 - aOver)) / 255;
        int outG = (gOver * aOver + gUnder * (255 - aOver)) / 255;
        int outB = (bOver * aOver + bUnder * (255 - aOver)) / 255;

        // Repacked in the same ABGR layout it was unpacked from.
        return (outA << 24) | (outB << 16) | (outG << 8) | outR;
    }
}
