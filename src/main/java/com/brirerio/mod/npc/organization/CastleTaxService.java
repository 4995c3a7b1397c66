/*
 * Accrues castle tax emeralds once per day at noon and pays them out as a stream of emerald drops
 * from a Tax Chest. Each call to tick first runs any chunk censuses that are due. It then marks
 * castles whose center chunk is loaded as watched for the day. At noon it also refreshes adult
 * villager counts from loaded chunks and credits emeralds to watched castles of active kingdoms.
 * onChunkLoaded and onWatchpostRegistered update watch state between ticks, and
 * collectFromTaxChest queues a PayoutState that tickPayouts drains one stack at a time.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

/** Owns castle tax census, storage, and Tax Chest payout. */
public final class CastleTaxService {
	/**
	 * Length of one tax day, applied to overworld game time so every dimension shares the same day
	 * and noon.
	 */
	private static final long TAX_DAY_TICKS = 24000L;
	/**
	 * Offset of noon within the day; taxes fire on the tick where overworld time modulo 24000
	 * equals 6000.
	 */
	private static final long TAX_NOON_PHASE = 6000L;
	// Loaded watchposts are re-marked twice per day.
	private static final long WATCHPOST_SAFETY_INTERVAL_TICKS = 12000L;
	// Ticks between two payout drops.
	private static final int PAYOUT_STACK_INTERVAL_TICKS = 1;

	/**
	 * Per level, running payouts keyed by castle id, so each castle has at most one payout in
	 * progress; weak keys let an unloaded level's entries be collected.
	 */
	private static final Map<ServerLevel, Map<UUID, PayoutState>> PAYOUTS = new WeakHashMap<>();
	/**
	 * Per level, chunk key (ChunkPos.toLong) mapped to the level game tick at which that chunk's
	 * census becomes due.
	 */
	private static final Map<ServerLevel, Map<Long, Long>> PENDING_CHUNK_CENSUS = new WeakHashMap<>();

	private CastleTaxService() {
	}

	public static void tick(ServerLevel world, KingdomActivityProvider activityProvider) {
		processPendingChunkCensus(world);
		// Noon and watchpost checks use exact modulo equality, so they fire only if tick is called
		// on that precise overworld tick.
		long taxClock = world.getServer().overworld().getGameTime();
		boolean noon = Math.floorMod(taxClock, TAX_DAY_TICKS) == TAX_NOON_PHASE;
		boolean watchpostsDue = Math.floorMod(taxClock, WATCHPOST_SAFETY_INTERVAL_TICKS) == 0L;
		if (!noon && !watchpostsDue) return;
		BrireRioConfig config = BrireRioConfig.get();
		GarrisonManager manager = GarrisonManager.get(world);
		Collection<GarrisonData> castles = manager.getAll();
		// At noon this equals taxDay below; for example, clock 54000 gives day 2 here and
		// floorDiv(48000, 24000) = 2 there.
		long currentMinecraftDay = Math.floorDiv(taxClock, TAX_DAY_TICKS);
		boolean taxesEnabled = config.taxesEnabled && config.taxEmeraldsPerAdultVillager > 0;

		// Castles whose center chunk is loaded count as watched for the current day.
		if (watchpostsDue || noon) markLoadedWatchpostsForDay(world, manager, castles, currentMinecraftDay);
		// Watch marking runs before crediting, so a castle whose center is loaded at noon already
		// counts as watched for today.
		if (!noon) return;

		// Census refresh happens before the loop so the credited amount reflects villagers present
		// at noon in loaded chunks.
		if (taxesEnabled) refreshLoadedCensus(world, manager, castles, config.taxVillagerRadius);

		long taxDay = Math.floorDiv(taxClock - TAX_NOON_PHASE, TAX_DAY_TICKS);
		String dimension = world.dimension().location().toString();
		Map<UUID, Boolean> kingdomActiveAtNoon = new HashMap<>();
		boolean changed = false;
		for (GarrisonData castle : castles) {
			if (castle.getCenter() == null || castle.getKingdomId() == null
					|| !dimension.equals(castle.getCenterDimension()) || castle.getLastTaxDay() == taxDay) continue;
			// lastTaxDay is set before the enable, watch and activity checks, so each castle is
			// considered once per taxDay even when it earns nothing, and a repeated noon call adds
			// nothing.
			castle.setLastTaxDay(taxDay); changed = true;
			if (!taxesEnabled || activityProvider == null
					|| castle.getLastWatchpostLoadedTaxDay() != currentMinecraftDay) continue;
			UUID kingdom = castle.getKingdomId();
			// Activity is cached per kingdom, so the provider is queried at most once per kingdom
			// per noon.
			boolean active = kingdomActiveAtNoon.computeIfAbsent(kingdom,
					id -> activityProvider.isKingdomActive(world, id));
			if (!active) continue;
			int villagerCount = castle.getLastKnownAdultVillagerCount();
			// For example, 5 adults at 2 emeralds each store 10; the long cast keeps large
			// products from overflowing int.
			if (villagerCount > 0) castle.addStoredTaxEmeralds((long) villagerCount * config.taxEmeraldsPerAdultVillager);
		}
		if (changed) manager.markTaxDataDirty();
	}

	/**
	 * Runs censuses whose due tick has passed. Each due entry is removed before the checks, so a
	 * chunk that has unloaded or finds taxes disabled is dropped rather than retried.
	 */
	private static void processPendingChunkCensus(ServerLevel world) {
		Map<Long, Long> pending = PENDING_CHUNK_CENSUS.get(world);
		if (pending == null || pending.isEmpty()) return;
		long tick = world.getGameTime();
		BrireRioConfig config = BrireRioConfig.get();
		Iterator<Map.Entry<Long, Long>> iterator = pending.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, Long> entry = iterator.next();
			if (entry.getValue() > tick) continue;
			iterator.remove();
			if (!config.taxesEnabled || config.taxEmeraldsPerAdultVillager <= 0) continue;
			ChunkPos pos = new ChunkPos(entry.getKey());
			if (!world.getChunkSource().hasChunk(pos.x, pos.z)) continue;
			GarrisonManager manager = GarrisonManager.get(world);
			refreshOneLoadedChunk(world, manager, pos, config.taxVillagerRadius);
		}
		// Drops the empty per-level map so later ticks return at the first check.
		if (pending.isEmpty()) PENDING_CHUNK_CENSUS.remove(world);
	}

	/**
	 * Same three steps as refreshLoadedCensus but limited to the castles whose tax area reaches
	 * this one chunk: trim, survey, then recompute totals.
	 */
	private static void refreshOneLoadedChunk(ServerLevel world, GarrisonManager manager, ChunkPos pos, int radius) {
		String dimension = world.dimension().location().toString();
		Collection<GarrisonData> candidates = manager.getTaxCastlesInChunk(dimension, pos, radius);
		if (candidates.isEmpty()) return;
		boolean changed = false;
		// Trim each castle's census to its expected chunks first.
		for (GarrisonData castle : candidates)
			changed |= castle.retainTaxChunkCensus(manager.getExpectedTaxChunks(castle.getId(), radius));
		List<GarrisonData> eligible = new ArrayList<>(candidates);
		// The survey is given a copy of the candidate collection.
		changed |= surveyLoadedChunk(world, pos.toLong(), eligible, radius);
		for (GarrisonData castle : eligible)
			changed |= updateCensusAggregate(castle, manager.getExpectedTaxChunks(castle.getId(), radius));
		if (changed) manager.markTaxDataDirty();
	}

	/** Marks watchposts in a freshly loaded chunk and schedules a census of that chunk. */
	public static void onChunkLoaded(ServerLevel world, ChunkPos chunkPos) {
		if (world == null || chunkPos == null) return;
		long day = Math.floorDiv(world.getServer().overworld().getGameTime(), TAX_DAY_TICKS);
		String dimension = world.dimension().location().toString();
		GarrisonManager manager = GarrisonManager.get(world);
		boolean changed = false;
		for (GarrisonData garrison : manager.getWatchpostsInChunk(dimension, chunkPos)) {
			if (garrison.getLastWatchpostLoadedTaxDay() == day) continue;
			garrison.setLastWatchpostLoadedTaxDay(day); changed = true;
		}
		if (changed) manager.markTaxDataDirty();
		BrireRioConfig config = BrireRioConfig.get();
		// A census is queued only when taxes can pay and some castle's tax area reaches this
		// chunk; a reload before it runs overwrites the due tick.
		if (config.taxesEnabled && config.taxEmeraldsPerAdultVillager > 0
				&& !manager.getTaxCastlesInChunk(dimension, chunkPos, config.taxVillagerRadius).isEmpty())
			PENDING_CHUNK_CENSUS.computeIfAbsent(world, ignored -> new HashMap<>())
					.put(chunkPos.toLong(), world.getGameTime() + 2L); // Census runs two ticks after the load.
	}

	/** Marks a newly registered watchpost's castle for the current day if its center chunk is loaded. */
	public static void onWatchpostRegistered(ServerLevel world, UUID castleId) {
		if (world == null || castleId == null) return;
		GarrisonManager manager = GarrisonManager.get(world);
		GarrisonData garrison = manager.get(castleId);
		if (garrison == null || garrison.getCenter() == null) return;
		if (!world.dimension().location().toString().equals(garrison.getCenterDimension())) return;
		BlockPos center = garrison.getCenter();
		// Shifting by 4 turns block coordinates into chunk coordinates, rounding toward negative
		// infinity, so block x = -1 lands in chunk -1.
		if (!world.getChunkSource().hasChunk(center.getX() >> 4, center.getZ() >> 4)) return;
		long day = Math.floorDiv(world.getServer().overworld().getGameTime(), TAX_DAY_TICKS);
		if (garrison.getLastWatchpostLoadedTaxDay() == day) return;
		garrison.setLastWatchpostLoadedTaxDay(day); manager.markTaxDataDirty();
	}

	private static void markLoadedWatchpostsForDay(ServerLevel world, GarrisonManager manager,
			Collection<GarrisonData> castles, long currentMinecraftDay) {
		String dimension = world.dimension().location().toString();
		boolean changed = false;
		for (GarrisonData garrison : castles) {
			if (garrison.getLastWatchpostLoadedTaxDay() == currentMinecraftDay) continue;
			BlockPos center = garrison.getCenter();
			if (center == null || !dimension.equals(garrison.getCenterDimension())
					|| !world.getChunkSource().hasChunk(center.getX() >> 4, center.getZ() >> 4)) continue;
			garrison.setLastWatchpostLoadedTaxDay(currentMinecraftDay); changed = true;
		}
		if (changed) manager.markTaxDataDirty();
	}

	/**
	 * Full noon refresh. Stale chunk counts are trimmed first, then every loaded chunk in the
	 * castle-by-chunk map is surveyed, then each castle's total is recomputed. Unloaded chunks
	 * keep the counts from their last survey.
	 */
	private static void refreshLoadedCensus(ServerLevel world, GarrisonManager manager,
			Collection<GarrisonData> castles, int radius) {
		String dimension = world.dimension().location().toString();
		boolean changed = false;
		for (GarrisonData castle : castles) {
			if (castle.getCenter() == null || !dimension.equals(castle.getCenterDimension())) continue;
			changed |= castle.retainTaxChunkCensus(manager.getExpectedTaxChunks(castle.getId(), radius));
		}
		for (Map.Entry<Long, List<GarrisonData>> entry : manager.getTaxCastlesByChunk(dimension, radius).entrySet()) {
			ChunkPos pos = new ChunkPos(entry.getKey());
			if (!world.getChunkSource().hasChunk(pos.x, pos.z)) continue;
			changed |= surveyLoadedChunk(world, entry.getKey(), entry.getValue(), radius);
		}
		for (GarrisonData castle : castles) {
			if (castle.getCenter() == null || !dimension.equals(castle.getCenterDimension())) continue;
			changed |= updateCensusAggregate(castle, manager.getExpectedTaxChunks(castle.getId(), radius));
		}
		if (changed) manager.markTaxDataDirty();
	}

	/**
	 * Counts adult villagers in the whole column of one chunk and assigns each to at most one
	 * nearest castle. Returns true if any stored count changed.
	 */
	private static boolean surveyLoadedChunk(ServerLevel world, long chunkKey,
			List<GarrisonData> candidates, int radius) {
		ChunkPos chunk = new ChunkPos(chunkKey);
		int x = chunk.x << 4;
		int z = chunk.z << 4;
		AABB box = new AABB(x, world.getMinBuildHeight(), z, x + 16, world.getMaxBuildHeight(), z + 16);
		Map<UUID, Integer> counts = new HashMap<>();
		for (Villager villager : world.getEntitiesOfClass(Villager.class, box, CastleTaxService::isTaxPayingVillager)) {
			GarrisonData owner = nearestCastleForVillager(villager, candidates, radius);
			if (owner != null) counts.merge(owner.getId(), 1, Integer::sum);
		}
		boolean changed = false;
		for (GarrisonData castle : candidates) {
			int next = counts.getOrDefault(castle.getId(), 0);
			Integer old = castle.getTaxChunkVillagerCount(chunkKey);
			// A castle with no villagers here still gets 0 written on its first survey, since a
			// null old value marks the chunk as not yet surveyed.
			if (old != null && old == next) continue;
			castle.setTaxChunkVillagerCount(chunkKey, next); changed = true;
		}
		return changed;
	}

	/**
	 * The census becomes authoritative only when every expected chunk has a count. An empty
	 * expected set leaves the castle unchanged.
	 */
	private static boolean updateCensusAggregate(GarrisonData castle, Set<Long> expected) {
		if (expected.isEmpty()) return false;
		boolean changed = false;
		boolean complete = castle.hasTaxChunkCensusForAll(expected);
		if (castle.isTaxChunkCensusAuthoritative() != complete) {
			castle.setTaxChunkCensusAuthoritative(complete); changed = true;
		}
		// Adopt the census total once it covers every expected chunk, or while no count is known yet.
		if (castle.isTaxChunkCensusAuthoritative() || castle.getLastKnownAdultVillagerCount() == 0) {
			// For example, with 3 of 4 chunks surveyed totalling 7 and a known count of 0, the
			// count becomes 7 but stays non-authoritative. After that it holds at 7 until all 4
			// chunks are counted.
			int total = castle.getTaxChunkCensusTotal();
			if (castle.getLastKnownAdultVillagerCount() != total) {
				castle.setLastKnownAdultVillagerCount(total); changed = true;
			}
		}
		return changed;
	}

	/** Picks the closest castle whose area contains the villager, so overlapping areas resolve deterministically. */
	private static GarrisonData nearestCastleForVillager(Villager villager, List<GarrisonData> candidates, int fallbackRadius) {
		GarrisonData best = null;
		double bestDistanceSq = Double.MAX_VALUE;
		BlockPos villagerPos = villager.blockPosition();
		for (GarrisonData garrison : candidates) {
			// Only castles whose area contains the villager's block position compete; the fallback
			// radius is passed to CastleAreaService.
			if (!CastleAreaService.contains(garrison, villagerPos, fallbackRadius)) continue;
			BlockPos center = garrison.getCenter();
			if (center == null) continue;
			double dx = villager.getX() - (center.getX() + 0.5);
			double dz = villager.getZ() - (center.getZ() + 0.5);
			// Distance is horizontal only, measured to the center block's middle. Strict less-than
			// keeps the earlier candidate on ties, so candidate order breaks them.
			double distanceSq = dx * dx + dz * dz;
			if (distanceSq < bestDistanceSq) { bestDistanceSq = distanceSq; best = garrison; }
		}
		return best;
	}

	private static boolean isTaxPayingVillager(Villager villager) {
		// Only living adults pay; babies and dead villagers are skipped.
		return villager != null && villager.isAlive() && !villager.isBaby();
	}

	/** Schedules a timed payout of a Tax Chest's stored emeralds and returns the amount scheduled. */
	public static int collectFromTaxChest(ServerPlayer player, BlockPos chestPos) {
		// Every rejection returns 0, which a caller cannot tell apart from an empty chest.
		if (player == null || chestPos == null || !(player.level() instanceof ServerLevel world)) return 0;
		GarrisonManager manager = GarrisonManager.get(world);
		GarrisonData garrison = manager.findByTaxChest(chestPos, world.dimension().location().toString());
		if (garrison == null || !canCollect(player, world, garrison)) return 0;
		long stored = garrison.getStoredTaxEmeralds();
		if (stored <= 0L) return 0;

		Map<UUID, PayoutState> worldPayouts = PAYOUTS.computeIfAbsent(world, ignored -> new HashMap<>());
		if (worldPayouts.containsKey(garrison.getId())) return 0; // A payout for this castle is already running.
		if (!(world.getBlockEntity(chestPos) instanceof ChestBlockEntity)) return 0;

		// Clamping to Integer.MAX_VALUE keeps the int return exact. Any larger stored amount stays
		// in the castle for a later collection.
		long scheduled = Math.min(Integer.MAX_VALUE, stored);
		// nextDropTick is the current tick, so the first stack drops on the next tickPayouts call.
		worldPayouts.put(garrison.getId(), new PayoutState(garrison.getId(), chestPos.immutable(),
				scheduled, world.getGameTime(), payoutUnit(scheduled)));
		return (int) scheduled;
	}

	/** Drops one emerald stack per due payout and removes finished or invalid payouts. */
	public static void tickPayouts(ServerLevel world) {
		Map<UUID, PayoutState> worldPayouts = PAYOUTS.get(world);
		if (worldPayouts == null || worldPayouts.isEmpty()) return;
		GarrisonManager manager = GarrisonManager.get(world);
		long now = world.getGameTime();
		Iterator<Map.Entry<UUID, PayoutState>> iterator = worldPayouts.entrySet().iterator();
		while (iterator.hasNext()) {
			PayoutState state = iterator.next().getValue();
			// A payout whose next drop is not due yet is left untouched.
			if (now < state.nextDropTick) continue;
			GarrisonData g = manager.get(state.castleId);
			if (g == null || state.remaining <= 0 || g.getStoredTaxEmeralds() <= 0) { iterator.remove(); continue; }
			// The payout is cancelled if the chest's chunk is unloaded, the block is no longer a
			// chest, or the chest now maps to a different castle. Undropped emeralds stay stored.
			if (!world.getChunkSource().hasChunk(state.chestPos.getX() >> 4, state.chestPos.getZ() >> 4)
					|| !(world.getBlockEntity(state.chestPos) instanceof ChestBlockEntity)
					|| manager.findByTaxChest(state.chestPos, world.dimension().location().toString()) != g) {
				iterator.remove(); continue;
			}

			// Each drop is capped by the unit, the amount still scheduled and the castle's current
			// balance. For example, unit 16 with 40 remaining drops 16, 16, then 8.
			int stackSize = (int) Math.min(state.unitSize, Math.min(state.remaining, g.getStoredTaxEmeralds()));
			if (stackSize <= 0) { iterator.remove(); continue; }
			ItemEntity item = new ItemEntity(world, state.chestPos.getX() + 0.5, state.chestPos.getY() + 1.05,
					state.chestPos.getZ() + 0.5, new ItemStack(Items.EMERALD, stackSize));
			item.setDefaultPickUpDelay();
			item.setDeltaMovement((world.random.nextDouble() - 0.5) * 0.08, 0.12 + world.random.nextDouble() * 0.04,
					(world.random.nextDouble() - 0.5) * 0.08);
			// If spawning fails, nothing is deducted and the same stack is retried 20 ticks later.
			if (!world.addFreshEntity(item)) { state.nextDropTick = now + 20L; continue; }
			world.playSound(null, state.chestPos, SoundEvents.DISPENSER_DISPENSE, SoundSource.BLOCKS,
					0.75F, 0.95F + world.random.nextFloat() * 0.1F);
			// Emeralds leave the castle only after the item entity exists, so the stored balance
			// never drops for an item that was not spawned.
			g.removeStoredTaxEmeralds(stackSize);
			state.remaining -= stackSize;
			state.nextDropTick = now + PAYOUT_STACK_INTERVAL_TICKS;
			manager.markTaxDataDirty();
			if (state.remaining <= 0 || g.getStoredTaxEmeralds() <= 0) iterator.remove();
		}
	}

	/** Emeralds per drop: 1, 16, 32 or 64 depending on the scheduled amount. */
	static int payoutUnit(long amount) {
		// For example, 10 emeralds come out as ten single drops, while 100 come out as 32, 32, 32
		// and then 4.
		if (amount <= 16) return 1;
		if (amount <= 64) return 16;
		if (amount <= 128) return 32;
		return 64;
	}

	/**
	 * Collection rights rest solely on kingdom membership as decided by CastleAccessPolicy.
	 */
	private static boolean canCollect(ServerPlayer player, ServerLevel world, GarrisonData garrison) {
		return CastleAccessPolicy.isKingdomMember(world, player, garrison);
	}

	/**
	 * The drop size is fixed when the payout is scheduled; remaining and nextDropTick are updated
	 * by tickPayouts after each successful drop.
	 */
	private static final class PayoutState {
		private final UUID castleId;
		private final BlockPos chestPos;
		private long remaining;
		private long nextDropTick;
		private final int unitSize;
		private PayoutState(UUID castleId, BlockPos chestPos, long remaining, long nextDropTick, int unitSize) {
			this.castleId = castleId; this.chestPos = chestPos; this.remaining = remaining;
			this.nextDropTick = nextDropTick; this.unitSize = unitSize;
		}
	}
}
