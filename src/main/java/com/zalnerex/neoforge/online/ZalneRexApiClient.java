package com.zalnerex.neoforge.online;

import com.zalnerex.OsuBoot;
import com.zalnerex.clrbridge.NativeClrBridge;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client-side dispatcher.
 *
 *   pump()           — drain the C# bridge's outbound queue and
 *                      forward each payload to the server.
 *   onServerResponse — deliver a server payload to the C# bridge
 *                      (called from ZalneRexNetwork's handler).
 *
 *   Two lifecycle-coupled packets ride along with normal traffic:
 *     - {@code head_upload} once per session, as soon as the local
 *       player's head can be extracted. Not re-sent until the next
 *       session.
 *     - {@code session_end} on the {@code showScreen=true → false}
 *       edge.
 */
public final class ZalneRexApiClient {

    private static final Logger LOGGER = LogManager.getLogger("osu_touch_grass");
    // 256 KiB buffer for outbound payloads; larger ones are dropped.
    private static final int POLL_BUFFER = 256 * 1024;
    /**
     * One buffer shared across calls, so pump() must not run on two threads at once.
     */
    private static final byte[] pollBuf = new byte[POLL_BUFFER];

    /** Whether the osu screen was showing on the last pump. Used
     *  to detect the {@code true → false} transition for session_end. */
    private static boolean wasShowing = false;

    /** True after we've sent head_upload for the current session. Reset
     *  on session end so reconnecting re-uploads. */
    private static boolean headUploaded = false;

    private ZalneRexApiClient() {}

    /** Drives three lifecycles:
     *    1. On {@code isShowingScreen} edge true->false: send
     *       {@code session_end}.
     *    2. On first pump where a server is present + we have a
     *       valid skin: send {@code head_upload}.
     *    3. Drain the C# -> server outbound queue (at most 32
     *       payloads per call). */
    public static void pump() {
        boolean nowShowing = OsuBoot.isShowingScreen();
        // Runs before the readiness checks, so the end of a session is still noticed when the
        // bridge isn't ready.
        if (wasShowing && !nowShowing) {
            sendSessionEnd();
            // Cleared even if sendSessionEnd had no connection, so the next session uploads again.
            headUploaded = false;
        }
        wasShowing = nowShowing;

        if (!OsuBoot.isReady()) return;
        if (Minecraft.getInstance().getConnection() == null) return;

        if (!headUploaded) {
            byte[] headPng = SkinHeadExtractor.extractOwnHeadPng();
            // On a null or empty result the flag stays false, so extraction is retried on every
            // pump until it works.
            if (headPng != null && headPng.length > 0) {
                sendHeadUpload(headPng);
                headUploaded = true;
            }
        }

        int safety = 0;
        // At most 32 payloads per call. Anything left stays queued for the next pump.
        while (safety++ < 32) {
            int n;
            try {
                n = NativeClrBridge.pollApiOutbound(pollBuf);
            } catch (Throwable t) {
                LOGGER.warn("pollApiOutbound failed: {}", t.toString());
                return;
            }
            // -1 and other non-positive results end the drain quietly. Only -2 is logged, as an
            // oversized payload.
            if (n == -1) return;
            if (n == -2) {
                LOGGER.warn("api outbound payload exceeds {} bytes — dropping; bump POLL_BUFFER",
                    POLL_BUFFER);
                return;
            }
            if (n <= 0) return;

            // Copied out because pollBuf is overwritten by the next poll.
            byte[] payload = new byte[n];
            System.arraycopy(pollBuf, 0, payload, 0, n);
            try {
                PacketDistributor.sendToServer(new ZalneRexApiPayload(payload));
            } catch (Throwable t) {
                LOGGER.warn("api send to server failed: {}", t.toString());
                return;
            }
        }
    }

    /** Build a {@code head_upload} envelope by hand and send it to the
     *  server over the same payload channel. */
    private static void sendHeadUpload(byte[] headPng) {
        try {
            String b64 = Base64.getEncoder().encodeToString(headPng);
            // The Base64 alphabet has no quote or backslash, so plain concatenation gives valid
            // JSON.
            String json = "{\"event\":\"head_upload\",\"data\":{\"png_b64\":\""
                + b64 + "\"}}";
            PacketDistributor.sendToServer(
                new ZalneRexApiPayload(json.getBytes(StandardCharsets.UTF_8)));
            LOGGER.info("sent head_upload ({} bytes PNG)", headPng.length);
        } catch (Throwable t) {
            LOGGER.warn("head_upload send failed: {}", t.toString());
        }
    }

    private static void sendSessionEnd() {
        // Without a connection nothing is sent, and the event is not retried.
        if (Minecraft.getInstance().getConnection() == null) return;
        try {
            byte[] payload = "{\"event\":\"session_end\",\"data\":{}}"
                .getBytes(StandardCharsets.UTF_8);
            PacketDistributor.sendToServer(new ZalneRexApiPayload(payload));
            LOGGER.info("sent session_end");
        } catch (Throwable t) {
            LOGGER.warn("session_end send failed: {}", t.toString());
        }
    }

    /**
     * Errors are logged and swallowed, so a bad response never propagates into the network
     * handler.
     */
    static void onServerResponse(ZalneRexApiPayload payload) {
        try {
            NativeClrBridge.deliverApiResponse(payload.data());
        } catch (Throwable t) {
            LOGGER.warn("deliverApiResponse failed: {}", t.toString());
        }
    }
}
