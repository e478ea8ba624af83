// Stand-in for Minecraft's BlockEntityType; the real game can't be had here.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import com.mojang.datafixers.types.Type;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only checks valid blocks: Builder.of drops the factory and build drops the data type, unlike
 * Minecraft, whose type keeps the factory to create block entities.
 */
public final class BlockEntityType<T extends BlockEntity> {
    private final Set<Block> validBlocks;

    private BlockEntityType(Set<Block> validBlocks) { this.validBlocks = validBlocks; }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final Set<Block> validBlocks;

        private Builder(Set<Block> validBlocks) { this.validBlocks = validBlocks; }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            return new Builder<>(Set.of(validBlocks));
        }

        public BlockEntityType<T> build(Type<?> dataType) { return new BlockEntityType<>(validBlocks); }
    }
}
