// Stand-in for NeoForge's PayloadRegistrar; the real NeoForge can't be had here.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stores each codec and handler, open both ways, in NetworkRegistry's shared map, and a repeated
 * id throws.
 */
public class PayloadRegistrar {
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        if (NetworkRegistry.PAYLOADS.putIfAbsent(type.id(), new NetworkRegistry.Registration(reader, handler, true, true)) != null) {
            throw new IllegalStateException("Duplicate payload registration " + type.id());
        }
        return this;
    }
}
