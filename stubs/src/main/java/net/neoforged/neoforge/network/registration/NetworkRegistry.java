// Stand-in for NeoForge's NetworkRegistry: the registered payload types, codecs and handlers, and the
// loopback that encodes a payload to bytes and decodes it on the receiving side before its handler
// runs. The real NeoForge can't be had here.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                               IPayloadHandler<?> handler, boolean toServer, boolean toClient) {}

    public static final Map<ResourceLocation, Registration> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    /** Encodes the payload with its registered codec and decodes a fresh copy from the bytes. */
    @SuppressWarnings("unchecked")
    public static CustomPacketPayload roundTrip(CustomPacketPayload payload, PacketFlow flow) {
        Registration r = PAYLOADS.get(payload.type().id());
        if (r == null || !(flow.isClientbound() ? r.toClient() : r.toServer())) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + flow);
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) r.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        try {
            codec.encode(buf, payload);
            return codec.decode(buf);
        } finally {
            buf.release();
        }
    }

    /** Hands an already decoded payload to its registered handler. */
    @SuppressWarnings("unchecked")
    public static void handle(CustomPacketPayload payload, Player player, PacketFlow flow, Executor mainThread) {
        IPayloadHandler<CustomPacketPayload> h = (IPayloadHandler<CustomPacketPayload>) PAYLOADS.get(payload.type().id()).handler();
        h.handle(payload, new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public PacketFlow flow() { return flow; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, mainThread); }
        });
    }
}
