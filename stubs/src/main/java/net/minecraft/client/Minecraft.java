// Stand-in for Minecraft's client: one instance with its window and input handlers, level, player,
// connection and a task queue. A tick polls the window's events, runs the queued tasks on the client
// thread, then posts ClientTickEvent.Post. The real game can't be had here.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static volatile Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final File gameDirectory;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final User user;
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    public Minecraft(File gameDirectory, User user) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        RenderSystem.initRenderThread();
        this.window = new Window("Minecraft* 1.21.1");
        keyboardHandler.setup(window.getWindow());
        mouseHandler.setup(window.getWindow());
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public User getUser() { return user; }
    public Window getWindow() { return window; }
    public ClientPacketListener getConnection() { return connection; }
    public TextureManager getTextureManager() { return textureManager; }

    /** Stand-in helper: joined to (or, with null, left) the integrated server. */
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public void execute(Runnable task) { pendingTasks.add(task); }

    /** Stand-in helper: one client tick on the calling (client) thread. */
    public void tick() {
        GLFW.glfwPollEvents();
        for (Runnable task; (task = pendingTasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
