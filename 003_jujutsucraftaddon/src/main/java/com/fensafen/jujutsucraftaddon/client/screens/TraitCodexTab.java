/*
 * Draws a read-only trait panel as three stacked cards (Equipped Trait, Stored Slots, Playbook),
 * filled from the client's cached snapshot tag. It asks the server for a fresh snapshot when
 * widgets are added and again every 60 ticks. drawCustom draws each card frame before its
 * contents, so the text lands on top of the background. Each content helper starts 18 px below its
 * card top and 10 px in. It passes the y value returned by drawWrapped or drawSlotLine into the
 * next call, so text that wraps onto extra lines pushes later lines down.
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

public class TraitCodexTab extends JJKTab {
    private static final Component TITLE = Component.m_237113_("Trait Codex");

    /**
     * Ticks since the last sync request; reset to 0 whenever a request is sent.
     */
    private int syncTick;

    public TraitCodexTab(Minecraft pMinecraft, JujutsuMenuScreen pParentScreen, JJKTabType pType, int pIndex, int pGroup) {
        super(pMinecraft, pParentScreen, pType, pIndex, pGroup, Items.f_42690_.m_7968_(), TITLE, true);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        // The last card ends at y offset 402 (278 + 124), so 418 leaves a margin below it.
        this.maxY = 418;
    }

    @Override
    public void addWidgets() {
        // Opening the tab sends one request at once and restarts the 60-tick countdown from there.
        this.syncTick = 0;
        JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
    }

    @Override
    public void tick() {
        super.tick();
        this.syncTick++;
        // At the client's 20 ticks per second this repeats the request about every 3 seconds.
        if (this.syncTick >= 60) {
            this.syncTick = 0;
            JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
        }
        // Bounds are reassigned each tick so they follow whatever WINDOW_INSIDE_WIDTH holds at
        // that moment.
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = 418;
    }

    @Override
    protected void drawCustom(GuiGraphics pGuiGraphics, int pPosX, int pPosY) {
        CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
        // Card width is the inside width minus 8 px on each side, but never below 140: an inside
        // width of 300 gives 284, and 100 gives 140.
        int width = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);
        // Cards sit at offsets 8, 166 and 278 with heights 150, 104 and 124, which leaves 8 px
        // between them (8 + 150 + 8 = 166, 166 + 104 + 8 = 278).
        this.drawCard(pGuiGraphics, pPosX + 8, pPosY + 8, width, 150, "Equipped Trait", 0xFF56EBC7);
        this.drawCurrentTrait(pGuiGraphics, snap, pPosX + 8, pPosY + 8, width);
        this.drawCard(pGuiGraphics, pPosX + 8, pPosY + 166, width, 104, "Stored Slots", 0xFFCBB2FF);
        this.drawSlots(pGuiGraphics, snap, pPosX + 8, pPosY + 166, width);
        this.drawCard(pGuiGraphics, pPosX + 8, pPosY + 278, width, 124, "Playbook", 0xFF00AA00);
        this.drawPlaybook(pGuiGraphics, snap, pPosX + 8, pPosY + 278, width);
    }

    private void drawCurrentTrait(GuiGraphics pGuiGraphics, CompoundTag snap, int x, int y, int width) {
        // Content begins 18 px down, below the card's 12 px title strip.
        int ty = y + 18;
        x += 10;
        this.drawLine(pGuiGraphics, x, ty, "Trait: " + fallback(snap.m_128461_("traitName"), "No Trait"), safeColor(snap.m_128451_("traitColor")));
        ty += 11;
        this.drawLine(pGuiGraphics, x, ty, "Rarity: " + fallback(snap.m_128461_("traitRarity"), "None") + " | Build: " + fallback(snap.m_128461_("specName"), "Neutral"), 0xFFEFEFEF);
        ty += 14;
        // The wrap width of width - 20 keeps text 10 px from each side; the +1 on later paragraphs
        // adds a pixel of spacing.
        ty = this.drawWrapped(pGuiGraphics, "Passive: " + fallback(snap.m_128461_("traitPassive"), "No passive active."), x, ty, width - 20, 0xFF8D97AD);
        ty = this.drawWrapped(pGuiGraphics, "Revamp: " + fallback(snap.m_128461_("traitRevamp"), "No revamp synergy yet."), x, ty + 1, width - 20, 0xFFA3A3A3);
        ty = this.drawWrapped(pGuiGraphics, "Path: " + fallback(snap.m_128461_("traitPath"), "Use the trait to define your legacy profile."), x, ty + 1, width - 20, 0xFFEFEFEF);
        this.drawWrapped(pGuiGraphics, "Next: " + fallback(snap.m_128461_("traitNext"), "Roll or equip a trait."), x, ty + 1, width - 20, 0xFFFF9900);
    }

    private void drawSlots(GuiGraphics pGuiGraphics, CompoundTag snap, int x, int y, int width) {
        int ty = y + 18;
        x += 10;
        // Each slot takes the 22 px that drawSlotLine returns, plus a 2 px gap before the next
        // slot.
        ty = this.drawSlotLine(pGuiGraphics, x, ty, "Slot 1", snap.m_128461_("traitSlot1"), snap.m_128461_("traitSlot1Rarity"), safeColor(snap.m_128451_("traitSlot1Color")));
        ty = this.drawSlotLine(pGuiGraphics, x, ty + 2, "Slot 2", snap.m_128461_("traitSlot2"), snap.m_128461_("traitSlot2Rarity"), safeColor(snap.m_128451_("traitSlot2Color")));
        ty = this.drawSlotLine(pGuiGraphics, x, ty + 2, "Slot 3", snap.m_128461_("traitSlot3"), snap.m_128461_("traitSlot3Rarity"), safeColor(snap.m_128451_("traitSlot3Color")));
        this.drawWrapped(pGuiGraphics, "Storage: " + fallback(snap.m_128461_("traitStorage"), "Premium traits cannot be stored."), x, ty + 6, width - 20, 0xFF8D97AD);
    }

    private void drawPlaybook(GuiGraphics pGuiGraphics, CompoundTag snap, int x, int y, int width) {
        int ty = y + 18;
        x += 10;
        ty = this.drawWrapped(pGuiGraphics, "Roll rules: " + fallback(snap.m_128461_("traitRollRules"), "Guaranteed weighted roll."), x, ty, width - 20, 0xFFEFEFEF);
        // These three paragraphs are fixed text; only the roll rules come from the snapshot.
        ty = this.drawWrapped(pGuiGraphics, "A good legacy trait should reinforce the same loop as your clan and specialization instead of fighting them.", x, ty + 2, width - 20, 0xFFFF9900);
        ty = this.drawWrapped(pGuiGraphics, "Safe traits can be banked for later. Premium traits should be played immediately because the item cannot store them.", x, ty + 2, width - 20, 0xFFA3A3A3);
        this.drawWrapped(pGuiGraphics, "Use Trait Recommendation after every reroll purchase and then re-check Combat Systems.", x, ty + 2, width - 20, 0xFF8D97AD);
    }

    private int drawSlotLine(GuiGraphics pGuiGraphics, int x, int y, String label, String trait, String rarity, int color) {
        // A null or blank trait shows as Empty in gray, and its rarity and color are ignored.
        this.drawLine(pGuiGraphics, x, y, label + ": " + (trait == null || trait.isBlank() ? "Empty" : trait), trait == null || trait.isBlank() ? 0xFFA0A0A0 : color);
        this.drawLine(pGuiGraphics, x + 14, y + 10, trait == null || trait.isBlank() ? "Equip a stored trait here." : "Rarity: " + rarity, 0xFF8D97AD);
        return y + 22;
    }

    private void drawCard(GuiGraphics pGuiGraphics, int x, int y, int w, int h, String title, int accent) {
        // Layers in order: dark body, a frame of the same size, a 12 px title strip along the top,
        // a 3 px accent bar down the left edge, and then the title text on the strip.
        pGuiGraphics.m_280509_(x, y, x + w, y + h, 0xFF10141B);
        pGuiGraphics.m_280637_(x, y, w, h, 0xFF333333);
        pGuiGraphics.m_280509_(x, y, x + w, y + 12, 0xFF191919);
        pGuiGraphics.m_280509_(x, y, x + 3, y + h, accent);
        this.drawLine(pGuiGraphics, x + 8, y + 3, title, 0xFFE8E9F1);
    }

    private void drawLine(GuiGraphics pGuiGraphics, int x, int y, String text, int color) {
        JujutsuMenuScreen.drawGlowString(pGuiGraphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
    }

    private int drawWrapped(GuiGraphics pGuiGraphics, String text, int x, int y, int width, int color) {
        // The client font splits the text into lines no wider than width pixels. Each line is
        // drawn 10 px below the last, and the y below the final line is returned for chaining.
        List<FormattedCharSequence> lines = this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width);
        int drawY = y;
        for (FormattedCharSequence line : lines) {
            JujutsuMenuScreen.drawGlowString(pGuiGraphics, this.minecraft.f_91062_, line, x, drawY, color);
            drawY += 10;
        }
        return drawY;
    }

    private static String fallback(String value, String fallback) {
        // Null and whitespace-only strings are treated alike, so a missing value and a blank one
        // both show the fallback.
        return value == null || value.isBlank() ? fallback : value;
    }

    private static int safeColor(int color) {
        // Zero is treated as no color set and replaced with the gray used for empty slots.
        return color == 0 ? 0xFFA0A0A0 : color;
    }
}
