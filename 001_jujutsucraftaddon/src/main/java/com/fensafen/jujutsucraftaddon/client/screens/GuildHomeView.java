package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.clan.ClanBuffs;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanLevel;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.client.ClanBannerRender;
import com.mojang.math.Axis;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The clan home view: a banner panel (emblem, level seal, name, XP bar,
 * founding date) beside a ledger sheet (members / land / diplomacy / perks),
 * over a rules note. Each part slides in with a staggered tween.
 */
final class GuildHomeView {
    private static final int ROD_Y = 5; // top row of the mast the sheets hang from

    private GuildHomeView() {}

    static void draw(GuildTab tab, GuiGraphics g, Font font, ClanData clan,
                     int w, int H, long now, long enterAt) {
        // The top mast with a shadow line beneath it.
        g.m_280509_(0, ROD_Y, w, ROD_Y + 2, 0xFF5A5246);
        g.m_280509_(0, ROD_Y + 2, w, ROD_Y + 3, InkUi.alpha(0, 0.5F));
        // With w = 500 this gives 190. It is held between 146 and 250.
        int bw = Mth.m_14045_(w * 38 / 100, 146, 250); // the banner takes ~2/5
        int bh = H - 20;
        // Indices 0, 1 and 2 of 3 bring the banner, the ledger and the note in one after another.
        // At bannerIn = 0 the banner sits bh + 16 above its resting y of 12, fully off the top.
        float bannerIn = Tw.stagger(now, enterAt, 0, 3, 40, 250, 200, Tw.OUT_QUINT);
        drawBanner(tab, g, font, clan, 8, 12 - Math.round((1.0F - bannerIn) * (bh + 16)), bw, bh);

        int rx = 8 + bw + 10;
        int rw = w - rx - 8;
        float ledgerIn = Tw.stagger(now, enterAt, 1, 3, 40, 250, 200, Tw.OUT_QUINT);
        int ledgerH = drawLedger(g, font, clan,
                rx + Math.round((1.0F - ledgerIn) * (rw + 16)), 14, Math.min(rw, 320), H);
        float noteIn = Tw.stagger(now, enterAt, 2, 3, 40, 250, 200, Tw.OUT_QUINT);
        // The note's top depends on the height the ledger returns, so the ledger must be drawn
        // first.
        int ny = 14 + ledgerH + 4; // the note takes the height left under the ledger
        drawRulesNote(g, font, clan,
                rx + 6 + Math.round((1.0F - noteIn) * (rw + 16)), ny, rw - 6, H - 6 - ny);
    }

    private static void drawBanner(GuildTab tab, GuiGraphics g, Font font, ClanData clan, int x, int y, int w, int h) {
        int col = 0xFF000000 | clan.getClanColorRGB(); // the clan's color, fully opaque
        // Two cords from the mast, and color-keyed tabs at the banner's foot.
        g.m_280509_(x + 14, ROD_Y + 2, x + 15, y + 3, 0xFF5A5246);
        g.m_280509_(x + w - 15, ROD_Y + 2, x + w - 14, y + 3, 0xFF5A5246);
        g.m_280509_(x + 10, y + h - 2, x + 13, y + h + 3, col);
        g.m_280509_(x + w - 13, y + h - 2, x + w - 10, y + h + 3, col);
        InkUi.paper(g, x, y, w, h, 1.0F);
        g.m_280509_(x + 3, y + 3, x + w - 3, y + 7, col); // the hem stripe in the clan's color
        // The cell size is the smaller of the width and height budgets, held between 4 and 20.
        // With w = 200 and h = 260 it is min(21, 23) = 21, held to 20, which gives a 160 px
        // emblem.
        int px = Mth.m_14045_(Math.min((w - 28) / 8, (h - 72) / 8), 4, 20);
        int e = 8 * px; // the emblem is 8x8 cells
        int cx = x + w / 2;
        int ex = cx - e / 2;
        int ey = y + 12;
        String pattern = clan.getBannerPattern();
        if (pattern.isEmpty()) {
            InkUi.image(g, GuildTab.TEX_ENSO, ex, ey, e, e, 128, 128, 0.05F, 0.045F, 0.04F, 0.55F);
            String s = "No emblem";
            g.m_280056_(font, s, cx - font.m_92895_(s) / 2, ey + e / 2 - 4, 0xFF3A342C, false);
        } else {
            GuildTab.drawBorder(g, ex - 3, ey - 3, e + 6, e + 6, InkUi.alpha(0xFF0C0B0A, 0.3F));
            ClanBannerRender.drawEmblem(g, pattern, ex, ey, px);
        }
        // The level sits in a tilted wax seal at the emblem's corner, with a
        // hover tooltip.
        int level = clan.getClanLevel();
        int sealX = x + w - 18;
        int sealY = ey + e - 10;
        // This push must match the pop below so the rotation and scale do not leak into later
        // drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sealX, sealY, 0.0F);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-6.0F));
        InkUi.image(g, InkUi.STAMP, -15, -15, 30, 30, 64, 64, 1.0F, 1.0F, 1.0F, 1.0F);
        g.m_280168_().m_85841_(2.0F, 2.0F, 1.0F); // the level number drawn at double size
        String lvText = String.valueOf(level);
        g.m_280056_(font, lvText, -font.m_92895_(lvText) / 2, -4, 0xFFE8E0CE, false);
        g.m_280168_().m_85849_();
        // The hit box is the 30x30 stamp centered on the seal and ignores the 6 degree tilt.
        boolean onSeal = tab.hovered(new int[]{sealX - 15, sealY - 15, 30, 30});
        if (onSeal) {
            tab.tooltip("Level " + level);
        }
        // The identity block: the name, the tag, the XP bar and the founding date.
        int ty = ey + e + 6;
        String name = clip(font, clan.getClanName(), w - 12);
        // The name is already clipped to w - 12, so it fits at single size even when double size
        // does not.
        int scale = font.m_92895_(name) * 2 <= w - 16 ? 2 : 1; // double size while it fits
        g.m_280168_().m_85836_();
        // The half-width is scaled too, so the enlarged name stays centered.
        g.m_280168_().m_252880_(cx - font.m_92895_(name) * scale / 2, ty, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280056_(font, name, 0, 0, 0xFF0C0B0A, false);
        g.m_280168_().m_85849_();
        ty += 8 * scale + 2;
        if (!clan.getClanTag().isEmpty()) {
            String tag = "[" + clan.getClanTag() + "]";
            g.m_280056_(font, tag, cx - font.m_92895_(tag) / 2, ty, 0xFFB5261A, false);
            ty += 10;
        }
        boolean max = ClanLevel.isMaxLevel(level);
        long into = ClanLevel.xpIntoLevel(clan.getClanXp());
        long need = ClanLevel.xpForNextLevel(level);
        int barX = x + 12;
        int barW = w - 24;
        // A max level fills the whole bar. When need is not positive the fill stays empty, so
        // there is no division by zero. With barW = 176, into = 30 and need = 120, the fill is 44.
        int fillW = max ? barW : need > 0 ? (int) Math.round(barW * Mth.m_14008_((double) into / need, 0.0, 1.0)) : 0;
        g.m_280246_(0.2F, 0.18F, 0.15F, 0.25F);
        InkUi.tile(g, GuildTab.TEX_BAR, barX, ty, barW, 8, 256, 8); // the rail
        g.m_280246_(0.71F, 0.15F, 0.1F, 1.0F);
        InkUi.tile(g, GuildTab.TEX_BAR, barX, ty, fillW, 8, 256, 8); // the level's progress
        // Puts the tint back to opaque white so later drawing is not colored.
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        ty += 10;
        String xp = "Lv " + level + " - " + (max ? "MAX" : into + " / " + need + " XP");
        xp = clip(font, xp, w - 12);
        g.m_280056_(font, xp, cx - font.m_92895_(xp) / 2, ty, 0xFF3A342C, false);
        ty += 11;
        // A creation time of zero or less shows no date.
        if (clan.getCreatedAt() > 0L) {
            // A fixed English locale keeps the month names the same on every client.
            String founded = "Founded " + new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH)
                    .format(new Date(clan.getCreatedAt()));
            // Drawn when it fits on the banner, otherwise shown as a banner tooltip.
            if (ty + 9 <= y + h - 5) {
                String shown = clip(font, founded, w - 12);
                g.m_280056_(font, shown, cx - font.m_92895_(shown) / 2, ty, 0xFF3A342C, false);
            } else if (!onSeal && tab.hovered(new int[]{x, y, w, h})) {
                tab.tooltip(founded);
            }
        }
    }

    private static int drawLedger(GuiGraphics g, Font font, ClanData clan, int x, int y, int w, int H) {
        int rh = H >= 280 ? 17 : 12; // roomier rows when the window is tall
        // With rh = 17 the sheet is 97 px tall; with rh = 12 it is 72 px.
        int h = 5 * rh + 12; // perks take two lines, so five rows
        g.m_280509_(x + 16, ROD_Y + 2, x + 17, y + 3, 0xFF5A5246); // hung by two cords
        g.m_280509_(x + w - 22, ROD_Y + 2, x + w - 21, y + 3, 0xFF5A5246);
        GuildTab.sheet(g, x, y, w, h, 0.97F, 0.6F);
        int online = 0;
        for (ClanMember m : clan.getMembers().values()) {
            if (GuildTab.isOnline(m.getPlayerId())) {
                online++;
            }
        }
        int maxMembers = ClanLevel.maxMembers(clan.getClanLevel());
        int ty = y + 6;
        row(g, font, x, ty, w, rh, "Members", clan.getMemberCount() + " / " + maxMembers,
                online + " online", 0xFF0C0B0A, true);
        ty += rh;
        // A positive per-clan claim limit overrides the limit that comes from the level.
        int limit = clan.getClaimLimit() > 0 ? clan.getClaimLimit() : ClanLevel.maxChunks(clan.getClanLevel());
        row(g, font, x, ty, w, rh, "Land",
                clan.getClaimedChunkCount() + " / " + limit + " chunks", "", 0xFF0C0B0A, true);
        ty += rh;
        int allies = clan.getAlliedClans().size();
        int reqs = clan.getIncomingAllyRequests().size();
        if (clan.isAtWar()) { // diplomacy shows the war while one is running
            row(g, font, x, ty, w, rh, "Diplomacy",
                    "War: " + clan.getWarOpponentName(), clan.getWarScore() + " / 25", 0xFFB5261A, true);
        } else {
            row(g, font, x, ty, w, rh, "Diplomacy",
                    allies == 1 ? "1 ally" : allies + " allies",
                    reqs > 0 ? reqs + " requests" : "", 0xFF0C0B0A, true);
        }
        ty += rh;
        int lv = clan.getClanLevel();
        row(g, font, x, ty, w, rh, "Perks",
                "+" + fmtNum(ClanBuffs.bonusHealth(lv)) + " HP  +"
                        + fmtNum(ClanBuffs.bonusDamage(lv)) + " DMG", "", 0xFF0C0B0A, false);
        ty += rh;
        row(g, font, x, ty, w, rh, "",
                "+" + fmtNum(ClanBuffs.bonusArmor(lv)) + " Armor"
                        + (ClanBuffs.hasRegen(lv) ? "  Regen" : ""), "", 0xFF0C0B0A, false);
        return h;
    }

    private static void row(GuiGraphics g, Font font, int x, int y, int w, int rh,
                            String label, String value, String right, int color, boolean ruled) {
        // Centers the 8 px text in the row. With rh = 17 the offset is 4.
        int ty = y + (rh - 8) / 2;
        if (!label.isEmpty()) {
            g.m_280056_(font, label, x + 8, ty, 0xFF3A342C, false);
        }
        // The value clipped clear of the label column and the right-hand text.
        int rightW = right.isEmpty() ? 0 : font.m_92895_(right) + 6;
        // With w = 320 and a 40 px right-hand text, the value gets 320 - 70 - 46 = 204 px.
        g.m_280056_(font, clip(font, value, w - 62 - 8 - rightW), x + 62, ty, color, false);
        if (!right.isEmpty()) {
            g.m_280056_(font, right, x + w - 8 - font.m_92895_(right), ty, 0xFF3A342C, false);
        }
        if (ruled) {
            GuildTab.rule(g, x + 7, y + rh - 1, w - 14);
        }
    }

    private static void drawRulesNote(GuiGraphics g, Font font, ClanData clan, int x, int y, int w, int h) {
        if (h < 24) {
            return; // too little room for a note
        }
        List<String> rules = clan.getRules();
        GuildTab.sheet(g, x, y, w, h, 0.92F, -0.8F);
        GuildTab.pin(g, x + w / 2, y);
        g.m_280056_(font, "Rules (" + rules.size() + ")", x + 8, y + 7, 0xFF0C0B0A, false);
        if (rules.isEmpty()) {
            g.m_280056_(font, "No rules yet. Add them in Rules.", x + 8, y + 20, 0xFF3A342C, false);
            return;
        }
        // The early return guarantees h >= 24, so the quotient is never negative. The max keeps at
        // least one line.
        int maxLines = Math.max(1, (h - 24) / 10); // the note fills its height
        // When the rules overflow, the last line is given to the "+N more" note.
        int shown = rules.size() <= maxLines ? rules.size() : maxLines - 1;
        int ly = y + 20;
        for (int i = 0; i < shown; i++) {
            g.m_280056_(font, (i + 1) + ".", x + 8, ly, 0xFFB5261A, false);
            g.m_280056_(font, clip(font, rules.get(i), w - 34), x + 26, ly, 0xFF0C0B0A, false);
            ly += 10;
        }
        if (shown < rules.size()) {
            g.m_280056_(font, "+" + (rules.size() - shown) + " more", x + 8, ly, 0xFF3A342C, false);
        }
    }

    private static String clip(Font font, String s, int maxW) {
        if (font.m_92895_(s) <= maxW) {
            return s;
        }
        // Room is kept for the ellipsis. The max keeps the cut width from going negative when maxW
        // is narrower than "...".
        return font.m_92834_(s, Math.max(0, maxW - font.m_92895_("..."))) + "...";
    }

    /** Whole buff values read as whole; fractional ones keep one place. */
    private static String fmtNum(double v) {
        // Values within 1e-6 of a whole number print as an integer. Locale.ROOT keeps the decimal
        // point a dot.
        if (Math.abs(v - Math.rint(v)) < 1.0e-6) {
            return Integer.toString((int) Math.rint(v));
        }
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
