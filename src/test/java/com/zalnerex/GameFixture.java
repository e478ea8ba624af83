package com.zalnerex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.zalnerex.neoforge.blocks.ZalneRexBlocks;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCharCallback;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import org.lwjgl.glfw.GLFWScrollCallback;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import standin.EmbeddedGame;
import standin.Game;

/** The stand-in game with the player south of a wall at z = 0, looking north at it. */
public final class GameFixture {
    public final Game game;

    private GameFixture(Game game) { this.game = game; }

    public static GameFixture start(Path gameDir) throws Exception {
        GameFixture f = new GameFixture(Game.start(gameDir, "Dev"));
        // Yaw 180 looks north, so monitors placed from here face south, towards the player.
        f.game.player().setPos(1.5, 0, 6.5);
        f.game.player().setYRot(180f);
        return f;
    }

    /** Monitors placed from the hand, w wide from x0 and h high from y0, at z = 0. */
    public void wall(int x0, int y0, int w, int h) {
        // A fresh stack per block, since a placement may use up the one held.
        for (int x = x0; x < x0 + w; x++) {
            for (int y = y0; y < y0 + h; y++) {
                game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ZalneRexBlocks.MONITOR_ITEM.get()));
                game.useHeldItemOn(new BlockPos(x, y, 0));
            }
        }
        // Left empty so later steps start with nothing in hand.
        game.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** A redstone block behind the monitor at (x, y, 0), or none. */
    public void power(int x, int y, boolean on) {
        // z = -1 is directly behind a south-facing monitor at z = 0.
        BlockPos behind = new BlockPos(x, y, -1);
        if (on) game.mc.level.setBlockAndUpdate(behind, Blocks.REDSTONE_BLOCK.defaultBlockState());
        else game.mc.level.removeBlock(behind, false);
    }

    /** A powered wall, ticked until the game runs. */
    public void runningWall(int x0, int y0, int w, int h) throws InterruptedException {
        wall(x0, y0, w, h);
        power(x0, y0, true);
        tickUntil(OsuBoot.State.RUNNING);
        // Drained so later reads see only what came after the boot.
        EmbeddedGame.takeLines();
    }

    public void hold(Item item) {
        game.player().setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(item));
    }

    /** Eyes at (x, y, 3), looking north at the wall's front face (z = 1). */
    public void aimAt(double x, double y) {
        // setPos takes the feet position. Subtracting the eye height puts the eyes at y, two
        // blocks from the face.
        game.player().setPos(x, y - game.player().getEyeHeight(), 3);
        game.player().setYRot(180f);
        game.player().setXRot(0f);
    }

    /**
     * Pitch -90 looks straight up, away from any screen.
     */
    public void lookUp() { game.player().setXRot(-90f); }

    /** What the game received since last asked, only the lines starting with the prefix. */
    public List<String> gameGot(String prefix) {
        return EmbeddedGame.takeLines().stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /** What Minecraft itself received from the keyboard and mouse since last asked. */
    public List<String> minecraftGot() {
        // Copied before clearing, so the returned list keeps the lines.
        List<String> out = new ArrayList<>(game.mc.keyboardHandler.received);
        out.addAll(game.mc.mouseHandler.received);
        game.mc.keyboardHandler.received.clear();
        game.mc.mouseHandler.received.clear();
        return out;
    }

    // Input through the callbacks GLFW holds now, as GLFW calls them.
    private long window() { return game.mc.getWindow().getWindow(); }

    public void key(int key, int action) {
        // GLFW has no getter for a callback. Swapping in null returns the current one, which is
        // put straight back. A callback must be installed or invoke fails.
        GLFWKeyCallback cb = GLFW.glfwSetKeyCallback(window(), null);
        GLFW.glfwSetKeyCallback(window(), cb);
        // Scancode and mods are always 0, so a held Shift shows only through GLFW's own key state.
        cb.invoke(window(), key, 0, action, 0);
    }

    public void type(char c) {
        GLFWCharCallback cb = GLFW.glfwSetCharCallback(window(), null);
        GLFW.glfwSetCharCallback(window(), cb);
        cb.invoke(window(), c);
    }

    public void click(int button, int action) {
        GLFWMouseButtonCallback cb = GLFW.glfwSetMouseButtonCallback(window(), null);
        GLFW.glfwSetMouseButtonCallback(window(), cb);
        cb.invoke(window(), button, action, 0);
    }

    public void scroll(double dy) {
        GLFWScrollCallback cb = GLFW.glfwSetScrollCallback(window(), null);
        GLFW.glfwSetScrollCallback(window(), cb);
        cb.invoke(window(), 0, dy);
    }

    public void move(double x, double y) {
        GLFWCursorPosCallback cb = GLFW.glfwSetCursorPosCallback(window(), null);
        GLFW.glfwSetCursorPosCallback(window(), cb);
        cb.invoke(window(), x, y);
    }

    /** Ticks until the boot state is the wanted one (or ERROR); the distinct states seen, in order. */
    public List<OsuBoot.State> tickUntil(OsuBoot.State wanted) throws InterruptedException {
        List<OsuBoot.State> seen = new ArrayList<>();
        // At most 500 ticks with 20 ms sleeps, about ten seconds plus tick time, before failing.
        for (int i = 0; i < 500; i++) {
            game.tick();
            OsuBoot.State s = OsuBoot.getState();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
            // ERROR ends the wait too, so a failed boot does not run out the loop. Callers check
            // the last state.
            if (s == wanted || s == OsuBoot.State.ERROR) return seen;
            Thread.sleep(20);
        }
        throw new AssertionError("never reached " + wanted + ", saw " + seen);
    }
}
