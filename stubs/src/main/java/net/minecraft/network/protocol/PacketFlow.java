// Stand-in for Minecraft's PacketFlow; the real game can't be had here.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public boolean isClientbound() { return this == CLIENTBOUND; }
}
