// Stand-in for Minecraft's Player: held items, inventory and dropping; the real game can't be had
// here.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory();

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid, Component.literal(name));
    }

    @Override public float getEyeHeight() { return 1.62f; }

    public Inventory getInventory() { return inventory; }

    public ItemStack getMainHandItem() { return inventory.getSelected(); }

    public ItemStack getOffhandItem() { return inventory.offhand.get(0); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /**
     * includeThrowerName is ignored and the drop gets no throw motion or pickup delay here, unlike
     * in the game.
     */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), position().x, getEyePosition(1f).y - 0.3, position().z, stack);
        level().addFreshEntity(entity);
        return entity;
    }
}
