// Stand-in for Minecraft's PlayerList: players joining and leaving (leaving posts NeoForge's
// PlayerLoggedOutEvent); the real game can't be had here.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();

    public ServerPlayer getPlayer(UUID uuid) { return playersByUUID.get(uuid); }

    /**
     * This stub returns a snapshot copy, where the game returns its own player list.
     */
    public List<ServerPlayer> getPlayers() { return new ArrayList<>(playersByUUID.values()); }

    /**
     * No PlayerLoggedInEvent is posted here, though NeoForge fires one when a player joins.
     */
    public void placeNewPlayer(ServerPlayer player) { playersByUUID.put(player.getUUID(), player); }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playersByUUID.remove(player.getUUID());
    }

    public void removeAll() {
        for (ServerPlayer p : getPlayers()) remove(p);
    }
}
