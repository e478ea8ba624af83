/*
 * Keeps a bounded in-memory history of one server-wide chat channel and builds the JSON objects
 * clients read. All callers share the instance from current(). append builds each message with the
 * fixed channel ID and a rising message ID, then pushes it onto a deque whose oldest entries are
 * dropped past the cap. reset discards the instance, so the next current() starts with empty
 * history and IDs from 1.
 */
package com.zalnerex.neoforge.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class ChatStore {
    private static volatile ChatStore CURRENT;

    public static synchronized ChatStore current() {
        if (CURRENT == null) CURRENT = new ChatStore();
        return CURRENT;
    }

    public static synchronized void reset() {
        CURRENT = null;
    }

    /** Fixed channel ID of the server-wide public channel. */
    public static final long DEFAULT_CHANNEL_ID = 1;
    public static final String DEFAULT_CHANNEL_NAME = "#osu_touch_grass";
    /** Cap on stored history to keep memory bounded. */
    private static final int MAX_MESSAGES = 500;

    /**
     * Message IDs start at 1 and keep rising after old messages are evicted, so an ID is never
     * handed out twice within one instance.
     */
    private final AtomicLong nextMessageId = new AtomicLong(1);
    private final Deque<JsonObject> messages = new ArrayDeque<>();

    /** Append a message and return its JSON representation. */
    public synchronized JsonObject append(int senderOsuId, String senderUsername,
                                          String content, String uuid, boolean isAction) {
        JsonObject m = new JsonObject();
        m.addProperty("message_id", nextMessageId.getAndIncrement());
        m.addProperty("channel_id", DEFAULT_CHANNEL_ID);
        m.addProperty("is_action", isAction);
        m.addProperty("timestamp", Instant.now().toString());
        m.addProperty("content", content);
        m.addProperty("sender_id", senderOsuId);
        // The uuid property is left out entirely when none is given, rather than written as an
        // empty string.
        if (uuid != null && !uuid.isEmpty()) m.addProperty("uuid", uuid);

        JsonObject sender = new JsonObject();
        sender.addProperty("id", senderOsuId);
        sender.addProperty("username", senderUsername);
        sender.addProperty("avatar_url", "https://osu_touch_grass-avatars.ppy.sh/" + senderOsuId);
        m.add("sender", sender);

        messages.addLast(m);
        while (messages.size() > MAX_MESSAGES) messages.removeFirst();
        return m;
    }

    public synchronized List<JsonObject> snapshot() {
        // Returns a copy in arrival order, oldest first, so callers can iterate without holding
        // the lock.
        return new ArrayList<>(messages);
    }

    /** osu!api v2 channel object for the server-wide channel. */
    public static JsonObject defaultChannelJson() {
        JsonObject c = new JsonObject();
        c.addProperty("channel_id", DEFAULT_CHANNEL_ID);
        c.addProperty("name", DEFAULT_CHANNEL_NAME);
        c.addProperty("description", "Server-wide chat for everyone running osu!");
        c.addProperty("type", 0);
        c.addProperty("message_length_limit", 450);
        c.add("users", new JsonArray());
        return c;
    }
}
