// The start: the shortest example that does the host's part. It starts the stand-in client and
// integrated server with one player in a fresh game directory, loads the mod, builds a 3x2 wall of
// monitors facing the player with a redstone block behind one, ticks until the embedded game (the
// bridge stand-in) runs, renders one frame, then takes the power away and stops.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class Start {
    private static Object lastState;

    private Start() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "target/start-game");
        if (Files.exists(gameDir)) {
            try (Stream<Path> old = Files.walk(gameDir)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Game game = Game.start(gameDir, "Dev");
        System.out.println("game directory: " + gameDir.toAbsolutePath());

        // The player stands south of the wall looking north, so placed monitors face them.
        game.player().setPos(1.5, 0, 6.5);
        game.player().setYRot(180f);
        var monitor = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("osu_touch_grass", "monitor"));
        for (int y = 1; y <= 2; y++) {
            for (int x = 0; x <= 2; x++) {
                game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(monitor));
                game.useHeldItemOn(new BlockPos(x, y, 0));
            }
        }
        BlockPos redstone = new BlockPos(0, 1, -1);
        game.mc.level.setBlockAndUpdate(redstone, Blocks.REDSTONE_BLOCK.defaultBlockState());
        System.out.println("built 3x2 monitors at x 0..2, y 1..2, z 0 facing south; redstone block behind at " + redstone);

        tickUntil(game, "RUNNING");
        Game.Frame frame = game.renderFrame();
        System.out.println("frame: " + frame.draws().size() + " monitor draws");
        for (BufferUploader.Draw d : frame.draws()) {
            float[] a = d.vertices().get(0), c = d.vertices().get(2);
            BlockPos at = BlockPos.containing((a[0] + c[0]) / 2, (a[1] + c[1]) / 2, (a[2] + c[2]) / 2);
            System.out.printf("  monitor %s: texture %s, quad y %.3f..%.3f, u %.3f..%.3f, v %.3f..%.3f%n",
                at, d.texture(), c[1], a[1], a[3], c[3], c[4], a[4]);
        }
        // The game asks the server API through the mod's payload; the reply comes back to it.
        EmbeddedGame.queueRequest("{\"id\":1,\"type\":\"chat_post\",\"data\":{\"content\":\"hello from the wall\"}}"
            .getBytes(StandardCharsets.UTF_8));
        System.out.println("game sent: chat_post");
        for (int i = 0; i < 100; i++) {
            game.tick();
            game.server.runAndWait(() -> {});
            String reply = EmbeddedGame.takeLines().stream().filter(l -> l.startsWith("deliverApiResponse ") && l.contains("\"type\":\"chat_post\"")).findFirst().orElse(null);
            if (reply != null) {
                System.out.println("game received: " + reply.substring("deliverApiResponse ".length()));
                break;
            }
            Thread.sleep(20);
        }
        // Holding the pen, aiming at the middle of the wall from 2 blocks away.
        game.player().setItemInHand(InteractionHand.MAIN_HAND,
            new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("osu_touch_grass", "osu_pen"))));
        game.player().setPos(1.5, 2.0 - game.player().getEyeHeight(), 3);
        game.tick();
        Game.Frame aimed = game.renderFrame();
        for (String line : EmbeddedGame.takeLines()) {
            if (line.startsWith("pushMouseMove") || line.startsWith("setMaster")) System.out.println("game got: " + line);
        }
        System.out.println("hud: \"" + aimed.gui().strings.get(0).text() + "\", crosshair drawn: "
            + aimed.layersDrawn().contains(VanillaGuiLayers.CROSSHAIR) + ", outline drawn: " + aimed.outlineDrawn()
            + ", pen drawn in hand: " + aimed.handsDrawn().contains(InteractionHand.MAIN_HAND));
        list(gameDir.resolve("zalnerex-maps"));
        list(gameDir.resolve("zalnerex-cache"));

        game.mc.level.removeBlock(redstone, false);
        System.out.println("redstone block removed");
        tickUntil(game, "STOPPED");
        game.stop();
        System.out.println("server stopped");
        System.exit(0);
    }

    /** Ticks the client every 50 ms, printing the mod's boot state whenever a tick changed it. */
    private static void tickUntil(Game game, String wanted) throws Exception {
        for (int i = 0; i < 600; i++) {
            game.tick();
            Object state = Class.forName("com.zalnerex.OsuBoot").getMethod("getState").invoke(null);
            if (!state.equals(lastState)) System.out.println("state: " + state);
            lastState = state;
            if (state.toString().equals(wanted) || state.toString().equals("ERROR")) return;
            Thread.sleep(50);
        }
        throw new IllegalStateException("no " + wanted + " after 30 s");
    }

    private static void list(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println(dir.getFileName() + ": " + dir.relativize(f)));
        }
    }
}
