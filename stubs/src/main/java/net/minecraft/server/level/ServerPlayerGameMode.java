// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** What a player does to blocks, items and entities, with the events the game posts on the way. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /**
     * Only records the new mode in this stub; Minecraft's version also updates the player's
     * abilities and sends the game-mode change to every player's client.
     */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        return true;
    }

    public boolean isCreative() { return gameModeForPlayer.isCreative(); }

    /**
     * Right-click on a block: RightClickBlock, then the block's useItemOn, then (when it passes to
     * the default) its useWithoutItem, then the item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) {
            var provider = state.getMenuProvider(level, pos);
            if (provider != null) {
                player.openMenu(provider);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        boolean haveItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // Unlike NeoForge, this stub never tries the item's onItemUseFirst before the block. It
        // also lets no held item bypass sneaking, so sneaking with anything in either hand skips
        // the block's handlers unless RightClickBlock forces them.
        boolean suppressBlock = player.isSecondaryUseActive() && haveItems;
        if (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && !suppressBlock)) {
            ItemInteractionResult itemResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult blockResult = state.useWithoutItem(level, player, hit);
                if (blockResult.consumesAction()) return blockResult;
            }
        }
        if (event.getUseItem().isTrue() || (!stack.isEmpty() && event.getUseItem().isDefault())) {
            if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
            UseOnContext context = new UseOnContext(player, hand, hit);
            if (isCreative()) {
                int count = stack.getCount();
                InteractionResult result = stack.useOn(context);
                stack.setCount(count);
                return result;
            }
            return stack.useOn(context);
        }
        return InteractionResult.PASS;
    }

    /** Right-click with an item in the air: RightClickItem, then the item's use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack result = holder.getObject();
        if (result == stack && result.getCount() == count && !player.isUsingItem()) return holder.getResult();
        if (holder.getResult() == InteractionResult.FAIL && !player.isUsingItem()) return holder.getResult();
        if (stack != result) player.setItemInHand(hand, result);
        if (isCreative() && result != ItemStack.EMPTY) result.setCount(count);
        if (result.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return holder.getResult();
    }

    /**
     * Breaks a block as the player: BreakEvent (cancellable), playerWillDestroy, removal, then drops
     * through playerDestroy when the player can harvest it (not in creative).
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        // Spectators and adventure players may not break blocks.
        if (gameModeForPlayer.isBlockPlacingRestricted()) return false;
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (event.isCanceled()) return false;
        ItemStack tool = player.getMainHandItem();
        if (!tool.getItem().canAttackBlock(state, level, pos, player)) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
        // This always leaves air. In Minecraft the block's fluid is put back, so a waterlogged
        // block leaves water behind.
        boolean removed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
        if (removed) block.destroy(level, pos, destroyed);
        if (isCreative()) return true;
        ItemStack toolCopy = tool.copy();
        boolean canHarvest = !destroyed.requiresCorrectToolForDrops() || player.hasCorrectToolForDrops(destroyed);
        tool.mineBlock(level, destroyed, pos, player);
        if (removed && canHarvest) block.playerDestroy(level, player, pos, destroyed, blockEntity, toolCopy);
        return true;
    }
}
