/*
 * Mutable snapshot of one soldier as held in the registry: its id, its owner, castle and group
 * membership, display fields, health and two status flags. Only soldierId is fixed at
 * construction; the rest is filled in later by setters or by fromNbt. The setters clamp or default
 * their input, and toNbt and fromNbt turn the record into a compound tag and back.
 */
package com.brirerio.mod.npc.organization;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public final class SoldierRegistryData {
    private final UUID soldierId;
    /**
     * May be null until set; toNbt writes it only when present.
     */
    private UUID ownerId;
    @Nullable
    private UUID castleId;
    @Nullable
    private UUID groupId;
    private String name = "Soldat";
    private String role = "recruit";
    private String rank = "none";
    private int level = 1;
    private float health = 20.0f;
    private float maxHealth = 20.0f;
    private boolean hasFood;
    private boolean hasWeapon;

    public SoldierRegistryData(UUID soldierId) {
        this.soldierId = soldierId;
    }

    public UUID getSoldierId() {
        return this.soldierId;
    }

    public UUID getOwnerId() {
        return this.ownerId;
    }

    @Nullable
    public UUID getCastleId() {
        return this.castleId;
    }

    @Nullable
    public UUID getGroupId() {
        return this.groupId;
    }

    public String getName() {
        return this.name;
    }

    public String getRole() {
        return this.role;
    }

    public String getRank() {
        return this.rank;
    }

    /**
     * Clamped again on read, so callers and toNbt always see a level of at least 1.
     */
    public int getLevel() {
        return Math.max(1, this.level);
    }

    public float getHealth() {
        return this.health;
    }

    public float getMaxHealth() {
        return this.maxHealth;
    }

    public boolean hasFood() {
        return this.hasFood;
    }

    public boolean hasWeapon() {
        return this.hasWeapon;
    }

    public void setOwnerId(UUID value) {
        this.ownerId = value;
    }

    public void setCastleId(@Nullable UUID value) {
        this.castleId = value;
    }

    public void setGroupId(@Nullable UUID value) {
        this.groupId = value;
    }

    public void setName(String value) {
        // A null or blank value falls back to the default, so setName("  ") stores "Soldat".
        // setRole and setRank below follow the same rule with "recruit" and "none".
        this.name = value == null || value.isBlank() ? "Soldat" : value;
    }

    public void setRole(String value) {
        this.role = value == null || value.isBlank() ? "recruit" : value;
    }

    public void setRank(String value) {
        this.rank = value == null || value.isBlank() ? "none" : value;
    }

    public void setLevel(int value) {
        this.level = Math.max(1, value);
    }

    public void setHealth(float value) {
        // Negative values become 0, so setHealth(-3) stores 0. Health is not capped at maxHealth.
        this.health = Math.max(0.0f, value);
    }

    public void setMaxHealth(float value) {
        // The floor of 1 keeps max health from ever being zero or negative.
        this.maxHealth = Math.max(1.0f, value);
    }

    public void setHasFood(boolean value) {
        this.hasFood = value;
    }

    public void setHasWeapon(boolean value) {
        this.hasWeapon = value;
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putUUID("SoldierId", this.soldierId);
        // The optional ids are written only when set, and fromNbt checks hasUUID, so an absent id
        // reloads as null.
        if (this.ownerId != null) {
            nbt.putUUID("OwnerId", this.ownerId);
        }
        if (this.castleId != null) {
            nbt.putUUID("CastleId", this.castleId);
        }
        if (this.groupId != null) {
            nbt.putUUID("GroupId", this.groupId);
        }
        nbt.putString("Name", this.name);
        nbt.putString("Role", this.role);
        nbt.putString("Rank", this.rank);
        nbt.putInt("Level", this.getLevel());
        nbt.putFloat("Health", this.health);
        nbt.putFloat("MaxHealth", this.maxHealth);
        nbt.putBoolean("HasFood", this.hasFood);
        nbt.putBoolean("HasWeapon", this.hasWeapon);
        return nbt;
    }

    public static SoldierRegistryData fromNbt(CompoundTag nbt) {
        SoldierRegistryData data = new SoldierRegistryData(nbt.getUUID("SoldierId"));
        if (nbt.hasUUID("OwnerId")) {
            data.ownerId = nbt.getUUID("OwnerId");
        }
        if (nbt.hasUUID("CastleId")) {
            data.castleId = nbt.getUUID("CastleId");
        }
        if (nbt.hasUUID("GroupId")) {
            data.groupId = nbt.getUUID("GroupId");
        }
        // Name and Role are read directly rather than through the setters, so a missing key gives
        // an empty string instead of "Soldat" or "recruit".
        data.name = nbt.getString("Name");
        data.role = nbt.getString("Role");
        // Rank and Level fall back to "none" and 1 when the key is absent; a stored level below 1
        // is raised to 1.
        data.rank = nbt.contains("Rank") ? nbt.getString("Rank") : "none";
        data.level = nbt.contains("Level") ? Math.max(1, nbt.getInt("Level")) : 1;
        // A missing float reads as 0, so absent Health loads as 0 and absent MaxHealth is raised
        // to 1.
        data.health = Math.max(0.0f, nbt.getFloat("Health"));
        data.maxHealth = Math.max(1.0f, nbt.getFloat("MaxHealth"));
        data.hasFood = nbt.getBoolean("HasFood");
        data.hasWeapon = nbt.getBoolean("HasWeapon");
        return data;
    }
}
