// Stand-in for Minecraft's BlockPos; the real game can't be had here.
package net.minecraft.core;

/**
 * Offsets always give a new position; Minecraft returns this for zero.
 */
public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }

    public BlockPos relative(Direction d) {
        Vec3i n = d.getNormal();
        return offset(n.getX(), n.getY(), n.getZ());
    }

    public BlockPos above() { return relative(Direction.UP); }

    public BlockPos immutable() { return this; }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
