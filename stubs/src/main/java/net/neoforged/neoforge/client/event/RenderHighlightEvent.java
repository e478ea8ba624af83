// Stand-in for NeoForge's RenderHighlightEvent; the real NeoForge can't be had here.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Holds only the target, unlike NeoForge's, which also passes camera, pose stack and buffers.
 */
public abstract class RenderHighlightEvent extends Event implements ICancellableEvent {
    private final HitResult target;

    protected RenderHighlightEvent(HitResult target) { this.target = target; }

    public HitResult getTarget() { return target; }

    public static class Block extends RenderHighlightEvent {
        public Block(BlockHitResult target) { super(target); }

        @Override public BlockHitResult getTarget() { return (BlockHitResult) super.getTarget(); }
    }
}
