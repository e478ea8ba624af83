/*
 * Tracks which monitor positions belong to a working screen: a connected group of same-orientation
 * monitors, linked along their up and right axes, that fills its bounding rectangle and has at
 * least one powered member. Load, power-change and removal hooks recompute the group around the
 * changed position, then add all its positions to the shared set or remove them all. Unload and
 * clearAll only drop entries. Whenever the set really changes, the single registered callback runs
 * on the calling thread.
 */
package com.zalnerex.neoforge.blocks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ScreenGroupManager {

    private static final Set<BlockPos> activeBlocks = ConcurrentHashMap.newKeySet();

    /**
     * Holds one listener only; setOnChange replaces it, and null turns notifications off.
     */
    private static volatile Runnable onChange;

    private ScreenGroupManager() {}

    public static void setOnChange(Runnable r) {
        onChange = r;
    }

    public static boolean isActive(BlockPos pos) {
        return activeBlocks.contains(pos);
    }

    public static boolean anyActive() {
        return !activeBlocks.isEmpty();
    }

    /**
     * Returns the live concurrent set, not a copy, so iteration is weakly consistent and can see
     * later changes.
     */
    public static Iterable<BlockPos> activePositions() {
        return activeBlocks;
    }

    public static void onLoaded(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() != ZalneRexBlocks.MONITOR.get()) return;
        evaluateAt(level, pos, s);
    }

    /**
     * Drops only this position; the rest of its group stays active until something re-evaluates
     * it.
     */
    public static void onUnloaded(BlockPos pos) {
        if (activeBlocks.remove(pos)) fireChange();
    }

    public static void clearAll() {
        boolean wasNonEmpty = !activeBlocks.isEmpty();
        activeBlocks.clear();
        if (wasNonEmpty) fireChange();
    }

    public static void onPoweredChanged(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() != ZalneRexBlocks.MONITOR.get()) return;
        evaluateAt(level, pos, s);
    }

    /**
     * Drops the removed block, then re-evaluates each neighbouring monitor in the old orientation,
     * so a wall split apart or left non-rectangular loses its active state; oldState supplies the
     * orientation because the position may no longer hold a monitor.
     */
    public static void onRemoved(Level level, BlockPos pos, BlockState oldState) {
        boolean changed = activeBlocks.remove(pos);
        reevaluateNeighbours(level, pos, oldState);
        // Covers only the removed block itself, since changes to neighbour groups fire inside
        // evaluateAt.
        if (changed) fireChange();
    }

    private static void evaluateAt(Level level, BlockPos start, BlockState refState) {
        Set<BlockPos> group = walkGroup(level, start, refState);

        Direction up = MonitorBlock.screenUp(refState);
        Direction right = MonitorBlock.screenRight(refState);
        // Projecting onto the right and up axes gives each block's column and row. Example: an L
        // of cells (0,0), (1,0), (0,1) spans 2x2, so 3 != 4 and the group is not a screen.
        int rMin = Integer.MAX_VALUE, rMax = Integer.MIN_VALUE;
        int uMin = Integer.MAX_VALUE, uMax = Integer.MIN_VALUE;
        for (BlockPos p : group) {
            int rc = projectOnAxis(p, right);
            int uc = projectOnAxis(p, up);
            if (rc < rMin) rMin = rc; if (rc > rMax) rMax = rc;
            if (uc < uMin) uMin = uc; if (uc > uMax) uMax = uc;
        }
        int width = rMax - rMin + 1;
        int height = uMax - uMin + 1;
        // The group only forms a screen when it fills its whole bounding rectangle
        boolean rectangular = group.size() == width * height;

        boolean anyPowered = false;
        for (BlockPos p : group) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() == ZalneRexBlocks.MONITOR.get() && s.getValue(MonitorBlock.POWERED)) {
                anyPowered = true;
                break;
            }
        }

        boolean active = rectangular && anyPowered;

        boolean changed;
        // addAll and removeAll return true only if the set changed, so re-evaluating a settled
        // group fires nothing.
        if (active) {
            changed = activeBlocks.addAll(group);
        } else {
            changed = activeBlocks.removeAll(group);
        }
        if (changed) fireChange();
    }

    /**
     * Flood fill from start through the four in-plane directions, accepting monitors whose
     * orientation matches refState; start itself is taken without a check. Positions are made
     * immutable before they enter the hash set, and a position queued twice is skipped by
     * visited.add.
     */
    private static Set<BlockPos> walkGroup(Level level, BlockPos start, BlockState refState) {
        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());

        Direction up = MonitorBlock.screenUp(refState);
        Direction right = MonitorBlock.screenRight(refState);
        Direction[] dirs = { up, up.getOpposite(), right, right.getOpposite() };

        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            if (!visited.add(pos)) continue;
            for (Direction d : dirs) {
                BlockPos nb = pos.relative(d);
                if (visited.contains(nb)) continue;
                BlockState ns = level.getBlockState(nb);
                if (ns.getBlock() != ZalneRexBlocks.MONITOR.get()) continue;
                if (!MonitorBlock.sameOrientation(ns, refState)) continue;
                queue.push(nb.immutable());
            }
        }
        return visited;
    }

    private static void reevaluateNeighbours(Level level, BlockPos pos, BlockState orientationRef) {
        Direction up = MonitorBlock.screenUp(orientationRef);
        Direction right = MonitorBlock.screenRight(orientationRef);
        Direction[] dirs = { up, up.getOpposite(), right, right.getOpposite() };
        // Neighbours still joined in one group are each re-evaluated; the later passes find the
        // set already matching and fire nothing.
        Set<BlockPos> alreadyHandled = new HashSet<>();
        for (Direction d : dirs) {
            BlockPos nb = pos.relative(d);
            if (alreadyHandled.contains(nb)) continue;
            BlockState ns = level.getBlockState(nb);
            if (ns.getBlock() != ZalneRexBlocks.MONITOR.get()) continue;
            if (!MonitorBlock.sameOrientation(ns, orientationRef)) continue;
            evaluateAt(level, nb, ns);
            alreadyHandled.add(nb);
        }
    }

    /**
     * Dot product with the axis unit vector; only differences between projections are used, so a
     * negative axis does not change width or height.
     */
    private static int projectOnAxis(BlockPos p, Direction d) {
        Vec3i n = d.getNormal();
        return p.getX() * n.getX() + p.getY() * n.getY() + p.getZ() * n.getZ();
    }

    /**
     * Callback exceptions are printed and swallowed, after the set has already been updated.
     */
    private static void fireChange() {
        Runnable r = onChange;
        if (r != null) {
            try { r.run(); } catch (Throwable t) { t.printStackTrace(); }
        }
    }
}
