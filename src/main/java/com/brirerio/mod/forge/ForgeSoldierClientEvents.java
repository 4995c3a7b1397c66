/*
 * Client-side glue for the soldier and garrison tools: on the mod bus it registers six menu
 * screens, and through the nested Runtime class on the game bus it ticks a set of static editor
 * helpers, routes the use key to whichever editor is active, and draws their HUDs after the GUI.
 * The editors keep their own state; this class only reads their isEditing() flags and forwards the
 * client or the hit target. Each use-key press goes to at most one editor branch in a fixed
 * priority, and the vanilla use action is cancelled only when that branch consumed the press.
 */
package com.brirerio.mod.forge;

import com.brirerio.mod.client.garrison.CastleAreaEditorClient;
import com.brirerio.mod.client.garrison.RallyPointEditorClient;
import com.brirerio.mod.client.garrison.SupplyChestEditorClient;
import com.brirerio.mod.client.garrison.TaxChestEditorClient;
import com.brirerio.mod.client.garrison.WatchpostScreen;
import com.brirerio.mod.client.network.ClientSoldierNetworking;
import com.brirerio.mod.client.npc.GeneralBodyguardEditorClient;
import com.brirerio.mod.client.npc.MachineAssignmentEditorClient;
import com.brirerio.mod.client.npc.QuartermasterFarmEditorClient;
import com.brirerio.mod.client.npc.ScoutObservationEditorClient;
import com.brirerio.mod.client.npc.SoldierInventoryScreen;
import com.brirerio.mod.client.npc.patrol.PatrolRouteEditorClient;
import com.brirerio.mod.client.screen.machine.cannon.FieldCannonScreen;
import com.brirerio.mod.client.screen.machine.cannon.StationaryCannonScreen;
import com.brirerio.mod.client.storage.WickerBasketScreen;
import com.brirerio.mod.client.workshop.MachineWorkshopScreen;
import com.brirerio.mod.machine.control.BrireRioOperable;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;
import com.brirerio.mod.registry.ModScreenHandlers;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "medieval_machinery", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ForgeSoldierClientEvents {
    private ForgeSoldierClientEvents() {
    }

    /**
     * Screens are bound by menu type, so when a menu of one of these kinds is opened, the matching
     * screen constructor builds its client view.
     */
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModScreenHandlers.SOLDIER_INVENTORY, SoldierInventoryScreen::new);
        event.register(ModScreenHandlers.STATIONARY_CANNON, StationaryCannonScreen::new);
        event.register(ModScreenHandlers.FIELD_CANNON, FieldCannonScreen::new);
        event.register(ModScreenHandlers.WICKER_BASKET, WickerBasketScreen::new);
        event.register(ModScreenHandlers.MACHINE_WORKSHOP, MachineWorkshopScreen::new);
        event.register(ModScreenHandlers.WATCHPOST, WatchpostScreen::new);
    }

    /**
     * The game-bus events live in a nested class because the outer class's annotation subscribes
     * it to the mod bus, and the annotation takes a single bus per class.
     */
    @EventBusSubscriber(modid = "medieval_machinery", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
    public static final class Runtime {
        private Runtime() {
        }

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            Minecraft client = Minecraft.getInstance();
            PatrolRouteEditorClient.clientTick(client);
            GeneralBodyguardEditorClient.clientTick(client);
            MachineAssignmentEditorClient.clientTick(client);
            RallyPointEditorClient.tick(client);
            CastleAreaEditorClient.tick(client);
            SupplyChestEditorClient.tick(client);
            TaxChestEditorClient.tick(client);
        }

        @SubscribeEvent
        public static void use(InputEvent.InteractionKeyMappingTriggered event) {
            // Only the use-item key is handled here; attack and pick-block presses pass through
            // unchanged.
            if (!event.isUseItem()) {
                return;
            }
            Minecraft client = Minecraft.getInstance();
            // With no player or with a screen open, the press is not aimed at the world, so no
            // editor sees it.
            if (client.player == null || client.screen != null) {
                return;
            }
            boolean consumed = false;
            // Among the four area and chest editors, only the first one in editing mode gets the
            // press; if it returns false, the branches below still get a chance.
            if (RallyPointEditorClient.isEditing()) {
                consumed = RallyPointEditorClient.use(client);
            } else if (CastleAreaEditorClient.isEditing()) {
                consumed = CastleAreaEditorClient.use(client);
            } else if (SupplyChestEditorClient.isEditing()) {
                consumed = SupplyChestEditorClient.use(client);
            } else if (TaxChestEditorClient.isEditing()) {
                consumed = TaxChestEditorClient.use(client);
            }
            // The branch order sets the priority: the bodyguard and machine editors act only when
            // the crosshair is on a soldier or an operable entity, otherwise the press falls
            // through to the patrol, scout and farm editors and finally to preferred-supply
            // selection.
            if (consumed) {
                // Already handled by an area or chest editor above.
            } else if (GeneralBodyguardEditorClient.isEditing() && client.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof MedievalSoldierEntity) {
                GeneralBodyguardEditorClient.select(hit.getEntity().getId(), client.player.isShiftKeyDown());
                consumed = true;
            } else if (MachineAssignmentEditorClient.isEditing() && client.hitResult instanceof EntityHitResult machineHit && machineHit.getEntity() instanceof BrireRioOperable) {
                // Sends the targeted machine's entity id. Only entities implementing
                // BrireRioOperable are accepted.
                ClientSoldierNetworking.selectMachineAssignment(0, machineHit.getEntity().getId());
                consumed = true;
            } else if (PatrolRouteEditorClient.isEditing()) {
                // These three editors receive the client and report whether they used the press; a
                // false return lets the vanilla use action run.
                consumed = PatrolRouteEditorClient.handleItemUse(client);
            } else if (ScoutObservationEditorClient.isEditing()) {
                consumed = ScoutObservationEditorClient.handleItemUse(client);
            } else if (QuartermasterFarmEditorClient.isEditing()) {
                consumed = QuartermasterFarmEditorClient.handleItemUse(client);
            } else if (ClientSoldierNetworking.isPreferredSupplyEditing() && client.hitResult instanceof BlockHitResult blockHit
                    && blockHit.getType() == HitResult.Type.BLOCK) {
                // The type check above excludes MISS results, which are also BlockHitResult
                // instances, so only a block that is actually targeted is sent.
                ClientSoldierNetworking.selectPreferredSupply(blockHit.getBlockPos());
                consumed = true;
            }
            if (consumed) {
                // Cancelling stops the vanilla item use, and turning off the swing keeps the hand
                // from animating for a click that an editor took.
                event.setCanceled(true);
                event.setSwingHand(false);
            }
        }

        @SubscribeEvent
        public static void hud(RenderGuiEvent.Post event) {
            RallyPointEditorClient.hud(event.getGuiGraphics());
            CastleAreaEditorClient.hud(event.getGuiGraphics());
            SupplyChestEditorClient.hud(event.getGuiGraphics());
            TaxChestEditorClient.hud(event.getGuiGraphics());
            MachineAssignmentEditorClient.renderHud(event.getGuiGraphics());
            PatrolRouteEditorClient.renderEditorHud(event.getGuiGraphics());
            ScoutObservationEditorClient.renderHud(event.getGuiGraphics());
            QuartermasterFarmEditorClient.renderHud(event.getGuiGraphics());
            GeneralBodyguardEditorClient.renderHud(event.getGuiGraphics());
        }

    }
}
