/*
 * A client-side menu tab where the player spends cursed-technique and clan rerolls and works with
 * three save slots for each. Every button only sends a numbered id to the server through
 * NewTabButtonMessage, together with the player's block position; the tab changes no player data
 * itself. Each tick, tick re-reads the player's capabilities, records the shown results and calls
 * layoutAll, which moves the buttons and enables them by reroll count and unlocked slot count.
 * drawCustom paints the technique half on the left and the clan half on the right from the same
 * capability data.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

public class RerollTab extends JJKTab {

    private static final Component TITLE = Component.m_237115_("jjku.reroll_tab.title");

    /**
     * Cleared when a roll button is clicked, then refilled by tick from the technique the player
     * holds whenever it is nonzero. drawCustom shows it as the "Rolled:" line only while it is
     * non-null.
     */
    private String lastCTResult = null;
    private String lastClanResult = null;

    /**
     * All buttons are created at 0,0 in addWidgets and get their real positions and enabled state
     * only from layoutAll. The arrays are indexed by slot, 0 to 2.
     */
    private Button ctRollBtn;
    private Button clanRollBtn;
    private final Button[] ctSaveBtns = new Button[3];
    private final Button[] ctLoadBtns = new Button[3];
    private final Button[] clanSaveBtns = new Button[3];
    private final Button[] clanEquipBtns = new Button[3];

    public RerollTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42545_.m_7968_(), TITLE, false);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
    }

    @Override public Component getSubtitle() { return Component.m_237115_("jjku.reroll_tab.subtitle"); }

    /**
     * With no local player this returns an empty component. Otherwise it shows both counts, for
     * example "CT: 3 | Clan: 0".
     */
    @Override
    public Component getStatusText() {
        LocalPlayer p = getPlayer();
        if (p == null) return Component.m_237119_();
        var addon = getAddon(p);
        return Component.m_237113_("CT: " + addon.RerollsCT + " | Clan: " + addon.RerollsClan);
    }

    @Override public Component getHintText() { return Component.m_237115_("jjku.reroll_tab.hint"); }

    /**
     * Floors each coordinate to a block position, so x = -0.5 becomes -1, and sends it with the
     * id. Without a client or player, the click is dropped silently.
     */
    private void sendBtn(int id) {
        Minecraft mc = this.minecraft;
        if (mc == null || mc.f_91074_ == null) return;
        LocalPlayer p = mc.f_91074_;
        if (p == null) return;
        int px = Mth.m_14107_(p.m_20185_()), py = Mth.m_14107_(p.m_20186_()), pz = Mth.m_14107_(p.m_20189_());
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(id, px, py, pz));
    }

    /**
     * Button ids sent to the server are 50 for a technique roll and 51 for a clan roll. Technique
     * slots save as 30-32 and load as 40-42, and clan slots save as 60-62 and equip as 14-16, each
     * base plus the slot index.
     */
    @Override
    public void addWidgets() {
        // ── Absolutely-positioned action buttons ──
        ctRollBtn = Button.m_253074_(Component.m_237115_("jjku.reroll_tab.button_roll_ct"),
            b -> { sendBtn(50);  lastCTResult = null; }).m_252987_(0, 0, 100, 22).m_253136_();
        clanRollBtn = Button.m_253074_(Component.m_237115_("jjku.reroll_tab.button_roll_clan"),
            b -> { sendBtn(51);  lastClanResult = null; }).m_252987_(0, 0, 100, 22).m_253136_();

        addRenderableWidget(ctRollBtn);
        addRenderableWidget(clanRollBtn);

        for (int i = 0; i < 3; i++) {
            // Copies the loop index into a final local so each lambda captures its own slot rather
            // than the changing loop variable.
            final int slot = i;
            ctSaveBtns[i] = Button.m_253074_(Component.m_237115_("jjku.reroll_tab.button_save"),
                b -> sendBtn(30 + slot)).m_252987_(0, 0, 36, 14).m_253136_();
            ctLoadBtns[i] = Button.m_253074_(Component.m_237115_("jjku.reroll_tab.button_load"),
                b -> sendBtn(40 + slot)).m_252987_(0, 0, 36, 14).m_253136_();
            addRenderableWidget(ctSaveBtns[i]);
            addRenderableWidget(ctLoadBtns[i]);
        }

        for (int i = 0; i < 3; i++) {
            final int slot = i;
            clanSaveBtns[i] = Button.m_253074_(Component.m_237115_("jjku.reroll_tab.button_save"),
                b -> sendBtn(60 + slot)).m_252987_(0, 0, 36, 14).m_253136_();
            clanEquipBtns[i] = Button.m_253074_(Component.m_237115_("jjku.reroll_tab.button_equip"),
                b -> sendBtn(14 + slot)).m_252987_(0, 0, 36, 14).m_253136_();
            addRenderableWidget(clanSaveBtns[i]);
            addRenderableWidget(clanEquipBtns[i]);
        }

        // Needed once the widgets exist, because they were built at 0,0. layoutAll returns early
        // while ctRollBtn is null, so calling it before creation does nothing.
        layoutAll();
    }

    /**
     * Runs every client tick so positions, enabled flags and roll labels follow capability changes
     * without reopening the screen.
     */
    @Override
    public void tick() {
        super.tick();

        LocalPlayer p = getPlayer();
        if (p == null) return;

        var jjc = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());
        // The same SecondTechnique choice is made in drawCustom, so the tracked result and the
        // "Current:" line always refer to the same technique field.
        double ctId = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
        if (ctId != 0) lastCTResult = NewTabButtonMessage.getCTName(ctId);

        var addon = getAddon(p);
        // An empty or null clan string leaves the previous result in place rather than clearing
        // it.
        if (addon.Clans != null && !addon.Clans.isEmpty()) lastClanResult = addon.Clans;

        layoutAll();
    }

    /**
     * Positions are absolute in reference-screen space: gx and gy center the window, then ix and
     * iy step past a 9-pixel frame and 50 pixels plus the content inset.
     */
    private void layoutAll() {
        if (ctRollBtn == null) return;

        int gx = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int gy = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        int ix = gx + 9;
        int iy = gy + 50 + JujutsuMenuScreen.getContentTopInset();
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int h = JujutsuMenuScreen.getContentHeight();

        // Each 100-wide roll button is centered in its half. With w = 300, half = 150, so the
        // buttons sit at ix + 25 and ix + 175.
        int half = w / 2;

        // Roll buttons at bottom center of each half
        int btnY = iy + h - 24;
        ctRollBtn.m_264152_(ix + (half - 100) / 2, btnY);
        clanRollBtn.m_264152_(ix + half + (half - 100) / 2, btnY);

        LocalPlayer p = getPlayer();
        if (p != null) {
            var addon = getAddon(p);

            // A zero or negative count disables the button, so no roll id can be sent.
            ctRollBtn.f_93623_ = addon.RerollsCT > 0;
            clanRollBtn.f_93623_ = addon.RerollsClan > 0;

            ctRollBtn.m_93666_(Component.m_237113_("ROLL CT (" + addon.RerollsCT + ")"));
            clanRollBtn.m_93666_(Component.m_237113_("ROLL CLAN (" + addon.RerollsClan + ")"));

            // Slot save/load buttons
            int slotStartY = iy + Math.min(76, h / 2);
            int slotGap = 18;
            for (int i = 0; i < 3; i++) {
                // Slot i counts as unlocked when the slot count exceeds i, so a count of 2 enables
                // slots 0 and 1. A locked slot's buttons stay visible but inactive.
                boolean unlocked = addon.CTSaveSlots > i;
                int ry = slotStartY + i * slotGap;
                // Two 36-wide buttons at 40-pixel steps leave a 4-pixel gap and end 4 pixels
                // before the middle. The clan pair uses the same offsets from the right edge.
                ctSaveBtns[i].m_264152_(ix + half - 80, ry);
                ctLoadBtns[i].m_264152_(ix + half - 40, ry);
                ctSaveBtns[i].f_93623_ = unlocked;
                ctLoadBtns[i].f_93623_ = unlocked;
            }

            for (int i = 0; i < 3; i++) {
                boolean unlocked = addon.ClanSaveSlots > i;
                int ry = slotStartY + i * slotGap;
                clanSaveBtns[i].m_264152_(ix + w - 80, ry);
                clanEquipBtns[i].m_264152_(ix + w - 40, ry);
                clanSaveBtns[i].f_93623_ = unlocked;
                clanEquipBtns[i].f_93623_ = unlocked;
            }
        }
    }

    /**
     * Draws at small offsets measured from 0 within the inside width, unlike layoutAll's absolute
     * positions. The fallback to new PlayerVariables means the labels still render when a
     * capability is absent.
     */
    @Override
    protected void drawCustom(GuiGraphics graphics, int mouseX, int mouseY) {
        Minecraft mc = this.minecraft;
        if (mc == null || mc.f_91074_ == null) return;
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        var addon = getAddon(player);
        var jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int h = JujutsuMenuScreen.getContentHeight();
        int half = w / 2;

        // Vertical divider
        graphics.m_280509_(half - 1, 4, half, h - 4, 0x44FFFFFF);

        // ═══ LEFT: CT Rerolls ═══
        JujutsuMenuScreen.renderPanel(graphics, 4, 2, half - 8, 22, 0xC0121821, 0xFF334055, 0xFF8B5CF6);
        JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
            Component.m_237115_("jjku.reroll_tab.cursed_technique"), 10, 6, 0xFFF4E6BC);
        // Right-aligns the count by subtracting its measured text width from half - 10.
        JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
            Component.m_237113_("x" + addon.RerollsCT),
            half - 10 - mc.f_91062_.m_92895_("x" + addon.RerollsCT), 6, rerollColor(addon.RerollsCT));

        double ctId = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
        // A technique id of exactly 0 is shown as "None" instead of being looked up.
        String currentCTName = ctId != 0.0 ? NewTabButtonMessage.getCTName(ctId) : "None";
        JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
            Component.m_237113_("Current: " + currentCTName), 8, 30, 0xFF9AD0FF);

        if (lastCTResult != null)
            JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
                Component.m_237113_("Rolled: " + lastCTResult), 8, 42, 0xFFFFD700);

        // CT Save Slots section
        int slotLabelY = Math.min(58, h / 2 - 10);
        int slotStartDrawY = slotLabelY + 13;
        int slotDrawGap = 18;

        JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
            Component.m_237115_("jjku.reroll_tab.save_slots"), 8, slotLabelY, 0xFFF4E6BC);

        for (int i = 0; i < 3; i++) {
            boolean unlocked = addon.CTSaveSlots > i;
            // Picks the stored name by index. A null or empty name reads "Empty", and a locked
            // slot reads "Locked" whatever name it holds.
            String sn = i == 0 ? addon.CTSlot1Name : i == 1 ? addon.CTSlot2Name : addon.CTSlot3Name;
            if (sn == null || sn.isEmpty()) sn = "Empty";
            String label = "Slot " + (i + 1) + ": " + (unlocked ? sn : "Locked");
            JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
                Component.m_237113_(label), 8, slotStartDrawY + i * slotDrawGap,
                unlocked ? 0xFFEFEFEF : 0xFF555577);
        }

        // ═══ RIGHT: Clan Rerolls ═══
        int rx = half + 4;
        JujutsuMenuScreen.renderPanel(graphics, rx, 2, half - 8, 22, 0xC0121821, 0xFF334055, 0xFF22AA66);
        JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
            Component.m_237115_("jjku.reroll_tab.clan"), rx + 6, 6, 0xFFF4E6BC);
        JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
            Component.m_237113_("x" + addon.RerollsClan),
            w - 10 - mc.f_91062_.m_92895_("x" + addon.RerollsClan), 6, rerollColor(addon.RerollsClan));

        // The clan string is shown as stored. Only null or empty becomes "None".
        String currentClan = addon.Clans != null && !addon.Clans.isEmpty() ? addon.Clans : "None";
        JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
            Component.m_237113_("Current: " + currentClan), rx + 4, 30, 0xFF88DDAA);

        if (lastClanResult != null)
            JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
                Component.m_237113_("Rolled: " + lastClanResult), rx + 4, 42, 0xFFFFD700);

        // Clan Save Slots section
        JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
            Component.m_237115_("jjku.reroll_tab.save_slots"), rx + 4, slotLabelY, 0xFFF4E6BC);

        for (int i = 0; i < 3; i++) {
            boolean unlocked = addon.ClanSaveSlots > i;
            String sn = i == 0 ? addon.ClanSlot1 : i == 1 ? addon.ClanSlot2 : addon.ClanSlot3;
            if (sn == null || sn.isEmpty()) sn = "Empty";
            String label = "Slot " + (i + 1) + ": " + (unlocked ? sn : "Locked");
            JujutsuMenuScreen.drawGlowString(graphics, mc.f_91062_,
                Component.m_237113_(label), rx + 4, slotStartDrawY + i * slotDrawGap,
                unlocked ? 0xFFEFEFEF : 0xFF555577);
        }
    }

    /**
     * More than 5 rerolls is green, 1 to 5 yellow, and 0 or fewer red. So 6 is green and 5 is
     * yellow.
     */
    private static int rerollColor(int rerolls) {
        return rerolls > 5 ? 0xFF44FF44 : rerolls > 0 ? 0xFFFFFF44 : 0xFFFF4444;
    }

    private LocalPlayer getPlayer() {
        return minecraft != null ? minecraft.f_91074_ : null;
    }

    /**
     * Falls back to a freshly built PlayerVariables when the capability is absent, so callers
     * never get null. They then see whatever that constructor sets.
     */
    private static JujutsucraftaddonModVariables.PlayerVariables getAddon(LocalPlayer p) {
        return (JujutsucraftaddonModVariables.PlayerVariables) p.getCapability(
            JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
    }
}
