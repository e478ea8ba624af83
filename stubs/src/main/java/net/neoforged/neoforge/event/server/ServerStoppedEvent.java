// Stand-in for NeoForge's ServerStoppedEvent; the real NeoForge can't be had here.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {}
