/*
 * Draws each active monitor block's share of one image stretched across the flat monitor wall that
 * contains it. For each block it counts same-orientation monitors in the four in-screen directions
 * to get the wall size and its own cell. It then fits the image's aspect ratio inside the wall,
 * clips that fitted rectangle to the block's unit cell and emits one textured quad for the
 * overlap. The image is the shared texture when OsuBoot reports it ready, and the bundled loading
 * image otherwise.
 */
package com.zalnerex.neoforge.blocks;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.zalnerex.OsuBoot;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public final class MonitorBER implements BlockEntityRenderer<MonitorBlockEntity> {

    private static final ResourceLocation LOADING_TEX =
        ResourceLocation.fromNamespaceAndPath("osu_touch_grass", "textures/screen/loading.png");

    /**
     * Size used for aspect fitting while the loading image is shown, a 16:9 ratio.
     */
    private static final int FALLBACK_W = 1280;
    private static final int FALLBACK_H = 720;

    /**
     * The quad is placed just past this depth, measured from the block face opposite the screen
     * normal.
     */
    private static final float SLAB_THICKNESS = 0.125f;

    public MonitorBER(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(MonitorBlockEntity be, float partial,
                       PoseStack stack, MultiBufferSource buffers,
                       int light, int overlay) {
        Level level = be.getLevel();
        if (level == null) return;

        if (!OsuBoot.isShowingScreen()) return;

        BlockPos pos = be.getBlockPos();
        if (!ScreenGroupManager.isActive(pos)) return;

        // A non-positive texture id counts as not ready, so the loading image is drawn instead.
        boolean ready = OsuBoot.isReady() && OsuBoot.getSharedTextureId() > 0;

        BlockState ourState = be.getBlockState();
        Direction normalDir = MonitorBlock.screenNormal(ourState);
        Direction upDir     = MonitorBlock.screenUp(ourState);
        Direction rightDir  = MonitorBlock.screenRight(ourState);
        Direction leftDir   = rightDir.getOpposite();
        Direction downDir   = upDir.getOpposite();

        // These straight-line walks from this block assume a rectangular wall, which
        // ScreenGroupManager checks before it marks blocks active.
        int left  = countSameMonitor(level, pos, leftDir,  ourState);
        int right = countSameMonitor(level, pos, rightDir, ourState);
        int below = countSameMonitor(level, pos, downDir,  ourState);
        int above = countSameMonitor(level, pos, upDir,    ourState);

        // Example: left 1, right 2, below 0, above 1 gives a 4x2 grid with this block at cell (1,
        // 0).
        int gridW = left + right + 1;
        int gridH = below + above + 1;
        int gridX = left;
        int gridY = below;

        int texW = ready ? OsuBoot.getSharedWidth()  : FALLBACK_W;
        int texH = ready ? OsuBoot.getSharedHeight() : FALLBACK_H;
        double texAspect = (double) texW / texH;
        double gridAspect = (double) gridW / gridH;

        // Fit the texture into the grid, keeping its aspect ratio and centring it
        double visW, visH, visX, visY;
        // Example: a 4x2 grid (aspect 2.0) with a 1280x720 image (about 1.78) is wider, so visH =
        // 2, visW ≈ 3.56 and visX ≈ 0.22, which leaves thin bars at the left and right.
        if (gridAspect > texAspect) {
            visH = gridH;
            visW = visH * texAspect;
            visX = (gridW - visW) / 2.0;
            visY = 0.0;
        } else {
            visW = gridW;
            visH = visW / texAspect;
            visX = 0.0;
            visY = (gridH - visH) / 2.0;
        }

        // This block's unit cell in grid coordinates, intersected below with the visible image
        // rectangle.
        double bX0 = gridX;
        double bY0 = gridY;
        double bX1 = gridX + 1;
        double bY1 = gridY + 1;
        double iX0 = Math.max(bX0, visX);
        double iY0 = Math.max(bY0, visY);
        double iX1 = Math.min(bX1, visX + visW);
        double iY1 = Math.min(bY1, visY + visH);
        // A block lying wholly inside a letterbox bar draws nothing.
        if (iX0 >= iX1 || iY0 >= iY1) return;

        // q values are block-local (0..1) and u, v are fractions of the visible image; for cell
        // (0, 0) of the 4x2 example, iX0 ≈ 0.22 gives qx0 ≈ 0.22, u0 = 0 and u1 ≈ 0.22.
        float qx0 = (float) (iX0 - bX0);
        float qy0 = (float) (iY0 - bY0);
        float qx1 = (float) (iX1 - bX0);
        float qy1 = (float) (iY1 - bY0);
        float u0 = (float) ((iX0 - visX) / visW);
        float u1 = (float) ((iX1 - visX) / visW);
        float v0 = (float) ((iY0 - visY) / visH);
        float v1 = (float) ((iY1 - visY) / visH);

        // qy1 is the top edge, so top corners use qy1 and bottom corners use qy0.
        float[] tl = quadCorner(qx0, qy1, rightDir, upDir, normalDir);
        float[] bl = quadCorner(qx0, qy0, rightDir, upDir, normalDir);
        float[] br = quadCorner(qx1, qy0, rightDir, upDir, normalDir);
        float[] tr = quadCorner(qx1, qy1, rightDir, upDir, normalDir);

        Matrix4f mat = stack.last().pose();

        // Opaque, depth-tested and depth-writing; the quad is drawn at once through BufferUploader
        // with the position-texture shader.
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(515);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        if (ready) {
            RenderSystem.setShaderTexture(0, OsuBoot.getSharedTextureId());
        } else {
            RenderSystem.setShaderTexture(0, LOADING_TEX);
        }
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // V is mirrored only for the loading image; with v0 = 0.2 and v1 = 0.7 it samples 0.3 at
        // the top and 0.8 at the bottom.
        float vTop = ready ? v1 : 1 - v1;
        float vBottom = ready ? v0 : 1 - v0;

        BufferBuilder buf = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Vertices go top-left, bottom-left, bottom-right, top-right, and each takes u from its
        // horizontal edge and v from its vertical edge.
        buf.addVertex(mat, tl[0], tl[1], tl[2]).setUv(u0, vTop);
        buf.addVertex(mat, bl[0], bl[1], bl[2]).setUv(u0, vBottom);
        buf.addVertex(mat, br[0], br[1], br[2]).setUv(u1, vBottom);
        buf.addVertex(mat, tr[0], tr[1], tr[2]).setUv(u1, vTop);
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    /**
     * Maps a block-local screen point (qx right, qy up) into block space: from the block centre it
     * moves along the right and up axes by the offset from 0.5, and along the normal by k = -0.375
     * + eps. Example with right +X, up +Y, normal +Z and (1, 0): x = 1, y = 0, z ≈ 0.126.
     */
    private static float[] quadCorner(float qx, float qy,
                                      Direction rightDir,
                                      Direction upDir,
                                      Direction normalDir) {
        Vec3i r = rightDir.getNormal();
        Vec3i u = upDir.getNormal();
        Vec3i n = normalDir.getNormal();
        // Small offset so the quad does not lie exactly on the slab face.
        float eps = 0.001f;
        float k = -0.5f + SLAB_THICKNESS + eps;
        float cx = 0.5f + k * n.getX() + (qx - 0.5f) * r.getX() + (qy - 0.5f) * u.getX();
        float cy = 0.5f + k * n.getY() + (qx - 0.5f) * r.getY() + (qy - 0.5f) * u.getY();
        float cz = 0.5f + k * n.getZ() + (qx - 0.5f) * r.getZ() + (qy - 0.5f) * u.getZ();
        return new float[]{ cx, cy, cz };
    }

    /**
     * Counts consecutive same-orientation monitors starting one step from origin and stops at the
     * first block that differs; origin is not counted, so an isolated block yields 0.
     */
    private static int countSameMonitor(Level level, BlockPos origin, Direction dir, BlockState origState) {
        int n = 0;
        BlockPos p = origin.relative(dir);
        while (true) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() != ZalneRexBlocks.MONITOR.get()) break;
            if (!MonitorBlock.sameOrientation(s, origState)) break;
            n++;
            p = p.relative(dir);
        }
        return n;
    }
}
