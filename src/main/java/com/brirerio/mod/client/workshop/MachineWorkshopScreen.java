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

/**
 * Workshop screen with a recipe book beside the panel. It also draws counts over ghost ingredients
 * that need more than one item.
 */
public final class MachineWorkshopScreen
        extends AbstractContainerScreen<MachineWorkshopScreenHandler>
        implements RecipeUpdateListener {
    private static final ResourceLocation TEXTURE =
            BrireRio.id("textures/gui/machine_workshop.png");
    private static final ResourceLocation RECIPE_BUTTON_TEXTURE =
            ResourceLocation.m_214293_("minecraft", "textures/gui/recipe_button.png");

    private final MachineWorkshopRecipeBookWidget recipeBook = new MachineWorkshopRecipeBookWidget();
    private boolean narrow;
    private ImageButton recipeBookButton;

    public MachineWorkshopScreen(MachineWorkshopScreenHandler handler,
                                 Inventory playerInventory,
                                 Component title) {
        super(handler, playerInventory, title);

        // Panel is 176x184. The background stretches the whole texture to this size, so changing
        // these rescales the texture.
        this.f_97726_ = 176;
        this.f_97727_ = 184;
        this.f_97730_ = 8;
        this.f_97731_ = 90;
        this.f_97728_ = 8;
        this.f_97729_ = 6;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Below 410 pixels of screen width, the book uses its narrow layout instead of sitting
        // beside the panel.
        this.narrow = this.f_96543_ < 410;
        // The handler must be a RecipeBookMenu, or this cast throws during init.
        this.recipeBook.m_100309_(
                this.f_96543_,
                this.f_96544_,
                this.f_96541_,
                this.narrow,
                (RecipeBookMenu<?>) this.f_97732_
        );
        // The book decides the panel's left edge, and the button and ghost counts derive their
        // positions from f_97735_.
        this.f_97735_ = this.recipeBook.m_181401_(this.f_96543_, this.f_97726_);

        // The button sits 5 pixels in from the panel's left edge and 49 pixels above the screen's
        // vertical center.
        this.recipeBookButton = new ImageButton(
                this.f_97735_ + 5, this.f_96544_ / 2 - 49,
                20, 18,
                0, 0,
                19,
                RECIPE_BUTTON_TEXTURE,
                256, 256,
                button -> {
                    this.recipeBook.m_100384_();
                    // This is the same call as in init, so after a click the panel edge and button
                    // both follow the book's new state.
                    this.f_97735_ = this.recipeBook.m_181401_(this.f_96543_, this.f_97726_);
                    button.m_264152_(this.f_97735_ + 5, this.f_96544_ / 2 - 49);
                }
        );

        m_142416_(recipeBookButton);
        m_7787_(recipeBook);
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        this.recipeBook.m_100386_();
    }

    @Override
    protected void m_7286_(GuiGraphics context, float delta, int mouseX, int mouseY) {
        // The region size doubles as the texture size, so the whole image maps onto the panel with
        // no offset.
        context.m_280163_(
                TEXTURE,
                this.f_97735_, this.f_97736_,
                0.0F, 0.0F,
                this.f_97726_, this.f_97727_,
                this.f_97726_, this.f_97727_
        );
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        m_280273_(context);

        // When the screen is narrow and the book is open, the book covers the panel, so slots and
        // ghost items are not drawn.
        if (this.recipeBook.m_100385_() && this.narrow) {
            m_7286_(context, delta, mouseX, mouseY);
            this.recipeBook.m_88315_(context, mouseX, mouseY, delta);
        } else {
            this.recipeBook.m_88315_(context, mouseX, mouseY, delta);

            super.m_88315_(context, mouseX, mouseY, delta);

            // Ghost items are drawn after the slots, and the counts after the ghost items, so the
            // numbers sit on top.
            this.recipeBook.m_280128_(context, this.f_97735_, this.f_97736_, true, delta);
            drawGhostIngredientCounts(context);
        }

        // Tooltips come last so they draw above everything else.
        this.recipeBook.m_280545_(context, this.f_97735_, this.f_97736_, mouseX, mouseY);
        m_280072_(context, mouseX, mouseY);
    }

    private void drawGhostIngredientCounts(GuiGraphics context) {
        if (!(this.recipeBook.getGhostRecipe() instanceof MachineWorkshopRecipe recipe)) {
            return;
        }

        // Recipes smaller than the 4x4 grid are centered in it
        int offsetX = Math.max(0, (4 - recipe.getRecipeWidth()) / 2);
        // A recipe 2 wide gets (4 - 2) / 2 = 1 and fills columns 1 and 2. A recipe 3 wide gets 0
        // and hugs the left. Math.max stops recipes wider than 4 going negative.
        int offsetY = Math.max(0, (4 - recipe.getRecipeHeight()) / 2);

        for (int recipeY = 0; recipeY < recipe.getRecipeHeight(); recipeY++) {
            for (int recipeX = 0; recipeX < recipe.getRecipeWidth(); recipeX++) {
                // Ingredients are stored row by row: cell (2, 1) of a 3-wide recipe is index 2 + 1
                // * 3 = 5.
                int count = recipe.getCountedIngredients()
                        .get(recipeX + recipeY * recipe.getRecipeWidth())
                        .count();

                // Single items need no number.
                if (count <= 1) {
                    continue;
                }

                int gridX = recipeX + offsetX;
                int gridY = recipeY + offsetY;
                // Slots are 18 pixels apart, and the grid's top-left slot is at (30, 17) from the
                // panel corner.
                int slotX = this.f_97735_ + 30 + gridX * 18;
                int slotY = this.f_97736_ + 17 + gridY * 18;
                String amount = Integer.toString(count);

                // The text ends 17 pixels right of slotX, so a 12-pixel-wide "64" starts at slotX
                // + 5.
                context.m_280056_(
                        this.f_96547_,
                        amount,
                        slotX + 17 - this.f_96547_.m_92895_(amount),
                        slotY + 9,
                        0xFFFFFF,
                        true
                );
            }
        }
    }

    @Override
    protected void m_6597_(Slot slot, int slotId, int button, ClickType actionType) {
        super.m_6597_(slot, slotId, button, actionType);
        // The book is told about the slot after the click has been handled.
        this.recipeBook.m_6904_(slot);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The book gets clicks first, and when it takes one it also takes focus.
        if (this.recipeBook.m_6375_(mouseX, mouseY, button)) {
            m_7522_(this.recipeBook);
            return true;
        }

        // When the screen is narrow and the book is open, the click is consumed so it cannot reach
        // slots hidden under the book.
        return (this.narrow && this.recipeBook.m_100385_())
                || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The book gets keys first, so keys it handles never reach the screen.
        return this.recipeBook.m_7933_(keyCode, scanCode, modifiers)
                || super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char chr, int modifiers) {
        return this.recipeBook.m_5534_(chr, modifiers)
                || super.m_5534_(chr, modifiers);
    }

    @Override
    protected boolean m_7467_(double mouseX, double mouseY, int left, int top, int button) {
        // Right and bottom edges are exclusive: x = left + 176 already counts as outside.
        boolean outsideMain = mouseX < left || mouseY < top
                || mouseX >= left + this.f_97726_
                || mouseY >= top + this.f_97727_;

        // A click counts as outside only if it is off the panel and the book also reports it as
        // outside.
        return this.recipeBook.m_100297_(
                mouseX,
                mouseY,
                this.f_97735_,
                this.f_97736_,
                this.f_97726_,
                this.f_97727_,
                button
        ) && outsideMain;
    }

    @Override
    public void m_6916_() {
        // Forwards recipe updates to the book.
        this.recipeBook.m_181404_();
    }

    @Override
    public RecipeBookComponent m_5564_() {
        return this.recipeBook;
    }
}
