/*
 * Client screen for one soldier's container. It draws the equipment, storage and player inventory
 * slots, with faded hint icons in empty slots and a live model of the soldier, along with stat
 * labels, and it surrounds the panel with command buttons. Order and stance picks are held in
 * pending fields and sent only through applyPendingCommands, while hold fire, shield, target
 * priority, weapon, mount, machine and group actions send packets at once. Every containerTick
 * re-reads pending values from the menu unless the user has picked one, requests group context
 * every 40 ticks, and re-applies button states and role visibility. The group dropdown is drawn
 * over everything in render, and the mouse handlers take clicks, drags and scrolls while it is
 * open.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.command.ClientCommandGroupStatus;
import com.brirerio.mod.client.network.ClientSoldierCommandNetworking;
import com.brirerio.mod.client.network.ClientSoldierNetworking;
import com.brirerio.mod.item.OrderArmorSetBonusService;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcPreferredMeleeWeapon;
import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.core.NpcShieldMode;
import com.brirerio.mod.npc.core.NpcTargetPriority;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.screen.npc.SoldierInventoryScreenHandler;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The slots themselves come from the handler; this class only lays out their backgrounds, labels
 * and the widgets around the 300 by 258 panel.
 */
public final class SoldierInventoryScreen extends AbstractContainerScreen<SoldierInventoryScreenHandler> {

	/**
	 * drawVanillaSlot copies one 18 by 18 slot frame from this 256 by 256 texture, at texel (7,
	 * 17).
	 */
	private static final ResourceLocation VANILLA_CONTAINER =
		ResourceLocation.fromNamespaceAndPath(
			"minecraft",
			"textures/gui/container/generic_54.png"
		);

	private static final ResourceLocation EMPTY_HELMET =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/empty_armor_slot_helmet.png");

	private static final ResourceLocation EMPTY_CHEST =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/empty_armor_slot_chestplate.png");

	private static final ResourceLocation EMPTY_LEGS =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/empty_armor_slot_leggings.png");

	private static final ResourceLocation EMPTY_BOOTS =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/empty_armor_slot_boots.png");

	private static final ResourceLocation EMPTY_SHIELD =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/empty_armor_slot_shield.png");

	private static final ResourceLocation SWORD_HINT =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/iron_sword.png");

	private static final ResourceLocation AXE_HINT =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/iron_axe.png");

	private static final ResourceLocation BOW_HINT =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/bow.png");

	private static final ResourceLocation CROSSBOW_HINT =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/crossbow_standby.png");

	private static final ResourceLocation PICKAXE_HINT =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/iron_pickaxe.png");

	/**
	 * The only hint taken from the medieval-machinery namespace. renderBg draws it at 0.12 alpha
	 * in the cannoneer's extra slot.
	 */
	private static final ResourceLocation CANNONBALL_HINT =
			ResourceLocation.fromNamespaceAndPath("medieval-machinery", "textures/item/stone_cannonball.png");

	private static final ResourceLocation WHEAT_HINT =
			ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/wheat.png");

	/**
	 * The index matches menu slots 0 to 3 in renderBg: helmet, chest, legs, boots. Reordering the
	 * entries would put the wrong icon in each empty armor slot.
	 */
	private static final ResourceLocation[] ARMOR_HINTS = new ResourceLocation[]{
			EMPTY_HELMET,
			EMPTY_CHEST,
			EMPTY_LEGS,
			EMPTY_BOOTS
	};

	private Button renameButton;
	private Button groupButton;

	/**
	 * Index order is PASSIVE, NEUTRAL, AGGRESSIVE, RAID, and updateCurrentCommandButtons addresses
	 * the buttons by these positions.
	 */
	private final java.util.List<Button> stanceButtons = new java.util.ArrayList<>();
	/**
	 * Holds six buttons in the order my position, follow, hold, return, idle, patrol, and
	 * updateCurrentCommandButtons reads them by index. The work button is kept out of this list.
	 */
	private final java.util.List<Button> orderButtons = new java.util.ArrayList<>();
	private Button patrolOrderButton;
	private Button idleOrderButton;
	private Button patrolEditButton;
	private Button targetPriorityButton;
	private Button holdFireButton;
	private Button fireAtWillButton;
	private Button shieldAutoButton;
	private Button shieldRaisedButton;
	private Button preferredWeaponButton;
	private Button machineAssignmentButton;
	private Button machineClearButton;
	private Button preferredSupplyButton;
	private Button mountButton;
	private Button dismountButton;
	private Button clearPreferredSupplyButton;
	private Button bodyguardManageButton;
/**
 * Several buttons share the rightTop + 236 spot. updateRoleSpecificControls shows them by role,
 * and for generals it moves the weapon button 24 pixels down so it clears the bodyguard button.
 */
private Button observationPointButton;
	private Button quartermasterFarmButton;
	private Button quartermasterWorkButton;

	/**
	 * The order shown and later sent. containerTick copies it from the menu every tick until the
	 * user picks an order and orderSelectionDirty is set.
	 */
	private NpcOrderType pendingOrder;
	private NpcCombatStance pendingStance;
	/**
	 * True only after "my position" is picked. applyPendingCommands then sends moveEntityToPlayer
	 * instead of an order ordinal, even though pendingOrder is MOVE_TO_POSITION.
	 */
	private boolean pendingMoveToPlayer;
	/**
	 * Set when the user picks an order or stance. While set, containerTick stops overwriting the
	 * pick with the server value.
	 */
	private boolean orderSelectionDirty;
	private boolean stanceSelectionDirty;
	private boolean pendingHoldFire;
	/**
	 * Stays null until the user picks a shield mode. Once set, it takes precedence over the
	 * entity's shield mode when button states are computed.
	 */
	private NpcShieldMode pendingShieldMode;
	/**
	 * Guard that makes applyPendingCommands send at most once until it is cleared again, as the
	 * supply button does.
	 */
	private boolean pendingCommandsApplied;
	/**
	 * Countdown in ticks until the next group context request. It starts at 1, so the first tick
	 * asks again, and it is then reset to 40.
	 */
	private int groupContextRefreshTicks;

	private boolean groupDropdownOpen;
	private boolean draggingGroupScrollbar;
	private int groupScrollOffset;

	/**
	 * Five rows of 20 pixels give a 100 pixel list area, which is also the scrollbar track height
	 * used for both drawing and dragging.
	 */
	private static final int GROUP_VISIBLE_ROWS = 5;
	private static final int GROUP_POPUP_WIDTH = 125;
	private static final int GROUP_ROW_HEIGHT = 20;

	public SoldierInventoryScreen(
		SoldierInventoryScreenHandler handler,
		Inventory inventory,
		Component title
	) {
		super(handler, inventory, title);
		// Panel size and the player inventory label position, in panel-relative pixels. The slot
		// drawing in renderBg assumes these values.
		this.imageWidth = 300;
		this.imageHeight = 258;
		this.inventoryLabelX = 69;
		this.inventoryLabelY = 164;
	}

	@Override
	protected void init() {
		super.init();

		this.renameButton = this.addRenderableWidget(
			Button.builder(
					Component.translatable(
							"screen.medieval-machinery.soldier.rename"
					),
					button -> openRenameScreen()
				)
				.bounds(
					this.leftPos + 120,
					this.topPos + 39,
					104,
					18
				)
				.build()
		);

		// The label is a placeholder; updateGroupButton replaces it with the group name and an
		// arrow that shows whether the dropdown is open.
		this.groupButton = this.addRenderableWidget(
				Button.builder(
						Component.literal("- ▼"),
						button -> toggleGroupDropdown()
				).bounds(
						this.leftPos + 165,
						this.topPos + 143,
						GROUP_POPUP_WIDTH,
						18
				).build()
		);

		// Captured once for the context request at the end of init. The button lambdas read the id
		// again when clicked.
		final int soldierId = this.menu.getSoldierEntityId();

		// Centred above the panel: (300 - 94) / 2 = 103 pixels from the left edge.
		this.addRenderableWidget(
			Button.builder(
					Component.translatable("screen.medieval-machinery.soldier.supply"),
					b -> {
						// Sends any pending order or stance first. Re-arming the flag and clearing
						// the dirty flags lets containerTick resync from the menu, and a later
						// pick will still be sent on close instead of being blocked by the guard.
						applyPendingCommands();
						this.pendingCommandsApplied = false;
						this.orderSelectionDirty = false;
						this.stanceSelectionDirty = false;
						this.pendingMoveToPlayer = false;

						final int currentSoldierId = this.menu.getSoldierEntityId();
						if (currentSoldierId > 0) {
							ClientSoldierNetworking.requestSupplyFromGui(currentSoldierId);
						}
					}
			)
			.bounds(
				this.leftPos + (this.imageWidth - 94) / 2,
				this.topPos - 26,
				94,
				20
			)
			.build()
		);

		// Picks are re-seeded from the server values each time init runs, so any unsent pick from
		// before is dropped.
		this.pendingOrder = this.menu.getNpcOrderType();
		this.pendingStance = this.menu.getNpcCombatStance();
		this.pendingHoldFire = this.menu.isHoldFire();
		this.pendingMoveToPlayer = false;
		this.orderSelectionDirty = false;
		this.stanceSelectionDirty = false;
		this.pendingCommandsApplied = false;
		// A value of 1 makes the very first containerTick request group context as well, in
		// addition to the request at the end of init.
		this.groupContextRefreshTicks = 1;

		// The left column sits 102 pixels left of the panel: a 94 pixel button plus an 8 pixel
		// gap.
		int leftX = this.leftPos - 102;
		int sideTop = this.topPos - 7;
		// init can run more than once on the same instance. Clearing the lists keeps the index
		// positions that updateCurrentCommandButtons relies on.
		this.stanceButtons.clear();
		this.stanceButtons.add(this.addRenderableWidget(sideButton("screen.medieval-machinery.command.passive", leftX, sideTop, () -> selectStance(NpcCombatStance.PASSIVE))));
		this.stanceButtons.add(this.addRenderableWidget(sideButton("screen.medieval-machinery.command.neutral", leftX, sideTop + 24, () -> selectStance(NpcCombatStance.NEUTRAL))));
		this.stanceButtons.add(this.addRenderableWidget(sideButton("screen.medieval-machinery.command.aggressive", leftX, sideTop + 48, () -> selectStance(NpcCombatStance.AGGRESSIVE))));
		this.stanceButtons.add(this.addRenderableWidget(sideButton("screen.medieval-machinery.command.raid", leftX, sideTop + 72, () -> selectStance(NpcCombatStance.RAID))));
		// Forget target has no selected state, so its button is not kept in a field.
		this.addRenderableWidget(sideButton("screen.medieval-machinery.command.forget_target", leftX, sideTop + 106, this::forgetCurrentTarget));
		// Hold fire and fire at will send at once rather than waiting for applyPendingCommands.
		// Both are hidden for roles without ranged fire control.
		this.holdFireButton = this.addRenderableWidget(sideButton("screen.medieval-machinery.command.hold_fire", leftX, sideTop + 130, () -> setHoldFire(true)));
		this.fireAtWillButton = this.addRenderableWidget(sideButton("screen.medieval-machinery.command.fire_at_will", leftX, sideTop + 154, () -> setHoldFire(false)));
		this.shieldAutoButton = this.addRenderableWidget(sideButton("screen.medieval-machinery.command.shield.auto", leftX, sideTop + 188, () -> setShieldMode(NpcShieldMode.AUTO)));
		this.shieldRaisedButton = this.addRenderableWidget(sideButton("screen.medieval-machinery.command.shield.raised", leftX, sideTop + 212, () -> setShieldMode(NpcShieldMode.RAISED)));
		// The label shows the entity's current priority. A click sends only the next value, and
		// the label changes when a later tick reads the updated entity.
		this.targetPriorityButton = this.addRenderableWidget(Button.builder(
			Component.translatable("screen.medieval-machinery.command.target_priority", targetPriorityText(currentTargetPriority())),
			b -> cycleTargetPriority()
		).bounds(leftX, sideTop + 246, 94, 20).build());

		final NpcRole role = this.menu.getNpcRole();
		// The right column starts 8 pixels right of the panel. rightTop is topPos - 19, and the
		// machine section starts at rightTop + 128, which equals topPos + 109.
		int rightX = this.leftPos + this.imageWidth + 8;
		int rightTop = sideTop - 12;
		int machineSectionTop = rightTop + 128;
		this.orderButtons.clear();
		this.orderButtons.add(this.addRenderableWidget(sideButton("screen.medieval-machinery.command.my_position", rightX, rightTop, this::selectMoveToPlayer)));
		this.orderButtons.add(this.addRenderableWidget(sideButton("screen.medieval-machinery.command.follow", rightX, rightTop + 24, () -> selectOrder(NpcOrderType.FOLLOW))));
		this.orderButtons.add(this.addRenderableWidget(sideButton("screen.medieval-machinery.command.hold", rightX, rightTop + 48, () -> selectOrder(NpcOrderType.HOLD_POSITION))));
		this.orderButtons.add(this.addRenderableWidget(sideButton("screen.medieval-machinery.command.return", rightX, rightTop + 72, () -> selectOrder(NpcOrderType.RETURN_TO_GARRISON))));
		// Kept in a field as well as in orderButtons, because updateRoleSpecificControls hides it
		// for a cannoneer that has a machine assignment.
		this.idleOrderButton = this.addRenderableWidget(sideButton("screen.medieval-machinery.command.idle", rightX, rightTop + 96, () -> selectOrder(NpcOrderType.IDLE)));
		this.orderButtons.add(this.idleOrderButton);
		// Only quartermasters see this button. It is not in orderButtons, so its enabled state is
		// set in updateRoleSpecificControls.
		this.quartermasterWorkButton = this.addRenderableWidget(sideButton("screen.medieval-machinery.command.work", rightX, rightTop + 120, () -> selectOrder(NpcOrderType.WORK)));
		this.patrolOrderButton = this.addRenderableWidget(sideButton("screen.medieval-machinery.command.patrol", rightX, rightTop + 144, () -> selectOrder(NpcOrderType.PATROL)));
		this.orderButtons.add(this.patrolOrderButton);
		this.patrolEditButton = this.addRenderableWidget(Button.builder(
			Component.translatable("screen.medieval-machinery.patrol.manage"),
			b -> openPatrolManagement()
		).bounds(rightX, rightTop + 168, 94, 20).build());
		// Starts the observation editor for this soldier and then closes the screen. Nothing
		// happens when the id is not positive.
		this.observationPointButton = this.addRenderableWidget(Button.builder(
			Component.translatable("screen.medieval-machinery.scout.observation_button"),
			b -> {
				int currentId = this.menu.getSoldierEntityId();
				if (currentId > 0) {
					ScoutObservationEditorClient.start(currentId);
					this.onClose();
				}
			}
		).bounds(rightX, rightTop + 236, 94, 20).build());
		// This screen is passed as the parent so the farm screen can return to it. Pending picks
		// are sent first, because init resets them on return.
		this.quartermasterFarmButton = this.addRenderableWidget(Button.builder(
				Component.translatable("screen.medieval-machinery.quartermaster.manage"),
				b -> {
					final int currentId = this.menu.getSoldierEntityId();
					if (this.minecraft != null && currentId > 0) {
						applyPendingCommands();
						this.minecraft.setScreen(new QuartermasterFarmManageScreen(this, currentId));
					}
				}
		).bounds(rightX, rightTop + 236, 94, 20).build());
		// The y values given here for mount and dismount are replaced on every role update: 209 or
		// 233 below topPos for machine roles, 237 or 261 for others.
		this.mountButton = this.addRenderableWidget(sideButton(
				"screen.medieval-machinery.command.mount",
				rightX,
				rightTop + 188,
				() -> ClientSoldierNetworking.mountFromGui(this.menu.getSoldierEntityId())
		));
		this.dismountButton = this.addRenderableWidget(sideButton(
				"screen.medieval-machinery.command.dismount",
				rightX,
				rightTop + 212,
				() -> ClientSoldierNetworking.dismountFromGui(this.menu.getSoldierEntityId())
		));

		// Visible only for knights. Its y is moved for generals in updateRoleSpecificControls.
		this.preferredWeaponButton = this.addRenderableWidget(Button.builder(
				Component.translatable("screen.medieval-machinery.command.preferred_weapon", preferredWeaponText(currentPreferredWeapon())),
				b -> cyclePreferredWeapon()
		).bounds(rightX, rightTop + 236, 94, 20).build());

		// Its y is later set to topPos + 109, which is the same as machineSectionTop. The screen
		// closes after the assignment starts, but not when the id is invalid.
		this.machineAssignmentButton = this.addRenderableWidget(sideButton(
				"screen.medieval-machinery.machine_assignment.assign",
				rightX,
				machineSectionTop,
				() -> {
					final int currentSoldierId = this.menu.getSoldierEntityId();
					if (currentSoldierId <= 0) {
						return;
					}

					ClientSoldierNetworking.startMachineAssignment(currentSoldierId);
					this.onClose();
				}
		));

		// Centred below the panel: (300 - 140) / 2 = 80 pixels in, 8 pixels under the bottom edge.
		this.addRenderableWidget(
			Button.builder(
					Component.translatable("screen.medieval-machinery.soldier_transfer.button"),
					b -> openTransferScreen()
			)
			.bounds(this.leftPos + (this.imageWidth - 140) / 2, this.topPos + this.imageHeight + 8, 140, 20)
			.build()
		);

		final MedievalSoldierEntity soldier = getSoldier();
		this.bodyguardManageButton = this.addRenderableWidget(sideButton(
				"screen.medieval-machinery.general_bodyguard.manage",
				rightX,
				rightTop + 236,
				this::openBodyguardManagement
		));
		// Hidden until updateRoleSpecificControls finds a GENERAL rank.
		this.bodyguardManageButton.visible = false;

		this.machineClearButton = this.addRenderableWidget(sideButton(
				"screen.medieval-machinery.machine_assignment.clear",
				rightX,
				machineSectionTop + 24,
				() -> ClientSoldierNetworking.clearMachineAssignment(this.menu.getSoldierEntityId())
		));

		// Unlike the machine assignment button, this one closes the screen even when the soldier
		// id is not positive.
		this.preferredSupplyButton = this.addRenderableWidget(sideButton(
				"screen.medieval-machinery.machine_supply.preferred",
				rightX,
				machineSectionTop + 56,
				() -> {
					final int currentId = this.menu.getSoldierEntityId();
					if (currentId > 0) {
						ClientSoldierNetworking.startPreferredSupplySelection(currentId);
					}
					this.onClose();
				}
		));

		this.clearPreferredSupplyButton = this.addRenderableWidget(sideButton(
				"screen.medieval-machinery.machine_supply.clear",
				rightX,
				machineSectionTop + 80,
				() -> ClientSoldierNetworking.clearPreferredSupplySelection(this.menu.getSoldierEntityId())
		));

		// These three show only once a machine role has an assignment, which
		// updateRoleSpecificControls checks on every tick.
		this.machineClearButton.visible = false;
		this.preferredSupplyButton.visible = false;
		this.clearPreferredSupplyButton.visible = false;

		// One pass of every state update, so the first frame shows the right active and visible
		// buttons before any tick runs.
		updateCurrentCommandButtons();
		updateGroupButton();
		updateRoleSpecificControls();
		ClientCommandGroupStatus.requestEntityContext(soldierId);
	}

	/**
	 * Pending picks are sent before the swap because the bodyguard screen returns here and init
	 * resets the picks.
	 */
	private void openBodyguardManagement() {
		if (this.minecraft == null) {
			return;
		}

		final int soldierId = this.menu.getSoldierEntityId();
		if (soldierId <= 0) {
			return;
		}

		applyPendingCommands();
		this.minecraft.setScreen(new GeneralBodyguardManageScreen(this, soldierId));
	}

	/**
	 * All three checks must pass. The last constructor argument is true only for a CAPTAIN whose
	 * identity has a squad id.
	 */
	private void openTransferScreen() {
		final int soldierId = this.menu.getSoldierEntityId();
		final MedievalSoldierEntity soldier = getSoldier();

		if (this.minecraft == null || soldierId <= 0 || soldier == null) {
			return;
		}

		applyPendingCommands();
		this.minecraft.setScreen(new SoldierTransferSelectScreen(
				this,
				soldierId,
				soldier.getDisplayName().getString(),
				soldier.getNpcRank() == NpcRank.CAPTAIN && soldier.getNpcIdentity().getSquadId() != null
		));
	}

	/**
	 * Only records the pick. A null order becomes IDLE, and nothing is sent until
	 * applyPendingCommands runs.
	 */
	private void selectOrder(final NpcOrderType order) {
		this.pendingOrder = order == null ? NpcOrderType.IDLE : order;
		this.pendingMoveToPlayer = false;
		this.orderSelectionDirty = true;
		updateCurrentCommandButtons();
	}

	/**
	 * Pairs MOVE_TO_POSITION with the move-to-player flag, so the displayed order matches the
	 * server's order type while the packet stays player-relative.
	 */
	private void selectMoveToPlayer() {
		this.pendingOrder = NpcOrderType.MOVE_TO_POSITION;
		this.pendingMoveToPlayer = true;
		this.orderSelectionDirty = true;
		updateCurrentCommandButtons();
	}

	/**
	 * A null stance becomes NEUTRAL. The pick is sent later, like an order pick.
	 */
	private void selectStance(final NpcCombatStance stance) {
		this.pendingStance = stance == null ? NpcCombatStance.NEUTRAL : stance;
		this.stanceSelectionDirty = true;
		updateCurrentCommandButtons();
	}

	private void forgetCurrentTarget() {
		final int soldierId = this.menu.getSoldierEntityId();
		if (soldierId > 0) ClientSoldierCommandNetworking.forgetEntityTarget(soldierId);
	}

	/**
	 * The packet goes out at once. The local field and the button states change only when the id
	 * is positive.
	 */
	private void setHoldFire(final boolean hold) {
		final int soldierId = this.menu.getSoldierEntityId();
		if (soldierId > 0) {
			this.pendingHoldFire = hold;
			ClientSoldierCommandNetworking.setEntityHoldFire(soldierId, hold);
			updateCurrentCommandButtons();
		}
	}

	/**
	 * The shield mode is sent by ordinal, so reordering NpcShieldMode constants changes which mode
	 * the receiver applies.
	 */
	private void setShieldMode(final NpcShieldMode mode) {
		final int soldierId = this.menu.getSoldierEntityId();
		if (soldierId > 0 && mode != null) {
			this.pendingShieldMode = mode;
			ClientSoldierCommandNetworking.setEntityShieldMode(soldierId, mode.ordinal());
			updateCurrentCommandButtons();
		}
	}

	/**
	 * Reads the priority straight from the client entity and falls back to CLOSEST when the entity
	 * is not loaded.
	 */
	private NpcTargetPriority currentTargetPriority() {
		if (this.minecraft != null && this.minecraft.level != null) {
			final net.minecraft.world.entity.Entity entity =
				this.minecraft.level.getEntity(this.menu.getSoldierEntityId());
			if (entity instanceof MedievalSoldierEntity soldier) return soldier.getTargetPriority();
		}
		return NpcTargetPriority.CLOSEST;
	}

	private Component targetPriorityText(final NpcTargetPriority priority) {
		final NpcTargetPriority resolved = priority == null ? NpcTargetPriority.CLOSEST : priority;
		return Component.translatable(
			"screen.medieval-machinery.command.target_priority." + resolved.serializedName()
		);
	}

	private void updateTargetPriorityButton() {
		if (this.targetPriorityButton != null) {
			this.targetPriorityButton.setMessage(Component.translatable(
				"screen.medieval-machinery.command.target_priority",
				targetPriorityText(currentTargetPriority())
			));
		}
	}

	/**
	 * The next value wraps round, so the last constant leads back to the first. The value is sent
	 * by ordinal and is not stored locally.
	 */
	private void cycleTargetPriority() {
		final NpcTargetPriority[] values = NpcTargetPriority.values();
		final NpcTargetPriority current = currentTargetPriority();
		final NpcTargetPriority next = values[(current.ordinal() + 1) % values.length];
		final int soldierId = this.menu.getSoldierEntityId();
		if (soldierId > 0) {
			ClientSoldierCommandNetworking.setEntityTargetPriority(soldierId, next.ordinal());
		}
	}

	/**
	 * Falls back to SWORD when the entity is not loaded, so the label and the cycle always have a
	 * value.
	 */
	private NpcPreferredMeleeWeapon currentPreferredWeapon() {
		final MedievalSoldierEntity soldier = getSoldier();
		return soldier == null ? NpcPreferredMeleeWeapon.SWORD : soldier.getPreferredMeleeWeapon();
	}

	private Component preferredWeaponText(final NpcPreferredMeleeWeapon weapon) {
		final NpcPreferredMeleeWeapon resolved = weapon == null
				? NpcPreferredMeleeWeapon.SWORD
				: weapon;
		return Component.translatable(
				"screen.medieval-machinery.command.preferred_weapon."
						+ resolved.serializedName()
		);
	}

	private void updatePreferredWeaponButton() {
		if (this.preferredWeaponButton != null) {
			this.preferredWeaponButton.setMessage(Component.translatable(
					"screen.medieval-machinery.command.preferred_weapon",
					preferredWeaponText(currentPreferredWeapon())
			));
		}
	}

	/**
	 * Same wrap and ordinal scheme as cycleTargetPriority. The label follows on a later tick from
	 * the entity.
	 */
	private void cyclePreferredWeapon() {
		final NpcPreferredMeleeWeapon[] values = NpcPreferredMeleeWeapon.values();
		final NpcPreferredMeleeWeapon current = currentPreferredWeapon();
		final NpcPreferredMeleeWeapon next = values[(current.ordinal() + 1) % values.length];
		final int soldierId = this.menu.getSoldierEntityId();
		if (soldierId > 0) {
			ClientSoldierCommandNetworking.setEntityPreferredMeleeWeapon(soldierId, next.ordinal());
		}
	}

	/**
	 * Order and stance picks are only sent from here, when the screen closes, when patrol
	 * management, the rename screen or another screen that returns here opens (init resets the
	 * picks on return), or when supply is requested. The flag makes the send happen at most once
	 * per arming, so closing after a supply request does not send the same order twice.
	 */
	private void applyPendingCommands() {
		if (this.pendingCommandsApplied) return;
		this.pendingCommandsApplied = true;

		// A move-to-player pick wins over pendingOrder. Nothing is sent for a category the user
		// did not touch.
		final int soldierId = this.menu.getSoldierEntityId();
		if (this.orderSelectionDirty) {
			if (this.pendingMoveToPlayer) {
				ClientSoldierCommandNetworking.moveEntityToPlayer(soldierId);
			} else if (this.pendingOrder != null) {
				ClientSoldierCommandNetworking.setEntityOrder(soldierId, this.pendingOrder.ordinal());
			}
		}
		if (this.stanceSelectionDirty && this.pendingStance != null) {
			ClientSoldierCommandNetworking.setEntityStance(soldierId, this.pendingStance.ordinal());
		}
	}

	/**
	 * Pending picks are sent first. The container is closed before the patrol menu is requested
	 * from the server.
	 */
	private void openPatrolManagement() {
		applyPendingCommands();
		final int soldierId = this.menu.getSoldierEntityId();
		if (this.minecraft != null && this.minecraft.player != null) {
			this.minecraft.player.closeContainer();
		}
		ClientSoldierNetworking.requestPatrolMenu(soldierId);
	}

	/**
	 * Every close path sends pending picks; the guard stops a double send if one was already made.
	 */
	@Override
	public void onClose() {
		applyPendingCommands();
		super.onClose();
	}

	/**
	 * Untouched selections follow the server value. A pick stays local until it is sent, because
	 * init is what clears the dirty flags.
	 */
	@Override
	public void containerTick() {
		super.containerTick();
		if (!this.orderSelectionDirty) {
			this.pendingOrder = this.menu.getNpcOrderType();
			this.pendingMoveToPlayer = false;
		}
		if (!this.stanceSelectionDirty) {
			this.pendingStance = this.menu.getNpcCombatStance();
		}
		final int soldierId = this.menu.getSoldierEntityId();
		// The countdown runs only while the id is positive. Starting at 1 it reaches 0 on the
		// first tick, sends a request, and then repeats every 40 ticks.
		if (soldierId > 0 && --this.groupContextRefreshTicks <= 0) {
			ClientCommandGroupStatus.requestEntityContext(soldierId);
			this.groupContextRefreshTicks = 40;
		}
		updateCurrentCommandButtons();
		updateGroupButton();
		updateTargetPriorityButton();
		updatePreferredWeaponButton();
		updateRoleSpecificControls();
	}

	/**
	 * Recomputed every tick because role, rank and machine assignment can change while the screen
	 * is open.
	 */
	private void updateRoleSpecificControls() {
		final NpcOrderType shownOrder = displayedOrder();
		final NpcRole role = this.menu.getNpcRole();
		// knight covers both KNIGHT and MOUNTED_KNIGHT; machine covers CANNONEER and ENGINEER.
		final boolean knight = role == NpcRole.KNIGHT || role == NpcRole.MOUNTED_KNIGHT;
		final boolean cannoneer = role == NpcRole.CANNONEER;
		final boolean machine = cannoneer || role == NpcRole.ENGINEER;

		if (this.mountButton != null) {
			// For machine roles, topPos - 31 + 240 = topPos + 209, which is right under the
			// clear-supply button that ends at machineSectionTop + 100. Other roles get topPos +
			// 237.
			this.mountButton.setY(this.topPos - 31 + (machine ? 240 : 268));
		}
		if (this.dismountButton != null) {
			this.dismountButton.setY(this.topPos - 31 + (machine ? 264 : 292));
		}

		// Only these four roles see the hold fire and fire at will pair.
		final boolean rangedFireControl =
			role == NpcRole.ARCHER || role == NpcRole.CROSSBOWMAN ||
				role == NpcRole.MOUNTED_ARCHER || role == NpcRole.CANNONEER;

		final MedievalSoldierEntity soldier = getSoldier();
		final boolean general = soldier != null && soldier.getNpcRank() == NpcRank.GENERAL;

		if (this.bodyguardManageButton != null) {
			this.bodyguardManageButton.visible = general;
		}

if (this.holdFireButton != null) {
			this.holdFireButton.visible = rangedFireControl;
		}
		if (this.fireAtWillButton != null) {
			this.fireAtWillButton.visible = rangedFireControl;
		}
		if (this.patrolOrderButton != null) {
			this.patrolOrderButton.visible = !cannoneer;
			// Patrol buttons are hidden for cannoneers. The order button is disabled while the
			// shown order is already PATROL.
			this.patrolOrderButton.active = this.patrolOrderButton.visible && shownOrder != NpcOrderType.PATROL;
		}
		if (this.patrolEditButton != null) {
			this.patrolEditButton.visible = !cannoneer;
			this.patrolEditButton.active = this.patrolEditButton.visible;
		}
		if (this.preferredWeaponButton != null) {
			this.preferredWeaponButton.visible = knight;
			// General: topPos + 241, which is rightTop + 260, one row below the bodyguard button.
			// Otherwise rightTop + 236.
			this.preferredWeaponButton.setY(general
				? this.topPos - 19 + 260
				: this.topPos - 19 + 236
			);
		}

		if (this.machineAssignmentButton != null) {
			this.machineAssignmentButton.visible = machine;
			this.machineAssignmentButton.setY(this.topPos + 109);
		}

		final boolean hasMachineAssignment = this.menu.hasMachineAssignment();
		if (this.idleOrderButton != null) {
			// Only a cannoneer with an assignment loses the idle button; an engineer with an
			// assignment keeps it.
			this.idleOrderButton.visible = !cannoneer || !hasMachineAssignment;
			this.idleOrderButton.active = this.idleOrderButton.visible && shownOrder != NpcOrderType.IDLE;
		}

		// These three buttons share one rule: a machine role that has an assignment. Setting
		// active from visible keeps hidden buttons from taking clicks.
		if (this.machineClearButton != null) {
			this.machineClearButton.visible = machine && hasMachineAssignment;
			this.machineClearButton.active = this.machineClearButton.visible;
		}

		if (this.preferredSupplyButton != null) {
			this.preferredSupplyButton.visible = machine && hasMachineAssignment;
			this.preferredSupplyButton.active = this.preferredSupplyButton.visible;
		}

		if (this.clearPreferredSupplyButton != null) {
			this.clearPreferredSupplyButton.visible = machine && hasMachineAssignment;
			this.clearPreferredSupplyButton.active = this.clearPreferredSupplyButton.visible;
		}

// This check uses pendingOrder, which follows the menu's order until a pick is made.
if (this.quartermasterWorkButton != null) {
			this.quartermasterWorkButton.visible = role == NpcRole.QUARTERMASTER;
			this.quartermasterWorkButton.active = this.quartermasterWorkButton.visible
					&& this.pendingOrder != NpcOrderType.WORK;
		}
		if (this.quartermasterFarmButton != null) {
			this.quartermasterFarmButton.visible = role == NpcRole.QUARTERMASTER;
			this.quartermasterFarmButton.active = this.quartermasterFarmButton.visible;
		}

		if (this.observationPointButton != null) {
			this.observationPointButton.visible = role == NpcRole.SCOUT;
			this.observationPointButton.active = this.observationPointButton.visible;
		}
	}

	/**
	 * Every side button is 94 by 20 and runs the given action, ignoring the button argument.
	 */
	private Button sideButton(final String key, final int bx, final int by, final Runnable action) {
		return Button.builder(Component.translatable(key), b -> action.run()).bounds(bx, by, 94, 20).build();
	}

	/**
	 * A dirty pick takes precedence over the server order, so labels and buttons show the pick
	 * before it is sent.
	 */
	private NpcOrderType displayedOrder() {
		return this.orderSelectionDirty && this.pendingOrder != null
			? this.pendingOrder
			: this.menu.getNpcOrderType();
	}

	/**
	 * A disabled button marks the current choice. The size checks skip this work if the lists are
	 * not filled yet.
	 */
	private void updateCurrentCommandButtons() {
		if (this.stanceButtons.size() >= 4) {
			if (this.pendingStance != null) {
				this.stanceButtons.get(0).active = this.pendingStance != NpcCombatStance.PASSIVE;
				this.stanceButtons.get(1).active = this.pendingStance != NpcCombatStance.NEUTRAL;
				this.stanceButtons.get(2).active = this.pendingStance != NpcCombatStance.AGGRESSIVE;
				this.stanceButtons.get(3).active = this.pendingStance != NpcCombatStance.RAID;
			}
		}
		// Hold fire buttons follow the menu's synced flag rather than pendingHoldFire, so they
		// flip once the server confirms.
		final boolean serverHoldFire = this.menu.isHoldFire();
		if (this.holdFireButton != null) this.holdFireButton.active = !serverHoldFire;
		if (this.fireAtWillButton != null) this.fireAtWillButton.active = serverHoldFire;
		// A local shield pick takes precedence. Otherwise the entity's mode is used. If neither is
		// known, both buttons keep their last state.
		NpcShieldMode shownShieldMode = this.pendingShieldMode;
		final MedievalSoldierEntity shownSoldier = getSoldier();
		if (shownShieldMode == null && shownSoldier != null) shownShieldMode = shownSoldier.getShieldMode();
		if (this.shieldAutoButton != null && shownShieldMode != null) {
			this.shieldAutoButton.active = shownShieldMode != NpcShieldMode.AUTO;
		}
		if (this.shieldRaisedButton != null && shownShieldMode != null) {
			this.shieldRaisedButton.active = shownShieldMode != NpcShieldMode.RAISED;
		}
		final NpcOrderType shownOrder = displayedOrder();
		// For a general's bodyguard all six order buttons are disabled. Idle and patrol compare
		// pendingOrder while the others compare the displayed order.
		if (this.orderButtons.size() >= 6 && shownOrder != null) {
			final MedievalSoldierEntity soldier = getSoldier();
			final boolean bodyguardDuty = soldier != null && soldier.isGeneralBodyguard();
			this.orderButtons.get(0).active = !bodyguardDuty && shownOrder != NpcOrderType.MOVE_TO_POSITION;
			this.orderButtons.get(1).active = !bodyguardDuty && shownOrder != NpcOrderType.FOLLOW;
			this.orderButtons.get(2).active = !bodyguardDuty && shownOrder != NpcOrderType.HOLD_POSITION;
			this.orderButtons.get(3).active = !bodyguardDuty && shownOrder != NpcOrderType.RETURN_TO_GARRISON;
			this.orderButtons.get(4).active = !bodyguardDuty && this.pendingOrder != NpcOrderType.IDLE;
			this.orderButtons.get(5).active = !bodyguardDuty && this.pendingOrder != NpcOrderType.PATROL;
		}
	}

	public int getSoldierEntityIdForContext() {
		return this.menu.getSoldierEntityId();
	}

	/**
	 * Public entry point for outside group status updates. The scroll is clamped again because the
	 * group list may have shrunk.
	 */
	public void refreshGroupContext() {
		clampGroupScroll();
		updateGroupButton();
	}

	/**
	 * Without context for this soldier the label is "-" and group 0 is assumed.
	 */
	private void updateGroupButton() {
		if (this.groupButton == null) {
			return;
		}

		final int soldierId = this.menu.getSoldierEntityId();
		final int group = ClientCommandGroupStatus.hasEntityContext(soldierId)
				? ClientCommandGroupStatus.entityCurrentGroup(soldierId)
				: 0;

		final net.minecraft.network.chat.Component baseGroupName =
				ClientCommandGroupStatus.hasEntityContext(soldierId)
						? ClientCommandGroupStatus.entityGroupDisplayName(soldierId, group)
						: net.minecraft.network.chat.Component.literal("-");

		this.groupButton.setMessage(baseGroupName.copy().append(
				this.groupDropdownOpen ? " ▲" : " ▼"
		));

		this.groupButton.active = true;
	}

	private void toggleGroupDropdown() {
		this.groupDropdownOpen = !this.groupDropdownOpen;
		this.draggingGroupScrollbar = false;
		clampGroupScroll();
	}

	/**
	 * With no context for this entity, the list is 0 followed by the slot of each known group.
	 */
	private java.util.List<Integer> availableGroupIds() {
		final int soldierId = this.menu.getSoldierEntityId();
		if (ClientCommandGroupStatus.hasEntityContext(soldierId)) {
			return ClientCommandGroupStatus.entityAvailableGroups(soldierId);
		}

		final java.util.List<Integer> fallback = new java.util.ArrayList<>();
		fallback.add(0);
		for (final var group : ClientCommandGroupStatus.groups()) {
			fallback.add(group.slot());
		}
		return fallback;
	}

	private int groupPopupX() {
		return this.leftPos + 165;
	}

	private int groupPopupY() {
		return this.topPos + 148;
	}

	/**
	 * The highest row offset that still fills five rows. For example, 8 groups give 3, and 5 or
	 * fewer give 0.
	 */
	private int maxGroupScroll() {
		return Math.max(0, availableGroupIds().size() - GROUP_VISIBLE_ROWS);
	}

	private void clampGroupScroll() {
		this.groupScrollOffset = Math.max(0, Math.min(this.groupScrollOffset, maxGroupScroll()));
	}

	/**
	 * row is relative to the first visible row. For example, offset 2 and row 1 pick index 3.
	 * Indexes out of range are ignored.
	 */
	private void selectGroupAtRow(final int row) {
		final java.util.List<Integer> groups = availableGroupIds();
		final int index = this.groupScrollOffset + row;
		if (index < 0 || index >= groups.size()) {
			return;
		}

		final int soldierId = this.menu.getSoldierEntityId();
		final int group = groups.get(index);
		ClientSoldierCommandNetworking.assignGroup(soldierId, group);

		// The new name is shown at once with a closed arrow. The context request afterwards lets
		// the server's answer replace it.
		if (this.groupButton != null) {
			final net.minecraft.network.chat.Component baseGroupName =
					ClientCommandGroupStatus.hasEntityContext(soldierId)
							? ClientCommandGroupStatus.entityGroupDisplayName(soldierId, group)
							: net.minecraft.network.chat.Component.literal("-");
			this.groupButton.setMessage(baseGroupName.copy().append(
					" ▼"
			));
		}

		this.groupDropdownOpen = false;
		this.draggingGroupScrollbar = false;
		ClientCommandGroupStatus.requestEntityContext(soldierId);
	}

	private void setScrollFromMouse(final double mouseY) {
		final int max = maxGroupScroll();
		// With no scrolling possible the offset is pinned to 0, which also avoids dividing by a
		// zero range.
		if (max <= 0) {
			this.groupScrollOffset = 0;
			return;
		}

		final int top = groupPopupY() + 4;
		final int trackHeight = GROUP_VISIBLE_ROWS * GROUP_ROW_HEIGHT;
		// This drag math uses the drawn 100-pixel track with a thumb of at least 18. For example, with 8
		// groups, max = 3, thumb = max(18, 100*5/8 = 62) = 62, and usable = 38. A pointer 19
		// pixels past the half-thumb point gives 19/38*3 = 1.5, which rounds to offset 2.
		final int thumbHeight = Math.max(18, trackHeight * GROUP_VISIBLE_ROWS / availableGroupIds().size());
		final double usable = Math.max(1.0D, trackHeight - thumbHeight);
		// The pointer is clamped to the usable range, so dragging above or below the track gives
		// offset 0 or max.
		final double relative = Math.max(0.0D, Math.min(usable, mouseY - top - thumbHeight / 2.0D));
		this.groupScrollOffset = (int) Math.round((relative / usable) * max);
		clampGroupScroll();
	}

	/**
	 * While the dropdown is open, clicks are checked in this order: list row, scrollbar track,
	 * then outside the popup. Only the first two consume the click.
	 */
	@Override
	public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
		if (this.groupDropdownOpen && button == 0) {
			final int px = groupPopupX();
			final int py = groupPopupY();
			final int listWidth = GROUP_POPUP_WIDTH - 14;
			final int listHeight = GROUP_VISIBLE_ROWS * GROUP_ROW_HEIGHT;

			if (mouseX >= px + 4 && mouseX < px + 4 + listWidth
					&& mouseY >= py + 4 && mouseY < py + 4 + listHeight) {
				// For example, a click 45 pixels below the list top gives row 45 / 20 = 2.
				final int row = (int) ((mouseY - (py + 4)) / GROUP_ROW_HEIGHT);
				selectGroupAtRow(row);
				return true;
			}

			// The hit area spans px + 115 to px + 122, the same columns as the track drawn in
			// drawGroupDropdown.
			final int trackRight = px + GROUP_POPUP_WIDTH - 3;
			final int trackLeft = trackRight - 7;
			if (mouseX >= trackLeft && mouseX <= trackRight
					&& mouseY >= py + 4 && mouseY <= py + 4 + listHeight) {
				this.draggingGroupScrollbar = true;
				setScrollFromMouse(mouseY);
				return true;
			}

			// A click outside the 125 by 108 popup closes it and still passes to super, so the
			// click also reaches whatever lies under it.
			if (mouseX < px || mouseX > px + GROUP_POPUP_WIDTH
					|| mouseY < py || mouseY > py + listHeight + 8) {
				this.groupDropdownOpen = false;
				this.draggingGroupScrollbar = false;
			}
		}

		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(final double mouseX, final double mouseY, final int button,
								final double deltaX, final double deltaY) {
		// Drag updates happen only after a press on the track set draggingGroupScrollbar.
		if (this.groupDropdownOpen && this.draggingGroupScrollbar && button == 0) {
			setScrollFromMouse(mouseY);
			return true;
		}

		return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
		// The release is consumed only when it ends a scrollbar drag.
		if (this.draggingGroupScrollbar && button == 0) {
			this.draggingGroupScrollbar = false;
			return true;
		}

		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(final double mouseX, final double mouseY,
								 final double horizontalAmount, final double amount) {
		// While the dropdown is open, every wheel step moves one row, wheel down meaning a
		// negative amount increases the offset. The event is consumed even when the pointer is
		// outside the popup.
		if (amount != 0.0D) {
			if (this.groupDropdownOpen) {
				if (amount < 0.0D) this.groupScrollOffset++;
				if (amount > 0.0D) this.groupScrollOffset--;
				clampGroupScroll();
				return true;
			}
		}

		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, amount);
	}

	private void drawGroupDropdown(final GuiGraphics context, final int mouseX, final int mouseY) {
		if (!this.groupDropdownOpen) {
			return;
		}

		// The popup is raised to z 500 with depth testing off so it covers slots and items drawn
		// by super.render. Both are restored at the end.
		context.pose().pushPose();

		context.pose().translate(0.0F, 0.0F, 500.0F);

		RenderSystem.disableDepthTest();

		final int px = groupPopupX();
		final int py = groupPopupY();
		final int listWidth = GROUP_POPUP_WIDTH - 14;
		final int listHeight = GROUP_VISIBLE_ROWS * GROUP_ROW_HEIGHT;

		// A dark 2 pixel border around a light gray face, sized to the 100 pixel list plus 4
		// pixels of padding on each side.
		context.fill(px, py, px + GROUP_POPUP_WIDTH, py + listHeight + 8, 0xFF1F1F1F);
		context.fill(px + 2, py + 2, px + GROUP_POPUP_WIDTH - 2, py + listHeight + 6, 0xFFC6C6C6);

		final java.util.List<Integer> groups = availableGroupIds();
		final MedievalSoldierEntity soldier = getSoldier();
		final int currentGroup = ClientCommandGroupStatus.hasEntityContext(this.menu.getSoldierEntityId())
				? ClientCommandGroupStatus.entityCurrentGroup(this.menu.getSoldierEntityId())
				: 0;

		// For example, 7 groups at offset 2 show 5 rows. An offset past the end shows none, not an
		// out-of-range read.
		final int visible = Math.min(GROUP_VISIBLE_ROWS, Math.max(0, groups.size() - this.groupScrollOffset));
		for (int row = 0; row < visible; row++) {
			final int group = groups.get(this.groupScrollOffset + row);
			final int ry = py + 4 + row * GROUP_ROW_HEIGHT;
			final boolean hovered = mouseX >= px + 4 && mouseX < px + 4 + listWidth
					&& mouseY >= ry && mouseY < ry + GROUP_ROW_HEIGHT - 1;
			final boolean selected = group == currentGroup;
			// The current group's highlight wins over hover.
			final int background = selected ? 0xFF555555 : hovered ? 0xFF8A8A8A : 0xFFB7B7B7;
			final int textColor = selected ? 0xFFFFFFFF : 0xFF303030;
			context.fill(px + 4, ry, px + 4 + listWidth, ry + GROUP_ROW_HEIGHT - 1, background);
			final net.minecraft.network.chat.Component groupName =
					ClientCommandGroupStatus.entityGroupDisplayName(this.menu.getSoldierEntityId(), group);
			final int groupTextX = px + 4 + listWidth / 2 - this.font.width(groupName) / 2;
			context.drawString(this.font, groupName, groupTextX, ry + 6, textColor, false);
		}

		final int trackX = px + GROUP_POPUP_WIDTH - 10;
		final int trackY = py + 4;
		final int trackHeight = GROUP_VISIBLE_ROWS * GROUP_ROW_HEIGHT;
		context.fill(trackX, trackY, trackX + 7, trackY + trackHeight, 0xFF565656);
		final int max = maxGroupScroll();
		// Without scrolling the thumb fills the track. Otherwise, for 8 groups, the thumb is 62
		// pixels, and offset 2 of 3 puts it (100 - 62) * 2 / 3 = 25 pixels down.
		final int thumbHeight = max <= 0
				? trackHeight
				: Math.max(18, trackHeight * GROUP_VISIBLE_ROWS / groups.size());
		final int thumbY = max <= 0
				? trackY
				: trackY + (int) ((trackHeight - thumbHeight) * ((double) this.groupScrollOffset / (double) max));
		context.fill(trackX + 1, thumbY, trackX + 6, thumbY + thumbHeight, 0xFFC6C6C6);
		context.fill(trackX + 2, thumbY + 1, trackX + 5, thumbY + thumbHeight - 1, 0xFF8B8B8B);

		RenderSystem.enableDepthTest();
		context.pose().popPose();
	}

	/**
	 * The rename screen gets the current custom name or an empty string. It has no parent screen,
	 * so pending picks are sent before the container closes.
	 */
	private void openRenameScreen() {
		final MedievalSoldierEntity soldier = getSoldier();
		if (soldier == null) {
			return;
		}

		if (this.minecraft != null && this.minecraft.player != null) {
			final int entityId = soldier.getId();
			final String currentName = soldier.hasCustomName()
				? soldier.getCustomName().getString()
				: "";

			applyPendingCommands();
			this.minecraft.player.closeContainer();
			this.minecraft.setScreen(new SoldierRenameScreen(entityId, currentName));
		}
	}

	@Override
	protected void renderBg(
		final GuiGraphics context,
		final float delta,
		final int mouseX,
		final int mouseY
	) {
		// A bevel effect: a light top and left edge, and a dark bottom and right edge.
		context.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFFC6C6C6);
		context.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 2, 0xFFFFFFFF);
		context.fill(this.leftPos, this.topPos, this.leftPos + 2, this.topPos + this.imageHeight, 0xFFFFFFFF);
		context.fill(this.leftPos, this.topPos + this.imageHeight - 2, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF555555);
		context.fill(this.leftPos + this.imageWidth - 2, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF555555);

		// The frame and dark face of the model window, which spans x 50 to 111 and y 46 to 115
		// where the entity is drawn.
		context.fill(this.leftPos + 48, this.topPos + 44, this.leftPos + 112, this.topPos + 116, 0xFF555555);
		context.fill(this.leftPos + 49, this.topPos + 45, this.leftPos + 112, this.topPos + 116, 0xFFFFFFFF);
		context.fill(this.leftPos + 50, this.topPos + 46, this.leftPos + 111, this.topPos + 115, 0xFF8B8B8B);

		// Armor column. The frames start at (17, 47) and each hint is drawn one pixel inside at
		// (18, 48).
		for (int i = 0; i < 4; i++) {
			drawVanillaSlot(context, this.leftPos + 17, this.topPos + 47 + i * 18);
		}

		// The slot at x 35 takes the shield hint (menu slot 5); the one at x 53 takes the main
		// hand hint (menu slot 4).
		drawVanillaSlot(context, this.leftPos + 35, this.topPos + 119);
		drawVanillaSlot(context, this.leftPos + 53, this.topPos + 119);

		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				drawVanillaSlot(context, this.leftPos + 239 + col * 18, this.topPos + 71 + row * 18);
			}
		}

		// Extra slot shown only for cannoneers and quartermasters. Its hint reads menu slot 15.
		if (this.menu.getNpcRole() == NpcRole.CANNONEER
				|| this.menu.getNpcRole() == NpcRole.QUARTERMASTER) {
			drawVanillaSlot(context, this.leftPos + 71, this.topPos + 119);
		}

		// Player inventory at (68, 175) with the hotbar below at y 233, under the label placed at
		// (69, 164).
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				drawVanillaSlot(context, this.leftPos + 68 + col * 18, this.topPos + 175 + row * 18);
			}
		}

		for (int col = 0; col < 9; col++) {
			drawVanillaSlot(context, this.leftPos + 68 + col * 18, this.topPos + 233);
		}

		final MedievalSoldierEntity soldier = getSoldier();

		if (soldier != null) {
			for (int i = 0; i < 4; i++) {
				if (this.menu.getSlot(i).getItem().isEmpty()) {
					drawHint(context, ARMOR_HINTS[i], this.leftPos + 18, this.topPos + 48 + i * 18, 1.0F);
				}
			}

			if (this.menu.getSlot(5).getItem().isEmpty()) {
				drawHint(context, EMPTY_SHIELD, this.leftPos + 36, this.topPos + 120, 1.0F);
			}

			if (this.menu.getSlot(4).getItem().isEmpty()) {
				// The main hand hint is drawn at 0.55 alpha and picked by role in getMainHandHint.
				drawHint(context, getMainHandHint(soldier.getNpcRole()), this.leftPos + 54, this.topPos + 120, 0.55F);
			}

			if (soldier.getNpcRole() == NpcRole.CANNONEER
				&& this.menu.getSlot(15).getItem().isEmpty()) {
				drawHint(context, CANNONBALL_HINT, this.leftPos + 72, this.topPos + 120, 0.12F);
			}

			if (soldier.getNpcRole() == NpcRole.QUARTERMASTER
					&& this.menu.getSlot(15).getItem().isEmpty()) {
				drawGrayHint(context, WHEAT_HINT, this.leftPos + 72, this.topPos + 120);
			}

			// These values cancel out: leftPos + 80 - lookX equals mouseX, and topPos + 81 - lookY
			// equals mouseY - 11. The model looks at a point 11 pixels above the pointer.
			final float lookX = this.leftPos + 80 - mouseX;
			final float lookY = this.topPos + 92 - mouseY;

			// The custom name is cleared for the duration of the draw so no name tag shows on the
			// model. The finally block restores it even if rendering throws.
			final Component oldName = soldier.getCustomName();
			final boolean oldVisible = soldier.isCustomNameVisible();

			soldier.setCustomName(null);
			soldier.setCustomNameVisible(false);

			try {
				InventoryScreen.renderEntityInInventoryFollowsMouse(
					context,
					this.leftPos + 50,
					this.topPos + 46,
					this.leftPos + 111,
					this.topPos + 115,
					31,
					0.0F,
					this.leftPos + 80 - lookX,
					this.topPos + 81 - lookY,
					soldier
				);
			} finally {
				soldier.setCustomName(oldName);
				soldier.setCustomNameVisible(oldVisible);
			}
		}
	}

	/**
	 * Blits the slot frame texture region described at VANILLA_CONTAINER to the given position.
	 */
	private void drawVanillaSlot(
		final GuiGraphics context,
		final int sx,
		final int sy
	) {
		context.blit(
			VANILLA_CONTAINER,
			sx,
			sy,
			7.0F,
			17.0F,
			18,
			18,
			256,
			256
		);
	}

	private void drawHint(
		final GuiGraphics context,
		final ResourceLocation texture,
		final int sx,
		final int sy,
		final float alpha
	) {
		// Alpha is applied through the shader color. Resetting it to opaque white and disabling
		// blend afterwards keeps later draws from being tinted.
		RenderSystem.enableBlend();
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);

		context.blit(texture, sx, sy, 0.0F, 0.0F, 16, 16, 16, 16);

		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.disableBlend();
	}

	private void drawGrayHint(
			final GuiGraphics context,
			final ResourceLocation texture,
			final int sx,
			final int sy
	) {
		RenderSystem.enableBlend();

		// The wheat hint is darkened to 0.42 on each color channel and drawn at 0.62 alpha, where
		// drawHint applies alpha only.
		RenderSystem.setShaderColor(0.42F, 0.42F, 0.42F, 0.62F);

		context.blit(texture, sx, sy, 0.0F, 0.0F, 16, 16, 16, 16);

		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.disableBlend();
	}

	/**
	 * Returns null when there is no client level, when the id is not loaded, or when the entity is
	 * of another type. Every caller checks for null.
	 */
	private MedievalSoldierEntity getSoldier() {
		if (this.minecraft == null || this.minecraft.level == null) {
			return null;
		}

		final var entity = this.minecraft.level.getEntity(this.menu.getSoldierEntityId());
		return entity instanceof MedievalSoldierEntity soldier ? soldier : null;
	}

	/**
	 * Coordinates here are relative to the panel's top-left corner, since the container screen
	 * translates the pose before calling renderLabels.
	 */
	@Override
	protected void renderLabels(
		final GuiGraphics context,
		final int mouseX,
		final int mouseY
	) {
		final MedievalSoldierEntity soldier = getSoldier();

		final Component heading;

		if (soldier == null) {
			heading = this.title;
		} else {
			final Component roleText =
				Component.translatable(
					"npc.medieval-machinery.role."
						+ soldier.getNpcRole().serializedName()
				);

			// A custom name that is present but blank falls back to the role-only heading.
			if (
				soldier.hasCustomName()
					&& soldier.getCustomName() != null
					&& !soldier.getCustomName().getString().isBlank()
			) {
				heading =
					Component.translatable(
						"screen.medieval-machinery.soldier_inventory_named",
						roleText,
						soldier.getCustomName()
					);
			} else {
				heading =
					Component.translatable(
						"screen.medieval-machinery.soldier_inventory",
						roleText
					);
			}
		}

		context.drawString(
			this.font,
			heading,
			8,
			8,
			0x404040,
			false
		);

		context.drawString(
			this.font,
			Component.translatable("screen.medieval-machinery.soldier_storage"),
			237,
			39,
			0x404040,
			false
		);

		context.drawString(
			this.font,
			this.playerInventoryTitle,
			this.inventoryLabelX,
			this.inventoryLabelY,
			0x404040,
			false
		);

		// Info lines start at (120, 63), 12 pixels apart. The group caption at infoY + 90 = 153
		// sits left of the group button at (165, 143).
		if (soldier != null) {
			final int infoX = 120;
			final int infoY = 63;

			final com.brirerio.mod.npc.core.NpcRank rank = soldier.getNpcRank();

			context.drawString(
				this.font,
				Component.translatable("screen.medieval-machinery.soldier.castle", soldier.getCastleDisplayName()),
				infoX,
				infoY,
				0x404040,
				false
			);

			context.drawString(
				this.font,
				Component.translatable(
					"screen.medieval-machinery.soldier.rank",
					Component.translatable("npc.medieval-machinery.rank." + rank.serializedName())
				),
				infoX,
				infoY + 12,
				0x404040,
				false
			);

			context.drawString(
				this.font,
				Component.translatable(
					"screen.medieval-machinery.soldier.level",
					soldier.getNpcLevel(),
					soldier.getNpcExperience(),
					soldier.getExperienceForNextLevel()
				),
				infoX,
				infoY + 24,
				0x404040,
				false
			);

			context.drawString(
				this.font,
				Component.translatable(
					"screen.medieval-machinery.soldier.health",
					Math.round(soldier.getHealth()),
					Math.round(soldier.getMaxHealth())
				),
				infoX,
				infoY + 36,
				0x404040,
				false
			);


context.drawString(
					this.font,
					Component.translatable(
							"screen.medieval-machinery.soldier.hunger_short",
							soldier.getHungerLevel()
					),
					infoX,
					infoY + 48,
					0x404040,
					false
			);

			context.drawString(
					this.font,
					Component.translatable(
							"screen.medieval-machinery.soldier.morale",
							Math.round(soldier.getMorale())
					),
					infoX,
					infoY + 60,
					0x404040,
					false
			);

			final NpcOrderType displayedOrder = displayedOrder();

			// For a general's bodyguard the order line shows a fixed bodyguard label instead of
			// the displayed order.
			final Component displayedOrderText = soldier.isGeneralBodyguard()
					? Component.translatable("npc.order.medieval-machinery.bodyguard")
					: Component.translatable("npc.order.medieval-machinery." + displayedOrder.serializedName());

			context.drawString(
					this.font,
					Component.translatable(
							"screen.medieval-machinery.soldier.order",
							displayedOrderText
					),
					infoX,
					infoY + 72,
					0x404040,
					false
			);
context.drawString(
				this.font,
				Component.translatable("screen.medieval-machinery.soldier.group"),
				infoX,
				infoY + 90,
				0x404040,
				false
			);

			// Shown only when a complete set bonus is active. Its two lines sit at y 18 and 28,
			// between the heading and the rename button at y 39.
			final OrderStyle activeOrder = OrderArmorSetBonusService.getCompleteSetOrder(soldier);
			if (activeOrder != OrderStyle.NONE) {
				final String style = activeOrder.getSerializedName();
				context.drawString(
						this.font,
						Component.translatable("screen.medieval-machinery.soldier.order_bonus_name_" + style),
						120,
						18,
						0x404040,
						false
				);
				context.drawString(
						this.font,
						Component.translatable("screen.medieval-machinery.soldier.order_bonus_detail_" + style),
						120,
						28,
						0x404040,
						false
				);
			}
			// The caption at y 142 sits below the slot row that ends at y 137. It names the extra
			// slot for cannoneers or quartermasters.
			if (soldier.getNpcRole() == NpcRole.CANNONEER) {
				context.drawString(
					this.font,
					Component.translatable(
						"screen.medieval-machinery.soldier.used_ammunition"
					),
					17,
					142,
					0x404040,
					false
				);
			} else if (soldier.getNpcRole() == NpcRole.QUARTERMASTER) {
				context.drawString(
						this.font,
						Component.translatable("screen.medieval-machinery.quartermaster.crop_selector"),
						17,
						142,
						0x404040,
						false
				);
			}
		}
	}

	@Override
	public void render(
		final GuiGraphics context,
		final int mouseX,
		final int mouseY,
		final float delta
	) {
		// States are refreshed before super.render so the widgets drawn this frame match the
		// current picks. The dropdown is drawn after it so it lies on top.
		updateCurrentCommandButtons();
		updateGroupButton();

		super.render(
			context,
			mouseX,
			mouseY,
			delta
		);


		drawGroupDropdown(context, mouseX, mouseY);

		// Tooltips are suppressed while the dropdown is open so they do not draw over it.
		if (!this.groupDropdownOpen) {
			this.renderTooltip(
					context,
					mouseX,
					mouseY
			);
		}
	}

	/**
	 * A switch expression over an enum must cover every constant, so adding an NpcRole constant
	 * will not compile until it is mapped here. Cannoneers get the sword hint.
	 */
	private ResourceLocation getMainHandHint(
		final NpcRole role
	) {
		return switch (role) {
			case ARCHER, MOUNTED_ARCHER -> BOW_HINT;
			case CANNONEER -> SWORD_HINT;
			case ENGINEER -> PICKAXE_HINT;
			case CROSSBOWMAN -> CROSSBOW_HINT;
			case AXEMAN -> AXE_HINT;
			case SWORDSMAN, KNIGHT, MOUNTED_KNIGHT, SPEARMAN, RECRUIT, QUARTERMASTER, SCOUT -> SWORD_HINT;
		};
	}
}
