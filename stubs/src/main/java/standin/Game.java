// Stand-in host: the client and the integrated server with one local player, joined the way the game
// joins them, with the mods loaded by the stand-in loader. Tests and the start drive it.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class Game {
    public final Path gameDir;
    public final MinecraftServer server;
    public final ServerPlayer serverPlayer;
    public final Minecraft mc;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;

    /** What one frame drew: the recorded draws, the GUI, the block outline, the items in hand, the GUI layers. */
    public record Frame(List<BufferUploader.Draw> draws, GuiGraphics gui, boolean outlineDrawn,
                        List<InteractionHand> handsDrawn, List<ResourceLocation> layersDrawn) {}

    private Game(Path gameDir, String playerName) throws IOException {
        this.gameDir = gameDir;
        Files.createDirectories(gameDir);
        ModLoader.loadMods();
        server = new MinecraftServer(gameDir.resolve("saves/world"));
        serverPlayer = server.join(playerName);
        mc = new Minecraft(gameDir.toFile(), new User(playerName, serverPlayer.getUUID()));
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, serverPlayer.getUUID(), playerName);
        mc.setConnection(new ClientPacketListener(serverPlayer.connection));
        mc.getTextureManager().register(mc.player.getSkin().texture(), new DynamicTexture(readSkin(gameDir.resolve("skin.png"))));
    }

    /** Starts the client and the integrated server in the given game directory. */
    public static Game start(Path gameDir, String playerName) throws IOException {
        return new Game(gameDir, playerName);
    }

    /** The skin PNG in the game directory when there is one, else a blank 64x64 one. */
    private static NativeImage readSkin(Path file) throws IOException {
        if (!Files.exists(file)) return new NativeImage(64, 64, false);
        try (InputStream in = Files.newInputStream(file)) {
            return NativeImage.read(in);
        }
    }

    public LocalPlayer player() { return mc.player; }

    public void tick() { mc.tick(); }

    /**
     * One frame as the game renders it: every loaded block entity through its renderer with a pose
     * translated to its position, the level stage event, the outline of the looked-at block, each
     * hand's item, then the crosshair and hotbar layers.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Frame renderFrame() {
        if (renderers == null) renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
        BufferUploader.takeDraws();
        for (BlockEntity be : mc.level.blockEntityList()) {
            BlockEntityRenderer r = renderers.get(be.getType());
            if (r == null) continue;
            PoseStack pose = new PoseStack();
            // Absolute position here; the game subtracts the camera position.
            pose.translate(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());
            // No buffer source, full light and partial tick 1, unlike the game's buffers, block
            // light and partial tick.
            r.render(be, 1f, pose, null, 0xF000F0, 0);
        }
        // Only AFTER_PARTICLES fires here; the game fires every stage each frame.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, runsNormally -> 1f));
        boolean outline = false;
        if (mc.player.pick(5.0, 1f, false) instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
            outline = !NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(bhr)).isCanceled();
        }
        List<InteractionHand> hands = new ArrayList<>();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = mc.player.getItemInHand(hand);
            if (!stack.isEmpty() && !NeoForge.EVENT_BUS.post(new RenderHandEvent(stack)).isCanceled()) hands.add(hand);
        }
        GuiGraphics gui = new GuiGraphics();
        List<ResourceLocation> layers = new ArrayList<>();
        // Only these two layers here; the game renders every registered layer.
        for (ResourceLocation layer : List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR)) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(gui, layer)).isCanceled()) continue;
            layers.add(layer);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(gui, layer));
        }
        return new Frame(BufferUploader.takeDraws(), gui, outline, hands, layers);
    }

    /** A right click with the main-hand item on the given (air) position. */
    public InteractionResult useHeldItemOn(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false);
        // Client-side use only; the game also sends the click to the server to use there.
        return mc.player.getMainHandItem().useOn(new UseOnContext(mc.player, InteractionHand.MAIN_HAND, hit));
    }

    /** Leaving the world: the client level unloads and the connection closes. */
    public void leaveWorld() {
        mc.level.unloadBlockEntities();
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(mc.level));
        mc.setConnection(null);
    }

    public void stop() {
        leaveWorld();
        server.stopServer();
    }
}
