/*
 * A screen that lets a player switch a kingdom's raid preparation on or off and cycle through
 * three ammunition choices, starting from the values passed to the constructor. Save and Reset
 * each send the kingdom id, the current choices and a reset flag through
 * ForgeRaidSetupNetworking.send, then close the screen. When editable is false, the toggles and
 * both submit buttons are disabled, and only Close works. render draws the fixed explanatory text
 * above the buttons and a status line below them.
 */
package com.brirerio.mod.client.screen;

import com.brirerio.mod.network.ForgeRaidSetupNetworking;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Confirms or adjusts a kingdom's configurable raid preparation. */
public final class RaidSetupScreen extends Screen {
    private final UUID kingdom;
    private boolean enabled;
    private int ammo;
    /**
     * firstVictory only switches the heading that render shows.
     */
    private final boolean firstVictory;
    /**
     * When true, the reset button is disabled and the footer reports that defaults are in use.
     */
    private final boolean defaults;
    private final boolean editable;
    private Button enabledButton;
    private Button ammoButton;

    public RaidSetupScreen(UUID kingdom, boolean enabled, int ammo, boolean firstVictory,
                           boolean defaults, boolean editable) {
        super(Component.translatable("gui.medieval-machinery.raid.title"));
        this.kingdom = kingdom;
        this.enabled = enabled;
        // Clamping keeps the value inside the range the cycle and the label switch expect: 5
        // becomes 2 and -1 becomes 0.
        this.ammo = Math.max(0, Math.min(2, ammo));
        this.firstVictory = firstVictory;
        this.defaults = defaults;
        this.editable = editable;
    }

    @Override
    protected void init() {
        int left = this.width / 2 - 155;
        int y = this.height / 2 - 46;
        // The lambda reads enabledButton, which is assigned when this expression returns, so the
        // field is set before any click can arrive.
        this.enabledButton = this.addRenderableWidget(Button.builder(this.enabledText(), button -> {
            this.enabled = !this.enabled;
            this.enabledButton.setMessage(this.enabledText());
        }).bounds(left, y, 310, 20).build());
        this.ammoButton = this.addRenderableWidget(Button.builder(this.ammoText(), button -> {
            // The value cycles 0, 1, 2 and back to 0. From 2, (2+1)%3 gives 0.
            this.ammo = (this.ammo + 1) % 3;
            this.ammoButton.setMessage(this.ammoText());
        }).bounds(left, y + 26, 310, 20).build());
        // The buttons are disabled after they are built, which keeps them visible but ignores
        // clicks when the player cannot edit.
        this.enabledButton.active = this.editable;
        this.ammoButton.active = this.editable;
        // Save sends the current choices with reset false. Reset, below, sends the same choices
        // with reset true. Close sends nothing, so unsaved toggles are dropped.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.raid.save"), button -> {
            this.submit(false);
            this.onClose();
        }).bounds(left, y + 56, 148, 20).build()).active = this.editable;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.raid.default"), button -> {
            this.submit(true);
            this.onClose();
        }).bounds(left + 162, y + 56, 148, 20).build()).active = this.editable && !this.defaults;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.medieval-machinery.raid.close"), button -> this.onClose())
                .bounds(this.width / 2 - 75, y + 84, 150, 20).build());
    }

    private Component enabledText() {
        return Component.translatable("gui.medieval-machinery.raid.enabled", Component.translatable(
                this.enabled ? "gui.medieval-machinery.raid.on" : "gui.medieval-machinery.raid.off"));
    }

    private Component ammoText() {
        // The default branch labels ammo 0, the only value left once the clamp and the cycle hold
        // ammo to 0..2.
        String key = switch (this.ammo) {
            case 1 -> "gui.medieval-machinery.raid.heavy";
            case 2 -> "gui.medieval-machinery.raid.tnt";
            default -> "gui.medieval-machinery.raid.stone";
        };
        return Component.translatable("gui.medieval-machinery.raid.ammo", Component.translatable(key));
    }

    private void submit(boolean reset) {
        ForgeRaidSetupNetworking.send(this.kingdom, this.enabled, this.ammo, reset);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The text starts 122 pixels above centre. Its last line, at height/2-64, sits above the
        // first button at height/2-46. The footer at height/2+74 sits below the Close button,
        // which spans height/2+38 to +58.
        int y = this.height / 2 - 122;
        context.drawCenteredString(this.font, Component.translatable(this.firstVictory
                ? "gui.medieval-machinery.raid.victory" : "gui.medieval-machinery.raid.title"),
                this.width / 2, y, 0xE7D8A7);
        context.drawCenteredString(this.font, Component.translatable("gui.medieval-machinery.raid.interval"),
                this.width / 2, y + 17, 0xE0E0E0);
        context.drawCenteredString(this.font, Component.translatable("gui.medieval-machinery.raid.strength"),
                this.width / 2, y + 30, 0xE0E0E0);
        context.drawCenteredString(this.font, Component.translatable("gui.medieval-machinery.raid.cannons"),
                this.width / 2, y + 45, 0xE0E0E0);
        context.drawCenteredString(this.font, Component.translatable("gui.medieval-machinery.raid.warning"),
                this.width / 2, y + 58, 0xE9B48F);
        // A missing permission takes priority over the defaults message. Otherwise the footer
        // tells defaults apart from a custom override.
        context.drawCenteredString(this.font, Component.translatable(!this.editable
                ? "gui.medieval-machinery.raid.no_permission"
                : this.defaults
                ? "gui.medieval-machinery.raid.using_defaults"
                : "gui.medieval-machinery.raid.override"),
                this.width / 2, this.height / 2 + 74, 0xAFAFAF);
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
