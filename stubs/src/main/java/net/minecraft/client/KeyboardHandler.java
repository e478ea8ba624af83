// Stand-in for Minecraft's KeyboardHandler: the game's own key and character callbacks on the window,
// recording what Minecraft received; the real game can't be had here.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    /** Stand-in record: "key KEY ACTION" and "char CODEPOINT", in order. */
    public final List<String> received = new ArrayList<>();

    public void setup(long window) {
        GLFW.glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> keyPress(w, key, scancode, action, mods));
        GLFW.glfwSetCharCallback(window, (w, codepoint) -> charTyped(w, codepoint, 0));
    }

    /**
     * Records only; the real handler passes the key on to screens and key mappings.
     */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        received.add("key " + key + " " + action);
    }

    private void charTyped(long window, int codepoint, int modifiers) {
        received.add("char " + new String(Character.toChars(codepoint)));
    }
}
