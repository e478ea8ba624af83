// Stand-in for Minecraft's Language: en_us.json of each loaded namespace, read from the class path;
// the real game can't be had here.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public static Language getInstance() { return INSTANCE; }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

    /** Stand-in helper: the loader reads each mod's {@code assets/<namespace>/lang/en_us.json}. */
    public void loadNamespace(ClassLoader loader, String namespace) throws IOException {
        try (InputStream in = loader.getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            o.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
