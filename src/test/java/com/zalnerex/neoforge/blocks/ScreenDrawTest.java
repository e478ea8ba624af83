/*
 * Draws a 4x1 wall, which is wider than 16:9, and checks which monitors draw and how. Boot is held
 * at the first frame so the loading image can be checked, then released to check the game texture.
 * Each drawn quad shows that monitor's slice of the one letterboxed picture. Monitors that fall
 * fully in the side bars draw nothing.
 */
package com.zalnerex.neoforge.blocks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.zalnerex.GameFixture;
import com.zalnerex.OsuBoot;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.EmbeddedGame;

/** Each monitor draws its slice of one letterboxed picture: loading image, then the game. */
class ScreenDrawTest {
    @TempDir Path gameDir;

    @Test
    void monitorsTileTheLetterboxedPictureAndBarsDrawNothing() throws Exception {
        GameFixture f = GameFixture.start(gameDir);
        // 4x1 is wider than 16:9: the picture spans x 1.11..2.89, so the end monitors are bars.
        f.wall(0, 1, 4, 1);
        EmbeddedGame.holdFirstFrame(true);
        // Powering a middle monitor powers the whole wall.
        f.power(1, 1, true);
        f.tickUntil(OsuBoot.State.BOOTING);

        List<BufferUploader.Draw> loading = f.game.renderFrame().draws();
        assertEquals(2, loading.size());
        ResourceLocation loadingTex = ResourceLocation.fromNamespaceAndPath("osu_touch_grass", "textures/screen/loading.png");
        // The picture is 16/9 = 1.778 wide, centred in 4, so it starts at (4 - 1.778) / 2 = 1.111.
        // The monitors at x 1..2 and 2..3 each show one half.
        double visX = (4 - 16 / 9.0) / 2;
        assertQuad(loading.get(0), loadingTex, 0f, 0.5f, 0f, visX, 2);
        assertQuad(loading.get(1), loadingTex, 0.5f, 1f, 0f, 2, 4 - visX);

        EmbeddedGame.holdFirstFrame(false);
        f.tickUntil(OsuBoot.State.RUNNING);
        List<BufferUploader.Draw> running = f.game.renderFrame().draws();
        assertEquals(2, running.size());
        // The shared texture is drawn with v flipped, so its top edge uses v = 1 where the loading
        // image uses 0.
        assertQuad(running.get(0), OsuBoot.getSharedTextureId(), 0f, 0.5f, 1f, visX, 2);
    }

    /** Vertex order: top-left, bottom-left, bottom-right, top-right; x, y, z, u, v. */
    private static void assertQuad(BufferUploader.Draw d, Object texture, float u0, float u1, float vTop, double x0, double x1) {
        assertEquals(texture, d.texture());
        // Only the top-left and bottom-right corners are checked; together they fix the u, v and x
        // ranges.
        float[] tl = d.vertices().get(0), br = d.vertices().get(2);
        assertEquals(u0, tl[3], 1e-4);
        assertEquals(u1, br[3], 1e-4);
        assertEquals(vTop, tl[4], 1e-4);
        assertEquals(1 - vTop, br[4], 1e-4);
        assertEquals(x0, tl[0], 1e-3);
        assertEquals(x1, br[0], 1e-3);
    }
}
