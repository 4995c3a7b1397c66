/*
 * Creates, starts, tracks and removes Drachenritter armies through the brirerio army commands. The
 * spawn path checks a per-player cooldown, lays out a unit list for the chosen size, and searches
 * the terrain for a spot where every unit fits. It then builds and equips every entity before
 * adding any of them, and rolls back whatever was added if a later step fails. Each entity carries
 * an army-id tag that ties it to an Army record in DragonKnightArmyState; load checks, death
 * handling and removal match these tags against the record's alive, horse and cannon sets.
 * Soldiers stay frozen, invulnerable and tagged as waiting until the start command releases them.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.entity.cannon.FieldCannonEntity;
import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.armor.ArmorTier;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcEquipmentProfile;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcPreferredMeleeWeapon;
import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.core.NpcTargetPolicy;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentService;
import com.brirerio.mod.platform.RegisteredContent;
import com.brirerio.mod.registry.ModItems;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Spawns, starts and tracks the Drachenritter army. */
public final class DragonKnightArmyService {
    /**
     * Prefix for a tag that ends in the army's UUID. It is put on soldiers, horses and cannons,
     * and the UUID is parsed back out of it to find the army record.
     */
    private static final String ARMY = "mm_army_id_";
    /**
     * Marks a soldier as an army member; armyId returns null for soldiers without this tag, even
     * when they carry an id tag.
     */
    private static final String MEMBER = "mm_army_member";
    /**
     * Present from spawn until the battle starts; active() treats soldiers with it as not yet
     * fighting.
     */
    private static final String WAIT = "mm_army_waiting";
    /**
     * Put on ranked units and guards at equip time; onDeath uses it to choose between the
     * elite-sword drop and the normal loot path.
     */
    private static final String ELITE = "mm_army_elite";
    /**
     * Largest allowed gap, in blocks, between the lowest and highest placed ground Y across the
     * whole formation, cannon ground included.
     */
    private static final int MAX_FORMATION_RELIEF = 30;
    /**
     * How far, as a square ring in blocks, the second placement pass may move a unit away from its
     * planned column.
     */
    private static final int LOCAL_SEARCH_RADIUS = 3;

    private DragonKnightArmyService() {
    }

    /**
     * One planned soldier. lateral is an offset along the side direction, clockwise of the
     * player's facing, and depth is an offset along the facing, both counted from the formation
     * base. A unit counts as elite when it has any rank or is a bodyguard.
     */
    private record Unit(NpcRole role, NpcRank rank, boolean guard, int lateral, int depth) {
        boolean mounted() {
            return role == NpcRole.MOUNTED_KNIGHT || role == NpcRole.MOUNTED_ARCHER;
        }

        boolean elite() {
            return rank != NpcRank.NONE || guard;
        }
    }

    /**
     * Small layout of 56 units: 6 leaders, 10 knights, 15 swordsmen, 10 archers, 5 crossbowmen and
     * 10 riders on the flanks. The general must stay at index 0, because spawn records the first
     * prepared soldier as the army's general.
     */
    private static List<Unit> small() {
        var u = new ArrayList<Unit>();
        u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.GENERAL, false, 0, 20));
        u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.NONE, true, -2, 20));
        u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.NONE, true, 2, 20));
        u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.CAPTAIN, false, 0, 16));
        u.add(new Unit(NpcRole.KNIGHT, NpcRank.CAPTAIN, false, -8, 12));
        u.add(new Unit(NpcRole.KNIGHT, NpcRank.CAPTAIN, false, 8, 12));
        rows(u, NpcRole.KNIGHT, 10, 0);
        rows(u, NpcRole.SWORDSMAN, 15, 4);
        rows(u, NpcRole.ARCHER, 10, 10);
        rows(u, NpcRole.CROSSBOWMAN, 5, 14);
        for (int i = 0; i < 5; i++) {
            // The two flank columns sit at lateral -12 and 12, one rider every 3 blocks of depth
            // (0, 3, …, 12).
            u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.NONE, false, -12, i * 3));
            u.add(new Unit(NpcRole.MOUNTED_ARCHER, NpcRank.NONE, false, 12, i * 3));
        }
        return u;
    }

    /**
     * Medium uses scale 2 (width 10, 106 units) and large uses scale 4 (width 20, 211 units: 9
     * leaders, 160 foot, 40 riders and 2 cannoneers). The general is again added first so it lands
     * at index 0.
     */
    private static List<Unit> formation(ArmyLootPolicy.Size size) {
        if (size == ArmyLootPolicy.Size.SMALL) return small();
        var large = size == ArmyLootPolicy.Size.LARGE;
        // width is the number of units per row; side captains sit 2 blocks outside the row ends at
        // ±(width + 2).
        var scale = large ? 4 : 2;
        var width = 5 * scale;
        var u = new ArrayList<Unit>();
        u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.GENERAL, false, 0, 24));
        u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.NONE, true, -3, 24));
        u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.NONE, true, 3, 24));
        u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.CAPTAIN, false, 0, 20));
        u.add(new Unit(NpcRole.KNIGHT, NpcRank.CAPTAIN, false, -width - 2, 16));
        u.add(new Unit(NpcRole.KNIGHT, NpcRank.CAPTAIN, false, width + 2, 16));
        if (large) {
            u.add(new Unit(NpcRole.KNIGHT, NpcRank.CAPTAIN, false, -width - 2, 6));
            u.add(new Unit(NpcRole.KNIGHT, NpcRank.CAPTAIN, false, width + 2, 6));
            u.add(new Unit(NpcRole.KNIGHT, NpcRank.CAPTAIN, false, 0, 17));
        }
        rowsWide(u, NpcRole.KNIGHT, 10 * scale, 0, width);
        rowsWide(u, NpcRole.SWORDSMAN, 15 * scale, 4, width);
        rowsWide(u, NpcRole.ARCHER, 10 * scale, 10, width);
        rowsWide(u, NpcRole.CROSSBOWMAN, 5 * scale, 14, width);
        for (int i = 0; i < 5 * scale; i++) {
            // Every 10 riders start a new lane 4 blocks further out. Example for large with width
            // 20: riders 0 to 9 sit at lateral ±27 and riders 10 to 19 at ±31, with depth (i % 10)
            // × 3 running from 0 to 27.
            var lane = i / 10;
            var depth = (i % 10) * 3;
            u.add(new Unit(NpcRole.MOUNTED_KNIGHT, NpcRank.NONE, false, -width - 7 - lane * 4, depth));
            u.add(new Unit(NpcRole.MOUNTED_ARCHER, NpcRank.NONE, false, width + 7 + lane * 4, depth));
        }
        // Large armies get one cannoneer on each side at ±(width + 15) = ±35; checkPlacement also
        // places a cannon for each of them.
        if (large) for (var side : new int[] {-1, 1}) u.add(new Unit(
                NpcRole.CANNONEER, NpcRank.NONE, false, side * (width + 15), 4));
        return u;
    }

    /**
     * Fills rows of width units spaced 2 blocks apart and centred on lateral 0. Example with width
     * 10: i = 0 gives lateral -9, i = 9 gives 9, and i = 10 wraps back to -9 one row deeper at
     * depth + 2.
     */
    private static void rowsWide(List<Unit> u, NpcRole role, int count, int depth, int width) {
        for (var i = 0; i < count; i++) u.add(new Unit(role, NpcRank.NONE, false,
                (i % width) * 2 - (width - 1), depth + (i / width) * 2));
    }

    /**
     * Fixed five-wide rows: i % 5 - 2 runs from -2 to 2, so laterals are -4 to 4 in steps of 2,
     * and every fifth unit starts a new row 2 blocks deeper.
     */
    private static void rows(List<Unit> u, NpcRole role, int count, int depth) {
        for (int i = 0; i < count; i++) {
            u.add(new Unit(role, NpcRank.NONE, false, (i % 5 - 2) * 2, depth + (i / 5) * 2));
        }
    }

    /**
     * Returns the UUID from the first prefixed tag that parses; tags that fail to parse are
     * skipped. Gives null for a null soldier or one without the member tag.
     */
    public static UUID armyId(MedievalSoldierEntity s) {
        if (!isArmy(s)) return null;
        for (var tag : s.getTags()) if (tag.startsWith(ARMY)) try {
            return UUID.fromString(tag.substring(ARMY.length()));
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    public static boolean isArmy(MedievalSoldierEntity s) {
        return s != null && s.getTags().contains(MEMBER);
    }

    public static boolean waiting(MedievalSoldierEntity s) {
        return s.getTags().contains(WAIT);
    }

    /**
     * False when the first soldier has no army id, so two soldiers outside any army never count as
     * allies here.
     */
    public static boolean sameArmy(MedievalSoldierEntity a, MedievalSoldierEntity b) {
        var id = armyId(a);
        return id != null && id.equals(armyId(b));
    }

    public static boolean active(MedievalSoldierEntity s) {
        return isArmy(s) && !waiting(s) && s.isAlive();
    }

    /**
     * Only an active soldier picks targets. It never targets its own mount or anything tagged as a
     * machinery mount. Players count unless they are in creative mode. Other soldiers count only
     * when they are from a different army and also not from the Drachenritter kingdom. Any other
     * living entity counts only if the target policy classes it as a monster.
     */
    public static boolean hostileTo(MedievalSoldierEntity s, LivingEntity t) {
        if (!active(s) || t == null || t == s || !t.isAlive() || t.isSpectator() || t == s.getVehicle()
                || t.getTags().contains("medieval_machinery_mount")) return false;
        if (t instanceof Player p) return !p.isCreative();
        if (t instanceof MedievalSoldierEntity other) return !sameArmy(s, other)
                && !SystemKingdoms.DRAGON_KNIGHTS_ID.equals(other.getNpcIdentity().getKingdomId());
        return NpcTargetPolicy.isMonsterMob(t);
    }

    /**
     * Gate for spawn and start: armies must be enabled in config, and when they are op-only the
     * source also needs permission level 2.
     */
    private static boolean allowed(CommandSourceStack s) {
        var c = BrireRioConfig.get();
        return c.armyCommandsEnabled && (!c.armyCommandsOpOnly || s.hasPermission(2));
    }

    /**
     * Status is also open to level-2 sources when army commands are disabled, and remove always
     * needs level 2 whatever the config says. remove without an id targets the calling player's
     * own army.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d, EntityType<MedievalSoldierEntity> type) {
        d.register(Commands.literal("brirerio").then(Commands.literal("army")
                .then(Commands.literal("spawn").requires(DragonKnightArmyService::allowed)
                        .then(Commands.literal("small").executes(c -> spawn(
                                c.getSource(), type, ArmyLootPolicy.Size.SMALL)))
                        .then(Commands.literal("medium").executes(c -> spawn(
                                c.getSource(), type, ArmyLootPolicy.Size.MEDIUM)))
                        .then(Commands.literal("large").executes(c -> spawn(
                                c.getSource(), type, ArmyLootPolicy.Size.LARGE))))
                .then(Commands.literal("start").requires(DragonKnightArmyService::allowed).then(Commands.literal("battle")
                        .executes(c -> start(c.getSource()))))
                .then(Commands.literal("status").requires(s -> allowed(s) || s.hasPermission(2))
                        .executes(c -> status(c.getSource())))
                .then(Commands.literal("remove").requires(s -> s.hasPermission(2)).executes(c -> remove(
                        c.getSource(), null)).then(Commands.argument("id", UuidArgument.uuid())
                        .executes(c -> remove(c.getSource(), UuidArgument.getUuid(c, "id")))))));
    }

    /**
     * Sends the army message with the given key and returns 0, which Brigadier treats as a failed
     * command result.
     */
    private static int error(CommandSourceStack source, String key) {
        source.sendFailure(Component.translatable("message.medieval-machinery.army." + key));
        return 0;
    }

    /**
     * Spawns one army for the calling player, who may own at most one in any dimension. Returns
     * the unit count on success and 0 on any failure.
     */
    private static int spawn(CommandSourceStack source, EntityType<MedievalSoldierEntity> type,
            ArmyLootPolicy.Size size) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return error(source, "player_only");
        var world = source.getLevel();
        var state = DragonKnightArmyState.get(world);
        if (findOwner(world, player.getUUID()) != null) return error(source, "already_exists");
        // Cooldowns live in the overworld's state whichever dimension the command runs in, so they
        // use a single clock.
        var cooldowns = DragonKnightArmyState.get(world.getServer().overworld());
        var now = world.getServer().overworld().getGameTime();
        // Minutes clamped to 0..1440 and converted at 1200 ticks per minute. Example: a 30-minute
        // cooldown is 36000 ticks; spawned at tick 1000 and retried at tick 20000, the check 1000
        // > -16000 holds, remaining is 17000 ticks and (17000 + 1199) / 1200 rounds up to 15
        // minutes. A player with no entry gets Long.MIN_VALUE and is never blocked, and
        // permission-level-2 sources skip the check.
        var cooldown = Math.max(0, Math.min(1440, BrireRioConfig.get().armySpawnCooldownMinutes));
        if (!source.hasPermission(2) && cooldown > 0 && cooldowns.cooldowns.getOrDefault(
                player.getUUID(), Long.MIN_VALUE) > now - cooldown * 1200L) {
            var remaining = cooldowns.cooldowns.get(player.getUUID()) + cooldown * 1200L - now;
            source.sendFailure(Component.translatable("message.medieval-machinery.army.cooldown",
                    (remaining + 1199) / 1200));
            return 0;
        }
        // The formation extends away from the player along their facing, and every entity is
        // turned back toward the player.
        var front = player.getDirection();
        var side = front.getClockWise();
        var yaw = front.getOpposite().toYRot();
        var units = formation(size);
        var search = findFormation(world, player.blockPosition(), front, side, units);
        if (search.slots() == null) return error(source, search.failure());

        // First phase: create, position and equip everything without adding it to the world. A
        // return in this loop therefore leaves the world unchanged.
        var prepared = new ArrayList<MedievalSoldierEntity>();
        var battery = new LinkedHashMap<Integer, FieldCannonEntity>();
        var id = UUID.randomUUID();
        var swordsmen = new ArrayList<Integer>();
        // Diamond swords go to a shuffled subset of the swordsmen, seeded by the army id, so the
        // same id always picks the same soldiers. The counts (4, 12 or 36) are below the swordsman
        // totals (15, 30 or 60).
        for (int i = 0; i < units.size(); i++) if (units.get(i).role() == NpcRole.SWORDSMAN) swordsmen.add(i);
        Collections.shuffle(swordsmen, new Random(id.getLeastSignificantBits()));
        var diamond = new HashSet<>(swordsmen.subList(0, diamondSwordCount(size)));
        var spearRiders = mountedSpearIndices(units, id);
        for (int i = 0; i < units.size(); i++) {
            var u = units.get(i);
            var slot = search.slots()[i];
            var pos = slot.soldier();
            var s = type.create(world);
            if (s == null) return error(source, "spawn_failed");
            s.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);
            s.setYHeadRot(yaw);
            s.setYBodyRot(yaw);
            equip(s, u, id, diamond.contains(i), spearRiders.contains(i));
            prepared.add(s);
            if (slot.cannon() != null) {
                var ground = slot.cannon();
                var cannon = RegisteredContent.fieldCannon().create(world);
                if (cannon == null) return error(source, "spawn_failed");
                cannon.moveTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5, yaw, 0);
                cannon.setBaseYaw(yaw);
                cannon.setInvulnerable(true);
                cannon.addTag(ARMY + id);
                // The cannon is tested against blocks and entities at its final position before
                // anything is added.
                if (!world.noCollision(cannon) || !world.getEntities(cannon, cannon.getBoundingBox()).isEmpty()) {
                    return error(source, "terrain_cannon");
                }
                battery.put(i, cannon);
            }
        }

        // prepared.get(0) is the general, because every layout adds it first; its UUID is already
        // fixed at creation time.
        var a = new DragonKnightArmyState.Army(
                id, player.getUUID(), prepared.get(0).getUUID(), size, units.size());
        // Second phase: add entities in order, recording each in spawned so that a failure can
        // roll back everything added so far.
        var spawned = new ArrayList<Entity>();
        for (int i = 0; i < units.size(); i++) {
            var u = units.get(i);
            var s = prepared.get(i);
            if (!world.addFreshEntity(s)) { rollback(spawned); return error(source, "spawn_failed"); }
            spawned.add(s);
            a.alive.add(s.getUUID());
            if (u.guard()) a.guards.add(s.getUUID());
            if (u.mounted()) {
                // The soldier's position is saved before the mount is created, and the horse is
                // then moved to exactly that spot.
                var x = s.getX();
                var y = s.getY();
                var z = s.getZ();
                s.createRecruitMount();
                // Failure here covers any case where the soldier does not end up riding a horse.
                if (!(s.getVehicle() instanceof Horse horse)) { rollback(spawned); return error(source, "spawn_failed"); }
                horse.moveTo(x, y, z, yaw, 0);
                horse.setNoAi(true);
                horse.setInvulnerable(true);
                horse.addTag(ARMY + id);
                spawned.add(horse);
                a.horses.add(horse.getUUID());
            }
        }
        // Cannons are added only after every soldier, so the cannoneer at the same index is
        // already in the world when it is assigned as operator.
        for (var entry : battery.entrySet()) {
            var cannon = entry.getValue();
            if (!world.addFreshEntity(cannon)) { rollback(spawned); return error(source, "spawn_failed"); }
            spawned.add(cannon);
            a.cannons.add(cannon.getUUID());
            if (!NpcMachineAssignmentService.assign(prepared.get(entry.getKey()), cannon, MachineCrewRole.OPERATOR)) {
                rollback(spawned);
                return error(source, "spawn_failed");
            }
        }
        state.armies.put(id, a);
        state.setDirty();
        // Only non-op spawns record a cooldown. Entries older than 24 × 72000 ticks, which is 24
        // hours at 20 ticks per second, are pruned at the same time.
        if (!source.hasPermission(2) && cooldown > 0) {
            cooldowns.cooldowns.entrySet().removeIf(entry -> entry.getValue() < now - 24L * 72000L);
            cooldowns.cooldowns.put(player.getUUID(), now);
            cooldowns.setDirty();
        }
        source.sendSuccess(() -> Component.translatable("message.medieval-machinery.army.spawned",
                a.initialCount, a.horses.size(), a.cannons.size(), a.id.toString()), false);
        return a.initialCount;
    }

    /**
     * Result for one unit: soldier ground block and its reserved box, plus cannon ground block and
     * box for a cannoneer; the cannon fields are null for everyone else.
     */
    private record Placement(BlockPos soldier, AABB space, BlockPos cannon, AABB cannonSpace) {
    }

    /**
     * slots is non-null only when every unit was placed. Otherwise failure holds a message key and
     * count the number of units that did fit.
     */
    private record PlacementSearch(Placement[] slots, String failure, int count) {
    }

    private record Candidate(Placement placement, String failure) {
    }

    /**
     * Tries twelve bases, at distances 24, 32, 40 and 16 ahead of the player, each unshifted and
     * then shifted 8 blocks to either side. The first complete plan wins. Otherwise the attempt
     * that placed the most units supplies the error; the starting count of -1 makes sure the first
     * attempt always replaces the default.
     */
    private static PlacementSearch findFormation(ServerLevel world, BlockPos player,
            Direction front, Direction side, List<Unit> units) {
        var best = new PlacementSearch(null, "terrain", -1);
        for (var distance : new int[] {24, 32, 40, 16}) for (var shift : new int[] {0, -8, 8}) {
            var base = player.relative(front, distance).relative(side, shift);
            var attempt = planFormation(world, base, front, side, units);
            if (attempt.slots() != null) return attempt;
            if (attempt.count() > best.count()) best = attempt;
        }
        return best;
    }

    /**
     * Plans one base. Cannoneers go first, then riders, then foot soldiers, so the larger
     * footprints claim space before the small ones. Pass 0 tries only each unit's exact column.
     * Pass 1 retries the units still unplaced on square rings of radius 1 to 3 around their
     * columns, taking the first free cell.
     */
    private static PlacementSearch planFormation(ServerLevel world, BlockPos base,
            Direction front, Direction side, List<Unit> units) {
        var result = new Placement[units.size()];
        var reserved = new ArrayList<AABB>();
        var order = new ArrayList<Integer>();
        for (int i = 0; i < units.size(); i++) order.add(i);
        order.sort(Comparator.comparingInt(i -> units.get(i).role() == NpcRole.CANNONEER ? 0
                : units.get(i).mounted() ? 1 : 2));
        // Range of Y values placed so far; each new placement must keep the whole range within the
        // relief limit.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int count = 0;
        var failures = new String[units.size()];
        for (int pass = 0; pass < 2; pass++) for (int i : order) {
            if (result[i] != null) continue;
            var u = units.get(i);
            var column = base.relative(side, u.lateral()).relative(front, u.depth());
            Candidate chosen = null;
            for (int radius = pass == 0 ? 0 : 1; radius <= (pass == 0 ? 0 : LOCAL_SEARCH_RADIUS); radius++) {
            candidates:
                for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only the cells on the ring's edge, so radius 1 checks 8 cells, radius
                    // 2 checks 16 and radius 3 checks 24, and no cell is tried twice.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    var c = checkPlacement(world, column.offset(dx, 0, dz), front, u, reserved, minY, maxY);
                    if (c.placement() != null) {
                        chosen = c;
                        break candidates;
                    }
                    // Keeps the first reason found for each unit, but a later, more specific
                    // reason replaces "terrain_unloaded".
                    if (failures[i] == null || "terrain_unloaded".equals(failures[i])) {
                        failures[i] = c.failure();
                    }
                }
                if (chosen != null) break;
            }
            if (chosen == null) continue;
            var p = chosen.placement();
            result[i] = p;
            reserved.add(p.space());
            if (p.cannonSpace() != null) reserved.add(p.cannonSpace());
            count++;
            minY = Math.min(minY, p.soldier().getY());
            maxY = Math.max(maxY, p.soldier().getY());
            if (p.cannon() != null) {
                minY = Math.min(minY, p.cannon().getY());
                maxY = Math.max(maxY, p.cannon().getY());
            }
        }
        // On failure, the reported reason is that of the first unplaced unit in placement order,
        // which favours cannoneers and riders.
        if (count == units.size()) return new PlacementSearch(result, null, count);
        for (int i : order) if (result[i] == null) {
            return new PlacementSearch(null, failures[i] == null ? "terrain" : failures[i], count);
        }
        return new PlacementSearch(null, "terrain", count);
    }

    private static Candidate rejected(String reason) {
        return new Candidate(null, reason);
    }

    /**
     * Checks run from cheapest to strictest, and each failure returns a specific message key.
     * Riders also need the blocks one around their column to be in loaded chunks, and get a wider
     * and taller box (0.8 radius, 3 high) than foot soldiers (0.35, 2).
     */
    private static Candidate checkPlacement(ServerLevel world, BlockPos column,
            Direction front, Unit unit, List<AABB> reserved, int minY, int maxY) {
        var margin = unit.mounted() ? 1 : 0;
        if (!loadedArea(world, column, margin)) return rejected("terrain_unloaded");
        var pos = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        if (!validGround(world, pos)) return rejected("terrain_ground");
        if (!withinRelief(pos.getY(), minY, maxY)) return rejected("terrain_height");
        var space = footprint(pos, unit.mounted() ? 0.8 : 0.35, unit.mounted() ? 3.0 : 2.0);
        if (!freeSpace(world, space, reserved)) return rejected("terrain_blocked");
        if (unit.role() != NpcRole.CANNONEER) {
            return new Candidate(new Placement(pos, space, null, null), null);
        }
        // The cannon column lies 4 blocks from the cannoneer back toward the player.
        var cannonColumn = column.relative(front.getOpposite(), 4);
        if (!loadedArea(world, cannonColumn, 1)) return rejected("terrain_unloaded");
        var ground = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cannonColumn);
        // Cannon ground may differ from the cannoneer's ground by at most one block.
        if (!validGround(world, ground) || Math.abs(ground.getY() - pos.getY()) > 1) {
            return rejected("terrain_cannon");
        }
        // All 9 columns under the 3×3 cannon area must be valid ground at exactly the same height.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            var support = world.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cannonColumn.offset(dx, 0, dz));
            if (!validGround(world, support) || support.getY() != ground.getY()) {
                return rejected("terrain_cannon");
            }
        }
        // The relief check includes the cannoneer's own Y, which is not yet in minY/maxY.
        if (!withinRelief(ground.getY(), Math.min(minY, pos.getY()), Math.max(maxY, pos.getY()))) {
            return rejected("terrain_height");
        }
        var cannon = footprint(ground, 1.05, 1.85);
        // The cannoneer's box is not yet reserved, so the cannon is also kept from overlapping it
        // directly.
        if (!freeSpace(world, cannon, reserved) || horizontalOverlap(cannon, space)) {
            return rejected("terrain_cannon");
        }
        return new Candidate(new Placement(pos, space, ground, cannon), null);
    }

    /**
     * The first placement always passes because minY is still the sentinel. Example: with a range
     * of 60 to 80, y = 95 gives 95 - 60 = 35 > 30 and is rejected, while y = 88 gives 28 and
     * passes.
     */
    private static boolean withinRelief(int y, int minY, int maxY) {
        return minY == Integer.MAX_VALUE || Math.max(maxY, y) - Math.min(minY, y) <= MAX_FORMATION_RELIEF;
    }

    /**
     * Checks every block position in a (2 × margin + 1)² square around pos, so the area can reach
     * into a neighbouring chunk near a chunk edge.
     */
    private static boolean loadedArea(ServerLevel world, BlockPos pos, int margin) {
        for (int dx = -margin; dx <= margin; dx++) for (int dz = -margin; dz <= margin; dz++) {
            if (!world.hasChunkAt(pos.offset(dx, 0, dz))) return false;
        }
        return true;
    }

    /**
     * Ground needs to be inside the world border, the block beneath must pass isRedstoneConductor,
     * which serves as the solidity test here, and neither that block nor the standing block may
     * hold fluid.
     */
    private static boolean validGround(ServerLevel world, BlockPos pos) {
        return world.getWorldBorder().isWithinBounds(pos)
                && world.getBlockState(pos.below()).isRedstoneConductor(world, pos.below())
                && world.getFluidState(pos).isEmpty()
                && world.getFluidState(pos.below()).isEmpty();
    }

    /**
     * Box centred on the block centre and rising from the block's Y. Example: radius 0.35 at x =
     * 10 spans x 10.15 to 10.85.
     */
    private static AABB footprint(BlockPos p, double radius, double height) {
        return new AABB(p.getX() + 0.5 - radius, p.getY(), p.getZ() + 0.5 - radius,
                p.getX() + 0.5 + radius, p.getY() + height, p.getZ() + 0.5 + radius);
    }

    /**
     * Uses strict comparisons, so boxes that only touch at an edge do not overlap. Y is ignored,
     * so stacked boxes still collide.
     */
    private static boolean horizontalOverlap(AABB a, AABB b) {
        return a.minX < b.maxX && a.maxX > b.minX && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    /**
     * The reserved boxes are checked first, then block collision and any entity inside the box.
     */
    private static boolean freeSpace(ServerLevel world, AABB space, List<AABB> reserved) {
        for (var other : reserved) if (horizontalOverlap(space, other)) return false;
        return world.noCollision(space) && world.getEntities((Entity) null, space).isEmpty();
    }

    /**
     * Discards in reverse order of adding. Soldiers also lose their machine assignment and
     * soldier-registry entry, while horses and cannons are simply discarded.
     */
    private static void rollback(List<Entity> spawned) {
        for (int i = spawned.size() - 1; i >= 0; i--) {
            var e = spawned.get(i);
            if (e instanceof MedievalSoldierEntity s) {
                NpcMachineAssignmentService.clear(s);
                if (s.level() instanceof ServerLevel world) SoldierRegistryManager.get(world).remove(s.getUUID());
            }
            e.discard();
        }
    }

    static int diamondSwordCount(ArmyLootPolicy.Size size) {
        return switch (size) {
            case SMALL -> 4;
            case MEDIUM -> 12;
            case LARGE -> 36;
        };
    }

    /**
     * Half of all mounted knights, rounded down, get spears, but only non-elite ones qualify, and
     * the shuffle is seeded by the army id. Example for small: 9 mounted knights give 4 spears,
     * drawn from the 5 flank riders.
     */
    private static Set<Integer> mountedSpearIndices(List<Unit> units, UUID id) {
        var mounted = 0;
        var candidates = new ArrayList<Integer>();
        for (int i = 0; i < units.size(); i++) {
            var unit = units.get(i);
            if (unit.role() != NpcRole.MOUNTED_KNIGHT) continue;
            mounted++;
            if (!unit.elite()) candidates.add(i);
        }
        Collections.shuffle(candidates, new Random(id.getMostSignificantBits()));
        return new HashSet<>(candidates.subList(0, Math.min(mounted / 2, candidates.size())));
    }

    /**
     * Sets the Drachenritter identity, order armour made from a stamped netherite sigil, and a
     * weapon. Elites get upgraded netherite armour and a netherite sword whatever their role, so
     * the diamond and spear flags only affect non-elites.
     */
    private static void equip(MedievalSoldierEntity s, Unit u, UUID id,
            boolean diamond, boolean spear) {
        var ids = s.getNpcIdentity();
        ids.setOwnerId(SystemKingdoms.DRAGON_KNIGHTS_KING_ID);
        ids.setKingdomId(SystemKingdoms.DRAGON_KNIGHTS_ID);
        ids.setCastleId(null);
        s.setNpcRole(u.role());
        s.setNpcRank(u.rank());
        s.setOrderStyle(OrderStyle.NETHERITE);
        var general = u.rank() == NpcRank.GENERAL;
        s.setArmorTier(general ? ArmorTier.NETHERITE_GENERAL
                : u.elite() ? ArmorTier.NETHERITE_ORDER : ArmorTier.ORDER);
        var seal = new ItemStack(ModItems.ORDER_SIGIL_NETHERITE);
        OrderSigilItem.stamp(seal, SystemKingdoms.DRAGON_KNIGHTS_ID, OrderStyle.NETHERITE, "Drachenritter");
        var armor = general
                ? new MedievalArmorItem[] {ModItems.GENERAL_HELMET, ModItems.GENERAL_CHESTPLATE,
                        ModItems.GENERAL_LEGGINGS, ModItems.GENERAL_BOOTS}
                : new MedievalArmorItem[] {ModItems.ORDER_HELMET, ModItems.ORDER_CHESTPLATE,
                        ModItems.ORDER_LEGGINGS, ModItems.ORDER_BOOTS};
        var slots = new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (int i = 0; i < 4; i++) {
            var stack = MedievalArmorItem.createFromSigil(armor[i], seal);
            s.setItemSlot(slots[i], u.elite() ? MedievalArmorItem.upgradeToNetherite(stack) : stack);
        }
        Item weapon = u.elite() ? Items.NETHERITE_SWORD : switch (u.role()) {
            case MOUNTED_KNIGHT -> spear ? ModItems.IRON_WAR_SPEAR : Items.IRON_SWORD;
            case CROSSBOWMAN -> Items.CROSSBOW;
            case ARCHER, MOUNTED_ARCHER -> Items.BOW;
            default -> diamond ? Items.DIAMOND_SWORD : Items.IRON_SWORD;
        };
        s.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapon));
        DragonKnightShieldEquipment.equip(s, u.role(), weapon);
        if (u.role() == NpcRole.MOUNTED_KNIGHT) {
            s.setPreferredMeleeWeapon(spear
                    ? NpcPreferredMeleeWeapon.SPEAR : NpcPreferredMeleeWeapon.SWORD);
        }
        // Drop chance 0 on every slot leaves all death drops to onDeath's loot rules.
        for (var slot : EquipmentSlot.values()) s.setDropChance(slot, 0);
        s.addTag(ARMY + id);
        s.addTag(MEMBER);
        s.addTag(WAIT);
        if (u.elite()) s.addTag(ELITE);
        // The soldier is left frozen: home at its spawn block, holding position, passive, with no
        // AI and invulnerable until start clears these.
        s.setHomePosition(s.blockPosition());
        s.setCombatStance(NpcCombatStance.PASSIVE);
        s.setOrderType(NpcOrderType.HOLD_POSITION);
        s.setNoAi(true);
        s.setInvulnerable(true);
        s.setPersistenceRequired();
        s.setHealth(s.getMaxHealth());
    }

    /**
     * All or nothing: returns null as soon as any member in the alive set is not loaded in this
     * world, is dead, or carries a different army id. This stops start from releasing only part of
     * an army.
     */
    private static List<MedievalSoldierEntity> loaded(ServerLevel world, DragonKnightArmyState.Army a) {
        var list = new ArrayList<MedievalSoldierEntity>();
        for (var id : a.alive) if (world.getEntity(id) instanceof MedievalSoldierEntity s
                && s.isAlive() && a.id.equals(armyId(s))) list.add(s); else return null;
        return list;
    }

    /**
     * Looks up the owner's army only in the command's own level. Soldiers, general and cannons are
     * all checked before any state changes, so a failed start leaves the army waiting.
     */
    private static int start(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return error(source, "player_only");
        var world = source.getLevel();
        var state = DragonKnightArmyState.get(world);
        var a = state.forOwner(player.getUUID());
        if (a == null) return error(source, "missing");
        if (a.started) return error(source, "already_started");
        var list = loaded(world, a);
        if (list == null) return error(source, "unloaded");
        if (!(world.getEntity(a.general) instanceof MedievalSoldierEntity general)) {
            return error(source, "unloaded");
        }
        for (var id : a.cannons) {
            var entity = world.getEntity(id);
            if (!(entity instanceof FieldCannonEntity cannon)
                    || !cannon.getTags().contains(ARMY + a.id)) {
                return error(source, "unloaded");
            }
        }
        for (var id : a.cannons) {
            var entity = world.getEntity(id);
            if (entity instanceof FieldCannonEntity cannon) {
                cannon.setInvulnerable(false);
            }
        }
        // Set before the soldiers are released; from now on onDeath pays out loot and the defeat
        // broadcast.
        a.started = true;
        state.setDirty();
        for (var s : list) {
            s.getTags().remove(WAIT);
            s.setNoAi(false);
            s.setInvulnerable(false);
            s.setOrderType(NpcOrderType.IDLE);
            s.setCombatStance(NpcCombatStance.RAID);
            if (s.getVehicle() instanceof Horse h) {
                h.setNoAi(false);
                h.setInvulnerable(false);
            }
        }
        // Guards are bound to the general only after everyone has AI again.
        for (var id : a.guards) if (world.getEntity(id) instanceof MedievalSoldierEntity g) {
            GeneralBodyguardService.assignSelected(world, general, g);
        }
        DragonKnightArmyBossBars.sync(player);
        source.sendSuccess(() -> Component.translatable("message.medieval-machinery.army.started",
                a.alive.size()), false);
        return a.alive.size();
    }

    record ArmyLocation(ServerLevel world, DragonKnightArmyState state, DragonKnightArmyState.Army army) {
    }

    /**
     * Searches the given level first, then every other level; a null id returns null at once.
     */
    static ArmyLocation findArmy(ServerLevel world, UUID id) {
        if (id == null) return null;
        var local = DragonKnightArmyState.get(world);
        var a = local.armies.get(id);
        if (a != null) return new ArmyLocation(world, local, a);
        for (var other : world.getServer().getAllLevels()) {
            if (other == world) continue;
            var state = DragonKnightArmyState.get(other);
            a = state.armies.get(id);
            if (a != null) return new ArmyLocation(other, state, a);
        }
        return null;
    }

    /**
     * Returns the caller's army from the first level that has one, which is how spawn enforces a
     * single army per player across dimensions.
     */
    private static ArmyLocation findOwner(ServerLevel world, UUID owner) {
        for (var other : world.getServer().getAllLevels()) {
            var state = DragonKnightArmyState.get(other);
            var a = state.forOwner(owner);
            if (a != null) return new ArmyLocation(other, state, a);
        }
        return null;
    }

    static boolean isDesignatedGuard(MedievalSoldierEntity guard) {
        if (!(guard.level() instanceof ServerLevel world)) return false;
        var found = findArmy(world, armyId(guard));
        return found != null && found.army().guards.contains(guard.getUUID());
    }

    /**
     * Non-op sources see only their own armies. A non-player source without level 2 has no owner
     * and so matches none. Returns the number listed, or 0 with the missing message.
     */
    private static int status(CommandSourceStack source) {
        var owner = source.getEntity() instanceof ServerPlayer p ? p.getUUID() : null;
        int count = 0;
        for (var world : source.getLevel().getServer().getAllLevels()) {
            for (var a : DragonKnightArmyState.get(world).armies.values()) {
                if (!source.hasPermission(2) && !a.owner.equals(owner)) continue;
                count++;
                source.sendSuccess(() -> Component.translatable("message.medieval-machinery.army.status",
                        a.id.toString(), a.alive.size(), a.initialCount,
                        a.started ? "active" : "waiting"), false);
            }
        }
        return count == 0 ? error(source, "missing") : count;
    }

    /**
     * Without an id, the player's own army is used. The count is taken before removal. Soldiers
     * are dropped from the command level's soldier registry and then discarded in whichever level
     * holds them, as long as they still carry this army's id.
     */
    private static int remove(CommandSourceStack source, UUID id) {
        var world = source.getLevel();
        var found = id != null ? findArmy(world, id)
                : source.getEntity() instanceof ServerPlayer p ? findOwner(world, p.getUUID()) : null;
        if (found == null) return error(source, "missing");
        var a = found.army();
        int count = a.alive.size();
        found.state().armies.remove(a.id);
        found.state().setDirty();
        GeneralBodyguardManager.get(world).clearGeneral(a.general);
        for (var soldierId : a.alive) {
            SoldierRegistryManager.get(world).remove(soldierId);
            for (var other : world.getServer().getAllLevels()) if (other.getEntity(soldierId)
                    instanceof MedievalSoldierEntity s && a.id.equals(armyId(s))) {
                NpcMachineAssignmentService.clear(s);
                s.discard();
            }
        }
        cleanupHorses(world, a);
        cleanupCannons(world, a);
        DragonKnightArmyBossBars.update(found.world(), a);
        source.sendSuccess(() -> Component.translatable("message.medieval-machinery.army.removed", count), false);
        return count;
    }

    /**
     * Matches any army-prefixed tag without checking the army record; isRegisteredArmyCannon
     * performs that check.
     */
    public static boolean isArmyCannon(FieldCannonEntity cannon) {
        return cannon.getTags().stream().anyMatch(tag -> tag.startsWith(ARMY));
    }

    /**
     * Unlike armyId this does not need the member tag, so it also works for horses and cannons.
     */
    private static UUID equipmentArmyId(Entity entity) {
        for (var tag : entity.getTags()) {
            if (!tag.startsWith(ARMY)) continue;
            try {
                return UUID.fromString(tag.substring(ARMY.length()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    public static boolean isRegisteredArmyCannon(ServerLevel world, FieldCannonEntity cannon) {
        var found = findArmy(world, equipmentArmyId(cannon));
        return found != null && found.army().cannons.contains(cannon.getUUID());
    }

    /**
     * Scans every level, but only discards horses that still carry this army's tag.
     */
    private static void cleanupHorses(ServerLevel world, DragonKnightArmyState.Army a) {
        for (var other : world.getServer().getAllLevels()) for (var id : a.horses) if (other.getEntity(id)
                instanceof Horse horse && horse.getTags().contains(ARMY + a.id)) horse.discard();
    }

    /**
     * Covers soldiers and cannons as well as horses. An entity with an army tag is discarded when
     * its army record no longer exists or does not list it, for example after the army was removed
     * or defeated while its chunk was not loaded.
     */
    public static void onHorseLoaded(ServerLevel world, Entity entity) {
        if (!(entity instanceof Horse) && !(entity instanceof MedievalSoldierEntity)
                && !(entity instanceof FieldCannonEntity)) return;
        var id = equipmentArmyId(entity);
        if (id == null) return;
        // Validate on the next tick, once the entity has been fully added to the level.
        world.getServer().tell(new TickTask(world.getServer().getTickCount(), () -> {
            // Skipped if the entity was removed or moved to another level before the task ran.
            if (entity.isRemoved() || entity.level() != world) return;
            var found = findArmy(world, id);
            var valid = found != null && (entity instanceof MedievalSoldierEntity
                    ? found.army().alive.contains(entity.getUUID())
                    : entity instanceof Horse
                            ? found.army().horses.contains(entity.getUUID())
                            : found.army().cannons.contains(entity.getUUID()));
            if (!valid) {
                if (entity instanceof MedievalSoldierEntity s) {
                    NpcMachineAssignmentService.clear(s);
                    SoldierRegistryManager.get(world).remove(s.getUUID());
                }
                entity.discard();
            }
        }));
    }

    public static boolean isRegisteredArmyHorse(ServerLevel world, Horse horse) {
        var found = findArmy(world, equipmentArmyId(horse));
        return found != null && found.army().horses.contains(horse.getUUID());
    }

    private static void cleanupCannons(ServerLevel world, DragonKnightArmyState.Army a) {
        for (var other : world.getServer().getAllLevels()) for (var id : a.cannons) if (other.getEntity(id)
                instanceof FieldCannonEntity cannon && cannon.getTags().contains(ARMY + a.id)) cannon.discard();
    }

    /**
     * Removing the UUID from the alive set makes the handler run only once per soldier; a repeat
     * call or a soldier not listed returns at once. Loot drops only for a started army when the
     * doMobLoot rule is on.
     */
    public static void onDeath(MedievalSoldierEntity s) {
        if (!(s.level() instanceof ServerLevel world)) return;
        var id = armyId(s);
        if (id == null) return;
        var located = findArmy(world, id);
        if (located == null) return;
        var state = located.state();
        var a = located.army();
        if (!a.alive.remove(s.getUUID())) return;
        var general = a.general.equals(s.getUUID());
        var loot = a.started
                && world.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT);
        if (loot) {
            // The general's reward of diamond blocks, plus netherite ingots if the size grants
            // any, is claimed once and saved.
            if (general && !a.generalRewardClaimed) {
                a.generalRewardClaimed = true;
                state.setDirty();
                s.spawnAtLocation(new ItemStack(Items.DIAMOND_BLOCK, a.size.diamondBlocks));
                if (a.size.netheriteIngots > 0)
                    s.spawnAtLocation(new ItemStack(Items.NETHERITE_INGOT, a.size.netheriteIngots));
            }
            if (s.getTags().contains(ELITE)) {
                // The elite-sword policy receives the saved flag together with a random roll, and
                // the drop also requires the soldier to still hold a netherite sword.
                if (ArmyLootPolicy.eliteSword(a.eliteSwordDropped, s.getRandom().nextDouble())
                        && s.getMainHandItem().is(Items.NETHERITE_SWORD)) {
                    a.eliteSwordDropped = true;
                    state.setDirty();
                    var copy = s.getMainHandItem().copy();
                    copy.setCount(1);
                    s.spawnAtLocation(copy);
                }
            } else {
                var weapon = s.getMainHandItem();
                if (NpcEquipmentProfile.isSupportedWeapon(weapon)
                        && !weapon.is(Items.NETHERITE_SWORD)
                        && ArmyLootPolicy.normalWeapon(s.getRandom().nextDouble())) {
                    var copy = weapon.copy();
                    copy.setCount(1);
                    s.spawnAtLocation(copy);
                }
                // On a successful food roll, only the first food stack in the personal inventory
                // drops, with 1 to 3 items capped by the stack size. Example: a stack of 2 with
                // nextInt(3) = 2 asks for 3 and drops 2.
                if (ArmyLootPolicy.normalFood(s.getRandom().nextDouble())) for (int i = 0;
                        i < s.getPersonalInventory().getContainerSize(); i++) {
                    var food = s.getPersonalInventory().getItem(i);
                    if (!food.isEmpty() && food.has(DataComponents.FOOD)) {
                        var copy = food.copy();
                        copy.setCount(Math.min(food.getCount(), 1 + s.getRandom().nextInt(3)));
                        s.spawnAtLocation(copy);
                        break;
                    }
                }
            }
        }
        // When the last soldier dies the record is removed along with its horses and cannons. The
        // defeat broadcast goes out only if the battle had started.
        if (a.alive.isEmpty()) {
            state.armies.remove(id);
            cleanupCannons(world, a);
            cleanupHorses(world, a);
            if (a.started) world.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.medieval-machinery.army.defeated"), false);
        }
        state.setDirty();
        DragonKnightArmyBossBars.update(located.world(), a);
    }
}
