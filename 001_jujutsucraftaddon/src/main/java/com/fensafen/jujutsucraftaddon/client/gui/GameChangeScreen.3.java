package com.fensafen.jujutsucraftaddon.client.gui;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

public class GameChangeScreen extends Screen {

    /**
     * Slider tabs use non-negative field ids, 0-5, which are matched against draggingField. Tabs
     * without a slider of that kind use negative ids.
     */
    public enum Tab {
        DAMAGE("Damage", 0),
        COOLDOWN("Cooldown", 1),
        CE_COST("CE Cost", 2),
        CHARGE_TIME("Charge", 3),
        BLACK_FLASH("Black Flash", 4),
        ANTI_INFINITY("Anti-Infinity", 5),
        VALUES("Values", -4),
        MISC("Misc", -1),
        DAILY_QUESTS("Daily Quests", -2),
        STORY_REWARDS("Story Rewards", -3);

        public final String label;
        public final int fieldId; // compared against draggingField

        Tab(String label, int fieldId) {
            this.label = label;
            this.fieldId = fieldId;
        }
    }

    private Tab activeTab = Tab.DAMAGE;
    private String draggingId = null; // per-ability slider being dragged
    private int draggingField = -1; // fieldId of that slider
    private boolean draggingGlobal = false; // global-value slider being dragged
    private boolean draggingScroll = false; // scrollbar thumb being dragged

    // Scroll state: the eased on-screen offset, and the value it heads for.
    private double scrollOffset = 0, scrollTarget = 0;
    private Tw.V scrollAnim = new Tw.V(0f);
    private long frameNow = 0L;

    // Marker position inside the group rail, in rail pixels.
    private Tw.V groupMark = new Tw.V(0f);
    // Scroll offset of the rail itself; eases so the marker's row stays in view.
    private final Tw.V groupRailAnim = new Tw.V(0f);
    /**
     * Unclamped here; it is clamped to the rail's range on every draw.
     */
    private float groupRailTarget = 0f;
    // -1, not 0: 0 is a real index, so the first frame always counts as a change.
    private int groupRailLastCurrent = -1;
    // Group picked on the rail; overrides the scroll-derived current group while set.
    private int pinnedGroup = -1;
    // UI group name -> changed-entry count.
    private final Map<String, Integer> groupChanged = new HashMap<>();

    // Flattened rows and group marks of the balance lists, filled by rebuildBalanceListCache().
    private List<AbilityListRow> cachedAbilityRows = List.of();
    private List<AbilityListRow> cachedChargeRows = List.of();
    private List<GroupMark> cachedAbilityGroups = List.of();
    private List<GroupMark> cachedChargeGroups = List.of();
    private List<GroupMark> cachedValueGroups = List.of();

    private record AbilityListRow(AbilityRegistry.Ability ability, int y, int rowIndex, String header) {
    }
    private record GroupMark(String name, int y) {}

    // Group marks of the active tab's list; tabs without groups get none.
    private List<GroupMark> activeGroups() {
        rebuildBalanceListCache();
        return switch (activeTab) {
            case DAMAGE, COOLDOWN, CE_COST -> cachedAbilityGroups;
            case CHARGE_TIME -> cachedChargeGroups;
            case VALUES -> cachedValueGroups;
            default -> List.of();
        };
    }

    // The pinned group if there is one, else the last group starting at or above the scroll position.
    private int currentGroupIndex(List<GroupMark> groups) {
        // Callers must handle -1 before indexing into the list.
        if (groups.isEmpty()) return -1;
        // A pinned index out of range for this list is ignored, and the scroll position decides
        // instead.
        if (pinnedGroup >= 0 && pinnedGroup < groups.size()) return pinnedGroup;
        int y = (int) scrollOffset;
        int current = 0;
        // Assumes marks are sorted by ascending y; the loop stops at the first mark below the
        // scroll position. Above the first mark it still returns 0.
        for (int i = 0; i < groups.size() && groups.get(i).y() <= y; i++) {
            current = i;
        }
        return current;
    }

    private void renderGroupRail(GuiGraphics g, int mx, int my, long now) {
        int[] r = groupRailRect();
        List<GroupMark> groups = activeGroups();
        g.m_280509_(r[0] + r[2], r[1], r[0] + r[2] + 1, r[1] + r[3], -14014942);
        if (groups.isEmpty()) return;

        int current = currentGroupIndex(groups);
        // Only a change of group moves the rail, and only far enough to keep its row in view.
        if (current != groupRailLastCurrent) {
            groupRailLastCurrent = current;
            // Rail rows are 13px. With current = 5 the mark's top is at 65; in a 52px rail the
            // target becomes 65 + 13 - 52 = 26.
            int markTop = current * 13;
            if (markTop < groupRailTarget) groupRailTarget = markTop;
            else if (markTop + 13 > groupRailTarget + r[3]) groupRailTarget = markTop + 13 - r[3];
        }
        // Clamped every frame to the scrollable range. With 10 groups in a 100px rail the range is
        // 0 to 30; when every group fits, it is 0.
        groupRailTarget = Mth.m_14036_(groupRailTarget, 0f, Math.max(0, groups.size() * 13 - r[3]));
        groupRailAnim.set(groupRailTarget, 160, Tw.OUT_CUBIC, now);
        groupMark.set(current * 13, 180, Tw.OUT_CUBIC, now);
        int offset = Math.round(groupRailAnim.get(now));
        int markY = r[1] + Math.round(groupMark.get(now)) - offset;

        g.m_280588_(r[0], r[1], r[0] + r[2], r[1] + r[3]);
        g.m_280509_(r[0], markY, r[0] + r[2], markY + 13, InkUi.alpha(-1515314, 0.09f));
        g.m_280509_(r[0], markY + 1, r[0] + 2, markY + 13 - 1, -2608609);
        // Draws only the rows in view, plus two for rows cut off at either edge.
        int first = Math.max(0, offset / 13);
        int end = Math.min(groups.size(), first + r[3] / 13 + 2);
        for (int i = first; i < end; i++) {
            GroupMark mark = groups.get(i);
            int y = r[1] + i * 13 - offset;
            int[] row = {r[0], y, r[2], 13};
            // Also requires the pointer to be inside the rail, because clipped rows outside it
            // would otherwise still register hover.
            boolean hot = inRect(mx, my, row) && inRect(mx, my, r);
            float hv = hoverProgress("group:" + i, hot && i != current);
            int color = i == current ? -1515314 : lerpColor(-5726324, -1054244, hv);
            int changed = groupChanged.getOrDefault(mark.name(), 0);
            String count = changed > 0 ? String.valueOf(changed) : "";
            // Reserves the count's width plus a 4px gap when a count is shown.
            int nameW = r[2] - 12 - (changed > 0 ? f_96547_.m_92895_(count) + 4 : 0);
            g.m_280056_(f_96547_, fit(mark.name(), nameW), r[0] + 6 + Math.round(hv * 2f), y + 2, color, false);
            if (changed > 0) textRight(g, count, r[0] + r[2] - 4, y + 2, -1647526);
            tip(hot, "group:" + mark.name(), mark.name(),
                    changed > 0 ? changed + " changed from default" : "Everything at default",
                    "Click to jump to this group.");
        }
        g.m_280618_();
    }

    // A click on the rail pins that group and scrolls to its top.
    private boolean handleGroupRailClick(double mx, double my) {
        if (hasGroupRail() && inRect(mx, my, groupRailRect())) {
            List<GroupMark> groups = activeGroups();
            int[] r = groupRailRect();
            // Converts the pointer into rail pixels by adding the offset the rail was last drawn
            // with, so a click picks the row that was on screen. For example, 20px below the rail
            // top with an offset of 26 gives (20 + 26) / 13 = index 3.
            int index = (int) ((my - r[1] + Math.round(groupRailAnim.get(frameNow))) / 13.0);
            if (index >= 0 && index < groups.size()) {
                pinnedGroup = index;
                scrollTarget = groups.get(index).y();
                ui(SoundEvents.f_11713_, 1.3f, 0.25f);
            }
            // Any click inside the rail is consumed, even one below the last row.
            return true;
        }
        return false;
    }

    // Scrollbar track along the right edge of the content. Shared by drawing and
    // dragging, so grabbing the bar never disagrees with where it was drawn.
    private int[] scrollTrackRect() {
        int[] c = contentRect();
        int[] need = scrollNeed();
        int top = c[1] + 3;
        // The track is never shorter than 1px, even when the content is smaller than the 6px
        // inset.
        return new int[]{c[0] + c[2] - 6, top, 4, Math.max(1, Math.min(need[1], c[3]) - 6)};
    }

    private void renderScrollbar(GuiGraphics g, int mx, int my) {
        double max = maxScrollForActiveTab();
        if (max <= 0) return;
        int[] t = scrollTrackRect();
        int[] need = scrollNeed();
        // Thumb length is the track length scaled by need[1] / need[0], never less than 12px. For
        // example, a 200px track with 200 / 800 gives 50.
        int thumb = Math.max(12, t[3] * need[1] / Math.max(1, need[0]));
        // The offset is clamped to 0..1 of max, so overshoot never moves the thumb off the track.
        int y = t[1] + (int) ((t[3] - thumb) * Mth.m_14008_(scrollOffset / max, 0.0, 1.0));
        g.m_280509_(t[0] + 1, t[1], t[0] + 2, t[1] + t[3], -14014942);
        float hot = hoverProgress("scroll", draggingScroll || inRect(mx, my, t));
        g.m_280509_(t[0] + 1 - Math.round(hot), y, t[0] + 2 + Math.round(hot), y + thumb,
                lerpColor(-10857914, -5726324, hot));
    }

    // Centres the thumb on the pointer and follows it with a short ease.
    private void dragScrollTo(double my) {
        double max = maxScrollForActiveTab();
        int[] t = scrollTrackRect();
        int[] need = scrollNeed();
        int thumb = Math.max(12, t[3] * need[1] / Math.max(1, need[0]));
        // Centres the thumb on the pointer: the pointer minus half the thumb, over the thumb's
        // free travel. With a track top of 50, a 240px track, a 40px thumb and the pointer at 150:
        // (150 - 50 - 20) / 200 = 0.4. The Math.max(1, ...) guards against division by zero when
        // the thumb fills the track.
        double p = Mth.m_14008_((my - t[1] - thumb / 2.0) / Math.max(1, t[3] - thumb), 0.0, 1.0);
        scrollTarget = p * max;
        // Dragging unpins the group, so the rail follows the scroll again.
        pinnedGroup = -1;
        scrollAnim.set((float) scrollTarget, 40, Tw.OUT_CUBIC, Util.m_137550_());
    }

    private float getMult(Tab tab, String id) {
        return switch (tab) {
            case DAMAGE -> GameChangeManager.getDamageMult(id);
            case COOLDOWN -> GameChangeManager.getCooldownMult(id);
            case CE_COST -> GameChangeManager.getCECostMult(id);
            case CHARGE_TIME -> GameChangeManager.getChargeTimeMult(id);
            default -> 1f;
        };
    }

    private String getVanillaPreview(Tab tab, AbilityRegistry.Ability a, float mult) {
        return switch (tab) {
            case DAMAGE -> String.format("%.0f \u2192 %.0f",
                    a.vanillaDamage(), a.vanillaDamage() * mult);
            case COOLDOWN -> String.format("%dt \u2192 %dt",
                    a.vanillaCooldownTicks(), Math.round(a.vanillaCooldownTicks() * mult));
            case CE_COST -> String.format("%d CE \u2192 %d",
                    a.vanillaCECost(), Math.round(a.vanillaCECost() * mult));
            // A zero charge time has no multiplied form, so only a note is shown.
            case CHARGE_TIME -> a.vanillaChargeTime() == 0 ? "(no charge)"
                    : String.format("%dt \u2192 %dt",
                        a.vanillaChargeTime(), Math.round(a.vanillaChargeTime() * mult));
            default -> "";
        };
    }

    private static boolean wideRow(int w) {
        return w >= 440;
    }

    // The preview column only appears on rows wide enough for three columns;
    // the slider shrinks to make room for it.
    private static boolean hasPreview(int w) {
        return w >= 600;
    }

    private static int nameColW(int w) {
        return Mth.m_14045_((int) (w * 0.32f), 120, 300);
    }

    private static int previewColW(int w) {
        return Mth.m_14045_((int) (w * 0.20f), 120, 200);
    }

    // Hit area of a whole ability row.
    private int[] abilityRowRect(int x, int y, int w) {
        return new int[]{x, y, w, 26};
    }

    // Narrow rows stack the slider on its own line under the name.
    private int[] abilitySliderRect(int x, int y, int w) {
        if (!wideRow(w)) return new int[]{x + 8, y + 13, Math.max(0, w - 16), 13};
        // At w = 700 the name column is 224 and the preview column is 140, so the slider starts at
        // 8 + 224 + 148 + 8 = 388 and is 700 - 388 - 138 = 174 wide. The 138 is kept for the
        // readout and the reset button.
        int start = 8 + nameColW(w) + (hasPreview(w) ? previewColW(w) + 8 : 0) + 8;
        return new int[]{x + start, y + 6, Math.max(0, w - start - 138), 13};
    }

    // Narrow rows park the reset button top-right, out of the stacked slider.
    private int[] abilityResetRect(int x, int y, int w) {
        return wideRow(w)
                ? new int[]{x + w - 40, y + 6, 36, 14}
                : new int[]{x + w - 38, y + 1, 36, 11};
    }

    // Right edge of the multiplier readout. Wide rows always leave room for the
    // reset button; narrow rows only while the reset button is shown.
    private int valueRight(int x, int w, boolean modified) {
        // Wide rows keep the readout clear of the reset button at w - 40 whether or not the button
        // is shown.
        if (wideRow(w)) return x + w - 46;
        return modified ? x + w - 42 : x + w - 6;
    }

    // Group heading: the name, then a rule running out to the edge.
    private void renderGroupHeader(GuiGraphics g, int x, int y, int w, String name) {
        String label = name.toUpperCase();
        g.m_280056_(f_96547_, fit(label, w - 16), x + 8, y + 9, -5726324, false);
        // The rule starts 8px after the label, measured at most to the width the label was fitted
        // to.
        int lineX = x + 8 + Math.min(w - 16, f_96547_.m_92895_(label)) + 8;
        // When the label leaves no room, the rule is skipped.
        if (lineX < x + w - 4)
            g.m_280509_(lineX, y + 13, x + w - 4, y + 14, -14014942);
    }

    // Sticky and conditional: without a group rail, visible only once the scroll
    // has moved past the start of the current group.
    private boolean stickyVisible(List<GroupMark> groups) {
        return !hasGroupRail() && !groups.isEmpty()
                && (int) scrollOffset > groups.get(currentGroupIndex(groups)).y();
    }

    // Current group's name pinned to the top of the list.
    private void renderSticky(GuiGraphics g, int[] list, List<GroupMark> groups) {
        if (!stickyVisible(groups)) return;
        g.m_280262_();
        g.m_280509_(list[0], list[1], list[0] + list[2], list[1] + 13, -15133165);
        g.m_280509_(list[0], list[1] + 13, list[0] + list[2], list[1] + 14, -14014942);
        g.m_280056_(f_96547_, fit(groups.get(currentGroupIndex(groups)).name().toUpperCase(), list[2] - 16),
                list[0] + 8, list[1] + 3, -5726324, false);
    }

    // Shown inside the list area when the list has no rows.
    private void renderNothingFound(GuiGraphics g, int[] list) {
        centeredAt(g, "Nothing found.", list[0] + list[2] / 2, list[1] + list[3] / 2 - 4,
                list[2] - 8, -5726324);
    }

    private void renderPerAbilityTab(GuiGraphics g, int mx, int my, Tab tab) {
        rebuildBalanceListCache();
        int[] list = listRect();
        int x = list[0], top = list[1], w = list[2], h = list[3];
        List<AbilityListRow> rows = tab == Tab.CHARGE_TIME ? cachedChargeRows : cachedAbilityRows;
        if (rows.isEmpty()) { renderNothingFound(g, list); return; }

        int scrollPx = (int) scrollOffset;
        // Widens the window by one row height (26px) and one row on each side, so rows partly
        // above or below the list are still drawn.
        int start = Math.max(0, firstAbilityRowAtOrAfter(rows, scrollPx - 26) - 1);
        int end = Math.min(rows.size(), firstAbilityRowAtOrAfter(rows, scrollPx + h + 26) + 1);

        // Rows and group headings are clipped to the list area.
        g.m_280588_(x, top, x + w, top + h);
        for (int i = start; i < end; i++) {
            AbilityListRow row = rows.get(i);
            int rowTop = top - scrollPx + row.y();
            float enter = rowEnter(i - start, end - start);
            enterPush(g, enter);
            // A heading sits 22px above its row, so the pop area for that row is 22 + 26 = 48px
            // tall.
            if (row.header() != null) renderGroupHeader(g, x, rowTop - 22, w, row.header());
            renderAbilityRow(g, row.ability(), x, rowTop, w, mx, my, tab);
            int popY = row.header() != null ? rowTop - 22 : rowTop;
            int popH = row.header() != null ? 48 : 26;
            enterPop(g, enter, x, popY, w, popH);
        }

        // Drawn last so it covers whatever is scrolling underneath.
        renderSticky(g, list, activeGroups());
        g.m_280618_();
    }

    private static String abilityTipLine(Tab tab) {
        return switch (tab) {
            case DAMAGE -> "Multiplies the damage of this technique.";
            case COOLDOWN -> "Multiplies the cooldown of this technique.";
            case CE_COST -> "Multiplies the CE cost of this technique.";
            case CHARGE_TIME -> "Multiplies the charge time of this technique.";
            default -> "";
        };
    }

    private void renderAbilityRow(GuiGraphics g, AbilityRegistry.Ability a, int x, int y, int w,
            int mx, int my, Tab tab) {
        float targetMult = getMult(tab, a.id());
        String id = tab.name() + ":" + a.id();
        // Only the drawn value is animated. Whether the row is modified, and the tip, use the
        // stored target.
        float mult = (float) animatedValue("ability:" + id, targetMult);
        // Exact comparison: any stored value other than exactly 1f counts as changed.
        boolean modified = targetMult != 1f;
        boolean hot = inRect(mx, my, abilityRowRect(x, y, w)) && !outsideListContent(mx, my);
        // Hover washes the row and lifts the name.
        float hv = hoverProgress("row:" + id, hot);
        if (hv > 0f)
            g.m_280509_(x, y, x + w, y + 26 - 1, InkUi.alpha(-1515314, 0.07f * hv));
        g.m_280509_(x + 4, y + 26 - 1, x + w - 4, y + 26, -14014942);
        if (modified) g.m_280509_(x, y + 2, x + 2, y + 26 - 3, -2608609);

        int[] slider = abilitySliderRect(x, y, w);
        // Matching on both the id and the field keeps the same ability on another tab from showing
        // as dragged.
        boolean dragging = a.id().equals(draggingId) && draggingField == tab.fieldId;
        float knobHv = hoverProgress("knob:" + id, dragging || (hot && inRect(mx, my, slider)));

        // 0-3x maps onto the slider's 0-1 range; 1.00x is the default mark.
        drawSlider(g, slider, mult / 3f, 1f / 3f, modified, knobHv, 6);

        boolean wide = wideRow(w);
        String value = String.format("%.2fx", mult);
        int valColor = modified ? -1647526 : -5726324;
        int textY = wide ? y + 9 : y + 3;
        int valRight = valueRight(x, w, modified);
        textRight(g, value, valRight, textY, valColor);

        // Wide rows give the name its own column; narrow rows stop it before the readout.
        int nameW = wide
                ? nameColW(w)
                : valRight - f_96547_.m_92895_(value) - 8 - (x + 8);
        g.m_280056_(f_96547_, fit(a.displayName(), nameW),
                x + 8, textY, (modified || hot) ? -1054244 : -5726324, false);

        // Vanilla -> modified preview column; unmodified rows show only the vanilla value.
        if (hasPreview(w)) {
            String prev = getVanillaPreview(tab, a, mult);
            // Splitting on the arrow keeps only the vanilla half. "(no charge)" has no arrow and
            // passes through whole.
            g.m_280056_(f_96547_, fit(modified ? prev : prev.split(" \u2192 ")[0], previewColW(w)),
                    x + 8 + nameColW(w) + 8, textY, modified ? -1054244 : -8752540, false);
        }

        // Reset only on changed rows.
        int[] rst = abilityResetRect(x, y, w);
        if (modified)
            inkButton(g, mx, my, rst, "reset:" + id, "Reset", 0);
        if (hot) {
            // Over the reset button, its tip replaces the row tip.
            if (modified && inRect(mx, my, rst))
                tip(true, "reset:" + id, "Reset", "Back to 1.00x.");
            else if (tipReady("ability:" + id))
                setTip(a.displayName(), abilityTipLine(tab),
                        getVanillaPreview(tab, a, targetMult),
                        "1.00x is the default. Range 0x to 3x, dragging snaps to steps of 0.5x.");
        }
    }

    // ---- Black Flash tab ----------------------------------------------

    // The slider keeps at least 80px even in the tightest panel.
    private int[] blackFlashSliderRect(int top, int h) {
        // A 400px content area gives 400 - 48 = 352; the width is capped at 620 and never drops
        // below 80.
        int sw = Math.max(80, Math.min(contentRect()[2] - 48, 620));
        return new int[]{contentCx() - sw / 2, top + 66, sw, 20};
    }

    // Beside the chance readout, above the slider.
    private int[] blackFlashResetRect(int top, int h) {
        return new int[]{contentCx() + 68, top + 38, 44, 16};
    }

    private void renderBlackFlashTab(GuiGraphics g, int mx, int my, int top, int h) {
        int cx = contentCx();
        heading(g, "Global Black Flash Chance", "Default JJC: 0.5%. Slider 0% to 100%.", top);

        // Narrow panels draw the readout at a smaller scale.
        float fChance = GameChangeManager.getBlackFlashChance();
        float shown = (float) animatedValue("global:black-flash", fChance);
        // The tolerance keeps float noise around 0.005 from marking the value as changed.
        boolean changed = Math.abs(fChance - 0.005f) > 0.0001f;
        bigText(g, String.format("%.2f%%", shown * 100f), cx, top + 34,
                contentRect()[2] >= 300 ? 3 : 2, changed ? -1647526 : -1515314);

        int[] rst = blackFlashResetRect(top, h);
        if (changed) inkButton(g, mx, my, rst, "bf-reset", "Reset", 0);

        int[] sr = blackFlashSliderRect(top, h);
        // 4 is BLACK_FLASH's fieldId.
        boolean drag = draggingGlobal && draggingField == 4;
        boolean knobHot = inRect(mx, my, sr);
        float knobHv = hoverProgress("bf-knob", drag || knobHot);
        // 0.005 marks JJC's default on the track.
        drawSlider(g, sr, shown, 0.005f, changed, knobHv, 4);
        for (int i = 0; i <= 4; i++) {
            // Spreading the ticks over sr[2] - 1 puts the 100% tick on the slider's last pixel
            // rather than one past it.
            int tx = sr[0] + i * (sr[2] - 1) / 4;
            centeredAt(g, (i * 25) + "%", tx, sr[1] + 18, 30, -5726324);
        }

        int ty = top + 98;
        ty = wrapped(g, "Higher = more frequent Black Flash triggers.", ty, -5726324);
        ty = wrapped(g, "0% = disabled completely. 100% = every hit triggers.", ty, -5726324);
        wrapped(g, "(At default 0.5%, JJC's per-entity logic stays active.)", ty, -8752540);

        tip(knobHot, "bf-slider", "Global Black Flash Chance",
                "Higher = more frequent Black Flash triggers. 0% = disabled completely. 100% = every hit triggers.",
                "At default 0.5%, JJC's per-entity logic stays active. Dragging snaps to common values.");
        tip(changed && inRect(mx, my, rst), "bf-reset", "Reset", "Back to the JJC default of 0.5%.");
    }

    private int[] antiInfinityToggleRect(int top, int h) {
        // Capped at 220px and kept 12px clear of each content edge.
        int bw = Math.min(220, contentRect()[2] - 24);
        return new int[]{contentCx() - bw / 2, top + 38, bw, 34};
    }

}
