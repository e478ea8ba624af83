package com.zalnerex.neoforge.online;

import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Session-scoped in-memory storage for beatmap chunks and metadata received from clients.
 *
 * Chunks received over the network are assembled here. Metadata pushed by the
 * client is kept in an in-memory map keyed by MD5 and by online set ID.
 */
public final class BeatmapCache {

    /**
     * One shared instance per process, created on first use of current().
     */
    private static volatile BeatmapCache CURRENT;

    public static synchronized BeatmapCache current() {
        if (CURRENT == null) CURRENT = new BeatmapCache();
        return CURRENT;
    }

    /**
     * Only drops the reference. The next current() starts with empty blobs, uploads and metadata.
     */
    public static synchronized void reset() {
        CURRENT = null;
    }

    private static final class Partial {
        final byte[] buffer;
        /** Covered byte ranges, start -> end (exclusive), non-overlapping. */
        final TreeMap<Integer, Integer> covered = new TreeMap<>();
        int received;
        Partial(int totalSize) { this.buffer = new byte[totalSize]; }
    }

    /** Marks [start, end) as covered and returns how many bytes were not covered before. */
    private static int cover(TreeMap<Integer, Integer> ranges, int start, int end) {
        int added = end - start;
        int s = start, e = end;
        // Start at the range that contains start. A range ending before start cannot overlap, so
        // begin with the next one. Touching ranges (end == start) are merged too.
        Integer k = ranges.floorKey(start);
        if (k == null || ranges.get(k) < start) k = ranges.ceilingKey(start);
        while (k != null && k <= end) {
            int ke = ranges.get(k);
            // Subtract the overlap with each merged range. Example: ranges {0→10, 20→30}, cover(5,
            // 25) adds 20 - 5 - 5 = 10 and leaves {0→30}.
            added -= Math.max(0, Math.min(ke, end) - Math.max(k, start));
            s = Math.min(s, k);
            e = Math.max(e, ke);
            ranges.remove(k);
            k = ranges.ceilingKey(k);
        }
        ranges.put(s, e);
        return added;
    }

    private record PartialKey(UUID sender, String md5) {}

    private static String md5Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Full assembled blobs keyed by MD5. */
    private final Map<String, byte[]> blobs = new HashMap<>();

    /** In-flight partial uploads keyed by (sender uuid, md5). */
    private final Map<PartialKey, Partial> partials = new HashMap<>();

    /** Metadata from clients, keyed by MD5, along with an optional online
     * set ID taken from the API document. */
    private final Map<String, Metadata> metaByMd5 = new HashMap<>();

    /** Reverse index so API lookups by online set ID are instant. */
    private final Map<Long, String> md5ByOnlineId = new HashMap<>();

    /** A metadata record for one beatmap. */
    public static final class Metadata {
        public String md5 = "";
        public long onlineSetId;
        public JsonObject apiSet; // already-formatted API json
    }

    public synchronized byte[] get(String md5) { return blobs.get(md5); }

    public synchronized boolean has(String md5) { return blobs.containsKey(md5); }

    /**
     * Apply a single chunk packet. Returns the fully-assembled blob when the last
     * chunk lands, or null while upload is in flight. An assembled blob whose
     * MD5 is not the one claimed is dropped, and null is returned.
     */
    public synchronized byte[] applyChunk(UUID sender, String md5, int totalSize, int offset, byte[] chunk) {
        if (totalSize <= 0 || totalSize > 200 * 1024 * 1024) return null; // reject > 200 MiB
        // Written as a subtraction so offset + length cannot overflow int. A chunk must fit inside
        // [0, totalSize).
        if (offset < 0 || chunk.length > totalSize - offset) return null;

        var key = new PartialKey(sender, md5);
        var p = partials.computeIfAbsent(key, k -> new Partial(totalSize));
        // The first packet for a (sender, md5) fixes the size, and packets claiming another size
        // are ignored.
        if (p.buffer.length != totalSize) return null;
        System.arraycopy(chunk, 0, p.buffer, offset, chunk.length);
        // Counts only newly covered bytes, so resent or overlapping chunks never push received
        // past the real coverage.
        p.received += cover(p.covered, offset, offset + chunk.length);
        if (p.received < totalSize) return null;

        // Removed before the hash check, so a mismatching upload is discarded and must restart
        // from nothing.
        partials.remove(key);
        if (!md5Hex(p.buffer).equalsIgnoreCase(md5)) return null;
        // A blob already stored for this MD5 is kept and returned in place of the new buffer.
        if (blobs.containsKey(md5)) return blobs.get(md5);
        blobs.put(md5, p.buffer);
        return blobs.get(md5);
    }

    public synchronized void onPlayerGone(UUID uuid) {
        // Completed blobs stay. Only this player's unfinished uploads are dropped.
        partials.keySet().removeIf(k -> k.sender.equals(uuid));
    }

    /**
     * Record beatmap metadata sent by the client.
     * Pass the full osu-api style beatmapset document under {@code apiSet}.
     */
    public synchronized void recordMetadata(String md5, JsonObject apiSet) {
        if (md5 == null || md5.isEmpty() || apiSet == null) return;
        var meta = metaByMd5.computeIfAbsent(md5, k -> new Metadata());
        meta.md5 = md5;
        meta.apiSet = apiSet;
        // A missing or null id keeps any earlier onlineSetId, and ids of zero or below are never
        // indexed. A later record with the same set ID replaces the index entry.
        if (apiSet.has("id") && !apiSet.get("id").isJsonNull()) {
            long oid = apiSet.get("id").getAsLong();
            meta.onlineSetId = oid;
            if (oid > 0) md5ByOnlineId.put(oid, md5);
        }
    }

    /** Look up metadata by MD5. */
    public synchronized Metadata getMetadata(String md5) { return metaByMd5.get(md5); }

    /** Look up metadata by online beatmapset id, if known. */
    public synchronized Metadata getMetadataByOnlineId(long onlineId) {
        String md5 = md5ByOnlineId.get(onlineId);
        return md5 == null ? null : metaByMd5.get(md5);
    }

    /** All cached metadata records. */
    public synchronized List<Metadata> listAll() {
        // The list is a copy, but its Metadata objects are the stored instances.
        return new ArrayList<>(metaByMd5.values());
    }
}
