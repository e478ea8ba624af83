// Stand-in for Minecraft's HolderLookup (registry access handed to saved data); the real game can't
// be had here.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
