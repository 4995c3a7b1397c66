// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;

/**
 * The recipe book beside a crafting panel: open or closed, and the ghost recipe in the grid. Its
 * recipe list is not shown here (nothing is drawn); placing a recipe goes through the menu.
 */
public class RecipeBookComponent implements Renderable, GuiEventListener, RecipeShownListener {
    public static final WidgetSprites RECIPE_BUTTON_SPRITES = new WidgetSprites(
            ResourceLocation.withDefaultNamespace("recipe_book/button"),
            ResourceLocation.withDefaultNamespace("recipe_book/button_highlighted"));
    public static final int IMAGE_WIDTH = 147;
    public static final int IMAGE_HEIGHT = 166;
    private static final int OFFSET_X_POSITION = 86;
    protected final GhostRecipe ghostRecipe = new GhostRecipe();
    protected Minecraft minecraft;
    protected RecipeBookMenu<?, ?> menu;
    private int width;
    private int height;
    private boolean widthTooNarrow;
    private int xOffset;
    private boolean visible;
    private boolean focused;

    /**
     * The book starts closed here, whereas Minecraft reads the open state from the player's recipe
     * book settings on init.
     */
    public void init(int width, int height, Minecraft minecraft, boolean widthTooNarrow, RecipeBookMenu<?, ?> menu) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        this.menu = menu;
        this.widthTooNarrow = widthTooNarrow;
        this.xOffset = widthTooNarrow ? 0 : OFFSET_X_POSITION;
    }

    public void tick() {
    }

    /** The panel's left edge: moved right when the book is open beside it. */
    public int updateScreenPosition(int width, int imageWidth) {
        return isVisible() && !widthTooNarrow ? 177 + (width - imageWidth - 200) / 2 : (width - imageWidth) / 2;
    }

    public void toggleVisibility() {
        setVisible(!isVisible());
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Here only the field changes, whereas Minecraft also stores the open state in the recipe book
     * and sends it to the server.
     */
    protected void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) ghostRecipe.clear();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public void renderGhostRecipe(GuiGraphics guiGraphics, int leftPos, int topPos, boolean showGhost, float partialTick) {
    }

    public void renderTooltip(GuiGraphics guiGraphics, int renderX, int renderY, int mouseX, int mouseY) {
    }

    /** A click into the crafting grid clears the ghost recipe. */
    public void slotClicked(Slot slot) {
        if (slot != null && slot.index < menu.getSize()) ghostRecipe.clear();
    }

    public void recipesUpdated() {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only reports whether the click falls inside the book, whereas Minecraft also acts on its
        // recipe buttons, tabs, search box and filter button.
        if (!isVisible() || minecraft.player.isSpectator()) return false;
        return mouseX >= left() && mouseX < left() + IMAGE_WIDTH && mouseY >= top() && mouseY < top() + IMAGE_HEIGHT;
    }

    private int left() {
        return (width - IMAGE_WIDTH) / 2 - xOffset;
    }

    private int top() {
        return (height - IMAGE_HEIGHT) / 2;
    }

    public boolean hasClickedOutside(double mouseX, double mouseY, int x, int y, int imageWidth, int imageHeight, int mouseButton) {
        if (!isVisible()) return true;
        boolean outside = mouseX < x || mouseY < y || mouseX >= x + imageWidth || mouseY >= y + imageHeight;
        boolean outsideBook = x - IMAGE_WIDTH < mouseX && mouseX < x && y < mouseY && mouseY < y + imageHeight;
        return outside && !outsideBook;
    }

    /**
     * Minecraft passes keys and typing to the book's search box, whereas here both return false.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
