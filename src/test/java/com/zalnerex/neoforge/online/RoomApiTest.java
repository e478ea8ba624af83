/*
 * Covers multiplayer rooms through two players in one room. Alice opens it before each test with a
 * password and a two-item playlist, and the server is stopped after each test. join puts Bob in
 * the room and clears both inboxes, so each assertion sees only the events from later steps. The
 * tests follow host handover, host-only control of starts, aborts and settings, per-member state
 * gates, playlist edits, beatmap pushes on availability, and room score positions.
 */
package com.zalnerex.neoforge.online;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rooms; the match, playlist, settings and room scores. */
class RoomApiTest {
    /**
     * The first playlist item names this blob's checksum, so uploading it gives the room an active
     * beatmap to push.
     */
    static final byte[] BLOB = {1, 2, 3};
    static final String BLOB_MD5 = ApiFixture.md5(BLOB);
    @TempDir Path world;
    ApiFixture api;
    ServerPlayer alice, bob;
    long roomId;

    @BeforeEach
    void openRoom() {
        api = new ApiFixture(world);
        alice = api.join("Alice");
        bob = api.join("Bob");
        // The items get IDs 1 and 2 in playlist order, and the first becomes the active item.
        JsonObject room = api.ok(alice, "mp_create_room",
            "{'settings':{'name':'Lobby','password':'pw'},'playlist':[{'BeatmapChecksum':'" + BLOB_MD5 + "'},{'BeatmapChecksum':'b'}]}").getAsJsonObject("room");
        roomId = room.get("room_id").getAsLong();
        assertEquals(1, room.getAsJsonObject("settings").get("playlist_item_id").getAsLong());
        assertEquals(2, room.getAsJsonArray("playlist").get(1).getAsJsonObject().get("ID").getAsLong());
        assertEquals(ApiFixture.id(alice), room.get("host_user_id").getAsInt());
    }

    @AfterEach
    void stop() { api.server.stopServer(); }

    /**
     * Lists the rooms as Bob and requires exactly one; the room is read the way it appears in the
     * list.
     */
    JsonObject onlyRoom() {
        JsonArray rooms = api.ok(bob, "mp_list_rooms", "{}").getAsJsonArray("rooms");
        assertEquals(1, rooms.size());
        return rooms.get(0).getAsJsonObject();
    }

    void join() {
        api.ok(bob, "mp_join_room", "{'room_id':" + roomId + ",'password':'pw'}");
        api.clear(alice);
        api.clear(bob);
    }

    /**
     * Alice sends first, then Bob, so a check that needs every member waits for Bob's event.
     */
    void everyone(String event, String data) {
        api.event(alice, event, data);
        api.event(bob, event, data);
    }

    @Test
    void roomsAreListedJoinedWithThePasswordAndHandedOver() {
        assertEquals("Lobby", onlyRoom().get("name").getAsString());
        // A wrong password is answered not ok instead of joining.
        JsonObject wrong = api.request(bob, "mp_join_room", "{'room_id':" + roomId + ",'password':'no'}");
        assertFalse(wrong.get("ok").getAsBoolean());
        assertTrue(wrong.get("error").getAsString().contains("incorrect password"));
        assertEquals(2, api.ok(bob, "mp_join_room", "{'room_id':" + roomId + ",'password':'pw'}")
            .getAsJsonObject("room").getAsJsonArray("users").size());
        assertEquals(ApiFixture.id(bob), api.events(alice, "mp_user_joined").get(0).get("user_id").getAsInt());

        // When the host leaves, Bob becomes host; when he leaves too, the room has no members and
        // is removed.
        api.ok(alice, "mp_leave_room", "{}");
        assertEquals(ApiFixture.id(alice), api.events(bob, "mp_user_left").get(0).get("user_id").getAsInt());
        assertEquals(ApiFixture.id(bob), onlyRoom().getAsJsonObject("host").get("id").getAsInt());
        api.ok(bob, "mp_leave_room", "{}");
        assertEquals(0, api.ok(bob, "mp_list_rooms", "{}").getAsJsonArray("rooms").size());
    }

    @Test
    void matchGoesFromReadyThroughPlayToResultsAndAborts() {
        join();
        everyone("mp_change_state", "{'state':1}");
        // Each member's change reaches every member, Alice's own included, so Alice sees 2.
        assertEquals(2, api.events(alice, "mp_user_state_changed").size());
        api.clear(bob);
        // Bob is not the host, so his start is ignored and no load is requested.
        api.event(bob, "mp_start_match", "{}");
        assertTrue(api.events(bob, "mp_load_requested").isEmpty());
        api.event(alice, "mp_start_match", "{}");
        // Both members move to state 2, the room moves to 1, and one load request goes out.
        assertEquals(List.of(2, 2), api.events(bob, "mp_user_state_changed").stream().map(e -> e.get("state").getAsInt()).toList());
        assertEquals(1, api.events(bob, "mp_room_state_changed").get(0).get("state").getAsInt());
        assertEquals(1, api.events(bob, "mp_load_requested").size());

        everyone("mp_change_state", "{'state':3}");
        api.event(alice, "mp_change_state", "{'state':4}");
        // Gameplay starts only when every member has sent state 4; Alice alone is not enough.
        assertTrue(api.events(bob, "mp_gameplay_started").isEmpty());
        api.event(bob, "mp_change_state", "{'state':4}");
        assertEquals(1, api.events(bob, "mp_gameplay_started").size());
        api.event(alice, "mp_change_state", "{'state':6}");
        // Results likewise wait for both members at state 6. The room state then goes to 2 and
        // back to 0.
        assertTrue(api.events(bob, "mp_results_ready").isEmpty());
        api.event(bob, "mp_change_state", "{'state':6}");
        assertEquals(1, api.events(bob, "mp_results_ready").size());
        assertEquals(List.of(2, 0), api.events(bob, "mp_room_state_changed").stream().map(e -> e.get("state").getAsInt()).toList());

        everyone("mp_change_state", "{'state':1}");
        api.event(alice, "mp_start_match", "{}");
        // Only the host aborts, as only the host starts.
        api.event(bob, "mp_abort_gameplay", "{'reason':1}");
        api.event(bob, "mp_abort_match", "{}");
        assertTrue(api.events(alice, "mp_gameplay_aborted").isEmpty());
        api.event(alice, "mp_abort_gameplay", "{'reason':1}");
        // The host's abort carries its reason through unchanged, and abort_match reports reason 0.
        assertEquals(1, api.events(bob, "mp_gameplay_aborted").get(0).get("reason").getAsInt());
        api.event(alice, "mp_abort_match", "{}");
        assertEquals(0, api.events(bob, "mp_gameplay_aborted").get(0).get("reason").getAsInt());

        // The last member still loading leaves: the others go on to play.
        everyone("mp_change_state", "{'state':1}");
        // Bob stays at state 2 when Alice moves to 4. Once he leaves, every remaining member is at
        // 4 and gameplay starts for Alice.
        api.event(alice, "mp_start_match", "{}");
        api.event(alice, "mp_change_state", "{'state':4}");
        api.clear(alice);
        api.ok(bob, "mp_leave_room", "{}");
        assertEquals(1, api.events(alice, "mp_gameplay_started").size());
    }

    @Test
    void playlistSettingsModsAvailabilityAndRoomScores() {
        join();
        // The server ignores the sent OwnerID 0, gives the new item the next ID, 3, and records
        // Bob as owner.
        api.event(bob, "mp_add_playlist_item", "{'item':{'OwnerID':0,'BeatmapChecksum':'c'}}");
        JsonObject added = api.events(alice, "mp_playlist_added").get(0).getAsJsonObject("item");
        assertEquals(3, added.get("ID").getAsLong());
        assertEquals(ApiFixture.id(bob), added.get("OwnerID").getAsInt());
        assertEquals(3, api.events(alice, "mp_settings_changed").get(0).getAsJsonObject("settings").get("PlaylistItemId").getAsLong());
        api.clear(bob);
        // The host's edit is broadcast as a changed item together with one settings update.
        api.event(alice, "mp_edit_playlist_item", "{'item':{'ID':3,'BeatmapChecksum':'d'}}");
        assertEquals("d", api.events(bob, "mp_playlist_changed").get(0).getAsJsonObject("item").get("BeatmapChecksum").getAsString());
        assertEquals(1, api.events(bob, "mp_settings_changed").size());
        api.event(alice, "mp_remove_playlist_item", "{'item_id':3}");
        assertEquals(3, api.events(bob, "mp_playlist_removed").get(0).get("item_id").getAsLong());
        // Removing item 3 sets the active item back to 1.
        assertEquals(1, api.events(bob, "mp_settings_changed").get(0).getAsJsonObject("settings").get("PlaylistItemId").getAsLong());

        api.clear(alice);
        // Only the host can change settings, so Bob's change sends nothing.
        api.event(bob, "mp_change_settings", "{'settings':{'Name':'Mine'}}");
        assertTrue(api.events(alice, "mp_settings_changed").isEmpty());
        api.event(alice, "mp_change_settings", "{'settings':{'Name':'New'}}");
        assertEquals("New", api.events(bob, "mp_settings_changed").get(0).getAsJsonObject("settings").get("Name").getAsString());
        // Any member may change their own mods, and the change is broadcast.
        api.event(bob, "mp_change_user_mods", "{'mods':[{'acronym':'DT'}]}");
        assertEquals(ApiFixture.id(bob), api.events(alice, "mp_user_mods_changed").get(0).get("user_id").getAsInt());

        // The active item's beatmap, once cached, goes to a member reporting it missing.
        api.chunk(alice, BLOB_MD5, 3, BLOB, 0, 3);
        // This clears anything the upload sent Bob, so only the availability reports decide what
        // pushedBlob sees.
        api.clear(bob);
        api.event(bob, "mp_change_beatmap_availability", "{'availability':{'state':4}}");
        assertEquals(ApiFixture.id(bob), api.events(alice, "mp_user_beatmap_availability_changed").get(0).get("user_id").getAsInt());
        // Reporting state 4 pushes nothing; reporting state 0 below brings the cached bytes.
        assertNull(api.pushedBlob(bob));
        api.event(bob, "mp_change_beatmap_availability", "{'availability':{'state':0}}");
        assertArrayEquals(BLOB, api.pushedBlob(bob));

        long aliceHigh = api.submit(alice, 1, 0, 1000, 0, roomId, 1).get("id").getAsLong();
        api.submit(bob, 1, 0, 2000, 0, roomId, 1);
        // All three submissions are kept for the item, not just each player's best, so the index
        // counts 3.
        api.submit(alice, 1, 0, 500, 0, roomId, 1);
        JsonObject index = api.ok(alice, "mp_index_playlist_scores", "{'room_id':" + roomId + ",'playlist_item_id':1}");
        assertEquals(3, index.get("total").getAsInt());
        JsonObject shown = api.ok(alice, "mp_show_playlist_score", "{'room_id':" + roomId + ",'playlist_item_id':1,'score_id':" + aliceHigh + "}");
        // Ordered 2000, 1000, 500, Alice's 1000 is second, with Bob's 2000 above and her own 500
        // below.
        assertEquals(2, shown.get("position").getAsInt());
        JsonObject around = shown.getAsJsonObject("scores_around");
        assertEquals(2000, around.getAsJsonObject("higher").getAsJsonArray("scores").get(0).getAsJsonObject().get("total_score").getAsLong());
        assertEquals(500, around.getAsJsonObject("lower").getAsJsonArray("scores").get(0).getAsJsonObject().get("total_score").getAsLong());
    }
}
