// Stand-in for Minecraft's Item; the real game can't be had here.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    @Override public Item asItem() { return this; }

    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int max) {
            if (max < 1 || max > 99) throw new IllegalArgumentException("Max stack size must be between 1 and 99");
            this.maxStackSize = max;
            return this;
        }
    }
}
