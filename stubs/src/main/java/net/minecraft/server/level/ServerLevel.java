// Stand-in for Minecraft's ServerLevel; the real game can't be had here.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, Path worldFolder) {
        super(false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"));
    }

    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }
}
