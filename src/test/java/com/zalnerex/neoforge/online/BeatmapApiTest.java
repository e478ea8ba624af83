/*
 * Runs beatmap caching end to end through ApiFixture. Alice's bm_chunk uploads are kept only when
 * every piece agrees with the MD5 and the total size. The finished bytes go to Bob, whose room
 * playlist names that checksum, and bm_meta then makes the set searchable, readable and
 * downloadable as bm_chunk events.
 */
package com.zalnerex.neoforge.online;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Beatmap uploads, metadata, downloads and the push to room members. */
class BeatmapApiTest {
    @TempDir Path world;

    @Test
    void chunksAssembleAndAreSearchedDownloadedAndPushed() {
        ApiFixture api = new ApiFixture(world);
        ServerPlayer alice = api.join("Alice"), bob = api.join("Bob");
        // 70000 bytes is more than one 65536-byte chunk, so the download at the end comes back in
        // two pieces.
        byte[] blob = new byte[70000];
        for (int i = 0; i < blob.length; i++) blob[i] = (byte) (i * 7);
        String md5 = ApiFixture.md5(blob);
        api.ok(bob, "mp_create_room", "{'settings':{'name':'r'},'playlist':[{'BeatmapChecksum':'" + md5 + "'}]}");

        // Other bytes under the beatmap's MD5 are not kept or passed on.
        byte[] other = blob.clone();
        // One changed byte gives a different digest, so this otherwise complete upload is dropped.
        other[0]++;
        api.chunk(alice, md5, 70000, other, 0, 70000);
        assertNull(api.pushedBlob(bob));

        api.chunk(alice, md5, 70000, blob, 40000, 70000);
        // A wrong total size and a range past the end would complete it if they were taken.
        api.chunk(alice, md5, 80000, blob, 0, 40000);
        api.chunk(alice, md5, 70000, new byte[75000], 30000, 75000);
        assertNull(api.pushedBlob(bob));
        // This overlaps 40000 to 45000 with the first piece and is accepted, and it finishes
        // covering bytes 0 to 70000.
        api.chunk(alice, md5, 70000, blob, 0, 45000);
        assertArrayEquals(blob, api.pushedBlob(bob));
        assertNull(api.pushedBlob(alice));

        api.event(alice, "bm_meta", "{'md5':'" + md5 + "','api_set':{'id':77,'title':'Song'}}");
        // The query text need not match the title; the one cached set is returned.
        JsonObject found = api.ok(bob, "search_beatmapsets", "{'query':'anything'}");
        assertEquals(1, found.get("total").getAsInt());
        assertEquals("Song", found.getAsJsonArray("beatmapsets").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Song", api.ok(bob, "get_beatmapset", "{'online_id':77}").get("title").getAsString());

        JsonObject download = api.ok(bob, "download_beatmapset", "{'online_id':77}");
        assertTrue(download.get("ok").getAsBoolean());
        List<JsonObject> chunks = api.events(bob, "bm_chunk");
        // 70000 bytes split at 65536 give offsets 0 and 65536, and the second piece holds 4464
        // bytes.
        assertEquals(List.of(0, 65536), chunks.stream().map(c -> c.get("offset").getAsInt()).toList());
        // An uncached id still gives an ok reply; the error sits inside the data.
        assertEquals("not cached", api.ok(bob, "download_beatmapset", "{'online_id':5}").get("error").getAsString());
    }
}
