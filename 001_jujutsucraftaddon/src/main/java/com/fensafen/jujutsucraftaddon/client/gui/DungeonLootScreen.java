/*
 * Lets the user pick a boss, view its drop entries, add or remove entries, and push the result to
 * the server through the mod's packet handler. rebuildUi recreates the boss buttons, remove
 * buttons, add-row fields and footer buttons after any change to the selection, a scroll offset or
 * the cached list. The render method redraws the rows from the same scroll offsets and 18-pixel
 * step, so its labels line up with those buttons. DungeonLootClientCache is the shared state: each
 * edit replaces the selected boss's list with a new copy, and the render and save paths read it
 * back.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.dungeon.DungeonLootClientCache;
import com.fensafen.jujutsucraftaddon.dungeon.DungeonLootConfig;
import com.fensafen.jujutsucraftaddon.network.DungeonLootUpdateMessage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * OP-only GUI for editing per-boss dungeon loot overrides.
 *
 * Layout: 380x260.
 *   Left col (110w): scrollable boss list.
 *   Right col (remaining): drops list + add-row + action buttons.
 *
 * Client-side edits mutate DungeonLootClientCache; nothing is sent to the
 * server until Save is clicked, which fires a single DungeonLootUpdateMessage
 * carrying the full drop list for the selected boss. Clear override sends an
 * empty list right away.
 */
public class DungeonLootScreen extends Screen {

    /**
     * The remove and Close buttons are placed from PANEL_W - LEFT_COL_W, so changing either
     * constant moves them too.
     */
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 260;
    private static final int LEFT_COL_W = 110;
    /**
     * Boss and drop rows are ROW_H tall but are stepped 18 pixels apart, which leaves a 2-pixel
     * gap between rows.
     */
    private static final int ROW_H = 16;

    /** ARGB packed colours. */
    private static final int BG = 0xE0101020;
    private static final int PANEL_BG = 0xFF1A1A2E;
    private static final int BORDER = 0x80FFB040;
    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GOLD = 0xFFFFD700;
    private static final int TEXT_GRAY = 0xFFAABBCC;
    private static final int TEXT_RED = 0xFFFF5555;
    private static final int ROW_SEL = 0x80FFB040;
    private static final int ROW_ALT = 0x22FFFFFF;

    /**
     * Top-left corner of the panel, computed in m_7856_ by centring: a 480x300 screen gives panelX
     * = (480 - 380) / 2 = 50 and panelY = (300 - 260) / 2 = 20.
     */
    private int panelX;
    private int panelY;

    /**
     * Key into both DungeonLootConfig.BOSS_KEYS and DungeonLootClientCache; every action and the
     * render path read the drop list for this key.
     */
    private String selectedBoss;
    /**
     * Index of the first boss shown; the scroll handler keeps it within 0..BOSS_KEYS.size() - 1.
     */
    private int bossScroll = 0;
    /**
     * Index of the first drop shown; reset to 0 whenever another boss is picked.
     */
    private int dropScroll = 0;

    // Add-row fields
    private EditBox itemBox;
    private EditBox minBox;
    private EditBox maxBox;
    private EditBox pctBox;

    public DungeonLootScreen() {
        super(Component.m_237113_("Dungeon Loot Config"));
        // BOSS_KEYS must hold at least one key, or get(0) throws here.
        this.selectedBoss = DungeonLootConfig.BOSS_KEYS.get(0);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        panelX = (this.f_96543_ - PANEL_W) / 2;
        panelY = (this.f_96544_ - PANEL_H) / 2;
        // The widgets are placed relative to panelX and panelY, so they are built only after the
        // panel position is known.
        rebuildUi();
    }

    private void rebuildUi() {
        // The current text is read before the boxes are recreated, so typed values survive every
        // rebuild; on the first call the boxes are null and the defaults 1, 1 and 100 are used.
        String prevItem = itemBox != null ? itemBox.m_94155_() : "";
        String prevMin = minBox != null ? minBox.m_94155_() : "1";
        String prevMax = maxBox != null ? maxBox.m_94155_() : "1";
        String prevPct = pctBox != null ? pctBox.m_94155_() : "100";
        this.m_169413_();

        // ---- Boss buttons (left column) ----
        int listY = panelY + 30;
        // Up to 12 bosses starting at bossScroll; with 15 keys and bossScroll 5 this is min(12,
        // 10) = 10.
        int visibleBosses = Math.min(12, DungeonLootConfig.BOSS_KEYS.size() - bossScroll);
        for (int i = 0; i < visibleBosses; i++) {
            int idx = bossScroll + i;
            String key = DungeonLootConfig.BOSS_KEYS.get(idx);
            int y = listY + i * 18;
            // key is captured per iteration, so each button selects its own boss; the rebuild
            // makes the remove buttons match the new boss's list.
            Button btn = Button.m_253074_(Component.m_237113_(key), b -> {
                selectedBoss = key;
                dropScroll = 0;
                rebuildUi();
            }).m_252987_(panelX + 6, y, LEFT_COL_W - 12, ROW_H).m_253136_();
            this.m_142416_(btn);
        }

        // ---- Right column ----
        int rightX = panelX + LEFT_COL_W + 8;
        int rightY = panelY + 30;
        List<DungeonLootConfig.Entry> drops = DungeonLootClientCache.getDrops(selectedBoss);
        // Shows at most 8 rows. removeDrop keeps dropScroll on the list, so the count is at least
        // 1 whenever there are drops.
        int visibleDrops = Math.min(8, drops.size() - dropScroll);
        for (int i = 0; i < visibleDrops; i++) {
            int idx = dropScroll + i;
            // idx is the absolute position in the drop list, not the row number, so the right
            // entry is removed when the list is scrolled.
            Button rm = Button.m_253074_(Component.m_237113_("X"), b -> removeDrop(idx))
                .m_252987_(rightX + PANEL_W - LEFT_COL_W - 30, rightY + i * 18, 18, ROW_H)
                .m_253136_();
            this.m_142416_(rm);
        }

        // ---- Add-row fields ----
        int addY = panelY + PANEL_H - 60;
        itemBox = new EditBox(this.f_96547_, rightX, addY, 150, 16, Component.m_237113_("item id"));
        itemBox.m_257771_(Component.m_237113_("minecraft:diamond").m_130940_(ChatFormatting.DARK_GRAY));
        // Item ids may be up to 64 characters long; the min and max boxes take 2 characters and
        // the percent box 3.
        itemBox.m_94199_(64);
        itemBox.m_94144_(prevItem);
        this.m_142416_(itemBox);

        minBox = new EditBox(this.f_96547_, rightX + 154, addY, 30, 16, Component.m_237113_("min"));
        minBox.m_94144_(prevMin);
        minBox.m_94199_(2);
        this.m_142416_(minBox);

        maxBox = new EditBox(this.f_96547_, rightX + 186, addY, 30, 16, Component.m_237113_("max"));
        maxBox.m_94144_(prevMax);
        maxBox.m_94199_(2);
        this.m_142416_(maxBox);

        pctBox = new EditBox(this.f_96547_, rightX + 218, addY, 34, 16, Component.m_237113_("%"));
        pctBox.m_94144_(prevPct);
        pctBox.m_94199_(3);
        this.m_142416_(pctBox);

        Button addBtn = Button.m_253074_(Component.m_237113_("+ Add"), b -> tryAddDrop())
            .m_252987_(rightX + 254, addY, 40, 16).m_253136_();
        this.m_142416_(addBtn);

        // ---- Footer buttons ----
        int btnY = panelY + PANEL_H - 28;
        Button clearBtn = Button.m_253074_(Component.m_237113_("Clear override"), b -> clearOverride())
            .m_252987_(rightX, btnY, 100, 20).m_253136_();
        this.m_142416_(clearBtn);

        // Save sends whatever the cache holds for the selected boss, including entries added or
        // removed since the last save.
        Button saveBtn = Button.m_253074_(Component.m_237113_("§a§lSave"), b -> sendUpdate())
            .m_252987_(rightX + 110, btnY, 60, 20).m_253136_();
        this.m_142416_(saveBtn);

        Button closeBtn = Button.m_253074_(Component.m_237113_("Close"), b -> this.m_7379_())
            .m_252987_(rightX + PANEL_W - LEFT_COL_W - 50, btnY, 40, 20).m_253136_();
        this.m_142416_(closeBtn);
    }

    // ---- Render ----

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // The panel fills and text are drawn first and the widgets last through super, so buttons
        // and boxes appear on top.
        this.m_280273_(g);
        g.m_280509_(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, BG);
        g.m_280637_(panelX, panelY, PANEL_W, PANEL_H, BORDER);

        // Column divider
        g.m_280509_(panelX, panelY + 24, panelX + LEFT_COL_W, panelY + PANEL_H, PANEL_BG);

        // Header
        g.m_280614_(this.f_96547_, Component.m_237113_("§l§6Dungeon Loot Config"), panelX + 8, panelY + 8, TEXT_GOLD, false);
        g.m_280614_(this.f_96547_, Component.m_237113_("§7op-only"), panelX + PANEL_W - 50, panelY + 8, TEXT_GRAY, false);

        // Boss list header
        g.m_280614_(this.f_96547_, Component.m_237113_("§eBosses"), panelX + 8, panelY + 20, TEXT_WHITE, false);

        int listY = panelY + 30;
        // Same count and row step as rebuildUi, so each drawn label sits under the boss button
        // created there.
        int visibleBosses = Math.min(12, DungeonLootConfig.BOSS_KEYS.size() - bossScroll);
        for (int i = 0; i < visibleBosses; i++) {
            int idx = bossScroll + i;
            String key = DungeonLootConfig.BOSS_KEYS.get(idx);
            int y = listY + i * 18;
            if (key.equals(selectedBoss)) {
                g.m_280509_(panelX + 4, y, panelX + LEFT_COL_W - 4, y + ROW_H, ROW_SEL);
            } else if (idx % 2 == 0) {
                g.m_280509_(panelX + 4, y, panelX + LEFT_COL_W - 4, y + ROW_H, ROW_ALT);
            }
            // Draw override marker
            String marker = DungeonLootClientCache.hasOverride(key) ? "§a*§f " : "  ";
            g.m_280614_(this.f_96547_, Component.m_237113_(marker + key), panelX + 10, y + 4, TEXT_WHITE, false);
        }

        // Right column header
        int rightX = panelX + LEFT_COL_W + 8;
        int rightY = panelY + 20;
        g.m_280614_(this.f_96547_, Component.m_237113_("§6§l" + selectedBoss), rightX, rightY, TEXT_GOLD, false);

        // Drop list
        List<DungeonLootConfig.Entry> drops = DungeonLootClientCache.getDrops(selectedBoss);
        int dropsStart = panelY + 32;
        // An empty list is shown as having no override, which is also the state clearOverride
        // leaves.
        if (drops.isEmpty()) {
            g.m_280614_(this.f_96547_, Component.m_237113_("§7(no override — JSON loot table applies)"),
                rightX, dropsStart, TEXT_GRAY, false);
        } else {
            int visibleDrops = Math.min(8, drops.size() - dropScroll);
            for (int i = 0; i < visibleDrops; i++) {
                int idx = dropScroll + i;
                DungeonLootConfig.Entry e = drops.get(idx);
                int y = dropsStart + i * 18;
                // Drop stripes use the row number i rather than the list index, so the first
                // visible drop is always shaded.
                if (i % 2 == 0) g.m_280509_(rightX, y, rightX + PANEL_W - LEFT_COL_W - 40, y + ROW_H, ROW_ALT);
                // The bracketed number is the absolute list index, the same one the X button on
                // that row removes.
                g.m_280614_(this.f_96547_,
                    Component.m_237113_("§e[" + idx + "]§f " + e.toString()),
                    rightX + 4, y + 4, TEXT_WHITE, false);
            }
        }

        // Add-row label
        g.m_280614_(this.f_96547_, Component.m_237113_("§aAdd:"), rightX - 24, panelY + PANEL_H - 56, TEXT_WHITE, false);

        super.m_88315_(g, mx, my, partial);
    }

    // ---- Actions ----

    private void tryAddDrop() {
        // A blank item id is ignored with no visual feedback.
        String item = itemBox.m_94155_().trim();
        if (item.isEmpty()) return;
        // Validate ResourceLocation
        try {
            // An id that cannot be parsed, or that is not in the item registry, turns the item box
            // text red and nothing is added.
            ResourceLocation rl = new ResourceLocation(item);
            if (ForgeRegistries.ITEMS.getValue(rl) == null) {
                itemBox.m_94202_(TEXT_RED);
                return;
            }
        } catch (Exception bad) {
            itemBox.m_94202_(TEXT_RED);
            return;
        }
        int min, max;
        float pct;
        try {
            min = Integer.parseInt(minBox.m_94155_().trim());
            max = Integer.parseInt(maxBox.m_94155_().trim());
            // The percent box holds a whole number divided by 100, so 25 becomes 0.25; non-numeric
            // input in any of the three boxes leaves the list unchanged.
            pct = Integer.parseInt(pctBox.m_94155_().trim()) / 100.0f;
        } catch (NumberFormatException nfe) {
            return;
        }
        // Accepts 1 <= min <= max <= 64 and a chance from 0 to 100 percent; for example min 3 with
        // max 2 is rejected, as is 150 percent.
        if (min < 1 || max > 64 || min > max || pct < 0 || pct > 1) return;

        // A copy is built and then stored with setDropsLocal, so the list returned by getDrops is
        // not modified in place.
        List<DungeonLootConfig.Entry> current = new ArrayList<>(DungeonLootClientCache.getDrops(selectedBoss));
        current.add(new DungeonLootConfig.Entry(item, min, max, pct));
        DungeonLootClientCache.setDropsLocal(selectedBoss, current);

        // Clear the item box for next entry but keep numbers
        itemBox.m_94144_("");
        // Reset to white so a red error colour from an earlier attempt does not carry over to the
        // next id.
        itemBox.m_94202_(TEXT_WHITE);
        // Rebuilding adds an X button for the new entry.
        rebuildUi();
    }

    private void removeDrop(int index) {
        List<DungeonLootConfig.Entry> current = new ArrayList<>(DungeonLootClientCache.getDrops(selectedBoss));
        // Out-of-range indexes are ignored and leave the cache unchanged.
        if (index < 0 || index >= current.size()) return;
        current.remove(index);
        // With 9 drops, dropScroll 8 and index 8 removed, 8 drops remain and dropScroll becomes
        // min(8, 7) = 7, so the last entry stays visible.
        dropScroll = Math.min(dropScroll, Math.max(0, current.size() - 1));
        DungeonLootClientCache.setDropsLocal(selectedBoss, current);
        rebuildUi();
    }

    private void clearOverride() {
        // The local cache is cleared first, so the rebuild right after shows the no-override state
        // without waiting for the server.
        DungeonLootClientCache.clearLocal(selectedBoss);
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
            new DungeonLootUpdateMessage(selectedBoss, new ArrayList<>()));
        rebuildUi();
    }

    private void sendUpdate() {
        // A copy of the cached list is sent, and the count in the chat line comes from the same
        // copy.
        List<DungeonLootConfig.Entry> current = new ArrayList<>(DungeonLootClientCache.getDrops(selectedBoss));
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
            new DungeonLootUpdateMessage(selectedBoss, current));
        // Optimistic confirmation
        Minecraft mc = this.f_96541_;
        // The confirmation is shown as soon as the packet is sent, with no server reply, and is
        // skipped if there is no client or player.
        if (mc != null) {
            LocalPlayer lp = mc.f_91074_;
            if (lp != null) lp.m_5661_(
                Component.m_237113_("§aDungeon loot saved for " + selectedBoss + " (" + current.size() + " drops)"),
                false);
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Wheel over boss list: scroll bosses
        if (mx >= panelX && mx <= panelX + LEFT_COL_W) {
            // A positive delta moves toward the start, so bossScroll 4 with delta 1 becomes 3; the
            // int cast truncates, so a delta smaller than 1 in size leaves the offset unchanged.
            bossScroll = Math.max(0, Math.min(DungeonLootConfig.BOSS_KEYS.size() - 1, bossScroll - (int) delta));
            rebuildUi();
            return true;
        }
        // Elsewhere: scroll drops
        List<DungeonLootConfig.Entry> drops = DungeonLootClientCache.getDrops(selectedBoss);
        // Clamped to 0..size - 1, so at least one drop stays visible; with no drops the offset
        // stays 0.
        dropScroll = Math.max(0, Math.min(Math.max(0, drops.size() - 1), dropScroll - (int) delta));
        rebuildUi();
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
