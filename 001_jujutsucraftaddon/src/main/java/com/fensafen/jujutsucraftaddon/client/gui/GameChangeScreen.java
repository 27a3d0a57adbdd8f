package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.screens.InkUi;
import com.fensafen.jujutsucraftaddon.client.screens.Tw;
import com.fensafen.jujutsucraftaddon.network.GameChangePacket;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class GameChangeScreen extends Screen {

    private record AbilityListRow(AbilityRegistry.Ability ability, int y, int rowIndex, String header) {}
    private record FooterButton(String label, Runnable action, int x, int y, int w, int h) {
        int[] rect() { return new int[]{x, y, w, h}; }
        boolean contains(double mx, double my) {
            return GameChangeScreen.inRect(mx, my, rect());
        }
    }

    private int dailyDetailType = -1;

    private boolean showCustomList = false;
    private boolean showCustomCreate = false;
    private boolean showItemPicker = false;
    private boolean showAllItemsPicker = false;

    private boolean showEntityPicker = false;
    private EditBox createNameBox, createAdvBox, createDescBox;

    private boolean showServerList = false;

    private static final int FOOTER_H = 28;

    private static final int ROW_HEIGHT = 26;
    private static final int GROUP_HEADER_H = 22;
    private static final int GROUP_W = 112;
    private static final int GROUP_ROW_H = 13;
    private static final int GROUP_RAIL_MIN_CONTENT = 480;

    private static final int MISC_TOP = 34;
    private static final int MISC_ROW_H = 48;

    private static final int TIP_DELAY_MS = 250;

    private static final int LIST_LINE = 11;

    private static final int GHOST = 0xFF221E1A;
    private static final int GHOST_HOT = 0xFF35302A;

    private static final int OFF_TEXT = 0xFF7A7264;

    private static final int BTN_PAPER = 0;
    private static final int BTN_INK = 1;
    private static final int BTN_RED = 2;
    private static final int BTN_OFF = 3;

    public enum Tab {
        DAMAGE  ("Damage",       0),
        COOLDOWN("Cooldown",     1),
        CE_COST ("CE Cost",      2),
        CHARGE_TIME("Charge",    3),
        BLACK_FLASH("Black Flash",4),
        ANTI_INFINITY("Anti-Infinity",5),
        VALUES  ("Values",      -4),
        MISC    ("Misc",        -1),
        DAILY_QUESTS  ("Daily Quests", -2),
        STORY_REWARDS ("Story Rewards", -3);

        public final String label; public final int fieldId;
        Tab(String l, int f) { label=l; fieldId=f; }
    }
    private Tab activeTab = Tab.DAMAGE;

    private EditBox searchBox;
    private final List<TabButton>    tabBar = new ArrayList<>();
    private final List<FooterButton> footer = new ArrayList<>();

    private String draggingId   = null;
    private int    draggingField= -1;
    private boolean draggingGlobal = false;

    private int  draggingMiscField = -1;

    private String draggingValueKey = null;

    private boolean draggingScroll = false;

    private double scrollOffset = 0;

    private double scrollTarget = 0;

    private Tw.V scrollAnim = new Tw.V(0);

    private long frameNow = 0;

    /**
     * Half of Long.MIN_VALUE marks "not yet opened": now minus it stays in long range, so
     * elapsed-time maths never overflows, while the gap is large enough that any animation keyed
     * on it counts as finished.
     */
    private long openedAt = -4611686018427387904L;

    /**
     * Same sentinel as openedAt. Until syncView stamps a real time, (now - enterAt) / 180f is
     * huge, clamp01 yields 1 and the content shows fully entered.
     */
    private long enterAt = -4611686018427387904L;
    private int  lastViewKey = Integer.MIN_VALUE;

    private Tw.V railMark = new Tw.V(0);

    private final Map<String, Tw.V> hoverAnimations = new HashMap<>();
    private final Map<String, Tw.V> displayedValues = new HashMap<>();

    private Tw.V groupMark = new Tw.V(0);

    private final Tw.V groupRailAnim = new Tw.V(0);

    private float groupRailTarget = 0;

    private int  groupRailLastCurrent = -1;

    private int pinnedGroup = -1;

    private long countsDueAt = 0;
    private final int[] tabChanged = new int[Tab.values().length];
    private int changedTotal = 0;
    private final Map<String, Integer> groupChanged = new HashMap<>();

    private String tipKey = "";
    private long   tipSince = 0;
    private boolean tipSeen = false;
    private List<FormattedCharSequence> tipLines = null;
    private ItemStack tipItem = null;

    private boolean lastAntiInfinity = true;
    private long stampAt = -4611686018427387904L;

    private String cachedBalanceFilter = null;
    private List<AbilityListRow> cachedAbilityRows = List.of();
    private List<AbilityListRow> cachedChargeRows = List.of();
    private List<ValueListRow> cachedValueRows = List.of();
    private List<GroupMark> cachedAbilityGroups = List.of();
    private List<GroupMark> cachedChargeGroups = List.of();
    private List<GroupMark> cachedValueGroups = List.of();
    private int cachedAbilityHeight = 0;
    private int cachedChargeHeight = 0;
    private int cachedValueHeight = 0;

    private record TabButton(Tab tab, int x, int y, int w, int h) {
        int[] rect() { return new int[]{x, y, w, h}; }
        boolean contains(double mx, double my) { return GameChangeScreen.inRect(mx, my, rect()); }
    }

    private record GroupMark(String name, int y) {}

    private record ValueListRow(ValueRegistry.Value value, int y, int rowIndex, String header) {}

    @FunctionalInterface private interface FloatFormatter { String format(float value); }

    public GameChangeScreen() { super(Component.m_237113_("/jjkugamechange")); }

    private static Component hint(String s) {
        return Component.m_237113_(s).m_130948_(Style.f_131099_.m_178520_(0xA89F8C));
    }

    private EditBox inkBox(int x, int y, int w, String hintText) {
        EditBox b = new EditBox(f_96547_, x, y, w, 14, Component.m_237113_(""));
        b.m_257771_(hint(hintText));
        b.m_94182_(false);
        b.m_94202_(0xFFEFE9DC);
        return b;
    }

    /**
     * Runs on first open and again on every resize, so values typed into the old boxes are read
     * before the boxes are rebuilt and then restored. openedAt is set only the first time.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        long now = Util.m_137550_();
        if (openedAt == -4611686018427387904L) openedAt = now;

        String prevSearch = searchBox == null ? "" : searchBox.m_94155_();
        int[] s = searchRect();
        searchBox = inkBox(s[0], s[1], s[2], "Search ability...");
        searchBox.m_94144_(prevSearch);
        searchBox.m_94151_(v -> { resetScroll(); rebuildBalanceListCache(); });
        m_142416_(searchBox);

        String prevName = createNameBox == null ? "" : createNameBox.m_94155_();
        String prevAdv  = createAdvBox  == null ? "" : createAdvBox.m_94155_();
        String prevDesc = createDescBox == null ? "" : createDescBox.m_94155_();
        createNameBox = inkBox(0, 0, 200, "Quest name (optional)...");
        createNameBox.m_94199_(32);
        createNameBox.m_94153_(str -> str.matches("[\\w \\-]*"));
        createNameBox.m_94144_(prevName);
        createNameBox.m_94194_(false);
        m_142416_(createNameBox);
        createAdvBox = inkBox(0, 0, 200, "Advancement id (optional)...");
        createAdvBox.m_94199_(128);
        createAdvBox.m_94153_(str -> str.matches("[\\w\\-:/]*"));
        createAdvBox.m_94144_(prevAdv);
        createAdvBox.m_94194_(false);
        m_142416_(createAdvBox);
        createDescBox = inkBox(0, 0, 200, "Goal: what to do (optional)...");
        createDescBox.m_94199_(120);

        // Keeps ';' and '|' out of the goal text; every other character passes.
        createDescBox.m_94153_(str -> str.matches("[^;|]*"));
        createDescBox.m_94144_(prevDesc);
        createDescBox.m_94194_(false);
        m_142416_(createDescBox);

        tabBar.clear();
        Tab[] tabs = Tab.values();
        int railTop = headerH() + 4;
        // Tab height is the rail height split evenly, clamped to 12..22. With 200 px free and 10
        // tabs each is 20; with 100 px it would be 10, raised to 12, so the rail can then run past
        // the footer.
        int tabH = Mth.m_14045_((f_96544_ - FOOTER_H - 4 - railTop) / tabs.length, 12, 22);
        for (int i = 0; i < tabs.length; i++) {
            tabBar.add(new TabButton(tabs[i], 0, railTop + i * tabH, railW(), tabH));
        }

        // Starts the selection marker on the active tab's row, so after a resize it does not slide
        // in from the top.
        railMark = new Tw.V(railTop + activeTab.ordinal() * tabH);

        footer.clear();
        int fy = f_96544_ - FOOTER_H + 5, bh = 18, gap = 6;
        // Four buttons share the width minus 8 px margins and three 6 px gaps. At width 400: (400
        // - 16 - 18) / 4 = 91, clamped to 60..96.
        int bw = Mth.m_14045_((f_96543_ - 16 - gap * 3) / 4, 60, 96);
        footer.add(new FooterButton("Reset All", () ->
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                new GameChangePacket(99, "", 0.0f)), 8, fy, bw, bh));
        footer.add(new FooterButton("Reload", () -> {
            if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.f_108617_ != null)
                f_96541_.f_91074_.f_108617_.m_246623_("jjkugamechange reload");
        }, 8 + bw + gap, fy, bw, bh));

        footer.add(new FooterButton("Auto-Save", () -> {
            if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.f_108617_ != null)
                f_96541_.f_91074_.f_108617_.m_246623_("jjkugamechange reload");
        }, f_96543_ - 8 - bw * 2 - gap, fy, bw, bh));
        footer.add(new FooterButton("Close", this::m_7379_,
                f_96543_ - 8 - bw, fy, bw, bh));

        rebuildBalanceListCache();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        long now = Util.m_137550_();
        frameNow = now;
        tipSeen = false;
        tipItem = null;
        // Must run before any drawing so a scroll reset and the new enterAt apply to this very
        // frame.
        syncView(now);
        refreshChangedCounts(now);

        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0C0B0A);
        InkUi.tile(g, InkUi.CRUMPLE, 0, 0, f_96543_, f_96544_, 256, 256);

        int[] c = contentRect();
        int cx = c[0], cy = c[1], cw = c[2], ch = c[3];
        updateScroll(now);

        g.m_280509_(cx, cy, cx + cw, cy + ch, InkUi.alpha(0xFF191613, 0.93f));
        frame(g, cx, cy, cw, ch, 0xFF2A2622);
        int dBase = dailyContentY();
        updateCreateInputLayout(dBase);
        updateCreateInputVisibility();

        g.m_280588_(cx + 1, cy + 1, cx + cw - 1, cy + ch - 1);

        // List views skip the fade-in (enter = 1); other views slide down up to 3 px and fade over
        // 180 ms.
        boolean listy = isListTab(activeTab) || isDailyRootView();
        float enter = listy ? 1f : Tw.OUT_CUBIC.at(Tw.clamp01((now - enterAt) / 180f));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, (1f - enter) * 3f, 0);
        switch (activeTab) {
            case DAMAGE, COOLDOWN, CE_COST, CHARGE_TIME ->
                renderPerAbilityTab(g, mouseX, mouseY, activeTab);
            case BLACK_FLASH   -> renderBlackFlashTab(g, mouseX, mouseY, cy, ch);
            case ANTI_INFINITY -> renderAntiInfinityTab(g, mouseX, mouseY, cy, ch);
            case VALUES        -> renderValuesTab(g, mouseX, mouseY);
            case MISC          -> renderMiscTab(g, mouseX, mouseY, cy - (int) Math.round(scrollOffset));
            case DAILY_QUESTS  -> renderDailyQuestsTab(g, mouseX, mouseY, dBase);
            case STORY_REWARDS -> renderStoryRewardsTab(g, mouseX, mouseY, cy);
            default -> { }
        }

        // The create boxes are drawn here, inside the translated pose and the scissor, so they
        // move and clip with the content. Only visible boxes are drawn.
        if (createNameBox != null && createNameBox.f_93624_) createNameBox.m_88315_(g, mouseX, mouseY, pt);
        if (createAdvBox  != null && createAdvBox.f_93624_)  createAdvBox.m_88315_(g, mouseX, mouseY, pt);
        if (createDescBox != null && createDescBox.f_93624_) createDescBox.m_88315_(g, mouseX, mouseY, pt);
        g.m_280168_().m_85849_();

        if (enter < 1f) {
            // Flushes before and after so the fade overlay is drawn above content already batched,
            // not beneath it.
            g.m_280262_();
            g.m_280509_(cx + 1, cy + 1, cx + cw - 1, cy + ch - 1,
                    InkUi.alpha(0xFF191613, 1f - enter));
            g.m_280262_();
        }

        if (hasGroupRail()) {
            renderGroupRail(g, mouseX, mouseY, now);
        }
        // The scissor ends here: the group rail is clipped to the content area, while the
        // scrollbar, tab rail, header and footer are not.
        g.m_280618_();
        renderScrollbar(g, mouseX, mouseY);

        renderRail(g, mouseX, mouseY, now);

        renderHeader(g);

        if (searchBox != null) searchBox.m_88315_(g, mouseX, mouseY, pt);
        renderFooter(g, mouseX, mouseY);

        // tipSeen is cleared at the top of every frame. If no widget claimed the tooltip this
        // frame it is dropped, and it is hidden during any drag.
        if (!tipSeen) {
            tipKey   = "";
            tipLines = null;
        } else if (tipLines != null && !anyDrag()) {
            g.m_280245_(f_96547_, tipLines, mouseX, mouseY);
        }
        if (tipItem != null) {
            g.m_280153_(f_96547_, tipItem, mouseX, mouseY);
        }
    }

    private boolean anyDrag() {
        return draggingId != null || draggingGlobal || draggingMiscField >= 0
                || draggingValueKey != null || draggingScroll;
    }

    /**
     * Un-hovered keys never get an entry, and an entry is removed once it has faded back to 0. The
     * map therefore holds only animations in progress.
     */
    private float hoverProgress(String key, boolean hovered) {
        Tw.V v = hoverAnimations.get(key);
        if (v == null) {
            if (!hovered) return 0f;
            v = new Tw.V(0);
            hoverAnimations.put(key, v);
        }
        v.set(hovered ? 1f : 0f, 70, Tw.OUT_CUBIC, frameNow);
        float val = v.get(frameNow);
        if (!hovered && val <= 0f) hoverAnimations.remove(key);
        return val;
    }

    /**
     * A new key starts at its current value, so first display shows the number directly instead of
     * counting up from 0.
     */
    private double animatedValue(String anim, double actual) {
        Tw.V v = displayedValues.get(anim);
        if (v == null) {
            v = new Tw.V((float) actual);
            displayedValues.put(anim, v);
        }
        v.set((float) actual, 200, Tw.OUT_CUBIC, frameNow);
        return v.get(frameNow);
    }

    private float rowEnter(int index, int total) {
        return Tw.stagger(frameNow, enterAt, index, total,
                14, 90, 180, Tw.OUT_CUBIC);
    }

    private void enterPush(GuiGraphics g, float enter) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_((1f - enter) * 6f, 0, 0);
    }

    /**
     * Pops the pose pushed by enterPush, then covers the area with a fading overlay until enter
     * reaches 1.
     */
    private void enterPop(GuiGraphics g, float enter, int cx, int cy, int cw, int ch) {
        g.m_280168_().m_85849_();
        if (enter >= 1f) return;
        g.m_280262_();
        g.m_280509_(cx, cy, cx + cw, cy + ch,
                InkUi.alpha(0xFF191613, 1f - enter));
        g.m_280262_();
    }

    private void ui(SoundEvent ev, float pitch, float gain) {
        if (f_96541_ != null)
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, gain));
    }
    private void uiClick() { ui(SoundEvents.f_12490_.m_203334_(), 1.15f, 0.22f); }

    /**
     * A view change, meaning a tab or sub-view switch, restarts the entry animation, zeroes scroll
     * and forces the changed counts to refresh on this frame. Otherwise stale counts could linger
     * for up to 250 ms.
     */
    private void syncView(long now) {
        int key = viewKey();
        if (key == lastViewKey) return;
        lastViewKey = key;
        enterAt = now;

        countsDueAt = 0;
        resetScroll();
    }

    /**
     * Each tab owns 16 key slots (ordinal * 16), so sub-view codes must stay within 1..15 or two
     * views could share a key. Order matters: an open detail view wins over create, which wins
     * over server list, then custom list.
     */
    private int viewKey() {
        int k = activeTab.ordinal() * 16;
        if (activeTab == Tab.DAILY_QUESTS) {
            if (dailyDetailType >= 0)        k += 1;
            else if (showCustomCreate)       k += showEntityPicker ? 3 : 2;
            else if (showServerList)         k += 4;
            else if (showCustomList)         k += 5;
        } else if (activeTab == Tab.STORY_REWARDS) {
            if (showItemPicker)              k += 1;
            else if (showAllItemsPicker)     k += 2;
        }
        return k;
    }

    /**
     * Fresh Tw.V instances drop any running tween, so the scroll position and markers jump to 0
     * instead of animating back.
     */
    private void resetScroll() {
        scrollOffset = 0; scrollTarget = 0;
        scrollAnim = new Tw.V(0);
        pinnedGroup = -1;
        groupRailLastCurrent = -1;
        groupRailTarget = 0;
        groupMark = new Tw.V(0);
    }

    /**
     * Throttled to once every 250 ms. Per-group counts cover only the active tab; per-tab counts
     * always cover every tab.
     */
    private void refreshChangedCounts(long now) {
        if (now < countsDueAt) return;
        countsDueAt = now + 250L;
        Arrays.fill(tabChanged, 0);
        groupChanged.clear();
        for (AbilityRegistry.Ability a : AbilityRegistry.getAll()) {
            for (Tab t : new Tab[]{ Tab.DAMAGE, Tab.COOLDOWN, Tab.CE_COST, Tab.CHARGE_TIME }) {
                // Exact comparison: any multiplier other than exactly 1.0 counts as changed.
                if (getMult(t, a.id()) != 1.0f) {
                    tabChanged[t.ordinal()]++;
                    if (t == activeTab) groupChanged.merge(a.character(), 1, Integer::sum);
                }
            }
        }
        for (ValueRegistry.Value v : ValueRegistry.getAll()) {
            if (!valueModified(v)) continue;
            tabChanged[Tab.VALUES.ordinal()]++;
            if (activeTab == Tab.VALUES) groupChanged.merge(v.group(), 1, Integer::sum);
        }
        // Black flash counts as changed when it differs from 0.005 by more than 0.0001.
        // Anti-infinity counts when it is disabled.
        if (Math.abs(GameChangeManager.getBlackFlashChance() - 0.005f) > 0.0001f)
            tabChanged[Tab.BLACK_FLASH.ordinal()] = 1;
        if (!GameChangeManager.isAntiInfinityEnabled()) tabChanged[Tab.ANTI_INFINITY.ordinal()] = 1;
        // misc fields 6..9
        for (int f = 6; f <= 9; f++)
            if (Math.abs(miscGet(f) - miscDefault(f)) > 0.001f) tabChanged[Tab.MISC.ordinal()]++;
        changedTotal = 0;
        for (int c : tabChanged) changedTotal += c;
    }

    /**
     * Blends every channel, alpha included, with t clamped to 0..1. For example 0xFF000000 to
     * 0xFFFFFFFF at 0.5 gives 127.5, which rounds to 0x80, so 0xFF808080.
     */
    private static int lerpColor(int a, int b, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        int aa = Math.round(((a >>> 24) & 0xFF) + (((b >>> 24) & 0xFF) - ((a >>> 24) & 0xFF)) * t);
        int rr = Math.round(((a >>> 16) & 0xFF) + (((b >>> 16) & 0xFF) - ((a >>> 16) & 0xFF)) * t);
        int gg = Math.round(((a >>> 8) & 0xFF) + (((b >>> 8) & 0xFF) - ((a >>> 8) & 0xFF)) * t);
        int bb = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * The side edges skip the top and bottom rows, so corners are not painted twice. This matters
     * with translucent colours.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int col) {
        g.m_280509_(x, y, x + w, y + 1, col);
        g.m_280509_(x, y + h - 1, x + w, y + h, col);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, col);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, col);
    }

    /**
     * Returns "" for widths of 0 or less. Otherwise it trims to leave room for "..", so the result
     * never exceeds maxW unless ".." alone is wider.
     */
    private String fit(String s, int maxW) {
        if (maxW <= 0) return "";
        if (f_96547_.m_92895_(s) <= maxW) return s;
        return f_96547_.m_92834_(s, Math.max(0, maxW - f_96547_.m_92895_("..")))
                        + "..";
    }

    private void text(GuiGraphics g, String s, int x, int y, int col) {
        g.m_280056_(f_96547_, s, x, y, col, false);
    }

    private void textRight(GuiGraphics g, String s, int rightX, int y, int col) {
        g.m_280056_(f_96547_, s, rightX - f_96547_.m_92895_(s), y, col, false);
    }

    private void centered(GuiGraphics g, String s, int y, int col) {
        int[] c = contentRect();
        s = fit(s, c[2] - 10);
        g.m_280056_(f_96547_, s, contentCx() - (f_96547_.m_92895_(s) / 2), y, col, false);
    }

    private void centeredAt(GuiGraphics g, String s, int cx, int y, int maxW, int col) {
        s = fit(s, maxW);
        g.m_280056_(f_96547_, s, cx - (f_96547_.m_92895_(s) / 2), y, col, false);
    }

    /**
     * Returns the y just below the last line, advancing LIST_LINE (11 px) per wrapped line.
     */
    private int wrapped(GuiGraphics g, String s, int y, int col) {
        int cx = contentCx();
        for (var line : f_96547_.m_92923_(Component.m_237113_(s), contentRect()[2] - 16)) {
            g.m_280649_(f_96547_, line, cx - (f_96547_.m_92724_(line) / 2), y, col, false);
            y += LIST_LINE;
        }
        return y;
    }

    /**
     * Translating before scaling keeps cx and y in unscaled screen units, while the centring
     * offset uses the scaled width.
     */
    private void bigText(GuiGraphics g, String s, int cx, int y, int scale, int col) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx - (f_96547_.m_92895_(s) * scale) / 2.0f, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(f_96547_, s, 0, 0, col, false);
        g.m_280168_().m_85849_();
    }

}
