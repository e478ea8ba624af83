// Stand-in for Minecraft's BuiltInRegistries; the real game can't be had here.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * REGISTRY is a plain list here; in the game it is itself a registry of registries.
 */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);

    /** In the order the game fills them. */
    public static final List<Registry<?>> REGISTRY = List.of(BLOCK, ITEM, BLOCK_ENTITY_TYPE, CREATIVE_MODE_TAB);

    private BuiltInRegistries() {}
}
