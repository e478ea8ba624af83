/*
 * Persists score boards per beatmap and ruleset in world saved data, and computes user rankings
 * from them. Each board keeps at most one entry per user, sorted by total score; submit maintains
 * that order and get reads from it. aggregateRankings folds every board of one ruleset into
 * per-user totals and weighted performance points, and totalPpFor repeats that over rulesets 0 to
 * 3. userIdFromUuid supplies the integer user IDs that FriendsStore also uses, and mintScoreId
 * hands out score IDs that persist.
 */
package com.zalnerex.neoforge.online;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.apache.logging.log4j.LogManager;

public class LeaderboardStore extends SavedData {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String SAVED_NAME = "osu_touch_grass_leaderboards";

    /**
     * Boards are separate for each beatmap and ruleset pair, so the same map played in two
     * rulesets has two lists.
     */
    private record Key(int beatmapOnlineId, int rulesetId) {}

    public static final class ScoreEntry {
        public long id;
        public int userId;
        public String username = "";
        public long totalScore;
        public double accuracy;
        public int maxCombo;
        public String rank = "S";
        public long endedAtEpochMs;
        public List<String> mods = new ArrayList<>();
        /** Performance points. 0 = unknown. */
        public double pp;
    }

    /**
     * Each list holds at most one entry per user, sorted by total score descending, because every
     * change goes through submit.
     */
    private final Map<Key, List<ScoreEntry>> byBeatmap = new HashMap<>();
    /**
     * The next score ID to hand out; it is saved with the boards so IDs keep rising across
     * restarts.
     */
    private long nextScoreId = 1;

    public static LeaderboardStore get(MinecraftServer server) {
        return server.overworld().getDataStorage()
            .computeIfAbsent(factory(), SAVED_NAME);
    }

    private static SavedData.Factory<LeaderboardStore> factory() {
        return new SavedData.Factory<>(LeaderboardStore::new, LeaderboardStore::load, null);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        JsonObject root = new JsonObject();
        // Writing the counter lets load resume numbering instead of reusing IDs already stored in
        // scores.
        root.addProperty("next_score_id", nextScoreId);
        JsonArray boards = new JsonArray();
        for (var e : byBeatmap.entrySet()) {
            JsonObject b = new JsonObject();
            b.addProperty("beatmap_id", e.getKey().beatmapOnlineId());
            b.addProperty("ruleset_id", e.getKey().rulesetId());
            JsonArray scores = new JsonArray();
            for (ScoreEntry s : e.getValue()) {
                JsonObject so = new JsonObject();
                so.addProperty("id", s.id);
                so.addProperty("user_id", s.userId);
                so.addProperty("username", s.username);
                so.addProperty("total_score", s.totalScore);
                so.addProperty("accuracy", s.accuracy);
                so.addProperty("max_combo", s.maxCombo);
                so.addProperty("rank", s.rank);
                so.addProperty("ended_at_ms", s.endedAtEpochMs);
                so.addProperty("pp", s.pp);
                JsonArray mods = new JsonArray();
                for (String m : s.mods) mods.add(m);
                so.add("mods", mods);
                scores.add(so);
            }
            b.add("scores", scores);
            boards.add(b);
        }
        root.add("boards", boards);
        tag.putString("json", GSON.toJson(root));
        return tag;
    }

    public static LeaderboardStore load(CompoundTag tag, HolderLookup.Provider provider) {
        LeaderboardStore store = new LeaderboardStore();
        try {
            String json = tag.getString("json");
            if (json == null || json.isEmpty()) return store;
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            // Without this key the counter stays at 1.
            if (root.has("next_score_id")) store.nextScoreId = root.get("next_score_id").getAsLong();
            if (root.has("boards")) {
                for (var el : root.getAsJsonArray("boards")) {
                    JsonObject b = el.getAsJsonObject();
                    Key key = new Key(b.get("beatmap_id").getAsInt(), b.get("ruleset_id").getAsInt());
                    var list = new ArrayList<ScoreEntry>();
                    for (var sel : b.getAsJsonArray("scores")) {
                        JsonObject s = sel.getAsJsonObject();
                        ScoreEntry e = new ScoreEntry();
                        e.id = s.get("id").getAsLong();
                        e.userId = s.get("user_id").getAsInt();
                        // username, rank, ended_at_ms, pp and mods fall back to defaults when
                        // absent. id, user_id, total_score, accuracy and max_combo are required,
                        // and a missing one throws and ends loading through the catch below.
                        e.username = s.has("username") ? s.get("username").getAsString() : "";
                        e.totalScore = s.get("total_score").getAsLong();
                        e.accuracy = s.get("accuracy").getAsDouble();
                        e.maxCombo = s.get("max_combo").getAsInt();
                        e.rank = s.has("rank") ? s.get("rank").getAsString() : "S";
                        e.endedAtEpochMs = s.has("ended_at_ms") ? s.get("ended_at_ms").getAsLong() : 0L;
                        e.pp = s.has("pp") ? s.get("pp").getAsDouble() : 0.0;
                        if (s.has("mods")) {
                            for (var m : s.getAsJsonArray("mods")) e.mods.add(m.getAsString());
                        }
                        list.add(e);
                    }
                    store.byBeatmap.put(key, list);
                }
            }
        } catch (Exception ex) {
            LogManager.getLogger("osu_touch_grass")
                .warn("LeaderboardStore.load: corrupt blob, starting empty: {}", ex.toString());
        }
        return store;
    }

    public synchronized long mintScoreId() {
        long id = nextScoreId++;
        // setDirty is needed even though no score changed, so the advanced counter reaches disk.
        setDirty();
        return id;
    }

    /**
     * Sorted descending by total_score. Limit clamps the result.
     */
    public synchronized List<ScoreEntry> get(int beatmapOnlineId, int rulesetId, int limit) {
        Key key = new Key(beatmapOnlineId, rulesetId);
        var list = byBeatmap.get(key);
        if (list == null || list.isEmpty()) return List.of();
        // Copies the first min(limit, size) entries. A list of 10 with limit 50 returns all 10,
        // limit 0 returns none, and the copy stays valid after later submits.
        return new ArrayList<>(list.subList(0, Math.min(limit, list.size())));
    }

    /**
     * Insert a score, replacing an existing entry of the same user_id only if the new
     * total_score is higher. Keeps the stored list sorted descending.
     */
    public synchronized void submit(int beatmapOnlineId, int rulesetId, ScoreEntry entry) {
        Key key = new Key(beatmapOnlineId, rulesetId);
        List<ScoreEntry> list = byBeatmap.computeIfAbsent(key, k -> new ArrayList<>());
        ScoreEntry prior = null;
        // Finds the user's existing entry on this board; there is at most one, because every
        // accepted submit removes the earlier one.
        for (var e : list) if (e.userId == entry.userId) { prior = e; break; }
        if (prior != null) {
            // Only keep a higher score.
            if (entry.totalScore <= prior.totalScore) return;
            list.remove(prior);
        }
        list.add(entry);
        // List.sort is stable, so the new entry lands after any earlier entries with the same
        // total score.
        list.sort(Comparator.<ScoreEntry>comparingLong(e -> e.totalScore).reversed());
        setDirty();
    }

    /**
     * Aggregated user stats, computed across all stored scores in a given ruleset.
     */
    public static final class UserStats {
        public int userId;
        public String username = "";
        public long rankedScore;
        public long totalScore;
        public int playCount;
        public int maximumCombo;
        public double averageAccuracy;
        public double pp;
        public int rank;
    }

    public synchronized List<UserStats> aggregateRankings(int rulesetId) {
        Map<Integer, UserStats> byUser = new HashMap<>();
        for (var entry : byBeatmap.entrySet()) {
            if (entry.getKey().rulesetId() != rulesetId) continue;
            for (ScoreEntry s : entry.getValue()) {
                // The first score seen for a user seeds the name, and later scores with a
                // non-empty name overwrite it below.
                UserStats u = byUser.computeIfAbsent(s.userId, id -> {
                    UserStats ns = new UserStats();
                    ns.userId = id; ns.username = s.username; return ns;
                });
                // rankedScore and totalScore both add every stored total score, so the two are
                // equal here.
                u.rankedScore += s.totalScore;
                u.totalScore += s.totalScore;
                u.playCount += 1;
                if (s.maxCombo > u.maximumCombo) u.maximumCombo = s.maxCombo;
                // Accuracy is summed here and divided by playCount further down; for example, 0.9
                // and 0.8 over two plays give 0.85.
                u.averageAccuracy += s.accuracy;
                if (!s.username.isEmpty()) u.username = s.username;
            }
        }
        
        // Collect PP values per user
        Map<Integer, List<Double>> perUserPps = new HashMap<>();
        for (var entry : byBeatmap.entrySet()) {
            if (entry.getKey().rulesetId() != rulesetId) continue;
            for (ScoreEntry s : entry.getValue()) {
                // A pp of 0 means unknown, so those scores are left out of the weighting.
                if (s.pp > 0) {
                    perUserPps.computeIfAbsent(s.userId, k -> new ArrayList<>()).add(s.pp);
                }
            }
        }
        // Sum of plays sorted descending, weighted by 0.95^i
        for (var e : perUserPps.entrySet()) {
            List<Double> pps = e.getValue();
            pps.sort(Comparator.reverseOrder());
            double total = 0.0;
            for (int i = 0; i < pps.size(); i++){
                // The best play counts in full and each later one is worth 5% less than the one
                // before; for example, 100 and 80 give 100 + 80 × 0.95 = 176.
                total += pps.get(i) * Math.pow(0.95, i);
            }
            // The user is always present in byUser, because both passes walk the same scores of
            // this ruleset.
            byUser.get(e.getKey()).pp = total;
        }
        
        var result = new ArrayList<>(byUser.values());
        for (UserStats u : result) {
            if (u.playCount > 0) u.averageAccuracy /= u.playCount;
        }
        // If any user has non-zero pp, sort by pp; otherwise fallback to rankedScore
        boolean anyPp = result.stream().anyMatch(u -> u.pp > 0);
        // When at least one user has pp, users without any pp sort to the bottom with 0.
        if (anyPp) {
            result.sort(Comparator.<UserStats>comparingDouble(u -> u.pp).reversed());
        } else {
            result.sort(Comparator.<UserStats>comparingLong(u -> u.rankedScore).reversed());
        }
        // Ranks are 1-based positions in the sorted list, so users with equal values still get
        // distinct ranks.
        for (int i = 0; i < result.size(); i++) result.get(i).rank = i + 1;
        return result;
    }

    /** Wraps a list of ScoreEntry into the osu!api `{ "scores": [...] }` collection. */
    public JsonObject toApiScoresCollection(List<ScoreEntry> entries) {
        JsonObject coll = new JsonObject();
        JsonArray scores = new JsonArray();
        for (var e : entries) {
            JsonObject s = new JsonObject();
            s.addProperty("id", e.id);
            s.addProperty("user_id", e.userId);
            s.addProperty("total_score", e.totalScore);
            s.addProperty("accuracy", e.accuracy);
            s.addProperty("max_combo", e.maxCombo);
            s.addProperty("rank", e.rank);
            // An unknown end time of 0 becomes the epoch start.
            s.addProperty("ended_at", Instant.ofEpochMilli(e.endedAtEpochMs).toString());
            // passed and ranked are written as true for every entry.
            s.addProperty("passed", true);
            s.addProperty("ranked", true);
            JsonObject user = new JsonObject();
            user.addProperty("id", e.userId);
            user.addProperty("username", e.username);
            s.add("user", user);
            JsonArray mods = new JsonArray();
            for (String m : e.mods) {
                JsonObject mod = new JsonObject();
                // Each mod string becomes an object that carries only an acronym.
                mod.addProperty("acronym", m);
                mods.add(mod);
            }
            s.add("mods", mods);
            scores.add(s);
        }
        coll.add("scores", scores);
        // total counts only the entries passed in, so after a limited get it is at most the limit.
        coll.addProperty("total", entries.size());
        return coll;
    }

    /**
     * Computes total PP across rulesets 0 to 3 for a user by summing the weighted
     * PP from {@link #aggregateRankings(int)} in each ruleset:
     * PP = sum(plays[i].pp * 0.95^i) over all plays sorted descending
     */
    public synchronized double totalPpFor(int userId) {
        double total = 0.0;

        // For each ruleset, add the user's weighted PP
        for (int rulesetId = 0; rulesetId <= 3; rulesetId++) {
            // Each call rescans every board for that ruleset. The lock is reentrant, so calling
            // the synchronized aggregateRankings from here is allowed.
            List<UserStats> rankings = aggregateRankings(rulesetId);
            for (var s : rankings) {
                if (s.userId == userId) {
                    total += s.pp;
                    break;
                }
            }
        }

        return total;
    }

    /** Stable int osu_user_id derived from a Mojang UUID — FNV1a over the string form. */
    public static int userIdFromUuid(UUID uuid) {
        // A null UUID and a hash that masks to 0 both map to 1001, so the result is always
        // positive.
        if (uuid == null) return 1001;
        String s = uuid.toString();
        long h = 2166136261L;
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i);
            h = (h * 16777619L) & 0xffffffffL;
        }
        // Clearing the top bit keeps the ID non-negative; for example, a hash of 0x80000005
        // becomes 5.
        int id = (int) (h & 0x7fffffffL);
        return id == 0 ? 1001 : id;
    }

    /**
     * Package-private helper that serialises with the same non-HTML-escaping Gson used for saves.
     */
    static String toJson(JsonObject o) { return GSON.toJson(o); }
}
