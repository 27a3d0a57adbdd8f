package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;
import com.mojang.math.Axis;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/**
 * Guild → Members sub-view: the member roster (rank pickers, ban, kick,
 * leader appointment, owner transfer, invite) and the Banned sub-mode (unban,
 * ban by name). It owns its data plus the column geometry shared by the
 * buttons and the drawn rows, so the two stay aligned.
 */
final class GuildMembersView
{
    private static final int ROW_H = 16;
    /**
     * Rows start 4px below the sub-mode pills, which span y 28 to 42. The parchment in drawSheet
     * starts at TOP - 4 so that it meets the pills.
     */
    private static final int TOP = 46;
    /** The rank seal's width; the column layout right-anchors around it. */
    private static final int BADGE_W = 72;
    /** Right-anchored trailing action columns (ban, kick, leader, owner);
        a column's slotX is -1 when it is not reserved. */
    private static final int[] SLOT_W = {26, 16, 30, 38};
    /** Longest stamp, for budgeting the date column before it is measured. */
    private static final String DATE_SAMPLE = "Sep 30, 2026";
    /** Rotations for the seals (degrees) so a stack leans like stamped ones. */
    private static final float[] SEAL_TILT = {-1.5F, 1.0F, -0.5F, 1.5F};

    /** Row rect, the member it shows, and the rank picker hotspot (or null). */
    private record Row(int[] rect, ClanMember member, GuildTab.Btn badge)
    {
    }

    /**
     * The name is the banned map's value and is only displayed. The map key goes to the Unban
     * request instead.
     */
    private record BannedRow(int[] rect, String name)
    {
    }

    private final GuildTab tab;
    /**
     * The view outlives rebuilds, so the chosen mode and both scroll offsets persist until
     * changed.
     */
    private boolean showBanned = false;
    private int memberScroll = 0;
    private int bannedScroll = 0;
    private final List<Row> rows = new ArrayList<>();
    private final List<BannedRow> bannedRows = new ArrayList<>();
    /** Left edge of the action column whose button a row draws; -1 = absent. */
    private final int[] slotX = new int[4];
    private int badgeX;
    private int dateX;
    private int nameRight;
    private boolean canInvite;
    private boolean canBan;
    /**
     * Set by whichever build ran last, so drawSheet rules exactly the slots that mode laid out,
     * even when fewer entries fill them.
     */
    private int visibleRows = 1;

    GuildMembersView(GuildTab tab)
    {
        this.tab = tab;
    }

    /** Members / Banned toggle rects, right-anchored in the panel. */
    private int[] subPillRect(int which)
    {
        int w = tab.innerW();
        // The pills are right-anchored. For w = 300, Banned sits at x 216 and Members at 150.
        int bannedX = w - 8 - 76;
        return which == 0
            ? new int[] {bannedX - 4 - 62, 28, 62, 14}
            : new int[] {bannedX, 28, 76, 14};
    }

    /** Invite / ban name-field geometry, shared with its button so the
        field and the button stay aligned on a resize. */
    private static int[] fieldRect(int w, int H)
    {
        // The field takes the width left after the 64px button, a 4px gap and a 6px right margin.
        // For w = 300, the field spans 6 to 226 and the button spans 230 to 294.
        return new int[] {6, H - 20, w - 6 - 64 - 10, 16};
    }

    private static int[] fieldBtnRect(int w, int H)
    {
        int[] f = fieldRect(w, H);
        return new int[] {f[0] + f[2] + 4, f[1], 64, 16};
    }

    /**
     * The roster in display order: owner first, then by rank priority, then
     * alphabetical (case-insensitive) so the same member always lands in the
     * same row.
     */
    private static List<ClanMember> sortedMembers(ClanData clan)
    {
        // Sorts a copy, so the clan's own member map keeps its order.
        List<ClanMember> list = new ArrayList<>(clan.getMembers().values());
        list.sort(Comparator
            .comparingInt((ClanMember m) -> clan.isOwner(m.getPlayerId()) ? 0 : 1)
            .thenComparingInt(m -> {
                ClanRank r = clan.getRank(m.getRankId());
                // A member whose rank id no longer resolves sorts after every known rank.
                return r != null ? r.getPriority() : Integer.MAX_VALUE;
            })
            .thenComparing(m -> m.getPlayerName() != null ? m.getPlayerName() : "",
                String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    void build(ClanData clan)
    {
        rows.clear();
        bannedRows.clear();
        UUID me = tab.me();
        int w = tab.innerW();
        int H = JujutsuMenuScreen.getContentHeight();
        // Both flags are kept in fields because draw also reads them to choose the hint lines.
        canInvite = me != null && clan.hasPermission(me, ClanPermission.INVITE);
        canBan = me != null && clan.hasPermission(me, ClanPermission.BAN);
        // The pill callbacks rebuild at once, so the other mode's rows and buttons are built
        // straight away.
        tab.pill("Members", subPillRect(0), !showBanned, () -> {
            showBanned = false;
            tab.rebuildNow();
        });
        tab.pill("Banned (" + clan.getBannedPlayers().size() + ")", subPillRect(1), showBanned, () -> {
            showBanned = true;
            tab.rebuildNow();
        });
        if (showBanned)
        {
            buildBanned(clan, w, H);
        }
        else
        {
            buildMembers(clan, me, w, H);
        }
    }

    private void buildMembers(ClanData clan, UUID me, int w, int H)
    {
        boolean canKick = me != null && clan.hasPermission(me, ClanPermission.KICK);
        boolean canAssign = me != null && clan.hasPermission(me, ClanPermission.ASSIGN_RANKS);
        boolean canLead = me != null && clan.hasPermission(me, ClanPermission.TRANSFER_LEADERSHIP);
        boolean isOwner = me != null && clan.isOwner(me);
        // This order must match SLOT_W: ban, kick, leader, owner. A false entry leaves its slotX
        // at -1.
        layoutColumns(w, new boolean[] {canBan, canKick, canLead, isOwner});
        // The roles I may hand out, best first; computed once for the loop.
        List<String> assignable = new ArrayList<>();
        if (me != null)
        {
            for (Map.Entry<String, ClanRank> e : GuildTab.sortedRanks(clan))
            {
                // Owner and leader are never offered in the picker. They are reached through the
                // Owner and Lead buttons.
                if (!"owner".equals(e.getKey()) && !"leader".equals(e.getKey())
                    && clan.canAssignRank(me, e.getKey()))
                {
                    assignable.add(e.getKey());
                }
            }
        }
        List<ClanMember> list = sortedMembers(clan);
        // With the invite field, 24px is kept below the rows, otherwise 18px for the hint line.
        // For H = 200 with invite: (176 - 46) / 16 = 8 rows.
        int bottom = canInvite ? H - 24 : H - 18;
        int visible = Math.max(1, (bottom - TOP) / ROW_H);
        visibleRows = visible;
        memberScroll = tab.registerScroll(new int[] {w - 6, TOP, 3, visible * ROW_H},
            memberScroll, visible, list.size(), v -> memberScroll = v);

        // The last page stops at the end of the list and may show fewer than visible rows.
        for (int vi = 0; vi < visible && memberScroll + vi < list.size(); vi++)
        {
            ClanMember m = list.get(memberScroll + vi);
            int[] row = {6, TOP + vi * ROW_H, w - 16, ROW_H - 1};
            UUID target = m.getPlayerId();
            boolean isMe = target.equals(me);
            // The owner and yourself are never acted on, whatever canActOn answers.
            boolean outranks = !isMe && !clan.isOwner(target) && me != null
                && clan.canActOn(me, target);
            String uuid = target.toString();
            String name = m.getPlayerName();
            int by = row[1] + 2;
            // Trailing action buttons, one per reserved column; the bare X
            // names its verb in the tooltip.
            if (outranks && canBan)
            {
                // canBan reserved column 0 in layoutColumns, so slotX[0] is a real position here.
                tab.button("Ban", new int[] {slotX[0], by, SLOT_W[0], 12}, -5226432,
                    () -> tab.send((byte) 15, uuid, "")).onSheet()
                    .tip("Ban " + name);
            }
            if (outranks && canKick)
            {
                tab.button("X", new int[] {slotX[1], by, SLOT_W[1], 12}, -5226432,
                    () -> tab.send((byte) 4, uuid, "")).onSheet()
                    .tip("Kick " + name);
            }
            if (!isMe && me != null && clan.canAppointLeader(me, target))
            {
                tab.button("Lead", new int[] {slotX[2], by, SLOT_W[2], 12}, -11900240,
                    () -> tab.send((byte) 8, uuid, "")).onSheet()
                    .tip("Make " + name + " a leader");
            }
            // Only the owner reserved column 3, which is why this button keys on isOwner.
            if (isOwner && !isMe)
            {
                // Owner-only button; asks for confirmation before transferring.
                tab.button("Owner", new int[] {slotX[3], by, SLOT_W[3], 12}, -5214160,
                    () -> tab.openConfirm("Make " + name + " the new owner of the clan? You become a leader.",
                        "Transfer", -5226432,
                        () -> tab.send((byte) 21, uuid, ""))).onSheet();
            }
            // The rank seal itself opens the rank picker.
            GuildTab.Btn badge = null;
            if (outranks && canAssign)
            {
                // Each row needs its own copy, because the member's current rank is removed from
                // it.
                List<String> choices = new ArrayList<>(assignable);
                choices.remove(m.getRankId());
                // When the member's own rank is the only assignable one, no hotspot is made. The
                // seal then draws without the " v" marker.
                if (!choices.isEmpty())
                {
                    List<String> labels = new ArrayList<>();
                    for (String id : choices)
                    {
                        ClanRank r = clan.getRank(id);
                        labels.add(r != null ? r.getName() : id);
                    }
                    // labels and choices share one order, so the picked index i selects the
                    // matching rank id.
                    badge = tab.hotspot(new int[] {badgeX, by, BADGE_W, 12},
                        () -> tab.openChoice("Choose a rank for " + name, labels,
                            i -> tab.send((byte) 7, uuid, choices.get(i))));
                }
            }
            rows.add(new Row(row, m, badge));
        }

        if (canInvite)
        {
            EditBox box = tab.field("invite", fieldRect(w, H), "", 16,
                "Player name to invite...", true);
            tab.button("Invite", fieldBtnRect(w, H), -11892134, () -> {
                String n = box.m_94155_().trim();
                // The text stays in the field when send returns false, so it can be retried.
                if (!n.isEmpty() && tab.send((byte) 1, n, ""))
                {
                    box.m_94144_("");
                }
            });
        }
    }

    /**
     * Lays out the row columns from the panel's right edge: the reserved
     * action slots, the rank seal, the join date when there is room for it,
     * and what the name still gets.
     */
    private void layoutColumns(int w, boolean[] reserve)
    {
        Font font = tab.font();
        int x = w - 10 - 2; // panel edge minus the scrollbar gutter
        // Reserved slots are taken right to left in array order, each followed by a 3px gap. For w
        // = 300 with all four: ban at 262, kick at 243, lead at 210, owner at 169, and the seal at
        // 94.
        for (int s = 0; s < SLOT_W.length; s++)
        {
            if (!reserve[s])
            {
                slotX[s] = -1;
            }
            else
            {
                x -= SLOT_W[s];
                slotX[s] = x;
                x -= 3;
            }
        }
        // A 6px gap separates the seal from whatever column comes before it.
        badgeX = x - BADGE_W;
        x = badgeX - 6;
        int dw = font.m_92895_(DATE_SAMPLE);
        // The date column appears only if the name still keeps at least 90px to its left.
        if (x - dw - 6 >= 90)
        {
            dateX = x - dw;
            nameRight = dateX - 6;
        }
        else
        {
            dateX = -1;
            nameRight = x;
        }
    }

    private void buildBanned(ClanData clan, int w, int H)
    {
        List<Map.Entry<String, String>> list = new ArrayList<>(clan.getBannedPlayers().entrySet());
        // The bottom reserve keys on canBan because only the ban field occupies this mode's
        // footer.
        int bottom = canBan ? H - 24 : H - 18;
        int visible = Math.max(1, (bottom - TOP) / ROW_H);
        visibleRows = visible;
        bannedScroll = tab.registerScroll(new int[] {w - 6, TOP, 3, visible * ROW_H},
            bannedScroll, visible, list.size(), v -> bannedScroll = v);

        for (int vi = 0; vi < visible && bannedScroll + vi < list.size(); vi++)
        {
            Map.Entry<String, String> e = list.get(bannedScroll + vi);
            int[] row = {6, TOP + vi * ROW_H, w - 16, ROW_H - 1};
            String id = e.getKey();
            if (canBan)
            {
                // Unban ends at w - 12, the same right edge as the member action columns.
                tab.button("Unban", new int[] {w - 12 - 52, row[1] + 2, 52, 12}, -11892134,
                    () -> tab.send((byte) 20, id, "")).onSheet();
            }
            bannedRows.add(new BannedRow(row, e.getValue()));
        }

        if (canBan)
        {
            EditBox box = tab.field("banName", fieldRect(w, H), "", 16,
                "Player name to ban (online)...", true);
            tab.button("Ban", fieldBtnRect(w, H), -5226432, () -> {
                String n = box.m_94155_().trim();
                if (!n.isEmpty() && tab.send((byte) 14, n, ""))
                {
                    box.m_94144_("");
                }
            });
        }
    }

    private void drawSheet(GuiGraphics g, int w)
    {
        // One parchment ground for the member / banned roster, ruled
        // between rows so the sheet reads as a page.
        InkUi.paper(g, 3, TOP - 4, w - 11, visibleRows * ROW_H + 7, 0.97f);
        for (int i = 0; i < visibleRows; i++)
        {
            GuildTab.rule(g, 6, TOP + i * ROW_H + ROW_H - 1, w - 16);
        }
    }

    void draw(GuiGraphics g, Font font, ClanData clan, int w, int H)
    {
        drawSheet(g, w);
        if (showBanned)
        {
            g.m_280056_(font, "Banned players", 8, 31, -1054244, false);
            if (bannedRows.isEmpty())
            {
                g.m_280056_(font, "No banned players.", 10, 50, -12962772, false);
            }
            for (BannedRow r : bannedRows)
            {
                g.m_280056_(font, font.m_92834_(r.name(), w - 90), r.rect()[0] + 6, r.rect()[1] + 4,
                    -15987958, false);
            }
            if (!canBan)
            {
                g.m_280056_(font, "Your rank cannot ban or unban players.", 8, H - 14, -5726324, false);
            }
            return;
        }
        // Counts the whole clan, not only the rows on screen.
        int online = 0;
        for (ClanMember m : clan.getMembers().values())
        {
            if (GuildTab.isOnline(m.getPlayerId()))
            {
                online++;
            }
        }
        g.m_280056_(font, "Online " + online + " / " + clan.getMemberCount(), 8, 31, -1054244, false);
        // The English locale keeps month names in the form DATE_SAMPLE budgeted for.
        SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        for (int i = 0; i < rows.size(); i++)
        {
            Row row = rows.get(i);
            int[] r = row.rect();
            ClanMember m = row.member();
            if (tab.hovered(r))
            {
                g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], InkUi.alpha(1840914, 0.08f));
            }
            // Presence: a filled dot when online, a ring when offline.
            if (GuildTab.isOnline(m.getPlayerId()))
            {
                g.m_280509_(r[0] + 4, r[1] + 5, r[0] + 9, r[1] + 10, -13669574);
            }
            else
            {
                InkUi.image(g, GuildTab.TEX_RING, r[0] + 3, r[1] + 4, 7, 7, 32, 32, 0.32f, 0.30f, 0.26f, 1f);
            }
            // Column rule: the name never runs under its own join date, and
            // the seal sits in a fixed column so stacked seals line up.
            boolean isOwner = clan.isOwner(m.getPlayerId());
            boolean isLeader = "leader".equals(m.getRankId());
            String prefix = isOwner ? "\u2605 " : isLeader ? "\u2606 " : "";
            // The name keeps at least 10px even when the columns leave it less.
            g.m_280056_(font, font.m_92834_(prefix + m.getPlayerName(),
                Math.max(10, nameRight - (r[0] + 14))), r[0] + 14, r[1] + 4,
                isOwner ? -4905446 : -15987958, false);
            // A non-positive join time has no date drawn.
            if (dateX >= 0 && m.getJoinedAt() > 0L)
            {
                g.m_280056_(font, fmt.format(new Date(m.getJoinedAt())), dateX, r[1] + 4,
                    -12962772, false);
            }
            // Every member wears the seal of their current rank; seals that
            // open the rank picker get a " v" marker.
            ClanRank rank = clan.getRank(m.getRankId());
            // A rank id that does not resolve shows the raw id.
            String rankName = rank != null ? rank.getName() : String.valueOf(m.getRankId());
            boolean hov = row.badge() != null && row.badge().hovered();
            // The picker seal trims 10px more to make room for " v".
            String label = row.badge() != null
                ? font.m_92834_(rankName, BADGE_W - 16) + " v"
                : font.m_92834_(rankName, BADGE_W - 6);
            // The tilt cycles by screen row, so every fourth row repeats.
            drawSeal(g, font, badgeX, r[1] + 2, label, m.getRankId(), SEAL_TILT[i % SEAL_TILT.length], hov);
        }
        if (!canInvite)
        {
            g.m_280056_(font, "Your rank cannot invite players.", 8, H - 14, -5726324, false);
        }
    }

    /** A rank seal in the badge column, tilted so a stack of seals reads as
        seals and not cells of a table: filled for the owner, otherwise the
        frame texture tinted in the rank's colour. */
    private static void drawSeal(GuiGraphics g, Font font, int x, int y, String label,
                                 String rankId, float tilt, boolean hovered)
    {
        boolean owner = "owner".equals(rankId);
        int color = rankColor(rankId);
        g.m_280168_().m_85836_();
        // Pivot on the seal's centre.
        g.m_280168_().m_252880_(x + 36.0F, y + 6.0F, 0.0F);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
        if (owner)
        {
            // Coordinates here are relative to the pivot. The 72x12 seal spans -36..36 by -6..6.
            g.m_280509_(-36, -6, 36, 6, color);
        }
        else
        {
            if (hovered)
            {
                g.m_280509_(-36, -6, 36, 6, InkUi.alpha(color, 0.18f));
            }
            InkUi.image(g, GuildTab.TEX_FRAME, -36, -6, 72, 12, 128, 36,
                (color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, 1f);
        }
        g.m_280056_(font, label, -font.m_92895_(label) / 2, -4,
            owner ? -1515314 : color, false);
        g.m_280168_().m_85849_();
    }

    /** The seal's ink colour, by rank identity. Ids, not names, so renamed
        ranks keep their colour. */
    private static int rankColor(String rankId)
    {
        // A null id gets the default colour.
        switch (rankId != null ? rankId : "")
        {
            case "owner":
            case "leader":
                return -4905446;
            case "officer":
                return -15987958;
            default:
                return -10857914;
        }
    }
}
