/*
 * Shows a two-half reroll panel, with the player's cursed technique on the left and the clan on
 * the right. Each side has a roll button and three save rows, and every button sends a
 * RerollButtonMessage with an action code and the stored position to the server; the screen itself
 * never changes these values. The rows are save/load on the left and save/equip on the right. Both
 * player capabilities are re-read on each draw and each periodic call. That periodic call compares
 * current names and reroll counters against remembered values to show a temporary "Rolled" line.
 * Roll clicks pass through RerollConfirm before anything is sent.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.RerollButtonMessage;
import com.fensafen.jujutsucraftaddon.util.CtNames;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Dual panel reroller — left half = JJC Cursed Technique, right half = Clan.
 */
public class RerollScreen extends Screen {

    /**
     * All capability reads go through this player, so the screen reflects whatever values have
     * been synced to it.
     */
    private final Player entity;
    /**
     * Sent unchanged inside every RerollButtonMessage; the screen uses them for nothing else.
     */
    private final int posX, posY, posZ;

    // GUI layout
    private int panelW, panelH, panelLeft, panelTop, halfW;

    // Buttons — one set per side
    private Button btnRollCT, btnRollClan;

    // Polling
    private String lastCTName = "";
    /**
     * Remembered results from the previous check; a change against these is what marks a new roll.
     */
    private String lastClanName = "";
    /**
     * -1 means no earlier sample, so the first periodic call cannot read a counter drop as a roll.
     */
    private int lastCTRerolls = -1;
    private int lastClanRerolls = -1;

    // Result display
    private String rolledCTText = "";
    /**
     * The text stays set after the timer ends, but it is only drawn while the matching tick
     * counter is positive.
     */
    private String rolledClanText = "";
    /**
     * Countdown for showing the rolled line, set to 100 on a detected roll and lowered by one per
     * periodic call.
     */
    private int ctResultTicks = 0;
    private int clanResultTicks = 0;

    public RerollScreen(Player entity, int x, int y, int z) {
        super(Component.m_237115_("jjku.reroll_screen.title"));
        this.entity = entity;
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    /**
     * Coordinates are truncated toward zero by the int cast, so a position of -3.7 becomes -3.
     */
    public RerollScreen(Player entity) {
        this(entity, (int) entity.m_20185_(), (int) entity.m_20186_(), (int) entity.m_20189_());
    }

    private void recalcLayout() {
        // The width is 82% of the screen, clamped to 340..440, so a 480-wide screen gives 393. The
        // height is 80% clamped to 240..320, so a 300-high screen gives 240. On a screen narrower
        // than 340, panelLeft goes negative.
        panelW = Math.min(440, Math.max(340, (int)(f_96543_ * 0.82)));
        panelH = Math.min(320, Math.max(240, (int)(f_96544_ * 0.80)));
        panelLeft = (f_96543_ - panelW) / 2;
        panelTop = (f_96544_ - panelH) / 2;
        halfW = panelW / 2;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Must run before any widget is placed, since every position below derives from panelLeft,
        // panelTop and halfW.
        recalcLayout();

        var cap = getAddonCap();
        var jjc = getJjcCap();
        // Seeding the remembered names with current values keeps the first periodic call from
        // reporting the existing technique or clan as a new roll.
        lastCTName = currentCTName(jjc);
        lastClanName = cleanClanName(cap.Clans);

        // Each half leaves a 10 px margin on both sides for its content.
        int sectionW = halfW - 20;
        int btnH = 20;

        // ── LEFT SIDE: CT Save Slots ────────────────────────────
        int lx = panelLeft + 10;
        for (int i = 0; i < 3; i++) {
            final int slot = i;
            // Slot i is usable when the unlocked count exceeds i, so a count of 2 enables rows 0
            // and 1 and leaves row 2 locked.
            boolean unlocked = cap.CTSaveSlots > i;
            // Rows sit 28 px apart at offsets 100, 128 and 156; their labels are drawn 3 px lower
            // at matching offsets.
            int rowY = panelTop + 100 + i * 28;
            // Save sends code 10 + slot and load sends 20 + slot, giving 10..12 and 20..22. The
            // two 38 px buttons end 2 px apart at the right edge of the section.
            Button btnSave = Button.m_253074_(Component.m_237115_("jjku.reroll_screen.button_save"),
                e -> JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RerollButtonMessage(10 + slot, posX, posY, posZ))
            ).m_252987_(lx + sectionW - 80, rowY, 38, 18).m_253136_();
            // A locked slot keeps its buttons visible but inactive.
            btnSave.f_93623_ = unlocked;
            m_142416_(btnSave);

            Button btnLoad = Button.m_253074_(Component.m_237115_("jjku.reroll_screen.button_load"),
                e -> JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RerollButtonMessage(20 + slot, posX, posY, posZ))
            ).m_252987_(lx + sectionW - 40, rowY, 38, 18).m_253136_();
            btnLoad.f_93623_ = unlocked;
            m_142416_(btnLoad);
        }

        // ── LEFT SIDE: Roll CT button ───────────────────────────
        int rollBtnW = sectionW - 10;
        int ctRollY = panelTop + panelH - 38;
        btnRollCT = Button.m_253074_(Component.m_237113_(ctRollLabel(cap)), e -> {
            var c = getAddonCap();
            // The capability is re-read at click time rather than reusing the one captured when
            // the widgets were built.
            if (c.RerollsCT <= 0) return;
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                // The confirmation callback sends code 2 when confirmed and 0 otherwise, so a
                // message goes out in both cases.
                RerollConfirm.ct(CtRerollHelper.ownCt(f_96541_.f_91074_), confirmed -> {
                    // Record current name BEFORE sending so polling detects transition
                    var j = getJjcCap();
                    lastCTName = currentCTName(j);
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RerollButtonMessage(confirmed ? 2 : 0, posX, posY, posZ));
                    // Relabels at once from the capability; the counter shown only changes when
                    // the synced value does.
                    refreshButtons();
                });
            }
        }).m_252987_(lx + 5, ctRollY, rollBtnW, btnH).m_253136_();
        // The roll button starts inactive with zero rerolls; refreshButtons keeps this in step
        // afterwards.
        btnRollCT.f_93623_ = cap.RerollsCT > 0;
        m_142416_(btnRollCT);

        // ── RIGHT SIDE: Clan Save Slots ─────────────────────────
        int rx = panelLeft + halfW + 10;
        for (int i = 0; i < 3; i++) {
            final int slot = i;
            boolean unlocked = cap.ClanSaveSlots > i;
            int rowY = panelTop + 100 + i * 28;
            Button btnSave = Button.m_253074_(Component.m_237115_("jjku.reroll_screen.button_save"),
                e -> JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RerollButtonMessage(30 + slot, posX, posY, posZ))
            ).m_252987_(rx + sectionW - 80, rowY, 38, 18).m_253136_();
            btnSave.f_93623_ = unlocked;
            m_142416_(btnSave);

            Button btnEquip = Button.m_253074_(Component.m_237115_("jjku.reroll_screen.button_equip"),
                e -> JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RerollButtonMessage(40 + slot, posX, posY, posZ))
            ).m_252987_(rx + sectionW - 40, rowY, 38, 18).m_253136_();
            btnEquip.f_93623_ = unlocked;
            m_142416_(btnEquip);
        }

        // ── RIGHT SIDE: Roll Clan button ────────────────────────
        int clanRollY = panelTop + panelH - 38;
        // Mirrors the CT roll: code 3 when confirmed, 1 when not, with the click-time clan name
        // remembered before sending.
        btnRollClan = Button.m_253074_(Component.m_237113_(clanRollLabel(cap)), e -> {
            var c = getAddonCap();
            if (c.RerollsClan <= 0) return;
            RerollConfirm.clan(c.Clans, confirmed -> {
                // Uses the clan captured at click time in c, the same value passed to the
                // confirmation.
                lastClanName = cleanClanName(c.Clans);
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RerollButtonMessage(confirmed ? 3 : 1, posX, posY, posZ));
                refreshButtons();
            });
        }).m_252987_(rx + 5, clanRollY, rollBtnW, btnH).m_253136_();
        btnRollClan.f_93623_ = cap.RerollsClan > 0;
        m_142416_(btnRollClan);
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // Order matters: background, then panel fills, then widgets via super, then labels last so
        // text sits on top.
        m_280273_(gui);
        drawPanel(gui);
        super.m_88315_(gui, mouseX, mouseY, partialTick);
        drawLabels(gui);
    }

    // ── Panel drawing ───────────────────────────────────────────

    private void drawPanel(GuiGraphics gui) {
        // Blending lets the alpha bytes built into the colors below show as translucency.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        var cap = getAddonCap();
        JJKUThemeRegistry.Theme theme = JJKUThemeRegistry.get(cap.GuiTheme);

        // Main background
        gui.m_280509_(panelLeft, panelTop, panelLeft + panelW, panelTop + panelH, theme.panelBg());

        // Outer frame
        int border = theme.panelBorder();
        // Four 2 px strips form the outer frame along the top, bottom, left and right edges.
        gui.m_280509_(panelLeft, panelTop, panelLeft + panelW, panelTop + 2, border);
        gui.m_280509_(panelLeft, panelTop + panelH - 2, panelLeft + panelW, panelTop + panelH, border);
        gui.m_280509_(panelLeft, panelTop, panelLeft + 2, panelTop + panelH, border);
        gui.m_280509_(panelLeft + panelW - 2, panelTop, panelLeft + panelW, panelTop + panelH, border);

        // Inner glow
        int glow = (theme.accent() & 0x00FFFFFF) | 0x44000000;
        gui.m_280509_(panelLeft + 2, panelTop + 2, panelLeft + panelW - 2, panelTop + 3, glow);

        // Center divider
        int divX = panelLeft + halfW;
        // A 1 px divider at the half-width mark, inset 8 px from top and bottom.
        gui.m_280509_(divX, panelTop + 8, divX + 1, panelTop + panelH - 8,
            (theme.secondary() & 0x00FFFFFF) | 0x55000000);

        // Left header tint
        int headerBg = (theme.primary() & 0x00FFFFFF) | 0x33000000;
        gui.m_280509_(panelLeft + 4, panelTop + 4, panelLeft + halfW - 2, panelTop + 20, headerBg);
        // Right header tint
        gui.m_280509_(panelLeft + halfW + 2, panelTop + 4, panelLeft + panelW - 4, panelTop + 20, headerBg);

        // Separator between save section and roll section
        int sepY = panelTop + 90;
        int sepColor = (theme.textSecondary() & 0x00FFFFFF) | 0x44000000;
        gui.m_280509_(panelLeft + 8, sepY, panelLeft + halfW - 8, sepY + 1, sepColor);
        gui.m_280509_(panelLeft + halfW + 8, sepY, panelLeft + panelW - 8, sepY + 1, sepColor);

        // Separator above roll button
        int rollSepY = panelTop + panelH - 48;
        gui.m_280509_(panelLeft + 8, rollSepY, panelLeft + halfW - 8, rollSepY + 1, sepColor);
        gui.m_280509_(panelLeft + halfW + 8, rollSepY, panelLeft + panelW - 8, rollSepY + 1, sepColor);

        RenderSystem.disableBlend();
    }

    // ── Labels ──────────────────────────────────────────────────

    private void drawLabels(GuiGraphics gui) {
        var cap = getAddonCap();
        var jjc = getJjcCap();
        JJKUThemeRegistry.Theme theme = JJKUThemeRegistry.get(cap.GuiTheme);
        int lx = panelLeft + 10;
        int rx = panelLeft + halfW + 10;
        int sectionW = halfW - 20;

        // ── LEFT: CT Section ────────────────────────────────────
        // Title
        Component ctTitle = Component.m_237115_("jjku.reroll_screen.cursed_technique");
        String ctTitleStr = ctTitle.getString();
        int ctTW = f_96547_.m_92895_(ctTitleStr);
        // Centres the title in its section from the measured width of the plain title string.
        gui.m_280614_(f_96547_, Component.m_237113_("§l").m_7220_(ctTitle), lx + (sectionW - ctTW) / 2, panelTop + 8, theme.accent(), true);

        // Current CT
        String currentCT = currentCTName(jjc);
        gui.m_280614_(f_96547_, Component.m_237113_("§7Current: §f" + currentCT), lx, panelTop + 26, theme.textPrimary(), true);

        // Rerolls left (color-coded)
        int ctRerolls = cap.RerollsCT;
        // More than 5 rerolls shows green, 1..5 yellow, and zero or fewer red.
        String ctColor = ctRerolls > 5 ? "§a" : (ctRerolls > 0 ? "§e" : "§c");
        gui.m_280614_(f_96547_, Component.m_237113_(ctColor + "Rolls left: §f" + ctRerolls), lx, panelTop + 38, theme.textPrimary(), true);

        // Rolled result
        if (ctResultTicks > 0 && !rolledCTText.isEmpty()) {
            // Shown only while the timer set by the periodic check is still running.
            gui.m_280614_(f_96547_, Component.m_237113_("§6§lRolled: §e" + rolledCTText), lx, panelTop + 52, theme.textPrimary(), true);
        }

        // 2nd technique indicator
        if (jjc.SecondTechnique) {
            gui.m_280614_(f_96547_, Component.m_237113_("§d(2nd Technique)"), lx, panelTop + 64, theme.textSecondary(), true);
        }

        // Save Slots header
        gui.m_280614_(f_96547_, Component.m_237115_("jjku.reroll_screen.save_slots"), lx, panelTop + 80, theme.textPrimary(), true);

        // CT save slots with icons
        for (int i = 0; i < 3; i++) {
            String slotName = getCTSlotName(cap, i);
            boolean unlocked = cap.CTSaveSlots > i;
            String icon = unlocked ? "§a✓ " : "§c✗ ";
            // An unlocked row shows its stored name, or "Empty"; a locked row shows "Locked" with
            // a cross icon.
            String label = icon + "§7" + (i + 1) + ": " + (unlocked ? "§f" + slotName : "§8Locked");
            gui.m_280614_(f_96547_, Component.m_237113_(label), lx, panelTop + 103 + i * 28, theme.textPrimary(), true);
        }

        // ── RIGHT: Clan Section ─────────────────────────────────
        // Title
        Component clanTitle = Component.m_237115_("jjku.reroll_screen.clan");
        String clanTitleStr = clanTitle.getString();
        int clanTW = f_96547_.m_92895_(clanTitleStr);
        // The clan title uses the theme's secondary color where the CT title uses accent.
        gui.m_280614_(f_96547_, Component.m_237113_("§l").m_7220_(clanTitle), rx + (sectionW - clanTW) / 2, panelTop + 8, theme.secondary(), true);

        // Current clan
        String currentClan = cleanClanName(cap.Clans);
        gui.m_280614_(f_96547_, Component.m_237113_("§7Current: §f" + currentClan), rx, panelTop + 26, theme.textPrimary(), true);

        // Rerolls left (color-coded)
        int clanRerolls = cap.RerollsClan;
        String clanColor = clanRerolls > 5 ? "§a" : (clanRerolls > 0 ? "§e" : "§c");
        gui.m_280614_(f_96547_, Component.m_237113_(clanColor + "Rolls left: §f" + clanRerolls), rx, panelTop + 38, theme.textPrimary(), true);

        // Rolled result
        if (clanResultTicks > 0 && !rolledClanText.isEmpty()) {
            gui.m_280614_(f_96547_, Component.m_237113_("§6§lRolled: §e" + rolledClanText), rx, panelTop + 52, theme.textPrimary(), true);
        }

        // Save Slots header
        gui.m_280614_(f_96547_, Component.m_237115_("jjku.reroll_screen.save_slots"), rx, panelTop + 80, theme.textPrimary(), true);

        // Clan save slots with icons
        for (int i = 0; i < 3; i++) {
            String slotName = getClanSlotName(cap, i);
            boolean unlocked = cap.ClanSaveSlots > i;
            String icon = unlocked ? "§a✓ " : "§c✗ ";
            String label = icon + "§7" + (i + 1) + ": " + (unlocked ? "§f" + slotName : "§8Locked");
            gui.m_280614_(f_96547_, Component.m_237113_(label), rx, panelTop + 103 + i * 28, theme.textPrimary(), true);
        }
    }

    // ── Polling ─────────────────────────────────────────────────

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Runs on every call so the roll labels and active states follow synced counters,
        // including changes not started from this screen.
        refreshButtons();

        var jjc = getJjcCap();
        var cap = getAddonCap();

        // Track CT result. A reroll can land on the same technique, so a drop in the
        // RerollsCT counter also counts as a roll, alongside the name change.
        String nowCT = currentCTName(jjc);
        // Example: the counter goes from 5 to 4 while the name stays the same, so this is true and
        // the rolled line still appears. A result of "None" or an empty name never shows.
        boolean ctRolled = lastCTRerolls >= 0 && cap.RerollsCT < lastCTRerolls;
        if ((ctRolled || !nowCT.equals(lastCTName)) && !nowCT.equals("None") && !nowCT.isEmpty()) {
            rolledCTText = nowCT;
            ctResultTicks = 100;
            lastCTName = nowCT;
        }
        // Updated on every call regardless, so each drop in the counter is counted once.
        lastCTRerolls = cap.RerollsCT;

        // Track clan result — same approach so a re-rolled identical clan still triggers.
        String nowClan = cleanClanName(cap.Clans);
        boolean clanRolled = lastClanRerolls >= 0 && cap.RerollsClan < lastClanRerolls;
        if ((clanRolled || !nowClan.equals(lastClanName)) && !nowClan.equals("None") && !nowClan.isEmpty()) {
            rolledClanText = nowClan;
            clanResultTicks = 100;
            lastClanName = nowClan;
        }
        // Same one-sample memory as the CT counter.
        lastClanRerolls = cap.RerollsClan;

        // Decrement display timers
        if (ctResultTicks > 0) ctResultTicks--;
        // The decrement runs in the same call that sets 100, so a fresh result survives 99 more
        // calls.
        if (clanResultTicks > 0) clanResultTicks--;
    }

    // ── Button refresh ──────────────────────────────────────────

    private void refreshButtons() {
        var cap = getAddonCap();
        if (btnRollCT != null) {
            btnRollCT.m_93666_(Component.m_237113_(ctRollLabel(cap)));
            btnRollCT.f_93623_ = cap.RerollsCT > 0;
        }
        if (btnRollClan != null) {
            btnRollClan.m_93666_(Component.m_237113_(clanRollLabel(cap)));
            btnRollClan.f_93623_ = cap.RerollsClan > 0;
        }
    }

    private String ctRollLabel(JujutsucraftaddonModVariables.PlayerVariables cap) {
        int r = cap.RerollsCT;
        // Zero or negative counts produce the "No CT Rerolls!" text instead of a count.
        return r > 0 ? ("§l§bRoll CT §f(" + r + " left)") : "§c§lNo CT Rerolls!";
    }

    private String clanRollLabel(JujutsucraftaddonModVariables.PlayerVariables cap) {
        int r = cap.RerollsClan;
        return r > 0 ? ("§l§9Roll Clan §f(" + r + " left)") : "§c§lNo Clan Rerolls!";
    }

    // ── Helpers ──────────────────────────────────────────────────

    private JujutsucraftaddonModVariables.PlayerVariables getAddonCap() {
        // Without the capability, a fresh default PlayerVariables is returned, so the screen draws
        // default values instead of failing.
        return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
    }

    private JujutsucraftModVariables.PlayerVariables getJjcCap() {
        return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());
    }

    /** Resolve the current technique's display name, preferring the local player's own technique. */
    private static String currentCTName(JujutsucraftModVariables.PlayerVariables vars) {
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        // The local player's own technique id takes precedence; the stored PlayerCurseTechnique is
        // the fallback when no local player exists.
        int ctId = (int) (self != null ? CtRerollHelper.ownCt(self) : vars.PlayerCurseTechnique);
        return cleanCTName(CtNames.slotDisplayName(ctId, vars.PlayerSelectCurseTechniqueName));
    }

    private static String cleanCTName(String name) {
        if (name == null || name.isEmpty()) return "None";
        // Removes every § code with its following character, so "§bFoo" becomes "Foo".
        return name.replaceAll("§.", "");
    }

    private static String cleanClanName(String clan) {
        // A quoted "None", an unquoted "None", null and empty all collapse to "None", which the
        // polling check ignores.
        if (clan == null || clan.isEmpty() || "\"None\"".equals(clan) || "None".equals(clan)) return "None";
        return clan;
    }

    private static String getCTSlotName(JujutsucraftaddonModVariables.PlayerVariables cap, int slot) {
        // Resolve the slot's display name from its stored id and captured name string.
        String name = slot == 0 ? cap.CTSlot1Name : slot == 1 ? cap.CTSlot2Name : cap.CTSlot3Name;
        // The display name comes from the slot's stored id together with its captured name string.
        name = CtNames.slotDisplayName((int) (slot == 0 ? cap.CTSlot1 : slot == 1 ? cap.CTSlot2 : cap.CTSlot3), name);
        if (name == null || name.isEmpty() || "None".equals(name)) return "Empty";
        return name;
    }

    private static String getClanSlotName(JujutsucraftaddonModVariables.PlayerVariables cap, int slot) {
        String name = slot == 0 ? cap.ClanSlot1 : slot == 1 ? cap.ClanSlot2 : cap.ClanSlot3;
        // The same null, empty and both "None" forms are reported as "Empty" for the slot label.
        if (name == null || name.isEmpty() || "\"None\"".equals(name) || "None".equals(name)) return "Empty";
        return name;
    }

    // ── Input ───────────────────────────────────────────────────

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { m_7379_(); return true; } // ESC
        // Also closes when the key matches a key mapping from the client options, checked against
        // both key and scan code.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_(); return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Delegates unchanged to the base handler.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Always reports false.
     */
    @Override
    public boolean m_7043_() { return false; }
}
