// Stand-in for Minecraft's (integrated) server: a server thread that runs enqueued work, one level
// whose saved data lives in the world folder, and the player list. Stopping logs everyone out, writes
// the saved data and posts ServerStoppedEvent. The real game can't be had here.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class MinecraftServer implements Executor {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldFolder) { this.overworld = new ServerLevel(worldFolder); }

    public ServerLevel overworld() { return overworld; }

    public PlayerList getPlayerList() { return playerList; }

    /**
     * Always queues; the game runs the task at once when called on the server thread.
     */
    @Override public void execute(Runnable task) { serverThread.execute(task); }

    /** Stand-in helper: a player joins under this name. */
    public ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(this, overworld, name);
        playerList.placeNewPlayer(p);
        return p;
    }

    /** Stand-in helper: runs the given work on the server thread and waits for it (and all before). */
    public void runAndWait(Runnable task) {
        try {
            serverThread.submit(task).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stopServer() {
        runAndWait(() -> {
            playerList.removeAll();
            overworld.getDataStorage().save();
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        });
        serverThread.shutdown();
    }
}
