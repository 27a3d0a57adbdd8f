package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.util.gamechange.DailyType;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class GameChangeScreen extends Screen {

    private int dailyDetailType = -1; // -1 = none, otherwise the DailyType index being edited
    /** Content view overlays. */
    private boolean showCustomList = false;  // list of my CustomDailies + create button
    private boolean showCustomCreate = false; // multi-objective custom daily builder
    /** Custom Daily create-form state (multi-objective). */
    private int createTypeOrdinal = 0; // primary objective
    private int createTarget = 10;
    private int createCp = 150;
    private int createXp = 200;
    private int createFilter = 0; // primary sub-filter
    private String createEntityId = ""; // primary entity
    private final List<CObj> createObjs = new ArrayList<>();
    /** A staged objective. */
    private static final class CObj {
        final int type; final int target; final int filter; final String entityId; final String nbt;
        CObj(int type, int target, int filter, String entityId, String nbt) {
            this.type = type;
            this.target = target;
            this.filter = filter;
            // Null entity ids and NBT are stored as "", so later code never sees null.
            this.entityId = entityId == null ? "" : entityId;
            this.nbt = nbt == null ? "" : nbt;
        }
    }
    /** Inline entity picker visible. */
    private boolean showEntityPicker = false;
    private EditBox createNameBox;
    private EditBox createAdvBox;
    private EditBox createDescBox;
    /**
     * -1 means no server quest is being edited.
     */
    private int editingServerIndex = -1;
    /** Stable identity of the quest being edited ("" when creating). */
    private String editingServerId = "";
    private String createObjNbt = "";
    private boolean showServerList = false;
    private boolean createServerMode = false;
    private boolean createRepeatable = false;
    private final List<ItemStack> createRewardItems = new ArrayList<>();

    private void renderDailyDetail(GuiGraphics g, int mx, int my, int contentY) {
        DailyType dt = DailyType.VALUES[dailyDetailType];
        centered(g, "Edit Quest", contentY + 8, -1515314);

        // Quest icon (centered, above name)
        int iconSize = 24;
        drawQuestIcon(g, dailyIcon(dt.questId), contentCx() - iconSize / 2, contentY + 24, iconSize, true);

        centered(g, dt.displayName, contentY + 54, -1054244);

        int cur = GameChangeManager.getDailyTypeTarget(dt);
        // A negative target means the quest uses its JSON value, and it is shown in a different
        // color.
        String valStr = cur < 0 ? "Default" : String.valueOf(cur);

        // Amount row, centered — steppers flank the value.
        centered(g, "Amount per day:", contentY + 74, -5726324);
        int valY = contentY + 88;
        int valBoxW = 64, bh = 20;
        int valBoxX = contentCx() - valBoxW / 2;
        g.m_280509_(valBoxX, valY, valBoxX + valBoxW, valY + bh, -15987958);
        frame(g, valBoxX, valY, valBoxW, bh, -10857914);
        centeredAt(g, valStr, valBoxX + valBoxW / 2, valY + (bh - 8) / 2, valBoxW - 4,
                cur < 0 ? -1054244 : -1647526);
        drawDetailBtn(g, mx, my, contentY, 0, "-5", 1);
        drawDetailBtn(g, mx, my, contentY, 1, "-1", 1);
        drawDetailBtn(g, mx, my, contentY, 2, "+1", 1);
        drawDetailBtn(g, mx, my, contentY, 3, "+5", 1);
        drawDetailBtn(g, mx, my, contentY, 4, "Default", cur < 0 ? 1 : 0);
        drawDetailBtn(g, mx, my, contentY, 5, "Back", 1);

        centered(g, "\"Default\" = use the quest's JSON value", valY + 64, -5726324);
    }

    private void drawDetailBtn(GuiGraphics g, int mx, int my, int contentY, int btnId, String label, int kind) {
        inkButton(g, mx, my, dailyDetailRect(btnId, contentY), "detail:" + btnId, label, kind);
    }

    /**
     * These rectangles must match the drawing in renderDailyDetail (valY = contentY + 88, value
     * box 64 wide), or clicks land beside the buttons. The -5 button starts 72 px left of the
     * value box (6 + 30 + 6 + 30). Default spans cx-106..cx-6 and Back spans cx+6..cx+106, leaving
     * a centered 12 px gap.
     */
    private int[] dailyDetailRect(int btnId, int contentY) {
        int cx = contentCx();
        int valY = contentY + 88;
        int bw = 30; int bh = 20; int gap = 6;
        int valBoxW = 64; int valBoxX = cx - valBoxW / 2;
        return switch (btnId) {
            case 0 -> new int[]{valBoxX - gap - bw - gap - bw, valY, bw, bh}; // -5
            case 1 -> new int[]{valBoxX - gap - bw, valY, bw, bh};            // -1
            case 2 -> new int[]{valBoxX + valBoxW + gap, valY, bw, bh};       // +1
            case 3 -> new int[]{valBoxX + valBoxW + gap + bw + gap, valY, bw, bh}; // +5
            case 4 -> new int[]{cx - 106, valY + 34, 100, bh};               // Default
            case 5 -> new int[]{cx + 6, valY + 34, 100, bh};                 // Back
            default -> new int[]{0, 0, 0, 0};
        };
    }

    private boolean handleDailyDetailClick(double mx, double my, int contentY, DailyType dt) {
        int cur = GameChangeManager.getDailyTypeTarget(dt);
        Integer newVal = null;

        // Only the first button under the cursor counts, thanks to the break. Back leaves the
        // editor without sending anything; every other hit sends the new value, and -1 resets it
        // to Default.
        for (int b = 0; b <= 5; b++) {
            int[] r = dailyDetailRect(b, contentY);
            if (!inRect(mx, my, r)) continue;
            switch (b) {
                case 0 -> newVal = adjustTarget(cur, -5);
                case 1 -> newVal = adjustTarget(cur, -1);
                case 2 -> newVal = adjustTarget(cur, 1);
                case 3 -> newVal = adjustTarget(cur, 5);
                case 4 -> newVal = -1; // "Default" -> use the quest's JSON value.
                case 5 -> { dailyDetailType = -1; return true; }
            }
            break;
        }
        if (newVal != null) {
            sendUpdate(22, dt.questId, newVal.intValue());
            return true;
        }

        return false;
    }

    /** Step a per-type amount, staying inside [1, 100000] or falling to "Default" (-1). */
    private static int adjustTarget(int cur, int delta) {
        int base = cur < 0 ? 0 : cur;
        int v = base + delta;
        if (v < 1) return -1;
        return Math.min(v, 100_000);
    }

    // -- Custom Daily list (own quests -> delete) ------------------------------

    private int[] customRowRect(int i, int contentY) {
        // Rows are 22 px tall from contentY + 36, so row 2 starts at contentY + 80. Card width is
        // min(480, contentW - 18).
        int cardW = Math.min(480, contentRect()[2] - 18);
        int cardX = contentCx() - cardW / 2;
        return new int[]{cardX, contentY + 36 + i * 22, cardW, 22};
    }

    private int[] customDeleteRect(int i, int contentY) {
        int[] r = customRowRect(i, contentY);
        int sz = 16;
        // A 16 px square, 6 px in from the row's right edge and vertically centered: (22 - 16) / 2
        // = 3.
        return new int[]{r[0] + r[2] - sz - 6, r[1] + (r[3] - sz) / 2, sz, sz};
    }

    private int[] customListBtnRect(int idx, int contentY) {
        int gap = 8; int bH = 18;
        int bW = Math.min(130, (contentRect()[2] - 18 - gap) / 2);
        // contentY is not used, so the bar stays put however the list is laid out. Each button is
        // min(130, (contentW - 26) / 2) wide: a 200 px content area gives 87.
        int y = this.f_96544_ - 28 - bH - 6;
        int startX = contentCx() - (bW * 2 + gap) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }

    private int[] customEditRect(int i, int contentY) {
        // Edit sits 4 px left of delete, is 30 px wide and has the same top and height.
        int[] d = customDeleteRect(i, contentY); int w = 30; return new int[]{d[0] - w - 4, d[1], w, d[3]};
    }

    /** Enable scissor over the scrollable list area so rows can't paint over
     * the fixed button row at the bottom (disabled again after draw). */
    private void enableListClip(GuiGraphics g, int bottom) {
        int[] c = contentRect(); g.m_280588_(c[0] + 1, c[1] + 1, c[0] + c[2] - 1, bottom);
    }

    private void renderCustomList(GuiGraphics g, int mx, int my, int contentY) {
        List<GameChangeManager.CustomDaily> list = GameChangeManager.getCustomDailies();
        // List viewport ends above the fixed button row.
        int btnTop = customListBtnRect(0, contentY)[1];
        // Hover only counts above the button bar, so rows hidden under it never highlight.
        boolean inView = isInsideContent(mx, my) && my < btnTop - 4;
        enableListClip(g, btnTop - 4);
        heading(g, "Custom Quests", "Self-made Daily Quests (added to the daily pool).", contentY);

        if (list.isEmpty()) {
            centered(g, "No custom quests yet.", contentY + 64, -5726324);
            centered(g, "Tap \"+ New Quest\" below.", contentY + 78, -5726324);
        } else {
            for (int i = 0; i < list.size(); i++) {
                int[] r = customRowRect(i, contentY);
                // Only draw rows that are actually inside the viewport.
                if (r[1] + r[3] < contentRect()[1] || r[1] > btnTop) continue;
                GameChangeManager.CustomDaily c = list.get(i);
                // Quest-pattern icon from the FIRST objective.
                GameChangeManager.CustomObjective first =
                        c.objectives != null && !c.objectives.isEmpty() ? c.objectives.get(0) : null;
                DailyType dt = (first != null && first.typeOrdinal >= 0
                        && first.typeOrdinal < DailyType.VALUES.length)
                        ? DailyType.VALUES[first.typeOrdinal] : null;
                boolean kombi = c.objectives != null && c.objectives.size() > 1;
                boolean hot = inView && inRect(mx, my, r);
                float hover = hoverProgress("clist:" + i, hot);
                if (hover > 0) g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3] - 1,
                        InkUi.alpha(-1515314, 0.07f * hover));
                g.m_280509_(r[0] + 4, r[1] + r[3] - 1, r[0] + r[2] - 4, r[1] + r[3], 0xFF2A2622);

                // Pattern icon
                int iconSize = 18; int iconX = r[0] + 6;
                drawQuestIcon(g,
                        dt != null ? dailyIcon(dt.questId) : null, iconX,
                        r[1] + (r[3] - iconSize) / 2, iconSize, true);

                int txtX = iconX + iconSize + 6;
                int maxTxtW = customDeleteRect(i, contentY)[0] - 4 - txtX;

                String summary = (kombi ? "[Combo] " : "") + customObjSummary(c);
                g.m_280056_(this.f_96547_, fit(summary, maxTxtW), txtX, r[1] + 2, -1054244, false);
                // Subline: CP/XP rewards.
                g.m_280056_(this.f_96547_, fit(c.rewardCp + " CP / " + c.rewardXp + " XP", maxTxtW), txtX, r[1] + 12, -5726324, false);
                var delB = customDeleteRect(i, contentY);
                inkButton(g, mx, my, delB, "cdel:" + i, "X", 1);
                tip(hot, "clist:" + i, summary, c.rewardCp + " CP / " + c.rewardXp + " XP");
            }
        }

        g.m_280618_();
        // Bottom bar: New (disabled at cap) + Back
        int[] addB = customListBtnRect(0, contentY);
        int[] backB = customListBtnRect(1, contentY);
        // 32 is the same cap that handleCustomListClick enforces.
        boolean full = list.size() >= 32;
        inkButton(g, mx, my, addB, "cadd", full ? "Limit (32) reached" : "+ New Quest", full ? 3 : 0);
        inkButton(g, mx, my, backB, "cback", "Back", 1);
    }

    private boolean handleCustomListClick(double mx, double my, int contentY) {
        List<GameChangeManager.CustomDaily> list = GameChangeManager.getCustomDailies();
        int btnTop = customListBtnRect(0, contentY)[1];
        // Row buttons are only hittable above the fixed button row.
        for (int i = 0; my < btnTop - 4 && i < list.size(); i++) {
            if (inRect(mx, my, customDeleteRect(i, contentY))) { sendUpdate(24, "", i); return true; }
        }
        if (inRect(mx, my, customListBtnRect(0, contentY))) {
            // At the 32-quest cap the click is still consumed (returns true) but the form does not
            // open.
            if (list.size() < 32) {
                createTypeOrdinal = 0; createTarget = 10; createCp = 150; createXp = 200; createFilter = 0; createEntityId = "";
                showEntityPicker = false; createObjs.clear(); createRewardItems.clear(); createServerMode = false; editingServerIndex = -1; editingServerId = ""; createObjNbt = "";
                if (createNameBox != null) createNameBox.m_94144_(""); if (createDescBox != null) createDescBox.m_94144_("");
                showCustomCreate = true;
            }
            return true;
        }
        if (inRect(mx, my, customListBtnRect(1, contentY))) { showCustomList = false; return true; }
        return false;
    }

    /** One-line summary of all objectives of a server quest. */
    private String serverQuestObjSummary(GameChangeManager.ServerQuest q) {
        // Returns "?" when there is nothing to list. Objectives with an unknown ordinal show "?"
        // too, for example "? x10 + <name> x5".
        if (q == null || q.objectives == null || q.objectives.isEmpty()) return "?";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < q.objectives.size(); i++) {
            GameChangeManager.CustomObjective co = q.objectives.get(i);
            DailyType dt = co.typeOrdinal >= 0 && co.typeOrdinal < DailyType.VALUES.length
                    ? DailyType.VALUES[co.typeOrdinal] : null;
            if (i > 0) sb.append(" + ");
            sb.append(dt != null ? dt.displayName : "?").append(" x").append(co.target);
        }
        return sb.toString();
    }

    private void renderServerList(GuiGraphics g, int mx, int my, int contentY) {
        List<GameChangeManager.ServerQuest> list = GameChangeManager.getServerQuests();
        int btnTop = customListBtnRect(0, contentY)[1];
        boolean inView = isInsideContent(mx, my) && my < btnTop - 4;
        enableListClip(g, btnTop - 4);
        heading(g, "Server Quests", "OP-made quests. Players see them in the SERVER tab.", contentY);

        if (list.isEmpty()) {
            centered(g, "No server quests yet.", contentY + 64, -5726324);
            centered(g, "Tap \"+ New Server Quest\" below.", contentY + 78, -5726324);
        } else {
            for (int i = 0; i < list.size(); i++) {
                int[] r = customRowRect(i, contentY);
                if (r[1] + r[3] < contentRect()[1] || r[1] > btnTop) continue;
                GameChangeManager.ServerQuest q = list.get(i);
                boolean hot = inView && inRect(mx, my, r);
                float hover = hoverProgress("slist:" + i, hot);
                if (hover > 0) g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3] - 1,
                        InkUi.alpha(-1515314, 0.07f * hover));
                g.m_280509_(r[0] + 4, r[1] + r[3] - 1, r[0] + r[2] - 4, r[1] + r[3], 0xFF2A2622);

                // Title plus repeat marker.
                int txtX = r[0] + 8;
                int maxTxtW = customEditRect(i, contentY)[0] - 4 - txtX;
                // An empty title falls back to the objective summary.
                String title = (q.title.isEmpty() ? serverQuestObjSummary(q) : q.title)
                        + (q.repeatable ? " [repeat]" : " [once]");
                g.m_280056_(this.f_96547_, fit(title, maxTxtW), txtX, r[1] + 2, -1054244, false);
                // Example subline: "150 CP / 200 SP / adv / 2i", with the last two parts present
                // only when an advancement or items are set.
                String rw = q.rewardCp + " CP / " + q.rewardSp + " SP";
                if (!q.advancementId.isEmpty()) rw += " / adv";
                if (q.items != null && !q.items.isEmpty()) rw += " / " + q.items.size() + "i";
                g.m_280056_(this.f_96547_, fit(rw, maxTxtW), txtX, r[1] + 12, -5726324, false);
                // Edit + Delete
                var edtB = customEditRect(i, contentY); inkButton(g, mx, my, edtB, "sedit:" + i, "Edit", 0);
                var delB = customDeleteRect(i, contentY); inkButton(g, mx, my, delB, "sdel:" + i, "X", 1);
                tip(hot, "slist:" + i, title, rw);
            }
        }

        g.m_280618_();
        int[] addB = customListBtnRect(0, contentY);
        int[] backB = customListBtnRect(1, contentY);
        boolean full = list.size() >= 32;
        inkButton(g, mx, my, addB, "sadd", full ? "Limit (32) reached" : "+ New Server Quest", full ? 3 : 0);
        inkButton(g, mx, my, backB, "sback", "Back", 1);
    }

    private boolean handleServerListClick(double mx, double my, int contentY) {
        List<GameChangeManager.ServerQuest> list = GameChangeManager.getServerQuests();
        int btnTop = customListBtnRect(0, contentY)[1];
        // The loop condition blocks every row hit at or below btnTop - 4, so rows scrolled under
        // the button bar can't be clicked.
        for (int i = 0; my < btnTop - 4 && i < list.size(); i++) {
            // EDIT -> load server quest into the standard create form, marked as editing.
            if (inRect(mx, my, customEditRect(i, contentY))) {
                // Loading does not set the index, so it is assigned after the load.
                // editingServerId comes from the quest itself.
                loadServerQuestIntoCreate(list.get(i));
                editingServerIndex = i;
                showEntityPicker = false;
                showServerList = false;
                showCustomCreate = true;
                return true;
            }
            // The delete request carries the row's list index at click time.
            if (inRect(mx, my, customDeleteRect(i, contentY))) { sendUpdate(41, "", i); return true; }
        }
        if (inRect(mx, my, customListBtnRect(0, contentY))) {
            if (list.size() < 32) {
                // Resets every form field for a fresh server quest. The XP default here is 100,
                // while the custom-quest form uses 200.
                editingServerIndex = -1; editingServerId = ""; createTypeOrdinal = 0; createTarget = 10; createCp = 150; createXp = 100; createFilter = 0; createEntityId = "";
                createObjNbt = ""; showEntityPicker = false; createObjs.clear();
                createRewardItems.clear(); createRepeatable = false; createServerMode = true;
                if (createNameBox != null) createNameBox.m_94144_("");
                if (createAdvBox != null) createAdvBox.m_94144_("");
                if (createDescBox != null) createDescBox.m_94144_("");
                showServerList = false;
                showCustomCreate = true;
            }
            return true;
        }
        if (inRect(mx, my, customListBtnRect(1, contentY))) { showServerList = false; return true; }
        return false;
    }

    /**
     * Load a server quest into the standard create form for editing: objectives,
     * rewards, texts and the repeatable flag.
     */
    private void loadServerQuestIntoCreate(GameChangeManager.ServerQuest q) {
        createServerMode = true;
        createObjs.clear();
        // Stable save key taken from the quest itself, not from its list index.
        editingServerId = q != null && q.id != null ? q.id : "";
        List<GameChangeManager.CustomObjective> qos =
                q != null && q.objectives != null ? q.objectives : Collections.emptyList();
        // A quest with zero or one objective fills the primary fields directly. A null single
        // objective resets them to the new-form defaults.
        if (qos.size() <= 1) {
            GameChangeManager.CustomObjective co = qos.isEmpty() ? null : qos.get(0);
            if (co != null) {
                createTypeOrdinal = clampOrdinal(co.typeOrdinal);
                createTarget = Math.max(1, co.target);
                createFilter = Math.max(0, co.filter);
                createEntityId = co.entityId == null ? "" : co.entityId;
                createObjNbt = co.nbt == null ? "" : co.nbt;
            } else { createTypeOrdinal = 0; createTarget = 10; createFilter = 0; createEntityId = ""; createObjNbt = ""; }
            // Clamp the sub-filter to the pattern's actual range.
            int fc = QuestEngine.filterCount(clampOrdinal(createTypeOrdinal));
            createFilter = fc > 1 ? Math.min(createFilter, fc - 1) : 0;
        } else {
            // Multi-objective: primary slot is reset, up to 3 objectives become staged objs.
            createTypeOrdinal = 0; createTarget = 10; createFilter = 0; createEntityId = ""; createObjNbt = "";
            for (GameChangeManager.CustomObjective co : qos) {
                if (co == null || createObjs.size() >= 3) continue;
                createObjs.add(new CObj(clampOrdinal(co.typeOrdinal), Math.max(1, co.target),
                        Math.max(0, co.filter), co.entityId, co.nbt));
            }
        }
        createCp = Math.max(0, q != null ? q.rewardCp : 0);
        // The quest's SP reward is shown in the XP field of the form.
        createXp = Math.max(0, q != null ? q.rewardSp : 0);
        createRepeatable = q != null && q.repeatable;
        if (createNameBox != null) createNameBox.m_94144_(q != null ? q.title : "");
        if (createAdvBox != null) createAdvBox.m_94144_(q != null ? q.advancementId : "");
        if (createDescBox != null) createDescBox.m_94144_(q != null ? q.description : "");
        createRewardItems.clear();
        // Reward entries with a null id, an id that parses to null, or an unresolved item are
        // dropped. Counts are clamped to 1..6400.
        if (q != null && q.items != null) {
            for (GameChangeManager.QuestItemReward ir : q.items) {
                if (ir == null || ir.itemId == null) continue;
                ResourceLocation rl = ResourceLocation.m_135820_(ir.itemId);
                if (rl == null) continue;
                Item it = ForgeRegistries.ITEMS.getValue(rl);
                if (it == null || it == Items.f_41852_) continue;
                createRewardItems.add(new ItemStack(it, Math.max(1, Math.min(6400, ir.count))));
            }
        }
    }

    /**
     * Out-of-range ordinals snap to the nearest end: -3 gives 0, and length + 2 gives length - 1.
     */
    private static int clampOrdinal(int o) {
        return o < 0 ? 0 : (o >= DailyType.VALUES.length ? DailyType.VALUES.length - 1 : o);
    }

    /** Every valid pattern ordinal is creatable. */
    private static boolean isCreatablePattern(int ordinal) {
        return ordinal >= 0 && ordinal < DailyType.VALUES.length;
    }

    /** Cycle the pattern selector over every creatable pattern. */
    private static int cyclePattern(int cur, int dir) {
        int n = DailyType.VALUES.length; int o = clampOrdinal(cur);
        // Adding n keeps the modulo non-negative for dir = -1: with n = 5, stepping back from 0
        // gives 4. If no ordinal qualifies, the current pattern is kept.
        for (int i = 0; i < n; i++) { o = (o + dir + n) % n; if (isCreatablePattern(o)) return o; }
        return clampOrdinal(cur);
    }

    private int createRowY(int row, int contentY) {
        // Rows 2 and 3 move down in server mode.
        int shift = createServerMode ? 56 : 0;
        return switch (row) {
            case 1 -> contentY + 80;
            case 2 -> contentY + 128 + shift;
            case 3 -> contentY + 148 + shift;
            default -> contentY;
        };
    }

    /**
     * Centered selector row layout: label, step button, value box, step button and
     * optional reserved space on the right. The value box shrinks on narrow viewports.
     *
     * @return {rowStartX, leftBtnX, valueBoxX, valueBoxW, rightBtnX}
     */
    private int[] selectorLayout(int bw, int reserveRight) {
        int labelW = 46, gap = 6;
        int contentW = contentRect()[2];
        // The value box is held between 40 and 150 px. With contentW 400, bw 22 and no reserve,
        // 400 - 12 - 46 - 44 - 12 = 286 is capped to 150. Total width is then 252, so the row
        // starts at cx - 126. On very narrow viewports the 40 px floor can push the row past the
        // content edges.
        int boxW = Math.max(40, Math.min(150, contentW - 12 - labelW - bw * 2 - gap * 2 - reserveRight));
        int total = labelW + bw + gap + boxW + gap + bw + reserveRight;
        int start = contentCx() - total / 2;
        int left = start + labelW;
        return new int[]{start, left, left + bw + gap, boxW, left + bw + gap + boxW + gap};
    }

    /** Sub-filter step buttons [side 0=left/-, 1=right/+]. */
    private int[] createFilterBtnRect(int side, int contentY) {
        // Entity-pattern rows on narrow viewports reserve room on the right.
        int reserve = (isGeisterPattern() || isErkundenPattern() || isSammelnPattern()) && contentRect()[2] < 400 ? 40 : 0;
        int[] s = selectorLayout(22, reserve);
        return new int[]{side == 0 ? s[1] : s[4], contentY + 60, 22, 16};
    }

    /** Pattern step buttons [side 0=left/-, 1=right/+] on the pattern-name row. */
    private int[] createPatternBtnRect(int side, int contentY) {
        int[] s = selectorLayout(22, 0);
        return new int[]{side == 0 ? s[1] : s[4], contentY + 40, 22, 18};
    }

}
