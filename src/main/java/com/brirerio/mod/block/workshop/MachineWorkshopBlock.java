/*
 * Places a block with an entity that, when used on the server, opens the workshop menu for the
 * clicking player. LoaderHooks both creates the block entity and opens the menu, so the block
 * holds no state of its own and its codec needs only the properties.
 */
package com.brirerio.mod.block.workshop;

import com.brirerio.mod.platform.LoaderHooks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Crafting station for siege machines. Right-clicking opens the workshop menu on the server.
 */
public final class MachineWorkshopBlock extends BaseEntityBlock {
    public static final MapCodec<MachineWorkshopBlock> CODEC = simpleCodec(MachineWorkshopBlock::new);

    public MachineWorkshopBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends MachineWorkshopBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The instance comes from LoaderHooks rather than from a constructor here, so a change to
        // the workshop entity type belongs in that layer.
        return LoaderHooks.createMachineWorkshop(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // Menus are opened only on the server; on the client, or for a player that is not a
        // ServerPlayer, this branch does nothing.
        if (!world.isClientSide && player instanceof ServerPlayer serverPlayer) {
            LoaderHooks.openMachineWorkshop(serverPlayer, world.getBlockEntity(pos));
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server, so the click is used up on both sides even when no menu opens.
        return InteractionResult.sidedSuccess(world.isClientSide);
    }
}
