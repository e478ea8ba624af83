// Stand-in for Minecraft's MapColor; the real game can't be had here.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor METAL = new MapColor();

    private MapColor() {}
}
