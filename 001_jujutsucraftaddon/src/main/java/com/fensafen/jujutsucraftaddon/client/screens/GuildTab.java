/*
 * Builds and paints the clan pages of the menu as ink-on-paper screens, one tab per section when
 * the player has a cached clan and one founding-and-invites tab when not. addSections creates the
 * tabs. addWidgets then lays out click targets for the open page from ClanClientCache state,
 * through the page builders here or the shared member, rules, diplomacy and settings views.
 * drawCustom paints the page underneath them, reading back the same lists. tick rebuilds the
 * widgets whenever a signature string of the cached state changes, or a few ticks after an action
 * packet was sent, and keeps every placed widget at renderOriginX/Y. Page-local rects, drafts,
 * focus, modal and scroll state live in fields that survive these rebuilds, while clearLocalRefs
 * empties the per-build lists first.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanLevel;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;
import com.fensafen.jujutsucraftaddon.client.ClanBannerRender;
import com.fensafen.jujutsucraftaddon.client.screens.select.SelectInk;
import com.fensafen.jujutsucraftaddon.network.ClanActionPacket;
import com.fensafen.jujutsucraftaddon.network.ClanClientCache;
import com.fensafen.jujutsucraftaddon.network.ClanRankUpdatePacket;
import com.fensafen.jujutsucraftaddon.network.RequestClanInvitesPacket;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Guild tab, drawn as ink on paper.
 *
 * Without a clan it shows a note for founding one plus the pending invites.
 * With a clan every section is its own tab page; confirmations and choices
 * open an ink modal on the same page.
 *
 * Widgets are rebuilt when the clan signature changes (checked in tick())
 * or shortly after an action was sent.
 */
public class GuildTab extends JJKTab {

    /**
     * Translated title used as the name of the single tab added while the player has no clan.
     */
    private static final Component TITLE = Component.m_237115_("jjku.guild_tab.title");

    /**
     * Page ids switched on in addWidgets, drawPage, sectionIcon and getHintText; VIEW_NO_CLAN is
     * the page built while the cached clan is null, and tick swaps the tab set when that no longer
     * matches.
     */
    static final int VIEW_OVERVIEW = 0;
    static final int VIEW_MEMBERS = 1;
    static final int VIEW_RANKS = 2;
    static final int VIEW_SETTINGS = 3;
    static final int VIEW_DIPLOMACY = 5;
    static final int VIEW_TERRITORY = 6;
    static final int VIEW_BANNER = 7;
    static final int VIEW_RULES = 8;
    static final int VIEW_NO_CLAN = 9;

    /** Sidebar sections, in reading order. */
    private static final int[] SECTIONS = {
            VIEW_OVERVIEW, VIEW_MEMBERS, VIEW_RANKS, VIEW_TERRITORY, VIEW_RULES, VIEW_DIPLOMACY, VIEW_BANNER, VIEW_SETTINGS
    };

    /**
     * Labels paired with SECTIONS by index in addSections, so both arrays must keep the same
     * length and order; a mismatch would either misname tabs or throw an index error.
     */
    private static final String[] SECTION_NAMES = {
            "Home", "Members", "Ranks", "Land", "Rules", "Diplomacy", "Emblem", "Settings"
    };

    /** First free y under the header band. */
    static final int CONTENT_TOP = 30;

    // Size of the founding note.
    private static final int NOTE_W = 200;
    /**
     * NOTE_H also places the bottom hint line of the note, NOTE_H - 20 below its top, in
     * drawNoClan.
     */
    private static final int NOTE_H = 106;
    // Cells per side of the territory map and of the banner grid.
    private static final int MAP_N = 7;
    /**
     * 8 by 8 gives the 64 cells that the banner loops, loadBanner and bannerButtons hard-code;
     * changing BANNER_N alone would not resize those.
     */
    private static final int BANNER_N = 8;

    // ===== Accents (colors + small textures), shared with per-view classes =====
    public static final int ACC_GREEN = -11892134;
    /**
     * Accents are compared by value in drawActionButton and drawSheetButton: only ACC_RED and
     * ACC_GREEN change a button's look, every other accent takes the neutral style.
     */
    public static final int ACC_RED = -5226432;

    /**
     * Used for modal choices and rank row buttons; since only red and green are tested when
     * drawing, it renders the same as ACC_GREY.
     */
    public static final int ACC_BLUE = -11900240;

    public static final int ACC_ORANGE = -5214160;

    public static final int ACC_GREY = -11184777;

    /**
     * Textures resolved through inkTex under the mod's ink folder; TEX_PIN is drawn by pin(), the
     * others are exposed to the per-view classes.
     */
    static final ResourceLocation TEX_PIN = inkTex("quest_pin");
    static final ResourceLocation TEX_FRAME = inkTex("profession_frame");
    static final ResourceLocation TEX_BAR = inkTex("profession_bar");
    static final ResourceLocation TEX_ENSO = inkTex("upgrade_enso");
    static final ResourceLocation TEX_RING = inkTex("rebirth_mark_empty");

    /**
     * Muted text color for secondary labels and the off state of permission toggles.
     */
    public static final int INK_MUTED = -12962772;

    // ==================================================================

    /** A button remembered for absolute placement (widgets + hover labels). */
    static final class Btn {
        /**
         * The underlying widget only supplies click handling and hover state; drawPage paints the
         * look from the fields below.
         */
        final Button button;
        /**
         * The same array passed to place(), so the stored rect and the one tick uses to reposition
         * the widget are identical.
         */
        final int[] rect;       // x, y, w, h inside the page
        /**
         * Label painted by drawPage, kept apart from the widget's own message.
         */
        final String label;
        /**
         * Picks the paint style in drawActionButton or drawSheetButton.
         */
        final int accent;
        /** False for invisible hotspots that the page paints itself. */
        final boolean autoDraw;
        /**
         * When set, drawPage paints this entry with drawPill and ignores accent and onSheet.
         */
        boolean pill;

        /**
         * Passed to drawPill as its active flag; only meaningful for pills.
         */
        boolean selected;

        /**
         * Leaves pill, selected, onSheet and tip at defaults; pill() and the chained setters fill
         * them afterwards.
         */
        Btn(Button button, int[] rect, String label, int accent, boolean autoDraw) {
            this.button = button;
            this.rect = rect;
            this.label = label;
            this.accent = accent;
            this.autoDraw = autoDraw;
        }

        /**
         * Reads hover from the widget, which tick keeps at the page origin plus rect, so it
         * matches the painted rect.
         */
        boolean hovered() {
            return button.m_274382_();
        }

        /** Draw this button as a sheet button instead of an action button. */
        boolean onSheet;

        /**
         * Chainable marker, used on modal choices and the Cancel button so they draw as sheet
         * buttons.
         */
        Btn onSheet() {
            this.onSheet = true;
            return this;
        }

        /** Hover hint shown as a tooltip. */
        String tip;

        /**
         * Chainable; drawPage hands the tip to tooltip() on frames where the button is hovered.
         */
        Btn tip(String t) {
            this.tip = t;
            return this;
        }
    }

    /**
     * Filled by makeBtn during a build, emptied by clearLocalRefs and walked by drawPage to paint
     * every autoDraw entry.
     */
    private final List<Btn> btns = new ArrayList<>();            // overlay-drawn buttons
    /**
     * Every widget placed in this build, parallel by index to placedRects; tick moves each one to
     * renderOrigin plus its rect.
     */
    private final List<AbstractWidget> placed = new ArrayList<>();
    private final List<int[]> placedRects = new ArrayList<>();

    /** Persisted input text by field key, and which field held focus. */

    private final Map<String, String> drafts = new HashMap<>();

    /**
     * Keyed by widget identity, mapping each live field to its draft key; removeWidgets uses it to
     * remember the focused key, drawFields to draw every field.
     */
    private final Map<EditBox, String> fieldKeys = new IdentityHashMap<>();

    /**
     * Set by removeWidgets just before the widgets go, read by field() to give focus back to the
     * field with the same key.
     */
    private String focusedKey = null;
    /** Modal confirm / choice list (wrapped text + buttons). */
    private String modalText = null;
    /**
     * Non-null for a choice modal, null for a confirm modal; modalRect and buildModal size and
     * fill the box from it.
     */
    private List<String> modalChoices = null;
    private IntConsumer modalPick = null;
    /**
     * Only one of modalPick and modalConfirm is set by the open methods; buildModal adds the OK
     * button only when modalConfirm is present.
     */
    private Runnable modalConfirm = null;
    private String modalOk = "";
    /**
     * Keeps its last value after closing; openConfirm always sets it again, openChoice leaves it
     * alone.
     */
    private int modalAccent = ACC_RED;
    /** Text of the current stamp. */
    private String stampText = "";
    /** Stamp shown after actions (clan founding, confirmed modals). */
    private final SelectInk.Stamp stamp = new SelectInk.Stamp();

    /** Page shake passed to the drawing. */
    private final Tw.Shake shake = new Tw.Shake();

    // ================= view state =================

    private int rankScroll = 0;

    /**
     * Id of the rank whose edit page is open, or null for the rank list; cleared on save, cancel
     * or when the rank disappears.
     */
    private String editingRankId = null;

    /**
     * Working permission set for the open rank, copied from the rank on Edit, toggled in place,
     * and encoded into the save packet.
     */
    private final Set<ClanPermission> editPerms = EnumSet.noneOf(ClanPermission.class);

    // ================= transient UI services =================

    private int rebuildDelayTicks = -1;
    /**
     * Last signature seen by tick; a different value triggers an immediate rebuild.
     */
    private String lastClanSig = "";
    /**
     * Ensures the invite list request is sent at most once per tab instance, on its first no-clan
     * build.
     */
    private boolean invitesRequested = false;

    /** Registered scroll list: track rect, window and setter. */
    private int[] scrollTrack = null;
    /**
     * Window of the registered list: index of the first shown row, rows shown and total rows, all
     * stored by registerScroll.
     */
    private int scrollFirst;
    private int scrollVisible;
    private int scrollTotal;
    /**
     * Writes a new first row back to the page's own field; null when no list registered, which
     * turns scrolling off.
     */
    private IntConsumer scrollSetter = null;
    /**
     * Set when a press lands on the scroll track, cleared on any release; while set, drag events
     * move the list.
     */
    private boolean scrollDragging = false;

    /** Most recent mouse position in PAGE coordinates (drawOverlay gets screen coords). */
    private int mouseLX = -1000, mouseLY = -1000;
    /** Pending tooltip for the current frame. */
    private String tooltipText = null;

    /**
     * Founding inputs, only non-null on the no-clan page; the create button reads them when
     * pressed.
     */
    private EditBox createNameField, createTagField;
    private Button createBtn;

    /**
     * Filled in pairs per invite, Accept then Decline, so drawInviteList finds row i's buttons at
     * 2*i and 2*i+1.
     */
    private final List<Button> inviteActionButtons = new ArrayList<>();

    // ================= widget + cached hot-path lists =================

    private final List<Button> rankEditButtons = new ArrayList<>();
    // Rects of the rank row buttons, parallel to rankEditButtons.
    private final List<int[]> rankEditRects = new ArrayList<>();
    /**
     * Row buttons of the rank list and the add bar, read by drawRanks for hover state and labels.
     */
    private Button addRankBtn;
    private EditBox rankNameField;
    /**
     * Permission toggles in ClanPermission.values() order, with their rects at the same index.
     */
    private final List<Button> permToggleButtons = new ArrayList<>();
    private final List<int[]> permToggleRects = new ArrayList<>();
    private Button rankSaveBtn, rankCancelBtn;
    /**
     * Clickable map cells with metadata rects of seven values: x, y, w, h, chunk x, chunk z and 1
     * for owned.
     */
    private final List<Button> territoryButtons = new ArrayList<>();
    private final List<int[]> territoryRects = new ArrayList<>();

    // ================= banner editor =================

    // Working copy (64 chars of "0123456789abcdef" or '.').
    private char[] bannerEdit;
    /**
     * Palette index 0 to 15 painted by a grid click, or -1 for the eraser, which writes '.'.
     */
    private int bannerSel = 3;
    /**
     * Order fixed by buildBannerWidgets: 64 grid cells, 16 palette swatches (64 to 79), eraser
     * (80), Reset (81), Clear (82) and Save (83); drawBanner's hover lookups depend on these
     * positions.
     */
    private final List<Button> bannerButtons = new ArrayList<>();


    // ==================================================================
    // Construction / page setup
    // ==================================================================

    private final GuildMembersView members = new GuildMembersView(this);

    /**
     * Per-page helpers given this tab, so they can use button(), field(), registerScroll() and the
     * other shared services.
     */
    private final GuildRulesView rules = new GuildRulesView(this);

    private final GuildDiplomacyView diplomacy = new GuildDiplomacyView(this);

    private final GuildSettingsView settings = new GuildSettingsView(this);
    /**
     * Private: tabs are only created through addSections, which picks the view for each index.
     */
    private GuildTab(Minecraft minecraft, JujutsuMenuScreen screen, int index, int view,
                     Component name) {
        // Each tab's icon comes from sectionIcon for its view; the tab index is passed through as
        // given.
        super(minecraft, screen, JJKTabType.LEFT, index, 0, sectionIcon(view), name, false);
        this.view = view;
    }

    /**
     * Adds one no-clan tab when the cache holds no clan, else one tab per entry of SECTIONS in
     * that order; tick calls screen.rebuildClanSections when this choice no longer fits the cache.
     */
    static void addSections(List<JJKTab> tabs, Minecraft minecraft, JujutsuMenuScreen screen) {
        if (ClanClientCache.getCurrentClan() == null) {
            tabs.add(new GuildTab(minecraft, screen, 0, VIEW_NO_CLAN, TITLE));
            return;
        }
        for (int i = 0; i < SECTIONS.length; i++) {
            tabs.add(new GuildTab(minecraft, screen, i, SECTIONS[i],
                    Component.m_237113_(SECTION_NAMES[i])));
        }
    }

    /**
     * Builds a mod-namespace location for an ink texture by name, for example "quest_pin" maps to
     * textures/gui/ink/quest_pin.png.
     */
    private static ResourceLocation inkTex(String name) {
        return new ResourceLocation("jujutsucraftaddon",
                "textures/gui/ink/" + name + ".png");
    }

    /**
     * Maps each section to a fixed item icon; the overview and no-clan pages share the default
     * icon.
     */
    private static ItemStack sectionIcon(int view) {
        return switch (view) {
            case VIEW_MEMBERS -> Items.f_42680_.m_7968_();
            case VIEW_RANKS -> Items.f_42476_.m_7968_();
            case VIEW_TERRITORY -> Items.f_42573_.m_7968_();
            case VIEW_RULES -> Items.f_42614_.m_7968_();
            case VIEW_DIPLOMACY -> Items.f_42383_.m_7968_();
            case VIEW_BANNER -> Items.f_42660_.m_7968_();
            case VIEW_SETTINGS -> Items.f_42351_.m_7968_();
            default -> Items.f_42740_.m_7968_();
        };
    }

    /** Current page id. */
    int section() {
        // Exposes the view id to the per-view classes.
        return view;
    }

    @Override
    public Component getSubtitle() {
        // Read live from the cache each call, so the subtitle updates without a rebuild.
        ClanData clan = ClanClientCache.getCurrentClan();
        if (clan == null) {
            return Component.m_237113_("No clan");
        }
        // A tag is wrapped in brackets with a trailing space, an empty tag adds nothing: tag "ABC"
        // and name "Kage" give "[ABC] Kage".
        String tag = clan.getClanTag().isEmpty() ? "" : "[" + clan.getClanTag() + "] ";
        return Component.m_237113_(tag + clan.getClanName());
    }

    @Override
    public Component getStatusText() {
        // Always empty for these pages.
        return Component.m_237119_();
    }

    @Override
    public Component getHintText() {
        ClanData clan = ClanClientCache.getCurrentClan();
        // The no-clan hint is used both on the no-clan page and on any section tab while the cache
        // briefly has no clan.
        if (clan == null || view == VIEW_NO_CLAN) {
            return Component.m_237113_("Create a clan or accept an invite.");
        }
        String hint = switch (view) {
            case VIEW_MEMBERS -> "Click a rank badge to change it.";
            case VIEW_RANKS -> "Edit sets what each rank may do.";
            case VIEW_TERRITORY -> "Click a chunk to claim or free it.";
            case VIEW_DIPLOMACY -> "Alliances, requests and war.";
            case VIEW_SETTINGS -> "Save applies tag, color, friendly fire.";
            case VIEW_BANNER -> "Pick a color, then click the grid.";
            case VIEW_RULES -> "Rule changes are saved right away.";
            default -> "Your clan at a glance.";
        };
        return Component.m_237113_(hint);
    }

    // ==================================================================
    // Page-local coordinates (invert base class offset)
    // ==================================================================

    private int renderOriginX, renderOriginY;

    /** The section this tab shows. */
    private final int view;

    /** When any guild page was last drawn, and which one; drives the entrance animation. */
    private static long lastDrawMs;
    private static int lastDrawnView = -1;
    private long enterAt = -4611686018427387904L;

    // ==================================================================
    // Rendering + page geometry
    // ==================================================================

    @Override
    public void drawContents(GuiGraphics g, int pX, int pY) {
        // Recorded every frame before anything is drawn; place(), tick, drawFields and drawOverlay
        // translate between page-local and screen positions with it.
        renderOriginX = pX;
        renderOriginY = pY;

        // Restart the entrance animation when no guild page was drawn for a
        // moment or another section was drawn last.
        long now = Util.m_137550_();
        // Restarts the entrance animation if no guild page was drawn for over 1.5 seconds or
        // another section was drawn last; because both fields are static they are shared by every
        // GuildTab, so switching tabs counts as a new entrance.
        if (now - lastDrawMs > 1500L || lastDrawnView != view) {
            enterAt = now;
        }
        lastDrawMs = now;
        lastDrawnView = view;

        super.drawContents(g, pX, pY);
    }

    /**
     * Page width used by every layout helper; the pages are laid out against the menu's fixed
     * inside width.
     */
    int innerW() {
        return JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
    }

    Font font() {
        return minecraft.f_91062_;
    }

    /**
     * The local player's UUID, or null with no player; permission checks treat null as having no
     * rights.
     */
    UUID me() {
        LocalPlayer p = minecraft != null ? minecraft.f_91074_ : null;
        return p != null ? p.m_20148_() : null;
    }

    /**
     * True only with a live connection whose player list holds the id; a null id is never online.
     */
    static boolean isOnline(UUID id) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        return conn != null && id != null && conn.m_104949_(id) != null;
    }

    // ==================================================================
    // Widget management, with persisted drafts + returnable choices
    // ==================================================================

    /** Adds a widget at a page-local rect and keeps it following the page origin. */
    private <T extends AbstractWidget> T place(T widget, int[] rect) {
        // Stores widget and rect in parallel lists and sets the first screen position now; tick
        // repeats the move each tick so the widget follows the page as the tab slides.
        placed.add(widget);
        placedRects.add(rect);
        widget.m_264152_(renderOriginX + rect[0], renderOriginY + rect[1]);
        addRenderableWidget(widget);
        return widget;
    }

    /**
     * Creates a widget sized from the rect, places it and records a Btn so drawPage can paint it;
     * onPress runs inside the widget's press callback.
     */
    private Btn makeBtn(String label, int[] r, int accent, Runnable onPress, boolean autoDraw) {
        Button b = Button.m_253074_(Component.m_237113_(label), btn -> onPress.run())
                .m_252987_(0, 0, r[2], r[3]).build(JujutsuMenuScreen::menuButton);
        b.m_93650_(0f);
        place(b, r);
        Btn x = new Btn(b, r, label, accent, autoDraw);
        btns.add(x);
        return x;
    }

    /**
     * Regular painted button with the given accent.
     */
    Btn button(String label, int[] r, int accent, Runnable onPress) {
        return makeBtn(label, r, accent, onPress, true);
    }

    /**
     * Grey pill; the selected flag chooses its active look when drawn.
     */
    Btn pill(String label, int[] r, boolean selected, Runnable onPress) {
        Btn b = makeBtn(label, r, ACC_GREY, onPress, true);
        b.pill = true;
        b.selected = selected;
        return b;
    }

    /** Invisible click target; the page draws it itself. */
    Btn hotspot(int[] r, Runnable onPress) {
        // Registered with autoDraw false, so drawPage skips it and the calling page must paint the
        // area itself.
        return makeBtn("", r, 0, onPress, false);
    }

    /**
     * Text field whose edited text survives rebuilds (kept by key while it
     * differs from the initial value), and which gets focus back if it had it.
     */
    EditBox field(String key, int[] r, String initial, int maxLen, String hint, boolean editable) {
        // Draft handling keeps typed text across rebuilds: a stored draft wins over initial unless
        // it equals initial, which is treated as no draft.
        EditBox e = new EditBox(font(), 0, 0, r[2], r[3], Component.m_237113_(hint));
        e.m_94199_(maxLen);
        String draft = drafts.get(key);
        // A draft that now equals initial is dropped, so if the server value catches up with what
        // was typed the entry is cleared instead of pinning the text.
        if (draft != null && draft.equals(initial)) {
            drafts.remove(key);
            draft = null;
        }
        e.m_94144_(draft != null ? draft : initial);
        // Every edit updates the draft map; typing back to the exact initial value removes the
        // entry again.
        e.m_94151_(v -> {
            if (v.equals(initial)) drafts.remove(key);
            else drafts.put(key, v);
        });
        // An empty hint sets no placeholder at all.
        if (!hint.isEmpty()) {
            e.m_257771_(Component.m_237113_(hint).m_130938_(s -> s.m_178520_(9208948)));
        }
        e.m_94202_(-1054244);
        e.m_94205_(-5726324);
        e.m_94186_(editable);
        fieldKeys.put(e, key);
        place(e, r);
        // Gives focus back when the field that was focused before the rebuild has the same key and
        // is editable.
        if (editable && key.equals(focusedKey)) {
            screen.m_7522_(e);
        }
        return e;
    }

    /**
     * Callers clear a draft after submitting it, otherwise the next build would restore the old
     * typed text.
     */
    void clearDraft(String key) {
        drafts.remove(key);
    }

    /**
     * Schedules a rebuild six ticks later without sending anything.
     */
    void afterAction() {
        rebuildDelayTicks = 6;
    }

    /**
     * removeWidgets first records the focused field key, addWidgets then rebuilds from current
     * state and refocuses it.
     */
    void rebuildNow() {
        removeWidgets();
        addWidgets();
    }

    /** Sends a clan action unless one is still waiting for its rebuild. */
    boolean send(byte action, String arg1, String arg2) {
        // Returns false while a previous action's rebuild is pending, so a second click within six
        // ticks sends nothing; once sent, the same six-tick delay blocks the next send and
        // schedules the rebuild.
        if (rebuildDelayTicks > 0) return false;
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket(action, arg1, arg2));
        rebuildDelayTicks = 6;
        return true;
    }

    /**
     * Opens a yes/cancel modal; rebuildNow replaces the page widgets with the modal's buttons.
     */
    void openConfirm(String text, String okLabel, int accent, Runnable onConfirm) {
        modalText = text;
        modalChoices = null;
        modalPick = null;
        modalConfirm = onConfirm;
        modalOk = okLabel;
        modalAccent = accent;
        // The page widgets have to go, since addWidgets only lays out the modal while modalText is
        // set.
        rebuildNow();
    }

    /**
     * Opens a choice modal; the consumer receives the index of the picked entry in choices.
     */
    void openChoice(String text, List<String> choices, IntConsumer onPick) {
        modalText = text;
        modalChoices = choices;
        modalPick = onPick;
        modalConfirm = null;
        rebuildNow();
    }

    /**
     * Only clears state; the callers run rebuildNow afterwards so the page widgets come back.
     */
    private void closeModal() {
        modalText = null;
        modalChoices = null;
        modalPick = null;
        modalConfirm = null;
    }

    /**
     * Registers the scrolled list of this page (last registration wins) and
     * returns {@code first} clamped to the valid range.
     */
    int registerScroll(int[] track, int first, int visible, int total, IntConsumer setter) {
        // Clamps first to 0..max(0, total - visible): total 10, visible 6 and first 8 give 4;
        // total 3 with visible 6 gives 0, so short lists never scroll.
        int clamped = Mth.m_14045_(first, 0, Math.max(0, total - visible));
        scrollTrack = track;
        scrollFirst = clamped;
        scrollVisible = visible;
        scrollTotal = total;
        scrollSetter = setter;
        return clamped;
    }

    /** Whether the mouse is over a page-local rect; never while a modal is open. */
    boolean hovered(int[] r) {
        // The mouse position comes from drawOverlay of the previous frame, so hover here can lag
        // one frame behind.
        return modalText == null && mouseLX >= r[0] && mouseLX < r[0] + r[2]
                && mouseLY >= r[1] && mouseLY < r[1] + r[3];
    }

    /**
     * Last call in a frame wins; drawCustom resets it before drawing and drawOverlay shows it.
     */
    void tooltip(String text) {
        tooltipText = text;
    }

    // ================= territory map geometry =================

    private int mapCell() {
        // Cell size fills the height under the grid top, clamped to 12..28: a content height of
        // 250 gives (250 - 56 - 16) / 7 = 25, a height of 140 gives 9 and is raised to 12.
        return Mth.m_14045_((JujutsuMenuScreen.getContentHeight() - mapGridY() - 16) / MAP_N, 12, 28);
    }

    private int mapGridX() {
        // Centers the 7-cell grid horizontally, never closer than 4 to the left edge.
        return Math.max(4, (innerW() - MAP_N * mapCell()) / 2);
    }

    private int mapGridY() {
        return 56;
    }

    /**
     * Grid cell (gx, gy) in page coordinates; (3, 3) is the center cell showing the player's
     * chunk.
     */
    private int[] mapCellRect(int gx, int gy) {
        int c = mapCell();
        return new int[]{mapGridX() + gx * c, mapGridY() + gy * c, c, c};
    }

    // ================= banner editor geometry =================

    private int bannerCell() {
        // Cell size is the smaller of the height fit and the width fit that leaves 172 for the
        // side panel, clamped to 12..24.
        int byH = (JujutsuMenuScreen.getContentHeight() - 30 - 24) / BANNER_N;
        int byW = (innerW() - 172) / BANNER_N;
        return Mth.m_14045_(Math.min(byH, byW), 12, 24);
    }

    private int bannerCanvasX() {
        return 8;
    }

    private int bannerCanvasY() {
        return 46;
    }

    private int bannerSideX() {
        // The side panel starts 12 right of the 8-cell canvas, so it moves with the cell size.
        return bannerCanvasX() + BANNER_N * bannerCell() + 12;
    }

    private int bannerPaletteY() {
        return 66;
    }

    private int[] bannerCellRect(int i) {
        int c = bannerCell();
        // Row-major layout: cell index 10 lands in column 2, row 1 of the canvas.
        return new int[]{bannerCanvasX() + i % BANNER_N * c, bannerCanvasY() + i / BANNER_N * c, c, c};
    }

    private int[] bannerSelRect() {
        return new int[]{bannerSideX(), 40, 16, 16};
    }

    private int[] bannerPaletteRect(int i) {
        int gap = 2;
        // Sixteen swatches in two rows of eight, each 16 wide with a 2 gap, so the two rows span
        // 34 pixels down from bannerPaletteY.
        return new int[]{bannerSideX() + i % 8 * (16 + gap), bannerPaletteY() + i / 8 * (16 + gap), 16, 16};
    }

    private int[] bannerEraserRect() {
        // Placed 36 plus 4 below the palette top, just under the two swatch rows.
        return new int[]{bannerSideX(), bannerPaletteY() + 36 + 4, 16, 16};
    }

    private int[] bannerResetRect() {
        // Reset, Clear and Save share one row 22 below the eraser, stepping 44 apart.
        return new int[]{bannerSideX(), bannerEraserRect()[1] + 22, 40, 16};
    }

    private int[] bannerClearRect() {
        int[] b = bannerResetRect();
        return new int[]{b[0] + 44, b[1], 40, 16};
    }

    private int[] bannerSaveRect() {
        int[] b = bannerResetRect();
        return new int[]{b[0] + 88, b[1], 40, 16};
    }

    // ================= no-clan note + invites geometry =================

    private int[] noteRect() {
        int H = JujutsuMenuScreen.getContentHeight();
        // The note sits left of center and vertically centered, never closer than 6 to the left or
        // 8 to the top, leaving the right side for the invite list.
        return new int[]{Math.max(6, innerW() / 2 - NOTE_W - 14), Math.max(8, (H - NOTE_H) / 2 - 6), NOTE_W, NOTE_H};
    }

    private int[] createNameRect() {
        int[] n = noteRect();
        return new int[]{n[0] + 8, n[1] + 40, 184, 16};
    }

    private int[] createTagRect() {
        int[] n = noteRect();
        return new int[]{n[0] + 8, n[1] + 62, 70, 16};
    }

    private int[] createBtnRect() {
        int[] t = createTagRect();
        // The create button fills the rest of the name field's width: 78 + 106 = 184.
        return new int[]{t[0] + 78, t[1], 106, 16};
    }

    private int inviteColX() {
        int[] n = noteRect();
        // Invite slips start 10 right of the founding note.
        return n[0] + n[2] + 10;
    }

    private int inviteRowH() {
        return 33;
    }

    private int invitesListTop() {
        return 26;
    }

    private int invitesListBottom() {
        return JujutsuMenuScreen.getContentHeight() - 6;
    }

    private int[] inviteSlipRect(int i) {
        // Slips are at most 230 wide and stop 8 short of the page edge; each row is 33 high for a
        // 30-high slip.
        return new int[]{inviteColX(), invitesListTop() + i * inviteRowH(),
                Math.min(innerW() - 8 - inviteColX(), 230), 30};
    }

    private int[] inviteAcceptRect(int i) {
        int[] s = inviteSlipRect(i);
        // Accept and Decline sit flush right in the slip, inset 6, each 50 wide with a 4 gap, and
        // 14 below the slip top under the clan name.
        return new int[]{s[0] + s[2] - 6 - 50 - 4 - 50, s[1] + 14, 50, 13};
    }

    private int[] inviteDeclineRect(int i) {
        int[] a = inviteAcceptRect(i);
        return new int[]{a[0] + 50 + 4, a[1], 50, 13};
    }

    // ================= ranks geometry =================

    private int[] newRankFieldRect() {
        // The name field takes the bottom row's width minus 90 for the Add Rank button and the
        // margins.
        return new int[]{6, JujutsuMenuScreen.getContentHeight() - 20, innerW() - 6 - 90 - 4 - 6, 16};
    }

    private int[] addRankBtnRect() {
        int[] f = newRankFieldRect();
        return new int[]{f[0] + f[2] + 4, f[1], 90, 16};
    }

    private int rankRowH() {
        return 14;
    }

    private int ranksListTop() {
        return 44;
    }

    private int ranksListBottom() {
        // Ends 26 above the content bottom, leaving room for the add-rank bar.
        return JujutsuMenuScreen.getContentHeight() - 26;
    }

    private int visibleRankRows() {
        // At least one row: a content height of 200 gives (174 - 44) / 14 = 9 rows.
        return Math.max(1, (ranksListBottom() - ranksListTop()) / rankRowH());
    }

    /** Row button slots from the right edge: 0=Del, 1=Edit, 2=down, 3=up. */
    private int[] rankBtnRect(int y, int slot) {
        // Slots are laid out right to left from innerW - 10. With width W, slot 0 starts at W -
        // 40, slot 1 at W - 74, slot 2 at W - 92 and slot 3 at W - 108; the loop adds each earlier
        // slot's width and gap.
        int[] w = {30, 30, 14, 14};
        int x = innerW() - 10;
        for (int s = 0; s <= slot; s++) {
            x -= w[s] + (s == 0 ? 0 : s == 3 ? 2 : 4);
        }
        return new int[]{x, y, w[slot], 12};
    }

    private int[] rankNameFieldRect() {
        return new int[]{44, 42, Math.min(innerW() - 52, 160), 16};
    }

    private int permCols() {
        // Columns of 60 across the page minus margins: innerW 250 gives (250 - 12) / 60 = 3
        // columns.
        return Math.max(1, (innerW() - 16 + 4) / 60);
    }

    private int[] permToggleRect(int i) {
        int[] nf = rankNameFieldRect();
        int cols = permCols();
        // Toggle i goes to column i % cols and row i / cols, starting 30 below the name field.
        return new int[]{8 + i % cols * 60, nf[1] + 30 + i / cols * 18, 56, 14};
    }

    private int permLegendY() {
        // The legend line sits 4 below the last toggle, so it follows the number of permissions.
        int[] last = permToggleRect(ClanPermission.values().length - 1);
        return last[1] + last[3] + 4;
    }

    private int[] rankSaveRect() {
        // The save row follows the legend but is pulled up to stay 18 above the content bottom
        // when many permissions push it lower.
        return new int[]{8, Math.min(permLegendY() + 12, JujutsuMenuScreen.getContentHeight() - 18), 80, 16};
    }

    private int[] rankCancelRect() {
        int[] s = rankSaveRect();
        return new int[]{s[0] + s[2] + 6, s[1], 80, 16};
    }

    /**
     * Lay out the open page (or modal). Fully state-driven and idempotent:
     * base rebuilds (resize/scale/visibility) simply call this.
     */
    @Override
    public void addWidgets() {
        // Emptied before anything else so the per-build lists never hold widgets from an older
        // layout.
        clearLocalRefs();

        ClanData clan = ClanClientCache.getCurrentClan();
        Minecraft mc = this.minecraft;
        // Without a client or font nothing can be measured or drawn, so the page stays empty.
        if (mc == null || mc.f_91062_ == null) return;
        Font font = mc.f_91062_;

        // A section tab whose clan vanished builds nothing; tick then swaps the tab set.
        if (view == VIEW_NO_CLAN || clan == null) {
            if (clan == null) buildNoClanWidgets(font);
            return;
        }
        // While a modal is open only its buttons exist, which keeps the page underneath from
        // taking clicks.
        if (modalText != null) {
            buildModal(font);
            return;
        }

        switch (view) {
            case VIEW_MEMBERS -> members.build(clan);
            case VIEW_RANKS -> buildRanksWidgets(clan);
            case VIEW_RULES -> rules.build(clan);
            case VIEW_SETTINGS -> settings.build(clan);
            case VIEW_TERRITORY -> buildTerritoryWidgets(clan);
            case VIEW_BANNER -> buildBannerWidgets(clan);
            case VIEW_DIPLOMACY -> diplomacy.build(clan);
            default -> {
            }
        }
    }

    /**
     * Remember focus so a rebuild keeps you in the field that was focused
     * instead of dropping focus.
     */
    @Override
    public void removeWidgets() {
        // Scans the live fields for focus before they are removed; if none is focused the key
        // stays null and no field is refocused.
        focusedKey = null;
        for (Map.Entry<EditBox, String> e : fieldKeys.entrySet()) {
            if (e.getKey().m_93696_()) focusedKey = e.getValue();
        }
        super.removeWidgets();
    }

    private void clearLocalRefs() {
        // Only forgets the references; removing the widgets from the screen is done by
        // removeWidgets.
        btns.clear();
        placed.clear();
        placedRects.clear();

        fieldKeys.clear();
        // A page that registers no scroll list leaves both null, turning the bar and the wheel
        // off.
        scrollTrack = null;
        scrollSetter = null;

        rankEditButtons.clear();
        rankEditRects.clear();
        permToggleButtons.clear();
        permToggleRects.clear();

        inviteActionButtons.clear();

        territoryButtons.clear();
        territoryRects.clear();

        bannerButtons.clear();

        createNameField = null;
        createTagField = null;
        createBtn = null;
        addRankBtn = null;
        rankNameField = null;
        rankSaveBtn = null;
        rankCancelBtn = null;
    }

    // ================= shared lookups =================

    /** Rank definitions sorted by priority. */
    static List<Map.Entry<String, ClanRank>> sortedRanks(ClanData clan) {
        // Copies the definitions and sorts ascending by priority; equal priorities keep the map's
        // iteration order.
        List<Map.Entry<String, ClanRank>> list = new ArrayList<>(clan.getRankDefinitions().entrySet());
        list.sort(Comparator.comparingInt(e -> e.getValue().getPriority()));
        return list;
    }

    /** The map's center: the player's current chunk. */

    private int playerChunkX() {
        // Chunk coordinates of the local player, 0 without a player.
        LocalPlayer p = minecraft != null ? minecraft.f_91074_ : null;
        return p != null ? p.m_146902_().f_45578_ : 0;
    }

    private int playerChunkZ() {
        LocalPlayer p = minecraft != null ? minecraft.f_91074_ : null;
        return p != null ? p.m_146902_().f_45579_ : 0;
    }

    /**
     * Dimension id of the player's level as text, falling back to the overworld id when
     * unavailable; claimed chunk keys are prefixed with it.
     */
    private String playerDim() {
        LocalPlayer p = minecraft != null ? minecraft.f_91074_ : null;
        return p != null && p.m_9236_() != null
                ? p.m_9236_().m_46472_().m_135782_().toString()
                : "minecraft:overworld";
    }

    // ================= no-clan: create =================

    private void buildNoClanWidgets(Font font) {
        // Max lengths of 10 and 5 match the note's instructions.
        createNameField = field("createName", createNameRect(), "", 10, "Clan Name (max 10)...", true);
        createTagField = field("createTag", createTagRect(), "", 5, "TAG", true);

        int[] br = createBtnRect();
        // Sends directly rather than through send(), so a pending rebuild does not block it; an
        // empty trimmed name sends nothing, while an empty tag is still sent.
        createBtn = Button.m_253074_(Component.m_237113_("Create Clan"), b -> {
            String name = createNameField.m_94155_().trim();
            String tag = createTagField.m_94155_().trim();
            if (!name.isEmpty()) {
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new ClanActionPacket((byte) 0, name, tag));
                rebuildDelayTicks = 6;
                // The stamp plays right away, before any answer from the server.
                beginStamp("FOUNDED");
            }
        }).m_252987_(0, 0, br[2], br[3]).build(JujutsuMenuScreen::menuButton);
        createBtn.m_93650_(0f);
        place(createBtn, br);

        // The invite list shares the founding page.
        buildInvitesWidgets();
    }

    // ================= modal: confirm / choice =================

    private void buildModal(Font font) {
        int[] m = modalRect(font);
        List<FormattedCharSequence> lines = modalLines(font, m[2]);

        if (modalChoices != null) {
            // Three choice buttons per row across the box width minus 16 of padding and two 4
            // gaps.
            int bw = (m[2] - 16 - 8) / 3;
            for (int i = 0; i < modalChoices.size(); i++) {
                int[] r = new int[]{m[0] + 8 + (i % 3) * (bw + 4),
                        m[1] + 10 + lines.size() * 10 + 6 + (i / 3) * 18, bw, 14};
                // Choices that would overlap the Cancel row are dropped, since modalRect caps the
                // box height to the page.
                if (r[1] + r[3] > m[1] + m[3] - 22) break;
                int idx = i;
                Btn b = button(modalChoices.get(i), r, ACC_BLUE, () -> {
                    // Taken before closeModal, which nulls modalPick; the pick runs with the modal
                    // already closed so it may open another modal.
                    IntConsumer pick = modalPick;
                    closeModal();
                    if (pick != null) pick.accept(idx);
                    rebuildNow();
                });
                b.onSheet();
            }
        }

        int[] cancel = new int[]{m[0] + m[2] - 8 - 64, m[1] + m[3] - 20, 64, 14};
        if (modalConfirm != null) {
            button(modalOk, new int[]{cancel[0] - 6 - 80, cancel[1], 80, 14},
                    modalAccent, () -> {
                        // Action and stamp text are read before closeModal clears the fields; the
                        // stamp shows the upper-cased OK label, for example "Kick" becomes "KICK".
                        Runnable action = modalConfirm;
                        String sealed = modalOk.toUpperCase(Locale.ROOT);
                        closeModal();
                        action.run();
                        beginStamp(sealed);
                        rebuildNow();
                    });
        }
        // Cancel sits at the bottom right; the OK button, if any, goes 6 to its left.
        Btn c = button("Cancel", cancel, ACC_GREY, () -> {
            closeModal();
            rebuildNow();
        });
        c.onSheet();
    }

    /** Start a stamp with the given text. */
    private void beginStamp(String text) {
        // Restarts the stamp animation from the current time with the new text.
        stampText = text;
        stamp.begin(Util.m_137550_());
    }

    /** The modal line wrapped to the box and capped so the box stays predictable. */
    private List<FormattedCharSequence> modalLines(Font font, int w) {
        List<FormattedCharSequence> l = font.m_92923_(Component.m_237113_(modalText), w - 16);
        // At most three wrapped lines, each up to the box width minus 16; any further text is cut.
        return l.size() > 3 ? l.subList(0, 3) : l;
    }

    private int[] modalRect(Font font) {
        // Box width is at most 300. Height is 10 + 10 per line + 6 + 18 per row of choices + 24,
        // capped at the content height minus 8: five choices give (5 + 2) / 3 = 2 rows.
        int w = Math.min(innerW() - 40, 300);
        int H = JujutsuMenuScreen.getContentHeight();
        int lines = modalLines(font, w).size();
        int rows = modalChoices == null ? 0 : (modalChoices.size() + 2) / 3;
        int h = Math.min(10 + lines * 10 + 6 + rows * 18 + 24, H - 8);
        return new int[]{(innerW() - w) / 2, Math.max(4, (H - h) / 2), w, h};
    }

    // ================= ranks build =================

    private void buildRanksWidgets(ClanData clan) {
        UUID me = me();
        // Editing rights decide the row buttons and the add bar; the list itself is drawn for
        // everyone.
        boolean canEditRanks = me != null && clan.hasPermission(me, ClanPermission.EDIT_RANKS);

        // Editing one rank: just this rank's page (name, toggles).
        if (editingRankId != null) {
            // The id may have gone from the cache after a server update, which sends the page back
            // to the list.
            ClanRank rk = clan.getRankDefinitions().get(editingRankId);
            if (rk != null) {
                final String rankId = editingRankId;
                // The key includes the rank id so drafts for different ranks stay separate.
                rankNameField = field("rankName:" + rankId, rankNameFieldRect(), rk.getName(), 16, "", true);

                for (int i = 0; i < ClanPermission.values().length; i++) {
                    ClanPermission perm = ClanPermission.values()[i];
                    int[] pr = permToggleRect(i);
                    Button t = Button.m_253074_(Component.m_237113_(perm.getLabel()),
                            b -> {
                                // Toggles only change editPerms; drawRanks reads it every frame,
                                // so no rebuild is needed.
                                if (editPerms.contains(perm)) editPerms.remove(perm);
                                else editPerms.add(perm);
                            }).m_252987_(0, 0, pr[2], pr[3]).build(JujutsuMenuScreen::menuButton);
                    t.m_93650_(0f);
                    place(t, pr);
                    permToggleButtons.add(t);
                    permToggleRects.add(pr);
                }

                int[] sr = rankSaveRect();
                // An empty trimmed name keeps the current one; the permissions go as bits encoded
                // from editPerms.
                rankSaveBtn = Button.m_253074_(Component.m_237113_("Save Rank"), b -> {
                    String name = rankNameField.m_94155_().trim();
                    if (name.isEmpty()) name = rk.getName();
                    int bits = ClanRankUpdatePacket.encodeBits(editPerms);
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanRankUpdatePacket(
                            (byte) 1, rankId, name, bits));
                    clearDraft("rankName:" + rankId);
                    editingRankId = null;
                    // Leaving edit mode is shown at the delayed rebuild, by which time the updated
                    // rank may have arrived.
                    rebuildDelayTicks = 6; // debounced: multi-edits = one re-layout
                }).m_252987_(0, 0, sr[2], sr[3]).build(JujutsuMenuScreen::menuButton);
                rankSaveBtn.m_93650_(0f);
                place(rankSaveBtn, sr);

                int[] cr = rankCancelRect();
                // Cancel drops the typed name and rebuilds at once, with no packet sent.
                rankCancelBtn = Button.m_253074_(Component.m_237113_("Cancel"), b -> {
                    clearDraft("rankName:" + rankId);
                    editingRankId = null;
                    rebuildNow();
                }).m_252987_(0, 0, cr[2], cr[3]).build(JujutsuMenuScreen::menuButton);
                rankCancelBtn.m_93650_(0f);
                place(rankCancelBtn, cr);
                return;
            }
            // The rank no longer exists: fall through to the list.
            editingRankId = null;
        }

        // Same order as drawRanks, so the row at index i lines up with its buttons.
        List<Map.Entry<String, ClanRank>> ranks = sortedRanks(clan);

        int visible = visibleRankRows();

        // The track is a 3-wide bar at the right edge covering exactly the visible rows; the
        // clamped result is stored back so a shrunk list cannot leave rankScroll past its end.
        rankScroll = registerScroll(new int[]{innerW() - 6, ranksListTop(), 3,
                        visible * rankRowH()}, rankScroll, visible, ranks.size(),
                v -> rankScroll = v);

        int y = ranksListTop();
        // Only rows in the visible window get buttons, at the y where drawRanks paints them.
        for (int rIdx = rankScroll; rIdx < ranks.size() && rIdx < rankScroll + visible; rIdx++) {
            Map.Entry<String, ClanRank> e = ranks.get(rIdx);
            String rankId = e.getKey();
            ClanRank rank = e.getValue();

            // The owner and leader ranks never get buttons; other ranks need EDIT_RANKS and the
            // clan's canManageRank check for the player.
            boolean manageable = canEditRanks
                    && !"owner".equals(rankId) && !"leader".equals(rankId)
                    && me != null && clan.canManageRank(me, rankId);
            if (manageable) {
                // Edit copies the rank's current permissions into editPerms and rebuilds into the
                // edit page.
                addRankRowButton("Edit", rankBtnRect(y, 1), () -> {
                    editingRankId = rankId;
                    editPerms.clear();
                    editPerms.addAll(rank.getPermissions());
                    rebuildNow();
                });
                // The member rank can be edited but gets no delete button.
                if (!"member".equals(rankId)) {
                    addRankRowButton("Del", rankBtnRect(y, 0), () ->
                            sendRankUpdate((byte) 2, rankId, 0));
                }
                // Move buttons send a delta of 1 for down and -1 for up.
                if (ClanData.isMovableRank(rankId)) {
                    addRankRowButton("v", rankBtnRect(y, 2), () ->
                            sendRankUpdate((byte) 3, rankId, 1));
                    addRankRowButton("^", rankBtnRect(y, 3), () ->
                            sendRankUpdate((byte) 3, rankId, -1));
                }
            }

            y += rankRowH();
        }

        // Add-rank bar, always at the bottom edge.
        if (canEditRanks && clan.getRankDefinitions().size() < 12) {
            // The add bar appears only with EDIT_RANKS and while fewer than 12 ranks are defined.
            EditBox newRankField = field("newRank", newRankFieldRect(), "", 16, "New rank name...", true);
            int[] ab = addRankBtnRect();
            addRankBtn = Button.m_253074_(Component.m_237113_("Add Rank"), b -> {
                String name = newRankField.m_94155_().trim();
                if (!name.isEmpty()) {
                    // Start from member's permission bits as a template.
                    ClanRank base = clan.getRankDefinitions().get("member");
                    // A new rank starts with the member rank's bits, or none when that rank is
                    // missing.
                    int bits = base != null ? ClanRankUpdatePacket.encodeBits(base.getPermissions()) : 0;
                    JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanRankUpdatePacket(
                            (byte) 0, "", name, bits));
                    // Clearing the text also clears its draft through the field's responder, since
                    // "" equals the initial value.
                    newRankField.m_94144_("");
                    rebuildDelayTicks = 6; // debounced: multi-edits = one re-layout
                }
            }).m_252987_(0, 0, ab[2], ab[3]).build(JujutsuMenuScreen::menuButton);
            addRankBtn.m_93650_(0f);
            place(addRankBtn, ab);
        }
    }

    /**
     * Row buttons are drawn by drawRanks from rankEditButtons, with the accent picked by label.
     */
    private void addRankRowButton(String label, int[] r, Runnable onPress) {
        Button b = Button.m_253074_(Component.m_237113_(label), btn -> onPress.run())
                .m_252987_(0, 0, r[2], r[3]).build(JujutsuMenuScreen::menuButton);
        b.m_93650_(0f);
        place(b, r);
        rankEditButtons.add(b);
        rankEditRects.add(r);
    }

    private void sendRankUpdate(byte action, String rankId, int bits) {
        // Sends with an empty name; the rank id and the bits value carry the meaning of the
        // action.
        JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanRankUpdatePacket(action, rankId, "", bits));
        rebuildDelayTicks = 6;
    }

    // ================= banner build =================

    private void buildBannerWidgets(ClanData clan) {
        UUID me = me();
        boolean canEdit = me != null && clan.hasPermission(me, ClanPermission.EDIT_SETTINGS);

        // A holder of the edit right keeps the working copy across rebuilds and loads it only
        // once; read-only viewers reload it on every build so they always see the cached pattern.
        if (bannerEdit == null || !canEdit) loadBanner(clan);
        // Read-only viewers only see the grid; no touch targets.
        if (!canEdit) return;

        // Grid cells: a click paints the selected color (or erases).
        for (int i = 0; i < 64; i++) {
            int idx = i;
            int[] r = bannerCellRect(i);
            // A cell click writes the selected palette character, or '.' while the eraser is
            // selected.
            Button b = Button.m_253074_(Component.m_237119_(), btn ->
                    bannerEdit[idx] = bannerSel < 0 ? '.' : "0123456789abcdef".charAt(bannerSel))
                    .m_252987_(0, 0, r[2], r[3]).build(JujutsuMenuScreen::menuButton);
            b.m_93650_(0f);
            place(b, r);
            bannerButtons.add(b);
        }
        // Palette + eraser.
        for (int i = 0; i < 16; i++) {
            int idx = i;
            int[] r = bannerPaletteRect(i);
            Button b = Button.m_253074_(Component.m_237119_(), btn -> bannerSel = idx)
                    .m_252987_(0, 0, r[2], r[3]).build(JujutsuMenuScreen::menuButton);
            b.m_93650_(0f);
            place(b, r);
            bannerButtons.add(b);
        }
        int[] er = bannerEraserRect();
        Button erase = Button.m_253074_(Component.m_237119_(), btn -> bannerSel = -1)
                .m_252987_(0, 0, er[2], er[3]).build(JujutsuMenuScreen::menuButton);
        erase.m_93650_(0f);
        place(erase, er);
        bannerButtons.add(erase);

        // Actions.
        int[] rr = bannerResetRect();
        // Reset reloads from the cache, discarding unsaved edits.
        Button reset = Button.m_253074_(Component.m_237113_("Reset"),
                        btn -> loadBanner(ClanClientCache.getCurrentClan()))
                .m_252987_(0, 0, rr[2], rr[3]).build(JujutsuMenuScreen::menuButton);
        reset.m_93650_(0f);
        place(reset, rr);
        bannerButtons.add(reset);

        int[] cr = bannerClearRect();
        Button clear = Button.m_253074_(Component.m_237113_("Clear"), btn -> Arrays.fill(bannerEdit, '.'))
                .m_252987_(0, 0, cr[2], cr[3]).build(JujutsuMenuScreen::menuButton);
        clear.m_93650_(0f);
        place(clear, cr);
        bannerButtons.add(clear);

        int[] sr = bannerSaveRect();
        // Sends the 64 working characters as the argument; the grid is not reloaded, and edits
        // stay until the cached pattern changes and the viewer reloads.
        Button save = Button.m_253074_(Component.m_237113_("Save"), btn -> {
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket(
                    (byte) 18, new String(bannerEdit), ""));
            rebuildDelayTicks = 6;
        }).m_252987_(0, 0, sr[2], sr[3]).build(JujutsuMenuScreen::menuButton);
        save.m_93650_(0f);
        place(save, sr);
        bannerButtons.add(save);
    }

    /**
     * Pads with '.' to 64 characters; characters past 64 are ignored, and a null clan gives an
     * empty grid.
     */
    private void loadBanner(ClanData clan) {
        String p = clan != null ? clan.getBannerPattern() : "";
        bannerEdit = new char[64];
        for (int i = 0; i < 64; i++) bannerEdit[i] = i < p.length() ? p.charAt(i) : '.';
    }

    // ================= territory build =================

    private void buildTerritoryWidgets(ClanData clan) {
        UUID me = me();
        // Claiming and unclaiming are separate rights; a cell only gets a target for the action
        // its owned state allows.
        boolean canClaim = me != null && clan.hasPermission(me, ClanPermission.MANAGE_TERRITORY);
        boolean canUnclaim = me != null && clan.hasPermission(me, ClanPermission.UNCLAIM);
        // Without either right the map is drawn with no click targets.
        if (!canClaim && !canUnclaim) return;

        int pcx = playerChunkX(), pcz = playerChunkZ();
        String dim = playerDim();
        for (int gy = 0; gy < MAP_N; gy++) {
            for (int gx = 0; gx < MAP_N; gx++) {
                int[] r = mapCellRect(gx, gy);
                // Cells that would run into the legend row are skipped; drawTerritory uses the
                // same test so drawn and clickable cells match.
                if (r[1] + r[3] > JujutsuMenuScreen.getContentHeight() - 14) continue; // below the legend
                // Grid position to chunk offset: with the player in chunk x = 10, column 0 is
                // chunk 7 and column 6 is chunk 13.
                int cx = pcx + (gx - MAP_N / 2);
                int cz = pcz + (gy - MAP_N / 2);
                // Key format matches the entries of the clan's claimed set, dimension id then
                // "x,z".
                String key = dim + ":" + cx + "," + cz;
                boolean own = clan.getClaimedChunks().contains(key);
                if (own ? !canUnclaim : !canClaim) continue;   // nothing usable here
                Button b = Button.m_253074_(Component.m_237119_(), btn -> {
                            // The owned state is captured when the button is built; a rebuild
                            // after the claim list changes refreshes it.
                            byte act = own ? (byte) 17 : (byte) 16;
                            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new ClanActionPacket(
                                    act, cx + "," + cz, ""));
                            rebuildDelayTicks = 6;
                        }).m_252987_(0, 0, r[2], r[3]).build(JujutsuMenuScreen::menuButton);
                b.m_93650_(0f);
                place(b, r);
                territoryButtons.add(b);
                // Extra values let territoryButtonHovered find a cell's button by chunk
                // coordinates.
                territoryRects.add(new int[]{r[0], r[1], r[2], r[3], cx, cz, own ? 1 : 0});
            }
        }
    }

    // ================= invites build =================

    private void buildInvitesWidgets() {
        // The request goes out once per tab instance; later invite updates arrive through the
        // cache and are caught by invitesSignature.
        if (!invitesRequested) {
            invitesRequested = true;
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new RequestClanInvitesPacket());
        }

        List<ClanClientCache.InviteEntry> invites = ClanClientCache.getPendingInvites();
        for (int i = 0; i < invites.size(); i++) {
            int[] slip = inviteSlipRect(i);
            // Slips that would pass the bottom get no buttons; drawInviteList prints a remaining
            // count at that row instead.
            if (slip[1] + slip[3] > invitesListBottom()) break;  // overflow line drawn only

            int[] ar = inviteAcceptRect(i);
            String clanId = invites.get(i).clanId();
            Button accept = Button.m_253074_(Component.m_237113_("Accept"), b -> {
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new ClanActionPacket((byte) 2, clanId, ""));
                // The pressed button is disabled at once so it cannot be sent twice before the
                // rebuild.
                b.f_93623_ = false;
                rebuildDelayTicks = 6;
            }).m_252987_(0, 0, ar[2], ar[3]).build(JujutsuMenuScreen::menuButton);
            accept.m_93650_(0f);
            place(accept, ar);
            inviteActionButtons.add(accept);

            int[] dr = inviteDeclineRect(i);
            Button decline = Button.m_253074_(Component.m_237113_("Decline"), b -> {
                JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(
                        new ClanActionPacket((byte) 3, clanId, ""));
                b.f_93623_ = false;
                rebuildDelayTicks = 6;
            }).m_252987_(0, 0, dr[2], dr[3]).build(JujutsuMenuScreen::menuButton);
            decline.m_93650_(0f);
            place(decline, dr);
            inviteActionButtons.add(decline);
        }
    }

    @Override
    public void tick() {
        // Runs the base tick before any rebuild decisions.
        super.tick();

        // Joining or leaving a clan swaps the whole set of guild tabs.
        ClanData clan = ClanClientCache.getCurrentClan();
        // Having a clan on the no-clan tab, or losing it on a section tab, needs a different set
        // of tabs, so the screen rebuilds them and this tick stops.
        if ((clan == null) != (view == VIEW_NO_CLAN)) {
            screen.rebuildClanSections();
            return;
        }

        // State-driven rebuild: any change to the cached clan, its diplomacy,
        // the invites (no-clan page) or the player's chunk (territory page)
        // re-lays out the page. Drafts are restored by the field() helper and
        // an open modal stays open.
        String sig = clanSignature(clan) + "#dip:" + diplomacySignature(clan);
        if (view == VIEW_NO_CLAN) sig += "#inv:" + invitesSignature();
        // The territory map follows the player: recenter when they step into another chunk.
        if (view == VIEW_TERRITORY) sig += "#pos:" + playerDim() + ":" + playerChunkX() + "," + playerChunkZ();
        // A new signature rebuilds right away, independent of any pending delayed rebuild.
        if (!sig.equals(lastClanSig)) {
            lastClanSig = sig;
            rebuildNow();
        }

        // Rebuild requested by an action runs after a short delay, so a burst
        // of clicks gives one re-layout.
        if (rebuildDelayTicks > 0) rebuildDelayTicks--;
        else if (rebuildDelayTicks == 0) {
            // Countdown: a value of 6 is decremented over six ticks to 0, the next tick rebuilds
            // and resets to -1 (idle).
            rebuildDelayTicks = -1;
            rebuildNow();
        }

        // Follow the tab slide (cheap setter, not a rebuild).
        int ox = renderOriginX, oy = renderOriginY;
        // Repositions every placed widget each tick so clicks stay aligned while the page origin
        // moves.
        for (int i = 0; i < placed.size(); i++) {
            int[] r = placedRects.get(i);
            placed.get(i).m_264152_(ox + r[0], oy + r[1]);
        }
    }

    /** Cheap comparable summary of the clan state shown on this page. */
    private String clanSignature(ClanData clan) {
        // A null clan gives a constant string, so repeated null states never trigger a rebuild.
        if (clan == null) return "none";
        StringBuilder sb = new StringBuilder(clan.getClanId());
        sb.append('|').append(clan.getMemberCount());
        sb.append('|').append(clan.getRankDefinitions().size());
        sb.append('|').append(clan.getBannerPattern());
        // Count plus the set's hash catch both adds and swaps of claimed chunks.
        sb.append('|').append(clan.getClaimedChunkCount()).append('#').append(clan.getClaimedChunks().hashCode());
        sb.append('|').append(clan.getClanName()).append('|').append(clan.getClaimLimit());
        sb.append('|').append(clan.getClanTag()).append('|').append(clan.getClanColorRGB()).append('|').append(clan.isFriendlyFire());
        sb.append('|').append(clan.getRules().hashCode()).append('|').append(clan.getBannedPlayers().keySet().hashCode());
        sb.append('|').append(clan.getLeaderId());
        // Priorities and permission bits of every rank are included, so reorders and permission
        // edits rebuild the page.
        for (Map.Entry<String, ClanRank> e : clan.getRankDefinitions().entrySet()) {
            sb.append('|').append(e.getKey()).append(':').append(e.getValue().getPriority())
                    .append(':').append(ClanRankUpdatePacket.encodeBits(e.getValue().getPermissions()));
        }
        // Each member's rank is included, so promotions show up without a member count change.
        for (ClanMember m : clan.getMembers().values()) {
            sb.append('|').append(m.getPlayerId()).append(':').append(m.getRankId());
        }
        return sb.toString();
    }

    private String invitesSignature() {
        // Size plus the clan ids in order; a change to either rebuilds the no-clan page.
        List<ClanClientCache.InviteEntry> inv = ClanClientCache.getPendingInvites();
        StringBuilder sb = new StringBuilder().append(inv.size());
        for (ClanClientCache.InviteEntry e : inv) sb.append(';').append(e.clanId());
        return sb.toString();
    }

    /** Summary of alliances, ally requests and war state. */
    private static String diplomacySignature(ClanData c) {
        // Ally sets by key hash, incoming requests by key hash, then opponent and score during a
        // war or "-" otherwise.
        if (c == null) return "0";
        return c.getAlliedClans().keySet().hashCode() + ":"
                + c.getIncomingAllyRequests().keySet().hashCode() + ":"
                + (c.isAtWar() ? c.getWarOpponentId() + "/" + c.getWarScore() : "-");
    }

    // ==================================================================
    // Input
    // ==================================================================

    /**
     * Left clicks outside a modal: grab the scroll bar if hit, otherwise
     * hand the press to the settings view on that page.
     */
    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Only left presses, and none while a modal is open; modal buttons are ordinary widgets
        // and take their own clicks.
        if (button != 0 || modalText != null) return;
        // Converts to page y by the content top inset; x is used unchanged.
        double lx = mouseX, ly = mouseY - JujutsuMenuScreen.getContentTopInset();

        // Scroll bar: the thumb jumps to the cursor, then drags.
        if (scrollBarActive() && lx >= scrollTrack[0] - 3 && lx < scrollTrack[0] + scrollTrack[2] + 3
                && ly >= scrollTrack[1] && ly < scrollTrack[1] + scrollTrack[3]) {
            // A press on the track, widened by 3 on each side, starts a drag and jumps the thumb
            // to the cursor.
            scrollDragging = true;
            scrollToMouse(ly);
            return;
        }

        // Only the settings view takes raw presses; other pages use their widgets.
        if (view == VIEW_SETTINGS) settings.mousePressed(lx, ly);
    }

    @Override
    public void mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag coordinates are made page-local by subtracting the render origin.
        double lx = mouseX - renderOriginX, ly = mouseY - renderOriginY;
        if (scrollDragging) {
            scrollToMouse(ly);
            return;
        }
        if (view == VIEW_SETTINGS) settings.mouseDragged(lx, ly);
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Release always ends a scroll drag and is passed to the settings view on every page.
        scrollDragging = false;
        settings.mouseReleased();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // With nothing registered, or a modal open, the wheel is left for others.
        if (modalText != null || scrollSetter == null) return false;
        // One row per wheel event, up or down by the sign of delta, clamped to the list.
        int next = Mth.m_14045_(
                scrollFirst - (int) Math.signum(delta), 0, Math.max(0, scrollTotal - scrollVisible));
        if (next != scrollFirst) {
            scrollSetter.accept(next);
            rebuildNow();
        }
        return true; // the wheel is consumed whenever a scroll list is registered
    }

    private boolean scrollBarActive() {
        // A bar exists only when a list is registered and holds more rows than are visible.
        return scrollTrack != null && scrollSetter != null && scrollTotal > scrollVisible;
    }

    private void scrollToMouse(double ly) {
        if (!scrollBarActive()) return;
        int maxFirst = scrollTotal - scrollVisible;
        // The thumb is proportional but at least 8 high: track 84, visible 6 and total 10 give 50.
        // The cursor is centered on the thumb, and the position is mapped over the track minus the
        // thumb, then rounded to a first row in 0..4.
        int thumbH = Math.max(8, scrollTrack[3] * scrollVisible / scrollTotal);
        double t = (ly - scrollTrack[1] - thumbH / 2.0) / Math.max(1, scrollTrack[3] - thumbH);
        int next = Mth.m_14045_((int) Math.round(t * maxFirst), 0, maxFirst);
        if (next != scrollFirst) {
            scrollSetter.accept(next);
            rebuildNow();
        }
    }

    // ==================================================================
    // Background — drawn inside the animated page transform, like every other tab
    // ==================================================================

    @Override
    protected void drawCustom(GuiGraphics g, int x, int y) {
        // Paints the page background, content and stamp under one shake translation; widgets are
        // positioned separately.
        Minecraft mc = this.minecraft;
        if (mc == null) return;
        Font font = mc.f_91062_;
        int w = innerW();
        int H = JujutsuMenuScreen.getContentHeight();
        ClanData clan = ClanClientCache.getCurrentClan();
        long now = Util.m_137550_();
        // Cleared before drawing so only helpers called this frame can leave a tooltip for
        // drawOverlay.
        tooltipText = null;

        // The whole page shakes; the stamp sits at its center.
        g.m_280168_().m_85836_();
        // Shake offsets depend only on the current time, so every layer inside this push moves
        // together.
        g.m_280168_().m_252880_(shake.dx(now), shake.dy(now), 0f);
        // The crumpled tile overlaps the page by 4 on each side so shake never shows the edge.
        InkUi.tile(g, InkUi.CRUMPLE, -4, -4, w + 8, H + 8, 256, 256);

        drawPage(g, font, clan, w, H, now);

        // The stamp is drawn after the page so it lands on top, centered on the page.
        stamp.draw(g, font, w / 2f, H / 2f, 112, stampText, now, shake);
        g.m_280168_().m_85849_();
    }

    private void drawPage(GuiGraphics g, Font font, ClanData clan, int w, int H, long now) {
        // On the no-clan path only the note, invites and fields are drawn; a section tab without a
        // clan shows just the fields.
        if (clan == null || view == VIEW_NO_CLAN) {
            if (clan == null) drawNoClan(g, font);
            drawFields(g);
            return;
        }

        // Every section but the home page gets the header band, painted before its content.
        if (view != VIEW_OVERVIEW) drawHeaderBand(g, font, clan, w);

        // Page body, then scroll bar, fields, modal, and the registered
        // buttons last so they sit on top.
        switch (view) {
            case VIEW_MEMBERS -> members.draw(g, font, clan, w, H);
            case VIEW_RANKS -> drawRanks(g, font, clan, w);
            case VIEW_RULES -> rules.draw(g, font, clan, w, H);
            case VIEW_SETTINGS -> settings.draw(g, font, clan, w, H);
            case VIEW_TERRITORY -> drawTerritory(g, font, clan, w);
            case VIEW_BANNER -> drawBanner(g, font, clan, w);
            case VIEW_DIPLOMACY -> diplomacy.draw(g, font, clan, w, H);
            default -> GuildHomeView.draw(this, g, font, clan, w, H, now, enterAt);
        }
        // The bar is drawn only when the registered list can scroll.
        if (scrollBarActive()) drawScrollbar(g);

        drawFields(g);
        // The modal draws after fields, then its buttons are painted by the loop below on top of
        // it.
        if (modalText != null) drawModal(g, font, w, H);

        // Entries registered as hotspots are skipped; their page paints them.
        for (Btn b : btns) {
            if (!b.autoDraw) continue;
            int[] r = b.rect;
            if (b.pill)
                drawPill(g, font, r[0], r[1], r[2], r[3], b.label, b.selected, b.hovered());
            else if (b.onSheet)
                drawSheetButton(g, font, r[0], r[1], r[2], r[3], b.label, b.hovered(), b.accent);
            else
                drawActionButton(g, font, r[0], r[1], r[2], r[3], b.label, b.hovered(), b.accent);
            if (b.tip != null && b.hovered()) tooltip(b.tip);
        }
    }

    // ==================================================================
    // Page content drawers
    // ==================================================================

    /** Records the page-local mouse position and draws the pending tooltip. */
    @Override
    public void drawOverlay(GuiGraphics g, int pX, int pY, int mouseX, int mouseY) {
        // Stores the mouse in page coordinates for hovered() and drawFields on the next frame.
        mouseLX = mouseX - renderOriginX;
        mouseLY = mouseY - renderOriginY;
        if (tooltipText != null && minecraft != null) {
            g.m_280245_(minecraft.f_91062_,
                    minecraft.f_91062_.m_92923_(Component.m_237113_(tooltipText), 220),
                    mouseX, mouseY);
        }
    }

    /**
     * Text fields draw with the page. The base offset translation is
     * cancelled here, because EditBoxes sit at absolute screen positions.
     */
    private void drawFields(GuiGraphics g) {
        // Fields are drawn with the page rather than by the screen so they sit under the modal and
        // buttons; the translation is undone because fields hold screen positions.
        if (fieldKeys.isEmpty()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(-renderOriginX, -renderOriginY, 0f);
        // Turns the stored page-local mouse back into screen coordinates for the fields.
        int mx = mouseLX + renderOriginX, my = mouseLY + renderOriginY;
        for (EditBox e : fieldKeys.keySet()) {
            e.m_88315_(g, mx, my, 0f);
            boolean focused = e.m_93696_();
            // The border is drawn around each field, with a different color while it has focus.
            drawBorder(g, e.m_252754_() - 1, e.m_252907_() - 1, e.m_5711_() + 2, e.m_93694_() + 2,
                    focused ? -4905446 : -10857914);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Paper bookmark: clan color, emblem, name and tag on the left,
     * level and member count on the right.
     */
    private void drawHeaderBand(GuiGraphics g, Font font, ClanData clan, int w) {
        // Right side is level text and members over the level's maximum, measured first so the
        // name can use what is left.
        int level = clan.getClanLevel();
        String lv = "Lv " + level;
        String mem = "Members " + clan.getMemberCount() + "/" + ClanLevel.maxMembers(level);
        int rightW = font.m_92895_(lv) + 8 + font.m_92895_(mem);

        String tag = clan.getClanTag().isEmpty() ? "" : "[" + clan.getClanTag() + "]";
        String pattern = clan.getBannerPattern();
        // Text starts further right when an emblem is drawn before it.
        int textX = pattern.isEmpty() ? 12 : 30;
        int tagW = tag.isEmpty() ? 0 : font.m_92895_(tag) + 5;
        // The name gets whatever width the rest leaves.
        String name = font.m_92834_(clan.getClanName(),
                Math.max(20, w - 8 - rightW - 14 - textX - tagW - 8));
        // Paper width follows the trimmed name and tag; the name gets at least 20 pixels of the
        // space left after the right side.
        InkUi.paper(g, 4, 3, textX + font.m_92895_(name) + tagW + 4, 20, 0.96f);
        // The clan color is forced opaque so an RGB value without alpha still shows.
        g.m_280509_(7, 6, 9, 20, 0xff000000 | clan.getClanColorRGB());
        if (!pattern.isEmpty()) ClanBannerRender.drawEmblem(g, pattern, 11, 5, 2);
        g.m_280056_(font, name, textX, 9, -15987958, false);
        if (!tag.isEmpty())
            g.m_280056_(font, tag, textX + font.m_92895_(name) + 5, 9, -4905446, false);
        g.m_280056_(font, lv, w - 8 - font.m_92895_(lv), 9, -1054244, false);
        g.m_280056_(font, mem, w - 8 - rightW, 9, -5726324, false);
    }

    private void drawScrollbar(GuiGraphics g) {
        int x = scrollTrack[0], y = scrollTrack[1], tw = scrollTrack[2], th = scrollTrack[3];
        g.m_280509_(x + 1, y, x + 2, y + th, -14014942);
        int thumbH = Math.max(8, th * scrollVisible / scrollTotal);
        // Thumb top scales scrollFirst over the free track, with the divisor kept at least 1 when
        // all rows fit.
        int ty = y + (th - thumbH) * scrollFirst / Math.max(1, scrollTotal - scrollVisible);
        // Highlighted while dragging or when the mouse is over the widened track.
        boolean hot = scrollDragging || hovered(new int[]{x - 3, y, tw + 6, th});
        g.m_280509_(x, ty, x + tw, ty + thumbH, hot ? -2608609 : -5726324);
    }

    private void drawModal(GuiGraphics g, Font font, int w, int H) {
        // Dims the whole page under the modal box.
        g.m_280509_(0, 0, w, H, -1342177280);          // dim the page
        int[] m = modalRect(font);
        InkUi.paper(g, m[0], m[1], m[2], m[3], 1.0f);
        pin(g, m[0] + m[2] / 2, m[1]);
        // Same wrapping and three-line cap used for sizing, so the box height fits these lines.
        List<FormattedCharSequence> lines = modalLines(font, m[2]);
        for (int i = 0; i < lines.size(); i++) {
            int lw = font.m_92724_(lines.get(i));
            g.m_280649_(font, lines.get(i), m[0] + (m[2] - lw) / 2, m[1] + 10 + i * 10,
                    -15987958, false);
        }
    }

    private void drawTerritory(GuiGraphics g, Font font, ClanData clan, int w) {
        UUID me = me();
        // The label covers either right; buildTerritoryWidgets makes targets only where the
        // specific right applies.
        boolean canClaim = me != null && (clan.hasPermission(me, ClanPermission.MANAGE_TERRITORY)
                || clan.hasPermission(me, ClanPermission.UNCLAIM));
        int pcx = playerChunkX(), pcz = playerChunkZ();
        String dim = playerDim();

        g.m_280056_(font, "Territory Map", 8, CONTENT_TOP, -1054244, false);
        // A positive claim limit from the clan wins, otherwise the level's maximum is shown.
        int limit = clan.getClaimLimit() > 0 ? clan.getClaimLimit() : ClanLevel.maxChunks(clan.getClanLevel());
        String claimed = "Claimed: " + clan.getClaimedChunkCount() + " / " + limit;
        g.m_280056_(font, claimed, w - 8 - font.m_92895_(claimed), CONTENT_TOP, -5726324, false);
        g.m_280056_(font, "X: " + pcx + "   Z: " + pcz, 8, CONTENT_TOP + 12, -5726324, false);

        int c = mapCell();
        InkUi.paper(g, mapGridX() - 4, mapGridY() - 4, MAP_N * c + 8, MAP_N * c + 8, 0.96f);
        for (int gy = 0; gy < MAP_N; gy++) {
            for (int gx = 0; gx < MAP_N; gx++) {
                int cx = pcx + (gx - MAP_N / 2), cz = pcz + (gy - MAP_N / 2);
                boolean own = clan.getClaimedChunks().contains(dim + ":" + cx + "," + cz);
                int[] r = mapCellRect(gx, gy);
                // Uses the same cutoff as buildTerritoryWidgets so drawn and clickable cells
                // match.
                if (r[1] + r[3] > JujutsuMenuScreen.getContentHeight() - 14) continue; // into the legend row
                if (own) g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], InkUi.alpha(-15987958, 0.72f));
                drawBorder(g, r[0], r[1], r[2], r[3], InkUi.alpha(-15987958, own ? 0.72f : 0.22f));
                // The center cell, where the player stands, carries the stamp image.
                if (gx == MAP_N / 2 && gy == MAP_N / 2)
                    InkUi.image(g, InkUi.STAMP, r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 2, 64, 64, 1f, 1f, 1f, 1f);
                // Hover comes from the cell's button; a cell without one shows no highlight or
                // tooltip.
                if (canClaim && territoryButtonHovered(cx, cz)) {
                    drawBorder(g, r[0], r[1], r[2], r[3], -4905446);
                    tooltip("Chunk " + cx + ", " + cz + (own ? ": yours, click to free" : ": free, click to claim"));
                }
            }
        }

        // The legend sits 12 above the content bottom, below the last drawn map row.
        int legY = JujutsuMenuScreen.getContentHeight() - 12;
        int lx = 8;
        g.m_280509_(lx, legY, lx + 8, legY + 8, -1515314);
        g.m_280509_(lx + 1, legY + 1, lx + 7, legY + 7, -10857914);
        g.m_280056_(font, "Yours", lx + 12, legY, -5726324, false);
        lx += 54;
        InkUi.image(g, InkUi.STAMP, lx, legY, 8, 8, 64, 64, 1f, 1f, 1f, 1f);
        g.m_280056_(font, "You", lx + 12, legY, -5726324, false);
        lx += 42;
        g.m_280509_(lx, legY, lx + 8, legY + 8, -1515314);
        g.m_280056_(font, "Free", lx + 12, legY, -5726324, false);

        // Shown when the rank has neither claiming right.
        if (!canClaim) {
            String s = "Your rank cannot claim or unclaim land.";
            g.m_280056_(font, s, w - 8 - font.m_92895_(s), legY, -5726324, false);
        }
    }

    private void drawNoClan(GuiGraphics g, Font font) {
        int[] n = noteRect();
        // A slightly tilted note pinned left of the invites.
        sheet(g, n[0], n[1], n[2], n[3], 1.0f, -1f);
        pin(g, n[0] + n[2] / 2, n[1]);
        InkUi.image(g, InkUi.STAMP, n[0] + n[2] - 32, n[1] + 7, 24, 24, 64, 64, 1f, 1f, 1f, 0.9f);

        g.m_280056_(font, "You are not in a clan.", n[0] + 10, n[1] + 10, -15987958, false);
        g.m_280056_(font, "Create a new clan:", n[0] + 10, n[1] + 24, INK_MUTED, false);
        int base = n[1] + NOTE_H - 20;
        g.m_280056_(font, "Name up to 10 chars, tag up to 5.", n[0] + 10, base, INK_MUTED, false);
        // Tooltip over either input field.
        if (hovered(createNameRect()) || hovered(createTagRect()))
            tooltip("Enter a name (max 10 chars) and a short tag (max 5 chars) shown before your name.");

        int[] br = createBtnRect();
        // The create button's look is painted here from its widget hover state, always in the
        // primary style.
        if (createBtn != null)
            drawSheetButton(g, font, br[0], br[1], br[2], br[3], "Create Clan",
                    createBtn.m_274382_(), ACC_GREEN);

        drawInviteList(g, font);
    }

    private void drawBanner(GuiGraphics g, Font font, ClanData clan, int w) {
        g.m_280056_(font, "Clan Emblem", 8, CONTENT_TOP, -1054244, false);
        UUID me = me();
        boolean canEdit = me != null && clan.hasPermission(me, ClanPermission.EDIT_SETTINGS);

        int c = bannerCell();
        InkUi.paper(g, bannerCanvasX() - 4, bannerCanvasY() - 4, 8 * c + 8, 8 * c + 8, 0.97f);
        for (int i = 0; i < 64; i++) {
            // A null working copy draws as empty cells.
            char ch = bannerEdit != null ? bannerEdit[i] : '.';
            int[] r = bannerCellRect(i);
            // Characters outside the 16 palette characters, such as '.', leave the cell unfilled.
            int pi = "0123456789abcdef".indexOf(ch);
            if (pi >= 0) g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], ClanBannerRender.PALETTE[pi]);
            drawBorder(g, r[0], r[1], r[2], r[3], InkUi.alpha(2762274, 0.14f));
            // The first 64 banner buttons are the grid cells, in the same index order.
            if (canEdit && i < bannerButtons.size() && bannerButtons.get(i).m_274382_())
                drawBorder(g, r[0], r[1], r[2], r[3], -4905446);
        }

        if (!canEdit) {
            g.m_280056_(font, "Your rank cannot edit the emblem.", bannerSideX(), 46, -5726324, false);
            return;
        }

        // Palette: selected color framed, plus the eraser.
        int[] sr = bannerSelRect();
        g.m_280056_(font, "Color", sr[0] + 22, sr[1] + 4, -5726324, false);
        drawSwatch(g, font, sr, bannerSel);
        drawBorder(g, sr[0] - 2, sr[1] - 2, sr[2] + 4, sr[3] + 4, -1515314);
        for (int i = 0; i < 16; i++) {
            int[] r = bannerPaletteRect(i);
            drawSwatch(g, font, r, i);
            if (bannerSel == i) drawBorder(g, r[0] - 2, r[1] - 2, r[2] + 4, r[3] + 4, -1515314);
            // Palette swatch i is banner button 64 + i.
            if (bannerControlHovered(64 + i)) drawBorder(g, r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2, -5726324);
        }
        int[] er = bannerEraserRect();
        drawSwatch(g, font, er, -1);
        if (bannerSel < 0) drawBorder(g, er[0] - 2, er[1] - 2, er[2] + 4, er[3] + 4, -1515314);

        int[] rr = bannerResetRect();
        // Indices 81 to 83 are Reset, Clear and Save as appended in buildBannerWidgets.
        drawActionButton(g, font, rr[0], rr[1], rr[2], rr[3], "Reset", bannerControlHovered(81), ACC_GREY);
        int[] cr = bannerClearRect();
        drawActionButton(g, font, cr[0], cr[1], cr[2], cr[3], "Clear", bannerControlHovered(82), ACC_ORANGE);
        int[] sv = bannerSaveRect();
        drawActionButton(g, font, sv[0], sv[1], sv[2], sv[3], "Save", bannerControlHovered(83), ACC_GREEN);

        // Live preview sheet right of the editor.
        int px = bannerSideX() + 150;
        // Preview cells are at most 10 and need room right of the side panel; below 3 pixels the
        // preview is skipped.
        int cell = Math.min((w - 8 - px - 10) / 8, 10);
        if (cell >= 3 && bannerEdit != null) {
            int size = 8 * cell + 10;
            int py = CONTENT_TOP + 8;
            sheet(g, px, py, size, size, 1.0f, -2f);
            pin(g, px + size / 2, py);
            // The preview renders the unsaved working copy, not the cached pattern.
            ClanBannerRender.drawEmblem(g, new String(bannerEdit), px + 5, py + 5, cell);
            g.m_280056_(font, "Preview", px + (size - font.m_92895_("Preview")) / 2, py + size + 3,
                    -5726324, false);
        }
    }

    // ================= ranks page & rows =================

    /**
     * Single rank open -> that rank's page. Otherwise the list: one rank per
     * row with its name, priority and permission keys.
     */
    private void drawRanks(GuiGraphics g, Font font, ClanData clan, int w) {
        UUID me = me();
        // Decides where the permission column ends: left of the row buttons for editors, near the
        // edge otherwise.
        boolean canEditRanks = me != null && clan.hasPermission(me, ClanPermission.EDIT_RANKS);

        if (editingRankId != null) {
            ClanRank rk = clan.getRankDefinitions().get(editingRankId);
            if (rk != null) {
                InkUi.paper(g, 3, CONTENT_TOP - 4, w - 11,
                        JujutsuMenuScreen.getContentHeight() - 4 - (CONTENT_TOP - 4), 0.98f);
                // The edit title shows the rank id with "custom_" replaced by "#".
                g.m_280056_(font, "Edit rank: " + editingRankId.replace("custom_", "#"), 8, CONTENT_TOP,
                        -4905446, false);
                int[] nf = rankNameFieldRect();
                g.m_280056_(font, "Name:", 8, nf[1] + 4, INK_MUTED, false);

                // Hovering a toggle describes that permission below.
                String hovered = null;
                // Toggle i matches ClanPermission.values()[i] because both were built in that
                // order.
                for (int i = 0; i < permToggleButtons.size(); i++) {
                    int[] r = permToggleRects.get(i);
                    ClanPermission perm = ClanPermission.values()[i];
                    boolean on = editPerms.contains(perm);
                    boolean hov = permToggleButtons.get(i).m_274382_();
                    if (hov) hovered = perm.getLabel() + ": " + perm.getDisplayName()
                            + (on ? "  (ON)" : "  (OFF)");
                    drawToggle(g, font, r[0], r[1], r[2], r[3], perm.getLabel(), on, hov);
                }
                int[] p0 = permToggleRect(0);
                g.m_280056_(font, "Permissions (dark = allowed):", 8, p0[1] - 11, INK_MUTED, false);
                g.m_280056_(font,
                        font.m_92834_(hovered != null ? hovered : "Hover a permission to see what it allows.", w - 24),
                        8, permLegendY(), hovered != null ? -15987958 : INK_MUTED, false);

                int[] sr = rankSaveRect();
                drawSheetButton(g, font, sr[0], sr[1], sr[2], sr[3], "Save Rank",
                        rankSaveBtn != null && rankSaveBtn.m_274382_(), ACC_GREEN);
                int[] cr = rankCancelRect();
                drawSheetButton(g, font, cr[0], cr[1], cr[2], cr[3], "Cancel",
                        rankCancelBtn != null && rankCancelBtn.m_274382_(), ACC_GREY);
                return;
            }
        }

        // List header. Permission keys end left of the row buttons; their
        // meaning is shown on hover.
        int permRight = canEditRanks ? rankBtnRect(0, 3)[0] - 4 : w - 12;
        // The header label "Perms" is right-aligned to the permission column and shows the full
        // key legend on hover.
        g.m_280056_(font, "Ranks", 6, CONTENT_TOP, -1054244, false);
        g.m_280056_(font, "Perms", permRight - font.m_92895_("Perms"), CONTENT_TOP, -5726324, false);
        if (hovered(new int[]{permRight - font.m_92895_("Perms"), CONTENT_TOP, font.m_92895_("Perms"), 9}))
            tooltip(permLegend());

        // The paper covers all visible rows, filled or not.
        InkUi.paper(g, 3, ranksListTop() - 3, w - 11, visibleRankRows() * rankRowH() + 5, 0.97f);

        List<Map.Entry<String, ClanRank>> ranks = sortedRanks(clan);

        int y = ranksListTop();
        // Walks visible slots rather than ranks, so empty slots still get a rule line.
        for (int vi = 0; vi < visibleRankRows(); vi++) {
            int rIdx = rankScroll + vi;
            if (rIdx < ranks.size()) {
                String id = ranks.get(rIdx).getKey();
                ClanRank rank = ranks.get(rIdx).getValue();
                // Owner and leader names use the accent ink.
                int col = "owner".equals(id) || "leader".equals(id)
                        ? -4905446 : -15987958;

                StringBuilder perms = new StringBuilder();
                StringBuilder names = new StringBuilder();
                for (ClanPermission p : ClanPermission.values()) {
                    if (rank.getPermissions().contains(p)) {
                        perms.append(p.getKey());
                        names.append(names.length() > 0 ? ", " : "").append(p.getLabel());
                    }
                }
                String permStr = "[" + perms + "]";
                int permX = permRight - font.m_92895_(permStr);
                // Name and priority are trimmed to end 14 before the keys, with at least 20 pixels
                // kept.
                String left = font.m_92834_(
                        rank.getName() + " (P:" + rank.getPriority() + ")", Math.max(20, permX - 14));
                g.m_280056_(font, left, 8, y + 3, col, false);
                // The keys shift right of the name when the name still reaches past permX.
                int permDrawX = Math.max(8 + font.m_92895_(left) + 4, permX);
                g.m_280056_(font, permStr, permDrawX, y + 3, INK_MUTED, false);
                if (names.length() > 0 && hovered(new int[]{permDrawX, y, font.m_92895_(permStr), rankRowH()}))
                    tooltip(names.toString());
            }
            rule(g, 6, y + rankRowH() - 1, w - 16);
            y += rankRowH();
        }

        for (int i = 0; i < rankEditButtons.size(); i++) {
            int[] r = rankEditRects.get(i);
            String lbl = rankEditButtons.get(i).m_6035_().getString();
            // The label decides the accent: Del is red, the rest blue.
            int acc = lbl.equals("Del") ? ACC_RED : ACC_BLUE;
            drawSheetButton(g, font, r[0], r[1], r[2], r[3], lbl,
                    rankEditButtons.get(i).m_274382_(), acc);
        }

        // Present only when buildRanksWidgets created the add bar.
        if (addRankBtn != null) {
            int[] r = addRankBtnRect();
            drawActionButton(g, font, r[0], r[1], r[2], r[3], "Add Rank",
                    addRankBtn.m_274382_(), ACC_GREEN);
        }
    }

    /** Full legend for key words that don't fit on a row. */
    private static String permLegend() {
        // Every permission as key=label, separated by spaces.
        StringBuilder sb = new StringBuilder();
        for (ClanPermission p : ClanPermission.values()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.getKey()).append('=').append(p.getLabel());
        }
        return sb.toString();
    }

    // ================= invite slips =================

    private void drawInviteList(GuiGraphics g, Font font) {
        int x = inviteColX();
        g.m_280056_(font, "Pending Invites", x, invitesListTop() - 12, -1054244, false);
        List<ClanClientCache.InviteEntry> invites = ClanClientCache.getPendingInvites();
        // With no invites only the empty line is drawn.
        if (invites.isEmpty()) {
            g.m_280056_(font, "No pending invites.", x, invitesListTop(), -5726324, false);
            return;
        }
        for (int i = 0; i < invites.size(); i++) {
            int[] s = inviteSlipRect(i);
            // Overflow prints how many invites remain: 7 invites with room for 4 shows "... +3
            // more (use chat)".
            if (s[1] + s[3] > invitesListBottom()) {
                g.m_280056_(font, "... +" + (invites.size() - i) + " more (use chat)", x, s[1] + 2,
                        -5726324, false);
                break;
            }
            InkUi.paper(g, s[0], s[1], s[2], s[3], 0.92f);
            g.m_280056_(font, font.m_92834_(invites.get(i).clanName(), s[2] - 12), s[0] + 6, s[1] + 4,
                    -15987958, false);

            int[] ar = inviteAcceptRect(i), dr = inviteDeclineRect(i);
            // Index checks cover frames drawn before the buttons for this row exist.
            boolean accHov = 2 * i < inviteActionButtons.size() && inviteActionButtons.get(2 * i).m_274382_();
            boolean decHov = 2 * i + 1 < inviteActionButtons.size() && inviteActionButtons.get(2 * i + 1).m_274382_();
            drawSheetButton(g, font, ar[0], ar[1], ar[2], ar[3], "Accept", accHov, ACC_GREEN);
            drawSheetButton(g, font, dr[0], dr[1], dr[2], dr[3], "Decline", decHov, ACC_RED);
        }
    }

    // ==================================================================
    // Paper primitives
    // ==================================================================

    private boolean territoryButtonHovered(int cx, int cz) {
        // Linear search over the cell metadata; a cell without a button reports false.
        for (int i = 0; i < territoryButtons.size() && i < territoryRects.size(); i++) {
            int[] r = territoryRects.get(i);
            if (r[4] == cx && r[5] == cz) return territoryButtons.get(i).m_274382_();
        }
        return false;
    }

    /** Hover state for the banner controls, by index into bannerButtons. */
    private boolean bannerControlHovered(int idx) {
        // Out-of-range indices report false, for example when a read-only viewer has no banner
        // buttons.
        return idx >= 0 && idx < bannerButtons.size() && bannerButtons.get(idx).m_274382_();
    }

    /** Color swatch, -1 = eraser. */
    private static void drawSwatch(GuiGraphics g, Font font, int[] r, int paletteIndex) {
        // A negative index draws the eraser with an X mark; otherwise the palette color fills the
        // rect.
        if (paletteIndex < 0) {
            g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], -1515314);
            g.m_280056_(font, "X", r[0] + 5, r[1] + 4, -4905446, false);
        } else {
            g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], ClanBannerRender.PALETTE[paletteIndex]);
        }
        drawBorder(g, r[0], r[1], r[2], r[3], -14014942);
    }

    /** 1px outline of an (x, y, w, h) rect. */
    static void drawBorder(GuiGraphics g, int x, int y, int wdt, int h, int color) {
        // Draws four one-pixel edges inside the rect; zero or negative size draws nothing.
        if (wdt <= 0 || h <= 0) return;
        g.m_280509_(x, y, x + wdt, y + 1, color);
        g.m_280509_(x, y + h - 1, x + wdt, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + wdt - 1, y, x + wdt, y + h, color);
    }

    /** A thrown sheet: the InkUi paper drawn with a small rotation. */
    static void sheet(GuiGraphics g, int x, int y, int w, int h, float shade, float tilt) {
        // Rotates by tilt degrees about the sheet's center, drawing the paper centered on the
        // origin.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2f, y + h / 2f, 0f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
        InkUi.paper(g, -w / 2, -h / 2, w, h, shade);
        g.m_280168_().m_85849_();
    }

    /** Quest pin hanging from a sheet's top edge. */
    static void pin(GuiGraphics g, int cx, int top) {
        // A 10 by 10 pin centered on cx, reaching 3 above the sheet's top edge.
        InkUi.image(g, TEX_PIN, cx - 5, top - 3, 10, 10, 10, 10, 1f, 1f, 1f, 1f);
    }

    /** A faint ink rule. */
    static void rule(GuiGraphics g, int x, int y, int w) {
        // A one-pixel line in faint ink.
        g.m_280509_(x, y, x + w, y + 1, InkUi.alpha(2762274, 0.2f));
    }

    /** Chip: paper when active, dark and outlined when idle. */
    static void drawPill(GuiGraphics g, Font font, int x, int y, int wdt, int h,
                         String label, boolean active, boolean hovered) {
        // Active pills are paper with an accent underline; idle pills are dark with an outline
        // that brightens on hover.
        if (active) {
            InkUi.paper(g, x, y, wdt, h, 1f);
            g.m_280509_(x + 3, y + h - 2, x + wdt - 3, y + h - 1, -4905446);
        } else {
            g.m_280509_(x, y, x + wdt, y + h, -15133165);
            drawBorder(g, x, y, wdt, h, hovered ? -5726324 : -14014942);
        }
        String shown = font.m_92834_(label, wdt - 4);
        g.m_280056_(font, shown, x + (wdt - font.m_92895_(shown)) / 2, y + (h - 8) / 2,
                active ? -15987958 : hovered ? -1054244 : -5726324, false);
    }

    /** Permission toggle: filled when on, faint outline when off. */
    private static void drawToggle(GuiGraphics g, Font font, int x, int y, int wdt, int h,
                                   String label, boolean on, boolean hovered) {
        // On toggles are filled, accent-colored while hovered; off toggles only get an outline
        // that strengthens on hover.
        if (on) {
            g.m_280509_(x, y, x + wdt, y + h, hovered ? -4905446 : -15987958);
        } else {
            drawBorder(g, x, y, wdt, h, InkUi.alpha(-15987958, hovered ? 0.85f : 0.35f));
        }
        String shown = font.m_92834_(label, wdt - 4);
        g.m_280056_(font, shown, x + (wdt - font.m_92895_(shown)) / 2, y + (h - 8) / 2,
                on ? -1515314 : INK_MUTED, false);
    }

    // ===== Primitive library, shared with every per-view class
    /**
     * Flat paper button, tinted by accent:
     *  - ACC_RED: red paper with a light label (destructive),
     *  - ACC_GREEN: bright paper with an accent stripe (primary),
     *  - anything else: grey paper.
     * Hovering lifts the button by one pixel and brightens it.
     */
    public static void drawActionButton(GuiGraphics g, Font font, int x, int y, int wdt, int h,
                                        String label, boolean hovered, int accent) {
        // Only ACC_RED and ACC_GREEN are recognized; the label is trimmed to the width minus 4 and
        // centered.
        boolean danger = accent == ACC_RED;
        boolean primary = accent == ACC_GREEN;
        int ty = hovered ? y - 1 : y;
        float r, gr, b;
        if (danger) {
            r = hovered ? 0.72f : 0.52f;
            gr = hovered ? 0.20f : 0.16f;
            b = hovered ? 0.14f : 0.11f;
        } else {
            float fill = primary ? (hovered ? 1.00f : 0.92f) : (hovered ? 0.86f : 0.62f);
            r = gr = fill;
            b = fill * 0.98f;
        }
        // Inner fill from scaled base channels: a primary button at rest has fill 0.92, giving
        // 215, 208 and 188 after rounding.
        g.m_280509_(x + 2, ty + 2, x + wdt - 2, ty + h - 2,
                0xff000000 | (Math.round(234 * r) << 16) | (Math.round(226 * gr) << 8) | Math.round(208 * b));
        InkUi.paperTinted(g, x, ty, wdt, h, r, gr, b);
        if (primary) g.m_280509_(x + 2, ty + 3, x + 4, ty + h - 3, -4905446);
        String shown = font.m_92834_(label, wdt - 4);
        g.m_280056_(font, shown, x + (wdt - font.m_92895_(shown)) / 2, ty + (h - 8) / 2,
                danger ? -1515314 : -15987958, false);
    }

    /**
     * Button on a sheet: outlined at rest, filled on hover; ACC_GREEN
     * buttons are always filled. ACC_RED uses red ink.
     */
    public static void drawSheetButton(GuiGraphics g, Font font, int x, int y, int wdt, int h,
                                       String label, boolean hovered, int accent) {
        // Red accent uses red ink; green is always filled and turns red-filled on hover; other
        // accents are outlined until hovered.
        int ink = accent == ACC_RED ? -4905446 : -15987958;
        boolean filled = hovered || accent == ACC_GREEN;
        if (filled) {
            g.m_280509_(x, y, x + wdt, y + h, (hovered && accent == ACC_GREEN) ? -4905446 : ink);
        } else {
            drawBorder(g, x, y, wdt, h, InkUi.alpha(ink, 0.60f));
        }
        String shown = font.m_92834_(label, wdt - 4);
        g.m_280056_(font, shown, x + (wdt - font.m_92895_(shown)) / 2, y + (h - 8) / 2,
                filled ? -1515314 : ink, false);
    }

}
