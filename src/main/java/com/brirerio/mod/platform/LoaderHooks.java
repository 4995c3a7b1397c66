/*
 * Gives shared code one static entry point for loader-specific work: each public method forwards
 * to a single Adapter installed at startup. State is one static field that is set once and never
 * replaced. Calling any forwarding method before install throws IllegalStateException rather than
 * failing with a null dereference deep inside a call.
 */
package com.brirerio.mod.platform;

import com.brirerio.mod.entity.cannon.AbstractCannonEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class LoaderHooks {
    /**
     * Null until install succeeds, and never reset after that.
     */
    private static Adapter adapter;

    private LoaderHooks() {}

    public static void install(Adapter value) {
        // A second install is rejected even if it passes the same adapter.
        if (adapter != null) {
            throw new IllegalStateException("Loader adapter already installed");
        }
        // A null value throws NullPointerException and leaves the field null, so a later install
        // with a real adapter can still succeed.
        adapter = Objects.requireNonNull(value, "value");
    }

    /**
     * Every forwarding method goes through this check, so any call made too early fails
     * immediately with a clear message.
     */
    private static Adapter require() {
        if (adapter == null) {
            throw new IllegalStateException("Loader adapter requested before initialization");
        }
        return adapter;
    }

    public static BlockEntity createWatchpost(BlockPos pos, BlockState state) {
        return require().createWatchpost(pos, state);
    }

    public static BlockEntity createMachineWorkshop(BlockPos pos, BlockState state) {
        return require().createMachineWorkshop(pos, state);
    }

    public static BlockEntity createGuillotine(BlockPos pos, BlockState state) {
        return require().createGuillotine(pos, state);
    }

    /**
     * May return null; the NeoForge adapter does so for any type other than the guillotine's.
     */
    public static <T extends BlockEntity> BlockEntityTicker<T> guillotineTicker(BlockEntityType<T> type) {
        return require().guillotineTicker(type);
    }

    public static void openWatchpost(ServerPlayer player, BlockEntity blockEntity, boolean captureMode) {
        require().openWatchpost(player, blockEntity, captureMode);
    }

    public static void openKingdomOnboarding(ServerPlayer player, boolean fromWatchpost) {
        require().openKingdomOnboarding(player, fromWatchpost);
    }

    public static void openMachineWorkshop(ServerPlayer player, BlockEntity blockEntity) {
        require().openMachineWorkshop(player, blockEntity);
    }

    public static void openGuillotineAdmin(ServerPlayer player, BlockPos pos) {
        require().openGuillotineAdmin(player, pos);
    }

    public static void openRaidSetup(ServerPlayer player, UUID kingdomId, boolean firstVictory) {
        require().openRaidSetup(player, kingdomId, firstVictory);
    }

    public static void openCannon(ServerPlayer player, AbstractCannonEntity cannon) {
        require().openCannon(player, cannon);
    }

    public static void machineControlStarted(ServerPlayer player, AbstractCannonEntity cannon) {
        require().machineControlStarted(player, cannon);
    }

    public static void machineControlStopped(ServerPlayer player, AbstractCannonEntity cannon) {
        require().machineControlStopped(player, cannon);
    }

    public static boolean isModLoaded(String modId) {
        return require().isModLoaded(modId);
    }

    /**
     * Contract each loader fulfils; LoaderHooks adds nothing beyond the installed-check, so
     * argument handling and null returns follow the implementation.
     */
    public interface Adapter {
        BlockEntity createWatchpost(BlockPos pos, BlockState state);

        BlockEntity createMachineWorkshop(BlockPos pos, BlockState state);

        BlockEntity createGuillotine(BlockPos pos, BlockState state);

        <T extends BlockEntity> BlockEntityTicker<T> guillotineTicker(BlockEntityType<T> type);

        void openWatchpost(ServerPlayer player, BlockEntity blockEntity, boolean captureMode);

        void openKingdomOnboarding(ServerPlayer player, boolean fromWatchpost);

        void openMachineWorkshop(ServerPlayer player, BlockEntity blockEntity);

        void openGuillotineAdmin(ServerPlayer player, BlockPos pos);

        void openRaidSetup(ServerPlayer player, UUID kingdomId, boolean firstVictory);

        void openCannon(ServerPlayer player, AbstractCannonEntity cannon);

        void machineControlStarted(ServerPlayer player, AbstractCannonEntity cannon);

        void machineControlStopped(ServerPlayer player, AbstractCannonEntity cannon);

        boolean isModLoaded(String modId);
    }
}
