// Stand-in for Minecraft's ItemStack; the real game can't be had here.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void shrink(int n) { setCount(count - n); }
    public void grow(int n) { setCount(count + n); }
    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public boolean is(Item other) { return getItem() == other; }
    /**
     * Item's default only; the game reads the stack's MAX_STACK_SIZE data component.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }

    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
