package com.fensafen.jujutsucraftaddon.client.gui;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.util.gamechange.DailyType;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class GameChangeScreen extends Screen {
    private EditBox searchBox;

    private double scrollOffset = 0;

    private ItemStack tipItem = null;

    private int createTypeOrdinal = 0;

    private int storyRewardIndex = 0;

    private boolean showItemPicker = false;

    private boolean showAllItemsPicker = false;
    private int allItemsPage = 0;
    private List<Item> allItemsCache = null;
    private String allItemsCacheFilter = null;

    private int createFilter = 0;

    private String createEntityId = "";

    private final List<CObj> createObjs = new ArrayList<>();

    private static final class CObj {
        final int type;
        final int target;
        final int filter;
        final String entityId;
        final String nbt;
        CObj(int type, int target, int filter, String entityId, String nbt) {
            this.type = type; this.target = target; this.filter = filter;
            // Null ids and nbt become "", so callers can test isEmpty() without null checks.
            this.entityId = entityId == null ? "" : entityId;
            this.nbt = nbt == null ? "" : nbt;
        }
    }

    private boolean showEntityPicker = false;
    private int entityPickerPage = 0;

    /** 0 = mob, 1 = structure, 2 = item (entity picker reused for all three). */
    private int pickerMode = 0;

    /** Readable summary of the create tab's objectives. */
    private String createObjsSummary() {
        // With no objectives added, the summary says only the current pattern will be used.
        if (createObjs.isEmpty()) return "(current pattern only -> single quest)";
        StringBuilder sb = new StringBuilder("Objectives: ");
        for (int i = 0; i < createObjs.size(); i++) {
            CObj o = createObjs.get(i);
            DailyType dt = DailyType.VALUES[clampOrdinal(o.type)];
            if (i > 0) sb.append(" + ");
            sb.append(dt.displayName).append(" x").append(o.target);
            // An explicit entity id takes precedence over the filter label, and only one bracket
            // is shown.
            if (!o.entityId.isEmpty()) sb.append(" [").append(shortEntityName(o.entityId)).append("]");
            else if (o.filter > 0) sb.append(" [").append(QuestEngine.filterLabel(clampOrdinal(o.type), o.filter)).append("]");
        }
        return sb.toString();
    }

    private List<QuestDefs.StoryQuest> storyList() {
        return QuestEngine.allStory();
    }

    /**
     * A custom reward wins even when its cp is 0. Otherwise the first CURSED_POINTS reward counts,
     * and 0 if there is none.
     */
    private int storyEffCp(QuestDefs.StoryQuest q) {
        GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(q.id);
        if (ov != null) return ov.cp;
        if (q.rewards != null) for (QuestDefs.Reward r : q.rewards)
            if (r != null && r.type == QuestDefs.RewardType.CURSED_POINTS) return r.amount;
        return 0;
    }

    /**
     * Same precedence as storyEffCp: the custom reward first, then the first EXPERIENCE reward,
     * else 0.
     */
    private int storyEffXp(QuestDefs.StoryQuest q) {
        GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(q.id);
        if (ov != null) return ov.xp;
        if (q.rewards != null) for (QuestDefs.Reward r : q.rewards)
            if (r != null && r.type == QuestDefs.RewardType.EXPERIENCE) return r.amount;
        return 0;
    }

    private int[] storyCycleBtnRect(int side, int contentY) {
        int bw = 22, gap = 6;
        // The box takes what is left after two 22 px buttons and two 6 px gaps, at most 230.
        // Content width 300 gives 300-18-44-12 = 226.
        int boxW = Math.min(230, contentRect()[2] - 18 - bw * 2 - gap * 2);
        // Centres the whole "<  box  >" strip on the content centre.
        int startX = contentCx() - (bw + gap + boxW + gap + bw) / 2;
        return side == 0 ? new int[]{startX, contentY + 26, bw, 18}
                         : new int[]{startX + bw + gap + boxW + gap, contentY + 26, bw, 18};
    }

    /**
     * Row 1 starts 62 px below the top and each further row is 22 px lower, so row 2 is at +84.
     */
    private static int storyRowY(int row, int contentY) { return contentY + 62 + (row - 1) * 22; }

    private int[] storyStepRect(int row, int btn, int contentY) { return stepCell(storyRowY(row, contentY), btn); }

    private int[] storyItemRowRect(int i, int contentY) {
        int w = Math.min(360, contentRect()[2] - 18);
        // Rows are 15 px apart but 14 px tall, leaving a 1 px gap. They start at +120, under the
        // "Item rewards:" label at +108.
        return new int[]{contentCx() - w / 2, contentY + 120 + i * 15, w, 14};
    }

    private int[] storyItemDelRect(int i, int contentY) {
        int[] r = storyItemRowRect(i, contentY);
        // The delete button is the row's rightmost 14 px, inset 2 px from its right edge.
        return new int[]{r[0] + r[2] - 16, r[1], 14, 14};
    }

    private int[] storyBottomBtnRect(int idx, int contentY) {
        int bH = 18, gap = 6;
        int contentW = contentRect()[2], cx = contentCx();
        // Sits 28 px for the footer plus a 6 px margin above the button's bottom edge. The pager
        // and back rows use the same y.
        int bottom = f_96544_ - 28 - bH - 6; // above the shared footer row
        // Wide content gets one row of four buttons. For example, width 500 gives (500-18-18)/4 =
        // 116, capped to 108.
        if (contentW >= 460) {
            int bW = Math.min(108, (contentW - 18 - gap * 3) / 4);
            int startX = cx - (bW * 4 + gap * 3) / 2;
            return new int[]{startX + idx * (bW + gap), bottom, bW, bH};
        }
        // Narrow content gets a 2x2 grid. Buttons 0 and 1 sit one row (18+4 px) above 2 and 3.
        // Width 300 gives bW = (300-18-6)/2 = 138.
        int bW = (contentW - 18 - gap) / 2;
        int startX = cx - (bW * 2 + gap) / 2;
        return new int[]{startX + (idx % 2) * (bW + gap), bottom - (idx < 2 ? (bH + 4) : 0), bW, bH};
    }

    private int[] allItemsNavRect(int idx, int contentY) {
        int bH = 18, gap = 6;
        int bW = Math.min(90, (contentRect()[2] - 18 - gap * 2) / 3);
        int y = f_96544_ - 28 - bH - 6;
        int startX = contentCx() - (bW * 3 + gap * 2) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }

    /** Adaptive picker grid: columns fill the content width, rows fill the space down to a
     *  fixed bottom row (footer/nav) minus a caller y-offset for a reserved bottom row. */
    private int pickerCols() { return Mth.m_14045_((contentRect()[2] - 16) / 20, 9, 16); }

    private int pickerRows(int reservedBelow) {
        int navY = allItemsNavRect(0, 0)[1];
        // Rows fill the height from the grid top (content top + 36) down to 14 px above the nav
        // row, less reservedBelow, at 20 px per row.
        return Mth.m_14045_((navY - 14 - reservedBelow - (contentRect()[1] + 36)) / 20, 2, 8);
    }
    private int allItemsPerPage() { return pickerCols() * pickerRows(0); }
    private int itemTargetPerPage() { return pickerCols() * pickerRows(20); }   // +20 keeps a range/bottom row
    private int structPerPage() {
        int navY = allItemsNavRect(0, 0)[1];
        // Uses 18 px per row to match structRowRect (16 px row plus 2 px gap), not the 20 px item
        // cell.
        return Mth.m_14045_((navY - 14 - (contentRect()[1] + 36)) / 18, 3, 10);
    }

    /** Picker grid cell (item pick / target picker / inventory) on a shared 18px grid. */
    private int[] pickerCellRect(int slot, int contentY) { return gridCell(slot, contentY, pickerCols()); }
    /**
     * Fixed at 9 columns so slots 0-35 come out as four rows of nine.
     */
    private int[] inventoryCellRect(int slot, int contentY) { return gridCell(slot, contentY, 9); }

    private int[] gridCell(int slot, int contentY, int cols) {
        int cell = 18, gap = 2;
        // Nine columns give 9*20-2 = 178 px, because the last cell has no trailing gap.
        int gridW = cols * (cell + gap) - gap;
        int startX = contentCx() - gridW / 2;
        int startY = contentY + 36;
        // Slot 10 with 9 columns lands at col 1, row 1, which is 20 px right of and 20 px below
        // the grid start.
        int col = slot % cols, row = slot / cols;
        return new int[]{startX + col * (cell + gap), startY + row * (cell + gap), cell, cell};
    }

    private int[] pickerBackBtnRect(int contentY) {
        int bW = 120, bH = 18;
        // Shared bottom row, like the other pickers' pager rows.
        return new int[]{contentCx() - bW / 2, f_96544_ - 28 - bH - 6, bW, bH};
    }

    /** Subtle translucent plate behind a picker cell, brighter when hovered. */
    private void drawPickerCell(GuiGraphics g, int[] r, boolean hov) {
        g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3],
                InkUi.alpha(-1515314, hov ? 0.28f : 0.06f));
    }

    /** CP/XP change for each stepper button. */
    private static int stepDeltaCpXp(int btn) {
        return switch (btn) { case 0 -> -500; case 1 -> -100; case 2 -> 100; case 3 -> 500; default -> 0; };
    }

    private void renderStoryRewardsTab(GuiGraphics g, int mx, int my, int baseY) {
        if (showItemPicker) { renderItemPicker(g, mx, my, baseY); return; }
        if (showAllItemsPicker) { renderAllItemsPicker(g, mx, my, baseY); return; }
        List<QuestDefs.StoryQuest> list = storyList();
        if (list.isEmpty()) {
            centered(g, "Story Rewards", baseY + 8, -1515314);
            centered(g, "No story quests loaded", baseY + 50, -5726324);
            return;
        }
        // Re-clamped every frame because the story list can be shorter than the last selected
        // index. The empty case has already returned above.
        if (storyRewardIndex < 0) storyRewardIndex = 0;
        if (storyRewardIndex >= list.size()) storyRewardIndex = list.size() - 1;
        QuestDefs.StoryQuest q = list.get(storyRewardIndex);
        // Taken from baseY rather than the scrolled contentY, so the bottom buttons and the clip
        // edge stay put while the reward body scrolls.
        int btnTop = storyBottomBtnRect(0, baseY)[1];
        int contentY = baseY - (int) Math.round(scrollOffset);
        enableListClip(g, btnTop - 4);   // reward body clips under the bottom buttons

        centered(g, "Story Rewards", contentY + 8, -1515314);
        int[] cl = storyCycleBtnRect(0, contentY), cr = storyCycleBtnRect(1, contentY);
        drawSmallBtn(g, mx, my, cl, "story:0", "<");
        drawSmallBtn(g, mx, my, cr, "story:1", ">");
        int boxX = cl[0] + cl[2] + 6, boxY = cl[1], boxH = cl[3], boxW = cr[0] - boxX - 6;
        drawChoiceBox(g, boxX, boxY, boxW, boxH);   // shared choice-card look
        String qt = "St." + q.stage + ": " + (q.title != null ? q.title : q.id);
        centeredAt(g, qt, boxX + boxW / 2, boxY + (boxH - 8) / 2, boxW - 6, -1054244);

        boolean hasOv = GameChangeManager.getStoryReward(q.id) != null;
        centered(g, hasOv ? "Custom reward active" : "Default (JSON / Randomizer)", contentY + 48,
                hasOv ? -1647526 : -5726324);
        drawStoryStepper(g, mx, my, contentY, 1, "CP:", String.valueOf(storyEffCp(q)));
        drawStoryStepper(g, mx, my, contentY, 2, "XP:", String.valueOf(storyEffXp(q)));

        GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(q.id);
        int[] firstRow = storyItemRowRect(0, contentY);
        g.m_280056_(f_96547_, "Item rewards:", firstRow[0], contentY + 108, -5726324, false);
        if (ov != null && !ov.items.isEmpty()) {
            for (int i = 0; i < ov.items.size(); i++) {
                int[] r = storyItemRowRect(i, contentY);
                GameChangeManager.QuestItemReward ir = ov.items.get(i);
                // Shows only the part after the first colon.
                String nm = ir.itemId.contains(":") ? ir.itemId.substring(ir.itemId.indexOf(':') + 1) : ir.itemId;
                g.m_280509_(r[0] + 2, r[1] + r[3] - 1, r[0] + r[2] - 2, r[1] + r[3], -14014942);
                g.m_280056_(f_96547_, fit(nm + " x" + ir.count, r[2] - 22), r[0] + 4, r[1] + 3, -1054244, false);
                inkButton(g, mx, my, storyItemDelRect(i, contentY), "sitem:" + i, "X", 1);
            }
        } else {
            g.m_280056_(f_96547_, fit("(none - \"+ from hand\" to add)", firstRow[2]), firstRow[0], contentY + 122, -8752540, false);
        }
        // This must stay paired with enableListClip above. Every return between the two would
        // leave clipping active for the bottom buttons.
        g.m_280618_();   // end the list clip before the fixed bottom buttons

        int[] addB = storyBottomBtnRect(0, baseY);
        int[] invB = storyBottomBtnRect(1, baseY);
        int[] allB = storyBottomBtnRect(2, baseY);
        int[] resB = storyBottomBtnRect(3, baseY);
        // Falls back to the empty stack when there is no client or player, which shows "Hand
        // empty".
        ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                ? f_96541_.f_91074_.m_21205_() : ItemStack.f_41583_;
        boolean hasHeld = held != null && !held.m_41619_();
        // Style 3 is the one the pager uses for a button that cannot act.
        inkButton(g, mx, my, addB, "shand", hasHeld ? "+ from hand" : "Hand empty", hasHeld ? 0 : 3);
        inkButton(g, mx, my, invB, "sinv", "+ from inventory", 0);
        inkButton(g, mx, my, allB, "sall", "+ all items", 0);
        // Highlighted with style 2 only when a custom reward exists to reset.
        inkButton(g, mx, my, resB, "sreset", "Default (Reset)", hasOv ? 2 : 1);
    }

    private void renderItemPicker(GuiGraphics g, int mx, int my, int contentY) {
        heading(g, "Select Item From Inventory", "Click an item -> set as reward.", contentY);

        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            Inventory inv = f_96541_.f_91074_.m_150109_();
            // Covers inventory slots 0-35 in index order.
            for (int slot = 0; slot < 36; slot++) {
                int[] r = inventoryCellRect(slot, contentY);
                ItemStack st = inv.m_8020_(slot);
                boolean hov = inRect(mx, my, r);
                drawPickerCell(g, r, hov);
                if (!st.m_41619_()) {
                    g.m_280480_(st, r[0] + 1, r[1] + 1);
                    g.m_280370_(f_96547_, st, r[0] + 1, r[1] + 1);
                    if (hov) tipItem = st;
                }
            }
        }
        inkButton(g, mx, my, pickerBackBtnRect(contentY), "pback", "Back", 1);
    }

    /** Shared "Page x / y / total" row + Prev/Next/Back buttons at the nav row. */
    private void drawPagerRow(GuiGraphics g, int mx, int my, int contentY, int page, int pages, String total) {
        int[] prev = allItemsNavRect(0, contentY);
        int[] next = allItemsNavRect(1, contentY);
        int[] back = allItemsNavRect(2, contentY);
        centered(g, "Page " + (page + 1) + " / " + pages + "  (" + total + ")", prev[1] - 11, -5726324);
        inkButton(g, mx, my, prev, "pprev", "< Prev", page > 0 ? 1 : 3);
        inkButton(g, mx, my, next, "pnext", "Next >", page < pages - 1 ? 1 : 3);
        inkButton(g, mx, my, back, "pback", "Back", 1);
    }

    private void renderAllItemsPicker(GuiGraphics g, int mx, int my, int contentY) {
        heading(g, "Select Any Item (Creative)", "Type in the search box (top right) to filter. Click -> reward x1.", contentY);

        List<Item> items = allItemsFiltered();
        int total = items.size();
        int perPage = allItemsPerPage();
        // Ceiling division with a floor of one page. 130 items at 48 per page give 3 pages, and 0
        // items give 1.
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        // The upper bound is checked before the lower one. When a narrower filter leaves 0 items,
        // pages is 1 and the page settles at 0.
        if (allItemsPage >= pages) allItemsPage = pages - 1;
        if (allItemsPage < 0) allItemsPage = 0;
        int start = allItemsPage * perPage;

        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            int[] r = pickerCellRect(i, contentY);
            boolean hov = inRect(mx, my, r);
            drawPickerCell(g, r, hov);
            // A fresh one-item stack per frame, built only for drawing and hover.
            ItemStack stack = new ItemStack(items.get(idx));
            g.m_280480_(stack, r[0] + 1, r[1] + 1);
            if (hov) tipItem = stack;
        }
        drawPagerRow(g, mx, my, contentY, allItemsPage, pages, total + " items");
    }

    private List<Item> allItemsFiltered() {
        String f = (searchBox != null ? searchBox.m_94155_() : "").toLowerCase(Locale.ROOT).trim();
        // The cache is reused only while the normalized filter text is unchanged. Any new text
        // rebuilds the list from the registry.
        if (allItemsCache != null && f.equals(allItemsCacheFilter)) return allItemsCache;
        List<Item> out = new ArrayList<>();
        for (Item it : ForgeRegistries.ITEMS) {
            if (it == Items.f_41852_) continue;   // skip AIR
            ResourceLocation k = ForgeRegistries.ITEMS.getKey(it);
            if (k == null) continue;
            // Matches against the full "namespace:path" id, so a namespace can be searched too.
            if (!f.isEmpty() && !k.toString().toLowerCase(Locale.ROOT).contains(f)) continue;
            out.add(it);
        }
        allItemsCache = out;
        allItemsCacheFilter = f;
        return out;
    }

    private boolean isGeisterPattern() {
        return DailyType.VALUES[clampOrdinal(createTypeOrdinal)] == DailyType.GEISTER_BESIEGEN;
    }

    private boolean isErkundenPattern() {
        return DailyType.VALUES[clampOrdinal(createTypeOrdinal)] == DailyType.ERKUNDEN;
    }

    private boolean isSammelnPattern() {
        return DailyType.VALUES[clampOrdinal(createTypeOrdinal)] == DailyType.SAMMELN;
    }

    /**
     * Only these three pattern/filter pairs pick a concrete target.
     */
    private boolean needsTargetPicker() {
        return (isGeisterPattern() && createFilter == 3)
            || (isErkundenPattern() && createFilter == 1)
            || (isSammelnPattern() && createFilter == 2);
    }

    /**
     * The mode follows pickerMode's values. The search text and page are cleared so an older
     * filter does not hide entries.
     */
    private void openTargetPicker(int mode) {
        pickerMode = mode;
        showEntityPicker = true;
        entityPickerPage = 0;
        if (searchBox != null) {
            searchBox.m_94144_("");
            searchBox.m_257771_(hint(mode == 1 ? "Search structures..." : mode == 2 ? "Search items..." : "Search mobs..."));
            // Focus the search box so typing lands in the picker; resetSearchHint() restores
            // the plain state on close.
            searchBox.m_93692_(true);
            m_7522_(searchBox);
        }
    }

    /**
     * Leaves createEntityId as is. Only the picker flag and the search box state are reset.
     */
    private void closeTargetPicker() {
        showEntityPicker = false;
        resetSearchHint();
    }

    private void resetSearchHint() {
        if (searchBox != null) {
            searchBox.m_257771_(hint("Search ability..."));
            searchBox.m_93692_(false);
        }
    }

    private List<String> structuresFiltered() {
        String f = (searchBox != null ? searchBox.m_94155_() : "").toLowerCase(Locale.ROOT).trim();
        List<String> out = new ArrayList<>();
        for (String s : KNOWN_STRUCTURES)
            if (f.isEmpty() || s.toLowerCase(Locale.ROOT).contains(f)) out.add(s);
        return out;
    }

    private int[] structRowRect(int i, int contentY) {
        int w = Math.min(240, contentRect()[2] - 18), h = 16, gap = 2;
        return new int[]{contentCx() - w / 2, contentY + 36 + i * (h + gap), w, h};
    }

    /**
     * Null gives "?". The namespace is dropped and names are not cut, unlike shortEntityName.
     */
    private static String shortStructName(String id) {
        if (id == null) return "?";
        int c = id.indexOf(':');
        return c >= 0 ? id.substring(c + 1) : id;
    }

    private void renderStructurePicker(GuiGraphics g, int mx, int my, int contentY) {
        heading(g, "Select Target Structure", "Search box (top right) filters. Click a structure to target it.", contentY);
        List<String> list = structuresFiltered();
        int total = list.size(), perPage = structPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        if (entityPickerPage >= pages) entityPickerPage = pages - 1;
        if (entityPickerPage < 0) entityPickerPage = 0;
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            int[] r = structRowRect(i, contentY);
            boolean hov = inRect(mx, my, r);
            drawPickerCell(g, r, hov);
            g.m_280056_(f_96547_, fit(shortStructName(list.get(idx)), r[2] - 12), r[0] + 6, r[1] + (r[3] - 8) / 2,
                    -1054244, false);
        }
        drawPagerRow(g, mx, my, contentY, entityPickerPage, pages, String.valueOf(total));
    }

    /**
     * Recomputes the same filtered list and page size as renderStructurePicker, so a click maps to
     * the row that was drawn. It uses entityPickerPage as the render pass last clamped it.
     */
    private boolean handleStructurePickerClick(double mx, double my, int contentY) {
        List<String> list = structuresFiltered();
        int total = list.size(), perPage = structPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            if (inRect(mx, my, structRowRect(i, contentY))) {
                // Stores the full id, namespace included. Only the display is shortened.
                createEntityId = list.get(idx);
                closeTargetPicker();
                return true;
            }
        }
        // Prev, Next and Back consume the click even when the page cannot move.
        if (inRect(mx, my, allItemsNavRect(0, contentY))) { if (entityPickerPage > 0) entityPickerPage--; return true; }
        if (inRect(mx, my, allItemsNavRect(1, contentY))) { if (entityPickerPage < pages - 1) entityPickerPage++; return true; }
        if (inRect(mx, my, allItemsNavRect(2, contentY))) { closeTargetPicker(); return true; }
        // Returning false lets the caller try its other handlers.
        return false;
    }

    /**
     * An empty id reads "Any". Past the namespace, names are cut to 12 chars, so "zombie_villager"
     * shows as "zombie_villa".
     */
    private static String shortEntityName(String id) {
        if (id == null || id.isEmpty()) return "Any";
        int c = id.indexOf(':');
        String p = c >= 0 ? id.substring(c + 1) : id;
        return p.length() > 12 ? p.substring(0, 12) : p;
    }

    private int[] createMobPickRect(int contentY) {
        int[] fbr = createFilterBtnRect(1, contentY);
        int[] c = contentRect();
        int x = fbr[0] + fbr[2] + 4;
        // The width is what remains up to 4 px inside the content's right edge, kept between 28
        // and 40. With 26 px left it still takes 28.
        int w = Math.max(28, Math.min(40, (c[0] + c[2] - 4) - x));
        return new int[]{x, fbr[1], w, fbr[3]};
    }

}
