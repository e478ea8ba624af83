/*
 * Static gateway to one native library: loadLibrary loads it at most once per JVM under the class
 * lock, and every other member is a native method bound to that library. loadLibrary must
 * therefore run before any other call, or the JVM throws UnsatisfiedLinkError. Several entries
 * take the managed runtime config and assembly paths, while the input, audio and message methods
 * pass primitive values or byte arrays across.
 */
package com.zalnerex.clrbridge;

import java.nio.file.Path;

public final class NativeClrBridge {

    /**
     * Read and written only inside the synchronized loadLibrary, so the class monitor guards it.
     */
    private static boolean libraryLoaded = false;

    private NativeClrBridge() {}

    public static synchronized void loadLibrary(Path nativeLibPath) {
        // A later call with a different path is ignored rather than loading a second library.
        if (libraryLoaded) return;
        // System.load requires an absolute path; if it throws, the flag stays false, so a later
        // call can try again.
        System.load(nativeLibPath.toAbsolutePath().toString());
        libraryLoaded = true;
    }

    public static native String hello(
        String runtimeConfigPath,
        String assemblyPath
    );

    public static native String runOsuFramework(
        String runtimeConfigPath,
        String assemblyPath
    );

    public static native String prepareSharedGlContext();
    public static native String attachToHostGL(long hostWindowHandle, long hostContextHandle);
    public static native String createSharedOnRenderThread();
    public static native String makeShareCurrentOnBridgeThread();
    public static native int allocateSharedTexture(
        String runtimeConfigPath, String assemblyPath, int width, int height
    );

    public static native void setEnv(String name, String value);

    public static native int pushMouseMove(float x, float y);
    public static native int pushMouseButton(int button, boolean down);
    public static native int pushMouseScroll(float deltaX, float deltaY);
    public static native int pushKey(int keyCode, boolean down);
    public static native int pushText(String text);
    public static native int stopOsuFramework();

    public static native int isFirstFrameRendered();

    public static native int setMasterVolume(float volume);
    public static native int setMasterBalance(float balance);

    public static native int pollApiOutbound(byte[] buffer);
    public static native int deliverApiResponse(byte[] data);
}
