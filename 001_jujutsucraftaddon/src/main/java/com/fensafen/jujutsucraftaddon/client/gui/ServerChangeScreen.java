/*
 * Shows a full-screen editor for the server config registry, grouped into category tabs, with
 * search, scrolling rows of boolean, number and text entries, and a footer of Save, Discard, Reset
 * Tab, Reset All, Reload and Close. Edits collect in editedValues and are sent as one
 * ServerConfigUpdateMessage only by Save or Reset All, which also write them into
 * ServerConfigClientCache; until then every row reads a pending edit first and falls back to the
 * cache. A pool of EditBox widgets is bound to the visible rows: rebuildInputs refills it when the
 * tab or filter changes, and updateScroll rebinds it when the first visible row changes. The
 * geometry methods are the one source of rectangles for drawing, hover tips and clicks, so what is
 * drawn and what is hit always agree. Rate tabs keep their entries near a total of 100 through
 * fillRateRest, using pinned keys and a per-edit baseline.
 */
package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry.ConfigEntry;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry.ConfigType;
import com.fensafen.jujutsucraftaddon.network.ServerConfigClientCache;
import com.fensafen.jujutsucraftaddon.network.ServerConfigUpdateMessage;
import com.mojang.math.Axis;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * A new instance starts with no edits, pins or scroll position; pending edits live only in this
 * object until saved.
 */
public class ServerChangeScreen extends Screen {
    // -- Motion language ----------------------------------------------------
    private static final int HOVER_MS = 70, VALUE_MS = 300;
    /**
     * CLICK_MS is how long pressed() reports a control as held after a click; ROW_DELAY feeds
     * Tw.stagger for both tabs and rows, ROW_DUR for rows only.
     */
    private static final int CLICK_MS = 80, ROW_DELAY = 20, ROW_DUR = 180;
    /**
     * REFRESH_MS times the tab marker and the unsaved badge; ENTER_MS times the sidebar tab
     * entrance.
     */
    private static final int REFRESH_MS = 120;
    private static final int ENTER_MS = 180;

    // -- Textures -------------------------------------------------------------
    private static final ResourceLocation EDGE = tex("serverchange_edge");
    /**
     * WASH tints hovered rows, SEAL is drawn on ON toggles and on a Save button with pending
     * edits, and EDGE tiles down the sidebar's right border.
     */
    private static final ResourceLocation WASH = tex("serverchange_wash");
    private static final ResourceLocation SEAL = tex("serverchange_seal");

    /**
     * For example tex("serverchange_wash") gives
     * jujutsucraftaddon:textures/gui/ink/serverchange_wash.png.
     */
    private static ResourceLocation tex(String name) {
        return new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/" + name + ".png");
    }

    // Near-black inks drawn flat.
    private static final int SPINE = 0xFF070605;
    /**
     * RULE draws row dividers, the scrollbar track and the empty part of the rate bar; TEXT3 is
     * the dim text and idle edge colour.
     */
    private static final int RULE  = 0xFF3A352E;
    private static final int TEXT3 = 0xFF8C8474;

    // -- Layout -------------------------------------------------------------
    private static final int HEADER_H = 22, FOOTER_H = 24, STATUS_H = 10, RATE_H = 16;
    /**
     * Every rect is recomputed from these sizes and f_96543_ / f_96544_ each time it is asked for,
     * so nothing holds stale positions.
     */
    private static final int MARGIN = 8, ROW_H = 26, BTN_S = 14, FOOTER_GAP = 3;
    /**
     * FOOTER_LABELS and FOOTER_TIPS are index-aligned with the actions added in m_7856_: 0 is
     * Save, 3 Reset All, 5 Close, and addFooterButton and drawFooter pick behaviour by these
     * indices.
     */
    private static final String[] FOOTER_LABELS = {"Save", "Discard", "Reset Tab", "Reset All", "Reload", "Close"};
    private static final String[] FOOTER_TIPS = {
            "Sends all changes to the server.",
            "Drops all unsaved changes.", "Sets this tab to its defaults. Press Save to apply.",
            "Sets every value in this menu to its default and saves at once.",
            "Re-reads the config from disk and applies it to the world. Re-open the menu to see fresh values.", "Closes the menu. Unsaved changes are lost."
    };

    /**
     * Never empty: the constructor falls back to ALL_CATEGORIES for null or empty input.
     */
    private final String[] categories;
    private final String screenTitle;
    /**
     * Indexes categories; getSelectedCategory pulls it back into range before each use.
     */
    private int selectedTab = 0;

    // Scroll: animated target-and-glide; rows carry the sub-row pixel offset.
    private int scrollOffset = 0;
    /**
     * maxScrollPixels is the list height beyond the content; scrollTargetPixels is where the glide
     * heads and visualScrollPixels where it is this frame. scrollOffset is the whole rows
     * scrolled, so 60 pixels with ROW_H 26 gives row 2 with rows shifted 8 pixels up.
     */
    private int maxScrollPixels = 0;
    private double scrollTargetPixels = 0, visualScrollPixels = 0;
    private Tw.V scrollAnim = new Tw.V(0f);
    private boolean draggingScrollbar;

    // Edits and the pooled input boxes bound to the visible rows.
    private final Map<String, Object> editedValues = new LinkedHashMap<>();
    /**
     * activeInputs is the pool indexed by visible row; inputBoxMap maps an entry key to the pooled
     * box bound to its row and is emptied on every rebind.
     */
    private final List<EditBox> activeInputs = new ArrayList<>();
    private final Map<String, EditBox> inputBoxMap = new HashMap<>();
    /**
     * pinnedRates holds rate keys set by hand since the last release; rateBaseline keeps the other
     * entries' values from the start of the edit to rateEditKey.
     */
    private final Set<String> pinnedRates = new HashSet<>();
    private final Map<String, Double> rateBaseline = new HashMap<>();
    private String rateEditKey;
    /**
     * Set while updateBox writes text, so the box responder does not record that text as a user
     * edit.
     */
    private boolean programmaticBoxUpdate;

    // Search.
    private EditBox searchBox;
    /**
     * Kept in lower case; filterEntries compares it with lower-cased name, key and tooltip.
     */
    private String searchFilter = "";
    /**
     * Rows of the selected tab after search; all row indexing uses scrollOffset plus the visible
     * index into this list.
     */
    private List<ConfigEntry> currentFiltered = new ArrayList<>();

    // Vanilla widgets kept for focus and clicks; their looks are drawn here.
    private final List<FooterButton> footerButtons = new ArrayList<>();
    private Button pickButton;
    /**
     * Unfiltered entry counts per tab for the sidebar.
     */
    private int[] tabCounts = new int[0];

    // Brushwork state.
    private long openAt, rowsAt;
    /**
     * Entrance start times: openAt drives the tab stagger once per screen, rowsAt restarts on each
     * tab switch.
     */
    private Tw.V markerY = new Tw.V(0f);
    /**
     * Animation state is keyed by strings such as "row:" + key or "footer:" + index, so each
     * control keeps its own hover, value and click timing between frames.
     */
    private final Map<String, Tw.V> hoverAnims = new HashMap<>();
    private final Map<String, Tw.V> valueAnims = new HashMap<>();
    private final Map<String, Long> clickAt = new HashMap<>();
    private final Tw.V unsavedIn = new Tw.V(0f), unsavedCount = new Tw.V(0f);
    private final Tw.Shake shake = new Tw.Shake();
    /**
     * Long.MIN_VALUE / 2 as the never-happened time keeps now minus it far above every window
     * without overflow; Long.MIN_VALUE itself would wrap negative and read as just now.
     */
    private long saveStampAt = Long.MIN_VALUE / 2;
    /**
     * hoverNow is refilled each frame by hoverButton; comparing it with hoverLast plays the hover
     * sound once per new target.
     */
    private String hoverNow, hoverLast;
    private long hoverSoundAt;
    private String statusMsg;
    private long statusAt = Long.MIN_VALUE / 2;
    /**
     * Full total text when the rate strip had to shorten it, so hoverTip can show it whole; null
     * when it fit.
     */
    private String rateSumCut;

    /**
     * Shown at the right of the status line and in the status tooltip.
     */
    private static final String WAYFINDER = "Damage & extension balance moved to /jjkugamechange";

    /**
     * rect is fixed when the button is added and contains uses it for hover and clicks; action is
     * the feedback wrapper, not the bare action.
     */
    private record FooterButton(String label, String tip, Runnable action, int[] rect, Button widget) {
        boolean contains(double mouseX, double mouseY) { return inRect(mouseX, mouseY, rect); }
    }

    // -- Construction ---------------------------------------------------------

    public ServerChangeScreen() {
        // Passes the ALL_CATEGORIES array itself, which resetAll detects by identity to reset
        // every registered entry.
        this("JJKUR Server Config", ServerConfigRegistry.ALL_CATEGORIES);
    }

    public ServerChangeScreen(String categoryOnly) {
        // One category gives a screen without sidebar: sidebarW is 0 and contentX is MARGIN.
        this("JJKUR Event Config", new String[]{categoryOnly});
    }

    private ServerChangeScreen(String screenTitle, String[] categories) {
        super(Component.m_237113_(screenTitle));
        this.screenTitle = screenTitle;
        this.categories = categories != null && categories.length > 0
            ? categories : ServerConfigRegistry.ALL_CATEGORIES;
    }

    @Override
    protected void m_7856_() {
        // If this runs again on the same instance, openAt is kept so the entrance does not replay,
        // and editedValues, selectedTab and searchFilter carry over since nothing here clears
        // them.
        super.m_7856_();
        long now = Util.m_137550_();
        if (openAt == 0L) { openAt = now; rowsAt = now; }

        // The old pool is dropped; rebindVisibleInputs at the end grows a fresh one.
        activeInputs.clear();
        inputBoxMap.clear();

        int[] s = searchRect();
        // The box sits 3 pixels inside searchRect, the same inset as inputBoxRect, so the frame
        // drawn in drawHeader surrounds it.
        searchBox = new EditBox(f_96547_, s[0] + 3, s[1] + 3, s[2] - 5, s[3] - 3, Component.m_237113_(""));
        searchBox.m_94182_(false);
        searchBox.m_94199_(40);
        searchBox.m_257771_(Component.m_237113_("Search...").m_130938_(st -> st.m_178520_(0x8C8474)));
        // The text is restored before the responder is attached, so setup does not reset the
        // scroll or rebuild.
        searchBox.m_94144_(searchFilter);
        // Each keystroke lowers the filter, goes back to the top and rebuilds the rows.
        searchBox.m_94151_(t -> { searchFilter = t.toLowerCase(); resetScrollPosition(); rebuildInputs(); });
        m_142416_(searchBox);

        // Order matters: addFooterButton uses the index for layout, tips and the Save and Reset
        // All feedback.
        footerButtons.clear();
        addFooterButton(0, this::saveChanges);
        addFooterButton(1, this::discardChanges);
        addFooterButton(2, this::resetTab);
        addFooterButton(3, this::resetAll);
        addFooterButton(4, this::reloadFromDisk);
        addFooterButton(5, this::m_7379_);

        tabCounts = new int[categories.length];
        for (int i = 0; i < categories.length; i++) {
            tabCounts[i] = ServerConfigRegistry.getEntriesForCategory(categories[i]).size();
        }
        // The tab marker starts at the selected tab's y instead of at zero.
        markerY = new Tw.V(tabRect(selectedTab)[1]);

        // The boss-mob picker belongs to the event tab only.
        pickButton = null;
        // Only the one-category "Event Settings" screen gets the boss picker; the chosen id is
        // stored as an unsaved edit of Event Settings.boss_custom_id.
        if (hasPickButton()) {
            int[] p = pickRect();
            pickButton = m_7787_(Button.m_253074_(Component.m_237113_("Pick Boss Mob"),
                b -> f_96541_.m_91152_(new MobPickerScreen(this,
                    id -> editedValues.put("Event Settings.boss_custom_id", id)))).m_252987_(p[0], p[1], p[2], p[3]).m_253136_());
        }

        rebuildInputs();
    }

    private boolean hasPickButton() {
        // f_96541_ must be set because the button's handler calls it to open MobPickerScreen.
        return categories.length == 1 && "Event Settings".equals(categories[0]) && f_96541_ != null;
    }

    // -- Animation core -------------------------------------------------------

    // Clamps the scroll and rebinds the input pool when the first visible row changes.
    private void updateScroll(long now) {
        // Both target and drawn position are kept within 0..maxScrollPixels, which can shrink
        // after a filter or tab change.
        scrollTargetPixels = Mth.m_14008_(scrollTargetPixels, 0, maxScrollPixels);
        visualScrollPixels = Mth.m_14008_(scrollAnim.get(now), 0, maxScrollPixels);
        // The small epsilon keeps a position of 52 that arrives as 51.9999999 from flooring to row
        // 1 instead of 2; the row is also capped at the last entry.
        int derivedOffset = Mth.m_14045_((int) Math.floor((visualScrollPixels + 1.0e-6) / ROW_H), 0, Math.max(0, currentFiltered.size() - 1));
        // Rebinding only when the first row changes keeps typed text and focus during a glide
        // within one row.
        if (derivedOffset != scrollOffset) { scrollOffset = derivedOffset; rebindVisibleInputs(); }
    }

    private void scrollTo(double pixels, int ms) {
        scrollTargetPixels = Mth.m_14008_(pixels, 0, maxScrollPixels);
        // Wheel notches pass 180; drags and rebuilds pass 1 for an immediate move.
        scrollAnim.set((float) scrollTargetPixels, ms, Tw.OUT_CUBIC, Util.m_137550_());
    }

    private float hoverProgress(String key, boolean hovered, long now) {
        // A key seen for the first time starts at 0, so its hover fades in.
        Tw.V v = hoverAnims.computeIfAbsent(key, k -> new Tw.V(0f));
        v.set(hovered ? 1f : 0f, HOVER_MS, Tw.OUT_CUBIC, now);
        return v.get(now);
    }

    private float hoverButton(String key, boolean hovered, long now) {
        if (hovered) hoverNow = key;
        return hoverProgress(key, hovered, now);
    }

    private boolean pressed(String key, long now) {
        // True for CLICK_MS after the last click stored under key; drawButton then sinks the
        // button 1 pixel.
        return now - clickAt.getOrDefault(key, Long.MIN_VALUE / 2) < CLICK_MS;
    }

    private double animatedValue(String key, double target, long now) {
        // A new key starts at its target, so a value shows at once and only later changes glide
        // over VALUE_MS.
        Tw.V v = valueAnims.computeIfAbsent(key, k -> new Tw.V((float) target));
        v.set((float) target, VALUE_MS, Tw.OUT_CUBIC, now);
        return v.get(now);
    }

    private void play(SoundEvent sound, float pitch, float volume) {
        // No sound when f_96541_ is null.
        if (f_96541_ != null) f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    private static int lerpColor(int from, int to, float amount) {
        // Each 8-bit channel is blended on its own: 0xFF000000 to 0xFFFFFFFF at 0.5 gives
        // round(127.5) = 128 per colour, 0xFF808080; the unsigned shift keeps alpha from sign
        // extension.
        float t = Mth.m_14036_(amount, 0f, 1f);
        int a = Math.round((from >>> 24 & 0xFF) + ((to >>> 24 & 0xFF) - (from >>> 24 & 0xFF)) * t);
        int r = Math.round((from >>> 16 & 0xFF) + ((to >>> 16 & 0xFF) - (from >>> 16 & 0xFF)) * t);
        int g = Math.round((from >>> 8 & 0xFF) + ((to >>> 8 & 0xFF) - (from >>> 8 & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static boolean inRect(double mouseX, double mouseY, int[] rect) {
        // Half-open test: {10, 20, 5, 5} covers x from 10 up to but not 15, so touching rects
        // never both claim a point.
        return mouseX >= rect[0] && mouseX < rect[0] + rect[2] && mouseY >= rect[1] && mouseY < rect[1] + rect[3];
    }

    // -- Geometry (sole source: render and input both read these) -------------

    private int sidebarW() {
        // 16% of f_96543_ within 64..110: 500 gives 80, 800 is capped at 110.
        return categories.length <= 1 ? 0 : Mth.m_14045_(f_96543_ * 16 / 100, 64, 110);
    }

    /**
     * Content starts 4 pixels past sidebar plus margin, leaving room for the change bar drawn at x
     * - 4 in drawRow.
     */
    private int contentX() { return categories.length <= 1 ? MARGIN : sidebarW() + MARGIN + 4; }

    private int[] searchRect() {
        // A fifth of f_96543_ within 64..160, right-aligned, its top at HEADER_H + 1 - 18 = 5 so
        // it lies in the header bar.
        int sw = Mth.m_14045_(f_96543_ / 5, 64, 160);
        return new int[]{f_96543_ - MARGIN - sw, HEADER_H + 1 - 18, sw, 13};
    }

    private int[] pickRect() {
        int[] s = searchRect();
        // 4 pixels left of the search field, label width plus 12.
        int w = f_96547_.m_92895_("Pick Boss Mob") + 12;
        return new int[]{s[0] - 4 - w, 4, w, 15};
    }

    // Save, Discard, Reset Tab and Reset All sit on the left; Reload and Close
    // on the right. Save gets extra width for its seal.
    private int[] footerButtonRect(int index) {
        // The combined label width of all six buttons decides their shared padding.
        int labels = 0;
        for (String label : FOOTER_LABELS) labels += f_96547_.m_92895_(label);
        // Save gets 44 extra pixels from f_96543_ 600 up, otherwise 16.
        int saveExtra = f_96543_ >= 600 ? 44 : 16;
        // Width left after margins, five gaps, labels, Save's extra and 4 more is split over six
        // buttons and held within 4..14 each.
        int pad = Mth.m_14045_((f_96543_ - 2 * MARGIN - 5 * FOOTER_GAP - labels - saveExtra - 4) / 6, 4, 14);
        int[] w = new int[6];
        for (int i = 0; i < 6; i++) w[i] = f_96547_.m_92895_(FOOTER_LABELS[i]) + pad + (i == 0 ? saveExtra : 0);
        int x;
        // Buttons 0..3 run left to right from MARGIN, each one gap after the last.
        if (index <= 3) {
            x = MARGIN;
            for (int i = 0; i < index; i++) x += w[i] + FOOTER_GAP;
        } else {
            // Close (5) is flush with the right margin and Reload (4) sits one gap plus its own
            // width to its left.
            x = f_96543_ - MARGIN - w[5] - (index == 4 ? FOOTER_GAP + w[4] : 0);
        }
        // All 16 high, 4 below the footer top.
        return new int[]{x, f_96544_ - FOOTER_H + 4, w[index], 16};
    }

    private void addFooterButton(int index, Runnable action) {
        int[] r = footerButtonRect(index);
        String id = "footer:" + index;
        // The wrapper stores the click time under "footer:" + index for the press sink and plays a
        // cue by index: Save with edits stamps and shakes, Reset All shakes harder, the rest
        // click.
        Runnable withFeedback = () -> {
            long now = Util.m_137550_(); clickAt.put(id, now);
            // An empty Save gets the plain click since saveChanges only reports there is nothing
            // to save.
            if (index == 0 && !editedValues.isEmpty()) {
                saveStampAt = now; shake.hit(2f, 80, now);
                play(SoundEvents.f_12634_, 0.6f, 0.5f);
                play(SoundEvents.f_11714_, 1.0f, 0.35f);
            } else if (index == 3) {
                shake.hit(3f, 120, now);
                play(SoundEvents.f_11668_, 0.5f, 0.25f);
            } else {
                play(SoundEvents.f_12634_, 1.2f, 0.25f);
            }
            // Runs after the feedback, so saveStampAt is set before saveChanges clears
            // editedValues.
            action.run();
        };
        // The widget runs the same wrapper, so activating it through its own press path gets the
        // same feedback as a mouse click here.
        Button widget = Button.m_253074_(Component.m_237113_(FOOTER_LABELS[index]), b -> withFeedback.run())
            .m_252987_(r[0], r[1], r[2], r[3]).m_253136_();
        m_7787_(widget);
        footerButtons.add(new FooterButton(FOOTER_LABELS[index], FOOTER_TIPS[index], withFeedback, r, widget));
    }

    private int tabH() {
        // The height between header and footer is shared by the tabs and held within 12..32:
        // f_96544_ 240 leaves 192, and 14 tabs would get 13 each.
        int avail = f_96544_ - FOOTER_H - HEADER_H - 2;
        return Mth.m_14045_(avail / Math.max(1, categories.length), 12, 32);
    }

    private int[] tabRect(int index) {
        // The marker in drawSidebar moves toward this y for the selected tab.
        return new int[]{0, HEADER_H + 2 + index * tabH(), sidebarW(), tabH()};
    }

    // On short screens the description joins the title line instead of
    // claiming two dedicated lines.
    private int headH() { return f_96544_ >= 300 ? 40 : 13; }

    /**
     * Spans the content width between the header line and the rate strip or content top.
     */
    private int[] headRect() { return new int[]{contentX(), HEADER_H + 1, contentRect()[2], headH()}; }

    // Strip sits flush above the content rect.
    private int[] rateStripRect() {
        int[] c = contentRect();
        // getContentTop adds RATE_H on rate tabs, so the strip never overlaps the rows.
        return new int[]{c[0], c[1] - RATE_H, c[2], RATE_H};
    }

    private int[] rateActionRect(int index) {
        int[] strip = rateStripRect();
        // NORMALIZE (0) and EQUAL (1) are right-aligned with a 3-pixel gap, EQUAL outermost, each
        // its label plus 10 wide.
        int right = strip[0] + strip[2] - MARGIN;
        int equalW = f_96547_.m_92895_("EQUAL") + 10, normalizeW = f_96547_.m_92895_("NORMALIZE") + 10;
        return index == 0
            ? new int[]{right - equalW - 3 - normalizeW, strip[1] + 1, normalizeW, 12}
            : new int[]{right - equalW, strip[1] + 1, equalW, 12};
    }

    // Rows slide up by the sub-row part of the scroll.
    private int[] entryRowRect(int visibleIndex) {
        int[] c = contentRect();
        // Width leaves MARGIN for the scrollbar; y subtracts the in-row scroll, so visible row 0
        // can start above the content top.
        return new int[]{c[0], c[1] + visibleIndex * ROW_H - visualRowPixelOffset(), Math.max(1, c[2] - MARGIN), ROW_H};
    }

    private int entryResetX() {
        int[] c = contentRect();
        // Controls are placed right to left: reset at the edge, then plus, the number field and
        // minus.
        return c[0] + c[2] - MARGIN - BTN_S;
    }

    private int entryPlusX() {
        // 3 pixels between plus and reset.
        return entryResetX() - 3 - BTN_S;
    }

    /**
     * Content narrower than 330 gets a 46-pixel number field instead of 56.
     */
    private int entryInputW() { return contentRect()[2] >= 330 ? 56 : 46; }

    /**
     * Minus is one pixel left of the field, which is one pixel left of plus: with plus at 300 and
     * width 56, minus starts at 300 - 1 - 56 - 1 - 14 = 228.
     */
    private int entryMinusX() { return entryPlusX() - 1 - entryInputW() - 1 - BTN_S; }

    private int[] entryResetRect(int visibleIndex) {
        // Small buttons sit 5 below the row top.
        return new int[]{entryResetX(), entryRowRect(visibleIndex)[1] + 5, BTN_S, BTN_S};
    }

    private int[] entryPlusRect(int visibleIndex) {
        return new int[]{entryPlusX(), entryRowRect(visibleIndex)[1] + 5, BTN_S, BTN_S};
    }

    private int[] entryMinusRect(int visibleIndex) {
        return new int[]{entryMinusX(), entryRowRect(visibleIndex)[1] + 5, BTN_S, BTN_S};
    }

    private int[] entryBoolRect(int visibleIndex) {
        // The 44-wide toggle ends where plus ends, taking the column of the number controls.
        return new int[]{entryPlusX() + BTN_S - 44, entryRowRect(visibleIndex)[1] + 5, 44, BTN_S};
    }

    private int[] entryRangeRect(int visibleIndex) {
        int[] row = entryRowRect(visibleIndex);
        // One-pixel line two pixels above the row bottom, used as both divider and value bar.
        return new int[]{row[0], row[1] + ROW_H - 2, row[2], 1};
    }

    private int[] entryInputRect(ConfigEntry entry, int visibleIndex) {
        int y = entryRowRect(visibleIndex)[1] + 5;
        // Text fields are a third of the content width within 80..180 and end 3 pixels left of
        // reset, since text has no plus or minus.
        if (entry.type == ConfigType.STRING) {
            int w = Mth.m_14045_(contentRect()[2] / 3, 80, 180);
            return new int[]{entryResetX() - 3 - w, y, w, BTN_S};
        }
        // Number fields sit between minus and plus.
        return new int[]{entryPlusX() - 1 - entryInputW(), y, entryInputW(), BTN_S};
    }

    private static int[] inputBoxRect(int[] input) {
        // Same inset as the search box: 3 in from left and top, 2 short on the right, flush at the
        // bottom.
        return new int[]{input[0] + 3, input[1] + 3, input[2] - 5, input[3] - 3};
    }

    private int[] contentRect() {
        // Width is at least 1 and height at least 0, so divisions by ROW_H and rect tests stay
        // valid on tiny screens.
        int top = getContentTop();
        int x = contentX();
        return new int[]{x, top, Math.max(1, f_96543_ - x - MARGIN), Math.max(0, getContentBottom() - top)};
    }

    private int[] contentScrollRect() {
        int[] c = contentRect();
        // The wheel area reaches the right screen edge and one pixel below the content, covering
        // the scrollbar gutter.
        return new int[]{c[0], c[1], f_96543_ - c[0], c[3] + 1};
    }

    // Scrollbar sits inside the content's right edge.
    private int[] scrollbarRect() {
        int[] c = contentRect();
        // A 6-wide hit area around the 1-pixel track drawn at c[0] + c[2] - 2.
        return new int[]{c[0] + c[2] - 5, c[1], 6, c[3]};
    }

    private int[] statusRect() {
        // One line of STATUS_H directly above the footer.
        return new int[]{contentX(), f_96544_ - FOOTER_H - STATUS_H, Math.max(1, f_96543_ - contentX() - MARGIN), STATUS_H};
    }

    private int scrollThumbH() {
        // The visible share of the list times the content height, at least 12: content 130 and 20
        // rows (520 pixels) give 130 * 130 / 520 = 32.
        int h = getContentHeight();
        return Math.max(12, h * h / Math.max(1, currentFiltered.size() * ROW_H));
    }

    // One source positions every bound box: creation and per-frame slide. Boxes
    // whose row lies outside the content rect are hidden and lose focus.
    private void positionActiveInputs() {
        int[] content = contentRect();
        int allocated = allocatedRows();
        // Walks the same window as rebindVisibleInputs; boolean rows have no box and are skipped.
        for (int vi = 0; vi < allocated && scrollOffset + vi < currentFiltered.size(); vi++) {
            ConfigEntry entry = currentFiltered.get(scrollOffset + vi);
            EditBox box = inputBoxMap.get(entry.key);
            if (box == null) continue;
            // Runs every frame because the in-row offset changes without a rebind.
            int[] r = entryInputRect(entry, vi), inner = inputBoxRect(r);
            box.m_252865_(inner[0]); box.m_253211_(inner[1]);
            // Any vertical overlap counts: a field starting 10 above the content top with height
            // 14 still overlaps by 4 pixels.
            boolean inside = r[1] + r[3] > content[1] && r[1] < content[1] + content[3];
            box.m_94194_(inside);
            // A hidden box loses focus so keystrokes do not go to a field that cannot be seen.
            if (!inside) box.m_93692_(false);
            // Edited values get yellow text, matching the row title.
            box.m_94202_(editedValues.containsKey(entry.key) ? 0xFFE6DC5A : 0xFFEFE9DC);
        }
    }

    private void rebuildInputs() {
        // Refilters the tab and recomputes the scroll range: 20 rows (520 pixels) in 130 pixels of
        // content give 390.
        currentFiltered = filterEntries(ServerConfigRegistry.getEntriesForCategory(getSelectedCategory()));
        maxScrollPixels = Math.max(0, currentFiltered.size() * ROW_H - getContentHeight());
        // Re-targets the current target with 1 so it falls into the new range at once.
        scrollTo(scrollTargetPixels, 1);
        // Position and first row are recomputed here rather than on the next updateScroll, so the
        // rebind below uses a valid offset.
        visualScrollPixels = Mth.m_14008_(visualScrollPixels, 0, maxScrollPixels);
        scrollOffset = Mth.m_14045_((int) Math.floor((visualScrollPixels + 1.0e-6) / ROW_H), 0,
            Math.max(0, currentFiltered.size() - 1));
        rebindVisibleInputs();
    }

    /**
     * Height 26k + r gives k + 2 slots, and rowsToDraw is at most k + 1 + (r + 25) / 26, so it
     * never needs more: 130 pixels give 7.
     */
    private int allocatedRows() { return Math.max(0, getContentHeight() / ROW_H) + 2; }

    // The pool grows once and is rebound for scroll/filter changes. Rows
    // outside the content rect remain hidden and non-focusable.
    private void rebindVisibleInputs() {
        int allocated = allocatedRows();
        // The pool only grows here; slots are reused for any row.
        while (activeInputs.size() < allocated) {
            EditBox box = new EditBox(f_96547_, 0, 0, 1, 11, Component.m_237113_(""));
            box.m_94182_(false); box.m_94194_(false); m_7787_(box);
            activeInputs.add(box);
        }
        inputBoxMap.clear();
        // Everything is hidden and unfocused first, so slots left over from boolean rows or a
        // shorter list stay out of sight.
        for (EditBox box : activeInputs) { box.m_94194_(false); box.m_93692_(false); }
        for (int vi = 0; vi < allocated && scrollOffset + vi < currentFiltered.size(); vi++) {
            ConfigEntry e = currentFiltered.get(scrollOffset + vi);
            // Boolean rows leave their slot unused; slot vi always belongs to visible row vi.
            if (e.type == ConfigType.BOOL) continue;
            boolean isString = e.type == ConfigType.STRING;
            int[] r = inputBoxRect(entryInputRect(e, vi));
            EditBox box = activeInputs.get(vi);
            // The old responder is replaced before the text is set, so filling the box does not
            // record an edit for the entry it held before.
            box.m_94151_(t -> {});
            box.m_252865_(r[0]); box.m_253211_(r[1]); box.m_93674_(r[2]);
            box.m_94199_(isString ? 64 : 10);
            // The pending edit if any, otherwise the cached server value.
            Object val = editedValues.containsKey(e.key) ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);
            if (isString) {
                // Strings fall back to the default's text; numbers are formatted by type; a
                // non-number value shows the default; null leaves the field empty.
                box.m_94144_(val instanceof String s ? s : String.valueOf(e.defaultValue));
            } else if (val instanceof Number n) {
                box.m_94144_(e.type == ConfigType.DOUBLE ? fmtValue(e, n.doubleValue()) : String.valueOf(n.intValue()));
            } else if (val != null && e.defaultValue instanceof Number defNum) {
                box.m_94144_(e.type == ConfigType.DOUBLE ? fmtValue(e, defNum.doubleValue()) : String.valueOf(defNum.intValue()));
            } else {
                box.m_94144_("");
            }
            String key = e.key;
            ConfigType type = e.type;
            box.m_94151_(text -> {
                // Writes made by updateBox are ignored.
                if (programmaticBoxUpdate) return;
                // Text entries store each keystroke as typed.
                if (type == ConfigType.STRING) { editedValues.put(key, text); return; }
                try {
                    // Commas count as decimal points, so "1,5" reads as 1.5.
                    String normalized = text.replace(',', '.');
                    if (type == ConfigType.DOUBLE) {
                        double parsed = Double.parseDouble(normalized);
                        // Infinite and NaN results, such as from "1e999", are ignored.
                        if (Double.isFinite(parsed)) {
                            // The typed value is held within min and max before it is stored, and
                            // the rate tab is then rebalanced.
                            editedValues.put(key, Mth.m_14008_(parsed, e.min, e.max));
                            fillRateRest(e);
                        }
                    } else {
                        // Integers are bounded the same way; "3.5" fails to parse and the previous
                        // edit stays.
                        editedValues.put(key, Mth.m_14045_(Integer.parseInt(normalized), (int) e.min, (int) e.max));
                    }
                } catch (NumberFormatException ex) {
                    // Transient field state (empty, lone "-", "1e") - keep prior value.
                }
            });
            inputBoxMap.put(key, box);
        }
        // Sets visibility against the content rect and colours edited fields.
        positionActiveInputs();
    }

    // -- Render ---------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        long now = Util.m_137550_();
        // Scroll moves first so rows, boxes and scrollbar all use this frame's position.
        updateScroll(now);
        positionActiveInputs();
        // Only controls hovered during this frame count for the hover sound.
        hoverNow = null;

        g.m_280168_().m_85836_();
        // Everything until the matching pop is offset by the current shake.
        g.m_280168_().m_252880_(shake.dx(now), shake.dy(now), 0f);

        // The background overdraws 4 pixels on each side so the shake never exposes an edge.
        InkUi.tile(g, InkUi.CRUMPLE, -4, -4, f_96543_ + 8, f_96544_ + 8, 256, 256);
        drawSidebar(g, mx, my, now);
        drawHeader(g, mx, my, now);
        boolean descCut = drawCategoryHead(g);
        boolean isRate = isRateTab();
        if (isRate) drawRateStrip(g, mx, my, now);
        drawRows(g, mx, my, pt, now, isRate);
        drawScrollbar(g, mx, my, now);
        boolean statusCut = drawStatus(g, now);
        drawFooter(g, mx, my, now);
        // super draws after all custom layers, still inside the shake.
        super.m_88315_(g, mx, my, pt);
        g.m_280168_().m_85849_();

        // Plays only for a new hover target, at most once per 40, and only once the scroll has
        // settled, so rows sliding under a still cursor stay silent.
        if (hoverNow != null && !hoverNow.equals(hoverLast) && now - hoverSoundAt >= 40
            && Math.abs(visualScrollPixels - scrollTargetPixels) < 0.5) {
            play(SoundEvents.f_12634_, 1.8f, 0.12f);
            hoverSoundAt = now;
        }
        hoverLast = hoverNow;

        // No tooltip while the scrollbar is dragged.
        if (!draggingScrollbar) renderHoverTip(g, mx, my, isRate, descCut, statusCut);
    }

    private void renderHoverTip(GuiGraphics g, int mx, int my, boolean isRate, boolean descCut, boolean statusCut) {
        List<Component> tip = hoverTip(mx, my, isRate, descCut, statusCut);
        if (tip == null) return;
        // Wraps at half of f_96543_ within 160..320.
        int wrap = Math.max(160, Math.min(320, f_96543_ / 2));
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Component c : tip) lines.addAll(f_96547_.m_92923_(c, wrap));
        g.m_280245_(f_96547_, lines, mx, my);
    }

    // Only rows in view answer hover.
    private List<Component> hoverTip(int mx, int my, boolean isRate, boolean descCut, boolean statusCut) {
        // Checks go in order: rows, tabs, footer, rate actions, cut rate total, cut description,
        // cut status line; the first hit wins.
        int[] content = contentRect();
        // Only rows that are both drawn and present in the list.
        int rowEnd = Math.min(rowsToDraw(), currentFiltered.size() - scrollOffset);
        // Rows under the scrollbar do not answer, as in drawRows.
        if (inRect(mx, my, content) && !inRect(mx, my, scrollbarRect())) {
            for (int vi = 0; vi < rowEnd; vi++) if (inRect(mx, my, entryRowRect(vi))) return entryTip(currentFiltered.get(scrollOffset + vi), isRate);
        }
        for (int i = 0; i < categories.length && categories.length > 1; i++) {
            if (inRect(mx, my, tabRect(i))) {
                String desc = getCatDesc(categories[i]);
                // A tab without a description has no tooltip.
                return desc.isEmpty() ? null : List.of(
                    Component.m_237113_("\u00A7e\u00A7l" + getTabLabel(categories[i])), Component.m_237113_("\u00A77" + desc));
            }
        }
        for (FooterButton button : footerButtons) {
            if (button.contains(mx, my)) return List.of(Component.m_237113_("\u00A77" + button.tip));
        }
        if (isRate) {
            if (inRect(mx, my, rateActionRect(0))) return List.of(Component.m_237113_("\u00A77Scales all values in this tab so they sum to 100%."));
            if (inRect(mx, my, rateActionRect(1))) return List.of(Component.m_237113_("\u00A77Gives every entry in this tab the same chance."));
            if (rateSumCut != null && inRect(mx, my, rateStripRect()))
                return List.of(Component.m_237113_("\u00A77" + rateSumCut));
        }
        if (descCut && inRect(mx, my, headRect()))
            return List.of(Component.m_237113_("\u00A77" + getCatDesc(getSelectedCategory())));
        // Shows the recent message if within 3000, plus the wayfinder and key hints that
        // drawStatus may have dropped.
        if (statusCut && inRect(mx, my, statusRect())) {
            List<Component> tip = new ArrayList<>();
            if (statusMsg != null && Util.m_137550_() - statusAt < 3000)
                tip.add(Component.m_237113_("\u00A7f" + statusMsg));
            tip.add(Component.m_237113_("\u00A77" + WAYFINDER));
            tip.add(Component.m_237113_(categories.length > 1
                ? "\u00A78Tab = switch  |  Scroll = navigate" : "\u00A78Scroll = navigate"));
            return tip;
        }
        return null;
    }

    private List<Component> entryTip(ConfigEntry e, boolean isRate) {
        Object val = editedValues.containsKey(e.key) ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);
        List<Component> tip = new ArrayList<>();
        tip.add(Component.m_237113_("\u00A7e\u00A7l" + e.displayName));
        // Each tooltip line becomes its own component; lines starting "Keep " get the gold code.
        for (String part : e.tooltip.split("\n")) tip.add(Component.m_237113_((part.startsWith("Keep ") ? "\u00A76" : "\u00A77") + part));
        // Entries tied to a gamerule show its /gamerule name.
        String rule = ServerConfigRegistry.gameruleId(e.key);
        if (rule != null) tip.add(Component.m_237113_("\u00A78/gamerule " + rule));
        if (e.type == ConfigType.BOOL) {
            tip.add(Component.m_237113_("\u00A78Default: " + (Boolean.TRUE.equals(e.defaultValue) ? "ON" : "OFF")));
        } else if (e.type != ConfigType.STRING) {
            tip.add(Component.m_237113_("\u00A78Range: " + fmtRange(e) + "  |  Default: " + fmtDefault(e)));
            if (isTicks(e)) {
                // Ticks become seconds at 20 per second: 100 gives 5.0 seconds; a non-number value
                // gives 0.0.
                double v = val instanceof Number ? ((Number) val).doubleValue() : 0;
                tip.add(Component.m_237113_("\u00A7b= " + String.format("%.1f", v / 20.0) + " seconds"));
            }
        }
        if (isRate) {
            // A negative result means no chance line.
            double pct = ServerConfigRegistry.computeActualPercentFromMap(e.key, editedValues);
            // Odds are 100 / pct rounded: 2.5% gives 1 in 40; 0% shows no odds.
            if (pct >= 0) tip.add(Component.m_237113_("\u00A7a\u00A7lActual Chance: " + fmtRate(pct) + "%"
                + (pct > 0 ? "  (1 in " + Math.round(100.0 / pct) + ")" : "")));
        }
        return tip;
    }

    // -- Chrome ------------------------------------------------------------------

    private void drawSidebar(GuiGraphics g, int mx, int my, long now) {
        int sw = sidebarW();
        // A single tab has no sidebar.
        if (sw == 0) return;
        int top = HEADER_H + 1, bottom = f_96544_ - FOOTER_H;
        g.m_280509_(0, top, sw, bottom, SPINE);
        InkUi.tile(g, EDGE, sw, top, 12, bottom - top, 12, 64);

        int[] sel = tabRect(selectedTab);
        // The paper marker moves to the selected tab over REFRESH_MS.
        markerY.set(sel[1], REFRESH_MS, Tw.OUT_CUBIC, now);
        int markY = Math.round(markerY.get(now));
        // Drawn before the labels so the selected name lies on top of it.
        InkUi.paper(g, 2, markY, sw + 2, sel[3], 1f);

        final int n = categories.length;
        for (int i = 0; i < n; i++) {
            int[] r = tabRect(i);
            boolean selected = i == selectedTab;
            // The selected tab never hovers.
            float hov = hoverButton("tab:" + i, !selected && inRect(mx, my, r), now);
            float in = Tw.stagger(now, openAt, i, n, ROW_DELAY, ENTER_MS, ENTER_MS, Tw.OUT_QUINT);
            // A tab is on the paper while the marker is within half a tab height of it, so labels
            // turn dark as the marker passes.
            boolean onPaper = Math.abs(r[1] - markY) < r[3] / 2;
            int color = onPaper ? 0xFF0C0B0A : lerpColor(0xFFA89F8C, 0xFFEFE9DC, hov);

            // in at 1 leaves no entrance offset; hover adds up to 2 pixels.
            int dx = Math.round((in - 1f) * 10f) + Math.round(hov * 2f);
            int ty = r[1] + (r[3] - 8) / 2;
            String name = fittedTabName(categories[i], sw - 14);
            int nameW = f_96547_.m_92895_(name);
            g.m_280056_(f_96547_, name, MARGIN + dx, ty, InkUi.alpha(color, in), false);
            // A small red dot after the name marks tabs with pending edits.
            if (hasEditedCategory(categories[i]))
                g.m_280509_(MARGIN + dx + nameW + 2, ty + 2, MARGIN + dx + nameW + 5, ty + 5, 0xFFD8321F);
            // Counts show only when the sidebar is at least 84 wide.
            if (sw >= 84) {
                String count = String.valueOf(tabCounts[i]);
                g.m_280056_(f_96547_, count, sw - 4 - f_96547_.m_92895_(count) + dx, ty,
                    InkUi.alpha(onPaper ? 0xFF5A5246 : TEXT3, in), false);
            }
        }
    }

    private String fittedTabName(String category, int width) {
        String name = getTabLabel(category);
        // Too-long labels are cut to width minus 8 and end in "..".
        return f_96547_.m_92895_(name) > width ? f_96547_.m_92834_(name, Math.max(8, width - 8)) + ".." : name;
    }

    private boolean hasEditedCategory(String category) {
        // Keys begin with their category and a dot, as in Event Settings.boss_custom_id, so the
        // dot stops one category name matching a longer one that starts the same way.
        String prefix = category + ".";
        for (String key : editedValues.keySet()) if (key.startsWith(prefix)) return true;
        return false;
    }

    private void drawHeader(GuiGraphics g, int mx, int my, long now) {
        g.m_280509_(0, 0, f_96543_, HEADER_H, SPINE);
        g.m_280509_(0, HEADER_H, f_96543_, HEADER_H + 1, 0xFF2A2622);

        // Dark search field whose underline brightens on focus or hover.
        int[] s = searchRect();
        // The underline brightens while the box has focus or the mouse is over its frame.
        float focus = hoverProgress("search", searchBox != null && searchBox.m_93696_() || inRect(mx, my, s), now);
        g.m_280509_(s[0], s[1], s[0] + s[2], s[1] + s[3], 0xFF0C0B0A);
        g.m_280509_(s[0], s[1] + s[3] - 1, s[0] + s[2], s[1] + s[3], lerpColor(0xFF5A5246, 0xFFE8E0CE, focus));

        // rightEdge moves left past the pick button and the unsaved badge, leaving the title only
        // what remains.
        int rightEdge = s[0];
        if (pickButton != null) {
            int[] p = pickRect();
            drawButton(g, "pick", "Pick Boss Mob", p, mx, my, now, 0xFF5A5246, 0xFFEFE9DC);
            rightEdge = p[0];
        }
        int changes = editedValues.size();
        // The badge shows while any edit exists; unsavedCount glides so the number counts rather
        // than jumps.
        unsavedIn.set(changes > 0 ? 1f : 0f, REFRESH_MS, Tw.OUT_CUBIC, now);
        unsavedCount.set(changes, VALUE_MS, Tw.OUT_CUBIC, now);
        float slip = unsavedIn.get(now);
        if (slip > 0.01f) {
            String cs = Math.round(unsavedCount.get(now)) + " UNSAVED";
            int w = f_96547_.m_92895_(cs) + 12;
            rightEdge -= w + 6;
            // y goes from 4 - 20 = -16, above the screen, at slip 0 to 4 at slip 1.
            int y = 4 - Math.round((1f - slip) * 20f);
            InkUi.paper(g, rightEdge, y, w, 15, 1f);
            g.m_280056_(f_96547_, cs, rightEdge + 6, y + 4, 0xFF0C0B0A, false);
        }

        InkUi.image(g, InkUi.STAMP, 5, 3, 16, 16, 64, 64, 1f, 1f, 1f, 1f);

        String title = screenTitle.toUpperCase(Locale.ROOT);
        // Double scale when twice the title fits in the room right of the stamp; otherwise normal
        // scale, cut with ".." if even that is too wide.
        int room = Math.max(20, rightEdge - 26 - 6);
        int scale = f_96547_.m_92895_(title) * 2 <= room ? 2 : 1;
        if (f_96547_.m_92895_(title) * scale > room) title = f_96547_.m_92834_(title, Math.max(8, room - 10)) + "..";
        if (scale == 2) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(26, 3, 0); g.m_280168_().m_85841_(2, 2, 1);
            g.m_280056_(f_96547_, title, 0, 0, 0xFFEFE9DC, false);
            g.m_280168_().m_85849_();
        } else {
            g.m_280056_(f_96547_, title, 26, 7, 0xFFEFE9DC, false);
        }
    }

    private boolean drawCategoryHead(GuiGraphics g) {
        String cat = getSelectedCategory();
        String label = getTabLabel(cat).toUpperCase(Locale.ROOT);
        String desc = getCatDesc(cat);
        int[] head = headRect();
        int x = head[0], y = head[1] + 3;
        // A tall head shows the label at double scale and up to two wrapped description lines;
        // more than two lines count as cut.
        if (head[3] > 13) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0); g.m_280168_().m_85841_(2, 2, 1);
            g.m_280056_(f_96547_, label, 0, 0, 0xFFEFE9DC, false);
            g.m_280168_().m_85849_();
            List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(desc), Math.max(40, head[2] - MARGIN));
            for (int i = 0; i < Math.min(2, lines.size()); i++) g.m_280649_(f_96547_, lines.get(i), x, y + 17 + i * 10, 0xFFA89F8C, false);
            return lines.size() > 2;
        }
        // A short head puts label and description on one line.
        g.m_280056_(f_96547_, label, x, y, 0xFFEFE9DC, false);
        int descX = x + f_96547_.m_92895_(label) + 8;
        int maxW = head[0] + head[2] - MARGIN - descX;
        // With 24 pixels or less left the description is not drawn and counts as cut when it has
        // any text.
        if (maxW <= 24) return !desc.isEmpty();
        if (f_96547_.m_92895_(desc) <= maxW) { g.m_280056_(f_96547_, desc, descX, y, 0xFFA89F8C, false); return false; }
        g.m_280056_(f_96547_, f_96547_.m_92834_(desc, Math.max(8, maxW - 10)) + "...", descX, y, 0xFFA89F8C, false);
        return true;
    }

    // Rate total with a 0..150% track and the NORMALIZE / EQUAL actions.
    private void drawRateStrip(GuiGraphics g, int mx, int my, long now) {
        String cat = getSelectedCategory();
        // The total glides per category, so each tab's total starts from its own last value.
        double rateSum = animatedValue("rate-sum:" + cat, ServerConfigRegistry.sumRateCategoryFromMap(cat, editedValues), now);
        String sumText;
        int sumColor;
        // Bands: 99.5..100.5 balanced, above 150 heavily compressed, above 100.5 scales down,
        // anything lower scales up.
        if (rateSum >= 99.5 && rateSum <= 100.5) {
            sumText = String.format("TOTAL: %.2f%% \u2713 (perfectly balanced)", rateSum);
            sumColor = 0xFFEFE9DC;
        } else if (rateSum > 150) {
            sumText = String.format("TOTAL: %.2f%% (heavily compressed)", rateSum);
            sumColor = 0xFFE6DC5A;
        } else if (rateSum > 100.5) {
            sumText = String.format("TOTAL: %.2f%% (will scale down to 100)", rateSum);
            sumColor = 0xFFE6DC5A;
        } else {
            sumText = String.format("TOTAL: %.2f%% (will scale up to 100)", rateSum);
            sumColor = 0xFFE6DC5A;
        }

        int[] strip = rateStripRect();
        int[] normalize = rateActionRect(0);
        int textW = normalize[0] - strip[0] - 6;
        // Full text is kept for the tooltip only when it had to be cut.
        rateSumCut = f_96547_.m_92895_(sumText) > textW ? sumText : null;
        g.m_280056_(f_96547_, fit(sumText, textW), strip[0], strip[1] + 3, sumColor, false);
        int barW = strip[2] - MARGIN;
        int barY = strip[1] + RATE_H - 2;
        g.m_280509_(strip[0], barY, strip[0] + barW, barY + 1, RULE);
        // The bar maps 0..150 to the full width, so a total of 75 fills half.
        g.m_280509_(strip[0], barY, strip[0] + Math.round(barW * Mth.m_14036_((float) rateSum / 150f, 0f, 1f)), barY + 1, sumColor);
        int tick = strip[0] + barW * 2 / 3; // the 100-mark of the 0..150 track
        g.m_280509_(tick, barY - 1, tick + 1, barY + 2, 0xFFE8E0CE);
        drawButton(g, "rate-normalize", "NORMALIZE", normalize, mx, my, now, 0xFF5A5246, 0xFFEFE9DC);
        drawButton(g, "rate-equal", "EQUAL", rateActionRect(1), mx, my, now, 0xFF5A5246, 0xFFEFE9DC);
    }

    private void drawRows(GuiGraphics g, int mx, int my, float pt, long now, boolean isRate) {
        int[] content = contentRect();
        // Mob Spawning percentage rows get a label column.
        boolean isMobSpawn = getSelectedCategory().equals("Mob Spawning");
        boolean inList = inRect(mx, my, content) && !inRect(mx, my, scrollbarRect());
        // Outside the list the mouse is moved to -1000, so no row hovers there.
        int hx = inList ? mx : -1000, hy = inList ? my : -1000;
        g.m_280588_(content[0] - 4, content[1], content[0] + content[2], content[1] + content[3]);

        // rowsToDraw can exceed the entries left near the end of the list.
        int rowEnd = Math.min(rowsToDraw(), currentFiltered.size() - scrollOffset);
        for (int vi = 0; vi < rowEnd; vi++)
            drawRow(g, currentFiltered.get(scrollOffset + vi), vi, rowEnd, hx, hy, pt, now, isRate, isMobSpawn);

        // The empty message tells an empty tab from a search with no hits.
        if (currentFiltered.isEmpty()) {
            String none = searchFilter.isEmpty() ? "This tab has no entries." : "No entries match this search.";
            g.m_280056_(f_96547_, none, content[0] + (content[2] - f_96547_.m_92895_(none)) / 2, content[1] + content[3] / 2 - 4, 0xFFA89F8C, false);
        }
        g.m_280618_();
    }

    private void drawRow(GuiGraphics g, ConfigEntry e, int vi, int rows, int mx, int my,
                         float pt, long now, boolean isRate, boolean isMobSpawn) {
        int[] row = entryRowRect(vi);
        int x = row[0], y = row[1], w = row[2];
        boolean changed = editedValues.containsKey(e.key);
        Object value = changed ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);
        Object displayValue = value;
        // Numbers are drawn from a glide toward the real value so plus and minus steps move
        // smoothly; the real value still drives reset and toggle.
        if (value instanceof Number number) displayValue = animatedValue("entry:" + e.key, number.doubleValue(), now);
        // Each row enters by its index after rowsAt, restarting on tab switch.
        float in = Tw.stagger(now, rowsAt, vi, rows, ROW_DELAY, 120, ROW_DUR, Tw.OUT_QUINT);

        g.m_280168_().m_85836_();
        // Shifts the row right by up to 10 pixels while it enters.
        g.m_280168_().m_252880_(Math.round((1f - in) * 10f), 0, 0);

        float rowHover = hoverProgress("row:" + e.key, inRect(mx, my, row), now);
        if (rowHover > 0.01f)
            InkUi.image(g, WASH, x, y, w, ROW_H - 2, 256, ROW_H, 0.91f, 0.88f, 0.81f, 0.13f * rowHover);

        drawRange(g, e, vi, changed, displayValue, rowHover);

        // The red bar at the left grows in height as the change mark fades in.
        float mark = hoverProgress("changed:" + e.key, changed, now);
        if (mark > 0.01f) g.m_280509_(x - 4, y + 2, x - 2, y + 2 + Math.round((ROW_H - 5) * mark), 0xFFD8321F);

        // The name column ends where the type's controls begin.
        int controlsX = e.type == ConfigType.BOOL ? entryBoolRect(vi)[0]
            : e.type == ConfigType.STRING ? entryInputRect(e, vi)[0] : entryMinusX();
        // Mob percentage rows are INT entries with max 100 whose key contains .spawn_, .grade_ or
        // .type_.
        boolean mobPercentEntry = isMobSpawn && e.type == ConfigType.INT
            && e.max == 100 && (e.key.contains(".spawn_") || e.key.contains(".grade_") || e.key.contains(".type_"));
        // Rate and mob percentage rows reserve 42 pixels for the value column.
        int valueCol = (isRate || mobPercentEntry) ? 42 : 0;
        int nameW = Math.max(30, controlsX - x - 6 - valueCol);
        g.m_280056_(f_96547_, fit(e.displayName, nameW), x, y + 3, changed ? 0xFFE6DC5A : 0xFFEFE9DC, false);
        // Second line: default, range and, for tick values, seconds.
        g.m_280056_(f_96547_, fit(buildInfoLine(e, displayValue, isRate), nameW), x, y + ROW_H - 13, TEXT3, false);

        drawResetButton(g, e, value, entryResetRect(vi), mx, my, now);
        if (e.type == ConfigType.BOOL) {
            drawToggle(g, e, value, entryBoolRect(vi), mx, my, now);
        } else {
            if (e.type != ConfigType.STRING) {
                drawButton(g, "entry-minus:" + e.key, "-", entryMinusRect(vi), mx, my, now, 0xFF5A5246, 0xFFEFE9DC);
                drawButton(g, "entry-plus:" + e.key, "+", entryPlusRect(vi), mx, my, now, 0xFF5A5246, 0xFFEFE9DC);
                drawValueColumn(g, e, displayValue, entryMinusX() - 5, y + ROW_H - 17, isRate, mobPercentEntry, now);
            }
            drawInputField(g, e, entryInputRect(e, vi), changed, mx, my, pt, now);
        }

        // A dark overlay fades out while the row enters.
        if (in < 0.99f) g.m_280509_(x - 4, y, x + w, y + ROW_H, InkUi.alpha(0xFF0C0B0A, 1f - in));
        g.m_280168_().m_85849_();
    }

    private String fit(String text, int width) {
        // Cuts to width minus 10 and adds "..."; text that fits comes back unchanged.
        return f_96547_.m_92895_(text) > width ? f_96547_.m_92834_(text, Math.max(8, width - 10)) + "..." : text;
    }

    private void drawRange(GuiGraphics g, ConfigEntry e, int vi, boolean changed, Object displayValue, float rowHover) {
        int[] range = entryRangeRect(vi);
        int x = range[0], y = range[1], w = range[2];
        g.m_280509_(x, y, x + w, y + 1, lerpColor(RULE, 0xFF5A5246, rowHover));
        // Only numeric entries with a real range and a row wider than 20 get the fill, default
        // mark and knob.
        if (e.type == ConfigType.BOOL || e.type == ConfigType.STRING || e.max <= e.min || w <= 20) return;
        double numeric = displayValue instanceof Number ? ((Number) displayValue).doubleValue() : 0;
        // min 0, max 10, value 2.5 and width 200 give 50 pixels; values beyond the range fill
        // nothing or everything.
        int filled = (int) (w * Mth.m_14008_((numeric - e.min) / (e.max - e.min), 0, 1));
        int color = changed ? 0xFFD8321F : TEXT3;
        if (filled > 0) g.m_280509_(x, y, x + filled, y + 1, color);
        // A small mark above the line shows where the default sits.
        int defaultX = x + (int) (w * Mth.m_14008_((((Number) e.defaultValue).doubleValue() - e.min) / (e.max - e.min), 0, 1));
        g.m_280509_(defaultX, y - 2, defaultX + 1, y, 0xFF5A5246);
        g.m_280509_(x + filled - 1, y - 1, x + filled + 1, y + 2, changed ? 0xFFD8321F : 0xFFEFE9DC);
    }

    // Rate tabs show the actual chance; mob spawn percentages get a label.
    // Both are right-aligned against the minus button.
    private void drawValueColumn(GuiGraphics g, ConfigEntry e, Object displayValue, int right, int y, boolean isRate, boolean mobPercentEntry, long now) {
        if (isRate) {
            double percent = ServerConfigRegistry.computeActualPercentFromMap(e.key, editedValues);
            if (percent >= 0) {
                // The percentage glides under its own key.
                percent = animatedValue("rate:" + e.key, percent, now);
                String text = fmtRate(percent) + "%";
                // Zero is dim, below 1% yellow.
                int color = percent <= 0 ? TEXT3 : percent < 1 ? 0xFFE6DC5A : 0xFFEFE9DC;
                g.m_280056_(f_96547_, text, right - f_96547_.m_92895_(text), y, color, false);
            }
        }
        if (mobPercentEntry) {
            double rawValue = displayValue instanceof Number ? ((Number) displayValue).doubleValue() : 0;
            String label;
            int labelColor;
            // Zero or less reads NEVER, 100 or more reads 100%, others are whole percents, yellow
            // below 25.
            if (rawValue <= 0) {
                label = "NEVER";
                labelColor = TEXT3;
            } else if (rawValue >= 100) {
                label = "100%";
                labelColor = 0xFFEFE9DC;
            } else {
                label = String.format("%.0f%%", rawValue);
                labelColor = rawValue < 25 ? 0xFFE6DC5A : 0xFFEFE9DC;
            }
            g.m_280056_(f_96547_, label, right - f_96547_.m_92895_(label), y, labelColor, false);
        }
    }

    private void drawInputField(GuiGraphics g, ConfigEntry e, int[] r, boolean changed, int mx, int my, float pt, long now) {
        EditBox box = inputBoxMap.get(e.key);
        // box can be null when the entry has no bound box.
        boolean focused = box != null && box.m_93696_();
        float hov = hoverProgress("entry-focus:" + e.key, focused || inRect(mx, my, r), now);
        g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], 0xFF0C0B0A);
        g.m_280509_(r[0], r[1] + r[3] - 1, r[0] + r[2], r[1] + r[3], lerpColor(changed ? 0xFFD8321F : 0xFF5A5246, 0xFFE8E0CE, hov));
        // Drawn here, inside the row's translation, only when positionActiveInputs left it
        // visible.
        if (box != null && box.m_94213_()) box.m_88315_(g, mx, my, pt);
    }

    private void drawButton(GuiGraphics g, String id, String label, int[] r, int mx, int my, long now, int edge, int textColor) {
        float hov = hoverButton(id, inRect(mx, my, r), now);
        // A pressed button sinks 1 pixel; hover moves fill and edge toward light and the text
        // toward dark ink.
        int y = r[1] + (pressed(id, now) ? 1 : 0);
        g.m_280509_(r[0], y, r[0] + r[2], y + r[3], lerpColor(0xFF191613, 0xFFE8E0CE, hov));
        g.m_280637_(r[0], y, r[2], r[3], lerpColor(edge, 0xFFE8E0CE, hov));
        g.m_280056_(f_96547_, label, r[0] + (r[2] - f_96547_.m_92895_(label)) / 2, y + (r[3] - 8) / 2, lerpColor(textColor, 0xFF0C0B0A, hov), false);
    }

    private void drawResetButton(GuiGraphics g, ConfigEntry e, Object value, int[] r, int mx, int my, long now) {
        // Reset looks active when there is a pending edit or the current value is not the default.
        boolean differs = editedValues.containsKey(e.key) || value != null && !isDefault(e, value);
        drawButton(g, "entry-reset:" + e.key, "R", r, mx, my, now, differs ? TEXT3 : 0xFF2A2622, differs ? 0xFFEFE9DC : TEXT3);
    }

    private static boolean isDefault(ConfigEntry e, Object value) {
        // Numbers compare as doubles within 1e-9, so Integer 5 equals a Double 5.0 default; other
        // types use equals, and value must not be null.
        if (value instanceof Number v && e.defaultValue instanceof Number d) return Math.abs(v.doubleValue() - d.doubleValue()) < 1e-9;
        return value.equals(e.defaultValue);
    }

    private void drawToggle(GuiGraphics g, ConfigEntry e, Object val, int[] r, int mx, int my, long now) {
        // Anything but Boolean true, null included, shows OFF.
        boolean on = val instanceof Boolean b && b;
        String id = "entry-bool:" + e.key;
        float hov = hoverButton(id, inRect(mx, my, r), now);
        int x = r[0], y = r[1], w = r[2], h = r[3];
        if (on) {
            InkUi.paper(g, x, y, w, h, 0.88f + 0.12f * hov);
            long since = now - clickAt.getOrDefault(id, Long.MIN_VALUE / 2);
            // After a click the seal scales from 1.8 to 1.0 over 90, drawn with deg -4.
            float fall = since < 90 ? Tw.IN_CUBIC.at(Tw.clamp01(since / 90f)) : 1f; // the stamp falls
            drawCentered(g, SEAL, x + 9, y + h / 2, 10, 16, 1.8f - 0.8f * fall, -4f, fall);
            g.m_280056_(f_96547_, "ON", x + 16 + (w - 16 - f_96547_.m_92895_("ON")) / 2, y + 3, 0xFF0C0B0A, false);
        } else {
            g.m_280509_(x, y, x + w, y + h, lerpColor(0xFF0C0B0A, 0xFF2A2622, hov));
            g.m_280637_(x, y, w, h, lerpColor(0xFF5A5246, 0xFFA89F8C, hov));
            g.m_280637_(x + 4, y + 2, 10, 10, lerpColor(0xFF2A2622, 0xFF5A5246, hov));
            g.m_280056_(f_96547_, "OFF", x + 16 + (w - 16 - f_96547_.m_92895_("OFF")) / 2, y + 3, lerpColor(0xFFA89F8C, 0xFFEFE9DC, hov), false);
        }
    }

    /**
     * Translates to the centre, applies deg, scales, then draws centred on that point, so scaling
     * grows around the centre and not a corner.
     */
    private static void drawCentered(GuiGraphics g, ResourceLocation tex, int cx, int cy, int size, int texSize, float scale, float deg, float alpha) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(deg));
        g.m_280168_().m_85841_(scale, scale, 1f);
        InkUi.image(g, tex, -size / 2, -size / 2, size, size, texSize, texSize, 1f, 1f, 1f, alpha);
        g.m_280168_().m_85849_();
    }

    private void drawScrollbar(GuiGraphics g, int mx, int my, long now) {
        // No scrollbar when the list fits.
        if (maxScrollPixels <= 0) return;
        int[] c = contentRect(), hit = scrollbarRect();
        int x = c[0] + c[2] - 2;
        g.m_280509_(x, c[1], x + 1, c[1] + c[3], RULE);
        int thumbH = scrollThumbH();
        // The thumb travels the content height minus its own: at 195 of 390 with content 130 and
        // thumb 32 it sits 49 below the top.
        int thumbY = c[1] + (int) ((c[3] - thumbH) * (visualScrollPixels / maxScrollPixels));
        float hov = hoverProgress("scrollbar", draggingScrollbar || inRect(mx, my, hit), now);
        g.m_280509_(x - 1 - Math.round(hov), thumbY, x + 1, thumbY + thumbH, lerpColor(TEXT3, 0xFFE8E0CE, hov));
    }

    // Shows the last status message for three seconds, otherwise the entry
    // count, hints and the wayfinder. Returns whether anything was cut.
    private boolean drawStatus(GuiGraphics g, long now) {
        int[] s = statusRect();
        long since = now - statusAt;
        if (statusMsg != null && since < 3000) {
            // Full strength until 2600, then fades out by 3000.
            float fade = 1f - Tw.clamp01((since - 2600) / 400f);
            g.m_280056_(f_96547_, fit(statusMsg, s[2]), s[0], s[1], InkUi.alpha(0xFFE8E0CE, fade), false);
            // Cut when the message was wider than the line.
            return f_96547_.m_92895_(statusMsg) > s[2];
        }
        int tabTotal = ServerConfigRegistry.getEntriesForCategory(getSelectedCategory()).size();
        String left = currentFiltered.size() == tabTotal ? tabTotal + " entries" : currentFiltered.size() + " of " + tabTotal + " entries";
        String hints = categories.length > 1 ? "  |  Tab = switch  |  Scroll = navigate" : "  |  Scroll = navigate";
        // Hints are added only if entries, hints and wayfinder all fit with 12 to spare.
        boolean showHints = f_96547_.m_92895_(left + hints + WAYFINDER) + 12 <= s[2];
        if (showHints) left += hints;
        g.m_280056_(f_96547_, left, s[0], s[1], TEXT3, false);
        int room = s[2] - f_96547_.m_92895_(left) - 12;
        String way = fit(WAYFINDER, room);
        g.m_280056_(f_96547_, way, s[0] + s[2] - f_96547_.m_92895_(way), s[1], 0xFFA89F8C, false);
        // Cut means the hints were dropped or the wayfinder shortened.
        return !showHints || !way.equals(WAYFINDER);
    }

    // Footer bar: Save is drawn on paper with a seal, the rest as ink buttons.
    private void drawFooter(GuiGraphics g, int mx, int my, long now) {
        int top = f_96544_ - FOOTER_H;
        g.m_280509_(0, top, f_96543_, f_96544_, SPINE);
        g.m_280509_(0, top, f_96543_, top + 1, 0xFF2A2622);
        // Index 0 is Save, drawn on paper; Reset All (3) gets a red edge.
        for (int i = 0; i < footerButtons.size(); i++) {
            FooterButton b = footerButtons.get(i);
            if (i == 0) drawSaveButton(g, b, mx, my, now);
            else drawButton(g, "footer:" + i, b.label, b.rect, mx, my, now, i == 3 ? 0xFFD8321F : TEXT3, 0xFFEFE9DC);
        }
    }

    private void drawSaveButton(GuiGraphics g, FooterButton b, int mx, int my, long now) {
        int[] r = b.rect;
        boolean dirty = !editedValues.isEmpty();
        float hov = hoverButton("footer:0", b.contains(mx, my), now);
        int y = r[1] + (pressed("footer:0", now) ? 1 : 0);
        // Paper is stronger with pending edits, and hover adds 0.1.
        InkUi.paper(g, r[0], y, r[2], r[3], (dirty ? 0.9f : 0.62f) + 0.1f * hov);
        int textX = r[0] + (r[2] - f_96547_.m_92895_(b.label)) / 2;
        if (dirty) {
            textX += 6; // make room for the seal without letting them crowd
            InkUi.image(g, SEAL, textX - 13, y + 3, 10, 10, 16, 16, 1f, 1f, 1f, 1f);
        }
        g.m_280056_(f_96547_, b.label, textX, y + 4, 0xFF0C0B0A, false);

        long since = now - saveStampAt;
        // After a save with edits the big stamp lands within 90 and fades between 300 and 600.
        if (since >= 0 && since < 600) {
            float fall = since < 90 ? Tw.IN_CUBIC.at(since / 90f) : 1f;
            float alpha = fall * (1f - Tw.clamp01((since - 300) / 300f));
            if (alpha > 0.01f)
                drawCentered(g, InkUi.STAMP, r[0] + r[2] / 2, y + r[3] / 2, 32, 64, 1.6f - 0.6f * fall, -6f, alpha);
        }
    }

    // -- Input ----------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Only the primary button gets custom handling here.
        if (btn != 0) return super.m_6375_(mx, my, btn);
        long now = Util.m_137550_();

        // Focus goes to the matching widget and the wrapper runs directly; returning here keeps
        // super from handing the same click to the widget again.
        for (FooterButton footerButton : footerButtons) if (footerButton.contains(mx, my)) {
            m_7522_(footerButton.widget);
            footerButton.action.run();
            return true;
        }

        String cat = getSelectedCategory();
        // Normalize and equalize rewrite the whole tab into editedValues, drop pins and baseline,
        // then rebuild so the boxes show the new values.
        if (isRateTab()) {
            if (inRect(mx, my, rateActionRect(0))) {
                clickAt.put("rate-normalize", now);
                play(SoundEvents.f_12634_, 1.2f, 0.25f);
                int n = ServerConfigRegistry.normalizeRateCategoryIntoMap(cat, editedValues);
                releasePins(cat); rebuildInputs();
                msg("\u00A7a" + n + " entries normalized to sum 100%");
                return true;
            }
            if (inRect(mx, my, rateActionRect(1))) {
                clickAt.put("rate-equal", now);
                play(SoundEvents.f_12634_, 1.2f, 0.25f);
                int n = ServerConfigRegistry.equalizeRateCategoryIntoMap(cat, editedValues);
                releasePins(cat); rebuildInputs();
                // Reports 100 / n each, e.g. 8 entries at 12.50%; n of 0 counts as 1.
                msg("\u00A7a" + n + " entries equalized to " + String.format("%.2f%%", 100.0 / Math.max(n, 1)) + " each");
                return true;
            }
        }

        for (int i = 0; i < categories.length && categories.length > 1; i++) {
            // Clicking the selected tab falls through to later checks.
            if (inRect(mx, my, tabRect(i)) && i != selectedTab) { selectTab(i); return true; }
        }

        // A press on the scrollbar starts a drag and moves the thumb under the cursor.
        if (maxScrollPixels > 0 && inRect(mx, my, scrollbarRect())) { draggingScrollbar = true; dragScrollbar(my); return true; }

        int[] content = contentRect();
        int vis = rowsToDraw();
        for (int vi = 0; vi < vis && scrollOffset + vi < currentFiltered.size(); vi++) {
            ConfigEntry e = currentFiltered.get(scrollOffset + vi);
            // The content rect is checked too, since partly scrolled rows reach above and below
            // it.
            if (!inRect(mx, my, entryRowRect(vi)) || !inRect(mx, my, content)) continue;

            if (inRect(mx, my, entryResetRect(vi))) {
                clickAt.put("entry-reset:" + e.key, now);
                play(SoundEvents.f_12634_, 0.9f, 0.22f);
                // Reset stores the default as an edit, so Save sends it; a double also rebalances
                // its rate tab.
                editedValues.put(e.key, e.defaultValue);
                if (e.type == ConfigType.DOUBLE) fillRateRest(e);
                updateBox(e);
                return true;
            }
            if (e.type == ConfigType.BOOL) {
                if (inRect(mx, my, entryBoolRect(vi))) {
                    Object cv = editedValues.containsKey(e.key) ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);
                    // A missing or non-Boolean value flips to true.
                    boolean next = !(cv instanceof Boolean) || !(Boolean) cv;
                    editedValues.put(e.key, next);
                    clickAt.put("entry-bool:" + e.key, now);
                    play(next ? SoundEvents.f_12632_ : SoundEvents.f_12631_, 1.2f, 0.35f);
                    return true;
                }
            } else if (e.type == ConfigType.STRING) {
                // Text rows pass the click on so their box can take focus.
                return super.m_6375_(mx, my, btn);
            } else {
                if (inRect(mx, my, entryMinusRect(vi))) { clickAt.put("entry-minus:" + e.key, now); play(SoundEvents.f_12634_, 1.4f, 0.18f); adjust(e, -1); return true; }
                if (inRect(mx, my, entryPlusRect(vi))) { clickAt.put("entry-plus:" + e.key, now); play(SoundEvents.f_12634_, 1.6f, 0.18f); adjust(e, 1); return true; }
            }
        }

        // A visible box under the cursor outside the content rect is hidden so
        // it cannot take the click.
        if (!inRect(mx, my, content)) {
            for (EditBox box : activeInputs) if (box.m_94213_() && box.m_5953_(mx, my)) box.m_94194_(false);
        }

        // The frame drawn around the search box forwards to the box, so the
        // whole field is clickable.
        int[] search = searchRect();
        // A click on the frame's left edge at s[0] is moved to s[0] + 3, inside the box.
        if (inRect(mx, my, search)) return super.m_6375_(
            Mth.m_14008_(mx, search[0] + 3, search[0] + search[2] - 3),
            Mth.m_14008_(my, search[1] + 3, search[1] + search[3] - 1), btn);

        // Same for the input field frames of the visible rows: clicks are
        // clamped into the inner box area.
        for (int vi = 0; inRect(mx, my, content) && vi < vis && scrollOffset + vi < currentFiltered.size(); vi++) {
            ConfigEntry e = currentFiltered.get(scrollOffset + vi);
            if (e.type == ConfigType.BOOL) continue;
            int[] field = entryInputRect(e, vi);
            if (inRect(mx, my, field)) return super.m_6375_(
                Mth.m_14008_(mx, field[0] + 3, field[0] + field[2] - 3),
                Mth.m_14008_(my, field[1] + 3, field[1] + field[3] - 1), btn);
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        // While dragging, every move maps straight to a scroll position.
        if (draggingScrollbar) { dragScrollbar(my); return true; }
        return super.m_7979_(mx, my, btn, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        // Any release ends a scrollbar drag.
        draggingScrollbar = false;
        return super.m_6348_(mx, my, btn);
    }

    private void dragScrollbar(double my) {
        // Follows the mouse directly (a drag animates nothing).
        int[] c = contentRect();
        // Centres the thumb on the cursor: content 130, thumb 32, cursor 65 below the top give t =
        // (65 - 16) / 98 = 0.5, so 195 of 390 pixels.
        int thumbH = scrollThumbH();
        double t = (my - c[1] - thumbH / 2.0) / Math.max(1, c[3] - thumbH);
        scrollTo(Mth.m_14008_(t, 0, 1) * maxScrollPixels, 1);
    }

    // Each notch moves the glide target by one row; the easing carries the scroll.
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (inRect(mx, my, contentScrollRect())) {
            // A notch of delta 1 moves the target up one ROW_H of 26; scrollTo keeps it in range.
            scrollTo(scrollTargetPixels - delta * ROW_H, 180);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mod) {
        // Cycles tabs only when search is not focused, wrapping from the last tab to the first.
        if (key == 258 && !searchBox.m_93696_() && categories.length > 1) { // Tab
            selectTab((selectedTab + 1) % categories.length);
            return true;
        }
        return super.m_7933_(key, scan, mod);
    }

    private void selectTab(int index) {
        // Switching tabs returns to the top and restarts the row entrance.
        selectedTab = index;
        resetScrollPosition();
        rowsAt = Util.m_137550_();
        play(SoundEvents.f_11713_, 1.1f, 0.35f);
        rebuildInputs();
    }

    // -- Small helpers --------------------------------------------------------

    private boolean isRateTab() {
        String cat = getSelectedCategory();
        // Rate tabs are known by exact name; adjust and isRateEntry check the same three names.
        return cat.equals("CT Roll Rates") || cat.equals("Clan Rates")
            || cat.equals("Trait Roll Rates");
    }

    private int getContentTop() {
        // Content begins below the header line and the category head, plus the rate strip on rate
        // tabs.
        return HEADER_H + 1 + headH() + (isRateTab() ? RATE_H : 0);
    }

    private int getContentBottom() {
        // One pixel separates content from the status line.
        return f_96544_ - FOOTER_H - STATUS_H - 1;
    }

    private int getContentHeight() { return contentRect()[3]; }

    private int rowsToDraw() {
        // Counts partly shown rows: content 130 with offset 1 gives (130 + 1 + 25) / 26 = 6, one
        // more than whole rows.
        return (getContentHeight() + visualRowPixelOffset() + ROW_H - 1) / ROW_H;
    }

    private int visualRowPixelOffset() {
        // Pixels scrolled into the first row, within 0..ROW_H: 60 - 2 * 26 = 8.
        double pixelsWithinFirstRow = visualScrollPixels - scrollOffset * (double) ROW_H;
        return Mth.m_14045_((int) Math.round(pixelsWithinFirstRow), 0, ROW_H);
    }

    private void resetScrollPosition() {
        // All four scroll values go back to row 0, scrollAnim included, so the new list opens at
        // its top.
        scrollOffset = 0;
        scrollTargetPixels = 0;
        visualScrollPixels = 0;
        scrollAnim = new Tw.V(0f);
    }

    private void adjust(ConfigEntry e, int dir) {
        Object cv = editedValues.containsKey(e.key) ? editedValues.get(e.key) : ServerConfigClientCache.getValue(e.key);
        if (e.type == ConfigType.DOUBLE) {
            // A missing or non-number value steps from the default.
            double v = cv instanceof Number ? ((Number) cv).doubleValue() : ((Number) e.defaultValue).doubleValue();
            boolean isRate = "CT Roll Rates".equals(e.category)
                || "Clan Rates".equals(e.category)
                || "Trait Roll Rates".equals(e.category);
            double next;
            if (isRate) {
                // Rate entries step by a tenth of the value's order of
                // magnitude; Shift makes the step ten times larger.
                double step = v > 0 ? Math.pow(10.0, Math.floor(Math.log10(v)) - 1.0) : 0.01;
                if (Screen.m_96638_()) step *= 10;
                next = v + dir * step;
                // v 1 with Shift steps by 1.0 to 0, so it becomes 1 - 0.1 = 0.9 instead.
                if (dir < 0 && v > 0 && next <= 0) next = v - step / 10.0; // stay above zero
                // Rounding to 8 decimals drops binary noise such as 0.30000000000000004.
                next = Math.round(next * 1.0e8) / 1.0e8;
            } else {
                // Other doubles step by max: up to 2 by 0.05, up to 5 by 0.1, up to 100 by 1, else
                // 10, then round to 2 decimals.
                double step = e.max <= 2.0 ? 0.05 : e.max <= 5.0 ? 0.1 : e.max <= 100.0 ? 1.0 : 10.0;
                next = Math.round((v + dir * step) * 100.0) / 100.0;
            }
            // Held within min and max, then the rate tab is rebalanced.
            editedValues.put(e.key, Mth.m_14008_(next, e.min, e.max));
            fillRateRest(e);
        } else {
            int v = cv instanceof Number ? ((Number) cv).intValue() : ((Number) e.defaultValue).intValue();
            // Integers step 1, 5, 10 or 100 for max up to 10, 100, 1000 or beyond.
            int step = e.max <= 10 ? 1 : e.max <= 100 ? 5 : e.max <= 1000 ? 10 : 100;
            editedValues.put(e.key, Mth.m_14045_(v + dir * step, (int) e.min, (int) e.max));
        }
        // The bound box, if any, shows the new value.
        updateBox(e);
    }

    private void updateBox(ConfigEntry e) {
        EditBox box = inputBoxMap.get(e.key);
        // Entries without a box in view need no update.
        if (box == null) return;
        // Pending edit, else cached value, else the default.
        Object v = editedValues.getOrDefault(e.key, ServerConfigClientCache.getValue(e.key));
        if (v == null) v = e.defaultValue;
        // The flag stops the responder from turning this write into an edit and calling
        // fillRateRest, which calls updateBox again.
        programmaticBoxUpdate = true;
        try {
            if (e.type == ConfigType.STRING) box.m_94144_(v instanceof String s ? s : String.valueOf(e.defaultValue));
            else box.m_94144_(e.type == ConfigType.DOUBLE ? fmtValue(e, ((Number) v).doubleValue()) : String.valueOf(((Number) v).intValue()));
        } finally { programmaticBoxUpdate = false; }
    }

    // After a rate edit the other entries absorb the difference toward 100%,
    // pinned ones hold; normalize, equalize and resets release the pins.
    private void fillRateRest(ConfigEntry changed) {
        // Only categories accepted by keepsRatesAt100 are rebalanced.
        if (!ServerConfigRegistry.keepsRatesAt100(changed.category)) return;
        // A new key starts a new edit and snapshots the others; typing 2 then 25 in one field
        // makes the second fill start from the values before the 2, not from those rebalanced for
        // it.
        if (!changed.key.equals(rateEditKey)) {
            rateEditKey = changed.key;
            rateBaseline.clear();
            for (ConfigEntry other : ServerConfigRegistry.getEntriesForCategory(changed.category)) {
                if (other.key.equals(changed.key)) continue;
                Object v = editedValues.containsKey(other.key) ? editedValues.get(other.key) : ServerConfigClientCache.getValue(other.key);
                if (v instanceof Number n) rateBaseline.put(other.key, n.doubleValue());
            }
        }
        rateBaseline.forEach(editedValues::put); // every fill recomputes from the edit-start values
        // The edited key is pinned, so later edits to other keys leave it as set.
        pinnedRates.add(changed.key);
        ServerConfigRegistry.fillRateRestTo100(changed.category, changed.key, editedValues, pinnedRates);
        // Other rows' boxes are refreshed; the edited box keeps what was typed.
        for (ConfigEntry other : ServerConfigRegistry.getEntriesForCategory(changed.category))
            if (!other.key.equals(changed.key)) updateBox(other);
    }

    private static boolean isRateEntry(ConfigEntry e) {
        return "CT Roll Rates".equals(e.category)
            || "Clan Rates".equals(e.category)
            || "Trait Roll Rates".equals(e.category);
    }

    // Rate entries use significant digits, the rest two decimals.
    private static String fmtValue(ConfigEntry e, double v) {
        return isRateEntry(e) ? fmtRate(v) : fmtD(v);
    }

    // Four significant digits, trailing zeros stripped.
    private static String fmtRate(double v) {
        // Zero, negative, NaN and infinite values print as 0.
        if (v <= 0 || !Double.isFinite(v)) return "0";
        // 0.123456 prints 0.1235, 2.5 prints 2.5, and 100 prints 100 because toPlainString avoids
        // 1E+2.
        return new BigDecimal(v).round(new MathContext(4)).stripTrailingZeros().toPlainString();
    }

    private List<ConfigEntry> filterEntries(List<ConfigEntry> entries) {
        // An empty filter returns the registry's list itself.
        if (searchFilter.isEmpty()) return entries;
        List<ConfigEntry> r = new ArrayList<>();
        for (ConfigEntry e : entries) {
            // A match in name, key or tooltip keeps the entry; searchFilter is already lower case.
            if (e.displayName.toLowerCase().contains(searchFilter)
                || e.key.toLowerCase().contains(searchFilter)
                || e.tooltip.toLowerCase().contains(searchFilter))
                r.add(e);
        }
        return r;
    }

    private String buildInfoLine(ConfigEntry e, Object val, boolean isRate) {
        // Booleans and strings show only the default; numbers add the range and, for tick values,
        // seconds, as 100 gives (5.0s).
        if (e.type == ConfigType.BOOL) return "Default: " + (Boolean.TRUE.equals(e.defaultValue) ? "ON" : "OFF");
        if (e.type == ConfigType.STRING) return "Default: " + fmtDefault(e);
        StringBuilder sb = new StringBuilder();
        sb.append("Default: ").append(fmtDefault(e));
        sb.append("  |  ").append(fmtRange(e));
        if (isTicks(e) && val instanceof Number) {
            double ticks = ((Number) val).doubleValue();
            sb.append("  (").append(String.format("%.1fs", ticks / 20.0)).append(")");
        }
        return sb.toString();
    }

    private static boolean isTicks(ConfigEntry e) {
        // Tick values are found by words in name or tooltip, so any entry mentioning duration or
        // cooldown is shown in seconds too.
        String low = (e.displayName + " " + e.tooltip).toLowerCase();
        return low.contains("tick") || low.contains("duration") || low.contains("cd (tick")
            || low.contains("cd)") || low.contains("cooldown");
    }

    // -- Actions ----------------------------------------------------------------

    private void saveChanges() {
        // An empty save only reports. Otherwise the edits go out in one message and into the
        // client cache so rows show them as current, then edits and baseline are cleared.
        if (editedValues.isEmpty()) { msg("\u00A77No changes to save."); return; }
        JujutsucraftaddonModNetworkHandler.sendToServer(new ServerConfigUpdateMessage(editedValues));
        for (Map.Entry<String, Object> en : editedValues.entrySet())
            ServerConfigClientCache.setValue(en.getKey(), en.getValue());
        editedValues.clear();
        rateBaseline.clear();
        rateEditKey = null;
        rebuildInputs();
        msg("\u00A7aChanges saved!");
    }

    private void releasePins(String category) {
        // Unpins only this category's keys and forgets the edit baseline.
        for (ConfigEntry e : ServerConfigRegistry.getEntriesForCategory(category)) pinnedRates.remove(e.key);
        rateBaseline.clear();
        rateEditKey = null;
    }

    private void resetTab() {
        // Stores every default of the selected tab as an edit; nothing is sent until Save.
        for (ConfigEntry e : ServerConfigRegistry.getEntriesForCategory(getSelectedCategory()))
            editedValues.put(e.key, e.defaultValue);
        releasePins(getSelectedCategory());
        // A rates reset leaves a sum of 100%, not the sum of the defaults.
        if (ServerConfigRegistry.keepsRatesAt100(getSelectedCategory()))
            ServerConfigRegistry.normalizeRateCategoryIntoMap(getSelectedCategory(), editedValues);
        rebuildInputs();
        msg("\u00A7eTab reset to defaults (save to apply)");
    }

    private void resetAll() {
        editedValues.clear();
        pinnedRates.clear();
        rateBaseline.clear();
        rateEditKey = null; // pin intent does not survive a whole-menu reset
        // Identity check: only the shared ALL_CATEGORIES array counts as the full menu.
        boolean allCategories = categories == ServerConfigRegistry.ALL_CATEGORIES;
        if (allCategories) {
            for (ConfigEntry e : ServerConfigRegistry.getAllEntries())
                editedValues.put(e.key, e.defaultValue);
        } else {
            for (String cat : categories)
                for (ConfigEntry e : ServerConfigRegistry.getEntriesForCategory(cat))
                    editedValues.put(e.key, e.defaultValue);
        }
        // Rate categories are normalized after the defaults so they total 100.
        for (String cat : categories)
            if (ServerConfigRegistry.keepsRatesAt100(cat))
                ServerConfigRegistry.normalizeRateCategoryIntoMap(cat, editedValues);
        // Unlike resetTab this saves at once: cache first, then one message with all defaults.
        for (Map.Entry<String, Object> en : editedValues.entrySet())
            ServerConfigClientCache.setValue(en.getKey(), en.getValue());
        JujutsucraftaddonModNetworkHandler.sendToServer(new ServerConfigUpdateMessage(editedValues));
        // Counted before clearing, for the status message.
        int resetCount = editedValues.size();
        editedValues.clear();
        pinnedRates.clear();
        rateBaseline.clear();
        rateEditKey = null;
        rebuildInputs();
        if (allCategories) {
            msg("\u00A7c\u00A7lALL config values reset to defaults and saved!");
        } else {
            msg("\u00A7c\u00A7l" + resetCount + " config values reset to defaults and saved!");
        }
    }

    private void discardChanges() {
        // Drops edits, pins and baseline; rows fall back to cached values.
        editedValues.clear();
        pinnedRates.clear();
        rateBaseline.clear();
        rateEditKey = null;
        rebuildInputs();
        msg("\u00A77Changes discarded.");
    }

    private void reloadFromDisk() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Sends the reload command through p.f_108617_; with no player or no f_108617_ nothing is
        // sent and no message shows.
        if (p != null && p.f_108617_ != null) {
            p.f_108617_.m_246623_("jjkuserverchange reload");
            msg("\u00A79Reload sent, values re-read from disk and applied to the world \u2014 re-open the menu to see fresh values.");
        }
    }

    private void msg(String text) {
        // The status line keeps the text after ChatFormatting.m_126649_ for 3000; the player gets
        // the raw text with the [JJKUR] prefix.
        statusMsg = ChatFormatting.m_126649_(text);
        statusAt = Util.m_137550_();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null) p.m_5661_(Component.m_237113_("[JJKUR] " + text), true);
    }

    // -- Formatting ---------------------------------------------------------------

    private String getSelectedCategory() {
        // Repairs selectedTab before each read, so it never indexes past categories.
        selectedTab = Mth.m_14045_(selectedTab, 0, categories.length - 1);
        return categories[selectedTab];
    }

    private String getTabLabel(String cat) {
        switch (cat) {
            case "General Settings": return "General";
            case "GameRules": return "Rules";
            case "CT Roll Rates": return "CT Rate";
            case "Clan Rates": return "Clan %";
            case "Trait Roll Rates": return "Trait %";
            case "CT Tuning": return "CT Tune";
            case "Misc Tuning": return "Misc";
            case "Trait Bonuses": return "Traits";
            case "Clan Bonuses": return "Clans";
            case "Cursed Points": return "CC";
            case "Races": return "Races";
            case "Professions": return "Prof";
            case "Mob Spawning": return "Mobs";
            case "Event Settings": return "Events";
            // Unknown categories use their first six characters, e.g. "Weather Tuning" becomes
            // "Weathe".
            default: return cat.substring(0, Math.min(6, cat.length()));
        }
    }

    private String getCatDesc(String cat) {
        switch (cat) {
            case "General Settings": return "General server settings";
            case "GameRules": return "Server game rules and toggles";
            case "CT Roll Rates": {
                // Rate descriptions include the live total with pending edits.
                double sum = ServerConfigRegistry.sumRateCategoryFromMap(cat, editedValues);
                return String.format("Each value is the chance in percent. Change one and the others adjust so the total stays 100. Sum now %.2f. Legendary CTs also use legendary_rarity_multiplier in General Settings.", sum);
            }
            case "Clan Rates": {
                double sum = ServerConfigRegistry.sumRateCategoryFromMap(cat, editedValues);
                return String.format("Each value is the chance in percent. Change one and the others adjust so the total stays 100. Sum now %.2f. Legendary clans also use legendary_clan_rarity_multiplier in General Settings. The Mythic Clan Changer ignores these values.", sum);
            }
            case "Trait Roll Rates": {
                double sum = ServerConfigRegistry.sumRateCategoryFromMap(cat, editedValues);
                return String.format("Trait roll %% \u2014 Honored/Fallen=Legendary, Heavenly Restriction=Rare, rest=Common. Sum now %.1f. Admin traits (Vessel One (WIP), Cursed Queen, Sword Master) are NOT here.", sum);
            }
            case "CT Tuning": return "Per-CT cooldown \u00d7 multiplier and enabled flag. 1.0 = vanilla. Enabled=false hides the CT from cycling.";
            case "Misc Tuning": return "Global JJC tuning \u2014 Black Flash chance, Six Eyes CE reduction, Sukuna Finger CE / cost multiplier.";
            case "Trait Bonuses": return "Trait stat multipliers (higher = stronger)";
            case "Clan Bonuses": return "Clan bonus multipliers";
            case "Cursed Points": return "Cursed Coins earned per action";
            case "Races": return "Race perks: Sorcerer CE regen, Cursed Spirit regeneration, Incarnated Sorcerer attribute bonuses";
            case "Professions": return "Profession leveling and the level-5 specials (Warrior Rage, Healer Field, Sage Tame, Black Magic)";
            case "Mob Spawning": return "Mob spawn rates \u2014 100% = always, 0% = never spawns";
            case "Event Settings": return "Event settings for /jjkuevent: boss pool, boss buffs, durations, and treasure radius";
            // An empty description suppresses the tab tooltip.
            default: return "";
        }
    }

    private static String fmtD(double v) {
        // Whole numbers print with .0, so 3 gives 3.0; others use two decimals in Locale.ROOT, so
        // 1.5 gives 1.50.
        if (v == (int) v) return (int) v + ".0";
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private String fmtRange(ConfigEntry e) {
        // Double ranges use two decimals, integer ranges whole numbers, other types an empty
        // string.
        return e.type == ConfigType.DOUBLE
            ? String.format(Locale.ROOT, "%.2f - %.2f", e.min, e.max)
            : e.type == ConfigType.INT ? (int) e.min + " - " + (int) e.max : "";
    }

    private String fmtDefault(ConfigEntry e) {
        // Defaults use the same formatting as values, so rate defaults get four significant
        // digits.
        return e.type == ConfigType.DOUBLE ? fmtValue(e, ((Number) e.defaultValue).doubleValue())
            : e.type == ConfigType.INT ? String.valueOf(((Number) e.defaultValue).intValue())
            : String.valueOf(e.defaultValue);
    }

    // The game keeps running while this menu is open.
    @Override
    public boolean m_7043_() { return false; }
}
