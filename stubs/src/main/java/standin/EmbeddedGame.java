// Stand-in for the embedded game's side of the native bridge (stubs/src/main/c/clr_bridge.c): queue
// an API request as the game sends it, and take the lines the bridge recorded (inputs, sound,
// environment, API replies). The bridge library must be loaded (the game booted) for these calls.
// A test's own call may refuse the next canary or texture, or hold the first frame back.
package standin;

import java.util.List;

public final class EmbeddedGame {
    /** Read and cleared by the bridge: the next createSharedOnRenderThread answers this. */
    static volatile String refuseCanary;
    /** Read and cleared by the bridge: the next allocateSharedTexture fails. */
    static volatile boolean refuseTexture;
    /** While set, the running game has not rendered its first frame. */
    static volatile boolean holdFirstFrame;

    private EmbeddedGame() {}

    public static void refuseNextCanary(String reason) { refuseCanary = reason; }

    public static void refuseNextTexture() { refuseTexture = true; }

    public static void holdFirstFrame(boolean hold) { holdFirstFrame = hold; }

    /** An API request (JSON bytes) the game sends; the mod polls it out. */
    public static native void queueRequest(byte[] json);

    private static native String[] takeLines0();

    /** The lines recorded since the last call, oldest first. */
    public static List<String> takeLines() { return List.of(takeLines0()); }
}
