/*
 * Defines the block for one screen tile, which has a horizontal facing and a redstone-powered
 * flag. Placement turns the screen towards the placer and reads the current signal. Afterwards,
 * neighbour updates rewrite POWERED only when the signal really changes. Each change, and each
 * real removal, is reported to ScreenGroupManager, which joins tiles into screens. Static helpers
 * give the screen's normal, up and right axes from a state. Every placed block also gets a
 * MonitorBlockEntity.
 */
package com.zalnerex.neoforge.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * One tile of a screen wall. The screen faces the player who placed it; POWERED follows the
 * redstone signal at the block and drives {@link ScreenGroupManager}.
 */
public class MonitorBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public MonitorBlock(Properties properties) {
        super(properties);
        // Starts north and unpowered; getStateForPlacement overrides both values for blocks placed
        // by a player.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of where the placer looks, so a player looking north places a
        // tile facing south. POWERED starts from the live signal, so a tile placed beside a
        // redstone block is powered at once.
        return defaultBlockState()
            .setValue(FACING, context.getHorizontalDirection().getOpposite())
            .setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos);
        // Neighbour updates come often with no change in power; returning early avoids rewriting
        // the state and re-notifying the manager.
        if (powered == state.getValue(POWERED)) return;
        // The new state is written before the manager is called, so the level already holds the
        // new POWERED value during that call.
        level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_ALL);
        ScreenGroupManager.onPoweredChanged(level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A POWERED flip keeps the block; only a real removal breaks the group.
        if (!state.is(newState.getBlock())) ScreenGroupManager.onRemoved(level, pos, state);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MonitorBlockEntity(pos, state);
    }

    /** The direction the screen faces. */
    public static Direction screenNormal(BlockState state) {
        return state.getValue(FACING);
    }

    public static Direction screenUp(BlockState state) {
        // Screens stand vertically, so up is world up whatever the facing.
        return Direction.UP;
    }

    /** Right as seen by someone looking at the screen. */
    public static Direction screenRight(BlockState state) {
        // Counter-clockwise of the facing: a tile facing south is watched by someone looking
        // north, whose right is east, and SOUTH.getCounterClockWise() is EAST.
        return state.getValue(FACING).getCounterClockWise();
    }

    public static boolean sameOrientation(BlockState a, BlockState b) {
        // Only FACING is compared; POWERED may differ between tiles that share an orientation.
        return a.getValue(FACING) == b.getValue(FACING);
    }
}
