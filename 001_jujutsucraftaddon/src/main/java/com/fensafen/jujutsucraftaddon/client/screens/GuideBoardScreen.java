/*
 * Draws a board of named lists holding cards from a GuideBoardData.Board on a reference canvas;
 * updateScale derives the canvas size from the window, and m_88315_ scales everything by rs into
 * game pixels. m_7856_ precomputes each card's wrapped name, height, jitter and paper variant.
 * cardRect then places cards from those layouts and the current scroll values, and the same
 * geometry serves both drawing and hit-testing. Clicking a card stores it in detail and shown, and
 * a descriptor sheet grows out of the card's rect; detailLayout lays out the sheet's banner,
 * title, labels and parsed description and caches the result per card. Wheel, drag and scrollbar
 * input move scroll targets, and clampScroll pulls those targets back whenever the bounds shrink.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.client.gui.JjkuGuiBatch;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

// Guide board drawn on a reference canvas scaled up to the window: lists side
// by side that scroll sideways, cards that open into a descriptor sheet.
public class GuideBoardScreen extends Screen {
    // Cover band colours by name.
    static final Map<String, Integer> COVER_COLORS = Map.of(
            "yellow", 0xFFD8A842, "purple", 0xFFA06CE6, "blue", 0xFF5496DE,
            "red", 0xFFB2343A, "green", 0xFF6CB860);
    // Label stamp seals.
    static final Map<String, Integer> LABEL_COLORS = Map.of("red", 0xFFB5261A, "green", 0xFF6CB860, "black", 0xFF5A5246);
    /**
     * Fallback colour when a cover or label colour name has no entry in the maps above.
     */
    private static final int UNKNOWN = 0xFF5A5246;

    // Dark-palette text.
    private static final int BODY = 0xFFCFCFD6;
    /**
     * Colour of code spans in the sheet body; only its low 24 bits are passed to the text style,
     * so the alpha byte is dropped.
     */
    private static final int CODE = 0xFFE2B45C;
    /**
     * Fully transparent end of the sheet's edge fades; the opaque end paired with it has the same
     * RGB, so those gradients change only alpha.
     */
    private static final int SHEET_FADE = 0x0018181C;

    // Paper-palette text.
    private static final int MANGA_TEXT = 0xFFD8D8DE;
    /**
     * Used for bullets, list numbers, heading rules, the sheet scrollbar and the description marks
     * on cards.
     */
    private static final int MANGA_SOFT = 0xFF9A9AA4;
    /**
     * Thumb colour for the list and board scrollbars, drawn at reduced alpha.
     */
    private static final int MANGA_FILL = 0xFF6A6A74;

    // Colour channels as 0..1 floats.
    private static float[] rgb(int c) {
        // Alpha is ignored. For example, 0xFFFF8000 gives {1.0, about 0.502, 0.0}. The results
        // tint textures through image and drawTinted calls.
        return new float[] {((c >> 16) & 255) / 255F, ((c >> 8) & 255) / 255F, (c & 255) / 255F};
    }

    // Plank background.
    private static final ResourceLocation PLANKS = tex("guide_planks");
    // Card papers, one picked per card.
    private static final ResourceLocation[] SLIPS =
            {tex("guide_slip_0"), tex("guide_slip_1"), tex("guide_slip_2")};
    // Descriptor sheet paper.
    private static final ResourceLocation SHEET = tex("guide_sheet");
    private static final ResourceLocation TAG = tex("guide_tag");       // list label
    private static final ResourceLocation NAIL = tex("guide_nail");
    private static final ResourceLocation SHADOW = tex("guide_shadow");
    private static final ResourceLocation STROKE = tex("guide_stroke"); // card colour band
    /**
     * Stretched by drawTinted to each stamp's width and tinted with the label colour.
     */
    private static final ResourceLocation STAMP_FRAME = tex("guide_stamp_frame");
    /**
     * 8 by 8 seal drawn before each stamp's text and before the title.
     */
    private static final ResourceLocation SEAL = tex("guide_seal");

    // Card paper texture size.
    private static final int SLIP_TEX = 128;
    // Descriptor sheet texture size.
    private static final int SHEET_TEX_W = 512, SHEET_TEX_H = 256;

    // Screen metrics, reference pixels before UI scale.
    private static final int BAR_H = 18;
    /**
     * Lists start 6 px below the top bar.
     */
    private static final int TOP = BAR_H + 6;
    /**
     * Each list takes LIST_W + LIST_GAP of board width.
     */
    private static final int LIST_W = 136;
    private static final int LIST_GAP = 6;
    private static final int LIST_PAD = 4;
    private static final int LIST_HEAD = 22;
    private static final int CARD_W = 128;
    private static final int CARD_GAP = 6;
    /**
     * Used both as the card's x inset in the list and as the first card's y in the layout.
     */
    private static final int FIRST_CARD = LIST_PAD;

    // Text metrics.
    private static final int LINE = 10;
    /**
     * Line pitch of the sheet body, one pixel more than LINE, which card names and titles use.
     */
    private static final int BODY_LINE = 11;
    /**
     * Added for each GAP block in the description.
     */
    private static final int PARAGRAPH = 6;
    /**
     * Height of a stamp row; cardHeight and detailLayout add 2 px under it.
     */
    private static final int STAMP_H = 12;

    // Height of a card with a cover banner.
    private static final int BANNER_H = 72;

    // Descriptor sheet metrics.
    private static final int SHEET_W = 480;
    /**
     * Horizontal inner margin of the sheet; body text wraps to the width minus twice this.
     */
    private static final int SHEET_PAD = 18;
    /**
     * Body text is clipped to start this far below the sheet's top.
     */
    private static final int SHEET_HEAD = 22;

    // Scroll easing time, milliseconds.
    private static final int SCROLL_MS = 160;
    // Pixels per wheel notch.
    private static final int LIST_NOTCH = 20, BOARD_NOTCH = 40, SHEET_NOTCH = 24;
    /**
     * top is the card's y inside the list body, nudge is a horizontal jitter of -1 to 1, nailX is
     * the nail offset within the card, and variant indexes SLIPS.
     */
    private record CardLayout(int top, int height, List<FormattedCharSequence> name,
                              int nudge, int nailX, int variant) {}
    /**
     * y is relative to the body start. marker holds the block kind on a block's first wrapped line
     * only, number holds the block's marker text, and rule is the underline width, or 0 for none.
     */
    private record TextLine(int y, int indent, FormattedCharSequence text,
                            GuideBoardText.Kind marker, String number, int rule) {}
    /**
     * height is the full content height; detailRect caps the visible sheet to it, and
     * maxDetailScroll scrolls over the excess.
     */
    private record DetailLayout(int width, int imgX, int imgY, int imgW, int imgH,
                                int titleX, int titleY, List<FormattedCharSequence> title,
                                int strokeY, int strokeW, int labelsY,
                                int bodyY, List<TextLine> body, int height) {}

    /**
     * Used as the screen title and as the top bar text, whose width sizes the title slip.
     */
    private static final String TITLE = "JJKU Next gen Guide";
    private static final String CLOSE = "Close";
    private static final String HINT =
            "Wheel scrolls a list. Shift and wheel or drag the board moves sideways. Click a card to read it.";

    // Screen to return to on close.
    private final Screen parent;
    /**
     * The constructor sizes lift and the per-list arrays from this board's counts once, so those
     * counts are expected to stay fixed.
     */
    private final GuideBoardData.Board board;

    // Eased scroll position with its target.
    private static final class Smooth {
        /**
         * Bounds checks and wheel steps work from the target, not from the drawn position, so
         * several quick notches add up.
         */
        private double target;
        private Tw.V value = new Tw.V(0);

        /**
         * Retargets to t over SCROLL_MS, starting at time now.
         */
        void go(double t, long now) {
            target = t;
            value.set((float) t, SCROLL_MS, Tw.OUT_CUBIC, now);
        }

        /**
         * Replaces value outright so the position equals t at once; drags and clicks use this so
         * the view follows the pointer exactly.
         */
        void snap(double t) {
            target = t;
            value = new Tw.V((float) t);
        }

        /**
         * Rounded position at time now; every drawing and hit-testing path reads this integer.
         */
        int at(long now) {
            return Math.round(value.get(now));
        }
    }

    private final Smooth scrollX = new Smooth();
    /**
     * One vertical scroll per list, indexed like board.lists().
     */
    private final Smooth[] listScroll;
    /**
     * Vertical scroll of the open sheet; openCard snaps it back to 0.
     */
    private final Smooth detailScroll = new Smooth();
    private final int[] listContentH;     // content height per list

    // Built in init.
    private final CardLayout[][] layout;  // per list, per card
    /**
     * One entry per list; drawTag shows at most the first two lines.
     */
    private final List<List<FormattedCharSequence>> tagNames = new ArrayList<>();

    // Per-card hover lift.
    private final Tw.V[][] lift;
    // Sheet layout per card, rebuilt when the width changes.
    private final Map<GuideBoardData.Card, DetailLayout> detailCache =
            new IdentityHashMap<>();

    // Sheet open progress, 0..1.
    private final Tw.V sheetOpen = new Tw.V(0);
    // Close chip hover fades.
    private final Tw.V boardCloseHover = new Tw.V(0);
    /**
     * Only rises while detail is set and the pointer is over the sheet's close chip.
     */
    private final Tw.V sheetCloseHover = new Tw.V(0);

    private float rs = 1f;          // reference to game pixels
    /**
     * Placeholder size until updateScale runs.
     */
    private int refW = 480, refH = 270;
    private long now;               // frame clock
    // Start of the first reveal.
    private long openedAt = Long.MIN_VALUE / 2;
    private boolean panning;        // background drag pans the board
    private boolean barDrag;        // dragging the horizontal scrollbar thumb directly
    /**
     * Card under the pointer, or -1 and -1; trackHover compares against these to notice a change.
     */
    private int hoverLi = -1, hoverCi = -1;
    @Nullable private GuideBoardData.Card detail;  // card whose sheet is open
    @Nullable private GuideBoardData.Card shown;   // still drawn while the sheet closes
    /**
     * Lets the sheet grow from, and shrink back to, the current rect of its card.
     */
    private int shownLi, shownCi;   // where shown sits on the board
    /**
     * Shown in the sheet header as the list the card came from.
     */
    private String detailList = "";

    /**
     * Allocates one Smooth, one content height slot and one lift array per list. The layout rows
     * stay empty until m_7856_ fills them, and drawing and hit tests index them.
     */
    public GuideBoardScreen(Screen parent, GuideBoardData.Board board) {
        super(Component.m_237113_(TITLE));
        this.parent = parent;
        this.board = board;
        int lc = board.lists().size();
        listScroll = new Smooth[lc];
        listContentH = new int[lc];
        layout = new CardLayout[lc][];
        lift = new Tw.V[lc][];
        for (int li = 0; li < lc; li++) {
            listScroll[li] = new Smooth();
            lift[li] = new Tw.V[board.lists().get(li).cards().size()];
            for (int ci = 0; ci < lift[li].length; ci++) lift[li][ci] = new Tw.V(0);
        }
    }

    /**
     * Every texture lives under textures/gui/ink in the jujutsucraftaddon namespace.
     */
    private static ResourceLocation tex(String name) {
        return new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/" + name + ".png");
    }

    @Override
    protected void m_7856_() {
        updateScale();
        now = Util.m_137550_();
        if (openedAt < 0) openedAt = now; // first init only
        tagNames.clear();
        for (int li = 0; li < board.lists().size(); li++) {
            GuideBoardData.BoardList list = board.lists().get(li);
            // The 120 px budget is narrower than LIST_W, which leaves room for the tag's 8 px text
            // inset.
            tagNames.add(this.f_96547_.m_92923_(Component.m_237113_(list.name()), 120));
            layout[li] = new CardLayout[list.cards().size()];
            int y = FIRST_CARD;
            for (int ci = 0; ci < layout[li].length; ci++) {
                GuideBoardData.Card c = list.cards().get(ci);
                // CARD_W - 12 matches the 6 px text inset on both sides in drawCard.
                var name = this.f_96547_.m_92923_(Component.m_237113_(c.name()), CARD_W - 12);
                int h = cardHeight(c, name.size());
                // The key's hash keeps jitter, nail position and paper variant the same for a card
                // across rebuilds.
                int hash = c.key().hashCode();
                // floorMod keeps each part non-negative for negative hashes, so nudge is -1 to 1,
                // nailX is 50 to 70 and variant is 0 to 2. For hash 10: floorMod(10, 3) is 1, so
                // nudge is 0; 10 >> 3 is 1, so nailX is 51; 10 >> 8 is 0, so variant is 0.
                layout[li][ci] = new CardLayout(y, h, name,
                        Math.floorMod(hash, 3) - 1,
                        60 + Math.floorMod(hash >> 3, 21) - 10,
                        Math.floorMod(hash >> 8, SLIPS.length));
                y += h + CARD_GAP;
            }
            // Includes FIRST_CARD before the first card and the trailing CARD_GAP after the last.
            listContentH[li] = y;
        }
        detailCache.clear();
    }

    /**
     * Only a card with coverFull set and an image present becomes a full image banner; every other
     * card is a paper slip.
     */
    private static boolean banner(GuideBoardData.Card c) {
        return c.coverFull() && c.coverImage() != null;
    }

    // One card's height in reference pixels.
    private static int cardHeight(GuideBoardData.Card c, int nameLines) {
        // Banners have a fixed height. A slip with a cover colour, one label and two name lines is
        // 8 + 7 + 14 + 20 + 3 = 52.
        if (banner(c)) return BANNER_H;
        return 8 + (c.coverColor() != null ? 7 : 0)
                + (c.labels().isEmpty() ? 0 : STAMP_H + 2)
                + nameLines * LINE + 3;
    }

    // Picks the reference canvas size from the window's pixel size.
    private void updateScale() {
        int sw = f_96541_.m_91268_().m_85443_();
        int sh = f_96541_.m_91268_().m_85444_();
        // Whole-number scale from window pixels, never below 2. A 1920x1080 window gives 2, so the
        // canvas is 960x540; 2560x1440 gives 3 (853x480); 1280x720 would give 1 but is raised to 2
        // (640x360).
        int unit = Math.max(2, Math.min(sw / 853, sh / 480));
        refW = Math.max(1, sw / unit);
        refH = Math.max(1, sh / unit);
        // rs is f_96543_ over refW, the factor m_88315_ scales by and divides mouse positions by.
        rs = (float) f_96543_ / refW;
    }

    private int boardW() {
        // For three lists: 6 + 3 * 142 = 432.
        return LIST_GAP + board.lists().size() * (LIST_W + LIST_GAP);
    }

    private int maxScrollX() {
        // 0 when the board fits, which also hides the scrollbar and makes drawScrollbar return
        // early.
        return Math.max(0, boardW() - refW);
    }

    private int listX(int li) {
        // Lists move left as scrollX grows.
        return LIST_GAP + li * (LIST_W + LIST_GAP) - scrollX.at(now);
    }

    private int listH(int li) {
        // As tall as header plus content, but never past 14 px above the canvas bottom, leaving
        // space for the scrollbar.
        return Math.min(LIST_HEAD + listContentH[li] + 2, refH - TOP - 14);
    }

    private int maxListScroll(int li) {
        // Whatever content the capped height cannot show.
        return Math.max(0, LIST_HEAD + listContentH[li] + 2 - listH(li));
    }

    // A card's rect in reference pixels, hover lift excluded.
    private int[] cardRect(int li, int ci) {
        CardLayout cl = layout[li][ci];
        // Lift is left out so hit tests use the resting position and hover does not flicker as a
        // card rises.
        return new int[] {listX(li) + FIRST_CARD + cl.nudge(),
                TOP + LIST_HEAD + cl.top() - listScroll[li].at(now),
                CARD_W, cl.height()};
    }

    private int listAt(float mx, float my) {
        // Returns the first list whose column contains the point, or -1 for gaps and for space
        // below a short list.
        for (int li = 0; li < board.lists().size(); li++) {
            if (inside(new int[] {listX(li), TOP, LIST_W, listH(li)}, mx, my)) return li;
        }
        return -1;
    }

    // The card under a point as {list, card}, or null.
    @Nullable
    private int[] cardAt(float mx, float my) {
        int li = listAt(mx, my);
        // Points in the tag header or in the 2 px strip at the body's bottom miss, matching the
        // drawing clip, so cards scrolled under the header can't be clicked.
        if (li < 0 || my < TOP + LIST_HEAD || my >= TOP + listH(li) - 2) return null;
        for (int ci = 0; ci < layout[li].length; ci++) {
            if (inside(cardRect(li, ci), mx, my)) return new int[] {li, ci};
        }
        return null;
    }

    // Close chip at the right end of the top bar.
    private int closeW() {
        // Close text width plus 6 px on each side.
        return f_96547_.m_92895_(CLOSE) + 12;
    }

    private int[] closeRect() {
        // Right-aligned with a LIST_GAP margin, 14 px tall near the top.
        return new int[] {refW - closeW() - LIST_GAP, 3, closeW(), 14};
    }

    // Horizontal scrollbar along the bottom, or null when the board fits.
    @Nullable
    private int[] scrollbarRect() {
        if (maxScrollX() <= 0) return null;
        // Spans the canvas width minus LIST_GAP on both sides, 9 px above the bottom.
        return new int[] {LIST_GAP, refH - 9, refW - 2 * LIST_GAP, 4};
    }

    private int thumbW(int[] bar) {
        // Sized by the fraction of the board in view, at least 16. For a 480 wide canvas and a
        // 1000 wide board the track is 468, so the thumb is 468 * 480 / 1000 = 224.
        return Math.max(16, bar[2] * refW / boardW());
    }

    // Descriptor sheet, centred, as tall as its content allows.
    private int[] detailRect() {
        // Width between 120 and 480, with 8 px side margins where the canvas allows.
        int w = Math.max(120, Math.min(SHEET_W, refW - 16));
        // detailLayout reads shown, so this runs only while a card is shown. Height is capped at
        // the canvas minus 24, but not below 60.
        int h = Math.min(detailLayout(w).height(), Math.max(60, refH - 24));
        return new int[] {(refW - w) / 2, Math.max(4, (refH - h) / 2), w, h};
    }

    private int[] detailCloseRect(int[] r) {
        // Right edge sits 14 px inside the sheet's right edge, 5 px below its top.
        return new int[] {r[0] + r[2] - 18 + 4 - closeW(), r[1] + 5, closeW(), 14};
    }

    private int maxDetailScroll() {
        int[] r = detailRect();
        // Content taller than the capped sheet becomes scroll range.
        return Math.max(0, detailLayout(r[2]).height() - r[3]);
    }

    private static boolean inside(int[] r, float mx, float my) {
        // Half-open: the right and bottom edges fall outside.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    // Pulls scroll targets back inside bounds that shrank.
    private void clampScroll() {
        // Compares targets, not drawn positions, and only lowers them.
        if (scrollX.target > maxScrollX()) scrollX.go(maxScrollX(), now);
        for (int li = 0; li < listScroll.length; li++) {
            if (listScroll[li].target > maxListScroll(li)) {
                listScroll[li].go(maxListScroll(li), now);
            }
        }
        // Checking shown first keeps detailLayout from running with no card.
        if (shown != null && detailScroll.target > maxDetailScroll()) {
            detailScroll.go(maxDetailScroll(), now);
        }
    }

    // Jumps every scroll to its target.
    public void finishScrolling() {
        // Used before click hit-testing so positions match where the content will settle.
        scrollX.snap(scrollX.target);
        for (Smooth s : listScroll) s.snap(s.target);
        detailScroll.snap(detailScroll.target);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Refreshes clock, scale and bounds every frame, so window size changes apply at once.
        now = Util.m_137550_();
        updateScale();
        clampScroll();
        // Mouse positions arrive in game pixels; dividing by rs puts them in the same space as all
        // layout numbers.
        float mx = mouseX / rs, my = mouseY / rs; // reference space
        g.m_280168_().m_85836_();
        // Everything drawn between this and the matching restore uses reference coordinates.
        g.m_280168_().m_85841_(rs, rs, 1f);
        drawBackground(g);
        // No hover while the sheet is open or a drag is running.
        trackHover(detail == null && !panning && !barDrag ? cardAt(mx, my) : null);
        // Draw order is back to front: lists, top bar, scrollbar, then the sheet over all of them.
        drawLists(g);
        drawTopBar(g, mx, my);
        drawScrollbar(g);
        drawSheet(g, mx, my);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    // Clicks softly when the hovered card changes.
    private void trackHover(@Nullable int[] hit) {
        // -1 means no card.
        int li = hit == null ? -1 : hit[0];
        int ci = hit == null ? -1 : hit[1];
        if (li == hoverLi && ci == hoverCi) return;
        hoverLi = li;
        hoverCi = ci;
        // Sound plays only when the pointer lands on a card, not when it leaves to empty space.
        if (hit != null) {
            play(SoundEvents.f_12634_, 1.8f, 0.12f);
        }
    }

    // Plank field; the tile follows the horizontal scroll.
    private void drawBackground(GuiGraphics g) {
        // The offset wraps every 256 px. The tiled width grows by -ox so the shifted tiles still
        // reach the right edge.
        int ox = -Math.floorMod(scrollX.at(now), 256);
        InkUi.tile(g, PLANKS, ox, 0, refW - ox, refH, 256, 256);
        JjkuGuiBatch.fillGradient(g, 0, 0, refW, 30, 0xD80C0B0A, 0x000C0B0A);     // top shade
        JjkuGuiBatch.fillGradient(g, 0, refH - 16, refW, refH, 0x000C0B0A, 0xB00C0B0A); // bottom shade
    }

    private void drawLists(GuiGraphics g) {
        for (int li = 0; li < board.lists().size(); li++) {
            int x = listX(li);
            // Skips lists wholly off either side of the canvas.
            if (x + LIST_W < 0 || x > refW) continue;
            GuideBoardData.BoardList list = board.lists().get(li);
            int h = listH(li);
            // Lists rise in one after another on first open.
            float in = Tw.stagger(now, openedAt, li, board.lists().size(), 20, 250, 180, Tw.OUT_QUINT);
            // The list starts 14 px low and settles to 0 as in goes from 0 to 1.
            int dy = Math.round((1f - in) * 14f);
            JjkuGuiBatch.fill(g, x - 2, TOP + dy, x + LIST_W + 2, TOP + dy + h + 2, 0x220C0B0A); // shadow
            JjkuGuiBatch.fill(g, x, TOP + dy, x + LIST_W, TOP + dy + h, 0x400C0B0A);  // pane
            int bodyTop = TOP + LIST_HEAD;
            int bodyBottom = TOP + h - 2;
            // Clip cards to the list body.
            clip(g, x - 1, bodyTop, x + LIST_W + 1, bodyBottom + dy);
            for (int ci = 0; ci < layout[li].length; ci++) {
                int[] r = cardRect(li, ci);
                // Skips cards wholly outside the list body, with the reveal offset applied.
                if (r[1] + r[3] + dy < bodyTop || r[1] + dy > bodyBottom) continue;
                Tw.V v = lift[li][ci];
                // Retargets every visible card each frame: 1 for the hovered card, 0 for the rest.
                v.set(li == hoverLi && ci == hoverCi ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
                GuideBoardData.Card c = list.cards().get(ci);
                // c == shown reduces the card's slot to its nail while its sheet is open and while
                // it closes.
                drawCard(g, c, layout[li][ci], r[0], r[1] + dy, v.get(now), c == shown);
            }
            unclip(g);
            drawTag(g, tagNames.get(li), x, TOP + dy);
            int max = maxListScroll(li);
            int track = bodyBottom - bodyTop;
            if (max > 0 && track > 0) {
                // The thumb is proportional to the visible share, at least 12 px: a track of 200
                // with 100 to scroll gives 40000 / 300 = 133.
                int thumb = Math.max(12, track * track / (track + max));
                // The scroll is clamped to 0..max so the thumb stays on the track while the eased
                // value passes the ends.
                int ty = bodyTop + dy + (track - thumb) * Mth.m_14045_(listScroll[li].at(now), 0, max) / max;
                JjkuGuiBatch.fill(g, x + LIST_W - 2, bodyTop + dy, x + LIST_W, bodyBottom + dy, 0x30000000);
                JjkuGuiBatch.fill(g, x + LIST_W - 2, ty, x + LIST_W, ty + thumb, InkUi.alpha(MANGA_FILL, 0.9f));
            }
        }
        // Reached after every list is drawn.
        g.m_280262_();
    }

    // List name tag, up to two lines.
    private void drawTag(GuiGraphics g, List<FormattedCharSequence> name, int x, int y) {
        // The shadow extends 2 px each side and sits 1 px lower than the tag.
        InkUi.image(g, SHADOW, x - 2, y + 1, LIST_W + 4, LIST_HEAD + 4, 32, 32, 1f, 1f, 1f, 0.8f);
        InkUi.image(g, TAG, x, y, LIST_W, LIST_HEAD, LIST_W, LIST_HEAD, 1f, 1f, 1f, 1f);
        int lines = Math.min(2, name.size());
        int ty = y + (LIST_HEAD - lines * LINE + 2) / 2;
        for (int i = 0; i < lines; i++) {
            g.m_280649_(f_96547_, name.get(i), x + 8, ty + i * LINE, MANGA_TEXT, false);
        }
    }

    // One card; hover is the eased 0..1 lift.
    private void drawCard(GuiGraphics g, GuideBoardData.Card c, CardLayout cl, int x, int y, float hover, boolean away) {
        if (away) {
            // The card is out on the sheet; only its nail stays.
            drawNail(g, x + cl.nailX(), y);
            return;
        }
        int h = cl.height();
        InkUi.image(g, SHADOW, x - 2, y + 1, CARD_W + 5, h + 3, 32, 32, 1f, 1f, 1f, 0.8f + hover * 0.2f);
        // The card rises up to 2 px at full hover.
        int top = y - Math.round(hover * 2f);
        float shade = 0.84f + hover * 0.16f;    // darker when idle
        if (banner(c)) {
            float art = 0.86f + hover * 0.14f;
            // The 256x144 source is drawn into 128x72, keeping 16:9.
            InkUi.image(g, c.coverImage(), x, top, CARD_W, BANNER_H,
                    256, 144, art, art, art, 1f);
            // Name caption over the bottom of the banner.
            int capH = cl.name().size() * LINE + 6;
            drawPaper(g, SLIPS[cl.variant()], x, top + BANNER_H - capH, CARD_W, capH, SLIP_TEX, SLIP_TEX, shade);
            int ty = top + BANNER_H - capH + 4;
            for (FormattedCharSequence line : cl.name()) {
                g.m_280649_(f_96547_, line, x + 6, ty, MANGA_TEXT, false);
                ty += LINE;
            }
            drawNail(g, x + cl.nailX(), top);
            return;
        }
        drawPaper(g, SLIPS[cl.variant()], x, top, CARD_W, h, SLIP_TEX, SLIP_TEX, shade);
        // The text cursor moves down past the band and the stamps only when they are present,
        // matching cardHeight.
        int yy = top + 8;
        if (c.coverColor() != null) {
            // Cover colour band.
            float[] b = rgb(COVER_COLORS.getOrDefault(c.coverColor(), UNKNOWN));
            InkUi.image(g, STROKE, x + 4, top + 3, CARD_W - 8, 10, 128, 12, b[0], b[1], b[2], 1f);
            yy += 7;
        }
        if (!c.labels().isEmpty()) {
            int cx = x + 6;
            for (String label : c.labels()) {
                // Stamps run left to right with 2 px between them and no wrapping.
                cx += drawStamp(g, cx, yy, label) + 2;
            }
            yy += STAMP_H + 2;
        }
        for (FormattedCharSequence line : cl.name()) {
            g.m_280649_(f_96547_, line, x + 6, yy, MANGA_TEXT, false);
            yy += LINE;
        }
        // Three short lines mark a card that has a description.
        if (!c.desc().isBlank()) {
            for (int k = 0; k < 3; k++) {
                // Bars are 1 px tall on alternate rows; the last is shorter.
                JjkuGuiBatch.fill(g, x + CARD_W - 12, top + 3 + k * 2,
                        x + CARD_W - 12 + (k == 2 ? 4 : 6), top + 4 + k * 2, MANGA_SOFT);
            }
        }
        drawNail(g, x + cl.nailX(), top);
    }

    private static void drawNail(GuiGraphics g, int x, int y) {
        // Drawn 1 px above y so it overlaps the paper's top edge.
        InkUi.image(g, NAIL, x, y - 1, 8, 8, 8, 8, 1f, 1f, 1f, 1f);
    }

    // Label stamp; returns its width.
    private int drawStamp(GuiGraphics g, int x, int y, String label) {
        // Label name maps through board.labelColors to a colour name, then through LABEL_COLORS; a
        // miss at either step ends at UNKNOWN.
        float[] a = rgb(LABEL_COLORS.getOrDefault(board.labelColors().getOrDefault(label, ""), UNKNOWN));
        // 3 px before the seal, 8 for the seal, 2 of gap, then the text and 4 px after it.
        int w = 17 + f_96547_.m_92895_(label);
        drawTinted(g, STAMP_FRAME, x, y, w, STAMP_H, 128, STAMP_H, a[0], a[1], a[2]);
        InkUi.image(g, SEAL, x + 3, y + 2, 8, 8, 8, 8, a[0], a[1], a[2], 1f);
        g.m_280056_(f_96547_, label, x + 13, y + 2, MANGA_TEXT, false);
        return w;
    }

    // Title slip, hint and Close chip along the top.
    private void drawTopBar(GuiGraphics g, float mx, float my) {
        // 18 px for the seal area, then the title, then 8 px of padding.
        int titleW = 18 + f_96547_.m_92895_(TITLE) + 8;
        // The slip starts 4 px above the canvas so its top edge stays off screen.
        drawPaper(g, SLIPS[0], LIST_GAP, -4, titleW, BAR_H + 4, SLIP_TEX, SLIP_TEX, 0.96f);
        // Red seal before the title.
        float[] shu = rgb(0xFFB5261A);
        InkUi.image(g, SEAL, LIST_GAP + 6, (BAR_H - 8) / 2, 8, 8, 8, 8, shu[0], shu[1], shu[2], 1f);
        g.m_280056_(f_96547_, TITLE, LIST_GAP + 18, (BAR_H - LINE) / 2 + 1, MANGA_TEXT, false);
        int[] close = closeRect();
        int hx = LIST_GAP + titleW + 12;
        // The hint appears only if it fits between the title slip and the close chip with 8 px to
        // spare.
        if (f_96547_.m_92895_(HINT) <= close[0] - 8 - hx) {
            g.m_280056_(f_96547_, HINT, hx, 6, 0xFFA89F8C, false);
        }
        // No hover while a sheet is open, because clicks then go to the sheet.
        boardCloseHover.set(detail == null && inside(close, mx, my) ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
        float h = boardCloseHover.get(now);
        drawPaper(g, SLIPS[1], close[0], close[1], close[2], close[3], SLIP_TEX, SLIP_TEX, 0.80f + h * 0.20f);
        g.m_280056_(f_96547_, CLOSE, close[0] + 6, close[1] + 3, MANGA_TEXT, false);
    }

    private void drawScrollbar(GuiGraphics g) {
        int[] bar = scrollbarRect();
        if (bar == null) return;
        int tw = thumbW(bar);
        // The thumb moves across the track in proportion: halfway through maxScrollX puts it
        // halfway between the track's start and its end minus the thumb width.
        int tx = bar[0] + (bar[2] - tw) * Mth.m_14045_(scrollX.at(now), 0, maxScrollX()) / maxScrollX();
        JjkuGuiBatch.fill(g, bar[0], bar[1], bar[0] + bar[2], bar[1] + bar[3], 0x660C0B0A);
        JjkuGuiBatch.fill(g, tx, bar[1], tx + tw, bar[1] + bar[3],
                InkUi.alpha(MANGA_FILL, barDrag ? 1f : 0.75f));
    }

    // Banner art at 16:9, title beside it when there is room, otherwise below it.
    // Cached per card and width.
    private DetailLayout detailLayout(int w) {
        // Keyed on card identity; an entry built for another width is replaced, so only one width
        // per card is kept.
        DetailLayout cached = detailCache.get(shown);
        if (cached != null && cached.width() == w) return cached;
        GuideBoardData.Card c = shown;
        int inner = w - 2 * SHEET_PAD;
        int y = 30;
        // Without a cover image, imgW stays 0, and the title starts at the left edge 30 px down.
        int imgW = 0, imgH = 0, titleX = 0, titleY = y;
        if (c.coverImage() != null) {
            // Wide sheets get a 256 px banner, others 128 at most. At width 480 the inner width is
            // 444, so the banner is 256x144, and 176 px remain beside it for the title. At width
            // 200 the inner width is 164, so the banner is 128 and the title drops to 30 + 72 + 8
            // = 110.
            imgW = inner >= 420 ? 256 : Math.min(128, inner);
            imgH = imgW * 9 / 16;
            if (inner - imgW - 12 >= 100) {
                titleX = imgW + 12;   // title rides beside the banner
            } else {
                titleY = y + imgH + 8;          // narrow, below the banner
            }
        }
        int titleW = inner - titleX;
        // Title at 2x, wrap budget counts scaled advance.
        var title = f_96547_.m_92923_(Component.m_237113_(c.name()), Math.max(20, titleW / 2));
        int widest = 0;
        for (FormattedCharSequence line : title) widest = Math.max(widest, f_96547_.m_92724_(line));
        // Underline under the widest title line, labels below it.
        int strokeY = titleY + title.size() * (LINE * 2) + 1;
        // Twice the widest line plus 6, at least 24, never wider than the title column.
        int strokeW = Math.min(titleW, Math.max(24, widest * 2 + 6));
        int labelsY = strokeY + 12;
        // With no labels the gap collapses to 10 px.
        int end = labelsY + (c.labels().isEmpty() ? -2 : STAMP_H + 2);
        // With the title beside the banner, the body starts 10 px below whichever is lower, the
        // labels or the banner's bottom.
        int bodyY = Math.max(end, titleX > 0 ? y + imgH : 0) + 10;
        // Markdown body, one wrap pass per structured block.
        List<TextLine> body = new ArrayList<>();
        int by = 0;
        for (GuideBoardText.Block b : GuideBoardText.parse(c.desc())) {
            // A GAP block only adds PARAGRAPH spacing and produces no line.
            if (b.kind() == GuideBoardText.Kind.GAP) { by += PARAGRAPH; continue; }
            int indent = switch (b.kind()) {
                case BULLET -> 10;
                case NUMBER -> 18;
                default -> 0;
            };
            MutableComponent text = Component.m_237119_();
            // A TEXT block counts as a heading only if every span is bold, or if it has no spans.
            boolean heading = b.kind() == GuideBoardText.Kind.TEXT;
            for (GuideBoardText.Span s : b.spans()) {
                heading &= s.bold();
                // Bold is set only for bold spans; a null leaves the style's bold unset.
                Style style = Style.f_131099_.m_131136_(s.bold() ? Boolean.TRUE : null);
                if (s.code()) style = style.m_178520_(CODE & 0xFFFFFF);
                else if (s.bold()) style = style.m_178520_(MANGA_TEXT & 0xFFFFFF);
                text.m_7220_(Component.m_237113_(s.text()).m_130948_(style));
            }
            // Wrap width drops by the indent so bullet and numbered lines keep the right margin.
            var parts = f_96547_.m_92923_(text, Math.max(20, inner - indent));
            // Extra 4 px above a heading, but not when it is the first content.
            if (heading && by > 0) by += 4; // space above a heading
            for (int k = 0; k < parts.size(); k++) {
                // Only a heading's last wrapped line gets an underline, as wide as that line.
                int rule = heading && k == parts.size() - 1 ? f_96547_.m_92724_(parts.get(k)) : 0;
                body.add(new TextLine(by, indent, parts.get(k),
                        k == 0 ? b.kind() : GuideBoardText.Kind.TEXT, b.marker(), rule));
                by += BODY_LINE;
            }
            if (heading) by += 3;   // room for the underline
        }
        DetailLayout d = new DetailLayout(w, 0, y, imgW, imgH, titleX, titleY,
                title, strokeY, strokeW, labelsY, bodyY, List.copyOf(body),
                bodyY + by + 14);
        detailCache.put(c, d);
        return d;
    }

    // Descriptor sheet over everything; it grows out of the clicked card's rect.
    private void drawSheet(GuiGraphics g, float mx, float my) {
        if (shown == null) return;
        float p = sheetOpen.get(now);
        // While closing, the sheet keeps drawing until its progress nearly reaches 0; then shown
        // is cleared and the card's slot returns.
        if (detail == null && p <= 0.01f) {
            shown = null;   // fully closed
            return;
        }
        GuideBoardData.Card c = shown;
        int[] r = detailRect();
        int[] from = cardRect(shownLi, shownCi);
        // Each edge blends from the card's rect to the sheet's rect by p; an x of 100 on the card
        // and 0 on the sheet gives 50 at p = 0.5.
        int cx = lerp(from[0], r[0], p), cy = lerp(from[1], r[1], p);
        int cw = lerp(from[2], r[2], p), ch = lerp(from[3], r[3], p);
        // The dimming rises with p, to 74 % opacity when fully open.
        JjkuGuiBatch.fill(g, 0, 0, refW, refH, InkUi.alpha(0xFF0C0B0A, 0.74f * p)); // dim the board
        InkUi.image(g, SHADOW, cx - 4, cy + 2, cw + 9, ch + 7, 32, 32, 1f, 1f, 1f, 1f);
        drawPaper(g, SHEET, cx, cy, cw, ch, SHEET_TEX_W, SHEET_TEX_H, 0.96f);
        drawNail(g, cx + cw / 2 - 4, cy);
        DetailLayout d = detailLayout(r[2]);
        // Content starts at the sheet's 18 px margin.
        int x = r[0] + 18, max = Math.max(0, d.height() - r[3]);
        // Clamped so a sheet narrowed by a resize never shows past its content.
        int scroll = Mth.m_14045_(detailScroll.at(now), 0, max);
        int y = r[1] - scroll;
        // The body view runs from below the header to 6 px above the sheet's bottom.
        int viewTop = r[1] + SHEET_HEAD, viewBottom = r[1] + r[3] - 6;
        // Body clip follows the growing paper.
        clip(g, Math.max(cx, r[0]), Math.max(cy, viewTop), Math.min(cx + cw, r[0] + r[2]), Math.min(cy + ch, viewBottom));
        if (d.imgW() > 0) {
            // Banner scrolls with the content.
            InkUi.image(g, SHADOW, x - 2, y + d.imgY() + 1,
                    d.imgW() + 5, d.imgH() + 3, 32, 32, 1f, 1f, 1f, 0.9f);
            InkUi.image(g, c.coverImage(), x, y + d.imgY(), d.imgW(), d.imgH(),
                    256, 144, 1f, 1f, 1f, 1f);
            drawNail(g, x + d.imgW() / 2 - 4, y + d.imgY());
        }
        // Underline colour follows the cover colour, or MANGA_SOFT for cards without one.
        float[] ink = rgb(c.coverColor() != null ? COVER_COLORS.getOrDefault(c.coverColor(), UNKNOWN) : MANGA_SOFT);
        InkUi.image(g, STROKE, x + d.titleX(), y + d.strokeY(), d.strokeW(), 8,
                128, 12, ink[0], ink[1], ink[2], 1f);
        for (int i = 0; i < d.title().size(); i++) {
            // Title at double size.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + d.titleX(), y + d.titleY() + i * (LINE * 2), 0);
            g.m_280168_().m_85841_(2f, 2f, 1f);
            g.m_280649_(f_96547_, d.title().get(i), 0, 0, MANGA_TEXT, false);
            g.m_280168_().m_85849_();
        }
        // Stamps align with the title column and advance with 4 px gaps.
        int sx = x + d.titleX();
        for (String label : c.labels()) {
            sx += drawStamp(g, sx, y + d.labelsY(), label) + 4;
        }
        for (TextLine line : d.body()) {
            int ly = y + d.bodyY() + line.y();
            // Skips lines wholly outside the body view.
            if (ly + BODY_LINE < viewTop || ly > viewBottom) continue;
            // Bullet dot or list number in the margin.
            if (line.marker() == GuideBoardText.Kind.BULLET) {
                JjkuGuiBatch.fill(g, x + 3, ly + 3, x + 6, ly + 6, MANGA_SOFT);
            } else if (line.marker() == GuideBoardText.Kind.NUMBER) {
                g.m_280056_(f_96547_, line.number(), x, ly, MANGA_SOFT, false);
            }
            g.m_280649_(f_96547_, line.text(), x + line.indent(), ly, BODY, false);
            // Underline under a heading.
            if (line.rule() > 0) {
                JjkuGuiBatch.fill(g, x, ly + BODY_LINE - 1, x + line.rule(), ly + BODY_LINE,
                        InkUi.alpha(MANGA_SOFT, 0.6f));
            }
        }
        // Fade the edges where text is scrolled out of view.
        if (scroll > 0) {
            JjkuGuiBatch.fillGradient(g, r[0], viewTop, r[0] + r[2], viewTop + 8, 0xE018181C, SHEET_FADE);
        }
        if (scroll < max) {
            JjkuGuiBatch.fillGradient(g, r[0], viewBottom - 12, r[0] + r[2], viewBottom, SHEET_FADE, 0xE018181C);
        }
        unclip(g);
        // Header and chrome, clipped to the paper.
        clip(g, cx, cy, cx + cw, cy + ch);
        // Source list name and a rule under it.
        g.m_280056_(f_96547_, "in list " + detailList, x, r[1] + 8, MANGA_SOFT, false);
        JjkuGuiBatch.fill(g, x, viewTop - 1, x + r[2] - 2 * SHEET_PAD, viewTop, InkUi.alpha(MANGA_SOFT, 0.35f));
        // The thumb is proportional to the visible share of the content, at least 14 px, and moves
        // with scroll over the reduced track.
        if (max > 0) {
            int track = viewBottom - viewTop - 4;
            int thumb = Math.max(14, track * r[3] / d.height());
            int ty = viewTop + 2 + (track - thumb) * scroll / max;
            JjkuGuiBatch.fill(g, r[0] + r[2] - 9, viewTop + 2, r[0] + r[2] - 7, viewTop + 2 + track,
                    InkUi.alpha(MANGA_SOFT, 0.2f));
            JjkuGuiBatch.fill(g, r[0] + r[2] - 9, ty, r[0] + r[2] - 7, ty + thumb, MANGA_SOFT);
        }
        int[] close = detailCloseRect(r);
        // Hover counts only while the card is still open, not during the closing fade.
        sheetCloseHover.set(detail != null && inside(close, mx, my) ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
        JjkuGuiBatch.fill(g, close[0], close[1], close[0] + close[2], close[1] + close[3],
                JujutsuMenuScreen.lerpColor(0xFF2E2E36, MANGA_SOFT, sheetCloseHover.get(now)));
        g.m_280262_();
        g.m_280056_(f_96547_, "Close", close[0] + 6, close[1] + 3, MANGA_TEXT, false);
        unclip(g);
    }

    private static int lerp(int a, int b, float t) {
        // Rounds the scaled difference, so t = 0 gives a and t = 1 gives b exactly.
        return a + Math.round((b - a) * t);
    }

    // Opens a card's sheet, growing from the card.
    private void openCard(int li, int ci) {
        GuideBoardData.BoardList list = board.lists().get(li);
        detail = shown = list.cards().get(ci);
        shownLi = li;
        shownCi = ci;
        detailList = list.name();
        detailScroll.snap(0);
        // The animation starts from wherever the progress stands, so reopening during a close
        // resumes from there.
        sheetOpen.set(1f, 180, Tw.OUT_QUINT, now);
        play(SoundEvents.f_11713_, 1.0f, 0.5f);
    }

    /**
     * Only detail is cleared; shown stays until drawSheet sees the sheet fully closed, so the
     * closing sheet keeps drawing.
     */
    private void closeCard() {
        detail = null;
        sheetOpen.set(0f, 110, Tw.IN_CUBIC, now);
        play(SoundEvents.f_11713_, 1.25f, 0.3f);
    }

    private void play(SoundEvent sound, float pitch, float volume) {
        // The argument order passed here is pitch, then volume.
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    // Game-pixel scissor for a reference-space rect. Pair every call with unclip().
    private void clip(GuiGraphics g, int x1, int y1, int x2, int y2) {
        // Only the start corner is clamped to the canvas; the end is clamped between the start and
        // the canvas edge, so the scissor width and height never go negative.
        x1 = Mth.m_14045_(x1, 0, refW);
        y1 = Mth.m_14045_(y1, 0, refH);
        g.m_280262_();
        // Each corner is multiplied by rs, because the scissor works in game pixels and ignores
        // the pose scale.
        g.m_280588_(Math.round(x1 * rs), Math.round(y1 * rs),
                Math.round(Math.max(x1, Math.min(x2, refW)) * rs), Math.round(Math.max(y1, Math.min(y2, refH)) * rs));
    }

    private static void unclip(GuiGraphics g) {
        // Closes the scissor opened by clip.
        g.m_280262_();
        g.m_280618_();
    }

    private static void drawPaper(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h,
                                  int texW, int texH, float shade) {
        // The blue channel is tinted slightly lower than the others.
        drawTinted(g, tex, x, y, w, h, texW, texH, shade, shade, shade * 0.98f);
    }

    // Tinted paper at any height: top and bottom caps from the texture's halves,
    // the middle repeats the texture's centre band.
    private static void drawTinted(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h,
                                   int texW, int texH, float r, float gr, float b) {
        // Rects under 8 px on either side are skipped entirely.
        if (w < 8 || h < 8) return;
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280246_(r, gr, b, 1f);
        // Top and bottom caps each take up to half the height and half the texture. For h = 41 and
        // texH = 128, top is 21 and bottom 20, with no middle. For h = 200, both are 64.
        int top = Math.min((h + 1) / 2, texH / 2), bottom = Math.min(h / 2, texH / 2);
        row(g, tex, x, y, w, top, 0, texW, texH);
        // The middle is filled in steps of half the texture height, sampled from texH / 4 down.
        // For h = 200 and texH = 128 this gives one 64 px step and one 8 px step.
        for (int oy = top; oy < h - bottom; oy += texH / 2) {
            row(g, tex, x, y + oy, w, Math.min(texH / 2, h - bottom - oy),
                    texH / 4, texW, texH);
        }
        row(g, tex, x, y + h - bottom, w, bottom, texH - bottom, texW, texH);
        // Resets the tint so later draws are untinted.
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    // One horizontal band: stretched when at least as wide as the texture,
    // otherwise built from the texture's two outer edges.
    private static void row(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h, int v,
                            int texW, int texH) {
        // A band at least texW wide stretches the whole texture row across it.
        if (w >= texW) {
            g.m_280411_(tex, x, y, w, h, 0f, v, texW, h, texW, texH);
            return;
        }
        // Narrower bands take the left half from the texture's left edge and the right half from
        // its right edge. For w = 100 and texW = 128 the halves are 50 each, sampled at u 0 and u
        // 78.
        int left = w / 2, right = w - left;
        g.m_280411_(tex, x, y, left, h, 0f, v, left, h, texW, texH);
        g.m_280411_(tex, x + left, y, right, h, texW - right, v, right, h, texW, texH);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        now = Util.m_137550_();
        finishScrolling(); // settle scrolling before hit-testing
        float mx = (float) (mouseX / rs), my = (float) (mouseY / rs);
        // While a sheet is open, every click is consumed. A click on its close chip or outside the
        // sheet closes it, and a click inside does nothing.
        if (detail != null) {
            int[] r = detailRect();
            if (inside(detailCloseRect(r), mx, my) || !inside(r, mx, my)) {
                closeCard();
            }
            return true;
        }
        if (inside(closeRect(), mx, my)) {
            m_7379_();
            return true;
        }
        int[] bar = scrollbarRect();
        // The grab area reaches 3 px above and below the 4 px track.
        if (bar != null && inside(new int[] {bar[0], bar[1] - 3, bar[2], bar[3] + 6}, mx, my)) {
            barDrag = true;
            scrollFromBar(bar, mx);
            return true;
        }
        int[] hit = cardAt(mx, my);
        if (hit != null) {
            openCard(hit[0], hit[1]);
            return true;
        }
        // Dragging from empty board space below the top bar pans; a press inside a list but off
        // its cards does nothing.
        if (listAt(mx, my) < 0 && my >= BAR_H) {
            panning = true;
            return true;
        }
        return false;
    }

    // Thumb under the pointer, the view pans with it at the track's ratio.
    private void scrollFromBar(int[] bar, float mx) {
        // Centres the thumb on the pointer. At bar[0] + tw / 2 this gives 0, and at the track's
        // far end minus half a thumb it gives maxScrollX.
        int tw = thumbW(bar);
        scrollX.snap(Mth.m_14008_((mx - bar[0] - tw / 2.0) / Math.max(1, bar[2] - tw) * maxScrollX(),
                0.0, maxScrollX()));
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (barDrag) {
            int[] bar = scrollbarRect();
            if (bar != null) scrollFromBar(bar, (float) (mouseX / rs));
            return true;
        }
        if (panning) {
            // dragX is in game pixels, so dividing by rs keeps the board under the pointer.
            scrollX.snap(Mth.m_14008_(scrollX.target - dragX / rs, 0.0, maxScrollX()));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        panning = barDrag = false;
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        now = Util.m_137550_();
        if (detail != null) {
            // A positive delta moves content up, so the scroll target falls; each notch moves
            // SHEET_NOTCH px.
            detailScroll.go(Mth.m_14008_(detailScroll.target - delta * SHEET_NOTCH,
                    0.0, maxDetailScroll()), now);
            return true;
        }
        int li = listAt((float) (mouseX / rs), (float) (mouseY / rs));
        // The wheel scrolls the list under the pointer only when m_96638_() is false and that list
        // has range; otherwise it moves the board sideways.
        if (!m_96638_() && li >= 0 && maxListScroll(li) > 0) {
            listScroll[li].go(Mth.m_14008_(listScroll[li].target - delta * LIST_NOTCH,
                    0.0, maxListScroll(li)), now);
        } else {
            scrollX.go(Mth.m_14008_(scrollX.target - delta * BOARD_NOTCH, 0.0, maxScrollX()), now);
        }
        // The wheel is always consumed, even when nothing can move.
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // With a sheet open, escape closes only the sheet; otherwise the key goes to the base
        // handling.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && detail != null) {
            now = Util.m_137550_();
            closeCard();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Hands parent to f_96541_.m_91152_ instead of clearing the screen.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Returns true with no parent; otherwise follows the parent's answer.
        return parent == null || parent.m_7043_();
    }
}
