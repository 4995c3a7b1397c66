/*
 * Shows the machine workshop container together with a recipe book panel and, over a 4x4 grid, the
 * ghost recipe's ingredient counts. The init method decides narrow layout and lets the book place
 * the panel's left edge, which the toggle button and the counts then use. The render method either
 * covers the panel with the book, in narrow mode with the book open, or draws book, container,
 * ghost recipe and counts in that order. Clicks, keys and typed characters go to the book first
 * and reach the container only if the book does not consume them. A click counts as outside only
 * when it misses both the book and the panel.
 */
package com.brirerio.mod.client.workshop;

import com.brirerio.mod.BrireRio;
import com.brirerio.mod.recipe.workshop.MachineWorkshopRecipe;
import com.brirerio.mod.screen.workshop.MachineWorkshopScreenHandler;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.gui.screens.recipebook.RecipeUpdateListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;

public final class MachineWorkshopScreen
        extends AbstractContainerScreen<MachineWorkshopScreenHandler>
        implements RecipeUpdateListener {
    private static final ResourceLocation TEXTURE =
            BrireRio.id("textures/gui/machine_workshop.png");

    private final MachineWorkshopRecipeBookWidget recipeBook = new MachineWorkshopRecipeBookWidget();
    private boolean narrow;
    private ImageButton recipeBookButton;

    public MachineWorkshopScreen(MachineWorkshopScreenHandler handler,
                                 Inventory playerInventory,
                                 Component title) {
        super(handler, playerInventory, title);

        // The background blit in renderBg draws a texture of exactly this 176 by 184 size at 1:1.
        this.imageWidth = 176;
        this.imageHeight = 184;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 90;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        super.init();

        // Below 410 pixels wide the layout is narrow, and an open book then covers the panel
        // instead of sitting beside it.
        this.narrow = this.width < 410;
        this.recipeBook.init(
                this.width,
                this.height,
                this.minecraft,
                this.narrow,
                (RecipeBookMenu<?, ?>) this.menu
        );
        // The book decides the panel's left edge, and the button and ghost counts derive their
        // positions from leftPos.
        this.leftPos = this.recipeBook.updateScreenPosition(this.width, this.imageWidth);

        // The button sits 5 pixels right of the panel's left edge and 49 above the vertical
        // centre, and its callback recomputes leftPos after toggling because the book's visibility
        // moves the panel.
        this.recipeBookButton = new ImageButton(
                this.leftPos + 5, this.height / 2 - 49,
                20, 18,
                RecipeBookComponent.RECIPE_BUTTON_SPRITES,
                button -> {
                    this.recipeBook.toggleVisibility();
                    this.leftPos = this.recipeBook.updateScreenPosition(this.width, this.imageWidth);
                    button.setPosition(this.leftPos + 5, this.height / 2 - 49);
                }
        );

        addRenderableWidget(recipeBookButton);
        // The book is added only as an input widget because render draws it directly, which keeps
        // control of the drawing order.
        addWidget(recipeBook);
    }

    @Override
    public void containerTick() {
        super.containerTick();
        this.recipeBook.tick();
    }

    @Override
    protected void renderBg(GuiGraphics context, float delta, int mouseX, int mouseY) {
        context.blit(
                TEXTURE,
                this.leftPos, this.topPos,
                0.0F, 0.0F,
                this.imageWidth, this.imageHeight,
                this.imageWidth, this.imageHeight
        );
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        renderBackground(context, mouseX, mouseY, delta);

        if (this.recipeBook.isVisible() && this.narrow) {
            // In narrow mode with the book open, slots and labels are skipped and only the panel
            // background sits under the book.
            renderBg(context, delta, mouseX, mouseY);
            this.recipeBook.render(context, mouseX, mouseY, delta);
        } else {
            // The book is drawn before the container, and the ghost recipe and counts after it, so
            // they appear over the slots.
            this.recipeBook.render(context, mouseX, mouseY, delta);

            super.render(context, mouseX, mouseY, delta);

            this.recipeBook.renderGhostRecipe(context, this.leftPos, this.topPos, true, delta);
            drawGhostIngredientCounts(context);
        }

        // Tooltips come last so they sit above everything else.
        this.recipeBook.renderTooltip(context, this.leftPos, this.topPos, mouseX, mouseY);
        renderTooltip(context, mouseX, mouseY);
    }

    private void drawGhostIngredientCounts(GuiGraphics context) {
        // Only a MachineWorkshopRecipe carries counted ingredients; a null or other ghost recipe
        // draws nothing.
        if (!(this.recipeBook.getGhostRecipe() instanceof MachineWorkshopRecipe recipe)) {
            return;
        }

        // Recipes smaller than the 4x4 grid are centered in it
        int offsetX = Math.max(0, (4 - recipe.getRecipeWidth()) / 2);
        // For example, a 2 wide by 3 tall recipe gets offsetX (4-2)/2 = 1 and offsetY (4-3)/2 = 0
        // by integer division, and the max keeps a recipe larger than 4 from giving a negative
        // offset.
        int offsetY = Math.max(0, (4 - recipe.getRecipeHeight()) / 2);

        for (int recipeY = 0; recipeY < recipe.getRecipeHeight(); recipeY++) {
            for (int recipeX = 0; recipeX < recipe.getRecipeWidth(); recipeX++) {
                // Ingredients are stored row by row, so in a width-3 recipe the cell at x 1, y 2
                // is index 1 + 2*3 = 7.
                int count = recipe.getCountedIngredients()
                        .get(recipeX + recipeY * recipe.getRecipeWidth())
                        .count();

                // A count of one or less is left unlabelled.
                if (count <= 1) {
                    continue;
                }

                int gridX = recipeX + offsetX;
                int gridY = recipeY + offsetY;
                // Slots are 18 pixels apart from a grid origin at (30, 17), so grid column 1
                // starts at leftPos + 48.
                int slotX = this.leftPos + 30 + gridX * 18;
                int slotY = this.topPos + 17 + gridY * 18;
                String amount = Integer.toString(count);

                // The number is right-aligned to end at slotX + 17 and drawn at half-slot height,
                // in white with a shadow.
                context.drawString(
                        this.font,
                        amount,
                        slotX + 17 - this.font.width(amount),
                        slotY + 9,
                        0xFFFFFF,
                        true
                );
            }
        }
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ClickType actionType) {
        super.slotClicked(slot, slotId, button, actionType);
        // The book is told about the slot after normal click handling has run.
        this.recipeBook.slotClicked(slot);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click the book handles also moves keyboard focus to it.
        if (this.recipeBook.mouseClicked(mouseX, mouseY, button)) {
            setFocused(this.recipeBook);
            return true;
        }

        // In narrow mode with the book open, clicks the book did not take are still consumed so
        // the hidden slots cannot be clicked.
        return (this.narrow && this.recipeBook.isVisible())
                || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys reach the book first, so its input can take them before the container's key
        // handling.
        return this.recipeBook.keyPressed(keyCode, scanCode, modifiers)
                || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        return this.recipeBook.charTyped(chr, modifiers)
                || super.charTyped(chr, modifiers);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        boolean outsideMain = mouseX < left || mouseY < top
                || mouseX >= left + this.imageWidth
                || mouseY >= top + this.imageHeight;

        // Both tests must hold, so a click on the open book beside the panel is not treated as
        // outside the screen.
        return this.recipeBook.hasClickedOutside(
                mouseX,
                mouseY,
                this.leftPos,
                this.topPos,
                this.imageWidth,
                this.imageHeight,
                button
        ) && outsideMain;
    }

    @Override
    public void recipesUpdated() {
        // Recipe updates are forwarded so the book can refresh what it lists.
        this.recipeBook.recipesUpdated();
    }

    @Override
    public RecipeBookComponent getRecipeBookComponent() {
        return this.recipeBook;
    }
}
