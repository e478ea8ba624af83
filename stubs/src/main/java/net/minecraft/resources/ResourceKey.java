// Stand-in for Minecraft's ResourceKey (a typed registry key); the real game can't be had here.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) { this.location = location; }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(location);
    }

    public ResourceLocation location() { return location; }

    @Override public boolean equals(Object o) { return o instanceof ResourceKey<?> k && k.location.equals(location); }
    @Override public int hashCode() { return location.hashCode(); }
    /**
     * Omits the registry name that the game's toString shows before the location.
     */
    @Override public String toString() { return "ResourceKey[" + location + "]"; }
}
