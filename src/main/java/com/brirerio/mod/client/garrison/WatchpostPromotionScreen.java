/*
 * Lists up to six soldiers who can be promoted at a watchpost. Each is a button whose label shows
 * name, level, target rank and emerald and diamond cost, with a requirements line drawn under it.
 * Clicking a button sends the watchpost position and the soldier id through
 * ForgeWatchpostNetworking.promote, then closes the screen. Cancel closes without sending
 * anything. The options are copied at construction, so the shown list stays fixed while the screen
 * is open.
 */
package com.brirerio.mod.client.garrison;

import com.brirerio.mod.network.ForgeWatchpostNetworking;
import com.brirerio.mod.screen.garrison.WatchpostScreenHandler;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class WatchpostPromotionScreen extends Screen {
    private final BlockPos watchpostPos;
    private final List<WatchpostScreenHandler.PromotionOption> options;

    public WatchpostPromotionScreen(BlockPos watchpostPos, List<WatchpostScreenHandler.PromotionOption> options) {
        super(Component.translatable("gui.medieval-machinery.watchpost.promotion_title"));
        this.watchpostPos = watchpostPos;
        // List.copyOf also rejects null elements with a NullPointerException.
        this.options = options == null ? List.of() : List.copyOf(options);
    }

    @Override
    protected void init() {
        // Buttons start at y 52 and step by 36. render draws each requirement line from y 74 with
        // the same step, so the text sits 22 px below its button. For example, the second button
        // is at 88 and its text at 110.
        int y = 52;
        // Options beyond the sixth are skipped here and in render alike.
        for (int i = 0; i < Math.min(6, options.size()); i++) {
            WatchpostScreenHandler.PromotionOption option = options.get(i);
            // Any target rank other than "general" is labelled Hauptmann.
            String target = "general".equals(option.targetRank()) ? "General" : "Hauptmann";
            Component label = Component.literal(option.name() + " Lv." + option.level() + " -> " + target
                    + " | " + option.emeraldCost() + " Sm + " + option.diamondCost() + " Dia");
            addRenderableWidget(Button.builder(label, button -> promote(option))
                    .bounds(this.width / 2 - 150, y, 300, 20)
                    .build());
            y += 36;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(this.width / 2 - 75, this.height - 36, 150, 20)
                .build());
    }

    private void promote(WatchpostScreenHandler.PromotionOption option) {
        // Without a client player nothing is sent and the screen stays open.
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        ForgeWatchpostNetworking.promote(watchpostPos, option.soldierId());
        onClose();
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of render.
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.renderBackground(context, mouseX, mouseY, delta);
        context.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        // An empty list gets only the notice and the Cancel button.
        if (options.isEmpty()) {
            context.drawCenteredString(this.font, Component.translatable("gui.medieval-machinery.watchpost.no_promotions"), this.width / 2, 62, 0xAAAAAA);
        } else {
            int y = 74;
            for (int i = 0; i < Math.min(6, options.size()); i++) {
                WatchpostScreenHandler.PromotionOption option = options.get(i);
                String req = "Voraussetzungen: Lv " + option.level() + "/" + option.requiredLevel() + ", Ritter " + option.knightCount() + "/" + option.requiredKnights();
                // The soldier count is shown only when the option requires soldiers.
                if (option.requiredSoldiers() > 0) {
                    req += ", Soldaten " + option.soldierCount() + "/" + option.requiredSoldiers();
                }
                context.drawCenteredString(this.font, Component.literal(req), this.width / 2, y, 0xBBBBBB);
                y += 36;
            }
        }
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
