// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.startup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.emi.emi.runtime.EmiReloadManager;
import mezz.jei.library.startup.JeiStarter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The client's renderers in the start (dist CLIENT): after the renderer events it builds every
 * registered renderer (constructors run, layers bake) and posts AddLayers; once the player is in,
 * it runs the recipe viewers' plugins (EMI, JEI). The `render` action runs one frame of every
 * renderer near the player; `viewers` runs the recipe viewers again. Nothing is drawn: the buffers count vertices.
 */
final class ClientRenderers {
    private ClientRenderers() {
    }

    /** Builds the renderers from what the renderer events registered, then posts AddLayers. */
    static void build(ModLoader loader) {
        Minecraft mc = Minecraft.getInstance();
        mc.getEntityModels().onResourceManagerReload(null);
        mc.getBlockEntityRenderDispatcher().onResourceManagerReload(null);
        EntityRenderDispatcher entities = mc.getEntityRenderDispatcher();
        entities.onResourceManagerReload(null);
        loader.post(new EntityRenderersEvent.AddLayers(entities.getRenderers(), entities.getSkinMap(), entities.context()));
        System.out.println("renderers: " + entities.getRenderers().size() + " entity, " + entities.getSkinMap().size() + " player, "
                + mc.getBlockEntityRenderDispatcher().getRenderers().size() + " block entity ("
                + EntityRenderersEvent.LAYER_DEFINITIONS.size() + " mod model layers)");
    }

    /** Runs the recipe viewers' plugins against the client level's recipes and reports what each registered. */
    static void recipeViewers(Session s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            s.emit("recipe viewers: no client level");
            return;
        }
        for (EmiReloadManager.PluginResult r : EmiReloadManager.reload(mc.level.getRecipeManager())) s.emit("EMI plugin " + r);
        for (JeiStarter.PluginResult r : JeiStarter.start(mc.level.getRecipeManager())) s.emit("JEI plugin " + r);
    }

    /** One frame of every entity and block entity renderer within RADIUS blocks of the player, the player and its hands. */
    static void renderAround(Session s, int radius) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) throw new IllegalStateException("no client player");
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
        PoseStack pose = new PoseStack();
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        int light = LightTexture.FULL_BRIGHT;
        Map<String, Integer> done = new TreeMap<>();
        EntityRenderDispatcher entities = mc.getEntityRenderDispatcher();
        List<Entity> around = new ArrayList<>();
        s.player.serverLevel().getAllEntities().forEach(around::add);
        for (Entity e : around) {
            if (e == s.player || e.distanceTo(s.player) > radius) continue;
            if (entities.render(e, e.getX() - mc.player.getX(), e.getY() - mc.player.getY(), e.getZ() - mc.player.getZ(),
                    e.getYRot(), partialTick, pose, buffers, light)) {
                done.merge(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString(), 1, Integer::sum);
            }
        }
        if (entities.render(mc.player, 0, 0, 0, mc.player.getYRot(), partialTick, pose, buffers, light)) done.merge("player", 1, Integer::sum);
        for (BlockEntity be : s.player.serverLevel().blockEntityList()) {
            BlockPos p = be.getBlockPos();
            if (Math.sqrt(p.distToCenterSqr(s.player.position())) > radius) continue;
            pose.pushPose();
            pose.translate(p.getX() - mc.player.getX(), p.getY() - mc.player.getY(), p.getZ() - mc.player.getZ());
            if (mc.getBlockEntityRenderDispatcher().render(be, partialTick, pose, buffers)) {
                done.merge(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()).toString(), 1, Integer::sum);
            }
            pose.popPose();
        }
        net.minecraft.client.Camera camera = new net.minecraft.client.Camera();
        camera.setup(mc.level, mc.player, false, false, partialTick);
        for (var stage : List.of(net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES)) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(stage,
                    pose, new org.joml.Matrix4f(), new org.joml.Matrix4f(), mc.player.tickCount, mc.getTimer(), camera));
        }
        entities.getItemInHandRenderer().renderHandsWithItems(partialTick, pose, buffers, mc.player, light);
        int items = mc.getItemRenderer().renderedCount();
        s.emit("rendered " + (done.isEmpty() ? "nothing" : done.toString()) + ", " + buffers.vertexCount() + " vertices, "
                + items + " item stacks so far");
    }

    /** Draws one stack in every display context through the item renderer (custom item renderers run). */
    static void renderItem(Session s, ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
        Map<String, Integer> vertices = new LinkedHashMap<>();
        for (ItemDisplayContext context : ItemDisplayContext.values()) {
            int before = buffers.vertexCount();
            mc.getItemRenderer().renderStatic(stack, context, LightTexture.FULL_BRIGHT,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, new PoseStack(), buffers, mc.level, 0);
            vertices.put(context.name().toLowerCase(java.util.Locale.ROOT), buffers.vertexCount() - before);
        }
        s.emit("rendered " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ": vertices by context " + vertices);
    }

    static {
        Session.ACTIONS.put("render", (s, a) -> {
            renderAround(s, a.length > 0 ? Integer.parseInt(a[0]) : 32);
            return true;
        });
        Session.ACTIONS.put("renderitem", (s, a) -> {
            ItemStack stack = a.length > 0
                    ? new ItemStack(BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(a[0])))
                    : s.player.getMainHandItem();
            renderItem(s, stack);
            return true;
        });
        Session.ACTIONS.put("viewers", (s, a) -> {
            recipeViewers(s);
            return true;
        });
    }
}
