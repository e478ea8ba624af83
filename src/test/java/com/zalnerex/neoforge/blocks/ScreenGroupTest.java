/*
 * Screen grouping, tested in one shared world with the player looking north, so that placed
 * monitors face south. Each test uses its own positions and asks ScreenGroupManager whether each
 * monitor is active. A powered rectangle of same-facing monitors is active. Losing power or a
 * member switches it off, and leaving the world clears every group.
 */
package com.zalnerex.neoforge.blocks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** Monitors placed by the player form screens that follow the group's shape and power. */
class ScreenGroupTest {
    @TempDir static Path gameDir;
    static Game game;
    static Level level;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start(gameDir, "Dev");
        level = game.mc.level;
        // Looking north: monitors placed now face south, towards the player.
        game.player().setPos(0.5, 0, 10.5);
        game.player().setYRot(180f);
    }

    static void place(BlockPos pos) {
        game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ZalneRexBlocks.MONITOR_ITEM.get()));
        game.useHeldItemOn(pos);
    }

    static void assertActive(boolean expected, BlockPos... positions) {
        for (BlockPos p : positions) assertEquals(expected, ScreenGroupManager.isActive(p), "active at " + p);
    }

    @Test
    void poweredRectangleIsActiveUntilPowerOrABlockGoes() {
        // A 2x2 square at x 0..1, y 1..2. The redstone block touches only a, yet all four should
        // be active.
        BlockPos a = new BlockPos(0, 1, 0), b = a.above(), c = a.relative(Direction.EAST), d = c.above();
        BlockPos redstone = a.relative(Direction.WEST);
        level.setBlockAndUpdate(redstone, Blocks.REDSTONE_BLOCK.defaultBlockState());
        for (BlockPos p : new BlockPos[]{a, b, c, d}) place(p);
        assertEquals(Direction.SOUTH, MonitorBlock.screenNormal(level.getBlockState(a)));
        assertActive(true, a, b, c, d);

        // Removing the signal from a turns off the whole group.
        level.removeBlock(redstone, false);
        assertActive(false, a, b, c, d);
        level.setBlockAndUpdate(redstone, Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertActive(true, a, b, c, d);

        // Breaking one leaves a powered L of three: no screen.
        level.removeBlock(d, false);
        assertActive(false, a, b, c);
        place(d);
        assertActive(true, a, b, c, d);

        game.leaveWorld();
        // Leaving the world must drop all groups.
        assertFalse(ScreenGroupManager.anyActive());
    }

    @Test
    void unpoweredPairStaysInactiveAndOtherFacingsJoinNoScreen() {
        // At x 20, away from the first test's blocks.
        BlockPos a = new BlockPos(20, 1, 0), b = a.relative(Direction.EAST);
        place(a);
        place(b);
        assertActive(false, a, b);

        // A monitor facing another way in line with the pair is not part of its screen.
        game.player().setYRot(90f);
        BlockPos side = a.relative(Direction.WEST);
        place(side);
        game.player().setYRot(180f);
        // Power comes from the east end; the pair turns on, and the west monitor stays inactive
        // because its facing differs.
        level.setBlockAndUpdate(b.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertActive(true, a, b);
        assertActive(false, side);
    }
}
