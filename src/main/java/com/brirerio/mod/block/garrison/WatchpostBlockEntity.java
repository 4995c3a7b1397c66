/*
 * Keeps the server-side state of a watchpost block and ties the block to a castle record in
 * GarrisonManager, tracking its owner, its kingdom and the order style taken from a stamped sigil
 * in a one-slot order container. ensureAssigned creates or reconnects the castle for a player, and
 * recruit then turns nearby villagers into soldiers registered with the garrison, the soldier
 * registry and command groups. A second one-slot container stages a foreign kingdom's sigil for a
 * timed capture: canOpenCapture and startCapture begin it, canContinueCapture is checked again
 * while it runs, and completeActiveCapture strips the old garrison and hands the castle to the
 * attacker. Relocation, group assignment, renaming and teardown keep the castle record, the loaded
 * soldier entities and the ORDER property of the block and its extension in step. The opening-data
 * writers emit fields in a fixed order, so a reader has to consume them in the same sequence.
 */
package com.brirerio.mod.block.garrison;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.item.CustomItemData;
import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.CastleAccessPolicy;
import com.brirerio.mod.npc.organization.CastleCaptureStateManager;
import com.brirerio.mod.npc.organization.CastleDiplomacyPolicy;
import com.brirerio.mod.npc.organization.CastleTaxService;
import com.brirerio.mod.npc.organization.CommandGroupData;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.CommandGroupType;
import com.brirerio.mod.npc.organization.DragonKnightRaidSchedule;
import com.brirerio.mod.npc.organization.GarrisonData;
import com.brirerio.mod.npc.organization.GarrisonManager;
import com.brirerio.mod.npc.organization.GarrisonRallyPolicy;
import com.brirerio.mod.npc.organization.GeneralCooldownManager;
import com.brirerio.mod.npc.organization.GroupCastleAssignmentService;
import com.brirerio.mod.npc.organization.GroupCastleTransferService;
import com.brirerio.mod.npc.organization.KingdomData;
import com.brirerio.mod.npc.organization.KingdomManager;
import com.brirerio.mod.npc.organization.KingdomPermission;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.npc.organization.PromotionRules;
import com.brirerio.mod.npc.organization.SoldierRegistryData;
import com.brirerio.mod.npc.organization.SoldierRegistryManager;
import com.brirerio.mod.npc.organization.SystemKingdoms;
import com.brirerio.mod.npc.recruitment.RecruitmentCostPolicy;
import com.brirerio.mod.npc.recruitment.WatchpostRecruitmentRules;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModBlockEntities;
import com.brirerio.mod.registry.ModBlocks;
import com.brirerio.mod.screen.garrison.WatchpostScreenHandler;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Implements the watchpost contract used by the block and its screen, and as a MenuProvider opens
 * WatchpostScreenHandler in normal or capture mode.
 */
public final class WatchpostBlockEntity extends BlockEntity implements WatchpostBlockAccess, MenuProvider {
    /**
     * Half-width in blocks of the villager search box: the block's unit box grows by this on every
     * side, so the search spans 101 blocks per axis as a cube, not a sphere.
     */
    public static final int RECRUIT_RADIUS = 50;
    /**
     * Exposed through getMinimumVillagers; the recruitment checks in this class ask
     * WatchpostRecruitmentRules and do not read this constant.
     */
    public static final int MIN_VILLAGERS = 10;

    /**
     * Owning player; set by ensureAssigned, a generated-castle binding, a capture or a relocation,
     * and cleared by a rollback.
     */
    @Nullable private UUID ownerId;
    /**
     * Kingdom the castle serves. It is mostly derived from the stamped sigil in the order slot by
     * updateOrderFromSigil, so it becomes null whenever that slot holds no stamped sigil of a
     * kingdom the server knows.
     */
    @Nullable private UUID kingdomId;
    /**
     * Key of this watchpost's castle in GarrisonManager; most castle operations return early, or
     * fall back to owner checks, while it is null.
     */
    @Nullable private UUID castleId;
    /**
     * Comes from saved data or from rollbackGeneratedCastle and marks a generated castle block
     * that is waiting for initializeGeneratedCastle; it is only read through
     * isWorldgenCastlePending.
     */
    private boolean worldgenCastlePending;

    @Override
    public boolean isWorldgenCastlePending() {
        // Counts as pending only while no castle and no owner are bound, so a flag left over after
        // binding has no effect. While pending, ensureAssigned does nothing and blocksForeignBreak
        // blocks every player.
        return worldgenCastlePending && castleId == null && ownerId == null;
    }
    /**
     * Order style given to recruits and mirrored into the block's ORDER property; NONE when no
     * valid sigil is present.
     */
    private OrderStyle orderStyle = OrderStyle.NONE;
    /**
     * Every change to this slot goes through setChanged here, which derives kingdom and order
     * style again. Writing the slot, including during load, relocation or capture, therefore
     * replaces kingdomId and orderStyle.
     */
    private final SimpleContainer orderInventory = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            updateOrderFromSigil();
        }
    };
    /**
     * Staging slot for an attacker's sigil; it changes neither kingdom nor order until
     * completeActiveCapture moves a copy into the order slot.
     */
    private final SimpleContainer captureInventory = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Qualified so it reaches the block entity's setChanged; a bare call here would
            // resolve to this container's own method and recurse.
            WatchpostBlockEntity.this.setChanged();
        }
    };

    public WatchpostBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WATCHPOST, pos, state);
    }

    @Override
    public BlockPos getWatchpostPos() { return worldPosition; }

    @Override
    public void ensureAssigned(ServerPlayer player) {
        // A pending generated castle can only be bound by initializeGeneratedCastle, so a player
        // interaction must not claim it.
        if (isWorldgenCastlePending()) {
            return;
        }
        // Garrison and kingdom managers exist only on the server; on a client level nothing is
        // assigned.
        if (!(level instanceof ServerLevel serverWorld)) {
            return;
        }

        // First interaction: the player becomes owner and a new garrison with no kingdom is
        // created at this position, named with a fixed prefix followed by the player's profile
        // name.
        if (ownerId == null) {
            ownerId = player.getUUID();
            GarrisonData garrison = GarrisonManager.get(serverWorld).create(player.getUUID(), null, "Wachposten " + player.getGameProfile().getName(), worldPosition);
            castleId = garrison.getCastleId();
            kingdomId = null;
            setChanged();
        }

        // Runs on every call, including right after creation: the castle centre is registered
        // again with the current dimension id and the tax service is notified.
        if (castleId != null) {
            GarrisonManager garrisons = GarrisonManager.get(serverWorld);
            GarrisonData garrison = garrisons.get(castleId);
            // If the stored kingdom no longer exists, kingdom and order style fall back to the
            // values in the garrison record and the block state is synced again.
            if (garrison != null
                    && kingdomId != null
                    && KingdomManager.get(serverWorld).get(kingdomId) == null) {
                kingdomId = garrison.getKingdomId();
                orderStyle = garrison.getOrderStyle();
                syncOrderBlockState();
                setChanged();
            }
            garrisons.setCenter(castleId, worldPosition, serverWorld.dimension().location().toString());
            CastleTaxService.onWatchpostRegistered(serverWorld, castleId);
        }
    }

    public boolean isOwner(Player player) {
        // False whenever no owner is set.
        return ownerId != null && ownerId.equals(player.getUUID());
    }

    @Override
    public boolean canPlayerAdminister(Player player) {
        // Without a server level or a server player the castle policy cannot be consulted, so only
        // the owner may administer; the same fallback applies when there is no castle id or no
        // garrison record.
        if (!(level instanceof ServerLevel serverWorld) || !(player instanceof ServerPlayer serverPlayer)) {
            return isOwner(player);
        }
        if (castleId == null) {
            return isOwner(player);
        }
        GarrisonData garrison = GarrisonManager.get(serverWorld).get(castleId);
        return garrison != null
                ? CastleAccessPolicy.canAdminister(serverWorld, serverPlayer, garrison)
                : isOwner(player);
    }

    @Override
    public boolean canPlayerUseSigil(Player player, ItemStack stack) {
        // The sigil must be stamped and name a kingdom, and the player must belong to that same
        // kingdom; a stamped sigil of kingdom A held by a member of kingdom B is rejected.
        if (!(level instanceof ServerLevel serverWorld) || !OrderSigilItem.isStamped(stack)) {
            return false;
        }
        UUID sealKingdom = OrderSigilItem.getKingdomId(stack);
        if (sealKingdom == null) {
            return false;
        }
        KingdomData playerKingdom = KingdomManager.get(serverWorld).findByMember(player.getUUID());
        return playerKingdom != null && playerKingdom.getId().equals(sealKingdom);
    }

    /** Binds a generated Dragon Knights castle to this watchpost when the stamped seal matches its kingdom. */
    @Override
    public boolean initializeGeneratedCastle(GarrisonData castle, ItemStack seal) {
        // Every guard must hold: this block is still unclaimed, the castle centre equals this
        // position, and both the castle and the stamped seal belong to the Dragon Knights kingdom.
        // Any miss leaves the block untouched.
        if (!(level instanceof ServerLevel serverWorld)
                || castleId != null
                || ownerId != null
                || castle == null
                || !worldPosition.equals(castle.getCenter())
                || !OrderSigilItem.isStamped(seal)
                || !SystemKingdoms.DRAGON_KNIGHTS_ID.equals(castle.getKingdomId())
                || !castle.getKingdomId().equals(OrderSigilItem.getKingdomId(seal))) {
            return false;
        }
        // Clearing the pending flag makes the next save record the block as bound.
        worldgenCastlePending = false;
        ownerId = castle.getOwnerId();
        castleId = castle.getId();
        kingdomId = castle.getKingdomId();
        // castleId is already set, so placing the seal copy fires the slot hook, which derives
        // kingdom and order and writes them into the garrison; the explicit call below runs the
        // same derivation again.
        orderInventory.setItem(0, seal.copy());
        updateOrderFromSigil();
        // Registers the centre and notifies the tax service, as ensureAssigned does for castles
        // created by players.
        GarrisonManager.get(serverWorld).setCenter(castleId, worldPosition, serverWorld.dimension().location().toString());
        CastleTaxService.onWatchpostRegistered(serverWorld, castleId);
        setChanged();
        return true;
    }

    @Override
    public void rollbackGeneratedCastle(UUID expectedId, boolean pending) {
        // Only a binding to the expected castle is undone; a rollback naming any other id is
        // ignored.
        if (!expectedId.equals(castleId)) return;
        // The cleanup runs while castleId is still set and then nulls it, so emptying the order
        // slot afterwards writes no context into the removed garrison.
        removeCastleAssignment();
        ownerId = null;
        kingdomId = null;
        orderInventory.setItem(0, ItemStack.EMPTY);
        // The argument decides whether the block waits for a generated castle again.
        worldgenCastlePending = pending;
        updateOrderFromSigil();
        setChanged();
    }

    @Override
    public boolean hasGeneralProtection() {
        if (!(level instanceof ServerLevel serverWorld) || castleId == null) return false;
        // Refreshes the registry entries of this castle's loaded soldiers within 512 blocks so
        // that the general check below sees their current state; soldiers outside that box or not
        // loaded keep their last registry data.
        for (MedievalSoldierEntity soldier : serverWorld.getEntitiesOfClass(MedievalSoldierEntity.class, new AABB(worldPosition).inflate(512.0), npc -> castleId.equals(npc.getNpcIdentity().getCastleId()))) {
            SoldierRegistryManager.get(serverWorld).update(soldier);
        }
        return SoldierRegistryManager.get(serverWorld).hasLivingGeneral(castleId);
    }

    public boolean blocksForeignBreak(Player player) {
        // Pending generated castles cannot be broken by anyone. Otherwise only a castle with a
        // kingdom blocks breaking, and then for every player outside that kingdom, including
        // players with no kingdom.
        if (isWorldgenCastlePending()) {
            return true;
        }
        if (!(level instanceof ServerLevel serverWorld) || kingdomId == null) {
            return false;
        }
        KingdomData playerKingdom = KingdomManager.get(serverWorld).findByMember(player.getUUID());
        return playerKingdom == null || !kingdomId.equals(playerKingdom.getId());
    }

    @Override
    public boolean isCaptureActive() {
        // True while the capture manager holds a record for this castle.
        return level instanceof ServerLevel serverWorld
                && castleId != null
                && CastleCaptureStateManager.get(serverWorld).get(castleId) != null;
    }

    @Override
    public SimpleContainer getCaptureInventory() { return captureInventory; }

    @Override
    public boolean canOpenCapture(ServerPlayer player) {
        // A castle and a defending kingdom are both required; a watchpost with no kingdom cannot
        // be captured.
        if (!(level instanceof ServerLevel serverWorld) || castleId == null || kingdomId == null) {
            return false;
        }
        // Players who may administer the castle cannot capture it, and a living general keeps
        // every other player out.
        if (canPlayerAdminister(player) || hasGeneralProtection()) {
            return false;
        }
        KingdomData playerKingdom = KingdomManager.get(serverWorld).findByMember(player.getUUID());
        // The player must belong to a different kingdom, and diplomacy between defender and
        // attacker must allow a conquest.
        return playerKingdom != null
                && !playerKingdom.getId().equals(kingdomId)
                && CastleDiplomacyPolicy.mayAttemptConquest(serverWorld, kingdomId, playerKingdom.getId());
    }

    @Override
    public boolean startCapture(ServerPlayer player) {
        if (!(level instanceof ServerLevel serverWorld) || !canOpenCapture(player) || castleId == null) {
            return false;
        }
        ItemStack offered = captureInventory.getItem(0);
        // The staged sigil must be stamped for the player's own kingdom; the lookups below repeat
        // parts of that check before the capture record is created.
        if (!canPlayerUseSigil(player, offered)) {
            return false;
        }
        UUID sealKingdom = OrderSigilItem.getKingdomId(offered);
        if (sealKingdom == null) {
            return false;
        }
        KingdomData playerKingdom = KingdomManager.get(serverWorld).findByMember(player.getUUID());
        if (playerKingdom == null || !sealKingdom.equals(playerKingdom.getId())) {
            return false;
        }
        // Duration in ticks at 20 per second with a one-second floor: a configured 30 gives 600
        // ticks, while 0 or a negative value gives 20.
        long duration = Math.max(1, BrireRioConfig.get().castleCaptureSeconds) * 20L;
        // Timed against the overworld game time, so the same clock serves every dimension; the
        // manager's boolean result is returned as the outcome.
        return CastleCaptureStateManager.get(serverWorld).start(
                castleId, player.getUUID(), playerKingdom.getId(), kingdomId,
                serverWorld.dimension().location().toString(), worldPosition,
                serverWorld.getServer().overworld().getGameTime(), duration);
    }

    public boolean canContinueCapture(ServerPlayer player, CastleCaptureStateManager.CaptureState capture) {
        // Checked again while a capture runs: the record must name this castle, this player and
        // the current defending kingdom, so if this watchpost's kingdom changes mid-capture the
        // check fails.
        if (!(level instanceof ServerLevel serverWorld)
                || player == null
                || capture == null
                || castleId == null
                || !castleId.equals(capture.castleId())
                || !player.getUUID().equals(capture.playerId())
                || kingdomId == null
                || !kingdomId.equals(capture.defenderKingdomId())) {
            return false;
        }
        KingdomData playerKingdom = KingdomManager.get(serverWorld).findByMember(player.getUUID());
        // The attacker must still belong to the kingdom that started the capture, no general may
        // have appeared, and diplomacy must still allow a conquest.
        if (playerKingdom == null
                || !playerKingdom.getId().equals(capture.attackerKingdomId())
                || hasGeneralProtection()
                || !CastleDiplomacyPolicy.mayAttemptConquest(serverWorld, kingdomId, playerKingdom.getId())) {
            return false;
        }
        // The sigil must still sit in the capture slot and belong to the attacking kingdom; taking
        // it out makes the capture unable to continue.
        ItemStack staged = captureInventory.getItem(0);
        if (!canPlayerUseSigil(player, staged)) {
            return false;
        }
        UUID sealKingdom = OrderSigilItem.getKingdomId(staged);
        return sealKingdom != null && sealKingdom.equals(capture.attackerKingdomId());
    }

    public boolean completeActiveCapture(ServerPlayer player) {
        if (!(level instanceof ServerLevel serverWorld) || castleId == null) {
            return false;
        }
        CastleCaptureStateManager.CaptureState capture =
                CastleCaptureStateManager.get(serverWorld).get(castleId);
        // Only the player who started the active capture can complete it.
        if (capture == null || !capture.playerId().equals(player.getUUID())) {
            return false;
        }
        if (!canContinueCapture(player, capture)) {
            return false;
        }
        ItemStack offeredSigil = captureInventory.getItem(0);
        UUID newKingdomId = OrderSigilItem.getKingdomId(offeredSigil);
        // A sigil of the current kingdom is rejected, so a castle cannot be captured into the
        // kingdom that already holds it.
        if (newKingdomId == null || newKingdomId.equals(kingdomId)
                || !CastleDiplomacyPolicy.mayAttemptConquest(serverWorld, kingdomId, newKingdomId)) {
            return false;
        }
        // The old garrison is taken apart before ownership moves: groups are detached, registry
        // entries cleared and each soldier id unregistered, iterating over a snapshot because
        // unregistering can change the garrison's list.
        UUID capturedCastleId = castleId;
        CommandGroupManager.get(serverWorld).detachCastle(capturedCastleId);
        SoldierRegistryManager registry = SoldierRegistryManager.get(serverWorld);
        registry.clearCastle(capturedCastleId);
        GarrisonData garrison = GarrisonManager.get(serverWorld).get(capturedCastleId);
        if (garrison != null) {
            for (UUID soldierId : List.copyOf(garrison.getSoldierIds())) {
                GarrisonManager.get(serverWorld).unregisterSoldier(capturedCastleId, soldierId);
            }
        }
        // Loaded former soldiers within 512 blocks lose their castle and home; they are left
        // unattached and are not given to the new owner.
        for (MedievalSoldierEntity soldier : serverWorld.getEntitiesOfClass(
                MedievalSoldierEntity.class, new AABB(worldPosition).inflate(512.0),
                npc -> capturedCastleId.equals(npc.getNpcIdentity().getCastleId()))) {
            soldier.getNpcIdentity().setCastleId(null);
            soldier.setHomePosition(null);
            registry.update(soldier);
        }

        // The capturing player becomes owner, and the garrison record moves to the new kingdom
        // with the sigil's stamped order.
        ownerId = player.getUUID();
        OrderStyle newOrder = OrderSigilItem.getStampedOrder(offeredSigil);
        GarrisonManager.get(serverWorld).transferOwnership(capturedCastleId, ownerId, newKingdomId, newOrder);
        // Exactly one sigil goes into the order slot, which fires its hook, and the capture slot
        // is then emptied. The fields set afterwards match what the hook derives when the new
        // kingdom is known.
        ItemStack inserted = offeredSigil.copy();
        inserted.setCount(1);
        orderInventory.setItem(0, inserted);
        captureInventory.setItem(0, ItemStack.EMPTY);
        kingdomId = newKingdomId;
        orderStyle = newOrder;
        syncOrderBlockState();
        setChanged();
        return true;
    }

    @Override
    public void returnCaptureSigil(ServerPlayer player) {
        // removeItemNoUpdate skips the capture slot's hook, hence the explicit setChanged at the
        // end.
        ItemStack stack = captureInventory.removeItemNoUpdate(0);
        if (stack.isEmpty()) return;
        // Whatever the inventory cannot take stays in the stack and is dropped as an item entity
        // at the player's position; on a client level nothing is dropped.
        if (!player.getInventory().add(stack) && level instanceof ServerLevel serverWorld) {
            serverWorld.addFreshEntity(new ItemEntity(serverWorld, player.getX(), player.getY(), player.getZ(), stack));
        }
        setChanged();
    }

    private List<Villager> getAdultVillagersInRange() {
        // On a client level the list is empty, so every villager count reads zero there.
        if (!(level instanceof ServerLevel serverWorld)) return List.of();
        return serverWorld.getEntitiesOfClass(
                Villager.class,
                new AABB(worldPosition).inflate(RECRUIT_RADIUS),
                WatchpostRecruitmentRules::countsTowardPopulation
        );
    }

    /** Villagers inside the recruitment radius that count toward the population. */
    @Override
    public int getTotalVillagerCount() { return getAdultVillagersInRange().size(); }

    /** Villagers in range that count as employed. */
    @Override
    public int getEmployedVillagerCount() {
        int count = 0;
        for (Villager villager : getAdultVillagersInRange()) {
            if (WatchpostRecruitmentRules.isEmployed(villager)) count++;
        }
        return count;
    }

    /** Recruit slots available for the current population and its recruitable villagers. */
    @Override
    public int getAvailableVillagerCount() {
        List<Villager> villagers = getAdultVillagersInRange();
        int recruitable = 0;
        for (Villager villager : villagers) {
            if (WatchpostRecruitmentRules.isRecruitable(villager)) recruitable++;
        }
        // The slot count comes from the rules using total population and recruitable villagers
        // together, not from the recruitable count alone.
        return WatchpostRecruitmentRules.availableRecruitSlots(villagers.size(), recruitable);
    }

    @Override
    public int getStoredTaxEmeralds() {
        if (!(level instanceof ServerLevel serverWorld) || castleId == null) return 0;
        GarrisonData garrison = GarrisonManager.get(serverWorld).get(castleId);
        if (garrison == null) return 0;
        // The stored amount is clamped to int range for the interface; anything above
        // Integer.MAX_VALUE reads as that maximum.
        return (int) Math.min(Integer.MAX_VALUE, garrison.getStoredTaxEmeralds());
    }

    @Override
    public int getLastKnownTaxVillagerCount() {
        if (!(level instanceof ServerLevel serverWorld) || castleId == null) return 0;
        GarrisonData garrison = GarrisonManager.get(serverWorld).get(castleId);
        return garrison == null ? 0 : garrison.getLastKnownAdultVillagerCount();
    }

    @Override
    public boolean recruit(ServerPlayer player, NpcRole role) {
        // With no requested group, the recruit goes into the default group for its role.
        return recruit(player, role, null);
    }

    /**
     * Checks run before anything is created, and nothing is paid or removed until the soldier
     * entity has been added to the world.
     */
    public boolean recruit(ServerPlayer player, NpcRole role, @Nullable UUID requestedGroupId) {
        if (!(level instanceof ServerLevel serverWorld)) {
            return false;
        }
        if (!canPlayerAdminister(player)) {
            return false;
        }
        // Recruiting needs a stamped sigil in the order slot, a kingdom and a castle; the player
        // also needs the kingdom's RECRUIT permission.
        if (!hasValidStampedSigil() || kingdomId == null || castleId == null) {
            return false;
        }
        KingdomData kingdom = KingdomManager.get(serverWorld).get(kingdomId);
        if (kingdom == null || !kingdom.hasPermission(player.getUUID(), KingdomPermission.RECRUIT)) return false;

        // Affordability is only checked here; the emeralds are taken after the spawn succeeds.
        int emeraldCost = getRecruitmentEmeraldCost(role);
        if (!canAffordRecruitment(player, emeraldCost)) return false;
        List<Villager> allVillagers = getAdultVillagersInRange();
        List<Villager> availableVillagers = allVillagers.stream()
                .filter(WatchpostRecruitmentRules::isRecruitable)
                .toList();
        // The rules decide from the total and recruitable counts whether a recruit may be taken at
        // all.
        if (!WatchpostRecruitmentRules.recruitmentPossible(
                allVillagers.size(), availableVillagers.size())) {
            return false;
        }

        // Picks the recruitable villager nearest the block centre by squared distance.
        Villager selected = availableVillagers.stream()
                .min(Comparator.comparingDouble(v -> v.distanceToSqr(
                        worldPosition.getX() + 0.5,
                        worldPosition.getY() + 0.5,
                        worldPosition.getZ() + 0.5)))
                .orElse(null);
        if (selected == null) {
            return false;
        }
        // The soldier takes the villager's position, facing and any custom name, then receives
        // role defaults, starter gear, this watchpost's order style and its castle identity.
        MedievalSoldierEntity soldier = RegisteredContent.soldier().create(serverWorld);
        if (soldier == null) return false;
        soldier.rollRecruitMaxHealth();
        soldier.moveTo(selected.getX(), selected.getY(), selected.getZ(), selected.getYRot(), selected.getXRot());
        if (selected.hasCustomName()) {
            soldier.setCustomName(selected.getCustomName());
            soldier.setCustomNameVisible(selected.isCustomNameVisible());
        }
        soldier.setNpcRole(role);
        soldier.applyRoleTargetPriorityDefault();
        soldier.equipRecruitStarterWeapon();
        soldier.giveRecruitStarterSupplies();
        soldier.setOrderStyle(orderStyle);
        soldier.applyCastleDisplayName(getCastleName());
        soldier.getNpcIdentity().setOwnerId(player.getUUID());
        soldier.getNpcIdentity().setKingdomId(kingdomId);
        soldier.getNpcIdentity().setCastleId(castleId);
        soldier.setHomePosition(worldPosition);
        // A rally anchor is set only when the garrison has a rally point and the new soldier
        // stands within its influence.
        GarrisonData recruitGarrison = GarrisonManager.get(serverWorld).get(castleId);
        if (recruitGarrison != null
                && recruitGarrison.getRallyPoint() != null
                && GarrisonRallyPolicy.isWithinInfluence(soldier.position(), recruitGarrison.getRallyPoint())) {
            soldier.setIdleRallyAnchor(GarrisonRallyPolicy.nearbyAnchor(
                    serverWorld, recruitGarrison.getRallyPoint(), soldier.getUUID()));
        }

        // If the world rejects the entity, recruitment fails before the mount, registration,
        // payment or villager removal.
        if (!serverWorld.addFreshEntity(soldier)) return false;
        soldier.createRecruitMount();
        if (castleId != null) {
            GarrisonManager.get(serverWorld).registerSoldier(castleId, soldier.getUUID());
            DragonKnightRaidSchedule.onRecruited(serverWorld, castleId);
            CommandGroupManager groupManager = CommandGroupManager.get(serverWorld);
            // A requested group is used only if it exists, belongs to this castle and is owned by
            // the recruiting player; otherwise the fixed group for the soldier's role type is
            // ensured and used.
            CommandGroupData group = requestedGroupId == null
                    ? null
                    : groupManager.get(requestedGroupId);
            if (group == null
                    || !castleId.equals(group.getCastleId())
                    || !player.getUUID().equals(group.getOwnerId())) {
                CommandGroupType groupType =
                        MedievalSoldierEntity.defaultCommandGroupTypeForRole(soldier.getNpcRole());
                group = groupManager.ensureFixedGroup(castleId, player.getUUID(), groupType);
            }
            groupManager.assignRecruit(soldier, group.getId());
        }
        // Creative players and roles costing zero or less pay nothing.
        if (!player.getAbilities().instabuild && emeraldCost > 0) {
            removeEmeralds(player, emeraldCost);
        }
        // The villager is removed last, and the soldier now stands where it was.
        selected.discard();
        setChanged();
        return true;
    }

    public int getRecruitmentEmeraldCost(NpcRole role) {
        // A cost of zero or less counts as free in the checks below.
        return RecruitmentCostPolicy.emeraldCost(role);
    }

    public boolean canAffordRecruitment(ServerPlayer player, NpcRole role) {
        return canAffordRecruitment(player, getRecruitmentEmeraldCost(role));
    }

    private static boolean canAffordRecruitment(ServerPlayer player, int emeraldCost) {
        // A null player, creative mode or a cost of zero or less counts as affordable without
        // scanning the inventory.
        if (player == null || player.getAbilities().instabuild || emeraldCost <= 0) return true;
        // Sums emeralds slot by slot and stops once enough are found: for a cost of 5 with stacks
        // of 3 and 4, it returns true at the second stack with 7 counted.
        int found = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(Items.EMERALD)) {
                found += stack.getCount();
                if (found >= emeraldCost) return true;
            }
        }
        return false;
    }

    private static void removeEmeralds(ServerPlayer player, int emeraldCost) {
        // Takes from slots in inventory order until the cost is met: for a cost of 5 with stacks
        // of 3 and 4, the first stack is emptied and 2 remain in the second. A negative cost is
        // treated as zero, so nothing is taken.
        int remaining = Math.max(0, emeraldCost);
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(Items.EMERALD)) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
        }
    }

    @Override
    public SimpleContainer getOrderInventory() { return orderInventory; }

    @Override
    public boolean hasValidStampedSigil() {
        // Only checks that the slot's item is stamped; the kingdom it names may be unknown.
        return OrderSigilItem.isStamped(orderInventory.getItem(0));
    }

    /**
     * Run by the order slot hook: derives kingdom and order from the sigil, then writes them into
     * the garrison record and the block state.
     */
    private void updateOrderFromSigil() {
        ItemStack stack = orderInventory.getItem(0);
        // An empty or unstamped slot yields no kingdom, and a stamped sigil naming a kingdom the
        // server does not know is treated the same. Without a server level the existence check is
        // skipped.
        UUID newKingdom = OrderSigilItem.isStamped(stack) ? OrderSigilItem.getKingdomId(stack) : null;
        if (newKingdom != null
                && level instanceof ServerLevel serverWorld
                && KingdomManager.get(serverWorld).get(newKingdom) == null) {
            newKingdom = null;
        }
        // The order style comes from the sigil only when a kingdom was resolved; otherwise it is
        // NONE.
        OrderStyle newOrder = newKingdom != null
                ? OrderSigilItem.getStampedOrder(stack)
                : OrderStyle.NONE;
        kingdomId = newKingdom;
        orderStyle = newOrder;
        // The garrison context is updated only while a castle is bound.
        if (level instanceof ServerLevel serverWorld && castleId != null) {
            GarrisonManager.get(serverWorld).setCastleContext(castleId, kingdomId, orderStyle);
        }
        syncOrderBlockState();
        setChanged();
    }

    public OrderStyle getOrderStyle() { return orderStyle; }

    public void setOrderStyle(OrderStyle style) {
        // Null is stored as NONE; the kingdom is left unchanged and is sent with the new order
        // into the garrison.
        orderStyle = style == null ? OrderStyle.NONE : style;
        if (level instanceof ServerLevel serverWorld && castleId != null) {
            GarrisonManager.get(serverWorld).setCastleContext(castleId, kingdomId, orderStyle);
        }
        syncOrderBlockState();
        setChanged();
    }

    /**
     * Mirrors orderStyle into the ORDER property of this block and of its extension, which sits
     * next to it in the direction derived from FACING.
     */
    private void syncOrderBlockState() {
        if (level == null) return;
        BlockState mainState = level.getBlockState(worldPosition);
        // Stops if the block at this position is no longer a watchpost.
        if (!(mainState.getBlock() instanceof WatchpostBlock)) return;
        // Writes only when the value differs, which avoids needless block updates; UPDATE_ALL
        // notifies neighbours and clients.
        if (mainState.getValue(WatchpostBlock.ORDER) != orderStyle) {
            level.setBlock(worldPosition, mainState.setValue(WatchpostBlock.ORDER, orderStyle), Block.UPDATE_ALL);
        }
        BlockPos extensionPos = worldPosition.relative(WatchpostBlock.getExtensionDirection(mainState.getValue(WatchpostBlock.FACING)));
        BlockState extension = level.getBlockState(extensionPos);
        // The extension is updated only if it is the same block, so a missing or replaced
        // extension is left alone.
        if (extension.is(mainState.getBlock()) && extension.getValue(WatchpostBlock.ORDER) != orderStyle) {
            level.setBlock(extensionPos, extension.setValue(WatchpostBlock.ORDER, orderStyle), Block.UPDATE_ALL);
        }
    }

    @Override
    public void removeCastleAssignment() {
        // The static cleanup runs while the id is still set; clearing castleId afterwards turns
        // later calls into no-ops.
        if (!(level instanceof ServerLevel serverWorld) || castleId == null) return;
        UUID removedCastleId = castleId;
        removeCastleAssignment(serverWorld, removedCastleId, worldPosition);
        castleId = null;
        setChanged();
    }

    /**
     * Takes the world, the id and the former position as arguments, so it needs no block entity
     * instance. Order: detach command groups, clear registry entries, drop the general cooldown,
     * cancel any capture, delete the garrison record, then release loaded soldiers within 512
     * blocks of the former position.
     */
    public static void removeCastleAssignment(
            ServerLevel serverWorld,
            UUID removedCastleId,
            BlockPos formerWatchpostPos
    ) {
        // Any null argument makes it a no-op.
        if (serverWorld == null || removedCastleId == null || formerWatchpostPos == null) return;
        CommandGroupManager.get(serverWorld).detachCastle(removedCastleId);
        SoldierRegistryManager.get(serverWorld).clearCastle(removedCastleId);
        GeneralCooldownManager.get(serverWorld).remove(removedCastleId);
        CastleCaptureStateManager.get(serverWorld).cancel(removedCastleId);
        GarrisonManager.get(serverWorld).remove(removedCastleId);
        for (MedievalSoldierEntity soldier : serverWorld.getEntitiesOfClass(
                MedievalSoldierEntity.class, new AABB(formerWatchpostPos).inflate(512.0),
                npc -> removedCastleId.equals(npc.getNpcIdentity().getCastleId()))) {
            soldier.getNpcIdentity().setCastleId(null);
            soldier.setHomePosition(null);
            SoldierRegistryManager.get(serverWorld).update(soldier);
        }
    }

    public boolean assignGroupToThisCastle(ServerPlayer player, java.util.UUID groupId) {
        // The player must administer this castle and, below, must also own the group.
        if (!(level instanceof ServerLevel serverWorld)
                || castleId == null
                || groupId == null
                || !canPlayerAdminister(player)) {
            return false;
        }
        CommandGroupManager groups = CommandGroupManager.get(serverWorld);
        CommandGroupData group = groups.get(groupId);
        if (group == null || !player.getUUID().equals(group.getOwnerId())) {
            return false;
        }
        UUID oldCastle = group.getCastleId();
        // A group bound to another castle that still exists needs admin rights there too and goes
        // through a transfer request; true means the transfer STARTED, not that it finished.
        if (oldCastle != null && !oldCastle.equals(castleId)) {
            GarrisonData source = GarrisonManager.get(serverWorld).get(oldCastle);
            if (source != null) {
                if (!CastleAccessPolicy.canAdminister(serverWorld, player, source)) return false;
                return GroupCastleTransferService.request(
                        serverWorld, group, player.getUUID(), castleId)
                        == GroupCastleTransferService.StartResult.STARTED;
            }
        }
        // Groups with no castle, groups already here, and groups whose old castle record is gone
        // are assigned directly.
        return GroupCastleAssignmentService.assignDirect(
                serverWorld, player, group, castleId);
    }

    public boolean detachGroupFromCastle(ServerPlayer player, java.util.UUID groupId) {
        // Frees a group the player owns from whatever castle it is bound to; returns false for an
        // unbound group or a refused reassignment.
        if (!(level instanceof ServerLevel serverWorld)
                || groupId == null
                || !canPlayerAdminister(player)) {
            return false;
        }
        CommandGroupManager groups = CommandGroupManager.get(serverWorld);
        CommandGroupData group = groups.get(groupId);
        if (group == null || !player.getUUID().equals(group.getOwnerId())) {
            return false;
        }
        UUID oldCastle = group.getCastleId();
        if (oldCastle == null) {
            return false;
        }
        if (!groups.assignGroupToCastle(groupId, player.getUUID(), null)) return false;
        GarrisonManager garrisons = GarrisonManager.get(serverWorld);
        SoldierRegistryManager registry = SoldierRegistryManager.get(serverWorld);
        // Registry membership is updated by id for every member, whether loaded or not.
        for (java.util.UUID soldierId : group.getSoldierIds()) {
            garrisons.unregisterSoldier(oldCastle, soldierId);
            registry.updateMembership(soldierId, player.getUUID(), null, group.getId());
        }
        // Loaded members within 512 blocks of this watchpost also lose castle and home and keep
        // the group as their squad id; members further away only get the registry updates above.
        for (MedievalSoldierEntity soldier : serverWorld.getEntitiesOfClass(
                MedievalSoldierEntity.class,
                new AABB(worldPosition).inflate(512.0),
               npc -> group.getSoldierIds().contains(npc.getUUID()))) {
            soldier.getNpcIdentity().setCastleId(null);
            soldier.getNpcIdentity().setSquadId(group.getId());
            soldier.setHomePosition(null);
            groups.reconcileMembership(soldier);
            registry.update(soldier);
        }
        return true;
    }

    @Override
    public String getCastleName() {
        // Falls back to the fixed default name when there is no castle or record, including on the
        // client.
        if (level instanceof ServerLevel serverWorld && castleId != null) {
            GarrisonData data = GarrisonManager.get(serverWorld).get(castleId);
            if (data != null) return data.getName();
        }
        return "Wachposten";
    }

    public boolean renameCastle(ServerPlayer player, String name) {
        if (!(level instanceof ServerLevel serverWorld) || castleId == null || !canPlayerAdminister(player)) return false;
        // Fails if the garrison manager rejects the name; otherwise loaded soldiers of this castle
        // within 256 blocks get the name read back from the record.
        if (!GarrisonManager.get(serverWorld).rename(castleId, name)) return false;
        String castleName = getCastleName();
        for (MedievalSoldierEntity soldier : serverWorld.getEntitiesOfClass(MedievalSoldierEntity.class, new AABB(worldPosition).inflate(256.0), e -> castleId.equals(e.getNpcIdentity().getCastleId()))) {
            soldier.applyCastleDisplayName(castleName);
        }
        setChanged();
        return true;
    }

    /** Number of soldiers the garrison manager holds for this castle. */
    @Override
    public int getSoldierCount() {
        if (!(level instanceof ServerLevel serverWorld) || castleId == null) return 0;
        return GarrisonManager.get(serverWorld).getSoldierCount(castleId);
    }

    @Override
    @Nullable
    public UUID getCastleId() { return castleId; }

    /**
     * True whenever the capture slot holds anything, stamped or not.
     */
    public boolean hasStagedCaptureSigil() { return !captureInventory.getItem(0).isEmpty(); }

    /** Creates a watchpost item carrying the castle ID and the current order sigil. */
    public ItemStack createRelocationStack() {
        // With no castle, a plain watchpost item is returned. Otherwise the castle id and a saved
        // copy of any order sigil go under a custom data key that restoreRelocation reads back.
        ItemStack stack = new ItemStack(ModBlocks.WATCHPOST);
        if (castleId == null) return stack;
        CompoundTag relocation = new CompoundTag();
        relocation.putUUID("CastleId", castleId);
        ItemStack sigil = orderInventory.getItem(0);
        if (!sigil.isEmpty()) {
            relocation.put("OrderSigil", sigil.save(level.registryAccess()));
        }
        CustomItemData.writeSub(stack, "BrireRioWatchpostRelocation", relocation);
        return stack;
    }

    public void prepareRelocation() {
        // Clears the castle centre, so the record has no position while the watchpost is carried
        // as an item.
        if (!(level instanceof ServerLevel serverWorld) || castleId == null) return;
        GarrisonManager.get(serverWorld).setCenter(castleId, null, null);
    }

    @Override
    public boolean restoreRelocation(ServerPlayer placer, ItemStack stack) {
        // Needs a relocation compound with a castle id, an existing garrison and admin rights for
        // the placer on it; any failure leaves this block entity unchanged.
        if (!(level instanceof ServerLevel serverWorld) || placer == null || stack == null) return false;
        CompoundTag root = CustomItemData.read(stack);
        if (root == null || !root.contains("BrireRioWatchpostRelocation", Tag.TAG_COMPOUND)) return false;
        CompoundTag relocation = root.getCompound("BrireRioWatchpostRelocation");
        if (!relocation.hasUUID("CastleId")) return false;
        UUID restoredCastleId = relocation.getUUID("CastleId");
        GarrisonData garrison = GarrisonManager.get(serverWorld).get(restoredCastleId);
        if (garrison == null || !CastleAccessPolicy.canAdminister(serverWorld, placer, garrison)) {
            return false;
        }
        // Identity comes from the garrison record. Placing the saved sigil then fires the order
        // slot hook, which derives kingdom and order from that sigil; with no saved sigil, the
        // slot is emptied and the hook runs in the same way.
        ownerId = garrison.getOwnerId();
        castleId = restoredCastleId;
        kingdomId = garrison.getKingdomId();
        orderStyle = garrison.getOrderStyle();
        if (relocation.contains("OrderSigil", Tag.TAG_COMPOUND)) {
            orderInventory.setItem(0, ItemStack.parseOptional(
                    serverWorld.registryAccess(), relocation.getCompound("OrderSigil")));
        } else {
            orderInventory.setItem(0, ItemStack.EMPTY);
        }
        // Binds the centre to the new position and dimension and registers the castle with the tax
        // service again.
        GarrisonManager.get(serverWorld).setCenter(
                restoredCastleId, worldPosition, serverWorld.dimension().location().toString());
        CastleTaxService.onWatchpostRegistered(serverWorld, restoredCastleId);
        // Only soldiers that are loaded and still assigned to this castle get the new home and
        // name.
        for (UUID soldierId : garrison.getSoldierIds()) {
            if (serverWorld.getEntity(soldierId) instanceof MedievalSoldierEntity soldier
                    && restoredCastleId.equals(soldier.getNpcIdentity().getCastleId())) {
                soldier.setHomePosition(worldPosition);
                soldier.applyCastleDisplayName(garrison.getName());
                SoldierRegistryManager.get(serverWorld).update(soldier);
            }
        }
        syncOrderBlockState();
        setChanged();
        return true;
    }

    /** Returns a copy of the order sigil without removing it. */
    public ItemStack peekActiveSigilForDissolve() {
        ItemStack stack = orderInventory.getItem(0);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    /** Removes the order sigil from the watchpost and returns it. */
    public ItemStack takeActiveSigilForDissolve() {
        ItemStack stack = orderInventory.getItem(0);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        // Emptying the slot fires its hook, so kingdom and order style are cleared as well.
        orderInventory.setItem(0, ItemStack.EMPTY);
        return copy;
    }

    @Nullable
    public UUID getKingdomId() {return kingdomId;}

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        // The flag is written only while it is effective, so a bound watchpost drops it on the
        // next save.
        if (isWorldgenCastlePending()) nbt.putBoolean("WorldgenCastlePending", true);
        if (ownerId != null) nbt.putUUID("Owner", ownerId);
        if (kingdomId != null) nbt.putUUID("KingdomId", kingdomId);
        if (castleId != null) nbt.putUUID("CastleId", castleId);
        // The order style is always written; each sigil slot only when it is occupied.
        nbt.putString("OrderStyle", orderStyle.getSerializedName());
        if (!orderInventory.getItem(0).isEmpty()) nbt.put("OrderSigil", orderInventory.getItem(0).save(registries));
        if (!captureInventory.getItem(0).isEmpty()) nbt.put("CaptureSigil", captureInventory.getItem(0).save(registries));
    }

    @Override
    public void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        // Identity is read first so that the pending flag can be derived from it: a stored flag is
        // dropped when a castle or an owner is present.
        ownerId = nbt.hasUUID("Owner") ? nbt.getUUID("Owner") : null;
        kingdomId = nbt.hasUUID("KingdomId") ? nbt.getUUID("KingdomId") : null;
        castleId = nbt.hasUUID("CastleId") ? nbt.getUUID("CastleId") : null;
        worldgenCastlePending = castleId == null && ownerId == null && nbt.getBoolean("WorldgenCastlePending");
        orderStyle = OrderStyle.fromSerializedName(nbt.getString("OrderStyle"));
        // Setting the order slot fires its hook, which replaces the kingdomId and orderStyle just
        // read with values derived from the sigil; when no server level is attached, it skips the
        // kingdom existence check and the garrison update.
        if (nbt.contains("OrderSigil", Tag.TAG_COMPOUND)) orderInventory.setItem(0, ItemStack.parseOptional(registries, nbt.getCompound("OrderSigil")));
        else orderInventory.setItem(0, ItemStack.EMPTY);
        // The capture slot's hook only marks the block entity as changed.
        if (nbt.contains("CaptureSigil", Tag.TAG_COMPOUND)) captureInventory.setItem(0, ItemStack.parseOptional(registries, nbt.getCompound("CaptureSigil")));
        else captureInventory.setItem(0, ItemStack.EMPTY);
    }

    @Override
    public Component getDisplayName() { return Component.translatable("block.medieval-machinery.watchpost"); }

    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        // Opens the normal screen; createCaptureMenu opens the same handler in capture mode.
        return new WatchpostScreenHandler(syncId, inventory, this);
    }

    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        writeOpeningData(player, buf, false);
    }

    /**
     * The field order is the wire format: position, castle name of at most 48 characters, capture
     * flag, groups, promotion candidates, then the cost toggle and one cost per NpcRole.
     */
    private void writeOpeningData(ServerPlayer player, FriendlyByteBuf buf, boolean captureMode) {
        buf.writeBlockPos(worldPosition);
        buf.writeUtf(getCastleName(), 48);
        buf.writeBoolean(captureMode);
        // Capture mode, a missing castle or a client level each send an empty list; otherwise the
        // groups are those the manager returns for this castle and player.
        List<CommandGroupData> groups = captureMode
                || !(level instanceof ServerLevel serverWorld) || castleId == null
                ? List.of()
                : CommandGroupManager.get(serverWorld).getUiGroups(castleId, player.getUUID());
        buf.writeVarInt(groups.size());
        for (CommandGroupData group : groups) {
            buf.writeUUID(group.getId());
            buf.writeUtf(group.getName(), 48);
        }
        List<SoldierRegistryData> promotions = captureMode
                || !(level instanceof ServerLevel serverWorld) || castleId == null
                ? List.of()
                : PromotionRules.eligibleCandidates(serverWorld, castleId);
        buf.writeVarInt(promotions.size());
        // For each candidate: id, name, current rank, level and target rank, then emerald and
        // diamond costs, knight and soldier counts, minimum level, required knights and required
        // soldiers, with each requirement taken from the general settings when the target is
        // general and from the captain settings otherwise.
        for (SoldierRegistryData data : promotions) {
            buf.writeUUID(data.getSoldierId());
            buf.writeUtf(data.getName(), 48);
            buf.writeUtf(data.getRank(), 16);
            buf.writeVarInt(data.getLevel());
            // The casts to ServerLevel hold because this list is non-empty only when level is a
            // ServerLevel and castleId is set.
            String targetRank = PromotionRules.targetRank(
                    (ServerLevel) level, castleId, data).serializedName();
            buf.writeUtf(targetRank, 16);
            BrireRioConfig cfg = BrireRioConfig.get();
            buf.writeVarInt("general".equals(targetRank)
                    ? cfg.generalEmeraldCost : cfg.captainEmeraldCost);
            buf.writeVarInt("general".equals(targetRank)
                    ? cfg.generalDiamondCost : cfg.captainDiamondCost);
            // Castle-wide counts, computed again and sent again for every candidate.
            int knights = PromotionRules.knightCount((ServerLevel) level, castleId);
            int soldiers = PromotionRules.soldierCount((ServerLevel) level, castleId);
            buf.writeVarInt(knights);
            buf.writeVarInt(soldiers);
            buf.writeVarInt("general".equals(targetRank)
                    ? cfg.generalMinimumLevel : cfg.captainMinimumLevel);
            buf.writeVarInt("general".equals(targetRank)
                    ? cfg.generalRequiredKnights : cfg.captainRequiredKnights);
            // Captain promotions require no soldiers, so zero is sent for them.
            buf.writeVarInt("general".equals(targetRank)
                    ? cfg.generalRequiredSoldiers : 0);
        }
        BrireRioConfig recruitmentConfig = BrireRioConfig.get();
        buf.writeBoolean(recruitmentConfig.recruitmentCostsEnabled);
        // Costs follow NpcRole.values() order, so adding or reordering roles changes the layout.
        for (NpcRole role : NpcRole.values()) {
            buf.writeVarInt(RecruitmentCostPolicy.emeraldCost(recruitmentConfig, role));
        }
    }

    public AbstractContainerMenu createCaptureMenu(int syncId, Inventory inventory, Player player) {
        // Same handler with the capture flag set.
        return new WatchpostScreenHandler(syncId, inventory, this, true);
    }

    public void writeCaptureScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        // Capture screens receive the header and cost data only; both lists are sent empty.
        writeOpeningData(player, buf, true);
    }

    @Override
    public int getMinimumVillagers() {
        return MIN_VILLAGERS;
    }
}
