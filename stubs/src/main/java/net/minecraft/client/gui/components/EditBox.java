// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typing inserts at the cursor, Backspace/Delete remove, the responder hears changes. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;

    private boolean isEditable = true;

    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox editBox, Component message) {
        super(x, y, width, height, message);
        if (editBox != null) setValue(editBox.getValue());
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    /** Inserts at the cursor, cut to the maximum length. */
    public void insertText(String textToWrite) {
        StringBuilder clean = new StringBuilder();
        for (char c : textToWrite.toCharArray()) if (c >= ' ' && c != 127 && c != '\u00a7') clean.append(c);
        int room = maxLength - value.length();
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += add.length();
        onValueChange(value);
    }

    public void deleteChars(int num) {
        if (value.isEmpty() || num == 0) return;
        int from = Math.max(0, Math.min(cursorPos, cursorPos + num));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + num));
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        onValueChange(value);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (isEditable) insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Modifiers are ignored here, unlike Minecraft, whose box also handles Ctrl shortcuts such
        // as select-all, copy, cut, paste and word-wise moves, and Shift selection.
        switch (keyCode) {
            case 259 -> { if (isEditable) deleteChars(-1); return true; }
            case 261 -> { if (isEditable) deleteChars(1); return true; }
            case 262 -> { cursorPos = Math.min(value.length(), cursorPos + 1); return true; }
            case 263 -> { cursorPos = Math.max(0, cursorPos - 1); return true; }
            case 268 -> { cursorPos = 0; return true; }
            case 269 -> { cursorPos = value.length(); return true; }
            default -> { return false; }
        }
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // This stub puts the cursor at the end, whereas Minecraft places it at the clicked
        // character.
        cursorPos = value.length();
    }

    /**
     * Draws nothing in this stub, whereas Minecraft draws the box, text and cursor.
     */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    /**
     * select is ignored here, whereas in Minecraft true extends the selection.
     */
    public void moveCursorToEnd(boolean select) {
        cursorPos = value.length();
    }

    public void setEditable(boolean enabled) {
        isEditable = enabled;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The suggestion is dropped here, whereas Minecraft keeps it and draws it after the text.
     */
    public void setSuggestion(String suggestion) {
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width && mouseY < getY() + height;
    }

    @Override
    protected boolean clicked(double mouseX, double mouseY) {
        return isMouseOver(mouseX, mouseY);
    }
}
