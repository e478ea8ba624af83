/*
 * Sets up the single network channel for API traffic: it registers one payload type in both
 * directions under protocol "1", sends payloads that arrive on the client to the client
 * dispatcher, and queues payloads that arrive on the server for ZalneRexApiServer on the server
 * thread.
 */
package com.zalnerex.neoforge.online;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The MOD bus delivers RegisterPayloadHandlersEvent while mods load, so register runs before any
 * payload is sent.
 */
@EventBusSubscriber(modid = "osu_touch_grass", bus = EventBusSubscriber.Bus.MOD)
public final class ZalneRexNetwork {
    private ZalneRexNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // ProtocolVersion "1": bumping this means old clients on a new
        // server can't talk.
        PayloadRegistrar registrar = event.registrar("1");
        // Both sides share one TYPE and codec. DirectionalPayloadHandler calls onClient or
        // onServer depending on which side received the payload.
        registrar.playBidirectional(
            ZalneRexApiPayload.TYPE,
            ZalneRexApiPayload.STREAM_CODEC,
            new DirectionalPayloadHandler<>(
                ZalneRexNetwork::onClient,
                ZalneRexNetwork::onServer));
    }

    private static void onClient(ZalneRexApiPayload payload, IPayloadContext context) {
        ZalneRexApiClient.onServerResponse(payload);
    }

    private static void onServer(ZalneRexApiPayload payload, IPayloadContext context) {
        // The player is captured here so the queued lambda handles the payload for the player who
        // sent it.
        ServerPlayer player = (ServerPlayer) context.player();
        // enqueueWork pushes the actual handling onto the main server
        // thread instead of the network thread.
        context.enqueueWork(() -> ZalneRexApiServer.handle(payload, player));
    }
}
