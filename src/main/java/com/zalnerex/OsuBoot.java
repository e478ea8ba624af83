package com.zalnerex;

import com.zalnerex.clrbridge.NativeClrBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drives the osu! lifecycle from inside Minecraft through the native CLR
 * bridge.
 *
 * <p>State machine:
 * <pre>
 *   IDLE ──startOnce()──&gt; EXTRACTING ──phase A done──&gt; BOOTING
 *      BOOTING ──first frame──&gt; RUNNING ──exit──&gt; STOPPED
 *      phase A / phase B ──exception──&gt; ERROR
 * </pre>
 *
 * <p>The shared-texture id is published to {@link #getSharedTextureId()} for
 * the renderer to consume each frame. {@link #isReady()} guards rendering.
 */
public final class OsuBoot {

    public enum State { IDLE, EXTRACTING, BOOTING, RUNNING, ERROR, STOPPED }

    /**
     * Atomic so render, bridge and watcher threads all see transitions; startOnce is the only
     * writer of EXTRACTING.
     */
    private static final AtomicReference<State> state = new AtomicReference<>(State.IDLE);
    private static volatile Thread bootThread;
    private static volatile String lastError;
    /**
     * Zero means no texture; isReady treats only positive ids as usable.
     */
    private static volatile int sharedTextureId;
    private static volatile int sharedW;
    private static volatile int sharedH;
    private static volatile boolean stopSignalled;

    /**
     * Maps directory passed to the bridge. When non-null, it is created and
     * exported as {@code OSU_TOUCH_GRASS_MAPS_DIR} into the bridge's env.
     */
    public static volatile Path mapsDir;

    /** Exported as {@code OSU_TOUCH_GRASS_GAME_DIR}. Null = leave env unset. */
    public static volatile Path gameDir;
    /** Exported as {@code OSU_TOUCH_GRASS_USER_NAME}. Null = leave env unset. */
    public static volatile String userName;
    /** Exported as {@code OSU_TOUCH_GRASS_USER_UUID}. Null = leave env unset. */
    public static volatile String userUuid;

    private OsuBoot() {}

    public static State getState() { return state.get(); }
    public static String getLastError() { return lastError; }
    public static int getSharedTextureId() { return sharedTextureId; }
    public static int getSharedWidth() { return sharedW; }
    public static int getSharedHeight() { return sharedH; }

    /**
     * RUNNING alone is not enough: the texture id must also be positive before drawing.
     */
    public static boolean isReady() {
        return state.get() == State.RUNNING && sharedTextureId > 0;
    }

    public static boolean isStopped() {
        State s = state.get();
        return s == State.IDLE || s == State.STOPPED || s == State.ERROR;
    }

    /** True iff the osu! screen should be shown. */
    public static boolean isShowingScreen() {
        State s = state.get();
        return s == State.EXTRACTING || s == State.BOOTING || s == State.RUNNING;
    }

    /** Signal a running osu! to exit. Only the first call per run does anything. */
    public static void stop() {
        // Only the managed side is signalled; the bridge thread moves to
        // STOPPED once runOsuFramework returns.
        State s = state.get();
        // A second call while RUNNING, or any call in another state, is ignored; startOnce clears
        // the flag for the next run.
        if (s != State.RUNNING || stopSignalled) return;
        stopSignalled = true;
        log("signalling osu to exit");
        try {
            NativeClrBridge.stopOsuFramework();
        } catch (Throwable t) {
            log("stopOsuFramework: " + t);
        }
    }

    /** Starts osu! unless it is already extracting, booting or running. */
    public static synchronized void startOnce(Path cacheDir) {
        State s = state.get();
        // Re-entry is allowed only from IDLE, STOPPED or ERROR, so a start during EXTRACTING,
        // BOOTING or RUNNING does nothing.
        if (s != State.IDLE && s != State.STOPPED && s != State.ERROR) return;

        // reset state for re-entry after stop()
        stopSignalled = false;
        // Wait up to 2s for any previous bridge thread to exit before
        // re-entering Phase A.
        Thread prev = bootThread;
        if (prev != null && prev.isAlive()) {
            // The join is bounded so the caller never hangs; on timeout the old thread may still
            // be live while the new run starts.
            try { prev.join(2000); } catch (InterruptedException ignored) {}
            if (prev.isAlive()) {
                log("WARNING: previous bridge thread still alive after 2s timeout");
            }
        }
        // Set before extraction so isShowingScreen is true while files are being copied.
        state.set(State.EXTRACTING);
        try {
            RuntimeExtractor.Layout layout = RuntimeExtractor.extractTo(cacheDir);
            NativeClrBridge.loadLibrary(layout.nativeDll);

            // Phase A: create the shared context on the render thread.
            String canary = NativeClrBridge.createSharedOnRenderThread();
            // A null or non-OK result aborts before any bridge thread is started.
            if (canary == null || !canary.startsWith("OK")) {
                lastError = canary;
                state.set(State.ERROR);
                log("createSharedOnRenderThread failed: " + canary);
                return;
            }

            // Phase B: bridge thread does makeCurrent + runOsuFramework.
            bootThread = new Thread(() -> phaseB(layout), "osu_touch_grass-boot");
            // Daemon so a blocked runOsuFramework never keeps the JVM alive.
            bootThread.setDaemon(true);
            bootThread.start();
        } catch (Throwable t) {
            lastError = t.toString();
            state.set(State.ERROR);
            log("ERROR (phase A): " + t);
            t.printStackTrace();
        }
    }

    private static void phaseB(RuntimeExtractor.Layout layout) {
        try {
            String canary = NativeClrBridge.makeShareCurrentOnBridgeThread();
            // Any reply not starting with "OK", including null, ends phase B in ERROR without
            // setting env or allocating.
            if (canary == null || !canary.startsWith("OK")) {
                lastError = canary;
                state.set(State.ERROR);
                log("makeShareCurrentOnBridgeThread failed: " + canary);
                return;
            }

            // Set env vars before runOsuFramework picks them up.
            NativeClrBridge.setEnv("OSU_GRAPHICS_RENDERER", "gl");
            NativeClrBridge.setEnv("OSU_GRAPHICS_SURFACE", "OpenGL");
            if (mapsDir != null) {
                // Creation failures are ignored; the path is still exported.
                try { Files.createDirectories(mapsDir); } catch (Throwable ignored) {}
                NativeClrBridge.setEnv("OSU_TOUCH_GRASS_MAPS_DIR", mapsDir.toAbsolutePath().toString());
            }

            // Game dir and user info; no env var is set when a value is null.
            if (gameDir != null) {
                try { Files.createDirectories(gameDir); } catch (Throwable ignored) {}
                NativeClrBridge.setEnv("OSU_TOUCH_GRASS_GAME_DIR", gameDir.toAbsolutePath().toString());
            }
            if (userName != null) {
                NativeClrBridge.setEnv("OSU_TOUCH_GRASS_USER_NAME", userName);
            }
            if (userUuid != null) {
                NativeClrBridge.setEnv("OSU_TOUCH_GRASS_USER_UUID", userUuid);
            }

            state.set(State.BOOTING);

            // Allocate the shared GL texture on the bridge thread.
            int width = 1280;
            int height = 720;
            int tex = NativeClrBridge.allocateSharedTexture(
                    layout.runtimeConfig.toString(),
                    layout.assembly.toString(),
                    width, height);
            // Zero or negative means failure; the rc is kept in the message for lastError.
            if (tex <= 0) {
                throw new RuntimeException("texture allocation failed (rc=" + tex + ")");
            }
            sharedTextureId = tex;
            sharedW = width;
            sharedH = height;

            // First-frame watcher: spin until the bridge signals first render.
            Thread firstFrameWatch = new Thread(() -> {
                final long phaseBStart = System.currentTimeMillis();
                // Exits on its own once state leaves BOOTING, e.g. on ERROR or STOPPED.
                while (state.get() == State.BOOTING) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                    try {
                        // Probe errors are swallowed so one failed poll does not stop the watch;
                        // polls run every 50 ms.
                        if (NativeClrBridge.isFirstFrameRendered() != 0) {
                            // Only from BOOTING: the game may have stopped or failed since the check.
                            state.compareAndSet(State.BOOTING, State.RUNNING);
                            log("first frame rendered after " + (System.currentTimeMillis() - phaseBStart) + "ms");
                            return;
                        }
                    } catch (Throwable ignored) {}
                }
            }, "osu_touch_grass-first-frame-watch");
            firstFrameWatch.setDaemon(true);
            firstFrameWatch.start();

            // Blocks until osu! exits.
            String result = NativeClrBridge.runOsuFramework(
                    layout.runtimeConfig.toString(),
                    layout.assembly.toString());
            // Cleared before STOPPED so isReady goes false without the renderer using a dead
            // texture.
            sharedTextureId = 0;
            state.set(State.STOPPED);
            // A non-OK result is only logged; the state stays STOPPED, not ERROR.
            if (result != null && !result.startsWith("OK")) {
                log("runOsuFramework returned non-OK: " + result);
            }
        } catch (Throwable t) {
            lastError = t.toString();
            state.set(State.ERROR);
            log("ERROR (phase B): " + t);
            t.printStackTrace();
        }
    }

    private static final Logger LOGGER =
            LogManager.getLogger("osu_touch_grass");

    private static void log(String msg) {
        LOGGER.info(msg);
    }
}
