package com.zalnerex.neoforge.online;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side state for the multiplayer presence layer: one presence row
 * per player UUID, plus the set of UUIDs watching presence changes.
 */
public final class PresenceTracker {
    private static volatile PresenceTracker current;
    public static final int STATUS_ONLINE = 1;

    /**
     * Same lazy singleton pattern as MultiplayerLobby: built on first call, rebuilt after reset().
     */
    public static synchronized PresenceTracker current() {
        if (current == null) current = new PresenceTracker();
        return current;
    }

    public static synchronized void reset() { current = null; }

    /** A live presence row. */
    public static final class Presence {
        public int status = STATUS_ONLINE;
        public String activityJson = "";  // raw JSON blob, "" when no activity reported
        public String username = "";
        /** Base64-encoded PNG of the player's head texture. Empty when
         *  none has been uploaded. */
        public String headPngB64 = "";
    }

    /** UUID -> Presence. */
    private final Map<UUID, Presence> byPlayer = new HashMap<>();
    /** UUIDs of registered presence watchers. */
    private final Set<UUID> watchers = new HashSet<>();

    /**
     * Replaces any earlier row for this UUID. The given object itself is stored, so later edits to
     * it show up here.
     */
    public synchronized Presence put(UUID uuid, Presence p) {
        byPlayer.put(uuid, p);
        return p;
    }

    public synchronized Presence get(UUID uuid) { return byPlayer.get(uuid); }

    public synchronized Presence remove(UUID uuid) { return byPlayer.remove(uuid); }

    public synchronized void addWatcher(UUID uuid) { watchers.add(uuid); }

    public synchronized void removeWatcher(UUID uuid) { watchers.remove(uuid); }

    /**
     * A copy, so callers can iterate it while watchers are added or removed.
     */
    public synchronized Set<UUID> watcherUuids() { return new HashSet<>(watchers); }

    /** A copy of all current presence rows. */
    public synchronized Map<UUID, Presence> snapshot() {
        // Shallow copy: the map is new, but the Presence objects are shared.
        return new HashMap<>(byPlayer);
    }

    /**
     * Build the wire JSON for one presence row. A null presence yields a
     * null {@code status}.
     */
    public static JsonObject toWire(int osuId, Presence p) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", osuId);
        if (p == null) {
            // An explicit JSON null, so the "status" key is present even for unknown players.
            o.add("status", null);
        } else {
            o.addProperty("status", p.status);
            o.addProperty("activity_json", p.activityJson);
            o.addProperty("username", p.username);
            // The key is omitted when there is no head. Readers must treat its absence as "no
            // head".
            if (p.headPngB64 != null && !p.headPngB64.isEmpty()) {
                o.addProperty("head_png_b64", p.headPngB64);
            }
        }
        return o;
    }

    /**
     * The id is derived from the UUID alone, the same mapping LeaderboardStore uses.
     */
    public static int osuIdOf(ServerPlayer player) {
        return LeaderboardStore.userIdFromUuid(player.getUUID());
    }
}
