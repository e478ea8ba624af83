// Stand-in for NeoForge's VanillaGuiLayers (the layer ids the mod reads); the real NeoForge can't be had here.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");

    private VanillaGuiLayers() {}
}
