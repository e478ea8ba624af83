/*
 * Declares the mod's deferred registrations under the osu_touch_grass namespace: the monitor
 * block, its block item, six plain items, the monitor block entity type and one creative tab that
 * lists them. Each entry is a supplier the registry runs later, so the static fields can be
 * referenced early, but get() works only after registration. register attaches all four registers
 * to the mod event bus and has to be called before the registry events fire.
 */
package com.zalnerex.neoforge.blocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ZalneRexBlocks {

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("osu_touch_grass");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("osu_touch_grass");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "osu_touch_grass");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "osu_touch_grass");

    /**
     * noOcclusion stops neighbouring block faces from being culled against the monitor.
     */
    public static final DeferredBlock<MonitorBlock> MONITOR = BLOCKS.register(
        "monitor",
        () -> new MonitorBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL)
            .strength(1.5f)
            .noOcclusion())
    );

    public static final DeferredItem<BlockItem> MONITOR_ITEM = ITEMS.register(
        "monitor",
        () -> new BlockItem(MONITOR.get(), new Item.Properties())
    );

    /**
     * Tool items stack to one, while pp stacks to 99.
     */
    public static final DeferredItem<Item> OSU_PEN = ITEMS.register(
        "osu_pen",
        () -> new Item(new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> OSU_KEYBOARD = ITEMS.register(
        "osu_keyboard",
        () -> new Item(new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> OSU_MOUSE = ITEMS.register(
        "osu_mouse",
        () -> new Item(new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> PP = ITEMS.register(
        "pp",
        () -> new Item(new Item.Properties().stacksTo(99))
    );

    public static final DeferredItem<Item> OSU_KEYBOARD_PEN = ITEMS.register(
        "osu_keyboard_pen",
        () -> new Item(new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> OSU_KEYBOARD_MOUSE = ITEMS.register(
        "osu_keyboard_mouse",
        () -> new Item(new Item.Properties().stacksTo(1))
    );

    /**
     * build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<MonitorBlockEntity>> MONITOR_BE =
        BLOCK_ENTITIES.register("monitor",
            () -> BlockEntityType.Builder.of(MonitorBlockEntity::new, MONITOR.get()).build(null));

    /**
     * The icon and contents suppliers resolve the deferred items lazily, after registration.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB =
        CREATIVE_TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.osu_touch_grass.main"))
            .icon(() -> new ItemStack(MONITOR_ITEM.get()))
            .displayItems((params, output) -> {
                // Items appear in the tab in this order.
                output.accept(MONITOR_ITEM.get());
                output.accept(OSU_PEN.get());
                output.accept(OSU_MOUSE.get());
                output.accept(OSU_KEYBOARD.get());
                output.accept(OSU_KEYBOARD_PEN.get());
                output.accept(OSU_KEYBOARD_MOUSE.get());
                output.accept(PP.get());
            })
            .build());

    public static void register(IEventBus modBus) {
        // A register that is not attached to the bus never registers its entries, and get() on
        // them then fails.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        CREATIVE_TABS.register(modBus);
    }

    private ZalneRexBlocks() {}
}
