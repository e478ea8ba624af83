/*
 * Checks the relay between the embedded game and the server. A second player, Bob, starts watching
 * presence before the local screen boots. A request queued by the game must come back as a
 * matching response once the client has ticked and the server's queue is flushed. Bob's presence
 * updates carry the local player's head, cut from a skin file in the game directory with the hat
 * layer on top, and it should be sent once. Unpowering the screen should then send a final update
 * with no status.
 */
package com.zalnerex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnerex.neoforge.online.ZalneRexApiPayload;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.EmbeddedGame;

/** The game's requests reach the server and back, the head goes up once, session_end at the end. */
class RelayTest {
    @TempDir Path gameDir;

    /** The presence events a player other than the local client received. */
    static List<JsonObject> presence(ServerPlayer p) {
        // Drains Bob's inbox and decodes each payload as UTF-8 JSON. It keeps only
        // presence_user_updated events and returns their data objects.
        return p.connection.takeInbox().stream()
            .map(m -> JsonParser.parseString(new String(((ZalneRexApiPayload) m).data(), StandardCharsets.UTF_8)).getAsJsonObject())
            .filter(m -> m.get("event").getAsString().equals("presence_user_updated"))
            .map(m -> m.getAsJsonObject("data")).toList();
    }

    @Test
    void requestsRelayHeadGoesUpOnceAndTheSessionEnds() throws Exception {
        // A skin: red face, one opaque blue hat pixel over the face's top-left corner.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // The face occupies skin pixels x 8..15, y 8..15, filled red here; (40, 8) is the top-left
        // pixel of the hat layer that covers it.
        for (int y = 8; y < 16; y++) for (int x = 8; x < 16; x++) skin.setRGB(x, y, 0xFFFF0000);
        skin.setRGB(40, 8, 0xFF0000FF);
        ImageIO.write(skin, "png", gameDir.resolve("skin.png").toFile());

        GameFixture f = GameFixture.start(gameDir);
        ServerPlayer bob = f.game.server.join("Bob");
        // Bob's watch request must reach the server before the screen boots, so that he gets the
        // presence update.
        bob.connection.handleCustomPayload(new ZalneRexApiPayload("{\"event\":\"presence_watch_start\",\"data\":{}}".getBytes(StandardCharsets.UTF_8)));
        f.runningWall(0, 1, 1, 1);

        EmbeddedGame.queueRequest("{\"id\":7,\"type\":\"mp_list_rooms\",\"data\":{}}".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 5; i++) f.game.tick();
        // An empty task run after the ticks waits for the server to handle what the client sent.
        f.game.server.runAndWait(() -> {});
        // The response keeps the request's id and type and wraps an empty room list.
        assertEquals(List.of("deliverApiResponse {\"id\":7,\"type\":\"mp_list_rooms\",\"ok\":true,\"data\":{\"rooms\":[]}}"),
            f.gameGot("deliverApiResponse {\"id\""));

        List<JsonObject> updates = presence(bob);
        // Exactly one update shows the head was uploaded once.
        assertEquals(1, updates.size());
        BufferedImage head = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(updates.get(0).get("head_png_b64").getAsString())));
        assertEquals(8, head.getWidth());
        // Pixel (0,0) is the blue hat pixel drawn over the face; its neighbour (1,0) is the red
        // face underneath.
        assertEquals(0xFF0000FF, head.getRGB(0, 0));
        assertEquals(0xFFFF0000, head.getRGB(1, 0));

        f.power(0, 1, false);
        f.tickUntil(OsuBoot.State.STOPPED);
        // One more tick and a server flush let the session_end sent on stop reach Bob.
        f.game.tick();
        f.game.server.runAndWait(() -> {});
        // session_end: the presence row goes, watchers get it without status.
        JsonObject ended = presence(bob).get(0);
        // Passes whether the status is absent or JSON null.
        assertFalse(ended.has("status") && !ended.get("status").isJsonNull());
    }
}
