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
     * This is a snapshot taken before the blocks are removed, because the block entity is gone
     * once the player answers the prompt.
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
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p) || !(e.getLevel() instanceof ServerLevel w)) return;
        if (!(e.getState().getBlock() instanceof WatchpostBlock)) return;
        // A break of either half is resolved to the main block, which holds the block entity.
        BlockPos main = WatchpostBlock.getMainPos(e.getState(), e.getPos());
        BlockState s = w.getBlockState(main);
        if (!(w.getBlockEntity(main) instanceof WatchpostBlockEntity be)) return;
        // A protected watchpost refuses foreign players. Both protection kinds cancel the break;
        // only the message differs.
        if (be.blocksForeignBreak(p)) {
            e.setCanceled(true);
            p.displayClientMessage(Component.translatable(be.hasGeneralProtection()
                    ? "message.medieval-machinery.watchpost.general_protected"
                    : "message.medieval-machinery.watchpost.foreign_break_blocked"), true);
            return;
        }
        // Watchposts with no castle, and players who may not administer them, fall through to a
        // normal break.
        if (be.getCastleId() == null) return;
        if (!be.canPlayerAdminister(p)) return;
        // The normal break is cancelled, so no regular drops happen. The blocks are removed by
        // hand below.
        e.setCanceled(true);
        // While a capture is running or a sigil is staged, the watchpost stays in place.
        if (be.isCaptureActive() || be.hasStagedCaptureSigil()) {
            p.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.break_capture_blocked"), true);
            return;
        }
        Pending q = new Pending(w.dimension(), main.immutable(), be.getCastleId(), be.getCastleName(), be.createRelocationStack(), be.peekActiveSigilForDissolve(), s);
        Pending old = PENDING.put(p.getUUID(), q);
        if (old != null) settle(p, old);
        // The blocks are removed right away. The player's later choice only decides what drops.
        removeBlocks(w, main, s);
        ForgeWatchpostNetworking.sendBreakPrompt(p, main, be.getCastleName());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Pending q = PENDING.remove(p.getUUID());
        if (q != null) settle(p, q);
    }

    private static void settle(ServerPlayer p, Pending q) {
        ServerLevel w = p.getServer() == null ? null : p.getServer().getLevel(q.world);
        if (w == null) return;
        GarrisonManager.get(w).setCenter(q.castle, null, null);
        drop(w, q.pos, q.relocation);
    }

    public static void resolve(ServerPlayer p, BlockPos pos, int action) {
        Pending q = PENDING.get(p.getUUID());
        // Answers for another position or dimension are ignored, and the pending entry is kept.
        if (q == null || !q.pos.equals(pos) || !q.world.equals(p.serverLevel().dimension())) return;
        // Action 0 moves the castle and action 1 dissolves it. Any other value is ignored without
        // consuming the entry.
        if (action != 0 && action != 1) return;
        // The entry is removed before acting, so a repeated answer does nothing.
        PENDING.remove(p.getUUID());
        ServerLevel w = p.serverLevel();
        if (action == 0) {
            GarrisonManager.get(w).setCenter(q.castle, null, null);
            drop(w, q.pos, q.relocation);
            p.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.moving", q.name), false);
        } else {
            WatchpostBlockEntity.removeCastleAssignment(w, q.castle, q.pos);
            drop(w, q.pos, new ItemStack(q.state.getBlock().asItem()));
            drop(w, q.pos, q.sigil);
            p.displayClientMessage(Component.translatable("message.medieval-machinery.watchpost.dissolved", q.name), false);
        }
    }

    private static void removeBlocks(ServerLevel w, BlockPos main, BlockState s) {
        BlockPos ext = main.relative(WatchpostBlock.getExtensionDirection(s.getValue(WatchpostBlock.FACING)));
        // The extension is removed only if it is still a watchpost block, so an unrelated block
        // there is left alone.
        if (w.getBlockState(ext).getBlock() instanceof WatchpostBlock) w.removeBlock(ext, false);
        w.removeBlock(main, false);
    }

    private static void drop(ServerLevel w, BlockPos p, ItemStack s) {
        if (s == null || s.isEmpty()) return;
        // A copy is dropped, so the stack held in the snapshot is never placed in the world.
        w.addFreshEntity(new ItemEntity(w, p.getX() + .5, p.getY() + .5, p.getZ() + .5, s.copy()));
    }
}
