// Stand-in for Minecraft's client-side connection to the integrated server over the stand-in
// loopback; the real game can't be had here.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    private final ServerGamePacketListenerImpl server;

    public ClientPacketListener(ServerGamePacketListenerImpl server) {
        this.server = server;
        server.attachClient(this);
    }

    /**
     * Hands the payload straight to the server, unencoded and on the calling thread.
     */
    public void send(CustomPacketPayload payload) { server.handleCustomPayload(payload); }

    /** A decoded payload from the server; its handler gets the client as main thread. */
    public void handleCustomPayload(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        NetworkRegistry.handle(payload, mc.player, PacketFlow.CLIENTBOUND, mc::execute);
    }
}
