/*
 * Draws a scrollable menu tab of four stacked cards: the held item, SP and Yorozu status with two
 * imbue buttons, then a CE enchant grid, then a free enchant grid, then a reminder. All figures
 * come from a client-side cached CompoundTag snapshot, which the tab refreshes by sending a sync
 * request to the server when it opens and every 60 ticks after that. Clicks and tooltips hit-test
 * the same fixed content coordinates that the draw methods produce. A click sends the matching
 * action string to the server whether or not the button is drawn as unlocked.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class CursedToolsTab extends JJKTab {

    private static final Component TITLE = Component.m_237113_("Cursed Tools");
    /**
     * The array index matches the button index, so index 0 is the left button and index 1 is the
     * right one; the tooltip arrays follow the same order.
     */
    private static final String[] CORE_ACTIONS = {"tool_negative", "tool_positive"};
    /**
     * Laid out two per row in array order, so even indices go in the left column and odd indices
     * in the right.
     */
    private static final String[] CE_ACTIONS = {"tool_infusion", "tool_regen", "tool_vision", "tool_infinity", "tool_unbreakable", "tool_steal"};
    private static final String[] FREE_ACTIONS = {"tool_sharpness", "tool_looting", "tool_fire_aspect", "tool_lure"};

    /**
     * Counts ticks since the last sync request; addWidgets and each sent request reset it to zero.
     */
    private int syncTick;

    public CursedToolsTab(Minecraft minecraft, JujutsuMenuScreen parent, JJKTabType type, int tabLocation, int tabPage) {
        super(minecraft, parent, type, tabLocation, tabPage, Items.f_42393_.m_7968_(), TITLE, true);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        // Content height: the last card starts at 396 and is 42 tall, ending at 438, so 446 leaves
        // an 8 px margin below it.
        this.maxY = 446;
    }

    @Override
    public void addWidgets() {
        this.syncTick = 0;
        // Requests a fresh snapshot at once so the tab does not show stale cached data until the
        // first 60-tick refresh.
        JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
    }

    @Override
    public void tick() {
        super.tick();
        this.syncTick++;
        // At the standard 20 ticks per second this re-requests the snapshot about every 3 seconds
        // while the tab is ticking.
        if (this.syncTick >= 60) {
            this.syncTick = 0;
            JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
        }
    }

    @Override
    protected void drawCustom(GuiGraphics graphics, int x, int y) {
        CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
        // The card width never drops below 140 px, however narrow the window interior is.
        int width = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);
        // Cards are stacked with 8 px gaps: 8 + 86 = 94, so the next card starts at 102; 102 + 176
        // = 278, next at 286; 286 + 102 = 388, next at 396. Each content drawer gets the same
        // origin as its card.
        drawCard(graphics, x + 8, y + 8, width, 86, "Held Item and Core Imbuement", 0xFF56EBC7);
        drawCore(graphics, snap, x + 8, y + 8, width);
        drawCard(graphics, x + 8, y + 102, width, 176, "Yorozu CE Enchants", 0xFFCBB2FF);
        drawCeEnchants(graphics, snap, x + 8, y + 102, width);
        drawCard(graphics, x + 8, y + 286, width, 102, "Free Yorozu Extras", 0xFF00AA00);
        drawFreeEnchants(graphics, snap, x + 8, y + 286, width);
        drawCard(graphics, x + 8, y + 396, width, 42, "Reminder", 0xFFFF3300);
        drawReminder(graphics, snap, x + 8, y + 396, width);
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 (usually the left mouse button) triggers actions.
        if (button != 0) {
            return;
        }
        int contentX = (int) Math.round(mouseX - this.scrollX);
        // Converts the mouse position into content space by removing the scroll offset and the
        // screen's top inset, so the fixed button rectangles can be compared directly.
        int contentY = (int) Math.round(mouseY - JujutsuMenuScreen.getContentTopInset() - this.scrollY);
        for (int i = 0; i < 2; i++) {
            // Matches drawCore: card x 8 plus 10 or 154 gives 18 or 162, and card y 8 plus 52
            // gives 60.
            int bx = i == 0 ? 18 : 162;
            if (isInside(contentX, contentY, bx, 60, 134, 18)) {
                sendAction(CORE_ACTIONS[i]);
                // Returns on the first hit, so one click sends at most one action.
                return;
            }
        }
        // Two-column grid: i % 2 picks the column and i / 2 the row, with a 22 px row pitch (18 px
        // button, 4 px gap). For i=3 this gives x 162, y 166. These coordinates are hard-coded and
        // not derived from drawCeEnchants.
        for (int i = 0; i < CE_ACTIONS.length; i++) {
            int bx = (i % 2 == 0) ? 18 : 162;
            int by = 144 + (i / 2) * 22;
            if (isInside(contentX, contentY, bx, by, 134, 18)) {
                sendAction(CE_ACTIONS[i]);
                return;
            }
        }
        // Same grid as the CE buttons, starting at y 326. It also has to be kept in step with
        // drawFreeEnchants by hand.
        for (int i = 0; i < FREE_ACTIONS.length; i++) {
            int bx = (i % 2 == 0) ? 18 : 162;
            int by = 326 + (i / 2) * 22;
            if (isInside(contentX, contentY, bx, by, 134, 18)) {
                sendAction(FREE_ACTIONS[i]);
                return;
            }
        }
    }

    @Override
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
        // Unlike mouseClicked, this receives window-relative coordinates, so it first subtracts
        // the window origin and the inside offset before removing the inset and the scroll.
        int insideMouseX = mouseX - (offsetX + JujutsuMenuScreen.WINDOW_INSIDE_X);
        int insideMouseY = mouseY - (offsetY + JujutsuMenuScreen.WINDOW_INSIDE_Y + JujutsuMenuScreen.getContentTopInset());
        int contentX = (int) Math.round(insideMouseX - this.scrollX);
        int contentY = (int) Math.round(insideMouseY - this.scrollY);

        String[] coreTips = {
                "Imbue Negative: costs 400 SP and lowers the held weapon curse polarity.",
                "Imbue Positive: costs 400 SP and raises the held weapon curse polarity."
        };
        for (int i = 0; i < coreTips.length; i++) {
            int bx = i == 0 ? 18 : 162;
            if (isInside(contentX, contentY, bx, 60, 134, 18)) {
                renderTooltip(graphics, mouseX, mouseY, coreTips[i]);
                return;
            }
        }

        String[] ceTips = {
                "CE Infusion: 300 SP.",
                "HP Regen CE: 400 SP.",
                "CE Vision: 500 SP. This button was dead before; now it actually applies the enchant.",
                "Infinity Bow CE: 100 SP.",
                "Unbreakable CE: 500 SP.",
                "CE Stealing: 5000 SP."
        };
        for (int i = 0; i < ceTips.length; i++) {
            int bx = (i % 2 == 0) ? 18 : 162;
            int by = 144 + (i / 2) * 22;
            if (isInside(contentX, contentY, bx, by, 134, 18)) {
                renderTooltip(graphics, mouseX, mouseY, ceTips[i]);
                return;
            }
        }

        String[] freeTips = {
                "Sharpness enchant from the old Yorozu submenu.",
                "Looting enchant from the old Yorozu submenu.",
                "Fire Aspect enchant from the old Yorozu submenu.",
                "Lure enchant from the old Yorozu submenu."
        };
        for (int i = 0; i < freeTips.length; i++) {
            int bx = (i % 2 == 0) ? 18 : 162;
            int by = 326 + (i / 2) * 22;
            if (isInside(contentX, contentY, bx, by, 134, 18)) {
                renderTooltip(graphics, mouseX, mouseY, freeTips[i]);
                return;
            }
        }
    }

    private void drawCore(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
        // With no local player it falls back to the empty stack, which then shows as "Empty Hand".
        ItemStack held = this.minecraft.f_91074_ == null ? ItemStack.f_41583_ : this.minecraft.f_91074_.m_21205_();
        int textX = x + 10;
        int textY = y + 18;
        String heldName = held.m_41619_() ? "Empty Hand" : held.m_41786_().getString();
        drawLine(graphics, textX, textY, "Held Item: " + heldName, held.m_41619_() ? 0xFFA0A0A0 : 0xFFE8E9F1);
        textY += 11;
        // Reads the SP value straight from the snapshot; before the first sync answer the cached
        // snapshot may not hold this key.
        drawLine(graphics, textX, textY, "Current SP: " + snap.m_128459_("toolSP"), 0xFFEFEFEF);
        textY += 11;
        drawLine(graphics, textX, textY, snap.m_128471_("toolHasYorozu") ? "Yorozu path active." : "Yorozu path locked.",
                snap.m_128471_("toolHasYorozu") ? 0xFF00AA00 : 0xFFA0A0A0);
        for (int i = 0; i < 2; i++) {
            int bx = x + (i == 0 ? 10 : 154);
            // One flag greys out or colours both imbue buttons; it only changes the colour,
            // because the click path does not check it.
            boolean unlocked = snap.m_128471_("toolCanImbue");
            drawButton(graphics, bx, y + 52, 134, 18, i == 0 ? "Imbue Negative" : "Imbue Positive", false, unlocked ? 0xFF56EBC7 : 0xFFA0A0A0);
        }
    }

    private void drawCeEnchants(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;
        // A null or blank server hint is replaced by the default text.
        drawWrapped(graphics, fallback(snap.m_128461_("toolHint"), "Yorozu path is required for premium CE enchants."),
                textX, textY, width - 20, 0xFF8D97AD);
        String[] labels = {
                "CE Infusion", "HP Regen CE", "CE Vision", "Infinity Bow", "Unbreakable", "CE Stealing"
        };
        boolean unlocked = snap.m_128471_("toolCanYorozu");
        for (int i = 0; i < labels.length; i++) {
            int bx = x + (i % 2 == 0 ? 10 : 154);
            // Buttons start at y+42 whatever the wrapped hint's height is; a hint starting at y+18
            // with a 10 px line pitch has room for two lines (18 and 28) before reaching them.
            int by = y + 42 + (i / 2) * 22;
            drawButton(graphics, bx, by, 134, 18, labels[i], false, unlocked ? 0xFFCBB2FF : 0xFFA0A0A0);
        }
    }

    private void drawFreeEnchants(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
        drawLine(graphics, x + 10, y + 18, "These were hidden behind the old Yorozu submenu. Now they live here directly.", 0xFFEFEFEF);
        String[] labels = {"Sharpness", "Looting", "Fire Aspect", "Lure"};
        // Reads the same toolCanYorozu flag as the CE grid, so both grids are greyed out or
        // coloured together.
        boolean unlocked = snap.m_128471_("toolCanYorozu");
        for (int i = 0; i < labels.length; i++) {
            int bx = x + (i % 2 == 0 ? 10 : 154);
            // Rows start at y+40, which for the card at 286 gives 326, the value mouseClicked and
            // drawTooltips test against.
            int by = y + 40 + (i / 2) * 22;
            drawButton(graphics, bx, by, 134, 18, labels[i], false, unlocked ? 0xFF00AA00 : 0xFFA0A0A0);
        }
    }

    private void drawReminder(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
        drawLine(graphics, x + 10, y + 18, "Only blocked when the route or held item is missing. Everything else is explicit and clickable here.", 0xFF8D97AD);
    }

    /**
     * Painted in order: the body fill, a grey outline, a 12 px dark header strip over the top,
     * then a 3 px accent bar down the left edge, with the title drawn last over the header.
     */
    private void drawCard(GuiGraphics graphics, int x, int y, int w, int h, String title, int accent) {
        graphics.m_280509_(x, y, x + w, y + h, 0xFF10141B);
        graphics.m_280637_(x, y, w, h, 0xFF333333);
        graphics.m_280509_(x, y, x + w, y + 12, 0xFF191919);
        graphics.m_280509_(x, y, x + 3, y + h, accent);
        drawLine(graphics, x + 8, y + 3, title, 0xFFE8E9F1);
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, String label, boolean selected, int accent) {
        graphics.m_280509_(x, y, x + w, y + h, selected ? 0xFF1F1D27 : 0xFF1C1C1C);
        graphics.m_280637_(x, y, w, h, accent);
        graphics.m_280509_(x, y, x + 3, y + h, accent);
        int textWidth = this.minecraft.f_91062_.m_92895_(label);
        // Centres the label horizontally with at least 4 px of left padding; for example, a 60 px
        // label on a 134 px button starts at (134 - 60) / 2 = 37.
        drawLine(graphics, x + Math.max(4, (w - textWidth) / 2), y + 5, label, selected ? 0xFFE8E9F1 : 0xFFEFEFEF);
    }

    private void drawLine(GuiGraphics graphics, int x, int y, String text, int color) {
        JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
    }

    private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        int drawY = y;
        for (FormattedCharSequence line : this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width)) {
            JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, line, x, drawY, color);
            drawY += 10;
        }
        return drawY;
    }

    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, String line) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(line));
        // Renders a single-line tooltip with no extra tooltip image component.
        graphics.m_280677_(this.minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
    }

    private void sendAction(String action) {
        JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage(action));
    }

    private boolean isInside(int mouseX, int mouseY, int x, int y, int w, int h) {
        // A half-open rectangle: a 134 px button at x 18 covers 18 to 151, so the right column
        // starting at 162 never overlaps it.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private static String fallback(String value, String fallback) {
        // Falls back to the default for null or whitespace-only values as well as empty ones.
        return value == null || value.isBlank() ? fallback : value;
    }
}
