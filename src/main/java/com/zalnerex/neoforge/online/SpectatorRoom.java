/*
 * Keeps one shared, in-memory spectator registry: what each player is currently playing, who is
 * watching whom, and a lookup from a numeric id derived from a player's UUID back to that UUID.
 * Every instance method locks the same room object, so the three maps change together. Watcher
 * sets that become empty are dropped, so an entry in the watcher map always has at least one
 * watcher.
 */
package com.zalnerex.neoforge.online;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class SpectatorRoom {

    private static volatile SpectatorRoom current;

    /**
     * Locking on the class makes concurrent first callers share one instance.
     */
    public static synchronized SpectatorRoom current() {
        if (current == null) current = new SpectatorRoom();
        return current;
    }

    /**
     * The next current() call builds a fresh, empty room; references to the old room keep its
     * state.
     */
    public static synchronized void reset() { current = null; }

    // player uuid -> current playing state
    private final Map<UUID, JsonObject> playingState = new HashMap<>();
    // targetUuid -> set of watcher uuids
    private final Map<UUID, Set<UUID>> watchersOf = new HashMap<>();
    // osu numeric id -> MC uuid for every registered player
    private final Map<Integer, UUID> osuIdToUuid = new HashMap<>();

    public synchronized void registerPlayer(ServerPlayer player) {
        // A later player whose id maps to the same number replaces the earlier UUID.
        int osuId = LeaderboardStore.userIdFromUuid(player.getUUID());
        osuIdToUuid.put(osuId, player.getUUID());
    }

    public synchronized JsonObject playingStateOf(UUID uuid) {
        return playingState.get(uuid);
    }

    public synchronized void setPlaying(UUID uuid, JsonObject state) {
        playingState.put(uuid, state);
    }

    public synchronized JsonObject clearPlaying(UUID uuid) {
        return playingState.remove(uuid);
    }

    public synchronized UUID uuidForOsuId(int osuId) {
        return osuIdToUuid.get(osuId);
    }

    public synchronized boolean watch(UUID watcher, UUID target) {
        // Gives true only when the watcher was newly added; watching the same target twice gives
        // false.
        return watchersOf.computeIfAbsent(target, k -> new HashSet<>()).add(watcher);
    }

    public synchronized boolean unwatch(UUID watcher, UUID target) {
        Set<UUID> set = watchersOf.get(target);
        if (set == null) return false;
        boolean removed = set.remove(watcher);
        if (set.isEmpty()) watchersOf.remove(target);
        return removed;
    }

    public synchronized Set<UUID> watchersOf(UUID target) {
        Set<UUID> set = watchersOf.get(target);
        // The copy lets callers iterate without holding the lock while the room changes.
        return set == null ? Set.of() : Collections.unmodifiableSet(new HashSet<>(set));
    }

    /** Called on player disconnect — clear their state and remove them from watchers. */
    public synchronized void onDisconnect(UUID uuid) {
        playingState.remove(uuid);
        // This only removes the player as a watcher of others; the second pass drops sets this
        // leaves empty.
        for (Set<UUID> set : watchersOf.values()) set.remove(uuid);
        watchersOf.values().removeIf(Set::isEmpty);
    }
}
