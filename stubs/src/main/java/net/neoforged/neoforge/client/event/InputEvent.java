// Stand-in for NeoForge's InputEvent (mouse button and scroll), posted by the stand-in client's GLFW callbacks; the real
// NeoForge can't be had here.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        private final int button, action, modifiers;

        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getButton() { return button; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }

        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaX, scrollDeltaY, mouseX, mouseY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY, double mouseX, double mouseY) {
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getScrollDeltaX() { return scrollDeltaX; }
        public double getScrollDeltaY() { return scrollDeltaY; }
        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }
}
