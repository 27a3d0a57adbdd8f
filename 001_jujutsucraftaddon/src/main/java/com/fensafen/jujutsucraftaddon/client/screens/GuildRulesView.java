package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/**
 * Guild → Rules sub-view: the clan's numbered rules (20 max) on a pinned
 * note, reorderable and removable by anyone cleared for
 * {@link ClanPermission#EDIT_SETTINGS}. Owns its geometry.
 */
final class GuildRulesView
{
    /**
     * The row rects are 13 high, leaving the last pixel for the rule line.
     */
    private static final int ROW_H = 14;
    private static final int TOP = 44;
    private static final int NOTE_TOP = 28;
    /** Floor for how many ruled lines the note shows, so a short list still
        gets a full-looking sheet. */
    private static final int MIN_NOTE_ROWS = 5;

    private final GuildTab tab;
    private int scroll = 0;
    /**
     * The fifth entry is the rule index, so draw maps each row to its rule after scrolling.
     */
    private final List<int[]> rowRects = new ArrayList<>(); // x, y, w, h, rule index
    private boolean canEdit;
    private int textRight;
    private int noteRows = MIN_NOTE_ROWS;

    GuildRulesView(GuildTab tab)
    {
        this.tab = tab;
    }

    /** The note column: capped in width and centred on wide tabs. Build and
        draw both use it, so the rows stay on the note. */
    private int noteW()
    {
        // For innerW 400, the width is 386 and noteX clamps to 3. For innerW 800, the width caps
        // at 560 and noteX is 112.
        return Math.min(tab.innerW() - 14, 560);
    }

    private int noteX()
    {
        return Math.max(3, (tab.innerW() - noteW()) / 2 - 8);
    }

    void build(ClanData clan)
    {
        rowRects.clear();
        UUID me = tab.me();
        canEdit = me != null && clan.hasPermission(me, ClanPermission.EDIT_SETTINGS);
        List<String> rules = clan.getRules();
        // The list scrolls inside the note; the note grows with the rules up
        // to the visible row count.
        int w = tab.innerW();
        int H = JujutsuMenuScreen.getContentHeight();
        int bottom = canEdit ? H - 24 : H - 18;
        int visible = Math.max(1, (bottom - TOP) / ROW_H);
        // The note is at least five rows but never taller than the visible area. With 9 visible: 2
        // rules give 5 rows, 12 rules give 9.
        noteRows = Math.min(visible, Math.max(rules.size(), MIN_NOTE_ROWS));

        int nx = noteX();
        int right = nx + noteW() - 6;
        scroll = tab.registerScroll(new int[] {nx + noteW() + 2, TOP, 3, visible * ROW_H},
            scroll, visible, rules.size(), v -> scroll = v);
        // Reserves room for the three 16px buttons spaced 18 apart (right - 52 to right) plus a
        // gap.
        textRight = canEdit ? right - 54 - 4 : right;
        for (int vi = 0; vi < visible && scroll + vi < rules.size(); vi++)
        {
            int idx = scroll + vi;
            String text = rules.get(idx);
            int y = TOP + vi * ROW_H;
            rowRects.add(new int[] {nx + 3, y, noteW() - 8, 13, idx});
            if (canEdit)
            {
                int x = right - 16;
                // Remove, move down and move up, right to left.
                tab.button("X", new int[] {x, y + 1, 16, 11}, -5226432,
                    () -> tab.send((byte) 23, String.valueOf(idx), text)).onSheet();
                x -= 18;
                // The first rule has no up button and the last has no down button. Their slots
                // stay empty so the buttons line up across rows.
                if (idx < rules.size() - 1)
                {
                    tab.button("v", new int[] {x, y + 1, 16, 11}, -11184777,
                        () -> tab.send((byte) 24, idx + ",1", text)).onSheet();
                }
                x -= 18;
                if (idx > 0)
                {
                    tab.button("^", new int[] {x, y + 1, 16, 11}, -11184777,
                        () -> tab.send((byte) 24, idx + ",-1", text)).onSheet();
                }
            }
        }
        // Matches the 20-rule cap shown in draw. The add field disappears at the cap.
        if (canEdit && rules.size() < 20)
        {
            int[] f = {6, H - 20, w - 6 - 60 - 10, 16};
            EditBox box = tab.field("newRule", f, "", 100, "New rule...", true);
            tab.button("Add", new int[] {f[0] + f[2] + 4, f[1], 60, 16}, -11892134, () -> {
                String t = box.m_94155_().trim();
                if (!t.isEmpty() && tab.send((byte) 22, t, ""))
                {
                    box.m_94144_("");
                }
            });
        }
    }

    void draw(GuiGraphics g, Font font, ClanData clan, int w, int H)
    {
        List<String> rules = clan.getRules();
        // The note sheet and its pin go down first.
        int nx = noteX();
        int nw = noteW();
        GuildTab.sheet(g, nx, NOTE_TOP, nw, 16 + noteRows * ROW_H + 4, 0.98f, -0.4f);
        GuildTab.pin(g, nx + nw / 2, NOTE_TOP);
        g.m_280056_(font, "Rules " + rules.size() + " / 20", nx + 7, 33, -15987958, false);
        if (rules.isEmpty())
        {
            g.m_280056_(font, canEdit ? "No rules yet. Add the first rule below." : "No rules yet.",
                nx + 9, 47, -12962772, false);
        }
        for (int[] r : rowRects)
        {
            int i = r[4];
            if (i >= rules.size())
            {
                // Skipping here keeps the index within rules if the list shrank after build.
                continue; // stale row recorded for a rule that just left the list
            }
            g.m_280056_(font, (i + 1) + ".", r[0] + 4, r[1] + 3, -4905446, false);
            int tx = r[0] + 22;
            String full = rules.get(i);
            String shown = full;
            if (font.m_92895_(full) > textRight - tx)
            {
                // Clamped at 0 so a narrow text column still yields a valid width. The tooltip
                // restores the full text.
                shown = font.m_92834_(full, Math.max(0, textRight - tx - font.m_92895_("..."))) + "...";
                if (tab.hovered(new int[] {tx, r[1], textRight - tx, r[3]}))
                {
                    tab.tooltip(full);
                }
            }
            g.m_280056_(font, shown, tx, r[1] + 3, -15987958, false);
            GuildTab.rule(g, r[0], r[1] + ROW_H - 1, r[2]);
        }
        if (canEdit && rules.size() >= 20)
        {
            g.m_280056_(font, "Rule limit reached. Remove a rule to add a new one.", 8, H - 16, -5726324, false);
        }
        else if (!canEdit)
        {
            g.m_280056_(font, "Your rank cannot edit rules.", 8, H - 14, -5726324, false);
        }
    }
}
