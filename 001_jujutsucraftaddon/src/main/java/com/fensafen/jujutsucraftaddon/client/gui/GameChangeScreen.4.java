package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Settings screen with tabs, a footer button bar and per-tab content. Most state here is
 * per-screen UI state; values themselves are read through GameChangeManager and changed by sending
 * updates.
 */
public class GameChangeScreen extends Screen {

    private Tab activeTab = Tab.DAMAGE;

    private record TabButton(Tab tab, int x, int y, int w, int h) {
        int[] rect() { return new int[]{x,y,w,h}; }
        boolean contains(double mx, double my) { return GameChangeScreen.inRect(mx, my, rect()); }
    }

    private record FooterButton(String label, Runnable action, int x, int y, int w, int h) {
        int[] rect() { return new int[]{x,y,w,h}; }
        boolean contains(double mx, double my) { return GameChangeScreen.inRect(mx, my, rect()); }
    }

    private final List<TabButton> tabBar = new ArrayList<>();
    private final List<FooterButton> footer = new ArrayList<>();

    // Per-ability list scroll + drag state
    private int draggingMiscField = -1;
    private String draggingValueKey = null;
    private boolean draggingScroll = false;
    // sub-pixel smooth scroll
    private double scrollOffset = 0.0;

    /** Frame clock used by the animations. */
    private long frameNow = 0L;

    /** Cached "N changed" total shown in the footer. */
    private int changedTotal = 0;

    /** Cached anti-infinity state so the stamp-land animation fires on the real off→on edge. */
    private boolean lastAntiInfinity = true;
    /**
     * Starts far in the past so that, with no off→on edge yet, the elapsed time clamps to 1 and
     * the stamp shows at rest. A value near 2^62 rather than Long.MIN_VALUE keeps frameNow -
     * stampAt from overflowing.
     */
    private long stampAt = -(1L << 62);

/** A value-list row: a slider, or a group break with its header text. */
private record ValueListRow(ValueRegistry.Value value, int y, int rowIndex, String header) {}

/** The cached value-list rows, rebuilt in {@link #rebuildBalanceListCache}. */
private List<ValueListRow> cachedValueRows = List.of();

/** Float formatter used by the misc sliders. */
@FunctionalInterface private interface FloatFormatter { String format(float v); }

// Daily quests / Story rewards detail overlays + misc screen dialogs.

    // Daily quest detail overlay state
    private int dailyDetailType = -1;

    // Story reward custom reward sub-menu state
    private boolean showCustomList = false;
    private boolean showCustomCreate = false;
    private boolean showItemPicker = false;
    private boolean showAllItemsPicker = false;

    private boolean showEntityPicker = false;

    // Server list state
    private int editingServerIndex = -1;
    private String editingServerId = "";
    private String createObjNbt = "";
    private boolean showServerList = false;
    private boolean createServerMode = false;

    private void renderAntiInfinityTab(GuiGraphics g, int mx, int my, int top, int contentH) {
        int cx = contentCx();
        heading(g, "Anti-Infinity System",
            "Allows certain CTs to bypass Gojo's Infinity defense.", top);

        boolean enabled = GameChangeManager.isAntiInfinityEnabled();
        if (enabled != lastAntiInfinity) {
            lastAntiInfinity = enabled;
            if (enabled) stampAt = frameNow;   // the stamp lands when turned on
        }
        int[] r = antiInfinityToggleRect(top, contentH);
        boolean hot = inRect(mx, my, r);
        float hov = hoverProgress("ai-toggle", hot);
        // Centres a 16-px-tall label vertically inside the toggle.
        int txtY = r[1] + (r[3] - 16) / 2;
        if (enabled) {
            InkUi.paper(g, r[0], r[1], r[2], r[3], 0.86F + 0.14F * hov);
            bigText(g, "\u2713 ENABLED", cx, txtY, 2, 0xFF0C0B0A);
            // The stamp lands on the off→on edge: 1.6x → 1.0x, OUT_CUBIC.
            float k = Tw.OUT_CUBIC.at(Tw.clamp01((frameNow - stampAt) / 90f));
            // Size shrinks from 32 px at k=0 (20 × 1.6) to 20 px at k=1.
            int s = Math.round(20 * (1.6f - 0.6f * k));
            com.fensafen.jujutsucraftaddon.client.screens.InkUi.image(g,
                com.fensafen.jujutsucraftaddon.client.screens.InkUi.STAMP,
                r[0] + r[2] - 16 - s / 2, r[1] + r[3] / 2 - s / 2, s, s, 64, 64,
                1f, 1f, 1f, k);
        } else {
            g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], lerpColor(0xFF221E1A, 0xFF35302A, hov));
            frame(g, r[0], r[1], r[2], r[3], lerpColor(0xFF5A5246, 0xFFA89F8C, hov));
            bigText(g, "\u2717 DISABLED", cx, txtY, 2, 0xFFEFE9DC);
        }

        centered(g, "Click button to toggle.", top + 78, 0xFFA89F8C);
        int ny = wrapped(g, "When enabled: certain CTs can bypass Infinity (e.g. Mahito's Soul Touch, special Black-Flash hits).", top + 94, 0xFFA89F8C);
        wrapped(g, "(Default: ENABLED, vanilla JJC behavior with override.)", ny + 2, 0xFF7A7264);
        tip(hot, "ai-toggle", "Anti-Infinity System",
            "Allows certain CTs to bypass Gojo's Infinity defense.",
            "Default: ENABLED.");
    }

    // ── Balance values ────────────────────────────────────────────────────────

    private static double valueOf(ValueRegistry.Value v) {
        return GameChangeManager.getValue(v.key(), v.def());
    }

    private static boolean valueModified(ValueRegistry.Value v) {
        double d = Math.abs(valueOf(v) - v.def());
        // An int value only counts as changed once it differs by half a step, which matches what
        // the rounded display shows. Float values get a 1e-6 tolerance so float/double round-trips
        // don't flag a default as changed.
        return v.isInt() ? d >= 0.5 : d > 1e-6;
    }

    private static String formatValue(ValueRegistry.Value v, double val) {
        String num = v.isInt() ? String.valueOf(Math.round(val)) : String.format("%.2f", val);
        return v.unit().isEmpty() ? num : num + " " + v.unit();
    }

    /**
     * Value with enough precision for tooltips — a small float value would otherwise
     * read as "0.00".
     */
    private static String tipValue(ValueRegistry.Value v, double val) {
        // With a span of at least 1, two decimals are enough. Smaller spans get four decimals,
        // e.g. 0.0025 shows as "0.0025" rather than "0.00".
        if (v.isInt() || v.max() - v.min() >= 1.0) return formatValue(v, val);
        String num = String.format("%.4f", val);
        return v.unit().isEmpty() ? num : num + " " + v.unit();
    }

    // Value rows share the ability row layout.
    private int[] valueSliderRect(int x, int y, int width) { return abilitySliderRect(x, y, width); }
    private int[] valueResetRect(int x, int y, int width) { return abilityResetRect(x, y, width); }

    private void renderValuesTab(GuiGraphics g, int mx, int my) {
        rebuildBalanceListCache();
        int[] list = listRect();
        int x = list[0], top = list[1], width = list[2], height = list[3];
        if (cachedValueRows.isEmpty()) { renderNothingFound(g, list); return; }
        int scroll = (int) scrollOffset;
        // Draw only the rows near the viewport.
        int from = Math.max(0, firstValueRowAtOrAfter(cachedValueRows, scroll - 26) - 1);
        int to = Math.min(cachedValueRows.size(), firstValueRowAtOrAfter(cachedValueRows, scroll + height + 26) + 1);

        // This region stays open until after renderSticky, so the sticky banner is drawn inside
        // the same list area.
        g.m_280588_(x, top, x + width, top + height);
        for (int i = from; i < to; i++) {
            ValueListRow row = cachedValueRows.get(i);
            int yy = top - scroll + row.y();
            // The entry index is relative to the first drawn row, so the stagger starts at the top
            // of the viewport.
            float k = rowEnter(i - from, to - from);
            enterPush(g, k);
            if (row.header() != null) renderGroupHeader(g, x, yy - 22, width, row.header());
            renderValueRow(g, row.value(), x, yy, width, mx, my);
            // A row with a header spans 48 px: a 22 px header above a 26 px row.
            enterPop(g, k, x, row.header() != null ? yy - 22 : yy,
                width, row.header() != null ? 48 : 26);
        }
        renderSticky(g, list, activeGroups());
        g.m_280618_();
    }

    /**
     * Renders one value row: name on the left, right-aligned value, slider and reset
     * button; the description lives in the hover tooltip.
     */
    private void renderValueRow(GuiGraphics g, ValueRegistry.Value v, int x, int y, int w,
                                int mx, int my) {
        double real = valueOf(v);
        // The slider animates toward the new value; the text shows the real one.
        double val = animatedValue("value:" + v.key(), real);
        boolean modified = valueModified(v);
        // Rows under the sticky group banner don't react to hover.
        boolean rowHot = inRect(mx, my, abilityRowRect(x, y, w)) && !outsideListContent(mx, my);
        float rowHover = hoverProgress("vrow:" + v.key(), rowHot);
        if (rowHover > 0f) g.m_280509_(x, y, x + w, y + 25,
            InkUi.alpha(0xFFE8E0CE, 0.07f * rowHover));
        g.m_280509_(x + 4, y + 25, x + w - 4, y + 26, 0xFF2A2622); // row separator
        if (modified) g.m_280509_(x, y + 2, x + 2, y + 23, 0xFFD8321F);

        int[] slider = valueSliderRect(x, y, w);
        double range = v.max() - v.min();
        // A zero or inverted range would divide by zero, so the slider sits at the left instead.
        float frac = range <= 0 ? 0f : (float) ((val - v.min()) / range);
        float defFrac = range <= 0 ? 0f : (float) ((v.def() - v.min()) / range);
        float knobHot = hoverProgress("vknob:" + v.key(),
            v.key().equals(draggingValueKey) || rowHot && inRect(mx, my, slider));
        drawSlider(g, slider, frac, defFrac, modified, knobHot, 1);

        boolean wide = wideRow(w);
        String valStr = formatValue(v, real);       // the real value
        int ty = wide ? y + 9 : y + 3;
        int right = valueRight(x, w, modified);
        // The value text is capped at 88 px on wide rows and at half the inner width on narrow
        // ones.
        int maxValW = Math.min(f_96547_.m_92895_(valStr), wide ? 88 : (w - 16) / 2);
        String shown = fit(valStr, maxValW);
        textRight(g, shown, right, ty, modified ? 0xFFE6DC5A : 0xFFA89F8C);
        // Narrow rows give the name whatever is left of the value.
        int nameX = x + 8;
        int nameW = wide ? nameColW(w) : right - f_96547_.m_92895_(shown) - 8 - nameX;
        g.m_280056_(f_96547_, fit(v.displayName(), nameW), nameX, ty,
            modified || rowHot ? 0xFFEFE9DC : 0xFFA89F8C, false);
        if (hasPreview(w) && modified)   // default value beside the name
            g.m_280056_(f_96547_, fit("Default " + formatValue(v, v.def()), previewColW(w)),
                x + 8 + nameColW(w) + 8, ty, 0xFFEFE9DC, false);

        int[] reset = valueResetRect(x, y, w);
        if (modified) inkButton(g, mx, my, reset, "vreset:" + v.key(), "Reset", 0);
        if (rowHot) {
            if (modified && inRect(mx, my, reset)) {
                tip(true, "vreset:" + v.key(), "Reset", "Back to " + formatValue(v, v.def()) + ".");
            } else if (tipReady("value:" + v.key())) {
                setTip(v.displayName(), v.tooltip(),
                    "Default " + tipValue(v, v.def()) + ", range " + tipValue(v, v.min())
                    + " to " + tipValue(v, v.max()) + ".");
            }
        }
    }

    /** True when the cursor is outside the list or over the sticky group banner. */
    private boolean outsideListContent(double mx, double my) {
        int[] list = listRect();
        if (!inRect(mx, my, list)) return true;
        // When visible, the sticky banner covers the top 14 px of the list.
        return stickyVisible(activeGroups()) && my < list[1] + 14;
    }

    private boolean handleValuesClick(double mx, double my) {
        // Clicks on the sticky banner must not fall through to the row drawn beneath it.
        if (outsideListContent(mx, my)) return false;
        // Hit-testing uses the same cached rows and the same y formula as renderValuesTab; the two
        // must stay in step.
        rebuildBalanceListCache();
        int[] list = listRect();
        int x = list[0];
        int width = list[2];
        int top = list[1];
        for (ValueListRow row : cachedValueRows) {
            ValueRegistry.Value v = row.value();
            int y = top - (int) scrollOffset + row.y();
            if (!inRect(mx, my, abilityRowRect(x, y, width))) continue;
            // Reset reacts only when the value is modified, matching when the button is drawn.
            // Otherwise the click goes on to the slider test. Code 51 is sent for a reset, 50 for
            // a slider set.
            if (inRect(mx, my, valueResetRect(x, y, width)) && valueModified(v)) {
                sendUpdate(51, v.key(), 0f);
                return true;
            }
            int[] slider = valueSliderRect(x, y, width);
            int sliderX = slider[0];
            int sliderW = slider[2];
            // A zero-width slider would divide by zero in valueAt.
            if (sliderW > 0 && inRect(mx, my, slider)) {
                // The held key keeps the knob highlighted while the mouse is down.
                draggingValueKey = v.key();
                sendUpdate(50, v.key(), valueAt(v, mx, sliderX, sliderW));
                return true;
            }
        }
        return false;
    }

    private static float valueAt(ValueRegistry.Value v, double mx, int sliderX, int sliderW) {
        // Example: slider at x=100, width 200, click at 150 gives frac 0.25. With min 0 and max 20
        // that is 5. Int values round to the nearest whole number.
        float frac = Mth.m_14036_((float) (mx - sliderX) / sliderW, 0f, 1f);
        double raw = v.min() + frac * (v.max() - v.min());
        if (v.isInt()) raw = Math.round(raw);
        // Bounds are applied again after rounding.
        return (float) Mth.m_14008_(raw, v.min(), v.max());
    }

    // ── Misc tab ──────────────────────────────────────────────────────────────

    private void renderMiscTab(GuiGraphics g, int mx, int my, int top) {
        heading(g, "Misc / Global Settings", "Server-wide modifiers. Affect all players.", top);
        // Rows are 48 px apart, the height of miscRowRect. Field ids 6–9 key the hover, animation
        // and drag state, so each must be unique.
        int y0 = top + 34;
        renderMiscSlider(g, mx, my, y0, 6, "Six Eyes: CE Cost Reduction",
            "1.0 = vanilla, 0.10 = strong (90% off for Gojo)", GameChangeManager.getSixEyesCeReduction(), 0f, 3f, 1f,
            v -> v > 1f ? String.format("%.2fx (+%.0f%%)", v, (v - 1f) * 100f)
                        : String.format("%.2fx (-%.0f%%)", v, (1f - v) * 100f));
        renderMiscSlider(g, mx, my, y0 + 48, 7, "Sukuna: CE per Eaten Finger", "0 = off, 1000 = recommended",
            GameChangeManager.getSukunaFingerCePerFinger(), 0f, 5000f, 0f,
            v -> String.format("%.0f CE / Finger", v));
        renderMiscSlider(g, mx, my, y0 + 96, 8, "Sukuna: Ability-Cost Multiplier",
            "1.0 = vanilla, 0.5 = halve all Sukuna CE costs", GameChangeManager.getSukunaFingerCostMult(), 0f, 3f, 1f,
            v -> String.format("%.2fx", v));
        renderMiscSlider(g, mx, my, y0 + 144, 9, "Global CE-Regen Rate", "1.0 = vanilla, 2.0 = double, 5.0 = max",
            GameChangeManager.getCeRegenMult(), 0f, 5f, 1f, v -> String.format("%.2fx", v));
    }

    // ── Misc tab geometry (sliders) ───────────────────────────────────────────

    private int[] miscRowRect(int y) { int[] c = contentRect(); return new int[]{ c[0]+8, y, c[2]-22, 48 }; }
    private int[] miscSliderRect(int y) { int[] r = miscRowRect(y); return new int[]{ r[0]+8, y+26, r[2]-16, 16 }; }
    /**
     * The 40-px reset button sits at the right edge. The value text ends 46 px from that edge,
     * leaving room for it.
     */
    private int[] miscResetRect(int y) { int[] r = miscRowRect(y); return new int[]{ r[0]+r[2]-42, y+1, 40, 12 }; }

    private void renderMiscSlider(GuiGraphics g, int mx, int my, int y, int field, String title, String hint, float value, float min, float max, float defaultVal, FloatFormatter fmt) {
        float real = value; value = (float) animatedValue("misc:" + field, real);
        boolean modified = Math.abs(real - defaultVal) > 0.001f;
        int[] r = miscRowRect(y);
        boolean rowHot = inRect(mx, my, r) && isInsideContent(mx, my);
        float rowHover = hoverProgress("mrow:" + field, rowHot);
        if (rowHover > 0f) g.m_280509_(r[0], y, r[0] + r[2], y + 47,
            InkUi.alpha(0xFFE8E0CE, 0.06f * rowHover));
        g.m_280509_(r[0] + 4, y + 47, r[0] + r[2] - 4, y + 48, 0xFF2A2622);
        if (modified) g.m_280509_(r[0], y + 2, r[0] + 2, y + 45, 0xFFD8321F);

        String valStr = fmt.format(value);
        // The title gets whatever width is left of the value, minus an 8-px gap.
        int right = r[0] + r[2] - 46;
        textRight(g, valStr, right, y + 3, modified ? 0xFFE6DC5A : 0xFFA89F8C);
        int nameX = r[0] + 8;
        g.m_280056_(f_96547_, fit(title, right - f_96547_.m_92895_(valStr) - 8 - nameX), nameX, y + 3,
            modified || rowHot ? 0xFFEFE9DC : 0xFFA89F8C, false);
        g.m_280056_(f_96547_, fit(hint, r[2] - 16), r[0] + 8, y + 14, 0xFF7A7264, false);

        int[] slider = miscSliderRect(y);
        float knobHot = hoverProgress("mknob:" + field, draggingMiscField == field || rowHot && inRect(mx, my, slider));
        // Each caller's min and max differ, so these divisions are safe from zero.
        drawSlider(g, slider, (value - min) / (max - min), (defaultVal - min) / (max - min), modified, knobHot, 1);

        int[] reset = miscResetRect(y);
        if (modified) inkButton(g, mx, my, reset, "mreset:" + field, "Reset", 0);
        if (rowHot) {
            if (modified && inRect(mx, my, reset)) tip(true, "mreset:" + field, "Reset", "Back to the default value.");
            else tip(true, "misc:" + field, title, hint, "Dragging snaps to common values.");
        }
    }
    private void renderFooter(GuiGraphics g, int mx, int my) {
        int y = f_96544_ - 28;
        g.m_280509_(0, y, f_96543_, y + 1, 0xFF2A2622);
        for (FooterButton b : footer) {
            String tipText;
            int kind;
            switch (b.label) {
                case "Auto-Save" -> {
                    kind = 0;
                    tipText = "Every change is saved on the server the moment you make it. Click to reload the saved values.";
                }
                case "Reset All" -> {
                    // Reset All is emphasised only when something has been changed.
                    kind = changedTotal > 0 ? 2 : 1;
                    tipText = "Sets every balance value back to default. Also deletes custom daily quests and story rewards.";
                }
                case "Reload" -> {
                    kind = 1;
                    tipText = "Reloads jjkugamechange.json from disk.";
                }
                default -> {
                    kind = 1;
                    tipText = "Closes this menu. Changes stay saved.";
                }
            }
            inkButton(g, mx, my, b.rect(), "footer:" + b.label, b.label, kind);
            tip(b.contains(mx, my), "footer:" + b.label, b.label, tipText);
        }
        // The count sits in the gap between footer buttons 1 and 2. This relies on exactly four
        // buttons in that order, and the count is shown only when the gap fits the text.
        if (footer.size() == 4 && changedTotal > 0) {
            String changes = changedTotal + " changed";
            int leftEdge = footer.get(1).x + footer.get(1).w + 8;
            int rightEdge = footer.get(2).x - 8;
            if (rightEdge - leftEdge >= f_96547_.m_92895_(changes))
                centeredAt(g, changes, (leftEdge + rightEdge) / 2, footer.get(0).y + 5,
                    rightEdge - leftEdge, 0xFFE6DC5A);
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Left-button handling comes before super. Other buttons go only to super.
        if (button == 0) {
            for (TabButton t : tabBar) {
                if (t.contains(mx, my)) {
                    // The sound plays only on a real tab change. Scroll, detail overlays, pickers,
                    // server editing state and the search hint are reset on any tab click, so
                    // nothing from the previous tab stays open.
                    boolean changed = activeTab != t.tab;
                    activeTab = t.tab; resetScroll();
                    if (changed) ui(SoundEvents.f_11713_, 1.1f, 0.35f);
                    dailyDetailType = -1; showCustomList = false; showCustomCreate = false;
                    showItemPicker = false; showAllItemsPicker = false; showServerList = false; createServerMode = false;
                    editingServerIndex = -1; editingServerId = ""; createObjNbt = ""; showEntityPicker = false;
                    resetSearchHint();
                    return true;
                }
            }
            for (FooterButton b : footer) {
                if (b.contains(mx, my)) { uiClick(); b.action.run(); return true; }
            }
            // Left-rail group anchors.
            if (handleGroupRailClick(mx, my)) return true;
            // The track is clickable only when the active tab can scroll.
            if (maxScrollForActiveTab() > 0 && inRect(mx, my, scrollTrackRect())) {
                draggingScroll = true; dragScrollTo(my); return true;
            }
        }
        if (super.m_6375_(mx, my, button)) return true;
        if (button != 0) return false;
        // Only clicks inside the content pane reach the tab handlers.
        if (!isInsideContent(mx, my)) return false;
        boolean handled = switch (activeTab) {
            case DAMAGE, COOLDOWN, CE_COST, CHARGE_TIME -> handlePerAbilityClick(mx, my, activeTab);
            case BLACK_FLASH -> handleBlackFlashClick(mx, my);
            case ANTI_INFINITY -> handleAntiInfinityClick(mx, my);
            case VALUES       -> handleValuesClick(mx, my);
            case MISC         -> handleMiscClick(mx, my);
            case DAILY_QUESTS -> handleDailyQuestsClick(mx, my);
            case STORY_REWARDS -> handleStoryRewardsClick(mx, my);
        };
        // The click sound plays only when a tab handler consumed the click.
        if (handled) uiClick();
        return handled;
    }

}
