/*
 * Loads the mods once and checks the registries under the osu_touch_grass namespace. It covers the
 * monitor block, its item, block entity type and renderer, and the six tool items. It also checks
 * that the creative tab lists the monitor first and then the tools in registration order, and that
 * the API payload is registered both ways.
 */
package com.zalnerex.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.zalnerex.neoforge.blocks.MonitorBER;
import com.zalnerex.neoforge.blocks.MonitorBlock;
import com.zalnerex.neoforge.online.ZalneRexApiPayload;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import standin.ModLoader;

/** What the loader leaves in the registries after constructing the mod. */
class ModLoadTest {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("osu_touch_grass", path);
    }

    @Test
    void loadingRegistersContentRendererAndPayload() {
        // Everything below reads registries that only this call fills.
        ModLoader.loadMods();

        Block monitor = BuiltInRegistries.BLOCK.get(id("monitor"));
        assertInstanceOf(MonitorBlock.class, monitor);
        Item monitorItem = BuiltInRegistries.ITEM.get(id("monitor"));
        // The item must wrap the same block instance that is registered as the block.
        assertSame(monitor, ((BlockItem) monitorItem).getBlock());
        List<Item> tools = List.of("osu_pen", "osu_mouse", "osu_keyboard", "osu_keyboard_pen", "osu_keyboard_mouse", "pp")
            .stream().map(n -> BuiltInRegistries.ITEM.get(id(n))).toList();
        tools.forEach(org.junit.jupiter.api.Assertions::assertNotNull);

        BlockEntityType<?> beType = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("monitor"));
        // The block entity type must accept the monitor's state; otherwise no MonitorBlockEntity
        // would be created for it.
        assertTrue(beType.isValid(monitor.defaultBlockState()));
        assertInstanceOf(MonitorBER.class,
            BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context()).get(beType));

        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("main"));
        assertSame(monitorItem, tab.getIconItem().getItem());
        assertEquals("osu_touch_grass", tab.getDisplayName().getString());
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        List<Item> listed = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        // Order matters: the monitor first, then the tools in the order of the list above.
        assertEquals(List.of(monitorItem, tools.get(0), tools.get(1), tools.get(2), tools.get(3), tools.get(4), tools.get(5)), listed);

        NetworkRegistry.Registration api = NetworkRegistry.PAYLOADS.get(ZalneRexApiPayload.ID);
        // The payload must work in both directions, because requests go to the server and
        // responses come back.
        assertTrue(api.toServer() && api.toClient());
    }
}
