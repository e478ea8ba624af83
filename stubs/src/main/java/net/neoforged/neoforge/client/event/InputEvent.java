// Stand-in for NeoForge's InputEvent (mouse button and scroll), posted by the stand-in client's GLFW callbacks; the real
// NeoForge can't be had here.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        private final int button, action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() { return button; }
        public int getAction() { return action; }

        public static class Pre extends MouseButton implements ICancellableEvent {
            /**
             * The modifier bits are dropped, unlike NeoForge, which keeps them for getModifiers.
             */
            public Pre(int button, int action, int mods) { super(button, action); }
        }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaX, scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY) {
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaX() { return scrollDeltaX; }
        public double getScrollDeltaY() { return scrollDeltaY; }
    }
}
