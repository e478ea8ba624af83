// Stand-in for Minecraft's Component (literal or translatable text); the real game can't be had here.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent translatable(String key) { return new MutableComponent(key, true); }

    static MutableComponent literal(String text) { return new MutableComponent(text, false); }

    static MutableComponent empty() { return literal(""); }
}
