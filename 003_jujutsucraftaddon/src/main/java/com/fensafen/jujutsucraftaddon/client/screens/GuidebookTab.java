/*
 * Draws a read-only guide tab: fixed sections of text, each inside a coloured card, stacked from
 * top to bottom. drawCustom passes a running y coordinate through drawSection, which sizes a card
 * from wrapped line counts, draws it with drawCard, and then writes each paragraph with
 * drawWrapped. After drawing, maxY is updated to the measured content height. The constructor's
 * 520 is only the starting value, used until the first draw.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;

public class GuidebookTab extends JJKTab {

    private static final Component TITLE = Component.m_237113_("Revamp Guide");
    public GuidebookTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        // The trailing true and the item icon are passed on to JJKTab unchanged.
        super(minecraft, screen, type, index, page, Items.f_42615_.m_7968_(), TITLE, true);
        minX = 0; minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = 520;
    }

    @Override
    public void addWidgets() {}

    @Override
    protected void drawCustom(GuiGraphics graphics, int baseX, int baseY) {
        // Card width follows the window's inner width less 16 px of margin, but is never narrower
        // than 140 px.
        final int width = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);
        int cursorX = baseX + 8;
        int cursorY = baseY + 8;

        // Each call returns the bottom of the card it drew; the next card starts 8 px below it.
        cursorY = drawSection(graphics, cursorX, cursorY, width, "How To Read The Revamp", 0xFF56EBC7, List.of(
                "Every new tab tells the player what to do, what changes if they do it, what is blocked, and what the next step is.",
                "The goal is to stop forcing players through mystery menus, dead buttons or hidden progression rules."
        ));
        cursorY = drawSection(graphics, cursorX, cursorY + 8, width, "Black Flash and Domains", 0xFFCBB2FF, List.of(
                "Time near-full attacks to build Black Flash consistency. Perfect timing improves Black Flash exp and chain value.",
                "Open domains gain wider pressure but burn out harder. Closed domains clash more safely.",
                "Domain Scholar, Domain Savant, Simple Domain and anti-domain shield modes all support safer clash play."
        ));
        cursorY = drawSection(graphics, cursorX, cursorY + 8, width, "Binding Vows", 0xFF00AA00, List.of(
                "Lock RCT gives more pressure but using RCT breaks the vow.",
                "Open Domain Edict forces open-domain play and worsens burnout.",
                "Rapid Cycle trims cooldowns. Sure-Hit Compression improves domain burst but hurts recovery.",
                "Glass Engine gives more damage but lowers survivability."
        ));
        cursorY = drawSection(graphics, cursorX, cursorY + 8, width, "Clans and Traits", 0xFFFF3300, List.of(
                "Clan Codex explains rarity, storage safety, revamp synergy and the next recommended loop.",
                "Trait Recommendation now opens a proper menu: guaranteed roll, three storage slots, no dead-fail branch.",
                "Premium clans/traits cannot be stored. Safe rolls can be banked and equipped later."
        ));
        cursorY = drawSection(graphics, cursorX, cursorY + 8, width, "Contracts and Menu Flow", 0xFF56EBC7, List.of(
                "Run contracts for BF exp, domain exp and Jujutsu Coins, then spend the coins in the Reroll Exchange.",
                "Second Page and the old RCT/cursed-tool submenus were flattened into main-menu tabs.",
                "Use Utility Systems, RCT Loadout, Cursed Tools and Profession Paths directly from the main menu now."
        ));
        // Records the height the content actually used plus an 8 px bottom margin, and never less
        // than the window's inner height.
        this.maxY = Math.max(JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT, cursorY - baseY + 8);
    }

    /**
     * Returns the y just below the card. That y comes from the reserved height, not from where the
     * text ended, so the next card stays clear of this one even when a paragraph wraps to a single
     * line.
     */
    private int drawSection(GuiGraphics graphics, int x, int y, int width, String title, int color, List<String> lines) {
        // Allows 18 px for the title band plus, per paragraph, at least two wrapped 10 px lines
        // (more when it wraps further) and a 2 px gap.
        int height = 18;
        for (String line : lines) {
            // Wraps at width - 20 to match the 10 px inset on each side used when drawing. For
            // example, a paragraph that wraps to 3 lines adds 3 * 10 + 2 = 32 px.
            height += Math.max(2, minecraft.f_91062_.m_92923_(Component.m_237113_(line), width - 20).size()) * 10 + 2;
        }
        drawCard(graphics, x, y, width, height, title, color);
        int textY = y + 18;
        for (String line : lines) {
            // Adds the same 2 px gap that the height calculation allowed for each paragraph.
            textY = drawWrapped(graphics, line, x + 10, textY, width - 20, 0xFFEFEFEF) + 2;
        }
        return y + height;
    }

    /**
     * Layers, in order: a dark fill over the whole card, a grey frame, a 12 px title band across
     * the top, a 3 px stripe in the section colour on the left edge, then the title text inset 8
     * px.
     */
    private void drawCard(GuiGraphics graphics, int x, int y, int w, int h, String title, int color) {
        graphics.m_280509_(x, y, x + w, y + h, 0xFF10141B);
        graphics.m_280637_(x, y, w, h, 0xFF333333);
        graphics.m_280509_(x, y, x + w, y + 12, 0xFF191919);
        graphics.m_280509_(x, y, x + 3, y + h, color);
        JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, Component.m_237113_(title), x + 8, y + 3, 0xFFE8E9F1);
    }

    private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = minecraft.f_91062_.m_92923_(Component.m_237113_(text), width);
        int drawY = y;
        for (FormattedCharSequence seq : lines) {
            JujutsuMenuScreen.drawGlowString(graphics, minecraft.f_91062_, seq, x, drawY, color);
            drawY += 10;
        }
        return drawY;
    }
}
