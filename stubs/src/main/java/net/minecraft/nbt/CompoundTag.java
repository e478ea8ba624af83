// Stand-in for Minecraft's CompoundTag (string entries only, which is all the mod stores); the real
// game can't be had here.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, String> strings = new LinkedHashMap<>();

    public void putString(String key, String value) { strings.put(key, value); }

    public String getString(String key) { return strings.getOrDefault(key, ""); }

    /** Stand-in helper for the data file. */
    public Map<String, String> asMap() { return strings; }
}
