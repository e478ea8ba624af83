/*
 * Boot lifecycle tests that share one fixture, one game directory and a two-wide wall at x 0..1, y
 * 1. Because the methods run in name order, the boot test runs first and sees IDLE, the refusal
 * test comes next, and the jar extraction test runs last in its own directory. Each test drives
 * boot by placing or removing a redstone block behind a monitor, then ticks until OsuBoot reports
 * the wanted state.
 */
package com.zalnerex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.EmbeddedGame;

/** A powered screen boots the embedded game, no screen stops it, refusals end in ERROR. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class BootTest {
    @TempDir static Path gameDir;
    static GameFixture f;

    @BeforeAll
    static void start() throws Exception {
        f = GameFixture.start(gameDir);
        // Two monitors at (0,1,0) and (1,1,0); powering either one powers the whole screen.
        f.wall(0, 1, 2, 1);
    }

    @Test
    void poweringBootsWithTheEnvironmentAndUnpoweringStops() throws Exception {
        // Holds only because this method runs first under the name ordering.
        assertEquals(OsuBoot.State.IDLE, OsuBoot.getState());
        // Holding the first frame keeps boot in BOOTING, so the loading phase can be checked
        // before RUNNING.
        EmbeddedGame.holdFirstFrame(true);
        f.power(0, 1, true);
        f.tickUntil(OsuBoot.State.BOOTING);
        assertTrue(OsuBoot.isShowingScreen() && !OsuBoot.isReady());
        EmbeddedGame.holdFirstFrame(false);
        f.tickUntil(OsuBoot.State.RUNNING);

        String uuid = f.game.player().getUUID().toString();
        // takeLines drains the game's log, so later reads see only new lines.
        List<String> lines = EmbeddedGame.takeLines();
        assertTrue(lines.containsAll(List.of(
            "setEnv OSU_GRAPHICS_RENDERER=gl",
            "setEnv OSU_GRAPHICS_SURFACE=OpenGL",
            "setEnv OSU_TOUCH_GRASS_MAPS_DIR=" + gameDir.resolve("zalnerex-maps").toAbsolutePath(),
            "setEnv OSU_TOUCH_GRASS_GAME_DIR=" + gameDir.toAbsolutePath(),
            "setEnv OSU_TOUCH_GRASS_USER_NAME=Dev",
            "setEnv OSU_TOUCH_GRASS_USER_UUID=" + uuid,
            "allocateSharedTexture " + OsuBoot.getSharedTextureId() + " 1280x720")), lines.toString());
        assertTrue(OsuBoot.isReady());
        assertTrue(Files.exists(gameDir.resolve("zalnerex-maps/README.txt")));
        assertTrue(Files.exists(gameDir.resolve("zalnerex-cache/native/osu_touch_grass_clr_bridge.dll")));

        f.power(0, 1, false);
        f.tickUntil(OsuBoot.State.STOPPED);
        assertFalse(OsuBoot.isShowingScreen());

        // Maps are copied on the first boot only.
        Files.delete(gameDir.resolve("zalnerex-maps/README.txt"));
        // Powers the other monitor of the same wall; the deleted README is not recreated, because
        // maps are copied only on the first boot.
        f.power(1, 1, true);
        f.tickUntil(OsuBoot.State.RUNNING);
        assertFalse(Files.exists(gameDir.resolve("zalnerex-maps/README.txt")));
        f.power(1, 1, false);
        f.tickUntil(OsuBoot.State.STOPPED);
    }

    @Test
    void refusedCanaryOrTextureEndsInError() throws Exception {
        // The next boot's canary check fails with this message, which should surface as the last
        // error.
        EmbeddedGame.refuseNextCanary("no shared context");
        f.power(0, 1, true);
        f.tickUntil(OsuBoot.State.ERROR);
        assertEquals("no shared context", OsuBoot.getLastError());

        f.power(0, 1, false);
        // After unpowering, the test needs ERROR to be seen again; tickUntil throws if it is not
        // reached within 500 ticks.
        f.tickUntil(OsuBoot.State.ERROR);
        EmbeddedGame.refuseNextTexture();
        f.power(0, 1, true);
        // tickUntil stops at ERROR as well as at the wanted state, so when the texture refusal
        // fails the boot, the last state seen is ERROR.
        List<OsuBoot.State> seen = f.tickUntil(OsuBoot.State.RUNNING);
        assertEquals(OsuBoot.State.ERROR, seen.get(seen.size() - 1));
        // The error text is the exception's toString, including the return code.
        assertEquals("java.lang.RuntimeException: texture allocation failed (rc=-1)", OsuBoot.getLastError());
        f.power(0, 1, false);
    }

    @Test
    void runtimeIsExtractedFromAJarInAFolderWithBrackets(@TempDir Path dir) throws Exception {
        // The jar holding the runtime, copied into the folder.
        Path jar = Files.createDirectories(dir.resolve("mods [1.21.1]")).resolve("runtime.jar");
        // The runtime resource must come from a jar, because JarURLConnection yields the jar
        // file's location, which is copied into a folder whose name has a space and brackets.
        URL runtime = RuntimeExtractor.class.getResource("/" + RuntimeExtractor.RESOURCE_PREFIX);
        Files.copy(Path.of(((JarURLConnection) runtime.openConnection()).getJarFileURL().toURI()), jar);
        URL mod = RuntimeExtractor.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform loader as parent hides the test classpath, so both RuntimeExtractor and its
        // resource load from these two URLs, with the runtime taken from the copied jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {mod, jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            // Reflection is needed because the class comes from the new loader; null is passed as
            // the receiver because extractTo is static.
            Class.forName(RuntimeExtractor.class.getName(), true, loader)
                .getMethod("extractTo", Path.class).invoke(null, dir.resolve("cache"));
        }
        assertTrue(Files.exists(dir.resolve("cache/native/osu_touch_grass_clr_bridge.dll")));
    }
}
