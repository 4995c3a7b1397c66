// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    // Starts charged: a player who just appeared has waited long enough for a full-strength hit.
    protected int attackStrengthTicker = 100;
    public float walkDist;
    public float walkDistO;
    private ItemStack lastItemInMainHand = ItemStack.EMPTY;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        setUUID(profile.getId());
        this.gameProfile = profile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1F)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /**
     * Registers nothing of its own in this stub, while Minecraft's Player also defines
     * player-specific synched entries here, such as the main arm and the shoulder entities.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodData.needsFood();
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(exhaustion);
    }

    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }

    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state);
    }

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void openHorseInventory(net.minecraft.world.entity.animal.horse.AbstractHorse horse, net.minecraft.world.Container container) {
    }

    public void closeContainer() { containerMenu = inventoryMenu; }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) { return openMenu(provider); }

    // ---- items ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> { }
        }
        onEquipItem(slot, old, stack);
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    /** Throws the stack in front of the player (or scatters it when dying). */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        if (level().isClientSide) {
            swing(InteractionHand.MAIN_HAND);
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        if (dropAround) {
            float power = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * ((float) Math.PI * 2F);
            item.setDeltaMovement(-Mth.sin(angle) * power, 0.2, Mth.cos(angle) * power);
        } else {
            // Unlike Minecraft, the forward throw here adds no random spread to the item's
            // direction and speed.
            float pitch = Mth.sin(getXRot() * ((float) Math.PI / 180F));
            float cosPitch = Mth.cos(getXRot() * ((float) Math.PI / 180F));
            float yawSin = Mth.sin(getYRot() * ((float) Math.PI / 180F));
            float yawCos = Mth.cos(getYRot() * ((float) Math.PI / 180F));
            item.setDeltaMovement(-yawSin * cosPitch * 0.3, -pitch * 0.3 + 0.1, yawCos * cosPitch * 0.3);
        }
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    /**
     * Always right in this stub, whereas Minecraft reads the main arm from synched data that the
     * player's options set.
     */
    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    /** Ammunition for the weapon: held first, then the inventory; creative players always have an arrow. */
    @Override
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem projectileWeapon)) return ItemStack.EMPTY;
        java.util.function.Predicate<ItemStack> held = projectileWeapon.getSupportedHeldProjectiles();
        if (held.test(getOffhandItem())) return getOffhandItem();
        if (held.test(getMainHandItem())) return getMainHandItem();
        java.util.function.Predicate<ItemStack> all = projectileWeapon.getAllSupportedProjectiles();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (all.test(stack)) return stack;
        }
        return abilities.instabuild ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY;
    }

    // ---- combat ----

    @Override
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /**
     * Melee attack: the attack damage attribute times the attack strength (how much of the cooldown has
     * run), half as much again when falling onto a living target at full strength; knockback from the
     * attribute, one more when sprinting at full strength; and a sweep (with sweepAttack()) when a sword
     * hits at full strength while standing.
     */
    public void attack(Entity target) {
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        // Unlike Minecraft, this stub applies no enchantment damage bonus, fire aspect, statistics
        // or critical-hit particles during the attack.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemStack weapon = getWeaponItem();
        DamageSource source = damageSources().playerAttack(this);
        float strength = getAttackStrengthScale(0.5F);
        damage *= strength;
        if (damage <= 0.0F) return;
        resetAttackStrengthTicker();
        boolean fullStrength = strength > 0.9F;
        boolean knockbackAttack = isSprinting() && fullStrength;
        boolean critical = fullStrength && fallDistance > 0.0F && !onGround() && !onClimbable() && !isInWater()
                && !isPassenger() && target instanceof LivingEntity && !isSprinting();
        if (critical) damage *= 1.5F;
        double walked = walkDist - walkDistO;
        boolean sweep = fullStrength && !critical && !knockbackAttack && onGround() && walked < getSpeed()
                && weapon.getItem() instanceof SwordItem;
        Vec3 motion = target.getDeltaMovement();
        if (!target.hurt(source, damage)) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_NODAMAGE, getSoundSource(), 1.0F, 1.0F);
            return;
        }
        float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (knockbackAttack ? 1.0F : 0.0F);
        if (knockback > 0.0F) {
            float yaw = getYRot() * ((float) Math.PI / 180F);
            if (target instanceof LivingEntity living) living.knockback(knockback * 0.5F, Mth.sin(yaw), -Mth.cos(yaw));
            else target.push(-Mth.sin(yaw) * knockback * 0.5F, 0.1, Mth.cos(yaw) * knockback * 0.5F);
            setSprinting(false);
        }
        if (sweep) {
            // Fixed at 1 in this stub, whereas Minecraft adds the attack damage scaled by the
            // sweeping damage ratio attribute.
            float sweepDamage = 1.0F;
            for (LivingEntity nearby : level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(1.0, 0.25, 1.0))) {
                if (nearby != this && nearby != target && !isAlliedTo(nearby) && distanceToSqr(nearby) < 9.0) {
                    float yaw = getYRot() * ((float) Math.PI / 180F);
                    nearby.knockback(0.4F, Mth.sin(yaw), -Mth.cos(yaw));
                    nearby.hurt(source, sweepDamage);
                }
            }
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, getSoundSource(), 1.0F, 1.0F);
            sweepAttack();
        }
        if (target.hurtMarked && target instanceof Player) {
            target.hurtMarked = false;
            target.setDeltaMovement(motion);
        }
        if (critical) level().playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_CRIT, getSoundSource(), 1.0F, 1.0F);
        setLastHurtMob(target);
        if (target instanceof LivingEntity living && !weapon.isEmpty()) {
            weapon.hurtEnemy(living, this);
        }
        causeFoodExhaustion(0.1F);
    }

    /** The sweep effect shown when a sword sweeps. */
    public void sweepAttack() {
        if (level() instanceof net.minecraft.server.level.ServerLevel server) {
            double dx = -Mth.sin(getYRot() * ((float) Math.PI / 180F));
            double dz = Mth.cos(getYRot() * ((float) Math.PI / 180F));
            server.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, getX() + dx, getY(0.5), getZ() + dz, 0, dx, 0.0, dz, 0.0);
        }
    }

    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        ItemStack stack = getItemInHand(hand);
        ItemStack copy = stack.copy();
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) {
            if (abilities.instabuild && stack == getItemInHand(hand) && stack.getCount() < copy.getCount()) stack.setCount(copy.getCount());
            return result;
        }
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            if (abilities.instabuild) stack = copy;
            InteractionResult used = stack.interactLivingEntity(this, living, hand);
            if (used.consumesAction()) {
                if (stack.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
                return used;
            }
        }
        return InteractionResult.PASS;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        attackStrengthTicker++;
        cooldowns.tick();
        if (!isDeadOrDying() && !isSleeping()) setPose(isShiftKeyDown() && !abilities.flying && !isPassenger() ? Pose.CROUCHING : Pose.STANDING);
        walkDistO = walkDist;
        super.tick();
        walkDist += (float) Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
        ItemStack main = getMainHandItem();
        if (!ItemStack.matches(lastItemInMainHand, main)) {
            if (!ItemStack.isSameItem(lastItemInMainHand, main)) resetAttackStrengthTicker();
            lastItemInMainHand = main.copy();
        }
        if (!level().isClientSide && !abilities.invulnerable) foodData.tick(this);
        if (!level().isClientSide && containerMenu != null && !containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (getHealth() > 0.0F && !isSpectator()) {
            var reach = isPassenger() && !getVehicle().isRemoved()
                    ? getBoundingBox().minmax(getVehicle().getBoundingBox()).inflate(1.0, 0.0, 1.0)
                    : getBoundingBox().inflate(1.0, 0.5, 1.0);
            for (Entity entity : level().getEntities(this, reach, e -> !e.isRemoved())) {
                entity.playerTouch(this);
            }
        }
    }

    /**
     * Minecraft also makes players immune to drowning, fall, fire and freeze damage when the
     * matching game rules are off, while this stub checks only the abilities.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source)
                || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * Always false in this stub, unlike Minecraft, where entities on the same scoreboard team are
     * allied, so sweeps here also hit teammates.
     */
    @Override
    public boolean isAlliedTo(Entity other) { return false; }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!level().isClientSide && !level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            inventory.dropAll();
        }
    }

    /**
     * Empty here, unlike Minecraft, which drops the inventory from this method when keepInventory
     * is off; this stub does that in die() instead.
     */
    @Override
    protected void dropEquipment() {
    }

    /**
     * Minecraft uses eye heights of 1.62 standing and 1.27 crouching, and gives poses such as
     * sleeping and swimming their own sizes, while here every pose except crouching uses the
     * standing size.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.CROUCHING ? EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.3F) : EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.6F);
    }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Minecraft also saves the walk and fly speeds in the abilities tag, along with the food
        // tick timer and exhaustion, which this stub leaves out.
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("foodLevel", foodData.getFoodLevel());
        tag.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
        CompoundTag abilitiesTag = new CompoundTag();
        abilitiesTag.putBoolean("invulnerable", abilities.invulnerable);
        abilitiesTag.putBoolean("flying", abilities.flying);
        abilitiesTag.putBoolean("mayfly", abilities.mayfly);
        abilitiesTag.putBoolean("instabuild", abilities.instabuild);
        abilitiesTag.putBoolean("mayBuild", abilities.mayBuild);
        tag.put("abilities", abilitiesTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!getUUID().equals(gameProfile.getId())) setUUID(gameProfile.getId());
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        experienceProgress = tag.getFloat("XpP");
        if (tag.contains("foodLevel")) {
            foodData.setFoodLevel(tag.getInt("foodLevel"));
            foodData.setSaturation(tag.getFloat("foodSaturationLevel"));
        }
        if (tag.contains("abilities", Tag.TAG_COMPOUND)) {
            CompoundTag abilitiesTag = tag.getCompound("abilities");
            abilities.invulnerable = abilitiesTag.getBoolean("invulnerable");
            abilities.flying = abilitiesTag.getBoolean("flying");
            abilities.mayfly = abilitiesTag.getBoolean("mayfly");
            abilities.instabuild = abilitiesTag.getBoolean("instabuild");
            abilities.mayBuild = abilitiesTag.getBoolean("mayBuild");
        }
    }
}
