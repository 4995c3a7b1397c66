/*
 * Keeps one world-wide saved record per castle that decides when an automatic raid on that castle
 * may be rolled, and follows a running raid until its raiders and field cannons are gone. Entries
 * come from onRecruited, or from tick when a castle first has soldiers. Each tick call bumps a
 * counter, and only every 200th call does work: it accumulates player presence time, rolls a
 * chance once the world-time delay, played time and arrival grace are all met, and asks the raid
 * service to start a raid. onStarted fills the roster, onRaiderKilled marks confirmed deaths, and
 * checkFinished plus cleanupCannons decide when the cooldown begins. onStopped puts a raid into a
 * cancelling mode that tick resolves, and save and fromNbt carry the entries across loads.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.platform.LoaderHooks;
import com.brirerio.mod.platform.RegisteredContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Global SavedData tracking knight first-seen times, per-castle raid scheduling,
 * raiders with their last known positions, and recovery after loads.
 *
 * Lifecycle:
 *  - onRecruited: first knight seen at this castle → start the first delay
 *  - tick: every 200 ticks per castle a new raid may be rolled (after the delay)
 *  - onRaiderKilled: server-side death of a tracked raider
 *  - tick: finishes the raid when no tracked raider and no tracked cannon remains
 */
public final class DragonKnightRaidSchedule extends SavedData {

    private static final String SAVE_ID = "medieval-machinery_dragon_raid_schedule";
    /**
     * One in-game day in ticks; it converts configured day counts to ticks and rounds the status
     * countdown up to whole days.
     */
    private static final long DAY = 24_000L;
    /**
     * Wait before the next attempt when raiders are still present or a start produced nothing:
     * 6,000 ticks, a quarter of a day.
     */
    private static final long RETRY_TICKS = 6_000L;
    /**
     * tick works only on every 200th call, and the presence time added per sample is capped at
     * this many ticks.
     */
    private static final int CHECK_INTERVAL = 200;
    /**
     * 1,200 ticks, one minute at 20 ticks per second, that a raider or cannon must stay missing
     * from a loaded chunk before it is dropped.
     */
    private static final long RECOVERY_GRACE = 20L * 60L;
    private static final long TICKS_PER_MINUTE = 20L * 60L;

    /**
     * Static and not saved, so it counts tick calls for the whole server; clearRuntime sets it
     * back to zero.
     */
    private static int tickCounter = 0;

    /**
     * Schedule and raid state of one castle, stored in entries under the castle's UUID.
     */
    private static final class Entry {
        /**
         * Game time of the first recruit, where 0 means not known. onRecruited only sets it while
         * it is 0, and tick never rolls a raid while it is 0.
         */
        long firstRecruitTick;
        /** gameTime at which the next raid attempt may happen */
        long nextAttemptTick;
        /**
         * Set by onStarted once at least one live raider is registered, and cleared by tick when
         * the raid finishes.
         */
        boolean active;
        /** Time an eligible player spent at the castle since the current waiting period began. */
        long activePlayTicks;
        /** Time since an eligible player was last missing from the castle. */
        long continuousPresenceTicks;
        /**
         * Game time of the previous presence sample in tick. 0 means no sample yet, so the first
         * sample adds no time. It is not saved, so the first sample after a load adds nothing
         * either.
         */
        long lastActivitySampleTick;
        /** The waiting period is the cooldown after a raid, not the first delay. */
        boolean cooldownPeriod;
        /** Known raiders and their most recent known server-side positions. */
        final Map<UUID, Raider> raiders = new HashMap<>();
        /** Subset of raiders whose last server-side death has been observed. */
        final Set<UUID> confirmedDeaths = new HashSet<>();
        /** Live field-cannon UUIDs and last known positions for crash recovery/cleanup. */
        final Map<UUID, BlockPos> cannonPositions = new HashMap<>();
        /**
         * Game time at which each tracked cannon was first found missing from a loaded chunk. The
         * timer is removed when the cannon is seen again or its chunk is unloaded.
         */
        final Map<UUID, Long> cannonMissingSince = new HashMap<>();
        /**
         * Once true, an empty raider map means every raider is accounted for, not that the roster
         * was never filled; checkFinished rebuilds the roster only while it is false.
         */
        boolean rosterEstablished;
        /** A raider disappeared without a confirmed death; the raid does not count as defended. */
        boolean uncertainOutcome;
        /**
         * Set by onStopped. While it is true, tick discards every loaded raider on the roster on
         * each pass.
         */
        boolean cancelling;
        /**
         * Game time at which resume first ran for this raid in the current session, with 0 meaning
         * it has not run. It is not saved, so resume runs again after each load and pushes back
         * the start of the raider grace period.
         */
        long recoveryStartedTick;

        /**
         * The first attempt is allowed at now + firstDelay; for example, now = 100,000 with a
         * three-day delay gives 100,000 + 72,000 = 172,000.
         */
        Entry(long now, long firstDelay) {
            this.firstRecruitTick = now;
            this.nextAttemptTick = now + firstDelay;
        }
    }

    /**
     * The last block position seen while the raider was loaded and alive, and the game time it was
     * first found missing, with 0 meaning it is not missing.
     */
    private static final class Raider {
        BlockPos position;
        long missingSince;

        Raider(BlockPos position) {
            this.position = position;
        }
    }

    /**
     * Castle UUID to schedule. Entries whose castle is no longer listed by GarrisonManager are
     * removed in tick.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();

    private DragonKnightRaidSchedule() {}

    /**
     * Always resolves through the overworld's data storage, so every dimension shares one
     * instance; a saved copy is read through fromNbt and otherwise an empty one is made.
     */
    public static DragonKnightRaidSchedule get(ServerLevel world) {
        MinecraftServer server = world.getServer();
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(
            new Factory<>(DragonKnightRaidSchedule::new, (nbt, registries) -> fromNbt(nbt), null),
            SAVE_ID
        );
    }

    /** Called when a knight is recruited at a castle. */
    public static void onRecruited(ServerLevel world, UUID castleId) {
        // The first-delay clock starts only once per castle: a new entry is created, or an
        // existing entry with firstRecruitTick 0 (such as one made by onStarted) gets the current
        // time. Later recruits change nothing.
        if (castleId == null) return;
        DragonKnightRaidSchedule state = get(world);
        Entry entry = state.entries.get(castleId);
        if (entry == null || entry.firstRecruitTick == 0L) {
            long now = world.getServer().overworld().getGameTime();
            long firstDelay = BrireRioConfig.get().raidFirstDelayDays * DAY;
            if (entry == null) {
                state.entries.put(castleId, new Entry(now, firstDelay));
            } else {
                entry.firstRecruitTick = now;
                // During an active raid nextAttemptTick is left alone, because finishing the raid
                // sets it to the cooldown anyway.
                if (!entry.active) entry.nextAttemptTick = now + firstDelay;
            }
            state.setDirty();
        }
    }

    /**
     * Registers the loaded raiders and cannons of a started raid.
     */
    static void onStarted(ServerLevel world, GarrisonData castle) {
        // Called when a raid starts: it resets the castle's raid tracking and registers the
        // raiders and cannons that are loaded at that moment.
        DragonKnightRaidSchedule state = get(world);
        world.getServer().overworld().getGameTime();
        // A raid started for a castle without an entry gets one with firstRecruitTick 0 and
        // nextAttemptTick Long.MAX_VALUE. Because firstRecruitTick stays 0, tick rolls no
        // automatic raid for that castle until onRecruited sets it.
        Entry entry = state.entries.computeIfAbsent(castle.getId(), id -> {
            Entry manual = new Entry(0L, 0L);
            manual.nextAttemptTick = Long.MAX_VALUE;
            return manual;
        });
        // Leftovers from an earlier raid are cleared, so old raiders, deaths and cannons cannot
        // affect this raid's outcome.
        entry.raiders.clear();
        entry.confirmedDeaths.clear();
        entry.uncertainOutcome = false;
        entry.cancelling = false;
        entry.cannonPositions.clear();
        entry.cannonMissingSince.clear();
        for (FieldCannonEntity cannon : DragonKnightRaidArtillery.loadedCannons(world, castle)) {
            entry.cannonPositions.put(cannon.getUUID(), cannon.blockPosition());
        }
        for (MedievalSoldierEntity raider : DragonKnightRaidService.loadedRaiders(world, castle)) {
            if (raider.isAlive()) entry.raiders.put(raider.getUUID(), new Raider(raider.blockPosition()));
        }
        // With no live raider found, the entry is not marked active or dirty.
        if (entry.raiders.isEmpty()) return;
        // Marking the roster as established keeps checkFinished from rebuilding it later from
        // whatever raiders happen to be loaded.
        entry.rosterEstablished = true;
        entry.active = true;
        // 0 lets resume run on the next tick pass and set the grace start for this raid.
        entry.recoveryStartedTick = 0L;
        state.setDirty();
    }

    /**
     * Records the server-side death of a tracked raider.
     */
    public static void onRaiderKilled(ServerLevel world, MedievalSoldierEntity soldier) {
        // A soldier whose raid castle id cannot be found is ignored.
        UUID castleId = DragonKnightRaidService.raidCastleIdOf(soldier);
        if (castleId == null) return;
        DragonKnightRaidSchedule state = get(world);
        Entry entry = state.entries.get(castleId);
        // A death counts only for an active raid and only for a raider already on its roster; a
        // kill before the roster exists is not recorded.
        if (entry == null || !entry.active || !entry.raiders.containsKey(soldier.getUUID())) return;

        // The death is only marked here. checkFinished removes the raider on its next pass, and
        // the mark is what keeps that removal from making the outcome uncertain.
        entry.confirmedDeaths.add(soldier.getUUID());
        state.setDirty();
    }

    /**
     * An unknown castle gives false.
     */
    public static boolean isActive(ServerLevel world, UUID castleId) {
        Entry entry = get(world).entries.get(castleId);
        return entry != null && entry.active;
    }

    /**
     * Positions to restore around: only raiders that world.getEntity does not currently return, at
     * their last known position, plus every tracked cannon whether loaded or not. An inactive or
     * unknown castle gives an empty list.
     */
    static List<BlockPos> recoveryPositions(ServerLevel world, UUID castleId) {
        Entry entry = get(world).entries.get(castleId);
        if (entry == null || !entry.active) return List.of();
        List<BlockPos> result = new ArrayList<>();
        for (Map.Entry<UUID, Raider> tracked : entry.raiders.entrySet()) {
            Entity entity = world.getEntity(tracked.getKey());
            if (entity == null) result.add(tracked.getValue().position);
        }
        result.addAll(entry.cannonPositions.values());
        return result;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the tracked cannon positions.
     */
    static List<BlockPos> artilleryPositions(ServerLevel world, UUID castleId) {
        Entry entry = get(world).entries.get(castleId);
        if (entry == null || !entry.active) return List.of();
        return List.copyOf(entry.cannonPositions.values());
    }

    /**
     * Runs once per raid per session, because recoveryStartedTick guards it. The time it records
     * also delays dropping raiders that were already missing at load, so each of them gets a full
     * RECOVERY_GRACE after the first pass. Restore is skipped when nothing is tracked.
     */
    private void resume(ServerLevel world, UUID castleId, Entry entry) {
        if (entry.recoveryStartedTick != 0L) return;
        entry.recoveryStartedTick = world.getServer().overworld().getGameTime();
        if (!entry.raiders.isEmpty() || !entry.cannonPositions.isEmpty()) {
            DragonKnightRaidChunkService.restore(world, castleId, recoveryPositions(world, castleId));
        }
    }

    /**
     * Returns true once no raider is tracked. Before the roster exists, it tries to build it from
     * the loaded raiders and returns false while none are found, so a raid never ends only because
     * its raiders have not loaded yet.
     */
    private boolean checkFinished(ServerLevel world, UUID castleId, Entry entry, long now) {
        if (entry.raiders.isEmpty() && !entry.rosterEstablished) {
            GarrisonData castle = GarrisonManager.get(world).get(castleId);
            for (MedievalSoldierEntity raider : DragonKnightRaidService.loadedRaiders(world, castle)) {
                if (raider.isAlive()) entry.raiders.put(raider.getUUID(), new Raider(raider.blockPosition()));
            }
            if (entry.raiders.isEmpty()) return false;
            entry.rosterEstablished = true;
            setDirty();
        }

        boolean changed = false;
        // Each tracked raider falls into exactly one of four cases, checked in order.
        Iterator<Map.Entry<UUID, Raider>> iterator = entry.raiders.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Raider> tracked = iterator.next();
            Entity entity = world.getEntity(tracked.getKey());
            // Case one: loaded, alive and still tagged for this castle's raid. The last position
            // is refreshed and the missing timer cleared.
            if (entity instanceof MedievalSoldierEntity soldier && soldier.isAlive()
                    && soldier.getTags().contains(DragonKnightRaidService.raidTag(castleId))) {
                BlockPos position = soldier.blockPosition();
                if (!position.equals(tracked.getValue().position)) {
                    tracked.getValue().position = position;
                    changed = true;
                }
                tracked.getValue().missingSince = 0L;
            } else if (entry.confirmedDeaths.remove(tracked.getKey())) {
                iterator.remove();
                changed = true;
            } else if (entity != null) {
                entry.uncertainOutcome = true;
                iterator.remove();
                changed = true;
            } else {
                // A raider missing from a loaded chunk is dropped as an uncertain reference
                // after a grace period; raiders in unloaded chunks stay tracked.
                Raider raider = tracked.getValue();
                // Case four: no entity at all. The first time this is seen is kept, and later
                // passes reuse it.
                if (raider.missingSince == 0L) raider.missingSince = now;
                // Only a raider whose last chunk is loaded can be dropped. For example,
                // missingSince 10,000 and recoveryStartedTick 10,600 give a start of 10,600: at
                // now 11,500 only 900 ticks have passed and the raider stays, and at 11,800 it is
                // dropped as uncertain.
                if (world.hasChunkAt(raider.position)
                        && now - Math.max(raider.missingSince, entry.recoveryStartedTick) >= RECOVERY_GRACE) {
                    entry.uncertainOutcome = true;
                    iterator.remove();
                    changed = true;
                }
            }
        }
        if (changed) setDirty();
        // Changed positions or removals are saved. The raid counts as finished for raiders once
        // the map is empty.
        return entry.raiders.isEmpty();
    }

    /**
     * Refreshes last known positions only for cannons already tracked since onStarted; new cannons
     * are ignored, and nothing happens when the raid tracks none. Seeing a cannon clears its
     * missing timer.
     */
    static void recordCannonPositions(ServerLevel world, GarrisonData castle) {
        DragonKnightRaidSchedule state = get(world);
        Entry entry = state.entries.get(castle.getId());
        if (entry == null || !entry.active || entry.cannonPositions.isEmpty()) return;
        for (FieldCannonEntity cannon : DragonKnightRaidArtillery.loadedCannons(world, castle)) {
            BlockPos position = cannon.blockPosition();
            if (entry.cannonPositions.containsKey(cannon.getUUID())) {
                entry.cannonMissingSince.remove(cannon.getUUID());
                // Map.put returns the previous position, so the data is marked dirty only when the
                // cannon actually moved.
                if (!position.equals(entry.cannonPositions.put(cannon.getUUID(), position))) {
                    state.setDirty();
                }
            }
        }
    }

    /**
     * Discards every tracked cannon that is loaded. It returns true only when nothing is pending:
     * a cannon in an unloaded chunk keeps the raid open, and so does a cannon missing from a
     * loaded chunk until RECOVERY_GRACE has passed.
     */
    private boolean cleanupCannons(ServerLevel world, Entry entry) {
        boolean changed = false;
        boolean pending = false;
        var iterator = entry.cannonPositions.entrySet().iterator();
        while (iterator.hasNext()) {
            var tracked = iterator.next();
            Entity entity = world.getEntity(tracked.getKey());
            if (entity instanceof FieldCannonEntity cannon) {
                cannon.discard();
                iterator.remove();
                entry.cannonMissingSince.remove(tracked.getKey());
                changed = true;
            } else if (world.hasChunkAt(tracked.getValue())) {
                long now = world.getServer().overworld().getGameTime();
                // For example, a cannon first missing at 50,000 is dropped on the first check at
                // or after 51,200, and until then it counts as pending.
                long since = entry.cannonMissingSince.computeIfAbsent(tracked.getKey(), id -> now);
                if (now - since >= RECOVERY_GRACE) {
                    // The chunk is loaded but the cannon is gone; drop the stale reference
                    // after the same grace period used by soldiers.
                    iterator.remove();
                    entry.cannonMissingSince.remove(tracked.getKey());
                    changed = true;
                } else {
                    pending = true;
                }
            } else {
                // The timer is removed while the chunk is unloaded, so the grace period starts
                // over once the chunk is loaded again.
                entry.cannonMissingSince.remove(tracked.getKey());
                pending = true;
            }
        }
        if (changed) setDirty();
        return !pending;
    }

    /**
     * Does not end the raid itself. It marks the raid cancelling and uncertain and asks for
     * restore around unloaded raiders and cannons. tick then discards raiders on each pass until
     * checkFinished and cleanupCannons both succeed. Inactive or unknown castles are ignored.
     */
    public static void onStopped(ServerLevel world, UUID castleId) {
        DragonKnightRaidSchedule state = get(world);
        Entry entry = state.entries.get(castleId);
        if (entry == null || !entry.active) return;
        entry.cancelling = true;
        entry.uncertainOutcome = true; // a stopped raid does not count as defended
        DragonKnightRaidChunkService.restore(world, castleId, recoveryPositions(world, castleId));
        state.setDirty();
    }

    /**
     * Builds a German status line. An idle, enabled castle shows three remaining amounts, each
     * rounded up: world time in days, played time at the castle in minutes, and the arrival grace
     * in minutes.
     */
    public static String status(ServerLevel world, UUID castleId) {
        Entry entry = get(world).entries.get(castleId);
        if (entry == null) {
            return "Automatik: noch kein Ritter seit Aktivierung des Systems angeheuert";
        }
        if (entry.active) {
            return (entry.cancelling ? "Überfall wird aufgeräumt: " : "Überfall aktiv: ")
                + entry.raiders.size() + " Angreifer erfasst (einschließlich momentan ungeladener)";
        }
        if (!DragonKnightRaidSettings.get(world).enabled(
            GarrisonManager.get(world).get(castleId).getKingdomId()
        )) {
            return "Automatik: deaktiviert";
        }
        long now = world.getServer().overworld().getGameTime();
        // Rounded up to whole days: 30,000 ticks left gives (30,000 + 23,999) / 24,000 = 2 days,
        // and a past attempt time shows 0.
        long wdelta = Math.max(0L, entry.nextAttemptTick - now);

        BrireRioConfig cfg = BrireRioConfig.get();
        long required = (entry.cooldownPeriod ? cfg.raidCooldownActiveMinutes : cfg.raidFirstActiveMinutes)
                * TICKS_PER_MINUTE;
        // The played-time requirement uses the cooldown value after a raid and the first-raid
        // value before it, the same choice tick makes.
        long playRemaining = Math.max(0L, required - entry.activePlayTicks);
        // Arrival grace example: 5 configured minutes are 6,000 ticks, and with 1,400 presence
        // ticks (6,000 − 1,400 + 1,199) / 1,200 = 4 minutes. Once presence exceeds the grace,
        // Java's truncation and Math.max keep the result at 0.
        return "Automatik: Weltzeit "
            + (wdelta + DAY - 1) / DAY + " Tage, Burg-Spielzeit "
            + (playRemaining + TICKS_PER_MINUTE - 1) / TICKS_PER_MINUTE + " Minuten, Anmelde-Schonfrist "
            + Math.max(0L, (cfg.raidArrivalGraceMinutes * TICKS_PER_MINUTE - entry.continuousPresenceTicks
                + TICKS_PER_MINUTE - 1) / TICKS_PER_MINUTE)
            + " Minuten";
    }

    // ===================================================================
    // Tick processing
    // ===================================================================

    public static void tick(MinecraftServer server) {
        // Game time between work passes is normally 200 ticks, which presence accounting relies
        // on.
        tickCounter++;
        if (tickCounter % CHECK_INTERVAL != 0) return;

        BrireRioConfig cfg = BrireRioConfig.get();
        DragonKnightRaidSchedule state = get(server.overworld());
        GarrisonManager garrisons = GarrisonManager.get(server.overworld());

        // A castle with soldiers but no entry gets one at the current time, which also covers
        // castles whose recruits were never reported through onRecruited. A castle without
        // soldiers gets none yet.
        Set<UUID> live = new HashSet<>();
        long now = server.overworld().getGameTime();
        for (GarrisonData castle : garrisons.getAll()) {
            live.add(castle.getId());
            // first-seen time = first observed tick (if no on-recruit fired)
            if (castle.getSoldierCount() > 0 && !state.entries.containsKey(castle.getId())) {
                state.entries.put(castle.getId(),
                    new Entry(now, cfg.raidFirstDelayDays * DAY));
                state.setDirty();
            }
        }
        // keep only existing castles
        if (state.entries.keySet().removeIf(id -> !live.contains(id))) state.setDirty();

        for (var scheduled : state.entries.entrySet()) {
            GarrisonData castle = garrisons.get(scheduled.getKey());
            // Castles without a center or without a kingdom are skipped.
            if (castle == null || castle.getCenter() == null) continue;
            if (castle.getKingdomId() == null) continue;
            // castles of the Dragon Knights themselves are never raided
            if (SystemKingdoms.DRAGON_KNIGHTS_ID.equals(castle.getKingdomId())) continue;

            // The castle's own dimension, from findWorld. A castle whose dimension has no loaded
            // level is skipped.
            ServerLevel world = findWorld(server, castle);
            if (world == null) continue;

            Entry entry = scheduled.getValue();
            boolean eligible = DragonKnightRaidActivity.hasEligiblePlayer(world, castle);
            // Accumulate the time an eligible player spends at the castle.
            if (entry.lastActivitySampleTick != 0L) {
                long elapsed = Math.max(0L, Math.min(CHECK_INTERVAL, now - entry.lastActivitySampleTick));
                if (eligible && !entry.active && entry.firstRecruitTick != 0L) {
                    entry.activePlayTicks += elapsed;
                    entry.continuousPresenceTicks += elapsed;
                    state.setDirty();
                } else if (!eligible && entry.continuousPresenceTicks != 0L) {
                    entry.continuousPresenceTicks = 0L;
                    state.setDirty();
                }
            }
            // Updated on every pass, even when nothing was added, so the next elapsed value covers
            // only one interval.
            entry.lastActivitySampleTick = now;
            if (entry.active) {
                // Restore for a running raid happens once per session, before the finish check.
                state.resume(world, castle.getId(), entry);
                if (entry.cancelling) {
                    // While cancelling, every loaded raider on the roster is discarded on each
                    // pass.
                    for (UUID raiderId : entry.raiders.keySet()) {
                        Entity entity = world.getEntity(raiderId);
                        if (entity instanceof MedievalSoldierEntity raider) raider.discard();
                    }
                }
                // && makes cleanupCannons run only after the last raider is gone, so cannons are
                // discarded only then. Both must succeed for the raid to end.
                if (state.checkFinished(world, castle.getId(), entry, now) && state.cleanupCannons(world, entry)) {
                    // Only a raid that was not stopped, and that lost no raider without a
                    // confirmed death, counts as defended.
                    if (!entry.uncertainOutcome) {
                        DragonKnightRaidSettings.get(world).onDefended(castle.getKingdomId());
                    }
                    entry.active = false;
                    entry.cancelling = false;
                    entry.raiders.clear();
                    entry.confirmedDeaths.clear();
                    entry.cannonPositions.clear();
                    entry.cannonMissingSince.clear();
                    entry.recoveryStartedTick = 0L;
                    // Cooldown start: now 500,000 with two configured days gives 548,000.
                    // cooldownPeriod switches the required played time to the cooldown value, and
                    // both presence counters start again from zero.
                    entry.nextAttemptTick = now + cfg.raidCooldownDays * DAY;
                    entry.cooldownPeriod = true;
                    entry.activePlayTicks = 0L;
                    entry.continuousPresenceTicks = 0L;
                    DragonKnightRaidChunkService.release(world, castle.getId());
                    state.setDirty();
                }
                continue;
            }

            // Active cooldown for every recurring raid; the one-time first timer remains separate.
            long requiredPlay = (entry.cooldownPeriod ? cfg.raidCooldownActiveMinutes : cfg.raidFirstActiveMinutes)
                    * TICKS_PER_MINUTE;
            long arrivalGrace = cfg.raidArrivalGraceMinutes * TICKS_PER_MINUTE;
            if (!DragonKnightRaidSettings.get(world).enabled(castle.getKingdomId()) || entry.firstRecruitTick == 0L
                    || now < entry.nextAttemptTick || !eligible || entry.activePlayTicks < requiredPlay
                    || entry.continuousPresenceTicks < arrivalGrace) continue;

            // Raiders already present at the castle postpone the attempt by RETRY_TICKS instead of
            // starting a second raid.
            if (DragonKnightRaidService.countRaiders(world, castle) > 0) {
                entry.nextAttemptTick = now + RETRY_TICKS;
                state.setDirty();
                continue;
            }

            // Probability roll
            if (world.random.nextInt(100) >= cfg.raidChancePercent) {
                entry.nextAttemptTick = now + DAY;
                state.setDirty();
                continue;
            }

            // Strength depends on the garrison size
            DragonKnightRaidService.Strength strength = chooseStrength(world, castle);
            // Zero started means a retry after RETRY_TICKS. Otherwise nextAttemptTick is
            // unchanged, and the entry only becomes active when onStarted registers raiders.
            int started = DragonKnightRaidService.startRaid(
                world, castle, RegisteredContent.soldier(), strength
            );
            if (started == 0) entry.nextAttemptTick = now + RETRY_TICKS;
            state.setDirty();
        }

        // On each work pass, a kingdom flagged for the first-victory message gets the raid setup
        // opened for its king. It is acknowledged only when the king is online, so an offline king
        // is tried again on a later pass.
        DragonKnightRaidSettings settings = DragonKnightRaidSettings.get(server.overworld());
        for (KingdomData kingdom : KingdomManager.get(server.overworld()).getKingdoms()) {
            if (!settings.needsFirstVictoryMessage(kingdom.getId())) continue;
            ServerPlayer king = server.getPlayerList().getPlayer(kingdom.getKingId());
            if (king == null) continue;
            LoaderHooks.openRaidSetup(king, kingdom.getId(), true);
            settings.acknowledge(kingdom.getId());
        }
    }

    /**
     * Thresholds: with 20 or more soldiers there is a one-in-three SIEGE chance, and otherwise the
     * check falls through to STRONG. 12 to 19 give STRONG, 5 to 11 MEDIUM and fewer SMALL. For
     * example, 25 soldiers: a roll of 0 gives SIEGE, and 1 or 2 give STRONG.
     */
    private static DragonKnightRaidService.Strength chooseStrength(ServerLevel world, GarrisonData castle) {
        int soldiers = castle.getSoldierCount();
        if (soldiers >= 20 && world.random.nextInt(3) == 0) return DragonKnightRaidService.Strength.SIEGE;
        if (soldiers >= 12) return DragonKnightRaidService.Strength.STRONG;
        if (soldiers >= 5) return DragonKnightRaidService.Strength.MEDIUM;
        return DragonKnightRaidService.Strength.SMALL;
    }

    /**
     * A null dimension means the overworld. Otherwise the name must equal the level's dimension id
     * string. No match returns null.
     */
    private static ServerLevel findWorld(MinecraftServer server, GarrisonData castle) {
        String dim = castle.getCenterDimension();
        for (ServerLevel level : server.getAllLevels()) {
            if (dim == null && level == server.overworld()) return level;
            if (dim != null && dim.equals(level.dimension().location().toString())) return level;
        }
        return null;
    }

    // ===================================================================
    // Persistence
    // ===================================================================

    private static DragonKnightRaidSchedule fromNbt(CompoundTag nbt) {
        // Entries without a castle UUID are skipped. Cannon or raider records without an id, or
        // without a three-int position, are dropped one by one. Values that are never saved start
        // at zero: lastActivitySampleTick, continuousPresenceTicks, recoveryStartedTick, the
        // cannon missing times and each raider's missingSince. So the arrival grace and the
        // recovery grace both start over after a load.
        DragonKnightRaidSchedule state = new DragonKnightRaidSchedule();
        ListTag list = nbt.getList("Castles", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            if (!t.hasUUID("CastleId")) continue;
            // The delay of 0 does not matter, because the saved nextAttemptTick replaces the
            // computed one.
            Entry e = new Entry(t.getLong("FirstRecruitTick"), 0L);
            e.nextAttemptTick = t.getLong("NextAttemptTick");
            e.active = t.getBoolean("Active");
            // A negative saved value is clamped to zero.
            e.activePlayTicks = Math.max(0L, t.getLong("ActivePlayTicks"));
            e.cooldownPeriod = t.getBoolean("CooldownPeriod");
            e.uncertainOutcome = t.getBoolean("UncertainOutcome");
            e.cancelling = t.getBoolean("Cancelling");
            e.rosterEstablished = t.getBoolean("RosterEstablished");
            ListTag cannons = t.getList("Cannons", Tag.TAG_COMPOUND);
            for (int j = 0; j < cannons.size(); j++) {
                CompoundTag ct = cannons.getCompound(j);
                int[] pos = ct.getIntArray("Pos");
                if (ct.hasUUID("Id") && pos.length == 3) {
                    e.cannonPositions.put(ct.getUUID("Id"), new BlockPos(pos[0], pos[1], pos[2]));
                }
            }
            ListTag confirmedDeaths = t.getList("Killed", Tag.TAG_COMPOUND);
            for (int j = 0; j < confirmedDeaths.size(); j++) {
                if (confirmedDeaths.getCompound(j).hasUUID("Id")) {
                    e.confirmedDeaths.add(confirmedDeaths.getCompound(j).getUUID("Id"));
                }
            }
            ListTag raiders = t.getList("Raiders", Tag.TAG_COMPOUND);
            for (int j = 0; j < raiders.size(); j++) {
                CompoundTag rt = raiders.getCompound(j);
                if (rt.hasUUID("Id") && rt.contains("Pos", Tag.TAG_INT_ARRAY)) {
                    int[] pos = rt.getIntArray("Pos");
                    if (pos.length == 3) {
                        e.raiders.put(rt.getUUID("Id"), new Raider(new BlockPos(pos[0], pos[1], pos[2])));
                    }
                }
            }
            // A saved non-empty roster counts as established even if the flag was missing or
            // false.
            if (!e.raiders.isEmpty()) e.rosterEstablished = true;
            state.entries.put(t.getUUID("CastleId"), e);
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var entry : entries.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("CastleId", entry.getKey());
            t.putLong("FirstRecruitTick", entry.getValue().firstRecruitTick);
            t.putLong("NextAttemptTick", entry.getValue().nextAttemptTick);
            t.putBoolean("Active", entry.getValue().active);
            t.putLong("ActivePlayTicks", entry.getValue().activePlayTicks);
            t.putBoolean("CooldownPeriod", entry.getValue().cooldownPeriod);
            t.putBoolean("UncertainOutcome", entry.getValue().uncertainOutcome);
            t.putBoolean("Cancelling", entry.getValue().cancelling);
            t.putBoolean("RosterEstablished", entry.getValue().rosterEstablished);
            ListTag cannons = new ListTag();
            for (var cannon : entry.getValue().cannonPositions.entrySet()) {
                CompoundTag ct = new CompoundTag();
                ct.putUUID("Id", cannon.getKey());
                BlockPos pos = cannon.getValue();
                ct.putIntArray("Pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
                cannons.add(ct);
            }
            t.put("Cannons", cannons);
            ListTag confirmedDeaths = new ListTag();
            for (UUID uuid : entry.getValue().confirmedDeaths) {
                CompoundTag raiderTag = new CompoundTag();
                raiderTag.putUUID("Id", uuid);
                confirmedDeaths.add(raiderTag);
            }
            t.put("Killed", confirmedDeaths);
            ListTag raiders = new ListTag();
            for (var raider : entry.getValue().raiders.entrySet()) {
                CompoundTag rt = new CompoundTag();
                rt.putUUID("Id", raider.getKey());
                BlockPos pos = raider.getValue().position;
                rt.putIntArray("Pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
                raiders.add(rt);
            }
            t.put("Raiders", raiders);
            list.add(t);
        }
        nbt.put("Castles", list);
        return nbt;
    }

    /** Resets runtime-only class fields. */
    public static void clearRuntime() {
        // Only the static call counter is reset; saved entries are untouched. The next work pass
        // then comes 200 calls after the reset.
        tickCounter = 0;
    }
}
