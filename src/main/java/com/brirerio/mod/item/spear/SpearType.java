/*
 * Defines four spear variants, each with a fixed attack speed, reach and durability multiplier
 * that callers read through accessors, plus a per-variant damage adjustment.
 */
package com.brirerio.mod.item.spear;

/** 长枪按型号决定攻速、真实触及距离和耐久。 */
public enum SpearType
{
    WINGED("winged", 1.00F, 3.75D, 1.15F),
    WAR("war", 1.20F, 4.00D, 1.00F),
    GUARD("guard", 1.05F, 4.50D, 1.25F),
    LONG("long", 1.10F, 4.25D, 1.10F);

    private final String id;
    private final float attackSpeed;
    private final double reach;
    private final float durabilityMultiplier;

    SpearType(String id, float attackSpeed, double reach, float durabilityMultiplier)
    {
        this.id = id;
        this.attackSpeed = attackSpeed;
        this.reach = reach;
        this.durabilityMultiplier = durabilityMultiplier;
    }

    public String id()
    {
        return id;
    }

    public float attackSpeed()
    {
        return attackSpeed;
    }

    public double reach()
    {
        return reach;
    }

    public float durabilityMultiplier()
    {
        return durabilityMultiplier;
    }

    public int damageOffset()
    {
        // WINGED adds one damage and GUARD loses one, which offsets GUARD's longest reach of 4.50;
        // WAR and LONG keep base damage.
        return this == WINGED ? 1 : this == GUARD ? -1 : 0;
    }
}
