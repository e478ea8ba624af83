/*
 * Checks what a player's departure removes, what a restart keeps, and how failed requests are
 * answered. The first test builds presence, room, spectating and upload state and ends it twice:
 * with a session_end event, then with a logout through the player list. The second stops the
 * server and opens a new ApiFixture on the same world directory. Saved scores and friends come
 * back, but chat, rooms, cached beatmaps and presence do not.
 */
package com.zalnerex.neoforge.online;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Clean-up when a session ends, persistence across restarts, and errors. */
class LifecycleApiTest {
    /**
     * JUnit gives each test a fresh directory; the restart test reuses it to reload its own saved
     * data.
     */
    @TempDir Path world;

    /** A null status: the mod's Gson leaves the null out of the JSON. */
    static boolean nullStatus(JsonObject presence) {
        // Either form counts as the user having gone offline.
        return !presence.has("status") || presence.get("status").isJsonNull();
    }

    @Test
    void sessionEndAndLogoutDropThePlayersState() {
        ApiFixture api = new ApiFixture(world);
        ServerPlayer alice = api.join("Alice"), bob = api.join("Bob"), carol = api.join("Carol");
        api.event(alice, "presence_update", "{'status':1}");
        api.event(alice, "presence_watch_start", "{}");
        api.event(bob, "presence_watch_start", "{}");
        long room = api.ok(alice, "mp_create_room", "{'settings':{},'playlist':[]}").getAsJsonObject("room").get("room_id").getAsLong();
        api.ok(bob, "mp_join_room", "{'room_id':" + room + "}");
        api.event(alice, "spec_begin", "{'state':{'beatmap_id':1}}");
        String md5 = ApiFixture.md5(new byte[10]);
        // Only half of the 10 bytes are sent before the session ends. The other half, sent after
        // it at 235, does not complete the upload, so the download at 237 fails.
        api.chunk(alice, md5, 10, new byte[10], 0, 5);
        // Clearing both inboxes leaves only what session_end itself sends.
        api.clear(alice);
        api.clear(bob);

        api.event(alice, "session_end", "{}");
        JsonObject gone = api.events(bob, "presence_user_updated").get(0);
        assertEquals(ApiFixture.id(alice), gone.get("user_id").getAsInt());
        assertTrue(nullStatus(gone));
        assertEquals(ApiFixture.id(alice), api.events(bob, "mp_user_left").get(0).get("user_id").getAsInt());
        // Alice's spectating state is gone, so watching her sends Carol no begin event.
        api.event(carol, "spec_watch", "{'user_id':" + ApiFixture.id(alice) + "}");
        assertTrue(api.events(carol, "spec_user_began").isEmpty());
        api.chunk(alice, md5, 10, new byte[10], 5, 10);
        api.event(alice, "bm_meta", "{'md5':'" + md5 + "','api_set':{'id':9}}");
        assertFalse(api.ok(carol, "download_beatmapset", "{'online_id':9}").get("ok").getAsBoolean());
        // Alice no longer watches presence, so Bob's update does not reach her.
        api.event(bob, "presence_update", "{'status':1}");
        assertTrue(api.events(alice, "presence_user_updated").isEmpty());

        // Logging out does the same: Bob was the last member, so the room goes.
        api.event(carol, "presence_watch_start", "{}");
        api.clear(carol);
        // A logout runs on the server thread, and runAndWait makes the removal finish before the
        // checks.
        api.server.runAndWait(() -> api.server.getPlayerList().remove(bob));
        assertTrue(nullStatus(api.events(carol, "presence_user_updated").get(0)));
        // Alice's session_end already took her out of the room, so Bob's logout empties and
        // removes it.
        assertEquals(0, api.ok(carol, "mp_list_rooms", "{}").getAsJsonArray("rooms").size());
    }

    @Test
    void savedDataOutlivesARestartAndSessionStateDoesNot() {
        ApiFixture api = new ApiFixture(world);
        ServerPlayer alice = api.join("Alice"), bob = api.join("Bob");
        api.event(bob, "presence_update", "{'status':1}");
        // 20.4 pp gives 20 items; the fraction is not granted.
        api.submit(alice, 3, 0, 900, 20.4, 0, 0);
        assertEquals(20, ScoresApiTest.ppItems(alice));
        api.ok(alice, "friends_add", "{'target_id':" + ApiFixture.id(bob) + "}");
        api.ok(alice, "chat_post", "{'content':'hi'}");
        api.ok(alice, "mp_create_room", "{'settings':{},'playlist':[]}");
        String md5 = ApiFixture.md5(new byte[2]);
        api.chunk(alice, md5, 2, new byte[2], 0, 2);
        api.event(alice, "bm_meta", "{'md5':'" + md5 + "','api_set':{'id':4}}");
        // The server is stopped before the same world is loaded again, so the new server reads
        // what this one saved.
        api.server.stopServer();

        ApiFixture again = new ApiFixture(world);
        alice = again.join("Alice");
        bob = again.join("Bob");
        assertEquals(900, again.ok(alice, "get_scores", "{'beatmap_online_id':3}").getAsJsonArray("scores")
            .get(0).getAsJsonObject().get("total_score").getAsLong());
        assertEquals("Bob", again.ok(alice, "friends_list", "{}").getAsJsonArray("relations")
            .get(0).getAsJsonObject().getAsJsonObject("target").get("username").getAsString());
        again.submit(alice, 3, 0, 100, 0, 0, 0);
        // The rejoined Alice holds no pp items, and a lower score with 0 pp grants none.
        assertEquals(0, ScoresApiTest.ppItems(alice));

        assertEquals(0, again.ok(alice, "chat_get_messages", "{}").getAsJsonArray("messages").size());
        assertEquals(0, again.ok(alice, "mp_list_rooms", "{}").getAsJsonArray("rooms").size());
        // Chat, rooms and the beatmap cache live only in memory, so each is empty after the
        // restart.
        assertEquals(0, again.ok(alice, "search_beatmapsets", "{}").getAsJsonArray("beatmapsets").size());
        again.event(bob, "presence_watch_start", "{}");
        // Bob's status from before the restart is not restored, so starting a watch sends no
        // snapshot.
        assertTrue(again.events(bob, "presence_user_updated").isEmpty());
    }

    @Test
    void unsupportedTypesAndThrowingHandlersAnswerNotOkAndBadJsonIsDropped() {
        ApiFixture api = new ApiFixture(world);
        ServerPlayer alice = api.join("Alice");
        JsonObject unsupported = api.request(alice, "no_such_type", "{}");
        assertFalse(unsupported.get("ok").getAsBoolean());
        assertEquals("unsupported request type: no_such_type", unsupported.get("error").getAsString());
        // Without a room_id the handler throws. The reply carries the exception's text, which
        // begins with its class name.
        JsonObject thrown = api.request(alice, "mp_join_room", "{}");
        assertFalse(thrown.get("ok").getAsBoolean());
        assertTrue(thrown.get("error").getAsString().startsWith("java.lang.NullPointerException"));

        api.sendRaw(alice, "not json {");
        // request has already drained the inbox, so an empty inbox shows that malformed JSON got
        // no reply at all.
        assertTrue(alice.connection.takeInbox().isEmpty());
    }
}
