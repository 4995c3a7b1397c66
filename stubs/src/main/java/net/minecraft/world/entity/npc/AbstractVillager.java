// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements Npc {
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public void setTradingPlayer(Player player) { this.tradingPlayer = player; }

    public boolean isTrading() { return tradingPlayer != null; }

    public MerchantOffers getOffers() {
        if (level().isClientSide) throw new IllegalStateException("Cannot load Villager offers on the client");
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    public void overrideOffers(MerchantOffers offers) { this.offers = offers; }

    public int getVillagerXp() { return 0; }

    protected abstract void updateTrades();

    /** Picks up to maxNumbers distinct listings at random and adds the offers they produce. */
    protected void addOffersFromItemListings(MerchantOffers offers, VillagerTrades.ItemListing[] listings, int maxNumbers) {
        List<VillagerTrades.ItemListing> pool = new ArrayList<>(Arrays.asList(listings));
        int added = 0;
        while (added < maxNumbers && !pool.isEmpty()) {
            VillagerTrades.ItemListing listing = pool.remove(random.nextInt(pool.size()));
            MerchantOffer offer = listing.getOffer(this, random);
            if (offer != null) {
                offers.add(offer);
                added++;
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }
}
