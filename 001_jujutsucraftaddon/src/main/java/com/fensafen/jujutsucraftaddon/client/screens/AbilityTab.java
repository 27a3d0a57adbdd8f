/*
 * Draws a display-only character sheet tab: on the left a photo panel with the player model, name,
 * highest grade and a rank stamp; on the right the cursed technique header, four fact boxes and
 * two columns of stat rows read from the player's capability variables. Every drawCustom pass
 * rebuilds the hover areas in a fixed draw order, so each area's index also picks its persistent
 * hover tween, and each drawn part takes the next staggered entrance slot through nextIn.
 * drawOverlay stores the mouse position that the hit tests use, and draws the model, the stamp and
 * the note for the hovered area. Grades come from client advancement progress read through a
 * reflected map. All geometry comes from layout, which main checks over a range of window sizes.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.ProcedureSafety;
import com.fensafen.jujutsucraftaddon.procedures.ReturnFightingStyle;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.Util;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;

/**
 * Personnel file: photo, rank stamp and the player's values at a glance.
 */
public class AbilityTab extends JJKTab {

    /**
     * Shared by every instance and passed to the base tab as its title.
     */
    private static final Component TITLE = Component.m_237115_("jjku.ability_tab.title");

    /**
     * Background image of the left panel; drawn tinted slightly below full brightness.
     */
    private static final ResourceLocation PHOTO = tex("status_photo");
    /**
     * Thin strip stretched under the technique name as the tab enters.
     */
    private static final ResourceLocation RULE = tex("status_rule");

    /**
     * Shown in faded ink when no grade advancement is done.
     */
    private static final ResourceLocation STAMP_NONE = tex("status_stamp_none");
    /**
     * One stamp for every rank gate; the lower grades build their stamp name from the third column
     * of LOWER_GRADES instead.
     */
    private static final ResourceLocation STAMP_SPECIAL = tex("status_stamp_s");

    /**
     * Hover notes, shared between the header, the fact boxes and the section rows that belong to
     * the same topic.
     */
    private static final String TIP_COMBAT = "Live combat pressure and black flash output.";
    private static final String TIP_MASTERY = "Technique usage and shrine mastery tracking.";
    private static final String TIP_GROWTH = "Your broad progression backbone.";
    private static final String TIP_IDENTITY = "Current build identity and alignment.";
    private static final String TIP_TRAIT = "Passive hooks that often decide synergies.";
    private static final String TIP_SYSTEMS = "Secondary systems that shape late progression.";

    // Grades below the rank gates are read straight from their advancement ids.
    private static final String[][] LOWER_GRADES = {
            {"sorcerer_grade_1", "Grade 1", "1"},
            {"sorcerer_grade_1_semi", "Semi-Grade 1", "1"},
            {"sorcerer_grade_2", "Grade 2", "2"},
            {"sorcerer_grade_2_semi", "Semi-Grade 2", "2"},
            {"sorcerer_grade_3", "Grade 3", "3"},
            {"sorcerer_grade_4", "Grade 4", "4"},
    };
    /**
     * Number of rank gates probed, from the highest (8) down to 1, before the lower grades are
     * tried.
     */
    private static final int RANK_CHAIN = 8;

    // Each column holds SECTIONS_PER_COL sections with ROWS_PER_COL rows in total.
    private static final int SECTIONS_PER_COL = 3;
    /**
     * Must equal the rows actually declared per column in drawSections (1 + 2 + 2 in each), or the
     * layout height and the drawn list disagree.
     */
    private static final int ROWS_PER_COL = 5;

    /**
     * Entrance slots per pass: 0 for the photo, 1 for the technique, 2 to 5 for the fact boxes,
     * then 6 sections and 10 rows, 22 in all.
     */
    private static final int ENTER_PARTS = 22;
    /**
     * The stamp waits this long after enterAt, then falls over STAMP_FALL_MS; it lands 310 ms
     * after the entrance starts.
     */
    private static final int STAMP_DELAY_MS = 220;
    private static final int STAMP_FALL_MS = 90;

    /**
     * Largest text scale for the name caption and technique name; both step down to 1 when the
     * text does not fit.
     */
    private static final int NAME_SCALE = 2;

    /**
     * Hit areas use half-open bounds, so two rects that touch never both claim the same pixel.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean contains(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * A hover area plus the note lines shown for it; null lines are allowed and dropped when the
     * note is drawn.
     */
    private record Entry(Rect rect, String... lines) {
    }

    /**
     * The short label replaces the full one when both do not fit; note is an optional extra line
     * for the hover box.
     */
    private record Row(String label, String shortLabel, String value, String note) {
    }

    private record Section(String title, String tip, Row... rows) {
    }

    /**
     * A grade name and the stamp texture drawn for it.
     */
    private record Rank(String name, ResourceLocation stamp) {
    }

    private static ResourceLocation tex(String name) {
        // All names resolve under textures/gui/ink in the addon namespace, so "status_photo"
        // becomes textures/gui/ink/status_photo.png.
        return new ResourceLocation("jujutsucraftaddon", "textures/gui/ink/" + name + ".png");
    }

    // ── geometry ────────────────────────────────────────────────────────────

    /** Everything that depends on the window size, in one place. */
    private record Layout(
            int photoX, int photoW, int photoH,
            int colX, int colW,
            int headY, int nameY, int strokeY, int factsY, int factH, int factScale,
            int listY, int hdrH, int rowH, int secGap,
            int modelScale, int stampSize, boolean tall
    ) {
    }

    /**
     * Example for 400x260: leftW = max(124, 136) = 136, tall, photo 130x230, colX 142, facts at 42
     * with height 32, so facts end at 74.
     */
    private static Layout layout(int w, int h) {
        int leftW = Math.max(124, w * 34 / 100);
        boolean tall = h >= 260;
        int photoW = leftW - 6;
        // The height cut off here (30 or 22) leaves room for the name and grade caption under the
        // photo.
        int photoH = h - (tall ? 30 : 22);

        int colX = leftW + 6;
        int factScale = tall ? 2 : 1;
        int headY = tall ? 5 : 2;
        int nameY = headY + 10;
        // The name line is 16 px tall (one face icon), plus 2 px before the rule.
        int strokeY = nameY + 16 + 2;
        int factsY = strokeY + (tall ? 9 : 6);
        int factH = 16 + 8 * factScale;
        int factsEnd = factsY + factH;

        int hdrH = tall ? 16 : 13;
        int gapTop = tall ? 8 : 4;
        int secGap = tall ? 6 : 2;
        // Height left over after the rows is spread over the gaps instead of
        // staying empty at the bottom.
        int avail = h - factsEnd - gapTop - SECTIONS_PER_COL * hdrH - (SECTIONS_PER_COL - 1) * secGap;
        // For 400x260: avail = 260 - 74 - 8 - 48 - 12 = 118, rowH = (118 - 6) / 5 = 22, clamped to
        // 11..30.
        int rowH = Math.max(11, Math.min(30, (avail - 6) / ROWS_PER_COL));
        // Leftover 118 - 110 = 8 becomes extra = 2, added once above the list and once to each of
        // the two section gaps, so the list ends at 258.
        int extra = Math.max(0, avail - ROWS_PER_COL * rowH) / SECTIONS_PER_COL;

        // The model has to fit within the photo.
        int modelScale = Math.min(160, Math.min((photoH - 32) * 100 / 195, photoW * 100 / 140));
        // Stamp is a quarter of the photo width within 28..56; 130 / 4 gives 32.
        int stampSize = Math.max(28, Math.min(56, photoW / 4));

        return new Layout(4, photoW, photoH,
                colX, w - colX - 4,
                headY, nameY, strokeY, factsY, factH, factScale,
                factsEnd + gapTop + extra, hdrH, rowH, secGap + extra,
                modelScale, stampSize, tall);
    }

    private static Layout layout() {
        // The 4 px cut matches the gap the list keeps from the window's lower border.
        return layout(JujutsuMenuScreen.WINDOW_INSIDE_WIDTH, JujutsuMenuScreen.getContentHeight() - 4);
    }

    private static int listEnd(Layout l) {
        // Bottom of the section list: headers, rows and the gaps between sections; main checks it
        // against the height.
        return l.listY + SECTIONS_PER_COL * l.hdrH + ROWS_PER_COL * l.rowH
                + (SECTIONS_PER_COL - 1) * l.secGap;
    }

    private int leftDx(Layout l, long now) {
        // Start offset that moves the whole photo panel past the left edge; -142 for a 130 px
        // photo.
        int depart = -(l.photoX + l.photoW + 8);
        // Uses entrance slot 0 regardless of enterIndex, so drawPhoto and drawOverlay compute the
        // same offset within one frame.
        return Math.round((1f - Tw.stagger(now, enterAt, 0, ENTER_PARTS, 20, 250, 180, Tw.OUT_QUINT)) * depart);
    }

    private float nextIn(long now) {
        // Hands out the next entrance slot; drawCustom resets enterIndex to 1 each pass so the
        // same part keeps the same slot.
        return Tw.stagger(now, enterAt, enterIndex++, ENTER_PARTS, 20, 250, 180, Tw.OUT_QUINT);
    }

    // ── state ───────────────────────────────────────────────────────────────

    private long enterAt = Long.MIN_VALUE / 2;
    /**
     * Starts true so that, with enterAt far in the past, no stamp sound plays until an entrance is
     * restarted; enterAt uses half of Long.MIN_VALUE so now - enterAt cannot overflow.
     */
    private boolean stampHit = true;

    /**
     * Far off screen until drawOverlay first stores a position, so nothing counts as hovered
     * before then.
     */
    private int mouseLocalX = -1000;
    private int mouseLocalY = -1000;
    /**
     * Index into entries of the area under the mouse, or -1; recomputed every drawCustom pass.
     */
    private int hovered = -1;
    /**
     * Time of the last hover sound, used to keep sounds at least 40 ms apart.
     */
    private long hoverSoundAt;

    private int enterIndex;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * One tween per entry index; the list only grows so a tween survives from frame to frame as
     * long as draw order stays the same.
     */
    private final List<Tw.V> hoverAnims = new ArrayList<>();

    /**
     * Not final: drawContents replaces both tweens with fresh ones at 0 so the numbers count up
     * again on re-entry.
     */
    private Tw.V levelShown = new Tw.V(0);
    private Tw.V powerShown = new Tw.V(0);
    private final Tw.Shake shake = new Tw.Shake();

    public AbilityTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        // Inherited scroll bounds are pinned to one window so the content stays fixed.
        super(minecraft, screen, type, index, page, Items.f_42584_.m_7968_(),
                TITLE, false);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237115_("jjku.ability_tab.subtitle");
    }

    @Override
    public Component getStatusText() {
        return Component.m_237119_();
    }

    @Override
    public Component getHintText() {
        // Returned every call, shown by the base tab while this tab is open.
        return Component.m_237113_("Hover any line to see what it means.");
    }

    @Override
    public ResourceLocation getBackgroundTexture() {
        return new ResourceLocation("jujutsucraftaddon", "textures/screens/technique.png");
    }

    @Override
    public void addWidgets() {
        // No buttons — this tab only displays.
    }

    // ── drawing ─────────────────────────────────────────────────────────────

    private static long lastDrawMs;

    /** Restarts the entrance animation when the tab was not drawn for a while. */
    @Override
    public void drawContents(GuiGraphics pGuiGraphics, int leftPos, int topPos) {
        // lastDrawMs is static, so a gap of over 1500 ms since any instance last drew restarts the
        // entrance, the stamp drop and the counters.
        long now = Util.m_137550_();
        if (now - lastDrawMs > 1500L) {
            enterAt = now;
            stampHit = false;
            levelShown = new Tw.V(0);
            powerShown = new Tw.V(0);
        }
        lastDrawMs = now;
        // The reset happens before the base draw so this frame already uses the new enterAt.
        super.drawContents(pGuiGraphics, leftPos, topPos);
    }

    @Override
    protected void drawCustom(GuiGraphics g, int rx, int ry) {
        // Nothing is drawn without a local player, and hover state is left as it was.
        LocalPlayer player = minecraft != null ? minecraft.f_91074_ : null;
        if (player == null) {
            return;
        }
        Font font = minecraft.f_91062_;

        JujutsucraftaddonModVariables.PlayerVariables addon = getAddonVars(player);
        JujutsucraftModVariables.PlayerVariables jjc = getJjcVars(player);

        Layout l = layout();
        long now = Util.m_137550_();

        // Rebuilt each pass; entry indices depend on the order of the four draw calls below.
        entries.clear();
        enterIndex = 1;
        // Kept to detect a newly hovered area for the sound.
        int oldHovered = hovered;
        hovered = -1;

        // Overhang so the background doesn't show at the edges.
        InkUi.tile(g, InkUi.CRUMPLE, -2, -2, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH + 4,
                JujutsuMenuScreen.getContentHeight() + 4, 256, 256);

        // Draw order fixes the entry indices: grade caption 0, technique 1, fact boxes 2 to 5,
        // rows 6 to 15.
        drawPhoto(g, font, l, player, now);
        drawTechnique(g, font, l, jjc, now);
        drawFacts(g, font, l, addon, jjc, player, now);
        drawSections(g, font, l, addon, jjc, player, now);

        // Plays only when the hovered area changes to another area, not when the mouse leaves or
        // stays; the 40 ms gap limits rapid repeats.
        if (hovered >= 0 && hovered != oldHovered && now - hoverSoundAt >= 40L) {
            hoverSoundAt = now;
            minecraft.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12634_, 1.8f, 0.12f));
        }
    }

    /**
     * Registers a hover area and returns its animated hover amount (0–1); the
     * note reads the lines from {@link #entries}.
     */
    private float hover(Rect rect, long now, String... lines) {
        // The new entry's index is the list size before adding, so the matching tween is found by
        // the same number next frame.
        int i = entries.size();
        entries.add(new Entry(rect, lines));
        while (hoverAnims.size() <= i) {
            hoverAnims.add(new Tw.V(0));
        }
        // Uses the mouse position last stored by drawOverlay; when areas overlap, the one
        // registered last wins.
        boolean over = rect.contains(mouseLocalX, mouseLocalY);
        if (over) {
            hovered = i;
        }
        Tw.V anim = hoverAnims.get(i);
        // Retargets toward 1 or 0 over 70 ms each frame; the returned value in 0..1 drives lift
        // and ink.
        anim.set(over ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
        return anim.get(now);
    }

    /**
     * Slides a strip of paper under the hovered line, growing with the hover
     * amount, with a gold edge on its left.
     */
    private static void lift(GuiGraphics g, Rect r, float p, int dx) {
        // The strip overhangs the row by 2 px on both sides, so at full hover it is r.w + 4 wide.
        int extra = 2;
        int w = Math.round((r.w + extra * 2) * p);
        // Below 8 px the strip is skipped, which hides it early in the tween.
        if (w < 8) {
            return;
        }
        InkUi.paper(g, r.x - extra + dx, r.y, w, r.h, 0.96f);
        // The edge runs in the 2 px overhang left of the row and is inset 2 px from its top and
        // bottom.
        g.m_280509_(r.x - extra + dx, r.y + 2, r.x + dx, r.y + r.h - 2, -4905446);
    }

    private static int ink(int color, float hover, float bright) {
        // Blends the colour toward a fixed ink by the hover amount, then multiplies alpha by the
        // entrance progress.
        return InkUi.alpha(JujutsuMenuScreen.lerpColor(color, -15987958, hover), bright);
    }

    // ── photo (left) ────────────────────────────────────────────────────────

    private static void drawScaled(GuiGraphics g, Font font, String s, int x, int y, int scale, int color) {
        // The translate comes before the scale, so x and y are in unscaled pixels and only the
        // text grows; the text is 8 x scale tall.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(font, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private void drawPhoto(GuiGraphics g, Font font, Layout l, LocalPlayer player, long now) {
        // The same slide offset as the model in drawOverlay, so photo and model move together.
        int dx = leftDx(l, now);
        int x = l.photoX + dx + Math.round(shake.dx(now));
        int y = Math.round(shake.dy(now));

        // The photo gets the current shake; the caption below uses only the slide offset.
        InkUi.image(g, PHOTO, x, y, l.photoW, l.photoH, 256, 384, 0.88f, 0.88f, 0.86f, 1f);

        String head = "PERSONNEL FILE";
        // The header is left out when the photo is too narrow to hold it with 8 px on each side.
        if (font.m_92895_(head) <= l.photoW - 16) {
            g.m_280056_(font, head, x + 9, y + 8, InkUi.alpha(-15987958, 0.8f), false);
        }

        Rank rank = currentRank();
        String name = player.m_7755_().getString();
        // Double size only in the tall layout and only if the name at double width still fits the
        // photo.
        boolean wide = l.tall && font.m_92895_(name) * NAME_SCALE <= l.photoW;
        int nameScale = wide ? NAME_SCALE : 1;

        // Caption under the photo.
        int capY = l.photoH + (l.tall ? 3 : 2);
        drawScaled(g, font, name, l.photoX + 1 + dx, capY, nameScale, -1054244);

        // progressLookupBroken is read after currentRank, so a failure found in this same call
        // already shows here.
        String rankName = progressLookupBroken ? "Grade unknown" : rank == null ? "No grade yet" : rank.name();
        // Long grade names are cut to the photo width; the full name goes into
        // the note.
        String shown = font.m_92834_(rankName, l.photoW);
        // Grade line sits under the name: 8 px per name scale plus 2 px.
        int rankY = capY + 8 * nameScale + 2;
        // A found grade and the no-grade text use different colours.
        g.m_280056_(font, shown, l.photoX + 1 + dx, rankY, rank != null ? -1647526 : -5726324, false);
        // The hover area covers both caption lines; the full grade is added to the note only when
        // the drawn one was cut.
        hover(new Rect(l.photoX, capY, l.photoW, rankY + 9 - capY),
                now, "Highest rank unlocked.", shown.equals(rankName) ? null : rankName);
    }

    /**
     * Player model, stamp and hover note in the GUI pass. The model looks
     * toward the cursor; the stamp lands after the entrance.
     */
    @Override
    public void drawOverlay(GuiGraphics g, int leftPos, int topPos, int mouseX, int mouseY) {
        // Mouse coordinates are made relative to the content area, the same space hover rects use.
        int oy = topPos + JujutsuMenuScreen.getContentTopInset();
        mouseLocalX = mouseX - leftPos;
        mouseLocalY = mouseY - oy;

        Minecraft mc = minecraft;
        if (mc == null || mc.f_91074_ == null) {
            return;
        }
        long now = Util.m_137550_();
        Layout l = layout();

        // The model stands at 42 percent of the photo width with its feet 12 px above the photo
        // bottom, and follows the shake and slide.
        int photoX = leftPos + l.photoX;
        int cx = photoX + l.photoW * 42 / 100 + leftDx(l, now) + Math.round(shake.dx(now));
        int ey = oy + l.photoH - 12 + Math.round(shake.dy(now));
        // Look direction is the cursor offset scaled by 0.3; the vertical target is 1.5 x
        // modelScale above the feet.
        float toX = (cx - mouseX) * 0.3f;
        float toY = (ey - l.modelScale * 1.5f - mouseY) * 0.3f;

        // Clip the model to the photo.
        JujutsuMenuScreen.menuScissor(g, photoX, oy, photoX + l.photoW, oy + l.photoH);
        InkUi.model(g, cx, ey, l.modelScale, toX, toY, mc.f_91074_);
        g.m_280618_();
        g.m_280262_();

        // Stamp and note are drawn after the model so they lie over it.
        drawStamp(g, l, photoX, oy, now);
        drawNote(g, l, photoX, oy);
    }

    private void drawNote(GuiGraphics g, Layout l, int photoX, int oy) {
        // The check also guards against a hovered index left over from a pass with fewer entries.
        if (hovered < 0 || hovered >= entries.size()) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String s : entries.get(hovered).lines()) {
            // Drops the null lines hover allows for missing notes and uncut values.
            if (s != null) {
                lines.add(s);
            }
        }
        // Lines are fitted to the photo width less 20 px, then the note is pinned to the photo
        // bottom but never above 2 px from its top.
        lines = ProgressionTab.fitNote(minecraft.f_91062_, lines, l.photoW - 20);
        int y = oy + Math.max(2, l.photoH - InkUi.noteHeight(lines) - 3);
        InkUi.note(g, minecraft.f_91062_, lines, photoX + 3, y);
    }

    /** One rank stamp, pressed at the bottom right of the photo after a delay. */
    private void drawStamp(GuiGraphics g, Layout l, int photoX, int oy, long now) {
        // Without readable progress the grade is unknown, so no stamp, not even the empty one.
        if (progressLookupBroken) {
            return; // no stamp over a read error
        }
        Rank rank = currentRank();
        int s = l.stampSize;
        // Centre of the stamp, 3 px in from the photo's lower right corner.
        int cx = photoX + l.photoW - s / 2 - 3;
        int cy = oy + l.photoH - s / 2 - 3;

        // Time since the stamp's delay ended; before that nothing is drawn.
        long t = now - enterAt - STAMP_DELAY_MS;
        if (t < 0) {
            return;
        }
        // Fall progress 0..1 over 90 ms, eased in so it speeds up toward the landing.
        float fall = Tw.IN_CUBIC.at(Tw.clamp01(t / (float) STAMP_FALL_MS));
        // Shake and sound fire once per entrance when a real grade lands; the empty stamp never
        // triggers them.
        if (rank != null && !stampHit && t >= STAMP_FALL_MS) {
            stampHit = true;
            shake.hit(1.5f, 80, now);
            minecraft.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12634_, 0.8f, 0.25f));
        }

        g.m_280168_().m_85836_();
        // Pushed forward in depth so the stamp covers the model drawn before it.
        g.m_280168_().m_252880_(cx, cy, 400);
        // Tilts the stamp by -6 degrees around its centre.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-6f));
        // A real stamp shrinks from 1.6x to 1x while fading in; the empty one stays at 1x.
        float scale = rank == null ? 1f : 1.6f - 0.6f * fall;
        g.m_280168_().m_85841_(scale, scale, 1f);
        if (rank == null) {
            // The empty stamp in faded ink.
            InkUi.image(g, STAMP_NONE, -s / 2, -s / 2, s, s, 128, 128, 0.30f, 0.27f, 0.23f, 0.60f);
        } else {
            // Alpha follows the fall, so the stamp is invisible at the start of its drop.
            InkUi.image(g, rank.stamp(), -s / 2, -s / 2, s, s, 128, 128, 1f, 1f, 1f, fall);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Called from both drawPhoto and drawStamp, so each frame walks the gates twice.
     */
    private static Rank currentRank() {
        // No connection means no advancement data, which reads as no grade.
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        if (conn == null) {
            return null;
        }
        ClientAdvancements adv = conn.m_105145_();
        // Empty when the reflected lookup failed, which makes every isDone false.
        Map<?, ?> progress = progressMap(adv);

        // Highest rank gate first.
        for (int rank = RANK_CHAIN; rank >= 1; rank--) {
            // The first done gate from the top wins; gate ids and names come from RebirthManager.
            if (isDone(adv, progress, RebirthManager.getRankGate(rank))) {
                return new Rank(RebirthManager.getRankGateName(rank), STAMP_SPECIAL);
            }
        }
        // Array order decides ties: Grade 1 is checked before Semi-Grade 1, and both use the
        // "status_stamp_1" texture from the third column.
        for (String[] grade : LOWER_GRADES) {
            if (isDone(adv, progress, new ResourceLocation("jujutsucraft", grade[0]))) {
                return new Rank(grade[1], tex("status_stamp_" + grade[2]));
            }
        }
        // No done gate and no done lower grade.
        return null;
    }

    private static boolean isDone(ClientAdvancements adv, Map<?, ?> progress, ResourceLocation id) {
        // An unknown id or a missing progress entry both give false.
        Advancement a = adv.m_104396_().m_139337_(id);
        // The pattern check also rejects null, so an advancement without progress counts as not
        // done.
        return a != null && progress.get(a) instanceof AdvancementProgress done && done.m_8193_();
    }

    /** Set once the progress map cannot be read; the grade then stays hidden. */
    private static boolean progressLookupBroken;

    // The progress map is found by type instead of by name.
    private static Field progressField;

    /**
     * After one failure every later call skips reflection and returns an empty map for the rest of
     * the run, as the flag is static.
     */
    private static Map<?, ?> progressMap(ClientAdvancements adv) {
        if (progressLookupBroken) {
            return Map.of();
        }
        try {
            if (progressField == null) {
                // Picks a non-static field whose type is a Map; the loop does not stop, so with
                // several such fields the last declared one is kept.
                for (Field field : ClientAdvancements.class.getDeclaredFields()) {
                    if (Map.class.isAssignableFrom(field.getType())
                            && !Modifier.isStatic(field.getModifiers())) {
                        progressField = field;
                    }
                }
                if (progressField == null) {
                    throw new NoSuchFieldException("Advancement progress map");
                }
                // Lookup and setAccessible happen once; the field is cached in a static for all
                // later calls.
                progressField.setAccessible(true);
            }
            Object value = progressField.get(adv);
            // A null or non-map value falls through to the exception, which sets the failure flag.
            if (value instanceof Map<?, ?> map) {
                return map;
            }
            throw new IllegalStateException("Advancement progress is not a map");
        } catch (ReflectiveOperationException | RuntimeException oddity) {
            // Logs the cause once; afterwards the flag prevents any further attempts and log
            // entries.
            progressLookupBroken = true;
            JujutsucraftaddonMod.LOGGER.error(
                    "[AbilityTab] Rang nicht lesbar, der Stempel bleibt aus.", oddity);
            return Map.of();
        }
    }

    // ── technique ───────────────────────────────────────────────────────────

    private void drawTechnique(GuiGraphics g, Font font, Layout l, JujutsucraftModVariables.PlayerVariables jjc, long now) {
        // The technique block takes entrance slot 1 and slides in from 14 px to the right.
        float in = nextIn(now);
        int dx = Math.round((1f - in) * 14f);
        int x = l.colX;
        int w = l.colW;

        // A technique id of 0 shows as "None" without a name lookup.
        String name = jjc.PlayerCurseTechnique != 0.0 ? NewTabButtonMessage.getCTName(jjc.PlayerCurseTechnique) : "None";
        int face = 16;
        // Room for the name after the 16 px face icon and 8 px of margins.
        int room = w - face - 8;
        int scale = NAME_SCALE;
        // Steps the scale down from 2 until the name fits; for a 254 px column room is 230, so a
        // 130 px name (260 at scale 2) drops to scale 1.
        while (scale > 1 && font.m_92895_(name) * scale > room) {
            scale--;
        }
        // Cut to room / scale because the scaled draw multiplies width; at scale 1 the cut is at
        // 230 px.
        String shown = font.m_92834_(name, room / scale);
        // The hover area covers the header, name and rule, from the top down to just below the
        // rule.
        Rect area = new Rect(x, 0, w, l.strokeY + 3);
        float p = hover(area, now, TIP_IDENTITY,
                shown.equals(name) ? null : name);
        lift(g, area, p, dx);
        g.m_280056_(font, "CURSED TECHNIQUE", x + 3 + dx, l.headY, ink(-5726324, p, in), false);

        // Technique ids, right-aligned in the header line.
        String ids = "CT " + (int) jjc.PlayerCurseTechnique + " | Secondary " + (int) jjc.PlayerCurseTechnique2;
        // Both ids are cast to int and right-aligned 3 px from the column edge.
        g.m_280056_(font, ids, x + w - 3 - font.m_92895_(ids) + dx, l.headY, ink(-5726324, p, in), false);

        // The face id is rounded before the cast, unlike the ids text, which truncates.
        CtFaceIcons.drawFace(g, (int) Math.round(jjc.PlayerCurseTechnique), x + 3 + dx, l.nameY, face);
        drawScaled(g, font, shown, x + 3 + face + 5 + dx, l.nameY + (face - 8 * scale) / 2, scale,
                ink(-1054244, p, in));

        // Rule under the name, drawn out as the tab enters.
        InkUi.image(g, RULE, x + 3 + dx, l.strokeY, Math.max(1, Math.round((w - 6) * in)), 4,
                256, 8, 0.71f, 0.15f, 0.1f, 1f);
    }

    // ── facts (Clan, Trait, Level, Power) ───────────────────────────────────

    private void drawFacts(GuiGraphics g, Font font, Layout l, JujutsucraftaddonModVariables.PlayerVariables addon,
                           JujutsucraftModVariables.PlayerVariables jjc, LocalPlayer player, long now) {
        // Both tweens are retargeted every frame, so changes in level or power are animated toward
        // the new value over 300 ms.
        levelShown.set((int) jjc.PlayerLevel, 300, Tw.OUT_CUBIC, now);
        // Power is the amplifier of a status effect read through ProcedureSafety.
        powerShown.set(ProcedureSafety.getEffectAmplifier(player, MobEffects.f_19600_), 300, Tw.OUT_CUBIC, now);

        // Four boxes in one line.
        int gap = 4;
        // Clan and Trait get the wider boxes.
        int wide = (l.colW - gap * 3) * 3 / 10;
        // For colW 254: wide = 242 x 3 / 10 = 72 and narrow = (242 - 144) / 2 = 49, so the four
        // boxes plus three 4 px gaps fill 254 px.
        int narrow = (l.colW - gap * 3 - wide * 2) / 2;
        int x = l.colX;
        // Each fact box takes the next entrance slot, 2 to 5 in this order.
        drawFact(g, font, l, new Rect(x, l.factsY, wide, l.factH), "CLAN", safeValue(addon.Clans),
                TIP_TRAIT, now);
        x += wide + gap;
        drawFact(g, font, l, new Rect(x, l.factsY, wide, l.factH), "TRAIT", safeValue(addon.Trait),
                TIP_TRAIT, now);
        x += wide + gap;
        // Level and power are shown as the rounded tween value, so they count up after each
        // entrance reset.
        drawFact(g, font, l, new Rect(x, l.factsY, narrow, l.factH), "LEVEL", String.valueOf(Math.round(levelShown.get(now))),
                TIP_GROWTH, now);
        x += narrow + gap;
        drawFact(g, font, l, new Rect(x, l.factsY, narrow, l.factH), "POWER", String.valueOf(Math.round(powerShown.get(now))),
                TIP_COMBAT, now);
    }

    private void drawFact(GuiGraphics g, Font font, Layout l, Rect r, String label, String value, String tip, long now) {
        // Each box slides in separately from 14 px to the right.
        float in = nextIn(now);
        int dx = Math.round((1f - in) * 14f);
        // Long values scale down before they get cut.
        int room = r.w - 12;
        int scale = l.factScale;
        // Starts at the layout's fact scale (2 tall, 1 short) and only steps down.
        while (scale > 1 && font.m_92895_(value) * scale > room) {
            scale--;
        }
        String shown = font.m_92834_(value, room / scale);
        // The full value goes into the note only when it had to be cut.
        float p = hover(r, now, tip, shown.equals(value) ? null : value);

        // Box fill and outline fade in with the entrance; the hover strip is drawn over them.
        g.m_280509_(r.x + dx, r.y, r.x + r.w + dx, r.y + r.h, InkUi.alpha(-15133165, 0.90f * in));
        g.m_280637_(r.x + dx, r.y, r.w, r.h, InkUi.alpha(-11976138, in));
        lift(g, r, p, dx);
        g.m_280056_(font, label, r.x + 6 + dx, r.y + 3, ink(-5726324, p, in), false);
        // A scaled-down value is shifted so all four boxes share the same bottom line.
        drawScaled(g, font, shown, r.x + 6 + dx, r.y + 13 + 8 * (l.factScale - scale), scale,
                ink(-1054244, p, in));
    }

    // ── sections ────────────────────────────────────────────────────────────

    private void drawSections(GuiGraphics g, Font font, Layout l, JujutsucraftaddonModVariables.PlayerVariables addon,
                              JujutsucraftModVariables.PlayerVariables jjc, LocalPlayer player, long now) {
        // Each column must keep 3 sections and 5 rows to match SECTIONS_PER_COL and ROWS_PER_COL.
        Section[][] columns = {
                {
                        new Section("COMBAT", TIP_COMBAT, new Row("Black Flash Chance", "BF Chance", formatPercent(addon.BFChance / 10.0), null)),
                        new Section("MASTERY", TIP_MASTERY,
                                new Row("CT Mastery", "CT Mastery", formatWhole(jjc.PlayerTechniqueUsedNumber), "CT = Cursed Technique."),
                                new Row("Shrine Mastery", "Shrine", formatWhole(addon.TechniqueMastery), null)),
                        new Section("GROWTH", TIP_GROWTH,
                                new Row("Cursed Level", "Cursed Lv", formatWhole(addon.CursedLevel), null),
                                new Row("Profession EXP", "Prof. EXP", formatWhole(addon.ProfessionEXP), null)),
                },
                {
                        new Section("TRAIT", TIP_TRAIT, new Row("Subrace", "Subrace", safeValue(addon.Subrace), null)),
                        new Section("IDENTITY", TIP_IDENTITY,
                                new Row("Fighting Style", "Style", safeValue(ReturnFightingStyle.execute(player)), null),
                                new Row("Team", "Team", safeValue(addon.Team), null)),
                        new Section("SYSTEMS", TIP_SYSTEMS,
                                new Row("RCT EXP", "RCT EXP", formatWhole(addon.RCTCount), "RCT = Reverse Cursed Technique."),
                                new Row("Black Flash Mastery", "BF Mastery", formatWhole(addon.blackflashmastery), null)),
                },
        };

        // For colW 254 each column is (254 - 12) / 2 = 121 px wide; main requires at least 100.
        int colGap = 12;
        int cw = (l.colW - colGap) / 2;

        for (int c = 0; c < columns.length; c++) {
            int x = l.colX + c * (cw + colGap);
            int y = l.listY;
            for (Section section : columns[c]) {
                // Each section header takes its own entrance slot before its rows take theirs.
                float in = nextIn(now);
                int dx = Math.round((1f - in) * 14f);
                g.m_280056_(font, section.title(), x + 3 + dx, y, InkUi.alpha(-1054244, in), false);
                // The rule sits 3 px above the first row and grows to full column width with the
                // entrance.
                int ruleY = y + l.hdrH - 3;
                g.m_280509_(x + dx, ruleY, x + dx + Math.max(1, Math.round(cw * in)), ruleY + 1,
                        InkUi.alpha(-11976138, in));
                // Short colour accent at the start of the rule.
                g.m_280509_(x + dx, ruleY, x + dx + Math.min(10, cw), ruleY + 1, InkUi.alpha(-4905446, in));
                // The running y follows listEnd: header, rows, then a gap after each section
                // including the last.
                y += l.hdrH;
                for (Row row : section.rows()) {
                    drawRow(g, font, l, row, section.tip(), x, y, cw, now);
                    y += l.rowH;
                }
                // The trailing gap after a column's last section is not counted in listEnd, which
                // adds only two gaps.
                y += l.secGap;
            }
        }
    }

    /**
     * Each row takes the next entrance slot and registers its own hover area.
     */
    private void drawRow(GuiGraphics g, Font font, Layout l, Row row, String tip, int x, int y, int w, long now) {
        float in = nextIn(now);
        int dx = Math.round((1f - in) * 14f);
        Rect r = new Rect(x, y, w, l.rowH);

        // The short label kicks in as soon as label and value together no
        // longer fit in the row.
        int room = w - 6;
        // Example in a 121 px column: room 115; if "Black Flash Mastery" plus its value and 6 px
        // exceed 115, "BF Mastery" is used.
        String label = font.m_92895_(row.label()) + font.m_92895_(row.value()) + 6 > room ? row.shortLabel() : row.label();
        // The value makes room for the label; whatever is cut shows in full
        // in the note.
        int maxValue = room - font.m_92895_(label) - 6;
        String value = font.m_92834_(row.value(), maxValue);
        // A row counts as cut if either the label was shortened or the value truncated; the note
        // then adds the full "label: value".
        boolean cut = !label.equals(row.label()) || !value.equals(row.value());
        // Note lines are the section tip, the row's optional note and the full text when cut.
        float p = hover(r, now, tip, row.note(), cut ? row.label() + ": " + row.value() : null);

        // The row is one line of ink: label left, value right aligned.
        lift(g, r, p, dx);
        // Both texts are vertically centred in the row: (rowH - 8) / 2 px from its top.
        g.m_280056_(font, label, x + 3 + dx, y + (l.rowH - 8) / 2, ink(-5726324, p, in), false);
        g.m_280056_(font, value, x + w - 3 - font.m_92895_(value) + dx, y + (l.rowH - 8) / 2,
                ink(-1054244, p, in), false);

        // The separator under a row is hidden once the hover strip is more than half out.
        if (p < 0.5f) {
            g.m_280509_(x + dx, y + l.rowH - 1, x + w + dx, y + l.rowH, InkUi.alpha(-14014942, in));
        }
    }

    // ── values ──────────────────────────────────────────────────────────────

    private static String safeValue(String value) {
        // Removes every double quote and surrounding spaces; null, empty or only quotes and spaces
        // become "None".
        String clean = value == null ? "" : value.replace("\"", "").trim();
        return clean.isEmpty() ? "None" : clean;
    }

    private static String formatWhole(double value) {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
        return Integer.toString((int) Math.round(value));
    }

    private static String formatPercent(double value) {
        // Called with BFChance / 10, so a stored 125 becomes 12.5 and shows as 13%.
        return (int) Math.round(value) + "%";
    }

    private static JujutsucraftaddonModVariables.PlayerVariables getAddonVars(LocalPlayer player) {
        // A missing capability yields a fresh default set of variables, so the tab still draws
        // default values.
        return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
    }

    /**
     * Same fallback as getAddonVars for the base mod's variables.
     */
    private static JujutsucraftModVariables.PlayerVariables getJjcVars(LocalPlayer player) {
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
    }

    // ── layout self-test (run with assertions enabled) ──────────────────────
    public static void main(String[] args) {
        // Covers widths 382 to 682 in steps of 10 and every height from 174 to 374; the asserts
        // only run with assertions enabled, otherwise just the PASS line prints.
        for (int w = 382; w <= 682; w += 10) {
            for (int h = 174; h <= 374; h++) {
                Layout l = layout(w, h);
                String at = w + "x" + h;

                // The list fits into the window and ends at its lower border,
                // with at most four pixels of slack.
                assert listEnd(l) <= h : "Liste laeuft ueber " + at;
                // Together with the line above, the list must end within 4 px of the bottom; the
                // leftover spread in layout keeps slack below one extra per section.
                assert listEnd(l) >= h - 4 : "Unten bleibt Flaeche leer " + at;
                // rowH is clamped to at least 11, so this holds unless the clamp changes.
                assert l.rowH >= 10 : "Zeilen ueberlappen " + at;
                assert l.hdrH >= 12 : "Ueberschrift zu eng " + at;

                // The facts boxes lie between technique and list.
                assert l.factsY + l.factH <= l.listY : "Felder ueber der Liste " + at;

                // Column and photo must not overlap and the column must stay inside the width.
                assert l.colX + l.colW <= w : "Spalte zu breit " + at;
                assert l.photoX + l.photoW + 2 <= l.colX : "Papier ragt ins Foto " + at;

                // The caption needs the full 30 or 22 px cut off below the photo.
                assert l.photoH + (l.tall ? 30 : 22) <= h : "Bildunterschrift laeuft ueber " + at;
                // Model height 1.95 x scale and width 1.25 x scale must fit the photo.
                assert l.modelScale * 195 / 100 <= l.photoH : "Modell groesser als das Foto " + at;
                assert l.modelScale * 125 / 100 <= l.photoW : "Modell breiter als das Foto " + at;
                // The model's right half must stay clear of the stamp, allowing an eighth of the
                // scale of overlap.
                assert l.photoW * 42 / 100 + l.modelScale / 2 <= l.photoW - l.stampSize - 3 + l.modelScale / 8
                        : "Stempel liegt im Modell " + at;
                // Each section column must be at least 100 px wide for the short labels.
                assert (l.colW - 12) / 2 >= 100 : "Spalte zu schmal fuer kurze Beschriftung " + at;
            }
        }
        // Reached only when every checked size passed, or when assertions are off.
        System.out.println("PASS AbilityTab Layout");
    }
}
