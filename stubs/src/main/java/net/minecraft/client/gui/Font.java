// Stand-in for Minecraft's Font: 6 pixels a character, 9 a line; the real game can't be had here.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {
    public final int lineHeight = 9;

    /**
     * Real widths vary per glyph.
     */
    public int width(String text) { return text.length() * 6; }

    public int width(FormattedText text) { return width(text.getString()); }
}
