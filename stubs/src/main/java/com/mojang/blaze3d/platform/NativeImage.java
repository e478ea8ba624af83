// Stand-in for Blaze3D's NativeImage: pixels packed ABGR (low byte red), PNG through javax.imageio;
// the real game can't be had here.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.AbstractTexture;

/**
 * Keeps pixels in a plain int array; close frees nothing, unlike Minecraft's, which releases
 * native memory.
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getPixelRGBA(int x, int y) { return pixels[x + y * width]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[x + y * width] = abgr; }

    /** Copies the currently bound texture's level-0 pixels into this image. */
    public void downloadTexture(int level, boolean opaque) {
        // The level argument is ignored; Minecraft reads that mip level from the bound GL texture.
        NativeImage src = AbstractTexture.byId(RenderSystem.getBoundTexture()).pixels();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = x < src.width && y < src.height ? src.getPixelRGBA(x, y) : 0;
                setPixelRGBA(x, y, opaque ? p | 0xFF000000 : p);
            }
        }
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) out.setPixelRGBA(x, y, argbToAbgr(img.getRGB(x, y)));
        }
        return out;
    }

    public byte[] asByteArray() throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) img.setRGB(x, y, argbToAbgr(getPixelRGBA(x, y)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Swaps the red and blue bytes; the same swap turns ABGR back into ARGB. */
    private static int argbToAbgr(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    @Override public void close() {}
}
