/*
 * Draws a read-only clan summary tab from a snapshot tag that the client caches after asking the
 * server. Opening the tab sends one sync request at once, then tick sends another every 60th call
 * while the tab is active. Each draw reads the cached snapshot and stacks three cards from top to
 * bottom: equipped clan, three stored slots and a playbook. Blank string values fall back to
 * default text and a zero color falls back to grey. The text helpers return the next free y, so
 * lines stack without fixed offsets.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.RevampSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;

public class ClanCodexTab extends JJKTab {

    private static final Component TITLE = Component.m_237113_("Clan Codex");
    /**
     * Counts tick calls since the last sync request; addWidgets resets it to zero.
     */
    private int syncTick;

    public ClanCodexTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42656_.m_7968_(), TITLE, true);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        // 418 leaves room for the cards, which end 402 pixels down (8 top margin + 158 + 112 +
        // 124).
        this.maxY = 418;
    }

    @Override
    public void addWidgets() {
        this.syncTick = 0;
        // The first request goes out immediately, so the tab does not wait 60 ticks for data.
        JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
    }

    @Override
    public void tick() {
        super.tick();
        syncTick++;
        if (syncTick >= 60) {
            syncTick = 0;
            JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
        }
        // The bounds are set again on every tick, so a change in WINDOW_INSIDE_WIDTH reaches the
        // scroll area.
        maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        maxY = 418;
    }

    @Override
    protected void drawCustom(GuiGraphics guiGraphics, int startX, int startY) {
        CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
        // The width never drops below 140. For example, an inside width of 300 gives cards 284
        // wide.
        int contentW = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);
        int y = startY + 8;

        drawCard(guiGraphics, startX + 8, y, contentW, 150, "Equipped Clan", 0xFFFF3300);
        drawCurrentClan(guiGraphics, snap, startX + 8, y, contentW);
        // 158 is the card's 150 height plus an 8 pixel gap. The next card uses the same pattern:
        // 104 + 8 = 112.
        y += 158;

        drawCard(guiGraphics, startX + 8, y, contentW, 104, "Stored Slots", 0xFF56EBC7);
        drawSlots(guiGraphics, snap, startX + 8, y, contentW);
        y += 112;

        drawCard(guiGraphics, startX + 8, y, contentW, 124, "Playbook", 0xFF00AA00);
        drawPlaybook(guiGraphics, snap, startX + 8, y, contentW);
    }

    private void drawCurrentClan(GuiGraphics guiGraphics, CompoundTag snap, int panelX, int panelY, int contentW) {
        int lineY = panelY + 18;
        // A zero color from the snapshot becomes grey through safeColor rather than being drawn
        // with that value.
        drawLine(guiGraphics, panelX + 10, lineY, "Clan: " + fallback(snap.m_128461_("clanName"), "No Clan"), safeColor(snap.m_128451_("clanColor")));
        lineY += 11;
        drawLine(guiGraphics, panelX + 10, lineY, "Rarity: " + fallback(snap.m_128461_("clanRarity"), "None") + " | Build: " + fallback(snap.m_128461_("specName"), "Neutral"), 0xFFEFEFEF);
        lineY += 14;
        // Each wrapped block starts 1 pixel below where the previous block ended, so long text
        // pushes the later lines down.
        lineY = drawWrapped(guiGraphics, "Passive: " + fallback(snap.m_128461_("clanPassive"), "No passive active."), panelX + 10, lineY, contentW - 20, 0xFF8D97AD);
        lineY = drawWrapped(guiGraphics, "Revamp: " + fallback(snap.m_128461_("clanRevamp"), "No revamp synergy yet."), panelX + 10, lineY + 1, contentW - 20, 0xFFA3A3A3);
        lineY = drawWrapped(guiGraphics, "Path: " + fallback(snap.m_128461_("clanPath"), "Use the clan to decide your combat loop."), panelX + 10, lineY + 1, contentW - 20, 0xFFEFEFEF);
        drawWrapped(guiGraphics, "Next: " + fallback(snap.m_128461_("clanNext"), "Roll or equip a clan."), panelX + 10, lineY + 1, contentW - 20, 0xFFFF9900);
    }

    private void drawSlots(GuiGraphics guiGraphics, CompoundTag snap, int panelX, int panelY, int contentW) {
        int lineY = panelY + 18;
        lineY = drawSlotLine(guiGraphics, panelX + 10, lineY, "Slot 1", snap.m_128461_("clanSlot1"), snap.m_128461_("clanSlot1Rarity"), safeColor(snap.m_128451_("clanSlot1Color")));
        lineY = drawSlotLine(guiGraphics, panelX + 10, lineY + 2, "Slot 2", snap.m_128461_("clanSlot2"), snap.m_128461_("clanSlot2Rarity"), safeColor(snap.m_128451_("clanSlot2Color")));
        lineY = drawSlotLine(guiGraphics, panelX + 10, lineY + 2, "Slot 3", snap.m_128461_("clanSlot3"), snap.m_128461_("clanSlot3Rarity"), safeColor(snap.m_128451_("clanSlot3Color")));
        // Each slot line returns y + 22, so the storage hint starts after all three slots plus 6
        // pixels of padding.
        drawWrapped(guiGraphics, "Storage: " + fallback(snap.m_128461_("clanStorage"), "Open Clan Changer to bank safe clans."), panelX + 10, lineY + 6, contentW - 20, 0xFF8D97AD);
    }

    private void drawPlaybook(GuiGraphics guiGraphics, CompoundTag snap, int panelX, int panelY, int contentW) {
        int lineY = panelY + 18;
        lineY = drawWrapped(guiGraphics, "Roll rules: " + fallback(snap.m_128461_("clanRollRules"), "Weighted roll."), panelX + 10, lineY, contentW - 20, 0xFFEFEFEF);
        lineY = drawWrapped(guiGraphics, "Contract bonus: " + fallback(snap.m_128461_("clanOpBonus"), "No special contract bonus on this offer."), panelX + 10, lineY + 2, contentW - 20, 0xFFFF9900);
        lineY = drawWrapped(guiGraphics, "Use Clan Changer to bank slot-safe clans before hard contracts, domain labs or BF sessions.", panelX + 10, lineY + 2, contentW - 20, 0xFFA3A3A3);
        drawWrapped(guiGraphics, "If you roll a legendary clan, do not store it. Pivot your build around it immediately and follow the next-step line above.", panelX + 10, lineY + 2, contentW - 20, 0xFF8D97AD);
    }

    private int drawSlotLine(GuiGraphics guiGraphics, int x, int y, String label, String clanName, String rarity, int color) {
        // A slot counts as filled only when its name is non-null and non-blank. The same test
        // picks the name color and the second line.
        drawLine(guiGraphics, x, y, label + ": " + ((clanName != null && !clanName.isBlank()) ? clanName : "Empty"), (clanName != null && !clanName.isBlank()) ? color : 0xFFA0A0A0);
        // For a filled slot the rarity is printed as stored, even if it is blank.
        drawLine(guiGraphics, x + 14, y + 10, (clanName != null && !clanName.isBlank()) ? "Rarity: " + rarity : "Equip a banked clan here.", 0xFF8D97AD);
        // 22 is two 10-pixel text rows plus 2 pixels of spacing.
        return y + 22;
    }

    private void drawCard(GuiGraphics guiGraphics, int x, int y, int width, int height, String title, int accentColor) {
        // The layers are drawn in order (body, outline, 12-pixel header band, 3-pixel accent
        // stripe), so each one paints over the last.
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF10141B);
        guiGraphics.m_280637_(x, y, width, height, 0xFF333333);
        guiGraphics.m_280509_(x, y, x + width, y + 12, 0xFF191919);
        guiGraphics.m_280509_(x, y, x + 3, y + height, accentColor);
        drawLine(guiGraphics, x + 8, y + 3, title, 0xFFE8E9F1);
    }

    private void drawLine(GuiGraphics guiGraphics, int x, int y, String text, int color) {
        JujutsuMenuScreen.drawGlowString(guiGraphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
    }

    private int drawWrapped(GuiGraphics guiGraphics, String text, int x, int y, int width, int color) {
        // The font splits the text into rows that fit the width. Each row goes 10 pixels lower,
        // and the returned y sits just below the last row.
        List<FormattedCharSequence> lines = this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width);
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            JujutsuMenuScreen.drawGlowString(guiGraphics, this.minecraft.f_91062_, line, x, lineY, color);
            lineY += 10;
        }
        return lineY;
    }

    private static String fallback(String value, String fallback) {
        return (value == null || value.isBlank()) ? fallback : value;
    }

    private static int safeColor(int value) {
        // Zero is read as no color set and is shown as grey, so a fully transparent black is never
        // drawn.
        return value == 0 ? 0xFFA0A0A0 : value;
    }
}
