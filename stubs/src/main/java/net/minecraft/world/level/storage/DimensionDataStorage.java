// Stand-in for Minecraft's DimensionDataStorage: one file per name under the world's data folder
// (JSON here instead of NBT), read back through the factory's loader; the real game can't be had
// here.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Files hold flat JSON and every value loads back as a string tag, unlike Minecraft's compressed
 * NBT, which keeps each tag's type.
 */
public class DimensionDataStorage {
    private static final Gson GSON = new Gson();
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        T data;
        Path file = dataFolder.resolve(name + ".dat");
        if (Files.exists(file)) {
            try {
                JsonObject o = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
                CompoundTag tag = new CompoundTag();
                o.entrySet().forEach(e -> tag.putString(e.getKey(), e.getValue().getAsString()));
                data = factory.deserializer().apply(tag, REGISTRIES);
            } catch (IOException e) {
                // A read error throws here, unlike Minecraft, which logs it and falls back to the
                // factory's constructor.
                throw new UncheckedIOException(e);
            }
        } else {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    public synchronized void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            JsonObject o = new JsonObject();
            e.getValue().save(new CompoundTag(), REGISTRIES).asMap().forEach(o::addProperty);
            try {
                Files.createDirectories(dataFolder);
                Files.writeString(dataFolder.resolve(e.getKey() + ".dat"), GSON.toJson(o), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
