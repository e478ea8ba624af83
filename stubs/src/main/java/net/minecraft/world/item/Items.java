// Stand-in for Minecraft's Items (air only); the real game can't be had here.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());

    private Items() {}
}
