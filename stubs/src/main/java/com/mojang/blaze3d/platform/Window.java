// Stand-in for Blaze3D's Window: a real GLFW window (no client API, the stand-in draws no pixels);
// the real game can't be had here.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

public final class Window {
    private final long window;
    private final int width = 854;
    private final int height = 480;
    /**
     * Fixed here; the real window works out its scale from options and size.
     */
    private final int guiScale = 2;

    public Window(String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no X display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        window = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW could not create the window");
    }

    public long getWindow() { return window; }
    public int getGuiScaledWidth() { return width / guiScale; }
}
