// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public Entity getDirectEntity() { return directEntity; }

    public Entity getEntity() { return causingEntity; }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    public String getMsgId() { return type.value().msgId(); }

    public boolean isCreativePlayer() {
        return causingEntity instanceof net.minecraft.world.entity.player.Player p && p.getAbilities().instabuild;
    }

    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }

    /** "death.attack.<msgId>" with the victim (and the killer, as ".player", when there is one). */
    public net.minecraft.network.chat.Component getLocalizedDeathMessage(net.minecraft.world.entity.LivingEntity victim) {
        String base = "death.attack." + type.value().msgId();
        Entity killer = causingEntity != null ? causingEntity : directEntity;
        if (killer == null) {
            net.minecraft.world.entity.LivingEntity credit = victim.getKillCredit();
            return credit != null
                    ? net.minecraft.network.chat.Component.translatable(base + ".player", victim.getDisplayName(), credit.getDisplayName())
                    : net.minecraft.network.chat.Component.translatable(base, victim.getDisplayName());
        }
        // When there is a killer, the game switches to the ".item" key and adds the item's name if
        // the killer holds a custom-named item. This stub always uses the plain key.
        return net.minecraft.network.chat.Component.translatable(base, victim.getDisplayName(), killer.getDisplayName());
    }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
