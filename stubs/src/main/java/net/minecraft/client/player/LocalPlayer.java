// Stand-in for Minecraft's LocalPlayer; its skin texture is registered by the stand-in client. The
// real game can't be had here.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) { super(level, uuid, name); }

    public PlayerSkin getSkin() {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("skins/" + getUUID()));
    }
}
