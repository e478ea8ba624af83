package com.zalnerex.neoforge.online;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Custom payload carrying a single API request or response. The packet
 * body is opaque bytes on this layer; it is shuttled between the client's
 * native bridge and {@link ZalneRexApiServer}.
 */
public record ZalneRexApiPayload(byte[] data) implements CustomPacketPayload {
    /**
     * Channel id osu_touch_grass:api. Client and server must register the same id.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("osu_touch_grass", "api");
    public static final Type<ZalneRexApiPayload> TYPE = new Type<>(ID);
    /**
     * BYTE_ARRAY is length-prefixed, and the bytes are passed through unchanged in both
     * directions.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ZalneRexApiPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BYTE_ARRAY,
            ZalneRexApiPayload::data,
            ZalneRexApiPayload::new);

    @Override
    public Type<ZalneRexApiPayload> type() { return TYPE; }
}
