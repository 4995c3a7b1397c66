/*
 * Runs a soldier's supply trips: choosing and ranking supply chests, reaching a standing spot
 * beside each one, holding the chest lid open for a short interaction, and moving food, gear and
 * machine resources between chest and soldier. requestSupplyRun filters, sorts and hands the chest
 * list to the soldier's supply state. tickExplicitSupplyJob then drives each tick: approach, count
 * down the interaction, and call serviceCurrentSupplyRequest. finishSupplyRun or
 * advanceSupplyChestOrFinish follows, the latter re-ranking the chests still ahead. After the run,
 * either tickSupplyReturnToOrigin walks the soldier back or restoreOrderAfterSupply reinstates the
 * earlier order. Lid visuals are reference-counted in a static per-level map, so every open call
 * must be paired with a close for the same position.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.machine.core.MachineCrewSupplyNeed;
import com.brirerio.mod.machine.core.MachineCrewWorkContext;
import com.brirerio.mod.npc.core.NpcEquipmentProfile;
import com.brirerio.mod.npc.core.NpcLeadershipPolicy;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcSupplyRequest;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentService;
import com.brirerio.mod.npc.machine.NpcMachineRolePolicy;
import com.brirerio.mod.npc.organization.DragonKnightCastleSupplyService;
import com.brirerio.mod.npc.organization.DragonKnightShieldEquipment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no per-soldier fields; all run state lives in the soldier's supply, eating and maintenance
 * state objects, and the only shared state is the static open-chest map below.
 */
final class MedievalSoldierSupplyController {

	/**
	 * Counts, per level and chest position, how many soldiers currently hold that chest open, so a
	 * shared lid opens on the first viewer and closes on the last; the same counts also raise a
	 * busy chest's score in supplyChestScore. WeakHashMap keys let an unreferenced level's entry
	 * be dropped.
	 */
	private static final Map<ServerLevel, Map<BlockPos, Integer>> OPEN_SUPPLY_CHESTS = new WeakHashMap<>();

	/**
	 * The chestVisualOpen flag makes a soldier count at most once for its current chest, and tells
	 * closeSupplyChestVisual whether there is a count to release.
	 */
	void openSupplyChestVisual(MedievalSoldierEntity soldier) {
		if (soldier.supplySupplyState().chestVisualOpen || soldier.supplySupplyState().chest == null
				|| !(soldier.level() instanceof ServerLevel serverWorld)) {
			return;
		}
		// An immutable copy is the map key, so a mutable position held in the state cannot change
		// the key after it is stored.
		BlockPos chest = soldier.supplySupplyState().chest.immutable();
		BlockEntity blockEntity = serverWorld.getBlockEntity(chest);
		if (blockEntity == null) {
			return;
		}
		Map<BlockPos, Integer> counts = OPEN_SUPPLY_CHESTS.computeIfAbsent(serverWorld, ignored -> new HashMap<>());
		int before = counts.getOrDefault(chest, 0);
		// Example: the first soldier moves the count from 0 to 1 and triggers the lid event and
		// sound; a second soldier at the same chest moves it to 2 and adds nothing visible.
		counts.put(chest, before + 1);
		if (before == 0) {
			// Block event 1 carries the chest's viewer count to clients; a value of 1 opens the
			// lid.
			serverWorld.blockEvent(chest, blockEntity.getBlockState().getBlock(), 1, 1);
			serverWorld.playSound(
					null,
					chest,
					SoundEvents.CHEST_OPEN,
					SoundSource.BLOCKS,
					0.65F,
					0.95F + soldier.getRandom().nextFloat() * 0.1F);
		}
		// Set even when another soldier already opened the lid, because this soldier still holds
		// one count that must later be released.
		soldier.supplySupplyState().chestVisualOpen = true;
	}

	/**
	 * Same counting as openSupplyChestVisual but without a per-soldier flag, so the caller must
	 * pair each call with exactly one closeWorkChestVisual for the same position; the position is
	 * used as the map key exactly as given.
	 */
	void openWorkChestVisual(MedievalSoldierEntity soldier, BlockPos chest) {
		if (chest == null || !(soldier.level() instanceof ServerLevel serverWorld)) {
			return;
		}
		BlockEntity blockEntity = serverWorld.getBlockEntity(chest);
		if (blockEntity == null) {
			return;
		}
		Map<BlockPos, Integer> counts = OPEN_SUPPLY_CHESTS.computeIfAbsent(serverWorld, ignored -> new HashMap<>());
		int before = counts.getOrDefault(chest, 0);
		counts.put(chest, before + 1);
		if (before == 0) {
			serverWorld.blockEvent(chest, blockEntity.getBlockState().getBlock(), 1, 1);
			serverWorld.playSound(
					null,
					chest,
					SoundEvents.CHEST_OPEN,
					SoundSource.BLOCKS,
					0.65F,
					0.95F + soldier.getRandom().nextFloat() * 0.1F);
		}
	}

	void closeWorkChestVisual(MedievalSoldierEntity soldier, BlockPos chest) {
		if (chest == null || !(soldier.level() instanceof ServerLevel serverWorld)) {
			return;
		}
		// The decrement clamps at zero; with no map or no count for this chest, remaining stays 0
		// and the close event and sound still fire.
		Map<BlockPos, Integer> counts = OPEN_SUPPLY_CHESTS.get(serverWorld);
		int remaining = 0;
		if (counts != null) {
			int before = counts.getOrDefault(chest, 0);
			remaining = Math.max(0, before - 1);
			if (remaining == 0) {
				counts.remove(chest);
			} else {
				counts.put(chest, remaining);
			}
			// Drops a level whose chests are all closed, so the outer map only holds levels with
			// open lids.
			if (counts.isEmpty()) {
				OPEN_SUPPLY_CHESTS.remove(serverWorld);
			}
		}
		if (remaining == 0) {
			BlockEntity blockEntity = serverWorld.getBlockEntity(chest);
			if (blockEntity != null) {
				// Viewer count 0 closes the lid on clients.
				serverWorld.blockEvent(chest, blockEntity.getBlockState().getBlock(), 1, 0);
				serverWorld.playSound(
						null,
						chest,
						SoundEvents.CHEST_CLOSE,
						SoundSource.BLOCKS,
						0.55F,
						0.95F + soldier.getRandom().nextFloat() * 0.1F);
			}
		}
	}

	/**
	 * Picks a free standing spot beside the chest: a null chest gives the soldier's own position,
	 * a soldier on foot falls back to the chest centre when no neighbour fits, and a mounted
	 * soldier gets null when nothing fits, which callers read as unreachable.
	 */
	@Nullable
	Vec3 findSupplyInteractionPoint(MedievalSoldierEntity soldier, BlockPos chest) {
		if (chest == null) {
			return soldier.position();
		}

		boolean mounted = soldier.isActivelyMountedRole();
		Horse horse = mounted && soldier.getVehicle() instanceof Horse h ? h : null;
		MedievalSoldierSupplyState supply = soldier.supplySupplyState();
		// A mounted soldier reuses its cached spot for up to 160 calls at the same chest; the age
		// counter advances inside the condition, only after the other checks pass. Scoring other
		// chests through supplyChestScore also calls this method and replaces the cached chest.
		if (horse != null && chest.equals(supply.mountedQueueChest)
				&& supply.mountedQueuePoint != null
				&& supply.mountedQueueAge++ < 160) {
			return supply.mountedQueuePoint;
		}

		// On foot: the four side neighbours first, then the four diagonals, all one block from the
		// chest.
		int[][] footOffsets = new int[][] {
				{ 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 },
				{ 1, 1 }, { -1, 1 }, { -1, -1 }, { 1, -1 }
		};
		// Mounted: a ring of twelve cells two blocks out, leaving room for the horse's wider box.
		int[][] horseOffsets = new int[][] {
				{ 2, 0 }, { 0, 2 }, { -2, 0 }, { 0, -2 },
				{ 2, 1 }, { 1, 2 }, { -1, 2 }, { -2, 1 },
				{ -2, -1 }, { -1, -2 }, { 1, -2 }, { 2, -1 }
		};
		int[][] offsets = mounted ? horseOffsets : footOffsets;
		Level world = soldier.level();
		Vec3 best = null;
		double bestScore = Double.MAX_VALUE;
		// Rotates a small bias by soldier and chest, so near-tied candidates resolve differently
		// per soldier. Example with 8 offsets and seed 3: offset 3 adds 0, offset 2 adds 7 × 0.015
		// = 0.105.
		int tieSeed = Math.floorMod(soldier.getUUID().hashCode() ^ chest.hashCode(), offsets.length);
		for (int i = 0; i < offsets.length; i++) {
			int[] offset = offsets[i];
			BlockPos feet = new BlockPos(chest.getX() + offset[0], chest.getY(), chest.getZ() + offset[1]);
			// A candidate needs a loaded chunk, free feet and head cells, a third free cell when
			// mounted, and a solid block underneath.
			if (!world.hasChunkAt(feet)
					|| !world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()
					|| !world.getBlockState(feet.above()).getCollisionShape(world, feet.above()).isEmpty()
					|| (mounted && !world.getBlockState(feet.above(2)).getCollisionShape(world, feet.above(2)).isEmpty())
					|| world.getBlockState(feet.below()).getCollisionShape(world, feet.below()).isEmpty()) {
				continue;
			}
			Vec3 point = new Vec3(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
			if (horse != null) {
				// Shifts the horse's current box onto the candidate to test that the whole horse
				// would fit there.
				AABB parked = horse.getBoundingBox().move(
						point.x - horse.getX(), point.y - horse.getY(), point.z - horse.getZ());
				if (!world.noCollision(horse, parked)) {
					continue;
				}
				// The sight ray starts at the rider's body height above the candidate, measured
				// from the horse, and aims at the chest's centre 0.55 above its base.
				double riderEyeHeight = soldier.getY(0.55D) - horse.getY();
				Vec3 from = point.add(0.0D, riderEyeHeight, 0.0D);
				Vec3 to = new Vec3(chest.getX() + 0.5D, chest.getY() + 0.55D, chest.getZ() + 0.5D);
				HitResult line = world.clip(new ClipContext(
						from,
						to,
						ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE,
						soldier));
				// A blocked ray still counts when it stops within about 1.05 blocks of the target
				// (squared 1.1), which lets it end on the chest block itself.
				if (line.getType() != HitResult.Type.MISS && line.getLocation().distanceToSqr(to) > 1.1D) {
					continue;
				}
			}
			// Distance is measured from the horse when riding, since the horse is what has to
			// move.
			double score = horse != null ? horse.distanceToSqr(point) : soldier.distanceToSqr(point);
			score += Math.floorMod(i - tieSeed, offsets.length) * 0.015D;
			if (score < bestScore) {
				bestScore = score;
				best = point;
			}
		}
		// The result is cached even when null, but the reuse check requires a non-null point, so a
		// failed search is repeated on the next call.
		if (horse != null) {
			supply.mountedQueueChest = chest.immutable();
			supply.mountedQueuePoint = best;
			supply.mountedQueueAge = 0;
			return best;
		}
		return best != null ? best : new Vec3(chest.getX() + 0.5D, chest.getY(), chest.getZ() + 0.5D);
	}

	/**
	 * Uses the same ray and 1.1 squared tolerance as the mounted spot check, cast from the
	 * soldier's own mid-body height; a null chest is never reachable.
	 */
	boolean canPhysicallyInteractWithSupplyChest(MedievalSoldierEntity soldier, BlockPos chest) {
		if (chest == null) {
			return false;
		}
		Vec3 from = new Vec3(soldier.getX(), soldier.getY(0.55D), soldier.getZ());
		Vec3 to = new Vec3(chest.getX() + 0.5D, chest.getY() + 0.55D, chest.getZ() + 0.5D);
		HitResult hit = soldier.level().clip(new ClipContext(
				from,
				to,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				soldier));
		return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) <= 1.1D;
	}

	/**
	 * Returns the block entity's container, or both halves of a double chest joined in one
	 * CompoundContainer; non-container blocks give null, and a half whose partner is not found is
	 * returned alone.
	 */
	@Nullable
	Container resolveSupplyInventory(MedievalSoldierEntity soldier, ServerLevel world, BlockPos pos) {
		BlockEntity first = world.getBlockEntity(pos);
		if (!(first instanceof Container firstContainer)) {
			return null;
		}
		BlockState state = world.getBlockState(pos);
		if (!state.hasProperty(BlockStateProperties.CHEST_TYPE)
				|| state.getValue(BlockStateProperties.CHEST_TYPE) == ChestType.SINGLE) {
			return firstContainer;
		}
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			BlockPos otherPos = pos.relative(direction);
			BlockState otherState = world.getBlockState(otherPos);
			// The neighbour the chest connects towards (any neighbour when the block has no facing)
			// is taken as the partner if it is the same block and itself a left or right half.
			if ((state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
					&& direction != ChestBlock.getConnectedDirection(state))
					|| otherState.getBlock() != state.getBlock()
					|| !otherState.hasProperty(BlockStateProperties.CHEST_TYPE)
					|| otherState.getValue(BlockStateProperties.CHEST_TYPE) == ChestType.SINGLE) {
				continue;
			}
			BlockEntity other = world.getBlockEntity(otherPos);
			if (other instanceof Container secondContainer) {
				return new CompoundContainer(firstContainer, secondContainer);
			}
		}
		return firstContainer;
	}

	/**
	 * Only food with positive nutrition counts, the same rule takeFoodFromSupply uses when it
	 * moves food.
	 */
	private boolean inventoryContainsFood(Container inventory) {
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
				FoodProperties food = stack.get(DataComponents.FOOD);
				if (food != null && food.nutrition() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Counts a stack only if the role accepts it in the main hand and it scores strictly above the
	 * held item, so an equal copy of the current weapon does not count.
	 */
	private boolean inventoryContainsWeaponCandidate(MedievalSoldierEntity soldier, Container inventory) {
		long baseline = soldier.getWeaponScore(soldier.getMainHandItem());
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty()
					&& NpcEquipmentProfile.acceptsMainHand(soldier.getNpcRole(), stack)
					&& soldier.getWeaponScore(stack) > baseline) {
				return true;
			}
		}
		return false;
	}

	private boolean inventoryContainsShield(MedievalSoldierEntity soldier, Container inventory) {
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			if (DragonKnightShieldEquipment.acceptsSupplyShield(soldier, inventory.getItem(slot))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An armor upgrade exists when the equipment controller reports a non-negative slot for any of
	 * the four armor slots.
	 */
	private boolean inventoryContainsArmorUpgrade(MedievalSoldierEntity soldier, Container inventory) {
		for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD,
				EquipmentSlot.CHEST,
				EquipmentSlot.LEGS,
				EquipmentSlot.FEET }) {
			if (findBestSupplyArmorSlot(soldier, inventory, slot) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only needs not yet filled to desiredCount are checked, and any stack of the needed item in
	 * the chest counts.
	 */
	private boolean inventoryContainsAssignedMachineResource(MedievalSoldierEntity soldier, Container inventory) {
		for (MachineCrewSupplyNeed need : assignedMachineSupplyNeeds(soldier)) {
			int carried = soldier.brireRio$countMachineResource(need.item());
			if (carried >= need.desiredCount()) {
				continue;
			}
			for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
				ItemStack stack = inventory.getItem(slot);
				if (!stack.isEmpty() && stack.is(need.item())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null inventory never matches. SUPPLY accepts any category the chest holds, whether or not
	 * the soldier currently lacks it.
	 */
	private boolean inventoryContainsRelevantSupply(MedievalSoldierEntity soldier,
			Container inventory,
			NpcSupplyRequest request) {
		if (inventory == null) {
			return false;
		}
		return switch (request) {
			case AUTO_FOOD -> inventoryContainsFood(inventory);
			case AUTO_WEAPON -> inventoryContainsWeaponCandidate(soldier, inventory);
			case SUPPLY -> inventoryContainsFood(inventory)
					|| inventoryContainsWeaponCandidate(soldier, inventory)
					|| inventoryContainsShield(soldier, inventory)
					|| inventoryContainsArmorUpgrade(soldier, inventory)
					|| inventoryContainsAssignedMachineResource(soldier, inventory);
			case NONE -> false;
		};
	}

	/**
	 * Lower is better, starting from squared distance. Penalties are layered: unreachable
	 * +1,000,000 dominates, nothing relevant +100,000, SUPPLY needing food from a chest without it
	 * +4,000, and 36 (six blocks squared) per current viewer. Example: a food chest 10 blocks away
	 * scores 100 − 140 = −40 and beats one 5 blocks away without food at 25 + 4,000. Each call
	 * resolves and scans the whole inventory, and the sort comparators recompute it on every
	 * comparison.
	 */
	private double supplyChestScore(MedievalSoldierEntity soldier, ServerLevel world, BlockPos chest, NpcSupplyRequest request) {
		double distanceSq = soldier.distanceToSqr(chest.getX() + 0.5D, chest.getY() + 0.5D, chest.getZ() + 0.5D);
		Container inventory = resolveSupplyInventory(soldier, world, chest);
		// findSupplyInteractionPoint returns null only for mounted soldiers, so only they can be
		// marked unreachable here.
		boolean reachable = findSupplyInteractionPoint(soldier, chest) != null;
		boolean hasFood = inventoryContainsFood(inventory);
		boolean hasWeapon = inventoryContainsWeaponCandidate(soldier, inventory);
		boolean hasShield = inventoryContainsShield(soldier, inventory);
		boolean hasArmor = inventoryContainsArmorUpgrade(soldier, inventory);
		boolean hasMachine = inventoryContainsAssignedMachineResource(soldier, inventory);
		double score = distanceSq;
		if (!reachable) {
			score += 1_000_000.0D;
		}
		Map<BlockPos, Integer> openCounts = OPEN_SUPPLY_CHESTS.get(world);
		if (openCounts != null) {
			score += openCounts.getOrDefault(chest, 0) * 36.0D;
		}
		switch (request) {
			case AUTO_FOOD -> {
				if (!hasFood) {
					score += 100_000.0D;
				}
			}
			case AUTO_WEAPON -> {
				if (!hasWeapon) {
					score += 100_000.0D;
				}
			}
			case SUPPLY -> {
				// Needs are judged from what the soldier carries and wears right now, so the same
				// chest can rank differently after each visit.
				boolean needsFood = soldier.carriedFoodNutrition() < MedievalSoldierEntity.supplySUPPLY_RATION_NUTRITION_TARGET();
				boolean needsShield = !soldier.hasUsableShield();
				boolean needsArmor = false;
				for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD,
						EquipmentSlot.CHEST,
						EquipmentSlot.LEGS,
						EquipmentSlot.FEET }) {
					if (soldier.getItemBySlot(slot).isEmpty()) {
						needsArmor = true;
						break;
					}
				}
				boolean needsWeapon = !soldier.isRoleEquipmentReady()
						|| (soldier.isRangedRole() && !soldier.hasCarriedCloseCombatSidearm());
				boolean needsMachine = !assignedMachineSupplyNeeds(soldier).isEmpty();
				if (needsFood && hasFood) {
					score -= 140.0D;
				} else if (needsFood) {
					score += 4_000.0D;
				}
				if (needsWeapon && hasWeapon) {
					score -= 80.0D;
				}
				if (needsShield && hasShield) {
					score -= 50.0D;
				}
				if (needsArmor && hasArmor) {
					score -= 45.0D;
				}
				if (needsMachine && hasMachine) {
					score -= 30.0D;
				}
				// Applies to SUPPLY only, as do the food, weapon, shield, armor and machine
				// adjustments above.
				if (!hasFood && !hasWeapon && !hasShield && !hasArmor && !hasMachine) {
					score += 100_000.0D;
				}
			}
			case NONE -> {
			}
		}
		// Adds 0 to 0.10 from the chest and soldier hashes, spreading soldiers across equally
		// scored chests while keeping each pair's order stable.
		score += Math.floorMod(chest.hashCode() ^ soldier.getUUID().hashCode(), 11) * 0.01D;
		return score;
	}

	/**
	 * Unloaded chunks give null, so filters drop those chests without loading them; an empty
	 * container is reported to the castle supply service before being returned.
	 */
	@Nullable
	private Container resolveRequestedSupplyInventory(MedievalSoldierEntity soldier, ServerLevel world, BlockPos pos, NpcSupplyRequest request) {
		if (!world.hasChunkAt(pos)) {
			return null;
		}
		Container inventory = resolveSupplyInventory(soldier, world, pos);
		if (inventory != null && inventory.isEmpty()) {
			DragonKnightCastleSupplyService.onEmptySupplyRequested(world, soldier, pos, request);
		}
		return inventory;
	}

	/**
	 * Keeps the chests already visited, up to and including chestIndex, drops later chests with
	 * nothing relevant left, and re-sorts the rest by score. Example: [A, B, C, D] at index 1
	 * keeps [A, B] and re-ranks [C, D]. It runs before advanceChest, so the next chest is the best
	 * one left.
	 */
	private void reorderRemainingSupplyChests(MedievalSoldierEntity soldier) {
		if (!(soldier.level() instanceof ServerLevel world)) {
			return;
		}
		MedievalSoldierSupplyState supply = soldier.supplySupplyState();
		if (supply.chests == null || supply.chestIndex + 1 >= supply.chests.size()) {
			return;
		}
		List<BlockPos> remaining = new ArrayList<>(supply.chests.subList(supply.chestIndex + 1, supply.chests.size()));
		remaining.removeIf(pos -> {
			Container inventory = resolveRequestedSupplyInventory(soldier, world, pos, supply.request);
			return inventory == null || !inventoryContainsRelevantSupply(soldier, inventory, supply.request);
		});
		remaining.sort((a, b) -> Double.compare(
				supplyChestScore(soldier, world, a, supply.request),
				supplyChestScore(soldier, world, b, supply.request)));
		ArrayList<BlockPos> reordered = new ArrayList<>(Math.max(1, supply.chestIndex + 1) + remaining.size());
		reordered.addAll(supply.chests.subList(0, supply.chestIndex + 1));
		reordered.addAll(remaining);
		// Stored as an unmodifiable copy, so later edits must go through a new list.
		supply.chests = List.copyOf(reordered);
	}

	/**
	 * These three only forward to the soldier's equipment controller;
	 * inventoryContainsArmorUpgrade relies on findBestSupplyArmorSlot returning a negative index
	 * when no upgrade exists.
	 */
	boolean ensureReplacementWeaponFromSupply(MedievalSoldierEntity soldier, Container inventory) {
		return soldier.supplyEquipmentController().ensureReplacementWeaponFromSupply(soldier, inventory);
	}

	boolean insertIntoSupplyInventory(MedievalSoldierEntity soldier, Container inventory, ItemStack stack) {
		return soldier.supplyEquipmentController().insertIntoSupplyInventory(soldier, inventory, stack);
	}

	int findBestSupplyArmorSlot(MedievalSoldierEntity soldier, Container inventory, EquipmentSlot equipSlot) {
		return soldier.supplyEquipmentController().findBestSupplyArmorSlot(soldier, inventory, equipSlot);
	}

	/**
	 * Only the first nine personal slots count as carried, and any food component counts, even
	 * with zero nutrition.
	 */
	boolean hasCarriedFood(MedievalSoldierEntity soldier) {
		for (int slot = 0; slot < Math.min(9, soldier.supplyPersonalInventory().getContainerSize()); slot++) {
			ItemStack stack = soldier.supplyPersonalInventory().getItem(slot);
			if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums nutrition times stack size over the first nine slots. Example: three bread (5) and two
	 * apples (4) give 15 + 8 = 23.
	 */
	int carriedFoodNutrition(MedievalSoldierEntity soldier) {
		int nutrition = 0;
		for (int i = 0; i < Math.min(9, soldier.supplyPersonalInventory().getContainerSize()); i++) {
			ItemStack carried = soldier.supplyPersonalInventory().getItem(i);
			if (!carried.isEmpty() && carried.has(DataComponents.FOOD)) {
				FoodProperties food = carried.get(DataComponents.FOOD);
				if (food != null) {
					nutrition += Math.max(0, food.nutrition()) * carried.getCount();
				}
			}
		}
		return nutrition;
	}

	/**
	 * Without the flag or a chest it only clears the flag, so a repeated close never takes a count
	 * that belongs to another soldier.
	 */
	void closeSupplyChestVisual(MedievalSoldierEntity soldier) {
		if (!soldier.supplySupplyState().chestVisualOpen || soldier.supplySupplyState().chest == null
				|| !(soldier.level() instanceof ServerLevel serverWorld)) {
			soldier.supplySupplyState().chestVisualOpen = false;
			return;
		}
		BlockPos chest = soldier.supplySupplyState().chest.immutable();
		Map<BlockPos, Integer> counts = OPEN_SUPPLY_CHESTS.get(serverWorld);
		int remaining = 0;
		if (counts != null) {
			int before = counts.getOrDefault(chest, 0);
			remaining = Math.max(0, before - 1);
			if (remaining == 0) {
				counts.remove(chest);
			} else {
				counts.put(chest, remaining);
			}
			if (counts.isEmpty()) {
				OPEN_SUPPLY_CHESTS.remove(serverWorld);
			}
		}
		if (remaining == 0) {
			BlockEntity blockEntity = serverWorld.getBlockEntity(chest);
			if (blockEntity != null) {
				serverWorld.blockEvent(chest, blockEntity.getBlockState().getBlock(), 1, 0);
				serverWorld.playSound(
						null,
						chest,
						SoundEvents.CHEST_CLOSE,
						SoundSource.BLOCKS,
						0.55F,
						0.95F + soldier.getRandom().nextFloat() * 0.1F);
			}
		}
		soldier.supplySupplyState().chestVisualOpen = false;
	}

	/**
	 * Every listed check must pass: ration target, role equipment, usable shield, an item in each
	 * armor slot, a sidearm for ranged roles, and each machine resource at minimumCount. Resources
	 * are taken up to desiredCount, so a soldier can be satisfied while still short of the desired
	 * amount.
	 */
	boolean isSupplyFieldKitSatisfied(MedievalSoldierEntity soldier) {
		if (soldier.carriedFoodNutrition() < MedievalSoldierEntity.supplySUPPLY_RATION_NUTRITION_TARGET()) {
			return false;
		}
		if (!soldier.isRoleEquipmentReady()) {
			return false;
		}
		if (!soldier.hasUsableShield()) {
			return false;
		}
		for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD,
				EquipmentSlot.CHEST,
				EquipmentSlot.LEGS,
				EquipmentSlot.FEET }) {
			if (soldier.getItemBySlot(slot).isEmpty()) {
				return false;
			}
		}
		if (soldier.isRangedRole() && !soldier.hasCarriedCloseCombatSidearm()) {
			return false;
		}
		// An empty need list, as for a soldier with no machine assignment, matches everything.
		return assignedMachineSupplyNeeds(soldier).stream().allMatch(need ->
				soldier.brireRio$countMachineResource(need.item()) >= need.minimumCount());
	}

	boolean isSupplyRequestSatisfied(MedievalSoldierEntity soldier, NpcSupplyRequest request) {
		return switch (request) {
			case AUTO_FOOD -> soldier.carriedFoodNutrition() >= MedievalSoldierEntity.supplySUPPLY_RATION_NUTRITION_TARGET();
			// Any main-hand item satisfies an automatic weapon request, whatever its score.
			case AUTO_WEAPON -> !soldier.getMainHandItem().isEmpty();
			case SUPPLY -> isSupplyFieldKitSatisfied(soldier);
			case NONE -> true;
		};
	}

	/**
	 * Runs only when the main hand is empty; otherwise it clears the replacement flag and reports
	 * no change. It takes the highest-scoring item the role accepts, keeping the first slot on
	 * ties, and shrinks the chest's own stack in place.
	 */
	boolean takeAutomaticBrokenWeaponReplacementFromSupply(MedievalSoldierEntity soldier, Container inventory) {
		if (!soldier.getMainHandItem().isEmpty()) {
			soldier.equipmentMaintenanceState().automaticWeaponReplacementNeeded = false;
			return false;
		}
		int bestSlot = -1;
		long bestScore = Long.MIN_VALUE;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack candidate = inventory.getItem(slot);
			if (candidate.isEmpty() || !NpcEquipmentProfile.acceptsMainHand(soldier.getNpcRole(), candidate)) {
				continue;
			}
			long score = soldier.getWeaponScore(candidate);
			if (score > bestScore) {
				bestScore = score;
				bestSlot = slot;
			}
		}
		if (bestSlot < 0) {
			return false;
		}
		ItemStack source = inventory.getItem(bestSlot);
		ItemStack replacement = source.copy();
		replacement.setCount(1);
		soldier.setItemSlot(EquipmentSlot.MAINHAND, replacement);
		source.shrink(1);
		soldier.equipmentMaintenanceState().automaticWeaponReplacementNeeded = false;
		// Equipment and damage caches are refreshed right away, because the item went straight
		// into the hand.
		soldier.onEquipmentInventoryChanged();
		soldier.updateWeaponClassDamageModifier();
		return true;
	}

	/**
	 * Returns an empty list on the client, with no assignment, when the machine entity is not
	 * loaded or not operable, or with no crew role. The work context is built from nearby
	 * leadership strength and the role policy before the machine is asked for its stock needs.
	 */
	private List<MachineCrewSupplyNeed> assignedMachineSupplyNeeds(MedievalSoldierEntity soldier) {
		if (!(soldier.level() instanceof ServerLevel world) || !soldier.brireRio$hasMachineAssignment()) {
			return List.of();
		}
		UUID machineId = soldier.brireRio$getAssignedMachineId();
		Entity entity = machineId == null ? null : world.getEntity(machineId);
		if (!(entity instanceof BrireRioOperable machine)) {
			return List.of();
		}
		MachineCrewRole role = soldier.brireRio$getAssignedMachineCrewRole();
		if (role == null) {
			return List.of();
		}
		NpcLeadershipPolicy.Strength leadership = soldier.getNearbyLeadershipStrength();
		MachineCrewWorkContext context = new MachineCrewWorkContext(
				NpcLeadershipPolicy.machineCycleTimeMultiplier(leadership),
				NpcLeadershipPolicy.machineAimSpreadMultiplier(leadership),
				NpcMachineRolePolicy.mayUseVirtualStandardMachineResources(soldier.getNpcRole(), role));
		List<MachineCrewSupplyNeed> needs = machine.brireRio$getNpcCrewSupplyStockNeeds(soldier, role, context);
		return needs == null ? List.of() : needs;
	}

	/**
	 * For each need, wanted = desiredCount − carried, filled slot by slot. Example: desired 16,
	 * carried 10 gives 6; a stack of 4 stores 4, then 2 more come from the next stack. Storage may
	 * take fewer than requested, and a zero result stops that need.
	 */
	boolean takeAssignedMachineResourcesFromSupply(MedievalSoldierEntity soldier, Container inventory) {
		boolean changed = false;
		for (MachineCrewSupplyNeed need : assignedMachineSupplyNeeds(soldier)) {
			int carried = soldier.brireRio$countMachineResource(need.item());
			int wanted = Math.max(0, need.desiredCount() - carried);
			if (wanted <= 0) {
				continue;
			}
			for (int slot = 0; slot < inventory.getContainerSize() && wanted > 0; slot++) {
				ItemStack source = inventory.getItem(slot);
				if (source.isEmpty() || !source.is(need.item())) {
					continue;
				}
				int requested = Math.min(wanted, source.getCount());
				int stored = soldier.brireRio$storeMachineResource(need.item(), requested);
				if (stored <= 0) {
					break;
				}
				source.shrink(stored);
				wanted -= stored;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Greedy fill up to the ration target: each pass takes the highest-nutrition food, breaking
	 * ties on saturation modifier. Example: a deficit of 12 with steak (8) moves ceil(12 / 8) = 2
	 * steaks, and the loop ends at −4.
	 */
	boolean takeFoodFromSupply(MedievalSoldierEntity soldier, Container inventory) {
		int carriedNutrition = soldier.carriedFoodNutrition();
		if (carriedNutrition >= MedievalSoldierEntity.supplySUPPLY_RATION_NUTRITION_TARGET()) {
			return false;
		}
		boolean changed = false;
		int wantedNutrition = MedievalSoldierEntity.supplySUPPLY_RATION_NUTRITION_TARGET() - carriedNutrition;
		while (wantedNutrition > 0) {
			int bestSlot = -1;
			int bestNutrition = 0;
			float bestSaturation = -1.0F;
			for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
				ItemStack source = inventory.getItem(slot);
				if (source.isEmpty() || !source.has(DataComponents.FOOD)) {
					continue;
				}
				FoodProperties food = source.get(DataComponents.FOOD);
				if (food == null || food.nutrition() <= 0) {
					continue;
				}
				if (food.nutrition() > bestNutrition
						|| (food.nutrition() == bestNutrition
								&& food.saturation() / (2.0F * Math.max(1, food.nutrition())) > bestSaturation)) {
					bestSlot = slot;
					bestNutrition = food.nutrition();
					bestSaturation = food.saturation() / (2.0F * Math.max(1, food.nutrition()));
				}
			}
			// The loop also stops when the chest has no usable food or personal storage takes
			// nothing, so it cannot spin forever.
			if (bestSlot < 0 || bestNutrition <= 0) {
				break;
			}
			ItemStack source = inventory.getItem(bestSlot);
			int neededItems = Math.max(1, (int) Math.ceil((double) wantedNutrition / bestNutrition));
			int move = Math.min(neededItems, source.getCount());
			ItemStack part = source.copy();
			part.setCount(move);
			// The chest shrinks only by the count that actually fitted in personal storage.
			int inserted = soldier.insertIntoPersonalStorageAndCount(part);
			if (inserted <= 0) {
				break;
			}
			source.shrink(inserted);
			wantedNutrition -= inserted * bestNutrition;
			changed = true;
		}
		return changed;
	}

	/**
	 * Returns spare weapons and armor from the first nine personal slots, keeping the best reserve
	 * from the held weapon's family and, for ranged roles, the best close-combat sidearm. Food and
	 * other items stay. A slot is emptied only when the chest insertion reports success.
	 */
	boolean returnExcessEquipmentToSupply(MedievalSoldierEntity soldier, Container inventory) {
		ItemStack main = soldier.getMainHandItem();
		int protectedFamilySlot = -1;
		long familyScore = Long.MIN_VALUE;
		int protectedSidearmSlot = -1;
		long sidearmScore = Long.MIN_VALUE;
		for (int slot = 0; slot < Math.min(9, soldier.supplyPersonalInventory().getContainerSize()); slot++) {
			ItemStack stack = soldier.supplyPersonalInventory().getItem(slot);
			if (!soldier.sameWeaponFamily(main, stack)) {
				continue;
			}
			long score = soldier.getWeaponScore(stack);
			if (score > familyScore) {
				familyScore = score;
				protectedFamilySlot = slot;
			}
		}
		if (soldier.isRangedRole()) {
			for (int slot = 0; slot < Math.min(9, soldier.supplyPersonalInventory().getContainerSize()); slot++) {
				ItemStack stack = soldier.supplyPersonalInventory().getItem(slot);
				if (!soldier.isCloseCombatWeapon(stack)) {
					continue;
				}
				long score = soldier.closeCombatWeaponScore(stack);
				if (score > sidearmScore) {
					sidearmScore = score;
					protectedSidearmSlot = slot;
				}
			}
		}
		boolean changed = false;
		for (int slot = 0; slot < Math.min(9, soldier.supplyPersonalInventory().getContainerSize()); slot++) {
			ItemStack stack = soldier.supplyPersonalInventory().getItem(slot);
			if (stack.isEmpty() || stack.has(DataComponents.FOOD)) {
				continue;
			}
			if (!NpcEquipmentProfile.isSupportedWeapon(stack) && !(stack.getItem() instanceof ArmorItem)) {
				continue;
			}
			// Slot indices are passed so that only the chosen reserve stack is kept, not every
			// stack of the same kind.
			if (soldier.isProtectedReserveWeapon(stack, slot, protectedFamilySlot, protectedSidearmSlot)) {
				continue;
			}
			ItemStack moving = stack.copy();
			if (soldier.insertIntoSupplyInventory(inventory, moving)) {
				soldier.supplyPersonalInventory().setItem(slot, ItemStack.EMPTY);
				changed = true;
			}
		}
		if (changed) {
			soldier.supplyPersonalInventory().setChanged();
		}
		return changed;
	}

	/**
	 * Order matters. Weapon upgrade, a ranged sidearm, a shield when the current one is unusable,
	 * and per-slot armor come first. Then ensureReplacementWeaponFromSupply runs, and
	 * returnExcessEquipmentToSupply runs last, so items displaced into personal storage along the
	 * way can go back to the chest.
	 */
	boolean takeEquipmentFromSupply(MedievalSoldierEntity soldier, Container inventory) {
		boolean changed = false;
		int bestWeaponSlot = -1;
		// Starts at the held weapon's score, so only a strictly better chest item is taken;
		// candidates are filtered only by that score.
		long bestWeaponScore = soldier.getWeaponScore(soldier.getMainHandItem());
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack candidate = inventory.getItem(slot);
			long score = soldier.getWeaponScore(candidate);
			if (score > bestWeaponScore) {
				bestWeaponScore = score;
				bestWeaponSlot = slot;
			}
		}
		if (bestWeaponSlot >= 0) {
			ItemStack source = inventory.getItem(bestWeaponSlot);
			ItemStack replacement = source.copy();
			replacement.setCount(1);
			// The old weapon is copied before being replaced, so it can move into personal
			// storage.
			ItemStack previous = soldier.getMainHandItem().copy();
			soldier.setItemSlot(EquipmentSlot.MAINHAND, replacement);
			source.shrink(1);
			if (!previous.isEmpty()) {
				soldier.insertIntoPersonalStorage(previous);
			}
			changed = true;
		}
		if (soldier.isRangedRole() && !soldier.hasCarriedCloseCombatSidearm()) {
			int sidearmSlot = soldier.chooseReserveSidearmSlot(inventory);
			if (sidearmSlot >= 0) {
				ItemStack source = inventory.getItem(sidearmSlot);
				ItemStack one = source.copy();
				one.setCount(1);
				int inserted = soldier.insertIntoPersonalStorageAndCount(one);
				if (inserted > 0) {
					source.shrink(inserted);
					changed = true;
				}
			}
		}
		if (!soldier.hasUsableShield()) {
			int bestShieldSlot = -1;
			long bestShieldScore = Long.MIN_VALUE;
			for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
				ItemStack candidate = inventory.getItem(slot);
				if (!DragonKnightShieldEquipment.acceptsSupplyShield(soldier, candidate)) {
					continue;
				}
				// Remaining durability, or 100,000 for undamageable shields; enchantment adds
				// 250,000. Example: unenchanted with 336 left scores 336, enchanted with 10 left
				// scores 250,010.
				long remaining = candidate.isDamageableItem()
						? candidate.getMaxDamage() - candidate.getDamageValue()
						: 100_000L;
				long score = remaining + (candidate.isEnchanted() ? 250_000L : 0L);
				if (score > bestShieldScore) {
					bestShieldScore = score;
					bestShieldSlot = slot;
				}
			}
			if (bestShieldSlot >= 0) {
				ItemStack source = inventory.getItem(bestShieldSlot);
				ItemStack one = source.copy();
				one.setCount(1);
				ItemStack previous = soldier.getOffhandItem().copy();
				soldier.setItemSlot(EquipmentSlot.OFFHAND, one);
				source.shrink(1);
				if (!previous.isEmpty()) {
					soldier.insertIntoPersonalStorage(previous);
				}
				changed = true;
			}
		}
		for (EquipmentSlot equipSlot : new EquipmentSlot[] { EquipmentSlot.HEAD,
				EquipmentSlot.CHEST,
				EquipmentSlot.LEGS,
				EquipmentSlot.FEET }) {
			int bestArmorSlot = soldier.findBestSupplyArmorSlot(inventory, equipSlot);
			if (bestArmorSlot < 0) {
				continue;
			}
			ItemStack candidate = inventory.getItem(bestArmorSlot);
			ItemStack current = soldier.getItemBySlot(equipSlot).copy();
			// The found slot is taken only if it beats what is worn; the old piece goes to the
			// chest first, or into personal storage if the chest is full.
			if (!soldier.isBetterArmorPiece(candidate, current)) {
				continue;
			}
			ItemStack one = candidate.copy();
			one.setCount(1);
			candidate.shrink(1);
			soldier.setItemSlot(equipSlot, one);
			if (!current.isEmpty() && !soldier.insertIntoSupplyInventory(inventory, current)) {
				soldier.insertIntoPersonalStorage(current);
			}
			changed = true;
		}
		changed |= soldier.ensureReplacementWeaponFromSupply(inventory);
		changed |= soldier.returnExcessEquipmentToSupply(inventory);
		return changed;
	}

	/**
	 * Scores food in the first nine slots as nutrition + modifier × weight (14 at or under 30%
	 * health, 11 when wounded, 8 otherwise), minus 1.25 per point beyond the hunger deficit.
	 * Example: food level 16 gives a deficit of 4; steak (8, 0.8) scores 8 + 6.4 − 5 = 9.4, and
	 * bread (5, 0.6) scores 5 + 4.8 − 1.25 = 8.55.
	 */
	boolean beginEatingBestFood(MedievalSoldierEntity soldier) {
		if (soldier.isUsingItem()) {
			return false;
		}
		int bestSlot = -1;
		double bestScore = Double.NEGATIVE_INFINITY;
		int foodDeficit = Math.max(0, 20 - soldier.goalHungerData().getFoodLevel());
		boolean criticalRecovery = soldier.getHealth() <= soldier.getMaxHealth() * 0.30F;
		boolean wounded = soldier.getHealth() < soldier.getMaxHealth();
		for (int slot = 0; slot < Math.min(9, soldier.supplyPersonalInventory().getContainerSize()); slot++) {
			ItemStack stack = soldier.supplyPersonalInventory().getItem(slot);
			if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) {
				continue;
			}
			FoodProperties food = stack.get(DataComponents.FOOD);
			if (food == null || food.nutrition() <= 0) {
				continue;
			}
			int overfill = Math.max(0, food.nutrition() - Math.max(1, foodDeficit));
			double score = food.nutrition()
					+ food.saturation() / (2.0F * Math.max(1, food.nutrition()))
							* (criticalRecovery ? 14.0D : (wounded ? 11.0D : 8.0D))
					- overfill * 1.25D;
			if (score > bestScore) {
				bestScore = score;
				bestSlot = slot;
			}
		}
		if (bestSlot < 0) {
			return false;
		}
		ItemStack source = soldier.supplyPersonalInventory().getItem(bestSlot);
		if (source.isEmpty()) {
			return false;
		}
		// Saves the offhand item and source slot so whatever finishes the meal can restore them;
		// one item is removed now and shown in the offhand while it is used.
		soldier.supplyEatingState().previousOffhand = soldier.getOffhandItem().copy();
		soldier.supplyEatingState().sourceSlot = bestSlot;
		ItemStack visibleFood = source.copy();
		visibleFood.setCount(1);
		FoodProperties visibleFoodComponent = visibleFood.get(DataComponents.FOOD);
		float saturationModifier = visibleFoodComponent == null ? 0.0F : Math.max(0.0F,
				visibleFoodComponent.saturation() / (2.0F * Math.max(1, visibleFoodComponent.nutrition())));
		// Healing is queued only when wounded: 0.75 + 1.25 × modifier, capped at 2. A 0.8 modifier
		// gives 1.75.
		soldier.supplyEatingState().pendingHeal = soldier.getHealth() < soldier.getMaxHealth()
				? Math.min(2.0F, 0.75F + saturationModifier * 1.25F)
				: 0.0F;
		soldier.supplyEatingState().pendingHunger = visibleFoodComponent == null ? 0 : Math.max(0, visibleFoodComponent.nutrition());
		soldier.supplyEatingState().pendingSaturationModifier = saturationModifier;
		source.shrink(1);
		soldier.supplyPersonalInventory().setChanged();
		soldier.setItemSlot(EquipmentSlot.OFFHAND, visibleFood);
		// At least one tick, so the countdown always runs.
		soldier.supplyEatingState().ticksRemaining = Math.max(1, visibleFood.getUseDuration(soldier));
		soldier.startUsingItem(InteractionHand.OFF_HAND);
		return true;
	}

	/**
	 * Returns whether the request is now satisfied, not whether anything moved. AUTO_FOOD first
	 * returns spare equipment when short of food, freeing personal slots; SUPPLY takes food, then
	 * equipment, then machine resources.
	 */
	boolean serviceCurrentSupplyRequest(MedievalSoldierEntity soldier, BlockEntity blockEntity,
			Container inventory) {
		NpcSupplyRequest request = soldier.supplySupplyState().request;
		if (inventory.isEmpty() && soldier.level() instanceof ServerLevel world) {
			DragonKnightCastleSupplyService.onEmptySupplyRequested(
					world, soldier, blockEntity.getBlockPos(), request);
		}
		boolean changed = switch (request) {
			case AUTO_FOOD -> {
				boolean foodChanged = false;
				if (soldier.carriedFoodNutrition() < MedievalSoldierEntity.supplySUPPLY_RATION_NUTRITION_TARGET()) {
					foodChanged = returnExcessEquipmentToSupply(soldier, inventory);
				}
				foodChanged |= takeFoodFromSupply(soldier, inventory);
				yield foodChanged;
			}
			case AUTO_WEAPON -> takeAutomaticBrokenWeaponReplacementFromSupply(soldier, inventory);
			case SUPPLY -> {
				boolean fullChanged = takeFoodFromSupply(soldier, inventory);
				fullChanged |= takeEquipmentFromSupply(soldier, inventory);
				fullChanged |= takeAssignedMachineResourcesFromSupply(soldier, inventory);
				yield fullChanged;
			}
			case NONE -> false;
		};
		// Marks both the container and the block entity as changed, and flags the soldier's
		// equipment, inventory cache and registry for refresh.
		if (changed) {
			inventory.setChanged();
			blockEntity.setChanged();
			soldier.equipmentMaintenanceState().equipmentDirty = true;
			soldier.equipmentMaintenanceState().inventoryCacheDirty = true;
			soldier.equipmentMaintenanceState().registryDirty = true;
		}
		return isSupplyRequestSatisfied(soldier, request);
	}

	/**
	 * Ignored on the client, for null input, and for requests that are not runs. With a live
	 * target, only SUPPLY proceeds: it drops the target and remembers doing so.
	 */
	void requestSupplyRun(MedievalSoldierEntity soldier, List<BlockPos> chestPositions, NpcSupplyRequest request) {
		if (soldier.level().isClientSide || chestPositions == null || request == null || !request.isRun()) {
			return;
		}
		boolean suppressedCombatAtStart = false;
		if (soldier.getTarget() != null && soldier.getTarget().isAlive()) {
			if (request != NpcSupplyRequest.SUPPLY) {
				return;
			}
			soldier.forgetCurrentTarget();
			suppressedCombatAtStart = true;
		}
		ArrayList<BlockPos> usable = new ArrayList<>();
		for (BlockPos chest : chestPositions) {
			if (chest == null) {
				continue;
			}
			// Duplicate positions are removed here, so each chest is visited at most once per run.
			if (!usable.contains(chest)) {
				usable.add(chest.immutable());
			}
		}
		if (usable.isEmpty()) {
			return;
		}
		if (soldier.level() instanceof ServerLevel world) {
			usable.removeIf(chest -> {
				Container inventory = resolveRequestedSupplyInventory(soldier, world, chest, request);
				return inventory == null || !inventoryContainsRelevantSupply(soldier, inventory, request);
			});
			if (usable.isEmpty()) {
				return;
			}
			usable.sort((a, b) -> Double.compare(supplyChestScore(soldier, world, a, request),
					supplyChestScore(soldier, world, b, request)));
		} else {
			usable.sort((a, b) -> Double.compare(
					soldier.distanceToSqr(a.getX() + 0.5D, a.getY() + 0.5D, a.getZ() + 0.5D),
					soldier.distanceToSqr(b.getX() + 0.5D, b.getY() + 0.5D, b.getZ() + 0.5D)));
		}
		if (request == NpcSupplyRequest.SUPPLY) {
			soldier.supplyOrderController().clearSuspendedOrderSnapshot(soldier);
		}
		// Records the prior order, destination, hold point and current position as the origin; the
		// last argument is a per-soldier value from 4 to 35 taken from the UUID.
		soldier.supplySupplyState().begin(usable, request, soldier.getOrderType(),
				soldier.orderCommandDestination(), soldier.orderHoldPosition(), soldier.position(),
				4 + Math.floorMod(soldier.getUUID().hashCode(), 32));
		soldier.supplySupplyState().combatSuppressedForSupply = suppressedCombatAtStart;
		// The soldier gives up its machine-operator claim, stops navigating and resets its mount
		// state before the run starts.
		NpcMachineAssignmentService.releaseOperatorClaim(soldier);
		soldier.stopAdaptiveNavigation();
		soldier.mountedResetForSupplyHandoff();
	}

	/**
	 * Does nothing unless a request is active or a return walk is running. The lid is closed
	 * before cancelAll, so the open count is released while the chest is still known.
	 */
	void cancelTemporarySupplyForNewCommand(MedievalSoldierEntity soldier) {
		if (soldier.supplySupplyState().request == NpcSupplyRequest.NONE
				&& !soldier.supplySupplyState().isReturningToOrigin()) {
			return;
		}
		closeSupplyChestVisual(soldier);
		soldier.supplySupplyState().cancelAll();
		soldier.stopAdaptiveNavigation();
	}

	/**
	 * HOLD_POSITION and OBSERVATION_POINT return to the saved hold point, or to the origin when
	 * none was saved; other orders get no hold point. Combat suppressed for the run is handed back
	 * through acceptCommandedTarget.
	 */
	void restoreOrderAfterSupply(MedievalSoldierEntity soldier) {
		soldier.supplySupplyState().returningToOrigin = false;
		NpcOrderType restore = soldier.supplySupplyState().orderBefore;
		Vec3 restoreHold = restore == NpcOrderType.HOLD_POSITION
				|| restore == NpcOrderType.OBSERVATION_POINT
						? (soldier.supplySupplyState().holdPositionBefore != null
								? soldier.supplySupplyState().holdPositionBefore
								: soldier.supplySupplyState().originPosition)
						: null;
		soldier.supplyOrderController().restoreTemporaryOrderState(
				soldier,
				restore,
				soldier.supplySupplyState().commandDestinationBefore,
				restoreHold);
		soldier.supplySupplyState().commandDestinationBefore = null;
		soldier.supplySupplyState().holdPositionBefore = null;
		soldier.supplySupplyState().originPosition = null;
		soldier.mountedResetForSupplyHandoff();
		if (soldier.supplySupplyState().combatSuppressedForSupply) {
			soldier.combatTargetStateForController().acceptCommandedTarget();
			soldier.supplySupplyState().combatSuppressedForSupply = false;
		}
		soldier.supplySupplyState().clearRestoreContext();
	}

	/**
	 * Ends the walk back when the origin is missing, when a live target appears, when the soldier
	 * is within range off a ladder, or after stalling. Mounted soldiers get no movement call here.
	 */
	void tickSupplyReturnToOrigin(MedievalSoldierEntity soldier) {
		if (soldier.supplySupplyState().originPosition == null) {
			restoreOrderAfterSupply(soldier);
			return;
		}
		if (soldier.getTarget() != null && soldier.getTarget().isAlive()) {
			restoreOrderAfterSupply(soldier);
			return;
		}
		MedievalSoldierSupplyState supply = soldier.supplySupplyState();
		boolean mounted = soldier.isActivelyMountedRole();
		double dx = supply.originPosition.x - soldier.getX();
		double dz = supply.originPosition.z - soldier.getZ();
		// The squared radii are 2.4 blocks mounted and 1.5 on foot, with vertical limits of 1.5
		// and 0.75.
		double radiusSq = mounted ? 5.76D : 2.25D;
		if (dx * dx + dz * dz <= radiusSq
				&& Math.abs(supply.originPosition.y - soldier.getY()) <= (mounted ? 1.5D : 0.75D)
				&& !supply.movement.isLadderRouteActive()) {
			supply.movement.stop();
			restoreOrderAfterSupply(soldier);
			return;
		}
		// Sampled every 20 ticks: moving less than 0.35 blocks adds 20 stall ticks, and six
		// stalled samples (120 ticks) give up and restore the order.
		if (soldier.tickCount % 20 == 0 && !supply.movement.isLadderRouteActive()) {
			Vec3 now = soldier.position();
			if (supply.returnProgressAnchor != null
					&& now.distanceToSqr(supply.returnProgressAnchor) < 0.35D * 0.35D) {
				supply.returnStallTicks += 20;
			} else {
				supply.returnStallTicks = 0;
			}
			supply.returnProgressAnchor = now;
			if (supply.returnStallTicks >= 120) {
				supply.movement.stop();
				restoreOrderAfterSupply(soldier);
				return;
			}
		}
		if (!mounted) {
			supply.movement.tickToPoint(supply.originPosition, 1.0D);
		}
	}

	/**
	 * One tick of a chest visit. A missing chest or inventory skips to the next chest, combat
	 * handling and the start delay come next, then a running interaction counts down, and
	 * otherwise the soldier approaches and, once close with a clear line, starts an 18-tick
	 * interaction.
	 */
	void tickExplicitSupplyJob(MedievalSoldierEntity soldier) {
		if (!(soldier.level() instanceof ServerLevel serverWorld) || soldier.supplySupplyState().chest == null) {
			finishSupplyRun(soldier);
			return;
		}
		BlockEntity blockEntity = serverWorld.getBlockEntity(soldier.supplySupplyState().chest);
		Container inventory = resolveSupplyInventory(soldier, serverWorld, soldier.supplySupplyState().chest);
		if (blockEntity == null || inventory == null) {
			advanceSupplyChestOrFinish(soldier);
			return;
		}
		if (soldier.getTarget() != null && soldier.getTarget().isAlive()) {
			if (soldier.supplySupplyState().request != NpcSupplyRequest.SUPPLY) {
				closeSupplyChestVisual(soldier);
				soldier.supplySupplyState().interactionTicks = 0;
				return;
			}
			// A SUPPLY run drops the target and remembers this so it is restored later; other
			// requests only pause beside the chest.
			soldier.supplySupplyState().combatSuppressedForSupply = true;
			soldier.forgetCurrentTarget();
		}
		if (soldier.supplySupplyState().startDelay > 0) {
			soldier.supplySupplyState().startDelay--;
			return;
		}
		Vec3 interactionPoint = findSupplyInteractionPoint(soldier, soldier.supplySupplyState().chest);
		if (interactionPoint == null) {
			advanceSupplyChestOrFinish(soldier);
			return;
		}
		double pdx = interactionPoint.x - soldier.getX();
		double pdy = interactionPoint.y - soldier.getY();
		double pdz = interactionPoint.z - soldier.getZ();
		// Horizontal only; the vertical gap to the spot is checked on its own below.
		double pointDistanceSq = pdx * pdx + pdz * pdz;
		double chestDx = soldier.supplySupplyState().chest.getX() + 0.5D - soldier.getX();
		double chestDy = soldier.supplySupplyState().chest.getY() + 0.5D - soldier.getY();
		double chestDz = soldier.supplySupplyState().chest.getZ() + 0.5D - soldier.getZ();
		double chestDistanceSq = chestDx * chestDx + chestDy * chestDy + chestDz * chestDz;
		if (soldier.supplySupplyState().interactionTicks > 0) {
			// Moving more than 5 blocks away, or 2.5 vertically, during the interaction closes the
			// lid and resets the countdown, so the soldier must approach again.
			if (chestDistanceSq > 5.0D * 5.0D || Math.abs(chestDy) > 2.5D) {
				closeSupplyChestVisual(soldier);
				soldier.supplySupplyState().interactionTicks = 0;
				return;
			}
			soldier.supplySupplyState().movement.stop();
			soldier.getLookControl().setLookAt(
					soldier.supplySupplyState().chest.getX() + 0.5D,
					soldier.supplySupplyState().chest.getY() + 0.5D,
					soldier.supplySupplyState().chest.getZ() + 0.5D);
			// Pre-decrement: from 18 the chest is serviced on the eighteenth following tick.
			if (--soldier.supplySupplyState().interactionTicks > 0) {
				return;
			}
			closeSupplyChestVisual(soldier);
			// A satisfied request ends the run; otherwise the next ranked chest is tried.
			if (serviceCurrentSupplyRequest(soldier, blockEntity, inventory)) {
				finishSupplyRun(soldier);
			} else {
				advanceSupplyChestOrFinish(soldier);
			}
			return;
		}
		if (soldier.isActivelyMountedRole() && soldier.getVehicle() != null
				&& soldier.tickCount % 20 == 0) {
			MedievalSoldierSupplyState supply = soldier.supplySupplyState();
			Vec3 now = soldier.getVehicle().position();
			if (supply.approachProgressAnchor != null
					&& now.distanceToSqr(supply.approachProgressAnchor) < 0.35D * 0.35D) {
				supply.approachStallTicks += 20;
			} else {
				supply.approachStallTicks = 0;
			}
			supply.approachProgressAnchor = now;
			// At 60 stalled ticks the cached mounted spot is dropped to force a new search; at 120
			// the chest is skipped.
			if (supply.approachStallTicks == 60) {
				supply.mountedQueuePoint = null;
			}
			if (supply.approachStallTicks >= 120) {
				advanceSupplyChestOrFinish(soldier);
				return;
			}
		}

		// Mounted soldiers count as beside within 3.2 blocks and soldiers on foot within 2.8, and
		// both need a clear line to the chest.
		boolean besideReachableChest = chestDistanceSq <= (soldier.isActivelyMountedRole() ? 10.24D : 7.84D)
				&& Math.abs(chestDy) <= 2.0D
				&& canPhysicallyInteractWithSupplyChest(soldier, soldier.supplySupplyState().chest);
		if (besideReachableChest) {
			soldier.supplySupplyState().approachTicks = 0;
		} else if (chestDistanceSq <= 5.0D * 5.0D) {
			// Lingering within 5 blocks without reaching the chest for more than 160 ticks skips
			// it.
			soldier.supplySupplyState().approachTicks++;
			if (soldier.supplySupplyState().approachTicks > 160) {
				advanceSupplyChestOrFinish(soldier);
				return;
			}
		} else {
			soldier.supplySupplyState().approachTicks = 0;
		}

		// Keeps moving unless the soldier is beside the chest or near its spot (2 blocks mounted,
		// 1.35 on foot), within 1.5 vertically and within 4 blocks of the chest.
		if (!besideReachableChest && (pointDistanceSq > (soldier.isActivelyMountedRole() ? 4.0D : 1.35D * 1.35D)
				|| Math.abs(pdy) > 1.5D || chestDistanceSq > 4.0D * 4.0D)) {
			closeSupplyChestVisual(soldier);
			if (!soldier.isActivelyMountedRole()) {
				soldier.supplySupplyState().movement.tickToPoint(interactionPoint, 1.0D);
			}
			return;
		}
		if (!canPhysicallyInteractWithSupplyChest(soldier, soldier.supplySupplyState().chest)) {
			closeSupplyChestVisual(soldier);
			if (!soldier.isActivelyMountedRole()) {
				soldier.supplySupplyState().movement.tickToPoint(interactionPoint, 1.0D);
			}
			return;
		}

		soldier.supplySupplyState().movement.stop();
		soldier.getLookControl().setLookAt(
				soldier.supplySupplyState().chest.getX() + 0.5D,
				soldier.supplySupplyState().chest.getY() + 0.5D,
				soldier.supplySupplyState().chest.getZ() + 0.5D);
		// Starts the countdown serviced above; the arm swing is the only visible action while it
		// runs.
		soldier.supplySupplyState().interactionTicks = 18;
		soldier.supplySupplyState().approachTicks = 0;
		openSupplyChestVisual(soldier);
		soldier.swing(InteractionHand.MAIN_HAND);
	}

	/**
	 * Order and origin are read before clearRun. Only soldiers that are not bodyguards, have no
	 * machine assignment and were idle, holding or observing walk back to an origin; everyone else
	 * restores the order at once.
	 */
	void finishSupplyRun(MedievalSoldierEntity soldier) {
		NpcOrderType orderBefore = soldier.supplySupplyState().orderBefore;
		Vec3 originBefore = soldier.supplySupplyState().originPosition;
		soldier.closeSupplyChestVisual();
		soldier.supplySupplyState().clearRun();
		if (!soldier.isGeneralBodyguard()
				&& !soldier.brireRio$hasMachineAssignment()
				&& (orderBefore == NpcOrderType.IDLE
						|| orderBefore == NpcOrderType.HOLD_POSITION
						|| orderBefore == NpcOrderType.OBSERVATION_POINT)
				&& originBefore != null) {
			soldier.supplySupplyState().beginReturn();
			return;
		}
		soldier.restoreOrderAfterSupply();
		if (orderBefore == NpcOrderType.PATROL) {
			soldier.orderPatrolState().resetRepathCooldown();
		}
		soldier.resumeSuspendedOrderIfPossible();
	}

	/**
	 * Re-ranks before advancing, so the next chest is the best one left; when none remain the
	 * owner is told what is still missing and the run ends.
	 */
	void advanceSupplyChestOrFinish(MedievalSoldierEntity soldier) {
		soldier.closeSupplyChestVisual();
		reorderRemainingSupplyChests(soldier);
		if (!soldier.supplySupplyState().advanceChest()) {
			notifyMissingCoreSupply(soldier);
			soldier.finishSupplyRun();
		}
	}

	/**
	 * Sends messages only when the owner is online: a food message if SUPPLY or AUTO_FOOD left
	 * rations short, and a weapon message if AUTO_WEAPON left an empty hand or SUPPLY left role
	 * equipment unready.
	 */
	private void notifyMissingCoreSupply(MedievalSoldierEntity soldier) {
		NpcSupplyRequest request = soldier.supplySupplyState().request;
		if (request == NpcSupplyRequest.NONE || !(soldier.level() instanceof ServerLevel world)) {
			return;
		}
		UUID ownerId = soldier.getNpcIdentity().getOwnerId();
		ServerPlayer owner = ownerId == null ? null : world.getServer().getPlayerList().getPlayer(ownerId);
		if (owner == null) {
			return;
		}
		if ((request == NpcSupplyRequest.SUPPLY || request == NpcSupplyRequest.AUTO_FOOD)
				&& soldier.carriedFoodNutrition() < MedievalSoldierEntity.supplySUPPLY_RATION_NUTRITION_TARGET()) {
			owner.displayClientMessage(Component.translatable("message.medieval-machinery.npc.supply_no_food"), false);
		}
		boolean weaponStillMissing = request == NpcSupplyRequest.AUTO_WEAPON
				? soldier.getMainHandItem().isEmpty()
				: (request == NpcSupplyRequest.SUPPLY && !soldier.isRoleEquipmentReady());
		if (weaponStillMissing) {
			owner.displayClientMessage(Component.translatable("message.medieval-machinery.npc.supply_no_weapon"), false);
		}
	}

}
