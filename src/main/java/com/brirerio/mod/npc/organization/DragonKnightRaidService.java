/*
 * Spawns, tracks and ends raids by Dragon Knight soldiers against one castle's garrison. startRaid
 * asks findSpawn for a ground point 150 to 250 blocks outside the castle area, lays the attackers
 * out in two ranks facing the castle, equips each one through equipRaider, and then starts the
 * artillery, schedule and chunk services. A raider is known only by an entity tag made of a fixed
 * prefix followed by the castle UUID, so lookup, counting, stopping and every combat check either
 * build or parse that tag. stopRaid discards the tagged soldiers that are loaded and tells the
 * artillery and schedule services that the raid has ended.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.npc.armor.ArmorTier;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class DragonKnightRaidService {

  /**
   * Each tier adds three attackers and a stronger melee weapon. The tier is also passed on to the
   * artillery spawn.
   */
  public enum Strength {
    SMALL(6, Items.STONE_SWORD),
    MEDIUM(9, Items.IRON_SWORD),
    STRONG(12, Items.DIAMOND_SWORD),
    SIEGE(15, Items.NETHERITE_SWORD);
    /**
     * attackers is how many placements startRaid tries. A placement that fails a check is skipped,
     * not retried, so fewer soldiers can spawn.
     */
    private final int attackers; private final Item weapon;
    Strength(int attackers, Item weapon) { this.attackers=attackers; this.weapon=weapon; }
  }

  /**
   * Band for the distance from the castle area, as measured by
   * CastleAreaService.horizontalDistanceOutside. MIN_DISTANCE is also the clearance kept from
   * every other castle.
   */
  public static final int MIN_DISTANCE = 150;
  public static final int MAX_DISTANCE = 250;
  /**
   * The castle UUID string follows the prefix directly, and isDesignatedDefender and
   * raidCastleIdOf parse it back out.
   */
  private static final String RAID_TAG_PREFIX = "medieval_machinery_dragon_raid:";
  private static final double SEARCH_RANGE = 512.0D;

  private DragonKnightRaidService() {
  }

  /**
   * Compares squared distances, and bd starts at 512² = 262144, so only centers within 512 blocks
   * can win. Strict < means the first garrison found wins a tie. Garrisons without a center or
   * kingdom, the Dragon Knights' own, and those recorded in another dimension are skipped; a null
   * dimension matches any dimension.
   */
  @Nullable
  public static GarrisonData nearestCastle(ServerLevel level, BlockPos raider) {
    String dim = level.dimension().location().toString();
    GarrisonData best = null;
    double bd = 512.0D * 512.0D;
    for (GarrisonData g : GarrisonManager.get(level).getAll()) {
      if (g.getCenter() == null || g.getKingdomId() == null) continue;
      if (SystemKingdoms.DRAGON_KNIGHTS_ID.equals(g.getKingdomId())) continue;
      if (g.getCenterDimension() != null && !dim.equals(g.getCenterDimension())) continue;
      double d = g.getCenter().distSqr(raider);
      if (d < bd) { best = g; bd = d; }
    }
    return best;
  }

  /**
   * Probes up to 64 directions, each turned from the last by the golden angle. Along each
   * direction it steps outward 15 blocks at a time and returns the first probe that passes every
   * check, or null. Example: taxVillagerRadius 100 with no custom area gives radii 260, 275, …
   * 350, which is 7 probes per direction.
   */
  @Nullable
  public static BlockPos findSpawn(ServerLevel level, GarrisonData castle) {
    if (castle.getCenter() == null) return null;
    int checkRadius = BrireRioConfig.get().taxVillagerRadius;
    BlockPos c = castle.getCenter();
    String dim = level.dimension().location().toString();
    List<GarrisonData> all = GarrisonManager.get(level).getAll().stream()
            .filter(o -> o.getCenter() != null)
            .filter(o -> o.getCenterDimension() == null || dim.equals(o.getCenterDimension()))
            .toList();
    boolean hasCustomArea = CastleAreaService.hasCustomBoundary(castle);
    // Without a custom boundary, the area is taken to reach checkRadius from the center, so
    // probing starts 10 past MIN_DISTANCE beyond it. The radii are only a starting guess; the
    // distance check below decides.
    int startRadius = hasCustomArea ? MIN_DISTANCE + 10 : checkRadius + MIN_DISTANCE + 10;
    int targetRadius = hasCustomArea ? 506 : checkRadius + MAX_DISTANCE;
    // A random starting angle lets repeated raids come from different sides.
    double start = level.random.nextDouble() * Math.PI * 2.0D;
    // golden angle in radians, spreads the probe directions evenly
    double golden = 2.399963229728653D;
    for (int ring = 0; ring < 64; ring++) {
      double angle = start + golden * ring;
      for (int r = startRadius; r <= targetRadius; r += 15) {
        int x = c.getX() + (int) Math.round(Math.cos(angle) * r);
        int z = c.getZ() + (int) Math.round(Math.sin(angle) * r);
        BlockPos probe = new BlockPos(x, c.getY(), z);
        // The real distance to the area is checked here because a custom boundary need not be a
        // circle around the center.
        double distance = CastleAreaService.horizontalDistanceOutside(castle, probe, checkRadius);
        if (distance < MIN_DISTANCE || distance > MAX_DISTANCE) continue;
        // Probes in chunks that are not loaded are skipped.
        if (!level.hasChunkAt(probe)) continue;
        // Takes the top surface while ignoring leaves, so raiders stand on the ground and not in a
        // tree canopy.
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, probe);
        if (!isSafeGround(level, ground)) continue;
        boolean inside = false;
        // Rejects a spot that lies closer than MIN_DISTANCE to any other castle in this dimension.
        // The raided castle is excluded by reference.
        for (GarrisonData o : all) {
          if (o == castle) continue;
          if (CastleAreaService.horizontalDistanceOutside(o, ground, checkRadius) < MIN_DISTANCE) {
            inside = true;
            break;
          }
        }
        if (inside) continue;
        return ground;
      }
    }
    return null;
  }

  /**
   * The block below must pass isRedstoneConductor, which serves as the solid-floor test. There
   * must be no fluid at the feet or below, air at the feet and head, and no collision in a box
   * 0.05 wider on each side.
   */
  private static boolean isSafeGround(ServerLevel level, BlockPos feet) {
    return level.getBlockState(feet.below()).isRedstoneConductor(level, feet.below())
            && level.getFluidState(feet).isEmpty()
            && level.getFluidState(feet.below()).isEmpty()
            && level.getBlockState(feet).isAir()
            && level.getBlockState(feet.above()).isAir()
            && level.noCollision(new AABB(feet).inflate(0.05D, 0.0D, 0.05D));
  }

  @Nullable
  public static BlockPos firstLoadedRaiderPosition(ServerLevel level, GarrisonData castle) {
    List<MedievalSoldierEntity> raiders = raiders(level, castle);
    return raiders.isEmpty() ? null : raiders.get(0).blockPosition();
  }

  public static int countRaiders(ServerLevel level, GarrisonData castle) {
    return raiders(level, castle).size();
  }

  static List<MedievalSoldierEntity> loadedRaiders(ServerLevel level, GarrisonData castle) {
    return raiders(level, castle);
  }

  /**
   * Only loaded entities inside a box 900 blocks out from the center in each direction are found.
   * Raiders beyond that box, or in unloaded chunks, are not counted, stopped or returned. Returns
   * an empty list when the castle has no center.
   */
  private static List<MedievalSoldierEntity> raiders(ServerLevel level, GarrisonData castle) {
    BlockPos center = castle.getCenter();
    if (center == null) return List.of();
    return level.getEntitiesOfClass(MedievalSoldierEntity.class,
            new AABB(center).inflate(900.0D),
            soldier -> soldier.getTags().contains(raidTag(castle.getId())));
  }

  /**
   * Returns the number of soldiers discarded. Artillery cleanup and the schedule's stop notice run
   * even when none were found.
   */
  public static int stopRaid(ServerLevel level, GarrisonData castle) {
    List<MedievalSoldierEntity> raiders = raiders(level, castle);
    for (MedievalSoldierEntity raider : raiders) raider.discard();
    DragonKnightRaidArtillery.cleanup(level, castle.getId());
    DragonKnightRaidSchedule.onStopped(level, castle.getId());
    return raiders.size();
  }

  /**
   * True when the defender belongs to the castle named in the tag. A soldier counts when it is
   * assigned to that castle; a player counts when it is the owner or a member of the castle's
   * kingdom, but never in creative or spectator mode. Returns false for a malformed tag, an
   * unknown castle, a dead defender, or a raider that is not on a server level.
   */
  public static boolean isDesignatedDefender(
          MedievalSoldierEntity raider, LivingEntity defender, String raidTag
  ) {
    if (!(raider.level() instanceof ServerLevel level) || defender == null || !defender.isAlive()) {
      return false;
    }
    if (raidTag == null || !raidTag.startsWith(RAID_TAG_PREFIX)) return false;
    UUID castleId;
    try {
      castleId = UUID.fromString(raidTag.substring(RAID_TAG_PREFIX.length()));
    } catch (IllegalArgumentException ignored) {
      return false;
    }
    GarrisonData castle = GarrisonManager.get(level).get(castleId);
    if (castle == null) return false;
    if (defender instanceof MedievalSoldierEntity soldier) {
      return castleId.equals(soldier.getNpcIdentity().getCastleId());
    }
    if (defender instanceof Player player) {
      if (player.isCreative() || player.isSpectator()) return false;
      if (player.getUUID().equals(castle.getOwnerId())) return true;
      KingdomData kingdom = KingdomManager.get(level).findByMember(player.getUUID());
      return kingdom != null && kingdom.getId().equals(castle.getKingdomId());
    }
    return false;
  }

  /**
   * Tries every raid tag on the raider, so one matching tag is enough.
   */
  public static boolean isAuthorizedRaidCombat(
          MedievalSoldierEntity raider, LivingEntity target
  ) {
    if (!isEventRaider(raider) || target == null) return false;
    for (String tag : raider.getTags()) {
      if (tag.startsWith(RAID_TAG_PREFIX) && isDesignatedDefender(raider, target, tag)) {
        return true;
      }
    }
    return false;
  }

  /** Defenders may target only the attackers of their own castle. */
  public static boolean isAttackingCastle(MedievalSoldierEntity defender, MedievalSoldierEntity raider) {
    // A defender with no castle never qualifies, and neither does a dead raider.
    if (defender == null || raider == null || defender == raider) return false;
    UUID castleId = defender.getNpcIdentity().getCastleId();
    return castleId != null && raider.getTags().contains(raidTag(castleId)) && raider.isAlive();
  }

  public static boolean isEventRaider(MedievalSoldierEntity entity) {
    return raidTagOf(entity) != null;
  }

  @Nullable
  public static String raidTagOf(MedievalSoldierEntity entity) {
    if (entity == null) return null;
    for (String tag : entity.getTags()) if (tag.startsWith(RAID_TAG_PREFIX)) return tag;
    return null;
  }

  @Nullable
  public static UUID raidCastleIdOf(MedievalSoldierEntity entity) {
    String tag = raidTagOf(entity);
    if (tag == null) return null;
    try { return UUID.fromString(tag.substring(RAID_TAG_PREFIX.length())); }
    catch (IllegalArgumentException ignored) { return null; }
  }

  public static String raidTag(UUID castleId) {
    return RAID_TAG_PREFIX + castleId;
  }

  public static int startRaid(
          ServerLevel level, GarrisonData castle, EntityType<MedievalSoldierEntity> type
  ) {
    return startRaid(level, castle, type, Strength.SMALL);
  }

  /**
   * Returns 0 without spawning anything when the castle has no center, a schedule is active,
   * tagged raiders are already loaded, no spawn point is found, or the spawn sits within 1 block
   * of the center. Otherwise it returns the number of soldiers actually added.
   */
  public static int startRaid(
          ServerLevel level, GarrisonData castle, EntityType<MedievalSoldierEntity> type, Strength strength
  ) {
    if (castle.getCenter() == null) return 0;
    if (DragonKnightRaidSchedule.isActive(level, castle.getId())) return 0;
    if (countRaiders(level, castle) > 0) return 0;
    BlockPos spawn = findSpawn(level, castle);
    if (spawn == null) return 0;
    // Called before any soldier is given the Dragon Knights kingdom and owner ids.
    SystemKingdoms.ensureDragonKnights(level);
    int spawned = 0;
    // The front rank gets the larger half. For example, 9 attackers gives 5 in front and 4 behind.
    int frontRank = (strength.attackers + 1) / 2;
    double towardCastleX = castle.getCenter().getX() - spawn.getX();
    double towardCastleZ = castle.getCenter().getZ() - spawn.getZ();
    double towardDistance = Math.hypot(towardCastleX, towardCastleZ);
    // Prevents normalizing a direction whose length is near zero.
    if (towardDistance < 1.0D) return 0;
    towardCastleX /= towardDistance;
    towardCastleZ /= towardDistance;
    // The direction toward the castle, turned 90°, is the sideways axis of the formation.
    double sideX = -towardCastleZ;
    double sideZ = towardCastleX;
    for (int index = 0; index < strength.attackers; index++) {
      boolean rear = index >= frontRank;
      int rank = rear ? index - frontRank : index;
      int rankCount = rear ? strength.attackers - frontRank : frontRank;
      // Centers each rank and shifts the rear by half a gap. Example with SMALL: the front ranks
      // 0–2 get −2.4, 0 and 2.4; the rear ranks 0–2 get −1.2, 1.2 and 3.6. The jitter added next
      // is at most ±0.325.
      double side = (rank - (rankCount - 1) * 0.5D) * 2.4D + (rear ? 1.2D : 0.0D);
      side += (level.random.nextDouble() - 0.5D) * 0.65D;
      // The rear rank stands 3.5 blocks behind the front, away from the castle, with up to ±0.3
      // jitter.
      double depth = rear ? -3.5D : 0.0D;
      depth += (level.random.nextDouble() - 0.5D) * 0.6D;
      BlockPos desired = new BlockPos(
              (int) Math.floor(spawn.getX() + sideX * side + towardCastleX * depth),
              spawn.getY(),
              (int) Math.floor(spawn.getZ() + sideZ * side + towardCastleZ * depth));
      // A skipped member is not replaced, so the formation can have gaps.
      if (!level.hasChunkAt(desired)) continue;
      BlockPos candidate = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, desired);
      if (!isSafeGround(level, candidate)) continue;
      double borderDistance = CastleAreaService.horizontalDistanceOutside(
              castle, candidate, BrireRioConfig.get().taxVillagerRadius);
      // Each member is checked against the distance band again, because its offset can move it out
      // of the band.
      if (borderDistance < MIN_DISTANCE || borderDistance > MAX_DISTANCE) continue;
      boolean crowded = false;
      String dimension = level.dimension().location().toString();
      // The same clearance rule as in findSpawn, except that the raided castle is matched by id
      // here.
      for (GarrisonData other : GarrisonManager.get(level).getAll()) {
        if (other.getId().equals(castle.getId()) || other.getCenter() == null) continue;
        if (other.getCenterDimension() != null && !dimension.equals(other.getCenterDimension())) continue;
        if (CastleAreaService.horizontalDistanceOutside(other, candidate, BrireRioConfig.get().taxVillagerRadius) < MIN_DISTANCE) {
          crowded = true; break;
        }
      }
      if (crowded) continue;
      MedievalSoldierEntity raider = type.create(level);
      if (raider == null) continue;
      // Each soldier is placed at the block center with a random yaw.
      raider.moveTo(candidate.getX() + 0.5D, candidate.getY(), candidate.getZ() + 0.5D, level.random.nextFloat() * 360.0F, 0.0F);
      // && binds tighter than ||. Archers are the even ranks of the rear and every fourth front
      // rank starting at 3. Example with MEDIUM: front rank 3 and rear ranks 0 and 2, which makes
      // 3 archers out of 9.
      boolean ranged = rear && rank % 2 == 0 || !rear && rank % 4 == 3;
      equipRaider(raider, ranged ? NpcRole.ARCHER : NpcRole.SWORDSMAN,
              ranged ? Items.BOW : strength.weapon, castle);
      // Every raider shares the formation's spawn point as its home.
      raider.setHomePosition(spawn);
      // The destination keeps 75% of each soldier's sideways offset, so the line narrows but stays
      // spread as it reaches the center.
      BlockPos target = castle.getCenter().offset((int) Math.round(sideX * side * 0.75D), 0,
              (int) Math.round(sideZ * side * 0.75D));
      raider.setCommandDestination(target);
      if (level.addFreshEntity(raider)) spawned++;
    }
    // The follow-up services start only if at least one soldier was added. Otherwise nothing is
    // recorded and 0 is returned.
    if (spawned > 0) {
      DragonKnightRaidArtillery.spawn(level, castle, spawn, strength, type, towardCastleX, towardCastleZ);
      DragonKnightRaidSchedule.onStarted(level, castle);
      DragonKnightRaidChunkService.begin(level, castle);
    }
    return spawned;
  }

  /**
   * Gives the soldier the Dragon Knights owner and kingdom with no castle. Because the castle is
   * null, isAttackingCastle never treats a raider as a defender. Drop chances are 4% for the armor
   * and offhand and 8% for the weapon. The raid tag added at the end is what raiders,
   * isEventRaider and the combat checks look for.
   */
  static void equipRaider(
          MedievalSoldierEntity raider, NpcRole role, Item weapon, GarrisonData castle
  ) {
    raider.getNpcIdentity().setOwnerId(SystemKingdoms.DRAGON_KNIGHTS_KING_ID);
    raider.getNpcIdentity().setKingdomId(SystemKingdoms.DRAGON_KNIGHTS_ID);
    raider.getNpcIdentity().setCastleId(null);
    raider.setNpcRole(role); raider.setOrderStyle(OrderStyle.NETHERITE);
    raider.setArmorTier(ArmorTier.ORDER);
    raider.setItemSlot(EquipmentSlot.HEAD, orderArmor(ModItems.ORDER_HELMET));
    raider.setItemSlot(EquipmentSlot.CHEST, orderArmor(ModItems.ORDER_CHESTPLATE));
    raider.setItemSlot(EquipmentSlot.LEGS, orderArmor(ModItems.ORDER_LEGGINGS));
    raider.setItemSlot(EquipmentSlot.FEET, orderArmor(ModItems.ORDER_BOOTS));
    raider.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapon));
    DragonKnightShieldEquipment.equip(raider, role, weapon);
    for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                                                  EquipmentSlot.LEGS, EquipmentSlot.FEET,
                                                  EquipmentSlot.OFFHAND}) raider.setDropChance(slot, 0.04F);
    raider.setDropChance(EquipmentSlot.MAINHAND, 0.08F);
    raider.setCombatStance(NpcCombatStance.RAID);
    raider.addTag(raidTag(castle.getId()));
  }

  /**
   * Stamps a new netherite sigil with the Dragon Knights id, style and name for each piece, then
   * builds the armor piece from that sigil.
   */
  private static ItemStack orderArmor(MedievalArmorItem item) {
    ItemStack sigil = new ItemStack(ModItems.ORDER_SIGIL_NETHERITE);
    OrderSigilItem.stamp(sigil, SystemKingdoms.DRAGON_KNIGHTS_ID, OrderStyle.NETHERITE, "Drachenritter");
    return MedievalArmorItem.createFromSigil(item, sigil);
  }
}
