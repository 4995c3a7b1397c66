/*
 * Keeps per-kingdom overrides of the automatic raid switch and the cannon ammo level, plus the
 * state of the first-victory notice, in one saved-data instance. A kingdom without an override
 * follows the global config values. snapshot bundles the values in effect with whether defaults
 * apply and whether the viewer may edit. Only the kingdom's king can change or reset the settings,
 * and each change marks the data dirty so that save writes it and fromNbt restores it.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.config.BrireRioConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class DragonKnightRaidSettings extends SavedData {
  private static final String ID = "medieval-machinery_raid_kingdom_settings";
  private final Map<UUID, Preferences> overrides = new HashMap<>();
  /**
   * A missing key means the kingdom has never defended. false means a defense was recorded and the
   * message is still pending; true means it was acknowledged.
   */
  private final Map<UUID, Boolean> firstVictoryAcknowledged = new HashMap<>();

  /**
   * ammoLevel stays within 0..2. set enforces this and loading clamps it.
   */
  private record Preferences(boolean enabled, int ammoLevel) {}
  public record Snapshot(UUID kingdomId, boolean enabled, int ammoLevel, boolean firstVictory,
                         boolean usesServerDefaults, boolean editable) {}

  /**
   * Always uses the overworld's storage, so every dimension shares one instance. The factory
   * passes no data-fixer type.
   */
  public static DragonKnightRaidSettings get(ServerLevel level) {
    return level.getServer().overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(DragonKnightRaidSettings::new, (tag, registries) -> fromNbt(tag), null), ID);
  }

  /**
   * firstVictory is true once onDefended has recorded a defense, whether or not it was
   * acknowledged. usesServerDefaults is true exactly when the kingdom has no override.
   */
  public Snapshot snapshot(ServerLevel level, UUID kingdomId, ServerPlayer viewer) {
    Preferences item = overrides.get(kingdomId);
    BrireRioConfig config = BrireRioConfig.get();
    return new Snapshot(kingdomId,
        item == null ? config.automaticRaidsEnabled : item.enabled(),
        item == null ? config.raidCannonAmmoLevel : item.ammoLevel(),
        firstVictoryAcknowledged.containsKey(kingdomId),
        item == null, canEdit(level, kingdomId, viewer));
  }

  public boolean enabled(UUID kingdomId) {
    Preferences item = overrides.get(kingdomId);
    return item == null ? BrireRioConfig.get().automaticRaidsEnabled : item.enabled();
  }

  public int ammo(UUID kingdomId) {
    Preferences item = overrides.get(kingdomId);
    return item == null ? BrireRioConfig.get().raidCannonAmmoLevel : item.ammoLevel();
  }

  /**
   * False for a null viewer or an unknown kingdom.
   */
  public static boolean canEdit(ServerLevel level, UUID kingdomId, ServerPlayer viewer) {
    KingdomData kingdom = KingdomManager.get(level).get(kingdomId);
    return viewer != null && kingdom != null && kingdom.getKingId().equals(viewer.getUUID());
  }

  /**
   * Returns false, changing nothing, when the viewer is not the king or ammo is outside 0..2.
   * Otherwise it returns true.
   */
  public boolean set(ServerLevel level, UUID kingdomId, ServerPlayer viewer, boolean enabled, int ammo) {
    if (!canEdit(level, kingdomId, viewer) || ammo < 0 || ammo > 2) return false;
    // In singleplayer the global config is changed instead. A kingdom's existing override is
    // dropped so that it follows that config.
    if (level.getServer().isSingleplayer()) {
      BrireRioConfig config = BrireRioConfig.get();
      config.automaticRaidsEnabled = enabled;
      config.raidCannonAmmoLevel = ammo;
      BrireRioConfig.save();
      if (overrides.remove(kingdomId) != null) setDirty();
    } else {
      overrides.put(kingdomId, new Preferences(enabled, ammo));
      setDirty();
    }
    return true;
  }

  /**
   * Returns true even when there was no override to remove.
   */
  public boolean reset(ServerLevel level, UUID kingdomId, ServerPlayer viewer) {
    if (!canEdit(level, kingdomId, viewer)) return false;
    if (overrides.remove(kingdomId) != null) setDirty();
    return true;
  }

  /**
   * Only the first defense is recorded, so a kingdom that already acknowledged is never reset to
   * pending.
   */
  public void onDefended(UUID kingdomId) {
    if (kingdomId != null && !firstVictoryAcknowledged.containsKey(kingdomId)) {
      firstVictoryAcknowledged.put(kingdomId, false); setDirty();
    }
  }

  public boolean needsFirstVictoryMessage(UUID kingdomId) {
    return Boolean.FALSE.equals(firstVictoryAcknowledged.get(kingdomId));
  }

  /**
   * Has an effect only while a message is pending.
   */
  public void acknowledge(UUID kingdomId) {
    if (Boolean.FALSE.equals(firstVictoryAcknowledged.get(kingdomId))) {
      firstVictoryAcknowledged.put(kingdomId, true); setDirty();
    }
  }

  /**
   * Type 10 is a compound tag and type 1 is a byte. Entries without an Id are skipped, and ammo is
   * clamped, so a stored 5 becomes 2.
   */
  private static DragonKnightRaidSettings fromNbt(CompoundTag tag) {
    DragonKnightRaidSettings state = new DragonKnightRaidSettings();
    ListTag list = tag.getList("Kingdoms", 10);
    for (int index = 0; index < list.size(); index++) {
      CompoundTag item = list.getCompound(index);
      if (!item.hasUUID("Id")) continue;
      UUID id = item.getUUID("Id");
      if (item.contains("Override", 10)) {
        CompoundTag data = item.getCompound("Override");
        state.overrides.put(id, new Preferences(data.getBoolean("Enabled"),
            Math.max(0, Math.min(2, data.getInt("Ammo")))));
      }
      if (item.contains("VictoryNotified", 1)) {
        state.firstVictoryAcknowledged.put(id, item.getBoolean("VictoryNotified"));
      }
    }
    return state;
  }

  /**
   * Uses the union of both key sets, so each kingdom is written as one entry holding an override,
   * a victory flag, or both.
   */
  @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    ListTag list = new ListTag();
    Set<UUID> ids = new HashSet<>(overrides.keySet());
    ids.addAll(firstVictoryAcknowledged.keySet());
    for (UUID id : ids) {
      CompoundTag item = new CompoundTag();
      item.putUUID("Id", id);
      Preferences override = overrides.get(id);
      if (override != null) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("Enabled", override.enabled());
        data.putInt("Ammo", override.ammoLevel());
        item.put("Override", data);
      }
      if (firstVictoryAcknowledged.containsKey(id)) {
        item.putBoolean("VictoryNotified", firstVictoryAcknowledged.get(id));
      }
      list.add(item);
    }
    tag.put("Kingdoms", list);
    return tag;
  }
}
