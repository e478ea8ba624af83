// Stand-in for Blaze3D's RenderSystem: keeps the state the mod sets (textures, bound id) for
// the recording renderer; the real game can't be had here.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static volatile Thread renderThread;
    private static final Object[] shaderTextures = new Object[12];
    private static int boundTexture;

    private RenderSystem() {}

    /** Stand-in helper: the client's thread becomes the render thread. */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void bindTexture(int texture) { boundTexture = texture; }

    /** Stand-in helper: the id the last bindTexture bound. */
    public static int getBoundTexture() { return boundTexture; }

    /**
     * These do nothing here; the real ones set OpenGL blend, depth and colour state.
     */
    public static void disableBlend() {}
    public static void enableDepthTest() {}
    public static void depthMask(boolean flag) {}
    public static void depthFunc(int func) {}
    public static void setShaderColor(float r, float g, float b, float a) {}

    public static void setShader(Supplier<ShaderInstance> supplier) {}

    public static void setShaderTexture(int unit, int textureId) { shaderTextures[unit] = textureId; }

    public static void setShaderTexture(int unit, ResourceLocation texture) { shaderTextures[unit] = texture; }

    public static Object getShaderTexture(int unit) { return shaderTextures[unit]; }
}
