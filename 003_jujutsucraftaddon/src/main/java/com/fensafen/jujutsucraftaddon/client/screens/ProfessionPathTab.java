/*
 * Draws a menu tab with three stacked cards, for the current profession status, the blacksmith
 * element choice and the warrior unlock sequence. Their content comes from the client-side cached
 * snapshot tag read from RevampSystemManager. When the tab opens, and every 60 ticks afterwards,
 * it asks the server for a fresh snapshot, so the cards follow server state without the tab
 * storing any of it. Left clicks on the eight buttons send a RevampActionMessage naming an action
 * string. The hit boxes in mouseClicked and drawTooltips are fixed content coordinates that must
 * match where drawBlacksmith and drawWarrior place the buttons.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.RevampActionMessage;
import com.fensafen.jujutsucraftaddon.network.RevampSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;

public class ProfessionPathTab extends JJKTab {

    private static final Component TITLE = Component.m_237113_("Profession Paths");
    /**
     * Order matches the labels Lightning, Fire, Earth, Water, Wind and the tooltip texts, so index
     * i means the same element in every list.
     */
    private static final String[] ELEMENT_ACTIONS = {
            "profession_element_lightning",
            "profession_element_fire",
            "profession_element_earth",
            "profession_element_water",
            "profession_element_wind"
    };
    private static final String[] SKILL_ACTIONS = {
            "profession_skill_1",
            "profession_skill_2",
            "profession_skill_3"
    };

    /**
     * Ticks since the last sync request. It is reset when widgets are added, so the first periodic
     * request comes 60 ticks after opening.
     */
    private int syncTick;

    public ProfessionPathTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42146_.m_7968_(), TITLE, true);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        // Content height 352 covers the last card, which ends at 8 + 86 + 126 + 118 = 338, plus a
        // small margin.
        this.maxY = 352;
    }

    @Override
    public void addWidgets() {
        this.syncTick = 0;
        // Requests a snapshot at once so the cards refresh as soon as the tab opens, rather than
        // waiting for the first periodic request.
        JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
    }

    @Override
    public void tick() {
        super.tick();
        // Pre-incrementing means the request fires on the 60th call since the last reset.
        if (++this.syncTick >= 60) {
            this.syncTick = 0;
            JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
        }
    }

    @Override
    protected void drawCustom(GuiGraphics graphics, int scrollX, int scrollY) {
        // Read anew on every frame, so a snapshot delivered by a sync shows on the next draw.
        CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
        // Card width follows the window's inner width minus an 8-pixel margin on each side, but
        // never drops below 140.
        int cardWidth = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);
        int left = scrollX + 8;
        int top = scrollY + 8;

        drawCard(graphics, left, top, cardWidth, 78, "Current Path", 0xFF56EBC7);
        drawStatus(graphics, snap, left, top, cardWidth);

        // Each step is the previous card's height plus an 8-pixel gap (78 + 8 = 86, 118 + 8 =
        // 126). The blacksmith card therefore starts at content y 94 and the warrior card at 220,
        // which the hit boxes depend on.
        top += 86;
        drawCard(graphics, left, top, cardWidth, 118, "Blacksmith Route", 0xFFCBB2FF);
        drawBlacksmith(graphics, snap, left, top, cardWidth);

        top += 126;
        drawCard(graphics, left, top, cardWidth, 118, "Warrior Route", 0xFF00AA00);
        drawWarrior(graphics, snap, left, top, cardWidth);
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button triggers actions.
        if (button != 0) return;
        // Hit boxes use fixed content coordinates laid out like drawBlacksmith and drawWarrior.
        // Change both together. Example: element i = 4 is column 1, row 1, so bx = 114 and by =
        // 160.
        int mx = (int) Math.round(mouseX - this.scrollX);
        int my = (int) Math.round(mouseY - JujutsuMenuScreen.getContentTopInset() - this.scrollY);

        for (int i = 0; i < ELEMENT_ACTIONS.length; i++) {
            // Three columns 96 apart and rows 22 apart, matching drawBlacksmith: x is 8 + 10 = 18
            // and y is the card top 94 + 44 = 138.
            int bx = 18 + (i % 3) * 96;
            int by = 138 + (i / 3) * 22;
            if (isInside(mx, my, bx, by, 90, 18)) {
                // The action is sent whatever the snapshot flags say. drawBlacksmith only greys
                // the buttons, so acceptance is decided by the server.
                sendAction(ELEMENT_ACTIONS[i]);
                return;
            }
        }

        for (int i = 0; i < SKILL_ACTIONS.length; i++) {
            int bx = 18 + i * 96;
            // Warrior buttons form one row of three at 220 + 58 = 278 in content coordinates.
            if (isInside(mx, my, bx, 278, 90, 18)) {
                sendAction(SKILL_ACTIONS[i]);
                return;
            }
        }
    }

    @Override
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int windowX, int windowY) {
        // Tooltip coordinates arrive relative to the screen. Removing the window origin plus the
        // 9/50 and content top insets and the scroll lets the same boxes as mouseClicked apply.
        int mx = mouseX - (windowX + JujutsuMenuScreen.WINDOW_INSIDE_X);
        int my = mouseY - (windowY + JujutsuMenuScreen.WINDOW_INSIDE_Y + JujutsuMenuScreen.getContentTopInset());
        mx = (int) Math.round(mx - this.scrollX);
        my = (int) Math.round(my - this.scrollY);

        String[] elementTooltips = {
                "Pick Lightning as the permanent blacksmith element.",
                "Pick Fire as the permanent blacksmith element.",
                "Pick Earth as the permanent blacksmith element.",
                "Pick Water as the permanent blacksmith element.",
                "Pick Wind as the permanent blacksmith element."
        };
        for (int i = 0; i < elementTooltips.length; i++) {
            int bx = 18 + (i % 3) * 96;
            int by = 138 + (i / 3) * 22;
            if (isInside(mx, my, bx, by, 90, 18)) {
                renderTooltip(graphics, mouseX, mouseY, elementTooltips[i]);
                return;
            }
        }

        String[] skillTooltips = {
                "Unlock Warrior Level 1 if the route is at level 0.",
                "Unlock Warrior Level 2 if the route is at level 1.",
                "Unlock Warrior Level 3 if the route is at level 2."
        };
        for (int i = 0; i < skillTooltips.length; i++) {
            int bx = 18 + i * 96;
            if (isInside(mx, my, bx, 278, 90, 18)) {
                renderTooltip(graphics, mouseX, mouseY, skillTooltips[i]);
                return;
            }
        }
    }

    /**
     * Lines sit 11 pixels apart, starting below the 12-pixel title bar. Blank or missing strings
     * show the given default text instead.
     */
    private void drawStatus(GuiGraphics graphics, CompoundTag snap, int left, int top, int cardWidth) {
        int x = left + 10;
        int y = top + 18;
        drawLine(graphics, x, y, "Profession: " + fallback(snap.m_128461_("professionName"), "None"), 0xFFE8E9F1);
        y += 11;
        drawLine(graphics, x, y, "Element: " + fallback(snap.m_128461_("professionElement"), "None"), 0xFFEFEFEF);
        y += 11;
        drawLine(graphics, x, y, "Warrior Level: " + snap.m_128459_("professionLevel"), 0xFFEFEFEF);
        y += 11;
        drawLine(graphics, x, y, fallback(snap.m_128461_("professionHint"), "No profession route active."), 0xFF8D97AD);
    }

    private void drawBlacksmith(GuiGraphics graphics, CompoundTag snap, int left, int top, int cardWidth) {
        int x = left + 10;
        int y = top + 18;
        // These flags only choose text and button colours; click handling never reads them.
        boolean blacksmith = snap.m_128471_("professionIsBlacksmith");
        boolean canChoose = snap.m_128471_("professionCanChooseElement");
        drawLine(graphics, x, y, "Status: " + (blacksmith ? "Active" : "Locked"), blacksmith ? 0xFF00AA00 : 0xFFA0A0A0);
        y += 11;
        drawLine(graphics, x, y, fallback(snap.m_128461_("professionElementLine"), "Your Element: None"), 0xFF8D97AD);
        y += 11;
        drawLine(graphics, x, y, canChoose ? "You can still pick one permanent element." : "Element already chosen or route inactive.", canChoose ? 0xFFFF9900 : 0xFFA0A0A0);

        String[] labels = {"Lightning", "Fire", "Earth", "Water", "Wind"};
        for (int i = 0; i < labels.length; i++) {
            int bx = left + 10 + (i % 3) * 96;
            // Five buttons fill three columns and then two, so Water and Wind sit on a second row
            // 22 pixels lower.
            int by = top + 44 + (i / 3) * 22;
            drawButton(graphics, bx, by, 90, 18, labels[i], false, canChoose ? 0xFFCBB2FF : 0xFFA0A0A0);
        }
    }

    private void drawWarrior(GuiGraphics graphics, CompoundTag snap, int left, int top, int cardWidth) {
        int x = left + 10;
        int y = top + 18;
        boolean warrior = snap.m_128471_("professionIsWarrior");
        drawLine(graphics, x, y, "Status: " + (warrior ? "Active" : "Locked"), warrior ? 0xFF00AA00 : 0xFFA0A0A0);
        y += 11;
        drawLine(graphics, x, y, "Only the next unlock in sequence stays clickable.", 0xFF8D97AD);

        boolean[] canUpgrade = {
                snap.m_128471_("professionCanSkill1"),
                snap.m_128471_("professionCanSkill2"),
                snap.m_128471_("professionCanSkill3")
        };
        String[] labels = {"Unlock Lv 1", "Unlock Lv 2", "Unlock Lv 3"};
        for (int i = 0; i < labels.length; i++) {
            int bx = left + 10 + i * 96;
            // Buttons sit 58 pixels below the card top, under the two status lines.
            drawButton(graphics, bx, top + 58, 90, 18, labels[i], false, canUpgrade[i] ? 0xFF00AA00 : 0xFFA0A0A0);
        }

        // y is top + 29 before this step, so the gate line lands at top + 75.
        y += 46;
        drawLine(graphics, x, y, "Current level gate: " + snap.m_128459_("professionLevel"), 0xFFEFEFEF);
        y += 11;
        drawLine(graphics, x, y, "Use these from the main menu now. The old submenu chain is no longer needed.", 0xFF8D97AD);
    }

    /**
     * Draws a dark panel, a border, a 12-pixel title strip and a 3-pixel accent bar on the left,
     * with the title inset 8 pixels.
     */
    private void drawCard(GuiGraphics graphics, int x, int y, int width, int height, String title, int accentColor) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF10141B);
        graphics.m_280637_(x, y, width, height, 0xFF333333);
        graphics.m_280509_(x, y, x + width, y + 12, 0xFF191919);
        graphics.m_280509_(x, y, x + 3, y + height, accentColor);
        drawLine(graphics, x + 8, y + 3, title, 0xFFE8E9F1);
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int width, int height, String label, boolean hovered, int accentColor) {
        int bg = hovered ? 0xFF1F1D27 : 0xFF1C1C1C;
        graphics.m_280509_(x, y, x + width, y + height, bg);
        graphics.m_280637_(x, y, width, height, accentColor);
        graphics.m_280509_(x, y, x + 3, y + height, accentColor);
        int textWidth = this.minecraft.f_91062_.m_92895_(label);
        // Centres the label but keeps it at least 4 pixels from the left edge. A 90-wide button
        // with a 50-pixel label starts its text at x + 20, and any label wider than 82 starts at x
        // + 4.
        drawLine(graphics, x + Math.max(4, (width - textWidth) / 2), y + 5, label, hovered ? 0xFFE8E9F1 : 0xFFEFEFEF);
    }

    private void drawLine(GuiGraphics graphics, int x, int y, String text, int color) {
        JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
    }

    private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        int currentY = y;
        for (FormattedCharSequence line : this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width)) {
            JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, line, x, currentY, color);
            currentY += 10;
        }
        return currentY;
    }

    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, String line) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(line));
        // Single-line tooltip with no image component, drawn at the cursor.
        graphics.m_280677_(this.minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
    }

    private void sendAction(String action) {
        JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage(action));
    }

    private boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        // The box is half-open, so its right and bottom edges are excluded. With 90-wide buttons
        // on a 96-pixel stride, the 6-pixel gaps between them hit nothing.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static String fallback(String value, String fallback) {
        // Treats null, empty and whitespace-only values as missing.
        return value == null || value.isBlank() ? fallback : value;
    }
}
