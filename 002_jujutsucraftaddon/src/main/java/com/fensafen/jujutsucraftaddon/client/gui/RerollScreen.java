/*
 * Shows a two-column panel for rerolling a cursed technique on the left and a clan on the right,
 * and reads the player's two capability objects each time it draws or updates. Buttons built in
 * m_7856_ send RerollButtonMessage packets to the server with an action id and the stored
 * position; the screen itself never changes the player values. m_86600_ compares the current
 * technique and clan names with the last ones seen, shows a timed "Rolled" line when they change,
 * and refreshes the roll buttons from the remaining counts. recalcLayout must run before any
 * button placement or drawing, since every coordinate comes from the panel fields it sets.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.RerollButtonMessage;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class RerollScreen extends Screen
{

    private final Player entity;
    /**
     * Only forwarded in each RerollButtonMessage; nothing else in this screen reads them.
     */
    private final int posX, posY, posZ;
    /**
     * Written by recalcLayout; halfW splits the panel into the technique column (left) and the
     * clan column (right).
     */
    private int panelW, panelH, panelLeft, panelTop, halfW;

    private Button btnRollCT;
    private Button btnRollClan;

    private JJKUOptionsPanel optionsPanel;

    // ---- Post-reroll result display ----
    private String lastCTName = "";
    /**
     * lastCTName and lastClanName are the baselines the tick compares against, the rolled texts
     * hold the newest changed name, and the tick counters set how many more ticks that name is
     * drawn.
     */
    private String lastClanName = "";
    private String rolledCTText = "";
    private String rolledClanText = "";
    private int ctResultTicks = 0;
    private int clanResultTicks = 0;

    public RerollScreen(Player entity, int x, int y, int z)
    {
        super(Component.m_237115_("jjku.reroll_screen.title"));
        this.entity = entity;
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    /** Convenience constructor using the entity's current position. */
    public RerollScreen(Player entity)
    {
        // The int casts truncate toward zero, so a coordinate of -3.7 becomes -3, not -4.
        this(entity, (int) entity.m_20185_(), (int) entity.m_20186_(), (int) entity.m_20189_());
    }

    private void recalcLayout()
    {
        // Scales the panel to 82% by 80% of the available area, clamped: with f_96543_ 400,
        // 400*0.82=328 is raised to 340, so panelLeft=(400-340)/2=30 and halfW=170; with 1000, 820
        // is capped at 440.
        panelW = Math.min(440, Math.max(340, (int)(f_96543_ * 0.82)));
        panelH = Math.min(320, Math.max(240, (int)(f_96544_ * 0.80)));
        panelLeft = (f_96543_ - panelW) / 2;
        panelTop = (f_96544_ - panelH) / 2;
        halfW = panelW / 2;
    }

    @Override
    protected void m_7856_()
    {
        super.m_7856_();

        // Must come before any button is built, because every button position below uses
        // panelLeft, panelTop, panelW, panelH and halfW.
        recalcLayout();

        JujutsucraftaddonModVariables.PlayerVariables cap = getAddonCap();
        JujutsucraftModVariables.PlayerVariables jjc = getJjcCap();

        // Takes the starting baseline so that opening the screen does not itself count as a change
        // and show a "Rolled" line.
        lastCTName = cleanCTName(jjc.PlayerSelectCurseTechniqueName);
        lastClanName = cleanClanName(cap.Clans);

        int sectionW = halfW - 20;
        int btnH = 20;

        // ===== CT Section buttons =====
        int lx = panelLeft + 10;

        // Save/Load CT buttons
        for (int i = 0; i < 3; i++)
        {
            final int slot = i;
            // A slot is unlocked when CTSaveSlots exceeds its index, so a value of 2 unlocks slots
            // 0 and 1. This flag is set only here, not in refreshButtons, so it keeps its value
            // until the buttons are built again.
            boolean unlocked = cap.CTSaveSlots > i;
            // Rows are 28 apart starting 100 below the panel top; drawLabels puts the slot text 3
            // lower, at 103 + i*28, beside the 18-high buttons.
            int rowY = panelTop + 100 + i * 28;

            Button btnSave = Button.m_253074_(Component.m_237115_("jjku.reroll_screen.button_save"), e ->
            {
                // Save sends action 10 + slot (10 to 12) and load sends 20 + slot (20 to 22);
                // codes 0 and 1 are the two rolls.
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new RerollButtonMessage(10 + slot, posX, posY, posZ));
            }).m_252987_(lx + sectionW - 80, rowY, 38, 18).m_253136_();
            btnSave.f_93623_ = unlocked;
            m_142416_(btnSave);

            Button btnLoad = Button.m_253074_(Component.m_237115_("jjku.reroll_screen.button_load"), e ->
            {
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new RerollButtonMessage(20 + slot, posX, posY, posZ));
            }).m_252987_(lx + sectionW - 40, rowY, 38, 18).m_253136_();
            btnLoad.f_93623_ = unlocked;
            m_142416_(btnLoad);
        }

        // Big Roll CT button at bottom
        int rollBtnW = sectionW - 10;
        int ctRollY = panelTop + panelH - 38;
        btnRollCT = Button.m_253074_(Component.m_237113_(ctRollLabel(cap)), e ->
        {
            JujutsucraftaddonModVariables.PlayerVariables c = getAddonCap();
            // Reads the capability again at click time rather than trusting the value captured
            // when the screen was built.
            if (c.RerollsCT <= 0) return; // guard: button visually disabled but prevent double-send
            // Snapshot CT before roll for diff detection
            JujutsucraftModVariables.PlayerVariables j = getJjcCap();
            // Takes the baseline right before sending, so the tick compares the reply with the
            // pre-roll name, not with an older one.
            lastCTName = cleanCTName(j.PlayerSelectCurseTechniqueName);
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                    new RerollButtonMessage(0, posX, posY, posZ));
            // Re-reads the counts at once; the label only changes when the capability value
            // changes, and the per-tick refresh keeps it in step after that.
            refreshButtons();
        }).m_252987_(lx + 5, ctRollY, rollBtnW, btnH).m_253136_();
        btnRollCT.f_93623_ = cap.RerollsCT > 0;
        m_142416_(btnRollCT);

        // ===== Clan Section buttons =====
        int rx = panelLeft + halfW + 10;

        // Save/Equip Clan buttons
        for (int i = 0; i < 3; i++)
        {
            final int slot = i;
            boolean unlocked = cap.ClanSaveSlots > i;
            int rowY = panelTop + 100 + i * 28;

            // Clan save sends 30 + slot and equip sends 40 + slot, so saving into the third clan
            // slot sends 32.
            Button btnSave = Button.m_253074_(Component.m_237115_("jjku.reroll_screen.button_save"), e ->
            {
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new RerollButtonMessage(30 + slot, posX, posY, posZ));
            }).m_252987_(rx + sectionW - 80, rowY, 38, 18).m_253136_();
            btnSave.f_93623_ = unlocked;
            m_142416_(btnSave);

            Button btnEquip = Button.m_253074_(Component.m_237115_("jjku.reroll_screen.button_equip"), e ->
            {
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new RerollButtonMessage(40 + slot, posX, posY, posZ));
            }).m_252987_(rx + sectionW - 40, rowY, 38, 18).m_253136_();
            btnEquip.f_93623_ = unlocked;
            m_142416_(btnEquip);
        }

        // Big Roll Clan button at bottom
        int clanRollY = panelTop + panelH - 38;
        btnRollClan = Button.m_253074_(Component.m_237113_(clanRollLabel(cap)), e ->
        {
            JujutsucraftaddonModVariables.PlayerVariables c = getAddonCap();
            if (c.RerollsClan <= 0) return;
            // Same pre-send baseline as the technique roll, but taken from the addon capability's
            // Clans value.
            lastClanName = cleanClanName(c.Clans);
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                    new RerollButtonMessage(1, posX, posY, posZ));
            refreshButtons();
        }).m_252987_(rx + 5, clanRollY, rollBtnW, btnH).m_253136_();
        btnRollClan.f_93623_ = cap.RerollsClan > 0;
        m_142416_(btnRollClan);

        // Gear options panel
        optionsPanel = new JJKUOptionsPanel(this);
        // Puts the gear 18 in from the panel's right edge and 4 below its top, in the top-right
        // corner.
        optionsPanel.setGearPosition(panelLeft + panelW - 18, panelTop + 4);

    }

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick)
    {
        // Order sets layering: the panel is filled before the super call draws the buttons over
        // it, labels come after, and the options panel is drawn last so it covers everything else.
        m_280273_(gui);
        drawPanel(gui);
        super.m_88315_(gui, mouseX, mouseY, partialTick);
        drawLabels(gui);
        if (optionsPanel != null) optionsPanel.render(gui, mouseX, mouseY, partialTick);
    }

    private void drawPanel(GuiGraphics gui)
    {
        // Blending lets the translucent fills below mix with what is behind them; it is switched
        // off at the end of the method.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        JujutsucraftaddonModVariables.PlayerVariables cap = getAddonCap();
        JJKUThemeRegistry.Theme theme = JJKUThemeRegistry.get(cap.GuiTheme);

        // Full panel
        gui.m_280509_(panelLeft, panelTop, panelLeft + panelW, panelTop + panelH, theme.panelBg());
        // Border
        int border = theme.panelBorder();
        // Four 2-pixel strips along the top, bottom, left and right edges form the border.
        gui.m_280509_(panelLeft, panelTop, panelLeft + panelW, panelTop + 2, border);
        gui.m_280509_(panelLeft, panelTop + panelH - 2, panelLeft + panelW, panelTop + panelH, border);
        gui.m_280509_(panelLeft, panelTop, panelLeft + 2, panelTop + panelH, border);
        gui.m_280509_(panelLeft + panelW - 2, panelTop, panelLeft + panelW, panelTop + panelH, border);
        // Accent glow line
        int glow = theme.accent() & 0x00FFFFFF | 0x44000000;
        gui.m_280509_(panelLeft + 2, panelTop + 2, panelLeft + panelW - 2, panelTop + 3, glow);

        // Center divider
        int divX = panelLeft + halfW;
        // A 1-pixel vertical line at halfW, inset 8 from the top and bottom, splits the two
        // columns.
        gui.m_280509_(divX, panelTop + 8, divX + 1, panelTop + panelH - 8,
                theme.secondary() & 0x00FFFFFF | 0x55000000);

        // Left section bg (CT) — subtle primary
        int leftBg = theme.primary() & 0x00FFFFFF | 0x33000000;
        gui.m_280509_(panelLeft + 4, panelTop + 4, panelLeft + halfW - 2, panelTop + 20, leftBg);

        // Right section bg (Clan) — subtle primary
        int rightBg = theme.primary() & 0x00FFFFFF | 0x33000000;
        gui.m_280509_(panelLeft + halfW + 2, panelTop + 4, panelLeft + panelW - 4, panelTop + 20, rightBg);

        // Horizontal dividers in each section
        int sepY = panelTop + 90;
        int sepColor = theme.textSecondary() & 0x00FFFFFF | 0x44000000;
        gui.m_280509_(panelLeft + 8, sepY, panelLeft + halfW - 8, sepY + 1, sepColor);
        gui.m_280509_(panelLeft + halfW + 8, sepY, panelLeft + panelW - 8, sepY + 1, sepColor);

        // Bottom separator above roll button
        int rollSepY = panelTop + panelH - 48;
        gui.m_280509_(panelLeft + 8, rollSepY, panelLeft + halfW - 8, rollSepY + 1, sepColor);
        gui.m_280509_(panelLeft + halfW + 8, rollSepY, panelLeft + panelW - 8, rollSepY + 1, sepColor);

        RenderSystem.disableBlend();
    }

    private void drawLabels(GuiGraphics gui)
    {
        JujutsucraftaddonModVariables.PlayerVariables cap = getAddonCap();
        JujutsucraftModVariables.PlayerVariables jjc = getJjcCap();
        JJKUThemeRegistry.Theme theme = JJKUThemeRegistry.get(cap.GuiTheme);
        int lx = panelLeft + 10;
        int rx = panelLeft + halfW + 10;
        int sectionW = halfW - 20;

        // ===== CT Title =====
        Component ctTitle = Component.m_237115_("jjku.reroll_screen.cursed_technique");
        String ctTitleStr = ctTitle.getString();
        // Centres the title in the column from its measured width: with sectionW 150 and width 90
        // it starts at lx + 30.
        int ctTW = f_96547_.m_92895_(ctTitleStr);
        gui.m_280614_(f_96547_,
                Component.m_237113_("\u00A7l").m_7220_(ctTitle),
                lx + (sectionW - ctTW) / 2, panelTop + 8, theme.accent(), true);

        // Current CT name
        String currentCT = cleanCTName(jjc.PlayerSelectCurseTechniqueName);
        gui.m_280614_(f_96547_,
                Component.m_237113_("\u00A77Current: \u00A7f" + currentCT),
                lx, panelTop + 26, theme.textPrimary(), true);

        // Rerolls remaining CT
        int ctRerolls = cap.RerollsCT;
        // Three colour tiers for the count: above 5, from 1 to 5, and 0 or below.
        String ctColor = ctRerolls > 5 ? "\u00A7a" : ctRerolls > 0 ? "\u00A7e" : "\u00A7c";
        gui.m_280614_(f_96547_,
                Component.m_237113_(ctColor + "Rolls left: \u00A7f" + ctRerolls),
                lx, panelTop + 38, theme.textPrimary(), true);

        // Post-reroll CT display
        if (ctResultTicks > 0 && !rolledCTText.isEmpty())
        {
            gui.m_280614_(f_96547_,
                    Component.m_237113_("\u00A76\u00A7lRolled: \u00A7e" + rolledCTText),
                    lx, panelTop + 52, theme.textPrimary(), true);
        }

        // 2nd Technique indicator
        if (jjc.SecondTechnique)
        {
            gui.m_280614_(f_96547_, Component.m_237113_("\u00A7d(2nd Technique)"),
                    lx, panelTop + 64, theme.textSecondary(), true);
        }

        // Save slots header
        gui.m_280614_(f_96547_, Component.m_237115_("jjku.reroll_screen.save_slots"),
                lx, panelTop + 80, theme.textPrimary(), true);

        // CT slot names
        for (int i = 0; i < 3; i++)
        {
            // Locked slots show "Locked" no matter what name is stored; unlocked empty ones show
            // "Empty".
            String slotName = getCTSlotName(cap, i);
            boolean unlocked = cap.CTSaveSlots > i;
            String icon = unlocked ? "\u00A7a\u2713 " : "\u00A7c\u2717 ";
            String label = icon + "\u00A77" + (i + 1) + ": " + (unlocked ? "\u00A7f" + slotName : "\u00A78Locked");
            gui.m_280614_(f_96547_, Component.m_237113_(label),
                    lx, panelTop + 103 + i * 28, theme.textPrimary(), true);
        }

        // ===== Clan Title =====
        Component clanTitle = Component.m_237115_("jjku.reroll_screen.clan");
        String clanTitleStr = clanTitle.getString();
        int clanTW = f_96547_.m_92895_(clanTitleStr);
        gui.m_280614_(f_96547_,
                Component.m_237113_("\u00A7l").m_7220_(clanTitle),
                rx + (sectionW - clanTW) / 2, panelTop + 8, theme.secondary(), true);

        // Current Clan name
        String currentClan = cleanClanName(cap.Clans);
        gui.m_280614_(f_96547_,
                Component.m_237113_("\u00A77Current: \u00A7f" + currentClan),
                rx, panelTop + 26, theme.textPrimary(), true);

        // Rerolls remaining Clan
        int clanRerolls = cap.RerollsClan;
        String clanColor = clanRerolls > 5 ? "\u00A7a" : clanRerolls > 0 ? "\u00A7e" : "\u00A7c";
        gui.m_280614_(f_96547_,
                Component.m_237113_(clanColor + "Rolls left: \u00A7f" + clanRerolls),
                rx, panelTop + 38, theme.textPrimary(), true);

        // Post-reroll Clan display
        if (clanResultTicks > 0 && !rolledClanText.isEmpty())
        {
            gui.m_280614_(f_96547_,
                    Component.m_237113_("\u00A76\u00A7lRolled: \u00A7e" + rolledClanText),
                    rx, panelTop + 52, theme.textPrimary(), true);
        }

        // Save slots header
        gui.m_280614_(f_96547_, Component.m_237115_("jjku.reroll_screen.save_slots"),
                rx, panelTop + 80, theme.textPrimary(), true);

        // Clan slot names
        for (int i = 0; i < 3; i++)
        {
            String slotName = getClanSlotName(cap, i);
            boolean unlocked = cap.ClanSaveSlots > i;
            String icon = unlocked ? "\u00A7a\u2713 " : "\u00A7c\u2717 ";
            String label = icon + "\u00A77" + (i + 1) + ": " + (unlocked ? "\u00A7f" + slotName : "\u00A78Locked");
            gui.m_280614_(f_96547_, Component.m_237113_(label),
                    rx, panelTop + 103 + i * 28, theme.textPrimary(), true);
        }
    }

    @Override
    public void m_86600_()
    {
        super.m_86600_();

        // Refresh buttons every tick
        refreshButtons();

        // Detect CT change (post-reroll display)
        JujutsucraftModVariables.PlayerVariables jjc = getJjcCap();
        String nowCT = cleanCTName(jjc.PlayerSelectCurseTechniqueName);
        // A change counts only when the new name is real; a switch to "None" is ignored and also
        // leaves lastCTName unchanged, so going back to the old name later shows no "Rolled" line.
        if (!nowCT.equals(lastCTName) && !nowCT.equals("None") && !nowCT.isEmpty())
        {
            rolledCTText = nowCT;
            // Set to 100 and then lowered in this same call, so the line stays for 99 more ticks.
            ctResultTicks = 100;
            lastCTName = nowCT;
        }

        // Detect Clan change (post-reroll display)
        JujutsucraftaddonModVariables.PlayerVariables cap = getAddonCap();
        String nowClan = cleanClanName(cap.Clans);
        if (!nowClan.equals(lastClanName) && !nowClan.equals("None") && !nowClan.isEmpty())
        {
            rolledClanText = nowClan;
            clanResultTicks = 100;
            lastClanName = nowClan;
        }

        // Counts down to zero and stops there; the rolled text is kept but no longer drawn.
        if (ctResultTicks > 0) ctResultTicks--;
        if (clanResultTicks > 0) clanResultTicks--;
    }

    private void refreshButtons()
    {
        JujutsucraftaddonModVariables.PlayerVariables cap = getAddonCap();
        // The buttons are null until m_7856_ has built them, and this method can run before that.
        if (btnRollCT != null)
        {
            btnRollCT.m_93666_(Component.m_237113_(ctRollLabel(cap)));
            btnRollCT.f_93623_ = cap.RerollsCT > 0;
        }
        if (btnRollClan != null)
        {
            btnRollClan.m_93666_(Component.m_237113_(clanRollLabel(cap)));
            btnRollClan.f_93623_ = cap.RerollsClan > 0;
        }
    }

    private String ctRollLabel(JujutsucraftaddonModVariables.PlayerVariables cap)
    {
        int r = cap.RerollsCT;
        // A positive count gives the roll label with the number left; zero or below gives the "No
        // CT Rerolls!" text.
        return r > 0 ? "\u00A7l\u00A7bRoll CT \u00A7f(" + r + " left)" : "\u00A7c\u00A7lNo CT Rerolls!";
    }

    private String clanRollLabel(JujutsucraftaddonModVariables.PlayerVariables cap)
    {
        int r = cap.RerollsClan;
        return r > 0 ? "\u00A7l\u00A79Roll Clan \u00A7f(" + r + " left)" : "\u00A7c\u00A7lNo Clan Rerolls!";
    }

    private JujutsucraftaddonModVariables.PlayerVariables getAddonCap()
    {
        // Falls back to a fresh PlayerVariables when the capability is absent, so callers never
        // get null, but they then see that new object's values.
        return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
    }

    private JujutsucraftModVariables.PlayerVariables getJjcCap()
    {
        return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
    }

    private static String cleanCTName(String name)
    {
        if (name == null || name.isEmpty()) return "None";
        // Removes each section sign together with the one character after it, so colour and style
        // codes never reach the display or the comparison in m_86600_.
        return name.replaceAll("\u00a7.", "");
    }

    private static String cleanClanName(String clan)
    {
        // Treats the quoted text "None", the bare text None, empty and null all as no clan.
        if (clan == null || clan.isEmpty() || "\"None\"".equals(clan) || "None".equals(clan))
            return "None";
        return clan;
    }

    private static String getCTSlotName(JujutsucraftaddonModVariables.PlayerVariables cap, int slot)
    {
        // Any index other than 0 or 1 reads the third slot; the loops in drawLabels pass only 0 to
        // 2.
        String name = slot == 0 ? cap.CTSlot1Name : slot == 1 ? cap.CTSlot2Name : cap.CTSlot3Name;
        return (name == null || name.isEmpty() || "None".equals(name)) ? "Empty" : name;
    }

    private static String getClanSlotName(JujutsucraftaddonModVariables.PlayerVariables cap, int slot)
    {
        String name = slot == 0 ? cap.ClanSlot1 : slot == 1 ? cap.ClanSlot2 : cap.ClanSlot3;
        return (name == null || name.isEmpty() || "\"None\"".equals(name) || "None".equals(name)) ? "Empty" : name;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers)
    {
        // Key code 256 or a key matching that key mapping both call m_7379_ and consume the event;
        // anything else goes to the super call.
        if (keyCode == 256) { m_7379_(); return true; }
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode))
        { m_7379_(); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        // The options panel gets the click first; when it consumes it, the buttons underneath
        // never see it.
        if (optionsPanel != null && optionsPanel.mouseClicked(mouseX, mouseY, button))
            return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() { return false; }
}
