// Stand-in for Minecraft's Direction; the real game can't be had here.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int x, int y, int z) { this.normal = new Vec3i(x, y, z); }

    public Vec3i getNormal() { return normal; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH;
            case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    /** Horizontal facing for a yaw in degrees: 0 is south, 90 west, 180 north, 270 east. */
    public static Direction fromYRot(double yRot) {
        Direction[] byYaw = { SOUTH, WEST, NORTH, EAST };
        return byYaw[(int) Math.floor(yRot / 90.0 + 0.5) & 3];
    }
}
