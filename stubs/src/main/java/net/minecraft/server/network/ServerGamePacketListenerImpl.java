// Stand-in for Minecraft's server-side connection of one player, over the stand-in loopback: what the
// server sends reaches the local client's handler, or, for any other player, an inbox that tests and
// a person read. The real game can't be had here.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private volatile ClientPacketListener client;
    private final List<CustomPacketPayload> inbox = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** Stand-in helper: this player is the local client. */
    public void attachClient(ClientPacketListener client) { this.client = client; }

    public void send(CustomPacketPayload payload) {
        CustomPacketPayload received = NetworkRegistry.roundTrip(payload, PacketFlow.CLIENTBOUND);
        ClientPacketListener c = client;
        if (c != null) {
            // Handled at once on the calling thread; in the game the packet crosses the connection
            // and is handled later.
            c.handleCustomPayload(received);
        } else {
            synchronized (inbox) { inbox.add(received); }
        }
    }

    /** A packet from this player's client; its handler runs with the server as main thread. */
    public void handleCustomPayload(CustomPacketPayload payload) {
        CustomPacketPayload received = NetworkRegistry.roundTrip(payload, PacketFlow.SERVERBOUND);
        NetworkRegistry.handle(received, player, PacketFlow.SERVERBOUND, player.getServer());
    }

    /** Stand-in helper: takes what a player other than the local client has received so far. */
    public List<CustomPacketPayload> takeInbox() {
        synchronized (inbox) {
            List<CustomPacketPayload> out = new ArrayList<>(inbox);
            inbox.clear();
            return out;
        }
    }
}
