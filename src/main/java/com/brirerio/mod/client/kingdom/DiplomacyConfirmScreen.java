package com.brirerio.mod.client.kingdom;

import com.brirerio.mod.client.network.ClientKingdomNetworking;
import com.brirerio.mod.npc.organization.KingdomDiplomacyStance;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Confirmation step for a stance change picked in DiplomacyScreen. The confirm button calls
 * parent.apply(entry, stance) with the entry and stance given here; cancel goes back to the parent
 * unchanged.
 */
final class DiplomacyConfirmScreen extends Screen {
    private final DiplomacyScreen parent;
    private final ClientKingdomNetworking.DiplomacyEntry entry;
    private final KingdomDiplomacyStance stance;
    private final Component message;

    DiplomacyConfirmScreen(DiplomacyScreen parent, ClientKingdomNetworking.DiplomacyEntry entry, KingdomDiplomacyStance stance,
                           Component title, Component message) {
        super(title);
        this.parent = parent; this.entry = entry; this.stance = stance; this.message = message;
    }

    @Override protected void m_7856_() {
        // Both buttons are 105 wide with a 10 gap, so 220 in total. Starting 110 left of centre
        // keeps the pair centred.
        int left = this.f_96543_ / 2 - 110;
        int y = this.f_96544_ / 2 + 34;
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.medieval-machinery.diplomacy.confirm"), b -> parent.apply(entry, stance))
                .m_252987_(left, y, 105, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), b -> {
                    if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
                })
                .m_252987_(left + 115, y, 105, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        context.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xAA000000);
        context.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 36, 0xFFFFFF);
        context.m_280653_(this.f_96547_, message, this.f_96543_ / 2, this.f_96544_ / 2 - 10, 0xE0E0E0);
        super.m_88315_(context, mouseX, mouseY, delta);
    }
    /**
     * Closing this screen returns to the parent rather than leaving it, so the closing path
     * matches cancel.
     */
    @Override public void m_7379_() { if (this.f_96541_ != null) this.f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}
