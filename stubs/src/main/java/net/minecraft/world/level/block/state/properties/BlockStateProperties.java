// Stand-in for Minecraft's BlockStateProperties (the two the mod uses); the real game can't be had
// here.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    private BlockStateProperties() {}
}
