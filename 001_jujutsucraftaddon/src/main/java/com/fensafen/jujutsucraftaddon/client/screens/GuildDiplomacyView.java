/*
 * Shows a clan's allies and incoming alliance requests as one scrollable list, and lets members
 * with the diplomacy permission act on them. Each call to build rebuilds that list from the clan
 * data and keeps only the rows that fit. It records those rows, with their rectangles, in parallel
 * lists and registers the row buttons and the name field with the tab. The draw method then paints
 * the war banner and exactly those recorded rows, so build must run before draw. The scroll offset
 * persists between builds.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/**
 * The diplomacy sub-view inside the Guild tab: the war banner with
 * status and score, the allied clans with break, the incoming alliance
 * requests with accept/decline, and the ally/war field that takes a
 * clan name.
 */
final class GuildDiplomacyView {
    private final GuildTab tab;
    private int scroll = 0;
    /**
     * Index i of shown pairs with index i of shownRects; draw relies on both lists having the same
     * length.
     */
    private final List<Item> shown = new ArrayList<>();
    private final List<int[]> shownRects = new ArrayList<>();
    private boolean canDiplo;
    /**
     * Set by build so that draw can size the list panel to the rows that fit.
     */
    private int visibleRows = 1;

    GuildDiplomacyView(GuildTab tab) { this.tab = tab; }

    private static final int ROW_H = 14, TOP = 56;
    private static final int HEADER = 0, ALLY = 1, REQUEST = 2, EMPTY = 3;

    private record Item(int kind, String id, String name) {}

    /**
     * Each section always has a header, followed by either a placeholder or its entries; for
     * example, no allies and two requests gives five items.
     */
    private static List<Item> items(ClanData clan) {
        List<Item> l = new ArrayList<>();
        Map<String, String> allies = clan.getAlliedClans();
        l.add(new Item(HEADER, "", "Allies (" + allies.size() + ")"));
        if (allies.isEmpty()) l.add(new Item(EMPTY, "", "No allies yet."));
        for (Map.Entry<String, String> e : allies.entrySet()) l.add(new Item(ALLY, e.getKey(), e.getValue()));
        Map<String, String> reqs = clan.getIncomingAllyRequests();
        l.add(new Item(HEADER, "", "Alliance requests (" + reqs.size() + ")"));
        if (reqs.isEmpty()) l.add(new Item(EMPTY, "", "No open requests."));
        for (Map.Entry<String, String> e : reqs.entrySet()) l.add(new Item(REQUEST, e.getKey(), e.getValue()));
        return l;
    }

    void build(ClanData clan) {
        shown.clear(); shownRects.clear();
        UUID me = tab.me();
        // A null player id yields no permission, so no buttons, no field and the rank notice
        // instead.
        canDiplo = me != null && clan.hasPermission(me, ClanPermission.DIPLOMACY);
        int w = tab.innerW(), H = JujutsuMenuScreen.getContentHeight();
        List<Item> items = items(clan);
        // Leaves 24 pixels for the field row when it is shown, 18 for the notice otherwise; for
        // example, H = 200 with permission gives bottom 176 and visible = 120 / 14 = 8 rows.
        int bottom = canDiplo ? H - 24 : H - 18;
        int visible = Math.max(1, (bottom - TOP) / ROW_H);
        visibleRows = visible;
        // The track sits at the right edge, 3 wide and as tall as the visible rows; the returned
        // offset is used for this build, and later scrolling writes through the callback.
        scroll = tab.registerScroll(new int[]{w - 6, TOP, 3, visible * ROW_H}, scroll, visible, items.size(), v -> scroll = v);
        for (int vi = 0; vi < visible && scroll + vi < items.size(); vi++) {
            Item it = items.get(scroll + vi);
            int y = TOP + vi * ROW_H;
            shown.add(it);
            shownRects.add(new int[]{6, y, w - 16, ROW_H - 1});
            if (canDiplo) {
                int right = w - 12;
                if (it.kind() == ALLY) {
                    // Breaking needs confirmation; only then is action 12 sent with the ally's id.
                    tab.button("Break", new int[]{right - 48, y + 1, 48, ROW_H - 2}, 0xFFB04040,
                            () -> tab.openConfirm("End the alliance with " + it.name() + "?", "Break", 0xFFB04040,
                                    () -> tab.send((byte) 12, it.id(), ""))).onSheet();
                } else if (it.kind() == REQUEST) {
                    tab.button("Decline", new int[]{right - 50, y + 1, 50, ROW_H - 2}, 0xFFB04040,
                            () -> tab.send((byte) 11, it.id(), "")).onSheet();
                    // Accept sits left of Decline with a 4 pixel gap, at right - 104.
                    tab.button("Accept", new int[]{right - 50 - 4 - 50, y + 1, 50, ROW_H - 2}, 0xFF4A8A5A,
                            () -> tab.send((byte) 10, it.id(), "")).onSheet();
                }
            }
        }
        // Start field: clan name + ally/war actions.
        if (canDiplo) {
            // Leaves room for two 48 pixel buttons plus gaps; for example, w = 300 gives a 184
            // wide field, Ally at x 194 and War at x 246.
            int[] f = new int[]{6, H - 20, w - 6 - 96 - 4 - 10, 16};
            EditBox box = tab.field("diploTarget", f, "", 10, "Clan name...", true);
            tab.button("Ally", new int[]{f[0] + f[2] + 4, f[1], 48, 16}, 0xFF4A8A5A, () -> {
                String n = box.m_94155_().trim();
                // The field is emptied only when send reports success.
                if (!n.isEmpty() && tab.send((byte) 9, n, "")) box.m_94144_("");
            });
            tab.button("War", new int[]{f[0] + f[2] + 4 + 48 + 4, f[1], 48, 16}, 0xFFB04040, () -> {
                String n = box.m_94155_().trim();
                if (n.isEmpty()) return;
                tab.openConfirm("Declare war on " + n + "?", "War", 0xFFB04040, () -> {
                    // The draft is cleared only if the confirmed send succeeds.
                    if (tab.send((byte) 13, n, "")) tab.clearDraft("diploTarget");
                });
            });
        }
    }

    void draw(GuiGraphics g, Font font, ClanData clan, int w, int H) {
        boolean war = clan.isAtWar();
        // War/peace banner above the list.
        int top = 28;
        InkUi.paper(g, 6, top, w - 12, 22, war ? 1f : 0.74f);
        int textX = 12;
        if (war) {
            InkUi.image(g, InkUi.STAMP, 10, top + 3, 16, 16, 64, 64, 1f, 1f, 1f, 1f);
            textX = 30;
        }
        String state = war ? "At war with " + clan.getWarOpponentName() : "At peace.";
        String score = war ? clan.getWarScore() + " / 25 kills" : "";
        int scoreW = font.m_92895_(score);
        // The status is cut to the width left beside the score; at peace the score is empty and
        // takes no width.
        g.m_280056_(font, font.m_92834_(state, w - 18 - textX - scoreW), textX, 35, war ? 0xFFB5261A : 0xFF0C0B0A, false);
        if (war) g.m_280056_(font, score, w - 12 - scoreW, 35, 0xFF0C0B0A, false);

        InkUi.paper(g, 3, TOP - 3, w - 11, visibleRows * ROW_H + 5, 0.97f);
        for (int i = 0; i < shown.size(); i++) {
            Item it = shown.get(i);
            int[] r = shownRects.get(i);
            if (it.kind() == HEADER) {
                g.m_280056_(font, it.name(), r[0] + 2, r[1] + 3, 0xFFB5261A, false);
                GuildTab.rule(g, r[0], r[1] + ROW_H - 2, r[2]);
            } else if (it.kind() == EMPTY) {
                g.m_280056_(font, it.name(), r[0] + 10, r[1] + 3, 0xFF3A342C, false);
            } else {
                // Reserves 52 pixels for Break (48 + 4) or 108 for Accept and Decline (50 + 4 + 50
                // + 4), with at least 10 pixels kept for the name.
                int nameW = r[2] - 20 - (canDiplo ? (it.kind() == ALLY ? 52 : 108) : 0);
                g.m_280056_(font, font.m_92834_(it.name(), Math.max(10, nameW)), r[0] + 10, r[1] + 3, 0xFF0C0B0A, false);
                GuildTab.rule(g, r[0], r[1] + ROW_H - 1, r[2]);
            }
        }
        if (!canDiplo) g.m_280056_(font, "Your rank cannot manage diplomacy.", 8, H - 14, 0xFFA89F8C, false);
    }
}
