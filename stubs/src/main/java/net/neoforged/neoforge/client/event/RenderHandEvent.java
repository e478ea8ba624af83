// Stand-in for NeoForge's RenderHandEvent; the real NeoForge can't be had here.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;
    private final ItemStack stack;

    public RenderHandEvent(InteractionHand hand, ItemStack stack) {
        this.hand = hand;
        this.stack = stack;
    }

    public InteractionHand getHand() { return hand; }
    public ItemStack getItemStack() { return stack; }
}
