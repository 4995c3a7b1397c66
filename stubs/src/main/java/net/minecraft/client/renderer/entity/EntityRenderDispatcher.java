// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Holds one renderer per entity type (vanilla ones the mod uses, then the registered providers) and the player renderers. */
public class EntityRenderDispatcher {
    private final ItemRenderer itemRenderer;
    private final ItemInHandRenderer itemInHandRenderer;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    private EntityRendererProvider.Context context;

    public EntityRenderDispatcher(Minecraft minecraft, ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, this, itemRenderer);
    }

    /** Builds every renderer (their constructors run and bake their layers). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onResourceManagerReload(Object resourceManager) {
        Minecraft client = Minecraft.getInstance();
        context = new EntityRendererProvider.Context(this, itemRenderer, client.getBlockRenderer(), itemInHandRenderer,
                client.getModelManager(), client.getEntityModels(), client.font);
        Map<EntityType<?>, EntityRenderer<?>> built = new LinkedHashMap<>();
        // Only the villager renderer is built from vanilla here, while Minecraft builds one for
        // every vanilla entity type, so other vanilla types have no renderer unless a provider is
        // registered for them.
        built.put(EntityType.VILLAGER, new VillagerRenderer(context));
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : EntityRenderersEvent.ENTITY_RENDERERS.entrySet()) {
            try {
                built.put(e.getKey(), ((EntityRendererProvider) e.getValue()).create(context));
            } catch (RuntimeException ex) {
                throw new IllegalStateException("Failed to create entity renderer for " + e.getKey(), ex);
            }
        }
        renderers = built;
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> players = new LinkedHashMap<>();
        players.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        players.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        playerRenderers = players;
    }

    public EntityRendererProvider.Context context() {
        return context;
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        return renderers;
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Every client player gets the wide-arm renderer here, whereas Minecraft picks the wide or
        // slim one by the player's skin model.
        if (entity instanceof AbstractClientPlayer) {
            return (EntityRenderer<? super T>) playerRenderers.get(PlayerSkin.Model.WIDE);
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Runs the entity's renderer at (x, y, z) relative to the pose; returns whether one ran. */
    public <E extends Entity> boolean render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return false;
        // Unlike Minecraft, which returns nothing and also applies the renderer's offset and draws
        // shadow, fire and hitboxes, this stub only translates, runs the renderer and reports
        // whether one existed.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
        return true;
    }
}
