/*
 * Sound and HUD behaviour in front of one running monitor at (0,1,0), whose centre is
 * (0.5,1.5,0.5). The sound tests move the player along z, set a yaw, tick once, and read only the
 * setMaster lines sent since the last read. The HUD test renders frames while aiming at the
 * screen, opening a menu, or looking up with another item.
 */
package com.zalnerex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import com.zalnerex.neoforge.blocks.ZalneRexBlocks;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** Sound by distance and side; the HUD hint, hidden crosshair and outline, no tool in hand. */
class SoundHudTest {
    @TempDir static Path gameDir;
    static GameFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = GameFixture.start(gameDir);
        f.runningWall(0, 1, 1, 1);
    }

    /** Stands at the monitor's height, dz blocks in front of its centre, facing the given yaw. */
    static List<String> soundAt(double dz, float yaw) {
        // Eye height is ignored here: the feet are placed at the screen centre's height, dz blocks
        // south of it.
        f.game.player().setPos(0.5, 1.5, 0.5 + dz);
        f.game.player().setYRot(yaw);
        f.game.tick();
        return f.gameGot("setMaster");
    }

    @Test
    void volumeFollowsDistanceAndBalanceTheSide() {
        // At 18 blocks, facing north, volume is 0.5 and balance 0. Later calls show only the
        // values that changed, such as balance alone when only the yaw turns.
        assertEquals(List.of("setMasterVolume 0.5000", "setMasterBalance 0.0000"), soundAt(18, 180f));
        // Facing west the screen (north) is on the right; facing east, on the left.
        assertEquals(List.of("setMasterBalance 1.0000"), soundAt(18, 90f));
        assertEquals(List.of("setMasterBalance -1.0000"), soundAt(18, 270f));
        // Moving 0.001 block further sends nothing.
        assertEquals(List.of(), soundAt(18.001, 270f));
        // Volume is 1 at 3 blocks and 0 at 40.
        assertEquals(List.of("setMasterVolume 1.0000"), soundAt(3, 270f));
        assertEquals(List.of("setMasterVolume 0.0000"), soundAt(40, 270f));
    }

    @Test
    void hintCrosshairOutlineAndHand() {
        f.aimAt(0.5, 1.5);
        f.hold(ZalneRexBlocks.OSU_PEN.get());
        Game.Frame frame = f.game.renderFrame();
        GuiGraphics.Text hint = frame.gui().strings.get(0);
        assertEquals("Hold Shift to use Minecraft controls", hint.text());
        // The hint is centred in a 427-wide GUI at 6 px per character: 36 characters give (427 -
        // 216) / 2 = 105.
        assertEquals((427 - hint.text().length() * 6) / 2, hint.x());
        assertEquals(4, hint.y());
        // The backing fill spans x 102..324 and y 2..14 in half-transparent black.
        assertEquals(new GuiGraphics.Fill(hint.x() - 3, 2, hint.x() + hint.text().length() * 6 + 3, 14, 0x80000000), frame.gui().fills.get(0));
        assertFalse(frame.layersDrawn().contains(VanillaGuiLayers.CROSSHAIR));
        assertFalse(frame.outlineDrawn());
        assertEquals(List.of(), frame.handsDrawn());

        f.game.mc.screen = new Screen(Component.literal("menu")) {};
        // Any open screen hides the hint.
        assertTrue(f.game.renderFrame().gui().strings.isEmpty());
        f.game.mc.screen = null;
        // With the PP item looking away from the screen, the hint goes, and the crosshair and main
        // hand are drawn again.
        f.hold(ZalneRexBlocks.PP.get());
        f.lookUp();
        frame = f.game.renderFrame();
        assertTrue(frame.gui().strings.isEmpty());
        assertTrue(frame.layersDrawn().contains(VanillaGuiLayers.CROSSHAIR));
        assertEquals(List.of(InteractionHand.MAIN_HAND), frame.handsDrawn());
    }
}
