/*
 * Builds and draws a two-column reroll panel, with cursed technique on the left and clan on the
 * right. Each column has a current-value card, three save slots and a roll button, and a guide
 * strip sits underneath when there is room. Every button gets an empty label and sends only a
 * numeric id plus the player's position to the server, while drawCustom paints its look.
 * rerollLayout is the single source of vertical geometry, so layoutAll's hit areas and
 * drawCustom's painted areas come from the same numbers. tick re-runs layoutAll every tick, and
 * the confirm callbacks set the rolled flags that let tick copy the new value into the result
 * line.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.RerollConfirm;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.util.CtNames;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

public class RerollTab extends JJKTab {
    private static final Component TITLE = Component.m_237115_("jjku.reroll_tab.title");
    /**
     * The column header row sits at y 1, and every section heading reserves 14 px of height in
     * rerollLayout.
     */
    private static final int COLUMN_HEADER_Y = 1, SECTION_H = 14;
    /**
     * SLOT_BTN_W is the width of each Save, Load or Equip button. GUIDE_FULL_H is the guide height
     * at which the second row of guide text appears.
     */
    private static final int SLOT_BTN_W = 44, GUIDE_FULL_H = 40;
    private static final int LOCKED_TEXT = 0xFF8C8474;

    /**
     * Holds one hover tween per button, created lazily in hover(). Weak keys let an entry go once
     * its button is no longer referenced elsewhere.
     */
    private final Map<Button, Tw.V> hoverAnims = new WeakHashMap<>();

    /**
     * While null, the card's second line shows slot or hint text instead of "Rolled: ...".
     */
    private String lastCTResult = null, lastClanResult = null;
    /**
     * Set by the confirm callbacks and never cleared here, so after the first roll tick keeps
     * mirroring the current value into the result line.
     */
    private boolean ctRolled, clanRolled;
    private Button ctRollBtn, clanRollBtn;
    /**
     * Array index is the slot number 0 to 2, matching the loops in addWidgets, layoutAll and
     * drawCustom.
     */
    private final Button[] ctSaveBtns = new Button[3], ctLoadBtns = new Button[3];
    private final Button[] clanSaveBtns = new Button[3], clanEquipBtns = new Button[3];

    public RerollTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42545_.m_7968_(), TITLE, false);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
    }

    @Override public Component getSubtitle() { return Component.m_237115_("jjku.reroll_tab.subtitle"); }

    /**
     * Shows both remaining reroll counts, or an empty component when there is no local player.
     */
    @Override public Component getStatusText() {
        var p = getPlayer();
        if (p == null) return Component.m_237119_();
        var addon = getAddon(p);
        return Component.m_237113_("CT: " + addon.RerollsCT + " | Clan: " + addon.RerollsClan);
    }

    @Override public Component getHintText() {
        return Component.m_237115_("jjku.reroll_tab.hint");
    }

    /**
     * Silently does nothing without a client or player. The server receives the id together with
     * the player's integer block coordinates.
     */
    private void sendBtn(int id) {
        var mc = this.minecraft;
        if (mc == null || mc.f_91074_ == null) return;
        var p = mc.f_91074_;
        if (p == null) return;
        int px = Mth.m_14107_(p.m_20185_()), py = Mth.m_14107_(p.m_20186_()), pz = Mth.m_14107_(p.m_20189_());
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new NewTabButtonMessage(id, px, py, pz));
    }

    /**
     * Only the two roll buttons are allowed to fire repeatedly while held.
     */
    @Override public boolean canHoldRepeat(Button button) { return button == ctRollBtn || button == clanRollBtn; }
    /**
     * Returns the sum of both reroll counts, or 0 with no player.
     */
    @Override public double holdProgress() { var p = getPlayer(); return p == null ? 0 : getAddon(p).RerollsCT + getAddon(p).RerollsClan; }

    /**
     * Buttons are built at 0,0 with only their size taken from the layout rects. layoutAll then
     * places them. Ids used: CT save 30 to 32, CT load 40 to 42, CT roll 50 or 150, clan roll 51
     * or 151, clan save 60 to 62, clan equip 14 to 16.
     */
    @Override public void addWidgets() {
        int[] ctRollRect = rollRect(0);
        ctRollBtn = Button.m_253074_(Component.m_237119_(), b -> {
            var rp = minecraft == null ? null : minecraft.f_91074_;
            // The dialog gets the current technique id (0 without a player). Either answer sends a
            // packet, 150 when confirmed and 50 otherwise. The old result is then cleared and
            // ctRolled is set, so tick fills in the new name.
            RerollConfirm.ct(rp == null ? 0 : CtRerollHelper.ownCt(rp), confirmed -> { sendBtn(confirmed ? 150 : 50); lastCTResult = null; ctRolled = true; });
        }).m_252987_(0, 0, ctRollRect[2], ctRollRect[3]).build(JujutsuMenuScreen::menuButton);
        int[] clanRollRect = rollRect(1);
        clanRollBtn = Button.m_253074_(Component.m_237119_(), b -> {
            var rp = minecraft == null ? null : minecraft.f_91074_;
            // Same flow for clans: the current clan string (null without a player) goes to the
            // dialog, and 151 or 51 is sent.
            RerollConfirm.clan(rp == null ? null : getAddon(rp).Clans, confirmed -> { sendBtn(confirmed ? 151 : 51); lastClanResult = null; clanRolled = true; });
        }).m_252987_(0, 0, clanRollRect[2], clanRollRect[3]).build(JujutsuMenuScreen::menuButton);
        ctRollBtn.m_93650_(0); clanRollBtn.m_93650_(0);
        addRenderableWidget(ctRollBtn); addRenderableWidget(clanRollBtn);
        for (int i = 0; i < 3; i++) {
            // A per-iteration final copy, because the lambda cannot capture the changing loop
            // variable i.
            final int slot = i;
            int[] saveRect = slotActionRect(0, i, 0);
            int[] loadRect = slotActionRect(0, i, 1);
            ctSaveBtns[i] = Button.m_253074_(Component.m_237119_(), b -> sendBtn(30 + slot)).m_252987_(0, 0, saveRect[2], saveRect[3]).build(JujutsuMenuScreen::menuButton);
            ctLoadBtns[i] = Button.m_253074_(Component.m_237119_(), b -> sendBtn(40 + slot)).m_252987_(0, 0, loadRect[2], loadRect[3]).build(JujutsuMenuScreen::menuButton);
            ctSaveBtns[i].m_93650_(0); ctLoadBtns[i].m_93650_(0);
            addRenderableWidget(ctSaveBtns[i]); addRenderableWidget(ctLoadBtns[i]);
        }
        for (int i = 0; i < 3; i++) {
            final int slot = i;
            int[] saveRect = slotActionRect(1, i, 0);
            int[] equipRect = slotActionRect(1, i, 1);
            clanSaveBtns[i] = Button.m_253074_(Component.m_237119_(), b -> sendBtn(60 + slot)).m_252987_(0, 0, saveRect[2], saveRect[3]).build(JujutsuMenuScreen::menuButton);
            // Equip ids run 14 to 16, separate from the clan save range 60 to 62.
            clanEquipBtns[i] = Button.m_253074_(Component.m_237119_(), b -> sendBtn(14 + slot)).m_252987_(0, 0, equipRect[2], equipRect[3]).build(JujutsuMenuScreen::menuButton);
            clanSaveBtns[i].m_93650_(0); clanEquipBtns[i].m_93650_(0);
            addRenderableWidget(clanSaveBtns[i]); addRenderableWidget(clanEquipBtns[i]);
        }
        // Places the buttons immediately so they are not left at 0,0 until the first tick.
        layoutAll();
    }

    @SuppressWarnings("unused")
    @Override public void tick() {
        super.tick();
        var p = getPlayer();
        if (p == null) { return; }
        JujutsucraftModVariables.PlayerVariables jjc = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        {
            double ctId;
            // An id of 0 is treated as no technique, so the last result is kept rather than
            // replaced by a blank name.
            ctId = CtRerollHelper.ownCt(p);
            if (ctRolled && ctId != 0) {
                lastCTResult = NewTabButtonMessage.getCTName(ctId);
            }
        }
        var addon = getAddon(p);
        // A null or empty clan string leaves the previous result in place.
        if (clanRolled && addon.Clans != null && !addon.Clans.isEmpty()) lastClanResult = addon.Clans;
        // Repositioning every tick keeps button hit areas and active states in step with the
        // content height and the capability data.
        layoutAll();
    }

    private void layoutAll() {
        // Returns early before addWidgets has created the buttons.
        if (ctRollBtn == null) return;
        int gx = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int gy = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        // The window is centred in the REF_WIDTH by REF_HEIGHT reference area. Content starts 9 px
        // right of it and 50 px plus the top inset below it, and every rect offset is added to
        // this origin.
        int ix = gx + 9, iy = gy + 50 + JujutsuMenuScreen.getContentTopInset();
        int[] ctRollRect = rollRect(0);
        int[] clanRollRect = rollRect(1);
        ctRollBtn.m_264152_(ix + ctRollRect[0], iy + ctRollRect[1]);
        clanRollBtn.m_264152_(ix + clanRollRect[0], iy + clanRollRect[1]);
        var p = getPlayer();
        if (p != null) {
            var a = getAddon(p);
            // A roll button is active only while at least one reroll of its kind remains.
            ctRollBtn.f_93623_ = a.RerollsCT > 0;
            clanRollBtn.f_93623_ = a.RerollsClan > 0;
            ctRollBtn.m_93666_(Component.m_237119_());
            clanRollBtn.m_93666_(Component.m_237119_());
            for (int i = 0; i < 3; i++) {
                // Slot i is unlocked when the owned slot count exceeds i. For example, CTSaveSlots
                // = 2 enables slots 0 and 1 and leaves slot 2 inactive, though still positioned.
                boolean unlocked = a.CTSaveSlots > i;
                int[] saveRect = slotActionRect(0, i, 0);
                int[] loadRect = slotActionRect(0, i, 1);
                ctSaveBtns[i].m_264152_(ix + saveRect[0], iy + saveRect[1]);
                ctLoadBtns[i].m_264152_(ix + loadRect[0], iy + loadRect[1]);
                ctSaveBtns[i].f_93623_ = unlocked; ctLoadBtns[i].f_93623_ = unlocked;
            }
            for (int i = 0; i < 3; i++) {
                boolean unlocked = a.ClanSaveSlots > i;
                int[] saveRect = slotActionRect(1, i, 0);
                int[] equipRect = slotActionRect(1, i, 1);
                clanSaveBtns[i].m_264152_(ix + saveRect[0], iy + saveRect[1]);
                clanEquipBtns[i].m_264152_(ix + equipRect[0], iy + equipRect[1]);
                clanSaveBtns[i].f_93623_ = unlocked; clanEquipBtns[i].f_93623_ = unlocked;
            }
        }
    }

    /**
     * All values are y offsets or heights in content coordinates, relative to the top of the tab's
     * inner area.
     */
    private record RerollLayout(int currentY, int currentH, int slotHeaderY, int slotY, int slotH,
                                int slotGap, int rollY, int rollH, int guideY, int guideH) {}

    /**
     * All vertical reroll-tab layout decisions live here. The guide panel is
     * only shown when there is enough usable height; leftover space grows the
     * current cards first, then the slot gaps and section gaps.
     */
    private RerollLayout rerollLayout() {
        // Worked example with usable = 300: tall is true, currentH = 40, rollH = 28, guideH = 40,
        // gap = 6 and slotGap = 4. Then guideY = 260, rollY = 226 and free = 145. slotH = 45,
        // extra = 2, and the card grows to 42. The result is currentY = 15, slotHeaderY = 63 and
        // slotY = 77, so the slots end at 220, 6 px above the roll row.
        int usable = JujutsuMenuScreen.getContentHeight() - 4;
        boolean tall = usable >= 260;
        int currentH = tall ? 40 : 26, rollH = tall ? 28 : 20;
        // The guide height is 40 at usable 300 and above, 28 from 220, and 0 (no guide) below 220.
        // The roll row sits gap px above the guide only when a guide exists.
        int guideH = usable >= 300 ? GUIDE_FULL_H : usable >= 220 ? 28 : 0;
        int gap = tall ? 6 : 3, slotGap = tall ? 4 : 2;
        int guideY = usable - guideH, rollY = guideY - (guideH > 0 ? gap : 0) - rollH;
        // free is the height left for the three slots after subtracting the header, section
        // headings, current card and the two gaps from rollY.
        int free = rollY - gap - COLUMN_HEADER_Y - SECTION_H - currentH - gap - SECTION_H;
        // Slot height is clamped to 28..46. For example, usable = 200 gives free = 119 and (119 -
        // 4) / 3 = 38.
        int slotH = Mth.m_14045_((free - 2 * slotGap) / 3, 28, 46);
        int extra = Math.max(0, free - 3 * slotH - 2 * slotGap);
        int growCard = Math.min(extra, tall ? 16 : 6);
        currentH += growCard;
        extra -= growCard;
        // Each of the two slot gaps gets a quarter of the leftover, and the rest is halved onto
        // gap. For example, extra = 10 gives slotGap += 2 and gap += 3.
        slotGap += extra / 4;
        gap += (extra - 2 * (extra / 4)) / 2;
        int currentY = COLUMN_HEADER_Y + SECTION_H, slotHeaderY = currentY + currentH + gap, slotY = slotHeaderY + SECTION_H;
        return new RerollLayout(currentY, currentH, slotHeaderY, slotY, slotH, slotGap, rollY, rollH, guideY, guideH);
    }

    /**
     * The left column starts at x 4 and the right at half + 3, each half - 7 wide. With an inner
     * width of 300, that gives 4..147 and 153..296, with the divider drawn between them.
     */
    private static int columnX(int col) { return col == 0 ? 4 : JujutsuMenuScreen.WINDOW_INSIDE_WIDTH / 2 + 3; }
    private static int columnW() { return JujutsuMenuScreen.WINDOW_INSIDE_WIDTH / 2 - 7; }
    private int[] currentCardRect(int col) { RerollLayout layout = rerollLayout(); return new int[]{ columnX(col), layout.currentY(), columnW(), layout.currentH() }; }
    private int[] slotRect(int col, int index) { RerollLayout layout = rerollLayout(); return new int[]{ columnX(col), layout.slotY() + index * (layout.slotH() + layout.slotGap()), columnW(), layout.slotH() }; }
    /**
     * Buttons are right-aligned at the bottom of a slot: action 0 (Save) is left of action 1 (Load
     * or Equip), with a 3 px gap. Height is min(16, slotH - 14), so a 45 px slot gets 16 px
     * buttons starting 27 px below its top.
     */
    private int[] slotActionRect(int col, int index, int action) { int[] slot = slotRect(col, index); int h = Math.min(16, slot[3] - 14); return new int[]{ slot[0] + slot[2] - 4 - (2 - action) * (SLOT_BTN_W + 3), slot[1] + slot[3] - h - 2, SLOT_BTN_W, h }; }
    private int[] rollRect(int col) { RerollLayout layout = rerollLayout(); return new int[]{ columnX(col), layout.rollY(), columnW(), layout.rollH() }; }
    private int[] guideRect() { RerollLayout layout = rerollLayout(); return new int[]{ 4, layout.guideY(), JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 8, layout.guideH() }; }

    /**
     * Everything here is drawn in content coordinates. The rect helpers recompute rerollLayout, so
     * painted areas match the positions layoutAll gave the buttons.
     */
    @Override protected void drawCustom(GuiGraphics g, int x, int y) {
        var mc = minecraft;
        if (mc == null || mc.f_91074_ == null) return;
        var rp = mc.f_91074_;
        var addon = getAddon(rp);
        JujutsucraftModVariables.PlayerVariables jjc = rp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH, h = JujutsuMenuScreen.getContentHeight(), half = w / 2;
        long now = Util.m_137550_();
        RerollLayout layout = rerollLayout();

        InkUi.tile(g, InkUi.CRUMPLE, -2, -2, w + 4, h + 4, 256, 256);

        // Vertical divider between the two columns.
        g.m_280509_(half - 1, 1, half, layout.rollY() + layout.rollH(), 0xFF494236);

        // === CURSED TECHNIQUES COLUMN (left) ===
        drawColumnHead(g, mc.f_91062_, 0, Component.m_237115_("jjku.reroll_tab.cursed_technique").getString(), addon.RerollsCT);
        double ctId = CtRerollHelper.ownCt(rp);
        String curName = ctId != 0 ? NewTabButtonMessage.getCTName(ctId) : "None";
        // The slot label follows the base mod's SecondTechnique flag. The "F switches slot" hint
        // is added only when a second technique is set, meaning its id is not -1.
        String slotText = jjc.SecondTechnique ? "2nd slot" : "main slot";
        boolean hasSecond = jjc.PlayerCurseTechnique2 != -1;
        int[] ctCurrent = currentCardRect(0);
        // The face is the card height minus 6, capped at 34. A 42 px card gets 34, a 26 px card
        // gets 20.
        int faceSize = Math.min(ctCurrent[3] - 6, 34);
        InkUi.panel(g, ctCurrent[0], ctCurrent[1], ctCurrent[2], ctCurrent[3]);
        CtFaceIcons.drawFace(g, (int) Math.round(ctId), ctCurrent[0] + 3, ctCurrent[1] + 3, faceSize);
        // A fresh roll result takes priority over the slot text.
        String result = lastCTResult != null ? "Rolled: " + lastCTResult : (hasSecond ? slotText + " | F switches slot" : slotText);
        drawCurrent(g, mc.f_91062_, ctCurrent, faceSize, "Current: " + curName, result, lastCTResult != null);
        InkUi.section(g, mc.f_91062_, Component.m_237115_("jjku.reroll_tab.save_slots").getString(), columnX(0), layout.slotHeaderY(), columnW());
        for (int i = 0; i < 3; i++) {
            boolean unlocked = addon.CTSaveSlots > i;
            String sn = i == 0 ? addon.CTSlot1Name : i == 1 ? addon.CTSlot2Name : addon.CTSlot3Name;
            double slotCt = i == 0 ? addon.CTSlot1 : i == 1 ? addon.CTSlot2 : addon.CTSlot3;
            // The stored name is passed through CtNames with the slot's id, and an empty result
            // falls back to the translated "empty" text.
            sn = CtNames.slotDisplayName((int) slotCt, sn);
            if (sn == null || sn.isEmpty()) sn = Component.m_237115_("jjku.reroll_tab.empty").getString();
            int[] rect = slotRect(0, i);
            // drawSlotBase returns the icon size it reserved, which is reused to centre the face
            // vertically in the slot.
            int iconSize = drawSlotBase(g, mc.f_91062_, rect, i, sn, unlocked, slotCt != 0);
            if (unlocked && slotCt != 0) CtFaceIcons.drawFace(g, (int) Math.round(slotCt), rect[0] + 4, rect[1] + (rect[3] - iconSize) / 2, iconSize);
            if (unlocked) {
                drawSlotButton(g, mc.f_91062_, slotActionRect(0, i, 0), "Save", hover(ctSaveBtns[i], now));
                drawSlotButton(g, mc.f_91062_, slotActionRect(0, i, 1), "Load", hover(ctLoadBtns[i], now));
            }
        }

        // === CLAN COLUMN (right) ===
        drawColumnHead(g, mc.f_91062_, 1, Component.m_237115_("jjku.reroll_tab.clan").getString(), addon.RerollsClan);
        {
            String curClan = addon.Clans;
            if (curClan == null || curClan.isEmpty()) curClan = "None";
            int[] clanCurrent = currentCardRect(1);
            InkUi.panel(g, clanCurrent[0], clanCurrent[1], clanCurrent[2], clanCurrent[3]);
            // Reuses the CT column's faceSize, which is valid because both current cards come from
            // the same layout height.
            CtFaceIcons.drawClanCrest(g, curClan, clanCurrent[0] + 3, clanCurrent[1] + 3, faceSize);
            drawCurrent(g, mc.f_91062_, clanCurrent, faceSize, "Current: " + curClan,
                    lastClanResult != null ? "Rolled: " + lastClanResult : "Save before rerolling",
                    lastClanResult != null);
        }
        InkUi.section(g, mc.f_91062_, Component.m_237115_("jjku.reroll_tab.save_slots").getString(), columnX(1), layout.slotHeaderY(), columnW());
        for (int i = 0; i < 3; i++) {
            boolean unlocked = addon.ClanSaveSlots > i;
            String sn = i == 0 ? addon.ClanSlot1 : i == 1 ? addon.ClanSlot2 : addon.ClanSlot3;
            // A clan slot counts as filled when its name is non-empty. The crest is then drawn
            // from that name.
            boolean filled = sn != null && !sn.isEmpty();
            if (!filled) sn = Component.m_237115_("jjku.reroll_tab.empty").getString();
            int[] rect = slotRect(1, i);
            int iconSize = drawSlotBase(g, mc.f_91062_, rect, i, sn, unlocked, filled);
            if (unlocked && filled) CtFaceIcons.drawClanCrest(g, sn, rect[0] + 4, rect[1] + (rect[3] - iconSize) / 2, iconSize);
            if (unlocked) {
                drawSlotButton(g, mc.f_91062_, slotActionRect(1, i, 0), "Save", hover(clanSaveBtns[i], now));
                drawSlotButton(g, mc.f_91062_, slotActionRect(1, i, 1), "Equip", hover(clanEquipBtns[i], now));
            }
        }

        // === ROLL BUTTONS ===
        boolean ctRollOn = addon.RerollsCT > 0, clanRollOn = addon.RerollsClan > 0;
        int[] ctRoll = rollRect(0), clanRoll = rollRect(1);
        // Labels and enabled styling follow the same reroll-count test that layoutAll uses for the
        // buttons' active state.
        InkUi.primary(g, mc.f_91062_, ctRollOn ? "ROLL CT" : "NO CT REROLLS", ctRoll[0], ctRoll[1], ctRoll[2], ctRoll[3], hover(ctRollBtn, now), ctRollOn);
        InkUi.primary(g, mc.f_91062_, clanRollOn ? "ROLL CLAN" : "NO CLAN REROLLS", clanRoll[0], clanRoll[1], clanRoll[2], clanRoll[3], hover(clanRollBtn, now), clanRollOn);

        int[] guide = guideRect();
        // guideH is only ever 0, 28 or 40. At 28 one row of column text is drawn, and at 40 a
        // second row is added.
        if (guide[3] >= 28) {
            InkUi.panel(g, guide[0], guide[1], guide[2], guide[3]);
            g.m_280056_(mc.f_91062_, "REROLL GUIDE", guide[0] + 7, guide[1] + 4, 0xFFEFE9DC, false);
            drawGuideText(g, mc.f_91062_, "CT: 1 token | F switches slot", guide[0] + 7, guide[1] + 16, half - 14, 0xFFA89F8C);
            drawGuideText(g, mc.f_91062_, "Clan: 1 token | Save first", half + 7, guide[1] + 16, half - 14, 0xFFA89F8C);
            if (guide[3] >= GUIDE_FULL_H) {
                drawGuideText(g, mc.f_91062_, "Use Lock Item to open a slot", guide[0] + 7, guide[1] + 28, half - 14, 0xFFA89F8C);
                drawGuideText(g, mc.f_91062_, "Its menu: choose CT or Clan", half + 7, guide[1] + 28, half - 14, 0xFFA89F8C);
            }
        }
    }

    private static void drawColumnHead(GuiGraphics g, Font font, int col, String title, int rerolls) {
        InkUi.section(g, font, title, columnX(col), COLUMN_HEADER_Y, columnW());
        String count = "Rerolls: " + rerolls;
        // The count is right-aligned 3 px inside the column and drawn in the brighter colour only
        // while rerolls remain.
        g.m_280056_(font, count, columnX(col) + columnW() - 3 - font.m_92895_(count), COLUMN_HEADER_Y, rerolls > 0 ? 0xFFEFE9DC : 0xFFA89F8C, false);
    }

    private static void drawCurrent(GuiGraphics g, Font font, int[] r, int faceSize, String first, String second, boolean rolled) {
        // Text starts 8 px right of the face, and room is the width left before the card's right
        // padding.
        int tx = r[0] + faceSize + 8, room = r[2] - faceSize - 12;
        // Large text only when the card is tall enough and the doubled name still fits.
        int scale = r[3] >= 40 && font.m_92895_(first) * 2 <= room ? 2 : 1;
        // Vertically centres a block of the scaled first line, a 2 px gap and one normal line. For
        // example, a 42 px card at scale 2 gives block 26 and ty = top + 8.
        int block = 8 * scale + 2 + 8, ty = r[1] + (r[3] - block) / 2;
        // At scale 2 the text is not trimmed, since the scale test already proved it fits. At
        // scale 1 it is cut to room.
        InkUi.scaled(g, font, scale == 1 ? font.m_92834_(first, room) : first, tx, ty, scale, 0xFFEFE9DC);
        g.m_280056_(font, font.m_92834_(second, room), tx, ty + 8 * scale + 2, rolled ? 0xFFE6DC5A : 0xFFA89F8C, false);
    }

    private static int drawSlotBase(GuiGraphics g, Font font, int[] r, int index, String name, boolean unlocked, boolean hasIcon) {
        InkUi.panel(g, r[0], r[1], r[2], r[3]);
        // Icon space of min(24, height - 6) is reserved even when no icon is drawn, so slot names
        // always line up.
        int iconSize = Math.min(24, r[3] - 6);
        int tx = r[0] + 4 + iconSize + 5;
        int room = r[0] + r[2] - 4 - tx;
        // The translated label takes the 1-based slot number and either the slot name or the
        // locked text.
        Component label = Component.m_237110_("jjku.reroll_tab.slot", index + 1,
                unlocked ? name : Component.m_237115_("jjku.reroll_tab.locked").getString());
        g.m_280056_(font, font.m_92834_(label.getString(), room), tx, r[1] + 3,
                unlocked ? 0xFFEFE9DC : LOCKED_TEXT, false);
        if (!unlocked) {
            String hint = "Use Lock Item";
            // The hint is right-aligned on the slot's bottom row, the same place the action
            // buttons would occupy.
            g.m_280056_(font, hint, r[0] + r[2] - 4 - font.m_92895_(hint), r[1] + r[3] - 11, LOCKED_TEXT, false);
        }
        return iconSize;
    }

    private static void drawSlotButton(GuiGraphics g, Font font, int[] r, String label, float hover) {
        InkUi.button(g, font, label, r[0], r[1], r[2], r[3], hover);
    }

    /**
     * With no button the hover value is 0. Otherwise the tween is retargeted each frame to 1 while
     * the mouse is over the button and 0 when it is not, with duration 70 in the units of now
     * (Util milliseconds), and its value at now is returned.
     */
    private float hover(Button button, long now) {
        if (button == null) return 0;
        Tw.V anim = hoverAnims.computeIfAbsent(button, b -> new Tw.V(0));
        anim.set(button.m_198029_() ? 1 : 0, 70, Tw.OUT_CUBIC, now);
        return anim.get(now);
    }

    private static void drawGuideText(GuiGraphics g, Font font, String text, int x, int y, int maxWidth, int color) {
        g.m_280056_(font, font.m_92834_(text, maxWidth), x, y, color, false);
    }

    @SuppressWarnings("unused")
    private static int rerollColor(int n) { return n > 5 ? 0xFF44FF44 : n > 0 ? 0xFFFFFF44 : 0xFFFF4444; }
    private LocalPlayer getPlayer() { return minecraft != null ? minecraft.f_91074_ : null; }
    /**
     * When the capability is absent, a fresh default PlayerVariables is returned. Callers
     * therefore never get null but may read default counts and names.
     */
    private static JujutsucraftaddonModVariables.PlayerVariables getAddon(LocalPlayer p) { return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()); }
}
