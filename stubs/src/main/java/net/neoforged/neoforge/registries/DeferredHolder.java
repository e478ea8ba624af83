// Stand-in for NeoForge's DeferredHolder: bound to its value when registration fires; the real
// NeoForge can't be had here.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Gets its value only when DeferredRegister binds it, whereas NeoForge's holder looks its id up in
 * the registry itself.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    @Override public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + registryKey.location() + " / " + id);
        return value;
    }

    public ResourceLocation getId() { return id; }

    void bind(T value) { this.value = value; }
}
