/*
 * Turns an administering player's break of a castle-linked watchpost into a two-step choice.
 * onBreak cancels the normal break and stores a Pending snapshot per player in PENDING. It then
 * removes the blocks itself and sends the client a prompt. resolve applies the answer, 0 to move
 * or 1 to dissolve, once it names the stored position and the player's current dimension. settle
 * performs the move outcome. It also runs when the player logs out, or breaks another watchpost
 * with a prompt still open, so a waiting relocation item is still dropped.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.block.garrison.WatchpostBlock;
import com.brirerio.mod.block.garrison.WatchpostBlockEntity;
import com.brirerio.mod.network.ForgeWatchpostNetworking;
import com.brirerio.mod.npc.organization.GarrisonManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = BrireRioForge.MOD_ID)
public final class ForgeWatchpostBreakEvents {
    /**
     * Everything needed later is captured here, because the block and its block entity are removed
     * before the player answers.
     */
    private record Pending(ResourceKey<Level> world, BlockPos pos, UUID castle, String name, ItemStack relocation, ItemStack sigil, BlockState state) {
    }

    /**
     * Holds one pending break per player. A second break before answering settles the first as a move.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private ForgeWatchpostBreakEvents() {
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Runs only on the server side, with a server player.
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getState().getBlock() instanceof WatchpostBlock)) return;
        // The break may hit the extension block. The main position holds the block entity and is
        // the one stored and removed.
        BlockPos main = WatchpostBlock.getMainPos(event.getState(), event.getPos());
        BlockState state = level.getBlockState(main);
        if (!(level.getBlockEntity(main) instanceof WatchpostBlockEntity watchpost)) return;
        // A protected watchpost refuses foreign players. Both protection kinds cancel the break;
        // only the message differs.
        if (watchpost.blocksForeignBreak(player)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable(watchpost.hasGeneralProtection()
                    ? "message.medieval-machinery.watchpost.general_protected"
                    : "message.medieval-machinery.watchpost.foreign_break_blocked"), true);
            return;
        }
        // A watchpost with no castle is not cancelled, so it breaks normally.
        if (watchpost.getCastleId() == null) return;
        // Players who are not blocked but cannot administer it also fall through to a normal
        // break.
        if (!watchpost.canPlayerAdminister(player)) return;
        event.setCanceled(true);
        // While a capture is running or a sigil is staged, the break stays cancelled and nothing
        // is removed.
        if (watchpost.isCaptureActive() || watchpost.hasStagedCaptureSigil()) {
            player.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.break_capture_blocked"), true);
            return;
        }
        Pending pending = new Pending(level.dimension(), main.immutable(), watchpost.getCastleId(), watchpost.getCastleName(), watchpost.createRelocationStack(), watchpost.peekActiveSigilForDissolve(), state);
        // put replaces any earlier entry for this player, and that entry is settled as a move
        // before the new prompt is sent.
        Pending old = PENDING.put(player.getUUID(), pending);
        if (old != null) settle(player, old);
        // The blocks are removed with removeBlock rather than broken, so items appear only through
        // drop.
        removeBlocks(level, main, state);
        ForgeWatchpostNetworking.sendBreakPrompt(player, main, watchpost.getCastleName());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Pending pending = PENDING.remove(player.getUUID());
        if (pending != null) settle(player, pending);
    }

    private static void settle(ServerPlayer player, Pending pending) {
        // The level comes from the stored dimension, because the player may have changed worlds.
        // If the server or level is missing, nothing is dropped.
        ServerLevel level = player.getServer() == null ? null : player.getServer().getLevel(pending.world);
        if (level == null) return;
        GarrisonManager.get(level).setCenter(pending.castle, null, null);
        drop(level, pending.pos, pending.relocation);
    }

    public static void resolve(ServerPlayer player, BlockPos pos, int action) {
        Pending pending = PENDING.get(player.getUUID());
        // Answers that do not match the stored position or dimension are ignored, and the entry
        // stays open for a matching answer.
        if (pending == null || !pending.pos.equals(pos) || !pending.world.equals(player.serverLevel().dimension())) return;
        // Unknown actions likewise leave the entry in place. It is removed only after validation
        // passes.
        if (action != 0 && action != 1) return;
        PENDING.remove(player.getUUID());
        ServerLevel level = player.serverLevel();
        if (action == 0) {
            settle(player, pending);
            player.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.moving", pending.name), false);
        } else {
            // Dissolving removes the castle assignment and drops the block item and the sigil,
            // instead of the relocation stack.
            WatchpostBlockEntity.removeCastleAssignment(level, pending.castle, pending.pos);
            drop(level, pending.pos, new ItemStack(pending.state.getBlock().asItem()));
            drop(level, pending.pos, pending.sigil);
            player.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.dissolved", pending.name), false);
        }
    }

    private static void removeBlocks(ServerLevel level, BlockPos main, BlockState state) {
        // The extension sits beside the main block in the direction derived from FACING. It is
        // removed only if it is still a watchpost, so an unrelated block there is left alone.
        BlockPos ext = main.relative(WatchpostBlock.getExtensionDirection(state.getValue(WatchpostBlock.FACING)));
        if (level.getBlockState(ext).getBlock() instanceof WatchpostBlock) level.removeBlock(ext, false);
        level.removeBlock(main, false);
    }

    private static void drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        // Null or empty stacks drop nothing. The entity gets a copy at the block centre, so the
        // stored stack is not shared with the world.
        if (stack == null || stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, stack.copy()));
    }
}
