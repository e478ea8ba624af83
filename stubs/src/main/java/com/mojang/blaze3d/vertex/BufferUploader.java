// Stand-in for Blaze3D's BufferUploader: instead of drawing, records the bound texture and the
// vertices of each draw. A texture named by location must exist under assets/ on the class path, or
// the draw fails as a missing texture would. The real game can't be had here.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

public class BufferUploader {
    /** texture: an Integer GL id or a ResourceLocation; vertices as x, y, z, u, v. */
    public record Draw(Object texture, List<float[]> vertices) {}

    private static final List<Draw> DRAWS = new ArrayList<>();

    public static void drawWithShader(MeshData mesh) {
        Object texture = RenderSystem.getShaderTexture(0);
        if (texture instanceof ResourceLocation rl
                && BufferUploader.class.getClassLoader().getResource("assets/" + rl.getNamespace() + "/" + rl.getPath()) == null) {
            // Throws here; the real game logs the missing texture and draws a placeholder instead.
            throw new IllegalStateException("Missing texture " + rl);
        }
        synchronized (DRAWS) { DRAWS.add(new Draw(texture, mesh.vertices())); }
    }

    /** Stand-in helper: takes the draws recorded since the last call. */
    public static List<Draw> takeDraws() {
        synchronized (DRAWS) {
            List<Draw> out = new ArrayList<>(DRAWS);
            DRAWS.clear();
            return out;
        }
    }
}
