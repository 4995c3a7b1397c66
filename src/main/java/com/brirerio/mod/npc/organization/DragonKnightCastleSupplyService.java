/*
 * Refills the supply chests of Dragon Knights castles on a cooldown when a guard soldier asks for
 * supplies at an empty chest. Each castle can hold one Stock record in
 * GarrisonData.generatedSupplyStock, saved through toNbt and fromNbt. The record names the owning
 * general, the food and weapons chest positions, the dimension, and the next game tick at which
 * each chest may refill. register creates the record, either when called directly or through
 * migrateSmallCastle on the first request at a matching small castle. onEmptySupplyRequested
 * checks the soldier, castle, chest, table block and general before refill writes fixed item
 * stacks. Once stopped is set, by the general's death or a failed check, no further refill happens
 * for that record, and no code here clears it.
 */
package com.brirerio.mod.npc.organization;

import com.brirerio.mod.block.garrison.WatchpostBlockAccess;
import com.brirerio.mod.npc.core.NpcRank;
import com.brirerio.mod.npc.core.NpcSupplyRequest;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class DragonKnightCastleSupplyService {
    /**
     * Cooldown in game ticks: 20 per second times 60 gives 1200 ticks, one minute at the normal
     * tick rate.
     */
    private static final long REFILL_COOLDOWN = 20L * 60L;
    /**
     * Entity tag that both the general check and the requester check demand.
     */
    private static final String GUARD_TAG = "mm_dragon_castle_guard";

    private DragonKnightCastleSupplyService() {}

    /**
     * Saved refill state for one castle. register only creates it when the two chest positions
     * differ and both are registered supply chests of the castle.
     */
    static final class Stock {
        final UUID general;
        final BlockPos food;
        final BlockPos weapons;
        final String dimension;
        /**
         * Earliest game time at which each chest may refill; both start at the same value and then
         * advance on their own.
         */
        long nextFood;
        long nextWeapons;
        /**
         * Once true, onEmptySupplyRequested returns false for every request at this castle.
         */
        boolean stopped;

        /**
         * Positions are made immutable so a caller's mutable position cannot later move the stored
         * chests.
         */
        Stock(UUID general, BlockPos food, BlockPos weapons, String dimension, long next) {
            this.general = general;
            this.food = food.immutable();
            this.weapons = weapons.immutable();
            this.dimension = dimension;
            this.nextFood = next;
            this.nextWeapons = next;
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putUUID("General", general);
            nbt.putLong("Food", food.asLong());
            nbt.putLong("Weapons", weapons.asLong());
            nbt.putString("Dimension", dimension);
            nbt.putLong("NextFood", nextFood);
            nbt.putLong("NextWeapons", nextWeapons);
            nbt.putBoolean("Stopped", stopped);
            return nbt;
        }

        static Stock fromNbt(CompoundTag nbt) {
            Stock stock = new Stock(nbt.getUUID("General"), BlockPos.of(nbt.getLong("Food")),
                BlockPos.of(nbt.getLong("Weapons")), nbt.getString("Dimension"), nbt.getLong("NextFood"));
            // The constructor seeds both timers from NextFood, so NextWeapons has to be read
            // separately afterwards.
            stock.nextWeapons = nbt.getLong("NextWeapons");
            stock.stopped = nbt.getBoolean("Stopped");
            return stock;
        }
    }

    static void register(ServerLevel world, GarrisonData castle, MedievalSoldierEntity general,
                         BlockPos food, BlockPos weapons) {
        // The first registration wins: an existing stock, even a stopped one, blocks replacement,
        // and only a living original general may register.
        if (castle.generatedSupplyStock != null || !originalGeneral(general, castle)) return;
        // Rejects using one chest for both roles and rejects chests that are not registered supply
        // chests. The first refill is delayed by REFILL_COOLDOWN from now.
        if (food.equals(weapons)
            || !castle.getSupplyChestPositions().contains(food)
            || !castle.getSupplyChestPositions().contains(weapons)) return;
        castle.generatedSupplyStock = new Stock(general.getUUID(), food, weapons,
            world.dimension().location().toString(), world.getGameTime() + REFILL_COOLDOWN);
        GarrisonManager.get(world).setDirty();
    }

    /**
     * A castle qualifies only while both its kingdom id and its owner id are the Dragon Knights
     * system ids; a castle with any other owner fails.
     */
    private static boolean dragonCastle(GarrisonData castle) {
        return SystemKingdoms.DRAGON_KNIGHTS_ID.equals(castle.getKingdomId())
            && SystemKingdoms.DRAGON_KNIGHTS_KING_ID.equals(castle.getOwnerId());
    }

    /**
     * Accepts only a living, guard-tagged soldier of general rank whose NPC identity points at
     * this castle and at the Dragon Knights kingdom and king.
     */
    private static boolean originalGeneral(MedievalSoldierEntity general, GarrisonData castle) {
        return general.isAlive()
            && general.getNpcRank() == NpcRank.GENERAL
            && general.getTags().contains(GUARD_TAG)
            && castle.getId().equals(general.getNpcIdentity().getCastleId())
            && SystemKingdoms.DRAGON_KNIGHTS_ID.equals(general.getNpcIdentity().getKingdomId())
            && SystemKingdoms.DRAGON_KNIGHTS_KING_ID.equals(general.getNpcIdentity().getOwnerId());
    }

    /**
     * Backfills a stock for the castle with this exact name, using fixed offsets from the center.
     * A center at (100, 64, 200) gives food at (93, 64, 206) and weapons at (95, 64, 206). The
     * first soldier found in the world that passes originalGeneral becomes the owner; if none is
     * found, nothing is registered.
     */
    private static void migrateSmallCastle(ServerLevel world, GarrisonData castle) {
        if (!"Drachenritter – Kleine Burg".equals(castle.getName()) || castle.getCenter() == null) return;
        BlockPos table = castle.getCenter();
        BlockPos food = table.offset(-7, 0, 6);
        BlockPos weapons = table.offset(-5, 0, 6);
        if (!castle.getSupplyChestPositions().contains(food) || !castle.getSupplyChestPositions().contains(weapons)) return;
        for (UUID id : castle.getSoldierIds()) {
            Entity entity = world.getEntity(id);
            if (entity instanceof MedievalSoldierEntity general && originalGeneral(general, castle)) {
                register(world, castle, general, food, weapons);
                return;
            }
        }
    }

    /**
     * Sets the flag and marks data dirty only on the first call, so repeated stops change nothing.
     */
    private static void stop(GarrisonManager manager, Stock stock) {
        if (!stock.stopped) {
            stock.stopped = true;
            manager.setDirty();
        }
    }

    /**
     * Stops the stock only if the dying soldier is its registered general. Deaths of other
     * soldiers, or of soldiers without a known castle, are ignored.
     */
    public static void onGeneralDeath(ServerLevel world, MedievalSoldierEntity soldier) {
        GarrisonManager manager = GarrisonManager.get(world);
        GarrisonData castle = manager.get(soldier.getNpcIdentity().getCastleId());
        if (castle == null) return;
        Stock stock = castle.generatedSupplyStock;
        if (stock != null && stock.general.equals(soldier.getUUID())) stop(manager, stock);
    }

    public static boolean onEmptySupplyRequested(ServerLevel world, MedievalSoldierEntity soldier,
                                                 BlockPos pos, NpcSupplyRequest request) {
        // Only a live, guard-tagged Dragon Knights soldier making a run request at a known
        // position qualifies. A false result means the request was not handled here.
        if (request == null || !request.isRun() || pos == null || !soldier.isAlive()
            || !soldier.getTags().contains(GUARD_TAG)
            || !SystemKingdoms.DRAGON_KNIGHTS_ID.equals(soldier.getNpcIdentity().getKingdomId())
            || !SystemKingdoms.DRAGON_KNIGHTS_KING_ID.equals(soldier.getNpcIdentity().getOwnerId())) return false;
        GarrisonManager manager = GarrisonManager.get(world);
        UUID castleId = soldier.getNpcIdentity().getCastleId();
        if (castleId == null) return false;
        GarrisonData castle = manager.get(castleId);
        if (castle == null) return false;
        Stock stock = castle.generatedSupplyStock;
        if (stock != null && stock.stopped) return false;
        // A castle that lost its Dragon Knights kingdom or owner stops its stock for good instead
        // of merely skipping this request.
        if (!dragonCastle(castle)) {
            if (stock != null) stop(manager, stock);
            return false;
        }
        String dimension = world.dimension().location().toString();
        // A stock recorded for a different dimension than the castle center is stopped.
        if (stock != null && !stock.dimension.equals(castle.getCenterDimension())) {
            stop(manager, stock);
            return false;
        }
        if (!dimension.equals(castle.getCenterDimension()) || !castle.getSupplyChestPositions().contains(pos)
            || !world.hasChunkAt(pos)) return false;
        BlockState state = world.getBlockState(pos);
        // Only an empty single chest is refilled, so a double chest or any leftover item blocks
        // the refill.
        if (!state.is(Blocks.CHEST)
            || state.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE
            || !(world.getBlockEntity(pos) instanceof ChestBlockEntity chest) || !chest.isEmpty()) return false;
        // Without a stock, only the two fixed small-castle chest positions can lead to migration.
        // With a stock, only its own food or weapons chest counts.
        if (stock == null) {
            BlockPos center = castle.getCenter();
            if (center == null || !"Drachenritter – Kleine Burg".equals(castle.getName())
                || (!pos.equals(center.offset(-7, 0, 6)) && !pos.equals(center.offset(-5, 0, 6)))) return false;
        } else if (!pos.equals(stock.food) && !pos.equals(stock.weapons)) {
            return false;
        }
        // The castle center must hold a watchpost block entity bound to this castle id; otherwise
        // the request is refused and the stock is left as it is.
        BlockPos table = castle.getCenter();
        if (table == null || !world.hasChunkAt(table)
            || !(world.getBlockEntity(table) instanceof WatchpostBlockAccess access)
            || !castle.getId().equals(access.getCastleId())) return false;
        if (stock == null) {
            // Migration can still register nothing, for example when no original general is found,
            // and then the request is not handled.
            migrateSmallCastle(world, castle);
            stock = castle.generatedSupplyStock;
            if (stock == null) return false;
        }
        boolean food = pos.equals(stock.food);
        // The chest's role comes from its position, and an automatic request for the other supply
        // kind is refused. For example, AUTO_WEAPON at the food chest returns false.
        if (food ? request == NpcSupplyRequest.AUTO_WEAPON : request == NpcSupplyRequest.AUTO_FOOD) return false;
        long now = world.getGameTime();
        // Each chest has its own cooldown. With nextFood 5000 and now 4800 the food chest stays
        // empty, while the weapons chest may still refill.
        if (now < (food ? stock.nextFood : stock.nextWeapons)) return false;
        // The registry record must show the general with health above zero, in this castle, owned
        // by the king and with rank "general". A missing record or any mismatch ends the stock for
        // good.
        SoldierRegistryData record = SoldierRegistryManager.get(world).get(stock.general);
        if (record == null || record.getHealth() <= 0.0F || !castle.getId().equals(record.getCastleId())
            || !SystemKingdoms.DRAGON_KNIGHTS_KING_ID.equals(record.getOwnerId())
            || !"general".equals(record.getRank())) {
            stop(manager, stock);
            return false;
        }
        Entity entity = world.getEntity(stock.general);
        // A general present in the world must still pass originalGeneral; when getEntity returns
        // null, the registry record alone is enough.
        if (entity != null) {
            if (!(entity instanceof MedievalSoldierEntity general) || !originalGeneral(general, castle)) {
                stop(manager, stock);
                return false;
            }
        }
        // The timer moves only after a successful refill, and the data is marked dirty so the new
        // time is saved.
        if (!refill(world, castle, pos, food)) return false;
        if (food) stock.nextFood = now + REFILL_COOLDOWN;
        else stock.nextWeapons = now + REFILL_COOLDOWN;
        manager.setDirty();
        return true;
    }

    /**
     * Repeats the chest checks on the given position, then fills from slot 0. Food uses slots 0 to
     * 8: four bread, two beef, two carrot and one potato stack of 64 each. Weapons use slots 0 to
     * 22 with 23 single items, within the 27 slots of a single chest.
     */
    private static boolean refill(ServerLevel world, GarrisonData castle, BlockPos pos, boolean food) {
        if (!world.hasChunkAt(pos) || !castle.getSupplyChestPositions().contains(pos)) return false;
        BlockState state = world.getBlockState(pos);
        if (!state.is(Blocks.CHEST)
            || state.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE
            || !(world.getBlockEntity(pos) instanceof ChestBlockEntity chest) || !chest.isEmpty()) return false;
        int slot = 0;
        if (food) {
            slot = put(chest, slot, Items.BREAD, 4, 64);
            slot = put(chest, slot, Items.COOKED_BEEF, 2, 64);
            slot = put(chest, slot, Items.CARROT, 2, 64);
            put(chest, slot, Items.BAKED_POTATO, 1, 64);
        } else {
            slot = put(chest, slot, Items.IRON_SWORD, 4, 1);
            slot = put(chest, slot, ModItems.IRON_GUARD_SPEAR, 4, 1);
            slot = put(chest, slot, Items.BOW, 6, 1);
            slot = put(chest, slot, Items.CROSSBOW, 2, 1);
            slot = put(chest, slot, Items.IRON_AXE, 3, 1);
            put(chest, slot, ModItems.ORDER_SHIELD_NETHERITE, 4, 1);
        }
        // Marks the block entity changed so the new contents are saved.
        chest.setChanged();
        return true;
    }

    // Fills consecutive slots and returns the next free slot.
    private static int put(ChestBlockEntity chest, int slot, Item item, int stacks, int count) {
        // slot is a running index; the caller must keep slot plus stacks within the chest's slot
        // count.
        for (int i = 0; i < stacks; i++) chest.setItem(slot++, new ItemStack(item, count));
        return slot;
    }
}
