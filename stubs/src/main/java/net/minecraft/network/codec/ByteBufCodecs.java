// Stand-in for Minecraft's ByteBufCodecs (a byte array as VarInt length and bytes); the real game
// can't be had here.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = new StreamCodec<>() {
        @Override public byte[] decode(ByteBuf buffer) {
            int length = 0;
            for (int shift = 0; ; shift += 7) {
                byte b = buffer.readByte();
                length |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
                if (shift >= 28) throw new IllegalStateException("VarInt too big");
            }
            // An oversize length throws IllegalStateException in this stub, where the game throws
            // netty's DecoderException.
            if (length > buffer.readableBytes()) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed");
            byte[] out = new byte[length];
            buffer.readBytes(out);
            return out;
        }

        @Override public void encode(ByteBuf buffer, byte[] value) {
            int v = value.length;
            while ((v & ~0x7F) != 0) {
                buffer.writeByte((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            buffer.writeByte(v);
            buffer.writeBytes(value);
        }
    };
}
