// Stand-in for NeoForge's ClientTickEvent, posted by the stand-in client each tick; the real NeoForge can't be had here.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {}
}
