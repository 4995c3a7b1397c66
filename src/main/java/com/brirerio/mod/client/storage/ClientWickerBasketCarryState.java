/*
 * Holds, on the client, the basket each player carries, keyed by player UUID: accept writes or
 * removes entries, get and isCarrying read them, and clear empties the whole map.
 */
package com.brirerio.mod.client.storage;

import com.brirerio.mod.storage.WickerBasketCarryData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class ClientWickerBasketCarryState {
    private static final Map<UUID, WickerBasketCarryData> CARRIED = new HashMap<>();

    private ClientWickerBasketCarryState() {
    }

    public static void accept(UUID id, CompoundTag nbt) {
        if (nbt == null) {
            CARRIED.remove(id);
        } else {
            WickerBasketCarryData data = WickerBasketCarryData.fromNbt(nbt);
            // A tag that fromNbt cannot turn into data is ignored, so any earlier entry for this
            // player stays in place.
            if (data != null) {
                CARRIED.put(id, data);
            }
        }
    }

    public static void clear() {
        CARRIED.clear();
    }

    public static WickerBasketCarryData get(Player player) {
        return CARRIED.get(player.getUUID());
    }

    public static boolean isCarrying(Player player) {
        return get(player) != null;
    }
}
