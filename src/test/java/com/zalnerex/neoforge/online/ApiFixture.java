package com.zalnerex.neoforge.online;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.ModLoader;

/**
 * A stand-in server with the mod loaded; players send JSON the way the game does, over the
 * registered payload, and read what their connection received. JSON is written with ' for ".
 */
final class ApiFixture {
    /**
     * Messages read from a player's connection but not yet consumed. request and events remove
     * only what they match, so anything else stays for a later call.
     */
    final MinecraftServer server;
    private final Map<ServerPlayer, List<JsonObject>> received = new HashMap<>();
    /**
     * Request ids count up from 1 per fixture, so a reply is matched to its request by id alone.
     */
    private int nextId = 1;

    ApiFixture(Path worldDir) {
        ModLoader.loadMods();
        server = new MinecraftServer(worldDir);
    }

    ServerPlayer join(String name) { return server.join(name); }

    /**
     * The user id the API reports for this player, taken from the player's UUID.
     */
    static int id(ServerPlayer p) { return LeaderboardStore.userIdFromUuid(p.getUUID()); }

    /**
     * Every ' becomes ", so a literal apostrophe cannot be written. Text whose top level is not an
     * object throws.
     */
    static JsonObject json(String text) { return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject(); }

    /** Sends raw bytes from the player's client, then waits for the server thread to handle them. */
    void sendRaw(ServerPlayer p, String text) {
        p.connection.handleCustomPayload(new ZalneRexApiPayload(text.getBytes(StandardCharsets.UTF_8)));
        // Running an empty task on the server thread and waiting for it means the payload has been
        // handled and its replies queued by the time this returns.
        server.runAndWait(() -> {});
    }

    /** A request; its {id, type, ok, data|error} reply. */
    JsonObject request(ServerPlayer p, String type, String data) {
        int id = nextId++;
        // data is spliced in unquoted, so it must already be a JSON value. type is not escaped.
        sendRaw(p, "{\"id\":" + id + ",\"type\":\"" + type + "\",\"data\":" + data.replace('\'', '"') + "}");
        for (Iterator<JsonObject> it = drain(p).iterator(); it.hasNext(); ) {
            JsonObject m = it.next();
            // Events carry no "ok" field, and replies to other ids don't match here. Both stay in
            // the buffer.
            if (m.has("ok") && m.get("id").getAsInt() == id) {
                it.remove();
                assertEquals(type, m.get("type").getAsString());
                return m;
            }
        }
        // The inbox is read only once, so the reply must already have arrived while sendRaw ran.
        throw new AssertionError("no reply to " + type);
    }

    /** A request that must succeed; its data. */
    JsonObject ok(ServerPlayer p, String type, String data) {
        JsonObject r = request(p, type, data);
        // The whole reply is the failure message, so a failed request shows its error.
        assertTrue(r.get("ok").getAsBoolean(), r.toString());
        return r.get("data").getAsJsonObject();
    }

    void event(ServerPlayer p, String event, String data) {
        sendRaw(p, "{\"event\":\"" + event + "\",\"data\":" + data.replace('\'', '"') + "}");
    }

    /** A submit_score for one beatmap and ruleset; a room and playlist item when both are above 0. */
    JsonObject submit(ServerPlayer p, int beatmap, int ruleset, long totalScore, double pp, long room, long item) {
        // Each submission first creates a score and passes that id as score_id. Accuracy, combo,
        // rank and the HD mod are the same every time.
        return ok(p, "submit_score", "{'score_id':" + ok(p, "create_score", "{}").get("id") + ",'beatmap_id':" + beatmap
            + ",'pp':" + pp + ",'room_id':" + room + ",'playlist_item_id':" + item + ",'score':{'ruleset_id':" + ruleset
            + ",'total_score':" + totalScore + ",'accuracy':0.95,'max_combo':321,'rank':'A','mods':[{'acronym':'HD'}]}}");
    }

    /** The lowercase hex MD5 of the bytes, the checksum a beatmap is known by. */
    static String md5(byte[] blob) {
        try {
            return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(blob));
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this cannot happen.
            throw new AssertionError(e);
        }
    }

    /** One bm_chunk of an upload: bytes [from, to) of the blob, claiming the given total size. */
    void chunk(ServerPlayer p, String md5, int totalSize, byte[] blob, int from, int to) {
        // to is exclusive. totalSize is given separately from the blob so a test can claim a wrong
        // size.
        byte[] part = java.util.Arrays.copyOfRange(blob, from, to);
        event(p, "bm_chunk", "{'md5':'" + md5 + "','total_size':" + totalSize + ",'offset':" + from
            + ",'data':'" + java.util.Base64.getEncoder().encodeToString(part) + "'}");
    }

    /** The blob reassembled from the bm_chunk events the player received. */
    byte[] pushedBlob(ServerPlayer p) {
        List<JsonObject> chunks = events(p, "bm_chunk");
        // Null means nothing was pushed; the tests rely on this.
        if (chunks.isEmpty()) return null;
        // The size comes from the first chunk. A later chunk reaching past it throws.
        byte[] out = new byte[chunks.get(0).get("total_size").getAsInt()];
        for (JsonObject c : chunks) {
            byte[] b = java.util.Base64.getDecoder().decode(c.get("data").getAsString());
            System.arraycopy(b, 0, out, c.get("offset").getAsInt(), b.length);
        }
        return out;
    }

    /** The data of every event of that name the player received since last asked. */
    List<JsonObject> events(ServerPlayer p, String name) {
        List<JsonObject> out = new ArrayList<>();
        for (Iterator<JsonObject> it = drain(p).iterator(); it.hasNext(); ) {
            JsonObject m = it.next();
            if (m.has("event") && m.get("event").getAsString().equals(name)) {
                // Data that is not an object still counts, as an empty object.
                out.add(m.get("data").isJsonObject() ? m.getAsJsonObject("data") : new JsonObject());
                it.remove();
            }
        }
        return out;
    }

    /** Forgets everything the player received so far. */
    void clear(ServerPlayer p) { drain(p).clear(); }

    private List<JsonObject> drain(ServerPlayer p) {
        // The buffer is made on first use. Payloads are appended in arrival order, and one of
        // another type fails the cast.
        List<JsonObject> list = received.computeIfAbsent(p, k -> new ArrayList<>());
        for (CustomPacketPayload payload : p.connection.takeInbox()) {
            list.add(JsonParser.parseString(new String(((ZalneRexApiPayload) payload).data(), StandardCharsets.UTF_8)).getAsJsonObject());
        }
        return list;
    }
}
