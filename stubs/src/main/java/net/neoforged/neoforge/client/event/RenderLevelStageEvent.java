// Stand-in for NeoForge's RenderLevelStageEvent; the real NeoForge can't be had here.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

/**
 * Holds only stage and partial tick, unlike NeoForge's, which also gives pose stack, camera and
 * matrices.
 */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final DeltaTracker partialTick;

    public RenderLevelStageEvent(Stage stage, DeltaTracker partialTick) {
        this.stage = stage;
        this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }
    public DeltaTracker getPartialTick() { return partialTick; }

    public static final class Stage {
        public static final Stage AFTER_PARTICLES = new Stage("after_particles");

        private final String name;

        private Stage(String name) { this.name = name; }

        @Override public String toString() { return name; }
    }
}
