// Stand-in for Minecraft's PlayerSkin (the texture part); the real game can't be had here.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {}
