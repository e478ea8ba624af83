// Stand-in for NeoForge's RegisterEvent, fired on the mod bus once per registry; the real NeoForge
// can't be had here.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) { this.registry = registry; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registry.key(); }

    @SuppressWarnings("unchecked")
    public <T> T register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!registryKey.equals(registry.key())) return null;
        // Returns the value here, which DeferredRegister binds; NeoForge's register returns void.
        return Registry.register((Registry<T>) registry, name, valueSupplier.get());
    }
}
