package com.zalnerex.neoforge.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side state for the multiplayer lobby: the room table, the player
 * membership map, and the JSON shaping helpers the wire protocol expects.
 *
 * Singleton; accessed via {@link #current()} and cleared via {@link #reset()}.
 */
public final class MultiplayerLobby {
    // ---- singleton plumbing ----

    private static volatile MultiplayerLobby current;

    /**
     * Created lazily on first call and never replaced until reset(); synchronized so two threads
     * can't each build their own instance.
     */
    public static synchronized MultiplayerLobby current() {
        if (current == null) current = new MultiplayerLobby();
        return current;
    }

    /**
     * The next current() call builds a fresh, empty lobby. Callers still holding the old instance
     * keep seeing the old rooms.
     */
    public static synchronized void reset() {
        current = null;
    }

    // ---- data ----

    private final AtomicLong nextRoomId = new AtomicLong(1);
    /**
     * LinkedHashMap keeps creation order, so allRooms() lists rooms oldest first.
     */
    private final Map<Long, ServerRoom> rooms = new LinkedHashMap<>();
    /**
     * Must stay in step with each room's members list. A UUID is mapped here exactly when it is a
     * member of that room, so a player is in at most one room. createRoom/joinRoom add to both,
     * and leaveRoom removes from both.
     */
    private final Map<UUID, Long> playerRoom = new HashMap<>();

    // Room states, int-encoded on the wire.
    public static final int ROOM_OPEN = 0;
    public static final int ROOM_WAITING_FOR_LOAD = 1;
    public static final int ROOM_PLAYING = 2;
    public static final int ROOM_CLOSED = 3;

    public static final int USER_IDLE = 0;
    public static final int USER_READY = 1;
    public static final int USER_WAITING_FOR_LOAD = 2;
    public static final int USER_LOADED = 3;
    public static final int USER_READY_FOR_GAMEPLAY = 4;
    public static final int USER_PLAYING = 5;
    public static final int USER_FINISHED_PLAY = 6;

    /**
     * state holds one of the USER_* values.
     */
    public static final class RoomMember {
        public final UUID uuid;
        public final int osuUserId;
        public final String username;
        public int state = USER_IDLE;

        public RoomMember(UUID uuid, int osuUserId, String username) {
            this.uuid = uuid;
            this.osuUserId = osuUserId;
            this.username = username;
        }
    }

    /**
     * state holds one of the ROOM_* values. Fields are mutable and read without the lobby lock by
     * the static JSON helpers.
     */
    public static final class ServerRoom {
        public final long roomId;
        public String name = "Unnamed room";
        public String password = "";
        public int matchType = 0;        // 0 = HeadToHead, 1 = TeamVersus
        public int queueMode = 0;        // 0 = HostOnly, 1 = AllPlayers
        public long playlistItemId;
        public JsonArray playlist = new JsonArray();
        public UUID hostUuid;
        public int state = ROOM_OPEN;
        public final List<RoomMember> members = new ArrayList<>();
        /** Next id we'll assign to a newly-added playlist item. Ids are
         *  unique per room. Starts at 1. */
        public long nextPlaylistItemId = 1;

        /** Scores collected this match, keyed by playlist_item_id. */
        public final Map<Long, List<LeaderboardStore.ScoreEntry>> playlistScores = new HashMap<>();

        ServerRoom(long roomId) { this.roomId = roomId; }

        /**
         * Linear scan of members. Returns null when nothing matches, including when uuid is null.
         */
        public RoomMember findMember(UUID uuid) {
            for (RoomMember m : members) if (m.uuid.equals(uuid)) return m;
            return null;
        }
    }

    // ---- queries ----

    public synchronized ServerRoom getRoom(long roomId) { return rooms.get(roomId); }

    /**
     * Boxed so "not in a room" comes back as null rather than 0.
     */
    public synchronized Long roomOf(UUID uuid) { return playerRoom.get(uuid); }

    /**
     * The list is a copy, so callers can iterate it outside the lock. The ServerRoom objects in it
     * are shared, not copied.
     */
    public synchronized List<ServerRoom> allRooms() { return new ArrayList<>(rooms.values()); }

    /** Append a score to a room's playlist_item bucket. Ignored if the
     *  room doesn't exist. */
    public synchronized void addPlaylistScore(long roomId, long playlistItemId, LeaderboardStore.ScoreEntry entry) {
        ServerRoom room = rooms.get(roomId);
        if (room == null) return;
        // The bucket is created on the first score for that item id. The id is not checked against
        // the playlist.
        room.playlistScores.computeIfAbsent(playlistItemId, k -> new ArrayList<>()).add(entry);
    }

    /** Scores for a given playlist slot. Sorted descending by total
     *  score so the client can rank without re-sorting. */
    public synchronized List<LeaderboardStore.ScoreEntry> playlistScoresSorted(long roomId, long playlistItemId) {
        ServerRoom room = rooms.get(roomId);
        if (room == null) return List.of();
        List<LeaderboardStore.ScoreEntry> list = room.playlistScores.get(playlistItemId);
        if (list == null || list.isEmpty()) return List.of();
        // Sorting a copy leaves the stored list in arrival order. List.sort is stable, so equal
        // totals keep arrival order.
        ArrayList<LeaderboardStore.ScoreEntry> copy = new ArrayList<>(list);
        copy.sort(Comparator.<LeaderboardStore.ScoreEntry>comparingLong(e -> e.totalScore).reversed());
        return copy;
    }

    // ---- mutations ----

    /** Returns the newly-created room. Throws IllegalStateException
     *  if the host is already in a room. */
    public synchronized ServerRoom createRoom(ServerPlayer host, JsonObject settings, JsonArray playlist) {
        // Checked before taking an id, so a rejected create doesn't use up a room id.
        if (playerRoom.containsKey(host.getUUID())) {
            throw new IllegalStateException("already in a room");
        }
        long id = nextRoomId.getAndIncrement();
        ServerRoom room = new ServerRoom(id);
        if (settings != null) {
            // A JSON null is treated like a missing key and keeps the default.
            if (settings.has("name") && !settings.get("name").isJsonNull())
                room.name = settings.get("name").getAsString();
            if (settings.has("password") && !settings.get("password").isJsonNull())
                room.password = settings.get("password").getAsString();
            if (settings.has("match_type"))
                room.matchType = settings.get("match_type").getAsInt();
            if (settings.has("queue_mode"))
                room.queueMode = settings.get("queue_mode").getAsInt();
            if (settings.has("playlist_item_id"))
                room.playlistItemId = settings.get("playlist_item_id").getAsLong();
        }
        // Deep copy, so the ID renumbering below never touches the caller's array.
        if (playlist != null) room.playlist = playlist.deepCopy();
        // Assign unique ids to every playlist item so scores for
        // different items can be told apart.
        long nextId = 1;
        // Any client-supplied "ID" is overwritten. For example, three items get IDs 1, 2, 3 and
        // nextPlaylistItemId becomes 4. A non-object element throws here, before the room is
        // registered.
        for (int i = 0; i < room.playlist.size(); i++) {
            JsonObject it = room.playlist.get(i).getAsJsonObject();
            it.addProperty("ID", nextId++);
        }
        room.nextPlaylistItemId = nextId;
        // Without an explicit selection, select the first playlist item.
        if (room.playlistItemId == 0 && room.playlist.size() > 0) {
            room.playlistItemId = room.playlist.get(0).getAsJsonObject().get("ID").getAsLong();
        }
        room.hostUuid = host.getUUID();
        RoomMember member = new RoomMember(host.getUUID(), PresenceTracker.osuIdOf(host), host.getName().getString());
        room.members.add(member);
        // The room and the membership are registered only after all parsing succeeded, so a throw
        // above leaves no partial state.
        rooms.put(id, room);
        playerRoom.put(host.getUUID(), id);
        return room;
    }

    /** Returns the joined room or throws. */
    public synchronized ServerRoom joinRoom(ServerPlayer joiner, long roomId, String password) {
        if (playerRoom.containsKey(joiner.getUUID())) {
            throw new IllegalStateException("already in a room");
        }
        ServerRoom room = rooms.get(roomId);
        if (room == null) throw new IllegalArgumentException("no such room");
        // An empty room password means no password check. A null password from the joiner is
        // compared as "".
        if (!room.password.isEmpty() && !room.password.equals(password == null ? "" : password)) {
            throw new IllegalArgumentException("incorrect password");
        }
        RoomMember member = new RoomMember(joiner.getUUID(), PresenceTracker.osuIdOf(joiner), joiner.getName().getString());
        room.members.add(member);
        playerRoom.put(joiner.getUUID(), roomId);
        return room;
    }

    /** Returns the room if a member was removed; tears the room down
     *  if it's now empty. Returns null for players who weren't in any
     *  room. */
    public synchronized ServerRoom leaveRoom(UUID uuid) {
        // The mapping is removed first, so the player is freed even if the room is already gone.
        Long roomId = playerRoom.remove(uuid);
        if (roomId == null) return null;
        ServerRoom room = rooms.get(roomId);
        if (room == null) return null;
        room.members.removeIf(m -> m.uuid.equals(uuid));
        // The last member leaving drops the room from the table. The room is still returned so the
        // caller can see its final state.
        if (room.members.isEmpty()) {
            rooms.remove(roomId);
            return room;
        }
        // Promote first remaining member to host if the leaver was host.
        if (uuid.equals(room.hostUuid)) {
            // Members keep join order, so host passes to the earliest-joined remaining member.
            room.hostUuid = room.members.get(0).uuid;
        }
        return room;
    }

    // ---- JSON shaping for the wire ----

    public static JsonObject toMultiplayerRoomJson(ServerRoom room) {
        JsonObject o = new JsonObject();
        o.addProperty("room_id", room.roomId);
        // channel_id is always 0.
        o.addProperty("channel_id", 0);
        o.addProperty("state", room.state);
        RoomMember hostMember = room.findMember(room.hostUuid);
        // Reported as 0 when the host isn't among the members.
        o.addProperty("host_user_id", hostMember != null ? hostMember.osuUserId : 0);
        JsonObject settings = new JsonObject();
        settings.addProperty("name", room.name);
        settings.addProperty("password", room.password);
        settings.addProperty("match_type", room.matchType);
        settings.addProperty("queue_mode", room.queueMode);
        settings.addProperty("playlist_item_id", room.playlistItemId);
        o.add("settings", settings);
        JsonArray users = new JsonArray();
        for (RoomMember m : room.members) users.add(toUserJson(m));
        o.add("users", users);
        // Copied so edits to the outgoing JSON can't reach room.playlist.
        o.add("playlist", room.playlist.deepCopy());
        return o;
    }

    public static JsonObject toUserJson(RoomMember m) {
        JsonObject u = new JsonObject();
        u.addProperty("user_id", m.osuUserId);
        u.addProperty("state", m.state);
        JsonObject api = new JsonObject();
        api.addProperty("id", m.osuUserId);
        api.addProperty("username", m.username);
        u.add("user", api);
        return u;
    }

    public static JsonObject toLoungeRoomJson(ServerRoom room) {
        JsonObject o = new JsonObject();
        o.addProperty("id", room.roomId);
        o.addProperty("name", room.name);
        o.addProperty("category", "normal");
        // Any matchType other than 0 is reported as team_versus. Likewise, any queueMode other
        // than 0 is reported as all_players.
        o.addProperty("type", room.matchType == 0 ? "head_to_head" : "team_versus");
        // Always "idle", whatever room.state is.
        o.addProperty("status", "idle");
        o.addProperty("queue_mode", room.queueMode == 0 ? "host_only" : "all_players");
        o.add("playlist", new JsonArray());
        // Lounge listings always carry an empty (but non-null) playlist.
        o.addProperty("auto_skip", false);
        o.addProperty("user_count", room.members.size());
        RoomMember hostMember = room.findMember(room.hostUuid);
        // The host key is left out entirely when the host isn't found.
        if (hostMember != null) {
            JsonObject host = new JsonObject();
            host.addProperty("id", hostMember.osuUserId);
            host.addProperty("username", hostMember.username);
            o.add("host", host);
        }
        return o;
    }

    /** Returns the (possibly null) ServerRoom the player was in. */
    public synchronized ServerRoom onDisconnect(UUID uuid) {
        // A disconnect is handled exactly like leaving: same host promotion and empty-room
        // teardown.
        return leaveRoom(uuid);
    }
}
