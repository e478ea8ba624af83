// Stand-in for NeoForge's RenderHandEvent; the real NeoForge can't be had here.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    private final ItemStack stack;

    public RenderHandEvent(ItemStack stack) { this.stack = stack; }

    public ItemStack getItemStack() { return stack; }
}
