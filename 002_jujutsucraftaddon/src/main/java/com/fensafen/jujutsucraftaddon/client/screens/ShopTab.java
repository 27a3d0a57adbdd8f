/*
 * Shows a shop tab in the menu screen, with a left column of five category buttons, a right list
 * of the selected category's items with costs and buy buttons, and the player's cursed point
 * balance. addWidgets builds invisible category buttons and one buy button per item. drawCustom
 * paints the lists under them, and tick moves the buttons onto the painted rows using the origin
 * cached by drawContents. A world-level shop lock replaces everything with a chained overlay and
 * disables the buttons. Buying only sends the item id to the server, and four of the five
 * categories are marked WIP and cannot be bought.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ShopPurchaseMessage;
import com.fensafen.jujutsucraftaddon.util.ShopItem;
import com.fensafen.jujutsucraftaddon.util.ShopSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

public class ShopTab extends JJKTab {

    private static final Component TITLE = Component.m_237115_("jjku.shop_tab.title");

    /**
     * Layout sizes in pixels shared by drawCustom and tick; changing one moves both the painted
     * rows and the button hit regions, which must stay in step.
     */
    private static final int CAT_COL_W = 76;
    private static final int CAT_BTN_H = 20;
    private static final int CAT_BTN_GAP = 4;
    private static final int ITEM_ROW_H = 22;
    private static final int BUY_BTN_W = 38;
    private static final int BUY_BTN_H = 14;
    // Content lists start just below the column-header separator.
    private static final int CONTENT_TOP = 40 + 2;

    // Cached from drawContents so tick() can position widgets correctly.
    private int renderOriginX;
    private int renderOriginY;

    /**
     * Order here sets the top-to-bottom order of the category column and the index of each
     * category button; CAT_ICONS is matched to it by index.
     */
    private static final ShopItem.ShopCategory[] CATEGORIES = {
            ShopItem.ShopCategory.CONSUMABLES,
            ShopItem.ShopCategory.SCROLLS,
            ShopItem.ShopCategory.PROGRESSION,
            ShopItem.ShopCategory.EQUIPMENT,
            ShopItem.ShopCategory.SPECIAL
    };

    /**
     * Indexed in parallel with CATEGORIES; drawCustom draws no icon for any index past the end of
     * this array.
     */
    private static final String[] CAT_ICONS = {"❤", "📜", "⬆", "⚔", "★"};

    /**
     * Survives widget rebuilds; only a category button click changes it, and the tab opens on
     * CONSUMABLES.
     */
    private ShopItem.ShopCategory selectedCategory = ShopItem.ShopCategory.CONSUMABLES;

    private final List<Button> categoryButtons = new ArrayList<>();
    /**
     * Kept in creation order so entry i of buyButtons is the button for entry i of displayedItems;
     * tick and drawCustom rely on this pairing for position and hover.
     */
    private final List<Button> buyButtons = new ArrayList<>();
    /**
     * Replaced on each addWidgets with a new list holding the selected category's items.
     */
    private List<ShopItem> displayedItems = new ArrayList<>();

    public ShopTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42616_.m_7968_(), TITLE, false);
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237115_("jjku.shop_tab.subtitle");
    }

    @Override
    public Component getHintText() {
        return Component.m_237115_("jjku.shop_tab.hint");
    }

    @Override
    public void drawContents(GuiGraphics pGuiGraphics, int pX, int pY) {
        // tick adds these to the layout offsets; until the first draw both are 0, so tick places
        // buttons relative to 0,0.
        renderOriginX = pX;
        renderOriginY = pY;
        super.drawContents(pGuiGraphics, pX, pY);
    }

    @Override
    public Component getStatusText() {
        Minecraft mc = minecraft;
        // Returns an empty component rather than a balance when there is no client or no local
        // player.
        if (mc == null) return Component.m_237119_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return Component.m_237119_();
        // If the player has no such capability the balance shows as 0.
        int cp = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> c.cursedPoints).orElse(0);
        return Component.m_237113_("CC: " + cp);
    }

    private static boolean isShopLocked() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // With no client level loaded the shop counts as unlocked; otherwise the flag comes from
        // that level's world variables.
        if (mc.f_91073_ == null) return false;
        return JujutsucraftaddonModVariables.WorldVariables.get(mc.f_91073_).shopLocked;
    }

    @Override
    public void addWidgets() {
        // All three lists are cleared first because a category click calls removeWidgets and then
        // this method again, and stale entries would break the index pairing with the drawn rows.
        categoryButtons.clear();
        buyButtons.clear();
        displayedItems.clear();

        // Category buttons (invisible hit regions; custom drawn over them).
        for (ShopItem.ShopCategory cat : CATEGORIES) {
            final ShopItem.ShopCategory captured = cat;
            Button btn = Button.m_253074_(Component.m_237119_(),
                    b -> {
                        // Clicks do nothing while locked, and clicking the category already
                        // selected skips the rebuild; switching rebuilds every widget so the buy
                        // buttons match the new item list.
                        if (isShopLocked()) return;
                        if (selectedCategory != captured) {
                            selectedCategory = captured;
                            removeWidgets();
                            addWidgets();
                        }
                    })
                    .m_252987_(0, 0, CAT_COL_W, CAT_BTN_H)
                    .m_253136_();
            btn.m_93650_(0f);
            categoryButtons.add(btn);
            addRenderableWidget(btn);
        }

        // Buy buttons for the selected category.
        List<ShopItem> items = ShopSystem.getByCategory(selectedCategory);
        displayedItems = new ArrayList<>(items);
        // Label and initial button flags are fixed per rebuild from the category; tick keeps
        // refreshing the flags afterwards.
        boolean wip = isWipCategory(selectedCategory);
        for (ShopItem item : items) {
            // Only the id is captured, so a click sends just the item's id and the purchase is
            // handled on the server.
            final String id = item.id();
            Component label = wip ? Component.m_237113_("WIP") : Component.m_237113_("Buy");
            Button btn = Button.m_253074_(label,
                    b -> {
                        // Lock and WIP are checked again at click time because the lock can change
                        // after the button was built.
                        if (isShopLocked()) return;
                        if (isWipCategory(selectedCategory)) return;
                        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ShopPurchaseMessage(id));
                    })
                    .m_252987_(0, 0, BUY_BTN_W, BUY_BTN_H)
                    .m_253136_();
            // Locked buttons get both f_93623_ and f_93624_ cleared, WIP buttons only f_93623_,
            // the same split tick applies on every tick.
            if (isShopLocked()) {
                btn.f_93623_ = false;
                btn.f_93624_ = false;
            } else if (wip) {
                btn.f_93623_ = false;
            }
            buyButtons.add(btn);
            addRenderableWidget(btn);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Without a screen nothing is refreshed or moved.
        if (this.screen == null) return;

        // Lock state is polled every tick, so changing it updates the buttons without reopening
        // the tab.
        boolean locked = isShopLocked();
        for (Button b : categoryButtons) {
            b.f_93624_ = !locked;
            b.f_93623_ = !locked;
        }
        boolean wipCat = isWipCategory(selectedCategory);
        for (Button b : buyButtons) {
            b.f_93624_ = !locked;
            b.f_93623_ = !locked && !wipCat;
        }

        // Re-position the buttons over the custom-drawn lists.
        int gx = renderOriginX;
        int gy = renderOriginY;
        int contentY = gy + CONTENT_TOP;

        // Category buttons: starting at local x=4 (see drawCustom).
        for (int i = 0; i < categoryButtons.size(); i++) {
            // Each category slot is CAT_BTN_H plus CAT_BTN_GAP tall; for i = 2 the button top is
            // contentY + 48, matching the box drawCustom paints.
            int ty = contentY + i * (CAT_BTN_H + CAT_BTN_GAP);
            categoryButtons.get(i).m_264152_(gx + 4, ty);
        }

        // Buy buttons aligned to item row right edge.
        int itemX = gx + CAT_COL_W + 10;
        // Same item-column width drawCustom computes as w - itemX - 4; if the two formulas drift
        // apart the buttons stop lining up with the rows.
        int itemMaxW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - CAT_COL_W - 14;
        for (int i = 0; i < buyButtons.size(); i++) {
            // The 4 px offset centres the 14 px button in the 22 px row, since (22 - 14) / 2 = 4;
            // the button ends 2 px inside the row's right edge.
            int iy = contentY + i * ITEM_ROW_H + 4;
            buyButtons.get(i).m_264152_(itemX + itemMaxW - BUY_BTN_W - 2, iy);
        }
    }

    @Override
    protected void drawCustom(GuiGraphics g, int x, int y) {
        Minecraft mc = minecraft;
        // No client or player means nothing is drawn at all, not even the lock overlay.
        if (mc == null) return;
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        Font font = mc.f_91062_;
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;

        // ── Locked overlay ─────────────────────────────────────────────────
        if (isShopLocked()) {
            // The overlay replaces the whole tab and returns early, so no list or balance is
            // painted while locked.
            drawLockOverlay(g, font, w);
            return;
        }

        // ── Title band with balance chip on the right ──────────────────────
        int balBandH = 22;
        JujutsuMenuScreen.renderPanel(g, 4, 2, w - 8, balBandH,
                0xC8101520, 0xFF253040, 0xFFFFAA00);
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("CURSED COIN SHOP"), 12, 7, 0xFFF5EDD0);

        int cp = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> c.cursedPoints).orElse(0);
        String cpStr = "✦ " + cp + " CC";
        int cpW = font.m_92895_(cpStr);
        // Pill-style balance chip.
        int chipX2 = w - 8;
        // The chip hugs the right edge at w - 8 and is the text width plus 8 wide, so a 40 px
        // balance string starts it at w - 56 with the text 4 px inside.
        int chipX1 = chipX2 - cpW - 8;
        g.m_280509_(chipX1, 4, chipX2, 20, 0xAA1A2A10);
        g.m_280637_(chipX1, 4, chipX2 - chipX1, 16, 0xFF44AA33);
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(cpStr), chipX1 + 4, 7, 0xFF88FF66);

        // ── Column headers ────────────────────────────────────────────────
        int hdrY = 26;
        g.m_280509_(4, hdrY, CAT_COL_W + 4, hdrY + 1, 0x33FFFFFF);
        g.m_280509_(CAT_COL_W + 10, hdrY, w - 4, hdrY + 1, 0x33FFFFFF);
        g.m_280056_(font, "Category", 8, hdrY + 3, 0xFF8899BB, false);
        int itemX = CAT_COL_W + 10;
        // With the current constants this is w - 90, the same width tick derives.
        int itemMaxW = w - itemX - 4;
        g.m_280056_(font, "Item", itemX, hdrY + 3, 0xFF8899BB, false);
        String costHdr = "Cost";
        // Right-aligned 6 px left of the buy button column, near where each row's cost chip ends.
        g.m_280056_(font, costHdr, itemX + itemMaxW - BUY_BTN_W - font.m_92895_(costHdr) - 6, hdrY + 3, 0xFF8899BB, false);

        // Separator under column headers.
        g.m_280509_(4, CONTENT_TOP - 4, w - 4, CONTENT_TOP - 3, 0x44FFFFFF);

        // ── Category column ──────────────────────────────────────────────
        int contentLocalY = CONTENT_TOP;
        for (int i = 0; i < CATEGORIES.length; i++) {
            boolean selected = CATEGORIES[i] == selectedCategory;
            // Hover is read from the matching invisible button, so the highlight follows the hit
            // region tick placed; the size check keeps the lookup in range if the button list is
            // shorter than CATEGORIES.
            boolean hovered = categoryButtons.size() > i && categoryButtons.get(i).m_274382_();
            int bx = 4;
            int by = contentLocalY + i * (CAT_BTN_H + CAT_BTN_GAP);
            // Selected beats hovered, which beats the idle colours; the selected box also gets a 3
            // px accent strip on its left edge.
            int fill = selected ? 0xEE1A2A10 : (hovered ? 0xAA1A2218 : 0x661A1E24);
            int edge = selected ? 0xFF55CC44 : (hovered ? 0xFF337733 : 0xFF253030);
            g.m_280509_(bx, by, bx + CAT_COL_W, by + CAT_BTN_H, fill);
            g.m_280637_(bx, by, CAT_COL_W, CAT_BTN_H, edge);
            if (selected) {
                g.m_280509_(bx, by, bx + 3, by + CAT_BTN_H, 0xFF66DD44);
            }
            String icon = (i < CAT_ICONS.length) ? CAT_ICONS[i] + " " : "";
            String lbl = icon + catLabel(CATEGORIES[i]);
            int textCol = selected ? 0xFFCCFF99 : (hovered ? 0xFFAADD88 : 0xFF8899AA);
            // Centres the label vertically in the 20 px box, then moves it down by 1 px.
            int ty = by + (CAT_BTN_H - font.f_92710_) / 2 + 1;
            g.m_280056_(font, lbl, bx + 6, ty, textCol, false);
        }

        // ── Item column ──────────────────────────────────────────────────
        for (int i = 0; i < displayedItems.size(); i++) {
            ShopItem item = displayedItems.get(i);
            // Rows sit at CONTENT_TOP + i * ITEM_ROW_H, the same positions tick uses for buy
            // button i, so index i must mean the same item in both lists.
            int rowY = contentLocalY + i * ITEM_ROW_H;
            int textY = rowY + (ITEM_ROW_H - font.f_92710_) / 2;
            boolean rowHovered = buyButtons.size() > i && buyButtons.get(i).m_274382_();

            if (rowHovered) {
                g.m_280509_(itemX - 2, rowY, itemX + itemMaxW, rowY + ITEM_ROW_H, 0x33FFAA44);
                g.m_280509_(itemX - 2, rowY, itemX - 1, rowY + ITEM_ROW_H, 0xFFFFAA44);
            } else if (i % 2 == 0) {
                g.m_280509_(itemX - 2, rowY, itemX + itemMaxW, rowY + ITEM_ROW_H, 0x18FFFFFF);
            }

            // Name width leaves room for the buy button, a cost label as wide as 999 CC and 20 px
            // of padding, and the name is limited to that width.
            int maxNameW = itemMaxW - BUY_BTN_W - font.m_92895_("999 CC") - 20;
            String nameStr = font.m_92834_(item.name(), maxNameW);
            g.m_280056_(font, nameStr, itemX, textY, rowHovered ? 0xFFFFEECC : 0xFFDDDDDD, false);

            String costStr = item.cost() + " CC";
            int costW = font.m_92895_(costStr);
            // The cost text ends 8 px left of the buy button, which starts 40 px before the row's
            // right edge, so the chip and button do not overlap.
            int costX = itemX + itemMaxW - BUY_BTN_W - costW - 8;
            int costBgX = costX - 3;
            int costYPad = 3;
            g.m_280509_(costBgX, rowY + costYPad, costBgX + costW + 6, rowY + ITEM_ROW_H - costYPad, 0x88221A00);
            g.m_280637_(costBgX, rowY + costYPad, costW + 6, (ITEM_ROW_H - costYPad * 2), 0x88AA7700);
            g.m_280056_(font, costStr, costX, textY, 0xFFFFCC44, false);

            // No divider under the last row.
            if (i < displayedItems.size() - 1) {
                g.m_280509_(itemX, rowY + ITEM_ROW_H - 1, itemX + itemMaxW, rowY + ITEM_ROW_H, 0x22FFFFFF);
            }
        }

        // ── Subtle vertical divider between the two columns ──────────────
        g.m_280509_(CAT_COL_W + 6, hdrY, CAT_COL_W + 7, contentLocalY + displayedItems.size() * ITEM_ROW_H, 0x33FFFFFF);
    }

    private void drawLockOverlay(GuiGraphics g, Font font, int w) {
        // The backdrop spans the full content width w and the screen's content height.
        int h = JujutsuMenuScreen.getContentHeight();

        // Full-screen dark backdrop.
        g.m_280509_(0, 0, w, h, 0xE6000000);

        // Scatter chain glyphs across the backdrop as a pattern.
        String chain = "⛓";
        int cw = font.m_92895_(chain);
        int ch = font.f_92710_;
        // Glyph spacing is at least 14 px in each direction even for a narrow glyph.
        int stepX = Math.max(cw + 4, 14);
        int stepY = Math.max(ch + 4, 14);
        for (int y = 2; y < h; y += stepY) {
            // Since y starts at 2 and stepY is at least 14, row equals the loop count; odd rows
            // shift by half a step to stagger the glyphs.
            int row = y / stepY;
            int xOffset = (row % 2 == 0) ? 0 : stepX / 2;
            for (int x = 2 + xOffset; x < w; x += stepX) {
                g.m_280056_(font, chain, x, y, 0x55FFFFFF, false);
            }
        }

        // Two diagonal chain bars crossing the backdrop.
        drawChainBar(g, 0, 0, w, h, 0xFF6B5A34, 0xFF3E341E);
        drawChainBar(g, w, 0, 0, h, 0xFF6B5A34, 0xFF3E341E);

        // Central "LOCKED" panel.
        String line1 = "SHOP LOCKED";
        String line2 = "Gamerule jjkuShopEnabled is set to false";
        String line3 = "Enable with: /gamerule jjkuShopEnabled true";
        int w1 = font.m_92895_(line1);
        int w2 = font.m_92895_(line2);
        int w3 = font.m_92895_(line3);
        // Panel width is the widest of the three lines plus 24 px, height 56 px, centred in the
        // area; each line is centred on its own width.
        int pw = Math.max(Math.max(w1, w2), w3) + 24;
        int ph = 40 + 16;
        int px = (w - pw) / 2;
        int py = (h - ph) / 2;
        g.m_280509_(px, py, px + pw, py + ph, 0xEE100608);
        g.m_280637_(px, py, pw, ph, 0xFFAA2222);
        g.m_280637_(px + 1, py + 1, pw - 2, ph - 2, 0xFF551111);
        g.m_280056_(font, line1, (w - w1) / 2, py + 8, 0xFFFF4444, false);
        g.m_280056_(font, line2, (w - w2) / 2, py + 24, 0xFFFFFFFF, false);
        g.m_280056_(font, line3, (w - w3) / 2, py + 38, 0xFFAAAAAA, false);
    }

    /**
     * Walks an integer line from (x0, y0) to (x1, y1) with an error term, drawing a 6 px square
     * with a 4 px core on every other step. For dx = 4, dy = 2 it starts at err = 2, steps x (err
     * 0), then x and y (err 2), giving a shallow slope; when dx equals dy both coordinates move on
     * each step.
     */
    private static void drawChainBar(GuiGraphics g, int x0, int y0, int x1, int y1, int core, int edge) {
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int x = x0, y = y0;
        int i = 0;
        while (true) {
            // Draw a link on every other step of the line.
            if (i++ % 2 == 0) {
                g.m_280509_(x - 3, y - 3, x + 3, y + 3, edge);
                g.m_280509_(x - 2, y - 2, x + 2, y + 2, core);
            }
            // Stops at the exact endpoint, after it has been drawn if that step was a link step.
            if (x == x1 && y == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x += sx; }
            if (e2 < dx)  { err += dx; y += sy; }
            // Cap of 20000 steps bounds the loop for very long lines.
            if (i > 20000) break;
        }
    }

    private static String catLabel(ShopItem.ShopCategory cat) {
        // Covers all five categories; WIP ones get a [WIP] suffix in the column.
        String base = switch (cat) {
            case CONSUMABLES -> "Consumables";
            case SCROLLS -> "Scrolls";
            case PROGRESSION -> "Progression";
            case EQUIPMENT -> "Equipment";
            case SPECIAL -> "Special";
        };
        return isWipCategory(cat) ? base + " [WIP]" : base;
    }

    /** Categories whose items cannot be bought yet. */
    public static boolean isWipCategory(ShopItem.ShopCategory cat) {
        // Every category except SCROLLS is listed, so only SCROLLS items can have enabled buy
        // buttons; the same check drives labels, button flags and click handling.
        return cat == ShopItem.ShopCategory.CONSUMABLES
                || cat == ShopItem.ShopCategory.PROGRESSION
                || cat == ShopItem.ShopCategory.EQUIPMENT
                || cat == ShopItem.ShopCategory.SPECIAL;
    }
}
