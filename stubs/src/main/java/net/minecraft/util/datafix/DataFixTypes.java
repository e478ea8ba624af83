// Stand-in for Minecraft's DataFixTypes (the mod passes none); the real game can't be had here.
package net.minecraft.util.datafix;

public enum DataFixTypes {}
