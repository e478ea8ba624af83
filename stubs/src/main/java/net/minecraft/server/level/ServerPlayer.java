// Stand-in for Minecraft's ServerPlayer (offline-mode UUID from the name); the real game can't be had
// here.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public MinecraftServer getServer() { return server; }
}
