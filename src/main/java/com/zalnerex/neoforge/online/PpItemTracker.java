package com.zalnerex.neoforge.online;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server item-delta ledger. Tracks the total number of items already
 * granted to each player; {@link #claimDelta} tops that total up to a
 * target and hands back the difference, persisting the new total.
 *
 * Stored as a single SavedData blob (the GSON-serialised map), one
 * entry per known player.
 */
public class PpItemTracker extends SavedData {

    /**
     * Saved content is only UUID strings and numbers.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String SAVED_NAME = "osu_touch_grass_pp_items";

    private final Map<UUID, Long> issued = new HashMap<>();

    /**
     * Stored in the overworld's data storage, so there is one ledger per server shared by all
     * dimensions. Created empty on first access.
     */
    public static PpItemTracker get(MinecraftServer server) {
        return server.overworld().getDataStorage()
            .computeIfAbsent(factory(), SAVED_NAME);
    }

    private static SavedData.Factory<PpItemTracker> factory() {
        // No datafix type — (de)serialisation is hand-rolled off the
        // CompoundTag's "json" key. A fresh world gets an empty instance.
        return new SavedData.Factory<>(
            PpItemTracker::new,
            PpItemTracker::load,
            null);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        JsonObject root = new JsonObject();
        for (Map.Entry<UUID, Long> e : issued.entrySet()) {
            root.addProperty(e.getKey().toString(), e.getValue());
        }
        // The whole map goes into one string under "json". load() reads only that key.
        tag.putString("json", GSON.toJson(root));
        return tag;
    }

    public static PpItemTracker load(CompoundTag tag, HolderLookup.Provider provider) {
        PpItemTracker t = new PpItemTracker();
        try {
            String json = tag.getString("json");
            // A missing "json" key reads as "", giving an empty ledger.
            if (json == null || json.isEmpty()) return t;
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                t.issued.put(UUID.fromString(entry.getKey()),
                    entry.getValue().getAsLong());
            }
        } catch (Exception ignored) {
            // Corrupt save data — keep whatever was read so far rather
            // than crashing the server.
        }
        return t;
    }

    /**
     * Compute how many items the player needs to top their
     * granted-balance up to targetTotal, and bump the ledger
     * accordingly. Returns 0 when already caught up or already over-
     * granted (items are never taken back).
     *
     * Synchronized so concurrent calls don't race the
     * read-modify-write; the save is deferred via {@link #setDirty}.
     */
    public synchronized long claimDelta(UUID uuid, long targetTotal) {
        long prior = issued.getOrDefault(uuid, 0L);
        // The ledger never decreases. For example, prior 10 and target 15 returns 5 and stores 15.
        // A later target of 12 then returns 0 and changes nothing.
        if (targetTotal <= prior) return 0;
        issued.put(uuid, targetTotal);
        // Only marked dirty when the total actually changed.
        setDirty();
        return targetTotal - prior;
    }
}
