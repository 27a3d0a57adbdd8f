/*
 * Draws and drives a guide tab. A search strip runs along the top. Below it sits either a chapter
 * sidebar beside a scrolling column of entry cards or, while a query is present, a full-width list
 * of matching cards grouped under chapter bars. Chapters are built once in the constructor. Each
 * frame, drawContents clips to the panel and draws at a local origin, and the draw passes refill
 * renderedCards with the rectangles of visible cards. mouseClicked and drawTooltips hit-test that
 * list, so input always reflects the last drawn frame. The search box responder, clicks, keys and
 * scrolling share the scroll offsets, the selected chapter and expandedCard, and every draw pass
 * reads them.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

/**
 * Card-based guide tab with a chapter sidebar and a search over all entries.
 */
public class InfoTab extends JJKTab {

    // ─── Constants ───────────────────────────────────────────────────────
    private static final Component TITLE = Component.m_237115_("jjku.info_tab.title");
    /**
     * Height of the search strip; the body starts below it, and mouseClicked also uses it as the
     * body top so clicks inside the strip are ignored.
     */
    private static final int SEARCH_H = 16;
    /**
     * Width of the sidebar; mouseClicked and mouseScrolled use the same value to decide whether
     * the cursor is over the sidebar.
     */
    private static final int SIDEBAR_W = 82;
    private static final int SIDEBAR_BTN_H = 14;
    private static final int SIDEBAR_BTN_GAP = 2;
    /**
     * Vertical space added before the first chapter of each new category; the drawing, height and
     * click loops must all add it the same way or hits drift from the drawn buttons.
     */
    private static final int SIDEBAR_CAT_H = 12;
    private static final int SEPARATOR_W = 1;
    /**
     * Height of a collapsed card, which is also the minimum height of an expanded one.
     */
    private static final int CARD_H_COMPACT = 24;
    private static final int CARD_GAP = 2;
    private static final int SCROLL_BAR_W = 3;
    private static final int CONTENT_PAD = 4;

    // ─── Data ────────────────────────────────────────────────────────────
    private final List<GuideData.GuideChapter> chapters;
    /**
     * Index into chapters. Sidebar clicks and arrow keys change it, and drawContentPanel draws
     * nothing if it is out of range.
     */
    private int selectedChapterIndex = 0;

    // ─── State ───────────────────────────────────────────────────────────
    private int sidebarScrollY = 0;
    /**
     * Recomputed on each sidebar draw; mouseScrolled clamps against the value from the last frame.
     */
    private int maxSidebarScrollY = 0;
    private int contentScrollY = 0;
    private int maxContentScrollY = 0;
    /**
     * -1 means no card is expanded. In chapter view this is an entry index within the chapter; in
     * search view it is a position in searchResults. A new query, a chapter change or ESC resets
     * it.
     */
    private int expandedCard = -1;

    // ─── Search ──────────────────────────────────────────────────────────
    private EditBox searchBox;
    private String searchQuery = "";
    /**
     * Replaced as a whole by the search box responder; it is never edited in place.
     */
    private List<GuideData.SearchResult> searchResults = List.of();
    /**
     * True exactly when the trimmed query is non-empty; it switches drawing, click handling and
     * scroll targeting.
     */
    private boolean searchActive = false;

    // ─── Rendered rects (reset each frame) ───────────────────────────────
    private final List<GuideData.RenderedCard> renderedCards = new ArrayList<>();

    // ─── View-local render origin (needed for scissor in menuScissor) ─────
    private int renderOriginX;
    /**
     * Screen position passed to drawContents. Drawing happens inside a translation by this origin,
     * but nested scissor rectangles need absolute coordinates, so the sub-panels add it back.
     */
    private int renderOriginY;

    // ─── Wrapped text cache ──────────────────────────────────────────────
    private final Map<GuideData.GuideEntry, List<FormattedCharSequence>> wrappedTextCache = new IdentityHashMap<>();
    /**
     * Starts at -1 so the first draw pass always clears and records the current width (cardW - 8).
     */
    private int cachedTextWidth = -1;

    /**
     * Builds the chapter list once and sets the content bounds to the whole inside of the window.
     */
    public InfoTab(Minecraft mcIn, JujutsuMenuScreen parentIn,
                   JJKTabType tabType, int index, int extraTabs) {
        super(mcIn, parentIn, tabType, index, extraTabs,
                Items.f_42517_.m_7968_(),
                TITLE, false);
        this.chapters = GuideData.createChapters();
        // Content fills the entire panel
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
    }

    // ─── Tab interface ───────────────────────────────────────────────────

    @Override
    public Component getSubtitle() {
        return Component.m_237113_("Guide \u2014 Select a chapter");
    }

    @Override
    public Component getStatusText() {
        // Counts entries across all chapters on each call; chapters with 4, 5 and 6 entries yield
        // 3 chapters and 15 entries.
        int total = 0;
        for (GuideData.GuideChapter ch : chapters) total += ch.entries.size();
        return Component.m_237113_(chapters.size() + " Chapters | " + total + " Entries");
    }

    @Override
    public Component getHintText() {
        return Component.m_237113_("Type to search | Click to expand");
    }

    @Override
    public ResourceLocation getBackgroundTexture() {
        // A new location object is built on each call.
        return new ResourceLocation(
                "jujutsucraftaddon", "textures/screens/soul_perception_book.png");
    }

    @Override
    public void drawContents(GuiGraphics graphics, int x, int y) {
        // The origin is stored before drawing so the sub-panels and tick can convert local
        // positions back to screen positions.
        renderOriginX = x;
        renderOriginY = y;
        // Clips to the inside width and content height, then translates by the origin so
        // drawCustom works in local coordinates from 0,0; the pop and the closing call undo the
        // translation and the clip in reverse order.
        JujutsuMenuScreen.menuScissor(graphics, x, y,
                x + JujutsuMenuScreen.WINDOW_INSIDE_WIDTH,
                y + JujutsuMenuScreen.getContentHeight());
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        drawCustom(graphics, 0, 0);
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    @Override
    public void addWidgets() {
        // Without a client no widget is added and searchBox stays null, which tick and keyPressed
        // both check.
        if (minecraft == null) return;
        // Created at 0,0 with a placeholder width; tick moves and resizes it once the panel origin
        // is known.
        searchBox = new EditBox(minecraft.f_91062_, 0, 0, 120, 12,
                Component.m_237113_("Search..."));
        searchBox.m_94199_(50);
        searchBox.m_94182_(false);
        searchBox.m_94202_(0xFFDDDDDD);
        // Runs on every text change. Null becomes empty, surrounding spaces are trimmed, and a
        // whitespace-only query leaves search mode. Scroll and expansion are reset because the old
        // offset and index referred to a different list.
        searchBox.m_94151_(query -> {
            searchQuery = query == null ? "" : query.trim();
            searchActive = !searchQuery.isEmpty();
            if (searchActive) {
                searchResults = GuideData.search(chapters, searchQuery);
            } else {
                searchResults = List.of();
            }
            contentScrollY = 0;
            expandedCard = -1;
        });
        addRenderableWidget(searchBox);
    }

    @Override
    public void tick() {
        super.tick();
        // Repositioning waits until drawContents has stored a nonzero origin, so the field sits at
        // 0,0 until the first frame. The x offset of 4 + 16 and the width insideW - 28 place it to
        // the right of the icon drawn at x + 4.
        if (searchBox != null && renderOriginX != 0) {
            int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
            searchBox.m_93674_(insideW - 28);
            searchBox.m_264152_(renderOriginX + 4 + 16, renderOriginY + 4 - 1);
        }
    }

    // ─── Drawing (absolute within menuScissor) ───────────────────────────

    @Override
    protected void drawCustom(GuiGraphics g, int x, int y) {
        // Without a font or any chapters nothing is drawn.
        if (minecraft == null || minecraft.f_91062_ == null || chapters.isEmpty()) return;

        int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int insideH = JujutsuMenuScreen.getContentHeight();
        // Hover uses the cursor position converted to panel-local coordinates by the helpers at
        // the end, not the event coordinates.
        int mouseX = getMouseInsideX();
        int mouseY = getMouseInsideY();

        renderedCards.clear();

        Font font = minecraft.f_91062_;
        // One extra pixel of spacing between wrapped lines.
        int lineH = font.f_92714_ + 1;

        // ── Search bar ──────────────────────────────────────────────────
        int searchH = SEARCH_H;
        // Strip background, inner field area, field outline, icon and a 1 px divider along the
        // bottom edge.
        g.m_280509_(x, y, x + insideW, y + searchH, 0xFF0E0808);
        g.m_280509_(x + 14, y + 2, x + insideW - 6, y + searchH - 2, 0xFF1A1010);
        g.m_280637_(x + 14, y + 2, insideW - 20, 12, 0xFF332222);
        JujutsuMenuScreen.drawGlowString(g, font,
                Component.m_237113_("\uD83D\uDD0D"), x + 4, y + 3, 0xFF888888);
        g.m_280509_(x, y + searchH - 1, x + insideW, y + searchH, 0xFF332222);

        int bodyTop = y + searchH;
        int bodyH = insideH - searchH;

        // Search mode uses the full width for results. Otherwise the sidebar, a 1 px separator and
        // the chapter panel are drawn, the panel starting one pixel further right.
        if (searchActive) {
            drawSearchResults(g, x, bodyTop, insideW, bodyH, mouseX, mouseY, lineH);
        } else {
            drawSidebar(g, x, bodyTop, bodyH, mouseX, mouseY, font);
            g.m_280509_(x + SIDEBAR_W, bodyTop, x + SIDEBAR_W + SEPARATOR_W, bodyTop + bodyH, 0xFF332222);
            // Panel width is the inside width minus 82, 1 and 1; an inside width of 300 would give
            // 216.
            drawContentPanel(g, x + SIDEBAR_W + SEPARATOR_W + 1, bodyTop,
                    insideW - SIDEBAR_W - SEPARATOR_W - 1, bodyH, mouseX, mouseY, lineH);
        }
    }

    // ─── Sidebar ─────────────────────────────────────────────────────────

    private void drawSidebar(GuiGraphics g, int x, int top, int height, int mouseX, int mouseY, Font font) {
        g.m_280509_(x, top, x + SIDEBAR_W, top + height, 0xFF100808);

        // Total sidebar height including category headers
        int totalH = 0;
        String lastCat = "";
        for (GuideData.GuideChapter ch : chapters) {
            if (!ch.category.equals(lastCat)) {
                totalH += SIDEBAR_CAT_H;
                lastCat = ch.category;
            }
            totalH += SIDEBAR_BTN_H + SIDEBAR_BTN_GAP;
        }
        // With totalH 72 and a height of 50 the maximum scroll is 22; content that fits gives 0.
        // The current offset is re-clamped because the height or the list may have changed since
        // the last scroll.
        maxSidebarScrollY = Math.max(0, totalH - height);
        sidebarScrollY = Mth.m_14045_(sidebarScrollY, 0, maxSidebarScrollY);

        // The sidebar clip is given in absolute coordinates, so the stored origin is added to the
        // local ones.
        JujutsuMenuScreen.menuScissor(g, renderOriginX + x, renderOriginY + top,
                renderOriginX + x + SIDEBAR_W, renderOriginY + top + height);

        // Layout starts above the top by the scroll offset. Rows outside the visible band are
        // skipped but still advance cy, keeping positions identical to the click walk in
        // mouseClicked.
        int cy = top - sidebarScrollY;
        lastCat = "";
        for (int i = 0; i < chapters.size(); i++) {
            GuideData.GuideChapter ch = chapters.get(i);

            // Category header
            if (!ch.category.equals(lastCat)) {
                lastCat = ch.category;
                if (cy + SIDEBAR_CAT_H > top && cy < top + height) {
                    JujutsuMenuScreen.drawGlowString(g, font,
                            Component.m_237113_(ch.category), x + 4, cy + 2, 0xFF665544);
                }
                cy += SIDEBAR_CAT_H;
            }

            // Chapter entry button
            if (cy + SIDEBAR_BTN_H > top && cy < top + height) {
                boolean selected = (i == selectedChapterIndex);
                // Hover bounds include both edges of the button.
                boolean hovered = mouseX >= x && mouseX <= x + SIDEBAR_W
                        && mouseY >= cy && mouseY <= cy + SIDEBAR_BTN_H;

                // A selected chapter uses its own accent for the outline and a 2 px stripe on the
                // left.
                int fill = selected ? 0xCC1A0A08 : (hovered ? 0x88180C08 : 0x44100808);
                int edge = selected ? ch.accent : (hovered ? 0xFF443322 : 0xFF221111);

                g.m_280509_(x + 2, cy, x + SIDEBAR_W - 2, cy + SIDEBAR_BTN_H, fill);
                g.m_280637_(x + 2, cy, SIDEBAR_W - 4, SIDEBAR_BTN_H, edge);
                if (selected) g.m_280509_(x + 2, cy, x + 4, cy + SIDEBAR_BTN_H, ch.accent);

                // Truncate title to fit
                String title = ch.title;
                // Characters are dropped until the title plus two dots fits in 70 px, then the
                // dots are added. The loop stops at one character, so a very narrow budget can
                // still overflow.
                int maxTW = SIDEBAR_W - 12;
                if (font.m_92895_(title) > maxTW) {
                    while (title.length() > 1 && font.m_92895_(title + "..") > maxTW)
                        title = title.substring(0, title.length() - 1);
                    title = title + "..";
                }

                int textColor = selected ? 0xFFFFFFFF : (hovered ? 0xFFDDCCBB : 0xFFAA9988);
                JujutsuMenuScreen.drawGlowString(g, font,
                        Component.m_237113_(title), x + 7, cy + 3, textColor);
            }

            cy += SIDEBAR_BTN_H + SIDEBAR_BTN_GAP;
        }

        // Closes the sidebar clip before the scrollbar is drawn at its right edge.
        g.m_280618_();

        if (maxSidebarScrollY > 0) {
            int barX = x + SIDEBAR_W - 3;
            g.m_280509_(barX, top, barX + 2, top + height, 0x22FFFFFF);
            // Thumb height is the visible fraction of the track, at least 8. Height 50 and totalH
            // 72 give 34. At scroll 11 of 22 the thumb sits at top + 8. This branch runs only when
            // totalH exceeds height, so the division is safe.
            int thumbH = Math.max(8, (int)((float)height / totalH * height));
            int thumbY = top + (int)((float)sidebarScrollY / maxSidebarScrollY * (height - thumbH));
            g.m_280509_(barX, thumbY, barX + 2, thumbY + thumbH, 0xFFAA8866);
        }
    }

    // ─── Content panel ──────────────────────────────────────────────────

    private void drawContentPanel(GuiGraphics g, int x, int top, int panelW, int panelH,
                                  int mouseX, int mouseY, int lineH) {
        if (selectedChapterIndex < 0 || selectedChapterIndex >= chapters.size()) return;
        GuideData.GuideChapter ch = chapters.get(selectedChapterIndex);
        Font font = minecraft.f_91062_;
        // Card width removes 4 px padding on each side and the 3 px bar; a panel width of 216
        // gives 205.
        int cardW = panelW - CONTENT_PAD * 2 - SCROLL_BAR_W;

        // Reset wrapped text cache when the width changes
        if (cachedTextWidth != cardW - 8) {
            wrappedTextCache.clear();
            cachedTextWidth = cardW - 8;
        }

        // Calculate total height
        int totalH = 0;
        // Sums the card heights and gaps, removes the trailing gap and adds the 20 px header.
        // Three compact cards give 3 * 26 - 2 + 20 = 96.
        for (int i = 0; i < ch.entries.size(); i++) {
            totalH += getContentCardHeight(ch.entries.get(i), i, cardW, lineH) + CARD_GAP;
        }
        if (!ch.entries.isEmpty()) totalH -= CARD_GAP;

        // Header
        totalH += 20;

        maxContentScrollY = Math.max(0, totalH - panelH);
        contentScrollY = Mth.m_14045_(contentScrollY, 0, maxContentScrollY);

        JujutsuMenuScreen.menuScissor(g, renderOriginX + x, renderOriginY + top,
                renderOriginX + x + panelW, renderOriginY + top + panelH);

        int cy = top - contentScrollY;

        // ── Chapter header ──────────────────────────────────────────────
        g.m_280509_(x + CONTENT_PAD, cy + 2, x + panelW - CONTENT_PAD - SCROLL_BAR_W, cy + 18,
                0xBB000000 | (ch.accent & 0xFFFFFF));
        JujutsuMenuScreen.drawGlowString(g, font,
                Component.m_237113_(ch.title + " \u2014 " + ch.subtitle),
                x + CONTENT_PAD + 4, cy + 5, 0xFFFFFFFF);

        String entryCount = ch.entries.size() + " entries";
        // The entry count is right-aligned against the padding and scrollbar edge.
        int ecW = font.m_92895_(entryCount);
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(entryCount),
                x + panelW - CONTENT_PAD - SCROLL_BAR_W - ecW - 4,
                cy + 5, 0xFFCCBBAA);
        cy += 20;

        // ── Entry cards ─────────────────────────────────────────────────
        for (int i = 0; i < ch.entries.size(); i++) {
            GuideData.GuideEntry entry = ch.entries.get(i);
            boolean isExpanded = (expandedCard == i);
            int thisCardH = getContentCardHeight(entry, i, cardW, lineH);

            // Only cards overlapping the panel are drawn and registered, so clicks and tooltips
            // can only hit visible cards.
            if (cy + thisCardH > top && cy < top + panelH) {
                int cardX = x + CONTENT_PAD;
                GuideData.Rect cr = new GuideData.Rect(cardX, cy, cardW, thisCardH);
                // Hover also requires the cursor to be inside the panel vertically, so parts of a
                // card clipped away by scrolling do not highlight it.
                boolean hovered = mouseX >= cardX && mouseX <= cardX + cardW
                        && mouseY >= cy && mouseY <= cy + thisCardH
                        && mouseY >= top && mouseY <= top + panelH;

                // Registers the card with its chapter and entry indices for hit testing in
                // mouseClicked and drawTooltips.
                renderedCards.add(new GuideData.RenderedCard(entry, cr, selectedChapterIndex, i));

                if (isExpanded) {
                    drawExpandedContentCard(g, cr, entry, ch.accent, lineH);
                } else {
                    drawCompactContentCard(g, cr, entry, hovered, ch.accent);
                }
            }
            cy += thisCardH + CARD_GAP;
        }

        g.m_280618_();

        // Scrollbar
        if (maxContentScrollY > 0) {
            int barX = x + panelW - SCROLL_BAR_W;
            g.m_280509_(barX, top, barX + SCROLL_BAR_W, top + panelH, 0x22FFFFFF);
            // Math.max(1, totalH) keeps the ratio finite; the division by maxContentScrollY below
            // runs only when it is positive.
            int thumbH = Math.max(8, (int)((float)panelH / Math.max(1, totalH) * panelH));
            int thumbY = top + (int)((float)contentScrollY / maxContentScrollY * (panelH - thumbH));
            g.m_280509_(barX, thumbY, barX + SCROLL_BAR_W, thumbY + thumbH, ch.accent);
        }
    }

    // ─── Search results ─────────────────────────────────────────────────

    private void drawSearchResults(GuiGraphics g, int x, int top, int panelW, int panelH,
                                   int mouseX, int mouseY, int lineH) {
        Font font = minecraft.f_91062_;
        int cardW = panelW - CONTENT_PAD * 2 - SCROLL_BAR_W;

        // Reset wrapped text cache when the width changes
        if (cachedTextWidth != cardW - 8) {
            wrappedTextCache.clear();
            cachedTextWidth = cardW - 8;
        }

        // Starts with 14 px for the result-count line and adds a 14 px separator whenever the
        // chapter title changes from the previous result. Compact results from chapters X, X, Y
        // give 14 + 14 + 26 + 26 + 14 + 26 = 120.
        int totalH = 14;
        String lastChapter = "";
        for (int i = 0; i < searchResults.size(); i++) {
            GuideData.SearchResult sr = searchResults.get(i);
            if (!sr.chapter.title.equals(lastChapter)) {
                totalH += 14;  // chapter separator
                lastChapter = sr.chapter.title;
            }
            totalH += getSearchCardHeight(sr.entry, i, cardW, lineH) + CARD_GAP;
        }

        maxContentScrollY = Math.max(0, totalH - panelH);
        contentScrollY = Mth.m_14045_(contentScrollY, 0, maxContentScrollY);

        JujutsuMenuScreen.menuScissor(g, renderOriginX + x, renderOriginY + top,
                renderOriginX + x + panelW, renderOriginY + top + panelH);

        int cy = top - contentScrollY;
        // The header shows the result count and the trimmed query as typed.
        String headerText = searchResults.size() + " results for \"" + searchQuery + "\"";
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(headerText),
                x + CONTENT_PAD + 2, cy + 2, 0xFFAA9988);
        cy += 14;

        lastChapter = "";
        for (int i = 0; i < searchResults.size(); i++) {
            GuideData.SearchResult sr = searchResults.get(i);

            // Chapter separator
            if (!sr.chapter.title.equals(lastChapter)) {
                lastChapter = sr.chapter.title;
                if (cy + 14 > top && cy < top + panelH) {
                    g.m_280509_(x + CONTENT_PAD, cy + 1, x + panelW - CONTENT_PAD - SCROLL_BAR_W,
                            cy + 13, 0x66000000 | (sr.chapter.accent & 0xFFFFFF));
                    JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(sr.chapter.title),
                            x + CONTENT_PAD + 4, cy + 2, 0xFFFFFFFF);
                }
                cy += 14;
            }

            int thisCardH = getSearchCardHeight(sr.entry, i, cardW, lineH);
            if (cy + thisCardH > top && cy < top + panelH) {
                int cardX = x + CONTENT_PAD;
                GuideData.Rect cr = new GuideData.Rect(cardX, cy, cardW, thisCardH);
                boolean hovered = mouseX >= cardX && mouseX <= cardX + cardW
                        && mouseY >= cy && mouseY <= cy + thisCardH
                        && mouseY >= top && mouseY <= top + panelH;

                // Stores the result's original chapter and entry indices, not its list position;
                // mouseClicked maps them back through findSearchResultIndex.
                renderedCards.add(new GuideData.RenderedCard(sr.entry, cr, sr.chapterIdx, sr.entryIdx));

                // In search view expansion is matched against the result position i.
                boolean isExpanded = (expandedCard == i);
                if (isExpanded) {
                    drawExpandedContentCard(g, cr, sr.entry, sr.chapter.accent, lineH);
                } else {
                    drawCompactContentCard(g, cr, sr.entry, hovered, sr.chapter.accent);
                }
            }
            cy += thisCardH + CARD_GAP;
        }

        g.m_280618_();

        if (maxContentScrollY > 0) {
            int barX = x + panelW - SCROLL_BAR_W;
            g.m_280509_(barX, top, barX + SCROLL_BAR_W, top + panelH, 0x22FFFFFF);
            int thumbH = Math.max(8, (int)((float)panelH / Math.max(1, totalH) * panelH));
            int thumbY = top + (int)((float)contentScrollY / maxContentScrollY * (panelH - thumbH));
            g.m_280509_(barX, thumbY, barX + SCROLL_BAR_W, thumbY + thumbH, 0xFFFFAA44);
        }
    }

    // ─── Card rendering ─────────────────────────────────────────────────

    private void drawCompactContentCard(GuiGraphics g, GuideData.Rect r, GuideData.GuideEntry e,
                                        boolean hovered, int accent) {
        Font font = minecraft.f_91062_;

        // Background, a 2 px left stripe (the accent when hovered, otherwise blended 40% toward
        // it) and an outline.
        int fill = hovered ? 0xFF1E1210 : 0xFF140A08;
        g.m_280509_(r.x, r.y, r.x + r.w, r.y + r.h, fill);
        g.m_280509_(r.x, r.y, r.x + 2, r.y + r.h, hovered ? accent : JujutsuMenuScreen.lerpColor(0xFF1A0A0A, accent, 0.4f));
        g.m_280637_(r.x, r.y, r.w, r.h, hovered ? accent : 0xFF2A1515);

        // Badge
        int badgeW = Math.min(r.w / 3, font.m_92895_(e.badge) + 6);
        g.m_280509_(r.x + 4, r.y + 3, r.x + 4 + badgeW, r.y + 12, 0xAA000000 | (accent & 0xFFFFFF));
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(e.badge),
                r.x + 6, r.y + 3, 0xFFFFFFFF);

        // Title
        String title = e.title;
        int titleX = r.x + badgeW + 10;
        // The title budget reserves space at the right for the indicator glyph.
        int maxTW = r.w - badgeW - 24;
        if (font.m_92895_(title) > maxTW) {
            while (title.length() > 1 && font.m_92895_(title + "..") > maxTW)
                title = title.substring(0, title.length() - 1);
            title = title + "..";
        }
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(title),
                titleX, r.y + 3, hovered ? 0xFFFFFFFF : 0xFFFFF5D5);

        // Description preview on line 2
        String desc = e.description;
        int descMaxW = r.w - 10;
        if (font.m_92895_(desc) > descMaxW) {
            while (desc.length() > 1 && font.m_92895_(desc + "..") > descMaxW)
                desc = desc.substring(0, desc.length() - 1);
            desc = desc + "..";
        }
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(desc),
                r.x + 4, r.y + 14, 0xFF887766);

        // Expand indicator
        String indicator = e.hasDetails() ? "\u25B6" : "\u25B7";
        int indW = font.m_92895_(indicator);
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(indicator),
                r.x + r.w - indW - 4, r.y + 3, hovered ? accent : 0xFF554433);
    }

    private void drawExpandedContentCard(GuiGraphics g, GuideData.Rect r, GuideData.GuideEntry e,
                                         int accent, int lineH) {
        Font font = minecraft.f_91062_;

        // Expanded style: background, accent stripe on the left, accent outline and a 2 px accent
        // bar along the top.
        g.m_280509_(r.x, r.y, r.x + r.w, r.y + r.h, 0xFF180C0A);
        g.m_280509_(r.x, r.y, r.x + 2, r.y + r.h, accent);
        g.m_280637_(r.x, r.y, r.w, r.h, accent);
        g.m_280509_(r.x, r.y, r.x + r.w, r.y + 2, accent);

        // Badge + title
        int badgeW = Math.min(r.w / 3, font.m_92895_(e.badge) + 6);
        g.m_280509_(r.x + 4, r.y + 5, r.x + 4 + badgeW, r.y + 14, 0xCC000000 | (accent & 0xFFFFFF));
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(e.badge),
                r.x + 6, r.y + 5, 0xFFFFFFFF);
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(e.title),
                r.x + badgeW + 10, r.y + 5, 0xFFFFF5D0);

        // Collapse indicator
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("\u25BC"),
                r.x + r.w - font.m_92895_("\u25BC") - 4, r.y + 5, accent);

        int textX = r.x + 6;
        int textY = r.y + 18;
        // Text width r.w - 12 matches the cardW - 12 used by the height helpers, so the lines
        // counted for the height are the lines drawn.
        int textW = r.w - 12;

        // Full wrapped text (cached)
        List<FormattedCharSequence> wrapped = getWrappedText(e, textW);

        for (FormattedCharSequence seq : wrapped) {
            // Lines are drawn only between 16 px below the card top and 2 px above its bottom;
            // textY still advances for skipped lines.
            if (textY < r.y + r.h - 2 && textY >= r.y + 16) {
                JujutsuMenuScreen.drawGlowString(g, font, seq, textX, textY, 0xFFCCBBAA);
            }
            textY += lineH;
        }
    }

    // ─── Height helpers ──────────────────────────────────────────────────

    private int getContentCardHeight(GuideData.GuideEntry e, int entryIdx, int cardW, int lineH) {
        // Compact unless this index is the expanded one. Expanded height is 20 + lines * lineH +
        // 4, at least 24; 5 lines at lineH 10 give 74.
        if (expandedCard != entryIdx) return CARD_H_COMPACT;
        int textW = cardW - 12;
        List<FormattedCharSequence> wrapped = getWrappedText(e, textW);
        return Math.max(CARD_H_COMPACT, 20 + wrapped.size() * lineH + 4);
    }

    private int getSearchCardHeight(GuideData.GuideEntry e, int searchIdx, int cardW, int lineH) {
        // Same formula as the chapter view, but the index is the position in searchResults.
        if (expandedCard != searchIdx) return CARD_H_COMPACT;
        int textW = cardW - 12;
        List<FormattedCharSequence> wrapped = getWrappedText(e, textW);
        return Math.max(CARD_H_COMPACT, 20 + wrapped.size() * lineH + 4);
    }

    /** Returns cached wrapped text for an entry, computing it only once per width. */
    private List<FormattedCharSequence> getWrappedText(GuideData.GuideEntry e, int textW) {
        // The lookup ignores textW; the clear on width change is what keeps cached lines matching
        // the current width.
        List<FormattedCharSequence> cached = wrappedTextCache.get(e);
        if (cached != null) return cached;

        // The body is the description, then a blank line and the details when present. Splitting
        // with -1 keeps empty pieces, so "A\n\nB" becomes A, empty, B: each empty piece adds one
        // blank line and each other piece is wrapped to textW.
        StringBuilder body = new StringBuilder(e.description);
        if (e.hasDetails()) {
            body.append("\n\n");
            body.append(e.details);
        }
        String[] paragraphs = body.toString().split("\n", -1);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String p : paragraphs) {
            if (p.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            } else {
                lines.addAll(minecraft.f_91062_.m_92923_(Component.m_237113_(p), textW));
            }
        }
        wrappedTextCache.put(e, lines);
        return lines;
    }

    // ─── Input ───────────────────────────────────────────────────────────

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled.
        if (button != 0) return;
        // Only the vertical coordinate is shifted by the content inset; mouseX is used as given.
        double localY = mouseY - JujutsuMenuScreen.getContentTopInset();

        int bodyTop = SEARCH_H;

        // Sidebar click
        if (!searchActive && mouseX >= 0 && mouseX <= SIDEBAR_W && localY >= bodyTop) {
            int cy = bodyTop - sidebarScrollY;
            String lastCat = "";
            for (int i = 0; i < chapters.size(); i++) {
                GuideData.GuideChapter ch = chapters.get(i);
                if (!ch.category.equals(lastCat)) {
                    lastCat = ch.category;
                    cy += SIDEBAR_CAT_H;
                }
                if (localY >= cy && localY <= cy + SIDEBAR_BTN_H) {
                    // Clicking the already selected chapter keeps its scroll and expansion.
                    if (selectedChapterIndex != i) {
                        selectedChapterIndex = i;
                        contentScrollY = 0;
                        expandedCard = -1;
                    }
                    return;
                }
                cy += SIDEBAR_BTN_H + SIDEBAR_BTN_GAP;
            }
            return;
        }

        // Card click
        for (var card : renderedCards) {
            // Uses the rectangles from the last frame and toggles expansion. In search view the
            // card is converted back to its result position to match what the draw pass compares.
            if (card.rect.contains(mouseX, localY) && localY >= bodyTop) {
                int clickIdx = searchActive ? findSearchResultIndex(card) : card.entryIdx;
                if (expandedCard == clickIdx) {
                    expandedCard = -1;
                } else {
                    expandedCard = clickIdx;
                }
                return;
            }
        }
    }

    /**
     * Linear scan for the result with the same chapter and entry indices; returns -1 when none
     * matches.
     */
    private int findSearchResultIndex(GuideData.RenderedCard card) {
        for (int i = 0; i < searchResults.size(); i++) {
            GuideData.SearchResult sr = searchResults.get(i);
            if (sr.chapterIdx == card.chapterIdx && sr.entryIdx == card.entryIdx) return i;
        }
        return -1;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // A zero delta is left unhandled. Otherwise each notch moves 16 px, and a positive delta
        // scrolls toward the top. Offsets are clamped against the maxima from the last frame.
        if (delta == 0) return false;
        int step = delta > 0 ? -16 : 16;

        if (!searchActive && mouseX >= 0 && mouseX <= SIDEBAR_W) {
            sidebarScrollY = Mth.m_14045_(sidebarScrollY + step, 0, Math.max(0, maxSidebarScrollY));
        } else {
            contentScrollY = Mth.m_14045_(contentScrollY + step, 0, Math.max(0, maxContentScrollY));
        }
        return true;
    }

    @Override
    public void keyPressed(int keyCode, int scanCode, int modifiers) {
        // ESC first clears the query, which makes the responder leave search mode; otherwise it
        // collapses the expanded card. With neither to undo, it falls through like any other key.
        if (keyCode == 256) {  // ESC
            if (searchActive && searchBox != null) {
                searchBox.m_94144_("");
                return;
            }
            if (expandedCard >= 0) {
                expandedCard = -1;
                return;
            }
        }
        // A focused search box takes every remaining key, so arrow navigation works only while the
        // field is unfocused.
        if (searchBox != null && searchBox.m_93696_()) {
            searchBox.m_7933_(keyCode, scanCode, modifiers);
            return;
        }
        // Keyboard nav
        if (keyCode == 265 && !searchActive) {  // Up arrow
            // Clamped to the first chapter; moving resets scroll and expansion like a sidebar
            // click.
            selectedChapterIndex = Math.max(0, selectedChapterIndex - 1);
            contentScrollY = 0; expandedCard = -1;
        } else if (keyCode == 264 && !searchActive) {  // Down arrow
            selectedChapterIndex = Math.min(chapters.size() - 1, selectedChapterIndex + 1);
            contentScrollY = 0; expandedCard = -1;
        }
    }

    @Override
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
        super.drawTooltips(graphics, mouseX, mouseY, offsetX, offsetY);
        if (minecraft == null || minecraft.f_91062_ == null) return;

        // Converts to panel-local coordinates using the same 9 px and 50 px offsets and content
        // inset as the mouse helpers below.
        int localX = mouseX - offsetX - 9;
        int localY = mouseY - offsetY - 50
                - JujutsuMenuScreen.getContentTopInset();
        for (var card : renderedCards) {
            // No tooltips are shown while any card is expanded.
            if (expandedCard >= 0) continue;
            if (card.rect.contains(localX, localY)) {
                // Entries with details show their title plus a prompt; others show their
                // description.
                String tip = card.entry.hasDetails() ? card.entry.title + " \u2014 Click to expand"
                        : card.entry.description;
                graphics.m_280557_(minecraft.f_91062_, Component.m_237113_(tip), mouseX, mouseY);
                return;
            }
        }
    }

    // ─── Mouse helpers ──────────────────────────────────────────────────

    private int getMouseInsideX() {
        // Scales the raw cursor x by the ratio of the two window widths, divides by the render
        // scale, then subtracts the centered window's left edge and a 9 px border. It returns
        // -9999 without a window so nothing hovers.
        if (minecraft == null || minecraft.m_91268_() == null) return -9999;
        double mx = minecraft.f_91067_.m_91589_() * minecraft.m_91268_().m_85445_()
                / minecraft.m_91268_().m_85443_();
        mx /= JujutsuMenuScreen.RENDER_SCALE;
        int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        return (int) Math.floor(mx - guiLeft - 9.0);
    }

    private int getMouseInsideY() {
        // Same conversion for y, subtracting the centered window's top edge, a 50 px offset and
        // the content inset.
        if (minecraft == null || minecraft.m_91268_() == null) return -9999;
        double my = minecraft.f_91067_.m_91594_() * minecraft.m_91268_().m_85446_()
                / minecraft.m_91268_().m_85444_();
        my /= JujutsuMenuScreen.RENDER_SCALE;
        int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        return (int) Math.floor(my - guiTop - 50.0
                - JujutsuMenuScreen.getContentTopInset());
    }
}
