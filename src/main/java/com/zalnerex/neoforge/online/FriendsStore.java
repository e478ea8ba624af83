/*
 * Persists each player's friend list and a cache of known usernames in the world's saved data,
 * under a fixed name in the overworld's data storage. get loads the store or creates it. save and
 * load round-trip both maps through one JSON string kept in the tag. Mutators call setDirty only
 * when something actually changed, so the game writes the data on its next save. isMutual links to
 * LeaderboardStore by turning each owner's UUID into the integer user ID that scores use.
 */
package com.zalnerex.neoforge.online;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.apache.logging.log4j.LogManager;

public class FriendsStore extends SavedData {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String SAVED_NAME = "osu_touch_grass_friends";

    /** owner -> friend ids in insertion order. */
    private final Map<UUID, Set<Integer>> byPlayer = new HashMap<>();
    /** osu user id -> last-known username. */
    private final Map<Integer, String> osuIdToUsername = new HashMap<>();

    /**
     * Loads the saved store on first use, or creates an empty one; later calls get the instance
     * held by the overworld's data storage.
     */
    public static FriendsStore get(MinecraftServer server) {
        return server.overworld().getDataStorage()
            .computeIfAbsent(factory(), SAVED_NAME);
    }

    private static SavedData.Factory<FriendsStore> factory() {
        return new SavedData.Factory<>(FriendsStore::new, FriendsStore::load, null);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        JsonObject root = new JsonObject();
        JsonArray friendships = new JsonArray();
        // Owners are written in hash-map order, but each owner's IDs keep insertion order because
        // the set is a LinkedHashSet.
        for (var e : byPlayer.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", e.getKey().toString());
            JsonArray ids = new JsonArray();
            for (int id : e.getValue()) ids.add(id);
            entry.add("ids", ids);
            friendships.add(entry);
        }
        root.add("friendships", friendships);
        JsonObject nameMap = new JsonObject();
        // JSON object keys must be strings, so integer IDs are written as decimal text and parsed
        // back with Integer.parseInt on load.
        for (var e : osuIdToUsername.entrySet()) nameMap.addProperty(String.valueOf(e.getKey()), e.getValue());
        root.add("usernames", nameMap);
        tag.putString("json", GSON.toJson(root));
        return tag;
    }

    public static FriendsStore load(CompoundTag tag, HolderLookup.Provider provider) {
        FriendsStore store = new FriendsStore();
        // Any malformed field stops reading, and entries read before the failure stay in the
        // returned store.
        try {
            String json = tag.getString("json");
            if (json == null || json.isEmpty()) return store;
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root.has("friendships")) {
                for (var el : root.getAsJsonArray("friendships")) {
                    JsonObject o = el.getAsJsonObject();
                    UUID uuid = UUID.fromString(o.get("uuid").getAsString());
                    // The IDs are rebuilt as a LinkedHashSet so friend order survives a save and
                    // reload.
                    LinkedHashSet<Integer> set = new LinkedHashSet<>();
                    for (var id : o.getAsJsonArray("ids")) set.add(id.getAsInt());
                    store.byPlayer.put(uuid, set);
                }
            }
            if (root.has("usernames")) {
                for (var entry : root.getAsJsonObject("usernames").entrySet()) {
                    store.osuIdToUsername.put(Integer.parseInt(entry.getKey()),
                        entry.getValue().getAsString());
                }
            }
        } catch (Exception ex) {
            LogManager.getLogger("osu_touch_grass")
                .warn("FriendsStore.load: corrupt blob, starting empty: {}", ex.toString());
        }
        return store;
    }

    public synchronized void remember(int osuId, String username) {
        if (username == null || username.isEmpty()) return;
        String prior = osuIdToUsername.put(osuId, username);
        // The store is marked dirty only for a new ID or a changed name, so a repeat with the same
        // name forces no write.
        if (prior == null || !prior.equals(username)) setDirty();
    }

    public synchronized String usernameOf(int osuId) {
        // An unknown ID gives an empty string rather than null.
        return osuIdToUsername.getOrDefault(osuId, "");
    }

    public synchronized List<Integer> friendsOf(UUID owner) {
        Set<Integer> set = byPlayer.get(owner);
        // Hands back a copy, so callers cannot change the stored set; an owner with no list gets
        // an empty list.
        return set == null ? Collections.emptyList() : new ArrayList<>(set);
    }

    public synchronized boolean add(UUID owner, int targetOsuId) {
        // Returns false when the friend is already present, and the data stays clean.
        boolean added = byPlayer.computeIfAbsent(owner, k -> new LinkedHashSet<>()).add(targetOsuId);
        if (added) setDirty();
        return added;
    }

    public synchronized boolean remove(UUID owner, int targetOsuId) {
        Set<Integer> set = byPlayer.get(owner);
        // Removing the last friend leaves an empty set in place, which is saved as an empty ids
        // array.
        if (set == null) return false;
        boolean removed = set.remove(targetOsuId);
        if (removed) setDirty();
        return removed;
    }

    /**
     * True iff the player with id {@code targetOsuId} has the owner in their friend list.
     */
    public synchronized boolean isMutual(UUID owner, int targetOsuId) {
        // Stored owners are matched by converting each UUID to its derived integer ID. The first
        // owner whose ID equals targetOsuId decides the answer; if none matches, the result is
        // false.
        int ownerOsuId = LeaderboardStore.userIdFromUuid(owner);
        for (var entry : byPlayer.entrySet()) {
            if (LeaderboardStore.userIdFromUuid(entry.getKey()) != targetOsuId) continue;
            return entry.getValue().contains(ownerOsuId);
        }
        return false;
    }
}
