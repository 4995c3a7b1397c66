/*
 * Holds the client-side state of patrol route editing for one soldier. The server's snapshot,
 * passed to acceptSnapshot, turns editing on or off and supplies the waypoints and the index of
 * the next one. While editing, clientTick watches for the soldier entity, releases the remove
 * latch when the use key is let go, and shows waypoint particles every fourth tick. Use presses
 * become add or remove requests in handleItemUse, and Escape in handleKey ends editing. The local
 * waypoint list changes only through snapshots, never directly from add or remove requests.
 */
package com.brirerio.mod.client.npc.patrol;

import com.brirerio.mod.client.network.ClientSoldierNetworking;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import org.lwjgl.glfw.GLFW;

public final class PatrolRouteEditorClient {
    private static boolean editing;
    /**
     * -1 means no soldier is selected. stopEditing reopens the inventory only for an id of 0 or
     * more.
     */
    private static int soldierEntityId = -1;
    private static UUID soldierUuid;
    private static int nextWaypointIndex;
    private static List<BlockPos> waypoints = List.of();
    private static int particleTicker;
    /**
     * Counts consecutive ticks in which the soldier entity could not be found.
     */
    private static int missingSoldierTicks;
    /**
     * Set by a sneaking use press and cleared by clientTick once the use key is up, so holding the
     * key removes a single point.
     */
    private static boolean removeInputLatched;

    private PatrolRouteEditorClient() {
    }

    public static void register() {
    }

    public static void clientTick(Minecraft client) {
        if (!editing) {
            return;
        }
        // Without a level or player, editing is dropped locally, without telling the server or
        // reopening the inventory as stopEditing does.
        if (client.level == null || client.player == null) {
            resetLocal();
            return;
        }
        if (client.level.getEntity(soldierEntityId) == null) {
            // Allows 40 missing ticks. On the 41st in a row editing stops, and seeing the soldier
            // again resets the count.
            if (++missingSoldierTicks > 40) {
                stopEditing();
                return;
            }
        } else {
            missingSoldierTicks = 0;
        }
        if (!client.options.keyUse.isDown()) {
            removeInputLatched = false;
        }
        // With the pre-increment, particles appear on ticks 4, 8, 12 and so on after a snapshot
        // zeroes the ticker.
        if (++particleTicker % 4 == 0) {
            renderWaypointParticles(client);
        }
    }

    private static void resetLocal() {
        editing = false;
        soldierEntityId = -1;
        soldierUuid = null;
        nextWaypointIndex = 0;
        waypoints = List.of();
        missingSoldierTicks = 0;
        removeInputLatched = false;
    }

    public static boolean isEditing() {
        return editing;
    }

    public static int getSoldierEntityId() {
        return soldierEntityId;
    }

    public static void acceptSnapshot(boolean editMode, int entityId, UUID uuid, int nextIndex, List<BlockPos> points) {
        boolean wasEditing = editing;
        editing = editMode;
        soldierEntityId = editMode ? entityId : -1;
        soldierUuid = editMode ? uuid : null;
        // floorMod keeps the index in range: with 3 points, 5 becomes 2 and -1 becomes 2. An empty
        // list gives 0.
        nextWaypointIndex = points.isEmpty() ? 0 : Math.floorMod(nextIndex, points.size());
        // Copied, so later changes to the caller's list do not reach the editor.
        waypoints = editMode ? List.copyOf(points) : List.of();
        particleTicker = 0;
        missingSoldierTicks = 0;
        removeInputLatched = false;
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && editing && !wasEditing) {
            particleTicker = 0;
        }
    }

    /**
     * Returns true, meaning the use press is consumed, whenever editing is on with a player and
     * level present, even when no request is sent.
     */
    public static boolean handleItemUse(Minecraft client) {
        if (!editing || client.player == null || client.level == null) {
            return false;
        }
        if (client.player.isShiftKeyDown()) {
            // Remove only one point per press of the use key.
            if (!removeInputLatched) {
                ClientSoldierNetworking.removeLastPatrolPoint();
                removeInputLatched = true;
            }
            return true;
        }
        // Only a look at a block adds a point. Otherwise a hint is shown in the action bar.
        if (client.hitResult instanceof BlockHitResult blockHit && blockHit.getType() == HitResult.Type.BLOCK) {
            ClientSoldierNetworking.addPatrolPoint(blockHit.getBlockPos());
        } else {
            client.player.displayClientMessage(Component.translatable("message.medieval-machinery.patrol.look_at_block"), true);
        }
        return true;
    }

    public static boolean handleKey(int key, int action) {
        if (!editing) {
            return false;
        }
        // Only the initial Escape press, not a repeat or a release, ends editing and consumes the
        // key.
        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
            stopEditing();
            return true;
        }
        return false;
    }

    public static void stopEditing() {
        if (!editing) {
            return;
        }
        // The id is saved before the fields are cleared, because reopening the inventory needs it
        // afterwards.
        int returnEntityId = soldierEntityId;
        // The server is told first, then the local state is cleared the same way resetLocal does.
        ClientSoldierNetworking.stopPatrolEditing();
        editing = false;
        soldierEntityId = -1;
        soldierUuid = null;
        nextWaypointIndex = 0;
        waypoints = List.of();
        missingSoldierTicks = 0;
        removeInputLatched = false;
        if (returnEntityId >= 0) {
            ClientSoldierNetworking.openSoldierInventory(returnEntityId);
        }
    }

    /**
     * Draws three centred lines at y=18, 31 and 44: heading, instructions and waypoint count.
     */
    public static void renderEditorHud(GuiGraphics context) {
        if (!editing) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            return;
        }
        Component heading = Component.translatable("screen.medieval-machinery.patrol.editor_heading");
        Component instructions = Component.translatable("screen.medieval-machinery.patrol.editor_instructions");
        Component count = Component.translatable("screen.medieval-machinery.patrol.waypoints", waypoints.size());
        int centerX = client.getWindow().getGuiScaledWidth() / 2;
        int y = 18;
        context.drawString(client.font, heading, centerX - client.font.width(heading) / 2, y, 0xFFFFFF);
        context.drawString(client.font, instructions, centerX - client.font.width(instructions) / 2, y + 13, 0xE0E0E0);
        context.drawString(client.font, count, centerX - client.font.width(count) / 2, y + 26, 0xC0C0C0);
    }

    /**
     * Each waypoint gets five particles 1.08 above the block's base: one a further 0.25 up over
     * the centre and four offset 0.28 along X and Z. For example, (10,64,-3) centres on (10.5,
     * 65.08, -2.5). The next waypoint uses happy-villager particles and the others use end-rod
     * particles.
     */
    private static void renderWaypointParticles(Minecraft client) {
        if (client.level == null) {
            return;
        }
        for (int i = 0; i < waypoints.size(); i++) {
            BlockPos pos = waypoints.get(i);
            double x = pos.getX() + 0.5D;
            double y = pos.getY() + 1.08D;
            double z = pos.getZ() + 0.5D;
            boolean next = i == nextWaypointIndex;
            SimpleParticleType particle = next ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.END_ROD;
            client.level.addParticle(particle, x, y + 0.25D, z, 0.0D, 0.015D, 0.0D);
            client.level.addParticle(particle, x + 0.28D, y, z, 0.0D, 0.01D, 0.0D);
            client.level.addParticle(particle, x - 0.28D, y, z, 0.0D, 0.01D, 0.0D);
            client.level.addParticle(particle, x, y, z + 0.28D, 0.0D, 0.01D, 0.0D);
            client.level.addParticle(particle, x, y, z - 0.28D, 0.0D, 0.01D, 0.0D);
        }
    }
}
