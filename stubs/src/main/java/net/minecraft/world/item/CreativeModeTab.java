// Stand-in for Minecraft's CreativeModeTab with NeoForge's builder(); the real game can't be had here.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = List.of();

    private CreativeModeTab(Builder b) {
        this.displayName = b.displayName;
        this.iconGenerator = b.iconGenerator;
        this.displayItemsGenerator = b.displayItemsGenerator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }
    /**
     * Calls the supplier on every call, where the game builds the icon once and keeps it.
     */
    public ItemStack getIconItem() { return iconGenerator.get(); }

    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        // Duplicates and stacks of more than one are kept here, where the game's builder throws on
        // either.
        displayItemsGenerator.accept(parameters, items::add);
        displayItems = items;
    }

    public List<ItemStack> getDisplayItems() { return displayItems; }

    public record ItemDisplayParameters(boolean hasPermissions) {}

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};

        public Builder title(Component title) { this.displayName = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.iconGenerator = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.displayItemsGenerator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
