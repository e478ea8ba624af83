// Stand-in for Minecraft's TextureManager; the real game can't be had here.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new ConcurrentHashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) { byPath.put(path, texture); }

    /**
     * Gives null when unregistered; the real manager loads the path instead.
     */
    public AbstractTexture getTexture(ResourceLocation path) { return byPath.get(path); }
}
