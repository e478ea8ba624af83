// Stand-in for NeoForge's PacketDistributor over the stand-in loopback connection; the real NeoForge
// can't be had here.
package net.neoforged.neoforge.network;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends each payload over its own packet, whereas NeoForge's sendToPlayer bundles several payloads
 * into one packet.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var connection = Objects.requireNonNull(Minecraft.getInstance().getConnection(), "not connected");
        connection.send(payload);
        for (CustomPacketPayload p : payloads) connection.send(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        for (CustomPacketPayload p : payloads) player.connection.send(p);
    }
}
