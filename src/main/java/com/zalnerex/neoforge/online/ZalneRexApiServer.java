package com.zalnerex.neoforge.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnerex.neoforge.blocks.ZalneRexBlocks;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server-side API endpoint. Receives request JSON blobs from connected
 * clients via {@link ZalneRexApiPayload}, routes them to the
 * appropriate handler, and sends back a JSON response in the
 * {id, type, ok, data} shape. Fire-and-forget events arrive in an
 * {event, data} envelope and get no response.
 */
public final class ZalneRexApiServer {
    private static final Logger LOGGER = LogManager.getLogger("osu_touch_grass");

    /** Translate an osu! {@code ruleset_short_name} into a numeric ruleset id. */
    private static int rulesetIdFromShortName(String name) {
        // Null is read as "osu", which, like any unknown name, maps to 0.
        return switch (name == null ? "osu" : name) {
            case "taiko" -> 1;
            case "fruits" -> 2;
            case "mania" -> 3;
            default -> 0;
        };
    }

    /**
     * Static members only; the class is never instantiated.
     */
    private ZalneRexApiServer() {}

    /**
     * Send a fire-and-forget {@code {event, data}} envelope to one player
     * via {@link PacketDistributor#sendToPlayer}.
     */
    static void sendEvent(ServerPlayer player, String type, JsonObject data) {
        JsonObject env = new JsonObject();
        env.addProperty("event", type);
        env.add("data", data);
        // Events and responses use the same payload type; only the envelope keys differ.
        byte[] bytes = LeaderboardStore.toJson(env).getBytes(StandardCharsets.UTF_8);
        PacketDistributor.sendToPlayer(player, new ZalneRexApiPayload(bytes));
    }

    /**
     * Every payload from a player enters here. An event key routes to handleEvent with no reply.
     * Any other JSON object is a request answered with an ok or error envelope.
     */
    static void handle(ZalneRexApiPayload payload, ServerPlayer player) {
        final String json;
        try {
            json = new String(payload.data(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOGGER.warn("api server: malformed payload from {}: {}",
                    player.getName().getString(), ex.toString());
            return;
        }
        JsonObject env;
        try {
            // getAsJsonObject throws for a top-level array or primitive. Those are logged and
            // dropped with no reply, since no request id is known yet.
            env = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception ex) {
            LOGGER.warn("api server: bad json from {}: {}",
                    player.getName().getString(), ex.toString());
            return;
        }

        // Events get a different envelope shape ({"event": …, "data": {…}})
        // vs the API request/response shape ({"id": …, "type": …, "data": …}). First
        // sniff which we have, then split off.
        if (env.has("event")) {
            // Events are dispatched outside the try below, so an exception in an event handler is
            // not turned into an error envelope and no reply is sent.
            handleEvent(player, env.get("event").getAsString(),
                    env.has("data") && env.get("data").isJsonObject()
                        ? env.getAsJsonObject("data") : new JsonObject());
            return;
        }

        // Missing id and type default to 0 and the empty string. An empty type falls to the
        // default branch and gets an error envelope with id 0.
        int id = env.has("id") ? env.get("id").getAsInt() : 0;
        String type = env.has("type") ? env.get("type").getAsString() : "";
        JsonObject data = env.has("data") && env.get("data").isJsonObject()
                ? env.getAsJsonObject("data") : new JsonObject();

        try {
            LOGGER.info("api req: {} from {}", type, player.getName().getString());
            // Each handler returns its data object and sendOk wraps it. If a handler throws, the
            // catch below still answers with the same id and ok false.
            switch (type) {
                case "get_scores"          -> sendOk(player, id, type, handleGetScores(player, data));
                case "create_score"        -> sendOk(player, id, type, handleCreateScore(player, data));
                case "submit_score"        -> sendOk(player, id, type, handleSubmitScore(player, data));
                case "mp_list_rooms"       -> sendOk(player, id, type, handleMpListRooms(player, data));
                case "mp_show_playlist_score"
                                            -> sendOk(player, id, type, handleMpShowPlaylistScore(player, data));
                case "mp_index_playlist_scores"
                                            -> sendOk(player, id, type, handleMpIndexPlaylistScores(player, data));
                case "friends_list"        -> sendOk(player, id, type, handleFriendsList   (player, data));
                case "rankings_users"      -> sendOk(player, id, type, handleRankingsUsers (player, data));
                case "get_user"            -> sendOk(player, id, type, handleGetUser       (player, data));
                case "chat_post"           -> sendOk(player, id, type, handleChatPost      (player, data));
                case "chat_get_updates"    -> sendOk(player, id, type, handleChatGetUpdates(player, data));
                case "chat_get_messages"   -> sendOk(player, id, type, handleChatGetMessages(player, data));
                case "search_beatmapsets"  -> sendOk(player, id, type, handleSearchBeatmapSets(player, data));
                case "get_beatmapset"      -> sendOk(player, id, type, handleGetBeatmapSet (player, data));
                case "download_beatmapset" -> sendOk(player, id, type, handleDownloadBeatmapSet(player, data));
                case "friends_add"         -> sendOk(player, id, type, handleFriendsAdd   (player, data));
                case "friends_remove"      -> sendOk(player, id, type, handleFriendsRemove(player, data));
                case "mp_create_room"      -> sendOk(player, id, type, handleMpCreateRoom (player, data));
                case "mp_join_room"        -> sendOk(player, id, type, handleMpJoinRoom   (player, data));
                case "mp_leave_room"       -> sendOk(player, id, type, handleMpLeaveRoom  (player, data));
                default                    -> sendErr(player, id, type, "unsupported request type: " + type);
            }
        } catch (Exception ex) {
            LOGGER.warn("api server: handler for '{}' threw", type, ex);
            // The exception's toString becomes the error text sent to the client.
            sendErr(player, id, type, ex.toString());
        }
    }

    // ---- Spectator events -----------------------------------------------
    //
    // Events are FIRE-AND-FORGET: the client doesn't expect an
    // {id, type, ok, data} response.

    private static void handleEvent(ServerPlayer player, String type, JsonObject data) {
        // Auto-register every event sender as a watchable player.
        var room = SpectatorRoom.current();
        // This runs before the switch, so every event type registers the sender, unknown ones
        // included.
        room.registerPlayer(player);

        MinecraftServer server = player.getServer();
        // Suppress per-frame spec_frames logs (they would swamp the log).
        // All other events log at INFO.
        if (type.equals("spec_frames")) {
            LOGGER.debug("spec event: {} from {}", type, player.getName().getString());
        } else {
            LOGGER.info("spec event: {} from {}", type, player.getName().getString());
        }

        switch (type) {
            // ---- Gameplay broadcast → relay to that user's watchers ----
            case "spec_begin" -> {
                JsonObject state = optObj(data, "state");
                // The state is stored before the fan-out so that spec_watch can later send it to a
                // watcher who arrives mid-play.
                room.setPlaying(player.getUUID(), state);
                int userId = LeaderboardStore.userIdFromUuid(player.getUUID());
                JsonObject ev = new JsonObject();
                ev.addProperty("user_id", userId);
                ev.add("state", state);
                fanoutToWatchers(server, player.getUUID(), "spec_user_began", ev);
            }
            case "spec_frames" -> {
                JsonObject bundle = optObj(data, "bundle");
                int userId = LeaderboardStore.userIdFromUuid(player.getUUID());
                JsonObject ev = new JsonObject();
                ev.addProperty("user_id", userId);
                ev.add("bundle", bundle);
                fanoutToWatchers(server, player.getUUID(), "spec_user_frames", ev);
            }
            case "spec_end" -> {
                JsonObject state = optObj(data, "state");
                // The stored state is cleared first, but the event still forwards the state the
                // client sent with spec_end.
                room.clearPlaying(player.getUUID());
                int userId = LeaderboardStore.userIdFromUuid(player.getUUID());
                JsonObject ev = new JsonObject();
                ev.addProperty("user_id", userId);
                ev.add("state", state);
                fanoutToWatchers(server, player.getUUID(), "spec_user_finished", ev);
            }

            // ---- Spectator-watching commands: handled server-side only ----
            case "spec_watch" -> {
                // An absent user_id becomes 0 and is looked up like any other id.
                int targetOsuId = data.has("user_id") ? data.get("user_id").getAsInt() : 0;
                UUID targetUuid = room.uuidForOsuId(targetOsuId);
                if (targetUuid == null) {
                    LOGGER.info("spec: {} tried to watch unknown osu_id={}",
                            player.getName().getString(), targetOsuId);
                    // For an unknown target no watch is registered and the client gets nothing
                    // back.
                    return;
                }
                room.watch(player.getUUID(), targetUuid);
                // Push current state to the new watcher immediately so they
                // don't have to wait for the next gameplay broadcast.
                JsonObject state = room.playingStateOf(targetUuid);
                // Only a target that is mid-play has a stored state. Otherwise the new watcher
                // waits for the next spec_begin.
                if (state != null) {
                    JsonObject ev = new JsonObject();
                    ev.addProperty("user_id", targetOsuId);
                    ev.add("state", state);
                    sendEvent(player, "spec_user_began", ev);
                }
                LOGGER.info("spec: {} now watching osu_id={}",
                        player.getName().getString(), targetOsuId);
            }
            case "spec_unwatch" -> {
                int targetOsuId = data.has("user_id") ? data.get("user_id").getAsInt() : 0;
                UUID targetUuid = room.uuidForOsuId(targetOsuId);
                // An unknown target is ignored, but the line is still logged.
                if (targetUuid != null) room.unwatch(player.getUUID(), targetUuid);
                LOGGER.info("spec: {} stopped watching osu_id={}",
                        player.getName().getString(), targetOsuId);
            }

            // ---- Global presence-watch toggle ----
            case "presence_watch_start" -> {
                var pt = PresenceTracker.current();
                // The watcher is added first, so the snapshot below can include the watcher's own
                // presence.
                pt.addWatcher(player.getUUID());
                // Send full snapshot so the new watcher doesn't have to
                // wait for the next presence change.
                for (var e : pt.snapshot().entrySet()) {
                    int osuId = LeaderboardStore.userIdFromUuid(e.getKey());
                    sendEvent(player, "presence_user_updated",
                            PresenceTracker.toWire(osuId, e.getValue()));
                }
            }
            case "presence_watch_stop" -> {
                PresenceTracker.current().removeWatcher(player.getUUID());
            }

            // ---- Multiplayer member state change ----
            case "mp_change_state" -> {
                Long roomId = MultiplayerLobby.current().roomOf(player.getUUID());
                if (roomId == null) return;
                MultiplayerLobby.ServerRoom mpRoom = MultiplayerLobby.current().getRoom(roomId);
                if (mpRoom == null) return;
                MultiplayerLobby.RoomMember member = mpRoom.findMember(player.getUUID());
                if (member == null) return;
                // The client's state number is stored as sent; an absent state means 0.
                int newState = data.has("state") ? data.get("state").getAsInt() : 0;
                member.state = newState;
                int osuId = PresenceTracker.osuIdOf(player);
                JsonObject ev = new JsonObject();
                ev.addProperty("user_id", osuId);
                ev.addProperty("state", newState);
                // Members see the individual change before any room transition, because the
                // collective check runs after this broadcast.
                broadcastToRoom(player.getServer(), mpRoom, "mp_user_state_changed", ev);
                checkCollectiveTransitions(player.getServer(), mpRoom);
            }
            // ---- MP match control ----
            case "mp_start_match"           -> handleStartMatch(player);
            case "mp_abort_gameplay"        -> handleAbortGameplay(player, data);
            case "mp_abort_match"           -> handleAbortMatch(player);
            // ---- Playlist edits ----
            case "mp_add_playlist_item"         -> handleAddPlaylistItem(player, data);
            case "mp_edit_playlist_item"        -> handleEditPlaylistItem(player, data);
            case "mp_remove_playlist_item"      -> handleRemovePlaylistItem(player, data);
            // ---- Room config + mods ----
            case "mp_change_settings"           -> handleChangeSettings(player, data);
            case "mp_change_user_mods"          -> handleChangeUserMods(player, data);
            case "mp_change_beatmap_availability" -> {
                Long roomId = MultiplayerLobby.current().roomOf(player.getUUID());
                if (roomId == null) return;
                MultiplayerLobby.ServerRoom mpRoom = MultiplayerLobby.current().getRoom(roomId);
                if (mpRoom == null) return;
                int osuId = PresenceTracker.osuIdOf(player);
                JsonObject ev = new JsonObject();
                ev.addProperty("user_id", osuId);
                // availability is forwarded exactly as the client sent it, object or not.
                ev.add("availability", data.has("availability") ? data.get("availability") : new JsonObject());
                broadcastToRoom(player.getServer(), mpRoom,
                        "mp_user_beatmap_availability_changed", ev);
                // Unless the client reports availability state 4 (the default
                // when absent), push our cached copy of the room's active
                // beatmap to it.
                int state = data.has("availability") && data.get("availability").isJsonObject()
                        && data.getAsJsonObject("availability").has("state")
                        ? data.getAsJsonObject("availability").get("state").getAsInt() : 4;
                // An absent availability or state counts as 4, so it skips the push just like a
                // reported 4.
                if (state == 4) return;
                maybePushActiveBeatmap(player, mpRoom);
            }
            case "presence_update" -> {
                var pt = PresenceTracker.current();
                // An existing record is updated field by field, so fields this event leaves out
                // keep their previous values.
                var prior = pt.get(player.getUUID());
                var next = prior != null ? prior : new PresenceTracker.Presence();
                if (data.has("status") && !data.get("status").isJsonNull()) {
                    // A null status is skipped rather than cleared.
                    next.status = data.get("status").getAsInt();
                }
                // A JSON null activity_json clears it to the empty string; an absent key leaves it
                // unchanged.
                if (data.has("activity_json")) {
                    next.activityJson = data.get("activity_json").isJsonNull()
                        ? "" : data.get("activity_json").getAsString();
                }
                // The username always comes from the server-side player name, never from the
                // event.
                next.username = player.getName().getString();
                pt.put(player.getUUID(), next);
                // Remember this player's username so friend and user lookups
                // can resolve it.
                FriendsStore.get(player.getServer())
                    .remember(PresenceTracker.osuIdOf(player),
                              next.username);
                // Tell every client watching presence that this player's
                // state just changed.
                broadcastPresenceUpdate(player.getServer(), player, next);
            }
            // Client streams a beatmap chunk to us. We assemble it and
            // (if it's the active beatmap for some room) push it on to
            // other players.
            case "bm_chunk" -> handleBeatmapChunk(player, data);
            case "bm_meta" -> {
                // Client reports the metadata blob for a beatmap so other
                // clients can look it up.
                if (data.has("md5") && data.has("api_set") &&
                        data.get("api_set").isJsonObject()) {
                    // This runs only when there is an md5 and an api_set object. Anything else is
                    // ignored without a log line.
                    BeatmapCache.current()
                        .recordMetadata(
                            data.get("md5").getAsString(),
                            data.getAsJsonObject("api_set"));
                }
            }
            // Client uploaded its player head. Stash it on the player's
            // presence and fan out a presence update.
            case "head_upload" -> handleHeadUpload(player, data);
            // Client is ending its session — clean up its state now.
            case "session_end" -> {
                LOGGER.info("session_end from {} — cleaning up", player.getName().getString());
                onSessionEnd(player.getServer(), player);
            }
            default -> LOGGER.info("spec: unknown event '{}' from {}", type, player.getName().getString());
        }
    }

    /**
     * Pull the {@code png_b64} field from the head_upload event,
     * stash it on the player's Presence record, and send a presence
     * update to the uploader and to every presence watcher.
     */
    private static void handleHeadUpload(ServerPlayer player, JsonObject data) {
        // An absent, null or empty png_b64 is ignored and no event is sent.
        if (!data.has("png_b64") || data.get("png_b64").isJsonNull()) return;
        String b64 = data.get("png_b64").getAsString();
        // The cap below is 65536 base64 characters, about 49152 decoded bytes. Longer uploads are
        // dropped without a reply.
        if (b64.isEmpty()) return;
        // Cap size — defensive against a malicious/buggy client uploading
        // huge blobs.
        if (b64.length() > 64 * 1024) return;
        var pt = PresenceTracker.current();
        var prior = pt.get(player.getUUID());
        var next = prior != null ? prior : new PresenceTracker.Presence();
        // Only a new record gets its username and is stored. An existing object is modified below
        // without another put.
        if (prior == null) {
            next.username = player.getName().getString();
            pt.put(player.getUUID(), next);
        }
        next.headPngB64 = b64;
        LOGGER.info("head_upload from {} ({} chars b64)", player.getName().getString(), b64.length());
        // Push the updated presence to the uploader AND to every watcher.
        int osuId = PresenceTracker.osuIdOf(player);
        // The direct send lets the uploader see its own head even when it is not a presence
        // watcher. An uploader that is also a watcher gets the event twice.
        sendEvent(player, "presence_user_updated",
            PresenceTracker.toWire(osuId, next));
        broadcastPresenceUpdate(player.getServer(), player, next);
    }

    /**
     * Tear down everything a player has registered on this server: their
     * beatmap uploads, spectator / presence registrations and any
     * multiplayer room membership.
     */
    private static void onSessionEnd(MinecraftServer server, ServerPlayer player) {
        // Beatmap server state for this player.
        BeatmapCache.current().onPlayerGone(player.getUUID());
        // Drop spectator state (no broadcast here; the presence removal
        // below notifies watchers).
        SpectatorRoom.current().onDisconnect(player.getUUID());
        // Remove presence record + broadcast a removal so watchers can
        // drop us.
        var pt = PresenceTracker.current();
        // The player stops receiving presence events before its own removal is broadcast.
        pt.removeWatcher(player.getUUID());
        var prior = pt.remove(player.getUUID());
        // The removal goes out only if a presence record existed. A player that never sent
        // presence_update causes no broadcast.
        if (prior != null) {
            // A null presence signals the user leaving.
            broadcastPresenceUpdate(server, player, null);
        }
        // Pull them out of any multiplayer room and tell the remaining
        // members.
        var mpRoom = MultiplayerLobby.current().leaveRoom(player.getUUID());
        // Nothing is sent when the player was in no room or the room is now empty.
        if (mpRoom != null && !mpRoom.members.isEmpty()) {
            int leaverOsuId = PresenceTracker.osuIdOf(player);
            JsonObject ev = new JsonObject();
            ev.addProperty("user_id", leaverOsuId);
            broadcastToRoomExcept(server, mpRoom, player.getUUID(),
                "mp_user_left", ev);
            // The leaver may have been the last member still loading or playing, so the room is
            // re-checked.
            checkCollectiveTransitions(server, mpRoom);
        }
    }

    /** Send a presence-update or presence-removal to every client that's
     *  toggled presence-watch. {@code p == null} removes the user. */
    private static void broadcastPresenceUpdate(MinecraftServer server,
                                                ServerPlayer subject,
                                                PresenceTracker.Presence p) {
        // The osu id comes from the subject player even when p is null, so a removal still names
        // the user.
        int osuId = PresenceTracker.osuIdOf(subject);
        JsonObject payload = PresenceTracker.toWire(osuId, p);
        var watchers = PresenceTracker.current().watcherUuids();
        for (var watcherUuid : watchers) {
            ServerPlayer w = server.getPlayerList().getPlayer(watcherUuid);
            // One payload object serves every watcher; sendEvent wraps and serialises it per send.
            // Watchers who are not online are skipped.
            if (w != null) sendEvent(w, "presence_user_updated", payload);
        }
    }

    /**
     * Login hook. Currently does nothing; presence is seeded when the
     * client sends its first {@code presence_update} event.
     */
    static void onPlayerLoggedIn(ServerPlayer player) {
    }

    // ---- Multiplayer playlist + gameplay handlers ----------------------

    /** Serialize a {@link LeaderboardStore.ScoreEntry} in the multiplayer
     *  score shape ({@code position} + {@code ended_at} + a nested
     *  {@code user} object). */
    private static JsonObject toMultiplayerScoreJson(LeaderboardStore.ScoreEntry e, int position) {
        // passed and ranked are always true. ended_at is the ISO-8601 UTC form of the stored epoch
        // millis.
        JsonObject s = new JsonObject();
        s.addProperty("id", e.id);
        s.addProperty("rank", e.rank);
        s.addProperty("total_score", e.totalScore);
        s.addProperty("accuracy", e.accuracy);
        s.addProperty("max_combo", e.maxCombo);
        s.addProperty("passed", true);
        s.addProperty("ranked", true);
        s.addProperty("ended_at", Instant.ofEpochMilli(e.endedAtEpochMs).toString());
        // A position of 0 or below leaves the field out.
        if (position > 0) s.addProperty("position", position);
        JsonObject user = new JsonObject();
        user.addProperty("id", e.userId);
        user.addProperty("username", e.username);
        s.add("user", user);
        JsonArray mods = new JsonArray();
        for (String m : e.mods) {
            JsonObject mod = new JsonObject();
            mod.addProperty("acronym", m);
            mods.add(mod);
        }
        s.add("mods", mods);
        return s;
    }

    /**
     * Return the leaderboard entry for a specific score_id within a
     * playlist item, plus every score above and below it as
     * "higher" / "lower".
     */
    private static JsonObject handleMpShowPlaylistScore(ServerPlayer player, JsonObject req) {
        long roomId = req.has("room_id") ? req.get("room_id").getAsLong() : 0L;
        long itemId = req.has("playlist_item_id") ? req.get("playlist_item_id").getAsLong() : 0L;
        long scoreId = req.has("score_id") ? req.get("score_id").getAsLong() : 0L;
        List<LeaderboardStore.ScoreEntry> sorted = MultiplayerLobby.current()
            .playlistScoresSorted(roomId, itemId);
        // The index in the sorted list gives the 1-based position.
        int targetIdx = -1;
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).id == scoreId) {
                targetIdx = i;
                break;
            }
        }
        if (targetIdx < 0) {
            // Empty object signals "no such score".
            return new JsonObject();
        }
        // Positions are index + 1. A target at index 2 gets position 3, with positions 1 and 2 in
        // higher and 4 onward in lower.
        JsonObject target = toMultiplayerScoreJson(sorted.get(targetIdx), targetIdx + 1);

        // Wrap neighbours in {scores, params} objects for the
        // "higher" / "lower" halves.
        JsonObject around = new JsonObject();
        JsonArray higher = new JsonArray();
        // Neither half is capped; every score of the item is sent.
        for (int i = 0; i < targetIdx; i++) {
            higher.add(toMultiplayerScoreJson(sorted.get(i), i + 1));
        }
        JsonArray lower = new JsonArray();
        for (int i = targetIdx + 1; i < sorted.size(); i++) {
            lower.add(toMultiplayerScoreJson(sorted.get(i), i + 1));
        }
        JsonObject higherObj = new JsonObject();
        higherObj.add("scores", higher);
        higherObj.add("params", new JsonObject());
        JsonObject lowerObj = new JsonObject();
        lowerObj.add("scores", lower);
        lowerObj.add("params", new JsonObject());
        around.add("higher", higherObj);
        around.add("lower", lowerObj);

        target.add("scores_around", around);
        return target;
    }

    /**
     * Full list of recorded scores for an MP playlist item; returns up to
     * 50 entries plus the total count.
     */
    private static JsonObject handleMpIndexPlaylistScores(ServerPlayer player, JsonObject req) {
        long roomId = req.has("room_id") ? req.get("room_id").getAsLong() : 0L;
        long itemId = req.has("playlist_item_id") ? req.get("playlist_item_id").getAsLong() : 0L;
        List<LeaderboardStore.ScoreEntry> sorted = MultiplayerLobby.current()
            .playlistScoresSorted(roomId, itemId);
        JsonObject resp = new JsonObject();
        JsonArray arr = new JsonArray();
        // At most the first 50 sorted scores are returned, while total reports the full count. For
        // example, 120 scores give 50 entries and a total of 120.
        int limit = Math.min(50, sorted.size());
        for (int i = 0; i < limit; i++) {
            arr.add(toMultiplayerScoreJson(sorted.get(i), i + 1));
        }
        resp.add("scores", arr);
        // Single page, so params stay empty.
        resp.add("params", new JsonObject());
        resp.addProperty("total", sorted.size());
        return resp;
    }

    // ---- Implementations -----------------------------------------------

    /** Build a relation JSON object. The target username is looked up
     *  from {@link FriendsStore}'s learned-usernames map. {@code mutual}
     *  is computed live via {@link FriendsStore#isMutual}. */
    private static JsonObject relationJson(MinecraftServer server, UUID ownerUuid, int targetOsuId) {
        // relation_type is always Friend, and mutual is recomputed on every call.
        FriendsStore fs = FriendsStore.get(server);
        JsonObject rel = new JsonObject();
        rel.addProperty("target_id", targetOsuId);
        rel.addProperty("relation_type", "Friend");
        rel.addProperty("mutual", fs.isMutual(ownerUuid, targetOsuId));
        JsonObject target = new JsonObject();
        target.addProperty("id", targetOsuId);
        target.addProperty("username", fs.usernameOf(targetOsuId));
        rel.add("target", target);
        return rel;
    }

    /** Friend list, persisted in {@link FriendsStore}; usernames are
     *  pulled from the same store's username map. */
    private static JsonObject handleFriendsList(ServerPlayer player, JsonObject req) {
        // Remember the requesting player's username so future lookups
        // have something to show.
        FriendsStore fs = FriendsStore.get(player.getServer());
        // The caller's own name is recorded before listing, so later lookups of their id can
        // resolve it.
        fs.remember(PresenceTracker.osuIdOf(player), player.getName().getString());
        JsonArray arr = new JsonArray();
        for (int targetId : fs.friendsOf(player.getUUID())) {
            arr.add(relationJson(player.getServer(), player.getUUID(), targetId));
        }
        JsonObject resp = new JsonObject();
        resp.add("relations", arr);
        return resp;
    }

    /**
     * Add a friend. Persist + echo the relation envelope
     * ({@code data.user_relation}). Adding yourself or id 0 is ignored.
     */
    private static JsonObject handleFriendsAdd(ServerPlayer player, JsonObject req) {
        int targetId = req.has("target_id") ? req.get("target_id").getAsInt() : 0;
        // An ignored add still gets an ok envelope, with empty data.
        if (targetId == 0 || targetId == PresenceTracker.osuIdOf(player)) return new JsonObject();
        FriendsStore.get(player.getServer()).add(player.getUUID(), targetId);
        LOGGER.info("friends: {} added user_id={}", player.getName().getString(), targetId);
        JsonObject resp = new JsonObject();
        resp.add("user_relation", relationJson(player.getServer(), player.getUUID(), targetId));
        return resp;
    }

    /**
     * Remove a friend.
     */
    private static JsonObject handleFriendsRemove(ServerPlayer player, JsonObject req) {
        int targetId = req.has("target_id") ? req.get("target_id").getAsInt() : 0;
        // Removing id 0 is skipped, but the log line below still runs.
        if (targetId != 0) {
            FriendsStore.get(player.getServer()).remove(player.getUUID(), targetId);
        }
        LOGGER.info("friends: {} removed user_id={}", player.getName().getString(), targetId);
        return new JsonObject();
    }

    /**
     * Beatmap set search. Returns our cached beatmap metadata as a
     * search-results JSON object.
     *
     * <p>The search query is ignored; every set in BeatmapCache with
     * metadata is returned.
     */
    private static JsonObject handleSearchBeatmapSets(ServerPlayer player, JsonObject req) {
        JsonObject resp = new JsonObject();
        JsonArray arr = new JsonArray();
        // The query is not read, so total is simply the count of every set that has metadata.
        for (var meta : BeatmapCache.current().listAll()) {
            // Skip entries without an apiSet blob.
            if (meta.apiSet != null) arr.add(meta.apiSet);
        }
        resp.add("beatmapsets", arr);
        resp.addProperty("total", arr.size());
        return resp;
    }

    /**
     * Look up a single beatmap set by online id. Returns a copy of the
     * cached metadata blob, or an empty object on miss.
     */
    private static JsonObject handleGetBeatmapSet(ServerPlayer player, JsonObject req) {
        long id = req.has("online_id") ? req.get("online_id").getAsLong() : 0L;
        var meta = BeatmapCache.current().getMetadataByOnlineId(id);
        if (meta == null || meta.apiSet == null) return new JsonObject();
        // deepCopy keeps the response from sharing the cached JsonObject tree.
        return meta.apiSet.deepCopy();
    }

    /**
     * Download a beatmap set. We push the bytes via {@code bm_chunk}
     * events to the requesting player and return a small ack.
     */
    private static JsonObject handleDownloadBeatmapSet(ServerPlayer player, JsonObject req) {
        long id = req.has("online_id") ? req.get("online_id").getAsLong() : 0L;
        var meta = BeatmapCache.current().getMetadataByOnlineId(id);
        JsonObject resp = new JsonObject();
        // An unknown set and a set with no md5 both report "not cached".
        if (meta == null || meta.md5.isEmpty()) {
            // Failures are reported inside data with ok false, while the outer envelope from
            // sendOk still says ok true.
            resp.addProperty("ok", false);
            resp.addProperty("error", "not cached");
            return resp;
        }
        byte[] blob = BeatmapCache.current().get(meta.md5);
        // The bm_chunk events are sent inside the handler, so they reach the client before the ok
        // envelope that sendOk sends afterwards.
        if (blob != null) {
            resp.addProperty("ok", true);
            resp.addProperty("md5", meta.md5);
            resp.addProperty("total_size", blob.length);
            // Push it to the requesting player.
            pushBeatmap(player, meta.md5, blob);
            return resp;
        }
        // The metadata is cached here, but the blob itself is not.
        resp.addProperty("ok", false);
        resp.addProperty("error", "bytes evicted");
        return resp;
    }

    // ---- Chat -----------------------------------------------------------
    //
    // All chat requests talk to the same global ChatStore.

    private static JsonObject handleChatPost(ServerPlayer player, JsonObject req) {
        String content = req.has("content") ? req.get("content").getAsString() : "";
        // An empty message is neither stored nor broadcast, and the response data is empty.
        if (content.isEmpty()) return new JsonObject();
        int senderId = PresenceTracker.osuIdOf(player);
        // A missing or null uuid becomes the empty string.
        String uuid = (req.has("uuid") && !req.get("uuid").isJsonNull())
            ? req.get("uuid").getAsString() : "";
        boolean isAction = req.has("is_action") && req.get("is_action").getAsBoolean();
        JsonObject msg = ChatStore.current()
            .append(senderId, player.getName().getString(), content, uuid, isAction);
        // Fan out to every presence watcher so their clients can render
        // the message immediately.
        JsonObject ev = new JsonObject();
        JsonArray arr = new JsonArray();
        arr.add(msg);
        ev.add("messages", arr);
        // Only presence watchers get the push. The poster receives the message in the response
        // either way.
        for (var watcherUuid : PresenceTracker.current().watcherUuids()) {
            ServerPlayer p = player.getServer().getPlayerList().getPlayer(watcherUuid);
            if (p != null) sendEvent(p, "chat_new_messages", ev);
        }
        JsonObject resp = new JsonObject();
        resp.add("message", msg);
        return resp;
    }

    /**
     * Initial chat handshake. We always expose the default channel in
     * {@code presence}; the messages array doubles as backfill.
     */
    private static JsonObject handleChatGetUpdates(ServerPlayer player, JsonObject req) {
        JsonObject resp = new JsonObject();
        JsonArray channels = new JsonArray();
        // The default channel is listed whether or not the player has joined anything.
        channels.add(ChatStore.defaultChannelJson());
        resp.add("presence", channels);
        JsonArray msgs = new JsonArray();
        // The whole snapshot is sent; request fields are not read.
        for (JsonObject m : ChatStore.current().snapshot()) {
            msgs.add(m);
        }
        resp.add("messages", msgs);
        return resp;
    }

    /**
     * Full chat backfill. We return every message in the ChatStore
     * snapshot; request parameters are ignored.
     */
    private static JsonObject handleChatGetMessages(ServerPlayer player, JsonObject req) {
        JsonObject resp = new JsonObject();
        JsonArray arr = new JsonArray();
        // This returns the same messages as chat_get_updates.
        for (JsonObject m : ChatStore.current().snapshot()) {
            arr.add(m);
        }
        resp.add("messages", arr);
        return resp;
    }

    /**
     * Look up a single user by numeric id or by username. Returns
     * {@code id}, {@code username} and, when the user has scores,
     * aggregate statistics.
     */
    private static JsonObject handleGetUser(ServerPlayer player, JsonObject data) {
        String lookup = data.has("lookup") ? data.get("lookup").getAsString() : "";
        // A JSON null ruleset_id counts as 0.
        int rulesetId = data.has("ruleset_id") && !data.get("ruleset_id").isJsonNull()
            ? data.get("ruleset_id").getAsInt() : 0;

        // Resolve user_id from the lookup string when it's numeric.
        int userId = 0;
        // A non-numeric lookup leaves userId at 0 and falls through to the username check.
        try { userId = Integer.parseInt(lookup); }
        catch (NumberFormatException ignored) {}

        var fs = FriendsStore.get(player.getServer());
        String username = fs.usernameOf(userId);
        // This branch covers a non-numeric lookup and also a numeric id with no known name. In the
        // second case userId stays non-zero, so no stub is returned and the name falls back to
        // "user <id>".
        if (userId == 0 || username.isEmpty()) {
            // Fallback: lookup might be a username. Only the requesting
            // player's own id is checked (case-insensitive).
            int[] keysToCheck = new int[] { PresenceTracker.osuIdOf(player) };
            // Only the caller's own id is tried, so another player's username never resolves here.
            for (int candidate : keysToCheck) {
                if (lookup.equalsIgnoreCase(fs.usernameOf(candidate))) {
                    userId = candidate;
                    username = fs.usernameOf(candidate);
                    break;
                }
            }
            // Only an unresolved non-numeric lookup, or "0", ends here. The stub echoes the lookup
            // as the username.
            if (userId == 0) {
                // Couldn't resolve — return a stub with id 0.
                JsonObject stub = new JsonObject();
                stub.addProperty("id", 0);
                stub.addProperty("username", lookup);
                return stub;
            }
        }
        LeaderboardStore lbStore = LeaderboardStore.get(player.getServer());
        // Compute aggregate stats from the full board so rank + score reflect
        // every score.
        List<LeaderboardStore.UserStats> stats = lbStore.aggregateRankings(rulesetId);
        // Stats come from the full ranking of this ruleset. A user with no scores in it gets no
        // statistics or global_rank.
        LeaderboardStore.UserStats found = null;
        for (LeaderboardStore.UserStats s : stats) {
            if (s.userId == userId) { found = s; break; }
        }

        JsonObject api = new JsonObject();
        api.addProperty("id", userId);
        // A lookup of "123" with no known name gives username "user 123".
        api.addProperty("username", username.isEmpty() ? "user " + userId : username);
        api.addProperty("avatar_url", "https://osu_touch_grass-avatars.ppy.sh/" + userId);
        if (found != null) {
            JsonObject st = new JsonObject();
            st.addProperty("pp", found.pp);
            st.addProperty("ranked_score", found.rankedScore);
            st.addProperty("total_score", found.totalScore);
            st.addProperty("play_count", found.playCount);
            st.addProperty("maximum_combo", found.maximumCombo);
            // Accuracy is scaled by 100, so an average of 0.9734 is sent as 97.34.
            st.addProperty("hit_accuracy", found.averageAccuracy * 100.0);
            st.addProperty("is_ranked", true);
            st.addProperty("global_rank", found.rank);
            api.add("statistics", st);
            JsonObject apiRank = new JsonObject();
            apiRank.addProperty("rank", found.rank);
            api.add("global_rank", apiRank);
        }
        return api;
    }

    /**
     * User rankings, 50 per page. Honors the {@code page} and
     * {@code ruleset_id} parameters; no other filters.
     */
    private static JsonObject handleRankingsUsers(ServerPlayer player, JsonObject req) {
        int rulesetId = req.has("ruleset_id") ? req.get("ruleset_id").getAsInt() : 0;
        // Pages below 1 are clamped to 1. Page 1 covers indices 0 to 49; page 3 of 120 users
        // covers 100 to 119.
        int page = Math.max(1, req.has("page") ? req.get("page").getAsInt() : 1);
        final int pageSize = 50;
        List<LeaderboardStore.UserStats> ranked =
            LeaderboardStore.get(player.getServer()).aggregateRankings(rulesetId);
        int from = (page - 1) * pageSize;
        // A page past the end gives from >= to and an empty ranking.
        int to = Math.min(from + pageSize, ranked.size());
        JsonArray arr = new JsonArray();
        for (int i = from; i < to; i++) {
            LeaderboardStore.UserStats s = ranked.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("global_rank", s.rank);
            // ---- Aggregate score fields ---------------------------------
            row.addProperty("ranked_score", s.rankedScore);
            row.addProperty("total_score", s.totalScore);
            row.addProperty("play_count", s.playCount);
            row.addProperty("maximum_combo", s.maximumCombo);
            row.addProperty("hit_accuracy", s.averageAccuracy * 100.0);
            // ---- pp -----------------------------------------------------
            row.addProperty("pp", s.pp);
            row.addProperty("is_ranked", true);
            JsonObject user = new JsonObject();
            user.addProperty("id", s.userId);
            user.addProperty("username", s.username);
            row.add("user", user);
            arr.add(row);
        }
        JsonObject resp = new JsonObject();
        resp.add("ranking", arr);
        return resp;
    }

    /**
     * List every multiplayer room in lounge form.
     */
    private static JsonObject handleMpListRooms(ServerPlayer player, JsonObject req) {
        var lobby = MultiplayerLobby.current();
        JsonObject resp = new JsonObject();
        JsonArray arr = new JsonArray();
        for (var room : lobby.allRooms()) {
            arr.add(MultiplayerLobby.toLoungeRoomJson(room));
        }
        resp.add("rooms", arr);
        return resp;
    }

    /**
     * Create a multiplayer room from the supplied settings and playlist,
     * with the caller as creator. Returns the created room.
     */
    private static JsonObject handleMpCreateRoom(ServerPlayer player, JsonObject req) {
        // Missing or non-object settings, and a missing or non-array playlist, reach createRoom as
        // null.
        JsonObject settings = req.has("settings") && req.get("settings").isJsonObject()
            ? req.getAsJsonObject("settings") : null;
        JsonArray playlist = req.has("playlist") && req.get("playlist").isJsonArray()
            ? req.getAsJsonArray("playlist") : null;
        var room = MultiplayerLobby.current()
            .createRoom(player, settings, playlist);
        JsonObject resp = new JsonObject();
        resp.add("room", MultiplayerLobby.toMultiplayerRoomJson(room));
        LOGGER.info("mp: {} created room #{} '{}' ({} playlist items)",
            player.getName().getString(), room.roomId, room.name, room.playlist.size());
        return resp;
    }

    /**
     * Join a room by id; the password is passed along to the lobby. We
     * add the caller to the room and broadcast {@code mp_user_joined} to
     * every other member.
     */
    private static JsonObject handleMpJoinRoom(ServerPlayer player, JsonObject req) {
        // room_id is required. When it is absent, getAsLong is called on null, and the dispatcher
        // answers with an error envelope.
        long roomId = req.get("room_id").getAsLong();
        String password = (req.has("password") && !req.get("password").isJsonNull())
            ? req.get("password").getAsString() : "";
        var lobby = MultiplayerLobby.current();
        // If joinRoom throws, the request ends as an error envelope before any broadcast.
        var room = lobby.joinRoom(player, roomId, password);
        // Broadcast the join BEFORE we return the room.
        var us = room.findMember(player.getUUID());
        // The joiner is left out of the broadcast and gets the room from the response instead.
        broadcastToRoomExcept(player.getServer(), room, player.getUUID(),
            "mp_user_joined", MultiplayerLobby.toUserJson(us));
        LOGGER.info("mp: {} joined room #{}", player.getName().getString(), room.roomId);
        JsonObject resp = new JsonObject();
        resp.add("room", MultiplayerLobby.toMultiplayerRoomJson(room));
        return resp;
    }

    /**
     * Caller leaves whatever room they're in; the other members get
     * {@code mp_user_left}.
     */
    private static JsonObject handleMpLeaveRoom(ServerPlayer player, JsonObject req) {
        // A player in no room gets an empty response and nothing is broadcast.
        var room = MultiplayerLobby.current().leaveRoom(player.getUUID());
        if (room != null) {
            int leaverOsuId = PresenceTracker.osuIdOf(player);
            JsonObject ev = new JsonObject();
            ev.addProperty("user_id", leaverOsuId);
            broadcastToRoomExcept(player.getServer(), room, player.getUUID(),
                "mp_user_left", ev);
            LOGGER.info("mp: {} left room #{}", player.getName().getString(), room.roomId);
            // The leaver may be the one the others were waiting for.
            checkCollectiveTransitions(player.getServer(), room);
        }
        return new JsonObject();
    }

    /**
     * Host hits "Start". Only the host may start, and only while the room
     * is open. Every Ready member moves to WaitingForLoad (each change is
     * broadcast); if nobody was Ready the start is ignored. Otherwise
     * the room moves to WaitingForLoad and {@code mp_load_requested} is broadcast.
     */
    private static void handleStartMatch(ServerPlayer host) {
        // StartMatch sends no reply; each rejection is only logged.
        Long roomId = MultiplayerLobby.current().roomOf(host.getUUID());
        if (roomId == null) return;
        var room = MultiplayerLobby.current().getRoom(roomId);
        // A missing room and a non-host both log the same message.
        if (room == null || !host.getUUID().equals(room.hostUuid)) {
            LOGGER.info("mp: {} tried StartMatch but isn't host", host.getName().getString());
            return;
        }
        if (room.state != MultiplayerLobby.ROOM_OPEN) {
            LOGGER.info("mp: StartMatch ignored — room state is {}", room.state);
            return;
        }
        boolean anyReady = false;
        // Only Ready members are moved. Everyone else keeps their state and, per
        // checkCollectiveTransitions, will not block loading.
        for (var m : room.members) {
            if (m.state == MultiplayerLobby.USER_READY) {
                m.state = MultiplayerLobby.USER_WAITING_FOR_LOAD;
                anyReady = true;
                JsonObject ev = new JsonObject();
                ev.addProperty("user_id", m.osuUserId);
                ev.addProperty("state", m.state);
                broadcastToRoom(host.getServer(), room, "mp_user_state_changed", ev);
            }
        }
        if (!anyReady) {
            LOGGER.info("mp: StartMatch ignored — no Ready users");
            return;
        }
        // The room state changes only after the member changes are broadcast. Clients see members
        // in WaitingForLoad before the room state and the load request.
        room.state = MultiplayerLobby.ROOM_WAITING_FOR_LOAD;
        JsonObject stateEv = new JsonObject();
        stateEv.addProperty("state", room.state);
        broadcastToRoom(host.getServer(), room, "mp_room_state_changed", stateEv);
        broadcastToRoom(host.getServer(), room, "mp_load_requested", new JsonObject());
        LOGGER.info("mp: room #{} match started by {}", room.roomId, host.getName().getString());
    }

    // ---- In-progress collective state machine --------------------------
    //
    // After every member state change or leave, check whether the room as
    // a whole should advance:
    //
    //   Room WaitingForLoad: no member WaitingForLoad or Loaded and at
    //     least one ReadyForGameplay → those members go to Playing, so does the room.
    //   Room Playing: no member Playing and at least one FinishedPlay
    //     → results sent, every member goes to Idle and the room to Open.

    private static void checkCollectiveTransitions(MinecraftServer server, MultiplayerLobby.ServerRoom room) {
        // Only the two in-progress room states are examined. In any other room state a member
        // change never moves the room.
        if (room.state == MultiplayerLobby.ROOM_WAITING_FOR_LOAD) {
            // Idle, Ready and other members set neither flag, so they neither block nor trigger
            // the start. Two ReadyForGameplay members and one Idle member are enough.
            boolean anyNotReady = false;          // some member still WaitingForLoad or Loaded
            boolean anyReadyForGameplay = false;  // someone has reached ReadyForGameplay
            for (var m : room.members) {
                if (m.state == MultiplayerLobby.USER_WAITING_FOR_LOAD
                        || m.state == MultiplayerLobby.USER_LOADED) {
                    anyNotReady = true;
                } else if (m.state == MultiplayerLobby.USER_READY_FOR_GAMEPLAY) {
                    anyReadyForGameplay = true;
                }
            }
            if (anyNotReady || !anyReadyForGameplay) return;
            // Promote ReadyForGameplay members to Playing, then move the room to
            // Playing.
            for (var m : room.members) {
                if (m.state == MultiplayerLobby.USER_READY_FOR_GAMEPLAY) m.state = MultiplayerLobby.USER_PLAYING;
            }
            room.state = MultiplayerLobby.ROOM_PLAYING;
            JsonObject stateEv = new JsonObject();
            stateEv.addProperty("state", room.state);
            broadcastToRoom(server, room, "mp_room_state_changed", stateEv);
            broadcastToRoom(server, room, "mp_gameplay_started", new JsonObject());
            LOGGER.info("mp: room #{} gameplay started", room.roomId);
        } else if (room.state == MultiplayerLobby.ROOM_PLAYING) {
            // Match ends when nobody is still Playing and at least one
            // member has reached FinishedPlay.
            boolean anyPlaying = false;
            boolean anyFinished = false;
            for (var m : room.members) {
                if (m.state == MultiplayerLobby.USER_PLAYING) anyPlaying = true;
                else if (m.state == MultiplayerLobby.USER_FINISHED_PLAY) anyFinished = true;
            }
            // Idle or other members never block the end, so one FinishedPlay member with everyone
            // else Idle ends the match.
            if (anyPlaying || !anyFinished) return;
            // Broadcast mp_results_ready, then reset every member's state
            // so the match can be re-run.
            broadcastToRoom(server, room, "mp_results_ready", new JsonObject());
            // Every member goes to Idle, including ones that never played this match, and the room
            // reopens so StartMatch is accepted again.
            for (var m : room.members) m.state = MultiplayerLobby.USER_IDLE;
            room.state = MultiplayerLobby.ROOM_OPEN;
            JsonObject stateEv = new JsonObject();
            stateEv.addProperty("state", room.state);
            broadcastToRoom(server, room, "mp_room_state_changed", stateEv);
            LOGGER.info("mp: room #{} match ended, results sent", room.roomId);
        }
    }

    /**
     * Abort gameplay: broadcast {@code mp_gameplay_aborted} with the given
     * reason, then reset the room to {@code Open} and every member's state
     * to Idle. Only the host may abort, as only the host may start.
     */
    private static void handleAbortGameplay(ServerPlayer player, JsonObject data) {
        Long roomId = MultiplayerLobby.current().roomOf(player.getUUID());
        if (roomId == null) return;
        var room = MultiplayerLobby.current().getRoom(roomId);
        // Non-hosts and unresolved rooms are ignored without a log line.
        if (room == null || !player.getUUID().equals(room.hostUuid)) return;
        int reason = data.has("reason") ? data.get("reason").getAsInt() : 0;
        JsonObject ev = new JsonObject();
        ev.addProperty("reason", reason);
        // The abort goes out before states are reset, and the Open room state follows. No results
        // event is sent.
        broadcastToRoom(player.getServer(), room, "mp_gameplay_aborted", ev);
        for (var m : room.members) m.state = MultiplayerLobby.USER_IDLE;
        room.state = MultiplayerLobby.ROOM_OPEN;
        JsonObject stateEv = new JsonObject();
        stateEv.addProperty("state", room.state);
        broadcastToRoom(player.getServer(), room, "mp_room_state_changed", stateEv);
    }

    private static void handleAbortMatch(ServerPlayer player) {
        // Same effect as a gameplay abort with reason 0.
        handleAbortGameplay(player, new JsonObject());
    }

    /**
     * Returns null, after logging, when the player has no room or the id no longer resolves.
     * Callers must stop on null.
     */
    private static MultiplayerLobby.ServerRoom roomOfOrLog(ServerPlayer player, String op) {
        Optional<Long> roomId = Optional.ofNullable(
            MultiplayerLobby.current().roomOf(player.getUUID()));
        if (roomId.isEmpty()) {
            LOGGER.info("mp: {} attempted {} but isn't in a room", player.getName().getString(), op);
            return null;
        }
        var room = MultiplayerLobby.current().getRoom(roomId.get());
        if (room == null) {
            LOGGER.info("mp: {} attempted {} but room id={} not found",
                player.getName().getString(), op, roomId.get());
            return null;
        }
        return room;
    }

    /**
     * A room member adds an item to the playlist. We mint a fresh id and
     * broadcast the new item; in queue mode 0 it also becomes the active item.
     */
    private static void handleAddPlaylistItem(ServerPlayer player, JsonObject data) {
        var room = roomOfOrLog(player, "add_playlist_item");
        if (room == null) return;
        JsonObject item = data.has("item") && data.get("item").isJsonObject()
            ? data.getAsJsonObject("item").deepCopy() : null;
        // The item is a deep copy, so the stored playlist entry does not share the request's tree.
        if (item == null) return;
        long mintedId;
        synchronized (MultiplayerLobby.current()) {
            // The id is minted under the lobby's monitor, so concurrent adds get distinct ids as
            // long as every minting path locks the same object.
            mintedId = room.nextPlaylistItemId++;
        }
        // Any client-supplied ID is overwritten by the minted one.
        item.addProperty("ID", mintedId);
        // Replace a zero OwnerID with the actual adder.
        if (item.has("OwnerID") && item.get("OwnerID").getAsInt() == 0) {
            // An absent OwnerID stays absent; only an explicit 0 is replaced.
            item.addProperty("OwnerID", PresenceTracker.osuIdOf(player));
        }
        room.playlist.add(item);
        // In queue mode 0 the settings broadcast goes out before mp_playlist_added, so clients
        // receive the new PlaylistItemId before the item it points to.
        if (room.queueMode == 0) {
            room.playlistItemId = mintedId;
            broadcastSettings(player.getServer(), room);
        }
        JsonObject ev = new JsonObject();
        ev.add("item", item);
        broadcastToRoom(player.getServer(), room, "mp_playlist_added", ev);
        LOGGER.info("mp: room #{} playlist add (id={})", room.roomId, mintedId);
    }

    /**
     * In-place edit of a playlist item. Broadcast {@code mp_playlist_changed}
     * so every client picks up the new metadata.
     */
    private static void handleEditPlaylistItem(ServerPlayer player, JsonObject data) {
        var room = roomOfOrLog(player, "edit_playlist_item");
        if (room == null) return;
        JsonObject item = data.has("item") && data.get("item").isJsonObject()
            ? data.getAsJsonObject("item").deepCopy() : null;
        if (item == null) return;
        long id = item.has("ID") ? item.get("ID").getAsLong() : 0L;
        // An item with no ID, or with ID 0, is ignored.
        if (id == 0L) return;
        boolean replaced = false;
        for (int i = 0; i < room.playlist.size(); i++) {
            JsonObject existing = room.playlist.get(i).getAsJsonObject();
            if (existing.has("ID") && existing.get("ID").getAsLong() == id) {
                // The stored item is replaced whole. Fields the edit leaves out are gone, not
                // merged.
                room.playlist.set(i, item);
                replaced = true;
                break;
            }
        }
        // An unknown id causes no broadcast.
        if (!replaced) return;
        // If we just edited the active item, broadcast a settings refresh too.
        if (room.playlistItemId == id) broadcastSettings(player.getServer(), room);
        JsonObject ev = new JsonObject();
        ev.add("item", item);
        broadcastToRoom(player.getServer(), room, "mp_playlist_changed", ev);
        LOGGER.info("mp: room #{} playlist edit (id={})", room.roomId, id);
    }

    /**
     * Drop a playlist item. If it was the active item, the first remaining
     * item becomes active; broadcast a settings refresh in that case.
     */
    private static void handleRemovePlaylistItem(ServerPlayer player, JsonObject data) {
        var room = roomOfOrLog(player, "remove_playlist_item");
        if (room == null) return;
        long id = data.has("item_id") ? data.get("item_id").getAsLong() : 0L;
        if (id == 0L) return;
        boolean removed = false;
        for (int i = 0; i < room.playlist.size(); i++) {
            JsonObject existing = room.playlist.get(i).getAsJsonObject();
            if (existing.has("ID") && existing.get("ID").getAsLong() == id) {
                room.playlist.remove(i);
                removed = true;
                break;
            }
        }
        if (!removed) return;
        // If we removed the active item, promote whatever is now at index 0.
        if (room.playlistItemId == id) {
            // If the list is now empty, the active id becomes 0. Otherwise the first remaining
            // item becomes active, whatever the queue mode.
            room.playlistItemId = room.playlist.size() > 0
                ? room.playlist.get(0).getAsJsonObject().get("ID").getAsLong()
                : 0L;
            // Settings go out before mp_playlist_removed.
            broadcastSettings(player.getServer(), room);
        }
        JsonObject ev = new JsonObject();
        ev.addProperty("item_id", id);
        broadcastToRoom(player.getServer(), room, "mp_playlist_removed", ev);
        LOGGER.info("mp: room #{} playlist remove (id={})", room.roomId, id);
    }

    /**
     * The host updates room-wide settings like name, password, match type,
     * queue mode and active playlist item. Broadcasts
     * {@code mp_settings_changed} to everyone in the room.
     */
    private static void handleChangeSettings(ServerPlayer player, JsonObject data) {
        var room = roomOfOrLog(player, "change_settings");
        if (room == null) return;
        // Changes from a non-host are ignored without a log line.
        if (!player.getUUID().equals(room.hostUuid)) return;
        JsonObject settings = data.has("settings") && data.get("settings").isJsonObject()
            ? data.getAsJsonObject("settings") : null;
        if (settings == null) return;
        // A null Name or Password keeps the current value, and any absent key leaves its field
        // unchanged.
        if (settings.has("Name") && !settings.get("Name").isJsonNull())
            room.name = settings.get("Name").getAsString();
        if (settings.has("Password") && !settings.get("Password").isJsonNull())
            room.password = settings.get("Password").getAsString();
        if (settings.has("MatchType"))
            room.matchType = settings.get("MatchType").getAsInt();
        if (settings.has("QueueMode"))
            room.queueMode = settings.get("QueueMode").getAsInt();
        // PlaylistItemId selects the currently-active item.
        if (settings.has("PlaylistItemId"))
            room.playlistItemId = settings.get("PlaylistItemId").getAsLong();
        // The full settings snapshot is broadcast even if no field changed.
        broadcastSettings(player.getServer(), room);
        LOGGER.info("mp: room #{} settings changed by {}",
            room.roomId, player.getName().getString());
    }

    /**
     * The user changes their mods. Broadcast {@code mp_user_mods_changed}
     * so every client in the room reflects the change.
     */
    private static void handleChangeUserMods(ServerPlayer player, JsonObject data) {
        var room = roomOfOrLog(player, "change_user_mods");
        if (room == null) return;
        int osuId = PresenceTracker.osuIdOf(player);
        JsonObject ev = new JsonObject();
        ev.addProperty("user_id", osuId);
        // The mods value is forwarded as sent, and nothing is stored on the room.
        ev.add("mods", data.has("mods") ? data.get("mods") : new JsonArray());
        broadcastToRoom(player.getServer(), room, "mp_user_mods_changed", ev);
    }

    // ---- Beatmap relay (bm_chunk) ---------------------------------------

    /** Bytes per bm_chunk slice. */
    private static final int BM_CHUNK_BYTES = 64 * 1024;

    /**
     * A player is streaming a beatmap upload to us. Once the final chunk
     * arrives (a) the blob is in
     * {@link BeatmapCache} and (b) we push
     * it on to any other player in a room whose currently-selected
     * playlist item's checksum matches.
     */
    private static void handleBeatmapChunk(ServerPlayer player, JsonObject data) {
        // An absent or empty md5 drops the chunk.
        String md5 = data.has("md5") ? data.get("md5").getAsString() : null;
        if (md5 == null || md5.isEmpty()) return;
        int totalSize = data.has("total_size") ? data.get("total_size").getAsInt() : 0;
        int offset = data.has("offset") ? data.get("offset").getAsInt() : 0;
        String b64 = data.has("data") ? data.get("data").getAsString() : "";
        byte[] chunk;
        // Invalid base64 drops the chunk without a log line. A missing data field decodes to an
        // empty chunk.
        try { chunk = Base64.getDecoder().decode(b64); }
        catch (IllegalArgumentException ex) { return; /* malformed chunk; drop */ }

        var complete = BeatmapCache.current()
            .applyChunk(player.getUUID(), md5, totalSize, offset, chunk);
        if (complete == null) return; // more chunks to come, or the bytes don't match the MD5

        // Cache is now warm. Replicate to the other members of every room
        // whose active map matches.
        LOGGER.info("bm: cached md5={} ({} bytes) from {}",
            md5, complete.length, player.getName().getString());
        var server = player.getServer();
        // Every room whose active item has this md5 gets the blob, so one upload can serve several
        // rooms.
        for (var room : MultiplayerLobby.current().allRooms()) {
            // Does this room's active playlist item match?
            if (!isRoomActiveBeatmap(room, md5)) continue;
            for (var member : room.members) {
                // The uploader already has the bytes, and members who are not online are skipped.
                if (member.uuid.equals(player.getUUID())) continue; // skip contributor
                ServerPlayer p = server.getPlayerList().getPlayer(member.uuid);
                if (p == null) continue;
                pushBeatmap(p, md5, complete);
            }
        }
    }

    /** If the room's active beatmap is in our cache, push our copy to the
     *  recipient. Called when a client reports a beatmap availability
     *  change. */
    private static void maybePushActiveBeatmap(ServerPlayer recipient,
                                               MultiplayerLobby.ServerRoom room) {
        // This runs on every availability report other than 4, so the same member can receive the
        // blob more than once.
        String md5 = activeBeatmapMd5(room);
        if (md5 == null) return;
        byte[] blob = BeatmapCache.current().get(md5);
        if (blob != null) pushBeatmap(recipient, md5, blob);
    }

    /** Find the active playlist item's checksum; null if no item matches
     *  or it has no checksum. */
    private static String activeBeatmapMd5(MultiplayerLobby.ServerRoom room) {
        // The first item whose ID equals playlistItemId wins. A missing or null BeatmapChecksum
        // gives null.
        for (int i = 0; i < room.playlist.size(); i++) {
            JsonObject item = room.playlist.get(i).getAsJsonObject();
            if (!item.has("ID") || item.get("ID").getAsLong() != room.playlistItemId) continue;
            return (item.has("BeatmapChecksum") && !item.get("BeatmapChecksum").isJsonNull())
                ? item.get("BeatmapChecksum").getAsString() : null;
        }
        return null;
    }

    private static boolean isRoomActiveBeatmap(MultiplayerLobby.ServerRoom room, String md5) {
        // md5 is the receiver, so a null active checksum compares false.
        return md5.equals(activeBeatmapMd5(room));
    }

    /** Slice a byte[] into {@link #BM_CHUNK_BYTES}-sized blobs and emit
     *  a {@code bm_chunk} event per slice. */
    private static void pushBeatmap(ServerPlayer recipient, String md5, byte[] blob) {
        // Each slice is up to 65536 raw bytes, or 87384 base64 characters. A 150000-byte blob goes
        // out as three events at offsets 0, 65536 and 131072, the last carrying 18928 bytes.
        int total = blob.length;
        Base64.Encoder encoder = Base64.getEncoder();
        // An empty blob sends no event at all.
        for (int offset = 0; offset < total; offset += BM_CHUNK_BYTES) {
            int len = Math.min(BM_CHUNK_BYTES, total - offset);
            byte[] slice = new byte[len];
            System.arraycopy(blob, offset, slice, 0, len);
            JsonObject chunk = new JsonObject();
            chunk.addProperty("md5", md5);
            chunk.addProperty("total_size", total);
            chunk.addProperty("offset", offset);
            chunk.addProperty("data", encoder.encodeToString(slice));
            sendEvent(recipient, "bm_chunk", chunk);
        }
        // The logged count is ceil(total / 65536), so an empty blob logs 0.
        LOGGER.info("bm: pushed md5={} ({} bytes, {} chunks) to {}",
            md5, total, (total + BM_CHUNK_BYTES - 1) / BM_CHUNK_BYTES,
            recipient.getName().getString());
    }

    /** Snapshot the room's editable settings and ship them to every member.
     *  Called after every settings / playlist mutation that affects clients. */
    private static void broadcastSettings(MinecraftServer server,
                                          MultiplayerLobby.ServerRoom room) {
        // The whole snapshot is sent each time, not just the fields that changed.
        JsonObject settings = new JsonObject();
        settings.addProperty("Name", room.name);
        settings.addProperty("Password", room.password);
        settings.addProperty("MatchType", room.matchType);
        settings.addProperty("QueueMode", room.queueMode);
        settings.addProperty("PlaylistItemId", room.playlistItemId);
        JsonObject ev = new JsonObject();
        ev.add("settings", settings);
        broadcastToRoom(server, room, "mp_settings_changed", ev);
    }

    /** Same as {@link #broadcastToRoom} but skips one member. */
    private static void broadcastToRoomExcept(MinecraftServer server,
                                              MultiplayerLobby.ServerRoom room,
                                              UUID exclude,
                                              String eventType, JsonObject payload) {
        // Members who are not online are skipped.
        for (var member : room.members) {
            if (member.uuid.equals(exclude)) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(member.uuid);
            if (p != null) sendEvent(p, eventType, payload);
        }
    }

    /** Fan-out an {@code mp_*} event to every player currently in the room. */
    private static void broadcastToRoom(MinecraftServer server,
                                        MultiplayerLobby.ServerRoom room,
                                        String eventType, JsonObject payload) {
        for (var member : room.members) {
            ServerPlayer p = server.getPlayerList().getPlayer(member.uuid);
            if (p != null) sendEvent(p, eventType, payload);
        }
    }

    /** When a player disconnects, drop them from any rooms /
     *  watcher lists so subsequent broadcasts don't try to send to a
     *  dangling UUID. */
    public static void onPlayerLoggedOut(MinecraftServer server, ServerPlayer player) {
        // A logout runs the same teardown as a session_end event.
        onSessionEnd(server, player);
    }

    /** Push an event to every UUID that {@code target} is being watched by. */
    private static void fanoutToWatchers(MinecraftServer server, UUID target,
                                         String eventType, JsonObject data) {
        // Watchers who are not online are skipped.
        SpectatorRoom room = SpectatorRoom.current();
        Set<UUID> watchers = room.watchersOf(target);
        if (watchers.isEmpty()) return;
        for (UUID watcherUuid : watchers) {
            ServerPlayer watcher = server.getPlayerList().getPlayer(watcherUuid);
            if (watcher != null) sendEvent(watcher, eventType, data);
        }
    }

    /** Get an object child, returning an empty object if missing or non-object. */
    private static JsonObject optObj(JsonObject o, String key) {
        // A present child is returned as is, not copied, so events forward it exactly as the
        // client sent it.
        return o.has(key) && o.get(key).isJsonObject()
            ? o.getAsJsonObject(key) : new JsonObject();
    }

    // ---- API handlers ---------------------------------------------------

    /**
     * Beatmap leaderboard. The ruleset comes either as numeric
     * {@code ruleset_id} or as {@code ruleset_short_name}; accept both.
     */
    private static JsonObject handleGetScores(ServerPlayer player, JsonObject req) {
        int beatmapId = req.has("beatmap_online_id") ? req.get("beatmap_online_id").getAsInt() : 0;
        // A numeric ruleset_id takes precedence over ruleset_short_name. An absent or unrecognised
        // short name maps to 0, the same as "osu".
        int rulesetId = req.has("ruleset_id")
            ? req.get("ruleset_id").getAsInt()
            : rulesetIdFromShortName(optStr(req, "ruleset_short_name"));
        // limit defaults to 50 and is passed to the store as sent.
        int limit = req.has("limit") ? req.get("limit").getAsInt() : 50;
        LeaderboardStore store = LeaderboardStore.get(player.getServer());
        return store.toApiScoresCollection(store.get(beatmapId, rulesetId, limit));
    }

    /**
     * Create a score token: returns a freshly-minted score id.
     */
    private static JsonObject handleCreateScore(ServerPlayer player, JsonObject req) {
        // Only an id is minted here. submit_score uses whatever score_id the client sends.
        long id = LeaderboardStore.get(player.getServer()).mintScoreId();
        JsonObject token = new JsonObject();
        token.addProperty("id", id);
        return token;
    }

    /**
     * Persists the supplied score into the leaderboard and echoes back a
     * minimal {@code data} blob (the score id and user) so the client
     * considers the submit acknowledged.
     *
     * <p>Request shape: {@code {score_id, beatmap_id, pp, room_id,
     * playlist_item_id, score: {…}}}.
     */
    private static JsonObject handleSubmitScore(ServerPlayer player, JsonObject req) {
        long scoreId = req.has("score_id") ? req.get("score_id").getAsLong() : 0L;
        // The top-level beatmap_id takes precedence. score.beatmap_id is used only when the top
        // level is absent or 0.
        int beatmapId = req.has("beatmap_id") ? req.get("beatmap_id").getAsInt() : 0;
        JsonObject score = req.has("score") && req.get("score").isJsonObject()
            ? req.getAsJsonObject("score") : new JsonObject();
        int rulesetId = score.has("ruleset_id") ? score.get("ruleset_id").getAsInt() : 0;
        if (beatmapId == 0 && score.has("beatmap_id")) beatmapId = score.get("beatmap_id").getAsInt();

        LeaderboardStore.ScoreEntry entry = new LeaderboardStore.ScoreEntry();
        entry.id = scoreId;
        entry.userId = LeaderboardStore.userIdFromUuid(player.getUUID());
        entry.username = player.getName().getString();
        entry.totalScore = score.has("total_score") ? score.get("total_score").getAsLong() : 0;
        entry.accuracy = score.has("accuracy") ? score.get("accuracy").getAsDouble() : 0.0;
        entry.maxCombo = score.has("max_combo") ? score.get("max_combo").getAsInt() : 0;
        // A missing rank defaults to "S". The end time is server time, not a client value.
        entry.rank = score.has("rank") ? score.get("rank").getAsString() : "S";
        entry.endedAtEpochMs = System.currentTimeMillis();
        // pp is sent at the top level of the request.
        if (req.has("pp") && !req.get("pp").isJsonNull()) {
            // pp is read only at the top level; a pp inside score is not read.
            entry.pp = req.get("pp").getAsDouble();
        }
        if (score.has("mods") && score.get("mods").isJsonArray()) {
            JsonArray mods = score.getAsJsonArray("mods");
            for (JsonElement m : mods) {
                // Mods that are not objects, or that lack an acronym, are skipped.
                if (m.isJsonObject() && m.getAsJsonObject().has("acronym")) {
                    entry.mods.add(m.getAsJsonObject().get("acronym").getAsString());
                }
            }
        }
        LeaderboardStore lbStore = LeaderboardStore.get(player.getServer());
        // The global board is written before pp items and the playlist copy, so a later exception
        // still leaves the score recorded.
        lbStore.submit(beatmapId, rulesetId, entry);
        LOGGER.info("score: {} {}/{} → {} ({} acc, {}x, {}pp)",
            entry.username, beatmapId, rulesetId,
            entry.totalScore, entry.accuracy, entry.maxCombo, entry.pp);

        // Hand out pp items reflecting the player's aggregate total.
        // PpItemTracker tracks already-claimed counts so we only mint the
        // delta, in stacks of at most 99.
        long targetTotal = (long) Math.floor(lbStore.totalPpFor(entry.userId));
        // totalPpFor runs after submit, so this score already counts. The aggregate is floored, so
        // fractional pp never yields an item. An aggregate of 1234.9 targets 1234, and with 1000
        // already claimed the delta is 234.
        long delta = PpItemTracker.get(player.getServer())
            .claimDelta(player.getUUID(), targetTotal);
        if (delta > 0) {
            // The delta is clamped to Integer.MAX_VALUE before the int cast, then handed out in
            // stacks of at most 99. A delta of 234 becomes stacks of 99, 99 and 36.
            int remaining = (int) Math.min(delta, Integer.MAX_VALUE);
            while (remaining > 0) {
                int n = Math.min(remaining, 99);
                ItemStack stack = new ItemStack(ZalneRexBlocks.PP.get(), n);
                // add() keeps in the stack whatever doesn't fit; that part is dropped.
                player.getInventory().add(stack);
                // Whatever the inventory could not take is dropped at the player's feet rather
                // than discarded.
                if (!stack.isEmpty()) {
                    player.drop(stack, false);
                }
                remaining -= n;
            }
            LOGGER.info("pp items: gave {} to {} (total now {})",
                    delta, player.getName().getString(), targetTotal);
        }

        // Multiplayer per-playlist leaderboard: if this submit carries a
        // room_id + playlist_item_id, also log it against that playlist item.
        long roomId = req.has("room_id") ? req.get("room_id").getAsLong() : 0L;
        long playlistItemId = req.has("playlist_item_id") ? req.get("playlist_item_id").getAsLong() : 0L;
        // Both ids must be positive; otherwise the playlist copy is skipped.
        if (roomId > 0 && playlistItemId > 0) {
            // Mirror the same entry into the per-playlist store. Recreate the
            // object so the two stores don't share a mutable mods list.
            LeaderboardStore.ScoreEntry roomEntry = new LeaderboardStore.ScoreEntry();
            roomEntry.id = entry.id;
            roomEntry.userId = entry.userId;
            roomEntry.username = entry.username;
            roomEntry.totalScore = entry.totalScore;
            roomEntry.accuracy = entry.accuracy;
            roomEntry.maxCombo = entry.maxCombo;
            roomEntry.rank = entry.rank;
            roomEntry.endedAtEpochMs = entry.endedAtEpochMs;
            // pp is not copied, and the multiplayer score JSON has no pp field.
            roomEntry.mods = new ArrayList<>(entry.mods);
            MultiplayerLobby.current()
                .addPlaylistScore(roomId, playlistItemId, roomEntry);
        }

        JsonObject resp = new JsonObject();
        // The client's score_id is echoed back.
        resp.addProperty("id", entry.id);
        JsonObject user = new JsonObject();
        user.addProperty("id", entry.userId);
        user.addProperty("username", entry.username);
        resp.add("user", user);
        return resp;
    }

    private static String optStr(JsonObject o, String key) {
        // An absent key gives null, which rulesetIdFromShortName reads as osu.
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    // ---- Response plumbing ---------------------------------------------

    private static void sendOk(ServerPlayer player, int id, String type, JsonElement data) {
        // ok is always true here, even when data reports a failure of its own.
        JsonObject env = new JsonObject();
        env.addProperty("id", id);
        env.addProperty("type", type);
        env.addProperty("ok", true);
        env.add("data", data);
        send(player, env);
    }

    private static void sendErr(ServerPlayer player, int id, String type, String message) {
        JsonObject env = new JsonObject();
        env.addProperty("id", id);
        env.addProperty("type", type);
        env.addProperty("ok", false);
        env.addProperty("error", message);
        send(player, env);
    }

    /**
     * The envelope is serialised by LeaderboardStore.toJson and sent as UTF-8 bytes, the same way
     * as sendEvent.
     */
    private static void send(ServerPlayer player, JsonObject env) {
        byte[] bytes = LeaderboardStore.toJson(env).getBytes(StandardCharsets.UTF_8);
        PacketDistributor.sendToPlayer(player, new ZalneRexApiPayload(bytes));
    }
}
