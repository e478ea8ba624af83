// Stand-in for Minecraft's MouseHandler: the game's own cursor, button and scroll callbacks on the
// window. Cursor motion turns the camera; buttons and scrolling post NeoForge's input events and act
// (a click, a hotbar scroll) only when the event was not cancelled. The real game can't be had here.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    /**
     * The game's rate at its default sensitivity of 0.5. The real handler scales by the
     * sensitivity option, so other settings turn faster or slower.
     */
    private static final double DEGREES_PER_PIXEL = 0.15;
    private final Minecraft minecraft;
    private double xpos, ypos;
    private boolean seeded;
    /** Stand-in record: "turn DX DY", "click BUTTON ACTION", "scroll DY", in order. */
    public final List<String> received = new ArrayList<>();

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setup(long window) {
        GLFW.glfwSetCursorPosCallback(window, this::onMove);
        GLFW.glfwSetMouseButtonCallback(window, this::onPress);
        GLFW.glfwSetScrollCallback(window, this::onScroll);
    }

    private void onMove(long window, double x, double y) {
        double dx = seeded ? x - xpos : 0, dy = seeded ? y - ypos : 0;
        xpos = x;
        ypos = y;
        seeded = true;
        if (dx == 0 && dy == 0) return;
        received.add("turn " + dx + " " + dy);
        if (minecraft.player != null) {
            minecraft.player.setYRot(minecraft.player.getYRot() + (float) (dx * DEGREES_PER_PIXEL));
            minecraft.player.setXRot((float) Math.max(-90, Math.min(90, minecraft.player.getXRot() + dy * DEGREES_PER_PIXEL)));
        }
    }

    private void onPress(long window, int button, int action, int mods) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, mods)).isCanceled()) return;
        received.add("click " + button + " " + action);
    }

    private void onScroll(long window, double xoffset, double yoffset) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xoffset, yoffset)).isCanceled()) return;
        received.add("scroll " + yoffset);
        if (minecraft.player != null) {
            var inv = minecraft.player.getInventory();
            inv.selected = Math.floorMod(inv.selected - (int) Math.signum(yoffset), 9);
        }
    }
}
