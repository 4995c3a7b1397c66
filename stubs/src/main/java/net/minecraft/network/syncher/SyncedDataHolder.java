// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

/** Implemented by Entity: told when a synced value changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
