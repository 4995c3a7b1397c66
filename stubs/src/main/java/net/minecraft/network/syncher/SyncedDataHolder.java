// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.List;

/** Implemented by Entity: told when a synced value changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
