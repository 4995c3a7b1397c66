// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.animatable.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Client-side renderers an item hands out; nothing is drawn here, so the defaults return null. */
public interface GeoRenderProvider {
    GeoRenderProvider DEFAULT = new GeoRenderProvider() {
    };

    /** The provider a GeoItem hands out (its createGeoRenderer), else DEFAULT. */
    static GeoRenderProvider of(ItemStack stack) {
        return of(stack.getItem());
    }

    /** Asked once per item; the provider is kept. */
    static GeoRenderProvider of(net.minecraft.world.item.Item item) {
        if (!(item instanceof software.bernie.geckolib.animatable.SingletonGeoAnimatable geo)) {
            return DEFAULT;
        }
        return Cache.BY_ITEM.computeIfAbsent(item, i -> {
            GeoRenderProvider[] found = {DEFAULT};
            geo.createGeoRenderer(p -> found[0] = p);
            return found[0];
        });
    }

    final class Cache {
        private static final java.util.Map<net.minecraft.world.item.Item, GeoRenderProvider> BY_ITEM =
                new java.util.concurrent.ConcurrentHashMap<>();

        private Cache() {
        }
    }

    default <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(T livingEntity, ItemStack itemStack,
            EquipmentSlot equipmentSlot, HumanoidModel<T> original) {
        return null;
    }
}
