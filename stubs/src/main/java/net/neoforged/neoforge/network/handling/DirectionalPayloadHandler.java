// Stand-in for NeoForge's DirectionalPayloadHandler; the real NeoForge can't be had here.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DirectionalPayloadHandler<T extends CustomPacketPayload>(IPayloadHandler<T> clientSide, IPayloadHandler<T> serverSide)
        implements IPayloadHandler<T> {
    @Override public void handle(T payload, IPayloadContext context) {
        (context.flow().isClientbound() ? clientSide : serverSide).handle(payload, context);
    }
}
