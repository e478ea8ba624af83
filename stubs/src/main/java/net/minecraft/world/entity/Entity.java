// Stand-in for Minecraft's Entity: position, rotation, and a ray cast through the level's non-air
// blocks (as full cubes); the real game can't be had here.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final UUID uuid;
    private final Component name;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    protected Entity(Level level, UUID uuid, Component name) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    public Level level() { return level; }
    public UUID getUUID() { return uuid; }
    public Component getName() { return name; }
    public Vec3 position() { return position; }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    /**
     * Zero for every entity in this stub, where the game takes eye height from each entity's
     * dimensions.
     */
    public float getEyeHeight() { return 0f; }
    public Vec3 getEyePosition(float partialTick) { return position.add(0, getEyeHeight(), 0); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Walks the blocks along the look from the eyes (grid traversal) to the first non-air one. */
    public HitResult pick(double hitDistance, float partialTicks, boolean hitFluids) {
        // partialTicks and hitFluids change nothing here, where the game interpolates the eye
        // between ticks and, with hitFluids, stops at fluids.
        Vec3 from = getEyePosition(partialTicks);
        Vec3 dir = getLookAngle();
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dir.x), sy = (int) Math.signum(dir.y), sz = (int) Math.signum(dir.z);
        double tDx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dir.x);
        double tDy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dir.y);
        double tDz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dir.z);
        double tMx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * tDx;
        double tMy = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * tDy;
        double tMz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * tDz;
        double t = 0;
        Direction face = Direction.UP;
        while (t <= hitDistance) {
            BlockPos p = new BlockPos(x, y, z);
            // Every non-air block counts as a full cube here, where the game clips against each
            // block's outline shape.
            if (!level.getBlockState(p).isAir()) {
                return new BlockHitResult(from.add(dir.scale(t)), face, p, false);
            }
            if (tMx <= tMy && tMx <= tMz) {
                x += sx; t = tMx; tMx += tDx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMy <= tMz) {
                y += sy; t = tMy; tMy += tDy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                z += sz; t = tMz; tMz += tDz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        Vec3 to = from.add(dir.scale(hitDistance));
        return BlockHitResult.miss(to, face, BlockPos.containing(to.x, to.y, to.z));
    }
}
