package com.zalnerex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.zalnerex.neoforge.blocks.ZalneRexBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import standin.Game;

/** The stand-in game with the player south of a wall at z = 0, looking north at it. */
public final class GameFixture {
    public final Game game;

    private GameFixture(Game game) { this.game = game; }

    public static GameFixture start(Path gameDir) throws Exception {
        GameFixture f = new GameFixture(Game.start(gameDir, "Dev"));
        f.game.player().setPos(1.5, 0, 6.5);
        f.game.player().setYRot(180f);
        return f;
    }

    /** Monitors placed from the hand, w wide from x0 and h high from y0, at z = 0. */
    public void wall(int x0, int y0, int w, int h) {
        for (int x = x0; x < x0 + w; x++) {
            for (int y = y0; y < y0 + h; y++) {
                game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ZalneRexBlocks.MONITOR_ITEM.get()));
                game.useHeldItemOn(new BlockPos(x, y, 0));
            }
        }
        game.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** A redstone block behind the monitor at (x, y, 0), or none. */
    public void power(int x, int y, boolean on) {
        BlockPos behind = new BlockPos(x, y, -1);
        if (on) game.mc.level.setBlockAndUpdate(behind, Blocks.REDSTONE_BLOCK.defaultBlockState());
        else game.mc.level.removeBlock(behind, false);
    }

    /** Ticks until the boot state is the wanted one (or ERROR); the distinct states seen, in order. */
    public List<OsuBoot.State> tickUntil(OsuBoot.State wanted) throws InterruptedException {
        List<OsuBoot.State> seen = new ArrayList<>();
        for (int i = 0; i < 500; i++) {
            game.tick();
            OsuBoot.State s = OsuBoot.getState();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
            if (s == wanted || s == OsuBoot.State.ERROR) return seen;
            Thread.sleep(20);
        }
        throw new AssertionError("never reached " + wanted + ", saw " + seen);
    }
}
