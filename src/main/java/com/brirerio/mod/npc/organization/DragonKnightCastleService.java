/*
 * Places a small dragon knight castle and fills it with a garrison, either from an operator
 * command or for a castle site that already has its Watchpost table. Each entry point reads the
 * same JSON blueprint from the server resources, whose positions are relative to the castle
 * origin, and turns them into world positions by rotating them a number of quarter turns. All
 * paths end in initialize, which checks every soldier spot, then creates or reuses the garrison
 * record, spawns machines and soldiers, and links cannoneers, bodyguards and supply chests.
 * Anything spawned is rolled back if a step fails. isIntruder separately decides which targets the
 * tagged guards attack.
 */
package com.brirerio.mod.npc.organization;

import com.google.gson.Gson;
import com.brirerio.mod.BrireRioCore;
import com.brirerio.mod.block.garrison.WatchpostBlockAccess;
import com.brirerio.mod.entity.machine.AbstractMedievalMachineEntity;
import com.brirerio.mod.item.MedievalArmorItem;
import com.brirerio.mod.item.OrderSigilItem;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.armor.ArmorTier;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentService;
import com.brirerio.mod.registry.ModItems;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DragonKnightCastleService {
  /**
   * Added to every soldier spawned by initialize; isIntruder returns false for any guard that
   * lacks it.
   */
  private static final String GUARD_TAG = "mm_dragon_castle_guard";
  /**
   * Template id placed by the spawn command only; the blueprint JSON with the unit and machine
   * positions is loaded separately in readBlueprint.
   */
  private static final net.minecraft.resources.ResourceLocation SMALL =
      net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
          "medieval-machinery", "dragon_knight_small");
  /**
   * Largest horizontal distance outside the castle area at which a target still counts as an
   * intruder.
   */
  private static final double DEFENSE_MARGIN = 12.0;

  private DragonKnightCastleService() {}

  /**
   * Blueprint unit filled by Gson. pos is the feet block relative to the unrotated origin, and
   * route is a key into Blueprint.routes. A unit without a route, or with a route name the
   * blueprint does not define, keeps HOLD_POSITION.
   */
  private record Unit(int[] pos, String role, float yaw, boolean general, boolean bodyguard, String route) {}

  /**
   * type is an entity registry id string. pos is relative and in doubles, converted by
   * machinePosition rather than at.
   */
  private record Machine(String type, double[] pos, float yaw) {}

  /**
   * Pairs a blueprint unit with a soldier that is already created and positioned but not yet added
   * to the world.
   */
  private record PreparedUnit(Unit unit, MedievalSoldierEntity soldier) {}

  /**
   * size is the footprint in blocks; every other array is a relative block position, or a list of
   * them, rotated through at.
   */
  private record Blueprint(
      int[] size,
      int[] watchpost,
      int[] rally,
      int[][] supply,
      int[][] boundary,
      Map<String, int[][]> routes,
      Unit[] units,
      Machine[] machines) {}

  /**
   * Registers "/brirerio castle spawn small [origin]" for permission level 2; without the origin
   * argument the castle is placed relative to the caller via defaultOrigin.
   */
  public static void register(
      com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher,
      EntityType<MedievalSoldierEntity> soldierType) {
    dispatcher.register(
        Commands.literal("brirerio")
            .then(
                Commands.literal("castle")
                    .then(
                        Commands.literal("spawn")
                            .requires(source -> source.hasPermission(2))
                            .then(
                                Commands.literal("small")
                                    .executes(
                                        ctx -> spawn(
                                            ctx.getSource(),
                                            soldierType,
                                            defaultOrigin(ctx.getSource())))
                                    .then(
                                        Commands.argument(
                                                "origin", BlockPosArgument.blockPos())
                                            .executes(
                                                ctx -> spawn(
                                                    ctx.getSource(),
                                                    soldierType,
                                                    BlockPosArgument.getBlockPos(
                                                        ctx, "origin"))))))));
  }

  private static BlockPos defaultOrigin(CommandSourceStack source) {
    Vec3 pos = source.getPosition();
    // Example: a source at (100.7, 64.0, 100.2) is floored to block (100, 64, 100), which gives an
    // origin of (83, 62, 60).
    return BlockPos.containing(pos.x, pos.y, pos.z).offset(-17, -2, -40);
  }

  /**
   * Reads the blueprint again on every call. If the resource is missing, orElseThrow throws
   * NoSuchElementException, which every caller catches or passes on.
   */
  private static Blueprint readBlueprint(ServerLevel world) throws Exception {
    Resource resource = world.getServer().getResourceManager()
        .getResource(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery", "castles/dragon_knight_small.json"))
        .orElseThrow();
    try (InputStreamReader reader =
        new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
      return new Gson().fromJson(reader, Blueprint.class);
    }
  }

  /**
   * Checks run in this order: build height and world border, distance to existing castles,
   * template lookup, chunk loading, kingdom creation, block placement. Only then does initialize
   * run, unrotated (turns 0) and as a new castle.
   */
  private static int spawn(
      CommandSourceStack source,
      EntityType<MedievalSoldierEntity> type,
      BlockPos origin) {
    ServerLevel world = source.getLevel();
    try {
      Blueprint bp = readBlueprint(world);
      // Inclusive opposite corner; for a size of 31 along X, far is origin + 30. No rotation is
      // applied here because the command always places unrotated.
      BlockPos far = origin.offset(bp.size[0] - 1, bp.size[1] - 1, bp.size[2] - 1);
      // The minimum build height is inclusive and the maximum exclusive, so a castle whose top
      // layer lies exactly at the maximum height is refused. Both corners must lie inside the
      // world border.
      if (origin.getY() < world.getMinBuildHeight()
          || far.getY() >= world.getMaxBuildHeight()
          || !world.getWorldBorder().isWithinBounds(origin)
          || !world.getWorldBorder().isWithinBounds(far)) {
        source.sendFailure(Component.literal("Burg liegt außerhalb der Weltgrenzen."));
        return 0;
      }
      // Refuse sites within 40 blocks of an already registered castle center.
      GarrisonManager garrisons = GarrisonManager.get(world);
      String dimension = world.dimension().location().toString();
      for (GarrisonData existing : garrisons.getAll()) {
        // Garrisons in other dimensions, or without a recorded center, are skipped.
        if (!dimension.equals(existing.getCenterDimension()) || existing.getCenter() == null) continue;
        BlockPos center = existing.getCenter();
        // The test is an X/Z rectangle: the castle footprint grown by 40 on every side, with Y
        // ignored. With origin X 0 and far X 30, any center X from -40 to 70 counts as too close,
        // as long as Z also falls in range.
        if (center.getX() >= origin.getX() - 40 && center.getX() <= far.getX() + 40
            && center.getZ() >= origin.getZ() - 40 && center.getZ() <= far.getZ() + 40) {
          source.sendFailure(Component.literal(
              "Zu nah an einer registrierten Burg. Wähle einen anderen Standort."));
          return 0;
        }
      }

      StructureTemplate template =
          world.getStructureManager().get(SMALL).orElseThrow();
      // Load every chunk the castle covers before placing it.
      for (int x = origin.getX() >> 4; x <= far.getX() >> 4; x++) {
        for (int z = origin.getZ() >> 4; z <= far.getZ() >> 4; z++) {
          world.getChunk(x, z);
        }
      }
      // Make sure the dragon knight kingdom exists before the garrison is created.
      SystemKingdoms.ensureDragonKnights(world);
      // Flag 2 sends the block changes to clients without neighbour updates. Entities stored in
      // the template are not placed, because soldiers and machines come from the blueprint
      // instead.
      if (!template.placeInWorld(
          world,
          origin,
          origin,
          new StructurePlaceSettings().setIgnoreEntities(true),
          world.random,
          2)) {
        source.sendFailure(Component.literal("Burgvorlage konnte nicht platziert werden."));
        return 0;
      }
      return initialize(source, type, origin, bp, 0, null);
    } catch (Exception ex) {
      BrireRioCore.LOGGER.error("Could not place dragon knight castle", ex);
      source.sendFailure(Component.literal("Burg konnte nicht platziert werden: " + ex.getMessage()));
      return 0;
    }
  }

  /** Initialize a naturally placed local castle from its worldgen Watchpost table. */
  static int initializeNatural(
      ServerLevel world, EntityType<MedievalSoldierEntity> type, BlockPos table, int turns) {
    try {
      Blueprint bp = readBlueprint(world);
      BlockPos origin = table.subtract(rotatedOffset(bp.watchpost, turns));
      SystemKingdoms.ensureDragonKnights(world);
      return initialize(
          world.getServer().createCommandSourceStack().withLevel(world).withSuppressedOutput(),
          type,
          origin,
          bp,
          turns,
          null);
    } catch (Exception ex) {
      BrireRioCore.LOGGER.error("Could not initialize generated castle at " + table, ex);
      return 0;
    }
  }

  /** Garrison an existing generated castle again around its Watchpost table. */
  static int reoccupy(
      ServerLevel world,
      EntityType<MedievalSoldierEntity> type,
      BlockPos table,
      int turns,
      GarrisonData castle) {
    try {
      Blueprint bp = readBlueprint(world);
      BlockPos origin = table.subtract(rotatedOffset(bp.watchpost, turns));
      return initialize(
          world.getServer().createCommandSourceStack().withLevel(world).withSuppressedOutput(),
          type,
          origin,
          bp,
          turns,
          castle);
    } catch (Exception ex) {
      BrireRioCore.LOGGER.error("Could not reoccupy castle at " + table, ex);
      return 0;
    }
  }

  /** Absolute inclusive local-castle bounds for natural-site validation. */
  static BlockPos[] naturalBounds(ServerLevel world, BlockPos table, int turns) throws Exception {
    Blueprint bp = readBlueprint(world);
    BlockPos origin = table.subtract(rotatedOffset(bp.watchpost, turns));
    BlockPos far = at(origin, new int[]{bp.size[0] - 1, bp.size[1] - 1, bp.size[2] - 1}, turns);
    return new BlockPos[]{
        new BlockPos(Math.min(origin.getX(), far.getX()), origin.getY(), Math.min(origin.getZ(), far.getZ())),
        new BlockPos(Math.max(origin.getX(), far.getX()), far.getY(), Math.max(origin.getZ(), far.getZ()))
    };
  }

  /**
   * Rotates in the X/Z plane by quarter turns and leaves Y unchanged. Example: (3, 1, 5) with
   * turns 1 becomes (-5, 1, 3). Any turns value other than 1 to 3, including 4 or negatives,
   * leaves the offset unrotated.
   */
  private static BlockPos rotatedOffset(int[] rel, int turns) {
    return switch (turns) {
      case 1 -> new BlockPos(-rel[2], rel[1], rel[0]);
      case 2 -> new BlockPos(-rel[0], rel[1], -rel[2]);
      case 3 -> new BlockPos(rel[2], rel[1], -rel[0]);
      default -> new BlockPos(rel[0], rel[1], rel[2]);
    };
  }

  private static BlockPos at(BlockPos origin, int[] rel, int turns) {
    return origin.offset(rotatedOffset(rel, turns));
  }

  /**
   * Rotates around block centres rather than block corners: it subtracts 0.5, rotates, then adds
   * 0.5 back. Example: rel (2.5, 1, 0.5) with turns 1 gives x=2, z=0, then rx=0, rz=2, so the
   * result is origin + (0.5, 1, 2.5). That is the centre of block (0, 1, 2), where at would put
   * block (2, 1, 0).
   */
  private static net.minecraft.world.phys.Vec3 machinePosition(BlockPos origin, double[] rel, int turns) {
    double x = rel[0] - 0.5, z = rel[2] - 0.5;
    double rx = switch (turns) { case 1 -> -z; case 2 -> -x; case 3 -> z; default -> x; };
    double rz = switch (turns) { case 1 -> x; case 2 -> -z; case 3 -> -x; default -> z; };
    return new net.minecraft.world.phys.Vec3(origin.getX() + rx + .5, origin.getY() + rel[1], origin.getZ() + rz + .5);
  }

  /**
   * Example: yaw 135 with turns 2 gives 315, which wraps to -45.
   */
  private static float facing(float yaw, int turns) {
    return Mth.wrapDegrees(yaw + 90.0F * turns);
  }

  /**
   * Returns the number of soldiers spawned, or 0 on any refusal. With existing set, it reoccupies
   * that garrison instead of creating one, skipping boundary, supply-chest, rally and Watchpost
   * setup and reusing machines.
   */
  private static int initialize(
      CommandSourceStack source,
      EntityType<MedievalSoldierEntity> type,
      BlockPos origin,
      Blueprint bp,
      int turns,
      GarrisonData existing) {
    ServerLevel world = source.getLevel();
    // Soldiers are only added to the world after every position has been validated.
    GarrisonData castle = null;
    WatchpostBlockAccess initializedTable = null;
    boolean wasPending = false;
    List<MedievalSoldierEntity> spawnedSoldiers = new ArrayList<>();
    List<BrireRioOperable> spawnedMachines = new ArrayList<>();
    boolean committed = false;
    try {
      GarrisonManager garrisons = GarrisonManager.get(world);
    BlockPos table = at(origin, bp.watchpost, turns);
    if (!(world.getBlockEntity(table) instanceof WatchpostBlockAccess watchpost)) {
      source.sendFailure(Component.literal(
          "Wachpostentisch fehlt nach dem Platzieren; keine Garnison erzeugt."));
      return 0;
    }
    // A new castle is refused if the table already belongs to a castle. A reoccupation goes on
    // only if the reoccupation check returns this very GarrisonData instance, compared by
    // reference. Both refusals return 0 silently.
    if (existing == null ? watchpost.getCastleId() != null
        : DragonKnightCastleReoccupation.due(world, table, watchpost) != existing) {
      return 0;
    }
    initializedTable = watchpost;
    // Saved so the rollback can put the table back in its pending state.
    wasPending = watchpost.isWorldgenCastlePending();
    List<PreparedUnit> prepared = new ArrayList<>();
    for (Unit u : bp.units) {
      BlockPos feet = at(origin, u.pos, turns);
      BlockPos floor = feet.below();
      // The collision shape of the floor block decides where the feet go. A floor with no
      // collision, such as air, refuses the whole castle before anything is spawned.
      VoxelShape shape = world.getBlockState(floor).getCollisionShape(world, floor);
      MedievalSoldierEntity soldier = type.create(world);
      if (shape.isEmpty() || soldier == null) {
        source.sendFailure(Component.literal(
            "Ungültiger NPC-Standpunkt " + feet + "; nur Burgblöcke platziert."));
        return 0;
      }
      // The top of the shape is used rather than the full block, so a bottom slab with max 0.5
      // puts the soldier at floor.y + 0.5.
      double floorY = floor.getY() + shape.max(Direction.Axis.Y);
      soldier.moveTo(feet.getX() + .5, floorY, feet.getZ() + .5, facing(u.yaw, turns), 0.0F);
      // Checked with the soldier's bounding box at its final position. The soldier is still not in
      // the world, so a refusal here leaves nothing to roll back.
      if (!world.noCollision(soldier, soldier.getBoundingBox())) {
        source.sendFailure(Component.literal(
            "NPC-Standpunkt blockiert: " + feet + "; nur Burgblöcke platziert."));
        return 0;
      }
      prepared.add(new PreparedUnit(u, soldier));
    }
    // Spawn the general first.
    prepared.sort(java.util.Comparator.comparing(preparedUnit -> !preparedUnit.unit.general));

    // From this point castle is set, so any exception rolls back; for a new castle that includes
    // deleting this record.
    castle = existing != null ? existing : garrisons.create(
        SystemKingdoms.DRAGON_KNIGHTS_KING_ID,
        SystemKingdoms.DRAGON_KNIGHTS_ID,
        "Drachenritter – Kleine Burg",
        table);
    // A single stamped sigil is shared by every soldier's armor and the Watchpost initialization.
    ItemStack seal = new ItemStack(ModItems.ORDER_SIGIL_NETHERITE);
    OrderSigilItem.stamp(seal, SystemKingdoms.DRAGON_KNIGHTS_ID, OrderStyle.NETHERITE, "Drachenritter");
    if (existing == null) {
      for (int[] p : bp.boundary) garrisons.addBoundaryPoint(castle.getId(), at(origin, p, turns));
      for (int[] p : bp.supply) garrisons.addSupplyChest(castle.getId(), at(origin, p, turns));
      garrisons.setRallyPoint(castle.getId(), at(origin, bp.rally, turns));
    }

    List<BrireRioOperable> machines = new ArrayList<>();
    for (Machine m : bp.machines) {
      // Reuses a surviving machine near its blueprint spot. It must be alive, listed in this
      // garrison's machine ids, of the same registry type, within one block (squared distance ≤
      // 1), without an operator, and not already taken by an earlier blueprint machine. If none
      // matches, nothing is spawned in its place.
      if (existing != null) {
        Vec3 pos = machinePosition(origin, m.pos, turns);
        AABB box = new AABB(pos.x - 1, pos.y - .5, pos.z - 1, pos.x + 1, pos.y + 1, pos.z + 1);
        AbstractMedievalMachineEntity base = world.getEntitiesOfClass(AbstractMedievalMachineEntity.class, box,
            e -> e.isAlive() && existing.dragonMachineIds.contains(e.getUUID())
                && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(m.type)
                && e.position().distanceToSqr(pos) <= 1
                && !e.brireRio$getOperator().isOccupied())
            .stream().filter(e -> !machines.contains(e)).findFirst().orElse(null);
        if (base != null) machines.add(base);
        continue;
      }
      Entity entity = BuiltInRegistries.ENTITY_TYPE
          .get(net.minecraft.resources.ResourceLocation.parse(m.type)).create(world);
      // Throwing here, or when the spawn is refused, triggers the rollback and discards the
      // machines spawned so far.
      if (!(entity instanceof BrireRioOperable machine)) {
        throw new IllegalStateException("Invalid castle machine: " + m.type);
      }
      Vec3 pos = machinePosition(origin, m.pos, turns);
      float yaw = facing(m.yaw, turns);
      entity.moveTo(pos.x, pos.y, pos.z, yaw, 0.0F);
      if (entity instanceof AbstractMedievalMachineEntity base) base.setBaseYaw(yaw);
      if (!world.addFreshEntity(entity)) {
        throw new IllegalStateException("Castle machine spawn refused: " + m.type);
      }
      spawnedMachines.add(machine);
      machines.add(machine);
      // The UUID is recorded so a later reoccupation can find this machine again.
      castle.dragonMachineIds.add(entity.getUUID());
    }

    List<MedievalSoldierEntity> bodyguards = new ArrayList<>();
    MedievalSoldierEntity general = null;
    int spawned = 0;
    int assigned = 0;
    for (PreparedUnit preparedUnit : prepared) {
      Unit u = preparedUnit.unit;
      MedievalSoldierEntity soldier = preparedUnit.soldier;
      // valueOf throws for an unknown role name, which rolls back the castle.
      NpcRole role = NpcRole.valueOf(u.role);
      equip(soldier, role, u.general, seal);
      soldier.getNpcIdentity().setCastleId(castle.getId());
      soldier.addTag(GUARD_TAG);
      // The cast truncates toward zero, so a facing of -45.7 gives the tag suffix -45.
      soldier.addTag("mm_castle_facing_" + (int) facing(u.yaw, turns));
      soldier.setHomePosition(table);
      soldier.setCombatStance(NpcCombatStance.AGGRESSIVE);
      soldier.setOrderType(NpcOrderType.HOLD_POSITION);
      soldier.setYHeadRot(facing(u.yaw, turns));
      soldier.setYBodyRot(facing(u.yaw, turns));
      if (u.route != null && bp.routes.containsKey(u.route)) {
        // Each waypoint is stored one block below the route point. Having a route switches the
        // order from HOLD_POSITION to PATROL.
        for (int[] p : bp.routes.get(u.route)) soldier.addPatrolWaypoint(at(origin, p, turns).below());
        soldier.setOrderType(NpcOrderType.PATROL);
      }
      if (!world.addFreshEntity(soldier)) {
        throw new IllegalStateException("Castle soldier spawn refused: " + soldier.getUUID());
      }
      // The soldier is listed for rollback straight after it enters the world, before the garrison
      // and registry updates that could still fail.
      spawnedSoldiers.add(soldier);
      spawned++;
      garrisons.registerSoldier(castle.getId(), soldier.getUUID());
      SoldierRegistryManager.get(world).update(soldier);
      if (u.general) {
        general = soldier;
      }
      if (u.bodyguard) {
        bodyguards.add(soldier);
      }
      // Each cannoneer tries only the nearest remaining machine. If assignment fails, the machine
      // stays in the list for the next cannoneer. With one machine and two cannoneers, the second
      // gets nothing once the first succeeds.
      if (role == NpcRole.CANNONEER && !machines.isEmpty()) {
        machines.sort(java.util.Comparator.comparingDouble(
            candidate -> candidate.asEntity().distanceToSqr(soldier)));
        BrireRioOperable nearest = machines.get(0);
        if (NpcMachineAssignmentService.assign(soldier, nearest, MachineCrewRole.OPERATOR)) {
          assigned++;
          machines.remove(0);
        }
      }
    }
    // Bodyguards are assigned only once a general exists; the general spawns first because of the
    // earlier sort.
    int guards = 0;
    if (general != null) {
      for (MedievalSoldierEntity guard : bodyguards) {
        if (GeneralBodyguardService.assignSelected(world, general, guard)) {
          guards++;
        }
      }
    }
    // Exactly two bodyguards and every blueprint unit are required. The machine count is checked
    // only for a new castle, because a reoccupation does not replace lost machines.
    if (general == null
        || spawned != bp.units.length
        || (existing == null && assigned != bp.machines.length)
        || guards != 2) {
      throw new IllegalStateException(
          "Incomplete generated garrison: " + spawned + " soldiers, "
              + assigned + " machines, " + guards + " guards");
    }

    if (existing == null && !watchpost.initializeGeneratedCastle(castle, seal)) {
      throw new IllegalStateException("Watchpost initialization refused");
    }

    // The general owns the supply chests; a reoccupied castle keeps its previous stock.
    if (general != null && bp.supply.length == 2) {
      if (existing != null) {
        DragonKnightCastleSupplyService.Stock oldStock = castle.generatedSupplyStock;
        DragonKnightCastleSupplyService.Stock newStock = new DragonKnightCastleSupplyService.Stock(
            general.getUUID(),
            oldStock.food,
            oldStock.weapons,
            oldStock.dimension,
            world.getGameTime() + 1_200L);
        // Supplies stop when either chest is no longer registered.
        newStock.stopped = !castle.getSupplyChestPositions().contains(oldStock.food)
            || !castle.getSupplyChestPositions().contains(oldStock.weapons);
        castle.generatedSupplyStock = newStock;
      } else {
        DragonKnightCastleSupplyService.register(world, castle, general,
            at(origin, bp.supply[0], turns), at(origin, bp.supply[1], turns));
      }
    }
    // The reoccupy time is reset to -1 and the general cooldown is removed. The fields are changed
    // directly, so the manager is marked dirty by hand.
    if (existing != null) {
      castle.dragonReoccupyAt = -1L;
      GeneralCooldownManager.get(world).remove(castle.getId());
      garrisons.setDirty();
    }

    // Once this is set, the finally block keeps everything even if sending the messages fails.
    committed = true;
    String result = "Drachenritter-Burg: "
        + spawned + "/" + bp.units.length + " NPCs, "
        + assigned + "/" + bp.machines.length + " Kanoniere, "
        + guards + "/2 Leibwachen, General: " + (general != null ? "ja" : "FEHLT")
        + ". CastleId " + castle.getId();
    source.sendSuccess(() -> Component.literal(result), true);
    BrireRioCore.LOGGER.info("{} at {}", result, table);
    return spawned;
    } catch (Exception ex) {
      BrireRioCore.LOGGER.error("Could not spawn dragon knight castle", ex);
      source.sendFailure(Component.literal(
          "Burg konnte nicht vollständig erzeugt werden. Serverlog prüfen: " + ex.getMessage()));
      return 0;
    } finally {
      // Failures before the garrison record exists leave castle null. At that point soldiers were
      // only created, never added, so there is nothing to undo.
      if (!committed && castle != null) {
        // Roll back everything spawned by this call; a reoccupied castle keeps
        // its garrison record and Watchpost link.
        for (MedievalSoldierEntity soldier : spawnedSoldiers) {
          // Bodyguard and machine links are cleared before each soldier is discarded, and then
          // registry and garrison membership are removed.
          GeneralBodyguardManager.get(world).clearGeneral(soldier.getUUID());
          GeneralBodyguardManager.get(world).removeGuard(soldier.getUUID());
          NpcMachineAssignmentService.clear(soldier);
          soldier.discard();
          SoldierRegistryManager.get(world).remove(soldier.getUUID());
          GarrisonManager.get(world).unregisterSoldier(castle.getId(), soldier.getUUID());
        }
        for (BrireRioOperable machine : spawnedMachines) {
          machine.asEntity().discard();
        }
        // Only a new castle removes its garrison and returns the table to its previous pending
        // state. This runs only if the table had been accepted.
        if (existing == null) {
          if (initializedTable != null) {
            initializedTable.rollbackGeneratedCastle(castle.getId(), wasPending);
          }
          GarrisonManager.get(world).remove(castle.getId());
        }
      }
    }
  }

  /**
   * Sets owner, kingdom, role, style and armor tier, then the weapon, shield and the four armor
   * pieces made from the shared sigil. Generals also get rank GENERAL, 1,900 experience and a
   * diamond sword as knights. Health is set to the maximum after all equipment has been applied.
   */
  private static void equip(
      MedievalSoldierEntity soldier, NpcRole role, boolean general, ItemStack seal) {
    soldier.getNpcIdentity().setOwnerId(SystemKingdoms.DRAGON_KNIGHTS_KING_ID);
    soldier.getNpcIdentity().setKingdomId(SystemKingdoms.DRAGON_KNIGHTS_ID);
    soldier.setNpcRole(role);
    soldier.setOrderStyle(OrderStyle.NETHERITE);
    soldier.setArmorTier(general ? ArmorTier.GENERAL : ArmorTier.ORDER);
    if (general) {
      soldier.setNpcRank(NpcRank.GENERAL);
      soldier.addNpcExperience(1_900);
    }
    Item weapon = switch (role) {
      case KNIGHT -> general ? Items.DIAMOND_SWORD : Items.IRON_SWORD;
      case ARCHER -> Items.BOW;
      case CROSSBOWMAN -> Items.CROSSBOW;
      case SPEARMAN -> ModItems.IRON_GUARD_SPEAR;
      case AXEMAN -> Items.IRON_AXE;
      default -> Items.IRON_SWORD;
    };
    soldier.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapon));
    DragonKnightShieldEquipment.equip(soldier, role, weapon);
    soldier.setItemSlot(
        EquipmentSlot.HEAD,
        MedievalArmorItem.createFromSigil(
            general ? ModItems.GENERAL_HELMET : ModItems.ORDER_HELMET, seal));
    soldier.setItemSlot(
        EquipmentSlot.CHEST,
        MedievalArmorItem.createFromSigil(
            general ? ModItems.GENERAL_CHESTPLATE : ModItems.ORDER_CHESTPLATE, seal));
    soldier.setItemSlot(
        EquipmentSlot.LEGS,
        MedievalArmorItem.createFromSigil(
            general ? ModItems.GENERAL_LEGGINGS : ModItems.ORDER_LEGGINGS, seal));
    soldier.setItemSlot(
        EquipmentSlot.FEET,
        MedievalArmorItem.createFromSigil(
            general ? ModItems.GENERAL_BOOTS : ModItems.ORDER_BOOTS, seal));
    // Every slot, held items included, gets the same drop chance of 0.04.
    for (EquipmentSlot slot : EquipmentSlot.values()) soldier.setDropChance(slot, 0.04F);
    soldier.setPersistenceRequired();
    soldier.setHealth(soldier.getMaxHealth());
  }

  /** Only tagged dragon-castle guards react to unfriendly targets near their castle area. */
  public static boolean isIntruder(MedievalSoldierEntity guard, LivingEntity target) {
    if (target == null || !target.isAlive() || target == guard || target.isSpectator()
        || !guard.getTags().contains(GUARD_TAG)
        || !SystemKingdoms.DRAGON_KNIGHTS_ID.equals(guard.getNpcIdentity().getKingdomId())
        || !(guard.level() instanceof ServerLevel world)) {
      return false;
    }
    UUID castleId = guard.getNpcIdentity().getCastleId();
    if (castleId == null) return false;
    GarrisonData castle = GarrisonManager.get(world).get(castleId);
    if (castle == null || !SystemKingdoms.DRAGON_KNIGHTS_ID.equals(castle.getKingdomId())) return false;
    UUID kingdomId;
    // Creative players never count. A player without a kingdom is passed on with a null kingdom
    // id.
    if (target instanceof Player player) {
      if (player.isCreative()) return false;
      KingdomData kingdom = KingdomManager.get(world).findByMember(player.getUUID());
      kingdomId = kingdom == null ? null : kingdom.getId();
    } else {
      // Only players and medieval soldiers can be intruders; every other living entity returns
      // false here.
      if (!(target instanceof MedievalSoldierEntity soldier)) return false;
      kingdomId = soldier.getNpcIdentity().getKingdomId();
    }
    return !KingdomRelationPolicy.areFriendly(world, SystemKingdoms.DRAGON_KNIGHTS_ID, kingdomId)
        // Only the horizontal distance outside the castle area is checked.
        && CastleAreaService.horizontalDistanceOutside(castle, target.blockPosition(), 50) <= DEFENSE_MARGIN;
  }
}
