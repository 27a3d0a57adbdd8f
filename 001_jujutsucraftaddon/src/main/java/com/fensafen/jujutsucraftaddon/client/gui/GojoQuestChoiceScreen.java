/*
 * Shows a centred panel asking whether to start the domain trial. One button sends
 * GojoQuestChoiceResponseMessage(gojoId, true) to the server, and the other only closes the
 * screen. The id given to the constructor goes back unchanged in the reply, and the responded flag
 * limits the accept packet to one send per screen instance.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.GojoQuestChoiceResponseMessage;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Accept-quest prompt. Two button choices:
 *  - "Yes, let's do it" — sends an accept packet (only once) and closes.
 *  - "No, later" — just closes.
 */
public class GojoQuestChoiceScreen extends Screen {

    private final int gojoId;
    /**
     * Set before the packet is sent, so a second click that arrives before the screen closes
     * returns early.
     */
    private boolean responded = false;

    public GojoQuestChoiceScreen(int gojoId) {
        super(Component.m_237113_("Gojo Satoru"));
        this.gojoId = gojoId;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        int bw = 190;
        int bh = 20;

        // Both buttons are 190 wide, centred horizontally, and placed below the vertical centre at
        // +8 and +34.
        this.m_142416_(Button.m_253074_(
                Component.m_237113_("§a§lYes, let's do it"),
                b -> {
                    if (responded) return;
                    responded = true;
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                    new GojoQuestChoiceResponseMessage(gojoId, true));
                    m_7379_();
                })
                .m_252987_(cx - bw / 2, cy + 8, bw, bh).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237113_("§7No, later"),
                b -> m_7379_())
                .m_252987_(cx - bw / 2, cy + 34, bw, bh).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        int panelW = 260;
        int panelH = 130;
        int left = cx - panelW / 2;
        int top = cy - panelH / 2;

        // Blending is on for the fills so the partly transparent background lets the scene behind
        // it show through.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280509_(left, top, left + panelW, top + panelH, 0xE6060A18);
        int border = 0xFF35C7FF;
        // The border is four 2-pixel strips along the inside edges of the panel.
        g.m_280509_(left, top, left + panelW, top + 2, border);
        g.m_280509_(left, top + panelH - 2, left + panelW, top + panelH, border);
        g.m_280509_(left, top, left + 2, top + panelH, border);
        g.m_280509_(left + panelW - 2, top, left + panelW, top + panelH, border);
        RenderSystem.disableBlend();

        g.m_280653_(this.f_96547_, Component.m_237113_("§b§lGojo Satoru"), cx, top + 14, 0xFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237113_("§fReady for your first domain trial?"), cx, top + 34, 0xFFFFFF);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            // ESC takes the same path as the No button and sends no reply.
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }
}
