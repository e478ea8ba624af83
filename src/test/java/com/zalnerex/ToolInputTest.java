/*
 * Input routing on a running 3x2 screen covering x 0..3 and y 1..3, shared by all tests. Before
 * each test the hand is emptied, the aim is reset to a point on the screen, and both logs are
 * drained. Tests call the GLFW callbacks Minecraft installed, so every event passes through the
 * mod's routing. They then compare what the game got against what Minecraft got. Holding a tool
 * and aiming at the screen decides where each event goes. Shift held in the real window sends
 * everything to Minecraft.
 */
package com.zalnerex;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import java.nio.file.Path;
import java.util.List;

import com.zalnerex.neoforge.blocks.ZalneRexBlocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pen, mouse, keyboard and the Shift bypass, on a running 3x2 screen (x 0..2, y 1..2). */
class ToolInputTest {
    @TempDir static Path gameDir;
    static GameFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = GameFixture.start(gameDir);
        f.runningWall(0, 1, 3, 2);
    }

    @BeforeEach
    void clear() {
        // Resetting the hand, aim and both logs keeps each test independent of what earlier ones
        // left behind.
        f.hold(null);
        f.aimAt(0.75, 1.9);
        f.gameGot("");
        f.minecraftGot();
    }

    @Test
    void penAimsTheCursorAndClicksOnlyOnTheScreen() {
        f.hold(ZalneRexBlocks.OSU_PEN.get());
        // 3x2 grid, 16:9 picture: 3 wide, 1.6875 high from y 0.15625; texture y runs downwards.
        f.game.renderFrame();
        f.aimAt(2.25, 2.5);
        f.game.renderFrame();
        // The picture spans y 1.15625..2.84375, and the texture is 1280x720 with y running down.
        // Aim (0.75, 1.9) gives u = 0.25, so x = 320, and y = (2.84375 - 1.9) / 1.6875 * 720 =
        // 402.67. Aim (2.25, 2.5) gives 960 and 146.67.
        assertEquals(List.of("pushMouseMove 320.00 402.67", "pushMouseMove 960.00 146.67"), f.gameGot("pushMouseMove"));

        f.click(0, GLFW_PRESS);
        f.scroll(1);
        f.lookUp();
        // The release goes to the game even after looking away, matching the press the game
        // received.
        f.click(0, GLFW_RELEASE);
        assertEquals(List.of("pushMouseButton 0 1", "pushMouseScroll 0.00 1.00", "pushMouseButton 0 0"), f.gameGot("pushMouse"));
        assertFalse(f.minecraftGot().contains("click 0 1"));

        // Looking up, the pen is off the screen, so the right click and scroll go to Minecraft.
        f.game.renderFrame();
        f.click(1, GLFW_PRESS);
        f.scroll(1);
        assertEquals(List.of(), f.gameGot("pushMouse"));
        assertEquals(List.of("click 1 1", "scroll 1.0"), f.minecraftGot());
        // Releasing here leaves no button held for later tests.
        f.click(1, GLFW_RELEASE);
    }

    @Test
    void mouseMovesAClampedCursorWithoutTurningAndSnapsBack() {
        // With an empty hand this move goes to Minecraft and sets the cursor position that is
        // restored later.
        f.move(100, 100);
        f.hold(ZalneRexBlocks.OSU_MOUSE.get());
        f.lookUp();
        f.minecraftGot();
        // The mouse tool works without aiming: the first move starts at the centre (640, 360), and
        // moves after it add their deltas.
        f.move(100, 100);
        f.move(130, 120);
        // The x jump to 5000 is clamped to the right edge at 1280.
        f.move(5000, 120);
        assertEquals(List.of("pushMouseMove 640.00 360.00", "pushMouseMove 670.00 380.00", "pushMouseMove 1280.00 380.00"), f.gameGot("pushMouseMove"));
        assertEquals(List.of(), f.minecraftGot());
        f.click(1, GLFW_PRESS);
        f.click(1, GLFW_RELEASE);
        assertEquals(List.of("pushMouseButton 1 1", "pushMouseButton 1 0"), f.gameGot("pushMouseButton"));

        f.hold(null);
        f.move(5100, 130);
        double[] x = new double[1], y = new double[1];
        glfwGetCursorPos(f.game.mc.getWindow().getWindow(), x, y);
        // Once the mouse is put away, GLFW's real cursor should be back at (100, 100), where it
        // was before the tool was held.
        assertEquals(100, x[0], 0.5);
        assertEquals(100, y[0], 0.5);
    }

    @Test
    void keyboardKeysGoToTheGameExceptShiftAndRepeats() {
        f.hold(ZalneRexBlocks.OSU_KEYBOARD.get());
        f.key(GLFW_KEY_A, GLFW_PRESS);
        f.key(GLFW_KEY_A, GLFW_REPEAT);
        f.key(GLFW_KEY_A, GLFW_RELEASE);
        f.key(GLFW_KEY_LEFT_SHIFT, GLFW_PRESS);
        f.key(GLFW_KEY_LEFT_SHIFT, GLFW_RELEASE);
        f.key(GLFW_KEY_B, GLFW_PRESS);
        f.hold(null);
        f.key(GLFW_KEY_B, GLFW_RELEASE);
        // The repeat is dropped and Shift (340) stays with Minecraft. B's release is sent to the
        // game even after the tool is put down, pairing the press it already got.
        assertEquals(List.of("pushKey 65 1", "pushKey 65 0", "pushKey 66 1", "pushKey 66 0"), f.gameGot("pushKey"));
        assertEquals(List.of("key 340 1", "key 340 0", "key 66 0"), f.minecraftGot());

        f.hold(ZalneRexBlocks.OSU_KEYBOARD_PEN.get());
        f.type('x');
        f.lookUp();
        f.type('y');
        // The keyboard pen types only while aimed at the screen, so 'y', typed while looking up,
        // is not sent. Minecraft still sees both characters.
        assertEquals(List.of("pushText x"), f.gameGot("pushText"));
        assertEquals(List.of("char x", "char y"), f.minecraftGot());
    }

    @Test
    void heldShiftLeavesEverythingToMinecraft() throws Exception {
        xdotool("keydown", "shift");
        try {
            // Real key state comes from X11, so this waits up to 20 ticks for GLFW to report left
            // Shift held.
            for (int i = 0; i < 20 && glfwGetKey(f.game.mc.getWindow().getWindow(), GLFW_KEY_LEFT_SHIFT) != GLFW_PRESS; i++) {
                f.game.tick();
                Thread.sleep(20);
            }
            f.minecraftGot();
            f.hold(ZalneRexBlocks.OSU_KEYBOARD_PEN.get());
            f.click(0, GLFW_PRESS);
            f.click(0, GLFW_RELEASE);
            f.scroll(-1);
            f.key(GLFW_KEY_A, GLFW_PRESS);
            f.type('a');
            f.hold(ZalneRexBlocks.OSU_KEYBOARD_MOUSE.get());
            f.move(0, 0);
            f.move(10, 0);
            assertEquals(List.of(), f.gameGot("push"));
            // Only the turn line from the 10-pixel move is kept, since the first move can also
            // produce a turn line.
            assertEquals(List.of("key 65 1", "char a", "click 0 1", "click 0 0", "scroll -1.0", "turn 10.0 0.0"),
                f.minecraftGot().stream().filter(l -> !l.startsWith("turn") || l.equals("turn 10.0 0.0")).toList());
        } finally {
            // Shift is always released, even when an assertion fails, so later tests do not see it
            // held.
            xdotool("keyup", "shift");
        }
    }

    private static void xdotool(String action, String key) throws Exception {
        // Finds the window by its title, focuses it and waits for focus, then sends the key
        // action; a non-zero exit code fails the test.
        String window = new String(new ProcessBuilder("xdotool", "search", "--name", "Minecraft").start().getInputStream().readAllBytes()).trim();
        assertEquals(0, new ProcessBuilder("xdotool", "windowfocus", "--sync", window).start().waitFor());
        assertEquals(0, new ProcessBuilder("xdotool", action, key).start().waitFor());
    }
}
