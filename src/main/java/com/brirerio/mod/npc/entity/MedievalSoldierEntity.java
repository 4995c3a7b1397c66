/*
 * Defines a server-driven soldier mob. Part of its state lives in synchronized entity data (enum
 * ordinals, morale, hunger, visual flags) and part in plain fields and small state objects that
 * only the server uses. Most behaviour sits in controller and policy classes: the entity passes
 * itself to them and exposes its private state through narrow accessor methods, grouped by the
 * collaborator that calls them. Each server tick runs a fixed sequence of subsystem ticks, exits
 * early on death, castle travel or a waiting army, and ends by flushing dirty flags to the
 * command-group and registry managers. Melee is two-phase: an attack call starts a windup, and a
 * later tick resolves the hit. Persistent state is written to and read back from one nested
 * compound tag.
 */
package com.brirerio.mod.npc.entity;

import com.brirerio.mod.config.BrireRioConfig;
import com.brirerio.mod.item.OrderArmorSetBonusService;
import com.brirerio.mod.item.spear.SpearItem;
import com.brirerio.mod.item.spear.SpearKineticCombat;
import com.brirerio.mod.machine.core.MachineCrewRole;
import com.brirerio.mod.npc.armor.ArmorStyle;
import com.brirerio.mod.npc.armor.ArmorTier;
import com.brirerio.mod.npc.armor.NpcArmorProfiles;
import com.brirerio.mod.npc.core.NpcCombatMovementState;
import com.brirerio.mod.npc.core.NpcCombatStance;
import com.brirerio.mod.npc.core.NpcCombatTargetState;
import com.brirerio.mod.npc.core.NpcEquipmentProfile;
import com.brirerio.mod.npc.core.NpcFormation;
import com.brirerio.mod.npc.core.NpcFormationState;
import com.brirerio.mod.npc.core.NpcHungerData;
import com.brirerio.mod.npc.core.NpcHungerState;
import com.brirerio.mod.npc.core.NpcIdentity;
import com.brirerio.mod.npc.core.NpcLeadershipPolicy;
import com.brirerio.mod.npc.core.NpcMoraleData;
import com.brirerio.mod.npc.core.NpcNavigationInteractionState;
import com.brirerio.mod.npc.core.NpcOrderType;
import com.brirerio.mod.npc.core.NpcPreferredMeleeWeapon;
import com.brirerio.mod.npc.core.NpcRangedVisualState;
import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.core.NpcRationPolicy;
import com.brirerio.mod.npc.core.NpcRecoveryState;
import com.brirerio.mod.npc.core.NpcRole;
import com.brirerio.mod.npc.core.NpcShieldMode;
import com.brirerio.mod.npc.core.NpcSupplyRequest;
import com.brirerio.mod.npc.core.NpcTargetPriority;
import com.brirerio.mod.npc.core.NpcWeaponProfileResolver;
import com.brirerio.mod.npc.equipment.NpcMendingService;
import com.brirerio.mod.npc.machine.NpcMachineAssignmentData;
import com.brirerio.mod.npc.machine.NpcMachineResourceAccess;
import com.brirerio.mod.npc.navigation.MedievalSoldierAdaptiveNavigation;
import com.brirerio.mod.npc.navigation.MedievalSoldierCrowdSafety;
import com.brirerio.mod.npc.organization.CommandGroupManager;
import com.brirerio.mod.npc.organization.CommandGroupType;
import com.brirerio.mod.npc.organization.DragonKnightArmyService;
import com.brirerio.mod.npc.organization.DragonKnightCastleReoccupation;
import com.brirerio.mod.npc.organization.DragonKnightRaidService;
import com.brirerio.mod.npc.organization.GeneralBodyguardService;
import com.brirerio.mod.npc.organization.KingdomDiplomaticIncidentService;
import com.brirerio.mod.npc.organization.NpcDefaultCommandGroupPolicy;
import com.brirerio.mod.npc.organization.NpcOrganizationService;
import com.brirerio.mod.npc.organization.OrderStyle;
import com.brirerio.mod.npc.organization.SoldierRegistryManager;
import com.brirerio.mod.npc.patrol.PatrolRoute;
import com.brirerio.mod.npc.patrol.PatrolState;
import com.brirerio.mod.npc.transfer.CastleTransferController;
import com.brirerio.mod.npc.transfer.CastleTransferData;
import com.brirerio.mod.npc.transfer.CastleTransferState;
import com.brirerio.mod.registry.ModItems;
import com.brirerio.mod.screen.npc.SoldierInventoryScreenHandler;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Methods marked as overrides and prefixed brireRio$ forward machine ammunition and resource calls
 * to the machine resource controller, passing this soldier so the controller can reach its
 * storage.
 */
public class MedievalSoldierEntity extends PathfinderMob implements
        MedievalSoldierEquipmentContext,
        NpcMachineResourceAccess {
    /**
     * Each enum-valued tracked field stores the enum's ordinal. The matching getters bounds-check
     * the stored int and fall back to a default, so an out-of-range value reads as the default
     * instead of throwing an array index error.
     */
    private static final EntityDataAccessor<Integer> TRACKED_ORDER_STYLE = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_ARMOR_TIER = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_ROLE = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_TARGET_PRIORITY = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_PREFERRED_MELEE_WEAPON = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_RANK = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_ARMOR_STYLE_OVERRIDE = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Level and experience exist only as tracked data. getNpcLevel clamps to at least 1 and
     * getNpcExperience to at least 0, so a corrupt negative value never reaches progression code.
     */
    private static final EntityDataAccessor<Integer> TRACKED_LEVEL = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_EXPERIENCE = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Morale shown to clients. setMorale and updateMoraleState first pass the value through
     * moraleData and then copy whatever moraleData holds into this field.
     */
    private static final EntityDataAccessor<Float> TRACKED_MORALE = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.FLOAT
    );
    /**
     * Castle name shown to clients, with "-" standing for no castle both here and in
     * applyCastleDisplayName.
     */
    private static final EntityDataAccessor<String> TRACKED_CASTLE_NAME = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<Integer> TRACKED_ORDER_TYPE = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_COMBAT_STANCE = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Client-visible copy of hungerData's food level, refreshed every server tick, after eating
     * sync and after loading.
     */
    private static final EntityDataAccessor<Integer> TRACKED_HUNGER = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Remaining ticks of the current ranged animation. The server tick lowers it by one, and the
     * visual state drops back to IDLE when it reaches zero.
     */
    private static final EntityDataAccessor<Integer> TRACKED_RANGED_ATTACK_TICKS = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_RANGED_VISUAL_STATE = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_FORMATION = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> TRACKED_SHIELD_MODE = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Bodyguard flag, written only on the server by setGeneralBodyguardDuty and read directly by
     * isGeneralBodyguard.
     */
    private static final EntityDataAccessor<Boolean> TRACKED_BODYGUARD_DUTY = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    /**
     * Quartermaster farm state mirrored for clients: field count, whether a composter is set, and
     * whether the composting visual is running.
     */
    private static final EntityDataAccessor<Integer> TRACKED_QUARTERMASTER_FIELD_COUNT = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Boolean> TRACKED_QUARTERMASTER_COMPOSTER = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Boolean> TRACKED_QUARTERMASTER_COMPOSTING = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    /**
     * Item registry id of the stack in personal inventory slot 9, or 0 when that slot is empty;
     * clients rebuild the planting visual from this id.
     */
    private static final EntityDataAccessor<Integer> TRACKED_QUARTERMASTER_PLANT_ITEM = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Bracing flag for a mounted spear. isMountedSpearBraced only honours it while riding with a
     * SpearItem in the main hand.
     */
    private static final EntityDataAccessor<Boolean> TRACKED_MOUNTED_SPEAR_BRACED = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    /**
     * Single-item copy of what the soldier shows in hand while crewing a machine; empty when no
     * machine visual is set.
     */
    private static final EntityDataAccessor<ItemStack> TRACKED_MACHINE_HELD_VISUAL = SynchedEntityData.defineId(
            MedievalSoldierEntity.class,
            EntityDataSerializers.ITEM_STACK
    );

    /**
     * Maximum range handed to RoleAwareRangedGoal when goals are registered.
     */
    private static final float RANGED_ATTACK_RANGE = 44.0F;
    private static final int BOW_DRAW_TICKS = 20;
    private static final int CROSSBOW_CHARGE_TICKS = 40;
    private static final int CROSSBOW_AIM_TICKS = 40;
    /**
     * Leash distance for ranged retreat, exposed to the fire control through
     * fireControlRANGED_RETREAT_LEASH.
     */
    private static final double RANGED_RETREAT_LEASH = 10.0D;

    /**
     * Holds the owner id that isOwnedBy and mobInteract compare against; it is saved and loaded
     * through its own NBT methods inside the soldier compound.
     */
    private final NpcIdentity identity = new NpcIdentity();
    /**
     * Server-side mirror of TRACKED_ROLE. setNpcRole writes both, getNpcRole reads the tracked
     * value, and saving writes this field.
     */
    private NpcRole role = NpcRole.SWORDSMAN;
    /**
     * On the server, getTargetPriority and getPreferredMeleeWeapon read these fields; on clients
     * they read the tracked ordinals instead.
     */
    private NpcTargetPriority targetPriority = NpcTargetPriority.CLOSEST;
    private NpcPreferredMeleeWeapon preferredMeleeWeapon = NpcPreferredMeleeWeapon.SWORD;
    /**
     * Raw order field, set by orderSetTypeRaw. getOrderType reads TRACKED_ORDER_TYPE, which this
     * file only changes through orderTrackType, so both must be updated for an order change to be
     * seen everywhere.
     */
    private NpcOrderType orderType = NpcOrderType.IDLE;
    private NpcCombatStance combatStance = NpcCombatStance.NEUTRAL;
    /**
     * Appearance key, checked by setAppearanceId and saved with the soldier. Anything that fails
     * the check becomes "villager".
     */
    private String appearanceId = "villager";
    /**
     * Null means no override; the tracked copy uses -1 for the same case, so getArmorStyle falls
     * back to the role and rank default.
     */
    private ArmorStyle armorStyleOverride;
    private BlockPos homePosition;
    private BlockPos commandDestination;
    private final MedievalSoldierCommandState commandState = new MedievalSoldierCommandState();
    /**
     * One anchor serves both idle modes. idleRallyAnchorActive tells goals whether it is a rally
     * point (set through setIdleRallyAnchor) or a free wander anchor.
     */
    @Nullable
    private Vec3 idleWanderAnchor;
    private boolean idleRallyAnchorActive;
    private final MedievalSoldierEatingState eatingState = new MedievalSoldierEatingState();
    /**
     * While set, isBusyWithCombatForEating reports false, so recovery eating is not blocked by
     * nearby combat.
     */
    private boolean lowHealthRecoveryActive;

    /**
     * Number of open inventory screens on this soldier, never below zero. While it is positive and
     * movement is locked, the tick stops navigation and horizontal motion.
     */
    private int inventoryGuiViewers;
    private boolean inventoryGuiMovementLocked = true;
    private final MedievalSoldierCombatState combatState = new MedievalSoldierCombatState();
    private final MedievalSoldierAdaptiveNavigation adaptiveNavigation = new MedievalSoldierAdaptiveNavigation(this);
    private final MedievalSoldierDebug npcDebug = new MedievalSoldierDebug(this);
    /**
     * Area fire counts as active only when this flag is set and a center exists. The radius is
     * kept within 0.5 to 12 by both startStrategicAreaFire and loading.
     */
    private boolean strategicAreaFireActive;
    @Nullable
    private Vec3 strategicAreaFireCenter;
    private double strategicAreaFireRadius = 3.5D;
    /**
     * Custom entity-event bytes. The server broadcasts them and handleEntityEvent decodes them on
     * clients to start animations; any other byte goes to the superclass.
     */
    private static final byte SPEAR_THRUST_STATUS = 61;
    private static final byte MELEE_SWING_STATUS = 62;
    private static final byte FARM_TILL_STATUS = 63;
    private static final byte FARM_PLANT_STATUS = 64;
    private static final byte FARM_HARVEST_STATUS = 65;
    private static final byte FARM_FERTILIZE_STATUS = 66;
    /**
     * Animation lengths in ticks, passed to the animation state to turn elapsed time into a
     * progress value for rendering.
     */
    private static final float SPEAR_THRUST_DURATION_TICKS = 11.0F;
    private static final float MELEE_SWING_DURATION_TICKS = 7.0F;
    private static final float FARM_TILL_DURATION_TICKS = 12.0F;
    private static final float FARM_PLANT_DURATION_TICKS = 9.0F;
    private static final float FARM_HARVEST_DURATION_TICKS = 9.0F;
    private final MedievalSoldierAnimationState animationState =
            new MedievalSoldierAnimationState();
    /**
     * Point used by HOLD_POSITION and OBSERVATION_POINT orders and by formation slots. Every
     * setter that assigns a new point also resets holdDisplacedTicks to zero.
     */
    private Vec3 holdPosition;
    private int holdDisplacedTicks;

    /**
     * Supply job state. A request of NONE with no return trip means no job; during a job,
     * orderBefore and the other before-fields hold the order that saving persists.
     */
    private final MedievalSoldierSupplyState supplyState =
            new MedievalSoldierSupplyState(this);
    private final MedievalSoldierAutonomousSupplyPolicy autonomousSupplyPolicy =
            new MedievalSoldierAutonomousSupplyPolicy();
    private final NpcFormationState formationState = new NpcFormationState();
    private final NpcCombatTargetState combatTargetState = new NpcCombatTargetState();
    private final NpcCombatMovementState combatMovementState = new NpcCombatMovementState();
    private final NpcRecoveryState recoveryState = new NpcRecoveryState();
    private final NpcNavigationInteractionState navigationInteractionState = new NpcNavigationInteractionState();
    private final PatrolState patrolState = new PatrolState();
    private final NpcHungerData hungerData = new NpcHungerData();
    private final NpcMachineAssignmentData machineAssignment = new NpcMachineAssignmentData();
    private final NpcMoraleData moraleData = new NpcMoraleData();
    private final CastleTransferData castleTransferData =
            new CastleTransferData();
    /**
     * Result of the last leadership scan, reused until the tick count reaches
     * leadershipCacheExpiresAt. The MIN_VALUE start forces a scan on the first call.
     */
    private NpcLeadershipPolicy.Strength cachedLeadershipStrength = NpcLeadershipPolicy.Strength.NONE;
    private int leadershipCacheExpiresAt = Integer.MIN_VALUE;
    /**
     * Fixed modifier ids, so a later removeModifier with the same id removes exactly the modifier
     * added earlier instead of piling up copies.
     */
    private static final ResourceLocation SHIELD_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery",
            "9e0c042a-37dd-40cf-bd30-27726c91c322"
    );
    private static final ResourceLocation WEAPON_CLASS_DAMAGE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "medieval-machinery",
            "41df6f1f-8ed0-44e7-87fa-0f806b77e35d"
    );
    /**
     * Holds the last applied weapon-class multiplier, which lets updateWeaponClassDamageModifier
     * skip work when nothing changed.
     */
    private final MedievalSoldierModifierState modifierState =
            new MedievalSoldierModifierState();
    /**
     * Dirty flags (equipment, inventory cache, organization, registry) set throughout this class
     * and flushed or consumed during the server tick.
     */
    private final MedievalSoldierMaintenanceState maintenanceState =
            new MedievalSoldierMaintenanceState();
    private final MedievalSoldierEquipmentController equipmentController =
            new MedievalSoldierEquipmentController();
    private final MedievalSoldierCombatController combatController =
            new MedievalSoldierCombatController();
    private final MedievalSoldierRangedProjectileController rangedProjectileController =
            new MedievalSoldierRangedProjectileController();
    private final MedievalSoldierFireControl fireControl =
            new MedievalSoldierFireControl();
    private final MedievalSoldierShieldControl shieldControl =
            new MedievalSoldierShieldControl();
    private final MedievalSoldierOrderController orderController =
            new MedievalSoldierOrderController();
    private final MedievalSoldierSupplyController supplyController =
            new MedievalSoldierSupplyController();
    private final MedievalSoldierEatingController eatingController =
            new MedievalSoldierEatingController();
    private final MedievalSoldierScoutController scoutController =
            new MedievalSoldierScoutController();
    private final QuartermasterFarmState quartermasterFarmState =
            new QuartermasterFarmState();
    private final QuartermasterFarmingController quartermasterFarmingController =
            new QuartermasterFarmingController();
    private final QuartermasterWorkVisualState quartermasterWorkVisualState =
            new QuartermasterWorkVisualState();
    private final MedievalSoldierMachineResourceController machineResourceController =
            new MedievalSoldierMachineResourceController();
    private final MedievalSoldierFormationController formationController =
            new MedievalSoldierFormationController();
    private final MedievalSoldierMountedController mountedController =
            new MedievalSoldierMountedController();
    private final MedievalSoldierMountedState mountedRuntimeState =
            new MedievalSoldierMountedState();
    private final MedievalSoldierMountCommandState mountCommandState =
            new MedievalSoldierMountCommandState();
    private final MedievalSoldierWarningController warningController =
            new MedievalSoldierWarningController();

    /**
     * Ten-slot personal storage. Slots 0 to 8 are the ones searched for weapons, and slot 9 is the
     * quartermaster's planting selection. Every setChanged also runs onPersonalInventoryChanged so
     * caches, warnings and the tracked plant item follow the contents.
     */
    private final SimpleContainer personalInventory = new SimpleContainer(10) {
        @Override
        public void setChanged() {
            super.setChanged();
            MedievalSoldierEntity.this.onPersonalInventoryChanged();
        }
    };

    /**
     * Highest group-command revision already applied for each kind of command. -1 means none has
     * been applied, and the mark methods only ever raise these values.
     */
    private long lastAppliedGroupOrderRevision = -1L;
    private long lastAppliedGroupFormationRevision = -1L;
    private long lastAppliedGroupShieldRevision = -1L;
    private long lastAppliedGroupCombatStanceRevision = -1L;

    public MedievalSoldierEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
        // Marks the mob as persistent so vanilla despawning never removes it.
        this.setPersistenceRequired();
        // Vanilla loot pickup is switched off; item collection instead runs through the equipment
        // controller's pickup pass in tick and the pickUpItem override.
        this.setCanPickUpLoot(false);
        // In vanilla, a drop chance above 1 makes the slot drop on every death and skips the
        // random durability loss that lower chances apply.
        this.setDropChance(EquipmentSlot.MAINHAND, 2.0F);
        this.setDropChance(EquipmentSlot.OFFHAND, 2.0F);
        this.setDropChance(EquipmentSlot.HEAD, 2.0F);
        this.setDropChance(EquipmentSlot.CHEST, 2.0F);
        this.setDropChance(EquipmentSlot.LEGS, 2.0F);
        this.setDropChance(EquipmentSlot.FEET, 2.0F);
        // Baseline for main-hand change detection, so the first maintenance pass does not read the
        // spawn equipment as a change.
        this.maintenanceState.lastObservedMainHandItem = this.getMainHandItem().getItem();
        // The starter ration is placed only on the server, in slot 0. Its count comes from the
        // ration policy applied to bread's nutrition, read from the vanilla food component.
        if (!world.isClientSide) {
            this.personalInventory.setItem(0, new ItemStack(
                    Items.BREAD,
                    NpcRationPolicy.starterCount(((FoodProperties) Items.BREAD.components().get(DataComponents.FOOD)).nutrition())
            ));
        }
    }

    @Override
    public void push(Entity entity) {
        // Friendly soldiers don't shove each other around ladder exits or dangerous edges.
        if (entity instanceof MedievalSoldierEntity other
                && this.isFriendlySoldier(other)
                && (this.adaptiveNavigation.allowsLadderExitOverlap(other)
                || other.adaptiveNavigation.allowsLadderExitOverlap(this)
                || MedievalSoldierCrowdSafety.isDangerousCrowdEdge(this.level(), this.blockPosition())
                || MedievalSoldierCrowdSafety.isDangerousCrowdEdge(this.level(), other.blockPosition()))) {
            return;
        }
        super.push(entity);
    }

    /**
     * Damage is refused outright while the army is waiting or when the damage response policy
     * suppresses it. Only damage the superclass actually applies costs 0.25 morale and flags the
     * registry for an update on the next tick.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (DragonKnightArmyService.waiting(this)) {
            return false;
        }
        if (MedievalSoldierDamageResponsePolicy.suppressIncomingDamage(this, source, amount)) {
            return false;
        }

        boolean damaged = super.hurt(source, amount);
        if (damaged) {
            this.addMorale(-0.25F);
            this.maintenanceState.registryDirty = true;
        }
        return damaged;
    }

    /**
     * Hands the attacker to the group alarm, with this soldier as the one raising it.
     */
    void alertNearbyFriendlySoldiers(LivingEntity attacker) {
        MedievalSoldierGroupAlarm.alert(this, attacker);
    }


    boolean canCommandShieldBlock(DamageSource source) {
        return this.orderController.canCommandShieldBlock(this, source);
    }

    void damageRaisedShield(float amount) {
        this.shieldControl.damageRaisedShield(this, amount);
    }

    public void hurtArmor(DamageSource source, float amount) {
        this.equipmentController.damageArmor(this, source, amount);
    }

    /**
     * Starts an attack rather than dealing damage: it returns true when a windup has begun. Damage
     * is applied later by tickPendingMeleeAttack. It returns false while on cooldown, while a
     * windup is already pending, or when the target is not alive, not faced or out of reach.
     */
    public boolean doHurtTarget(Entity target) {
        if (this.combatState.meleeAttackCooldownTicks > 0
                || this.combatState.hasPendingMeleeAttack()) {
            return false;
        }

        if (!(target instanceof LivingEntity livingTarget) || !livingTarget.isAlive()) {
            return false;
        }

        // The look request is issued before the facing test, so a soldier that fails the test now
        // has already started turning and can pass on a later call.
        this.getLookControl().setLookAt(livingTarget, 30.0F, 30.0F);
        if (!this.isFacingCombatTarget(livingTarget)) {
            return false;
        }

        if (this.distanceToSqr(livingTarget) > MedievalSoldierMeleeTimingPolicy.attackReachSq(this, livingTarget)) {
            return false;
        }

        // A raised shield is lowered to strike. Math.max only ever lengthens the re-raise delay,
        // so a longer pending delay is never cut short by this attack.
        if (this.isUsingShield()) {
            this.releaseUsingItem();
            this.combatState.shieldReRaiseTicks = Math.max(
                    this.combatState.shieldReRaiseTicks,
                    MedievalSoldierShieldPolicy.reRaiseDelayAfterAttack(this)
            );
        }

        this.swing(InteractionHand.MAIN_HAND);
        // Animation bytes are sent only from the server: spear-like weapons broadcast the thrust,
        // and everything else broadcasts the swing.
        if (!this.level().isClientSide) {
            if (NpcWeaponProfileResolver.resolve(this.getMainHandItem()).isSpearLike()) {
                this.level().broadcastEntityEvent(this, SPEAR_THRUST_STATUS);
            } else {
                this.level().broadcastEntityEvent(this, MELEE_SWING_STATUS);
            }
        }
        this.combatState.beginMeleeWindup(
                livingTarget.getUUID(),
                MedievalSoldierMeleeTimingPolicy.windupTicks(this)
        );
        // A braced mounted spear skips the windup delay and tries to resolve the hit inside this
        // same call, returning that result instead of true.
        if (this.isMountedSpearBraced()
                && this.getMainHandItem().getItem() instanceof SpearItem) {
            this.combatState.meleeWindupTicks = 0;
            return this.tickPendingMeleeAttack();
        }
        return true;
    }

    /**
     * Resolves a finished windup on the server. It looks up the stored target and re-checks that
     * the target is alive, in reach and faced, since the target may have moved during the windup.
     * Each failure sets a short 4-tick cooldown.
     */
    private boolean tickPendingMeleeAttack() {
        if (this.level().isClientSide || !this.combatState.meleeWindupReady()) {
            return false;
        }

        // Gets the target id recorded when the windup began; a null id or a non-server level ends
        // the attempt without a cooldown.
        UUID targetId = this.combatState.consumePendingMeleeTarget();
        if (targetId == null || !(this.level() instanceof ServerLevel serverWorld)) {
            return false;
        }

        Entity rawTarget = serverWorld.getEntity(targetId);
        if (!(rawTarget instanceof LivingEntity target) || !target.isAlive()) {
            this.combatState.meleeAttackCooldownTicks = 4;
            return false;
        }

        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (this.distanceToSqr(target) > MedievalSoldierMeleeTimingPolicy.attackReachSq(this, target)
                || !this.isFacingCombatTarget(target)) {
            this.combatState.meleeAttackCooldownTicks = 4;
            return false;
        }

        AttributeInstance attack = this.getAttribute(Attributes.ATTACK_DAMAGE);
        // The close-spear penalty applies within 1.5 blocks (squared distance under 2.25). It adds
        // -0.25 as ADD_MULTIPLIED_TOTAL, so 8 damage becomes 6. The getModifier check keeps it
        // from being added twice.
        boolean closeSpear = this.getMainHandItem().getItem() instanceof SpearItem
                && this.distanceToSqr(target) < 1.5D * 1.5D;
        ResourceLocation closePenaltyId = ResourceLocation.fromNamespaceAndPath(
                "medieval-machinery", "9ec846f3-6f35-45b8-982c-9a2f640b9b73"
        );
        if (closeSpear && attack != null && attack.getModifier(closePenaltyId) == null) {
            attack.addTransientModifier(new AttributeModifier(
                    closePenaltyId, -0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
        boolean hit;
        // The finally block removes the penalty even if the damage call throws, so it never
        // carries into later attacks or other damage.
        try {
            hit = SpearKineticCombat.withMovingSpearDamage(
                    this, target, () -> super.doHurtTarget(target)
            );
        } finally {
            if (attack != null) {
                attack.removeModifier(closePenaltyId);
            }
        }

        // A hit reports an attack on a player to the diplomatic incident service, costs one
        // durability point and 0.1 exhaustion, and starts the full role cooldown. A miss gets only
        // the 4-tick retry cooldown.
        if (hit) {
            if (target instanceof ServerPlayer playerTarget && this.level() instanceof ServerLevel world) {
                KingdomDiplomaticIncidentService.onSoldierAttacksPlayer(world, this, playerTarget);
            }
            this.damageMainHandWeapon(1);
            this.hungerData.addExhaustion(0.1F);
            this.combatState.meleeAttackCooldownTicks = this.getMeleeAttackCooldown();
        } else {
            this.combatState.meleeAttackCooldownTicks = 4;
        }
        return hit;
    }

    int getMeleeAttackCooldown() {
        return this.combatController.getMeleeAttackCooldown(this);
    }

    private boolean isFacingCombatTarget(LivingEntity target) {
        return this.combatController.isFacingCombatTarget(this, target);
    }

    /**
     * Client-side decoder for the custom bytes. Planting and fertilizing share the planting
     * animation, but one shows the selected plant and the other shows bone meal as the work
     * visual.
     */
    @Override
    public void handleEntityEvent(byte status) {
        if (status == SPEAR_THRUST_STATUS) {
            this.animationState.startSpear(this.tickCount);
        } else if (status == MELEE_SWING_STATUS) {
            this.animationState.startMelee(this.tickCount);
        } else if (status == FARM_TILL_STATUS) {
            this.animationState.startFarmTill(this.tickCount);
        } else if (status == FARM_PLANT_STATUS) {
            this.animationState.startFarmPlant(this.tickCount);
            this.quartermasterWorkVisualState.usePlanting(this.getQuartermasterPlantingVisualStack());
        } else if (status == FARM_FERTILIZE_STATUS) {
            this.animationState.startFarmPlant(this.tickCount);
            this.quartermasterWorkVisualState.useBoneMeal();
        } else if (status == FARM_HARVEST_STATUS) {
            this.animationState.startFarmHarvest(this.tickCount);
        } else {
            super.handleEntityEvent(status);
        }
    }

    /**
     * Requires riding and a SpearItem in hand as well as the tracked flag, so a flag left over
     * after dismounting or swapping weapons reads as not braced.
     */
    public boolean isMountedSpearBraced() {
        return this.isPassenger()
                && this.getMainHandItem().getItem() instanceof SpearItem
                && this.entityData.get(TRACKED_MOUNTED_SPEAR_BRACED);
    }

    /**
     * Server-only, and it skips writes when the value is unchanged, so tracked data is only marked
     * for resync on real changes.
     */
    void setMountedSpearBraced(boolean braced) {
        if (this.level().isClientSide) {
            return;
        }
        if (this.entityData.get(TRACKED_MOUNTED_SPEAR_BRACED) == braced) {
            return;
        }
        this.entityData.set(TRACKED_MOUNTED_SPEAR_BRACED, braced);
    }

    /**
     * Lets the mounted controller play the thrust animation for a braced charge without going
     * through doHurtTarget; non-spear weapons broadcast nothing.
     */
    void beginMountedSpearWindupVisual() {
        if (this.level().isClientSide
                || !NpcWeaponProfileResolver.resolve(this.getMainHandItem()).isSpearLike()) {
            return;
        }
        this.level().broadcastEntityEvent(this, SPEAR_THRUST_STATUS);
    }

    public float getSpearThrustAnimationProgress(float animationProgress) {
        return this.animationState.spearProgress(animationProgress, SPEAR_THRUST_DURATION_TICKS);
    }

    public float getMeleeSwingAnimationProgress(float animationProgress) {
        return this.animationState.meleeProgress(animationProgress, MELEE_SWING_DURATION_TICKS);
    }

    /**
     * Maps the farming action to one of the farm status bytes. A result of 0 means the action has
     * no visual, and nothing is broadcast.
     */
    void beginQuartermasterWorkVisual(QuartermasterFarmingController.Action action) {
        if (this.level().isClientSide) {
            return;
        }
        byte status = QuartermasterWorkVisualState.statusFor(
                action,
                FARM_TILL_STATUS,
                FARM_PLANT_STATUS,
                FARM_FERTILIZE_STATUS,
                FARM_HARVEST_STATUS
        );
        if (status != 0) {
            this.level().broadcastEntityEvent(this, status);
        }
    }

    public float getFarmTillAnimationProgress(float animationProgress) {
        return this.animationState.farmTillProgress(animationProgress, FARM_TILL_DURATION_TICKS);
    }

    public float getFarmPlantAnimationProgress(float animationProgress) {
        return this.animationState.farmPlantProgress(animationProgress, FARM_PLANT_DURATION_TICKS);
    }

    public float getFarmHarvestAnimationProgress(float animationProgress) {
        return this.animationState.farmHarvestProgress(animationProgress, FARM_HARVEST_DURATION_TICKS);
    }

    /**
     * Only quartermasters show it, and a non-negative planting progress counts as an active
     * planting animation.
     */
    public boolean isFarmPlantVisualActive(float animationProgress) {
        return this.getNpcRole() == NpcRole.QUARTERMASTER && this.getFarmPlantAnimationProgress(animationProgress) >= 0.0F;
    }

    void damageMainHandWeapon(int amount) {
        this.equipmentController.damageMainHandWeapon(this, amount);
    }


    public boolean isFriendlySoldier(MedievalSoldierEntity other) {
        return NpcFriendlyFirePolicy.isFriendly(this, other);
    }

    double formationCombatAttackReach(LivingEntity target) {
        return MedievalSoldierMeleeTimingPolicy.attackReach(this, target);
    }

    boolean isSameCommandGroup(MedievalSoldierEntity other) {
        return MedievalSoldierDiplomaticCombatPolicy.isSameCommandGroup(this, other);
    }

    boolean isFriendlyCombatEntity(LivingEntity target) {
        return MedievalSoldierDiplomaticCombatPolicy.isFriendlyCombatEntity(this, target);
    }

    /**
     * A bodyguard may engage only a live, non-null entity that the diplomatic policy does not
     * treat as friendly.
     */
    public boolean canBodyguardTarget(@Nullable LivingEntity target) {
        return target != null
                && target.isAlive()
                && !this.isFriendlyCombatEntity(target);
    }

    public boolean hasCommandedCombatTarget() {
        return this.isCommandedCombatTarget(this.getTarget());
    }

    /**
     * Reaction to a player's aggression nearby. It is ignored for null or dead players, in PASSIVE
     * stance, for friendly players, or while a commanded target exists, so an explicit attack
     * order is never replaced. Otherwise the current order is suspended as combat, the player
     * becomes the target and the current path is dropped.
     */
    public void respondToLocalAggression(ServerPlayer player) {
        if (player == null
                || !player.isAlive()
                || this.getCombatStance() == NpcCombatStance.PASSIVE) {
            return;
        }
        if (this.isFriendlyCombatEntity(player)) {
            return;
        }
        if (this.hasCommandedCombatTarget()) {
            return;
        }
        this.suspendCurrentOrderIfNeeded(true);
        this.setTarget(player);
        this.stopAdaptiveNavigation();
    }

    void reconcileDiplomacyAndLocalAggressionTarget() {
        MedievalSoldierDiplomaticCombatPolicy.reconcileDiplomacyAndLocalAggressionTarget(this);
    }

    boolean isDiplomaticWarTarget(LivingEntity target) {
        return MedievalSoldierDiplomaticCombatPolicy.isDiplomaticWarTarget(this, target);
    }

    boolean isLegalAutomaticCombatTarget(LivingEntity target) {
        return MedievalSoldierDiplomaticCombatPolicy.isLegalAutomaticCombatTarget(this, target);
    }

    /**
     * Marks the registry dirty only when health actually changed; healing at full health leaves
     * the flag alone.
     */
    public void heal(float amount) {
        float before = this.getHealth();
        super.heal(amount);
        if (this.getHealth() != before) {
            this.maintenanceState.registryDirty = true;
        }
    }

    /**
     * Defaults clients see before the server sends values: no order style, SWORDSMAN, CLOSEST
     * priority, level 1, morale 50, full hunger of 20, "-" for no castle, and -1 for no
     * armor-style override.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TRACKED_ORDER_STYLE, OrderStyle.NONE.ordinal());
        builder.define(TRACKED_ARMOR_TIER, ArmorTier.ORDER.ordinal());
        builder.define(TRACKED_ROLE, NpcRole.SWORDSMAN.ordinal());
        builder.define(TRACKED_TARGET_PRIORITY, NpcTargetPriority.CLOSEST.ordinal());
        builder.define(TRACKED_PREFERRED_MELEE_WEAPON, NpcPreferredMeleeWeapon.SWORD.ordinal());
        builder.define(TRACKED_RANK, NpcRank.NONE.ordinal());
        builder.define(TRACKED_ARMOR_STYLE_OVERRIDE, -1);
        builder.define(TRACKED_LEVEL, 1);
        builder.define(TRACKED_EXPERIENCE, 0);
        builder.define(TRACKED_MORALE, 50.0F);
        builder.define(TRACKED_CASTLE_NAME, "-");
        builder.define(TRACKED_ORDER_TYPE, NpcOrderType.IDLE.ordinal());
        builder.define(TRACKED_COMBAT_STANCE, NpcCombatStance.NEUTRAL.ordinal());
        builder.define(TRACKED_HUNGER, 20);
        builder.define(TRACKED_RANGED_ATTACK_TICKS, 0);
        builder.define(TRACKED_RANGED_VISUAL_STATE, NpcRangedVisualState.IDLE.ordinal());
        builder.define(TRACKED_FORMATION, NpcFormation.FREE.ordinal());
        builder.define(TRACKED_SHIELD_MODE, NpcShieldMode.AUTO.ordinal());
        builder.define(TRACKED_BODYGUARD_DUTY, false);
        builder.define(TRACKED_QUARTERMASTER_FIELD_COUNT, 0);
        builder.define(TRACKED_QUARTERMASTER_COMPOSTER, false);
        builder.define(TRACKED_QUARTERMASTER_COMPOSTING, false);
        builder.define(TRACKED_QUARTERMASTER_PLANT_ITEM, 0);
        builder.define(TRACKED_MACHINE_HELD_VISUAL, ItemStack.EMPTY);
        builder.define(TRACKED_MOUNTED_SPEAR_BRACED, false);
    }

    /**
     * The switch gives each role its starter weapon, and a recruit gets a wooden sword or axe with
     * even odds. Equipment and registry are then flagged so maintenance and the registry pick up
     * the new main hand.
     */
    public void equipRecruitStarterWeapon() {
        ItemStack weapon = switch (this.getNpcRole()) {
            case SWORDSMAN, KNIGHT, CANNONEER, SCOUT -> new ItemStack(Items.WOODEN_SWORD);
            case AXEMAN, ENGINEER -> new ItemStack(Items.WOODEN_AXE);
            case QUARTERMASTER -> new ItemStack(Items.WOODEN_HOE);
            case ARCHER, MOUNTED_ARCHER -> new ItemStack(Items.BOW);
            case CROSSBOWMAN -> new ItemStack(Items.CROSSBOW);
            case RECRUIT -> this.getRandom().nextBoolean() ? new ItemStack(Items.WOODEN_SWORD) : new ItemStack(Items.WOODEN_AXE);
            case SPEARMAN, MOUNTED_KNIGHT -> new ItemStack(ModItems.WOOD_WAR_SPEAR);
        };
        if (!weapon.isEmpty()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        }
        this.onEquipmentInventoryChanged();
        this.maintenanceState.equipmentDirty = true;
        this.maintenanceState.registryDirty = true;
    }

    /**
     * Any ranged weapon gets a fresh single arrow, so vanilla code that asks for ammunition is
     * served without taking anything from storage.
     */
    public ItemStack getProjectile(ItemStack weaponStack) {
        if (weaponStack != null && NpcWeaponProfileResolver.resolve(weaponStack).isRanged()) {
            return new ItemStack(Items.ARROW);
        }
        return super.getProjectile(weaponStack);
    }

    /**
     * Quartermasters get 64 wheat seeds in storage, plus one seed in slot 9 as the planting
     * selection if that slot is empty.
     */
    public void giveRecruitStarterSupplies() {
        if (this.getNpcRole() == NpcRole.QUARTERMASTER) {
            this.insertIntoPersonalStorage(new ItemStack(Items.WHEAT_SEEDS, 64));
            if (this.personalInventory.getItem(9).isEmpty()) {
                this.personalInventory.setItem(9, new ItemStack(Items.WHEAT_SEEDS));
                // The direct setItem is followed by setChanged so onPersonalInventoryChanged
                // refreshes the tracked plant item for clients.
                this.personalInventory.setChanged();
            }
        }
    }

    /**
     * The base maximum health is rolled as 20 plus 0 to 10, so a roll of 7 gives 27. Level
     * modifiers are then reapplied and health is filled to the new maximum.
     */
    public void rollRecruitMaxHealth() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }

        double rolled = 20.0D + this.getRandom().nextInt(11);
        maxHealth.setBaseValue(rolled);
        this.applyLevelProgressionModifiers();
        this.setHealth(this.getMaxHealth());
        this.maintenanceState.registryDirty = true;
    }

    /**
     * Base attribute values before level, morale, hunger, shield, leadership and weapon-class
     * modifiers are layered on.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.ATTACK_SPEED, 4.0D);
    }

    /**
     * Server-side per-tick driver. Subsystems run in a fixed order, and later steps read state
     * that earlier steps updated in the same tick.
     */
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            return;
        }
        // A dead soldier, or one at zero health, gets only organization cleanup, which guards
        // itself so it runs once.
        if (!this.isAlive() || this.getHealth() <= 0.0F) {
            this.cleanupOrganizationAfterRemoval();
            return;
        }
        // While travelling between castles the transfer controller owns the whole tick, and no AI,
        // hunger or supply step runs.
        if (this.castleTransferData.getState() == CastleTransferState.TRAVELLING
                && this.level() instanceof ServerLevel transferWorld) {
            CastleTransferController.tick(transferWorld, this);
            return;
        }
        if (DragonKnightArmyService.waiting(this)) {
            return;
        }
        OrderArmorSetBonusService.tickServer(this);
        this.tickRangedCloseCombatWeaponState();
        // Morale is recomputed once every 200 ticks, at an offset that differs between soldiers.
        if (this.isStaggeredAiTick(200)) {
            this.updateMoraleState();
        }
        this.recoveryState.observe(this);
        this.recoveryState.cleanupPlacedBlocksIfFinished(this);
        this.navigationInteractionState.tick(this);
        this.combatTargetState.tickManualForget();
        // The commanded-target mark is dropped once that target is gone, dead or no longer the
        // current target, so a different target picked later is not treated as commanded.
        if (this.combatState.hasCommandedTarget()) {
            LivingEntity currentTarget = this.getTarget();
            if (currentTarget == null || !currentTarget.isAlive() || !this.combatState.isCommandedTarget(currentTarget.getUUID())) {
                this.combatState.clearCommandedTarget();
            }
        }
        this.combatState.tickCooldowns();
        this.tickPendingMeleeAttack();
        this.commandState.tick();
        // The transfer controller also runs for non-travelling states; if it has just started
        // travel, the rest of this tick is skipped.
        if (this.level() instanceof ServerLevel transferWorld) {
            CastleTransferController.tick(transferWorld, this);
            if (this.castleTransferData.getState() == CastleTransferState.TRAVELLING) {
                return;
            }
        }
        if (this.level() instanceof ServerLevel bodyguardWorld) {
            GeneralBodyguardService.tickGuard(bodyguardWorld, this);
        }
        this.formationState.tick();
        this.mountCommandState.tick();
        this.tickFormationPassageState();
        this.mountedController.tick(this);
        this.combatMovementState.tick();
        MedievalSoldierPatrolCombatPolicy.tick(this);
        this.combatController.tickServerAwareness(this);
        this.tickShieldBehaviour();
        // An open inventory screen with the lock on stops pathing and zeroes horizontal velocity
        // every tick, while keeping vertical velocity so gravity still applies.
        if (this.inventoryGuiViewers > 0 && this.inventoryGuiMovementLocked) {
            this.stopAdaptiveNavigation();
            this.setDeltaMovement(0.0D, this.getDeltaMovement().y, 0.0D);
        }

        // Hunger advances every tick and its tracked copy follows. The movement penalty and the
        // hunger warning are only refreshed when hungerData reports a change.
        this.hungerData.tick(this);
        this.entityData.set(TRACKED_HUNGER, this.hungerData.getFoodLevel());
        this.eatingController.tick(this);
        if (this.hungerData.consumeSpeedPenaltyChange()) {
            this.updateHungerMovementModifier();
        }
        if (this.hungerData.consumeWarningStateChange()) {
            this.warningController.onHungerStateChanged();
        }
        this.scoutController.tick(this);
        this.quartermasterFarmingController.tickPassive(this);
        this.autonomousSupplyPolicy.tick(this);
        // An explicit supply job takes precedence over returning from one. Hold-position
        // displacement runs only when neither is active, so supply movement is not pulled back to
        // the hold point.
        if (this.supplyState.request != NpcSupplyRequest.NONE) {
            this.tickExplicitSupplyJob();
        } else if (this.supplyState.isReturningToOrigin()) {
            this.tickSupplyReturnToOrigin();
        }
        if (this.supplyState.request == NpcSupplyRequest.NONE
                && !this.supplyState.isReturningToOrigin()) {
            this.tickHoldPositionDisplacement();
        }

        this.equipmentController.tickOpportunisticNearbyPickup(this);
        this.equipmentController.tickEventDrivenMaintenance(this);
        this.warningController.tickWeaponShortage(this);
        this.warningController.tickFoodShortage(this);
        // Every 200 ticks a transfer still pending in the command-group manager forces
        // reconciliation again, retrying membership changes that earlier passes left pending.
        if (!this.maintenanceState.organizationDirty
                && this.isStaggeredAiTick(200)
                && this.level() instanceof ServerLevel retryWorld
                && CommandGroupManager.get(retryWorld).hasPendingTransfer(this.getUUID())) {
            this.maintenanceState.organizationDirty = true;
        }
        // The flag is cleared before reconciling, and the registry is flagged afterwards, so the
        // registry update right below sees the reconciled membership in the same tick.
        if (this.maintenanceState.organizationDirty && this.level() instanceof ServerLevel serverWorld) {
            this.maintenanceState.organizationDirty = false;
            CommandGroupManager.get(serverWorld).reconcileMembership(this);
            this.validateCastleAssignment();
            this.maintenanceState.registryDirty = true;
        }
        if (this.maintenanceState.registryDirty && this.level() instanceof ServerLevel serverWorld) {
            this.maintenanceState.registryDirty = false;
            SoldierRegistryManager.get(serverWorld).update(this);
        }
        // Counts the ranged animation down: a value of 3 becomes 2, 1 and 0 over three ticks, and
        // the visual returns to IDLE on the tick it hits 0.
        if (!this.level().isClientSide && this.getRangedAttackTicks() > 0) {
            int nextRangedTicks = this.getRangedAttackTicks() - 1;
            this.entityData.set(TRACKED_RANGED_ATTACK_TICKS, nextRangedTicks);
            if (nextRangedTicks <= 0) {
                this.entityData.set(TRACKED_RANGED_VISUAL_STATE, NpcRangedVisualState.IDLE.ordinal());
            }
        }
        this.combatController.tickTargetLifecycle(this);
        this.npcDebug.tick();
    }

    /**
     * Spreads periodic work across soldiers with an offset from the UUID hash. With interval 200
     * and a hash of -7, floorMod gives 193, so the check passes at tick counts 7, 207, 407 and so
     * on. Intervals of 1 or less pass on every tick.
     */
    public boolean isStaggeredAiTick(int interval) {
        if (interval <= 1) {
            return true;
        }
        return Math.floorMod(this.tickCount + Math.floorMod(this.getUUID().hashCode(), interval), interval) == 0;
    }

    /**
     * Besides the equipment and warning hooks, a quartermaster on the server re-syncs the planting
     * item id from slot 9 so clients render the current selection.
     */
    void onPersonalInventoryChanged() {
        this.equipmentController.onPersonalInventoryChanged(this);
        this.warningController.onInventoryChanged();
        if (!this.level().isClientSide && this.getNpcRole() == NpcRole.QUARTERMASTER) {
            ItemStack selected = this.personalInventory.getItem(9);
            this.entityData.set(TRACKED_QUARTERMASTER_PLANT_ITEM, selected.isEmpty()
                    ? 0
                    : BuiltInRegistries.ITEM.getId(selected.getItem()));
        }
    }

    public void onEquipmentInventoryChanged() {
        this.warningController.onEquipmentChanged();
        this.maintenanceState.equipmentDirty = true;
        this.maintenanceState.registryDirty = true;
    }

    /**
     * Membership changes also flag the registry, so the tick both reconciles groups and
     * republishes this soldier.
     */
    public void markOrganizationDirty() {
        this.maintenanceState.organizationDirty = true;
        this.maintenanceState.registryDirty = true;
    }

    boolean hasUsableShield() {
        return this.combatController.hasUsableShield(this);
    }

    /**
     * Only shield use in the off hand counts; a shield used from the main hand does not.
     */
    boolean isUsingShield() {
        return this.isUsingItem()
                && this.getUsedItemHand() == InteractionHand.OFF_HAND
                && this.getUseItem().getItem() instanceof ShieldItem;
    }

    private void tickShieldBehaviour() {
        this.shieldControl.tickShieldBehaviour(this);
    }

    void updateShieldMovementModifier(boolean shieldActive) {
        this.shieldControl.updateShieldMovementModifier(this, shieldActive);
    }

    boolean shouldAutoRaiseShield(@Nullable LivingEntity target) {
        return this.shieldControl.shouldAutoRaiseShield(this, target);
    }

    /**
     * In RAISED mode blocking also needs an expired re-raise delay and block cooldown, a usable
     * shield and the shield actually in use. Any other case uses the vanilla check.
     */
    public boolean isBlocking() {
        if (this.getShieldMode() == NpcShieldMode.RAISED
                && this.combatState.shieldReRaiseTicks <= 0
                && this.combatState.shieldBlockCooldownTicks <= 0
                && this.hasUsableShield()
                && this.isUsingShield()) {
            return true;
        }
        return super.isBlocking();
    }


    public void assembleFormationAt(Vec3 target) {
        this.formationController.beginExplicitAssembly(this, target);
    }

    public void requestSupplyRun(List<BlockPos> chestPositions, NpcSupplyRequest request) {
        this.supplyController.requestSupplyRun(this, chestPositions, request);
    }

    /**
     * A null chest becomes an empty list, so the controller receives a request with no chests
     * instead of a null.
     */
    public void requestSupplyRun(BlockPos chestPos, NpcSupplyRequest request) {
        this.requestSupplyRun(chestPos == null ? List.of() : List.of(chestPos), request);
    }

    public void cancelTemporarySupplyForNewCommand() {
        this.supplyController.cancelTemporarySupplyForNewCommand(this);
    }

    /**
     * A run counts as active only when the request is a run type and a chest has been recorded for
     * it.
     */
    public boolean hasActiveSupplyRun() {
        return this.supplyState.request.isRun() && this.supplyState.hasChest();
    }


    MedievalSoldierAdaptiveNavigation adaptiveNavigation() {
        return this.adaptiveNavigation;
    }

    MedievalSoldierDebug npcDebug() {
        return this.npcDebug;
    }

    public void stopAdaptiveNavigation() {
        this.adaptiveNavigation.stop();
    }

    boolean hasSupplyMovementOverride() {
        return this.supplyState.request.isRun() || this.supplyState.isReturningToOrigin();
    }

    void openSupplyChestVisual() {
        this.supplyController.openSupplyChestVisual(this);
    }

    void closeSupplyChestVisual() {
        this.supplyController.closeSupplyChestVisual(this);
    }

    private void advanceSupplyChestOrFinish() {
        this.supplyController.advanceSupplyChestOrFinish(this);
    }

    void finishSupplyRun() {
        this.supplyController.finishSupplyRun(this);
    }

    void restoreOrderAfterSupply() {
        this.supplyController.restoreOrderAfterSupply(this);
    }

    private void tickSupplyReturnToOrigin() {
        this.supplyController.tickSupplyReturnToOrigin(this);
    }

    @Nullable
    Vec3 findSupplyInteractionPoint(BlockPos chest) {
        return this.supplyController.findSupplyInteractionPoint(this, chest);
    }

    void mountedResetForSupplyHandoff() {
        this.mountedController.resetForSupplyHandoff(this);
    }

    private boolean canPhysicallyInteractWithSupplyChest(BlockPos chest) {
        return this.supplyController.canPhysicallyInteractWithSupplyChest(this, chest);
    }

    private void tickExplicitSupplyJob() {
        this.supplyController.tickExplicitSupplyJob(this);
    }

    @Nullable
    private Container resolveSupplyInventory(ServerLevel world, BlockPos pos) {
        return this.supplyController.resolveSupplyInventory(this, world, pos);
    }

    private boolean takeFoodFromSupply(Container inventory) {
        return this.supplyController.takeFoodFromSupply(this, inventory);
    }

    int carriedFoodNutrition() {
        return this.supplyController.carriedFoodNutrition(this);
    }

    private boolean takeEquipmentFromSupply(Container inventory) {
        return this.supplyController.takeEquipmentFromSupply(this, inventory);
    }

    boolean sameWeaponFamily(ItemStack a, ItemStack b) {
        return this.equipmentController.sameWeaponFamily(this, a, b);
    }

    private int countStoredWeaponFamily(ItemStack reference) {
        return this.equipmentController.countStoredWeaponFamily(this, reference);
    }

    boolean ensureReplacementWeaponFromSupply(Container inventory) {
        return this.supplyController.ensureReplacementWeaponFromSupply(this, inventory);
    }

    boolean isProtectedReserveWeapon(ItemStack stack, int slot, int protectedFamilySlot, int protectedSidearmSlot) {
        return this.equipmentController.isProtectedReserveWeapon(
                this,
                stack,
                slot,
                protectedFamilySlot,
                protectedSidearmSlot
        );
    }

    boolean returnExcessEquipmentToSupply(Container inventory) {
        return this.supplyController.returnExcessEquipmentToSupply(this, inventory);
    }

    boolean insertIntoSupplyInventory(Container inventory, ItemStack stack) {
        return this.supplyController.insertIntoSupplyInventory(this, inventory, stack);
    }

    int findBestSupplyArmorSlot(Container inventory, EquipmentSlot equipSlot) {
        return this.supplyController.findBestSupplyArmorSlot(this, inventory, equipSlot);
    }

    boolean isBetterArmorPiece(ItemStack candidate, ItemStack current) {
        return this.equipmentController.isBetterArmorPiece(this, candidate, current);
    }

    boolean hasCarriedCloseCombatSidearm() {
        return this.equipmentController.hasCarriedCloseCombatSidearm(this);
    }

    int chooseReserveSidearmSlot(Container inventory) {
        return this.equipmentController.chooseReserveSidearmSlot(this, inventory);
    }

    public int getHungerLevel() {
        return this.entityData.get(TRACKED_HUNGER);
    }

    public float getHungerSaturation() {
        return this.hungerData.getSaturationLevel();
    }

    public NpcHungerState getHungerState() {
        return this.hungerData.getState();
    }

    private void updateHungerMovementModifier() {
        MedievalSoldierAttributeModifiers.updateHungerMovementModifier(
                this,
                this.hungerData,
                this.modifierState
        );
    }

    boolean beginEatingBestFood() {
        return this.supplyController.beginEatingBestFood(this);
    }

    void tickEatingUse() {
        this.eatingController.tickEatingUse(this);
    }

    void finishEating(boolean completed) {
        this.eatingController.finishEating(this, completed);
    }

    void syncTrackedHunger() {
        this.entityData.set(TRACKED_HUNGER, this.hungerData.getFoodLevel());
    }

    /**
     * Low-health recovery overrides combat. Otherwise any target counts as busy, as does a living
     * last attacker within 12 blocks (144 is 12 squared).
     */
    boolean isBusyWithCombatForEating() {
        if (this.lowHealthRecoveryActive) {
            return false;
        }
        if (this.getTarget() != null) {
            return true;
        }
        LivingEntity attacker = this.getLastHurtByMob();
        return attacker != null && attacker.isAlive() && this.distanceToSqr(attacker) < 144.0D;
    }

    void setLowHealthRecoveryActive(boolean active) {
        this.lowHealthRecoveryActive = active;
    }

    boolean isLowHealthRecoveryActive() {
        return this.lowHealthRecoveryActive;
    }

    /**
     * Both food checks refresh the inventory caches first when they are stale, then read the
     * cached answer.
     */
    boolean hasFoodInStorage() {
        this.equipmentController.refreshInventoryCachesIfNeeded(this);
        return this.maintenanceState.cachedHasFood;
    }

    public boolean hasFoodCached() {
        this.equipmentController.refreshInventoryCachesIfNeeded(this);
        return this.maintenanceState.cachedHasFood;
    }

    /**
     * Army soldiers accept no items, both here and in pickUpItem; other soldiers defer to the
     * equipment controller's pickup rules.
     */
    public boolean canHoldItem(ItemStack stack) {
        return !DragonKnightArmyService.isArmy(this)
                && this.equipmentController.canPickupItem(this, stack);
    }

    protected void pickUpItem(ItemEntity item) {
        if (DragonKnightArmyService.isArmy(this)) {
            return;
        }
        this.equipmentController.lootItem(this, item);
    }

    boolean isCriticallyWornArmor(ItemStack stack) {
        return this.equipmentController.isCriticallyWornArmor(this, stack);
    }

    long storedArmorScore(ItemStack stack) {
        return this.equipmentController.storedArmorScore(this, stack);
    }

    int findBestStoredArmorReplacementSlot(EquipmentSlot equipmentSlot) {
        return this.equipmentController.findBestStoredArmorReplacementSlot(this, equipmentSlot);
    }

    void equipBestWeaponFromInventory() {
        this.equipmentController.equipBestWeaponFromInventory(this);
    }

    boolean isPersonalStorageFull() {
        return this.equipmentController.isPersonalStorageFull(this);
    }

    int insertIntoPersonalStorageAndCount(ItemStack stack) {
        return this.equipmentController.insertIntoPersonalStorageAndCount(this, stack);
    }

    boolean insertIntoPersonalStorage(ItemStack stack) {
        return this.equipmentController.insertIntoPersonalStorage(this, stack);
    }

    int findWorstStoredWeaponSlot() {
        return this.equipmentController.findWorstStoredWeaponSlot(this);
    }

    /**
     * Applies the role and weapon multiplier as (multiplier - 1) with ADD_MULTIPLIED_TOTAL: 1.25
     * adds 0.25, so final damage is 1.25 times as high. A multiplier within 0.0001 of 1 leaves no
     * modifier, and an unchanged multiplier returns early.
     */
    void updateWeaponClassDamageModifier() {
        double multiplier = NpcEquipmentProfile.damageMultiplier(this.getNpcRole(), this.getMainHandItem());
        if (Double.compare(multiplier, this.modifierState.weaponClassMultiplier) == 0) {
            return;
        }
        this.modifierState.weaponClassMultiplier = multiplier;
        AttributeInstance attribute = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute == null) {
            return;
        }
        attribute.removeModifier(WEAPON_CLASS_DAMAGE_MODIFIER_ID);
        double amount = multiplier - 1.0D;
        if (Math.abs(amount) > 0.0001D) {
            attribute.addTransientModifier(new AttributeModifier(
                    WEAPON_CLASS_DAMAGE_MODIFIER_ID,
                    amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    private void validateCastleAssignment() {
        MedievalSoldierGarrisonMembershipPolicy.validateCastleAssignment(this);
    }


    /**
     * Accessors for goal classes. They return the live state objects and fields, so changes made
     * through them act on this soldier directly.
     */
    MedievalSoldierEatingState goalEatingState() {
        return this.eatingState;
    }

    Vec3 goalHoldPosition() {
        return this.holdPosition;
    }

    NpcHungerData goalHungerData() {
        return this.hungerData;
    }

    @Nullable
    Vec3 goalIdleWanderAnchor() {
        return this.idleWanderAnchor;
    }

    BlockPos goalCommandDestination() {
        return this.commandDestination;
    }

    MedievalSoldierMountedState mountedState() {
        return this.mountedRuntimeState;
    }

    Vec3 mountedHoldPosition() {
        return this.holdPosition;
    }

    boolean isActivelyMountedRole() {
        return this.mountedController.isActivelyMounted(this);
    }

    boolean isMountedCombatRouteProgressing(LivingEntity target) {
        return this.mountedController.isMakingCombatRouteProgress(this, target);
    }

    boolean mountedCanSee(LivingEntity target) {
        return target != null && this.getSensing().hasLineOfSight(target);
    }

    public void createRecruitMount() {
        this.mountedController.createRecruitMount(this);
    }

    NpcFormationState formationStateForController() {
        return this.formationState;
    }

    NpcIdentity identityForController() {
        return this.identity;
    }

    NpcCombatTargetState combatTargetStateForController() {
        return this.combatTargetState;
    }

    MedievalSoldierCombatState combatStateForController() {
        return this.combatState;
    }

    /**
     * Null targets are ignored. A new hold point resets the displacement counter so the soldier is
     * not treated as already pushed away.
     */
    void formationSetHoldTarget(Vec3 target) {
        if (target == null) {
            return;
        }

        this.holdPosition = target;
        this.holdDisplacedTicks = 0;
    }

    /**
     * A standing move order becomes a hold at the formation target and its destination is cleared;
     * other orders keep their type but take the new hold point.
     */
    void formationTakeOverMove(Vec3 target) {
        if (target == null) {
            return;
        }

        if (this.getOrderType() == NpcOrderType.MOVE_TO_POSITION) {
            this.commandDestination = null;
            this.setOrderType(NpcOrderType.HOLD_POSITION);
        }
        this.holdPosition = target;
        this.holdDisplacedTicks = 0;
    }

    void formationFinishAssembly(Vec3 target) {
        this.formationController.finishExplicitAssembly(this, target);
    }

    void formationCombatFinished() {
        this.formationController.onCombatFinished(this);
    }

    com.brirerio.mod.npc.core.NpcFormationState goalFormationState() {
        return this.formationState;
    }

    int goalHoldDisplacedTicks() {
        return this.holdDisplacedTicks;
    }

    BlockPos goalHomePosition() {
        return this.homePosition;
    }

    PatrolState goalPatrolState() {
        return this.patrolState;
    }

    MedievalSoldierSupplyState goalSupplyState() {
        return this.supplyState;
    }

    com.brirerio.mod.npc.core.NpcCombatMovementState goalCombatMovementState() {
        return this.combatMovementState;
    }

    MedievalSoldierCombatState goalCombatState() {
        return this.combatState;
    }

    MedievalSoldierCommandState goalCommandState() {
        return this.commandState;
    }

    void goalSetHoldDisplacedTicks(int value) {
        this.holdDisplacedTicks = value;
    }

    /**
     * Lets goals clear or replace the move destination without going through the order controller.
     */
    void goalSetCommandDestination(@Nullable BlockPos value) {
        this.commandDestination = value;
    }

    void goalCompleteMoveAt(BlockPos feet) {
        this.orderController.completeMoveAt(this, feet);
    }

    void goalCompleteMoveAtCurrentPosition() {
        this.orderController.completeMoveAtCurrentPosition(this);
    }

    /**
     * Goals set free-wander anchors only, so the rally flag is always cleared here.
     */
    void goalSetIdleWanderAnchor(@Nullable Vec3 value) {
        this.idleWanderAnchor = value;
        this.idleRallyAnchorActive = false;
    }

    /**
     * A non-null value becomes a rally anchor. In IDLE the current path is stopped so movement
     * toward the old anchor ends.
     */
    public void setIdleRallyAnchor(@Nullable Vec3 value) {
        this.idleWanderAnchor = value;
        this.idleRallyAnchorActive = value != null;
        if (this.getOrderType() == NpcOrderType.IDLE) {
            this.stopAdaptiveNavigation();
        }
    }

    /**
     * Same as the rally setter but always in free mode; in IDLE the current path is also stopped.
     */
    public void setIdleFreeAnchor(@Nullable Vec3 value) {
        this.idleWanderAnchor = value;
        this.idleRallyAnchorActive = false;
        if (this.getOrderType() == NpcOrderType.IDLE) {
            this.stopAdaptiveNavigation();
        }
    }

    @Nullable
    public Vec3 getIdleRallyAnchor() {
        return this.idleWanderAnchor;
    }

    boolean goalUsesIdleRallyAnchor() {
        return this.idleRallyAnchorActive;
    }

    void goalMarkRegistryDirty() {
        this.maintenanceState.registryDirty = true;
    }

    public void markGroupMembershipChanged() {
        this.goalMarkRegistryDirty();
    }

    /**
     * Uses the mob's own random source, so goal randomness shares the entity's sequence.
     */
    int goalNextRandomInt(int bound) {
        return this.random.nextInt(bound);
    }


    /**
     * Equipment accessors used by the equipment controller. The evaluation flag tells it whether
     * an evaluation is already being applied.
     */
    public ItemStack equipmentStack(EquipmentSlot slot) {
        return this.getItemBySlot(slot);
    }

    public void setEquipmentStack(EquipmentSlot slot, ItemStack stack) {
        this.setItemSlot(slot, stack);
    }

    public boolean equipmentEvaluationInProgress() {
        return this.maintenanceState.applyingEquipmentEvaluation;
    }

    public void setEquipmentEvaluationInProgress(boolean value) {
        this.maintenanceState.applyingEquipmentEvaluation = value;
    }

    SimpleContainer equipmentPersonalInventory() {
        return this.personalInventory;
    }

    MedievalSoldierMaintenanceState equipmentMaintenanceState() {
        return this.maintenanceState;
    }

    /**
     * Static bridge exposing the retreat leash constant to the fire control.
     */
    static final double fireControlRANGED_RETREAT_LEASH() {
        return RANGED_RETREAT_LEASH;
    }

    com.brirerio.mod.npc.core.NpcCombatMovementState fireControlCombatMovementState() {
        return this.combatMovementState;
    }

    boolean combatRetreatWithinLeash(Vec3 candidate) {
        return this.fireControl.withinRangedRetreatLeash(this, candidate);
    }

    BlockPos fireControlCommandDestination() {
        return this.commandDestination;
    }

    MedievalSoldierCombatState fireControlCombatState() {
        return this.combatState;
    }

    boolean fireControlRestoreRangedWeaponAfterCloseCombat() {
        return this.restoreRangedWeaponAfterCloseCombat();
    }

    MedievalSoldierMaintenanceState fireControlMaintenanceState() {
        return this.maintenanceState;
    }

    SimpleContainer fireControlPersonalInventory() {
        return this.personalInventory;
    }

    void fireControlUpdateWeaponClassDamageModifier() {
        this.updateWeaponClassDamageModifier();
    }

    /**
     * Shield control accessors. Several of them pass the current target or shield-use state into
     * the methods they wrap.
     */
    MedievalSoldierCombatState shieldCombatState() {
        return this.combatState;
    }

    MedievalSoldierEatingState shieldEatingState() {
        return this.eatingState;
    }

    int shieldGetMeleeAttackCooldown() {
        return this.getMeleeAttackCooldown();
    }

    boolean shieldHasUsableShield() {
        return this.hasUsableShield();
    }

    boolean shieldShouldAutoRaiseShield() {
        return this.shouldAutoRaiseShield(this.getTarget());
    }

    void shieldUpdateShieldMovementModifier() {
        this.updateShieldMovementModifier(this.isUsingShield());
    }

    static final ResourceLocation shieldSHIELD_SPEED_MODIFIER_ID() {
        return SHIELD_SPEED_MODIFIER_ID;
    }

    MedievalSoldierModifierState shieldModifierState() {
        return this.modifierState;
    }

    /**
     * Order controller accessors. The raw setters below change fields only and leave tracked data
     * and side effects to the controller.
     */
    MedievalSoldierShieldControl orderShieldControl() {
        return this.shieldControl;
    }

    MedievalSoldierCommandState orderCommandState() {
        return this.commandState;
    }

    NpcOrderType orderOrderType() {
        return this.orderType;
    }

    BlockPos orderCommandDestination() {
        return this.commandDestination;
    }

    Vec3 orderHoldPosition() {
        return this.holdPosition;
    }

    PatrolState orderPatrolState() {
        return this.patrolState;
    }

    NpcFormationState orderFormationState() {
        return this.formationState;
    }

    com.brirerio.mod.npc.core.NpcCombatMovementState orderCombatMovementState() {
        return this.combatMovementState;
    }

    com.brirerio.mod.npc.core.NpcCombatTargetState orderCombatTargetState() {
        return this.combatTargetState;
    }

    MedievalSoldierSupplyState orderSupplyState() {
        return this.supplyState;
    }

    /**
     * Changes only the field. getOrderType reads the tracked value, so callers must also call
     * orderTrackType for the new order to be visible.
     */
    void orderSetTypeRaw(NpcOrderType value) {
        this.orderType = value;
    }

    void orderSetCommandDestination(@Nullable BlockPos value) {
        this.commandDestination = value;
    }

    void orderSetHoldPosition(@Nullable Vec3 value) {
        this.holdPosition = value;
    }

    void orderSetHoldDisplacedTicks(int value) {
        this.holdDisplacedTicks = value;
    }

    /**
     * The rally flag is set only when a non-null anchor is given as rally-bound; a null anchor
     * always clears it.
     */
    void orderSetIdleAnchor(@Nullable Vec3 value, boolean rallyBound) {
        this.idleWanderAnchor = value;
        this.idleRallyAnchorActive = rallyBound && value != null;
    }

    void orderTrackType(NpcOrderType value) {
        this.entityData.set(TRACKED_ORDER_TYPE, value.ordinal());
    }

    /**
     * Supply controller accessors, returning the live controllers and containers used during
     * supply jobs.
     */
    MedievalSoldierEquipmentController supplyEquipmentController() {
        return this.equipmentController;
    }

    SimpleContainer supplyPersonalInventory() {
        return this.personalInventory;
    }

    MedievalSoldierSupplyState supplySupplyState() {
        return this.supplyState;
    }

    MedievalSoldierOrderController supplyOrderController() {
        return this.orderController;
    }

    QuartermasterFarmState quartermasterFarmState() {
        return this.quartermasterFarmState;
    }

    QuartermasterFarmingController quartermasterFarmingController() {
        return this.quartermasterFarmingController;
    }

    public int getQuartermasterFieldCount() {
        return this.entityData.get(TRACKED_QUARTERMASTER_FIELD_COUNT);
    }

    public boolean hasQuartermasterComposter() {
        return this.entityData.get(TRACKED_QUARTERMASTER_COMPOSTER);
    }

    public boolean isQuartermasterCompostingVisual() {
        return this.entityData.get(TRACKED_QUARTERMASTER_COMPOSTING);
    }

    void setQuartermasterCompostingVisual(boolean composting) {
        this.entityData.set(TRACKED_QUARTERMASTER_COMPOSTING, composting);
    }

    /**
     * Non-quartermasters get an empty stack even if slot 9 holds something.
     */
    public ItemStack getQuartermasterPlantingSelection() {
        return this.getNpcRole() == NpcRole.QUARTERMASTER
                ? this.personalInventory.getItem(9)
                : ItemStack.EMPTY;
    }

    /**
     * Built from the tracked item id, so it also works on clients that never see the personal
     * inventory.
     */
    public ItemStack getQuartermasterPlantingVisualStack() {
        return QuartermasterWorkVisualState.plantingStack(this.entityData.get(TRACKED_QUARTERMASTER_PLANT_ITEM));
    }

    public ItemStack getQuartermasterWorkVisualStack() {
        return this.quartermasterWorkVisualState.workStack(this.getQuartermasterPlantingVisualStack());
    }

    /**
     * Only quartermasters with a non-null position are accepted. When the composter moves, the old
     * spot's POI is restored; the new position is stored immutable and its POI suppressed. Work in
     * progress is dropped.
     */
    public boolean setQuartermasterComposter(BlockPos pos) {
        if (this.getNpcRole() != NpcRole.QUARTERMASTER || pos == null) {
            return false;
        }
        BlockPos previous = this.quartermasterFarmState.composter;
        if (previous != null
                && !previous.equals(pos)
                && this.level() instanceof ServerLevel serverWorld) {
            QuartermasterComposterPoiService.restore(serverWorld, previous);
        }
        this.quartermasterFarmState.composter = pos.immutable();
        this.entityData.set(TRACKED_QUARTERMASTER_COMPOSTER, true);
        if (this.level() instanceof ServerLevel serverWorld) {
            QuartermasterComposterPoiService.suppress(serverWorld, pos);
        }
        this.quartermasterFarmingController.clearWork();
        this.maintenanceState.registryDirty = true;
        return true;
    }

    /**
     * The tracked count and the work reset only follow a field the farm state actually added; a
     * rejected add leaves them untouched.
     */
    public boolean addQuartermasterField(BlockPos pos) {
        if (this.getNpcRole() != NpcRole.QUARTERMASTER || pos == null) {
            return false;
        }
        boolean added = this.quartermasterFarmState.addField(pos);
        if (added) {
            this.entityData.set(TRACKED_QUARTERMASTER_FIELD_COUNT, this.quartermasterFarmState.fieldCenters.size());
            this.quartermasterFarmingController.clearWork();
            this.maintenanceState.registryDirty = true;
        }
        return added;
    }

    public void clearQuartermasterFields() {
        this.quartermasterFarmState.clearFields();
        this.entityData.set(TRACKED_QUARTERMASTER_FIELD_COUNT, 0);
        this.quartermasterFarmingController.clearWork();
        this.maintenanceState.registryDirty = true;
    }

    /**
     * The farm state decides whether the index is valid. Only a real removal updates the tracked
     * count and clears work.
     */
    public boolean removeQuartermasterField(int index) {
        boolean removed = this.quartermasterFarmState.removeField(index);
        if (removed) {
            this.entityData.set(TRACKED_QUARTERMASTER_FIELD_COUNT, this.quartermasterFarmState.fieldCenters.size());
            this.quartermasterFarmingController.clearWork();
            this.maintenanceState.registryDirty = true;
        }
        return removed;
    }

    /**
     * The POI at the old composter is restored only on the server and only if a composter was set;
     * work is cleared in every case.
     */
    public void clearQuartermasterComposter() {
        BlockPos oldComposter = this.quartermasterFarmState.composter;
        this.quartermasterFarmState.composter = null;
        this.entityData.set(TRACKED_QUARTERMASTER_COMPOSTER, false);
        if (oldComposter != null && this.level() instanceof ServerLevel serverWorld) {
            QuartermasterComposterPoiService.restore(serverWorld, oldComposter);
        }
        this.quartermasterFarmingController.clearWork();
        this.maintenanceState.registryDirty = true;
    }

    /**
     * Fixed nutrition target that the supply controller reads for ration runs.
     */
    static final int supplySUPPLY_RATION_NUTRITION_TARGET() {
        return 64;
    }

    SimpleContainer formationPersonalInventory() {
        return this.personalInventory;
    }

    MedievalSoldierEatingState supplyEatingState() {
        return this.eatingState;
    }

    void supplyCloseSupplyChestVisual() {
        this.closeSupplyChestVisual();
    }

    void openWorkChestVisual(BlockPos pos) {
        this.supplyController.openWorkChestVisual(this, pos);
    }

    void closeWorkChestVisual(BlockPos pos) {
        this.supplyController.closeWorkChestVisual(this, pos);
    }

    void supplyRestoreOrderAfterSupply() {
        this.restoreOrderAfterSupply();
    }

    void supplyResumeSuspendedOrderIfPossible() {
        this.resumeSuspendedOrderIfPossible();
    }

    void supplyFinishSupplyRun() {
        this.finishSupplyRun();
    }

    /**
     * Registers goals in four groups. In the vanilla goal selector lower numbers take precedence,
     * and a goal can only displace a running goal with conflicting flags when its number is
     * strictly lower.
     */
    @Override
    protected void registerGoals() {
        this.registerSafetyAndCombatGoals();
        this.registerCommandAndUtilityGoals();
        this.registerIdleGoals();
        this.registerTargetGoals();
    }

    /**
     * Floating comes first and hazard avoidance second. Recovery, morale fallback and every combat
     * goal share priority 2, so none of them preempts another.
     */
    private void registerSafetyAndCombatGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new HazardAvoidanceGoal(this));
        this.goalSelector.addGoal(2, new LowHealthRecoveryGoal(this));
        this.goalSelector.addGoal(2, new MoraleFallbackGoal(this));
        this.goalSelector.addGoal(2, new UnarmedRangedFallbackGoal(this, 1.2D));
        this.goalSelector.addGoal(2, new StrategicAreaFireGoal(this));
        this.goalSelector.addGoal(2, new RoleAwareRangedGoal(this, 1.15D, RANGED_ATTACK_RANGE));
        this.goalSelector.addGoal(2, new RoleAwareMeleeGoal(this, 1.05D));
    }

    /**
     * Machine crew, mount, move, formation and bodyguard goals share priority 3 and outrank
     * garrison return at 4, then following, item pickup, farming, holding and patrol at 5 to 7.
     */
    private void registerCommandAndUtilityGoals() {
        this.goalSelector.addGoal(3, new MachineCrewAssignmentGoal(this, 1.05D));
        this.goalSelector.addGoal(3, new MountCommandGoal(this, 1.10D));
        this.goalSelector.addGoal(3, new MoveToCommandGoal(this, 1.10D));
        this.goalSelector.addGoal(3, new FormationAssemblyGoal(this, 1.05D));
        this.goalSelector.addGoal(4, new ReturnToGarrisonGoal(this, 1.05D));
        this.goalSelector.addGoal(3, new BodyguardEscortGoal(this));
        this.goalSelector.addGoal(5, new FollowOwnerGoal(this, 1.05D));
        this.goalSelector.addGoal(5, new WantedItemPickupGoal(this, 0.95D));
        this.goalSelector.addGoal(6, new QuartermasterFarmingGoal(this));
        this.goalSelector.addGoal(7, new HoldPositionGoal(this, 1.0D));
        this.goalSelector.addGoal(7, new PatrolHomeGoal(this));
    }

    /**
     * Idle behaviour sits at the lowest priorities, so any command or combat goal overrides it.
     */
    private void registerIdleGoals() {
        this.goalSelector.addGoal(8, new IdleRestGoal(this));
        this.goalSelector.addGoal(9, new IdleReturnGoal(this, 0.75D));
        this.goalSelector.addGoal(10, new OrderAwareWanderGoal(this, 0.8D));
        this.goalSelector.addGoal(10, new CastleGuardFacingGoal(this));
        this.goalSelector.addGoal(11, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(12, new RandomLookAroundGoal(this));
    }

    /**
     * Target selection order: revenge first, then the owner's attackers and targets, castle raid
     * and diplomatic hostility, aggressive hostility, and raid targets last.
     */
    private void registerTargetGoals() {
        this.targetSelector.addGoal(1, new StanceAwareRevengeGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(3, new OwnerHurtTargetGoal(this));
        this.targetSelector.addGoal(4, new CastleRaidDefenseTargetGoal(this));
        this.targetSelector.addGoal(4, new DiplomaticHostileTargetGoal(this));
        this.targetSelector.addGoal(5, new AggressiveHostileTargetGoal(this));
        this.targetSelector.addGoal(6, new RaidLivingTargetGoal(this));
    }

    public NpcIdentity getNpcIdentity() {
        return this.identity;
    }

    public Container getPersonalInventory() {
        return this.personalInventory;
    }

    /**
     * Each open adds one viewer and each close removes one, never going below zero. Opening
     * re-locks movement and stops pathing; the last close re-locks for the next viewer.
     */
    public void setInventoryGuiOpen(boolean open) {
        this.inventoryGuiViewers = Math.max(0, this.inventoryGuiViewers + (open ? 1 : -1));
        if (open) {
            this.inventoryGuiMovementLocked = true;
            this.stopAdaptiveNavigation();
        } else if (this.inventoryGuiViewers == 0) {
            this.inventoryGuiMovementLocked = true;
        }
    }

    /**
     * Only takes effect while a screen is open; the next open or the last close locks movement
     * again.
     */
    public void releaseInventoryGuiMovementLock() {
        if (this.inventoryGuiViewers > 0) {
            this.inventoryGuiMovementLocked = false;
        }
    }

    public boolean isInventoryGuiOpen() {
        return this.inventoryGuiViewers > 0;
    }

    public PatrolState getPatrolState() {
        return this.patrolState;
    }

    public PatrolRoute getPatrolRoute() {
        return this.patrolState.route();
    }

    public int getPatrolWaypointCount() {
        return this.patrolState.route().size();
    }

    public boolean hasPatrolRoute() {
        return !this.patrolState.route().isEmpty();
    }

    public boolean addPatrolWaypoint(BlockPos point) {
        return this.orderController.addPatrolWaypoint(this, point);
    }

    public boolean removeLastPatrolWaypoint() {
        return this.orderController.removeLastPatrolWaypoint(this);
    }

    public void clearPatrolRoute() {
        this.orderController.clearPatrolRoute(this);
    }

    /**
     * Stored as an immutable copy, so a mutable position passed in cannot change the home later.
     */
    public void setHomePosition(BlockPos position) {
        this.homePosition = position == null ? null : position.immutable();
    }

    public BlockPos getHomePosition() {
        return this.homePosition;
    }

    public void setCommandDestination(BlockPos position) {
        this.orderController.setCommandDestination(this, position);
    }

    public BlockPos getCommandDestination() {
        return this.commandDestination;
    }

    public void clearCommandDestination() {
        this.commandDestination = null;
    }

    public ItemStack getSelectedCannonball() {
        return this.machineResourceController.selectedAmmunition(this);
    }

    public boolean hasSelectedCannonball() {
        return !this.getSelectedCannonball().isEmpty();
    }

    @Override
    public ItemStack brireRio$getPreferredMachineAmmunition() {
        return this.machineResourceController.preferredAmmunition(this);
    }

    @Override
    public int brireRio$countMachineResource(Item item) {
        return this.machineResourceController.count(this, item);
    }

    @Override
    public int brireRio$storeMachineResource(Item item, int count) {
        return this.machineResourceController.store(this, item, count);
    }

    @Override
    public boolean brireRio$consumeMachineResource(Item item, int count) {
        return this.machineResourceController.consume(this, item, count);
    }

    public boolean matchesSelectedCannonball(ItemStack ammunition) {
        return this.machineResourceController.matchesSelected(this, ammunition);
    }

    /**
     * Server-only. A one-item copy is stored, so the synced visual is independent of the caller's
     * stack and null clears it.
     */
    void setMachineHeldVisual(ItemStack stack) {
        if (!this.level().isClientSide) {
            this.entityData.set(TRACKED_MACHINE_HELD_VISUAL, stack == null ? ItemStack.EMPTY : stack.copyWithCount(1));
        }
    }

    /**
     * Returns a copy so callers cannot modify the stack held in tracked data.
     */
    public ItemStack getMachineHeldVisual() {
        return this.entityData.get(TRACKED_MACHINE_HELD_VISUAL).copy();
    }

    public boolean isRoleEquipmentReady() {
        return NpcEquipmentProfile.isCombatReady(this.getNpcRole(), this.getMainHandItem());
    }

    /**
     * startOpen is called on the container before the menu opens. The title combines the screen
     * key with the translated role name.
     */
    public void openPersonalInventory(ServerPlayer player) {
        this.personalInventory.startOpen(player);
        player.openMenu(new MenuProvider() {
            public Component getDisplayName() {
                return Component.translatable(
                        "screen.medieval-machinery.soldier_inventory",
                        Component.translatable("npc.medieval-machinery.role." + MedievalSoldierEntity.this.getNpcRole().serializedName())
                );
            }

            public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player playerEntity) {
                return new SoldierInventoryScreenHandler(syncId, playerInventory, MedievalSoldierEntity.this);
            }
        });
    }

    public int getNpcLevel() {
        return Math.max(1, this.entityData.get(TRACKED_LEVEL));
    }

    public int getNpcExperience() {
        return Math.max(0, this.entityData.get(TRACKED_EXPERIENCE));
    }

    /**
     * A flat 100 experience per level, whatever the current level.
     */
    public int getExperienceForNextLevel() {
        return 100;
    }

    /**
     * Experience is first offered to mending of equipped items, and only the returned remainder
     * counts. From 80 at level 2, a remainder of 150 gives 230, which loops twice to level 4 with
     * 30 left over. That grants 10 morale and heals min(10, 4) = 4.
     */
    public void addNpcExperience(int amount) {
        if (amount <= 0 || this.level().isClientSide) {
            return;
        }

        int progressionXp = NpcMendingService.repairEquippedItems(this, amount);
        if (progressionXp <= 0) {
            return;
        }

        int experience = this.getNpcExperience() + progressionXp;
        int level = this.getNpcLevel();
        int oldLevel = level;
        int needed = this.getExperienceForNextLevel();
        while (experience >= needed) {
            experience -= needed;
            level++;
        }

        this.entityData.set(TRACKED_LEVEL, level);
        this.entityData.set(TRACKED_EXPERIENCE, experience);
        if (level != oldLevel) {
            this.applyLevelProgressionModifiers();
            this.addMorale(5.0F * (level - oldLevel));
            this.heal(Math.min(10.0F, 2.0F * (level - oldLevel)));
            this.maintenanceState.registryDirty = true;
        }
    }

    public void awardCombatExperience(LivingEntity victim, boolean killed) {
        this.combatController.awardCombatExperience(this, victim, killed);
    }

    private void applyLevelProgressionModifiers() {
        MedievalSoldierAttributeModifiers.applyLevelProgressionModifiers(this);
    }


    /**
     * Level inaccuracy is scaled by the leadership multiplier and never goes below 1.0.
     */
    float getLevelRangedInaccuracy() {
        float levelInaccuracy = this.combatController.getLevelRangedInaccuracy(this);
        return Math.max(1.0F, levelInaccuracy * NpcLeadershipPolicy.rangedInaccuracyMultiplier(this.getNearbyLeadershipStrength()));
    }

    /**
     * Each level above 1 cuts 2 percent, and levels are capped at 10. Level 5 gives 0.08, so a
     * base of 30 becomes round(27.6) = 28 before leadership; the result never drops below 6 ticks.
     */
    int applyLevelRangedCooldown(int baseCooldown) {
        double reduction = Math.min(0.20D, Math.max(0, Math.min(10, this.getNpcLevel()) - 1) * 0.02D);
        int levelAdjusted = Math.max(6, (int) Math.round(baseCooldown * (1.0D - reduction)));
        return this.applyLeadershipRangedCooldown(levelAdjusted);
    }

    /**
     * The leadership multiplier is applied with rounding and the same 6-tick floor.
     */
    int applyLeadershipRangedCooldown(int baseCooldown) {
        double multiplier = NpcLeadershipPolicy.rangedCooldownMultiplier(this.getNearbyLeadershipStrength());
        return Math.max(6, (int) Math.round(baseCooldown * multiplier));
    }

    public float getMorale() {
        return this.entityData.get(TRACKED_MORALE);
    }

    /**
     * The value passes through moraleData first, so the tracked copy and the modifiers use
     * whatever moraleData stores.
     */
    public void setMorale(float value) {
        this.moraleData.set(value);
        this.entityData.set(TRACKED_MORALE, this.moraleData.get());
        this.applyMoraleModifiers();
    }

    public void addMorale(float amount) {
        this.setMorale(this.getMorale() + amount);
    }

    /**
     * Passive morale drift is worked out from hunger and health fraction, but a rise is undone
     * while fighting a living target. Leadership recovery then lifts morale only up to 80: at 75
     * with a recovery of 10, 5 is added. Morale and leadership modifiers are refreshed last.
     */
    private void updateMoraleState() {
        this.moraleData.set(this.getMorale());
        float healthFraction = this.getMaxHealth() <= 0.0F ? 1.0F : this.getHealth() / this.getMaxHealth();
        float beforePassiveUpdate = this.moraleData.get();
        this.moraleData.update(this.hungerData.getState(), healthFraction);
        if (this.getTarget() != null && this.getTarget().isAlive() && this.moraleData.get() > beforePassiveUpdate) {
            this.moraleData.set(beforePassiveUpdate);
        }
        NpcLeadershipPolicy.Strength leadership = this.getNearbyLeadershipStrength();
        float leadershipRecovery = NpcLeadershipPolicy.moraleRecovery(leadership);
        if (leadershipRecovery > 0.0F && this.moraleData.get() < 80.0F) {
            this.moraleData.add(Math.min(leadershipRecovery, 80.0F - this.moraleData.get()));
        }
        this.entityData.set(TRACKED_MORALE, this.moraleData.get());
        this.applyMoraleModifiers();
        this.applyLeadershipCombatModifier(leadership);
    }

    void inspireNearbyAlliesAfterKill(LivingEntity victim) {
        NpcNearbyMoraleEffects.inspireAfterKill(this, victim, this::isFriendlySoldier);
    }

    private void shockNearbyAlliesOnDeath() {
        NpcNearbyMoraleEffects.shockAfterDeath(this, this::isFriendlySoldier);
    }

    boolean hasNearbyMoraleLeader() {
        return NpcLeadershipPolicy.steadiesShakenTroops(this.getNearbyLeadershipStrength());
    }

    /**
     * The nearby-leadership scan is cached for 20 ticks to avoid repeated searches from the many
     * callers in combat code.
     */
    NpcLeadershipPolicy.Strength getNearbyLeadershipStrength() {
        if (this.tickCount < this.leadershipCacheExpiresAt) {
            return this.cachedLeadershipStrength;
        }

        this.cachedLeadershipStrength = NpcNearbyLeadershipResolver.resolve(this);
        this.leadershipCacheExpiresAt = this.tickCount + 20;
        return this.cachedLeadershipStrength;
    }

    /**
     * After a fallback, leadership can lift morale only while it is below 30, and never above 30:
     * at 12 with a rally of 25, morale becomes 30.
     */
    void applyLeadershipRallyAfterFallback() {
        NpcLeadershipPolicy.Strength leadership = this.getNearbyLeadershipStrength();
        float amount = NpcLeadershipPolicy.rallyAmount(leadership);
        if (amount <= 0.0F || this.getMorale() >= 30.0F) {
            return;
        }
        this.setMorale(Math.min(30.0F, this.getMorale() + amount));
    }

    private void applyLeadershipCombatModifier(NpcLeadershipPolicy.Strength leadership) {
        MedievalSoldierAttributeModifiers.applyLeadershipCombatModifier(this, leadership);
    }

    private void applyMoraleModifiers() {
        MedievalSoldierAttributeModifiers.applyMoraleModifiers(this);
    }

    public boolean brireRio$hasMachineAssignment() {
        return this.machineAssignment.isAssigned();
    }

    public UUID brireRio$getAssignedMachineId() {
        return this.machineAssignment.getMachineId();
    }

    public MachineCrewRole brireRio$getAssignedMachineCrewRole() {
        return this.machineAssignment.getCrewRole();
    }

    public CastleTransferData brireRio$getCastleTransferData() {
        return this.castleTransferData;
    }

    public boolean brireRio$startCastleTransfer(UUID targetCastleId) {
        return this.level() instanceof ServerLevel serverWorld
                && CastleTransferController.request(serverWorld, this, targetCastleId);
    }

    public void brireRio$cancelCastleTransfer() {
        CastleTransferController.cancel(this);
    }

    /**
     * For an operator, assignment takes over personal combat: the target, the commanded mark and
     * sight memory are cleared and pathing stops.
     */
    public void brireRio$assignMachine(UUID machineId, MachineCrewRole crewRole) {
        this.machineAssignment.assign(machineId, crewRole);
        if (this.machineAssignmentOwnsPersonalCombat()) {
            this.setTarget(null);
            this.combatState.clearCommandedTarget();
            this.combatTargetState.resetSight();
            this.stopAdaptiveNavigation();
        }
    }

    /**
     * Personal combat is owned by the machine only for an assigned operator that is not currently
     * fighting back.
     */
    public boolean machineAssignmentOwnsPersonalCombat() {
        return this.machineAssignment.isAssigned()
                && this.machineAssignment.getCrewRole() == MachineCrewRole.OPERATOR
                && !this.brireRio$isTemporarilyDefendingFromMachine();
    }

    /**
     * An operator counts as defending only while its current target is also its last attacker,
     * alive, not removed and not friendly.
     */
    public boolean brireRio$isTemporarilyDefendingFromMachine() {
        if (!this.machineAssignment.isAssigned()
                || this.machineAssignment.getCrewRole() != MachineCrewRole.OPERATOR) {
            return false;
        }
        LivingEntity target = this.getTarget();
        LivingEntity attacker = this.getLastHurtByMob();
        return target != null
                && target.isAlive()
                && !target.isRemoved()
                && attacker == target
                && !this.isFriendlyCombatEntity(target);
    }

    /**
     * Clearing the assignment also empties the held machine visual.
     */
    public void brireRio$clearMachineAssignment() {
        this.machineAssignment.clear();
        this.setMachineHeldVisual(ItemStack.EMPTY);
    }

    public BlockPos brireRio$getPreferredMachineSupplyChest() {
        return this.machineAssignment.getPreferredSupplyChest();
    }

    public void brireRio$setPreferredMachineSupplyChest(BlockPos pos) {
        this.machineAssignment.setPreferredSupplyChest(pos);
    }

    /**
     * A null machine id never matches; both the machine id and the crew role must match the
     * current assignment.
     */
    public boolean brireRio$isAssignedTo(UUID machineId, MachineCrewRole crewRole) {
        return machineId != null
                && this.machineAssignment.isAssigned()
                && machineId.equals(this.machineAssignment.getMachineId())
                && crewRole == this.machineAssignment.getCrewRole();
    }

    public NpcRole getNpcRole() {
        return NpcRole.fromOrdinal(this.entityData.get(TRACKED_ROLE));
    }

    /**
     * A null role becomes SWORDSMAN. A mounted knight still on the SWORD preference is switched to
     * SPEAR. Follow range, warnings, equipment and registry are then refreshed for the new role.
     */
    public void setNpcRole(NpcRole role) {
        this.role = role == null ? NpcRole.SWORDSMAN : role;
        this.entityData.set(TRACKED_ROLE, this.role.ordinal());
        if (this.role == NpcRole.MOUNTED_KNIGHT && this.preferredMeleeWeapon == NpcPreferredMeleeWeapon.SWORD) {
            this.preferredMeleeWeapon = NpcPreferredMeleeWeapon.SPEAR;
            this.entityData.set(TRACKED_PREFERRED_MELEE_WEAPON, this.preferredMeleeWeapon.ordinal());
        }
        this.updateRoleFollowRange();
        this.warningController.onRoleChanged();
        this.maintenanceState.equipmentDirty = true;
        this.maintenanceState.registryDirty = true;
    }

    /**
     * Clients read the synced ordinal, with CLOSEST as the fallback; the server reads the field.
     */
    public NpcTargetPriority getTargetPriority() {
        if (this.level().isClientSide) {
            int ordinal = this.entityData.get(TRACKED_TARGET_PRIORITY);
            NpcTargetPriority[] values = NpcTargetPriority.values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcTargetPriority.CLOSEST;
        }
        return this.targetPriority == null ? NpcTargetPriority.CLOSEST : this.targetPriority;
    }

    public void setTargetPriority(NpcTargetPriority priority) {
        this.targetPriority = priority == null ? NpcTargetPriority.CLOSEST : priority;
        this.entityData.set(TRACKED_TARGET_PRIORITY, this.targetPriority.ordinal());
    }

    public boolean supportsPreferredMeleeWeaponSelection() {
        return this.getNpcRole() == NpcRole.KNIGHT || this.getNpcRole() == NpcRole.MOUNTED_KNIGHT;
    }

    public NpcPreferredMeleeWeapon getPreferredMeleeWeapon() {
        if (this.level().isClientSide) {
            int ordinal = this.entityData.get(TRACKED_PREFERRED_MELEE_WEAPON);
            NpcPreferredMeleeWeapon[] values = NpcPreferredMeleeWeapon.values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcPreferredMeleeWeapon.SWORD;
        }
        return this.preferredMeleeWeapon == null ? NpcPreferredMeleeWeapon.SWORD : this.preferredMeleeWeapon;
    }

    /**
     * Roles other than the knights are ignored. On the server the best matching weapon is equipped
     * at once instead of waiting for maintenance.
     */
    public void setPreferredMeleeWeapon(NpcPreferredMeleeWeapon preferred) {
        if (!this.supportsPreferredMeleeWeaponSelection()) {
            return;
        }
        this.preferredMeleeWeapon = preferred == null ? NpcPreferredMeleeWeapon.SWORD : preferred;
        this.entityData.set(TRACKED_PREFERRED_MELEE_WEAPON, this.preferredMeleeWeapon.ordinal());
        this.maintenanceState.equipmentDirty = true;
        if (!this.level().isClientSide) {
            this.equipBestPreferredMeleeWeapon();
        }
    }

    public long getWeaponScore(ItemStack stack) {
        return NpcEquipmentProfile.weaponScore(this.getNpcRole(), this.getPreferredMeleeWeapon(), stack);
    }

    public boolean isBetterWeapon(ItemStack candidate, ItemStack current) {
        return NpcEquipmentProfile.isBetterWeapon(this.getNpcRole(), this.getPreferredMeleeWeapon(), candidate, current);
    }

    private void equipBestPreferredMeleeWeapon() {
        this.equipmentController.equipBestPreferredMeleeWeapon(this);
    }

    /**
     * CLOSEST is treated as unset, so a soldier loaded without a saved priority gets its role's
     * default instead.
     */
    private void ensureRoleTargetPriorityDefault() {
        if (this.targetPriority == null || this.targetPriority == NpcTargetPriority.CLOSEST) {
            this.setTargetPriority(MedievalSoldierTargetPriorityPolicy.defaultPriorityForRole(this.getNpcRole()));
        }
    }

    /**
     * Unlike the load-time default, this replaces any current priority with the role default.
     */
    public void applyRoleTargetPriorityDefault() {
        this.setTargetPriority(MedievalSoldierTargetPriorityPolicy.defaultPriorityForRole(this.getNpcRole()));
    }

    private void updateRoleFollowRange() {
        this.orderController.updateRoleFollowRange(this);
    }

    public NpcRank getNpcRank() {
        int ordinal = this.entityData.get(TRACKED_RANK);
        NpcRank[] values = NpcRank.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcRank.NONE;
    }

    public void setNpcRank(NpcRank rank) {
        this.entityData.set(TRACKED_RANK, (rank == null ? NpcRank.NONE : rank).ordinal());
    }

    public long getLastAppliedGroupOrderRevision() {
        return this.lastAppliedGroupOrderRevision;
    }

    /**
     * Revisions only move forward: with 5 applied, marking 3 or 5 changes nothing, and marking 7
     * records 7.
     */
    public void markGroupOrderRevisionApplied(long revision) {
        if (revision > this.lastAppliedGroupOrderRevision) {
            this.lastAppliedGroupOrderRevision = revision;
        }
    }

    public long getLastAppliedGroupFormationRevision() {
        return this.lastAppliedGroupFormationRevision;
    }

    public void markGroupFormationRevisionApplied(long revision) {
        if (revision > this.lastAppliedGroupFormationRevision) {
            this.lastAppliedGroupFormationRevision = revision;
        }
    }

    public long getLastAppliedGroupShieldRevision() {
        return this.lastAppliedGroupShieldRevision;
    }

    public void markGroupShieldRevisionApplied(long revision) {
        if (revision > this.lastAppliedGroupShieldRevision) {
            this.lastAppliedGroupShieldRevision = revision;
        }
    }

    public long getLastAppliedGroupCombatStanceRevision() {
        return this.lastAppliedGroupCombatStanceRevision;
    }

    public void markGroupCombatStanceRevisionApplied(long revision) {
        if (revision > this.lastAppliedGroupCombatStanceRevision) {
            this.lastAppliedGroupCombatStanceRevision = revision;
        }
    }

    public boolean isGeneralBodyguard() {
        return this.entityData.get(TRACKED_BODYGUARD_DUTY);
    }

    /**
     * Server-only, so clients cannot change bodyguard duty locally.
     */
    public void setGeneralBodyguardDuty(boolean active) {
        if (!this.level().isClientSide) {
            this.entityData.set(TRACKED_BODYGUARD_DUTY, active);
        }
    }

    public NpcOrderType getOrderType() {
        int ordinal = this.entityData.get(TRACKED_ORDER_TYPE);
        NpcOrderType[] values = NpcOrderType.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcOrderType.IDLE;
    }

    private void prepareForExplicitMovementCommand(NpcOrderType nextOrder) {
        this.orderController.prepareForExplicitMovementCommand(this, nextOrder);
    }

    void suspendCurrentOrderIfNeeded(boolean combat) {
        this.orderController.suspendCurrentOrderIfNeeded(this, combat);
    }

    void resumeSuspendedOrderIfPossible() {
        this.orderController.resumeSuspendedOrderIfPossible(this);
    }

    private void clearSuspendedOrderSnapshot() {
        this.orderController.clearSuspendedOrderSnapshot(this);
    }

    private void refreshIdleAnchorFromCastleRally() {
        this.orderController.refreshIdleAnchorFromCastleRally(this);
    }

    @Nullable
    public Vec3 resolveReturnToGarrisonDestination() {
        return this.orderController.resolveReturnToGarrisonDestination(this);
    }

    /**
     * The order controller handles the field, tracked value and side effects of an order change.
     */
    public void setOrderType(NpcOrderType orderType) {
        this.orderController.setOrderType(this, orderType);
    }

    public boolean setObservationPoint(BlockPos groundBlock) {
        return this.orderController.setObservationPoint(this, groundBlock);
    }

    public NpcCombatStance getCombatStance() {
        int ordinal = this.entityData.get(TRACKED_COMBAT_STANCE);
        NpcCombatStance[] values = NpcCombatStance.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcCombatStance.NEUTRAL;
    }

    /**
     * A null stance becomes NEUTRAL. Switching to PASSIVE also drops the current target
     * immediately.
     */
    public void setCombatStance(NpcCombatStance stance) {
        this.combatStance = stance == null ? NpcCombatStance.NEUTRAL : stance;
        this.entityData.set(TRACKED_COMBAT_STANCE, this.combatStance.ordinal());
        if (this.combatStance == NpcCombatStance.PASSIVE) {
            this.setTarget(null);
        }
    }

    public boolean isHoldFire() {
        return this.combatState.isHoldFire();
    }

    /**
     * Turning hold fire on also ends area fire and releases any bow or crossbow in use.
     */
    public void setHoldFire(boolean holdFire) {
        this.combatState.setHoldFire(holdFire);
        if (holdFire) {
            this.stopStrategicAreaFire();
            this.stopRangedWeaponUse();
        }
    }

    /**
     * Rejects a null center or a soldier the policy refuses. The radius is clamped, so 20 becomes
     * 12. Starting clears hold fire, the current and commanded targets, and any weapon draw in
     * progress.
     */
    public boolean startStrategicAreaFire(Vec3 center, double radius) {
        if (center == null || !MedievalSoldierStrategicFirePolicy.canAccept(this)) {
            return false;
        }
        this.strategicAreaFireCenter = center;
        this.strategicAreaFireRadius = Mth.clamp(radius, 0.5D, 12.0D);
        this.strategicAreaFireActive = true;
        this.combatState.setHoldFire(false);
        this.setTarget(null);
        this.combatState.clearCommandedTarget();
        this.stopRangedWeaponUse();
        return true;
    }

    /**
     * Ending area fire also releases the weapon and resets the ranged animation, so no draw pose
     * is left behind.
     */
    public void stopStrategicAreaFire() {
        this.strategicAreaFireActive = false;
        this.strategicAreaFireCenter = null;
        this.stopRangedWeaponUse();
        this.clearRangedVisual();
    }

    public boolean isStrategicAreaFireActive() {
        return this.strategicAreaFireActive && this.strategicAreaFireCenter != null;
    }

    @Nullable
    public Vec3 getStrategicAreaFireCenter() {
        return this.strategicAreaFireCenter;
    }

    public double getStrategicAreaFireRadius() {
        return this.strategicAreaFireRadius;
    }

    /**
     * The policy picks a random point around the stored center and radius, using the soldier's
     * position as the shooting origin.
     */
    Vec3 chooseStrategicAreaAimPoint() {
        return MedievalSoldierStrategicFirePolicy.chooseAimPoint(
                this.getRandom(),
                this.strategicAreaFireCenter,
                this.strategicAreaFireRadius,
                this.position()
        );
    }

    public double getFormationSpacingMultiplier() {
        return this.formationState.getSpacingMultiplier();
    }

    public double getFormationFootprintMultiplier() {
        return MedievalSoldierMountedPolicy.formationFootprint(this);
    }

    @Nullable
    public Vec3 getFormationCommandAnchor() {
        return this.formationController.getFormationCommandAnchor(this);
    }

    /**
     * Only the sign of direction is used, so any positive value widens spacing by 0.15 and any
     * negative value narrows it by 0.15.
     */
    public void adjustFormationSpacing(int direction) {
        this.formationState.setSpacingMultiplier(this.getFormationSpacingMultiplier() + Math.signum(direction) * 0.15D);
    }

    public float getFormationFacingYaw(float fallbackYaw) {
        return this.formationState.resolveFacingYaw(fallbackYaw);
    }

    public void setFormationFacingYaw(float yaw) {
        this.formationState.setFacingYaw(yaw);
    }

    /**
     * Same as startStrategicAreaFire under another name.
     */
    public boolean fireStrategicAreaVolley(Vec3 center, double radius) {
        return this.startStrategicAreaFire(center, radius);
    }

    public NpcFormation getFormation() {
        int ordinal = this.entityData.get(TRACKED_FORMATION);
        NpcFormation[] values = NpcFormation.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcFormation.FREE;
    }

    public void setFormation(NpcFormation formation) {
        this.entityData.set(TRACKED_FORMATION, (formation == null ? NpcFormation.FREE : formation).ordinal());
    }

    public int getFormationSlot() {
        return this.formationState.getSlot();
    }

    public void setFormationSlot(int slot) {
        this.formationState.setSlot(slot);
    }

    public NpcShieldMode getShieldMode() {
        int ordinal = this.entityData.get(TRACKED_SHIELD_MODE);
        NpcShieldMode[] values = NpcShieldMode.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NpcShieldMode.AUTO;
    }

    /**
     * In RAISED mode the shield goes up at once when usable and no delay or cooldown is running;
     * any other item in use is released first. RAISED with a ranged weapon in hand also stops
     * ranged use and clears the attack counter.
     */
    public void setShieldMode(NpcShieldMode mode) {
        this.entityData.set(TRACKED_SHIELD_MODE, (mode == null ? NpcShieldMode.AUTO : mode).ordinal());
        if (this.getShieldMode() == NpcShieldMode.RAISED
                && this.hasUsableShield()
                && this.combatState.shieldReRaiseTicks <= 0
                && this.combatState.shieldBlockCooldownTicks <= 0) {
            if (this.isUsingItem()) {
                this.releaseUsingItem();
            }
            this.startUsingItem(InteractionHand.OFF_HAND);
        }
        if (this.getShieldMode() == NpcShieldMode.RAISED && this.isHoldingRangedWeapon()) {
            this.stopRangedWeaponUse();
            this.entityData.set(TRACKED_RANGED_ATTACK_TICKS, 0);
        }
    }

    public static CommandGroupType defaultCommandGroupTypeForRole(NpcRole role) {
        return NpcDefaultCommandGroupPolicy.forRole(role);
    }

    private void tickHoldPositionDisplacement() {
        this.orderController.tickHoldPositionDisplacement(this);
    }

    private void cycleFieldOrder(ServerPlayer player) {
        this.orderController.cycleFieldOrder(this, player);
    }

    /**
     * Requires a non-null player; an unowned soldier is owned by nobody.
     */
    public boolean isOwnedBy(Player player) {
        UUID owner = this.identity.getOwnerId();
        return owner != null && owner.equals(player.getUUID());
    }

    /**
     * Mount and dismount commands are refused while travelling between castles.
     */
    public boolean commandMountNearby() {
        if (this.castleTransferData.getState() == CastleTransferState.TRAVELLING) {
            return false;
        }
        return this.mountedController.commandMountNearby(this);
    }


    MedievalSoldierMountCommandState mountCommandState() {
        return this.mountCommandState;
    }

    boolean hasPendingMountCommand() {
        return this.mountCommandState.active();
    }

    /**
     * Null when no mount command is active or on the client; otherwise the vehicle is looked up by
     * UUID in the server level and may also be null.
     */
    @Nullable
    Entity pendingMountTarget() {
        if (!this.mountCommandState.active()
                || !(this.level() instanceof ServerLevel world)) {
            return null;
        }
        return world.getEntity(this.mountCommandState.targetVehicleId());
    }

    /**
     * The candidate must pass the rideable policy and riding is not forced. Only a successful
     * boarding clears the command and stops pathing.
     */
    boolean tryBoardPendingMount(Entity target) {
        if (target == null || !MedievalSoldierRideablePolicy.isSupportedCandidate(this, target)) {
            return false;
        }
        boolean mounted = this.startRiding(target, false);
        if (mounted) {
            this.mountCommandState.clear();
            this.stopAdaptiveNavigation();
        }
        return mounted;
    }

    void retryOrCancelMountCommand() {
        this.mountedController.retryOrCancelMountCommand(this);
    }

    /**
     * Adds a penalty per other living soldier within 20 blocks across and 8 vertically that is
     * already heading for the same vehicle. Horses and minecarts cost 1000 per reservation, so two
     * rivals give 2000; other vehicles cost 4 each. On the client or with a null id it is 0.
     */
    double mountReservationPenalty(UUID candidateId) {
        if (candidateId == null || !(this.level() instanceof ServerLevel world)) {
            return 0.0D;
        }
        // Count nearby soldiers already heading for the same mount; horses and minecarts are effectively exclusive.
        AABB area = this.getBoundingBox().inflate(20.0D, 8.0D, 20.0D);
        int reservations = 0;
        for (MedievalSoldierEntity other : world.getEntitiesOfClass(
                MedievalSoldierEntity.class,
                area,
                npc -> npc != this
                        && npc.isAlive()
                        && npc.hasPendingMountCommand())) {
            if (candidateId.equals(other.mountCommandState.targetVehicleId())) {
                reservations++;
            }
        }
        Entity candidate = world.getEntity(candidateId);
        if (candidate instanceof AbstractHorse
                || candidate instanceof AbstractMinecart) {
            return reservations * 1000.0D;
        }
        return reservations * 4.0D;
    }

    public boolean commandDismount() {
        if (this.castleTransferData.getState() == CastleTransferState.TRAVELLING) {
            return false;
        }
        return this.mountedController.commandDismount(this);
    }

    public OrderStyle getOrderStyle() {
        int ordinal = this.entityData.get(TRACKED_ORDER_STYLE);
        OrderStyle[] values = OrderStyle.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : OrderStyle.NONE;
    }

    /**
     * The armor set bonus is re-evaluated only when the style actually changes.
     */
    public void setOrderStyle(OrderStyle style) {
        OrderStyle newStyle = style == null ? OrderStyle.NONE : style;
        if (this.getOrderStyle() == newStyle) {
            return;
        }
        this.entityData.set(TRACKED_ORDER_STYLE, newStyle.ordinal());
        OrderArmorSetBonusService.onArmorChanged(this);
    }

    /**
     * An override from -1 or out of range falls back to the default style for the current role and
     * rank.
     */
    public ArmorStyle getArmorStyle() {
        int ordinal = this.entityData.get(TRACKED_ARMOR_STYLE_OVERRIDE);
        ArmorStyle[] values = ArmorStyle.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return NpcArmorProfiles.defaultStyle(this.getNpcRole(), this.getNpcRank());
    }

    public void setArmorStyleOverride(ArmorStyle style) {
        this.armorStyleOverride = style;
        this.entityData.set(TRACKED_ARMOR_STYLE_OVERRIDE, style == null ? -1 : style.ordinal());
    }

    public ArmorTier getArmorTier() {
        int ordinal = this.entityData.get(TRACKED_ARMOR_TIER);
        ArmorTier[] values = ArmorTier.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ArmorTier.ORDER;
    }

    public void setArmorTier(ArmorTier tier) {
        this.entityData.set(TRACKED_ARMOR_TIER, (tier == null ? ArmorTier.ORDER : tier).ordinal());
    }

    public String getAppearanceId() {
        return this.appearanceId;
    }

    /**
     * Input is lowercased and must contain only letters, digits, underscore, dot, slash or hyphen,
     * with no "..". So "Knight/Red" becomes "knight/red", while "a/../b" or "a b" fall back to
     * "villager", as do null and blank values.
     */
    public void setAppearanceId(String value) {
        if (value == null || value.isBlank()) {
            this.appearanceId = "villager";
            return;
        }

        String normalized = value.toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_./-]+") || normalized.contains("..")) {
            this.appearanceId = "villager";
            return;
        }
        this.appearanceId = normalized;
    }

    /**
     * No ambient sound; hurt and death use the villager sounds.
     */
    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    /**
     * Input is trimmed and an empty result stored as "-". The custom name is kept hidden unless
     * looked at.
     */
    public void applyCastleDisplayName(String castleName) {
        String clean = castleName == null ? "" : castleName.trim();
        this.entityData.set(TRACKED_CASTLE_NAME, clean.isEmpty() ? "-" : clean);
        this.setCustomNameVisible(false);
    }

    public String getCastleDisplayName() {
        return this.entityData.get(TRACKED_CASTLE_NAME);
    }

    /**
     * Only the owner may rename. The name is trimmed and cut to 32 characters, and an empty result
     * removes the custom name.
     */
    public void renameByOwner(ServerPlayer player, String requestedName) {
        if (!this.isOwnedBy(player)) {
            return;
        }

        String clean = requestedName == null ? "" : requestedName.trim();
        if (clean.length() > 32) {
            clean = clean.substring(0, 32);
        }
        this.setCustomName(clean.isEmpty() ? null : Component.literal(clean));
        this.setCustomNameVisible(false);
        this.maintenanceState.registryDirty = true;
    }

    /**
     * The client reports success without acting, and the server decides. An unowned soldier is
     * assigned to the player, the owner opens the inventory while sneaking or cycles the field
     * order otherwise, and other players get a refusal message.
     */
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (this.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            UUID owner = this.identity.getOwnerId();
            if (owner == null) {
                NpcOrganizationService.assignToPlayerDefaultContext(this, serverPlayer);
                serverPlayer.displayClientMessage(Component.translatable(
                        "message.medieval-machinery.npc.assigned",
                        this.getDisplayName()
                ), false);
                return InteractionResult.CONSUME;
            }

            if (owner.equals(serverPlayer.getUUID())) {
                if (serverPlayer.isShiftKeyDown()) {
                    this.openPersonalInventory(serverPlayer);
                    return InteractionResult.CONSUME;
                }
                this.cycleFieldOrder(serverPlayer);
                return InteractionResult.CONSUME;
            }

            serverPlayer.displayClientMessage(Component.translatable("message.medieval-machinery.npc.other_owner"), false);
            return InteractionResult.CONSUME;
        }

        return InteractionResult.PASS;
    }


    public NpcRecoveryState getRecoveryStateForNavigation() {
        return this.recoveryState;
    }

    public NpcNavigationInteractionState getNavigationInteractionStateForNavigation() {
        return this.navigationInteractionState;
    }

    public void cleanupRecoveryBlocksForNavigation() {
        this.recoveryState.cleanupPlacedBlocksIfFinished(this);
    }

    public boolean isSafeNavigationPosition(Vec3 candidate) {
        return this.isSafeCombatPosition(candidate);
    }

    private void tickFormationPassageState() {
        this.formationController.tickPassageState(this);
    }

    boolean shouldUseLooseFormationMovement() {
        return this.formationController.shouldUseLooseMovement(this);
    }


    /**
     * Writes all soldier state into the "BrireRioNpc" compound next to the vanilla entity data.
     */
    public void addAdditionalSaveData(CompoundTag nbt) {
        super.addAdditionalSaveData(nbt);

        CompoundTag npc = new CompoundTag();
        this.identity.writeNbt(npc);
        npc.putString("Role", this.role.serializedName());
        npc.putString("TargetPriority", this.getTargetPriority().serializedName());
        if (this.supportsPreferredMeleeWeaponSelection()) {
            npc.putString("PreferredMeleeWeapon", this.getPreferredMeleeWeapon().serializedName());
        }
        npc.putString("Rank", this.getNpcRank().serializedName());
        // During a supply job the order from before the job is saved, so a reload resumes the real
        // order instead of the temporary supply movement.
        NpcOrderType persistedOrder = this.supplyState.request == NpcSupplyRequest.NONE
                && !this.supplyState.isReturningToOrigin()
                ? this.orderType
                : this.supplyState.orderBefore;
        npc.putString("Order", persistedOrder.serializedName());
        npc.putLong("LastAppliedGroupOrderRevision", this.lastAppliedGroupOrderRevision);
        npc.putLong("LastAppliedGroupFormationRevision", this.lastAppliedGroupFormationRevision);
        npc.putLong("LastAppliedGroupShieldRevision", this.lastAppliedGroupShieldRevision);
        npc.putLong("LastAppliedGroupCombatStanceRevision", this.lastAppliedGroupCombatStanceRevision);
        npc.putString("CombatStance", this.getCombatStance().serializedName());
        npc.putString("Formation", this.getFormation().serializedName());
        npc.putInt("FormationSlot", this.getFormationSlot());
        npc.putBoolean("HoldFire", this.combatState.isHoldFire());
        if (this.isStrategicAreaFireActive()) {
            npc.putBoolean("StrategicAreaFire", true);
            npc.putDouble("StrategicAreaFireX", this.strategicAreaFireCenter.x);
            npc.putDouble("StrategicAreaFireY", this.strategicAreaFireCenter.y);
            npc.putDouble("StrategicAreaFireZ", this.strategicAreaFireCenter.z);
            npc.putDouble("StrategicAreaFireRadius", this.strategicAreaFireRadius);
        }
        npc.putDouble("FormationSpacing", this.getFormationSpacingMultiplier());
        if (this.formationState.hasFacingYaw()) {
            npc.putFloat("FormationFacingYaw", this.formationState.getFacingYaw());
        }
        npc.putString("ShieldMode", this.getShieldMode().serializedName());
        npc.putString("Appearance", this.appearanceId);
        npc.putString("OrderStyle", this.getOrderStyle().getSerializedName());
        npc.putString("ArmorTier", this.getArmorTier().serializedName());
        npc.putInt("Level", this.getNpcLevel());
        npc.putInt("Experience", this.getNpcExperience());
        npc.putFloat("Morale", this.getMorale());
        npc.putString("CastleDisplayName", this.getCastleDisplayName());
        if (this.armorStyleOverride != null) {
            npc.putString("ArmorStyleOverride", this.armorStyleOverride.serializedName());
        }

        // All ten slots, empty ones included, are copied into a list. ContainerHelper then stores
        // each non-empty stack with its slot index.
        CompoundTag inventoryNbt = new CompoundTag();
        NonNullList<ItemStack> inventoryStacks = NonNullList.withSize(this.personalInventory.getContainerSize(), ItemStack.EMPTY);
        for (int i = 0; i < this.personalInventory.getContainerSize(); i++) {
            inventoryStacks.set(i, this.personalInventory.getItem(i));
        }
        ContainerHelper.saveAllItems(inventoryNbt, inventoryStacks, this.level().registryAccess());
        npc.put("Inventory", inventoryNbt);

        if (this.homePosition != null) {
            npc.putInt("HomeX", this.homePosition.getX());
            npc.putInt("HomeY", this.homePosition.getY());
            npc.putInt("HomeZ", this.homePosition.getZ());
        }
        // The command target uses the same supply rule and is written only when the saved order is
        // MOVE_TO_POSITION.
        BlockPos persistedCommandTarget = this.supplyState.request == NpcSupplyRequest.NONE
                && !this.supplyState.isReturningToOrigin()
                ? this.commandDestination
                : this.supplyState.commandDestinationBefore;
        if (persistedCommandTarget != null && persistedOrder == NpcOrderType.MOVE_TO_POSITION) {
            npc.putInt("CommandTargetX", persistedCommandTarget.getX());
            npc.putInt("CommandTargetY", persistedCommandTarget.getY());
            npc.putInt("CommandTargetZ", persistedCommandTarget.getZ());
        }
        Vec3 persistedHold = this.supplyState.request == NpcSupplyRequest.NONE
                && !this.supplyState.isReturningToOrigin()
                ? this.holdPosition
                : this.supplyState.holdPositionBefore;
        // The hold point is written only for HOLD_POSITION or OBSERVATION_POINT orders.
        if ((persistedOrder == NpcOrderType.HOLD_POSITION || persistedOrder == NpcOrderType.OBSERVATION_POINT)
                && persistedHold != null) {
            npc.putDouble("HoldX", persistedHold.x);
            npc.putDouble("HoldY", persistedHold.y);
            npc.putDouble("HoldZ", persistedHold.z);
        }
        CompoundTag patrolNbt = this.patrolState.toNbt();
        // The patrol Active flag comes from the saved order, not from the live patrol state.
        patrolNbt.putBoolean("Active", persistedOrder == NpcOrderType.PATROL);
        npc.put("PatrolState", patrolNbt);
        npc.put("Hunger", this.hungerData.toNbt());
        // Farm data is written only for quartermasters that have a composter or at least one
        // field.
        if (this.getNpcRole() == NpcRole.QUARTERMASTER
                && (this.quartermasterFarmState.composter != null || !this.quartermasterFarmState.fieldCenters.isEmpty())) {
            npc.put("QuartermasterFarm", this.quartermasterFarmState.toNbt());
        }
        if (this.machineAssignment.isAssigned()) {
            npc.put("MachineAssignment", this.machineAssignment.toNbt());
        }
        if (this.castleTransferData.isActive()) {
            npc.put("CastleTransfer", this.castleTransferData.toNbt());
        }
        // Eating data is written only mid-meal, shown by a source slot of 0 or more.
        if (this.eatingState.sourceSlot >= 0) {
            npc.putInt("EatingSourceSlot", this.eatingState.sourceSlot);
            npc.putInt("EatingTicksRemaining", this.eatingState.ticksRemaining);
            npc.putFloat("PendingEatHeal", this.eatingState.pendingHeal);
            npc.putInt("PendingFoodHunger", this.eatingState.pendingHunger);
            npc.putFloat("PendingFoodSaturation", this.eatingState.pendingSaturationModifier);
            if (!this.eatingState.previousOffhand.isEmpty()) {
                npc.put("EatingPreviousOffhand", this.eatingState.previousOffhand.save(this.level().registryAccess()));
            }
        }
        nbt.put("BrireRioNpc", npc);
    }


    /**
     * Restores soldier state. Role comes first because later defaults depend on it, and the
     * inventory comes before the interrupted meal is closed out.
     */
    public void readAdditionalSaveData(CompoundTag nbt) {
        super.readAdditionalSaveData(nbt);
        // Reapplied after the superclass, which reads a pickup flag from the vanilla entity data.
        this.setCanPickUpLoot(false);

        // Tag type 10 is a compound. Entities without this compound keep their constructor
        // defaults.
        if (!nbt.contains("BrireRioNpc", 10)) {
            return;
        }

        CompoundTag npc = nbt.getCompound("BrireRioNpc");
        // A missing revision reads as -1, so the next group command of any revision applies.
        this.lastAppliedGroupOrderRevision = npc.contains("LastAppliedGroupOrderRevision")
                ? npc.getLong("LastAppliedGroupOrderRevision")
                : -1L;
        this.lastAppliedGroupFormationRevision = npc.contains("LastAppliedGroupFormationRevision")
                ? npc.getLong("LastAppliedGroupFormationRevision")
                : -1L;
        this.lastAppliedGroupShieldRevision = npc.contains("LastAppliedGroupShieldRevision")
                ? npc.getLong("LastAppliedGroupShieldRevision")
                : -1L;
        this.lastAppliedGroupCombatStanceRevision = npc.contains("LastAppliedGroupCombatStanceRevision")
                ? npc.getLong("LastAppliedGroupCombatStanceRevision")
                : -1L;
        // Tag type 3 is int; the home is kept only when all three coordinates are present.
        if (npc.contains("HomeX", 3) && npc.contains("HomeY", 3) && npc.contains("HomeZ", 3)) {
            this.homePosition = new BlockPos(npc.getInt("HomeX"), npc.getInt("HomeY"), npc.getInt("HomeZ"));
        } else {
            this.homePosition = null;
        }
        this.identity.readNbt(npc);
        // The role is set early, so the quartermaster checks, priority default and weapon fallback
        // below see the right role.
        this.setNpcRole(NpcRole.fromSerializedName(npc.getString("Role")));
        if (npc.contains("QuartermasterFarm", 10)) {
            this.quartermasterFarmState.readNbt(npc.getCompound("QuartermasterFarm"));
        } else {
            this.quartermasterFarmState.composter = null;
            this.quartermasterFarmState.clearFields();
        }
        // Farm tracking is synced from the loaded state, and the plant item from whatever slot 9
        // holds at this point.
        this.entityData.set(TRACKED_QUARTERMASTER_FIELD_COUNT, this.quartermasterFarmState.fieldCenters.size());
        this.entityData.set(TRACKED_QUARTERMASTER_COMPOSTER, this.quartermasterFarmState.composter != null);
        ItemStack selectedPlant = this.personalInventory.getItem(9);
        this.entityData.set(TRACKED_QUARTERMASTER_PLANT_ITEM, selectedPlant.isEmpty()
                ? 0
                : BuiltInRegistries.ITEM.getId(selectedPlant.getItem()));
        // A saved composter's POI is suppressed again on the server after loading.
        if (this.quartermasterFarmState.composter != null
                && this.level() instanceof ServerLevel serverWorld) {
            QuartermasterComposterPoiService.suppress(serverWorld, this.quartermasterFarmState.composter);
        }
        // Tag type 8 is string; without a saved priority the role default is applied.
        if (npc.contains("TargetPriority", 8)) {
            this.setTargetPriority(NpcTargetPriority.fromSerializedName(npc.getString("TargetPriority")));
        } else {
            this.ensureRoleTargetPriorityDefault();
        }
        // The preferred weapon is written to the field and tracked data directly rather than
        // through the setter, so no weapon is equipped during loading. A missing value falls back
        // to SPEAR for a mounted knight and SWORD otherwise.
        if (this.supportsPreferredMeleeWeaponSelection()) {
            NpcPreferredMeleeWeapon fallback = this.getNpcRole() == NpcRole.MOUNTED_KNIGHT
                    ? NpcPreferredMeleeWeapon.SPEAR : NpcPreferredMeleeWeapon.SWORD;
            this.preferredMeleeWeapon = npc.contains("PreferredMeleeWeapon", 8)
                    ? NpcPreferredMeleeWeapon.fromSerializedName(npc.getString("PreferredMeleeWeapon"))
                    : fallback;
            this.entityData.set(TRACKED_PREFERRED_MELEE_WEAPON, this.preferredMeleeWeapon.ordinal());
        }
        this.setNpcRank(npc.contains("Rank", 8) ? NpcRank.fromSerializedName(npc.getString("Rank")) : NpcRank.NONE);
        // The order goes through the controller first; the destination and hold point are restored
        // afterwards because they depend on the resulting order type.
        this.setOrderType(NpcOrderType.fromSerializedName(npc.getString("Order")));
        if (this.getOrderType() == NpcOrderType.MOVE_TO_POSITION
                && npc.contains("CommandTargetX", 3)
                && npc.contains("CommandTargetY", 3)
                && npc.contains("CommandTargetZ", 3)) {
            this.commandDestination = new BlockPos(
                    npc.getInt("CommandTargetX"),
                    npc.getInt("CommandTargetY"),
                    npc.getInt("CommandTargetZ")
            );
        }
        // Tag type 6 is double. A restored hold point starts with no displacement.
        if ((this.getOrderType() == NpcOrderType.HOLD_POSITION || this.getOrderType() == NpcOrderType.OBSERVATION_POINT)
                && npc.contains("HoldX", 6)
                && npc.contains("HoldY", 6)
                && npc.contains("HoldZ", 6)) {
            this.holdPosition = new Vec3(npc.getDouble("HoldX"), npc.getDouble("HoldY"), npc.getDouble("HoldZ"));
            this.holdDisplacedTicks = 0;
        }
        // Without a saved patrol the route is cleared; the patrol-active flag then follows the
        // restored order.
        if (npc.contains("PatrolState", 10)) {
            this.patrolState.readNbt(npc.getCompound("PatrolState"));
        } else {
            this.clearPatrolRoute();
        }
        this.patrolState.setPatrolOrderActive(this.getOrderType() == NpcOrderType.PATROL);
        if (npc.contains("Hunger", 10)) {
            this.hungerData.readNbt(npc.getCompound("Hunger"));
        }
        if (npc.contains("MachineAssignment", 10)) {
            this.machineAssignment.readNbt(npc.getCompound("MachineAssignment"));
        } else {
            this.machineAssignment.clear();
        }
        if (npc.contains("CastleTransfer", 10)) {
            this.castleTransferData.readNbt(npc.getCompound("CastleTransfer"));
        } else {
            this.castleTransferData.clear();
        }
        this.entityData.set(TRACKED_HUNGER, this.hungerData.getFoodLevel());
        // Missing or negative pending hunger and saturation values load as 0.
        if (npc.contains("EatingSourceSlot", 3)) {
            this.eatingState.sourceSlot = npc.getInt("EatingSourceSlot");
            this.eatingState.ticksRemaining = npc.getInt("EatingTicksRemaining");
            this.eatingState.pendingHeal = npc.getFloat("PendingEatHeal");
            this.eatingState.pendingHunger = npc.contains("PendingFoodHunger", 3)
                    ? Math.max(0, npc.getInt("PendingFoodHunger"))
                    : 0;
            this.eatingState.pendingSaturationModifier = npc.contains("PendingFoodSaturation", 5)
                    ? Math.max(0.0F, npc.getFloat("PendingFoodSaturation"))
                    : 0.0F;
            if (npc.contains("EatingPreviousOffhand", 10)) {
                this.eatingState.previousOffhand = ItemStack.parseOptional(
                        this.level().registryAccess(),
                        npc.getCompound("EatingPreviousOffhand")
                );
            }
        }
        this.setCombatStance(npc.contains("CombatStance", 8)
                ? NpcCombatStance.fromSerializedName(npc.getString("CombatStance"))
                : NpcCombatStance.NEUTRAL);
        this.setFormation(npc.contains("Formation", 8)
                ? NpcFormation.fromSerializedName(npc.getString("Formation"))
                : NpcFormation.FREE);
        this.setFormationSlot(npc.contains("FormationSlot", 3)
                ? npc.getInt("FormationSlot")
                : -1);
        // A missing HoldFire reads as false.
        this.combatState.setHoldFire(npc.getBoolean("HoldFire"));
        // Area fire resumes only with hold fire off and all three center coordinates present. A
        // missing radius loads as 3.5, and the radius is clamped like a new command.
        if (!this.combatState.isHoldFire()
                && npc.getBoolean("StrategicAreaFire")
                && npc.contains("StrategicAreaFireX", 6)
                && npc.contains("StrategicAreaFireY", 6)
                && npc.contains("StrategicAreaFireZ", 6)) {
            this.strategicAreaFireActive = true;
            this.strategicAreaFireCenter = new Vec3(
                    npc.getDouble("StrategicAreaFireX"),
                    npc.getDouble("StrategicAreaFireY"),
                    npc.getDouble("StrategicAreaFireZ")
            );
            this.strategicAreaFireRadius = Mth.clamp(
                    npc.contains("StrategicAreaFireRadius", 6)
                            ? npc.getDouble("StrategicAreaFireRadius")
                            : 3.5D,
                    0.5D,
                    12.0D
            );
        } else {
            this.strategicAreaFireActive = false;
            this.strategicAreaFireCenter = null;
        }
        this.formationState.setSpacingMultiplier(npc.contains("FormationSpacing", 6)
                ? npc.getDouble("FormationSpacing")
                : 1.0D);
        if (npc.contains("FormationFacingYaw", 5)) {
            this.formationState.setFacingYaw(npc.getFloat("FormationFacingYaw"));
        }
        // Restoring RAISED through the setter may raise the shield during loading.
        this.setShieldMode(npc.contains("ShieldMode", 8)
                ? NpcShieldMode.fromSerializedName(npc.getString("ShieldMode"))
                : NpcShieldMode.AUTO);
        this.setAppearanceId(npc.getString("Appearance"));
        this.setOrderStyle(OrderStyle.fromSerializedName(npc.getString("OrderStyle")));
        this.setArmorTier(ArmorTier.fromSerializedName(npc.getString("ArmorTier")));
        this.entityData.set(TRACKED_LEVEL, Math.max(1, npc.contains("Level", 3) ? npc.getInt("Level") : 1));
        this.entityData.set(TRACKED_EXPERIENCE, Math.max(0, npc.contains("Experience", 3) ? npc.getInt("Experience") : 0));
        // Morale defaults to 50 and passes through moraleData before syncing; level and morale
        // modifiers are then rebuilt from the restored values.
        this.moraleData.set(npc.contains("Morale", 5) ? npc.getFloat("Morale") : 50.0F);
        this.entityData.set(TRACKED_MORALE, this.moraleData.get());
        this.applyLevelProgressionModifiers();
        this.applyMoraleModifiers();
        this.entityData.set(TRACKED_CASTLE_NAME, npc.contains("CastleDisplayName", 8) ? npc.getString("CastleDisplayName") : "-");
        this.setArmorStyleOverride(npc.contains("ArmorStyleOverride", 8)
                ? ArmorStyle.fromSerializedName(npc.getString("ArmorStyleOverride"))
                : null);

        // The inventory is replaced only when it was saved; otherwise the constructor's starter
        // bread stays.
        if (npc.contains("Inventory", 10)) {
            this.personalInventory.clearContent();
            NonNullList<ItemStack> inventoryStacks = NonNullList.withSize(this.personalInventory.getContainerSize(), ItemStack.EMPTY);
            ContainerHelper.loadAllItems(npc.getCompound("Inventory"), inventoryStacks, this.level().registryAccess());
            for (int i = 0; i < inventoryStacks.size(); i++) {
                this.personalInventory.setItem(i, inventoryStacks.get(i));
            }
        }

        // A meal saved mid-use is ended as not completed, after the inventory is back so it works
        // on the restored slots.
        if (this.eatingState.sourceSlot >= 0) {
            this.finishEating(false);
        }

        // All dirty flags are raised, so the first server tick re-evaluates equipment, caches,
        // group membership and the registry entry.
        this.maintenanceState.equipmentDirty = true;
        this.maintenanceState.inventoryCacheDirty = true;
        this.maintenanceState.organizationDirty = true;
        this.maintenanceState.registryDirty = true;
    }

    /**
     * One-shot, server-only removal from every command group and from the soldier registry,
     * guarded by a flag because death, equipment drop and the tick can all call it.
     */
    private void cleanupOrganizationAfterRemoval() {
        if (this.maintenanceState.organizationRemovalCleaned || this.level().isClientSide) {
            return;
        }
        this.maintenanceState.organizationRemovalCleaned = true;
        if (this.level() instanceof ServerLevel serverWorld) {
            CommandGroupManager.get(serverWorld).removeSoldierEverywhere(this.getUUID());
            SoldierRegistryManager.get(serverWorld).remove(this.getUUID());
        }
    }

    /**
     * Organization and army hooks, the morale shock to allies and the cleanup run before the
     * vanilla death handling.
     */
    public void die(DamageSource damageSource) {
        DragonKnightArmyService.onDeath(this);
        MedievalSoldierDeathOrganizationService.onDeath(this);
        this.shockNearbyAlliesOnDeath();
        this.cleanupOrganizationAfterRemoval();
        DragonKnightCastleReoccupation.onGuardDeath(this);
        super.die(damageSource);
    }

    /**
     * Army soldiers skip both custom death loot and loot-table drops.
     */
    protected void dropCustomDeathLoot(ServerLevel world, DamageSource source, boolean allowDrops) {
        if (!DragonKnightArmyService.isArmy(this)) {
            super.dropCustomDeathLoot(world, source, allowDrops);
        }
    }

    protected void dropFromLootTable(DamageSource source, boolean causedByPlayer) {
        if (!DragonKnightArmyService.isArmy(this)) {
            super.dropFromLootTable(source, causedByPlayer);
        }
    }

    /**
     * An unfinished meal is closed out first. Then every personal storage slot is emptied; stacks
     * are dropped at the body unless the soldier is an army soldier or an event raider, in which
     * case they are discarded.
     */
    protected void dropEquipment() {
        if (!this.level().isClientSide && this.eatingState.sourceSlot >= 0) {
            this.finishEating(false);
        }
        super.dropEquipment();
        if (!this.level().isClientSide) {
            for (int slot = 0; slot < this.personalInventory.getContainerSize(); slot++) {
                ItemStack stack = this.personalInventory.removeItemNoUpdate(slot);
                if (!stack.isEmpty()
                        && !DragonKnightArmyService.isArmy(this)
                        && !DragonKnightRaidService.isEventRaider(this)) {
                    this.spawnAtLocation(stack);
                }
            }
            this.cleanupOrganizationAfterRemoval();
        }
    }

    /**
     * Also blocks new target acquisition for 200 ticks and clears any ranged draw, its animation
     * and the current path.
     */
    public void forgetCurrentTarget() {
        this.combatState.clearCommandedTarget();
        this.setTarget(null);
        this.combatTargetState.resetSight();
        this.combatTargetState.suppressTargetAcquisition(200);
        this.stopRangedWeaponUse();
        this.clearRangedVisual();
        this.stopAdaptiveNavigation();
    }

    /**
     * Null, dead or self targets are ignored. The target is marked as commanded before it is set,
     * so later target checks treat it as an order.
     */
    public void commandAttackTarget(LivingEntity target) {
        if (target == null || !target.isAlive() || target == this) {
            return;
        }
        this.combatTargetState.acceptCommandedTarget();
        this.combatState.setCommandedTarget(target.getUUID());
        this.setTarget(target);
        this.stopAdaptiveNavigation();
    }

    boolean isCommandedCombatTarget(@Nullable LivingEntity target) {
        return target != null && this.combatState.isCommandedTarget(target.getUUID());
    }

    void acceptCommandedTargetForGoal() {
        this.combatTargetState.acceptCommandedTarget();
    }

    /**
     * Acquisition is blocked while the army waits, while a machine owns personal combat, or while
     * target-state suppression is running.
     */
    boolean mayAcquireCombatTarget() {
        return !DragonKnightArmyService.waiting(this)
                && !this.machineAssignmentOwnsPersonalCombat()
                && this.combatTargetState.mayAcquireTarget();
    }

    /**
     * Commanded targets are kept. Otherwise the target and sight memory are cleared, a positive
     * delay suppresses new targets, pathing stops, and formation and suspended orders are
     * restored.
     */
    void abandonAutomaticCombatTarget(int reacquireDelayTicks) {
        LivingEntity target = this.getTarget();
        if (target != null && this.isCommandedCombatTarget(target)) {
            return;
        }
        this.setTarget(null);
        this.combatTargetState.resetSight();
        if (reacquireDelayTicks > 0) {
            this.combatTargetState.suppressTargetAcquisition(reacquireDelayTicks);
        }
        this.stopAdaptiveNavigation();
        this.formationCombatFinished();
        this.resumeSuspendedOrderIfPossible();
    }

    boolean isWithinPatrolCombatLeash(@Nullable LivingEntity target) {
        return MedievalSoldierPatrolCombatPolicy.allowsTarget(this, target);
    }

    /**
     * Checks the main hand and personal slots 0 to 8; slot 9, the planting selection, is not
     * searched.
     */
    boolean hasCarriedRangedWeapon() {
        if (NpcWeaponProfileResolver.resolve(this.getMainHandItem()).isRanged()) {
            return true;
        }
        for (int slot = 0; slot < Math.min(9, this.personalInventory.getContainerSize()); slot++) {
            if (NpcWeaponProfileResolver.resolve(this.personalInventory.getItem(slot)).isRanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans a 3 by 4 by 3 block area around the feet, from one below to two above, for climbable
     * blocks that touch a slightly enlarged body box.
     */
    public boolean isOnClimbableSurface() {
        BlockPos base = this.blockPosition();
        AABB body = this.getBoundingBox().inflate(0.12D, 0.08D, 0.12D);
        for (int dy = -1; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    if (this.level().getBlockState(pos).is(BlockTags.CLIMBABLE)
                            && body.intersects(new AABB(pos))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean isRangedRole() {
        return this.getNpcRole() == NpcRole.ARCHER
                || this.getNpcRole() == NpcRole.CROSSBOWMAN
                || this.getNpcRole() == NpcRole.MOUNTED_ARCHER;
    }

    boolean isCloseCombatWeapon(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && NpcWeaponProfileResolver.resolve(stack).isCloseCombat();
    }

    long closeCombatWeaponScore(ItemStack stack) {
        return this.equipmentController.closeCombatWeaponScore(this, stack);
    }

    /**
     * Only works with automatic equipment selection on, for a ranged role holding its ranged
     * weapon that is not yet using a sidearm. The highest-scoring stack in slots 0 to 8 goes to
     * the main hand, and the ranged weapon takes its slot.
     */
    boolean switchRangedUnitToCloseCombatWeapon() {
        if (!BrireRioConfig.get().automaticEquipmentSelectionEnabled) {
            return false;
        }
        if (!this.isRangedRole() || this.combatState.rangedCloseCombatWeaponActive || !this.isHoldingRangedWeapon()) {
            return false;
        }
        // Starting at Long.MIN_VALUE means any higher score wins; ties keep the earlier slot.
        int bestSlot = -1;
        long bestScore = Long.MIN_VALUE;
        for (int slot = 0; slot < Math.min(9, this.personalInventory.getContainerSize()); slot++) {
            ItemStack candidate = this.personalInventory.getItem(slot);
            long score = this.closeCombatWeaponScore(candidate);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }
        if (bestSlot < 0) {
            return false;
        }
        // An empty best slot aborts before anything is moved, so the ranged weapon stays in hand.
        ItemStack sidearm = this.personalInventory.removeItemNoUpdate(bestSlot);
        if (sidearm.isEmpty()) {
            return false;
        }
        ItemStack rangedWeapon = this.getMainHandItem().copy();
        this.stopRangedWeaponUse();
        this.setItemSlot(EquipmentSlot.MAINHAND, sidearm);
        this.personalInventory.setItem(bestSlot, rangedWeapon);
        this.personalInventory.setChanged();
        this.combatState.rangedCloseCombatWeaponActive = true;
        this.combatState.rangedCloseCombatCalmTicks = 0;
        // The swap is recorded as already observed, so maintenance does not treat it as a pending
        // equipment change. The damage modifier is then updated for the sidearm.
        this.maintenanceState.equipmentDirty = false;
        this.maintenanceState.lastObservedMainHandItem = this.getMainHandItem().getItem();
        this.maintenanceState.registryDirty = true;
        this.updateWeaponClassDamageModifier();
        return true;
    }

    boolean restoreRangedWeaponAfterCloseCombat() {
        return this.fireControl.restoreRangedWeaponAfterCloseCombat(this);
    }

    private void tickRangedCloseCombatWeaponState() {
        this.fireControl.tickRangedCloseCombatWeaponState(this);
    }

    boolean hasCarriedFoodForWarning() {
        return this.supplyController.hasCarriedFood(this);
    }

    /**
     * Quartermasters never melee; ranged roles melee only while their close-combat sidearm is
     * active; every other role does.
     */
    boolean usesMeleeCombat() {
        return switch (this.getNpcRole()) {
            case QUARTERMASTER -> false;
            case ARCHER, MOUNTED_ARCHER, CROSSBOWMAN -> this.combatState.rangedCloseCombatWeaponActive;
            default -> true;
        };
    }

    boolean isHoldingRangedWeapon() {
        return NpcWeaponProfileResolver.resolve(this.getMainHandItem()).isRanged();
    }

    public int getRangedAttackTicks() {
        return Math.max(0, this.entityData.get(TRACKED_RANGED_ATTACK_TICKS));
    }

    /**
     * Any non-idle visual, remaining attack ticks or active item use counts as animating.
     */
    public boolean isRangedAttackAnimating() {
        return this.getRangedVisualState() != NpcRangedVisualState.IDLE
                || this.getRangedAttackTicks() > 0
                || this.isUsingItem();
    }

    public NpcRangedVisualState getRangedVisualState() {
        return NpcRangedVisualState.fromOrdinal(this.entityData.get(TRACKED_RANGED_VISUAL_STATE));
    }

    void beginRangedAttackAnimation(int ticks) {
        this.beginRangedVisual(NpcRangedVisualState.PREPARE, ticks);
    }

    /**
     * A null state becomes IDLE, and the duration is at least 1 tick so the tick countdown always
     * runs once.
     */
    void beginRangedVisual(NpcRangedVisualState state, int ticks) {
        this.entityData.set(TRACKED_RANGED_VISUAL_STATE, (state == null ? NpcRangedVisualState.IDLE : state).ordinal());
        this.entityData.set(TRACKED_RANGED_ATTACK_TICKS, Math.max(1, ticks));
    }

    void setRangedVisualState(NpcRangedVisualState state) {
        this.entityData.set(TRACKED_RANGED_VISUAL_STATE, (state == null ? NpcRangedVisualState.IDLE : state).ordinal());
    }

    /**
     * Sets the vanilla charged-projectiles component holding one arrow on the held crossbow,
     * marking it as loaded; other items are left alone.
     */
    void markCrossbowBoltInsertedForVisual() {
        ItemStack stack = this.getMainHandItem();
        if (!(stack.getItem() instanceof CrossbowItem)) {
            return;
        }
        stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(new ItemStack(Items.ARROW)));
    }

    /**
     * Removing the component marks the held crossbow as unloaded after it fires.
     */
    void markCrossbowUnloadedAfterShot() {
        ItemStack stack = this.getMainHandItem();
        if (!(stack.getItem() instanceof CrossbowItem)) {
            return;
        }
        stack.remove(DataComponents.CHARGED_PROJECTILES);
    }

    void holdRangedReleaseVisual(boolean crossbow) {
        this.holdRangedReleaseVisual(crossbow, this.isPassenger());
    }

    /**
     * How long the release pose is held depends on the weapon type and on whether the soldier is
     * mounted, both looked up in the fire policy.
     */
    void holdRangedReleaseVisual(boolean crossbow, boolean mounted) {
        this.beginRangedVisual(
                NpcRangedVisualState.RELEASE,
                MedievalSoldierRangedFirePolicy.releaseHoldTicks(crossbow, mounted)
        );
    }

    /**
     * Resets both the visual state and the countdown at once, so the tick countdown has nothing
     * left to run.
     */
    void clearRangedVisual() {
        this.entityData.set(TRACKED_RANGED_VISUAL_STATE, NpcRangedVisualState.IDLE.ordinal());
        this.entityData.set(TRACKED_RANGED_ATTACK_TICKS, 0);
    }

    /**
     * Releases only when an item is actually in use; it does not check whether that item is a
     * ranged weapon.
     */
    void stopRangedWeaponUse() {
        if (this.isUsingItem()) {
            this.releaseUsingItem();
        }
    }

    void fireStandardArrowAt(LivingEntity target) {
        this.rangedProjectileController.fireAt(this, target);
    }

    void fireStandardArrowAtPoint(Vec3 aimPoint) {
        this.rangedProjectileController.fireAtPoint(this, aimPoint);
    }

    Vec3 rangedShotOrigin() {
        return MedievalSoldierRangedSafetyPolicy.shotOrigin(this);
    }

    boolean hasFriendlyInLineOfFire(LivingEntity target) {
        return MedievalSoldierRangedSafetyPolicy.hasFriendlyInLineOfFire(this, target);
    }

    boolean hasFriendlyInLineOfFire(Vec3 end) {
        return MedievalSoldierRangedSafetyPolicy.hasFriendlyInLineOfFire(this, end);
    }

    private boolean hasClearBlockLineOfFire(Vec3 shooterPos, LivingEntity target) {
        return this.fireControl.hasClearBlockLineOfFire(this, shooterPos, target);
    }

    boolean isTrueCloseRangedThreat(LivingEntity target, double minimumRange) {
        return MedievalSoldierRangedSafetyPolicy.isTrueCloseThreat(this, target, minimumRange);
    }

    boolean canShootCloseTargetFromHeight(LivingEntity target) {
        return MedievalSoldierRangedSafetyPolicy.canShootCloseTargetFromHeight(this, target);
    }

    void sidestepForClearShot(LivingEntity target, double speed) {
        MedievalSoldierCombatMovementController.sidestepForClearShot(this, target, speed);
    }

    boolean tryMeleeCombatReposition(LivingEntity target, double speed) {
        return MedievalSoldierCombatMovementController.tryMeleeCombatReposition(this, target, speed);
    }

    boolean isSafeCombatPosition(Vec3 candidate) {
        return NpcCombatStandingPositionPolicy.isSafe(this.level(), candidate);
    }

    boolean retreatForRangedCombat(LivingEntity target, double speed, double desiredDistance) {
        return MedievalSoldierCombatMovementController.retreatForRangedCombat(
                this, target, speed, desiredDistance
        );
    }


    boolean combatIsSafePosition(Vec3 candidate) {
        return this.isSafeCombatPosition(candidate);
    }

    boolean rangedHasClearLineFrom(Vec3 candidate, LivingEntity target) {
        return this.hasClearBlockLineOfFire(candidate, target);
    }

    boolean canAssistOwnerAgainst(@Nullable LivingEntity target) {
        return MedievalSoldierDiplomaticCombatPolicy.canAssistOwnerAgainst(this, target);
    }

    boolean isRaidFriendly(LivingEntity target) {
        return MedievalSoldierDiplomaticCombatPolicy.isRaidFriendly(this, target);
    }

}
