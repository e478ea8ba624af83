// Stand-in for Minecraft's BlockPlaceContext: the clicked block is replaced when it is air, else the
// block in front of the clicked face; the real game can't be had here.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getPlayer(), context.getHand(), context.getHitResult());
        BlockHitResult hit = getHitResult();
        // Only air counts; the game also replaces blocks like tall grass.
        boolean replaceClicked = getLevel().getBlockState(hit.getBlockPos()).isAir();
        this.relativePos = replaceClicked ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
    }

    public BlockPos getClickedPos() { return relativePos; }

    public boolean canPlace() { return getLevel().getBlockState(relativePos).isAir(); }

    public Direction getHorizontalDirection() { return getPlayer().getDirection(); }
}
