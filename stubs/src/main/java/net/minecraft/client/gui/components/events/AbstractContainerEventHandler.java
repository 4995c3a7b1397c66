// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean isDragging;

    @Override
    public final boolean isDragging() {
        return isDragging;
    }

    @Override
    public final void setDragging(boolean dragging) {
        isDragging = dragging;
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    /** Moves focus: the old child loses it, the new one gets it. */
    @Override
    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }
}
