/*
 * Menu for assigning or clearing a quartermaster soldier's composter and up to three fields,
 * opened over a parent screen. Buttons read the soldier looked up by id in the client level.
 * Assigning closes to the world and hands off to QuartermasterFarmEditorClient, while clearing
 * sends a network request directly. The soldier's synced field count can lag behind a removal, so
 * the screen keeps an optimistic count for up to 20 ticks. refreshButtons, run on init, on every
 * tick and after a removal, relabels and enables the buttons from that count.
 */
package com.brirerio.mod.client.npc;

import com.brirerio.mod.client.network.ClientSoldierNetworking;
import com.brirerio.mod.npc.entity.MedievalSoldierEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class QuartermasterFarmManageScreen extends Screen {
    private final Screen parent;
    private final int soldierId;
    /**
     * Three slots, matching the three-field limit that startField enforces.
     */
    private final Button[] fieldButtons = new Button[3];
    private Button composterButton;
    /**
     * -1 means no pending guess; otherwise it holds the field count expected after a removal, used
     * until the tracked count matches or the ticks run out.
     */
    private int optimisticFieldCount = -1;
    /**
     * Countdown in screen ticks for how long the optimistic count may override the tracked one.
     */
    private int optimisticFieldTicks;

    QuartermasterFarmManageScreen(Screen parent, int soldierId) {
        super(Component.translatable("screen.medieval-machinery.quartermaster.manage"));
        this.parent = parent;
        this.soldierId = soldierId;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // The composter button sits 82 pixels above centre, field rows at top+32, +58 and +84, and
        // the back button at top+118.
        int top = this.height / 2 - 82;
        this.composterButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            var soldier = soldier();
            // A soldier that already has a composter gets it cleared in place; a missing soldier
            // falls into the assign branch.
            if (soldier != null && soldier.hasQuartermasterComposter()) {
                ClientSoldierNetworking.clearQuartermasterComposter(this.soldierId);
            } else {
                QuartermasterFarmEditorClient.startComposter(this.soldierId);
                closeToWorld();
            }
        }).bounds(cx - 95, top, 190, 20).build());
        for (int i = 0; i < 3; i++) {
            int index = i;
            this.fieldButtons[i] = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
                var soldier = soldier();
                // A pending optimistic count wins, so a second click within the sync delay acts on
                // the layout the player sees.
                int count = this.optimisticFieldCount >= 0 ? this.optimisticFieldCount
                    : soldier == null ? 0 : soldier.getQuartermasterFieldCount();
                // A slot below the count removes that field, the slot equal to it (if under three)
                // assigns the next, and higher slots do nothing; with count 2, slots 0 and 1
                // remove and slot 2 assigns.
                if (index < count) {
                    ClientSoldierNetworking.removeQuartermasterField(this.soldierId, index);
                    // Removing from count 2 makes the screen show 1 for up to 20 ticks.
                    this.optimisticFieldCount = Math.max(0, count - 1);
                    this.optimisticFieldTicks = 20;
                    refreshButtons();
                } else if (index == count && count < 3) {
                    QuartermasterFarmEditorClient.startField(this.soldierId, count);
                    closeToWorld();
                }
            }).bounds(cx - 95, top + 32 + i * 26, 190, 20).build());
        }
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
            .bounds(cx - 50, top + 118, 100, 20)
            .build());
        refreshButtons();
    }

    @Override
    public void tick() {
        super.tick();
        if (this.optimisticFieldTicks > 0) {
            this.optimisticFieldTicks--;
        }
        // Refreshing every tick keeps labels in step with synced entity data and lets the
        // optimistic count expire.
        refreshButtons();
    }

    private void refreshButtons() {
        var soldier = soldier();
        int trackedCount = soldier == null ? 0 : soldier.getQuartermasterFieldCount();
        // Once the synced count equals the guess, the guess is dropped early.
        if (this.optimisticFieldCount >= 0 && trackedCount == this.optimisticFieldCount) {
            this.optimisticFieldCount = -1;
            this.optimisticFieldTicks = 0;
        }
        // An expired guess falls back to the tracked count even if the server never reached it.
        if (this.optimisticFieldTicks <= 0) {
            this.optimisticFieldCount = -1;
        }
        // Example: tracked 2 with an optimistic 1 and ticks left gives count 1.
        int count = this.optimisticFieldCount >= 0 ? this.optimisticFieldCount : trackedCount;
        boolean hasComposter = soldier != null && soldier.hasQuartermasterComposter();
        if (this.composterButton != null) {
            this.composterButton.setMessage(Component.translatable(hasComposter
                ? "screen.medieval-machinery.quartermaster.composter_remove"
                : "screen.medieval-machinery.quartermaster.assign_composter"));
        }
        for (int i = 0; i < this.fieldButtons.length; i++) {
            var button = this.fieldButtons[i];
            // Skips slots that init has not created yet.
            if (button == null) {
                continue;
            }
            if (i < count) {
                button.active = true;
                button.setMessage(Component.translatable(
                    "screen.medieval-machinery.quartermaster.field_remove", i + 1));
            } else if (i == count && count < 3) {
                button.active = true;
                button.setMessage(Component.translatable(
                    "screen.medieval-machinery.quartermaster.field_assign", i + 1));
            } else {
                // Slots beyond the next free one are disabled, so fields fill in order.
                button.active = false;
                button.setMessage(Component.translatable(
                    "screen.medieval-machinery.quartermaster.field_free", i + 1));
            }
        }
    }

    private MedievalSoldierEntity soldier() {
        // Returns null when there is no client or level, or when the id does not resolve to a
        // MedievalSoldierEntity.
        return this.minecraft != null && this.minecraft.level != null
            && this.minecraft.level.getEntity(this.soldierId) instanceof MedievalSoldierEntity soldier ? soldier : null;
    }

    /**
     * Clears all screens instead of returning to the parent, so the world is in view for block
     * picking.
     */
    private void closeToWorld() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        // The title sits 108 pixels above centre, over the composter button; the help line is 68
        // below centre.
        context.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 108, 0xffffff);
        context.drawCenteredString(this.font,
            Component.translatable("screen.medieval-machinery.quartermaster.field_help"),
            this.width / 2, this.height / 2 + 68, 0xd0d0d0);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen, unlike closeToWorld.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }
}
