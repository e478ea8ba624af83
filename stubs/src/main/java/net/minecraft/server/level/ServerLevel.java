// Stand-in for Minecraft's ServerLevel; the real game can't be had here.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage;

    public ServerLevel(Path worldFolder) {
        super(false);
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"));
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }
}
