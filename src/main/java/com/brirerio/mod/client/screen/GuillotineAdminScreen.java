/*
 * A client-side admin panel for one guillotine, located by the block position it was opened with.
 * init builds name and command text fields, pre-filled from the guillotine block entity in the
 * client level, and a set of buttons. Every control reports to the server as an integer action id
 * plus a text value through ForgeAdminGuiNetworking.sendAction. render draws the panel and then
 * re-reads the same block entity on every frame for the status lines. The screen itself keeps no
 * copy of the guillotine's mode or toggle states.
 */
package com.brirerio.mod.client.screen;

import com.brirerio.mod.block.machine.guillotine.GuillotineBlockEntity;
import com.brirerio.mod.network.ForgeAdminGuiNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Compact client view of one guillotine and its administrative controls. */
public final class GuillotineAdminScreen extends Screen {
    /**
     * init and render both use the panel size to work out the same centred corner. On a 480-wide
     * screen left is (480-360)/2 = 60. On a screen shorter than 348 top goes negative: a height of
     * 300 gives -24.
     */
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 348;

    /**
     * This position stays fixed for the screen's lifetime, and every block-entity lookup and every
     * packet uses it.
     */
    private final BlockPos guillotinePos;
    private EditBox nameField;
    private EditBox commandField;

    public GuillotineAdminScreen(BlockPos guillotinePos) {
        super(Component.translatable("gui.brirerio.title"));
        this.guillotinePos = guillotinePos;
    }

    @Override
    protected void init() {
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        // This is null when no guillotine is found, and both text fields then start empty. Each
        // call to init builds new fields and reloads their text from the block entity.
        GuillotineBlockEntity guillotine = getGuillotine();

        nameField = new EditBox(this.font, left + 15, top + 43, PANEL_WIDTH - 30, 20,
                Component.translatable("gui.brirerio.name"));
        nameField.setMaxLength(64);
        nameField.setValue(guillotine == null ? "" : guillotine.getConfiguredName());
        this.addRenderableWidget(nameField);

        // Numeric action ids are interpreted by the server-side handler.
        this.addRenderableWidget(createModeButton(left + 15, top + 76, 155, 20,
                "gui.brirerio.none", 0));
        this.addRenderableWidget(createModeButton(left + 190, top + 76, 155, 20,
                "gui.brirerio.adventure", 1));
        this.addRenderableWidget(createModeButton(left + 15, top + 102, 155, 20,
                "gui.brirerio.ban24", 2));
        this.addRenderableWidget(createModeButton(left + 190, top + 102, 155, 20,
                "gui.brirerio.permanent", 3));
        this.addRenderableWidget(createModeButton(left + 15, top + 128, PANEL_WIDTH - 30, 20,
                "gui.brirerio.custom", 4));

        commandField = new EditBox(this.font, left + 15, top + 174, PANEL_WIDTH - 30, 20,
                Component.translatable("gui.brirerio.command"));
        commandField.setMaxLength(512);
        commandField.setValue(guillotine == null ? "" : guillotine.getCustomCommand());
        // This call runs once before the responder is attached, so an empty stored command shows
        // the hint at once. It must come after the assignment above, because it writes to
        // commandField.
        updateCommandSuggestion(commandField.getValue());
        commandField.setResponder(this::updateCommandSuggestion);
        this.addRenderableWidget(commandField);

        // Toggle buttons send only their action id with empty text. The on/off state shown below
        // comes from the block entity, not from anything held in this screen.
        this.addRenderableWidget(toggleButton(left + 15, top + 206, 155, 20,
                "gui.brirerio.broadcast", 10));
        this.addRenderableWidget(toggleButton(left + 190, top + 206, 155, 20,
                "gui.brirerio.head_drop", 22));
        this.addRenderableWidget(toggleButton(left + 15, top + 232, 155, 20,
                "gui.brirerio.executioner", 24));
        // Typed name and command text reach the server only through this button. Close, and
        // closing by any other route, sends nothing.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.brirerio.save"),
                button -> saveTextFields()).bounds(left + 190, top + 232, 75, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.brirerio.close"),
                button -> onClose()).bounds(left + 270, top + 232, 75, 20).build());
    }

    /**
     * The hint appears as suggestion text only while the field is empty. Because the responder
     * calls this on every edit, the hint vanishes as soon as anything is typed.
     */
    private void updateCommandSuggestion(String value) {
        commandField.setSuggestion(value == null || value.isEmpty()
                ? Component.translatable("gui.brirerio.command_hint").getString()
                : "");
    }

    private Button createModeButton(int x, int y, int width, int height, String translationKey, int action) {
        return Button.builder(Component.translatable(translationKey), button -> sendAction(action, ""))
                .bounds(x, y, width, height)
                .build();
    }

    /**
     * Builds the same kind of button as createModeButton: a click sends the given action id with
     * an empty text value.
     */
    private Button toggleButton(int x, int y, int width, int height, String translationKey, int action) {
        return Button.builder(Component.translatable(translationKey), button -> sendAction(action, ""))
                .bounds(x, y, width, height)
                .build();
    }

    /**
     * Both fields go out as two separate packets, the name with id 20 and then the command with id
     * 21, whether or not either value was edited.
     */
    private void saveTextFields() {
        sendAction(20, nameField.getValue());
        sendAction(21, commandField.getValue());
    }

    /**
     * This is the single route for every control, and each packet carries the stored guillotine
     * position.
     */
    private void sendAction(int action, String textValue) {
        ForgeAdminGuiNetworking.sendAction(guillotinePos, action, textValue);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        // The fill and outline are drawn before super.render, so the widgets paint over them. The
        // 0xDD alpha leaves the panel partly see-through.
        context.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xDD201A16);
        context.renderOutline(left, top, PANEL_WIDTH, PANEL_HEIGHT, 0xFFB89B5E);

        context.drawCenteredString(this.font, this.title, this.width / 2, top + 12, 0xFFE4D2A0);
        context.drawString(this.font, Component.translatable("gui.brirerio.name"),
                left + 15, top + 31, 0xFFBFBFBF);
        context.drawString(this.font, Component.translatable("gui.brirerio.command"),
                left + 15, top + 158, 0xFFBFBFBF);

        // The block entity is looked up again on every frame, so the status lines follow the
        // client's current copy of it.
        GuillotineBlockEntity guillotine = getGuillotine();
        Component mode = guillotine == null
                ? Component.literal("?")
                : Component.translatable(guillotine.getPunishmentMode().getTranslationKey());
        // With no guillotine present, broadcast shows off, head drop and executioner show on, and
        // both counts show 0.
        boolean broadcast = guillotine != null && guillotine.isBroadcastExecution();
        boolean headDrop = guillotine == null || guillotine.isHeadDropEnabled();
        boolean executioner = guillotine == null || guillotine.isExecutionerEnabled();
        String lastExecution = guillotine == null ? "?" : guillotine.getLastExecutionSummary();
        int total = guillotine == null ? 0 : guillotine.getExecutionCount();
        int today = guillotine == null ? 0 : guillotine.getExecutionsToday();

        context.drawString(this.font, Component.translatable("gui.brirerio.active", mode),
                left + 15, top + 272, 0xFFE4D2A0);
        context.drawString(this.font,
                Component.translatable("gui.brirerio.broadcast_state", onOff(broadcast)),
                left + 245, top + 272, 0xFFE4D2A0);
        context.drawString(this.font,
                Component.translatable("gui.brirerio.head_state", onOff(headDrop)),
                left + 15, top + 288, 0xFFBFBFBF);
        context.drawString(this.font,
                Component.translatable("gui.brirerio.executioner_state", onOff(executioner)),
                left + 190, top + 288, 0xFFBFBFBF);
        context.drawString(this.font,
                Component.translatable("gui.brirerio.executions", today, total),
                left + 15, top + 318, 0xFFBFBFBF);
        context.drawString(this.font,
                Component.translatable("gui.brirerio.last", lastExecution),
                left + 15, top + 332, 0xFFBFBFBF);
        super.render(context, mouseX, mouseY, delta);
    }

    /**
     * The key is resolved to a plain string on the client before it is passed as a translation
     * argument.
     */
    private String onOff(boolean value) {
        return Component.translatable(value ? "gui.brirerio.on" : "gui.brirerio.off").getString();
    }

    /**
     * Returns null when the client has no level, or when the block entity at the position is
     * missing or of another type. Both callers then fall back to placeholders.
     */
    private GuillotineBlockEntity getGuillotine() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return null;
        }
        return client.level.getBlockEntity(guillotinePos) instanceof GuillotineBlockEntity guillotine
                ? guillotine
                : null;
    }

    /**
     * Returning false keeps the game running behind this screen.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
