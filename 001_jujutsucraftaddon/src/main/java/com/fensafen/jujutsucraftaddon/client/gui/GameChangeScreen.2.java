package com.fensafen.jujutsucraftaddon.client.gui;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/*
 * Screen for editing game balance values.
 */
public class GameChangeScreen extends Screen {

    /**
     * Field tabs carry ids 0 to 5; the other tabs use distinct negative ids.
     */
    public enum Tab {
        DAMAGE("Damage", 0), COOLDOWN("Cooldown", 1), CE_COST("CE Cost", 2),
        CHARGE_TIME("Charge", 3), BLACK_FLASH("Black Flash", 4), ANTI_INFINITY("Anti-Infinity", 5),
        VALUES("Values", -4),
        MISC("Misc", -1), DAILY_QUESTS("Daily Quests", -2), STORY_REWARDS("Story Rewards", -3);

        public final String label;
        public final int fieldId;

        Tab(String l, int f) {
            label = l;
            fieldId = f;
        }
    }

    private final List<TabButton> tabBar = new ArrayList<>();
    /**
     * Indexed by Tab.ordinal(), so there is one counter per tab in declaration order.
     */
    private final int[] tabChanged = new int[Tab.values().length];
    private Tab activeTab = Tab.DAMAGE;

    private double scrollOffset = 0, scrollTarget = 0;

    private EditBox searchBox;

    /**
     * Half of Long.MIN_VALUE, so subtracting it from a non-negative time stays within long range
     * where Long.MIN_VALUE would overflow.
     */
    private long openedAt = Long.MIN_VALUE / 2;

    private Tw.V scrollAnim = new Tw.V(0);

    private Tw.V railMark = new Tw.V(0);

    private long frameNow = 0;

    private String tipKey = "";
    private long tipSince = 0;
    private boolean tipSeen = false;
    private List<FormattedCharSequence> tipLines = null;

    /**
     * Null so that the first rebuildBalanceListCache call always builds, even for an empty filter.
     */
    private String cachedBalanceFilter = null;
    private List<AbilityListRow> cachedAbilityRows = List.of();
    private List<AbilityListRow> cachedChargeRows = List.of();
    private List<ValueListRow> cachedValueRows = List.of();
    private List<GroupMark> cachedAbilityGroups = List.of();
    private List<GroupMark> cachedChargeGroups = List.of();
    private List<GroupMark> cachedValueGroups = List.of();
    private int cachedAbilityHeight = 0, cachedChargeHeight = 0, cachedValueHeight = 0;

    private record TabButton(Tab tab, int x, int y, int w, int h) {
        int[] rect() { return new int[]{x, y, w, h}; }
        boolean contains(double mx, double my) { return GameChangeScreen.inRect(mx, my, rect()); }
    }

    private record AbilityListRow(AbilityRegistry.Ability ability, int y, int rowIndex, String header) {}

    private record ValueListRow(ValueRegistry.Value value, int y, int rowIndex, String header) {}

    private record GroupMark(String name, int y) {}

    private int dailyDetailType = -1;
    private boolean showCustomList = false;
    private boolean showCustomCreate = false;
    private int storyRewardIndex = 0;
    private boolean showItemPicker = false;
    private boolean showAllItemsPicker = false;

    private boolean showEntityPicker = false;
    private EditBox createNameBox;
    private EditBox createAdvBox;
    private EditBox createDescBox;
    private boolean showServerList = false;
    private boolean createServerMode = false;

    /**
     * One sixth of the width, clamped to 90..112; for example, width 480 gives 80, raised to 90.
     */
    private int railW() { return Mth.m_14045_(f_96543_ / 6, 90, 112); }

    private int headerH() { return f_96544_ >= 300 ? 36 : 24; }

    /**
     * Returns {x, y, w, h}. It leaves 6 px on the right and 30 px at the bottom, and each size is
     * at least 1.
     */
    private int[] contentRect() {
        int x = railW(), y = headerH();
        return new int[]{x, y, Math.max(1, f_96543_ - x - 6), Math.max(1, f_96544_ - y - 28 - 2)};
    }

    private int getContentHeight() { return contentRect()[3]; }
    private int contentCx() { int[] r = contentRect(); return r[0] + r[2] / 2; }

    private int[] searchRect() {
        // A third of the width, clamped to 90..220, placed 12 px from the right edge.
        int w = Mth.m_14045_(f_96543_ / 3, 90, 220);
        return new int[]{f_96543_ - w - 12, (headerH() - 8) / 2, w, 14};
    }

    private boolean isInsideContent(double mx, double my) { return inRect(mx, my, contentRect()); }

    private static boolean isListTab(Tab t) {
        return t == Tab.DAMAGE || t == Tab.COOLDOWN || t == Tab.CE_COST || t == Tab.CHARGE_TIME || t == Tab.VALUES;
    }
    /**
     * The rail only fits when content is at least 480 wide. It takes 112 px plus a 2 px gap, which
     * matches the 114 in listRect.
     */
    private boolean hasGroupRail() { return isListTab(activeTab) && contentRect()[2] >= 480; }
    private int[] groupRailRect() { int[] r = contentRect(); return new int[]{r[0] + 1, r[1] + 1, 112, r[3] - 2}; }
    private int[] listRect() {
        int[] r = contentRect();
        int rail = hasGroupRail() ? 114 : 0;
        return new int[]{r[0] + rail + 5, r[1] + 2, Math.max(1, r[2] - rail - 5 - 8), Math.max(1, r[3] - 4)};
    }

    private boolean isDailyRootView() {
        return activeTab == Tab.DAILY_QUESTS && dailyDetailType < 0
                && !showCustomCreate && !showServerList && !showCustomList;
    }

    /**
     * Unlike the root view, the create and list sub-views also scroll. Only the entity picker
     * inside create does not.
     */
    private boolean isDailyScrollView() {
        return activeTab == Tab.DAILY_QUESTS && dailyDetailType < 0
                && !(showCustomCreate && showEntityPicker);
    }

    private int dailyContentY() {
        int y = contentRect()[1];
        return isDailyScrollView() ? y - (int) Math.round(scrollOffset) : y;
    }

    /**
     * Returns {needed height, visible height}. Scroll range is their difference, floored at 0.
     */
    private int[] scrollNeed() {
        int[] content = contentRect();
        return switch (activeTab) {
            case DAMAGE, COOLDOWN, CE_COST, CHARGE_TIME ->
                    new int[]{abilityListHeight(activeTab) + 4, listRect()[3]};
            case VALUES -> new int[]{valueListHeight() + 4, listRect()[3]};
            case MISC -> new int[]{14 + 120 + 100, content[3]};
            case DAILY_QUESTS -> {
                // Detail views and the entity picker report no content, so the scroll range
                // becomes 0.
                if (dailyDetailType >= 0 || (showCustomCreate && showEntityPicker))
                    yield new int[]{0, content[3]};
                if (showCustomCreate) {
                    int[] actionRow = createActionBtnRect(0, 0);
                    yield new int[]{actionRow[1] + 20 + 8, content[3]};
                }
                int listViewH = customListBtnRect(0, 0)[1] - 4 - content[1];
                if (showServerList) {
                    int rows = GameChangeManager.getServerQuests().size();
                    // 36 px heading plus 22 px per row and 8 px of padding; 5 rows need 154.
                    yield new int[]{36 + rows * 22 + 8, listViewH};
                }
                if (showCustomList) {
                    int rows = GameChangeManager.getCustomDailies().size();
                    yield new int[]{36 + rows * 22 + 8, listViewH};
                }
                int[] last = dailyBottomBtnRect(3, 0);
                yield new int[]{last[1] + last[3] + 20, content[3]};
            }
            case STORY_REWARDS -> {
                if (showItemPicker || showAllItemsPicker) yield new int[]{0, content[3]};
                List<QuestDefs.StoryQuest> stories = storyList();
                int itemCount = 0;
                if (!stories.isEmpty()) {
                    // The index is clamped here because it may be out of range for the current
                    // story list.
                    GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(
                            stories.get(Mth.m_14045_(storyRewardIndex, 0, stories.size() - 1)).id);
                    if (ov != null) itemCount = ov.items.size();
                }
                // Space for at least one item row is reserved, even when there are no reward
                // items.
                yield new int[]{120 + Math.max(1, itemCount) * 15 + 8, storyBottomBtnRect(0, 0)[1] - 4 - content[1]};
            }
            default -> new int[]{0, content[3]};
        };
    }

    private double maxScrollForActiveTab() {
        int[] need = scrollNeed();
        return Math.max(0, need[0] - need[1]);
    }

    private void updateScroll(long now) {
        // Re-clamped every frame because the range can shrink, for example after the filter
        // narrows a list.
        scrollTarget = Mth.m_14008_(scrollTarget, 0, maxScrollForActiveTab());
        scrollAnim.set((float) scrollTarget, 160, Tw.OUT_CUBIC, now);
        scrollOffset = scrollAnim.get(now);
    }

    private int abilityListHeight(Tab tab) {
        rebuildBalanceListCache();
        return tab == Tab.CHARGE_TIME ? cachedChargeHeight : cachedAbilityHeight;
    }

    private int valueListHeight() {
        rebuildBalanceListCache();
        return cachedValueHeight;
    }

    /**
     * The cache is keyed only on the lowercased search text, so the lists are rebuilt only when
     * that text changes.
     */
    private void rebuildBalanceListCache() {
        String filter = searchBox == null ? "" : searchBox.m_94155_().toLowerCase();
        if (filter.equals(cachedBalanceFilter)) return;

        cachedBalanceFilter = filter;
        List<AbilityListRow> abilityRows = new ArrayList<>();
        List<AbilityListRow> chargeRows = new ArrayList<>();
        List<GroupMark> abilityGroups = new ArrayList<>();
        List<GroupMark> chargeGroups = new ArrayList<>();
        cachedAbilityHeight = buildAbilityLayout(filter, false, abilityRows, abilityGroups);
        cachedChargeHeight = buildAbilityLayout(filter, true, chargeRows, chargeGroups);
        cachedAbilityRows = List.copyOf(abilityRows);
        cachedChargeRows = List.copyOf(chargeRows);
        cachedAbilityGroups = List.copyOf(abilityGroups);
        cachedChargeGroups = List.copyOf(chargeGroups);

        List<ValueListRow> valueRows = new ArrayList<>();
        List<GroupMark> valueGroups = new ArrayList<>();
        // LinkedHashMap keeps groups in first-seen order and gathers a group's values even when
        // they are not adjacent in the registry.
        Map<String, List<ValueRegistry.Value>> groups = new LinkedHashMap<>();
        for (ValueRegistry.Value value : ValueRegistry.getAll()) {
            if (!filter.isEmpty() && !value.displayName().toLowerCase().contains(filter)
                    && !value.group().toLowerCase().contains(filter)
                    && !value.key().toLowerCase().contains(filter)) continue;
            groups.computeIfAbsent(value.group(), k -> new ArrayList<>()).add(value);
        }
        // Each group heading takes 22 px and each row 26 px. Groups of 3 and 1 values give 2*22 +
        // 4*26 = 148.
        int y = 0;
        for (Map.Entry<String, List<ValueRegistry.Value>> group : groups.entrySet()) {
            valueGroups.add(new GroupMark(group.getKey(), y));
            y += 22;
            int index = 0;
            for (ValueRegistry.Value value : group.getValue()) {
                valueRows.add(new ValueListRow(value, y, index, index == 0 ? group.getKey() : null));
                y += 26;
                index++;
            }
        }
        cachedValueRows = List.copyOf(valueRows);
        cachedValueGroups = List.copyOf(valueGroups);
        cachedValueHeight = y;
    }

    /**
     * Returns the total height. Abilities are grouped by runs of the same character, so a
     * character that reappears later gets a second heading.
     */
    private static int buildAbilityLayout(String filter, boolean chargeOnly,
                                          List<AbilityListRow> output, List<GroupMark> groups) {
        String currentGroup = "";
        int index = 0;
        int y = 0;
        for (AbilityRegistry.Ability ability : AbilityRegistry.getAll()) {
            if (!filter.isEmpty() && !ability.displayName().toLowerCase().contains(filter)
                    && !ability.character().toLowerCase().contains(filter)) continue;
            // The charge list keeps only abilities with a non-zero vanilla charge time.
            if (chargeOnly && ability.vanillaChargeTime() == 0) continue;
            String section = null;
            if (!ability.character().equals(currentGroup)) {
                section = ability.character();
                groups.add(new GroupMark(section, y));
                y += 22;
                currentGroup = ability.character();
                index = 0;
            }
            output.add(new AbilityListRow(ability, y, index, section));
            y += 26;
            index++;
        }
        return y;
    }

    /**
     * Rows are built with increasing y, so a binary search finds the first row at or below y. It
     * returns rows.size() when none is.
     */
    private static int firstAbilityRowAtOrAfter(List<AbilityListRow> rows, int y) {
        int low = 0, high = rows.size();
        while (low < high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows.
            int mid = (low + high) >>> 1;
            if (rows.get(mid).y() < y) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private static int firstValueRowAtOrAfter(List<ValueListRow> rows, int y) {
        int low = 0, high = rows.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (rows.get(mid).y() < y) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private void updateCreateInputLayout(int contentY) {
        // Boxes are at most 200 wide and shrink to leave 12 px each side in narrow content.
        int boxW = Math.min(200, contentRect()[2] - 24);
        int x = contentCx() - boxW / 2;

        if (createNameBox != null) {
            createNameBox.m_93674_(boxW);
            createNameBox.m_252865_(x);
            createNameBox.m_253211_(contentY + 23);
        }
        if (createAdvBox != null) {
            createAdvBox.m_93674_(boxW);
            createAdvBox.m_252865_(x);
            createAdvBox.m_253211_(contentY + 123);
        }
        if (createDescBox != null) {
            createDescBox.m_93674_(boxW);
            createDescBox.m_252865_(x);
            createDescBox.m_253211_(contentY + 139);
        }
    }

    /**
     * Advanced and description boxes appear only in server mode. Boxes scrolled out of the content
     * area are hidden.
     */
    private void updateCreateInputVisibility() {
        boolean createVisible = activeTab == Tab.DAILY_QUESTS && showCustomCreate && !showEntityPicker;
        boolean serverFieldsVisible = createVisible && createServerMode;

        if (createNameBox != null) {
            createNameBox.m_94194_(createVisible && widgetInsideContent(createNameBox));
            // A hidden box also loses focus so keystrokes cannot go into it.
            if (!createNameBox.f_93624_) createNameBox.m_93692_(false);
        }
        if (createAdvBox != null) {
            createAdvBox.m_94194_(serverFieldsVisible && widgetInsideContent(createAdvBox));
            if (!createAdvBox.f_93624_) createAdvBox.m_93692_(false);
        }
        if (createDescBox != null) {
            createDescBox.m_94194_(serverFieldsVisible && widgetInsideContent(createDescBox));
            if (!createDescBox.f_93624_) createDescBox.m_93692_(false);
        }
    }

    /**
     * The box must fit fully inside, at least 4 px below the top and 1 px above the bottom.
     */
    private boolean widgetInsideContent(EditBox box) {
        int[] content = contentRect();
        return box.m_252907_() >= content[1] + 4
                && box.m_252907_() + box.m_93694_() <= content[1] + content[3] - 1;
    }

    private void heading(GuiGraphics g, String title, String sub, int contentY) {
        centered(g, title, contentY + 8, -1515314);
        if (sub != null)
            centered(g, sub, contentY + 20, -5726324);
    }

    private void inkButton(GuiGraphics g, int mx, int my, int[] r, String key,
                           String label, int style) {
        boolean over = inRect(mx, my, r);
        // Style 3 never animates on hover and draws a flat fill.
        float hover = hoverProgress("btn:" + key, over && style != 3);
        int text;
        switch (style) {
            case 0 -> {
                InkUi.paper(g, r[0], r[1], r[2], r[3], 0.84f + 0.16f * hover);
                text = -15987958;
            }
            case 2 -> {
                InkUi.paperTinted(g, r[0], r[1], r[2], r[3], 0.78f + 0.14f * hover,
                        0.17f + 0.05f * hover, 0.11f + 0.03f * hover);
                text = -1054244;
            }
            case 3 -> {
                g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], -14935786);
                text = -8752540;
            }
            default -> {
                g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3],
                        lerpColor(-14541286, -13291478, hover));
                frame(g, r[0], r[1], r[2], r[3],
                        lerpColor(-10857914, -5726324, hover));
                text = -1054244;
            }
        }
        centeredAt(g, label, r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2, r[2] - 4, text);
    }

    /**
     * t and defaultT are fractions 0..1. stops - 1 tick marks divide the track, so with w = 101
     * and stops = 4 they fall at 25, 50 and 75.
     */
    private void drawSlider(GuiGraphics g, int[] r, float t, float defaultT,
                            boolean changed, float hover, int stops) {
        if (r[2] <= 0) return;
        int x0 = r[0], w = r[2], mid = r[1] + r[3] / 2;
        g.m_280509_(x0, mid, x0 + w, mid + 1, -10857914);
        for (int i = 1; i < stops; i++) {
            int tx = x0 + i * (w - 1) / stops;
            g.m_280509_(tx, mid - 1, tx + 1, mid + 2, -10857914);
        }
        // Mapping onto w - 1 puts 1.0 on the last pixel instead of one past it.
        int notch = x0 + Math.round(Mth.m_14036_(defaultT, 0, 1) * (w - 1));
        int knob = x0 + Math.round(Mth.m_14036_(t, 0, 1) * (w - 1));
        // The span between the default notch and the knob is filled, in the accent color when the
        // value is changed.
        if (knob != notch)
            g.m_280509_(Math.min(knob, notch), mid - 1, Math.max(knob, notch) + 1, mid + 2,
                    changed ? -2608609 : -5726324);
        g.m_280509_(notch, mid - 3, notch + 1, mid + 4, -1515314);
        // Past half hover the knob grows by 1 px on every side.
        int off = hover > 0.5f ? 1 : 0;
        g.m_280509_(knob - 2 - off, mid - 5 - off, knob + 3 + off, mid + 6 + off, -15987958);
        g.m_280509_(knob - 1 - off, mid - 4 - off, knob + 2 + off, mid + 5 + off,
                changed ? -2608609 : lerpColor(-5726324, -1515314, hover));
    }

    private void drawInputBg(GuiGraphics g, EditBox box) {
        if (box == null) return;
        // The background extends 4 px left and right of the box and 3 px above it. The bottom line
        // brightens while focused.
        int x = box.m_252754_() - 4, y = box.m_252907_() - 3;
        int w = box.m_5711_() + 8, h = 14;
        g.m_280509_(x, y, x + w, y + h, -15987958);
        g.m_280509_(x, y + h - 1, x + w, y + h,
                box.m_93696_() ? -1515314 : -10857914);
    }

    /**
     * Switching to a new key restarts the delay and drops old lines. It is ready after 250
     * frameNow units on the same key.
     */
    private boolean tipReady(String key) {
        tipSeen = true;
        if (!key.equals(tipKey)) {
            tipKey = key;
            tipSince = frameNow;
            tipLines = null;
        }
        return frameNow - tipSince >= 250;
    }

    private void setTip(String title, String... lines) {
        // Wraps to 280 px, or less on narrow screens. Null or empty lines are skipped.
        int maxW = Math.min(280, f_96543_ - 24);
        List<FormattedCharSequence> out = new ArrayList<>(f_96547_.m_92923_(
                Component.m_237113_(title).m_130948_(Style.f_131099_.m_178520_(15261902)), maxW));
        for (String line : lines)
            if (line != null && !line.isEmpty())
                out.addAll(f_96547_.m_92923_(
                        Component.m_237113_(line).m_130948_(Style.f_131099_.m_178520_(11050892)), maxW));
        tipLines = out;
    }

    private void tip(boolean hovered, String key, String title, String... lines) {
        if (hovered && tipReady(key)) setTip(title, lines);
    }

    private void renderHeader(GuiGraphics g) {
        int headerH = headerH();
        // The doubled title needs both the tall header and at least 560 px of width. Its measured
        // width is doubled to match.
        boolean big = headerH >= 36 && f_96543_ >= 560;
        String title = "GAME BALANCE EDITOR";
        int textY, textX, titleW;
        if (big) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(10, 10, 0);
            g.m_280168_().m_85841_(2.0f, 2.0f, 1.0f);
            g.m_280056_(f_96547_, title, 0, 0, -1515314, false);
            g.m_280168_().m_85849_();
            titleW = f_96547_.m_92895_(title) * 2;
            textX = 10;
        } else {
            textX = 10;
            textY = (headerH - 8) / 2;
            g.m_280056_(f_96547_, title, textX, textY, -1515314, false);
            titleW = f_96547_.m_92895_(title);
        }
        int inkSize = big ? 16 : 10;
        int inkX = textX + titleW + 6;
        InkUi.image(g, InkUi.STAMP, inkX, (headerH - inkSize) / 2, inkSize, inkSize, 64, 64,
                1, 1, 1, 1);
        int[] sr = searchRect();
        String subtitle = "/jjkugamechange";
        int subtitleX = inkX + inkSize + 8;
        // The subtitle is drawn only if it ends at least 12 px before the search box.
        if (subtitleX + f_96547_.m_92895_(subtitle) < sr[0] - 12)
            g.m_280056_(f_96547_, subtitle, subtitleX, (headerH - 8) / 2, -5726324, false);
        drawInputBg(g, searchBox);
    }

    private void renderRail(GuiGraphics g, int mx, int my, long frameTime) {
        // Assumes tabBar holds one button per tab in ordinal order.
        TabButton active = tabBar.isEmpty() ? null : tabBar.get(activeTab.ordinal());
        if (active == null) return;
        railMark.set(active.y, 180, Tw.OUT_CUBIC, frameTime);
        float markY = railMark.get(frameTime);
        InkUi.paper(g, 2, Math.round(markY), active.w, active.h, 0.96f);
        g.m_280509_(2, Math.round(markY) + 1, 4, Math.round(markY) + active.h - 1, -2608609);

        int tabCount = tabBar.size();
        for (int i = 0; i < tabCount; i++) {
            TabButton button = tabBar.get(i);
            // Goes from 1 when the moving marker is on this tab to 0 one tab height away,
            // darkening text that sits on the paper marker.
            float nearby = Tw.clamp01(1f - Math.abs(markY - button.y) / button.h);
            boolean hovered = button.tab != activeTab && button.contains(mx, my);
            float hover = hoverProgress("tab:" + i, hovered);
            float entrance = Tw.stagger(frameTime, openedAt, i, tabCount, 14,
                    90, 180, Tw.OUT_CUBIC);
            int color = lerpColor(-5726324, -1054244, hover);
            color = lerpColor(color, -15987958, nearby);
            color = entrance < 1f ? InkUi.alpha(color, entrance) : color;
            // During the entrance each label slides in from 6 px left. Hover nudges it up to 2 px
            // right.
            int drawX = 8 + Math.round(hover * 2f) - Math.round((1f - entrance) * 6);
            g.m_280056_(f_96547_, fit(button.tab.label, button.w - 16),
                    drawX, button.y + (button.h - 8) / 2, color, false);
            // A dot marks tabs with values changed from default, and hovering such a tab explains
            // the count.
            if (tabChanged[button.tab.ordinal()] > 0) {
                int dy = button.y + button.h / 2 - 1;
                g.m_280509_(button.w - 6, dy, button.w - 3, dy + 3, -2608609);
            }
            tip(tabChanged[button.tab.ordinal()] > 0 && button.contains(mx, my), "tab:" + i,
                    button.tab.label, tabChanged[button.tab.ordinal()] + " changed from default");
        }
    }
}
