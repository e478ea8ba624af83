/*
 * Sets up a NeoForge client and server mod that hosts an embedded osu! runtime on in-world monitor
 * blocks and routes player input and audio to it through NativeClrBridge. Each client tick runs
 * the same sequence. It boots or stops the runtime on edges of ScreenGroupManager's active state.
 * It installs GLFW char, cursor and key callbacks once a window exists. Then it updates volume and
 * balance and pumps the API client. The wrapping callbacks and the render and input listeners
 * share static state: the virtual cursor, the cursor anchor, and press sets that make each release
 * go where its press went. Server-side listeners notify or reset the online services when players
 * leave or the server stops.
 */
package com.zalnerex.neoforge;

import com.zalnerex.OsuBoot;
import com.zalnerex.ZalneRex;
import com.zalnerex.RuntimeExtractor;
import com.zalnerex.clrbridge.NativeClrBridge;
import com.zalnerex.neoforge.blocks.MonitorBER;
import com.zalnerex.neoforge.blocks.MonitorBlock;
import com.zalnerex.neoforge.blocks.ZalneRexBlocks;
import com.zalnerex.neoforge.blocks.ScreenGroupManager;
import com.zalnerex.neoforge.online.BeatmapCache;
import com.zalnerex.neoforge.online.ChatStore;
import com.zalnerex.neoforge.online.MultiplayerLobby;
import com.zalnerex.neoforge.online.ZalneRexApiClient;
import com.zalnerex.neoforge.online.ZalneRexApiServer;
import com.zalnerex.neoforge.online.PresenceTracker;
import com.zalnerex.neoforge.online.SpectatorRoom;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCharCallback;
import org.lwjgl.glfw.GLFWCharCallbackI;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWCursorPosCallbackI;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWKeyCallbackI;

/**
 * Holds only static helpers and state plus the constructor that wires every listener, so all
 * routing decisions read the same static fields.
 */
@Mod("osu_touch_grass")
public final class ZalneRexNeoForge {
    private static final Logger LOGGER = LogManager.getLogger("osu_touch_grass");

    /** Reach of the pen's aim ray. */
    private static final double PEN_REACH = 256.0;

    /**
     * Audio attenuation tuning. Beyond AUDIO_FAR_BLOCKS of the nearest
     * active screen's centre, the game is fully silent
     * (volume 0). Inside AUDIO_NEAR_BLOCKS it's fully loud.
     */
    private static final double AUDIO_NEAR_BLOCKS = 4.0;
    /**
     * Between the two limits volume falls linearly; for example, a screen centre 18 blocks away
     * gives (32 - 18) / (32 - 4) = 0.5.
     */
    private static final double AUDIO_FAR_BLOCKS  = 32.0;

    /** Return true if the player is holding the given item in either hand. */
    private static boolean holding(Player player, Item item) {
        return player.getMainHandItem().is(item) || player.getOffhandItem().is(item);
    }

    /** Returns the BlockHitResult if the player's look ray within PEN_REACH
     *  hits a monitor's screen face, otherwise null. */
    private static BlockHitResult penAimAt(Minecraft mc, float partialTick) {
        // Only a block hit on the face that MonitorBlock.screenNormal reports counts, so aiming at
        // a monitor's side or back yields null; the false argument to pick leaves fluids out of
        // the ray.
        if (mc.player == null || mc.level == null) return null;
        HitResult hit = mc.player.pick(PEN_REACH, partialTick, false);
        if (!(hit instanceof BlockHitResult bhr)) return null;
        // pick can return a BlockHitResult of type MISS when nothing is in reach, so the instance
        // check alone is not enough.
        if (bhr.getType() != HitResult.Type.BLOCK) return null;
        BlockState bst = mc.level.getBlockState(bhr.getBlockPos());
        if (bst.getBlock() != ZalneRexBlocks.MONITOR.get()) return null;
        if (bhr.getDirection() != MonitorBlock.screenNormal(bst)) return null;
        return bhr;
    }

    /** Shift bypass — holding LEFT_SHIFT or RIGHT_SHIFT lets the user
     *  use vanilla controls without triggering osu! input. */
    private static boolean shiftBypass() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return false;
        long h = mc.getWindow().getWindow();
        // A zero handle means no GLFW window exists yet, and glfwGetKey needs a real window.
        if (h == 0) return false;
        return GLFW.glfwGetKey(h, GLFW.GLFW_KEY_LEFT_SHIFT)  == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(h, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    /** ===== OSU tool helpers ===== */
    private static boolean holdingAnyOsuTool(Player p) {
        return holdsPen(p) || holdsMouse(p) || holdsKeyboard(p);
    }
    private static boolean holdsPen(Player p) {
        // The combined items count for more than one role, so a keyboard-pen satisfies both
        // holdsPen and holdsKeyboard.
        return holding(p, ZalneRexBlocks.OSU_PEN.get())
            || holding(p, ZalneRexBlocks.OSU_KEYBOARD_PEN.get());
    }
    private static boolean holdsMouse(Player p) {
        return holding(p, ZalneRexBlocks.OSU_MOUSE.get())
            || holding(p, ZalneRexBlocks.OSU_KEYBOARD_MOUSE.get());
    }
    private static boolean holdsKeyboard(Player p) {
        return holding(p, ZalneRexBlocks.OSU_KEYBOARD.get())
            || holding(p, ZalneRexBlocks.OSU_KEYBOARD_PEN.get())
            || holding(p, ZalneRexBlocks.OSU_KEYBOARD_MOUSE.get());
    }
    /**
     * Tests one stack rather than a player, because the hand renderer reports the stack it is
     * about to draw.
     */
    private static boolean isOsuTool(ItemStack s) {
        return s.is(ZalneRexBlocks.OSU_PEN.get())
            || s.is(ZalneRexBlocks.OSU_MOUSE.get())
            || s.is(ZalneRexBlocks.OSU_KEYBOARD.get())
            || s.is(ZalneRexBlocks.OSU_KEYBOARD_PEN.get())
            || s.is(ZalneRexBlocks.OSU_KEYBOARD_MOUSE.get());
    }

    /** Last volume / balance pushed to the CLR, used to skip near-identical updates. */
    private static float lastVolumeSent = -1f;
    /**
     * Starting at NaN forces the first balance push, since any difference with NaN compares false;
     * the volume's -1 start does the same, because every real volume in [0, 1] differs from it by
     * at least 1/256.
     */
    private static float lastBalanceSent = Float.NaN;

    /**
     * Last value of ScreenGroupManager.anyActive seen by evaluateRedstone, kept so only
     * transitions trigger boot.
     */
    private static boolean wasRedstonePowered = false;

    /** Set on a rising edge of the active-screen state, cleared once boot
     *  has been started or on a falling edge. */
    private static boolean bootPending = false;

    private static boolean charCallbackInstalled = false;
    /** Previously-registered GLFW char callback; always forwarded to. */
    private static GLFWCharCallbackI prevCharCallback = null;

    private static boolean cursorPosCallbackInstalled = false;
    /** Previously-registered GLFW cursor-pos callback; skipped while osu! has the mouse. */
    private static GLFWCursorPosCallbackI prevCursorPosCallback = null;
    /**
     * Last raw cursor position, used to turn absolute GLFW positions into deltas for the virtual
     * cursor.
     */
    private static double lastCursorPosX;
    private static double lastCursorPosY;
    /**
     * Until the first cursor event arrives there is no previous position, so that event seeds it
     * and yields a zero delta.
     */
    private static boolean cursorPosSeeded = false;

    /** Compute distance from the player to the nearest active screen,
     *  then push volume + stereo balance to CLR.
     *
     *  Attenuation: linear 1.0 → 0.0 from AUDIO_NEAR_BLOCKS to AUDIO_FAR_BLOCKS.
     *
     *  Balance: dot product of the horizontal unit vector towards the
     *  screen centre with the player's horizontal right vector, clamped
     *  to [-1, 1]: -1 = left, 0 = centre, +1 = right. */
    private static void tickAudioAttenuation() {
        // Audio settings are only sent once the runtime reports ready; before that nothing is
        // pushed and the last-sent values stay untouched.
        if (!OsuBoot.isReady()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        Vec3 p = mc.player.position();
        // MAX_VALUE marks that no active screen was seen, which is checked after the loop.
        double minSq = Double.MAX_VALUE;
        double srcX = 0, srcZ = 0;
        // Nearest active screen block.
        for (BlockPos bp : ScreenGroupManager.activePositions()) {
            // Adding 0.5 measures to the centre of each block rather than its corner.
            double dx = p.x - (bp.getX() + 0.5);
            double dy = p.y - (bp.getY() + 0.5);
            double dz = p.z - (bp.getZ() + 0.5);
            double dSq = dx*dx + dy*dy + dz*dz;
            if (dSq < minSq) {
                minSq = dSq;
                // Only the horizontal coordinates of the nearest block are kept, because balance
                // is computed in the horizontal plane.
                srcX = bp.getX() + 0.5;
                srcZ = bp.getZ() + 0.5;
            }
        }
        if (minSq == Double.MAX_VALUE) return; // no active screens
        double dist = Math.sqrt(minSq);
        float vol;
        if (dist <= AUDIO_NEAR_BLOCKS) vol = 1f;
        else if (dist >= AUDIO_FAR_BLOCKS) vol = 0f;
        else vol = (float)((AUDIO_FAR_BLOCKS - dist) / (AUDIO_FAR_BLOCKS - AUDIO_NEAR_BLOCKS));

        // Balance from player facing direction
        float bal = 0f;
        // getLookAngle is a unit vector, so its horizontal length shrinks toward zero when looking
        // straight up or down; below 1e-4 the balance stays centred at 0.
        Vec3 fwd = mc.player.getLookAngle();
        double fx = fwd.x, fz = fwd.z;
        double fLen = Math.sqrt(fx*fx + fz*fz);
        if (fLen > 1e-4 && dist > 1e-4) {
            fx /= fLen; fz /= fLen;
            // In Minecraft x grows east and z grows south, so facing south gives fwd (0, 1) and
            // right (-1, 0), which is west.
            double rx = -fz, rz = fx;                          // right = fwd rotated 90°
            // This divides by the full 3D distance, so vertical offset shrinks the result; for
            // example, a screen 3 blocks to the right and 4 above gives 3/5 = 0.6 instead of 1.
            double tx = (srcX - p.x) / dist, tz = (srcZ - p.z) / dist;
            bal = (float)Math.max(-1.0, Math.min(1.0, tx*rx + tz*rz));
        }

        // Only push when the value has changed by at least 1/256.
        if (Math.abs(vol - lastVolumeSent) >= (1f/256f)) {
            lastVolumeSent = vol;
            // Exceptions from the native bridge are swallowed so the tick handler keeps running if
            // the bridge call fails.
            try { NativeClrBridge.setMasterVolume(vol); } catch (Throwable ignored) {}
        }
        // The NaN test is needed because the subtraction against NaN never passes the threshold.
        if (Math.abs(bal - lastBalanceSent) >= (1f/256f) || Float.isNaN(lastBalanceSent)) {
            lastBalanceSent = bal;
            try { NativeClrBridge.setMasterBalance(bal); } catch (Throwable ignored) {}
        }
    }

    /** Map a monitor hit (pos + face) into the shared texture's coords.
     *
     *  The grid is measured by counting same-oriented monitors along the
     *  screen's right and up axes. The texture keeps its own aspect inside
     *  the grid; hits outside the visible area return null. */
    private static float[] monitorHitToTexture(Level level, BlockHitResult bhr) {
        // Repeats penAimAt's block and face checks so the mapping also returns null when called
        // with any other hit.
        MonitorBlock monitor = ZalneRexBlocks.MONITOR.get();
        BlockPos pos = bhr.getBlockPos();
        BlockState hitState = level.getBlockState(pos);
        if (hitState.getBlock() != monitor) return null;
        if (bhr.getDirection() != MonitorBlock.screenNormal(hitState)) return null;

        Direction rightDir = MonitorBlock.screenRight(hitState);
        Direction upDir = MonitorBlock.screenUp(hitState);

        // Each count walks only the row or column through the hit block, so a gap or a differently
        // oriented monitor ends the grid on that side.
        int left = countSame(level, pos, rightDir.getOpposite(), hitState);
        int right = countSame(level, pos, rightDir, hitState);
        int below = countSame(level, pos, upDir.getOpposite(), hitState);
        int above = countSame(level, pos, upDir, hitState);

        // For example, one monitor to the left, two to the right, none below and one above give a
        // 4 x 2 grid with the hit block at column 1, row 0.
        int gridW = left + right + 1;
        int gridH = below + above + 1;
        int gridX = left;
        int gridY = below;

        // Match the texture's aspect; the overflowing axis is centred.
        int texW = OsuBoot.getSharedWidth();
        int texH = OsuBoot.getSharedHeight();
        double texAspect = texW / (double) texH;
        double gridAspect = gridW / (double) gridH;
        double visX, visY, visW, visH;
        // A 4 x 2 grid has aspect 2.0 against 1280 / 720 ≈ 1.78, so the height fills: visH = 2,
        // visW ≈ 3.56, and visX ≈ 0.22 blocks of margin on each side.
        if (gridAspect > texAspect) {
            visH = gridH; visW = visH * texAspect;
            visX = (gridW - visW) / 2.0; visY = 0;
        } else {
            visW = gridW; visH = visW / texAspect;
            visX = 0; visY = (gridH - visH) / 2.0;
        }

        // The hit position is made relative to the block's minimum corner, so each of dx, dy and
        // dz lies in [0, 1].
        Vec3 hitPos = bhr.getLocation();
        double dx = hitPos.x - pos.getX();
        double dy = hitPos.y - pos.getY();
        double dz = hitPos.z - pos.getZ();
        var rN = rightDir.getNormal();
        var uN = upDir.getNormal();
        // When the right or up axis points toward negative coordinates, local distance is measured
        // from the block's far side; for rightDir west, localU = (dx - 1) * -1 = 1 - dx, which is
        // 0 at the east edge.
        double oX = (rN.getX() >= 0 && uN.getX() >= 0) ? 0.0 : 1.0;
        double oY = (rN.getY() >= 0 && uN.getY() >= 0) ? 0.0 : 1.0;
        double oZ = (rN.getZ() >= 0 && uN.getZ() >= 0) ? 0.0 : 1.0;
        double localU = (dx - oX) * rN.getX() + (dy - oY) * rN.getY() + (dz - oZ) * rN.getZ();
        double localV = (dx - oX) * uN.getX() + (dy - oY) * uN.getY() + (dz - oZ) * uN.getZ();

        // Adding the block's grid column and row turns block-local 0..1 values into positions
        // across the whole grid in block units.
        double globalU = gridX + localU;
        double globalV = gridY + localV;

        // Hits in the letterbox margins map to no texture point, so the pen does not move the
        // cursor there.
        if (globalU < visX || globalU > visX + visW) return null;
        if (globalV < visY || globalV > visY + visH) return null;

        float texX = (float)(((globalU - visX) / visW) * texW);
        // The texture's rows run top-down while the up axis grows upward, so V is flipped; the top
        // edge of the visible area maps to texY 0.
        float texY = (float)((1 - (globalV - visY) / visH) * texH);
        return new float[]{texX, texY};
    }
    /**
     * Counts consecutive monitors from the neighbour of origin in one direction; it returns 0 when
     * that neighbour is not a monitor or faces another way.
     */
    private static int countSame(Level level, BlockPos origin, Direction dir, BlockState origState) {
        int n = 0;
        BlockPos p = origin.relative(dir);
        while (true) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() != ZalneRexBlocks.MONITOR.get()) break;
            if (!MonitorBlock.sameOrientation(s, origState)) break;
            n++;
            p = p.relative(dir);
        }
        return n;
    }

    /** Virtual osu! cursor, accumulated in the EMBED_W x EMBED_H space,
     *  then sent to CLR. */
    private static float vCursorX = 1280f / 2f;
    /**
     * The virtual cursor is never reset when osu! releases the mouse, so the next takeover resumes
     * from where it stopped.
     */
    private static float vCursorY = 720f / 2f;
    /** Whether osu! had mouse control on the previous cursor-pos event. */
    private static boolean wasOsuMouseActive = false;
    /** Real cursor position saved when osu! takes the mouse; restored
     *  when it gives the mouse back. */
    private static double anchorX = 0, anchorY = 0;

    /**
     * Called every tick until it succeeds, because the window and its handle may not exist at the
     * first ticks.
     */
    private static void installCharCallbackIfNeeded() {
        if (charCallbackInstalled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return;
        long handle = mc.getWindow().getWindow();
        if (handle == 0) return;
        // The previous callback runs first on every character, so Minecraft keeps receiving text
        // even when osu! gets it too.
        GLFWCharCallback wrapper = GLFWCharCallback.create((window, codepoint) -> {
            try {
                if (prevCharCallback != null) prevCharCallback.invoke(window, codepoint);
            } catch (Throwable ignored) {}
            if (!OsuBoot.isReady()) return;
            if (mc.level == null || mc.player == null || mc.screen != null) return;
            if (!holdsKeyboard(mc.player)) return;
            if (shiftBypass()) return;
            // Text only goes to osu! while looking at a monitor's screen face.
            HitResult hit = mc.player.pick(5.0, 1.0f, false);
            if (!(hit instanceof BlockHitResult bhr)) return;
            if (bhr.getType() != HitResult.Type.BLOCK) return;
            BlockState bst = mc.level.getBlockState(bhr.getBlockPos());
            if (bst.getBlock() != ZalneRexBlocks.MONITOR.get()) return;
            if (bhr.getDirection() != MonitorBlock.screenNormal(bst)) return;
            // Character.toChars yields a surrogate pair for code points above the Basic
            // Multilingual Plane, so such characters reach osu! whole.
            try { NativeClrBridge.pushText(new String(Character.toChars(codepoint))); } catch (Throwable ignored) {}
        });
        // glfwSetCharCallback returns the callback it replaces, which the wrapper chains to.
        prevCharCallback = GLFW.glfwSetCharCallback(handle, wrapper);
        charCallbackInstalled = true;
    }

    private static void installCursorPosCallbackIfNeeded() {
        if (cursorPosCallbackInstalled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return;
        long handle = mc.getWindow().getWindow();
        if (handle == 0) return;
        GLFWCursorPosCallback wrapper = GLFWCursorPosCallback.create((window, x, y) -> {
            if (!cursorPosSeeded) {
                lastCursorPosX = x;
                lastCursorPosY = y;
                cursorPosSeeded = true;
            }
            // osu! takes the mouse only while the runtime is ready, no GUI screen is open, a mouse
            // tool is held and shift is up.
            boolean osuMouseActive = OsuBoot.isReady() && mc.player != null && mc.screen == null
                    && holdsMouse(mc.player) && !shiftBypass();
            // On the handover this event is not forwarded, and lastCursorPos is set to the anchor
            // so the next delta is measured from the restored position.
            if (wasOsuMouseActive && !osuMouseActive) {
                // Hand the mouse back: snap the real cursor to where it was taken over.
                wasOsuMouseActive = false;
                lastCursorPosX = anchorX;
                lastCursorPosY = anchorY;
                GLFW.glfwSetCursorPos(window, anchorX, anchorY);
                return;
            }
            // On takeover the anchor is the last real position before osu! took control, which is
            // where the cursor returns later.
            if (!wasOsuMouseActive && osuMouseActive) {
                anchorX = lastCursorPosX;
                anchorY = lastCursorPosY;
                wasOsuMouseActive = true;
            }
            // Deltas are computed on every event, including the ones forwarded to Minecraft, so
            // the stored position always matches the real cursor.
            double dx = x - lastCursorPosX;
            double dy = y - lastCursorPosY;
            lastCursorPosX = x;
            lastCursorPosY = y;
            if (osuMouseActive) {
                // The position is clamped to the embed resolution; for example, 1275 plus a delta
                // of 10 becomes 1280.
                vCursorX = Math.max(0f, Math.min(EMBED_W, vCursorX + (float) dx));
                vCursorY = Math.max(0f, Math.min(EMBED_H, vCursorY + (float) dy));
                // Returning here withholds the motion from the previous callback, so the camera
                // does not turn while osu! has the mouse.
                try { NativeClrBridge.pushMouseMove(vCursorX, vCursorY); } catch (Throwable ignored) {}
                return;
            }
            try {
                if (prevCursorPosCallback != null) prevCursorPosCallback.invoke(window, x, y);
            } catch (Throwable ignored) {}
        });
        prevCursorPosCallback = GLFW.glfwSetCursorPosCallback(handle, wrapper);
        cursorPosCallbackInstalled = true;
    }

    /** Keys pressed into osu! (or Minecraft) keep sending their release
     *  there, even if the routing changed while they were held. */
    private static void installKeyCallbackIfNeeded() {
        // Installed once per window like the other callbacks; the returned previous callback
        // receives everything not consumed by osu!.
        if (keyCallbackInstalled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return;
        long handle = mc.getWindow().getWindow();
        if (handle == 0) return;
        GLFWKeyCallback wrapper = GLFWKeyCallback.create((window, key, scancode, action, mods) -> {
            // GLFW reports unknown keys as -1. osu! can't take them and a negative index would
            // throw from BitSet.get, so they go to Minecraft alone, untracked.
            if (key < 0) {
                try {
                    if (prevKeyCallback != null) prevKeyCallback.invoke(window, key, scancode, action, mods);
                } catch (Throwable ignored) {}
                return;
            }
            // Shift is the bypass key, so shift presses themselves never go to osu! under the base
            // rule.
            boolean isShiftKey = key == GLFW.GLFW_KEY_LEFT_SHIFT || key == GLFW.GLFW_KEY_RIGHT_SHIFT;
            boolean osuKbActive = OsuBoot.isReady() && mc.player != null && mc.screen == null
                    && holdsKeyboard(mc.player) && !shiftBypass();
            boolean baseToOsu = osuKbActive && !isShiftKey;
            boolean baseToMc = !baseToOsu;
            // For example, a key pressed while osu! has the keyboard and released after the player
            // switches items still has its bit set, so the release goes to osu!, and since
            // baseToMc is then true it goes to Minecraft as well.
            boolean toOsu = baseToOsu || (action == GLFW.GLFW_RELEASE && osuPressedKeys.get(key));
            boolean toMc = baseToMc || (action == GLFW.GLFW_RELEASE && mcPressedKeys.get(key));
            // Only press and release reach osu!; GLFW repeat events go to Minecraft alone when it
            // is a target.
            if (toOsu && (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_RELEASE)) {
                try { NativeClrBridge.pushKey(key, action == GLFW.GLFW_PRESS); } catch (Throwable ignored) {}
                if (action == GLFW.GLFW_PRESS) osuPressedKeys.set(key);
                else osuPressedKeys.clear(key);
            }
            if (toMc) {
                try {
                    if (prevKeyCallback != null) prevKeyCallback.invoke(window, key, scancode, action, mods);
                } catch (Throwable ignored) {}
                // Repeats leave the set unchanged, so a key stays recorded from its press until
                // its release.
                if (action == GLFW.GLFW_PRESS) mcPressedKeys.set(key);
                else if (action == GLFW.GLFW_RELEASE) mcPressedKeys.clear(key);
            }
        });
        prevKeyCallback = GLFW.glfwSetKeyCallback(handle, wrapper);
        keyCallbackInstalled = true;
    }

    /** Boots osu! when a screen becomes active and stops it once no
     *  screen is active. Edge-triggered. */
    private static synchronized void evaluateRedstone() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // Edge detection between "no active screen" and "any active screen".
        boolean anyPowered = ScreenGroupManager.anyActive();
        // The first call after any screen becomes active sees a rising edge, and the first after
        // none remain sees a falling edge.
        boolean risingEdge = anyPowered && !wasRedstonePowered;
        boolean fallingEdge = !anyPowered && wasRedstonePowered;
        wasRedstonePowered = anyPowered;

        // bootPending keeps a rising edge alive while the runtime is not yet stopped, so the boot
        // is retried on later calls instead of being lost.
        if (risingEdge) bootPending = true;
        if (fallingEdge) bootPending = false;

        if (bootPending && OsuBoot.isStopped()) {
            // Both the cache and maps folders are resolved under the game directory.
            Path cacheDir = mc.gameDirectory.toPath().resolve("zalnerex-cache");
            // Paths and user identity are set on every boot, restarts included.
            OsuBoot.mapsDir = mc.gameDirectory.toPath().resolve("zalnerex-maps");
            try {
                // A failed extraction is only logged, and the boot continues without the bundled
                // maps.
                RuntimeExtractor.extractBundledMapsIfFirstRun(OsuBoot.mapsDir);
            } catch (Throwable t) {
                LOGGER.warn("bundled maps extraction failed: " + t);
            }
            OsuBoot.gameDir = mc.gameDirectory.toPath();
            // With no user session the profile is null and fixed fallbacks are used for both name
            // and id.
            UUID profile = (mc.getUser() != null)
                ? mc.getUser().getProfileId() : null;
            OsuBoot.userName = (mc.getUser() != null) ? mc.getUser().getName() : "Player";
            OsuBoot.userUuid = (profile != null
                ? profile.toString() : "00000000-0000-0000-0000-000000000000");
            LOGGER.info("booting osu! (user=" + OsuBoot.userName + ", maps=" + OsuBoot.mapsDir + ")");
            // bootPending is cleared only after startOnce is called, so each rising edge starts at
            // most one boot.
            OsuBoot.startOnce(cacheDir);
            bootPending = false;
        } else if (!anyPowered && OsuBoot.isReady()) {
            OsuBoot.stop();
        }
    }

    /** Previously-registered GLFW key callback. We forward non-osu! events to it. */
    private static GLFWKeyCallbackI prevKeyCallback = null;
    /**
     * Set once the key callback wraps the window's previous one, so the wrapper is not installed
     * twice.
     */
    private static boolean keyCallbackInstalled = false;
    /** Keys pressed into osu!, so their release also goes to osu!. */
    private static final BitSet osuPressedKeys = new BitSet();
    /** Keys pressed into Minecraft, so their release also goes to Minecraft. */
    private static final BitSet mcPressedKeys  = new BitSet();

    /** Same pattern for mouse buttons. */
    private static final boolean[] osuPressedButtons = new boolean[8];
    /**
     * Indexed only by buttons 0 to 2, because the button listener returns early for any other
     * button.
     */
    private static final boolean[] mcPressedButtons  = new boolean[8];

    /** osu! embed resolution. */
    private static final int EMBED_W = 1280;
    /**
     * Also used as the clamp bounds of the virtual cursor in the cursor-pos callback.
     */
    private static final int EMBED_H = 720;

    /**
     * NeoForge passes the mod event bus, which is used for block and renderer registration; game
     * events go to NeoForge.EVENT_BUS.
     */
    public ZalneRexNeoForge(IEventBus modBus) {
        ZalneRex.init();
        LOGGER.info("mod constructor running");
        // The shutdown hook stops the runtime when the JVM exits, ignoring any error so shutdown
        // continues.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { OsuBoot.stop(); } catch (Throwable ignored) {}
        }, "osu_touch_grass-shutdown"));
        ZalneRexBlocks.register(modBus);
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            LOGGER.info("registering MonitorBER");
            e.registerBlockEntityRenderer(ZalneRexBlocks.MONITOR_BE.get(), MonitorBER::new);
        });
        // Screen group changes schedule evaluateRedstone on the client thread through
        // Minecraft.execute instead of calling it from the caller's thread.
        ScreenGroupManager.setOnChange(() -> Minecraft.getInstance().execute(ZalneRexNeoForge::evaluateRedstone));

        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
            // Clearing screen groups when a client level unloads keeps screens from the old world
            // counted as active.
            if (e.getLevel().isClientSide()) ScreenGroupManager.clearAll();
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Only server players are handled; the spectator room and API server are told the
            // player left.
            if (e.getEntity() instanceof ServerPlayer sp) {
                SpectatorRoom.current().onDisconnect(sp.getUUID());
                if (sp.getServer() != null) {
                    ZalneRexApiServer.onPlayerLoggedOut(sp.getServer(), sp);
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Stopping a server resets the online singletons so a later server starts with fresh
            // state.
            SpectatorRoom.reset();
            PresenceTracker.reset();
            MultiplayerLobby.reset();
            BeatmapCache.reset();
            ChatStore.reset();
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // Boot and stop come first, callback installation is retried until the window exists,
            // and audio and API pumping run last.
            evaluateRedstone();
            installCharCallbackIfNeeded();
            installCursorPosCallbackIfNeeded();
            installKeyCallbackIfNeeded();
            tickAudioAttenuation();
            ZalneRexApiClient.pump();
        });

        // No block outline on monitors while osu! runs.
        NeoForge.EVENT_BUS.addListener((RenderHighlightEvent.Block hl) -> {
            // The outline is hidden for any targeted monitor block, not only its screen face.
            if (!OsuBoot.isReady()) return;
            BlockHitResult bhr = hl.getTarget();
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            if (mc.level.getBlockState(bhr.getBlockPos()).getBlock() == ZalneRexBlocks.MONITOR.get()) {
                hl.setCanceled(true);
            }
        });
        // No crosshair while looking at a monitor and osu! runs.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            if (!e.getName().equals(VanillaGuiLayers.CROSSHAIR)) return;
            if (!OsuBoot.isReady()) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) return;
            // The crosshair check uses a 5-block reach and any face of a monitor.
            HitResult hit = mc.player.pick(5.0, 1.0f, false);
            if (hit instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK
                    && mc.level.getBlockState(bhr.getBlockPos()).getBlock() == ZalneRexBlocks.MONITOR.get()) {
                e.setCanceled(true);
            }
        });
        // osu! tools are not drawn in hand.
        NeoForge.EVENT_BUS.addListener((RenderHandEvent e) -> {
            // Canceling the hand render hides every osu! tool in first person.
            if (isOsuTool(e.getItemStack())) e.setCanceled(true);
        });
        // Shift-bypass hint at the top of the screen while holding a tool.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Post e) -> {
            if (!e.getName().equals(VanillaGuiLayers.HOTBAR)) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.screen != null) return;
            if (!holdingAnyOsuTool(mc.player)) return;
            GuiGraphics graphics = e.getGuiGraphics();
            MutableComponent msg = Component.translatable("hint.osu_touch_grass.hold_shift");
            int screenWidth = mc.getWindow().getGuiScaledWidth();
            int textWidth = mc.font.width(msg);
            // The hint is centred; for example, a scaled width of 427 and a text width of 101 give
            // x = 163.
            int x = (screenWidth - textWidth) / 2;
            int y = 4;
            // The 0x80000000 fill is black with half alpha, drawn 3 pixels wider than the text on
            // each side behind it.
            graphics.fill(x - 3, y - 2, x + textWidth + 3, y + mc.font.lineHeight + 1, 0x80000000);
            graphics.drawString(mc.font, msg, x, y, -1);
        });
        // Pen: move the osu! cursor to where the player aims on the screen.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            // Runs once per frame at one stage only, so the pen cursor follows aim at frame rate
            // using the frame's partial tick.
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
            if (!OsuBoot.isReady()) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) return;
            if (mc.screen != null) return;
            // When a mouse tool is also held the mouse controls the cursor, so pen aiming is
            // skipped.
            if (holdsMouse(mc.player)) return;
            if (!holdsPen(mc.player)) return;
            float partialTick = e.getPartialTick().getGameTimeDeltaPartialTick(true);
            BlockHitResult bhr = penAimAt(mc, partialTick);
            if (bhr == null) return;
            float[] tex = monitorHitToTexture(mc.level, bhr);
            // The coordinates are in the shared texture's pixel space from monitorHitToTexture.
            if (tex != null) NativeClrBridge.pushMouseMove(tex[0], tex[1]);
        });
        // Left, right and middle buttons only; others pass through.
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseButton.Pre e) -> {
            // Buttons 3 and up map to -1 and return before any routing, leaving them entirely to
            // Minecraft.
            int btn = switch (e.getButton()) {
                case 0 -> 0;
                case 1 -> 1;
                case 2 -> 2;
                default -> -1;
            };
            if (btn < 0) return;
            Minecraft mc = Minecraft.getInstance();
            boolean pressed = e.getAction() == GLFW.GLFW_PRESS;
            boolean baseToOsu = false;
            if (OsuBoot.isReady() && mc.screen == null && mc.player != null && !shiftBypass()) {
                boolean pen = holdsPen(mc.player);
                boolean mouse = holdsMouse(mc.player);
                if (pen || mouse) {
                    // A mouse tool sends every click to osu!, while a pen sends clicks only when
                    // aiming at a screen face.
                    baseToOsu = mouse || penAimAt(mc, 1.0f) != null;
                }
            }
            boolean baseToMc = !baseToOsu;
            // A release also follows an earlier press, so it reaches whichever side saw that press
            // even if the tool or aim changed meanwhile.
            boolean toOsu = baseToOsu || (!pressed && osuPressedButtons[btn]);
            boolean toMc = baseToMc || (!pressed && mcPressedButtons[btn]);
            if (toOsu) {
                NativeClrBridge.pushMouseButton(btn, pressed);
                osuPressedButtons[btn] = pressed;
            }
            // Canceling the event keeps Minecraft from seeing the click whenever it is not a
            // target.
            if (toMc) {
                mcPressedButtons[btn] = pressed;
            } else {
                e.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent e) -> {
            if (!OsuBoot.isReady()) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen != null || mc.player == null) return;
            boolean pen = holdsPen(mc.player);
            boolean mouse = holdsMouse(mc.player);
            if (!pen && !mouse) return;
            if (shiftBypass()) return;
            // With only a pen, scrolling goes to osu! just while aiming at a screen face.
            if (pen && !mouse && penAimAt(mc, 1.0f) == null) return;
            NativeClrBridge.pushMouseScroll((float) e.getScrollDeltaX(), (float) e.getScrollDeltaY());
            // Canceling keeps Minecraft from also using the scroll, such as for hotbar selection.
            e.setCanceled(true);
        });
    }
}
