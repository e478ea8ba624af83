// Stand-in for Minecraft's Inventory: 36 slots plus the off hand; the real game can't be had here.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(List.of(ItemStack.EMPTY));
    public int selected;

    public ItemStack getSelected() { return items.get(selected); }

    /**
     * Merges into stacks of the same item, then fills empty slots; what doesn't fit stays in the
     * stack. True when anything was taken.
     */
    public boolean add(ItemStack stack) {
        int before = stack.getCount();
        // The game tops up the selected slot and the off hand first; this scans slots in order.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (slot.isEmpty() || !slot.is(stack.getItem())) continue;
            int n = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
            if (n > 0) { slot.grow(n); stack.shrink(n); }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            int n = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(i, new ItemStack(stack.getItem(), n));
            stack.shrink(n);
        }
        return stack.getCount() < before;
    }
}
