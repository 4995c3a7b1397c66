// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.npc;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

public class VillagerTrades {
    /** Offers by profession and villager level (1 novice to 5 master). */
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> TRADES = new HashMap<>();

    static {
        TRADES.put(VillagerProfession.ARMORER, toIntMap(
                new ItemListing[] {new EmeraldForItems(Items.COAL, 15, 16, 2), new ItemsForEmeralds(Items.CHAINMAIL_BOOTS, 1, 1, 12, 1),
                        new ItemsForEmeralds(Items.CHAINMAIL_HELMET, 1, 1, 12, 1)},
                new ItemListing[] {new EmeraldForItems(Items.IRON_INGOT, 4, 12, 10), new ItemsForEmeralds(Items.BELL, 36, 1, 12, 5)},
                new ItemListing[] {new EmeraldForItems(Items.LAVA_BUCKET, 1, 12, 20), new EmeraldForItems(Items.DIAMOND, 1, 12, 20),
                        new ItemsForEmeralds(Items.SHIELD, 5, 1, 12, 10)},
                new ItemListing[] {new ItemsForEmeralds(Items.DIAMOND_LEGGINGS, 14, 1, 3, 15), new ItemsForEmeralds(Items.DIAMOND_BOOTS, 8, 1, 3, 15)},
                new ItemListing[] {new ItemsForEmeralds(Items.DIAMOND_HELMET, 8, 1, 3, 30), new ItemsForEmeralds(Items.DIAMOND_CHESTPLATE, 16, 1, 3, 30)}));
    }

    private static Int2ObjectMap<ItemListing[]> toIntMap(ItemListing[]... levels) {
        Int2ObjectMap<ItemListing[]> map = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
        for (int i = 0; i < levels.length; i++) map.put(i + 1, levels[i]);
        return map;
    }

    public interface ItemListing {
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }

    /** The villager buys count of an item for one emerald. */
    static class EmeraldForItems implements ItemListing {
        private final Item item;
        private final int count;
        private final int maxUses;
        private final int villagerXp;

        EmeraldForItems(Item item, int count, int maxUses, int villagerXp) {
            this.item = item;
            this.count = count;
            this.maxUses = maxUses;
            this.villagerXp = villagerXp;
        }

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemCost(item, count), new ItemStack(Items.EMERALD), maxUses, villagerXp, 0.05F);
        }
    }

    /** The villager sells count of an item for a number of emeralds. */
    static class ItemsForEmeralds implements ItemListing {
        private final Item item;
        private final int emeraldCost;
        private final int count;
        private final int maxUses;
        private final int villagerXp;

        ItemsForEmeralds(Item item, int emeraldCost, int count, int maxUses, int villagerXp) {
            this.item = item;
            this.emeraldCost = emeraldCost;
            this.count = count;
            this.maxUses = maxUses;
            this.villagerXp = villagerXp;
        }

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemCost(Items.EMERALD, emeraldCost), new ItemStack(item, count), maxUses, villagerXp, 0.05F);
        }
    }
}
