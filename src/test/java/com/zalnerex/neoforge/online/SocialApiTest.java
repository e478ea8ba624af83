/*
 * Covers social features between Alice and Bob, who join a fresh ApiFixture before each test; the
 * server is stopped after each. Friend relations are one-way records with a mutual flag. Chat
 * posts are pushed to presence watchers and kept in a backlog. Spectators get a watched player's
 * begin, frames and end. Presence watchers get status snapshots, later updates and head images
 * until they stop watching.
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

/** Friends, chat, spectating and presence. */
class SocialApiTest {
    @TempDir Path world;
    ApiFixture api;
    ServerPlayer alice, bob;

    @BeforeEach
    void join() {
        api = new ApiFixture(world);
        alice = api.join("Alice");
        bob = api.join("Bob");
    }

    @AfterEach
    void stop() { api.server.stopServer(); }

    @Test
    void friendsAreListedWithUsernamesAndMutualFlag() {
        api.event(alice, "presence_update", "{'status':1}");
        api.event(bob, "presence_update", "{'status':1}");
        JsonObject added = api.ok(alice, "friends_add", "{'target_id':" + ApiFixture.id(bob) + "}").getAsJsonObject("user_relation");
        // Alice's add is not mutual at first; it becomes mutual once Bob adds her back.
        assertFalse(added.get("mutual").getAsBoolean());
        assertTrue(api.ok(bob, "friends_add", "{'target_id':" + ApiFixture.id(alice) + "}")
            .getAsJsonObject("user_relation").get("mutual").getAsBoolean());

        JsonArray list = api.ok(alice, "friends_list", "{}").getAsJsonArray("relations");
        assertEquals(1, list.size());
        JsonObject rel = list.get(0).getAsJsonObject();
        assertEquals(ApiFixture.id(bob), rel.get("target_id").getAsInt());
        assertEquals("Bob", rel.getAsJsonObject("target").get("username").getAsString());
        assertTrue(rel.get("mutual").getAsBoolean());

        // Removal is one-way: Bob's relation stays, but it is no longer mutual.
        api.ok(alice, "friends_remove", "{'target_id':" + ApiFixture.id(bob) + "}");
        assertEquals(0, api.ok(alice, "friends_list", "{}").getAsJsonArray("relations").size());
        assertFalse(api.ok(bob, "friends_list", "{}").getAsJsonArray("relations").get(0).getAsJsonObject().get("mutual").getAsBoolean());

        // Adding oneself returns empty data and creates no relation.
        assertEquals(0, api.ok(alice, "friends_add", "{'target_id':" + ApiFixture.id(alice) + "}").size());
        assertEquals(0, api.ok(alice, "friends_list", "{}").getAsJsonArray("relations").size());
    }

    @Test
    void chatPostsReachWatchersAndTheBacklog() {
        // Bob watches presence; this test checks that chat posts are pushed to him as a watcher.
        api.event(bob, "presence_watch_start", "{}");
        JsonObject msg = api.ok(alice, "chat_post", "{'content':'hello','is_action':false}").getAsJsonObject("message");
        assertEquals(ApiFixture.id(alice), msg.get("sender_id").getAsInt());
        List<JsonObject> pushed = api.events(bob, "chat_new_messages");
        assertEquals("hello", pushed.get(0).getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString());
        // Empty content returns empty data, and the backlog below still holds only one message.
        assertEquals(0, api.ok(alice, "chat_post", "{'content':''}").size());

        JsonObject updates = api.ok(bob, "chat_get_updates", "{}");
        assertEquals(ChatStore.DEFAULT_CHANNEL_ID, updates.getAsJsonArray("presence").get(0).getAsJsonObject().get("channel_id").getAsLong());
        assertEquals(1, updates.getAsJsonArray("messages").size());
        assertEquals(1, api.ok(bob, "chat_get_messages", "{}").getAsJsonArray("messages").size());
    }

    @Test
    void spectatorsGetTheWatchedPlayersGameplay() {
        // Alice begins before Bob watches, so starting the watch sends Bob her current state at
        // once.
        api.event(alice, "spec_begin", "{'state':{'beatmap_id':5}}");
        api.event(bob, "spec_watch", "{'user_id':" + ApiFixture.id(alice) + "}");
        JsonObject began = api.events(bob, "spec_user_began").get(0);
        assertEquals(ApiFixture.id(alice), began.get("user_id").getAsInt());
        assertEquals(5, began.getAsJsonObject("state").get("beatmap_id").getAsInt());

        api.event(alice, "spec_frames", "{'bundle':{'frames':[1,2]}}");
        // The frame bundle is relayed as sent, so both frames arrive.
        assertEquals(2, api.events(bob, "spec_user_frames").get(0).getAsJsonObject("bundle").getAsJsonArray("frames").size());
        api.event(alice, "spec_end", "{'state':{'beatmap_id':5}}");
        assertEquals(1, api.events(bob, "spec_user_finished").size());

        api.event(bob, "spec_unwatch", "{'user_id':" + ApiFixture.id(alice) + "}");
        api.event(alice, "spec_begin", "{'state':{}}");
        // After unwatching, Alice's new begin reaches Bob no more.
        assertTrue(api.events(bob, "spec_user_began").isEmpty());
    }

    @Test
    void presenceUpdatesAndHeadsReachWatchers() {
        // After the quote swap this becomes {"status":2,"activity_json":"{\"type\":\"playing\"}"},
        // so activity_json is a string that holds JSON text.
        api.event(alice, "presence_update", "{'status':2,'activity_json':'{\\'type\\':\\'playing\\'}'}");
        api.event(bob, "presence_watch_start", "{}");
        // Starting a watch sends a snapshot of each user already online, with status and username.
        JsonObject snapshot = api.events(bob, "presence_user_updated").get(0);
        assertEquals(ApiFixture.id(alice), snapshot.get("user_id").getAsInt());
        assertEquals(2, snapshot.get("status").getAsInt());
        assertEquals("Alice", snapshot.get("username").getAsString());

        api.event(alice, "presence_update", "{'status':1}");
        assertEquals(1, api.events(bob, "presence_user_updated").get(0).get("status").getAsInt());
        api.event(alice, "head_upload", "{'png_b64':'iVBORw0KGgo='}");
        assertEquals("iVBORw0KGgo=", api.events(bob, "presence_user_updated").get(0).get("head_png_b64").getAsString());
        // The head image goes to the watcher and back to Alice herself, though she never started a
        // watch.
        assertEquals("iVBORw0KGgo=", api.events(alice, "presence_user_updated").get(0).get("head_png_b64").getAsString());

        api.event(bob, "presence_watch_stop", "{}");
        api.event(alice, "presence_update", "{'status':1}");
        // Once Bob stops watching, Alice's updates no longer reach him.
        assertTrue(api.events(bob, "presence_user_updated").isEmpty());
    }
}
