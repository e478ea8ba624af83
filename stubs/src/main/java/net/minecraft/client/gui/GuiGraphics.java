// Stand-in for Minecraft's GuiGraphics: records fills and drawn strings; the real game can't be had
// here.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    public record Text(String text, int x, int y, int color) {}

    public final List<Fill> fills = new ArrayList<>();
    public final List<Text> strings = new ArrayList<>();

    public void fill(int minX, int minY, int maxX, int maxY, int color) { fills.add(new Fill(minX, minY, maxX, maxY, color)); }

    public int drawString(Font font, Component text, int x, int y, int color) {
        strings.add(new Text(text.getString(), x, y, color));
        return x + font.width(text);
    }
}
