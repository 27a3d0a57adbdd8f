/*
 * Client screen for editing balance values and quest settings. A left rail picks a tab, the centre
 * pane draws that tab, and the header and footer hold a search box and four fixed buttons. Every
 * edit leaves through sendUpdate as a GameChangePacket with a numeric field, a string key and a
 * float. Drawn values are read back from GameChangeManager each frame, so nothing shown changes
 * until the manager's state does. A click records which slider is held in the dragging fields, the
 * drag handler reads them, and button release clears them all. The balance lists are cached per
 * search text and only rows near the viewport are drawn, found by binary search over their
 * precomputed y offsets.
 */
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
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import java.util.LinkedHashMap;
import com.fensafen.jujutsucraftaddon.util.gamechange.DailyType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;
import java.util.Collections;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import net.minecraft.world.entity.player.Inventory;

public class GameChangeScreen extends Screen {

    /**
     * One laid-out ability row. y is the row's top in unscrolled list coordinates, and rowIndex
     * restarts at 0 in each group. header is non-null only on a group's first row; it names the
     * group whose heading sits GROUP_HEADER_H above y.
     */
    private record AbilityListRow(AbilityRegistry.Ability ability, int y, int rowIndex, String header) {}
    /**
     * A footer button built with fixed coordinates in init. renderFooter also switches on label to
     * pick the style and tooltip, so a renamed label falls into that switch's default case.
     */
    private record FooterButton(String label, Runnable action, int x, int y, int w, int h) {
        int[] rect() { return new int[]{x, y, w, h}; }
        boolean contains(double mx, double my) {
            // Uses the shared half-open test, so a point on the right or bottom edge is outside
            // the button.
            return GameChangeScreen.inRect(mx, my, rect());
        }
    }

    /**
     * Index into DailyType.VALUES of the type whose amount editor is open. -1 shows the pool list.
     * The daily render and click paths both test it before any other daily flag.
     */
    private int dailyDetailType = -1;

    /**
     * Daily Quests sub-views. Render, click and viewKey check them in the order detail, create,
     * server list, custom list, so when several flags are set the earliest one wins.
     */
    private boolean showCustomList = false;
    private boolean showCustomCreate = false;
    /**
     * Story Rewards sub-views. When set, each one replaces the reward editor in both render and
     * click handling.
     */
    private boolean showItemPicker = false;
    private boolean showAllItemsPicker = false;

    /**
     * When set, the create form is replaced by the picker that pickerMode selects. The picker
     * writes its choice into createEntityId.
     */
    private boolean showEntityPicker = false;
    /**
     * Created in init at 0,0 and hidden. updateCreateInputLayout and updateCreateInputVisibility
     * place and show them on every frame.
     */
    private EditBox createNameBox, createAdvBox, createDescBox;

    /**
     * Shows the server quest list inside the Daily tab. The create form also returns here after a
     * server quest is saved or cancelled.
     */
    private boolean showServerList = false;

    /**
     * Height kept at the bottom for the footer. The content rect, the tab rail height and every
     * fixed bottom button row are derived from it.
     */
    private static final int FOOTER_H = 28;

    /**
     * Vertical step of one balance list row. The mouse wheel also moves the content by 26 per
     * notch, one row.
     */
    private static final int ROW_HEIGHT = 26;
    /**
     * Height a group heading adds above the first row of its group in the laid-out lists.
     */
    private static final int GROUP_HEADER_H = 22;
    /**
     * Width of the group rail. listRect reserves 114 for it, two pixels more than this.
     */
    private static final int GROUP_W = 112;
    /**
     * Row height in the group rail. The rail click handler divides by 13.0, which must stay in
     * step with this value.
     */
    private static final int GROUP_ROW_H = 13;
    /**
     * The group rail only appears when the content pane is at least this wide.
     */
    private static final int GROUP_RAIL_MIN_CONTENT = 480;

    /**
     * Offset of the first Misc slider row below the Misc tab's top. MISC_ROW_H separates the rows.
     */
    private static final int MISC_TOP = 34;
    private static final int MISC_ROW_H = 48;

    /**
     * How long a pointer must stay on one tooltip key before tipReady lets the tooltip show.
     */
    private static final int TIP_DELAY_MS = 250;

    /**
     * Line advance used by wrapped for each wrapped text line.
     */
    private static final int LIST_LINE = 11;

    /**
     * Fill of the disabled Anti-Infinity toggle. GHOST_HOT is the fully hovered fill it blends
     * toward.
     */
    private static final int GHOST = 0xFF221E1A;
    private static final int GHOST_HOT = 0xFF35302A;

    private static final int OFF_TEXT = 0xFF7A7264;

    /**
     * Style codes read by inkButton. BTN_INK is also what any unknown code draws, because it is
     * the switch's default branch.
     */
    private static final int BTN_PAPER = 0;
    private static final int BTN_INK = 1;
    private static final int BTN_RED = 2;
    private static final int BTN_OFF = 3;

    /**
     * Tab order sets the rail order, the tabBar index and the tabChanged index. A non-negative
     * fieldId is the packet field sent by that tab's per-ability sliders and kept in
     * draggingField. The negative ones only keep the tabs apart and are never sent.
     */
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
    /**
     * Changing it through a rail click also resets every daily and story sub-view flag, so each
     * tab opens at its root.
     */
    private Tab activeTab = Tab.DAMAGE;

    /**
     * Shared by the balance list filter, the all-items and item-target pickers, and the mob and
     * structure pickers. The picker open and close methods swap its hint text.
     */
    private EditBox searchBox;
    /**
     * Built in enum order by init, so renderRail can index it by activeTab.ordinal().
     */
    private final List<TabButton>    tabBar = new ArrayList<>();
    private final List<FooterButton> footer = new ArrayList<>();

    /**
     * Set by a click on an ability slider (field 0 to 3) or on the Black Flash slider (field 4,
     * together with draggingGlobal). The drag handler uses them to pick which value to send.
     */
    private String draggingId   = null;
    private int    draggingField= -1;
    private boolean draggingGlobal = false;

    /**
     * Misc field (6 to 9) whose slider is held. -1 means none.
     */
    private int  draggingMiscField = -1;

    /**
     * Registry key of the Values slider being dragged. It is looked up again on every drag event.
     */
    private String draggingValueKey = null;

    /**
     * Set when the scrollbar track is grabbed. While set, every drag event is routed to
     * dragScrollTo.
     */
    private boolean draggingScroll = false;

    /**
     * Eased scroll position in pixels. Drawing and hit tests both subtract it, so a click always
     * lands on the row as it was drawn.
     */
    private double scrollOffset = 0;

    /**
     * Where the wheel, the scrollbar or a rail click wants the list. updateScroll clamps it each
     * frame and eases scrollOffset toward it.
     */
    private double scrollTarget = 0;

    /**
     * Replaced rather than retargeted in resetScroll, so a view change jumps to the top with no
     * easing.
     */
    private Tw.V scrollAnim = new Tw.V(0);

    /**
     * Timestamp taken once at the start of each render. Hover, tooltip and value animations all
     * read it so they agree within a frame, and the rail click handler also uses it to match the
     * drawn rail offset.
     */
    private long frameNow = 0;

    /**
     * Sentinel until the first init sets it. Later inits keep it, so the rail label stagger runs
     * only once per screen.
     */
    private long openedAt = -4611686018427387904L;

    /**
     * Time of the last view change; rowEnter and the pane entrance measure from it. lastViewKey
     * starts at MIN_VALUE so the first frame counts as a change.
     */
    private long enterAt = -4611686018427387904L;
    private int  lastViewKey = Integer.MIN_VALUE;

    /**
     * Recreated in init at the active tab's y, so a resize places the marker at once with no
     * slide.
     */
    private Tw.V railMark = new Tw.V(0);

    /**
     * Keyed by widget string. An entry is made only when hovered and removed once it is back at
     * zero, so the map holds only hovered or fading widgets.
     */
    private final Map<String, Tw.V> hoverAnimations = new HashMap<>();
    /**
     * One entry per value key ever shown. The first read starts at the actual value, so a freshly
     * shown number does not count up from zero.
     */
    private final Map<String, Tw.V> displayedValues = new HashMap<>();

    /**
     * Highlight position in the group rail, in rail-row pixels before the rail's own scroll offset
     * is applied.
     */
    private Tw.V groupMark = new Tw.V(0);

    /**
     * Eased scroll offset of the group rail's own list. It is separate from the content scroll.
     */
    private final Tw.V groupRailAnim = new Tw.V(0);

    /**
     * Wanted rail offset. It moves when the current group changes or when the wheel turns over the
     * rail, and renderGroupRail clamps it.
     */
    private float groupRailTarget = 0;

    /**
     * Group index at the rail's last adjustment. Only a change of this value moves groupRailTarget
     * on its own.
     */
    private int  groupRailLastCurrent = -1;

    /**
     * Group chosen by a rail click. It overrides the group worked out from the scroll position
     * until the wheel, a scrollbar drag or resetScroll clears it.
     */
    private int pinnedGroup = -1;

    /**
     * refreshChangedCounts does nothing until now reaches this time. Setting it to 0 forces a
     * recount on the next frame, which syncView does on every view change.
     */
    private long countsDueAt = 0;
    /**
     * Per-Tab-ordinal count of settings that differ from default. groupChanged is filled only for
     * the active tab, keyed by group name.
     */
    private final int[] tabChanged = new int[Tab.values().length];
    private int changedTotal = 0;
    private final Map<String, Integer> groupChanged = new HashMap<>();

    /**
     * Tooltip state. tipKey is the element hovered last, tipSince is when it started, and tipSeen
     * records whether any element asked this frame. An unseen tip is cleared at the end of render,
     * so the delay starts over.
     */
    private String tipKey = "";
    private long   tipSince = 0;
    private boolean tipSeen = false;
    private List<FormattedCharSequence> tipLines = null;
    /**
     * An item stack whose tooltip is drawn over everything at the end of render. It is reset at
     * the start of each frame and set by the picker grids.
     */
    private ItemStack tipItem = null;

    /**
     * Starts true, so opening the tab while the toggle is already on plays no stamp. The stampAt
     * sentinel makes the stamp easing count as already done.
     */
    private boolean lastAntiInfinity = true;
    private long stampAt = -4611686018427387904L;

    /**
     * null forces the first build. The six lists and three heights below are always rebuilt
     * together from one filter string.
     */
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

    /**
     * Rail tab hit area. It is built per tab in init and sits flush with the screen's left edge.
     */
    private record TabButton(Tab tab, int x, int y, int w, int h) {
        int[] rect() { return new int[]{x, y, w, h}; }
        boolean contains(double mx, double my) { return GameChangeScreen.inRect(mx, my, rect()); }
    }

    /**
     * Start of a group, with y in the same unscrolled coordinates as the rows. Rail clicks scroll
     * straight to it.
     */
    private record GroupMark(String name, int y) {}

    /**
     * Values tab counterpart of AbilityListRow, with the same meaning for y, rowIndex and header.
     */
    private record ValueListRow(ValueRegistry.Value value, int y, int rowIndex, String header) {}

    /**
     * Turns a Misc slider's animated value into the readout text.
     */
    @FunctionalInterface private interface FloatFormatter { String format(float value); }

    /**
     * The title component is made from the command string that the header subtitle also shows.
     */
    public GameChangeScreen() { super(Component.m_237113_("/jjkugamechange")); }

    /**
     * Hint text in one fixed colour for every input box.
     */
    private static Component hint(String s) {
        return Component.m_237113_(s).m_130948_(Style.f_131099_.m_178520_(0xA89F8C));
    }

    /**
     * Every input box in the screen is 14 high and made here, so they share one look. The caller
     * then sets limits, filters and position.
     */
    private EditBox inkBox(int x, int y, int w, String hintText) {
        EditBox b = new EditBox(f_96547_, x, y, w, 14, Component.m_237113_(""));
        b.m_257771_(hint(hintText));
        b.m_94182_(false);
        b.m_94202_(0xFFEFE9DC);
        return b;
    }

    /**
     * Runs again on resize, so every piece of user state is read from the old widgets before they
     * are replaced. Tabs, footer and rail geometry are rebuilt from the new size.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        long now = Util.m_137550_();
        // Only the first init records the opening time, so a resize does not replay the tab label
        // entrance.
        if (openedAt == -4611686018427387904L) openedAt = now;

        // The old search text is saved before the box is replaced and put back before the
        // responder is attached, so restoring it does not reset the scroll.
        String prevSearch = searchBox == null ? "" : searchBox.m_94155_();
        int[] s = searchRect();
        searchBox = inkBox(s[0], s[1], s[2], "Search ability...");
        searchBox.m_94144_(prevSearch);
        // Any typed change jumps to the top and rebuilds the list cache. The rebuild does nothing
        // if the lowercased text is unchanged.
        searchBox.m_94151_(v -> { resetScroll(); rebuildBalanceListCache(); });
        m_142416_(searchBox);

        // The three create-form texts survive a resize the same way the search text does.
        String prevName = createNameBox == null ? "" : createNameBox.m_94155_();
        String prevAdv  = createAdvBox  == null ? "" : createAdvBox.m_94155_();
        String prevDesc = createDescBox == null ? "" : createDescBox.m_94155_();
        createNameBox = inkBox(0, 0, 200, "Quest name (optional)...");
        createNameBox.m_94199_(32);
        // The name box accepts only word characters, spaces and hyphens.
        createNameBox.m_94153_(str -> str.matches("[\\w \\-]*"));
        createNameBox.m_94144_(prevName);
        createNameBox.m_94194_(false);
        m_142416_(createNameBox);
        createAdvBox = inkBox(0, 0, 200, "Advancement id (optional)...");
        createAdvBox.m_94199_(128);
        // The advancement box accepts word characters, hyphens, colons and slashes.
        createAdvBox.m_94153_(str -> str.matches("[\\w\\-:/]*"));
        createAdvBox.m_94144_(prevAdv);
        createAdvBox.m_94194_(false);
        m_142416_(createAdvBox);
        createDescBox = inkBox(0, 0, 200, "Goal: what to do (optional)...");
        createDescBox.m_94199_(120);

        // Rejects ';' and '|', which separate the fields of the server quest payload built from
        // this text.
        createDescBox.m_94153_(str -> str.matches("[^;|]*"));
        createDescBox.m_94144_(prevDesc);
        createDescBox.m_94194_(false);
        m_142416_(createDescBox);

        tabBar.clear();
        Tab[] tabs = Tab.values();
        // Tab height is the free height split across all tabs, clamped to 12..22. Example: a
        // screen 480 high has a 36 header, so railTop is 40 and (480 - 28 - 4 - 40) / 10 = 40,
        // clamped to 22.
        int railTop = headerH() + 4;
        int tabH = Mth.m_14045_((f_96544_ - FOOTER_H - 4 - railTop) / tabs.length, 12, 22);
        for (int i = 0; i < tabs.length; i++) {
            tabBar.add(new TabButton(tabs[i], 0, railTop + i * tabH, railW(), tabH));
        }

        // Snaps the marker to the active tab so a resize does not make it slide.
        railMark = new Tw.V(railTop + activeTab.ordinal() * tabH);

        footer.clear();
        // Buttons are 18 high and start 5 below the footer rule. Width is (width - 16 - 18) / 4
        // clamped to 60..96; at width 854 that is 205, clamped to 96.
        int fy = f_96544_ - FOOTER_H + 5, bh = 18, gap = 6;
        int bw = Mth.m_14045_((f_96543_ - 16 - gap * 3) / 4, 60, 96);
        // Reset All sends field 99 with an empty key and a zero value.
        footer.add(new FooterButton("Reset All", () ->
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                new GameChangePacket(99, "", 0.0f)), 8, fy, bw, bh));
        // The command is sent only when the client, its player and the player's nested field are
        // all non-null. Otherwise the click does nothing.
        footer.add(new FooterButton("Reload", () -> {
            if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.f_108617_ != null)
                f_96541_.f_91074_.f_108617_.m_246623_("jjkugamechange reload");
        }, 8 + bw + gap, fy, bw, bh));

        // Runs the same command as Reload. Its tooltip, set in renderFooter, says so.
        footer.add(new FooterButton("Auto-Save", () -> {
            if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.f_108617_ != null)
                f_96541_.f_91074_.f_108617_.m_246623_("jjkugamechange reload");
        }, f_96543_ - 8 - bw * 2 - gap, fy, bw, bh));
        // Placed at the right edge. Auto-Save sits one button width plus a gap to its left.
        footer.add(new FooterButton("Close", this::m_7379_,
                f_96543_ - 8 - bw, fy, bw, bh));

        // cachedBalanceFilter survives a resize, so this rebuilds only if the filter text is new.
        rebuildBalanceListCache();
    }

    /**
     * One frame. State sync comes first, then background, content and group rail inside the
     * content region, then scrollbar, rail, header, footer and tooltips on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        long now = Util.m_137550_();
        frameNow = now;
        tipSeen = false;
        tipItem = null;
        // Runs before anything reads scroll or enter time, so a view change made by the last click
        // resets scroll and restarts the entrance in this same frame.
        syncView(now);
        refreshChangedCounts(now);

        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0C0B0A);
        InkUi.tile(g, InkUi.CRUMPLE, 0, 0, f_96543_, f_96544_, 256, 256);

        int[] c = contentRect();
        int cx = c[0], cy = c[1], cw = c[2], ch = c[3];
        // Scroll must be settled before dailyContentY reads scrollOffset just below.
        updateScroll(now);

        g.m_280509_(cx, cy, cx + cw, cy + ch, InkUi.alpha(0xFF191613, 0.93f));
        frame(g, cx, cy, cw, ch, 0xFF2A2622);
        // The create boxes are placed and shown for this frame's scroll before any drawing, so
        // boxes and their backgrounds line up.
        int dBase = dailyContentY();
        updateCreateInputLayout(dBase);
        updateCreateInputVisibility();

        g.m_280588_(cx + 1, cy + 1, cx + cw - 1, cy + ch - 1);

        // List tabs and the daily pool list animate row by row through rowEnter, so they skip the
        // whole-pane entrance. Other views ease enter from 0 to 1 over 180 time units after
        // enterAt.
        boolean listy = isListTab(activeTab) || isDailyRootView();
        float enter = listy ? 1f : Tw.OUT_CUBIC.at(Tw.clamp01((now - enterAt) / 180f));
        g.m_280168_().m_85836_();
        // The vertical offset is (1 - enter) * 3: 3 pixels at the start of the entrance and 0 once
        // done.
        g.m_280168_().m_252880_(0, (1f - enter) * 3f, 0);
        switch (activeTab) {
            case DAMAGE, COOLDOWN, CE_COST, CHARGE_TIME ->
                renderPerAbilityTab(g, mouseX, mouseY, activeTab);
            case BLACK_FLASH   -> renderBlackFlashTab(g, mouseX, mouseY, cy, ch);
            case ANTI_INFINITY -> renderAntiInfinityTab(g, mouseX, mouseY, cy, ch);
            case VALUES        -> renderValuesTab(g, mouseX, mouseY);
            // Misc and Daily get a top already shifted by scroll. Story Rewards gets the
            // unscrolled top because it applies the scroll itself and keeps its bottom buttons
            // fixed.
            case MISC          -> renderMiscTab(g, mouseX, mouseY, cy - (int) Math.round(scrollOffset));
            case DAILY_QUESTS  -> renderDailyQuestsTab(g, mouseX, mouseY, dBase);
            case STORY_REWARDS -> renderStoryRewardsTab(g, mouseX, mouseY, cy);
            default -> { }
        }

        // The create boxes are drawn inside the offset block, so they move with the entrance
        // offset like the rest of the form.
        if (createNameBox != null && createNameBox.f_93624_) createNameBox.m_88315_(g, mouseX, mouseY, pt);
        if (createAdvBox  != null && createAdvBox.f_93624_)  createAdvBox.m_88315_(g, mouseX, mouseY, pt);
        if (createDescBox != null && createDescBox.f_93624_) createDescBox.m_88315_(g, mouseX, mouseY, pt);
        g.m_280168_().m_85849_();

        // While entering, the pane's own background colour is laid over the content with alpha 1 -
        // enter, so the content fades in.
        if (enter < 1f) {
            g.m_280262_();
            g.m_280509_(cx + 1, cy + 1, cx + cw - 1, cy + ch - 1,
                    InkUi.alpha(0xFF191613, 1f - enter));
            g.m_280262_();
        }

        // The group rail is drawn after the content, so it stays on top of rows scrolling beneath
        // it.
        if (hasGroupRail()) {
            renderGroupRail(g, mouseX, mouseY, now);
        }
        g.m_280618_();
        renderScrollbar(g, mouseX, mouseY);

        renderRail(g, mouseX, mouseY, now);

        renderHeader(g);

        if (searchBox != null) searchBox.m_88315_(g, mouseX, mouseY, pt);
        renderFooter(g, mouseX, mouseY);

        // When no element asked for a tooltip this frame, the tooltip is dropped and the next
        // hover starts a fresh delay. Text tooltips are also held back while any drag is in
        // progress.
        if (!tipSeen) {
            tipKey   = "";
            tipLines = null;
        } else if (tipLines != null && !anyDrag()) {
            g.m_280245_(f_96547_, tipLines, mouseX, mouseY);
        }
        // Item tooltips from the picker grids are drawn even while dragging.
        if (tipItem != null) {
            g.m_280153_(f_96547_, tipItem, mouseX, mouseY);
        }
    }

    /**
     * True while any of the five drag kinds is held. It only decides whether text tooltips are
     * drawn.
     */
    private boolean anyDrag() {
        return draggingId != null || draggingGlobal || draggingMiscField >= 0
                || draggingValueKey != null || draggingScroll;
    }

    /**
     * Returns the animated hover amount for key. A widget that has never been hovered returns 0
     * without creating an entry. Otherwise the key's Tw.V gets a target of 1 or 0 with a 70 span,
     * and an entry that is back at zero while unhovered is dropped.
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
     * The first call for a key starts at the actual value. Later calls retarget the key's Tw.V
     * over 200, so sliders and readouts glide when the manager's value changes.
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

    /**
     * The stagger uses the row's index among the rows drawn, counted from enterAt, so the entrance
     * runs down whatever part of the list is on screen.
     */
    private float rowEnter(int index, int total) {
        return Tw.stagger(frameNow, enterAt, index, total,
                14, 90, 180, Tw.OUT_CUBIC);
    }

    /**
     * Must be paired with enterPop in the same row. It pushes a horizontal offset of (1 - enter) *
     * 6.
     */
    private void enterPush(GuiGraphics g, float enter) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_((1f - enter) * 6f, 0, 0);
    }

    /**
     * Pops what enterPush pushed. While enter is below 1 it then lays the pane background over the
     * given area with alpha 1 - enter, so the row fades in.
     */
    private void enterPop(GuiGraphics g, float enter, int cx, int cy, int cw, int ch) {
        g.m_280168_().m_85849_();
        if (enter >= 1f) return;
        g.m_280262_();
        g.m_280509_(cx, cy, cx + cw, cy + ch,
                InkUi.alpha(0xFF191613, 1f - enter));
        g.m_280262_();
    }

    /**
     * Plays a UI sound only when the client reference exists.
     */
    private void ui(SoundEvent ev, float pitch, float gain) {
        if (f_96541_ != null)
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, gain));
    }
    /**
     * Shared click sound for footer buttons and for every content click a tab handler reports as
     * handled.
     */
    private void uiClick() { ui(SoundEvents.f_12490_.m_203334_(), 1.15f, 0.22f); }

    /**
     * Compares a key for the current tab and sub-view with the last one. On a change it restarts
     * the entrance, forces a recount so the group counts follow the new tab, and resets scroll.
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
     * Tab ordinal times 16 plus a sub-view code from 0 to 5, so every tab and sub-view pair has
     * its own key. Example: Daily Quests is ordinal 8, so the create form with the mob picker open
     * is 128 + 3 = 131.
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
     * Scroll, rail and group state are all rebuilt at zero, so the new view starts at the top with
     * no easing from the old position.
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
     * Recounts at most once every 250 time units. For each ability it checks all four multiplier
     * tabs for a value that is not exactly 1.0; group counts are kept only for the active tab, for
     * the rail badges.
     */
    private void refreshChangedCounts(long now) {
        if (now < countsDueAt) return;
        countsDueAt = now + 250L;
        Arrays.fill(tabChanged, 0);
        groupChanged.clear();
        for (AbilityRegistry.Ability a : AbilityRegistry.getAll()) {
            for (Tab t : new Tab[]{ Tab.DAMAGE, Tab.COOLDOWN, Tab.CE_COST, Tab.CHARGE_TIME }) {
                if (getMult(t, a.id()) != 1.0f) {
                    tabChanged[t.ordinal()]++;
                    if (t == activeTab) groupChanged.merge(a.character(), 1, Integer::sum);
                }
            }
        }
        // Values use valueModified, which allows rounding for integer values and a tiny tolerance
        // for floats.
        for (ValueRegistry.Value v : ValueRegistry.getAll()) {
            if (!valueModified(v)) continue;
            tabChanged[Tab.VALUES.ordinal()]++;
            if (activeTab == Tab.VALUES) groupChanged.merge(v.group(), 1, Integer::sum);
        }
        // Black Flash and Anti-Infinity count as at most 1 each. Black Flash counts once the
        // chance is more than 0.0001 away from 0.005.
        if (Math.abs(GameChangeManager.getBlackFlashChance() - 0.005f) > 0.0001f)
            tabChanged[Tab.BLACK_FLASH.ordinal()] = 1;
        if (!GameChangeManager.isAntiInfinityEnabled()) tabChanged[Tab.ANTI_INFINITY.ordinal()] = 1;
        // misc fields 6..9
        for (int f = 6; f <= 9; f++)
            if (Math.abs(miscGet(f) - miscDefault(f)) > 0.001f) tabChanged[Tab.MISC.ordinal()]++;
        // The total over all tabs colours the Reset All button and fills the "N changed" footer
        // text.
        changedTotal = 0;
        for (int c : tabChanged) changedTotal += c;
    }

    /**
     * Blends each ARGB channel on its own with t clamped to [0,1]; unsigned shifts keep the alpha
     * byte from sign-extending. Example: 0xFF000000 to 0xFFFFFFFF at t 0.5 gives round(127.5) =
     * 128 per colour channel, so 0xFF808080.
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
     * One-pixel outline made of four rectangles. The sides are inset one pixel top and bottom so
     * the corners are not drawn twice.
     */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int col) {
        g.m_280509_(x, y, x + w, y + 1, col);
        g.m_280509_(x, y + h - 1, x + w, y + h, col);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, col);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, col);
    }

    /**
     * Returns s unchanged if it fits. Otherwise it cuts s to maxW minus the width of ".." and adds
     * "..". A width of zero or less gives the empty string.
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

    /**
     * Centres on the content pane's middle and trims to the pane width minus 10.
     */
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
     * Wraps to the content width minus 16 and centres each line on the pane. Returns the y just
     * below the last line, so calls can be chained.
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
     * Centres by the unscaled width times scale, then draws at origin inside a pushed pose so the
     * scale does not leak out.
     */
    private void bigText(GuiGraphics g, String s, int cx, int y, int scale, int col) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx - (f_96547_.m_92895_(s) * scale) / 2.0f, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(f_96547_, s, 0, 0, col, false);
        g.m_280168_().m_85849_();
    }
    /**
     * Index into the story list. Every user clamps it first, because the list can change size
     * while the screen is open.
     */
    private int storyRewardIndex = 0;
    /**
     * Makes the create form build a server quest. It moves rows down by SERVER_DESC_SHIFT, shows
     * the advancement and description boxes and the repeat switch, and switches the payload
     * format.
     */
    private boolean createServerMode = false;

    /**
     * A sixth of the screen width clamped to 90..112. Example: width 427 gives 71, raised to 90.
     */
    private int railW() { return Mth.m_14045_(f_96543_ / 6, 90, 112); }

    private int headerH() { return f_96544_ >= 300 ? 36 : 24; }

    /**
     * The area right of the rail, below the header and above the footer, with a 6 px right margin.
     * Sizes never drop below 1 so later divisions stay safe. Example 854x480: x 112, y 36, w 736,
     * h 414.
     */
    private int[] contentRect() {
        int x = railW(), y = headerH();
        return new int[]{x, y, Math.max(1, f_96543_ - x - 6), Math.max(1, f_96544_ - y - FOOTER_H - 2)};
    }

    private int getContentHeight() { return contentRect()[3]; }
    private int contentCx() { int[] r = contentRect(); return r[0] + r[2] / 2; }

    /**
     * A third of the width clamped to 90..220, 12 px from the right edge and centred in the header
     * height.
     */
    private int[] searchRect() {
        int w = Mth.m_14045_(f_96543_ / 3, 90, 220);
        return new int[]{f_96543_ - w - 12, (headerH() - 8) / 2, w, 14};
    }

    private boolean isInsideContent(double mx, double my) { return inRect(mx, my, contentRect()); }

    private static boolean isListTab(Tab t) {
        return t == Tab.DAMAGE || t == Tab.COOLDOWN || t == Tab.CE_COST || t == Tab.CHARGE_TIME || t == Tab.VALUES;
    }
    /**
     * Only list tabs get the rail, and only when the pane is at least GROUP_RAIL_MIN_CONTENT wide.
     * A 736 wide pane has it; one of 400 does not.
     */
    private boolean hasGroupRail() { return isListTab(activeTab) && contentRect()[2] >= GROUP_RAIL_MIN_CONTENT; }
    private int[] groupRailRect() { int[] r = contentRect(); return new int[]{r[0] + 1, r[1] + 1, GROUP_W, r[3] - 2}; }
    /**
     * Leaves room for the rail (114) and a 5 px left margin, plus 8 px on the right for the
     * scrollbar. Example: pane x 112, w 736 gives a list at x 231 and w 609.
     */
    private int[] listRect() {
        int[] r = contentRect();
        int rail = hasGroupRail() ? 114 : 0;
        return new int[]{r[0] + rail + 5, r[1] + 2, Math.max(1, r[2] - rail - 5 - 8), Math.max(1, r[3] - 4)};
    }

    /**
     * The pool list itself. It picks the row-by-row entrance instead of the whole-pane slide.
     */
    private boolean isDailyRootView() {
        return activeTab == Tab.DAILY_QUESTS && dailyDetailType < 0
                && !showCustomCreate && !showServerList && !showCustomList;
    }

    /**
     * Every daily view except the detail editor and the create-form picker scrolls, so those two
     * get the unscrolled top.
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
     * Returns {content height, viewport height}. The difference is the scroll range and both feed
     * the scrollbar thumb. Layout helpers are called with y 0 so their returned y is a pure
     * offset.
     */
    private int[] scrollNeed() {
        int[] content = contentRect();
        return switch (activeTab) {
            case DAMAGE, COOLDOWN, CE_COST, CHARGE_TIME ->
                    new int[]{abilityListHeight(activeTab) + 4, listRect()[3]};
            case VALUES -> new int[]{valueListHeight() + 4, listRect()[3]};
            case MISC -> new int[]{14 + 120 + 100, content[3]};
            case DAILY_QUESTS -> {
                if (dailyDetailType >= 0 || (showCustomCreate && showEntityPicker))
                    yield new int[]{0, content[3]};
                // The form's height is the action row's offset plus its 20 px height and an 8 px
                // margin.
                if (showCustomCreate) {
                    int[] actionRow = createActionBtnRect(0, 0);
                    yield new int[]{actionRow[1] + 20 + 8, content[3]};
                }
                // List views end 4 px above the fixed bottom button row. Content is a 36 px
                // heading plus 22 per row and 8; five rows need 154.
                int listViewH = customListBtnRect(0, 0)[1] - 4 - content[1];
                if (showServerList) {
                    int rows = GameChangeManager.getServerQuests().size();
                    yield new int[]{36 + rows * 22 + 8, listViewH};
                }
                if (showCustomList) {
                    int rows = GameChangeManager.getCustomDailies().size();
                    yield new int[]{36 + rows * 22 + 8, listViewH};
                }
                // The pool list needs room down to the last bottom button plus 20, which leaves
                // space for the "No type active" line under it.
                int[] last = dailyBottomBtnRect(3, 0);
                yield new int[]{last[1] + last[3] + 20, content[3]};
            }
            // Pickers do not scroll. The reward body is 120 px to the first item row plus 15 per
            // item, counted as at least one row for the placeholder, and 8 below; it ends above
            // the topmost bottom button.
            case STORY_REWARDS -> {
                if (showItemPicker || showAllItemsPicker) yield new int[]{0, content[3]};
                List<QuestDefs.StoryQuest> stories = storyList();
                int itemCount = 0;
                if (!stories.isEmpty()) {
                    GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(
                            stories.get(Mth.m_14045_(storyRewardIndex, 0, stories.size() - 1)).id);
                    if (ov != null) itemCount = ov.items.size();
                }
                yield new int[]{120 + Math.max(1, itemCount) * 15 + 8, storyBottomBtnRect(0, 0)[1] - 4 - content[1]};
            }
            default -> new int[]{0, content[3]};
        };
    }

    /**
     * Never negative, so content that fits cannot be scrolled.
     */
    private double maxScrollForActiveTab() {
        int[] need = scrollNeed();
        return Math.max(0, need[0] - need[1]);
    }

    /**
     * The target is clamped every frame, so it follows a list that shrinks after a search. The
     * offset then eases toward it over 160.
     */
    private void updateScroll(long now) {
        scrollTarget = Mth.m_14008_(scrollTarget, 0, maxScrollForActiveTab());
        scrollAnim.set((float) scrollTarget, 160, Tw.OUT_CUBIC, now);
        scrollOffset = scrollAnim.get(now);
    }

    /**
     * Rebuilds first, so the height always matches the current search text.
     */
    private int abilityListHeight(Tab tab) {
        rebuildBalanceListCache();
        return tab == Tab.CHARGE_TIME ? cachedChargeHeight : cachedAbilityHeight;
    }

    private int valueListHeight() {
        rebuildBalanceListCache();
        return cachedValueHeight;
    }

    /**
     * Rebuilds only when the lowercased search text differs from the last build. The ability
     * layout is built twice, once for all rows and once for rows with a charge time; the lists are
     * kept as immutable copies.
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
        // Values are grouped by group name in first-seen order, so one group's values stay
        // together even if the registry interleaves them.
        Map<String, List<ValueRegistry.Value>> groups = new LinkedHashMap<>();
        for (ValueRegistry.Value value : ValueRegistry.getAll()) {
            // A value matches when its display name, group or key contains the filter.
            if (!filter.isEmpty() && !value.displayName().toLowerCase().contains(filter)
                    && !value.group().toLowerCase().contains(filter)
                    && !value.key().toLowerCase().contains(filter)) continue;
            groups.computeIfAbsent(value.group(), k -> new ArrayList<>()).add(value);
        }
        // Each group adds a heading and then its rows. Example: group A with two values and group
        // B with one gives marks at 0 and 74, rows at 22, 48 and 96, and a total of 122.
        int y = 0;
        for (Map.Entry<String, List<ValueRegistry.Value>> group : groups.entrySet()) {
            valueGroups.add(new GroupMark(group.getKey(), y));
            y += GROUP_HEADER_H;
            int index = 0;
            for (ValueRegistry.Value value : group.getValue()) {
                valueRows.add(new ValueListRow(value, y, index, index == 0 ? group.getKey() : null));
                y += ROW_HEIGHT;
                index++;
            }
        }
        cachedValueRows = List.copyOf(valueRows);
        cachedValueGroups = List.copyOf(valueGroups);
        cachedValueHeight = y;
    }

    /**
     * Walks the registry in order and starts a new heading whenever the character differs from the
     * previous kept row. Abilities of one character that are not adjacent therefore get more than
     * one heading. Returns the total height.
     */
    private static int buildAbilityLayout(String filter, boolean chargeOnly,
                                          List<AbilityListRow> output, List<GroupMark> groups) {
        String currentGroup = "";
        int index = 0;
        int y = 0;
        for (AbilityRegistry.Ability ability : AbilityRegistry.getAll()) {
            if (!filter.isEmpty() && !ability.displayName().toLowerCase().contains(filter)
                    && !ability.character().toLowerCase().contains(filter)) continue;
            // The charge-only list drops abilities whose base charge time is zero.
            if (chargeOnly && ability.vanillaChargeTime() == 0) continue;
            String section = null;
            if (!ability.character().equals(currentGroup)) {
                section = ability.character();
                groups.add(new GroupMark(section, y));
                y += GROUP_HEADER_H;
                currentGroup = ability.character();
                index = 0;
            }
            output.add(new AbilityListRow(ability, y, index, section));
            y += ROW_HEIGHT;
            index++;
        }
        return y;
    }

    /**
     * Lower-bound search: the first index whose row y is at least y, or rows.size() if none is.
     * Rows are built top-down, so their y values are ascending.
     */
    private static int firstAbilityRowAtOrAfter(List<AbilityListRow> rows, int y) {
        int low = 0, high = rows.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (rows.get(mid).y() < y) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    /**
     * Same lower-bound search as for ability rows, over the value rows.
     */
    private static int firstValueRowAtOrAfter(List<ValueListRow> rows, int y) {
        int low = 0, high = rows.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (rows.get(mid).y() < y) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    /**
     * All three boxes share one width, min(200, pane width - 24), centred on the pane. They sit
     * 23, 123 and 139 below the given top, which already includes scroll.
     */
    private void updateCreateInputLayout(int contentY) {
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
     * Boxes show only in the create form without a picker; the advancement and description boxes
     * only in server mode. A box scrolled out of the pane is hidden too, and a box that ends up
     * hidden is also unfocused.
     */
    private void updateCreateInputVisibility() {
        boolean createVisible = activeTab == Tab.DAILY_QUESTS && showCustomCreate && !showEntityPicker;
        boolean serverFieldsVisible = createVisible && createServerMode;

        if (createNameBox != null) {
            createNameBox.m_94194_(createVisible && widgetInsideContent(createNameBox));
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
     * True only when the whole box lies between 4 px below the pane top and 1 px above its bottom.
     */
    private boolean widgetInsideContent(EditBox box) {
        int[] content = contentRect();
        return box.m_252907_() >= content[1] + 4
                && box.m_252907_() + box.m_93694_() <= content[1] + content[3] - 1;
    }

    /**
     * The title goes 8 below the given top and the optional subtitle 20 below it.
     */
    private void heading(GuiGraphics g, String title, String sub, int contentY) {
        centered(g, title, contentY + 8, -1515314);
        if (sub != null)
            centered(g, sub, contentY + 20, -5726324);
    }

    /**
     * Hover progress is kept under "btn:" + key, so buttons drawn with the same key share one
     * animation. The label is trimmed to the width minus 4 and centred vertically with (h - 8) /
     * 2.
     */
    private void inkButton(GuiGraphics g, int mx, int my, int[] r, String key,
                           String label, int style) {
        boolean over = inRect(mx, my, r);
        // BTN_OFF never animates on hover and draws a flat fill.
        float hover = hoverProgress("btn:" + key, over && style != BTN_OFF);
        int text;
        switch (style) {
            case BTN_PAPER -> {
                InkUi.paper(g, r[0], r[1], r[2], r[3], 0.84f + 0.16f * hover);
                text = -15987958;
            }
            case BTN_RED -> {
                InkUi.paperTinted(g, r[0], r[1], r[2], r[3], 0.78f + 0.14f * hover,
                        0.17f + 0.05f * hover, 0.11f + 0.03f * hover);
                text = -1054244;
            }
            case BTN_OFF -> {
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
     * t and defaultT are fractions of the track, clamped to [0,1]. stops - 1 inner ticks are
     * drawn, a bar joins the knob to the default notch, and the knob grows 1 px once hover passes
     * 0.5. Example: w 101 with 6 stops puts ticks at 16, 33, 50, 66 and 83.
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
        int notch = x0 + Math.round(Mth.m_14036_(defaultT, 0, 1) * (w - 1));
        int knob = x0 + Math.round(Mth.m_14036_(t, 0, 1) * (w - 1));
        if (knob != notch)
            g.m_280509_(Math.min(knob, notch), mid - 1, Math.max(knob, notch) + 1, mid + 2,
                    changed ? -2608609 : -5726324);
        g.m_280509_(notch, mid - 3, notch + 1, mid + 4, -1515314);
        int off = hover > 0.5f ? 1 : 0;
        g.m_280509_(knob - 2 - off, mid - 5 - off, knob + 3 + off, mid + 6 + off, -15987958);
        g.m_280509_(knob - 1 - off, mid - 4 - off, knob + 2 + off, mid + 5 + off,
                changed ? -2608609 : lerpColor(-5726324, -1515314, hover));
    }

    /**
     * A dark plate around the box, 4 px wider on each side, with a bottom line in one of two
     * colours picked by a call on the box.
     */
    private void drawInputBg(GuiGraphics g, EditBox box) {
        if (box == null) return;
        int x = box.m_252754_() - 4, y = box.m_252907_() - 3;
        int w = box.m_5711_() + 8, h = 14;
        g.m_280509_(x, y, x + w, y + h, -15987958);
        g.m_280509_(x, y + h - 1, x + w, y + h,
                box.m_93696_() ? -1515314 : -10857914);
    }

    /**
     * Marks this frame as having a tooltip request. A new key restarts the delay and clears old
     * lines. Returns true once the same key has been hovered for TIP_DELAY_MS.
     */
    private boolean tipReady(String key) {
        tipSeen = true;
        if (!key.equals(tipKey)) {
            tipKey = key;
            tipSince = frameNow;
            tipLines = null;
        }
        return frameNow - tipSince >= TIP_DELAY_MS;
    }

    /**
     * Wraps to min(280, width - 24). The title is wrapped in one colour, then each non-null,
     * non-empty line in another.
     */
    private void setTip(String title, String... lines) {
        int maxW = Math.min(280, f_96543_ - 24);
        List<FormattedCharSequence> out = new ArrayList<>(f_96547_.m_92923_(
                Component.m_237113_(title).m_130948_(Style.f_131099_.m_178520_(15261902)), maxW));
        for (String line : lines)
            if (line != null && !line.isEmpty())
                out.addAll(f_96547_.m_92923_(
                        Component.m_237113_(line).m_130948_(Style.f_131099_.m_178520_(11050892)), maxW));
        tipLines = out;
    }

    /**
     * Does nothing while not hovered, so an unhovered call does not keep a tooltip alive.
     */
    private void tip(boolean hovered, String key, String title, String... lines) {
        if (hovered && tipReady(key)) setTip(title, lines);
    }

    /**
     * The large header needs at least 36 px of height and 560 px of width; the title is then drawn
     * at 2x from (10,10). The stamp follows the title, and the subtitle appears only when it ends
     * 12 px short of the search box.
     */
    private void renderHeader(GuiGraphics g) {
        int headerH = headerH();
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
        if (subtitleX + f_96547_.m_92895_(subtitle) < sr[0] - 12)
            g.m_280056_(f_96547_, subtitle, subtitleX, (headerH - 8) / 2, -5726324, false);
        drawInputBg(g, searchBox);
    }

    /**
     * The red marker eases to the active tab over 180. Each label blends toward a dark colour as
     * the marker passes over it, by 1 - distance / tab height; with the marker halfway between two
     * tabs both get 0.5.
     */
    private void renderRail(GuiGraphics g, int mx, int my, long frameTime) {
        TabButton active = tabBar.isEmpty() ? null : tabBar.get(activeTab.ordinal());
        if (active == null) return;
        railMark.set(active.y, 180, Tw.OUT_CUBIC, frameTime);
        float markY = railMark.get(frameTime);
        InkUi.paper(g, 2, Math.round(markY), active.w, active.h, 0.96f);
        g.m_280509_(2, Math.round(markY) + 1, 4, Math.round(markY) + active.h - 1, -2608609);

        int tabCount = tabBar.size();
        for (int i = 0; i < tabCount; i++) {
            TabButton button = tabBar.get(i);
            float nearby = Tw.clamp01(1f - Math.abs(markY - button.y) / button.h);
            boolean hovered = button.tab != activeTab && button.contains(mx, my);
            float hover = hoverProgress("tab:" + i, hovered);
            // The entrance is measured from openedAt, not enterAt, so the labels slide in once per
            // screen and not on every tab change.
            float entrance = Tw.stagger(frameTime, openedAt, i, tabCount, 14,
                    90, 180, Tw.OUT_CUBIC);
            int color = lerpColor(-5726324, -1054244, hover);
            color = lerpColor(color, -15987958, nearby);
            color = entrance < 1f ? InkUi.alpha(color, entrance) : color;
            int drawX = 8 + Math.round(hover * 2f) - Math.round((1f - entrance) * 6);
            g.m_280056_(f_96547_, fit(button.tab.label, button.w - 16),
                    drawX, button.y + (button.h - 8) / 2, color, false);
            // A small red square marks any tab whose settings differ from default. Hovering it
            // shows the count.
            if (tabChanged[button.tab.ordinal()] > 0) {
                int dy = button.y + button.h / 2 - 1;
                g.m_280509_(button.w - 6, dy, button.w - 3, dy + 3, -2608609);
            }
            tip(tabChanged[button.tab.ordinal()] > 0 && button.contains(mx, my), "tab:" + i,
                    button.tab.label, tabChanged[button.tab.ordinal()] + " changed from default");
        }
    }

    // Group marks of the active tab's list; tabs without groups get none.
    private List<GroupMark> activeGroups() {
        // Rebuilds first, so the groups match the rows drawn this frame.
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
        if (groups.isEmpty()) return -1;
        if (pinnedGroup >= 0 && pinnedGroup < groups.size()) return pinnedGroup;
        // Example: groups at 0, 100 and 250 with scrollOffset 120 give index 1. With the first
        // group at 0 the result is never below 0.
        int y = (int) scrollOffset;
        int current = 0;
        for (int i = 0; i < groups.size() && groups.get(i).y() <= y; i++) {
            current = i;
        }
        return current;
    }

    /**
     * A divider at the rail's right edge, then the group names with the current one highlighted.
     * The rail scrolls on its own, separate from the content.
     */
    private void renderGroupRail(GuiGraphics g, int mx, int my, long now) {
        int[] r = groupRailRect();
        List<GroupMark> groups = activeGroups();
        g.m_280509_(r[0] + r[2], r[1], r[0] + r[2] + 1, r[1] + r[3], -14014942);
        if (groups.isEmpty()) return;

        int current = currentGroupIndex(groups);
        // Only a change of group moves the rail, and only far enough to keep its row in view.
        if (current != groupRailLastCurrent) {
            groupRailLastCurrent = current;
            int markTop = current * GROUP_ROW_H;
            if (markTop < groupRailTarget) groupRailTarget = markTop;
            else if (markTop + GROUP_ROW_H > groupRailTarget + r[3]) groupRailTarget = markTop + GROUP_ROW_H - r[3];
        }
        // The rail cannot scroll past its last row. Example: 30 groups of 13 px (390) in a 300 px
        // rail allow an offset of at most 90.
        groupRailTarget = Mth.m_14036_(groupRailTarget, 0f, Math.max(0, groups.size() * GROUP_ROW_H - r[3]));
        groupRailAnim.set(groupRailTarget, 160, Tw.OUT_CUBIC, now);
        groupMark.set(current * GROUP_ROW_H, 180, Tw.OUT_CUBIC, now);
        int offset = Math.round(groupRailAnim.get(now));
        int markY = r[1] + Math.round(groupMark.get(now)) - offset;

        g.m_280588_(r[0], r[1], r[0] + r[2], r[1] + r[3]);
        g.m_280509_(r[0], markY, r[0] + r[2], markY + GROUP_ROW_H, InkUi.alpha(-1515314, 0.09f));
        g.m_280509_(r[0], markY + 1, r[0] + 2, markY + GROUP_ROW_H - 1, -2608609);
        // Only rows that can be visible are drawn: from offset / 13, for as many rows as fit plus
        // 2.
        int first = Math.max(0, offset / GROUP_ROW_H);
        int end = Math.min(groups.size(), first + r[3] / GROUP_ROW_H + 2);
        for (int i = first; i < end; i++) {
            GroupMark mark = groups.get(i);
            int y = r[1] + i * GROUP_ROW_H - offset;
            int[] row = {r[0], y, r[2], GROUP_ROW_H};
            // The pointer must be inside the rail too, because rows at the edges are partly
            // clipped.
            boolean hot = inRect(mx, my, row) && inRect(mx, my, r);
            float hv = hoverProgress("group:" + i, hot && i != current);
            int color = i == current ? -1515314 : lerpColor(-5726324, -1054244, hv);
            int changed = groupChanged.getOrDefault(mark.name(), 0);
            String count = changed > 0 ? String.valueOf(changed) : "";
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
            // Converts the pointer to a row index by adding the drawn rail offset and dividing by
            // the row height. Example: 10 px below the rail top with offset 26 gives (10 + 26) /
            // 13 = 2.
            int index = (int) ((my - r[1] + Math.round(groupRailAnim.get(frameNow))) / 13.0);
            if (index >= 0 && index < groups.size()) {
                pinnedGroup = index;
                // updateScroll clamps the target on the next frame, so a group near the end stops
                // where the list can go no further.
                scrollTarget = groups.get(index).y();
                ui(SoundEvents.f_11713_, 1.3f, 0.25f);
            }
            // Any click on the rail is used up, even one below the last group.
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
        // A 4 px track 6 px from the pane's right edge. Its height is the smaller of the viewport
        // and the pane height, minus 6.
        return new int[]{c[0] + c[2] - 6, top, 4, Math.max(1, Math.min(need[1], c[3]) - 6)};
    }

    /**
     * The thumb length is the track times viewport over content, at least 12. Example: track 400
     * with need {1200, 400} gives 133. Its position follows scrollOffset as a fraction of the
     * scroll range.
     */
    private void renderScrollbar(GuiGraphics g, int mx, int my) {
        double max = maxScrollForActiveTab();
        if (max <= 0) return;
        int[] t = scrollTrackRect();
        int[] need = scrollNeed();
        int thumb = Math.max(12, t[3] * need[1] / Math.max(1, need[0]));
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
        // p places the thumb's centre on the pointer as a fraction of the free track, clamped to
        // [0,1].
        double p = Mth.m_14008_((my - t[1] - thumb / 2.0) / Math.max(1, t[3] - thumb), 0.0, 1.0);
        scrollTarget = p * max;
        pinnedGroup = -1;
        // A 40 span instead of the usual 160, so the list keeps up with the pointer. A drag also
        // drops any pinned group.
        scrollAnim.set((float) scrollTarget, 40, Tw.OUT_CUBIC, Util.m_137550_());
    }

    /**
     * Tabs without a per-ability multiplier return 1, which the change counter treats as
     * unchanged.
     */
    private float getMult(Tab tab, String id) {
        return switch (tab) {
            case DAMAGE -> GameChangeManager.getDamageMult(id);
            case COOLDOWN -> GameChangeManager.getCooldownMult(id);
            case CE_COST -> GameChangeManager.getCECostMult(id);
            case CHARGE_TIME -> GameChangeManager.getChargeTimeMult(id);
            default -> 1f;
        };
    }

    /**
     * Builds "base → scaled" text. Damage uses whole numbers and the others round scaled ticks or
     * CE. Example: a cooldown of 100 ticks at 1.5x gives "100t → 150t".
     */
    private String getVanillaPreview(Tab tab, AbilityRegistry.Ability a, float mult) {
        return switch (tab) {
            case DAMAGE -> String.format("%.0f \u2192 %.0f",
                    a.vanillaDamage(), a.vanillaDamage() * mult);
            case COOLDOWN -> String.format("%dt \u2192 %dt",
                    a.vanillaCooldownTicks(), Math.round(a.vanillaCooldownTicks() * mult));
            case CE_COST -> String.format("%d CE \u2192 %d",
                    a.vanillaCECost(), Math.round(a.vanillaCECost() * mult));
            case CHARGE_TIME -> a.vanillaChargeTime() == 0 ? "(no charge)"
                    : String.format("%dt \u2192 %dt",
                        a.vanillaChargeTime(), Math.round(a.vanillaChargeTime() * mult));
            default -> "";
        };
    }

    /**
     * At 440 px a row puts name, slider and readout on one line; narrower rows stack the slider
     * under the name.
     */
    private static boolean wideRow(int w) {
        return w >= 440;
    }

    // The preview column only appears on rows wide enough for three columns;
    // the slider shrinks to make room for it.
    private static boolean hasPreview(int w) {
        return w >= 600;
    }

    /**
     * 32% of the row clamped to 120..300. The preview column takes 20% clamped to 120..200.
     */
    private static int nameColW(int w) {
        return Mth.m_14045_((int) (w * 0.32f), 120, 300);
    }

    private static int previewColW(int w) {
        return Mth.m_14045_((int) (w * 0.20f), 120, 200);
    }

    // Hit area of a whole ability row.
    private int[] abilityRowRect(int x, int y, int w) {
        return new int[]{x, y, w, ROW_HEIGHT};
    }

    // Narrow rows stack the slider on its own line under the name.
    private int[] abilitySliderRect(int x, int y, int w) {
        if (!wideRow(w)) return new int[]{x + 8, y + 13, Math.max(0, w - 16), 13};
        // The slider starts after the name column, the preview column if any, and gaps, and leaves
        // 138 px on the right for readout and reset. Example w 609: start 8 + 194 + 121 + 8 + 8 =
        // 339, width 132.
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
        if (wideRow(w)) return x + w - 46;
        return modified ? x + w - 42 : x + w - 6;
    }

    // Group heading: the name, then a rule running out to the edge.
    private void renderGroupHeader(GuiGraphics g, int x, int y, int w, String name) {
        String label = name.toUpperCase();
        g.m_280056_(f_96547_, fit(label, w - 16), x + 8, y + 9, -5726324, false);
        // The rule starts 8 px after the heading text, measured on at most w - 16, and is drawn
        // only if room is left.
        int lineX = x + 8 + Math.min(w - 16, f_96547_.m_92895_(label)) + 8;
        if (lineX < x + w - 4)
            g.m_280509_(lineX, y + 13, x + w - 4, y + 14, -14014942);
    }

    // Sticky and conditional: without a group rail, visible only once the scroll
    // has moved past the start of the current group.
    private boolean stickyVisible(List<GroupMark> groups) {
        // Uses currentGroupIndex, so a pinned group also decides when the banner shows.
        return !hasGroupRail() && !groups.isEmpty()
                && (int) scrollOffset > groups.get(currentGroupIndex(groups)).y();
    }

    // Current group's name pinned to the top of the list.
    private void renderSticky(GuiGraphics g, int[] list, List<GroupMark> groups) {
        // The banner sits over the list's top 14 px: a 13 px plate and a 1 px line.
        // outsideListContent blocks clicks in the same band.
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

    /**
     * Draws only rows near the viewport, found by two lower-bound searches with one row of slack
     * and one extra index on each side. Each row is placed at top - scroll + its laid-out y.
     */
    private void renderPerAbilityTab(GuiGraphics g, int mx, int my, Tab tab) {
        rebuildBalanceListCache();
        int[] list = listRect();
        int x = list[0], top = list[1], w = list[2], h = list[3];
        List<AbilityListRow> rows = tab == Tab.CHARGE_TIME ? cachedChargeRows : cachedAbilityRows;
        if (rows.isEmpty()) { renderNothingFound(g, list); return; }

        int scrollPx = (int) scrollOffset;
        int start = Math.max(0, firstAbilityRowAtOrAfter(rows, scrollPx - ROW_HEIGHT) - 1);
        int end = Math.min(rows.size(), firstAbilityRowAtOrAfter(rows, scrollPx + h + ROW_HEIGHT) + 1);

        // Rows and group headings are clipped to the list area.
        g.m_280588_(x, top, x + w, top + h);
        for (int i = start; i < end; i++) {
            AbilityListRow row = rows.get(i);
            int rowTop = top - scrollPx + row.y();
            float enter = rowEnter(i - start, end - start);
            enterPush(g, enter);
            if (row.header() != null) renderGroupHeader(g, x, rowTop - GROUP_HEADER_H, w, row.header());
            renderAbilityRow(g, row.ability(), x, rowTop, w, mx, my, tab);
            // The fade cover spans the heading too, so heading and row fade in together.
            int popY = row.header() != null ? rowTop - GROUP_HEADER_H : rowTop;
            int popH = row.header() != null ? GROUP_HEADER_H + ROW_HEIGHT : ROW_HEIGHT;
            enterPop(g, enter, x, popY, w, popH);
        }

        // Drawn last so it covers whatever is scrolling underneath.
        renderSticky(g, list, activeGroups());
        // Matches the list-area region begun above.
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

    /**
     * The slider and readout show the animated multiplier, but "modified" compares the manager's
     * value with exactly 1.0. The row counts as hovered only inside the list and below the sticky
     * banner.
     */
    private void renderAbilityRow(GuiGraphics g, AbilityRegistry.Ability a, int x, int y, int w,
            int mx, int my, Tab tab) {
        float targetMult = getMult(tab, a.id());
        String id = tab.name() + ":" + a.id();
        float mult = (float) animatedValue("ability:" + id, targetMult);
        boolean modified = targetMult != 1f;
        boolean hot = inRect(mx, my, abilityRowRect(x, y, w)) && !outsideListContent(mx, my);
        // Hover washes the row and lifts the name.
        float hv = hoverProgress("row:" + id, hot);
        if (hv > 0f)
            g.m_280509_(x, y, x + w, y + ROW_HEIGHT - 1, InkUi.alpha(-1515314, 0.07f * hv));
        g.m_280509_(x + 4, y + ROW_HEIGHT - 1, x + w - 4, y + ROW_HEIGHT, -14014942);
        if (modified) g.m_280509_(x, y + 2, x + 2, y + ROW_HEIGHT - 3, -2608609);

        int[] slider = abilitySliderRect(x, y, w);
        // The knob stays highlighted while it is being dragged, even when the pointer leaves it,
        // but only for the same ability on the same tab field.
        boolean dragging = a.id().equals(draggingId) && draggingField == tab.fieldId;
        float knobHv = hoverProgress("knob:" + id, dragging || (hot && inRect(mx, my, slider)));

        // 0-3x maps onto the slider's 0-1 range; 1.00x is the default mark.
        drawSlider(g, slider, mult / 3f, 1f / 3f, modified, knobHv, 6);

        boolean wide = wideRow(w);
        // The readout shows the animated value, so it glides along with the knob.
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
            // Unmodified rows show only the part before the arrow. Example: "100t → 100t" shows
            // "100t".
            g.m_280056_(f_96547_, fit(modified ? prev : prev.split(" \u2192 ")[0], previewColW(w)),
                    x + 8 + nameColW(w) + 8, textY, modified ? -1054244 : -8752540, false);
        }

        // Reset only on changed rows.
        int[] rst = abilityResetRect(x, y, w);
        if (modified)
            inkButton(g, mx, my, rst, "reset:" + id, "Reset", BTN_PAPER);
        // Over the reset button of a changed row, the reset tip shows. Anywhere else on the row,
        // the ability tip shows with a preview built from the target multiplier, not the animated
        // one.
        if (hot) {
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
        // Width is the pane minus 48, capped at 620 and never below 80, centred 66 below the top.
        int sw = Math.max(80, Math.min(contentRect()[2] - 48, 620));
        return new int[]{contentCx() - sw / 2, top + 66, sw, 20};
    }

    // Beside the chance readout, above the slider.
    private int[] blackFlashResetRect(int top, int h) {
        return new int[]{contentCx() + 68, top + 38, 44, 16};
    }

    /**
     * The readout shows the animated chance as a percentage, at 3x scale when the pane is at least
     * 300 px wide. Example: 0.25 reads "25.00%".
     */
    private void renderBlackFlashTab(GuiGraphics g, int mx, int my, int top, int h) {
        int cx = contentCx();
        heading(g, "Global Black Flash Chance", "Default JJC: 0.5%. Slider 0% to 100%.", top);

        // Narrow panels draw the readout at a smaller scale.
        float fChance = GameChangeManager.getBlackFlashChance();
        float shown = (float) animatedValue("global:black-flash", fChance);
        boolean changed = Math.abs(fChance - 0.005f) > 0.0001f;
        bigText(g, String.format("%.2f%%", shown * 100f), cx, top + 34,
                contentRect()[2] >= 300 ? 3 : 2, changed ? -1647526 : -1515314);

        int[] rst = blackFlashResetRect(top, h);
        if (changed) inkButton(g, mx, my, rst, "bf-reset", "Reset", BTN_PAPER);

        int[] sr = blackFlashSliderRect(top, h);
        boolean drag = draggingGlobal && draggingField == 4;
        boolean knobHot = inRect(mx, my, sr);
        float knobHv = hoverProgress("bf-knob", drag || knobHot);
        // 0.005 marks JJC's default on the track.
        drawSlider(g, sr, shown, 0.005f, changed, knobHv, 4);
        // Five labels, 0% to 100% in steps of 25, sit on the same x positions as the slider's
        // four-stop ticks.
        for (int i = 0; i <= 4; i++) {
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

    /**
     * Width min(220, pane width - 24), centred, 38 below the top and 34 high.
     */
    private int[] antiInfinityToggleRect(int top, int h) {
        int bw = Math.min(220, contentRect()[2] - 24);
        return new int[]{contentCx() - bw / 2, top + 38, bw, 34};
    }

    // Server list state
    private int editingServerIndex = -1;
    private String editingServerId = "";
    private String createObjNbt = "";

    private void renderAntiInfinityTab(GuiGraphics g, int mx, int my, int top, int contentH) {
        int cx = contentCx();
        heading(g, "Anti-Infinity System",
            "Allows certain CTs to bypass Gojo's Infinity defense.", top);

        boolean enabled = GameChangeManager.isAntiInfinityEnabled();
        // lastAntiInfinity is only updated while this tab is drawn, so the stamp plays on an
        // off-to-on change seen here.
        if (enabled != lastAntiInfinity) {
            lastAntiInfinity = enabled;
            if (enabled) stampAt = frameNow;   // the stamp lands when turned on
        }
        int[] r = antiInfinityToggleRect(top, contentH);
        boolean hot = inRect(mx, my, r);
        float hov = hoverProgress("ai-toggle", hot);
        int txtY = r[1] + (r[3] - 16) / 2;
        if (enabled) {
            InkUi.paper(g, r[0], r[1], r[2], r[3], 0.86F + 0.14F * hov);
            bigText(g, "\u2713 ENABLED", cx, txtY, 2, 0xFF0C0B0A);
            // The stamp lands on the off→on edge: 1.6x → 1.0x, OUT_CUBIC.
            float k = Tw.OUT_CUBIC.at(Tw.clamp01((frameNow - stampAt) / 90f));
            // The stamp shrinks from 32 px at k 0 to 20 px at k 1.
            int s = Math.round(20 * (1.6f - 0.6f * k));
            com.fensafen.jujutsucraftaddon.client.screens.InkUi.image(g,
                com.fensafen.jujutsucraftaddon.client.screens.InkUi.STAMP,
                r[0] + r[2] - 16 - s / 2, r[1] + r[3] / 2 - s / 2, s, s, 64, 64,
                1f, 1f, 1f, k);
        } else {
            g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], lerpColor(GHOST, GHOST_HOT, hov));
            frame(g, r[0], r[1], r[2], r[3], lerpColor(0xFF5A5246, 0xFFA89F8C, hov));
            bigText(g, "\u2717 DISABLED", cx, txtY, 2, 0xFFEFE9DC);
        }

        centered(g, "Click button to toggle.", top + 78, 0xFFA89F8C);
        int ny = wrapped(g, "When enabled: certain CTs can bypass Infinity (e.g. Mahito's Soul Touch, special Black-Flash hits).", top + 94, 0xFFA89F8C);
        wrapped(g, "(Default: ENABLED, vanilla JJC behavior with override.)", ny + 2, OFF_TEXT);
        tip(hot, "ai-toggle", "Anti-Infinity System",
            "Allows certain CTs to bypass Gojo's Infinity defense.",
            "Default: ENABLED.");
    }

    // ── Balance values ────────────────────────────────────────────────────────

    private static double valueOf(ValueRegistry.Value v) {
        return GameChangeManager.getValue(v.key(), v.def());
    }

    private static boolean valueModified(ValueRegistry.Value v) {
        // Integer values count as changed only when off by at least 0.5, so 10.4 against a default
        // of 10 is unchanged. Float values count beyond 1e-6.
        double d = Math.abs(valueOf(v) - v.def());
        return v.isInt() ? d >= 0.5 : d > 1e-6;
    }

    private static String formatValue(ValueRegistry.Value v, double val) {
        // Integers are rounded and floats get two decimals. A non-empty unit follows after a
        // space.
        String num = v.isInt() ? String.valueOf(Math.round(val)) : String.format("%.2f", val);
        return v.unit().isEmpty() ? num : num + " " + v.unit();
    }

    /**
     * Value with enough precision for tooltips — a small float value would otherwise
     * read as "0.00".
     */
    private static String tipValue(ValueRegistry.Value v, double val) {
        // Four decimals are used only for float values with a range under 1. Example: 0.005 in a
        // 0..0.05 range reads "0.0050" instead of "0.01".
        if (v.isInt() || v.max() - v.min() >= 1.0) return formatValue(v, val);
        String num = String.format("%.4f", val);
        return v.unit().isEmpty() ? num : num + " " + v.unit();
    }

    // Value rows share the ability row layout.
    private int[] valueSliderRect(int x, int y, int width) { return abilitySliderRect(x, y, width); }
    private int[] valueResetRect(int x, int y, int width) { return abilityResetRect(x, y, width); }

    /**
     * Mirrors the per-ability tab: lower-bound window, staggered entrance, headings above first
     * rows, sticky banner last.
     */
    private void renderValuesTab(GuiGraphics g, int mx, int my) {
        rebuildBalanceListCache();
        int[] list = listRect();
        int x = list[0], top = list[1], width = list[2], height = list[3];
        if (cachedValueRows.isEmpty()) { renderNothingFound(g, list); return; }
        int scroll = (int) scrollOffset;
        // Draw only the rows near the viewport.
        int from = Math.max(0, firstValueRowAtOrAfter(cachedValueRows, scroll - ROW_HEIGHT) - 1);
        int to = Math.min(cachedValueRows.size(), firstValueRowAtOrAfter(cachedValueRows, scroll + height + ROW_HEIGHT) + 1);

        g.m_280588_(x, top, x + width, top + height);
        for (int i = from; i < to; i++) {
            ValueListRow row = cachedValueRows.get(i);
            int yy = top - scroll + row.y();
            float k = rowEnter(i - from, to - from);
            enterPush(g, k);
            if (row.header() != null) renderGroupHeader(g, x, yy - GROUP_HEADER_H, width, row.header());
            renderValueRow(g, row.value(), x, yy, width, mx, my);
            enterPop(g, k, x, row.header() != null ? yy - GROUP_HEADER_H : yy,
                width, row.header() != null ? GROUP_HEADER_H + ROW_HEIGHT : ROW_HEIGHT);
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
        boolean rowHot = inRect(mx, my, abilityRowRect(x, y, w)) && !outsideListContent(mx, my);
        float rowHover = hoverProgress("vrow:" + v.key(), rowHot);
        if (rowHover > 0f) g.m_280509_(x, y, x + w, y + 25,
            InkUi.alpha(0xFFE8E0CE, 0.07f * rowHover));
        g.m_280509_(x + 4, y + 25, x + w - 4, y + 26, 0xFF2A2622); // row separator
        if (modified) g.m_280509_(x, y + 2, x + 2, y + 23, 0xFFD8321F);

        int[] slider = valueSliderRect(x, y, w);
        double range = v.max() - v.min();
        // Position as a fraction of the range. A zero or negative range gives 0 so nothing divides
        // by zero. Example: 5 in 0..20 is 0.25.
        float frac = range <= 0 ? 0f : (float) ((val - v.min()) / range);
        float defFrac = range <= 0 ? 0f : (float) ((v.def() - v.min()) / range);
        float knobHot = hoverProgress("vknob:" + v.key(),
            v.key().equals(draggingValueKey) || rowHot && inRect(mx, my, slider));
        // One stop draws no inner ticks; values have no natural step marks.
        drawSlider(g, slider, frac, defFrac, modified, knobHot, 1);

        boolean wide = wideRow(w);
        String valStr = formatValue(v, real);       // the real value
        int ty = wide ? y + 9 : y + 3;
        int right = valueRight(x, w, modified);
        // The value text gets at most 88 px on wide rows and half the row on narrow rows, so a
        // long unit cannot push the name away.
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
        if (modified) inkButton(g, mx, my, reset, "vreset:" + v.key(), "Reset", BTN_PAPER);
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
        // The banner band is 14 px, matching its 13 px plate and 1 px line.
        return stickyVisible(activeGroups()) && my < list[1] + 14;
    }

    /**
     * Scans every cached row for the one under the pointer. Reset sends field 51 with the key only
     * when the value is changed; otherwise a slider hit starts the drag and sends field 50 with
     * the value under the pointer.
     */
    private boolean handleValuesClick(double mx, double my) {
        if (outsideListContent(mx, my)) return false;
        rebuildBalanceListCache();
        int[] list = listRect();
        int x = list[0];
        int width = list[2];
        int top = list[1];
        for (ValueListRow row : cachedValueRows) {
            ValueRegistry.Value v = row.value();
            int y = top - (int) scrollOffset + row.y();
            if (!inRect(mx, my, abilityRowRect(x, y, width))) continue;
            if (inRect(mx, my, valueResetRect(x, y, width)) && valueModified(v)) {
                sendUpdate(51, v.key(), 0f);
                return true;
            }
            int[] slider = valueSliderRect(x, y, width);
            int sliderX = slider[0];
            int sliderW = slider[2];
            if (sliderW > 0 && inRect(mx, my, slider)) {
                draggingValueKey = v.key();
                sendUpdate(50, v.key(), valueAt(v, mx, sliderX, sliderW));
                return true;
            }
        }
        return false;
    }

    /**
     * The pointer's fraction of the slider, clamped, is mapped onto min..max, rounded for integer
     * values and clamped again. Example: 0..10 integer, slider at x 100 width 200, pointer at 173:
     * 0.365 gives 3.65, then 4.
     */
    private static float valueAt(ValueRegistry.Value v, double mx, int sliderX, int sliderW) {
        float frac = Mth.m_14036_((float) (mx - sliderX) / sliderW, 0f, 1f);
        double raw = v.min() + frac * (v.max() - v.min());
        if (v.isInt()) raw = Math.round(raw);
        return (float) Mth.m_14008_(raw, v.min(), v.max());
    }

    // ── Misc tab ──────────────────────────────────────────────────────────────

    private void renderMiscTab(GuiGraphics g, int mx, int my, int top) {
        // Four rows for fields 6 to 9, MISC_ROW_H apart. The field number also keys each row's
        // animation, hover and drag state, and the min and max given here match miscMin and
        // miscMax.
        heading(g, "Misc / Global Settings", "Server-wide modifiers. Affect all players.", top);
        int y0 = top + MISC_TOP;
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

    private int[] miscRowRect(int y) { int[] c = contentRect(); return new int[]{ c[0]+8, y, c[2]-22, MISC_ROW_H }; }
    private int[] miscSliderRect(int y) { int[] r = miscRowRect(y); return new int[]{ r[0]+8, y+26, r[2]-16, 16 }; }
    private int[] miscResetRect(int y) { int[] r = miscRowRect(y); return new int[]{ r[0]+r[2]-42, y+1, 40, 12 }; }

    /**
     * Draws text, slider and reset from the animated value. "modified" uses the real value with a
     * 0.001 tolerance, so the red mark does not flicker while the number glides.
     */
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
        int right = r[0] + r[2] - 46;
        textRight(g, valStr, right, y + 3, modified ? 0xFFE6DC5A : 0xFFA89F8C);
        int nameX = r[0] + 8;
        g.m_280056_(f_96547_, fit(title, right - f_96547_.m_92895_(valStr) - 8 - nameX), nameX, y + 3,
            modified || rowHot ? 0xFFEFE9DC : 0xFFA89F8C, false);
        g.m_280056_(f_96547_, fit(hint, r[2] - 16), r[0] + 8, y + 14, OFF_TEXT, false);

        int[] slider = miscSliderRect(y);
        float knobHot = hoverProgress("mknob:" + field, draggingMiscField == field || rowHot && inRect(mx, my, slider));
        drawSlider(g, slider, (value - min) / (max - min), (defaultVal - min) / (max - min), modified, knobHot, 1);

        int[] reset = miscResetRect(y);
        if (modified) inkButton(g, mx, my, reset, "mreset:" + field, "Reset", BTN_PAPER);
        if (rowHot) {
            if (modified && inRect(mx, my, reset)) tip(true, "mreset:" + field, "Reset", "Back to the default value.");
            else tip(true, "misc:" + field, title, hint, "Dragging snaps to common values.");
        }
    }
    /**
     * Each button's style and tooltip come from its label. Reset All turns red while any setting
     * differs from default.
     */
    private void renderFooter(GuiGraphics g, int mx, int my) {
        int y = f_96544_ - FOOTER_H;
        g.m_280509_(0, y, f_96543_, y + 1, 0xFF2A2622);
        for (FooterButton b : footer) {
            String tipText;
            int kind;
            switch (b.label) {
                case "Auto-Save" -> {
                    kind = BTN_PAPER;
                    tipText = "Every change is saved on the server the moment you make it. Click to reload the saved values.";
                }
                case "Reset All" -> {
                    kind = changedTotal > 0 ? BTN_RED : BTN_INK;
                    tipText = "Sets every balance value back to default. Also deletes custom daily quests and story rewards.";
                }
                case "Reload" -> {
                    kind = BTN_INK;
                    tipText = "Reloads jjkugamechange.json from disk.";
                }
                default -> {
                    kind = BTN_INK;
                    tipText = "Closes this menu. Changes stay saved.";
                }
            }
            inkButton(g, mx, my, b.rect(), "footer:" + b.label, b.label, kind);
            tip(b.contains(mx, my), "footer:" + b.label, b.label, tipText);
        }
        // "N changed" is centred in the gap between the second and third buttons, and only if it
        // fits there.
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
        // Left clicks go first to rail tabs, footer, group rail and scrollbar. These sit outside,
        // or on top of, the content and must win over the widgets and tab handlers.
        if (button == 0) {
            for (TabButton t : tabBar) {
                if (t.contains(mx, my)) {
                    boolean changed = activeTab != t.tab;
                    // Every tab click clears all sub-view, picker and edit state and the search
                    // hint, even on the active tab, so clicking it again returns to its root. Only
                    // a real tab change plays a sound.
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
            // The scrollbar can be grabbed only when there is something to scroll. The grab also
            // moves the list to the pointer.
            if (maxScrollForActiveTab() > 0 && inRect(mx, my, scrollTrackRect())) {
                draggingScroll = true; dragScrollTo(my); return true;
            }
        }
        // The superclass sees the click next, so a click on an input box focuses it. Other mouse
        // buttons stop here.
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
        // The click sound plays only when a tab handler reports a hit.
        if (handled) uiClick();
        return handled;
    }

    // Attempts to grab a per-ability slider or reset button on the active balance tab.
    private boolean handlePerAbilityClick(double mx, double my, Tab tab) {
        // Clicks outside the list or on the sticky banner are ignored.
        if (outsideListContent(mx, my))
            return false;

        rebuildBalanceListCache();

        int[] list = listRect();
        int leftX = list[0], width = list[2], top = list[1];

        List<AbilityListRow> rows = (tab == Tab.CHARGE_TIME) ? cachedChargeRows : cachedAbilityRows;
        for (AbilityListRow row : rows) {
            AbilityRegistry.Ability a = row.ability();
            int y = top - (int) (this.scrollOffset) + row.y();
            // Only the row under the cursor is considered.
            int[] r = abilityRowRect(leftX, y, width);
            if (!inRect(mx, my, r)) continue;
            int[] slider = abilitySliderRect(leftX, y, width);
            int sliderX = slider[0], sliderW = slider[2];

            // Reset is tried first but acts only on a changed row. On an unchanged row the click
            // falls through to the slider below.
            if (inRect(mx, my, abilityResetRect(leftX, y, width))) {
                if (getMult(tab, a.id()) != 1.0f) {
                    sendUpdate(tab.fieldId, a.id(), 1.0f);
                    return true;
                }
            }
            if (sliderW > 0 && inRect(mx, my, slider)) {
                draggingId = a.id();
                draggingField = tab.fieldId;
                // The first click maps the track to 0..3 without snapping; snapping only applies
                // while dragging. Example: 44 px into a 132 px slider gives 0.333 * 3 = 1.0.
                float t = (float) (mx - sliderX) / sliderW;
                float newVal = Mth.m_14036_(t * 3.0f, 0.0f, 3.0f);
                sendUpdate(tab.fieldId, a.id(), newVal);
                return true;
            }
        }
        return false;
    }

    /**
     * Reset only acts when the chance is off default. The slider maps its track straight onto 0..1
     * and starts a global drag for field 4.
     */
    private boolean handleBlackFlashClick(double mx, double my) {
        int[] content = contentRect();
        int top = content[1], height = content[3];
        int[] slider = blackFlashSliderRect(top, height);
        int sx = slider[0], sw = slider[2];

        if (Math.abs(GameChangeManager.getBlackFlashChance() - 0.005f) > 0.0001f) {
            if (inRect(mx, my, blackFlashResetRect(top, height))) {
                sendUpdate(4, "", 0.005f);
                return true;
            }
        }
        if (sw > 0 && inRect(mx, my, slider)) {
            draggingGlobal = true;
            draggingField = 4;
            float t = (float) (mx - sx) / sw;
            float newVal = Mth.m_14036_(t, 0.0f, 1.0f);
            sendUpdate(4, "", newVal);
            return true;
        }
        return false;
    }

    private boolean handleAntiInfinityClick(double mx, double my) {
        int top = contentRect()[1];
        if (inRect(mx, my, antiInfinityToggleRect(top, getContentHeight()))) {
            // Sends the opposite of the current state as 1 or 0. The screen shows the change once
            // the manager reports it.
            boolean newVal = !GameChangeManager.isAntiInfinityEnabled();
            sendUpdate(5, "", newVal ? 1.0f : 0.0f);
            return true;
        }
        return false;
    }

    // Misc tab: 4 slider rows (fields 6..9), 48 px apart.
    private boolean handleMiscClick(double mx, double my) {
        // Uses the rounded scroll offset, as the Misc render call does, so hit rows line up with
        // drawn rows.
        int firstY = contentRect()[1] - (int) Math.round(this.scrollOffset) + MISC_TOP;
        for (int i = 0; i < 4; i++) {
            int field = 6 + i;
            int y = firstY + i * MISC_ROW_H;
            int[] slider = miscSliderRect(y);
            int sx = slider[0], sw = slider[2];

            // Reset button takes priority over the slider hit-box.
            float curVal = miscGet(field);
            float defaultVal = miscDefault(field);
            if (Math.abs(curVal - defaultVal) > 0.001f && inRect(mx, my, miscResetRect(y))) {
                sendUpdate(field, "", defaultVal);
                return true;
            }
            if (inRect(mx, my, slider)) {
                draggingMiscField = field;
                float min = miscMin(field);
                float max = miscMax(field);
                float t = (float) (mx - sx) / sw;
                float newVal = Mth.m_14036_(min + t * (max - min), min, max);
                sendUpdate(field, "", newVal);
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a Misc field number to its manager value. Unknown fields give 0.
     */
    private float miscGet(int field) {
        return switch (field) {
            case 6 -> GameChangeManager.getSixEyesCeReduction();
            case 7 -> GameChangeManager.getSukunaFingerCePerFinger();
            case 8 -> GameChangeManager.getSukunaFingerCostMult();
            case 9 -> GameChangeManager.getCeRegenMult();
            default -> 0.0f;
        };
    }

    /**
     * Defaults used by the reset buttons, the change counter and the highlight. The render call
     * passes the same numbers.
     */
    private float miscDefault(int field) {
        return switch (field) {
            case 6 -> 1.0f; // Six Eyes CE reduction
            case 7 -> 0.0f; // Sukuna finger CE per finger
            case 8 -> 1.0f; // Sukuna finger cost mult
            case 9 -> 1.0f; // CE regen mult
            default -> 0.0f;
        };
    }

    private float miscMin(int field) {
        return 0.0f;
    }

    /**
     * Upper slider bounds. Every field not named here, including 6 and 8, uses 3.
     */
    private float miscMax(int field) {
        return switch (field) {
            case 7 -> 5000.0f; // CE per finger
            case 9 -> 5.0f; // regen 0..5x
            default -> 3.0f;
        };
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        // Exactly one drag kind is handled per event, tried in this order. Each handled move sends
        // one packet.
        if (draggingScroll) {
            dragScrollTo(my);
            return true;
        }
        if (draggingId != null && draggingField >= 0 && draggingField <= 3) {
            int[] list = listRect();
            // Only the horizontal slider position matters while dragging.
            int[] slider = abilitySliderRect(list[0], 0, list[2]);
            int sliderX = slider[0], sliderW = slider[2];
            if (sliderW <= 0)
                return true;
            float t = (float) (mx - sliderX) / sliderW;
            float newVal = Mth.m_14036_(t * 3.0f, 0.0f, 3.0f);
            // A value within 0.05 of a half step snaps to it. Example: dragging to 1.46 sends 1.5,
            // and 1.04 sends 1.0.
            for (float snap : new float[] { 0.0f, 0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f }) {
                if (Math.abs(newVal - snap) < 0.05f) {
                    newVal = snap;
                    break;
                }
            }
            sendUpdate(draggingField, draggingId, newVal);
            return true;
        }

        if (draggingGlobal && draggingField == 4) {
            int top = contentRect()[1];
            int[] slider = blackFlashSliderRect(top, getContentHeight());
            int sx = slider[0], sw = slider[2];
            if (sw <= 0)
                return true;
            float t = (float) (mx - sx) / sw;
            float newVal = Mth.m_14036_(t, 0.0f, 1.0f);
            // The first listed value within 0.015 wins, so earlier entries take precedence.
            // Example: 0.26 snaps to 0.25.
            for (float snap : new float[] { 0.0f, 0.005f, 0.01f, 0.05f, 0.1f, 0.25f, 0.5f, 0.75f, 1.0f }) {
                if (Math.abs(newVal - snap) < 0.015f) {
                    newVal = snap;
                    break;
                }
            }
            sendUpdate(4, "", newVal);
            return true;
        }

        // Values tab slider drag.
        if (draggingValueKey != null) {
            ValueRegistry.Value v = ValueRegistry.find(draggingValueKey);
            if (v == null) return true;
            int[] list = listRect();
            int[] slider = valueSliderRect(list[0], 0, list[2]);
            int sliderX = slider[0], sliderW = slider[2];
            if (sliderW <= 0) return true;
            sendUpdate(50, v.key(), valueAt(v, mx, sliderX, sliderW));
            return true;
        }

        // Misc tab slider drag, snapping to round values when close.
        if (draggingMiscField >= 6 && draggingMiscField <= 9) {
            int[] slider = miscSliderRect(0);
            int sx = slider[0], sw = slider[2];
            float t = (float) (mx - sx) / sw;
            float min = miscMin(draggingMiscField);
            float max = miscMax(draggingMiscField);
            float newVal = Mth.m_14036_(min + t * (max - min), min, max);
            if (draggingMiscField != 7) {
                // Only snap values inside the field's range count, so 4 and 5 never apply to the
                // 0..3 fields. Field 7 uses its own CE steps with a 50 window; 1040 snaps to 1000.
                for (float snap : new float[] { 0f, 0.1f, 0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f, 2.5f, 3f, 4f, 5f }) {
                    if (snap >= min && snap <= max && Math.abs(newVal - snap) < 0.05f) {
                        newVal = snap;
                        break;
                    }
                }
            } else {
                for (float snap : new float[] { 0f, 100f, 250f, 500f, 1000f, 2000f, 3000f, 5000f }) {
                    if (Math.abs(newVal - snap) < 50f) {
                        newVal = snap;
                        break;
                    }
                }
            }
            sendUpdate(draggingMiscField, "", newVal);
            return true;
        }

        return super.m_7979_(mx, my, btn, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        // Release clears every drag kind no matter which button was let go, so a held slider
        // cannot stay stuck.
        draggingId = null;
        draggingField = -1;
        draggingGlobal = false;
        draggingMiscField = -1;
        draggingValueKey = null;
        draggingScroll = false;
        return super.m_6348_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Over the group rail, the wheel scrolls the rail instead of the content.
        if (hasGroupRail() && inRect(mx, my, groupRailRect())) {
            // Over the rail the wheel moves only the rail, two 13 px rows per notch.
            // renderGroupRail clamps the result on the next frame.
            groupRailTarget -= (float) delta * 13.0f * 2.0f;
            return true;
        }
        double max = maxScrollForActiveTab();
        if (max > 0.0) {
            // One notch moves 26 px, one list row. Wheel events are always used up, even when
            // nothing can scroll.
            pinnedGroup = -1; // scrolling discards a manual group selection
            scrollTarget = Mth.m_14008_(scrollTarget - delta * 26.0, 0.0, max);
        }
        return true;
    }

    /**
     * Builds the icon path for a daily quest id. An empty id gives null, and so does any exception
     * while building the location, such as characters it rejects.
     */
    private static net.minecraft.resources.ResourceLocation dailyIcon(String questId) {
        if (questId == null || questId.isEmpty())
            return null;
        try {
            return new net.minecraft.resources.ResourceLocation("jujutsucraftaddon",
                    "textures/gui/quests/daily/" + questId + ".png");
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Defaults for the create form. The custom and server "new" buttons reset them before the form
     * opens; the server one uses 100 for XP.
     */
    private int createTypeOrdinal = 0;
    private int createTarget = 10;
    private int createCp = 150;
    private int createXp = 200;
    /**
     * Page of the all-items picker. It is clamped when drawn, because the filtered list can
     * shrink.
     */
    private int allItemsPage = 0;
    /**
     * Filtered item list and the filter it was built for. allItemsFiltered reuses it while the
     * search text stays the same.
     */
    private List<Item> allItemsCache = null;
    private String allItemsCacheFilter = null;
    /**
     * Sub-filter index for the current pattern. createEntityId holds the chosen mob, structure or
     * item id, whichever the picker mode supplies.
     */
    private int createFilter = 0;
    private String createEntityId = "";
    /**
     * Objectives added with "+ Objective", at most CREATE_MAX_OBJS. When empty, the current
     * selection is sent as the only objective.
     */
    private final List<CObj> createObjs = new ArrayList<>();
    private static final int CREATE_MAX_OBJS = 3;

    // One objective of a custom daily being created.
    private static final class CObj {
        /**
         * Frozen copy of one objective. The constructor turns null entity id and NBT into empty
         * strings, so the payload never contains the text "null".
         */
        final int type;
        final int target;
        final int filter;
        final String entityId;
        final String nbt;

        CObj(int type, int target, int filter, String entityId, String nbt) {
            this.type = type;
            this.target = target;
            this.filter = filter;
            this.entityId = entityId == null ? "" : entityId;
            this.nbt = nbt == null ? "" : nbt;
        }
    }
    /**
     * Page shared by the mob, structure and item-target pickers. The mob list has its own filter
     * cache.
     */
    private int entityPickerPage = 0;
    private List<EntityType<?>> entityTypesCache = null;
    private String entityTypesCacheFilter = null;
    /**
     * 0 for mobs, 1 for structures, 2 for items, as set by openTargetPicker and read by the picker
     * render and click handlers.
     */
    private int pickerMode = 0;
    /**
     * The fixed choices offered by the structure picker, filtered by substring on the search text.
     */
    private static final String[] KNOWN_STRUCTURES = { "jujutsucraft:broken_house_1", "jujutsucraft:gate_1",
            "jujutsucraft:graveyard_1", "jujutsucraft:graveyard_2", "jujutsucraft:graveyard_3",
            "jujutsucraft:gymnasium", "jujutsucraft:house_zenin", "jujutsucraft:kumiya_atelier",
            "jujutsucraft:mineshaft", "jujutsucraft:mineshaft_mesa", "jujutsucraft:parking", "jujutsucraft:reformatory",
            "jujutsucraft:school_1", "jujutsucraft:shopping_street", "jujutsucraft:temple_tower",
            "jujutsucraft:village_heian", "jujutsucraft:village_heisei", "jujutsucraft:wooden_temple" };
    /**
     * How far the lower create rows move down in server mode to make room for the repeat switch
     * and the advancement and description boxes.
     */
    private static final int SERVER_DESC_SHIFT = 56;
    /**
     * A server quest's repeat flag. createRewardItems holds copies of held items, at most 8.
     */
    private boolean createRepeatable = false;
    private final List<ItemStack> createRewardItems = new ArrayList<>();

    // Row i of the daily quest type list: a centered card, 22 px per row.
    private int[] dailyRowRect(int i, int contentY) {
        // Cards are min(480, pane width - 18) wide and centred, starting 36 below the top so the
        // heading fits above the first one.
        int cardW = Math.min(480, contentRect()[2] - 18);
        int cardX = contentCx() - cardW / 2;
        return new int[] { cardX, contentY + 36 + i * 22, cardW, 22 };
    }

    // ON/OFF pill at the right end of a daily row.
    private int[] dailyStatusPillRect(int index, int contentY) {
        int[] row = dailyRowRect(index, contentY);
        // A 30x16 pill 4 px from the row's right end and 3 px below its top.
        return new int[] { row[0] + row[2] - 34, row[1] + 3, 30, 16 };
    }

    private void drawQuestIcon(GuiGraphics g, ResourceLocation icon, int x, int y, int size, boolean enabled) {
        if (icon == null)
            return;
        // A disabled type's icon is drawn at 0.45 brightness. A null icon draws nothing.
        float shade = enabled ? 1.0f : 0.45f;
        InkUi.image(g, icon, x, y, size, size, 128, 128, shade, shade, shade, 1.0f);
    }

    /**
     * Sub-views take over in the same order the click handler uses. The pool list draws each
     * type's icon, name, optional per-day amount and ON/OFF pill, then four bottom buttons.
     */
    private void renderDailyQuestsTab(GuiGraphics g, int mx, int my, int contentY) {
        if (dailyDetailType >= 0 && dailyDetailType < DailyType.VALUES.length) {
            renderDailyDetail(g, mx, my, contentY);
            return;
        }
        if (showCustomCreate) {
            renderCustomCreate(g, mx, my, contentY);
            return;
        }
        if (showServerList) {
            renderServerList(g, mx, my, contentY);
            return;
        }
        if (showCustomList) {
            renderCustomList(g, mx, my, contentY);
            return;
        }
        heading(g, "Daily Quests - Pool Configuration", "Enable/disable which quest types are included in the pool.",
                contentY);
        DailyType[] types = DailyType.VALUES;
        int[] c = contentRect();
        boolean inside = isInsideContent(mx, my);
        for (int i = 0; i < types.length; i++) {
            DailyType dt = types[i];
            boolean enabled = GameChangeManager.isDailyTypeEnabled(dt);
            int[] r = dailyRowRect(i, contentY);
            int rx = r[0], ry = r[1], rw = r[2], rh = r[3];
            // Skip rows outside the visible content area.
            if (ry + rh <= c[1] || ry >= c[1] + c[3])
                continue;
            float enter = rowEnter(i, types.length);
            enterPush(g, enter);
            boolean hot = inRect(mx, my, r) && inside;
            float hover = hoverProgress("daily:" + i, hot);
            if (hover > 0.0f) {
                g.m_280509_(rx, ry, rx + rw, ry + rh - 1, InkUi.alpha(-1515314, 0.07f * hover));
            }
            g.m_280509_(rx + 4, ry + rh - 1, rx + rw - 4, ry + rh, -14014942);
            int iconSize = 18;
            drawQuestIcon(g, dailyIcon(dt.questId), rx + 6, ry + (rh - iconSize) / 2, iconSize, enabled);
            int[] pill = dailyStatusPillRect(i, contentY);
            // A target of 0 or more means a per-day amount has been set. -1 means the quest's own
            // value is used.
            int target = GameChangeManager.getDailyTypeTarget(dt);
            int nameRight = pill[0] - 6;
            // A set per-day amount gets a side marker and an "xN" readout.
            if (target >= 0) {
                g.m_280509_(rx, ry + 2, rx + 2, ry + rh - 3, -2608609);
                String amount = "x" + target;
                textRight(g, amount, nameRight, ry + (rh - 8) / 2, -1647526);
                // The name's room shrinks by the amount text and a 6 px gap.
                nameRight -= f_96547_.m_92895_(amount) + 6;
            }
            int nameX = rx + 6 + iconSize + 6;
            g.m_280056_(f_96547_, fit(dt.displayName, nameRight - nameX), nameX, ry + (rh - 8) / 2,
                    enabled ? -1054244 : -5726324, false);
            inkButton(g, mx, my, pill, "pill:" + i, enabled ? "ON" : "OFF", enabled ? BTN_PAPER : BTN_INK);
            enterPop(g, enter, rx, ry, rw, rh);
            if (hot) {
                if (inRect(mx, my, pill)) {
                    tip(true, "pill:" + i, dt.displayName,
                            "Puts this quest type in the daily pool or takes it out.");
                } else {
                    tip(true, "daily:" + i, dt.displayName, "Click to edit the amount per day.");
                }
            }
        }
        int[] rAllOn = dailyBottomBtnRect(0, contentY);
        int[] rAllOff = dailyBottomBtnRect(1, contentY);
        int[] rCustom = dailyBottomBtnRect(2, contentY);
        int[] rServer = dailyBottomBtnRect(3, contentY);
        inkButton(g, mx, my, rAllOn, "d-allon", "\u2713 All ON", BTN_INK);
        inkButton(g, mx, my, rAllOff, "d-alloff", "\u2717 All OFF", BTN_INK);
        // The Custom and Server labels show how many quests of each kind exist.
        inkButton(g, mx, my, rCustom, "d-custom", "Custom (" + GameChangeManager.getCustomDailies().size() + ")", BTN_PAPER);
        inkButton(g, mx, my, rServer, "d-server", "Server (" + GameChangeManager.getServerQuests().size() + ")", BTN_PAPER);
        // When no type is enabled, a warning is drawn 6 px below the last bottom button.
        // scrollNeed leaves room for it.
        boolean anyEnabled = false;
        for (DailyType dt : types) {
            if (GameChangeManager.isDailyTypeEnabled(dt)) {
                anyEnabled = true;
                break;
            }
        }
        if (!anyEnabled) {
            centered(g, "No type active. Daily tab shows nothing.", rServer[1] + rServer[3] + 6, -1647526);
        }
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are outside.
     */
    private static boolean inRect(double mx, double my, int[] r) {
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    // "Type xN + Type xN" summary of a custom daily's objectives.
    private static String customObjSummary(GameChangeManager.CustomDaily c) {
        if (c == null || c.objectives == null || c.objectives.isEmpty())
            return "?";
        StringBuilder sb = new StringBuilder();
        for (GameChangeManager.CustomObjective o : c.objectives) {
            // An objective whose type ordinal is out of range shows as "?".
            DailyType dt = o.typeOrdinal >= 0 && o.typeOrdinal < DailyType.VALUES.length
                    ? DailyType.VALUES[o.typeOrdinal] : null;
            if (sb.length() > 0)
                sb.append(" + ");
            sb.append(dt != null ? dt.displayName : "?").append(" x").append(o.target);
        }
        return sb.toString();
    }

    // Bottom buttons below the daily rows: one line of 4 when wide, else a 2x2 grid.
    private int[] dailyBottomBtnRect(int idx, int contentY) {
        int[] lastRow = dailyRowRect(DailyType.VALUES.length - 1, contentY);
        int btmY = lastRow[1] + lastRow[3] + 8;
        int contentW = contentRect()[2];
        int gap = 6;
        int bH = 18;
        int cx = contentCx();
        // Wide panes centre four 72 px buttons with 6 px gaps in a 306 px row.
        if (contentW >= 320) {
            int bW = 72;
            int startX = cx - (bW * 4 + gap * 3) / 2;
            return new int[] { startX + idx * (bW + gap), btmY, bW, bH };
        }
        // Narrow panes split into two columns of (width - 24) / 2. Indices 2 and 3 go on a second
        // row 22 px lower.
        int bW = (contentW - 18 - gap) / 2;
        int startX = cx - (bW * 2 + gap) / 2;
        return new int[] { startX + idx % 2 * (bW + gap), btmY + idx / 2 * (bH + 4), bW, bH };
    }

    /**
     * Sub-views are dispatched in the same order as the render. Clicks use the scrolled top, so
     * they match the drawn rows.
     */
    private boolean handleDailyQuestsClick(double mx, double my) {
        DailyType[] types = DailyType.VALUES;
        int contentY = dailyContentY();
        if (dailyDetailType >= 0 && dailyDetailType < types.length) {
            return handleDailyDetailClick(mx, my, contentY, types[dailyDetailType]);
        }
        if (showCustomCreate) {
            return handleCustomCreateClick(mx, my, contentY);
        }
        if (showServerList) {
            return handleServerListClick(mx, my, contentY);
        }
        if (showCustomList) {
            return handleCustomListClick(mx, my, contentY);
        }
        for (int i = 0; i < types.length; i++) {
            int[] r = dailyRowRect(i, contentY);
            if (!inRect(mx, my, r))
                continue;
            // The pill toggles the type; the rest of the row opens its detail view.
            if (inRect(mx, my, dailyStatusPillRect(i, contentY))) {
                boolean cur = GameChangeManager.isDailyTypeEnabled(types[i]);
                // Type i is toggled with field 10 + i, so DailyType order fixes the field numbers.
                // The third type uses field 12.
                sendUpdate(10 + i, "", cur ? 0.0f : 1.0f);
            } else {
                dailyDetailType = i;
            }
            return true;
        }
        if (inRect(mx, my, dailyBottomBtnRect(0, contentY))) {
            // All ON and All OFF send one packet per type.
            for (int i = 0; i < types.length; i++) {
                sendUpdate(10 + i, "", 1.0f);
            }
            return true;
        }
        if (inRect(mx, my, dailyBottomBtnRect(1, contentY))) {
            for (int i = 0; i < types.length; i++) {
                sendUpdate(10 + i, "", 0.0f);
            }
            return true;
        }
        if (inRect(mx, my, dailyBottomBtnRect(2, contentY))) {
            showCustomList = true;
            return true;
        }
        if (inRect(mx, my, dailyBottomBtnRect(3, contentY))) {
            showServerList = true;
            return true;
        }
        return false;
    }

    private void renderDailyDetail(GuiGraphics g, int mx, int my, int contentY) {
        DailyType dt = DailyType.VALUES[dailyDetailType];
        centered(g, "Edit Quest", contentY + 8, -1515314);

        // Quest icon (centered, above name)
        int iconSize = 24;
        drawQuestIcon(g, dailyIcon(dt.questId), contentCx() - iconSize / 2, contentY + 24, iconSize, true);

        centered(g, dt.displayName, contentY + 54, -1054244);

        // A negative target shows as "Default".
        int cur = GameChangeManager.getDailyTypeTarget(dt);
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
        drawDetailBtn(g, mx, my, contentY, 0, "-5", BTN_INK);
        drawDetailBtn(g, mx, my, contentY, 1, "-1", BTN_INK);
        drawDetailBtn(g, mx, my, contentY, 2, "+1", BTN_INK);
        drawDetailBtn(g, mx, my, contentY, 3, "+5", BTN_INK);
        drawDetailBtn(g, mx, my, contentY, 4, "Default", cur < 0 ? BTN_INK : BTN_PAPER);
        drawDetailBtn(g, mx, my, contentY, 5, "Back", BTN_INK);

        centered(g, "\"Default\" = use the quest's JSON value", valY + 64, -5726324);
    }

    private void drawDetailBtn(GuiGraphics g, int mx, int my, int contentY, int btnId, String label, int kind) {
        inkButton(g, mx, my, dailyDetailRect(btnId, contentY), "detail:" + btnId, label, kind);
    }

    /**
     * The four steppers flank a 64 px value box with 6 px gaps. Default and Back sit 34 px below,
     * to the left and right of centre.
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

        // The first button hit decides. Back leaves without sending; the other buttons send field
        // 22 with the quest id and the new target.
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
        // A negative current value counts as 0 before stepping. Examples: -1 plus 5 gives 5; 3
        // minus 5 gives -1; 100000 plus 5 stays 100000.
        int base = cur < 0 ? 0 : cur;
        int v = base + delta;
        if (v < 1) return -1;
        return Math.min(v, 100_000);
    }

    // -- Custom Daily list (own quests -> delete) ------------------------------

    private int[] customRowRect(int i, int contentY) {
        // Same geometry as the pool rows, so custom and server lists line up with it.
        int cardW = Math.min(480, contentRect()[2] - 18);
        int cardX = contentCx() - cardW / 2;
        return new int[]{cardX, contentY + 36 + i * 22, cardW, 22};
    }

    private int[] customDeleteRect(int i, int contentY) {
        int[] r = customRowRect(i, contentY);
        int sz = 16;
        // A 16 px square, 6 px from the row's right edge and centred vertically.
        return new int[]{r[0] + r[2] - sz - 6, r[1] + (r[3] - sz) / 2, sz, sz};
    }

    private int[] customListBtnRect(int idx, int contentY) {
        int gap = 8; int bH = 18;
        int bW = Math.min(130, (contentRect()[2] - 18 - gap) / 2);
        // Fixed above the footer no matter the scroll, which is why the list rows stop short of
        // it.
        int y = this.f_96544_ - FOOTER_H - bH - 6;
        int startX = contentCx() - (bW * 2 + gap) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }

    private int[] customEditRect(int i, int contentY) {
        // A 30 px Edit button 4 px left of the delete button, with the same height.
        int[] d = customDeleteRect(i, contentY); int w = 30; return new int[]{d[0] - w - 4, d[1], w, d[3]};
    }

    /** Enable scissor over the scrollable list area so rows can't paint over
     * the fixed button row at the bottom (disabled again after draw). */
    private void enableListClip(GuiGraphics g, int bottom) {
        int[] c = contentRect(); g.m_280588_(c[0] + 1, c[1] + 1, c[0] + c[2] - 1, bottom);
    }

    /**
     * Rows scroll with contentY and are hot only above the fixed buttons. The list region is
     * closed before the buttons are drawn, so they are never covered.
     */
    private void renderCustomList(GuiGraphics g, int mx, int my, int contentY) {
        List<GameChangeManager.CustomDaily> list = GameChangeManager.getCustomDailies();
        // List viewport ends above the fixed button row.
        int btnTop = customListBtnRect(0, contentY)[1];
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
                // A quest with more than one objective gets a "[Combo]" prefix.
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
                inkButton(g, mx, my, delB, "cdel:" + i, "X", BTN_INK);
                tip(hot, "clist:" + i, summary, c.rewardCp + " CP / " + c.rewardXp + " XP");
            }
        }

        g.m_280618_();
        // Bottom bar: New (disabled at cap) + Back
        int[] addB = customListBtnRect(0, contentY);
        int[] backB = customListBtnRect(1, contentY);
        // At 32 quests the add button turns into a disabled "Limit" label; the click handler
        // refuses too.
        boolean full = list.size() >= 32;
        inkButton(g, mx, my, addB, "cadd", full ? "Limit (32) reached" : "+ New Quest", full ? BTN_OFF : BTN_PAPER);
        inkButton(g, mx, my, backB, "cback", "Back", BTN_INK);
    }

    private boolean handleCustomListClick(double mx, double my, int contentY) {
        List<GameChangeManager.CustomDaily> list = GameChangeManager.getCustomDailies();
        int btnTop = customListBtnRect(0, contentY)[1];
        // Row buttons are only hittable above the fixed button row.
        for (int i = 0; my < btnTop - 4 && i < list.size(); i++) {
            // Delete sends field 24 with the row index as the float value.
            if (inRect(mx, my, customDeleteRect(i, contentY))) { sendUpdate(24, "", i); return true; }
        }
        if (inRect(mx, my, customListBtnRect(0, contentY))) {
            // Opening the form resets every create field to the custom-quest defaults and turns
            // server mode off.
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
        // Same text as customObjSummary, for server quests.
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

    /**
     * Like the custom list, with a title (or the objective summary when there is none), a repeat
     * marker, and a reward line that notes an advancement and the item count.
     */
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
                String title = (q.title.isEmpty() ? serverQuestObjSummary(q) : q.title)
                        + (q.repeatable ? " [repeat]" : " [once]");
                g.m_280056_(this.f_96547_, fit(title, maxTxtW), txtX, r[1] + 2, -1054244, false);
                String rw = q.rewardCp + " CP / " + q.rewardSp + " SP";
                if (!q.advancementId.isEmpty()) rw += " / adv";
                if (q.items != null && !q.items.isEmpty()) rw += " / " + q.items.size() + "i";
                g.m_280056_(this.f_96547_, fit(rw, maxTxtW), txtX, r[1] + 12, -5726324, false);
                // Edit + Delete
                var edtB = customEditRect(i, contentY); inkButton(g, mx, my, edtB, "sedit:" + i, "Edit", BTN_PAPER);
                var delB = customDeleteRect(i, contentY); inkButton(g, mx, my, delB, "sdel:" + i, "X", BTN_INK);
                tip(hot, "slist:" + i, title, rw);
            }
        }

        g.m_280618_();
        int[] addB = customListBtnRect(0, contentY);
        int[] backB = customListBtnRect(1, contentY);
        boolean full = list.size() >= 32;
        inkButton(g, mx, my, addB, "sadd", full ? "Limit (32) reached" : "+ New Server Quest", full ? BTN_OFF : BTN_PAPER);
        inkButton(g, mx, my, backB, "sback", "Back", BTN_INK);
    }

    private boolean handleServerListClick(double mx, double my, int contentY) {
        List<GameChangeManager.ServerQuest> list = GameChangeManager.getServerQuests();
        int btnTop = customListBtnRect(0, contentY)[1];
        // Row buttons are tested only above the fixed button row. Delete sends field 41 with the
        // index.
        for (int i = 0; my < btnTop - 4 && i < list.size(); i++) {
            // EDIT -> load server quest into the standard create form, marked as editing.
            if (inRect(mx, my, customEditRect(i, contentY))) {
                // The form is filled first, then the list index is recorded, because loading does
                // not set editingServerIndex.
                loadServerQuestIntoCreate(list.get(i));
                editingServerIndex = i;
                showEntityPicker = false;
                showServerList = false;
                showCustomCreate = true;
                return true;
            }
            if (inRect(mx, my, customDeleteRect(i, contentY))) { sendUpdate(41, "", i); return true; }
        }
        if (inRect(mx, my, customListBtnRect(0, contentY))) {
            // A new server quest starts from server defaults: 100 SP, not repeatable, and empty
            // text boxes.
            if (list.size() < 32) {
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
        // A quest with zero or one objective fills the main selectors. With more, the selectors
        // reset and up to three objectives are staged; any beyond three are dropped.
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
                if (co == null || createObjs.size() >= CREATE_MAX_OBJS) continue;
                createObjs.add(new CObj(clampOrdinal(co.typeOrdinal), Math.max(1, co.target),
                        Math.max(0, co.filter), co.entityId, co.nbt));
            }
        }
        // Negative rewards load as 0. The quest's SP goes into createXp, which the form shows
        // under "SP:" in server mode.
        createCp = Math.max(0, q != null ? q.rewardCp : 0);
        createXp = Math.max(0, q != null ? q.rewardSp : 0);
        createRepeatable = q != null && q.repeatable;
        if (createNameBox != null) createNameBox.m_94144_(q != null ? q.title : "");
        if (createAdvBox != null) createAdvBox.m_94144_(q != null ? q.advancementId : "");
        if (createDescBox != null) createDescBox.m_94144_(q != null ? q.description : "");
        createRewardItems.clear();
        if (q != null && q.items != null) {
            // Items that are null, have no parseable id, are unknown or are air are skipped.
            // Counts are clamped to 1..6400, so a count of 0 loads as 1.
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

    private static int clampOrdinal(int o) {
        // Out-of-range ordinals clamp to the nearest valid one: -3 becomes 0, and anything past
        // the end becomes the last index.
        return o < 0 ? 0 : (o >= DailyType.VALUES.length ? DailyType.VALUES.length - 1 : o);
    }

    /** Every valid pattern ordinal is creatable. */
    private static boolean isCreatablePattern(int ordinal) {
        return ordinal >= 0 && ordinal < DailyType.VALUES.length;
    }

    /** Cycle the pattern selector over every creatable pattern. */
    private static int cyclePattern(int cur, int dir) {
        int n = DailyType.VALUES.length; int o = clampOrdinal(cur);
        // Steps with wrap-around and returns the first creatable ordinal. Example with 5 patterns:
        // 0 stepping back gives 4.
        for (int i = 0; i < n; i++) { o = (o + dir + n) % n; if (isCreatablePattern(o)) return o; }
        return clampOrdinal(cur);
    }

    private int createRowY(int row, int contentY) {
        // Rows 2 and 3 move down in server mode.
        int shift = createServerMode ? SERVER_DESC_SHIFT : 0;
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
        // The value box takes what is left of the pane after label, buttons, gaps, the reserve and
        // a 12 px margin, clamped to 40..150. The whole row is then centred.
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
        // The filter row sits 60 below the top, the pattern row at 40.
        return new int[]{side == 0 ? s[1] : s[4], contentY + 60, 22, 16};
    }

    /** Pattern step buttons [side 0=left/-, 1=right/+] on the pattern-name row. */
    private int[] createPatternBtnRect(int side, int contentY) {
        int[] s = selectorLayout(22, 0);
        return new int[]{side == 0 ? s[1] : s[4], contentY + 40, 22, 18};
    }
    private static final int STEP_BTN_W = 24;
    private static final int STEP_GAP   = 3;
    private static final int STEP_BTN_H = 18;
    private static final int STEP_VAL_W = 52;   // Mittelkasten mit dem Zahlenwert
    private static final int STEP_LABEL_W = 46; // linke Spalte mit der Beschriftung
    private static final int STEP_COL_GAP = 4;
    /**
     * 46 + 4 + 4 * 24 + 4 * 3 + 52 = 210 px per stepper row, centred on the pane.
     */
    private static final int STEP_BLOCK_W   = STEP_LABEL_W + STEP_COL_GAP
            + 4 * STEP_BTN_W + 4 * STEP_GAP + STEP_VAL_W;

    /** Zelle einer Stepper-Zeile (0 = --, 1 = -, 2 = +, 3 = ++, 4 = Wertfeld, 5 = Beschriftung),
     *  mittig im Inhaltsbereich. */
    private int[] stepCell(int rowY, int btn) {
        // Cells run label, "--", "-", value, "+", "++". Example around centre cx: "--" at cx - 55,
        // value at cx - 1, "++" at cx + 81, ending at cx + 105.
        int blockX = contentCx() - STEP_BLOCK_W / 2;
        int btnsX  = blockX + STEP_LABEL_W + STEP_COL_GAP;
        return switch (btn) {
            case 0  -> new int[]{btnsX, rowY, STEP_BTN_W, STEP_BTN_H};
            case 1  -> new int[]{btnsX + STEP_BTN_W + STEP_GAP, rowY, STEP_BTN_W, STEP_BTN_H};
            case 2  -> new int[]{btnsX + 2 * (STEP_BTN_W + STEP_GAP) + STEP_VAL_W + STEP_GAP,
                rowY, STEP_BTN_W, STEP_BTN_H};
            case 3  -> new int[]{btnsX + 2 * (STEP_BTN_W + STEP_GAP) + STEP_VAL_W + STEP_GAP
                + STEP_BTN_W + STEP_GAP, rowY, STEP_BTN_W, STEP_BTN_H};
            case 4  -> new int[]{btnsX + 2 * (STEP_BTN_W + STEP_GAP), rowY, STEP_VAL_W, STEP_BTN_H};
            case 5  -> new int[]{blockX, rowY, STEP_LABEL_W, STEP_BTN_H};
            default -> new int[]{0, 0, 0, 0};
        };
    }
    /** Zelle eines Step-Buttons der Wert-Zeile row. */
    private int[] createStepRect(int row, int btn, int contentY) {
        // Form rows 1 to 3 use createRowY, so in server mode the steppers move down with their
        // labels.
        return stepCell(createRowY(row, contentY), btn);
    }
    /** +Objective / Last - nebeneinander in einer Zeile. */
    private int[] createAddObjBtnRect(int idx, int contentY) {
        int gap = 8, bH = 16, bW = Math.min(110, (contentRect()[2] - 18 - gap) / 2);
        // The objective buttons sit 102 below the top, or 154 in server mode, under the repeat
        // switch.
        int y = contentY + (createServerMode ? 154 : 102);
        int startX = contentCx() - (bW * 2 + gap) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }
    /** Y der Objective-Zusammenfassung. */
    private int createObjsSummaryY(int contentY) { return contentY + (createServerMode ? 173 : 118); }
    /** Item-Zeile: + Item from hand / last item -. */
    private int[] createItemBtnRect(int idx, int contentY) {
        int gap = 8, bH = 16, bW = Math.min(130, (contentRect()[2] - 18 - gap) / 2);
        // The item row, and the action row below it, move down by the full server shift.
        int y = contentY + 168 + (createServerMode ? SERVER_DESC_SHIFT : 0);
        int startX = contentCx() - (bW * 2 + gap) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }
    /** Aktions-Zeile: Create/Save und Cancel. */
    private int[] createActionBtnRect(int idx, int contentY) {
        int gap = 8, bH = 20, bW = Math.min(110, (contentRect()[2] - 18 - gap) / 2);
        int y = contentY + 188 + (createServerMode ? SERVER_DESC_SHIFT : 0);
        int startX = contentCx() - (bW * 2 + gap) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }
    /** Kleiner Knopf im Standardstil (BTN_INK). */
    private void drawSmallBtn(GuiGraphics g, int mx, int my, int[] r, String id, String label) {
        inkButton(g, mx, my, r, id, label, BTN_INK);
    }

    /** Eine Wert-Zeile mit -- - Wert + ++ Knoepfen. */
    private void drawStepper(GuiGraphics g, int mx, int my, int rowY, String p,
                             String label, String value, String stepHint) {
        // Hover keys are the prefix plus ":" and the cell index, so each button animates on its
        // own. The tooltip covers the span from "--" to "++".
        int[] vb = stepCell(rowY, 4);
        int[] lb = stepCell(rowY, 5);
        g.m_280056_(f_96547_, fit(label, lb[2]), lb[0], rowY + (lb[3] - 8) / 2, 0xFFA89F8C, false);
        drawSmallBtn(g, mx, my, stepCell(rowY, 0), p + ":0", "--");
        drawSmallBtn(g, mx, my, stepCell(rowY, 1), p + ":1", "-");
        // Wert in einem dunklen Feld zwischen den Knoepfen.
        g.m_280509_(vb[0], vb[1], vb[0] + vb[2], vb[1] + vb[3], 0xFF0C0B0A);
        frame(g, vb[0], vb[1], vb[2], vb[3], 0xFF5A5246);
        centeredAt(g, value, vb[0] + vb[2] / 2, vb[1] + (vb[3] - 8) / 2, vb[2] - 4, 0xFFEFE9DC);
        drawSmallBtn(g, mx, my, stepCell(rowY, 2), p + ":2", "+");
        drawSmallBtn(g, mx, my, stepCell(rowY, 3), p + ":3", "++");
        // Tooltip mit den Schrittweiten beim Ueberfahren der Zeile.
        int[] row = new int[]{stepCell(rowY, 0)[0], rowY, stepCell(rowY, 3)[0] + STEP_BTN_W - stepCell(rowY, 0)[0], STEP_BTN_H};
        boolean over = inRect(mx, my, row);
        tip(over && isInsideContent(mx, my), p, label, "Steps: " + stepHint);
    }
    private void drawStepperRow(GuiGraphics g, int mx, int my, int contentY, int row,
                                String label, String value) {
        drawStepper(g, mx, my, createRowY(row, contentY), "cstep" + row, label, value,
                row == 1 ? "-5, -1, +1, +5" : "-50, -10, +10, +50");
    }
    private void drawChoiceBox(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, 0xFF0C0B0A);
        frame(g, x, y, w, h, 0xFF5A5246);
    }

    /**
     * Draws the form top-down: pattern, optional filter and target picker, amount, server-only
     * switch and boxes, objectives, rewards and actions. The header says edit only for a server
     * quest with an index.
     */
    private void renderCustomCreate(GuiGraphics g, int mx, int my, int contentY) {
        if (showEntityPicker) { renderEntityPicker(g, mx, my, contentY); return; }
        // ─── Pattern-Wahl (< Icon Name >) ─────────────────────────────────────
        String createHeader = createServerMode
                ? (editingServerIndex >= 0 ? "Edit Server Quest" : "New Server Quest") : "New Quest";
        centered(g, createHeader, contentY + 8, 0xFFE8E0CE);
        drawInputBg(g, createNameBox);   // Hintergrund des Namensfelds
        DailyType dt = DailyType.VALUES[clampOrdinal(createTypeOrdinal)];
        int[] pl = createPatternBtnRect(0, contentY), pr = createPatternBtnRect(1, contentY);
        int[] lay = selectorLayout(22, 0);
        g.m_280056_(f_96547_, "Pattern:", lay[0], pl[1] + (pl[3] - 8) / 2, 0xFFA89F8C, false);
        drawSmallBtn(g, mx, my, pl, "pat:0", "<");
        drawSmallBtn(g, mx, my, pr, "pat:1", ">");
        int boxX = pl[0] + pl[2] + 6, boxY = pl[1], boxH = pl[3], boxW = pr[0] - boxX - 6;
        drawChoiceBox(g, boxX, boxY, boxW, boxH);
        int isz = 14, ix = boxX + 3, iy = boxY + (boxH - isz) / 2;
        ResourceLocation dIcon = dailyIcon(dt.questId);
        drawQuestIcon(g, dIcon, ix, iy, isz, true);
        g.m_280056_(f_96547_, fit(dt.displayName, boxW - isz - 10), ix + isz + 3,
                boxY + (boxH - 8) / 2, 0xFFEFE9DC, false);

        // ─── Filter-Wahl (< Untertyp > + Counts:), nur bei mehreren Untertypen ─
        int fcount = QuestEngine.filterCount(clampOrdinal(createTypeOrdinal));
        // The filter row appears only for patterns with more than one sub-filter. When a target is
        // required and set, it shows the target's short name and an NBT marker instead of the
        // filter name.
        if (fcount > 1) {
            int[] fbl = createFilterBtnRect(0, contentY);
            int[] fbr = createFilterBtnRect(1, contentY);
            drawSmallBtn(g, mx, my, fbl, "fil:0", "<");
            drawSmallBtn(g, mx, my, fbr, "fil:1", ">");
            int fbX = fbl[0] + fbl[2] + 6, fbY = fbl[1], fbH = fbl[3];
            int fbW = fbr[0] - fbX - 6;
            drawChoiceBox(g, fbX, fbY, fbW, fbH);
            // Gewaehltes Ziel (+NBT-Markierung) statt des Filternamens.
            boolean specMob = needsTargetPicker();
            String flabel = (specMob && !createEntityId.isEmpty())
                    ? shortEntityName(createEntityId) + (createObjNbt.isEmpty() ? "" : " +NBT")
                    : QuestEngine.filterLabel(clampOrdinal(createTypeOrdinal), createFilter);
            centeredAt(g, flabel, fbX + fbW / 2, fbY + (fbH - 8) / 2, fbW - 4, 0xFFEFE9DC);
            g.m_280056_(f_96547_, "Counts:", fbl[0] - 46, fbl[1] + (fbl[3] - 8) / 2, 0xFFA89F8C, false);
            if (specMob) {
                int[] pk = createMobPickRect(contentY);
                inkButton(g, mx, my, pk, "pick", createEntityId.isEmpty() ? "Pick" : "Swap", BTN_PAPER);
            }
        }

        drawStepperRow(g, mx, my, contentY, 1, "Amount:", String.valueOf(createTarget));

        // ─── Schalter Wiederholbar / Einmalig und Zusatzfelder (nur Server-Modus) ─
        if (createServerMode) {
            int[] rep = repeatBtnRect(contentY);
            inkButton(g, mx, my, rep, "repeat", createRepeatable ? "Repeat" : "Once",
                    createRepeatable ? BTN_PAPER : BTN_INK);
            tip(inRect(mx, my, rep), "repeat", createRepeatable ? "Repeat" : "Once",
                    "Click to switch whether players can do this quest again.");
            drawInputBg(g, createAdvBox);
            drawInputBg(g, createDescBox);
        }

        // ─── Objectives: "+ Objective (N/3)" / "Last -" (bis zu 3 Ziele) ──────
        int[] addB = createAddObjBtnRect(0, contentY), rmB = createAddObjBtnRect(1, contentY);
        // BTN_OFF is used here for every button whose action would currently do nothing.
        boolean full = createObjs.size() >= CREATE_MAX_OBJS, hasO = !createObjs.isEmpty();
        inkButton(g, mx, my, addB, "addobj",
                full ? "Max 3" : "+ Objective (" + createObjs.size() + "/3)", full ? BTN_OFF : BTN_INK);
        inkButton(g, mx, my, rmB, "rmobj", hasO ? "Last -" : "(empty)", hasO ? BTN_INK : BTN_OFF);
        int summaryY = createObjsSummaryY(contentY);
        String summary = createObjsSummary();
        centered(g, summary, summaryY, hasO ? 0xFFEFE9DC : 0xFFA89F8C);
        // The summary hover band is the 9 px text line, and only counts when objectives exist.
        boolean sHover = hasO && my >= summaryY && my < summaryY + 9 && isInsideContent(mx, my);
        tip(sHover, "objsummary", "Objectives", summary);

        // ─── Belohnungen: CP + XP/SP und Items aus der Hand ───────────────────
        drawStepperRow(g, mx, my, contentY, 2, "CP:", String.valueOf(createCp));
        drawStepperRow(g, mx, my, contentY, 3, createServerMode ? "SP:" : "XP:", String.valueOf(createXp));
        int[] itAdd = createItemBtnRect(0, contentY), itDel = createItemBtnRect(1, contentY);
        ItemStack chand = (f_96541_ != null && f_96541_.f_91074_ != null)
                ? f_96541_.f_91074_.m_21205_() : ItemStack.f_41583_;
        // An empty or missing held stack disables the add button and changes its label.
        boolean hasHeld = chand != null && !chand.m_41619_();
        boolean hasItems = !createRewardItems.isEmpty();
        inkButton(g, mx, my, itAdd, "itadd",
                hasHeld ? "+ Item from hand (" + createRewardItems.size() + ")" : "Hold item in hand",
                hasHeld ? BTN_INK : BTN_OFF);
        inkButton(g, mx, my, itDel, "itdel", hasItems ? "last item -" : "(no items)", hasItems ? BTN_INK : BTN_OFF);

        // ─── Create/Save ist gesperrt, solange ein Pflicht-Ziel fehlt ─────────
        int[] mk = createActionBtnRect(0, contentY), ca = createActionBtnRect(1, contentY);
        // Create is blocked when nothing is staged, the current pattern needs a target and none is
        // picked. The click handler repeats the same test.
        boolean createBlocked = createObjs.isEmpty() && needsTargetPicker() && createEntityId.isEmpty();
        String mkLabel = createBlocked ? "Pick a target first"
                : (createServerMode && editingServerIndex >= 0) ? "✓ Save" : "✓ Create";
        inkButton(g, mx, my, mk, "cmake", mkLabel, createBlocked ? BTN_OFF : BTN_RED);
        inkButton(g, mx, my, ca, "ccancel", "Cancel", BTN_INK);
    }
    /** Wert je Step-Button (0 = --, 1 = -, 2 = +, 3 = ++). */
    private static int stepDelta(int row, int btn) {
        // Row 1 steps by 1 and 5, rows 2 and 3 by 10 and 50. Example: row 2, button 0 gives -50.
        int big = row == 1 ? 5 : 50, small = row == 1 ? 1 : 10;
        return switch (btn) {
            case 0 -> -big;
            case 1 -> -small;
            case 2 -> small;
            case 3 -> big;
            default -> 0;
        };
    }
    private void applyCreateDelta(int row, int delta) {
        switch (row) {
            // Amount stays in 1..100000. CP and XP/SP stay in 0..1000000.
            case 1 -> createTarget = Math.max(1, Math.min(100000, createTarget + delta));
            case 2 -> createCp     = Math.max(0, Math.min(1000000, createCp + delta));
            case 3 -> createXp     = Math.max(0, Math.min(1000000, createXp + delta));
        }
    }
    /**
     * Tests run in the order pattern, filter, picker, steppers, repeat, objectives, items,
     * actions, and the first hit wins.
     */
    private boolean handleCustomCreateClick(double mx, double my, int contentY) {
        if (showEntityPicker) return handleEntityPickerClick(mx, my, contentY);
        // Pattern cycles
        if (inRect(mx, my, createPatternBtnRect(0, contentY))) {
            createTypeOrdinal = cyclePattern(createTypeOrdinal, -1);
            // A pattern change clears the filter and target, since a target only fits the pattern
            // and filter it was picked for.
            createFilter      = 0;
            createEntityId    = "";  createObjNbt = "";
            return true;
        }
        if (inRect(mx, my, createPatternBtnRect(1, contentY))) {
            createTypeOrdinal = cyclePattern(createTypeOrdinal, 1);
            createFilter      = 0;
            createEntityId    = "";  createObjNbt = "";
            return true;
        }
        // Filter / Untertyp cycles (nur bei Multi-Filter-Mustern)
        int fcount = QuestEngine.filterCount(clampOrdinal(createTypeOrdinal));
        if (fcount > 1) {
            if (inRect(mx, my, createFilterBtnRect(0, contentY))) {
                // Wraps around: stepping left from 0 with 4 filters gives 3. Changing the filter
                // also drops the target.
                createFilter   = (createFilter - 1 + fcount) % fcount;
                createEntityId = "";  createObjNbt = "";
                return true;
            }
            if (inRect(mx, my, createFilterBtnRect(1, contentY))) {
                createFilter   = (createFilter + 1) % fcount;
                createEntityId = "";  createObjNbt = "";
                return true;
            }
        }
        // Ziel per "Pick" oeffnet den Entity-Picker-Modus
        if (needsTargetPicker() && inRect(mx, my, createMobPickRect(contentY))) {
            // ERKUNDEN opens the structure list, SAMMELN the item grid, and any other pattern the
            // mob grid.
            openTargetPicker(isErkundenPattern() ? 1 : (isSammelnPattern() ? 2 : 0));
            return true;
        }
        // Step-Buttons (row 1 = Amount, 2 = CP, 3 = XP/SP)
        for (int row = 1; row <= 3; row++) {
            for (int btn = 0; btn <= 3; btn++) {
                if (inRect(mx, my, createStepRect(row, btn, contentY))) {
                    applyCreateDelta(row, stepDelta(row, btn));
                    return true;
                }
            }
        }
        // Repeat / Once switch (server mode only)
        if (createServerMode && inRect(mx, my, repeatBtnRect(contentY))) {
            createRepeatable = !createRepeatable;
            return true;
        }
        // Add objective (bis zu 3) — aktuelles Pattern (+ Ziel) einfrieren
        if (inRect(mx, my, createAddObjBtnRect(0, contentY))) {
            // Without a required target the click is used up and nothing is added.
            if (needsTargetPicker() && createEntityId.isEmpty()) return true; // erst Pflicht-Ziel waehlen
            if (createObjs.size() < 3) {
                // Target and NBT are kept only when the pattern needs them, so a leftover target
                // from an earlier filter is not saved.
                String eid = needsTargetPicker() ? createEntityId : "";
                String nb  = needsTargetPicker() ? createObjNbt : "";
                createObjs.add(new CObj(clampOrdinal(createTypeOrdinal), createTarget, createFilter, eid, nb));
            }
            return true;
        }
        // Remove last objective
        if (inRect(mx, my, createAddObjBtnRect(1, contentY))) {
            // Removes only the most recent objective.
            if (!createObjs.isEmpty()) createObjs.remove(createObjs.size() - 1);
            return true;
        }
        // Item-Zeile: + Item from hand (Hauptfaust, max 8) / Last -
        if (inRect(mx, my, createItemBtnRect(0, contentY))) {
            ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                    ? f_96541_.f_91074_.m_21205_() : ItemStack.f_41583_;
            if (held != null && !held.m_41619_() && createRewardItems.size() < 8)
                createRewardItems.add(held.m_41777_()); // Kopie mit erhaltener NBT
            return true;
        }
        if (inRect(mx, my, createItemBtnRect(1, contentY))) {
            // Removes only the most recently added item.
            if (!createRewardItems.isEmpty()) createRewardItems.remove(createRewardItems.size() - 1);
            return true;
        }
        // Action row
        if (inRect(mx, my, createActionBtnRect(0, contentY))) {
            if (createObjs.isEmpty() && needsTargetPicker() && createEntityId.isEmpty()) return true; // Ziel pflicht
            // A server edit sends field 42 with the list index as the value, a new server quest
            // sends 40, and a custom quest sends 23. Server mode then returns to the server list.
            if (createServerMode) {
                if (editingServerIndex >= 0) {
                    // Edit existing server quest
                    sendUpdate(42, buildServerQuestPayload(), editingServerIndex);
                } else {
                    // New server quest
                    sendUpdate(40, buildServerQuestPayload(), 0f);
                }
                // zurueck zur Server-Quest-Liste
                editingServerIndex = -1; editingServerId = "";
                createObjNbt = "";
                showCustomCreate = false; createServerMode = false; showServerList = true;
            } else {
                sendUpdate(23, buildCreatePayload(), 0f);
                showCustomCreate = false;
            }
            return true;
        }
        if (inRect(mx, my, createActionBtnRect(1, contentY))) {
            // Cancel sends nothing. In server mode it also clears the edit state and returns to
            // the server list.
            showCustomCreate = false;
            if (createServerMode) {
                // Cancel back to the server quest list
                createServerMode   = false;
                editingServerIndex = -1; editingServerId = "";
                createObjNbt = "";
                showServerList     = true;
            }
            return true;
        }
        return false;
    }

    /** Payload einer eigenen Quest: "cp;xp;objs;name;items". */
    private String buildCreatePayload() {
        // Ohne hinzugefuegte Objectives wird die aktuelle Auswahl als einziges Ziel gesendet.
        List<CObj> objs = new ArrayList<>(createObjs);
        // Example: CP 150, XP 200, one objective of type 2 with target 10, filter 0 and no entity,
        // named "Hunt", no items, gives "150;200;2,10,0,;Hunt;". This format carries no NBT.
        if (objs.isEmpty()) {
            String eid = needsTargetPicker() ? createEntityId : "";
            objs.add(new CObj(clampOrdinal(createTypeOrdinal), createTarget, createFilter, eid, needsTargetPicker() ? createObjNbt : ""));
        }
        // objs: "type,target,filter,entityId", durch | getrennt
        StringBuilder sb = new StringBuilder();
        sb.append(createCp).append(";").append(createXp).append(";");
        for (int i = 0; i < objs.size(); i++) {
            CObj o = objs.get(i);
            if (i > 0) sb.append("|");
            sb.append(o.type).append(",").append(o.target).append(",").append(o.filter)
              .append(",").append(o.entityId);
        }
        sb.append(";");
        // "|"/";" strippen — Name darf nicht die Payload-Struktur brechen
        String nm = createNameBox != null
                ? createNameBox.m_94155_().replace(";", "").replace("|", "").trim() : "";
        sb.append(nm).append(";");
        // Belohnungs-Items: "reg,count|reg,count..."
        boolean first = true;
        // Each item is "registry id,count" and items are joined by '|'. Items without a registry
        // key are left out.
        for (ItemStack st : createRewardItems) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
            if (key == null) continue; // nicht registrierte Items ueberspringen
            if (!first) sb.append("|");
            sb.append(key).append(",").append(st.m_41613_());
            first = false;
        }
        return sb.toString();
    }

    /** Payload einer Server-Quest: "objs;xp;cp;adv;repeat;name;items;desc;editId". */
    private String buildServerQuestPayload() {
        // The advancement id also loses commas, because commas separate fields inside the
        // objective tokens.
        String adv = createAdvBox != null ? createAdvBox.m_94155_().replace(";", "").replace("|", "").replace(",", "").trim() : "";
        String nm  = createNameBox != null ? createNameBox.m_94155_().replace(";", "").replace("|", "").trim() : "";
        String desc= createDescBox != null ? createDescBox.m_94155_().replace(";", "").replace("|", "").trim() : "";
        List<CObj> objs = new ArrayList<>(createObjs);
        if (objs.isEmpty()) {
            String eid = needsTargetPicker() ? createEntityId : "";
            String nb  = needsTargetPicker() ? createObjNbt : "";
            objs.add(new CObj(clampOrdinal(createTypeOrdinal), createTarget, createFilter, eid, nb)); // aktuelle Auswahl als Ziel (ohne Add)
        }
        // Der Teil nach den Objectives ist fuer beide Versuche gleich.
        StringBuilder rest = new StringBuilder();
        // Field order is objectives, XP/SP, CP, advancement, repeat flag 1/0, name, items,
        // description, then the quest id. The id is filled only while editing.
        rest.append(";").append(createXp);
        rest.append(";").append(createCp);
        rest.append(";").append(adv);
        rest.append(";").append(createRepeatable ? "1" : "0");
        rest.append(";").append(nm);
        // Belohnungs-Items: "reg,count|reg,count" wie in buildCreatePayload
        rest.append(";");
        boolean first = true;
        for (ItemStack st : createRewardItems) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
            if (key == null) continue; // nicht registrierte Items ueberspringen
            if (!first) rest.append("|");
            rest.append(key).append(",").append(st.m_41613_());
            first = false;
        }
        rest.append(";").append(desc);
        // Quest-ID nur beim Bearbeiten senden, sonst leer.
        rest.append(";").append(editingServerIndex >= 0 ? editingServerId : "");
        String restStr = rest.toString();
        // Versuch 1 — Objectives inklusive NBT.
        String full = buildObjToken(objs, true) + restStr;
        // Measured as UTF-8 bytes. Over 8000, the payload is rebuilt with every objective's NBT
        // emptied, the player is told and a warning is logged.
        if (full.getBytes(StandardCharsets.UTF_8).length <= 8000) return full;
        // Versuch 2 — ueber 8000 Bytes: NBT aus allen Objectives entfernen und den Spieler informieren.
        if (f_96541_ != null && f_96541_.f_91074_ != null)
            f_96541_.f_91074_.m_213846_(Component.m_237113_("§e[Quest] NBT too long — item NBT was removed from all objectives. The quest saves the item type without an exact NBT requirement."));
        JujutsucraftaddonMod.LOGGER.warn("[GameChangeScreen] Server-Quest-Payload ueberschreitet 8000 B; NBT aus allen Objectives gestrichen.");
        return buildObjToken(objs, false) + restStr;
    }

    /** Objectives als "type,target,filter,entityId,nbt", durch | getrennt (nbt leer ohne withNbt). */
    private String buildObjToken(List<CObj> objs, boolean withNbt) {
        // Every objective always has five comma fields, even with NBT left out. Example: type 2,
        // target 10, filter 0, no entity, no NBT gives "2,10,0,,".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objs.size(); i++) {
            CObj o = objs.get(i);
            if (i > 0) sb.append("|");
            sb.append(o.type).append(",").append(o.target).append(",").append(o.filter)
              .append(",").append(o.entityId).append(",").append(withNbt ? o.nbt : "");
        }
        return sb.toString();
    }
    /** Repeat-/Once-Schalter (nur Server-Modus). */
    private int[] repeatBtnRect(int contentY) {
        // 96 px wide, centred, 101 below the top, between the amount row and the server text
        // boxes.
        int w = 96; return new int[]{ contentCx() - w / 2, contentY + 101, w, 16 };
    }

    /** Readable summary of the create tab's objectives. */
    private String createObjsSummary() {
        // Shows the entity in brackets when set, or the filter label when the filter is above 0.
        if (createObjs.isEmpty()) return "(current pattern only -> single quest)";
        StringBuilder sb = new StringBuilder("Objectives: ");
        for (int i = 0; i < createObjs.size(); i++) {
            CObj o = createObjs.get(i);
            DailyType dt = DailyType.VALUES[clampOrdinal(o.type)];
            if (i > 0) sb.append(" + ");
            sb.append(dt.displayName).append(" x").append(o.target);
            if (!o.entityId.isEmpty()) sb.append(" [").append(shortEntityName(o.entityId)).append("]");
            else if (o.filter > 0) sb.append(" [").append(QuestEngine.filterLabel(clampOrdinal(o.type), o.filter)).append("]");
        }
        return sb.toString();
    }

    private List<QuestDefs.StoryQuest> storyList() {
        return QuestEngine.allStory();
    }

    private int storyEffCp(QuestDefs.StoryQuest q) {
        // A stored override wins. Otherwise the first cursed-points reward from the quest is used,
        // else 0. storyEffXp works the same for experience.
        GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(q.id);
        if (ov != null) return ov.cp;
        if (q.rewards != null) for (QuestDefs.Reward r : q.rewards)
            if (r != null && r.type == QuestDefs.RewardType.CURSED_POINTS) return r.amount;
        return 0;
    }

    private int storyEffXp(QuestDefs.StoryQuest q) {
        GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(q.id);
        if (ov != null) return ov.xp;
        if (q.rewards != null) for (QuestDefs.Reward r : q.rewards)
            if (r != null && r.type == QuestDefs.RewardType.EXPERIENCE) return r.amount;
        return 0;
    }

    private int[] storyCycleBtnRect(int side, int contentY) {
        int bw = 22, gap = 6;
        // The box is at most 230 px wide, with the buttons beside it, 26 below the top.
        int boxW = Math.min(230, contentRect()[2] - 18 - bw * 2 - gap * 2);
        int startX = contentCx() - (bw + gap + boxW + gap + bw) / 2;
        return side == 0 ? new int[]{startX, contentY + 26, bw, 18}
                         : new int[]{startX + bw + gap + boxW + gap, contentY + 26, bw, 18};
    }

    /**
     * Row 1 (CP) is 62 below the top and row 2 (XP) 22 px lower.
     */
    private static int storyRowY(int row, int contentY) { return contentY + 62 + (row - 1) * 22; }

    private int[] storyStepRect(int row, int btn, int contentY) { return stepCell(storyRowY(row, contentY), btn); }

    private int[] storyItemRowRect(int i, int contentY) {
        int w = Math.min(360, contentRect()[2] - 18);
        // Item rows are 15 px apart from 120 below the top, at most 360 px wide, each with a 14 px
        // delete box at its right end.
        return new int[]{contentCx() - w / 2, contentY + 120 + i * 15, w, 14};
    }

    private int[] storyItemDelRect(int i, int contentY) {
        int[] r = storyItemRowRect(i, contentY);
        return new int[]{r[0] + r[2] - 16, r[1], 14, 14};
    }

    private int[] storyBottomBtnRect(int idx, int contentY) {
        int bH = 18, gap = 6;
        int contentW = contentRect()[2], cx = contentCx();
        // Wide panes (460 and up) use one row of four buttons up to 108 wide. Narrow panes use a
        // 2x2 grid where indices 0 and 1 sit 22 px above 2 and 3. Example: a 300 px pane gives 138
        // px buttons.
        int bottom = f_96544_ - FOOTER_H - bH - 6; // above the shared footer row
        if (contentW >= 460) {
            int bW = Math.min(108, (contentW - 18 - gap * 3) / 4);
            int startX = cx - (bW * 4 + gap * 3) / 2;
            return new int[]{startX + idx * (bW + gap), bottom, bW, bH};
        }
        int bW = (contentW - 18 - gap) / 2;
        int startX = cx - (bW * 2 + gap) / 2;
        return new int[]{startX + (idx % 2) * (bW + gap), bottom - (idx < 2 ? (bH + 4) : 0), bW, bH};
    }

    private int[] allItemsNavRect(int idx, int contentY) {
        int bH = 18, gap = 6;
        // Prev, Next and Back, each at most 90 px, fixed above the footer.
        int bW = Math.min(90, (contentRect()[2] - 18 - gap * 2) / 3);
        int y = f_96544_ - FOOTER_H - bH - 6;
        int startX = contentCx() - (bW * 3 + gap * 2) / 2;
        return new int[]{startX + idx * (bW + gap), y, bW, bH};
    }

    /** Adaptive picker grid: columns fill the content width, rows fill the space down to a
     *  fixed bottom row (footer/nav) minus a caller y-offset for a reserved bottom row. */
    private int pickerCols() { return Mth.m_14045_((contentRect()[2] - 16) / 20, 9, 16); }

    private int pickerRows(int reservedBelow) {
        int navY = allItemsNavRect(0, 0)[1];
        // Rows fill the space from 36 below the pane top to 14 above the nav row, minus
        // reservedBelow, 20 px each, clamped to 2..8. Example: a 480 high screen gives (428 - 14 -
        // 72) / 20 = 17, clamped to 8.
        return Mth.m_14045_((navY - 14 - reservedBelow - (contentRect()[1] + 36)) / 20, 2, 8);
    }
    private int allItemsPerPage() { return pickerCols() * pickerRows(0); }
    /**
     * The item-target grid keeps 20 px for the capture button above the pager.
     */
    private int itemTargetPerPage() { return pickerCols() * pickerRows(20); }   // +20 keeps a range/bottom row
    private int structPerPage() {
        int navY = allItemsNavRect(0, 0)[1];
        // Structure rows are 18 px each, clamped to 3..10 per page.
        return Mth.m_14045_((navY - 14 - (contentRect()[1] + 36)) / 18, 3, 10);
    }

    /** Picker grid cell (item pick / target picker / inventory) on a shared 18px grid. */
    private int[] pickerCellRect(int slot, int contentY) { return gridCell(slot, contentY, pickerCols()); }
    /**
     * The inventory grid is always 9 wide, so its 36 slots make four rows.
     */
    private int[] inventoryCellRect(int slot, int contentY) { return gridCell(slot, contentY, 9); }

    private int[] gridCell(int slot, int contentY, int cols) {
        int cell = 18, gap = 2;
        // 18 px cells with 2 px gaps, centred, filled row by row from 36 below the top. Example
        // with 16 columns: slot 17 is column 1 of row 1.
        int gridW = cols * (cell + gap) - gap;
        int startX = contentCx() - gridW / 2;
        int startY = contentY + 36;
        int col = slot % cols, row = slot / cols;
        return new int[]{startX + col * (cell + gap), startY + row * (cell + gap), cell, cell};
    }

    private int[] pickerBackBtnRect(int contentY) {
        int bW = 120, bH = 18;
        // Shared bottom row, like the other pickers' pager rows.
        return new int[]{contentCx() - bW / 2, f_96544_ - FOOTER_H - bH - 6, bW, bH};
    }

    /** Subtle translucent plate behind a picker cell, brighter when hovered. */
    private void drawPickerCell(GuiGraphics g, int[] r, boolean hov) {
        // The same plate is used in every picker, with a higher alpha when hovered.
        g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3],
                InkUi.alpha(-1515314, hov ? 0.28f : 0.06f));
    }

    /** CP/XP change for each stepper button. */
    private static int stepDeltaCpXp(int btn) {
        // The CP/XP steppers step by 100 and 500, matching the hint text in drawStoryStepper.
        return switch (btn) { case 0 -> -500; case 1 -> -100; case 2 -> 100; case 3 -> 500; default -> 0; };
    }

    /**
     * Pickers take over first. Otherwise the index is clamped, the body is drawn at baseY minus
     * scroll inside a region that ends above the bottom buttons, and the buttons are drawn at
     * fixed positions after it.
     */
    private void renderStoryRewardsTab(GuiGraphics g, int mx, int my, int baseY) {
        if (showItemPicker) { renderItemPicker(g, mx, my, baseY); return; }
        if (showAllItemsPicker) { renderAllItemsPicker(g, mx, my, baseY); return; }
        List<QuestDefs.StoryQuest> list = storyList();
        if (list.isEmpty()) {
            centered(g, "Story Rewards", baseY + 8, -1515314);
            centered(g, "No story quests loaded", baseY + 50, -5726324);
            return;
        }
        if (storyRewardIndex < 0) storyRewardIndex = 0;
        if (storyRewardIndex >= list.size()) storyRewardIndex = list.size() - 1;
        QuestDefs.StoryQuest q = list.get(storyRewardIndex);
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
                // The namespace before the first colon is dropped from the item id.
                String nm = ir.itemId.contains(":") ? ir.itemId.substring(ir.itemId.indexOf(':') + 1) : ir.itemId;
                g.m_280509_(r[0] + 2, r[1] + r[3] - 1, r[0] + r[2] - 2, r[1] + r[3], -14014942);
                g.m_280056_(f_96547_, fit(nm + " x" + ir.count, r[2] - 22), r[0] + 4, r[1] + 3, -1054244, false);
                inkButton(g, mx, my, storyItemDelRect(i, contentY), "sitem:" + i, "X", BTN_INK);
            }
        } else {
            g.m_280056_(f_96547_, fit("(none - \"+ from hand\" to add)", firstRow[2]), firstRow[0], contentY + 122, -8752540, false);
        }
        g.m_280618_();   // end the list clip before the fixed bottom buttons

        int[] addB = storyBottomBtnRect(0, baseY);
        int[] invB = storyBottomBtnRect(1, baseY);
        int[] allB = storyBottomBtnRect(2, baseY);
        int[] resB = storyBottomBtnRect(3, baseY);
        ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                ? f_96541_.f_91074_.m_21205_() : ItemStack.f_41583_;
        boolean hasHeld = held != null && !held.m_41619_();
        // BTN_OFF is the one the pager uses for a button that cannot act.
        inkButton(g, mx, my, addB, "shand", hasHeld ? "+ from hand" : "Hand empty", hasHeld ? BTN_PAPER : BTN_OFF);
        inkButton(g, mx, my, invB, "sinv", "+ from inventory", BTN_PAPER);
        inkButton(g, mx, my, allB, "sall", "+ all items", BTN_PAPER);
        // Highlighted with BTN_RED only when a custom reward exists to reset.
        inkButton(g, mx, my, resB, "sreset", "Default (Reset)", hasOv ? BTN_RED : BTN_INK);
    }

    /**
     * Shows the player's 36 inventory slots, 9 per row. Empty slots get only the plate; filled
     * ones draw the stack and its decorations and set the item tooltip on hover.
     */
    private void renderItemPicker(GuiGraphics g, int mx, int my, int contentY) {
        heading(g, "Select Item From Inventory", "Click an item -> set as reward.", contentY);

        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            Inventory inv = f_96541_.f_91074_.m_150109_();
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
        inkButton(g, mx, my, pickerBackBtnRect(contentY), "pback", "Back", BTN_INK);
    }

    /** Shared "Page x / y / total" row + Prev/Next/Back buttons at the nav row. */
    private void drawPagerRow(GuiGraphics g, int mx, int my, int contentY, int page, int pages, String total) {
        int[] prev = allItemsNavRect(0, contentY);
        int[] next = allItemsNavRect(1, contentY);
        int[] back = allItemsNavRect(2, contentY);
        // The page number is shown from 1. Prev and Next look disabled at the first and last page;
        // the click handlers also refuse to go past them.
        centered(g, "Page " + (page + 1) + " / " + pages + "  (" + total + ")", prev[1] - 11, -5726324);
        inkButton(g, mx, my, prev, "pprev", "< Prev", page > 0 ? BTN_INK : BTN_OFF);
        inkButton(g, mx, my, next, "pnext", "Next >", page < pages - 1 ? BTN_INK : BTN_OFF);
        inkButton(g, mx, my, back, "pback", "Back", BTN_INK);
    }

    private void renderAllItemsPicker(GuiGraphics g, int mx, int my, int contentY) {
        heading(g, "Select Any Item (Creative)", "Type in the search box (top right) to filter. Click -> reward x1.", contentY);

        // The page is clamped on every draw, because typing can shrink the list. pages is at least
        // 1, so an empty result reads "Page 1 / 1". Example: 1000 items at 128 per page gives 8
        // pages.
        List<Item> items = allItemsFiltered();
        int total = items.size();
        int perPage = allItemsPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        if (allItemsPage >= pages) allItemsPage = pages - 1;
        if (allItemsPage < 0) allItemsPage = 0;
        int start = allItemsPage * perPage;

        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            int[] r = pickerCellRect(i, contentY);
            boolean hov = inRect(mx, my, r);
            drawPickerCell(g, r, hov);
            ItemStack stack = new ItemStack(items.get(idx));
            g.m_280480_(stack, r[0] + 1, r[1] + 1);
            if (hov) tipItem = stack;
        }
        drawPagerRow(g, mx, my, contentY, allItemsPage, pages, total + " items");
    }

    private List<Item> allItemsFiltered() {
        // Matches the filter against the lowercased registry id and skips air and keyless items.
        // The all-items and item-target pickers share this cache.
        String f = (searchBox != null ? searchBox.m_94155_() : "").toLowerCase(Locale.ROOT).trim();
        if (allItemsCache != null && f.equals(allItemsCacheFilter)) return allItemsCache;
        List<Item> out = new ArrayList<>();
        for (Item it : ForgeRegistries.ITEMS) {
            if (it == Items.f_41852_) continue;   // skip AIR
            ResourceLocation k = ForgeRegistries.ITEMS.getKey(it);
            if (k == null) continue;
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
     * Each of the three patterns needs a target at one fixed filter index; every other pattern and
     * filter pair needs none.
     */
    private boolean needsTargetPicker() {
        return (isGeisterPattern() && createFilter == 3)
            || (isErkundenPattern() && createFilter == 1)
            || (isSammelnPattern() && createFilter == 2);
    }

    /**
     * Starts at page 0 with the search text cleared, a hint that fits the mode, and the box
     * focused so typing filters the picker.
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

    private void closeTargetPicker() {
        showEntityPicker = false;
        resetSearchHint();
    }

    /**
     * Restores the ability hint and drops focus. The search text is left as it is.
     */
    private void resetSearchHint() {
        if (searchBox != null) {
            searchBox.m_257771_(hint("Search ability..."));
            searchBox.m_93692_(false);
        }
    }

    /**
     * Not cached: the list is short and fixed, so it is filtered again on every call.
     */
    private List<String> structuresFiltered() {
        String f = (searchBox != null ? searchBox.m_94155_() : "").toLowerCase(Locale.ROOT).trim();
        List<String> out = new ArrayList<>();
        for (String s : KNOWN_STRUCTURES)
            if (f.isEmpty() || s.toLowerCase(Locale.ROOT).contains(f)) out.add(s);
        return out;
    }

    private int[] structRowRect(int i, int contentY) {
        int w = Math.min(240, contentRect()[2] - 18), h = 16, gap = 2;
        // 16 px rows with 2 px gaps, at most 240 px wide, centred, from 36 below the top.
        return new int[]{contentCx() - w / 2, contentY + 36 + i * (h + gap), w, h};
    }

    private static String shortStructName(String id) {
        if (id == null) return "?";
        int c = id.indexOf(':');
        // Drops everything up to the first colon; an id without one is returned whole.
        return c >= 0 ? id.substring(c + 1) : id;
    }

    private void renderStructurePicker(GuiGraphics g, int mx, int my, int contentY) {
        heading(g, "Select Target Structure", "Search box (top right) filters. Click a structure to target it.", contentY);
        List<String> list = structuresFiltered();
        int total = list.size(), perPage = structPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        // The page is clamped on every draw, as in the other pickers.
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

    private boolean handleStructurePickerClick(double mx, double my, int contentY) {
        List<String> list = structuresFiltered();
        int total = list.size(), perPage = structPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            if (inRect(mx, my, structRowRect(i, contentY))) {
                // Stores the full namespaced id, not the short name shown in the row.
                createEntityId = list.get(idx);
                closeTargetPicker();
                return true;
            }
        }
        if (inRect(mx, my, allItemsNavRect(0, contentY))) { if (entityPickerPage > 0) entityPickerPage--; return true; }
        if (inRect(mx, my, allItemsNavRect(1, contentY))) { if (entityPickerPage < pages - 1) entityPickerPage++; return true; }
        if (inRect(mx, my, allItemsNavRect(2, contentY))) { closeTargetPicker(); return true; }
        return false;
    }

    private static String shortEntityName(String id) {
        // An empty id reads "Any". Otherwise the namespace is dropped and the rest is cut to 12
        // characters.
        if (id == null || id.isEmpty()) return "Any";
        int c = id.indexOf(':');
        String p = c >= 0 ? id.substring(c + 1) : id;
        return p.length() > 12 ? p.substring(0, 12) : p;
    }

    private int[] createMobPickRect(int contentY) {
        int[] fbr = createFilterBtnRect(1, contentY);
        int[] c = contentRect();
        int x = fbr[0] + fbr[2] + 4;
        // Sits 4 px right of the filter's ">" button, 28 to 40 px wide depending on space to the
        // pane edge.
        int w = Math.max(28, Math.min(40, (c[0] + c[2] - 4) - x));
        return new int[]{x, fbr[1], w, fbr[3]};
    }

    private java.util.List<EntityType<?>> entityTypesFiltered() {
        String f = searchBox != null ? searchBox.m_94155_().toLowerCase(Locale.ROOT).trim() : "";
        // Reused while the search text is unchanged. Otherwise every registered entity type except
        // EntityType.f_20532_ whose id contains the filter is collected.
        if (entityTypesCache != null && f.equals(entityTypesCacheFilter)) return entityTypesCache;
        java.util.List<EntityType<?>> out = new java.util.ArrayList<>();
        for (EntityType<?> et : ForgeRegistries.ENTITY_TYPES) {
            if (et == EntityType.f_20532_) continue;
            net.minecraft.resources.ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(et);
            if (k == null) continue;
            if (!f.isEmpty() && !k.toString().toLowerCase(Locale.ROOT).contains(f)) continue;
            out.add(et);
        }
        entityTypesCache = out;
        entityTypesCacheFilter = f;
        return out;
    }

    /** Item target picker: a paged grid of all registered items (filtered
     *  by the search box) plus a button that captures the held item. */
    private void renderItemTargetPicker(net.minecraft.client.gui.GuiGraphics g, int mx, int my, int contentY) {
        heading(g, "Select Target Item",
                "Type in the search box (top right) to filter. Click an item to target it.", contentY);
        java.util.List<net.minecraft.world.item.Item> items = allItemsFiltered();
        int total = items.size();
        int perPage = itemTargetPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        if (entityPickerPage >= pages) entityPickerPage = pages - 1;
        if (entityPickerPage < 0) entityPickerPage = 0;
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            int[] r = pickerCellRect(i, contentY);
            boolean hov = inRect(mx, my, r);
            drawPickerCell(g, r, hov);
            ItemStack stack = new ItemStack(items.get(idx));
            g.m_280480_(stack, r[0] + 1, r[1] + 1);
            if (hov) tipItem = stack;
        }
        // Capture button; its label shows the held item and whether it carries NBT.
        int[] cap = itemHandCaptureRect(contentY);
        ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                ? f_96541_.f_91074_.m_21205_() : net.minecraft.world.item.ItemStack.f_41583_;
        boolean hasHeld = held != null && !held.m_41619_();
        // The label states whether the held stack carries non-empty NBT, since in server mode that
        // NBT is captured as well.
        boolean hasHeldNbt = hasHeld && held.m_41783_() != null && !held.m_41783_().m_128456_();
        String capLabel = hasHeld
                ? "Use held: " + held.m_41786_().getString() + (hasHeldNbt ? " (+NBT)" : " (no NBT)")
                : "Hold an item in hand to capture it";
        inkButton(g, mx, my, cap, "capture", capLabel, hasHeld ? BTN_PAPER : BTN_OFF);
        drawPagerRow(g, mx, my, contentY, entityPickerPage, pages, total + " items");
    }

    /** Capture-held button rect, centred 30 px above the pager row. */
    private int[] itemHandCaptureRect(int contentY) {
        int[] prev = allItemsNavRect(0, contentY);
        // At most 250 px wide and 16 high, centred 30 px above the pager row.
        int w = Math.min(250, contentRect()[2] - 18);
        int h = 16;
        return new int[]{ contentCx() - w / 2, prev[1] - 30, w, h };
    }

    private boolean handleItemTargetPickerClick(double mx, double my, int contentY) {
        java.util.List<net.minecraft.world.item.Item> items = allItemsFiltered();
        int total = items.size();
        int perPage = itemTargetPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            if (inRect(mx, my, pickerCellRect(i, contentY))) {
                net.minecraft.resources.ResourceLocation key = ForgeRegistries.ITEMS.getKey(items.get(idx));
                if (key != null) {
                    // A grid pick sets only the item id and clears any NBT captured earlier.
                    createEntityId = key.toString();
                    createObjNbt = "";
                    closeTargetPicker();
                }
                return true;
            }
        }
        // Capture the held item; its NBT is kept only in server mode.
        if (inRect(mx, my, itemHandCaptureRect(contentY))) {
            ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                    ? f_96541_.f_91074_.m_21205_() : net.minecraft.world.item.ItemStack.f_41583_;
            if (held != null && !held.m_41619_()) {
                net.minecraft.resources.ResourceLocation key =
                        ForgeRegistries.ITEMS.getKey(held.m_41720_());
                if (key != null) {
                    createEntityId = key.toString();
                    // NBT goes into the objective only in server mode; custom quests keep just the
                    // item id.
                    createObjNbt = createServerMode
                            ? GameChangeManager.nbtToBase64(held.m_41783_())
                            : "";
                    closeTargetPicker();
                }
            }
            return true;
        }
        // Nav row
        if (inRect(mx, my, allItemsNavRect(0, contentY))) {
            if (entityPickerPage > 0) entityPickerPage--;
            return true;
        }
        if (inRect(mx, my, allItemsNavRect(1, contentY))) {
            if (entityPickerPage < pages - 1) entityPickerPage++;
            return true;
        }
        if (inRect(mx, my, allItemsNavRect(2, contentY))) {
            closeTargetPicker();
            return true;
        }
        return false;
    }

    /**
     * Modes 1 and 2 have their own pickers. Mode 0 shows mobs in the shared grid, drawn as spawn
     * eggs where one exists.
     */
    private void renderEntityPicker(net.minecraft.client.gui.GuiGraphics g, int mx, int my, int contentY) {
        // Structure picker mode.
        if (pickerMode == 1) {
            renderStructurePicker(g, mx, my, contentY);
            return;
        }
        // Item target picker mode.
        if (pickerMode == 2) {
            renderItemTargetPicker(g, mx, my, contentY);
            return;
        }
        heading(g, "Select Target Mob",
                "Type in the search box (top right) to filter. Click a mob to target it.", contentY);
        java.util.List<EntityType<?>> ents = entityTypesFiltered();
        int total = ents.size();
        int perPage = allItemsPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        if (entityPickerPage >= pages) entityPickerPage = pages - 1;
        if (entityPickerPage < 0) entityPickerPage = 0;
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            int[] r = pickerCellRect(i, contentY);
            boolean hov = inRect(mx, my, r);
            drawPickerCell(g, r, hov);
            EntityType<?> et = ents.get(idx);
            net.minecraft.resources.ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(et);
            net.minecraft.world.item.SpawnEggItem egg =
                    net.minecraftforge.common.ForgeSpawnEggItem.fromEntityType(et);
            if (egg != null) {
                g.m_280480_(new ItemStack(egg), r[0] + 1, r[1] + 1);
            } else {
                // No spawn egg: show the first letter of the entity's path instead.
                String ch = (k != null && !k.m_135815_().isEmpty())
                        ? k.m_135815_().substring(0, 1).toUpperCase(Locale.ROOT) : "?";
                centeredAt(g, ch, r[0] + r[2] / 2, r[1] + 5, r[2], 0xFFEFE9DC);
            }
            // The mob's full id shows as the tooltip after the usual delay.
            if (hov && k != null) tip(true, "mob:" + k, k.toString());
        }
        // Same pager row as the all-items picker.
        drawPagerRow(g, mx, my, contentY, entityPickerPage, pages, total + " mobs");
    }

    /**
     * Dispatches on the same mode as the render, so clicks always hit the grid that was drawn.
     */
    private boolean handleEntityPickerClick(double mx, double my, int contentY) {
        if (pickerMode == 1) return handleStructurePickerClick(mx, my, contentY);
        if (pickerMode == 2) return handleItemTargetPickerClick(mx, my, contentY);
        java.util.List<EntityType<?>> ents = entityTypesFiltered();
        int total = ents.size();
        int perPage = allItemsPerPage();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        int start = entityPickerPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int idx = start + i;
            if (idx >= total) break;
            if (inRect(mx, my, pickerCellRect(i, contentY))) {
                net.minecraft.resources.ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(ents.get(idx));
                if (k != null) {
                    createEntityId = k.toString();
                    closeTargetPicker();
                }
                return true;
            }
        }
        if (inRect(mx, my, allItemsNavRect(0, contentY))) {
            if (entityPickerPage > 0) entityPickerPage--; return true; }
        if (inRect(mx, my, allItemsNavRect(1, contentY))) {
            if (entityPickerPage < pages - 1) entityPickerPage++; return true; }
        if (inRect(mx, my, allItemsNavRect(2, contentY))) {
            closeTargetPicker();
            return true;
        }
        return false;
    }

    private void drawStoryStepper(GuiGraphics g, int mx, int my, int contentY, int row, String label, String val) {
        // Uses the CP/XP step hint, matching stepDeltaCpXp.
        drawStepper(g, mx, my, storyRowY(row, contentY), "sstep" + row, label, val, "-500, -100, +100, +500");
    }


    /**
     * The pickers use the unscrolled top, the reward body the scrolled one. Before adding an item
     * to a quest without an override, field 30 first stores the current CP and XP, so adding the
     * item keeps those values.
     */
    private boolean handleStoryRewardsClick(double mx, double my) {
        int contentY = contentRect()[1];
        List<QuestDefs.StoryQuest> list = storyList();
        if (list.isEmpty()) return false;
        if (storyRewardIndex < 0) storyRewardIndex = 0;
        if (storyRewardIndex >= list.size()) storyRewardIndex = list.size() - 1;
        QuestDefs.StoryQuest q = list.get(storyRewardIndex);

        if (showItemPicker) {
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                net.minecraft.world.entity.player.Inventory inv = f_96541_.f_91074_.m_150109_();
                for (int slot = 0; slot < 36; slot++) {
                    if (inRect(mx, my, inventoryCellRect(slot, contentY))) {
                        ItemStack st = inv.m_8020_(slot);
                        if (!st.m_41619_()) {
                            ResourceLocation key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
                            if (key != null) {
                                if (GameChangeManager.getStoryReward(q.id) == null) {
                                    // Field 30 is sent as "id|cp|xp" and field 31 as
                                    // "id|item|count".
                                    sendUpdate(30, q.id + "|" + storyEffCp(q) + "|" + storyEffXp(q), 0f);
                                }
                                sendUpdate(31, q.id + "|" + key + "|" + st.m_41613_(), 0f);
                                showItemPicker = false;
                            }
                        }
                        return true;
                    }
                }
            }
            if (inRect(mx, my, pickerBackBtnRect(contentY))) {
                showItemPicker = false; return true;
            }
            return false;
        }
        if (showAllItemsPicker) {
            java.util.List<net.minecraft.world.item.Item> items = allItemsFiltered();
            int total = items.size();
            int perPage = allItemsPerPage();
            int pages = Math.max(1, (total + perPage - 1) / perPage);
            int start = allItemsPage * perPage;
            for (int i = 0; i < perPage; i++) {
                int idx = start + i;
                if (idx >= total) break;
                if (inRect(mx, my, pickerCellRect(i, contentY))) {
                    net.minecraft.resources.ResourceLocation key = ForgeRegistries.ITEMS.getKey(items.get(idx));
                    if (key != null) {
                        if (GameChangeManager.getStoryReward(q.id) == null) {
                            sendUpdate(30, q.id + "|" + storyEffCp(q) + "|" + storyEffXp(q), 0f);
                        }
                        sendUpdate(31, q.id + "|" + key + "|1", 0f);
                        // The all-items picker always adds a count of 1, then closes and restores
                        // the search hint.
                        showAllItemsPicker = false; resetSearchHint();
                    }
                    return true;
                }
            }
            if (inRect(mx, my, allItemsNavRect(0, contentY))) { if (allItemsPage > 0) allItemsPage--; return true; }
            if (inRect(mx, my, allItemsNavRect(1, contentY))) { if (allItemsPage < pages - 1) allItemsPage++; return true; }
            if (inRect(mx, my, allItemsNavRect(2, contentY))) {
                showAllItemsPicker = false; resetSearchHint(); return true;
            }
            return false;
        }

        int fixedY = contentY;
        contentY -= (int) Math.round(scrollOffset);
        // Body controls react only above the fixed bottom buttons, so a click on a button never
        // also hits a scrolled row beneath it.
        boolean inView = my < storyBottomBtnRect(0, fixedY)[1] - 4;
        if (inView && inRect(mx, my, storyCycleBtnRect(0, contentY))) {
            storyRewardIndex = (storyRewardIndex - 1 + list.size()) % list.size(); return true;
        }
        if (inView && inRect(mx, my, storyCycleBtnRect(1, contentY))) {
            storyRewardIndex = (storyRewardIndex + 1) % list.size(); return true;
        }

        int cp = storyEffCp(q);
        int xp = storyEffXp(q);
        for (int btn = 0; inView && btn <= 3; btn++) {
            if (inRect(mx, my, storyStepRect(1, btn, contentY))) {
                // Each stepper sends only its own value changed, never below 0, and the other
                // unchanged.
                sendUpdate(30, q.id + "|" + Math.max(0, cp + stepDeltaCpXp(btn)) + "|" + xp, 0f);
                return true;
            }
            if (inRect(mx, my, storyStepRect(2, btn, contentY))) {
                sendUpdate(30, q.id + "|" + cp + "|" + Math.max(0, xp + stepDeltaCpXp(btn)), 0f);
                return true;
            }
        }

        GameChangeManager.StoryReward ov = GameChangeManager.getStoryReward(q.id);
        if (ov != null && inView) {
            for (int i = 0; i < ov.items.size(); i++) {
                if (inRect(mx, my, storyItemDelRect(i, contentY))) {
                    // Field 32 is sent as "id|index" to remove that item from the override.
                    sendUpdate(32, q.id + "|" + i, 0f);
                    return true;
                }
            }
        }

        // The bottom buttons are tested outside the inView check. Their position does not depend
        // on contentY.
        if (inRect(mx, my, storyBottomBtnRect(0, contentY))) {
            ItemStack held = (f_96541_ != null && f_96541_.f_91074_ != null)
                    ? f_96541_.f_91074_.m_21205_() : ItemStack.f_41583_;
            if (held != null && !held.m_41619_()) {
                net.minecraft.resources.ResourceLocation key = ForgeRegistries.ITEMS.getKey(held.m_41720_());
                if (key != null) {
                    if (ov == null) {
                        sendUpdate(30, q.id + "|" + cp + "|" + xp, 0f);
                    }
                    sendUpdate(31, q.id + "|" + key + "|" + held.m_41613_(), 0f);
                }
            }
            return true;
        }
        if (inRect(mx, my, storyBottomBtnRect(1, contentY))) {
            showItemPicker = true; return true;
        }
        if (inRect(mx, my, storyBottomBtnRect(2, contentY))) {
            // Opening the all-items picker resets its page, clears the search text, sets an item
            // hint and focuses the box.
            showAllItemsPicker = true; allItemsPage = 0;
            if (searchBox != null) {
                searchBox.m_94144_("");
                searchBox.m_257771_(hint("Search items..."));
                searchBox.m_93692_(true);
                m_7522_(searchBox);
            }
            return true;
        }
        if (inRect(mx, my, storyBottomBtnRect(3, contentY))) {
            // Field 33 with the quest id clears the override.
            sendUpdate(33, q.id, 0f);
            return true;
        }
        return false;
    }

    /**
     * Every change the screen makes goes through this one call as a single GameChangePacket to the
     * server.
     */
    private void sendUpdate(int field, String abilityId, float value) {
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new GameChangePacket(field, abilityId, value));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

}
