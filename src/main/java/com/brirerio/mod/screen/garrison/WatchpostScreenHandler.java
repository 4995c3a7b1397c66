/*
 * Backs the watchpost screen, which has one sigil slot above the player's 36 inventory slots. It
 * is built in one of two ways. The server path wraps a live WatchpostMenuAccess, and its six
 * counters are read through a ContainerData that is re-queried on every sync. The buffer path has
 * no watchpost; it takes its name, groups, promotions and costs from the opening buffer and
 * receives the counters into a SimpleContainerData. Button clicks act only where a ServerPlayer
 * and a watchpost are both present, either recruiting a role or starting a capture. In capture
 * mode the sigil slot switches to the capture inventory and locks while a capture runs.
 */
package com.brirerio.mod.screen.garrison;

import com.brirerio.mod.block.garrison.WatchpostMenuAccess;
import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.recruitment.RecruitmentCostPolicy;
import com.brirerio.mod.platform.RegisteredContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class WatchpostScreenHandler extends AbstractContainerMenu {
    private final Player player;
    /**
     * Ids sent to clickMenuButton. Ids 0 to 11 choose a recruit role, and 100 starts a capture;
     * any other id falls through to the swordsman default.
     */
    public static final int BUTTON_SWORDSMAN = 0;
    public static final int BUTTON_AXEMAN = 1;
    public static final int BUTTON_ARCHER = 2;
    public static final int BUTTON_CROSSBOWMAN = 3;
    public static final int BUTTON_SPEARMAN = 4;
    public static final int BUTTON_CANNONEER = 5;
    public static final int BUTTON_KNIGHT = 6;
    public static final int BUTTON_QUARTERMASTER = 7;
    public static final int BUTTON_SCOUT = 8;
    public static final int BUTTON_ENGINEER = 9;
    public static final int BUTTON_MOUNTED_ARCHER = 10;
    public static final int BUTTON_MOUNTED_KNIGHT = 11;
    public static final int BUTTON_START_CAPTURE = 100;
    /**
     * Indices into properties, so they must stay below 6, the count used by both
     * SimpleContainerData(6) and the server getCount.
     */
    private static final int PROP_TOTAL = 0;
    private static final int PROP_EMPLOYED = 1;
    private static final int PROP_AVAILABLE = 2;
    private static final int PROP_SOLDIERS = 3;
    private static final int PROP_TAX_BALANCE = 4;
    private static final int PROP_TAX_VILLAGERS = 5;
    /**
     * Null on the buffer-built menu, so every server-side action and check tests for null first.
     */
    private final WatchpostMenuAccess watchpost;
    private final BlockPos pos;
    private final ContainerData properties;
    private final String castleName;
    private final List<RecruitmentGroupOption> recruitmentGroups;
    private final List<PromotionOption> promotionOptions;
    private final boolean captureMode;
    private final boolean recruitmentCostsEnabled;
    /**
     * Indexed by NpcRole ordinal, one entry per role.
     */
    private final int[] recruitmentEmeraldCosts;

    public record RecruitmentGroupOption(UUID id, String name) {
    }

    /**
     * Component order matches the read order in readOpeningData: UUID, name, currentRank, a varint
     * level, targetRank, then seven varints.
     */
    public record PromotionOption(UUID soldierId, String name, String currentRank, int level, String targetRank,
                                  int emeraldCost, int diamondCost, int knightCount, int soldierCount,
                                  int requiredLevel, int requiredKnights, int requiredSoldiers) {
    }

    /**
     * Groups the buffer fields so the buffer constructor can delegate with a single this(...) call
     * after reading.
     */
    private record OpeningData(BlockPos pos, String castleName, boolean captureMode,
                               List<RecruitmentGroupOption> groups,
                               List<PromotionOption> promotions,
                               boolean recruitmentCostsEnabled,
                               int[] recruitmentEmeraldCosts) {
    }

    public WatchpostScreenHandler(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        this(syncId, inventory, readOpeningData(buf));
    }

    private WatchpostScreenHandler(int syncId, Inventory inventory, OpeningData data) {
        this(syncId, inventory, data.pos(), null, new SimpleContainerData(6), data.castleName(),
                data.groups(), data.promotions(), data.captureMode(),
                data.recruitmentCostsEnabled(), data.recruitmentEmeraldCosts());
    }

    public WatchpostScreenHandler(int syncId, Inventory inventory, WatchpostMenuAccess watchpost) {
        this(syncId, inventory, watchpost, false);
    }

    /**
     * Starts with empty group and promotion lists, and takes the cost switch and per-role costs
     * from the current config.
     */
    public WatchpostScreenHandler(int syncId, Inventory inventory, WatchpostMenuAccess watchpost,
                                  boolean captureMode) {
        this(syncId, inventory, watchpost == null ? BlockPos.ZERO : watchpost.getWatchpostPos(), watchpost,
                createServerProperties(watchpost), watchpost == null ? "Wachposten" : watchpost.getCastleName(),
                List.of(), List.of(), captureMode, BrireRioConfig.get().recruitmentCostsEnabled,
                serverRecruitmentCosts());
    }

    /**
     * Reads must follow exactly the order the opener wrote them. Each list count is clamped to
     * 0..128, and names are capped at 48 chars, ranks at 16.
     */
    private static OpeningData readOpeningData(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        String castleName = buf.readUtf(48);
        boolean captureMode = buf.readBoolean();
        int count = Math.max(0, Math.min(128, buf.readVarInt()));
        List<RecruitmentGroupOption> groups = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            groups.add(new RecruitmentGroupOption(buf.readUUID(), buf.readUtf(48)));
        }
        int promotionCount = Math.max(0, Math.min(128, buf.readVarInt()));
        List<PromotionOption> promotions = new ArrayList<>(promotionCount);
        for (int i = 0; i < promotionCount; i++) {
            promotions.add(new PromotionOption(
                    buf.readUUID(),
                    buf.readUtf(48),
                    buf.readUtf(16),
                    buf.readVarInt(),
                    buf.readUtf(16),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt()));
        }
        boolean recruitmentCostsEnabled = buf.readBoolean();
        // One varint per NpcRole value, with negatives stored as 0.
        int[] recruitmentEmeraldCosts = new int[NpcRole.values().length];
        for (int i = 0; i < recruitmentEmeraldCosts.length; i++) {
            recruitmentEmeraldCosts[i] = Math.max(0, buf.readVarInt());
        }
        return new OpeningData(pos, castleName, captureMode, List.copyOf(groups), List.copyOf(promotions),
                recruitmentCostsEnabled, recruitmentEmeraldCosts);
    }

    private WatchpostScreenHandler(int syncId, Inventory inventory, BlockPos pos, WatchpostMenuAccess watchpost,
                                   ContainerData properties, String castleName,
                                   List<RecruitmentGroupOption> recruitmentGroups,
                                   List<PromotionOption> promotionOptions,
                                   boolean captureMode, boolean recruitmentCostsEnabled,
                                   int[] recruitmentEmeraldCosts) {
        super(RegisteredContent.watchpostScreen(), syncId);
        this.player = inventory.player;
        this.watchpost = watchpost;
        this.pos = pos;
        this.properties = properties;
        this.castleName = castleName;
        this.recruitmentGroups = recruitmentGroups == null ? List.of() : List.copyOf(recruitmentGroups);
        this.promotionOptions = promotionOptions == null ? List.of() : List.copyOf(promotionOptions);
        this.captureMode = captureMode;
        this.recruitmentCostsEnabled = recruitmentCostsEnabled;
        // Cloned so a later change to the caller's array cannot alter costs shown by this menu.
        this.recruitmentEmeraldCosts = recruitmentEmeraldCosts == null
                ? new int[NpcRole.values().length] : recruitmentEmeraldCosts.clone();
        // Registers the six values as data slots so they sync to the screen side.
        this.addDataSlots(properties);
        // Capture mode uses the capture inventory, otherwise the order inventory. Without a
        // watchpost a throwaway one-slot container stands in.
        SimpleContainer sigilInventory = watchpost != null
                ? (captureMode ? watchpost.getCaptureInventory() : watchpost.getOrderInventory())
                : new SimpleContainer(1);
        // Container slot 0, the only non-player slot; quickMoveStack depends on this index.
        this.addSlot(new Slot(sigilInventory, 0, 367, 49) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // While a capture is active the capture slot accepts nothing, and mayPickup below
                // refuses removal too.
                if (captureMode && watchpost != null && watchpost.isCaptureActive()) {
                    return false;
                }
                if (stack.getItem() instanceof OrderSigilItem && OrderSigilItem.isStamped(stack)) {
                    // Only stamped order sigils fit. The per-player sigil check runs only on the
                    // server side with a watchpost; otherwise any stamped sigil is accepted.
                    return watchpost == null || player.level().isClientSide || watchpost.canPlayerUseSigil(player, stack);
                }
                return false;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public boolean mayPickup(Player playerEntity) {
                return !captureMode || watchpost == null || !watchpost.isCaptureActive();
            }
        });

        // Player main inventory (three rows) followed by the hotbar
        for (int row = 0; row < 3; row++) {
            // Menu slots 1 to 27 map to inventory indices 9 to 35. For example, row 1, col 0 is
            // index 18, placed at x 130, y 303.
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 130 + col * 18, 285 + row * 18));
            }
        }
        // Hotbar inventory indices 0 to 8 become menu slots 28 to 36, so player slots span 1 to
        // 36.
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inventory, col, 130 + col * 18, 343));
        }
    }

    /**
     * Asks the cost policy once per role and stores each result at that role's ordinal.
     */
    private static int[] serverRecruitmentCosts() {
        int[] costs = new int[NpcRole.values().length];
        BrireRioConfig cfg = BrireRioConfig.get();
        for (NpcRole role : NpcRole.values()) {
            costs[role.ordinal()] = RecruitmentCostPolicy.emeraldCost(cfg, role);
        }
        return costs;
    }

    /**
     * Getters call through to the watchpost each time, so synced values stay current. set does
     * nothing because the watchpost owns the values.
     */
    private static ContainerData createServerProperties(WatchpostMenuAccess watchpost) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                if (watchpost == null) return 0;
                return switch (index) {
                    case PROP_TOTAL -> watchpost.getTotalVillagerCount();
                    case PROP_EMPLOYED -> watchpost.getEmployedVillagerCount();
                    case PROP_AVAILABLE -> watchpost.getAvailableVillagerCount();
                    case PROP_SOLDIERS -> watchpost.getSoldierCount();
                    case PROP_TAX_BALANCE -> watchpost.getStoredTaxEmeralds();
                    case PROP_TAX_VILLAGERS -> watchpost.getLastKnownTaxVillagerCount();
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                // Must equal the SimpleContainerData(6) size on the buffer side for slots to line
                // up.
                return 6;
            }
        };
    }

    public String getCastleName() {
        return this.castleName;
    }

    public BlockPos getWatchpostPos() {
        return this.pos;
    }

    public List<RecruitmentGroupOption> getRecruitmentGroups() {
        return this.recruitmentGroups;
    }

    public List<PromotionOption> getPromotionOptions() {
        return this.promotionOptions;
    }

    public boolean isCaptureMode() {
        return this.captureMode;
    }

    public boolean areRecruitmentCostsEnabled() {
        return this.recruitmentCostsEnabled;
    }

    /**
     * Returns 0 when costs are off, the role is null or the ordinal is out of range. A stored
     * negative also yields 0.
     */
    public int getRecruitmentEmeraldCost(NpcRole role) {
        if (!this.recruitmentCostsEnabled || role == null) return 0;
        int index = role.ordinal();
        return index < 0 || index >= this.recruitmentEmeraldCosts.length
                ? 0 : Math.max(0, this.recruitmentEmeraldCosts[index]);
    }

    /**
     * These read synced data. On the buffer-built menu they stay 0 until the first sync arrives.
     */
    public int getTotalVillagerCount() {
        return this.properties.get(PROP_TOTAL);
    }

    public int getEmployedVillagerCount() {
        return this.properties.get(PROP_EMPLOYED);
    }

    public int getAvailableVillagerCount() {
        return this.properties.get(PROP_AVAILABLE);
    }

    public int getSoldierCount() {
        return this.properties.get(PROP_SOLDIERS);
    }

    public int getTaxBalance() {
        return this.properties.get(PROP_TAX_BALANCE);
    }

    public int getTaxVillagerCount() {
        return this.properties.get(PROP_TAX_VILLAGERS);
    }

    /**
     * Fixed at 10 here, independent of the watchpost's own getMinimumVillagers used in the denial
     * message.
     */
    public int getMinimumVillagers() {
        return 10;
    }

    /**
     * Returns true whenever a server player and watchpost are present, even when recruitment
     * fails, so the click counts as handled. It returns false when neither is present or when a
     * recruit id arrives in capture mode.
     */
    public boolean clickMenuButton(Player player, int id) {
        if (player instanceof ServerPlayer serverPlayer && this.watchpost != null) {
            if (id == BUTTON_START_CAPTURE) {
                // Capture can start only when this menu was opened in capture mode; otherwise the
                // denial message is sent.
                boolean success = this.captureMode && this.watchpost.startCapture(serverPlayer);
                serverPlayer.displayClientMessage(Component.translatable(success
                        ? "message.medieval-machinery.watchpost.capture_started"
                        : "message.medieval-machinery.watchpost.capture_denied"), false);
                return true;
            }
            if (this.captureMode) return false;
            // Id 0 and any unlisted id yield SWORDSMAN. BUTTON_ENGINEER yields null, which is
            // passed to recruit as is.
            NpcRole role = switch (id) {
                case BUTTON_AXEMAN -> NpcRole.AXEMAN;
                case BUTTON_ARCHER -> NpcRole.ARCHER;
                case BUTTON_CROSSBOWMAN -> NpcRole.CROSSBOWMAN;
                case BUTTON_SPEARMAN -> NpcRole.SPEARMAN;
                case BUTTON_CANNONEER -> NpcRole.CANNONEER;
                case BUTTON_KNIGHT -> NpcRole.KNIGHT;
                case BUTTON_QUARTERMASTER -> NpcRole.QUARTERMASTER;
                case BUTTON_SCOUT -> NpcRole.SCOUT;
                case BUTTON_MOUNTED_ARCHER -> NpcRole.MOUNTED_ARCHER;
                case BUTTON_MOUNTED_KNIGHT -> NpcRole.MOUNTED_KNIGHT;
                case BUTTON_ENGINEER -> null;
                default -> NpcRole.SWORDSMAN;
            };
            boolean success = this.watchpost.recruit(serverPlayer, role);
            if (!success) {
                // A missing valid stamped sigil is reported first; any other failure is reported
                // as too few villagers.
                if (!this.watchpost.hasValidStampedSigil()) {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "message.medieval-machinery.watchpost.requires_stamped_sigil"), false);
                } else {
                    // Arguments are the minimum, the total and the available villager count, in
                    // that order.
                    serverPlayer.displayClientMessage(Component.translatable(
                            "message.medieval-machinery.watchpost.not_enough_villagers",
                            this.watchpost == null ? 0 : this.watchpost.getMinimumVillagers(),
                            this.watchpost.getTotalVillagerCount(),
                            this.watchpost.getAvailableVillagerCount()), false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shift-click moves the sigil from slot 0 into player slots 1 to 36, filling from the end.
     * From a player slot only a stamped sigil moves, and only into slot 0. Everything is blocked
     * during an active capture.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (this.captureMode && this.watchpost != null && this.watchpost.isCaptureActive()) {
            return ItemStack.EMPTY;
        }
        if (slotIndex < 0 || slotIndex >= this.slots.size()) return ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack copy = source.copy();
        if (slotIndex == 0) {
            // The upper bound 37 is exclusive, so this covers slots 1 through 36.
            if (!this.moveItemStackTo(source, 1, 37, true)) return ItemStack.EMPTY;
        } else if (!(source.getItem() instanceof OrderSigilItem) || !OrderSigilItem.isStamped(source)
                || !this.moveItemStackTo(source, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer; a partially moved one is marked
        // changed instead.
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning the pre-move copy signals that something moved; EMPTY stops the shift-click
        // loop.
        return copy;
    }

    /**
     * When a capture menu closes without an active capture, the sigil is handed back to the server
     * player.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (this.captureMode && this.watchpost != null && player instanceof ServerPlayer serverPlayer
                && !this.watchpost.isCaptureActive()) {
            this.watchpost.returnCaptureSigil(serverPlayer);
        }
    }

    /**
     * The limit of 64 is 8 blocks squared, measured from the block centre. For example, a player
     * 8.0 blocks away still passes. The screen side checks distance only, while the server also
     * requires capture or admin permission.
     */
    @Override
    public boolean stillValid(Player player) {
        if (player.level().isClientSide) {
            return player.distanceToSqr(this.pos.getX() + 0.5, this.pos.getY() + 0.5, this.pos.getZ() + 0.5) <= 64.0;
        }
        // The ServerPlayer cast relies on a non-client level holding a ServerPlayer.
        return this.watchpost != null
                && (this.captureMode ? this.watchpost.canOpenCapture((ServerPlayer) player)
                        : this.watchpost.canPlayerAdminister(player))
                && player.distanceToSqr(this.pos.getX() + 0.5, this.pos.getY() + 0.5, this.pos.getZ() + 0.5) <= 64.0;
    }
}
