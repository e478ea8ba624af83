// Stand-in for FML's mod loading: finds the @Mod class in each class-path entry that carries
// META-INF/neoforge.mods.toml, constructs it with the mod bus, registers that entry's
// @EventBusSubscriber classes on their bus, then fires registration, renderer registration and
// payload registration on the mod bus, as the game does.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static IEventBus modBus;
    private static final List<Object> MODS = new ArrayList<>();

    private ModLoader() {}

    /** Loads the mods once per JVM and returns their instances. */
    public static synchronized List<Object> loadMods() {
        if (modBus != null) return MODS;
        modBus = BusBuilder.builder().build();
        ClassLoader cl = ModLoader.class.getClassLoader();
        try {
            for (URL url : Collections.list(cl.getResources(MODS_TOML))) {
                for (String name : classNames(url)) {
                    Class<?> c = Class.forName(name, false, cl);
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod != null) {
                        Language.getInstance().loadNamespace(cl, mod.value());
                        // Only a public constructor taking just the mod bus is accepted, whereas
                        // FML also accepts ones taking the mod container or dist.
                        MODS.add(c.getConstructor(IEventBus.class).newInstance(modBus));
                    }
                }
                for (String name : classNames(url)) {
                    Class<?> c = Class.forName(name, false, cl);
                    EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                    // Every annotated class is registered whatever its dist, whereas FML skips
                    // subscribers meant for the other side.
                    if (sub != null) (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
                }
            }
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("mod loading failed", e);
        }
        BuiltInRegistries.REGISTRY.forEach(r -> modBus.post(new RegisterEvent(r)));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterPayloadHandlersEvent());
        return MODS;
    }

    /** The classes of the class-path entry (jar or folder) that holds the given mods.toml. */
    private static List<String> classNames(URL tomlUrl) throws IOException, URISyntaxException {
        List<String> out = new ArrayList<>();
        String s = tomlUrl.toString();
        if (s.startsWith("jar:")) {
            String jarPath = s.substring("jar:".length(), s.indexOf("!/"));
            try (JarFile jar = new JarFile(new File(new URL(jarPath).toURI()))) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("-"))
                    .forEach(n -> out.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path root = Paths.get(tomlUrl.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class") && !n.contains("-"))
                    .forEach(n -> out.add(n.substring(0, n.length() - 6).replace(File.separatorChar, '.')));
            }
        }
        return out;
    }
}
