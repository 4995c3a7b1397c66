// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    // Loads the vanilla effects into their registry before any entity reads saved effects.
    private static final Holder<MobEffect> VANILLA_EFFECTS_LOADED = net.minecraft.world.effect.MobEffects.NIGHT_VISION;
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float attackAnim;
    public float oAttackAnim;
    public boolean swinging;
    public int swingTime;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    protected boolean dead;
    protected int noActionTime;
    protected float lastHurt;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;

    private long lastDamageStamp;
    private float speed;
    private int noJumpDelay;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) supplier = (this instanceof Mob ? Mob.createMobAttributes() : createLivingAttributes()).build();
        this.attributes = new AttributeMap(supplier);
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.GRAVITY)
                .add(Attributes.SCALE);
    }

    /**
     * Nothing is registered for syncing here, and health lives in a plain field. Minecraft keeps
     * health and the living flags in synched data, so clients see them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- attributes ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    // ---- health ----

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }

    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    /**
     * No NeoForge heal event is posted here, so nothing can change or cancel the amount, unlike
     * the real method.
     */
    public void heal(float amount) {
        float current = getHealth();
        if (current > 0.0F) setHealth(current + amount);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public float getAbsorptionAmount() { return absorptionAmount; }

    /**
     * Only the lower bound of zero is applied; Minecraft also caps absorption at the entity's
     * maximum absorption.
     */
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    public boolean isBaby() { return false; }

    @Override
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    @Override
    protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }

    // ---- damage ----

    /** Damage with invulnerability ticks (a stronger hit within them deals only the difference), armour and absorption. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (level().isClientSide) return false;
        if (isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE)) return false;
        noActionTime = 0;
        boolean blocked = false;
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            hurtCurrentlyUsedShield(amount);
            amount = 0.0F;
            blocked = true;
        }
        boolean fullHit = true;
        if (invulnerableTime > 10.0F && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            if (!source.is(DamageTypeTags.NO_ANGER)) setLastHurtByMob(living);
            if (attacker instanceof Player player) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = player;
            }
        }
        if (fullHit) {
            if (blocked) {
                level().broadcastEntityEvent(this, (byte) 29);
            } else {
                level().broadcastEntityEvent(this, (byte) 2);
                markHurt();
            }
            if (!blocked && attacker != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) {
                knockback(0.4F, attacker.getX() - getX(), attacker.getZ() - getZ());
            }
        }
        if (isDeadOrDying()) {
            die(source);
        } else if (fullHit) {
            playHurtSound(source);
        }
        boolean hurt = !blocked || amount > 0.0F;
        if (hurt) {
            lastDamageStamp = level().getGameTime();
        }
        return hurt;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float afterAbsorption = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) setHealth(getHealth() - afterAbsorption);
    }

    /** The stand-in's rule: each armour point takes 4% off the damage, up to 20 points (80%). */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            hurtArmor(source, amount);
            // Armour toughness plays no part here, unlike Minecraft's combat rules, where
            // toughness lessens how far a big hit pierces armour.
            amount *= 1.0F - Math.min(getArmorValue(), 20) * 0.04F;
        }
        return amount;
    }

    /**
     * Enchantment protection is not applied in this stub; Minecraft's version also reduces the
     * damage by it.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_EFFECTS)) return amount;
        MobEffectInstance resistance = getEffect(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            // A fifth off per level.
            amount = Math.max(amount * (1.0F - (resistance.getAmplifier() + 1) * 0.2F), 0.0F);
        }
        return amount;
    }

    protected void hurtArmor(DamageSource source, float amount) {
    }

    protected void hurtCurrentlyUsedShield(float amount) {
    }

    public boolean isDamageSourceBlocked(DamageSource source) {
        if (!isBlocking() || source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 look = calculateViewVector(0.0F, getYHeadRot());
        Vec3 toSource = from.vectorTo(position());
        toSource = new Vec3(toSource.x, 0.0, toSource.z).normalize();
        return toSource.dot(look) < 0.0;
    }

    public boolean isBlocking() {
        return isUsingItem() && useItem.getUseAnimation() == net.minecraft.world.item.UseAnim.BLOCK
                && useItem.getUseDuration(this) - useItemRemaining >= 5;
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        // Keeps half its motion, is pushed away from (x, z) by the strength and, on the ground, hops up by half of it.
        Vec3 motion = getDeltaMovement();
        // A near-zero direction gives no push here, where Minecraft picks a small random
        // direction. On the ground the hop is half the strength, where Minecraft uses half the
        // upward motion plus the strength, capped at 0.4.
        Vec3 push = x * x + z * z < 1.0E-6 ? Vec3.ZERO : new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? strength / 2.0 : motion.y, motion.z / 2.0 - push.z);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity entity) {
        lastHurtByMob = entity;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) lastHurtMob = living;
        else lastHurtMob = null;
        lastHurtMobTimestamp = tickCount;
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    /** Posts NeoForge's LivingDeathEvent (cancelling keeps the entity alive), then drops loot and marks the death. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        Entity killer = source.getEntity();
        LivingEntity credit = getKillCredit();
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            if (killer == null || killer.killedEntity(serverLevel, this)) {
                dropAllDeathLoot(serverLevel, source);
            }
            level().broadcastEntityEvent(this, (byte) 3);
        }
        if (credit != null) credit.awardKillScore(this, 0, source);
        setPose(Pose.DYING);
    }

    /**
     * No experience is dropped, the mob-loot game rule is not checked and NeoForge's drops event
     * is not posted, though Minecraft's version does all three.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean byPlayer = lastHurtByPlayerTime > 0;
        dropFromLootTable(source, byPlayer);
        dropCustomDeathLoot(level, source, byPlayer);
        dropEquipment();
    }

    protected void dropEquipment() {
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    /**
     * Empty here, so no loot is dropped; Minecraft rolls the entity's loot table.
     */
    protected void dropFromLootTable(DamageSource source, boolean hitByPlayer) {
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.GENERIC_HURT; }

    protected SoundEvent getDeathSound() { return SoundEvents.GENERIC_DEATH; }

    protected float getSoundVolume() { return 1.0F; }

    public float getVoicePitch() {
        return isBaby() ? (random.nextFloat() - random.nextFloat()) * 0.2F + 1.5F : (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    @Override
    public void handleEntityEvent(byte event) {
        switch (event) {
            case 2 -> {
                hurtDuration = 10;
                hurtTime = hurtDuration;
            }
            case 3 -> {
                SoundEvent sound = getDeathSound();
                if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
                setHealth(0.0F);
            }
            default -> super.handleEntityEvent(event);
        }
    }

    // ---- effects ----

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffectInstance current = activeEffects.get(instance.getEffect());
        if (current == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (current.update(instance)) {
            onEffectUpdated(current, true, source);
            return true;
        }
        return false;
    }

    /**
     * Every effect is accepted in this stub; Minecraft's version can refuse an effect, including
     * through NeoForge's applicable event.
     */
    public boolean canBeAffected(MobEffectInstance instance) { return true; }

    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        if (!level().isClientSide) {
            instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
            instance.getEffect().value().onEffectStarted(this, instance.getAmplifier());
        }
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, Entity source) {
        if (reapply && !level().isClientSide) {
            MobEffect effect = instance.getEffect().value();
            effect.removeAttributeModifiers(attributes);
            effect.addAttributeModifiers(attributes, instance.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        if (!level().isClientSide) instance.getEffect().value().removeAttributeModifiers(attributes);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    protected void tickEffects() {
        Iterator<Map.Entry<Holder<MobEffect>, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next().getValue();
            // The update callback does nothing here; Minecraft passes one that reapplies the
            // attribute modifiers when a hidden, longer effect takes over.
            if (!instance.tick(this, () -> { })) {
                it.remove();
                onEffectRemoved(instance);
            }
        }
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack stack = equipment.get(slot);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        equipment.put(slot, stack);
        onEquipItem(slot, old, stack);
    }

    public void onEquipItem(EquipmentSlot slot, ItemStack oldStack, ItemStack newStack) {
        updateEquipmentModifiers(slot, newStack);
    }

    // The stacks whose attribute modifiers are currently applied, per slot.
    private final Map<EquipmentSlot, ItemStack> appliedEquipment = new EnumMap<>(EquipmentSlot.class);

    private void updateEquipmentModifiers(EquipmentSlot slot, ItemStack current) {
        ItemStack applied = appliedEquipment.getOrDefault(slot, ItemStack.EMPTY);
        if (ItemStack.matches(applied, current)) return;
        applyItemModifiers(slot, applied, false);
        applyItemModifiers(slot, current, true);
        appliedEquipment.put(slot, current.copy());
    }

    /** Picks up equipment changes made behind setItemSlot's back (a player's inventory, menus). */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) updateEquipmentModifiers(slot, getItemBySlot(slot));
    }

    private void applyItemModifiers(EquipmentSlot slot, ItemStack stack, boolean add) {
        if (stack.isEmpty()) return;
        stack.forEachModifier(slot, (attribute, modifier) -> {
            AttributeInstance instance = getAttribute(attribute);
            if (instance == null) return;
            if (add) instance.addOrUpdateTransientModifier(modifier);
            else instance.removeModifier(modifier.id());
        });
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getWeaponItem() { return getMainHandItem(); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        if (stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor) return armor.getEquipmentSlot();
        if (stack.is(Items.SHIELD)) return EquipmentSlot.OFFHAND;
        return EquipmentSlot.MAINHAND;
    }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public ItemStack getProjectile(ItemStack weapon) { return ItemStack.EMPTY; }

    /**
     * Empty here; Minecraft sends the pickup animation to clients from the server.
     */
    public void take(Entity entity, int count) {
    }

    public void onItemPickup(ItemEntity item) {
    }

    // ---- swinging and using ----

    public void swing(InteractionHand hand) { swing(hand, false); }

    /**
     * No animation packet goes to clients here and updateSelf is ignored; Minecraft broadcasts the
     * swing from the server, also to the swinging player when updateSelf is set.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
        }
    }

    /**
     * Fixed at 6 here; Minecraft shortens the swing with Haste and lengthens it with Mining
     * Fatigue.
     */
    protected int getCurrentSwingDuration() { return 6; }

    protected void updateSwingTime() {
        int duration = getCurrentSwingDuration();
        if (swinging) {
            swingTime++;
            if (swingTime >= duration) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / duration;
    }

    public float getAttackAnim(float partialTick) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) delta++;
        return oAttackAnim + delta * partialTick;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public InteractionHand getUsedItemHand() { return usedHand; }

    public ItemStack getUseItem() { return useItem; }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedHand = hand;
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, getUseItemRemainingTicks());
        stopUsingItem();
    }

    protected void updatingUsingItem() {
        if (isUsingItem()) {
            if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) {
                stopUsingItem();
                return;
            }
            useItem.onUseTick(level(), this, useItemRemaining);
            if (--useItemRemaining <= 0 && !level().isClientSide) completeUsingItem();
        }
    }

    protected void completeUsingItem() {
        if (!useItem.isEmpty()) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) setItemInHand(usedHand, result);
            stopUsingItem();
        }
    }

    // ---- rotation ----

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    // ---- riding ----

    /** Leaving a vehicle puts the entity where the vehicle says (its dismount location). */
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide) dismountVehicle(vehicle);
    }

    public void dismountVehicle(Entity vehicle) {
        if (isRemoved()) return;
        Vec3 pos = vehicle.isRemoved() ? position() : vehicle.getDismountLocationForPassenger(this);
        dismountTo(pos.x, pos.y, pos.z);
    }

    // ---- sight ----

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * This stub skips Minecraft's rule that a player can't be a target on peaceful difficulty.
     */
    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }

    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    /**
     * Only the climbable block tag counts here; Minecraft also counts an open trapdoor above a
     * ladder, as well as NeoForge's ladder hook.
     */
    public boolean onClimbable() {
        if (isSpectator()) return false;
        var state = getInBlockState();
        return state.is(net.minecraft.tags.BlockTags.CLIMBABLE);
    }

    public boolean isSleeping() { return false; }

    public boolean isFallFlying() { return getSharedFlag(7); }

    public boolean canBreatheUnderwater() { return false; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    @Override
    public boolean isAttackable() { return true; }

    // ---- movement ----

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    public void setZza(float zza) { this.zza = zza; }

    public void setXxa(float xxa) { this.xxa = xxa; }

    /**
     * Jump boost and the block jump factor (as on honey) are left out here, though Minecraft adds
     * both.
     */
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }

    protected float getFlyingSpeed() {
        return getControllingPassenger() instanceof Player ? getSpeed() * 0.1F : 0.02F;
    }

    public void jumpFromGround() {
        float power = getJumpPower();
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(power, motion.y), motion.z);
        if (isSprinting()) {
            float yaw = getYRot() * ((float) Math.PI / 180F);
            addDeltaMovement(new Vec3(-Mth.sin(yaw) * 0.2, 0.0, Mth.cos(yaw) * 0.2));
        }
        hasImpulse = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) detectEquipmentUpdates();
        updatingUsingItem();
        tickEffects();
        aiStep();
        updateSwingTime();
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (hurtTime > 0) hurtTime--;
    }

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
        if (isAlive() && isInWall()) hurt(damageSources().inWall(), 1.0F);
        // Air runs out under water (unless breathing water); then drowning hurts every second.
        if (isAlive() && !level().isClientSide) {
            if (isUnderWater() && !canBreatheUnderwater() && !hasEffect(net.minecraft.world.effect.MobEffects.WATER_BREATHING)) {
                // Respiration is not considered here; Minecraft sometimes skips the loss of air
                // because of it.
                setAirSupply(getAirSupply() - 1);
                if (getAirSupply() == -20) {
                    setAirSupply(0);
                    hurt(damageSources().drown(), 2.0F);
                }
            } else if (getAirSupply() < getMaxAirSupply()) {
                setAirSupply(Math.min(getAirSupply() + 4, getMaxAirSupply()));
            }
        }
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
    }

    /** Runs the mob's brain, then moves it by its inputs and motion. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 motion = getDeltaMovement();
        // Motion under 0.005 on an axis is zeroed here; Minecraft's cut-off is 0.003.
        double mx = Math.abs(motion.x) < 0.005 ? 0.0 : motion.x;
        double my = Math.abs(motion.y) < 0.005 ? 0.0 : motion.y;
        double mz = Math.abs(motion.z) < 0.005 ? 0.0 : motion.z;
        setDeltaMovement(mx, my, mz);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping) {
            if ((isInWater() || isInLava()) && !onGround()) {
                setDeltaMovement(getDeltaMovement().add(0.0, getGravity(), 0.0));
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        if (!isPassenger() && isAlive() || isDeadOrDying()) {
            if (!isPassenger()) travel(new Vec3(xxa, yya, zza));
        }
        pushEntities();
    }

    protected boolean isImmobile() { return isDeadOrDying(); }

    protected void serverAiStep() {
    }

    protected void pushEntities() {
        if (level().isClientSide) return;
        for (Entity other : level().getEntities(this, getBoundingBox(), e -> e.isPushable() && !e.isSpectator())) {
            doPush(other);
        }
    }

    protected void doPush(Entity entity) { entity.push(this); }

    /**
     * Plain rules of the stand-in: the input pushes by getSpeed() on the ground and by
     * getFlyingSpeed() in the air; after the move, horizontal motion keeps half on the ground and
     * nine tenths in the air, and gravity pulls (at most 4 blocks a tick). In water or lava the
     * push is small, motion keeps half and the body sinks slowly; against a wall it climbs out.
     * On a ladder speed stays under 0.15, and pushing into it climbs.
     */
    public void travel(Vec3 input) {
        if (!isControlledByLocalInstance()) return;
        if (isInWater() || isInLava()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 m = getDeltaMovement().scale(0.5);
            setDeltaMovement(m.x, horizontalCollision ? 0.3 : m.y - getGravity() / 10.0, m.z);
            return;
        }
        boolean grounded = onGround();
        moveRelative(grounded ? getSpeed() : getFlyingSpeed(), input);
        if (onClimbable()) {
            Vec3 m = getDeltaMovement();
            setDeltaMovement(Mth.clamp(m.x, -0.15, 0.15), Math.max(m.y, -0.15), Mth.clamp(m.z, -0.15, 0.15));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 m = getDeltaMovement();
        if ((horizontalCollision || jumping) && onClimbable()) m = new Vec3(m.x, 0.15, m.z);
        double keep = grounded ? 0.5 : 0.9;
        setDeltaMovement(m.x * keep, Math.max(m.y - getGravity(), -4.0), m.z * keep);
    }

    @Override
    protected void checkFallDamage(float distance) {
        int damage = Mth.ceil((distance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage > 0 && !level().isClientSide) hurt(damageSources().fall(), damage);
    }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance instance : activeEffects.values()) {
                var key = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value());
                if (key == null) continue;
                CompoundTag e = new CompoundTag();
                e.putString("id", key.toString());
                e.putInt("duration", instance.getDuration());
                e.putByte("amplifier", (byte) instance.getAmplifier());
                e.putBoolean("ambient", instance.isAmbient());
                e.putBoolean("show_particles", instance.isVisible());
                e.putBoolean("show_icon", instance.showIcon());
                effects.add(e);
            }
            tag.put("active_effects", effects);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST)) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                var holder = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(net.minecraft.resources.ResourceLocation.parse(e.getString("id")));
                holder.ifPresent(h -> activeEffects.put(h, new MobEffectInstance(h, e.getInt("duration"), e.getByte("amplifier"),
                        e.getBoolean("ambient"), e.getBoolean("show_particles"), e.getBoolean("show_icon"))));
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
