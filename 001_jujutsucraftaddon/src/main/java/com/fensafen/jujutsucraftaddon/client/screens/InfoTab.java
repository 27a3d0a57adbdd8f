/*
 * Renders a guide tab in the menu screen. A search strip sits on top, and below it the tab shows
 * either a scrollable chapter sidebar beside the selected chapter's entry cards, or, while a query
 * is active, a single list of matching cards grouped under chapter headings. Each drawCustom call
 * rebuilds renderedCards with the card rectangles it actually drew, and mouseClicked and
 * drawTooltips hit-test against that list, so input always uses the last frame's layout. Clicking
 * a card toggles expandedCard, which changes that card's height through getCardHeight. Scroll
 * offsets are clamped against maxima that are computed while drawing.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.client.screens.GuideData.GuideChapter;
import com.fensafen.jujutsucraftaddon.client.screens.GuideData.GuideEntry;
import com.fensafen.jujutsucraftaddon.client.screens.GuideData.Rect;
import com.fensafen.jujutsucraftaddon.client.screens.GuideData.RenderedCard;
import com.fensafen.jujutsucraftaddon.client.screens.GuideData.SearchResult;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

public class InfoTab extends JJKTab {
    private static final Component TITLE = Component.m_237115_("jjku.info_tab.title");

    private static final int SEARCH_H = 16;
    private static final String SEARCH_LABEL = "Search";
    private static final int SIDEBAR_W = 82;
    private static final int SIDEBAR_BTN_H = 14;
    private static final int SIDEBAR_BTN_GAP = 2;
    private static final int SIDEBAR_CAT_H = 12;
    private static final int SEPARATOR_W = 1;
    private static final int CARD_H_COMPACT = 24;
    private static final int CARD_GAP = 2;
    private static final int SCROLL_BAR_W = 3;
    private static final int CONTENT_PAD = 4;

    /**
     * Caches, per image name, whether the texture resource exists. An empty Optional records a
     * missing file, so the resource lookup is not repeated every frame.
     */
    private final Map<String, Optional<ResourceLocation>> guideImages = new HashMap<>();

    private final List<GuideChapter> chapters;
    /**
     * Index into chapters. keyPressed clamps it to the list, and mouseClicked only assigns loop
     * indices, so it stays in range.
     */
    private int selectedChapterIndex = 0;
    private int sidebarScrollY;
    /**
     * Both maxima are written during drawing and read when scrolling. Before the first frame they
     * are zero, so any earlier scroll clamps to 0.
     */
    private int maxSidebarScrollY;
    private int contentScrollY;
    private int maxContentScrollY;

    /**
     * Index of the expanded card, or -1 for none. Outside search it is an entry index within the
     * selected chapter; during search it is a position in searchResults. For that reason every
     * chapter change and every query edit resets it.
     */
    private int expandedCard = -1;

    private EditBox searchBox;
    private String searchQuery = "";
    private List<SearchResult> searchResults = List.of();
    /**
     * True exactly when the trimmed query is non-empty. It switches both drawing and input between
     * sidebar mode and search mode.
     */
    private boolean searchActive;

    /**
     * Rebuilt on every drawCustom call with only the cards that overlap the viewport, in the tab's
     * local coordinates. Click and tooltip hit tests read it.
     */
    private final List<RenderedCard> renderedCards = new ArrayList<>();
    /**
     * Maps each entry object to its wrapped description and details, and is valid only for
     * cachedTextWidth. Invalidation tracks cardW - 8 while lines are wrapped to cardW - 12; both
     * follow cardW, so a change in one is a change in the other.
     */
    private final Map<GuideEntry, List<FormattedCharSequence>> wrappedTextCache = new IdentityHashMap<>();
    /**
     * Starting at -1 makes the first draw clear the cache and record the real width.
     */
    private int cachedTextWidth = -1;

    /**
     * Screen-space origin saved by drawContents. Nested scissors need absolute coordinates while
     * drawing happens in translated local space. tick treats an X of 0 as not yet drawn.
     */
    private int renderOriginX;
    private int renderOriginY;

    public InfoTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType tabType,
                   int index, int skillTreeIndex) {
        super(minecraft, screen, tabType, index, skillTreeIndex,
                Items.f_42517_.m_7968_(), TITLE, false);
        // Chapters are built once per tab. Their order decides sidebar grouping, because a
        // category header is emitted whenever a chapter's category differs from the previous
        // chapter's.
        this.chapters = GuideData.createChapters();
        // The bounds span exactly the window interior.
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237113_("Guide: pick a chapter");
    }
    @Override
    public Component getStatusText() {
        // Counts entries across all chapters on every call. For example, chapters with 4, 5 and 2
        // entries give "3 chapters, 11 entries".
        int total = 0;
        for (GuideChapter ch : chapters) total += ch.entries.size();
        return Component.m_237113_(chapters.size() + " chapters, " + total + " entries");
    }

    @Override
    public Component getHintText() {
        return Component.m_237113_("Type to search. Click to open.");
    }

    @Override
    public ResourceLocation getBackgroundTexture() {
        return new ResourceLocation("jujutsucraftaddon",
                "textures/screens/soul_perception_book.png");
    }

    @Override
    public void drawContents(GuiGraphics graphics, int pX, int pY) {
        // Stored before drawing so the sidebar and panels can turn local rectangles back into
        // screen coordinates for their own scissors, and so tick can position the search box.
        renderOriginX = pX;
        renderOriginY = pY;
        JujutsuMenuScreen.menuScissor(graphics, pX, pY, pX + JujutsuMenuScreen.WINDOW_INSIDE_WIDTH,
                pY + JujutsuMenuScreen.getContentHeight());
        graphics.m_280168_().m_85836_();
        // Translates so that drawCustom works from (0,0). The pose is popped afterwards, restoring
        // state for later drawing.
        graphics.m_280168_().m_252880_(pX, pY, 0);
        drawCustom(graphics, 0, 0);
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    @Override
    public void addWidgets() {
        if (minecraft == null) return;

        // Position and width here are placeholders; tick moves and resizes the box once the draw
        // origin is known.
        searchBox = new EditBox(minecraft.f_91062_, 0, 0, 120, 12,
                Component.m_237113_("Search..."));
        searchBox.m_94199_(50);
        searchBox.m_94182_(false);
        searchBox.m_94202_(0xFFDDDDDD);
        // Runs on every text change. It trims the query, recomputes the results, and resets scroll
        // and expansion, because expandedCard indexed the previous result list.
        searchBox.m_94151_(query -> {
            searchQuery = query == null ? "" : query.trim();
            searchActive = !searchQuery.isEmpty();
            searchResults = searchActive ? GuideData.search(chapters, searchQuery) : List.of();
            contentScrollY = 0;
            expandedCard = -1;
        });
        addRenderableWidget(searchBox);
    }

    @Override
    public void tick() {
        super.tick();
        // renderOriginX is 0 until the first draw, so the box is not placed before the origin is
        // known. The box starts 6 px right of the frame's left edge, and its width of insideW -
        // boxLeft - 14 makes it end at insideW - 8, 2 px inside the frame's right edge.
        if (searchBox != null && renderOriginX != 0) {
            int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
            int boxLeft = searchBoxLeft(minecraft.f_91062_);
            searchBox.m_93674_(insideW - boxLeft - 14);
            searchBox.m_264152_(renderOriginX + boxLeft + 6, renderOriginY + 3);
        }
    }

    private static int searchBoxLeft(Font font) {
        // Left edge of the search frame is the padding, plus the label width, plus a 4 px gap. For
        // example, a 33 px label gives 4 + 33 + 4 = 41.
        return CONTENT_PAD + font.m_92895_(SEARCH_LABEL) + 4;
    }

    // ── chrome + layout ──────────────────────────────────────────────

    @Override
    protected void drawCustom(GuiGraphics g, int x, int y) {
        // On this early return renderedCards is not cleared, so it keeps the previous frame's
        // cards.
        if (minecraft == null || minecraft.f_91062_ == null || chapters.isEmpty()) return;

        int insideW = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int insideH = JujutsuMenuScreen.getContentHeight();
        // Mouse position in the same local frame as drawing; it is used only for hover styling.
        int mouseX = this.getMouseInsideX();
        int mouseY = this.getMouseInsideY();

        // Cleared every frame so hit tests never see cards from an older scroll position or from
        // the other mode.
        renderedCards.clear();

        Font font = minecraft.f_91062_;
        // Row pitch for wrapped text is the font's f_92711_ value plus 1.
        int lineH = font.f_92711_ + 1;

        // The background tile overshoots by 2 px on every side so the edges are covered.
        InkUi.tile(g, InkUi.CRUMPLE, x - 2, y - 2, insideW + 4, insideH + 4, 256, 256);

        int boxLeft = searchBoxLeft(font);
        g.m_280509_(x + boxLeft,     y + 2,     x + insideW - 6, y + SEARCH_H - 2, 0xFF050403);
        g.m_280637_(x + boxLeft,     y + 2, insideW - 6 - boxLeft, 12, 0xFF494236);
        g.m_280056_(font, SEARCH_LABEL, x + CONTENT_PAD, y + 4, 0xFFA89F8C, false);

        g.m_280509_(x, y + SEARCH_H - 1, x + insideW, y + SEARCH_H, 0xFF494236);

        // Everything below the 16 px search strip is the body.
        int bodyTop = y + SEARCH_H;
        int bodyH = insideH - SEARCH_H;

        if (searchActive) {
            drawSearchResults(g, x, bodyTop, insideW, bodyH, mouseX, mouseY, lineH);
        } else {
            drawSidebar(g, x, bodyTop, bodyH, mouseX, mouseY, font);
            g.m_280509_(x + SIDEBAR_W, bodyTop, x + SIDEBAR_W + SEPARATOR_W, bodyTop + bodyH, 0xFF494236);
            // The content panel starts one pixel past the separator and takes the remaining width.
            // For example, a 300 px interior gives 300 - 82 - 1 - 1 = 216.
            int contentPanelX = x + SIDEBAR_W + SEPARATOR_W + 1;
            int contentPanelW = insideW - SIDEBAR_W - SEPARATOR_W - 1;
            drawContentPanel(g, contentPanelX, bodyTop, contentPanelW, bodyH, mouseX, mouseY, lineH);
        }
    }

    private void drawSidebar(GuiGraphics g, int x, int top, int height,
                             int mouseX, int mouseY, Font font) {
        g.m_280509_(x, top, x + SIDEBAR_W, top + height, InkUi.alpha(0xFF0C0B0A, 0.8f));

        // This first pass measures the list the same way the drawing pass advances cy, so the
        // scroll maximum matches what is drawn. For example, categories A, A, B give 12 + 16 + 16
        // + 12 + 16 = 72.
        int totalH = 0;
        String lastCat = "";
        for (GuideChapter ch : chapters) {
            if (!ch.category.equals(lastCat)) {
                totalH += SIDEBAR_CAT_H;
                lastCat = ch.category;
            }
            totalH += SIDEBAR_BTN_H + SIDEBAR_BTN_GAP;
        }
        maxSidebarScrollY = Math.max(0, totalH - height);
        // The stored offset is re-clamped because the list or the panel may have shrunk since the
        // last scroll.
        sidebarScrollY = Mth.m_14045_(sidebarScrollY, 0, maxSidebarScrollY);

        // The scissor works in screen space, so the saved origin is added to the local rectangle.
        JujutsuMenuScreen.menuScissor(g, renderOriginX + x, renderOriginY + top,
                renderOriginX + x + SIDEBAR_W, renderOriginY + top + height);

        int cy = top - sidebarScrollY;
        lastCat = "";
        for (int i = 0; i < chapters.size(); i++) {
            GuideChapter ch = chapters.get(i);
            if (!ch.category.equals(lastCat)) {
                lastCat = ch.category;
                // Headers and buttons are drawn only when they overlap the visible band. cy still
                // advances for skipped rows, so later rows keep their positions.
                if (cy + SIDEBAR_CAT_H > top && cy < top + height) {
                    g.m_280056_(font, ch.category, x + CONTENT_PAD, cy + 3, 0xFFA89F8C, false);
                }
                cy += SIDEBAR_CAT_H;
            }

            if (cy + SIDEBAR_BTN_H > top && cy < top + height) {
                boolean selected = i == selectedChapterIndex;
                boolean hovered = mouseX >= x && mouseX <= x + SIDEBAR_W
                        && mouseY >= cy && mouseY <= cy + SIDEBAR_BTN_H;

                if (selected) {
                    g.m_280509_(x + 2, cy, x + SIDEBAR_W - 2, cy + SIDEBAR_BTN_H, 0xFFE8E0CE);
                    g.m_280509_(x + 2, cy, x + 2 + 2, cy + SIDEBAR_BTN_H, 0xFFB5261A);
                } else {
                    g.m_280509_(x + 2, cy, x + SIDEBAR_W - 2, cy + SIDEBAR_BTN_H,
                            hovered ? 0xFF27231D : 0xFF191613);
                    g.m_280637_(x + 2, cy, SIDEBAR_W - 4, SIDEBAR_BTN_H,
                            hovered ? 0xFFA89F8C : 0xFF2A2622);
                }

                String title = ch.title;
                int maxTW = SIDEBAR_W - 12;
                // Truncation drops one character at a time until the text plus ".." fits in maxTW,
                // which is 70 px here. At least one character is kept, so the result can exceed
                // maxTW when even that does not fit.
                if (font.m_92895_(title) > maxTW) {
                    while (title.length() > 1 && font.m_92895_(title + "..") > maxTW) {
                        title = title.substring(0, title.length() - 1);
                    }
                    title += "..";
                }
                g.m_280056_(font, title, x + CONTENT_PAD + 3, cy + 3,
                        selected ? 0xFF0C0B0A : 0xFFEFE9DC, false);
            }

            cy += SIDEBAR_BTN_H + SIDEBAR_BTN_GAP;
        }

        g.m_280618_();

        // The scrollbar is drawn at fixed positions in the sidebar's right edge and does not move
        // with sidebarScrollY.
        if (maxSidebarScrollY > 0) {
            int barX = x + SIDEBAR_W - SCROLL_BAR_W;
            g.m_280509_(barX, top, barX + 2, top + height, 0xFF2A2622);
            // Thumb length is proportional to the visible share, with a minimum of 8 px; height
            // 150 with totalH 300 gives 75. thumbY maps offsets 0..max onto 0..height-thumbH.
            // totalH is positive here because a positive maximum implies totalH > height.
            int thumbH = Math.max(8, (int)((float)height / totalH * height));
            int thumbY = top + (int)((float)sidebarScrollY / maxSidebarScrollY * (height - thumbH));
            g.m_280509_(barX, thumbY, barX + 2, thumbY + thumbH, 0xFFA89F8C);
        }
    }

    private void drawContentPanel(GuiGraphics g, int x, int top, int panelW, int panelH,
                                  int mouseX, int mouseY, int lineH) {
        // With an out-of-range selection nothing is drawn and no cards are registered for the
        // panel.
        if (selectedChapterIndex < 0 || selectedChapterIndex >= chapters.size()) return;
        GuideChapter ch = chapters.get(selectedChapterIndex);
        Font font = minecraft.f_91062_;

        // The card width leaves padding on both sides plus room for the scrollbar gutter.
        int cardW = panelW - CONTENT_PAD * 2 - SCROLL_BAR_W;

        // A width change invalidates the wrapped lines, because the line breaks depend on width.
        if (cachedTextWidth != cardW - 8) {
            wrappedTextCache.clear();
            cachedTextWidth = cardW - 8;
        }

        // Total height is every card height joined by gaps, with the trailing gap removed, plus 20
        // for the chapter heading. For example, three compact cards give 3 * (24 + 2) - 2 + 20 =
        // 96.
        int totalH = 0;
        for (int i = 0; i < ch.entries.size(); i++) {
            totalH += getCardHeight(ch.entries.get(i), i, cardW, lineH) + CARD_GAP;
        }
        if (!ch.entries.isEmpty()) totalH -= CARD_GAP;
        totalH += 20;

        maxContentScrollY = Math.max(0, totalH - panelH);
        contentScrollY = Mth.m_14045_(contentScrollY, 0, maxContentScrollY);

        JujutsuMenuScreen.menuScissor(g, renderOriginX + x, renderOriginY + top,
                renderOriginX + x + panelW, renderOriginY + top + panelH);

        int cy = top - contentScrollY;

        InkUi.section(g, font,
                ch.title + ": " + ch.subtitle,
                x + CONTENT_PAD, cy + 4,
                panelW - CONTENT_PAD - SCROLL_BAR_W - CONTENT_PAD);
        // The entry count is right-aligned against the scrollbar gutter with a 3 px margin.
        String entryCount = ch.entries.size() + " entries";
        int ecW = font.m_92895_(entryCount);
        g.m_280056_(font, entryCount,
                x + panelW - CONTENT_PAD - SCROLL_BAR_W - ecW - 3, cy + 4, 0xFFA89F8C, false);
        cy += 20;

        for (int i = 0; i < ch.entries.size(); i++) {
            GuideEntry entry = ch.entries.get(i);
            // Compared with the entry index, which matches what mouseClicked stores outside
            // search.
            boolean isExpanded = expandedCard == i;
            int thisCardH = getCardHeight(entry, i, cardW, lineH);

            // Off-screen cards are skipped and not registered, so only visible cards can be
            // clicked.
            if (cy + thisCardH > top && cy < top + panelH) {
                int cardX = x + CONTENT_PAD;
                Rect cr = new Rect(cardX, cy, cardW, thisCardH);
                // Hover also requires the pointer to be inside the panel band, so a card that is
                // partly scrolled out does not highlight from outside the viewport.
                boolean hovered = mouseX >= cardX && mouseX <= cardX + cardW
                        && mouseY >= cy && mouseY <= cy + thisCardH
                        && mouseY >= top && mouseY <= top + panelH;

                // Records the chapter and entry indices so that a click can be traced back to this
                // entry.
                renderedCards.add(new RenderedCard(entry, cr, selectedChapterIndex, i));

                if (isExpanded) {
                    drawExpandedContentCard(g, cr, entry, ch.accent, lineH);
                } else {
                    drawCompactContentCard(g, cr, entry, hovered, ch.accent);
                }
            }
            cy += thisCardH + CARD_GAP;
        }

        g.m_280618_();

        if (maxContentScrollY > 0) {
            int barX = x + panelW - SCROLL_BAR_W;
            g.m_280509_(barX, top, barX + 3, top + panelH, 0xFF2A2622);
            // Math.max(1, ...) guards the division, though totalH is at least 20 here.
            int thumbH = Math.max(8, (int)((float)panelH / Math.max(1, totalH) * panelH));
            int thumbY = top + (int)((float)contentScrollY / maxContentScrollY * (panelH - thumbH));
            g.m_280509_(barX, thumbY, barX + 3, thumbY + thumbH, 0xFFA89F8C);
        }
    }

    private void drawSearchResults(GuiGraphics g, int x, int top, int panelW, int panelH,
                                   int mouseX, int mouseY, int lineH) {
        Font font = minecraft.f_91062_;
        int cardW = panelW - CONTENT_PAD * 2 - SCROLL_BAR_W;

        if (cachedTextWidth != cardW - 8) {
            wrappedTextCache.clear();
            cachedTextWidth = cardW - 8;
        }

        // Height starts at 14 for the result-count line and adds 14 for each chapter heading.
        // Results from one chapter share a heading only when they are adjacent in searchResults.
        // Unlike chapter mode, the trailing gap is kept.
        int totalH = 14;
        String lastChapter = "";
        for (int i = 0; i < searchResults.size(); i++) {
            SearchResult sr = searchResults.get(i);
            if (!sr.chapter.title.equals(lastChapter)) {
                totalH += 14;
                lastChapter = sr.chapter.title;
            }
            // getCardHeight receives the result position i, so during search expansion is tracked
            // per result position.
            totalH += getCardHeight(sr.entry, i, cardW, lineH) + CARD_GAP;
        }
        maxContentScrollY = Math.max(0, totalH - panelH);
        contentScrollY = Mth.m_14045_(contentScrollY, 0, maxContentScrollY);

        JujutsuMenuScreen.menuScissor(g, renderOriginX + x, renderOriginY + top,
                renderOriginX + x + panelW, renderOriginY + top + panelH);

        int cy = top - contentScrollY;

        // For example, one match for "fire" shows "1 result for: fire".
        String headerText = searchResults.size() + (searchResults.size() == 1 ? " result" : " results")
                + " for: " + searchQuery;
        g.m_280056_(font, headerText, x + CONTENT_PAD + 2, cy + 3, 0xFFA89F8C, false);
        cy += 14;

        lastChapter = "";
        for (int i = 0; i < searchResults.size(); i++) {
            SearchResult sr = searchResults.get(i);

            if (!sr.chapter.title.equals(lastChapter)) {
                lastChapter = sr.chapter.title;
                if (cy + 14 > top && cy < top + panelH) {
                    InkUi.section(g, font, sr.chapter.title, x + CONTENT_PAD, cy + 1,
                            panelW - CONTENT_PAD - SCROLL_BAR_W - CONTENT_PAD);
                }
                cy += 14;
            }

            int thisCardH = getCardHeight(sr.entry, i, cardW, lineH);

            if (cy + thisCardH > top && cy < top + panelH) {
                int cardX = x + CONTENT_PAD;
                Rect cr = new Rect(cardX, cy, cardW, thisCardH);
                boolean hovered = mouseX >= cardX && mouseX <= cardX + cardW
                        && mouseY >= cy && mouseY <= cy + thisCardH
                        && mouseY >= top && mouseY <= top + panelH;

                // Stores the result's own chapter and entry indices, which findSearchResultIndex
                // later uses to recover the position i.
                renderedCards.add(new RenderedCard(sr.entry, cr, sr.chapterIdx, sr.entryIdx));

                boolean isExpanded;
                isExpanded = expandedCard == i;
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
            g.m_280509_(barX, top, barX + 3, top + panelH, 0xFF2A2622);
            int thumbH = Math.max(8, (int)((float)panelH / Math.max(1, totalH) * panelH));
            int thumbY = top + (int)((float)contentScrollY / maxContentScrollY * (panelH - thumbH));
            g.m_280509_(barX, thumbY, barX + 3, thumbY + thumbH, 0xFFA89F8C);
        }
    }

    // ── content card rendering ───────────────────────────────────────

    private void drawCompactContentCard(GuiGraphics g, Rect r, GuideEntry e,
                                        boolean hovered, int accent) {
        Font font = minecraft.f_91062_;
        // Compact cards are a fixed 24 px: a badge and title row near the top, and one truncated
        // description line at y + 14.
        g.m_280509_(r.x, r.y, r.x + r.w, r.y + r.h,
                hovered ? 0xFF27231D : InkUi.alpha(0xFF191613, 0.9f));
        g.m_280637_(r.x, r.y, r.w, r.h, hovered ? 0xFFA89F8C : 0xFF494236);

        int badgeW = drawBadge(g, font, e.badge, r.x + CONTENT_PAD, r.y + 3, r.w);

        String title = e.title;
        int titleX = r.x + badgeW + CONTENT_PAD + 6;
        // The title budget is the card width minus the badge and 24 px, which leaves room for the
        // indicator on the right.
        int maxTW = r.w - badgeW - CONTENT_PAD * 6;
        if (font.m_92895_(title) > maxTW) {
            while (title.length() > 1 && font.m_92895_(title + "..") > maxTW) {
                title = title.substring(0, title.length() - 1);
            }
            title += "..";
        }
        g.m_280056_(font, title, titleX, r.y + 4, 0xFFEFE9DC, false);

        String desc = e.description;
        int descMaxW = r.w - CONTENT_PAD * 2 - 2;
        if (font.m_92895_(desc) > descMaxW) {
            while (desc.length() > 1 && font.m_92895_(desc + "..") > descMaxW) {
                desc = desc.substring(0, desc.length() - 1);
            }
            desc += "..";
        }
        g.m_280056_(font, desc, r.x + CONTENT_PAD, r.y + 14, 0xFFA89F8C, false);

        // "+" appears only for entries with details. An empty indicator has zero width and draws
        // nothing.
        String indicator = e.hasDetails() ? "+" : "";
        int indW = font.m_92895_(indicator);
        g.m_280056_(font, indicator, r.x + r.w - indW - CONTENT_PAD, r.y + 4,
                hovered ? 0xFFEFE9DC : 0xFFA89F8C, false);
    }

    private void drawExpandedContentCard(GuiGraphics g, Rect r, GuideEntry e, int accent,
                                         int lineH) {
        Font font = minecraft.f_91062_;

        g.m_280509_(r.x, r.y, r.x + r.w, r.y + r.h, 0xFF191613);
        g.m_280637_(r.x, r.y, r.w, r.h, 0xFFE8E0CE);
        // A 2 px strip along the left edge marks the card as expanded.
        g.m_280509_(r.x, r.y, r.x + 2, r.y + r.h, 0xFFB5261A);

        int badgeW = drawBadge(g, font, e.badge, r.x + CONTENT_PAD, r.y + 5, r.w);

        g.m_280056_(font, e.title, r.x + badgeW + CONTENT_PAD + 6, r.y + 6, 0xFFEFE9DC, false);

        g.m_280056_(font, "-", r.x + r.w - font.m_92895_("-") - CONTENT_PAD, r.y + 6, 0xFFEFE9DC, false);

        int textX = r.x + CONTENT_PAD + 2;
        // The body starts 18 px below the card top, under the header row. The expanded title above
        // it is not truncated.
        int textY = r.y + CONTENT_PAD + 14;
        int textW = r.w - CONTENT_PAD * 2 - 4;

        ResourceLocation image = guideImage(e);
        // The image is scaled from its 640x360 source to at most 240 px wide, keeping the source
        // ratio, and the text resumes 4 px below it.
        if (image != null) {
            int imgW = guideImageWidth(textW);
            int imgH = guideImageHeight(textW);
            g.m_280262_();
            RenderSystem.enableBlend();
            g.m_280411_(image, textX, textY, imgW, imgH,
                    0f, 0f, GUIDE_IMAGE_SRC_W, GUIDE_IMAGE_SRC_H,
                    GUIDE_IMAGE_SRC_W, GUIDE_IMAGE_SRC_H);
            g.m_280637_(textX - 1, textY - 1, imgW + 2, imgH + 2, 0xFF494236);
            textY += imgH + 4;
        }

        List<FormattedCharSequence> wrapped = getWrappedText(e, textW);

        for (FormattedCharSequence seq : wrapped) {
            // Lines are drawn only inside the card body. The lower bound keeps text out of the
            // header row, and the upper bound stops 2 px above the card bottom.
            if (textY < r.y + r.h - 2 && textY >= r.y + CONTENT_PAD + 12) {
                g.m_280649_(font, seq, textX, textY, 0xFFEFE9DC, false);
            }
            textY += lineH;
        }
    }

    /**
     * Image width is min(textW, 240) and the height follows the source ratio with integer
     * division. For example, textW 180 gives 180 x 101 (180 * 360 / 640).
     */
    private static final int GUIDE_IMAGE_MAX_W = 240;
    private static final int GUIDE_IMAGE_SRC_W = 640;
    private static final int GUIDE_IMAGE_SRC_H = 360;

    private static int guideImageWidth(int textW) {
        return Math.min(textW, GUIDE_IMAGE_MAX_W);
    }

    private static int guideImageHeight(int textW) {
        return guideImageWidth(textW) * GUIDE_IMAGE_SRC_H / GUIDE_IMAGE_SRC_W;
    }

    /**
     * Returns null when the entry names no image or the texture at textures/gui/guide/<name>.png
     * is absent. Either outcome is cached by name.
     */
    private ResourceLocation guideImage(GuideEntry e) {
        if (e.image == null || minecraft == null) return null;
        return guideImages.computeIfAbsent(e.image, name -> {
            ResourceLocation rl = new ResourceLocation("jujutsucraftaddon",
                    "textures/gui/guide/" + name + ".png");
            return minecraft.m_91098_().m_213713_(rl).isPresent() ? Optional.of(rl) : Optional.empty();
        }).orElse(null);
    }

    private static int drawBadge(GuiGraphics g, Font font, String badge, int x, int y, int cardW) {
        // Badge width is the label width plus 6, capped at a third of the card, and the label is
        // passed to the font with badgeW - 4 as its limit. The width is returned so callers can
        // place the title after the badge.
        int badgeW = Math.min(cardW / 3, font.m_92895_(badge) + 6);
        g.m_280509_(x, y, x + badgeW, y + 10, 0xFF27231D);
        g.m_280637_(x, y, badgeW, 10, 0xFF5A5244);
        g.m_280056_(font, font.m_92834_(badge, badgeW - 4), x + 3, y + 1, 0xFFEFE9DC, false);
        return badgeW;
    }

    private int getCardHeight(GuideEntry e, int cardIdx, int cardW, int lineH) {
        // Unexpanded cards are always 24 px. cardIdx must use the same index space as
        // expandedCard: the entry index in chapter mode, the result position in search.
        if (expandedCard != cardIdx) return CARD_H_COMPACT;

        int textW = cardW - CONTENT_PAD * 2 - 4;
        // The image block is absent when guideImage() returns null (no file or
        // missing resource), so the reported height must match the render path.
        int imageBlock = guideImage(e) != null ? guideImageHeight(textW) + 4 : 0;
        List<FormattedCharSequence> wrapped = getWrappedText(e, textW);
        // Expanded height is 8 px of padding + 12 header + image block + lines * lineH + 4, with
        // 24 as the minimum. For example, five lines at lineH 10 with no image give 8 + 12 + 50 +
        // 4 = 74.
        return Math.max(CARD_H_COMPACT, CONTENT_PAD * 2 + 12 + imageBlock + wrapped.size() * lineH + 4);
    }

    private List<FormattedCharSequence> getWrappedText(GuideEntry e, int textW) {
        // The cache is keyed by entry identity only. Callers clear it on a width change before
        // asking.
        List<FormattedCharSequence> cached = wrappedTextCache.get(e);
        if (cached != null) return cached;

        // The body is the description, then a blank line and the details when there are any.
        StringBuilder body = new StringBuilder(e.description);
        if (e.hasDetails()) {
            body.append("\n\n").append(e.details);
        }

        // Splitting with limit -1 keeps trailing empty strings, and each empty paragraph becomes
        // one blank row. So "desc\n\ndetails" yields desc, a blank row, then details.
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

    // ── input ────────────────────────────────────────────────────────

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return;

        // Subtracting the top inset puts localY in the drawing's frame, where the body begins at
        // SEARCH_H.
        double localY = mouseY - JujutsuMenuScreen.getContentTopInset();
        int bodyTop = SEARCH_H;

        // Sidebar clicks replay drawSidebar's layout walk. Any click in the sidebar column is
        // consumed, even one that lands between buttons.
        if (!searchActive && mouseX >= 0 && mouseX <= SIDEBAR_W && localY >= bodyTop) {
            int cy = bodyTop - sidebarScrollY;
            String lastCat = "";
            for (int i = 0; i < chapters.size(); i++) {
                GuideChapter ch = chapters.get(i);
                if (!ch.category.equals(lastCat)) {
                    lastCat = ch.category;
                    cy += SIDEBAR_CAT_H;
                }
                // The bounds are inclusive. The 2 px gap means the next button starts 2 px below
                // this one's last counted row.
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

        // Hit tests use the rectangles from the last drawn frame. The bodyTop check ignores clicks
        // on the search strip over cards that are partly scrolled out of view.
        for (RenderedCard card : renderedCards) {
            if (card.rect.contains(mouseX, localY) && localY >= bodyTop) {
                // Maps the card into expandedCard's index space; in search mode that is the result
                // position.
                int clickIdx = searchActive ? findSearchResultIndex(card) : card.entryIdx;
                // Clicking the expanded card collapses it, and clicking any other card replaces
                // it, so at most one card is expanded at a time.
                expandedCard = expandedCard == clickIdx ? -1 : clickIdx;
                return;
            }
        }
    }

    /**
     * Linear scan for the result with the same chapter and entry. It returns -1 when there is
     * none, and the toggle then leaves no card expanded.
     */
    private int findSearchResultIndex(RenderedCard card) {
        for (int i = 0; i < searchResults.size(); i++) {
            SearchResult sr = searchResults.get(i);
            if (sr.chapterIdx == card.chapterIdx && sr.entryIdx == card.entryIdx) return i;
        }
        return -1;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (delta == 0) return false;
        // Each notch moves 16 px, and a positive delta scrolls up by lowering the offset.
        int step = delta > 0 ? -16 : 16;

        // The sidebar takes the wheel only outside search and when the pointer is over its column.
        // Any nonzero delta returns true.
        if (!searchActive && mouseX >= 0 && mouseX <= SIDEBAR_W) {
            sidebarScrollY = Mth.m_14045_(sidebarScrollY + step, 0, Math.max(0, maxSidebarScrollY));
        } else {
            contentScrollY = Mth.m_14045_(contentScrollY + step, 0, Math.max(0, maxContentScrollY));
        }
        return true;
    }

    @Override
    public void keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key 256 works in stages. It first clears an active search, and the listener then resets
        // state; otherwise it collapses an expanded card. With neither, it falls through.
        if (keyCode == 256) {
            if (searchActive && searchBox != null) {
                searchBox.m_94144_("");
                return;
            }
            if (expandedCard >= 0) {
                expandedCard = -1;
                return;
            }
        }

        // While the search box has focus it receives every other key, so the chapter stepping
        // below does not run.
        if (searchBox != null && searchBox.m_93696_()) {
            searchBox.m_7933_(keyCode, scanCode, modifiers);
            return;
        }

        // Keys 265 and 264 step the chapter selection back and forward, clamped to the list, and
        // reset scroll and expansion. They do nothing during search.
        if (keyCode == 265 && !searchActive) {
            selectedChapterIndex = Math.max(0, selectedChapterIndex - 1);
            contentScrollY = 0;
            expandedCard = -1;
        } else if (keyCode == 264 && !searchActive) {
            selectedChapterIndex = Math.min(chapters.size() - 1, selectedChapterIndex + 1);
            contentScrollY = 0;
            expandedCard = -1;
        }
    }

    // ── tooltip ──────────────────────────────────────────────────────

    @Override
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
        super.drawTooltips(graphics, mouseX, mouseY, offsetX, offsetY);
        if (minecraft == null || minecraft.f_91062_ == null) return;

        // Maps screen coordinates into the local frame that card rectangles use, by subtracting
        // the offsets, the 9 px left margin, the 50 px top margin and the inset. getMouseInsideX
        // and getMouseInsideY use the same constants.
        int localX = mouseX - offsetX - 9;
        int localY = mouseY - offsetY - 50 - JujutsuMenuScreen.getContentTopInset();

        for (RenderedCard card : renderedCards) {
            // No tooltip is shown while any card is expanded.
            if (expandedCard >= 0) break;
            if (card.rect.contains(localX, localY)) {
                // Cards with details show the title plus a click hint; others show their full
                // description, which the compact card may have cut short.
                String tip = card.entry.hasDetails()
                        ? card.entry.title + " (click to open)" : card.entry.description;
                List<String> lines = ProgressionTab.fitNote(
                        minecraft.f_91062_, List.of(tip), card.rect.w - 14);
                int noteH = InkUi.noteHeight(lines);

                int bodyTop = 18;
                int bodyBottom = JujutsuMenuScreen.getContentHeight() - 2;
                // The note goes in the half of the body opposite the card. A card centred below
                // the midpoint gets the note at y 18; otherwise it sits at the bottom.
                int noteY = card.rect.y + card.rect.h / 2 > (bodyTop + bodyBottom) / 2
                        ? bodyTop : bodyBottom - noteH;

                InkUi.note(graphics, minecraft.f_91062_, lines,
                        offsetX + 9 + card.rect.x,
                        offsetY + 50 + JujutsuMenuScreen.getContentTopInset() + noteY);
                return;
            }
        }
    }

    private int getMouseInsideX() {
        // Returns -9999 when there is no window, so every hover check fails.
        if (minecraft == null || minecraft.m_91268_() == null) return -9999;
        // Scales the raw cursor x by the ratio of the two window dimensions, divides by the menu's
        // render scale, then subtracts the centred window's left edge and the 9 px margin.
        double mx = minecraft.f_91067_.m_91589_() * minecraft.m_91268_().m_85445_()
                / minecraft.m_91268_().m_85443_();
        int guiLeft = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        mx /= JujutsuMenuScreen.RENDER_SCALE;
        return (int) Math.floor(mx - guiLeft - 9.0);
    }

    private int getMouseInsideY() {
        if (minecraft == null || minecraft.m_91268_() == null) return -9999;
        double my = minecraft.f_91067_.m_91594_() * minecraft.m_91268_().m_85446_()
                / minecraft.m_91268_().m_85444_();
        int guiTop = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        my /= JujutsuMenuScreen.RENDER_SCALE;
        // Mirrors the X conversion but subtracts the 50 px top margin and the content inset, so
        // the result lines up with drawCustom's y of 0.
        return (int) Math.floor(my - guiTop - 50.0
                - JujutsuMenuScreen.getContentTopInset());
    }
}
