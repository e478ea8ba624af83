// Stand-in for Minecraft's Screen (an open GUI); the real game can't be had here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected Screen(Component title) {}
}
