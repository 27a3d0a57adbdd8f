/*
 * Paints a quest board tab with six views: story, daily, extension, server, domain and history. A
 * switcher strip across the top selects the view. Each frame, drawCustom resets per-frame state,
 * draws the chosen view under a shared shake offset and then draws the switcher. drawOverlay
 * records the panel-local pointer, paints hover and press marks and builds the history tooltips
 * that the next pass uses. mouseClicked hit-tests the same rect helpers that drawing uses and
 * sends at most one network message per click. Completion beats are keyed by strings in shared
 * sets and maps, so a finished mark animates only the first time it is seen done while its view is
 * already showing.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.events.YujiQuestEvents;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMastery;
import com.fensafen.jujutsucraftaddon.network.AltarMessageShortcut;
import com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.QuestWipGuard;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.fensafen.jujutsucraftaddon.util.YujiQuestSystem;
import com.fensafen.jujutsucraftaddon.util.gamechange.DailyType;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.quest.GojoQuest;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;
import com.fensafen.jujutsucraftaddon.util.quest.SixEyesQuest;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;

public class AwakeningQuestTab extends JJKTab {

    private static final Component TITLE =
            Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.title");

    /**
     * ACCENT marks the active element: the hover underline, the current history stage cell, the
     * unfinished detail page's top stripe and the SP meters of the domain trials.
     */
    private static final int ACCENT = 0xFFD8321F;
    private static final int ACCENT_GREEN = 0xFF9DB06A;
    private static final int ACCENT_GOLD = 0xFFE6DC5A;
    /**
     * Used for the active domain trial's edge stripe and its Domain Uses and Kokusen meters.
     */
    private static final int GOJO_CYAN = 0xFF2DA6E3;
    // detail-card palette
    private static final int COLOR_PANEL_FILL = 0xF0191613;
    private static final int COLOR_PANEL_EDGE = 0xFF2A2622;
    private static final int COLOR_TEXT_TITLE = 0xFFEFE9DC;
    private static final int COLOR_TEXT_BODY = 0xFFC9C0AC;
    private static final int COLOR_TEXT_MUTED = 0xFFA89F8C;
    private static final int COLOR_BAR_BG = 0x55000000;
    private static final int COLOR_BAR_FILL = 0xFFD8321F;
    private static final int COLOR_BAR_DONE = 0xFF7E9A4E;

    /**
     * Ink for finished state: done progress fills, done counters and a finished daily's edge
     * stripe.
     */
    private static final int INK_MOSS = 0xFF4F6B2A;

    // --- Painted ink assets ---
    private static final ResourceLocation TEX_BOARD = inkTex("quest_board");
    private static final ResourceLocation TEX_PIN = inkTex("quest_pin");
    private static final ResourceLocation TEX_LINK_FACE = inkTex("quest_link_face");
    private static final ResourceLocation TEX_LINK_EDGE = inkTex("quest_link_edge");
    private static final ResourceLocation TEX_LOCK = inkTex("quest_lock");
    private static final ResourceLocation TEX_LOCK_OPEN = inkTex("quest_lock_open");
    private static final ResourceLocation TEX_STAMP = inkTex("quest_stamp_done");
    private static final ResourceLocation TEX_TICK = inkTex("quest_tick");

    // --- Motion ---
    private static final long NEVER = -(1L << 62);
    private static final int TAB_STORY = 0;
    private static final int TAB_DAILY = 1;
    private static final int TAB_EXTENSION = 2;
    private static final int TAB_SERVER = 3;
    private static final int TAB_DOMAIN = 4;
    private static final int TAB_HISTORY = 5;
    /**
     * Indexes tabRects() and SEEN_READY, so it must stay within 0..5.
     */
    private int viewTab = TAB_STORY;          // 0 = STORY, 1 = DAILY, 2 = EXTENSION, 3 = SERVER, 4 = DOMAIN, 5 = HISTORY
    private long viewStart = NEVER;   // motion clock for the current view's entrance
    /**
     * Shared by every instance and starting at 0, so the first draw after loading always counts as
     * a return and replays the entrance.
     */
    private static long lastDrawMs;   // detects returning to this tab after it was hidden
    // Session-wide set of keys already seen completed, so a done mark only plays its beat once.
    private static final Set<String> SEEN_DONE = new HashSet<>();
    /**
     * Set at the end of each drawCustom for the view just drawn; doneAt consults it to decide
     * whether a newly seen completion deserves an animated beat.
     */
    private static final boolean[] SEEN_READY = new boolean[6]; // per-view "tab rendered at least once"
    /**
     * A negative value means no stage number has been shown yet; drawStoryDetail uses that to snap
     * to the first stage instead of counting up from -1.
     */
    private static final Tw.V STAGE_SHOWN = new Tw.V(-1.0f);
    private final Tw.V cardLift = new Tw.V(0);

    /**
     * Uses the inside window width and a fixed height of 640 as the tab's extents. The icon and
     * title come from the constructor arguments; the trailing false is passed through to JJKTab.
     */
    public AwakeningQuestTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42614_.m_7968_(), TITLE, false);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = 640;
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237113_("Story & Daily");
    }

    /**
     * Shows the active story quest's title, falls back to "Quest active" when the title is null,
     * and shows "No Quest" when nothing is active or no player exists yet.
     */
    @Override
    public Component getStatusText() {
        if (this.minecraft == null || this.minecraft.f_91074_ == null) return Component.m_237119_();
        QuestDefs.StoryQuest q = QuestEngine.getActiveStoryQuest(this.minecraft.f_91074_);
        if (q != null) {
            return Component.m_237113_(q.title != null ? q.title : "Quest active");
        }
        return Component.m_237113_("No Quest");
    }

    /**
     * In the current rebirth mode this previews the next rebirth's costs. Otherwise, or when the
     * capability is missing, it lists the board's views.
     */
    @Override
    public Component getHintText() {
        JujutsucraftaddonModVariables.PlayerVariables cap =
                this.minecraft != null && this.minecraft.f_91074_ != null
                        ? this.minecraft.f_91074_.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null)
                        : null;
        if (cap != null && !cap.oldRebirthMode) {
            int nextRebirth = cap.rebirthLevel + 1;
            if (nextRebirth > RebirthManager.getMaxRebirthLevel()) {
                return Component.m_237113_("Max Rebirth reached");
            }
            // The fame requirement is divided by 1000 with integer division, so a requirement of
            // 150000 reads "150k" and 1500 reads "1k".
            return Component.m_237113_("Rebirth " + nextRebirth + ": "
                    + (RebirthManager.getFameRequirement(nextRebirth) / 1000) + "k Fame + "
                    + RebirthManager.getBlackFlashRequirement(nextRebirth) + " Black Flash + "
                    + RebirthManager.getRankGateName(nextRebirth));
        }
        return Component.m_237113_("STORY | DAILY | EXTENSION | SERVER | DOMAIN | HISTORY");
    }

    @Override
    public ResourceLocation getBackgroundTexture() {
        return new ResourceLocation("jujutsucraftaddon", "textures/screens/quest_1.png");
    }

    /**
     * Left empty on purpose: every control on this tab is painted and hit-tested by the class
     * itself through its rect helpers.
     */
    @Override
    public void addWidgets() {
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Hit-tests against the geometry this tab draws itself.
        if (button != 0) return;
        int lx = (int) mouseX;
        // The x coordinate is used as given, while y is shifted by the content top inset, to match
        // the panel-local space that the rect helpers return.
        int ly = (int) mouseY - JujutsuMenuScreen.getContentTopInset();
        // The switcher strip is part of the board frame: every view is one tap away
        for (int i = 0; i < tabRects().length; i++) {
            if (inRect(lx, ly, tabRects()[i])) { setView(i, tabRects()[i]); return; }
        }
        // Each branch sets at most one packet, and it is sent once after all branches, so a click
        // never fires two actions.
        Object packet = null;
        if (viewTab == TAB_STORY && this.minecraft.f_91074_ != null && inRect(lx, ly, storyActionRect())) {
            StoryAction action = storyAction(QuestEngine.getActiveStoryQuest(this.minecraft.f_91074_),
                    QuestEngine.readState(this.minecraft.f_91074_));
            if (action != null) {
                clickFx(storyActionRect());
                packet = new AwakeningQuestSpawnMessage(action.actionId());
            }
        } else if (viewTab == TAB_DOMAIN && this.minecraft.f_91074_ != null) {
            if (inRect(lx, ly, domainSwitchRect())) { // back to Gojo's domain-type selection
                clickFx(domainSwitchRect());
                packet = new AltarMessageShortcut(3, this.minecraft.f_91074_.m_20148_());
            } else if (inRect(lx, ly, domainMasteryRect())) { // toggle domain mastery
                clickFx(domainMasteryRect());
                packet = new AltarMessageMastery(4, this.minecraft.f_91074_.m_20148_());
            } else if (domainCallShown() && inRect(lx, ly, domainCallRect())) {
                clickFx(domainCallRect());
                packet = new AwakeningQuestSpawnMessage(8); // call the training Gojo
            }
        } else if (viewTab == TAB_HISTORY) {
            // In list mode a row click opens that questline. historyLastSelected remembers it, and
            // the scroll resets so the new detail page starts at its first objective row.
            if (historySelected < 0) {
                for (int i = 0; i < historyLineCount(); i++) {
                    if (inRect(lx, ly, historyRowRect(i))) {
                        clickFx(historyRowRect(i));
                        historySelected = i;
                        historyLastSelected = i;
                        historyDetailScroll = 0;
                        viewStart = Util.m_137550_(); // re-stage the selected quest card
                        break;
                    }
                }
            } else if (inRect(lx, ly, historyBackRect())) {
                clickFx(historyBackRect());
                historySelected = -1;
                historyDetailScroll = 0;
                viewStart = Util.m_137550_(); // re-stage the list rows
            } else if (historySelected == 0 && inRect(lx, ly, historyActionRect()) && canStartYujiQuest()) {
                clickFx(historyActionRect());
                packet = new AwakeningQuestSpawnMessage(5);
            } else if (historySelected == 1 && inRect(lx, ly, historyActionRect()) && canStartSixEyes()) {
                clickFx(historyActionRect());
                packet = new AwakeningQuestSpawnMessage(9);
            } else if (historySelected == 2 && inRect(lx, ly, historyActionRect()) && canStartGojoQuest()) {
                clickFx(historyActionRect());
                packet = new AwakeningQuestSpawnMessage(11);
            }
        } else if (viewTab == TAB_EXTENSION && this.minecraft.f_91074_ != null && ly >= historyTop()) {
            long now = Util.m_137550_();
            if (!extensionUnlocked(this.minecraft.f_91074_)) {
                rattleAt = now; // the chains refuse the touch: tremble + knock
                play(SoundEvents.f_11744_, 0.8f, 0.4f);
            } else if (now - breakStart < BREAK_MS) {
                breakHit = true; // tap to skip: the break animation ends at the next frame
                breakStart = now - BREAK_MS;
            }
        }
        if (packet != null) JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(packet);
    }

    /**
     * The order matches the TAB_ constants, so array index i is view i for both hit-testing and
     * drawing.
     */
    private int[][] tabRects() {
        return new int[][]{storyBtnRect(), dailyBtnRect(), extensionBtnRect(),
                serverBtnRect(), domainBtnRect(), historyBtnRect()};
    }

    /**
     * Gives click feedback even when the pill is already active, but restarts the entrance clock
     * only on a real change of view.
     */
    private void setView(int index, int[] r) {
        clickFx(r);
        if (index == viewTab) return;
        viewTab = index;
        viewStart = Util.m_137550_();
        if (index == 2 && this.minecraft.f_91074_ != null
                && !extensionUnlocked(this.minecraft.f_91074_)) {
            play(SoundEvents.f_11745_, 0.8f, 0.35f); // the chains sound as the locked view appears
        }
    }

    /**
     * Records the pressed rect and time; drawHotMarks darkens that rect for 90 ms afterwards.
     */
    private void clickFx(int[] rect) {
        pressRect = rect;
        pressAt = Util.m_137550_();
        play(SoundEvents.f_12490_.m_203334_(), 1.3f, 0.3f);
    }

    /**
     * Does nothing before the client exists. The pitch and volume are passed straight to the sound
     * instance factory.
     */
    private void play(SoundEvent sound, float pitch, float volume) {
        if (this.minecraft != null)
            this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    /** Switcher-strip pill rects in panel-local coordinates (shared by drawing and hit-testing). */
    private int[] storyBtnRect() { return new int[]{8, TAB_BTN_Y, TAB_BTN_W, TAB_BTN_H}; }
    /**
     * Each pill starts TAB_BTN_W + TAB_BTN_GAP = 62 px after the previous one, so the six x
     * positions are 8, 70, 132, 194, 256 and 318, and the strip ends at 376.
     */
    private int[] dailyBtnRect() { int[] s = storyBtnRect(); return new int[]{s[0] + TAB_BTN_W + TAB_BTN_GAP, TAB_BTN_Y, TAB_BTN_W, TAB_BTN_H}; }
    private int[] extensionBtnRect() { int[] d = dailyBtnRect(); return new int[]{d[0] + TAB_BTN_W + TAB_BTN_GAP, TAB_BTN_Y, TAB_BTN_W, TAB_BTN_H}; }
    // Switcher row, continuing right after EXTENSION
    private int[] serverBtnRect() { int[] e = extensionBtnRect(); return new int[]{e[0] + TAB_BTN_W + TAB_BTN_GAP, TAB_BTN_Y, TAB_BTN_W, TAB_BTN_H}; }
    private int[] domainBtnRect() { int[] v = serverBtnRect(); return new int[]{v[0] + TAB_BTN_W + TAB_BTN_GAP, TAB_BTN_Y, TAB_BTN_W, TAB_BTN_H}; }
    private int[] historyBtnRect() { int[] d = domainBtnRect(); return new int[]{d[0] + TAB_BTN_W + TAB_BTN_GAP, TAB_BTN_Y, TAB_BTN_W, TAB_BTN_H}; }
    // Bottom-pinned so they stay on-screen; the row width follows whether the Call Gojo button exists,
    // and the row is centered in the panel.
    private int[] domainSwitchRect() {
        // Switch and mastery widths plus one 6 px gap give 254 px; with Call Gojo the row adds
        // another 6 + 64, for 324. The row is then centered on the inside width.
        int rowW = 112 + 6 + 136 + (domainCallShown() ? 6 + 64 : 0);
        return new int[]{(JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - rowW) / 2,
                JujutsuMenuScreen.getContentHeight() - 18, 112, 14};
    }
    private int[] domainMasteryRect() {
        int[] s = domainSwitchRect();
        return new int[]{s[0] + s[2] + 6, s[1], 136, s[3]};
    }
    private int[] domainCallRect() {
        int[] m = domainMasteryRect();
        return new int[]{m[0] + m[2] + 6, m[1], 64, m[3]};
    }
    /** The Call Gojo button appears until every domain trial is cleared (all three flags). */
    private boolean domainCallShown() {
        if (this.minecraft == null || this.minecraft.f_91074_ == null) return false;
        JujutsucraftaddonModVariables.PlayerVariables v = this.minecraft.f_91074_.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,
                null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        return !v.DomainCompressUnlocked || !v.DomainBarrierlessUnlocked || !v.DomainBurstUnlocked;
    }

    @Override
    protected void drawCustom(GuiGraphics guiGraphics, int pX, int pY) {
        if (this.minecraft == null || this.minecraft.f_91074_ == null) return;
        LocalPlayer player = this.minecraft.f_91074_;
        long now = Util.m_137550_();
        frameNow = now;
        // A gap of more than 1.5 s since the last draw means the tab was hidden, so the current
        // view's entrance replays.
        if (now - lastDrawMs > 1500) viewStart = now; // menu just reopened: replay the entrance
        lastDrawMs = now;
        storyActionShown = false;
        int cw = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        int ch = JujutsuMenuScreen.getContentHeight();
        // TAB_BTN_Y + TAB_BTN_H + 6 = 24, the same value as historyTop(). Views that receive
        // contentTop can therefore subtract historyTop() to get back to the panel origin.
        int contentTop = pY + TAB_BTN_Y + TAB_BTN_H + 6; // switcher strip owns the area above
        // Removes 28 px for the strip and margins from the content height, but never gives a view
        // less than 40 px.
        int contentH = Math.max(40, ch - 24 - 4);
        // The whole content layer rides the shake offset (zero unless a completion hit)
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(shake.dx(now), shake.dy(now), 0.0f);
        // The board texture bleeds 4 px past the panel on every side, so the shake offset never
        // exposes an edge.
        InkUi.tile(guiGraphics, TEX_BOARD, pX - 4, pY - 4, cw + 8, ch + 8, 128, 128);
        if (viewTab == TAB_STORY) {
            drawStoryView(guiGraphics, pX, contentTop, cw, contentH, player);
        } else if (viewTab == TAB_DAILY) {
            drawDailyView(guiGraphics, pX, contentTop, cw, contentH, player);
        } else if (viewTab == TAB_EXTENSION) {
            drawExtensionView(guiGraphics, pX, contentTop, cw, contentH, player);
        } else if (viewTab == TAB_SERVER) {
            drawServerView(guiGraphics, pX, contentTop, cw, contentH, player);
        } else if (viewTab == TAB_DOMAIN) {
            drawDomainView(guiGraphics, pX, contentTop, cw, contentH, player);
        } else {
            // The history view is given the panel origin rather than contentTop, because its rect
            // helpers already include historyTop().
            drawHistoryView(guiGraphics, pX, pY, player);
        }
        guiGraphics.m_280168_().m_85849_(); // the chrome below never shakes
        // The switcher is drawn after the pose is restored, so it sits above the view and ignores
        // the shake.
        drawTabSwitcher(guiGraphics, pX, pY, cw, now);
        // From the next frame on, a view finishing its work plays its done-beats; the frame a
        // view first appears paints already-done marks silently.
        SEEN_READY[viewTab] = true;
    }

    // The switcher strip: a shared frame above the view, one ink pill per view,
    // the marker sliding to the active one.
    private final Tw.V markerX = new Tw.V(8);
    private static final int TAB_BTN_Y = 4;
    private static final int TAB_BTN_H = 14;
    private static final int TAB_BTN_W = 58;
    private static final int TAB_BTN_GAP = 4;

    /**
     * Draws a dark band and divider behind the strip, then every pill, then the marker on the
     * active pill. A last pass repaints only the label under the marker in dark ink so it reads on
     * the light marker.
     */
    private void drawTabSwitcher(GuiGraphics g, int ox, int oy, int cw, long now) {
        int[][] rects = tabRects();
        g.m_280509_(ox - 4, oy - 4, ox + cw + 4, oy + TAB_BTN_Y + TAB_BTN_H + 3, 0xFF0C0B0A);
        g.m_280509_(ox - 4, oy + TAB_BTN_Y + TAB_BTN_H + 3, ox + cw + 4,
                oy + TAB_BTN_Y + TAB_BTN_H + 4, 0xFF2A2622);
        int[] active = rects[viewTab];
        // The marker target is the active pill's x; a view change retargets it, and it is read
        // back for this frame's position.
        markerX.set(active[0], 120, Tw.OUT_QUINT, now); // the marker glides to the active view
        float mx = markerX.get(now);
        int markX = ox + Math.round(mx);
        // The third label falls back to "EXT." when the full word would not fit inside the pill
        // with 3 px of padding per side.
        String[] labels = {"STORY", "DAILY",
                this.minecraft.f_91062_.m_92895_("EXTENSION") <= rects[2][2] - 6 ? "EXTENSION" : "EXT.",
                "SERVER", "DOMAIN", "HISTORY"};
        for (int i = 0; i < rects.length; i++) {
            int[] r = rects[i];
            InkUi.button(g, this.minecraft.f_91062_, labels[i], ox + r[0], oy + r[1], r[2], r[3], 0f);
        }
        g.m_280509_(markX, oy + active[1], markX + active[2], oy + active[1] + active[3], 0xFFE8E0CE);
        g.m_280509_(markX, oy + active[1] + active[3] - 2, markX + active[2],
                oy + active[1] + active[3], 0xFFB5261A);
        // A label turns dark only while the marker's x is within half a pill width of that pill,
        // so during a slide the dark text hands over at the midpoint.
        for (int i = 0; i < rects.length; i++) {
            int[] r = rects[i];
            if (Math.abs(mx - r[0]) >= r[2] / 2f) continue; // only the pill under the marker gets dark text
            int tx = ox + r[0] + (r[2] - this.minecraft.f_91062_.m_92895_(labels[i])) / 2;
            g.m_280056_(this.minecraft.f_91062_, labels[i], tx, oy + r[1] + (r[3] - 8) / 2, 0xFF0C0B0A, false);
        }
    }

    // === Painted ink helpers ===

    private static ResourceLocation inkTex(String name) {
        return new ResourceLocation(
                "jujutsucraftaddon", "textures/gui/ink/" + name + ".png");
    }

    /** Drop-shadowed paper sheet: the card container every view shares. */
    private static void sheet(GuiGraphics g, int x, int y, int w, int h, float ink) {
        g.m_280509_(x + 2, y + 3, x + w + 2, y + h + 3, 0x66000000);
        InkUi.paper(g, x, y, w, h, ink);
    }

    /** Translucent dark wash behind a view. */
    private static void wash(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0x0C0B0A, 170));
    }

    /** Progress bar: a track (outlined when at least 3 px tall) filled to {@code ratio}. */
    private static void bar(GuiGraphics g, int x, int y, int w, int h, float ratio, boolean done) {
        int thin = h >= 3 ? 1 : 0;
        g.m_280509_(x, y, x + w, y + h, 0x22000000);
        if (thin > 0) g.m_280637_(x, y, w, h, 0xFF5A5246);
        // With w = 100, an outlined track and a ratio of 0.5, the fill is round(98 * 0.5) = 49 px.
        // A ratio of 0 draws the empty track only.
        int fill = Math.round((w - 2 * thin) * ratio);
        if (fill > 0)
            g.m_280509_(x + thin, y + thin, x + thin + fill, y + h - thin,
                    done ? INK_MOSS : 0xFF0C0B0A);
    }

    /** Pin graphic centered near (cx, cy). */
    private static void drawPin(GuiGraphics g, int cx, int cy) {
        InkUi.image(g, TEX_PIN, cx - 4, cy - 4, 10, 10, 10, 10, 1f, 1f, 1f, 1f);
    }

    // === Entrance motion: elements ease in, staggered by element index. ===
    private float enter(long now, int i, int n) {
        return Tw.stagger(now, viewStart, i, n, 20, 250, 180, Tw.OUT_QUINT);
    }

    /** Smoothly tracked progress fill: glides to {@code target}. */
    private float animBar(String key, float target) {
        Tw.V v = bars.computeIfAbsent(key, k -> new Tw.V(target));
        v.set(target, 300, Tw.OUT_CUBIC, frameNow);
        return v.get(frameNow);
    }

    // === Completion beats: the seal strikes the paper from oversized, then settles,
    // ink motes burst off it and the board shakes with a thud. ===
    private long frameNow;
    private final Map<String, Tw.V> bars = new HashMap<>();
    /**
     * Maps a completion key to the frame time it was first seen done while its view was already
     * showing.
     */
    private final Map<String, Long> doneTimes = new HashMap<>();
    /**
     * Keys whose impact sound and shake have already played, so each completion thuds once.
     */
    private final Set<String> impacted = new HashSet<>();
    private final Tw.Shake shake = new Tw.Shake();

    /** First-completion timestamp for {@code key}, or NEVER when it was already done on first sight. */
    private long doneAt(String key, boolean done) {
        if (!done) { SEEN_DONE.remove(key); doneTimes.remove(key); impacted.remove(key); return NEVER; }
        if (SEEN_DONE.add(key) && SEEN_READY[viewTab]) doneTimes.put(key, frameNow);
        return doneTimes.getOrDefault(key, NEVER);
    }

    /**
     * Returns the fractional part of a scaled sine, a value in [0, 1) that is fixed for each
     * input. Motes and links therefore scatter the same way on every frame.
     */
    private static float noise(int i) {
        float x = (float) Math.sin(i * 12.9898f) * 43758.5453f;
        return x - (float) Math.floor(x);
    }

    /** Big ink seal: slams to size from oversized + faint, tilted. The impact frame shakes the
     *  board and thuds; a burst of ink motes drifts off the settled seal. */
    private void drawDoneStamp(GuiGraphics g, float cx, float cy, float scale, String key, long doneT) {
        long t = frameNow - doneT;
        float eased = Tw.IN_CUBIC.at(Tw.clamp01(t / 90f));
        // The 600 ms upper bound keeps a stale completion, such as one whose view opened late,
        // from thudding long after it happened.
        if (t >= 90 && t < 600 && impacted.add(key)) {
            shake.hit(2.0f, 80, frameNow);
            play(SoundEvents.f_11714_, 0.75f, 0.7f);
            play(SoundEvents.f_12634_, 0.7f, 0.35f);
        }
        // Eight 2 px motes spread outward from 14–36 px, squashed to 70 % vertically, and fade
        // linearly as p runs from 0 to 1.
        if (t >= 90 && t < 420) { // ink motes drift off the settled seal
            float p = (t - 90) / 330f, e = Tw.OUT_CUBIC.at(p);
            for (int i = 0; i < 8; i++) {
                // Mixing the key's hash into the index gives each seal its own mote pattern while
                // keeping that pattern fixed from frame to frame.
                double ang = noise(i * 3 + (key.hashCode() % 97)) * Math.PI * 2;
                float dist = (14f + noise(i * 5 + 11) * 22f) * e;
                int px = Math.round(cx + (float) Math.cos(ang) * dist);
                int py = Math.round(cy + (float) Math.sin(ang) * dist * 0.7f);
                g.m_280509_(px, py, px + 2, py + 2, InkUi.alpha(0xFFB5261A, 1f - p));
            }
        }
        // At eased 0 the seal is drawn 1.6 times the requested scale; at eased 1 it is exactly the
        // requested scale.
        float scale2 = (1.6f - 0.6f * eased) * scale;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-8f));
        g.m_280168_().m_85841_(scale2, scale2, 1f);
        InkUi.image(g, TEX_STAMP, -28, -16, 56, 32, 56, 32, 1f, 1f, 1f, t < 90 ? eased : 1f);
        g.m_280168_().m_85849_();
    }

    /** Objective checkbox: empty square, and a tick that lands from oversized once done. */
    private void drawObjectiveMark(GuiGraphics g, int ox, int y, boolean done, long doneT, String key) {
        g.m_280637_(ox + 1, y, 8, 8, 0xFF5A5246);
        if (!done) return;
        long t = frameNow - doneT;
        float eased = Tw.IN_CUBIC.at(Tw.clamp01(t / 90f));
        if (t >= 90 && t < 600 && impacted.add(key)) {
            play(SoundEvents.f_11714_, 1.4f, 0.35f); // fainter than completions
        }
        float scale = 1.6f - 0.6f * eased;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ox + 5f, y + 3f, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        InkUi.image(g, TEX_TICK, -6, -6, 12, 12, 12, 12, 1f, 1f, 1f, t < 90 ? eased : 1f);
        g.m_280168_().m_85849_();
    }

    /**
     * Examples: done gives "Complete", stage 0 gives "Not started", and stage 25 of 20 is clamped
     * to "Stage 20/20".
     */
    private static String historyStatus(int stage, int total, boolean done) {
        return done ? "Complete" : stage <= 0 ? "Not started" : "Stage " + Math.min(stage, total) + "/" + total;
    }

    /**
     * Keeps the text after the first ": ", so "A: B" becomes "B"; a title without that separator
     * is returned whole.
     */
    private static String shortQuestTitle(String title) {
        int split = title.indexOf(": ");
        return split < 0 ? title : title.substring(split + 2);
    }

    private void drawHistoryBar(GuiGraphics g, int ox, int oy, int w, QuestLine q) {
        // max(1, total) prevents a division by zero, and the ratio is clamped to 0..1.
        float ratio = Mth.m_14036_((float) q.completed() / Math.max(1, q.total()), 0f, 1f);
        bar(g, ox, oy - 1, w, 4, ratio, q.done());
    }

    // === HISTORY: questline board ===
    // A vertical list of questline cards, each a paper sheet with a pin, the name + status, the
    // current objective and a progress bar. Click a card to open its detail page.
    private int historySelected = -1;            // -1 = list view, else quest index
    private int historyLastSelected = -1;
    private int historyDetailScroll;             // Detail objective scroll, clamped while drawing
    private int historyDetailMaxScroll;
    private int historyHoverRow = -1;
    private static final int HISTORY_ROW_H = 34;
    private static final int HISTORY_ROW_GAP = 3;

    /**
     * Must match the number of entries buildHistoryLines adds, because clicks and hover index rows
     * by this count.
     */
    private int historyLineCount() {
        return 3;
    }

    private int historyTop() {
        return 24;
    }

    /**
     * Rows are 34 px tall with a 3 px gap, so their tops are 24, 61 and 98.
     */
    private int[] historyRowRect(int i) {
        return new int[]{8, historyTop() + i * (HISTORY_ROW_H + HISTORY_ROW_GAP),
                JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16, HISTORY_ROW_H};
    }

    private int[] historyBackRect() {
        return new int[]{8, historyTop(), 62, 18};
    }

    /**
     * Bottom-right action pill, 154 px from the right edge and 26 px above the content bottom.
     */
    private int[] historyActionRect() {
        return new int[]{JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 154,
                JujutsuMenuScreen.getContentHeight() - 26, 136, 18};
    }

    private int[] historyHeaderRect() {
        return new int[]{18, historyTop() + 26, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 36, 20};
    }
    /**
     * The reward line fills the space left of the action pill, on the same row, with a 6 px gap
     * before it.
     */
    private int[] historyRewardRect() {
        int[] action = historyActionRect();
        return new int[]{18, action[1], action[0] - 24, action[3]};
    }
    /**
     * Starts 81 px below historyTop() and ends 4 px above the action row; the height is clamped at
     * 0 on very short windows.
     */
    private int[] historyTextRect() {
        // The heading has room for two wrapped lines; the objective box must not overlap them.
        int top = historyTop() + 81;
        return new int[]{18, top, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 36,
                Math.max(0, historyActionRect()[1] - 4 - top)};
    }
    /**
     * For the Yuji line, each change of arc name between adjacent stages counts as a group
     * boundary that adds a 5 px gap. before counts the boundaries at or before this stage to shift
     * its cell right.
     */
    private int[] historyStageRect(int stage, int total, boolean yuji) {
        int groups = 0;
        int before = 0;
        for (int i = 1; i < total; i++) {
            if (yuji && !YujiQuestEvents.getArcName(i).equals(YujiQuestEvents.getArcName(i - 1))) {
                groups++;
                if (i <= stage) before++;
            }
        }
        int space = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 36;
        // Cells are at most 18 px wide. With 3 stages, no groups and 300 px of space, (300 - 4) /
        // 3 = 98 is capped to 18, so cells start at 18, 38 and 58.
        int stageWidth = Math.min(18, (space - (total - 1) * 2 - groups * 5) / total);
        return new int[]{18 + stage * (stageWidth + 2) + before * 5, historyTop() + 65, stageWidth, 10};
    }

    /**
     * Gate lines are rank, server-side or waiting-time requirements. historyTextLine colors them
     * gold, and missingHistoryGate lists the unmet ones.
     */
    private static boolean isHistoryGate(String line) {
        return line.startsWith("Grade ") || line.startsWith("Special Grade ")
                || line.contains("(JJC)")
                || line.startsWith("Real hours waited for this stage");
    }

    /**
     * Collects the unchecked "[ ] " lines that are gates and joins them with newlines. An empty
     * result means no gate blocks the quest.
     */
    private static String missingHistoryGate(String description) {
        return description.lines()
                .filter(line -> line.startsWith("[ ] "))
                .map(line -> line.substring(4))
                .filter(AwakeningQuestTab::isHistoryGate)
                .reduce((a, b) -> a + "\n" + b)
                .orElse("");
    }

    /**
     * Returns a blocking reason or, when nothing blocks, an empty string. canStartYujiQuest and
     * the action tooltip rely on that empty string.
     */
    private String historyLockReason() {
        if (this.minecraft.f_91074_ == null) return "Waiting for quest sync.";
        if (!QuestWipGuard.YUJI_QUEST_LIVE) return "Quest unavailable.";
        if (!YujiQuestSystem.isYujiQuestPath(this.minecraft.f_91074_)) {
            return "Requires Itadori or Modulo Yuji.";
        }
        JujutsucraftaddonModVariables.PlayerVariables vars = this.minecraft.f_91074_.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        String description = YujiQuestEvents.getQuestDisplayDescription(this.minecraft.f_91074_, vars);
        // Below the final stage, a description without any checkbox lines means the server has not
        // sent quest data yet.
        if (vars.YujiQuestStage < 20.0
                && description.lines().noneMatch(line -> line.startsWith("[x] ") || line.startsWith("[ ] "))) {
            return "Waiting for quest sync.";
        }
        return missingHistoryGate(description);
    }

    /**
     * The stage must be below 20. A missing capability counts as not startable, and the
     * lock-reason check must come back empty.
     */
    private boolean canStartYujiQuest() {
        return this.minecraft.f_91074_ != null && QuestWipGuard.YUJI_QUEST_LIVE
                && YujiQuestSystem.isYujiQuestPath(this.minecraft.f_91074_)
                && this.minecraft.f_91074_.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .map(cap -> cap.YujiQuestStage < 20.0)
                        .orElse(false)
                && historyLockReason().isEmpty();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (viewTab != TAB_HISTORY || historySelected < 0) return false;
        historyDetailScroll = Mth.m_14045_(
                historyDetailScroll - (int) Math.signum(scrollY) * 2,
                0, historyDetailMaxScroll);
        return true;
    }

    /**
     * Index 0 is Strongest of Today, 1 is Six Eyes and 2 is The Strongest, the same order
     * buildHistoryLines uses.
     */
    private boolean historyActive(int quest) {
        return quest == 0 ? canStartYujiQuest() : quest == 1 ? canStartSixEyes()
                : quest == 2 && canStartGojoQuest();
    }

    /**
     * Only Six Eyes and The Strongest can report started; index 0 always returns false here.
     */
    private boolean historyStarted(int quest) {
        if (this.minecraft.f_91074_ == null) return false;
        QuestEngine.PlayerQuestState st = QuestEngine.readState(this.minecraft.f_91074_);
        return quest == 1 ? st.sixEyesStage != 0 : quest == 2 && st.gojoQuestStage != 0;
    }

    // The Strongest: GojoQuest holds the stages; the history page mirrors them.
    private boolean canStartGojoQuest() {
        if (this.minecraft.f_91074_ == null) return false;
        QuestEngine.PlayerQuestState st = QuestEngine.readState(this.minecraft.f_91074_);
        if (st.gojoQuestStage == 0) return st.gojoQuestGates == 0b1111;
        GojoQuest.Step step = GojoQuest.step(st.gojoQuestStage);
        // Only steps with bosses to summon or an item to hand in offer the button
        return step != null && (!step.bosses().isEmpty() || step.kind() == GojoQuest.Kind.HAND_IN);
    }

    /**
     * Labels the action pill "HAND IN" for hand-in steps; any other step, or no player, reads
     * "SUMMON".
     */
    private String gojoQuestLabel() {
        GojoQuest.Step step = this.minecraft.f_91074_ == null ? null
                : GojoQuest.step(QuestEngine.readState(this.minecraft.f_91074_).gojoQuestStage);
        return step != null && step.kind() == GojoQuest.Kind.HAND_IN
                ? "HAND IN" : "SUMMON";
    }

    /**
     * Stage 0 means not started and stage 21 means complete; any stage in between is the quest
     * being worked on. Gate lines come first in the objective text, then one line per step.
     */
    private QuestLine gojoQuestLine(LocalPlayer player) {
        QuestEngine.PlayerQuestState st = QuestEngine.readState(player);
        int stage = st.gojoQuestStage;
        int total = GojoQuest.STEPS.size();
        boolean complete = stage == 21;
        boolean started = stage != 0;
        // At stage 5, four steps are done, and the status reads "Stage 5/total". The value is
        // clamped so a stage past the list never exceeds total.
        int completed = complete ? total : Math.max(0, Math.min(total, stage - 1));
        String progress = complete ? "" : GojoQuest.progress(player, st);
        StringBuilder objective = new StringBuilder();
        String[] gates = {
                "Gojo's Technique",
                GameChangeManager.getValueInt("gojo_quest.rebirths", 7) + " Rebirths",
                "Yin and Yang",
                "Six Eyes Awakening"
        };
        for (int i = 0; i < gates.length; i++) {
            // Once started, every gate is shown ticked, whatever the stored gate bits say.
            objective.append(!started && (st.gojoQuestGates & (1 << i)) == 0 ? "[ ] " : "[x] ")
                    .append(gates[i]).append('\n');
        }
        // Completed steps show their title, the current step shows its goal, live progress and
        // hint, and later steps stay "???".
        for (int quest = 1; quest <= total; quest++) {
            GojoQuest.Step step = GojoQuest.step(quest);
            objective.append(quest <= completed ? "[x] " : "[ ] ")
                    .append("Quest ").append(quest).append(": ");
            if (quest == stage) {
                objective.append(GojoQuest.goal(quest));
                if (!progress.isEmpty()) objective.append(" (").append(progress).append(')');
                String hint = GojoQuest.hint(quest);
                if (!hint.isEmpty()) objective.append('\n').append(hint);
            } else {
                objective.append(quest <= completed ? step.title() : "???");
            }
            objective.append('\n');
        }
        String title = complete ? "Complete"
                : started ? GojoQuest.step(stage).title() : "The Strongest";
        // The progress slot carries the status text, and the subtitle adds live progress after the
        // step title when there is any.
        return new QuestLine("The Strongest",
                historyStatus(started ? completed + 1 : 0, total, complete),
                complete, title, objective.toString().trim(),
                "Gojo's Training and Hollow Purple", (double) completed / total,
                complete ? "Complete" : "Active", completed, total,
                complete ? "Complete" : progress.isEmpty() ? title : title + " - " + progress);
    }

    /**
     * Startable when the stage is 1, or when it is 0 and the Six Eyes and technique requirement
     * holds.
     */
    private boolean canStartBestFriend() {
        if (this.minecraft.f_91074_ == null) return false;
        int stage = QuestEngine.readState(this.minecraft.f_91074_).bestFriendStage;
        return stage == 1 || (stage == 0 && bestFriendReady(this.minecraft.f_91074_));
    }
    /**
     * Needs the Six Eyes flag together with technique id 2 in either technique slot. A missing
     * capability gives false.
     */
    private static boolean bestFriendReady(LocalPlayer player) {
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.FlagSixEyes && (v.PlayerCurseTechnique == 2 || v.PlayerCurseTechnique2 == 2))
                .orElse(false);
    }
    /**
     * A single-step line: stage 2 is done and any non-zero stage is started.
     */
    private QuestLine bestFriendLine(LocalPlayer player) {
        int stage = QuestEngine.readState(player).bestFriendStage;
        boolean done = stage == 2;
        boolean started = stage != 0;
        String objective = (!started && !bestFriendReady(player) ? "[ ] " : "[x] ") + "Gojo's Technique and Six Eyes\n"
                + (done ? "[x] " : "[ ] ") + "Defeat Geto";
        return new QuestLine("Best Friend", historyStatus(started ? 1 : 0, 1, done), done,
                "Defeat Geto", objective, "My one and only best friend", done ? 1.0 : 0.0,
                done ? "Complete" : "Active", done ? 1 : 0, 1, done ? "Complete" : "Defeat Geto");
    }

    /**
     * The label follows the stage that opens the next fight: stage 6 leads to Mahoraga, stage 1 to
     * Toji, and anything else offers START.
     */
    private String sixEyesLabel() {
        int st = this.minecraft.f_91074_ == null ? 0 : QuestEngine.readState(this.minecraft.f_91074_).sixEyesStage;
        return st == 6 ? "SUMMON MAHORAGA" : st == 1 ? "SUMMON TOJI" : "START";
    }

    /**
     * Stages 1 and 6 are resumable fights; a fresh start needs all three gate bits, one per
     * condition line in sixEyesLine.
     */
    private boolean canStartSixEyes() {
        if (this.minecraft.f_91074_ == null) return false;
        QuestEngine.PlayerQuestState st = QuestEngine.readState(this.minecraft.f_91074_);
        return st.sixEyesStage == 1 || st.sixEyesStage == 6
                || (st.sixEyesStage == 0 && st.sixEyesGates == (1 | 2 | 4));
    }

    private QuestLine sixEyesLine(LocalPlayer player) {
        QuestEngine.PlayerQuestState st = QuestEngine.readState(player);
        int stage = st.sixEyesStage;
        boolean complete = stage == 4;
        boolean started = stage != 0;
        // Maps the stored stage to finished steps: 4 gives 3, 6 gives 1, stages 1 to 3 give 2, and
        // anything else gives 0.
        int completed = complete ? 3 : stage == 6 ? 1 : (stage == 1 || stage == 2 || stage == 3 ? 2 : 0);
        int target = SixEyesQuest.cursesTarget();
        // Kills count from the recorded base. With 57 killed, a base of 50 and a target of 10, the
        // line shows 7/10, clamped to 0..target.
        int kills = (int) Math.max(0, Math.min(target, player.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(v -> v.CursedSpiritsKilled).orElse(0d) - st.sixEyesBase));
        String title = completed == 0 ? "Defeat Cursed Spirits"
                : completed == 1 ? "Defeat Mahoraga" : "Fight Toji";
        String conditions = (!started && (st.sixEyesGates & 1) == 0 ? "[ ] " : "[x] ") + "Gojo's Technique\n"
                + (!started && (st.sixEyesGates & 2) == 0 ? "[ ] " : "[x] ") + "Special Grade Sorcerer\n"
                + (!started && (st.sixEyesGates & 4) == 0 ? "[ ] " : "[x] ") + "Reverse Cursed Technique\n";
        String stages = (completed > 0 ? "[x] " : "[ ] ") + "Step 1: Defeat " + target + " cursed spirits with Gojo's technique"
                + (started && completed == 0 ? " (" + kills + "/" + target + ")" : "") + "\n"
                + (completed > 1 ? "[x] " : "[ ] ") + "Step 2: Defeat Mahoraga, adapted to Infinity\n"
                + (complete ? "[x] " : "[ ] ") + "Step 3: Fight Toji";
        return new QuestLine("Six Eyes Awakening", historyStatus(started ? completed + 1 : 0, 3, complete),
                complete, title, conditions + stages, "Six Eyes", completed / 3.0,
                complete ? "Complete" : "Active", completed, 3, complete ? "Complete" : title);
    }

    /**
     * Draws the detail page when a row is selected; otherwise it draws the three cards with a hint
     * below them.
     */
    private void drawHistoryView(GuiGraphics g, int ox, int oy, LocalPlayer player) {
        JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        List<QuestLine> quests = buildHistoryLines(player, vars);
        long now = frameNow;
        // A faint dark wash under the whole history area
        wash(g, ox - 4, oy + TAB_BTN_Y + TAB_BTN_H, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH + 8,
                JujutsuMenuScreen.getContentHeight());
        // The detail page drops in 14 px from above as its entrance runs.
        if (historySelected >= 0 && historySelected < quests.size()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, Math.round((1f - enter(now, 0, 1)) * 14), 0);
            drawHistoryDetail(g, ox, oy, quests.get(historySelected));
            g.m_280168_().m_85849_();
            return;
        }
        for (int i = 0; i < quests.size(); i++) {
            QuestLine q = quests.get(i);
            int[] r = historyRowRect(i);
            // Each card starts a full card width plus 16 px to the left and slides in on its own
            // stagger slot.
            int slide = Math.round((1f - enter(now, i, quests.size())) * -(r[2] + 16));
            int cx = ox + r[0] + slide, cy = oy + r[1];
            // The status text is measured first so the name can be clipped to leave room for it at
            // the right edge.
            int px2 = minecraft.f_91062_.m_92895_(q.progress());
            sheet(g, cx, cy, r[2], r[3], i == historyHoverRow ? 1.0f : 0.88f);
            drawPin(g, cx + 4, cy + 4);
            g.m_280056_(minecraft.f_91062_, fitWidth(q.name(), r[2] - px2 - 28),
                    cx + 12, cy + 5, 0xFF0C0B0A, false);
            g.m_280056_(minecraft.f_91062_, q.progress(), cx + r[2] - px2 - 8, cy + 5,
                    q.done() ? INK_MOSS : 0xFF5A5246, false);
            g.m_280056_(minecraft.f_91062_, fitWidth(q.subtitle(), r[2] - 20), cx + 12, cy + 16,
                    0xFF5A5246, false);
            drawHistoryBar(g, cx + 8, cy + 28, r[2] - 16, q);
            // The key is per row index, so a questline finishing while the list is open stamps
            // once.
            if (q.done()) {
                String key = "history:" + i;
                drawDoneStamp(g, cx + r[2] - 44f, cy + r[3] / 2f, 0.6f, key, doneAt(key, true));
            }
        }
        // The hint is drawn only when there is room for it above the content bottom.
        int hintY = historyTop() + quests.size() * (HISTORY_ROW_H + HISTORY_ROW_GAP) + 2;
        if (hintY + 9 <= JujutsuMenuScreen.getContentHeight() - 4)
            g.m_280056_(minecraft.f_91062_, "Click a questline for details", ox + 8, oy + hintY + 2, COLOR_TEXT_MUTED, false);
    }

    /**
     * The progress field holds the short status line, percent is a 0..1 fraction, and completed
     * and total drive the bars and stage strip.
     */
    private record QuestLine(String name, String progress, boolean done, String title,
                             String objective, String reward, double percent, String status,
                             int completed, int total, String subtitle) {}

    /**
     * Rebuilt on every draw and overlay pass from the capability and quest state, so it always
     * reflects the latest sync.
     */
    private List<QuestLine> buildHistoryLines(LocalPlayer player,
                                              JujutsucraftaddonModVariables.PlayerVariables vars) {
        List<QuestLine> quests = new ArrayList<>();
        // A negative stage is clamped to 0; stage 20 or above means complete.
        int yuji = Math.max(0, (int) vars.YujiQuestStage);
        boolean yujiComplete = yuji >= 20;
        String yujiStatus = yujiComplete ? "Complete"
                : YujiQuestSystem.isYujiQuestPath(player) ? "Active"
                : "Requires Itadori or Modulo Yuji.";
        String yujiTitle = YujiQuestEvents.getQuestTitle(yuji);
        // A started quest shows stage + 1 of 20, so the stage being worked on is counted.
        quests.add(new QuestLine("Strongest of Today",
                historyStatus(yuji == 0 ? 0 : yuji + 1,
                        20, yujiComplete),
                yujiComplete, yujiTitle, YujiQuestEvents.getQuestDisplayDescription(player, vars),
                YujiQuestEvents.getNextRewardPreview(yuji),
                YujiQuestEvents.getQuestProgress(player, vars), yujiStatus,
                Math.min(yuji, 20), 20,
                yujiComplete ? "Complete"
                        : YujiQuestEvents.getArcName(yuji) + " - " + shortQuestTitle(yujiTitle)));
        quests.add(sixEyesLine(player));
        quests.add(gojoQuestLine(player));
        return quests;
    }

    @Override
    public void drawOverlay(GuiGraphics g, int pX, int pY, int cX, int cY) {
        if (minecraft.f_91074_ == null) return;
        int top = pY + JujutsuMenuScreen.getContentTopInset();
        int localX = cX - pX, localY = cY - top;
        // Remember the panel-local pointer for hover effects in the next draw pass
        mouseLx = localX;
        mouseLy = localY;
        // Hover marks are drawn before the early returns, so every view gets them.
        drawHotMarks(g, pX, top, localX, localY);
        if (viewTab != TAB_HISTORY) return;
        if (historySelected < 0) {
            historyHoverRow = -1;
            for (int i = 0; i < historyLineCount(); i++) {
                int[] r = historyRowRect(i);
                if (inRect(localX, localY, r)) historyHoverRow = i;
            }
            return;
        }
        JujutsucraftaddonModVariables.PlayerVariables vars = minecraft.f_91074_.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // Builds the lines again just to fetch the selected one, using the same data as the draw
        // pass.
        QuestLine q = buildHistoryLines(minecraft.f_91074_, vars).get(historySelected);
        String tip = "";
        // Stage cells take the first turn: the Yuji line names the stage's title, and the other
        // lines show a stage count.
        for (int stage = 0; stage < q.total(); stage++) {
            if (inRect(localX, localY, historyStageRect(stage, q.total(), historySelected == 0))) {
                tip = historySelected == 0 ? YujiQuestEvents.getQuestTitle(stage)
                        : q.name() + " - Stage " + (stage + 1) + "/" + q.total();
                break;
            }
        }
        // Later checks overwrite earlier ones, so the header, reward and action tips win over a
        // stage tip if rects overlap.
        if (inRect(localX, localY, historyHeaderRect())) tip = historyHeading(q);
        if (inRect(localX, localY, historyRewardRect())) tip = historyReward(q);
        // The action tip explains why the button is locked: the Yuji line gives its computed lock
        // reason, and active or started quests show nothing.
        if (inRect(localX, localY, historyActionRect())) {
            tip = q.done()
                    ? "Complete"
                    : historySelected == 0 ? historyLockReason()
                    : historyActive(historySelected) || historyStarted(historySelected) ? ""
                    : historySelected == 1
                    ? "Requires Gojo's Technique, Special Grade and Reverse Cursed Technique."
                    : "Requires Gojo's Technique, Rebirths, Yin and Yang and the Six Eyes Awakening.";
        }
        if (!tip.isEmpty()) {
            // The tip is split on newlines, fitted 60 px narrower than the window and placed so
            // its bottom sits 3 px above the action row.
            List<String> note = ProgressionTab.fitNote(
                    minecraft.f_91062_, Arrays.asList(tip.split("\n")),
                    JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 60);
            int[] reward = historyRewardRect();
            int[] action = historyActionRect();
            InkUi.note(g, minecraft.f_91062_, note, pX + reward[0],
                    top + action[1] - InkUi.noteHeight(note) - 3);
        }
    }

    // === Mouse interaction feedback: the hovered clickable rect gets a faint highlight and an
    // underline that grows from its center; a press darkens it briefly.
    private int hoverIndex = -1;
    /**
     * A fresh value replaces this on every hover change, so each newly entered rect animates from
     * 0.
     */
    private Tw.V hoverAmount = new Tw.V(0);
    private int[] pressRect;
    private long pressAt = NEVER;

    private int mouseLx = -1, mouseLy = -1; // panel-local pointer (from drawOverlay)

    // The clickable rects of the current view, in hover-priority order.
    private List<int[]> hotRects() {
        List<int[]> hot = new ArrayList<>(List.of(tabRects())); // the switcher pills
        // storyActionShown comes from the last draw, so the action is hoverable only while it is
        // actually drawn.
        if (viewTab == TAB_STORY && storyActionShown) hot.add(storyActionRect());
        if (viewTab == TAB_DOMAIN) {
            hot.add(domainSwitchRect());
            hot.add(domainMasteryRect());
            if (domainCallShown()) hot.add(domainCallRect());
        }
        if (viewTab == TAB_HISTORY) {
            if (historySelected < 0) {
                for (int i = 0; i < historyLineCount(); i++) hot.add(historyRowRect(i));
            } else {
                hot.add(historyBackRect());
                if (historyActive(historySelected)) hot.add(historyActionRect());
            }
        }
        return hot;
    }

    // Hover highlight: a faint fill plus an underline drawn outward from the center, with a
    // quiet sound when a new rect is entered.
    private void drawHotMarks(GuiGraphics g, int pX, int top, int mx, int my) {
        long now = Util.m_137550_();
        List<int[]> hot = hotRects();
        int hit = -1;
        for (int i = 0; i < hot.size(); i++) if (inRect(mx, my, hot.get(i))) { hit = i; break; }
        if (hit != hoverIndex) {
            hoverIndex = hit;
            hoverAmount = new Tw.V(0);
            hoverAmount.set(1f, 70, Tw.OUT_CUBIC, now);
            if (hit >= 0) play(SoundEvents.f_12634_, 1.8f, 0.12f);
        }
        if (hit >= 0) {
            int[] r = hot.get(hit);
            float a = hoverAmount.get(now);
            // len is half the width times the progress, drawn to both sides of the center, so the
            // underline spans the full rect once progress is 1.
            int len = Math.round(r[2] / 2f * a); // the underline draws outward from the center
            int cx0 = pX + r[0] + r[2] / 2;
            int y = top + r[1] + r[3];
            g.m_280509_(pX + r[0], top + r[1], pX + r[0] + r[2], y, InkUi.alpha(0xFFFFFF, 0.07f * a));
            g.m_280509_(cx0 - len, y - 1, cx0 + len, y, ACCENT);
        }
        // A press darkens the rect at 35 % opacity, fading to nothing over 90 ms.
        if (pressRect != null && now - pressAt < 90) {
            float p = 1f - (now - pressAt) / 90f;
            g.m_280509_(pX + pressRect[0], top + pressRect[1], pX + pressRect[0] + pressRect[2],
                    top + pressRect[1] + pressRect[3], InkUi.alpha(0, 0.35f * p));
        }
    }

    /**
     * Counts the stage in progress, so 4 completed of 20 reads "Stage 5/20", followed by the short
     * title.
     */
    private static String historyHeading(QuestLine q) {
        if (q.done()) return q.name() + " - Complete";
        return q.name() + " - Stage " + (q.completed() + 1)
                + "/" + q.total() + ": " + shortQuestTitle(q.title());
    }

    private static String historyReward(QuestLine q) {
        return "Reward: " + (q.reward().isBlank() ? "See quest details" : q.reward());
    }

    /**
     * Checkbox lines become a tick or a cross followed by the body; gate requirements stay gold
     * whether met or not.
     */
    private static Component historyTextLine(String line) {
        if (line.startsWith("[x] ") || line.startsWith("[ ] ")) {
            boolean met = line.startsWith("[x] ");
            String body = line.substring(4);
            int color = isHistoryGate(body) ? ACCENT_GOLD
                    : met ? ACCENT_GREEN : COLOR_TEXT_MUTED;
            return Component.m_237113_(met ? "\u2713 " : "\u2717 ")
                    .m_130938_(style -> style.m_178520_(met ? ACCENT_GREEN : COLOR_TEXT_MUTED))
                    .m_7220_(Component.m_237113_(body).m_130938_(style -> style.m_178520_(color)));
        }
        // Other lines are colored by prefix: a time-left line, the retry note and the how or sync
        // notes each get their own color.
        int color = line.startsWith("Time left:") ? 0xFFFF6666
                : line.contains("START / CONTINUE to retry") ? ACCENT_GOLD
                : line.startsWith("How:") || line.startsWith("Waiting for quest sync")
                ? COLOR_TEXT_MUTED : COLOR_TEXT_BODY;
        return Component.m_237113_(line).m_130938_(style -> style.m_178520_(color));
    }

    // Detail page of one questline: heading, stage strip, scrollable objectives, reward and action.
    private void drawHistoryDetail(GuiGraphics g, int ox, int oy, QuestLine q) {
        int[] back = historyBackRect();
        drawPillButton(g, ox + back[0], oy + back[1], back[2], back[3], "BACK", true);
        int x = ox + 8;
        int y = oy + historyTop() + 22;
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16;
        // The panel runs from 22 px below historyTop() to the content bottom, less 4 px.
        int h = JujutsuMenuScreen.getContentHeight() - (historyTop() + 26);
        InkUi.panel(g, x, y, w, h);
        g.m_280509_(x, y, x + 24, y + 2, q.done() ? ACCENT_GREEN : ACCENT);
        int[] header = historyHeaderRect();
        List<FormattedCharSequence> heading = minecraft.f_91062_.m_92923_(
                Component.m_237113_(historyHeading(q)), header[2]);
        // At most two wrapped heading lines are drawn, because historyTextRect leaves room for
        // only two.
        for (int i = 0; i < Math.min(2, heading.size()); i++) {
            g.m_280649_(minecraft.f_91062_, heading.get(i), ox + header[0], oy + header[1] + i * 10,
                    COLOR_TEXT_TITLE, false);
        }
        // The Yuji line shows its arc name; the other lines reuse their status text.
        String arc = historySelected == 0 ? YujiQuestEvents.getArcName(q.completed()) : q.progress();
        g.m_280056_(minecraft.f_91062_, fitWidth(arc, w - 20), x + 10, oy + historyTop() + 48, COLOR_TEXT_MUTED, false);
        InkUi.meter(g, InkUi.STROKE, 256, 12, x + 10, oy + historyTop() + 58, w - 20, 4,
                Mth.m_14036_((float) q.completed() / Math.max(1, q.total()), 0f, 1f), 0f,
                q.done() ? COLOR_BAR_DONE : 0xFFE8E0CE, 0);
        // Finished stages are green, the current one is accent colored with a gold outline, and
        // the rest are dim; a done quest has no current cell.
        for (int i = 0; i < q.total(); i++) {
            int[] cell = historyStageRect(i, q.total(), historySelected == 0);
            boolean current = !q.done() && i == q.completed();
            int color = i < q.completed() ? ACCENT_GREEN : current ? ACCENT : 0xFF494236;
            g.m_280509_(ox + cell[0], oy + cell[1], ox + cell[0] + cell[2], oy + cell[1] + cell[3], color);
            if (current) g.m_280637_(ox + cell[0], oy + cell[1], cell[2], cell[3], ACCENT_GOLD);
        }
        int[] body = historyTextRect();
        List<FormattedCharSequence> rows = new ArrayList<>();
        for (String text : q.objective().split("\n")) {
            rows.addAll(minecraft.f_91062_.m_92923_(historyTextLine(text), w - 20));
        }
        // Each row is 10 px, so a 100 px body shows 10 rows.
        int visible = Math.max(0, body[3] / 10);
        historyDetailMaxScroll = Math.max(0, rows.size() - visible);
        historyDetailScroll = Mth.m_14045_(historyDetailScroll, 0, historyDetailMaxScroll);
        for (int i = 0; i < visible && i + historyDetailScroll < rows.size(); i++) {
            g.m_280649_(minecraft.f_91062_, rows.get(i + historyDetailScroll), ox + body[0], oy + body[1] + i * 10,
                    COLOR_TEXT_BODY, false);
        }
        if (historyDetailMaxScroll > 0) {
            g.m_280056_(minecraft.f_91062_, "Scroll for details", ox + back[0] + back[2] + 8, oy + back[1] + 5,
                    COLOR_TEXT_MUTED, false);
            int trackX = x + w - 5;
            int trackY = oy + body[1];
            // Thumb height follows the visible share, with a minimum of 6 px. For a 100 px body,
            // 10 visible and 25 rows: thumb 40, max scroll 15, and scroll 5 places it at (100 -
            // 40) * 5 / 15 = 20.
            int thumb = Math.max(6, body[3] * visible / rows.size());
            int offset = (body[3] - thumb) * historyDetailScroll / historyDetailMaxScroll;
            g.m_280509_(trackX, trackY, trackX + 2, trackY + body[3], COLOR_BAR_BG);
            g.m_280509_(trackX, trackY + offset, trackX + 2, trackY + offset + thumb, COLOR_BAR_FILL);
        }
        int[] reward = historyRewardRect();
        g.m_280056_(minecraft.f_91062_, fitWidth(historyReward(q), reward[2]), ox + reward[0], oy + reward[1] + 5,
                ACCENT_GOLD, false);
        int[] action = historyActionRect();
        // A done quest is never active, so its button shows "Complete" greyed.
        boolean active = !q.done() && historyActive(historySelected);
        // Active labels depend on the quest; inactive ones read "In Progress" once started,
        // otherwise "Locked".
        String label = q.done() ? "Complete"
                : active
                ? historySelected == 0 ? "START / CONTINUE"
                : historySelected == 1 ? sixEyesLabel() : historyStarted(2) ? gojoQuestLabel() : "START"
                : historyStarted(historySelected) ? "In Progress" : "Locked";
        drawPillButton(g, ox + action[0], oy + action[1], action[2], action[3], label, active);
    }

    private void drawPillButton(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled) {
        // Enabled pills light up while hovered; disabled ones draw greyed out.
        if (enabled) InkUi.button(g, minecraft.f_91062_, label, x, y, w, h,
                inRect(mouseLx, mouseLy, new int[]{x, y, w, h}) ? 1f : 0f);
        else InkUi.disabled(g, minecraft.f_91062_, label, x, y, w, h);
    }

    // Story quest whose completion unlocks the Extension
    private static final String EXTENSION_UNLOCK_QUEST = "quest_story_s28_extension_trial";
    // Break animation latch (resets while still locked, so each unlock plays the chains once)
    private static boolean extensionBroken;

    // Unlocked: the STORY quest is completed OR the InfusedDomain flag is set
    private boolean extensionUnlocked(LocalPlayer pl) {
        boolean unlocked = false;
        try {
            QuestEngine.PlayerQuestState qs = QuestEngine.readState(pl);
            unlocked = qs.completed != null && qs.completed.contains(EXTENSION_UNLOCK_QUEST);
        } catch (Exception ignored) {}
        if (!unlocked) {
            try {
                unlocked = pl.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .map(c -> c.InfusedDomain).orElse(false);
            } catch (Exception ignored) {}
        }
        return unlocked;
    }

    // === EXTENSION: the padlock breaks on unlock ===
    // Locked: two crossed chains and a padlock cover the area. On unlock the chain links scatter
    // and fall with gravity while the lock spins away, then the info card slides in.
    private long breakStart = NEVER; // chain-break animation start
    /**
     * Starts true so no impact fires until a break actually begins.
     */
    private boolean breakHit = true;
    private long rattleAt = NEVER; // rejected-tap shake of the locked chains

    /**
     * Break timeline in ms from breakStart: tremor until 160, impact at 160, pieces fly from 210,
     * the info card shows from 450, and the animation ends at 640.
     */
    private static final int BREAK_HIT_MS = 160;     // impact frame
    private static final int BREAK_FLY_MS = 210;     // pieces fly outward, gravity takes over
    private static final int BREAK_INFO_MS = 450;    // info card shows while pieces are still falling
    private static final int BREAK_MS = 640;         // animation end

    /**
     * Locked, it draws chains, padlock and an explanation; breaking, the animation; unlocked and
     * finished, only the info card.
     */
    private void drawExtensionView(GuiGraphics g, int ox, int oy, int cw, int ch, LocalPlayer player) {
        long now = frameNow;
        boolean unlocked = extensionUnlocked(player);
        if (!unlocked) extensionBroken = false;
        // The first unlocked frame starts the break and clears breakHit so the impact can fire
        // once.
        if (unlocked && !extensionBroken) { // first unlocked frame
            extensionBroken = true;
            breakStart = now; breakHit = false;
            play(SoundEvents.f_11744_, 0.7f, 0.6f);
        }
        long breakT = now - breakStart;
        boolean breaking = unlocked && breakT < BREAK_MS;
        // Impact: the board shakes and thuds
        if (unlocked && breaking && breakT >= BREAK_HIT_MS && !breakHit) {
            breakHit = true;
            shake.hit(3f, 160, now);
            play(SoundEvents.f_11794_, 0.8f, 0.9f);
            play(SoundEvents.f_11668_, 0.6f, 0.3f);
        }
        // After the break the card reveals from the later of the view's entrance and the break's
        // reveal point, so returning to the view slides it in again.
        if (unlocked && !breaking) {
            drawExtensionUnlockedInfo(g, ox, oy, cw, ch,
                    Math.max(viewStart, breakStart + BREAK_INFO_MS));
            return;
        }
        int cx = ox + cw / 2;
        g.m_280509_(ox - 4, oy - 4, ox + cw + 4, oy + ch + 8, withAlpha(0x0C0B0A, 190));
        // From 450 ms the card is drawn under the still-falling pieces.
        if (breaking && breakT >= BREAK_INFO_MS) drawExtensionUnlockedInfo(g, ox, oy, cw, ch, breakStart + BREAK_INFO_MS);
        // For a 200 px content height: area 130, scale min(1, 114 / 70) = 1, zoom 1, and the lock
        // center lands at oy + 8 + 24 + (130 - 64 - 16) / 2 = oy + 57.
        int lockZoom = ch >= 230 ? 2 : 1;
        int lockArea = ch - 70;
        float lockScale = Math.min(1f, (lockArea - 16) / 70f);
        int lockedCy = oy + 8 + (int) (24f * lockScale) + (lockArea - (int) (64f * lockScale) - 16) / 2;
        // -1 tells drawBigLock that nothing is flying.
        drawBigLock(g, cx, lockedCy, lockScale * lockZoom, ox, oy, cw, breaking ? breakT : -1L);
        if (breaking) {
            if (breakT >= BREAK_HIT_MS) { // a flash peaks when the chains part
                // The flash peaks at the impact and fades to nothing over 60 ms.
                float fl = 1f - Tw.clamp01((breakT - BREAK_HIT_MS) / 60f);
                g.m_280509_(ox - 4, oy - 4, ox + cw + 4, oy + ch + 8, InkUi.alpha(0xE8E0CE, 0.18f * fl));
            }
            return;
        }
        // Locked text below the padlock
        int textTop = oy + ch - 64;
        g.m_280509_(ox + 8, textTop - 4, ox + cw - 8, oy + ch - 2, COLOR_PANEL_FILL);
        g.m_280509_(ox + 8, textTop - 4, ox + cw - 8, textTop - 3, COLOR_PANEL_EDGE);
        String t = "EXTENSION LOCKED";
        g.m_280168_().m_85836_();
        // At 2x the text is twice its measured width, so shifting left by one width centers it on
        // cx.
        g.m_280168_().m_252880_(cx - minecraft.f_91062_.m_92895_(t), textTop - 2f, 0f);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280056_(minecraft.f_91062_, t, 0, 0, COLOR_TEXT_TITLE, false);
        g.m_280168_().m_85849_();
        String l1 = "Finish the Story (complete the Extension Trial)";
        String l2 = "to break the chains and unlock your Extension.";
        drawExtensionLine(g, cx, textTop + 16, cw, l1, COLOR_TEXT_BODY);
        drawExtensionLine(g, cx, textTop + 26, cw, l2, COLOR_TEXT_MUTED);
        drawExtensionLine(g, cx, textTop + 40, cw, extensionStoryProgress(player), ACCENT_GOLD);
        drawExtensionLine(g, cx, textTop + 52, cw, "Open the STORY tab to continue.", COLOR_TEXT_BODY);
    }

    private void drawExtensionLine(GuiGraphics g, int cx, int y, int cw, String text, int color) {
        String fit = fitWidth(text, cw - 24);
        g.m_280056_(minecraft.f_91062_, fit, cx - minecraft.f_91062_.m_92895_(fit) / 2, y, color, false);
    }

    /**
     * Clamps the reached stage into 0..trial stage. A missing trial or a non-positive trial stage
     * reads as waiting for sync.
     */
    private String extensionStoryProgress(LocalPlayer player) {
        QuestDefs.StoryQuest trial = QuestEngine.allStory().stream()
                .filter(quest -> EXTENSION_UNLOCK_QUEST.equals(quest.id))
                .findFirst().orElse(null);
        if (trial == null || trial.stage <= 0) return "Story progress: Waiting for quest sync.";
        QuestEngine.PlayerQuestState state = QuestEngine.readState(player);
        QuestDefs.StoryQuest active = QuestEngine.getActiveStoryQuest(player);
        int stage = state.completed.contains(EXTENSION_UNLOCK_QUEST) ? trial.stage
                : active == null ? 0 : active.stage;
        return "Story progress: Stage " + Mth.m_14045_(stage, 0, trial.stage)
                + "/" + trial.stage;
    }

    // The big padlock + the chains crossing behind it.
    private void drawBigLock(GuiGraphics g, int cx, int cy, float zoom, int ox, int oy, int cw, long breakT) {
        long now = frameNow;
        boolean flying = breakT >= 0;
        // The chains cross half the lock's zoomed 40 px below its center.
        int chainY = cy + Math.round(40f * zoom) / 2;
        float shake = 0f;
        if (flying && breakT < BREAK_HIT_MS) shake = 1f; // tremor before the hit
        long sinceRattle = now - rattleAt; // rejected tap: the chains tremble
        // Outside a break, a rejected tap trembles the chains with an amplitude of 2 px that fades
        // to 0 over 300 ms.
        if (!flying && sinceRattle < 300) shake = 2f * (1f - (float) sinceRattle / 300f);
        // freeT stays 0 until 210 ms, then carries breakT itself, which the chain code turns into
        // flight time.
        float freeT = flying && breakT >= BREAK_FLY_MS ? breakT : 0f;
        float hitFlash = flying ? 0.8f + 0.2f * Tw.clamp01(breakT / (float) BREAK_HIT_MS) : 0.8f;
        drawCrossedChains(g, ox, oy, cw, chainY, freeT, shake, hitFlash, now);
        if (freeT > 0f) { // the lock falls and spins away
            // s is seconds since the flight began; the lock drops 520·s² px and turns 70·s degrees
            // about its own center.
            float s = (breakT - BREAK_FLY_MS) / 1000f;
            // The fade runs from 400 to 640 ms; at 520 ms alpha is 0.5.
            float a = breakT < 400 ? 1f : 1f - (breakT - 400) / 240f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy + s * s * 520f, 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(s * 70f));
            g.m_280168_().m_252880_(-cx, -cy, 0);
            drawLockTexture(g, cx, cy, zoom, a);
            g.m_280168_().m_85849_();
        } else {
            int lockY = cy + Math.round((1f - enter(now, 0, 1)) * -28); // drops in from above
            drawLockTexture(g, cx, lockY, zoom, 1f);
        }
    }

    /**
     * Minimums keep the lock at least 8 by 10 px; shackleRise places the image so its top is 24
     * zoomed px above the given center.
     */
    private void drawLockTexture(GuiGraphics g, int cx, int cy, float zoom, float alpha) {
        int w = Math.max(8, Math.round(52f * zoom));
        int h = Math.max(10, Math.round(64f * zoom));
        int shackleRise = Math.round(24f * zoom);
        InkUi.image(g, TEX_LOCK, cx - w / 2, cy - shackleRise, w, h, 52, 64, 1f, 1f, 1f, alpha);
    }

    private void drawCrossedChains(GuiGraphics g, int ox, int oy, int cw, int chainY,
                                   float freeT, float shake, float hitFlash, long now) {
        int m = 14;
        int x0 = ox + m, x1 = ox + cw - m;
        // Choosing y1 = 2·chainY - y0 puts each chain's midpoint at chainY, so the two diagonals
        // cross there at the panel center.
        int y0 = oy + 6, y1 = 2 * chainY - y0; // chains cross at chainY
        drawChainLine(g, x0, y0, x1, y1, 0, freeT, shake, hitFlash, now);
        drawChainLine(g, x1, y0, x0, y1, 1, freeT, shake, hitFlash, now);
        if (freeT <= 0f) { drawPin(g, x0, y0); drawPin(g, x1, y0); }
    }

    // One chain, two draw passes: a shadow at a +2/+3 offset, then the links on top
    // (the shadow pass is skipped once the links fly).
    private void drawChainLine(GuiGraphics g, int ax, int ay, int bx, int by, int side,
                               float freeT, float shake, float hitFlash, long now) {
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Too short a chain is skipped, which also keeps the division by len below from blowing
        // up.
        if (len < 2) return;
        float nx = dx / len, ny = dy / len;
        float ang = (float) Math.toDegrees(Math.atan2(dy, dx));
        // At least two links. A 300 px chain gets 20 links 15 px apart, each centered at (i + 0.5)
        // · 15.
        int links = Math.max(2, Math.round(len / 15f));
        float step = len / links;
        float midX = (ax + bx) / 2f, midY = (ay + by) / 2f;
        // Flight time is in seconds since 210 ms, the same clock the falling lock uses.
        float s = freeT > 0f ? (freeT - BREAK_FLY_MS) / 1000f : 0f;
        float alpha = freeT < 400f ? 1f : Math.max(0f, 1f - (freeT - 400f) / 240f);
        // The shadow pass is skipped once freeT is positive, because the shadows would not follow
        // the flying links.
        for (int pass = freeT > 0f ? 1 : 0; pass < 2; pass++) {
            for (int i = 0; i < links; i++) {
                float dist = (i + 0.5f) * step;
                float lx = ax + nx * dist, ly = ay + ny * dist;
                float rot = ang;
                if (freeT > 0f) { // links scatter away from the crossing, with gravity
                    // The index and side pick two fixed random values per link, so its flight path
                    // repeats each frame.
                    float r1 = noise(i * 2 + side * 53 + 3);
                    float r2 = noise(i * 2 + side * 53 + 101);
                    float fx = lx - midX, fy = ly - midY;
                    float fl = Math.max(1f, (float) Math.sqrt(fx * fx + fy * fy));
                    float speed = 70f + r1 * 190f;
                    lx += fx / fl * speed * s + (r2 - 0.5f) * 60f * s;
                    // Each link moves outward at 70–260 px/s, drifts up to 30·s sideways, gets a
                    // 40 px/s upward kick and falls with 520·s² gravity.
                    ly += fy / fl * speed * s - 40f * s + 520f * s * s;
                    rot += (r2 - 0.5f) * 720f * s;
                } else if (shake > 0f) {
                    lx += (float) Math.sin(now * 0.09 + i) * shake;
                    ly += (float) Math.cos(now * 0.11 + i) * shake;
                }
                if (pass == 0) drawLink(g, i % 2 == 0, lx + 2, ly + 3, rot, 0f, 0.45f);
                else drawLink(g, i % 2 == 0, lx, ly, rot, hitFlash, alpha);
            }
        }
    }

    // One chain link, face-on or edge-on, rotated: tint = brightness, alpha = fade.
    private void drawLink(GuiGraphics g, boolean broad, float x, float y, float deg, float tint, float alpha) {
        int h = broad ? 14 : 6;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(deg));
        InkUi.image(g, broad ? TEX_LINK_FACE : TEX_LINK_EDGE, -12, -h / 2, 24, h, 24, h, tint, tint, tint, alpha);
        g.m_280168_().m_85849_();
    }

    // Unlocked: an info sheet with short chain stubs hanging from the top corner pins.
    private void drawExtensionUnlockedInfo(GuiGraphics g, int ox, int oy, int cw, int ch, long revealAt) {
        for (int side = 0; side < 2; side++) {
            int nodeX = side == 0 ? ox + 14 : ox + cw - 14;
            // The third link is nudged 1 px outward on its side.
            for (int i = 0; i < 3; i++)
                drawLink(g, i % 2 == 0, nodeX + (i == 2 ? side * 2 - 1 : 0),
                        oy + 13 + i * 15f, 90f + (side * 2 - 1) * i * 4f, 0.72f, 1f);
            drawPin(g, nodeX, oy + 6);
        }
        // The card is at most 320 by 104 px and leaves 28 px each side and 4 px top and bottom.
        int w = Math.min(cw - 56, 320);
        int h = Math.min(ch - 8, 104);
        int x = ox + (cw - w) / 2;
        int y = oy + (ch - h) / 2;
        long t = frameNow - revealAt; // the sheet slides up into place
        // The card starts below the view by its offset from the top plus 8 px and eases up into
        // place over 180 ms.
        y += Math.round((1f - Tw.OUT_QUINT.at(Tw.clamp01(t / 180f))) * (ch - (y - oy) + 8));
        sheet(g, x, y, w, h, 0.95f);
        drawPin(g, x + w / 2, y - 1);
        InkUi.image(g, TEX_LOCK_OPEN, x + 10, y + 7, 32, 39, 52, 64, 1f, 1f, 1f, 1f);
        String head = "EXTENSION UNLOCKED";
        int headX = x + 48;
        // The heading is doubled only when twice its width fits in the space beside the open lock;
        // otherwise it is drawn at normal size.
        if (minecraft.f_91062_.m_92895_(head) * 2 <= w - 56) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(headX, y + 18f, 0);
            g.m_280168_().m_85841_(2f, 2f, 1f);
            g.m_280056_(minecraft.f_91062_, head, 0, 0, 0xFFB5261A, false);
            g.m_280168_().m_85849_();
        } else g.m_280056_(minecraft.f_91062_, head, headX, y + 22, 0xFF0C0B0A, false);
        String[] body = {"Your Cursed Technique's Extension is active.",
                "Press the Extension key to toggle the boosted",
                "mode (Infused Domain) for your current CT.",
                "Each technique gains powerful new abilities."};
        int cx = x + w / 2, ly = y + 50;
        for (String s : body) {
            String fit = fitWidth(s, w - 16);
            g.m_280056_(minecraft.f_91062_, fit, cx - minecraft.f_91062_.m_92895_(fit) / 2, ly, 0xFF0C0B0A, false);
            ly += 11;
        }
    }

    // === DOMAIN: Gojo's domain trials and domain-type controls ===
    private void drawDomainView(GuiGraphics g, int ox, int oy, int cw, int ch, LocalPlayer player) {
        JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        boolean[] cleared = {vars.DomainCompressUnlocked, vars.DomainBarrierlessUnlocked,
                vars.DomainBurstUnlocked};
        int active = -1; // first uncleared trial is the active one
        for (int i = 0; i < 3; i++) if (!cleared[i]) { active = i; break; }
        // Nothing is drawn when the height passed in is zero or negative.
        int bottom = oy + Math.max(0, ch);
        if (bottom <= oy) return;
        g.m_280509_(ox - 4, oy - 4, ox + cw + 4, oy + ch + 8, withAlpha(0x0C0B0A, 170));
        String autoTitle = "GOJO SATORU - DOMAIN TRIALS";
        int titleWidth = Math.max(0, cw - 20);
        InkUi.section(g, minecraft.f_91062_, fitWidth(autoTitle, titleWidth), ox + 7, oy + 1,
                cw - 14);

        // Switch type + mastery toggle (+ Call Gojo while trials remain)
        int[] sw = domainSwitchRect();
        int[] ms = domainMasteryRect();
        // oy - historyTop() is the panel origin, so the panel-local rect y places the buttons
        // where the hit-test expects them.
        int btnTop = oy - historyTop() + sw[1];
        drawPillButton(g, ox + sw[0], btnTop, sw[2], sw[3], "Switch Domain Type", true);
        drawPillButton(g, ox + ms[0], btnTop, ms[2], ms[3], "Domain Mastery (toggle)", true);
        if (domainCallShown()) {
            int[] cg = domainCallRect();
            drawPillButton(g, ox + cg[0], btnTop, cg[2], cg[3], "Call Gojo", true);
        }
        // Unlisted values, including 0, read "Normal".
        String currentName = switch ((int) vars.DomainType) {
            case 1 -> "Compressed";
            case 2 -> "Barrierless";
            case 3 -> "0.2s Burst";
            case 4 -> "Complete Domain";
            default -> "Normal";
        };
        String autoCurrent =
                "Current: " + currentName + " | Unlocks: Gojo's Domain Trials | "
                        + "Mastery: Perfect Ryoiki Tenkai";
        String currentText = fitWidth(autoCurrent, Math.max(0, cw - 12));
        g.m_280056_(minecraft.f_91062_, currentText,
                ox + (cw - minecraft.f_91062_.m_92895_(currentText)) / 2, btnTop - 11,
                COLOR_TEXT_BODY, false);

        // The hint sits 22 px above the buttons but never above oy + 13.
        int hintY = Math.max(oy + 13, btnTop - 22);
        // All three cards stay visible, so their heights must fit the card region above the hint.
        // Cards are separated by a fixed three-pixel gap; the active trial is the only card allowed
        // to request extra height.
        int cardsTop = Math.min(hintY, oy + 15);
        int cardsBottom = Math.max(cardsTop, hintY - 3);
        int gap = 3;
        int availableCards = Math.max(0, cardsBottom - cardsTop - gap * 2);
        // 66 px is three 22 px cards; below that the cards cannot show, so a resize hint replaces
        // them.
        if (availableCards < 66) {
            drawCenteredHint(g, ox, cardsTop, cw, Math.max(0, cardsBottom - cardsTop),
                    "Resize the window to view domain trials.");
            return;
        }
        // Cleared and locked cards need one line; the active card asks for room for its
        // requirements, one more meter for each later trial.
        int[] cardHeights = {22, 22, 22};
        if (active == 0) cardHeights[0] = 34;
        if (active == 1) cardHeights[1] = 46;
        if (active == 2) cardHeights[2] = 58;
        int total = cardHeights[0] + cardHeights[1] + cardHeights[2];
        // Shrinks one px per card per round, never below 28 px for the active card or 18 px for
        // the rest. With 100 px available and trial 3 active, 22 + 22 + 58 = 102 becomes 21 + 21 +
        // 58.
        while (total > availableCards) {
            boolean changed = false;
            for (int i = 0; i < cardHeights.length && total > availableCards; i++) {
                int floor = i == active ? 28 : 18;
                if (cardHeights[i] > floor) {
                    cardHeights[i]--;
                    total--;
                    changed = true;
                }
            }
            if (!changed) break;
        }
        // Spare height is handed out one px per card per round, up to 72 px each, so the cards
        // fill the region.
        int extra = Math.max(0, availableCards - total);
        while (extra > 0) {
            boolean changed = false;
            for (int i = 0; i < cardHeights.length && extra > 0; i++) {
                if (cardHeights[i] < 72) {
                    cardHeights[i]++;
                    extra--;
                    changed = true;
                }
            }
            if (!changed) break;
        }
        int y = cardsTop;
        for (int i = 0; i < 3; i++) {
            // Clips the last card to what is left; the loop stops once no height remains.
            int h = Math.min(cardHeights[i], Math.max(0, cardsBottom - y));
            if (h <= 0) break;
            // Each card slides in from the left by the view width plus 12 px, staggered.
            int slide = Math.round((1f - enter(frameNow, i, 3)) * -(cw + 12));
            drawDomainTrialCard(g, ox + 7 + slide, y, cw - 14, h, i, cleared[i], i == active,
                    vars);
            y += h + gap;
        }

        // active < 0 means every trial is cleared.
        String autoHint = active < 0
                ? "All domain trials cleared - you are the strongest."
                : "Press Call Gojo (or /jjkurTrainGojo), then right-click him.";
        String clickHint = fitWidth(autoHint,
                Math.max(0, cw - 12));
        g.m_280056_(minecraft.f_91062_, clickHint,
                ox + (cw - minecraft.f_91062_.m_92895_(clickHint)) / 2, hintY,
                active < 0 ? ACCENT_GREEN : COLOR_TEXT_MUTED, false);
    }

    /** One domain trial card: title, status, and the active trial's requirements. */
    private void drawDomainTrialCard(GuiGraphics g, int x, int y, int w, int h, int trial,
                                     boolean cleared, boolean active,
                                     JujutsucraftaddonModVariables.PlayerVariables vars) {
        // statusWidth reserves space left of the status for the stamp or the padlock, so the title
        // clips before them.
        String title = switch (trial) {
            case 0 -> "Trial 1 - Compressed Domain";
            case 1 -> "Trial 2 - Barrierless Domain";
            default -> "Trial 3 - 0.2 Second Burst";
        };
        String status = cleared ? "\u2713 CLEARED" : active ? "IN PROGRESS" : "LOCKED";
        String key = "domain:" + trial;
        // Called on every draw whatever the state, so a trial that becomes uncleared clears its
        // key and stamps again when cleared later.
        long doneT = doneAt(key, cleared);
        // Active trial gets the paper sheet; the rest recede to a quiet panel
        if (active) {
            sheet(g, x, y, w, h, 0.94f);
            g.m_280509_(x + 2, y + 3, x + 5, y + h - 3, GOJO_CYAN);
        } else {
            InkUi.panel(g, x, y, w, h);
            if (cleared) g.m_280509_(x, y, x + 3, y + h, ACCENT_GREEN);
        }
        int titleColor = active ? 0xFF0C0B0A : cleared ? COLOR_TEXT_TITLE : COLOR_TEXT_MUTED;
        int statusColor = active ? 0xFF5A5246 : cleared ? ACCENT_GREEN : COLOR_TEXT_MUTED;
        int sx = minecraft.f_91062_.m_92895_(status);
        int statusX = x + w - 7 - sx;
        int statusWidth = cleared ? 34 : active ? 0 : 14;
        int titleWidth = Math.max(0, statusX - (x + 8) - 5 - statusWidth);
        String clippedTitle = fitWidth(title, titleWidth);
        int titleY = y + 5;
        g.m_280056_(minecraft.f_91062_, clippedTitle, x + 8, titleY, titleColor, false);
        g.m_280056_(minecraft.f_91062_, status, statusX, titleY, statusColor, false);
        if (cleared) drawDoneStamp(g, statusX - 20f, y + h / 2f, 0.5f, key, doneT);
        else if (!active) // Locked: a tiny padlock next to the status
            InkUi.image(g, TEX_LOCK, statusX - 12, titleY - 1, 8, 10, 52, 64, 1f, 1f, 1f, 0.8f);
        // Active trial: its concrete requirements
        if (active && h >= 28) {
            int contentX = x + 8;
            int contentWidth = Math.max(1, w - 16);
            int meterY = y + 18;
            int contentBottom = y + h - 4;
            // Negative counters show as 0.
            int trialUses = Math.max(0, (int) vars.DailyDomainUseCount);
            int skillPoints = Math.max(0, (int) vars.sp);
            // Black Flashes landed since the Kokusen baseline was recorded
            int kokusen = Math.max(0,
                    (int) (vars.DailyBlackFlashCount - vars.GojoKokusenBaseline));
            // Trial 1 has one instruction line; trial 2 tracks domain uses and SP; trial 3 adds
            // Kokusen and raises the targets.
            if (trial == 0) {
                if (meterY + 8 <= contentBottom) {
                    String requirement = fitWidth(
                            "Right-click Gojo and win the domain battle.",
                            contentWidth);
                    g.m_280056_(minecraft.f_91062_, requirement, contentX, meterY,
                            0xFF0C0B0A, false);
                }
            } else if (trial == 1) {
                meterY = drawDomainRequirement(g, contentX, meterY, contentWidth, contentBottom,
                        "Domain Uses", trialUses, 200, GOJO_CYAN);
                drawDomainRequirement(g, contentX, meterY, contentWidth, contentBottom, "SP",
                        skillPoints, 10000, ACCENT);
            } else {
                meterY = drawDomainRequirement(g, contentX, meterY, contentWidth, contentBottom,
                        "Domain Uses", trialUses, 500, GOJO_CYAN);
                meterY = drawDomainRequirement(g, contentX, meterY, contentWidth, contentBottom, "SP",
                        skillPoints, 20000, ACCENT);
                drawDomainRequirement(g, contentX, meterY, contentWidth, contentBottom, "Kokusen",
                        kokusen, 5, GOJO_CYAN);
            }
        }
    }

    private int drawDomainRequirement(GuiGraphics g, int x, int y, int width, int contentBottom,
                                      String label, int current, int target, int activeColor) {
        // Returns y unchanged when the label does not fit. Otherwise it advances past the 9 px
        // label and the 3 px bar, so the next requirement stacks below.
        if (y + 8 > contentBottom) return y;
        boolean done = current >= target;
        String text = label + " " + current + "/" + target;
        g.m_280056_(minecraft.f_91062_, fitWidth(text, width), x, y,
                done ? INK_MOSS : 0xFF0C0B0A, false);
        y += 9;
        if (y + 3 <= contentBottom) {
            float ratio = target > 0
                    ? Mth.m_14036_((float) current / target, 0f, 1f)
                    : 1f;
            // Keys only by label, so trials 2 and 3 share the "Domain Uses" and "SP" bars; only
            // one of them is active at a time.
            bar(g, x, y, width, 3, animBar("domain:" + label, ratio), done);
        }
        return y + 3;
    }

    // === STORY ===
    // The active quest's card painting (when it has one) on the left; the detail sheet on the
    // right carries the stage strip, title, description, objectives and a rewards footer.
    private static String lastStoryId = null; // shake + sound when the active quest changes
    /**
     * Set while drawing the story view and read by hotRects for hover.
     */
    private boolean storyActionShown;
    private static final int STORY_MARGIN = 6;

    /**
     * Draws the card on the left when the quest has one, then the detail sheet and its action
     * pill, which slide in from the right.
     */
    private void drawStoryView(GuiGraphics g, int ox, int oy, int cw, int ch, LocalPlayer player) {
        long now = frameNow;
        QuestDefs.StoryQuest quest = QuestEngine.getActiveStoryQuest(player);
        if (quest == null) {
            drawCenteredHint(g, ox, oy, cw, ch, "No Quest loaded");
            return;
        }
        QuestEngine.PlayerQuestState state = QuestEngine.readState(player);
        // lastStoryId is shared by every instance. On the first sighting it is null, so the
        // entrance is not replayed with a thud.
        if (lastStoryId != null && !Objects.equals(lastStoryId, quest.id)) { // a new quest: replay the entrance
            viewStart = now;
            shake.hit(2f, 80, now);
            play(SoundEvents.f_11714_, 0.8f, 0.6f);
            play(SoundEvents.f_12497_, 1.0f, 0.4f);
        }
        lastStoryId = quest.id;
        // The card column exists only for quests with a card name; without one the detail sheet
        // takes the full width.
        boolean hasCard = quest.card != null && !quest.card.isEmpty();
        int cardW = 0;
        if (hasCard) {
            // storyCardSize gives the width and height of the card.
            int[] cs = storyCardSize(cw, ch);
            cardW = cs[0];
            int cardX = ox + STORY_MARGIN;
            int cardY = oy + 4;
            boolean hover = inRect(mouseLx, mouseLy, new int[]{cardX, cardY, cs[0], cs[1]});
            // Hovering lifts the card by up to 2 px.
            cardLift.set(hover ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
            int lift = Math.round(cardLift.get(now) * 2f);
            int slide = Math.round((1f - enter(now, 0, 2)) * -(cardW + 16));
            drawStoryCard(g, cardX + slide, cardY - lift, cardW, cs[1], quest.card, quest.title);
        }
        // The detail sheet starts 10 px right of the card, or at the margin when there is no card.
        int detailX = ox + (hasCard ? STORY_MARGIN + cardW + 10 : STORY_MARGIN);
        int detailW = cw - (detailX - ox) - STORY_MARGIN;
        int detailY = oy + 4;
        int detailH = ch - 8;
        // The same action the click handler computes; its presence also reserves footer space in
        // the detail sheet.
        StoryAction action = storyAction(quest, state);
        storyActionShown = action != null;
        int slide = Math.round((1f - enter(now, 1, 2)) * (detailW + 16));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(slide, 0f, 0f);
        drawStoryDetail(g, detailX, detailY, detailW, detailH, quest, state, action != null);
        if (action != null) {
            // The action rect is panel-local, so it is drawn from the panel origin inside the
            // detail's slide.
            drawStoryAction(g, ox, oy - historyTop(), action.label());
        }
        g.m_280168_().m_85849_();
    }

    /**
     * The height is clamped to the content and the width re-derived from it, keeping a 2:3 card.
     * With cw 400 and ch 200: width 144, height min(216, 192) = 192, final width 128.
     */
    private static int[] storyCardSize(int cw, int ch) {
        int cardW = cw * 36 / 100;
        int cardH = Math.min(cardW * 3 / 2, ch - 8);
        return new int[]{cardH * 2 / 3, cardH};
    }

    /**
     * Right-aligned 14 px inside the window and placed 28 px above the content bottom, using the
     * same content height formula as drawCustom.
     */
    private int[] storyActionRect() {
        int w = 140, h = 18;
        int top = 24; // sits over the detail panel's bottom edge
        int ch = Math.max(40, JujutsuMenuScreen.getContentHeight() - top - 4);
        return new int[]{JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 6 - 8 - w, top + ch - 28, w, h};
    }

    /**
     * Quests without a card or already completed get no action. Otherwise the first unmet
     * objective of a summon, spirit or hand-in type decides it; other unmet objectives are passed
     * over.
     */
    private static StoryAction storyAction(
            QuestDefs.StoryQuest q, QuestEngine.PlayerQuestState state) {
        if (q == null || q.objectives == null || q.card == null || q.card.isEmpty()
                || state.completed.contains(q.id)) return null;
        for (int i = 0; i < q.objectives.size(); i++) {
            QuestDefs.Objective obj = q.objectives.get(i);
            // Progress is stored under the objective's index as a string, so objective 0 reads key
            // "0".
            if (obj == null || obj.type == null
                    || state.storyProgress.getOrDefault(String.valueOf(i), 0) >= obj.target) continue;
            if (obj.type == QuestDefs.ObjectiveType.KILL_SUMMON) {
                String label = "geto".equals(obj.param) ? "Summon Geto"
                        : "todo".equals(obj.param) ? "Summon Todo"
                        : "jogo".equals(obj.param) ? "Summon Jogo"
                        : "sukuna".equals(obj.param) ? "Summon Sukuna"
                        : "culling".equals(obj.param) ? "Summon Culling Player" : "Summon Enemy";
                // Both summon kinds use action id 6; hand-ins use 7.
                return new StoryAction(6, label);
            }
            if (obj.type == QuestDefs.ObjectiveType.SURVIVE_SPIRIT) {
                return new StoryAction(6, "Summon your Spirit");
            }
            if (obj.type == QuestDefs.ObjectiveType.HAND_IN_ITEM) {
                boolean finger = "jujutsucraft:sukuna_finger".equals(obj.param);
                return new StoryAction(7, finger ? "Hand in Sukuna Finger" : "Hand in Item");
            }
        }
        return null;
    }

    private void drawStoryAction(GuiGraphics g, int ox, int oy, String label) {
        int[] r = storyActionRect();
        drawPillButton(g, ox + r[0], oy + r[1], r[2], r[3], fitWidth(label, r[2] - 8), true);
    }

    // Builds a quest texture path from a name (lower-cased, spaces to underscores); null when the
    // name is empty or the resulting path is invalid.
    private static ResourceLocation safeTex(String folder, String name) {
        // "Foo Bar" becomes textures/gui/quests/<folder>/foo_bar.png; an exception while building
        // the location yields null.
        if (name == null || name.isEmpty()) return null;
        String safe = name.toLowerCase(Locale.ROOT).replace(' ', '_');
        try {
            return new ResourceLocation("jujutsucraftaddon", "textures/gui/quests/" + folder + "/" + safe + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    // Which ink cards exist, cached: the resource lookup runs once per card, not once per frame.
    private static final Map<ResourceLocation, Boolean> INK_CARD_PRESENT =
            new HashMap<>();

    // Draws the ink card when it exists, else the plain story card; the ink card also gets a
    // title slip along its bottom.
    private void drawStoryCard(GuiGraphics g, int x, int y, int w, int h, String cardName, String title) {
        // Each ink card location is looked up in the resource manager once and the result kept in
        // the shared map.
        ResourceLocation ink = safeTex("story_ink", cardName);
        boolean hasInk = ink != null && INK_CARD_PRESENT.computeIfAbsent(ink, rl -> this.minecraft.m_91098_().m_213713_(rl).isPresent());
        ResourceLocation tex = hasInk ? ink : safeTex("story", cardName);
        sheet(g, x - 3, y - 3, w + 6, h + 6, 0.92f); // a paper mat behind the card
        // The texture is drawn from a 256 by 384 source, the same 2:3 ratio as the card.
        if (tex != null) InkUi.image(g, tex, x, y, w, h, 256, 384, 1f, 1f, 1f, 1f);
        if (hasInk && title != null && !title.isEmpty()) {
            String clipped = fitWidth(title, w - 10);
            int slipH = minecraft.f_91062_.f_92725_ + 6;
            // The slip is one font line plus 6 px tall and sits a small inset above the card
            // bottom, at least 3 px.
            int slipY = y + h - slipH - Math.max(3, h / 45);
            sheet(g, x, slipY, Math.min(w, minecraft.f_91062_.m_92895_(clipped) + 10), slipH, 1.0f);
            g.m_280056_(minecraft.f_91062_, clipped, x + 5, slipY + 3, 0xFF0C0B0A, false);
        }
        drawPin(g, x + w / 2, y - 1);
    }

    /**
     * Returns the active quest's ink card only when that resource exists; otherwise null.
     */
    ResourceLocation currentStoryCard() {
        QuestDefs.StoryQuest q = this.minecraft != null && this.minecraft.f_91074_ != null
                ? QuestEngine.getActiveStoryQuest(this.minecraft.f_91074_) : null;
        ResourceLocation ink = q == null ? null : safeTex("story_ink", q.card);
        return ink != null && INK_CARD_PRESENT.computeIfAbsent(
                ink, rl -> this.minecraft.m_91098_().m_213713_(rl).isPresent()) ? ink : null;
    }

    // Stage denominator: the highest stage among the active quest and every story quest.
    private static int storyStageTotal(QuestDefs.StoryQuest active) {
        // Starts from the active quest so the denominator is never below its own stage.
        int total = active.stage;
        for (QuestDefs.StoryQuest q : QuestEngine.allStory()) total = Math.max(total, q.stage);
        return total;
    }

    /**
     * Fills top down: stage strip, title, description, objectives; the reward and action footer is
     * reserved at the bottom first, so the objectives stop before it.
     */
    private void drawStoryDetail(GuiGraphics g, int x, int y, int w, int h, QuestDefs.StoryQuest q,
                                 QuestEngine.PlayerQuestState state, boolean hasAction) {
        long ts = frameNow;
        sheet(g, x, y, w, h, 0.9f);
        drawPin(g, x + w / 2, y - 1);
        int tx = x + 8, tw = w - 16;
        int ty = y + 7, rightBound = y + h - 5;
        int total = storyStageTotal(q);
        // The shown stage number counts up when the stage advances; the first draw snaps to it.
        if (STAGE_SHOWN.get(ts) < 0) STAGE_SHOWN.set(q.stage, 1, Tw.OUT_CUBIC, ts - 10);
        // Every frame retargets to the quest's stage over 300 ms, so the shown number counts up
        // when the stage advances.
        STAGE_SHOWN.set(q.stage, 300, Tw.OUT_CUBIC, ts);
        int shown = Math.round(STAGE_SHOWN.get(ts));
        // "Stage N/total" label, then one strip segment per stage
        String seal = "Stage " + shown + "/" + total;
        g.m_280056_(minecraft.f_91062_, seal, tx, ty, 0xFF5A5246, false);
        // The strip takes the space to the right of the stage label and is skipped when it has
        // less than 1 px per stage.
        int stripX = tx + minecraft.f_91062_.m_92895_(seal) + 6, stripW = tx + tw - stripX;
        if (total > 0 && stripW >= total) {
            // Cells share the width with 1 px gaps; 100 px for 10 stages gives (100 - 9) / 10 = 9
            // px cells.
            int cell = Math.max(1, (stripW - (total - 1)) / total);
            for (int i = 0; i < total; i++) {
                int sx = stripX + i * (cell + 1);
                // Stages before the shown one are dark, the shown one is red and later ones are
                // faint.
                int c = (i + 1 < shown) ? 0xFF0C0B0A
                        : (i + 1 == shown) ? 0xFFB5261A : 0x55000000;
                g.m_280509_(sx, ty + 1, sx + cell, ty + 7, c);
            }
        }
        ty += 12;
        // The quest title is drawn at 2x when the panel is tall and wide enough
        String qTitle = q.title != null ? q.title : "Quest";
        if (h >= 180 && minecraft.f_91062_.m_92895_(qTitle) * 2 <= tw) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(tx, ty, 0);
            g.m_280168_().m_85841_(2f, 2f, 1f);
            g.m_280056_(minecraft.f_91062_, qTitle, 0, 0, 0xFF0C0B0A, false);
            g.m_280168_().m_85849_();
            ty += 20;
        } else {
            g.m_280056_(minecraft.f_91062_, fitWidth(qTitle, tw), tx, ty, 0xFF0C0B0A, false);
            ty += 12;
        }
        // The description yields space to the objectives rather than the other way round.
        boolean hasReward = q.rewards != null && !q.rewards.isEmpty();
        // 22 px is reserved for the action pill and 11 px for the reward line, only when each
        // exists.
        int footerTop = rightBound - (hasAction ? 22 : 0) - (hasReward ? 11 : 0);
        int objectiveCount = 0;
        if (q.objectives != null)
            for (QuestDefs.Objective obj : q.objectives) if (obj != null) objectiveCount++;
        if (q.description != null && !q.description.isEmpty()) {
            // The description gets whatever space 16 px per objective leaves, capped at 6 lines.
            // With 120 px and 3 objectives: (120 - 48 - 6) / 9 = 7, so 6.
            int capacity = Mth.m_14045_(
                    (footerTop - ty - objectiveCount * 16 - 6) / 9, 0, 6);
            int drawn = 0;
            for (FormattedCharSequence line :
                    minecraft.f_91062_.m_92923_(Component.m_237113_(q.description), tw)) {
                if (drawn >= capacity) break;
                g.m_280649_(minecraft.f_91062_, line, tx, ty, 0xFF0C0B0A, false);
                ty += 9; drawn++;
            }
            if (drawn > 0) ty += 2;
        }
        if (q.objectives != null && objectiveCount > 0) {
            g.m_280509_(tx, ty, tx + tw, ty + 1, 0x44000000); // description/objective divider
            ty += 4;
            // Objectives that would overrun the footer are dropped, not squeezed.
            for (int i = 0; i < q.objectives.size() && ty + 13 <= footerTop; i++) {
                QuestDefs.Objective obj = q.objectives.get(i);
                if (obj == null) continue;
                // A missing entry reads 0 progress.
                int prog = state.storyProgress.getOrDefault(String.valueOf(i), 0);
                int target = obj.target;
                float frac = target > 0 ? Mth.m_14036_((float) prog / target, 0f, 1f) : 0f;
                boolean done = prog >= target;
                String okey = "story:" + q.id + ":" + i;
                long odone = doneAt(okey, done);
                drawObjectiveMark(g, tx, ty, done, odone, okey);
                // When QuestEngine reports a special grade substitute for this objective type,
                // that label replaces the normal one.
                String label = QuestEngine.specialGradeReplaces(this.minecraft.f_91074_, obj.type)
                        ? "Defeat a Special Grade curse" : objectiveLabel(obj);
                String objLine = (i + 1) + ". " + label + "  " + prog + "/" + target;
                objLine = fitWidth(objLine, tw - 13);
                int textX = tx + 13;
                g.m_280056_(minecraft.f_91062_, objLine, textX, ty,
                        done ? 0xFF5A5246 : 0xFF0C0B0A, false);
                if (done) { // the line gets struck through, sweeping left to right
                    float f = Tw.OUT_CUBIC.at(Tw.clamp01((ts - odone) / 90f));
                    g.m_280509_(textX, ty + 3, textX + Math.round(minecraft.f_91062_.m_92895_(objLine) * f), ty + 4, 0xFF5A5246);
                }
                // The bar's key includes quest id and objective index, so a new quest starts fresh
                // bars.
                bar(g, textX, ty + 9, tw - 13, 4, animBar(okey, frac), done);
                ty += 16;
            }
        }
        // Rewards footer pinned to the panel bottom edge
        if (hasReward) {
            StringBuilder rewards = new StringBuilder("Reward: ");
            boolean first = true;
            // Null rewards are skipped without leaving a stray comma; unhandled types add nothing
            // after their separator.
            for (QuestDefs.Reward r : q.rewards) {
                if (r == null || r.type == null) continue;
                if (!first) rewards.append(", ");
                first = false;
                switch (r.type) {
                    case CURSED_POINTS -> rewards.append(r.amount).append(" Cursed Points");
                    case EXPERIENCE -> rewards.append(r.amount).append(" XP");
                    case ITEM -> rewards.append("Item (").append(r.id).append(")");
                    case SKILL_POINTS -> rewards.append(r.amount).append(" Skill Points");
                    case RANDOM_ITEM -> rewards.append(r.amount).append(" random item(s)");
                    case UNLOCK_ADVANCEMENT -> rewards.append("Advancement");
                    default -> { }
                }
            }
            g.m_280056_(minecraft.f_91062_, fitWidth(rewards.toString(), tw), tx, footerTop + 1, 0xFF0C0B0A, false);
        }
    }

    // === DAILY: quest cards ===
    // Per-card hover lift
    private final Tw.V[] slipLift = {new Tw.V(0), new Tw.V(0), new Tw.V(0)};

    // Layouts from roomiest to most compact; the first that fits the content height is used.
    private static final DailyLayout[] DAILY_LAYOUTS = {
            new DailyLayout(8, 48, 6, 2.0f, 13, 2, 3),
            new DailyLayout(5, 32, 3, 1.5f, 13, 2, 2),
            new DailyLayout(3, 32, 3, 1.5f, 9, 1, 1),
    };

    /**
     * Space for the "Today" header strip above the cards.
     */
    private static final int DAILY_HEADER_H = 14;
    private static final int DAILY_REWARD_W = 80;
    private static final int DAILY_MAX_W = 560;

    /**
     * Shows up to three cards, picks the roomiest layout whose total height fits and centers the
     * stack vertically under the header.
     */
    private void drawDailyView(GuiGraphics g, int ox, int oy, int cw, int ch, LocalPlayer player) {
        if (!QuestEngine.dailyEnabled(player)) {
            drawCenteredHint(g, ox, oy, cw, ch, "Daily Quests are disabled");
            return;
        }
        List<QuestDefs.DailyQuest> dailies = QuestEngine.getDailyQuests(player);
        if (dailies.isEmpty()) {
            drawCenteredHint(g, ox, oy, cw, ch, "No Daily Quests available");
            return;
        }
        QuestEngine.PlayerQuestState state = QuestEngine.readState(player);
        long now = frameNow;
        // slipLift holds three entries, matching this cap.
        int maxCards = Math.min(dailies.size(), 3);
        int w = Math.min(DAILY_MAX_W, cw - 12);
        int startX = ox + (cw - w) / 2;
        DailyLayout m = DAILY_LAYOUTS[DAILY_LAYOUTS.length - 1];
        int[] heights = new int[maxCards];
        int total = 0;
        // m is overwritten each round, so when no layout fits, the most compact one and its
        // heights are kept.
        for (DailyLayout t : DAILY_LAYOUTS) {
            m = t;
            total = t.gap() * (maxCards - 1);
            for (int i = 0; i < maxCards; i++) {
                heights[i] = dailyRowH(t, dailies.get(i), w);
                total += heights[i];
            }
            // The header is excluded from the cards' available height.
            if (total <= ch - DAILY_HEADER_H) break;
        }
        // Leftover space is split above and below; overflow pins the stack to the top.
        int top = oy + Math.max(0, (ch - DAILY_HEADER_H - total) / 2);
        int doneCount = 0;
        for (int i = 0; i < maxCards; i++) {
            if (dailyDone(dailies.get(i), state)) doneCount++;
        }
        g.m_280509_(startX, top, startX + w, top + 10, InkUi.alpha(0xFF0C0B0A, 0.6f));
        g.m_280056_(minecraft.f_91062_, "Today: " + doneCount + " / " + maxCards + " done", startX + 4, top + 1,
                doneCount == maxCards ? ACCENT_GREEN : COLOR_TEXT_TITLE, false);
        String reset = dailyResetText(player);
        // The reset text is right-aligned 4 px inside the header.
        g.m_280056_(minecraft.f_91062_, reset, startX + w - 4 - minecraft.f_91062_.m_92895_(reset), top + 1,
                COLOR_TEXT_MUTED, false);
        int y = top + DAILY_HEADER_H;
        for (int i = 0; i < maxCards; i++) {
            int x = startX;
            int h = heights[i];
            boolean hover = inRect(mouseLx, mouseLy, new int[]{x, y, w, h});
            slipLift[i].set(hover ? 1f : 0f, 70, Tw.OUT_CUBIC, now);
            float lift = slipLift[i].get(now);
            // Each card falls from above the view, staggered; the hover lift is subtracted on top.
            int fall = Math.round((1f - enter(now, i, maxCards)) * -(y - oy + h + 30));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0f, fall - Math.round(lift * 2f), 0f);
            drawDailyCard(g, x, y, w, h, lift, m, dailies.get(i), state);
            g.m_280168_().m_85849_();
            y += h + m.gap();
        }
    }

    // Time until the next daily reset at sunrise, or a note that the daylight cycle is off.
    private static String dailyResetText(LocalPlayer player) {
        if (!player.m_9236_().m_46469_().m_46207_(GameRules.f_46140_)) {
            return "Time is frozen, no new dailies";
        }
        // The tick within the day, taken modulo 24000, gives the ticks left; +19 rounds them up to
        // whole seconds at 20 per second. Day time 1000 gives 23019 / 20 = 1150 s, shown as "19m
        // 10s".
        long secs = (24000L - Math.floorMod(player.m_9236_().m_46468_(), 24000L) + 19L) / 20L;
        long rest = secs % 60L;
        return "New dailies at sunrise: " + secs / 60L + "m " + (rest < 10L ? "0" : "") + rest + "s";
    }

    /**
     * Card width minus the 80 px reward column and its 6 px gap, minus the icon column. For the
     * roomiest layout and 560 px: 560 - 86 - 66 = 408.
     */
    private static int dailyMainW(DailyLayout m, int cardW) {
        return cardW - DAILY_REWARD_W - 6
                - (m.pad() + 4 + m.icon() + 6);
    }

    /**
     * The counter line's height at its scale: 16 px at 2x and 12 px at 1.5x.
     */
    private static int dailyCountH(DailyLayout m) {
        return Math.round(8f * m.countScale());
    }

    /**
     * Must match what drawDailyCard lays out, because the card's height and vertical centering are
     * both derived from it.
     */
    private int dailyContentH(DailyLayout m, QuestDefs.DailyQuest daily,
                              List<QuestDefs.Objective> objectives, int mainW) {
        int text = dailyLines(daily.title != null ? daily.title : "Daily",
                mainW, m.maxTitle()).size() * 10;
        // Multi-objective cards list their objectives and skip the description and big counter.
        if (objectives.size() > 1) return text + objectives.size() * m.objPitch();
        int description = daily.description == null || daily.description.isEmpty()
                ? 0 : dailyLines(daily.description, mainW, m.maxDesc()).size() * 9 + 2;
        return text + description + dailyCountH(m);
    }

    /**
     * At least the icon height, plus padding above and below.
     */
    private int dailyRowH(DailyLayout m, QuestDefs.DailyQuest daily, int w) {
        int mainW = dailyMainW(m, w);
        int contentH = dailyContentH(m, daily, QuestEngine.effectiveObjectives(daily), mainW);
        return Math.max(m.icon(), contentH) + 2 * m.pad();
    }

    /**
     * Only point-style rewards are named; other types read "Reward".
     */
    private static String dailyRewardName(QuestDefs.Reward reward) {
        return switch (reward.type) {
            case CURSED_POINTS -> "Cursed Points";
            case EXPERIENCE -> "XP";
            case SKILL_POINTS -> "Skill Points";
            default -> "Reward";
        };
    }

    /**
     * Draws at the origin under a translate and scale, so x and y are unscaled positions.
     */
    private void drawScaledDailyText(GuiGraphics g, String text, int x, int y, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(minecraft.f_91062_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * The left side shows the icon, title and either per-objective rows or a description with a
     * big counter and bar. The right column shows the reward, or a stamp once done.
     */
    private void drawDailyCard(GuiGraphics g, int x, int y, int w, int h, float lift,
                               DailyLayout m, QuestDefs.DailyQuest d, QuestEngine.PlayerQuestState state) {
        List<QuestDefs.Objective> objs = QuestEngine.effectiveObjectives(d);
        // A claimed daily counts every objective as met.
        boolean claimed = state.dailyClaimed.contains(d.id);
        boolean done = dailyDone(d, state);
        String dkey = "daily:" + d.id;
        long ddone = doneAt(dkey, done);
        // Done cards are drawn dimmer, and hover brightens only cards that are not done.
        sheet(g, x, y, w, h, done ? 0.76f : 0.9f + 0.1f * lift);
        if (done) g.m_280509_(x + 2, y + 3, x + 5, y + h - 3, INK_MOSS);
        int rewardLeft = x + w - DAILY_REWARD_W;
        drawPin(g, rewardLeft, y - 1);
        g.m_280509_(rewardLeft, y + m.pad(), rewardLeft + 1, y + h - m.pad(),
                InkUi.alpha(0xFF5A5246, 0.35f));
        // The icon is vertically centered; a missing icon name leaves a faint placeholder square.
        int ix = x + m.pad() + 4, iy = y + (h - m.icon()) / 2;
        ResourceLocation icon = safeTex("daily", d.icon);
        if (icon != null) {
            float c = done ? 0.55f : 1f; // completed cards dim their icon
            InkUi.image(g, icon, ix, iy, m.icon(), m.icon(), 128, 128, c, c, c, 1f);
        } else g.m_280509_(ix, iy, ix + m.icon(), iy + m.icon(), 0x33000000);
        int tx = ix + m.icon() + 6;
        int mainW = dailyMainW(m, w);
        // Starts the text so the whole content block is vertically centered in the card.
        int ty = y + (h - dailyContentH(m, d, objs, mainW)) / 2;
        for (String line : dailyLines(d.title != null ? d.title : "Daily", mainW, m.maxTitle())) {
            g.m_280056_(minecraft.f_91062_, line, tx, ty, 0xFF0C0B0A, false);
            ty += 10;
        }
        if (objs.size() > 1) {
            // The bar is 3 px only when rows are 13 px apart; tighter layouts get a 1 px bar.
            int barH = m.objPitch() >= 13 ? 3 : 1;
            // Rows that would overrun the card bottom are dropped.
            for (int oi = 0; oi < objs.size() && ty + m.objPitch() <= y + h; oi++, ty += m.objPitch()) {
                QuestDefs.Objective o = objs.get(oi);
                int target = o != null ? o.target : 1;
                int prog = state.dailyProgress.getOrDefault(
                        QuestEngine.dailyProgressKey(d.id, oi, objs.size()), 0);
                // Progress for multi-objective dailies uses QuestEngine's per-objective key;
                // claiming overrides it.
                boolean oDone = claimed || prog >= target;
                String objectiveKey = dkey + ":" + oi;
                drawObjectiveMark(g, tx, ty, oDone, doneAt(objectiveKey, oDone), objectiveKey);
                String countText = (oDone ? target : Math.min(prog, target)) + " / " + target;
                int rightW = minecraft.f_91062_.m_92895_(countText);
                g.m_280056_(minecraft.f_91062_, countText, tx + mainW - rightW, ty,
                        oDone ? INK_MOSS : 0xFF0C0B0A, false);
                String label = fitWidth(objectiveLabel(o), mainW - 13 - rightW - 4);
                g.m_280056_(minecraft.f_91062_, label, tx + 13, ty,
                        oDone ? 0xFF5A5246 : 0xFF0C0B0A, false);
                float ratio = target > 0 ? Mth.m_14036_(
                        (float) prog / target, 0f, 1f) : 1f;
                // The bar sits under the label, pushed down by the bar's extra thickness.
                int barY = ty + 8 + (barH - 1);
                bar(g, tx + 13, barY, mainW - 13, barH,
                        animBar(objectiveKey, oDone ? 1f : ratio), oDone);
            }
        } else {
            QuestDefs.Objective o = objs.isEmpty() ? null : objs.get(0);
            int target = o != null ? o.target : 1;
            // Single-objective progress is stored under the daily's own id, unlike the
            // per-objective keys above.
            int prog = state.dailyProgress.getOrDefault(d.id, 0);
            if (d.description != null && !d.description.isEmpty()) {
                for (String line : dailyLines(d.description, mainW, m.maxDesc())) {
                    g.m_280056_(minecraft.f_91062_, line, tx, ty, 0xFF5A5246, false);
                    ty += 9;
                }
                ty += 2;
            }
            String countText = (done ? target : Math.min(prog, target)) + " / " + target;
            drawScaledDailyText(g, countText, tx, ty, m.countScale(), done ? INK_MOSS : 0xFF0C0B0A);
            // Reserves at least the width of "00 / 00" so the bar's start does not jump as the
            // digits change.
            int counterRenderedW = Math.round(Math.max(
                    minecraft.f_91062_.m_92895_(countText), minecraft.f_91062_.m_92895_("00 / 00")) * m.countScale());
            int counterH = dailyCountH(m);
            int countRight = tx + mainW;
            int barX = tx + counterRenderedW + 6;
            int barW = countRight - barX;
            int barH = m.countScale() >= 2 ? 9 : 7;
            int barY = ty + (counterH - barH) / 2;
            float ratio = target > 0
                    ? Mth.m_14036_((float) prog / target, 0f, 1f) : 1f;
            bar(g, barX, barY, barW, barH,
                    animBar(dkey, done ? 1f : ratio), done);
        }
        // Only the first reward is shown in detail; the others are counted as "and N more".
        QuestDefs.Reward reward = d.rewards == null || d.rewards.isEmpty() ? null : d.rewards.get(0);
        boolean hasReward = reward != null && reward.type != null;
        int rewardCx = rewardLeft + DAILY_REWARD_W / 2;
        if (done) {
            if (hasReward) {
                // The paid amount is marked "received" once claimed.
                String paid = fitWidth("+" + reward.amount + (claimed ? " received" : ""), DAILY_REWARD_W - 4);
                g.m_280056_(minecraft.f_91062_, paid,
                        rewardCx - minecraft.f_91062_.m_92895_(paid) / 2, y + h - 10, INK_MOSS, false);
            }
            // The seal scales with card height: 40 px of usable height is full size, with a floor
            // of 0.6.
            drawDoneStamp(g, rewardCx,
                    y + (h - 12) / 2f + 1, Mth.m_14036_((h - 12) / 40f, 0.6f, 1f), dkey, ddone);
        } else if (hasReward) {
            String amount = "+" + reward.amount;
            // The amount is drawn at the counter scale, reduced further so it fits the 76 px of
            // usable column width.
            float amountScale = Math.min(m.countScale(),
                    (float) (DAILY_REWARD_W - 4) / Math.max(1, minecraft.f_91062_.m_92895_(amount)));
            int amountH = Math.round(8f * amountScale);
            int more = d.rewards.size() - 1;
            // The amount, type and optional extra line are centered as one block in the card
            // height.
            int ry = y + (h - amountH - 10 - (more > 0 ? 9 : 0)) / 2;
            drawScaledDailyText(g, amount,
                    rewardCx - Math.round(minecraft.f_91062_.m_92895_(amount) * amountScale / 2f), ry,
                    amountScale, 0xFFB5261A);
            ry += amountH + 2;
            String type = fitWidth(dailyRewardName(reward), DAILY_REWARD_W - 4);
            g.m_280056_(minecraft.f_91062_, type,
                    rewardCx - minecraft.f_91062_.m_92895_(type) / 2, ry, 0xFF0C0B0A, false);
            if (more > 0) {
                String extra = "and " + more + " more";
                g.m_280056_(minecraft.f_91062_, extra,
                        rewardCx - minecraft.f_91062_.m_92895_(extra) / 2, ry + 9, 0xFF5A5246, false);
            }
        }
    }

    /**
     * Centers on the measured width and on an 8 px line height.
     */
    private void drawCenteredHint(GuiGraphics g, int ox, int oy, int cw, int ch, String msg) {
        int sw = minecraft.f_91062_.m_92895_(msg);
        int hx = ox + (cw - sw) / 2;
        int hy = oy + (ch - 8) / 2;
        g.m_280056_(minecraft.f_91062_, msg, hx, hy, COLOR_TEXT_TITLE, false);
    }

    /** Claimed, or every objective met. */
    private static boolean dailyDone(QuestDefs.DailyQuest daily, QuestEngine.PlayerQuestState state) {
        // Claimed overrides progress. Otherwise each objective must reach its target; a null
        // objective or an empty list counts as not done.
        if (state.dailyClaimed.contains(daily.id)) return true;
        List<QuestDefs.Objective> objs = QuestEngine.effectiveObjectives(daily);
        for (int oi = 0; oi < objs.size(); oi++) {
            QuestDefs.Objective o = objs.get(oi);
            int prog = state.dailyProgress.getOrDefault(
                    QuestEngine.dailyProgressKey(daily.id, oi, objs.size()), 0);
            if (o == null || prog < o.target) return false;
        }
        return !objs.isEmpty();
    }

    /** Word-wraps into at most {@code max} lines, ellipsizing the final line to the width. */
    private List<String> dailyLines(String s, int maxW, int max) {
        // With max 1 the loop never runs and the whole string is simply clipped to one line.
        List<String> lines = new ArrayList<>();
        String rest = s;
        // Lines break only while the remainder is still too wide and the line budget allows
        // another full line.
        while (lines.size() < max - 1 && minecraft.f_91062_.m_92895_(rest) > maxW) {
            String part = minecraft.f_91062_.m_92834_(rest, maxW);
            int cut = part.lastIndexOf(' ');
            // Breaks at the last space that fits; with no space, the line is cut at the pixel
            // limit mid-word.
            if (cut > 0) part = part.substring(0, cut);
            // An empty piece would loop forever, so wrapping stops and the remainder is clipped.
            if (part.isEmpty()) break;
            lines.add(part);
            rest = rest.substring(part.length()).trim();
        }
        lines.add(fitWidth(rest, maxW));
        return lines;
    }

    /** Clips {@code s} to {@code maxW} pixels, appending ".." when truncation was needed. */
    private String fitWidth(String s, int maxW) {
        // A null string or a non-positive width gives an empty string.
        if (s == null || maxW <= 0) return "";
        if (minecraft.f_91062_.m_92895_(s) <= maxW) return s;
        int trim = minecraft.f_91062_.m_92895_("..");
        // Reserves the width of the two dots first, so the result still fits maxW.
        return minecraft.f_91062_.m_92834_(s, Math.max(0, maxW - trim)) + "..";
    }

    /**
     * A null objective or type reads "Objective"; summon and hand-in labels depend on the param
     * string.
     */
    private static String objectiveLabel(QuestDefs.Objective obj) {
        if (obj == null || obj.type == null) return "Objective";
        return switch (obj.type) {
            case KILL_CURSES -> "Defeat Cursed Spirits";
            case MEDITATE -> "Meditate";
            case EAT_FINGER -> "Eat Sukuna's Finger";
            case KILL_SPECIAL_GRADE -> "Defeat Special Grade Curse";
            case KILL_MAHITO -> "Defeat Mahito";
            case DEFEAT_SORCERER -> "Defeat Sorcerer";
            case KILL_DEATH_PAINTINGS -> "Defeat Death Painting Brothers";
            case BLACK_FLASH -> "Land a Black Flash";
            case USE_DOMAIN -> "Use Domain Expansion";
            case SURVIVE_EVENT -> "Survive the Event";
            case KILL_JOGO -> "Defeat Jogo";
            case DEFEAT_SUKUNA_VESSEL -> "Defeat Sukuna's Vessel";
            case KILL_CULLING_TARGETS -> "Defeat Culling Game Enemies";
            case REACH_PROGRESSION -> "Reach Progression Threshold";
            case CURSED_ENERGY_CHARGE -> "Charge Cursed Energy";
            case USE_TECHNIQUE -> "Use Technique";
            case TRAINING -> "Train";
            case KILL_BOSS -> "Defeat Boss";
            case COLLECT -> "Collect";
            case COOP -> "Coop Action";
            case DEAL_DAMAGE -> "Deal Damage";
            case SURVIVE_TIME -> "Survive";
            case EXPLORE -> "Explore";
            case USE_CURSED_TOOL -> "Use Cursed Tool";
            case FIND_STRUCTURE -> "Find Structure";
            case HAND_IN_ITEM -> "jujutsucraft:sukuna_finger".equals(obj.param) ? "Hand In Sukuna Finger" : "Hand In Item";
            case KILL_SUMMON -> "geto".equals(obj.param) ? "Defeat Summoned Geto"
                    : "todo".equals(obj.param) ? "Defeat Summoned Todo"
                    : "jogo".equals(obj.param) ? "Defeat Summoned Jogo"
                    : "sukuna".equals(obj.param) ? "Defeat Summoned Sukuna"
                    : "culling".equals(obj.param) ? "Defeat Culling Players" : "Defeat Summoned Enemy";
            case SURVIVE_SPIRIT -> "Survive Your Spirit (s)";
            case KILL_PLAYER -> "Defeat Players or Sukuna (15+)";
        };
    }

    /**
     * Keeps the low 24 bits of rgb and puts the clamped alpha on top: withAlpha(0x0C0B0A, 170)
     * gives 0xAA0C0B0A.
     */
    private static int withAlpha(int rgb, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (a & 0xFF) << 24 | (rgb & 0xFFFFFF);
    }

    // === SERVER: server-defined quests with live progress ===
    private void drawServerView(GuiGraphics g, int ox, int oy, int cw, int ch, LocalPlayer player) {
        // Lists server quests as rows with summed progress over all their objectives; rows that do
        // not fit are counted in a footer line.
        int cx = ox + cw / 2;
        wash(g, ox - 4, oy - 4, cw + 8, ch + 12);
        InkUi.section(g, minecraft.f_91062_, "SERVER QUESTS", ox + 6, oy + 1, cw - 12);
        List<GameChangeManager.ServerQuest> quests = GameChangeManager.getServerQuests();
        if (quests.isEmpty()) {
            String msg = "No server quests right now.";
            g.m_280056_(minecraft.f_91062_, msg, cx - minecraft.f_91062_.m_92895_(msg) / 2,
                    oy + ch / 2 - 4, COLOR_TEXT_TITLE, false);
            return;
        }
        QuestEngine.PlayerQuestState state = null;
        try {
            state = QuestEngine.readState(player);
        } catch (Exception ignored) {
        }
        int rowH = 40;
        int y0 = oy + 16;
        // Rows are 40 px; at least one row is always drawn, even in a very short view.
        int maxRows = Math.max(1, (ch - 20) / rowH);
        int shown = Math.min(quests.size(), maxRows);
        for (int i = 0; i < shown; i++) {
            GameChangeManager.ServerQuest q = quests.get(i);
            int ry = y0 + i * rowH;
            // Rows slide in from the right, staggered.
            int rx = ox + 6 + Math.round((1f - enter(frameNow, i, shown)) * (cw + 12));

            // Aggregate progress over all objectives
            int nObj = q.objectives != null ? q.objectives.size() : 0;
            int sumT = 0, sumP = 0;
            boolean allDone = nObj > 0;
            for (int oi = 0; oi < nObj; oi++) {
                // A target below 1 is raised to 1 and progress is capped at the target, so an
                // overshoot never counts twice toward the sum.
                int t = Math.max(1, q.objectives.get(oi).target);
                int p = state != null ? state.serverProgress.getOrDefault(
                        QuestEngine.serverProgressKey(q.id, oi, nObj), 0) : 0;
                if (p > t) p = t;
                sumT += t;
                sumP += p;
                if (p < t) allDone = false;
            }
            if (sumT <= 0) sumT = 1;
            // Only non-repeatable quests stay done after claiming; repeatable ones look done only
            // while every objective is met.
            boolean completedOnce = state != null && !q.repeatable && state.serverClaimed.contains(q.id);
            boolean visuallyDone = completedOnce || allDone;

            sheet(g, rx, ry, cw - 12, rowH - 4, visuallyDone ? 0.72f : 0.92f);
            drawPin(g, rx + 4, ry + 4);

            int textX = rx + 12;
            String title = q.title != null && !q.title.isEmpty() ? q.title : serverObjLabel(q);
            g.m_280056_(minecraft.f_91062_, ChatFormatting.m_126649_(fitWidth(title, cw - 110)), textX, ry + 4,
                    0xFF0C0B0A, false);

            // Status / progress on the right
            String status;
            // A repeatable quest shows a tick or its summed count with a "(repeat)" note.
            if (completedOnce) status = "\u2713 Done";
            else if (q.repeatable) status = (visuallyDone ? "\u2713" : (sumP + "/" + sumT)) + " (repeat)";
            else status = visuallyDone ? "\u2713 Done" : (sumP + " / " + sumT);
            int sw = minecraft.f_91062_.m_92895_(status);
            g.m_280056_(minecraft.f_91062_, status, rx + cw - 12 - 8 - sw, ry + 4,
                    visuallyDone ? INK_MOSS : 0xFF0C0B0A, false);

            // Description + reward
            String desc = q.description == null ? "" : q.description.trim();
            // The reward line moves up into the description's slot when there is no description.
            int rewardY = desc.isEmpty() ? ry + 13 : ry + 22;
            if (!desc.isEmpty()) {
                g.m_280056_(minecraft.f_91062_, ChatFormatting.m_126649_(fitWidth("- " + desc, cw - 36)), textX,
                        ry + 13, 0xFF5A5246, false);
            }
            g.m_280056_(minecraft.f_91062_, ChatFormatting.m_126649_(serverRewardLabel(q)), textX, rewardY,
                    0xFF5A5246, false);

            // Progress bar over all objectives
            float frac = Mth.m_14036_((float) sumP / sumT, 0f, 1f);
            bar(g, textX - 4, ry + 31, cw - 12 - 20, 4,
                    animBar("server:" + q.id, visuallyDone ? 1f : frac), visuallyDone);
            String skey = "server:" + q.id;
            // Unfinished rows still call doneAt, so a key that stops being done is cleared and can
            // stamp again later.
            if (completedOnce) drawDoneStamp(g, rx + cw - 12 - 60f, ry + 18f, 0.7f, skey, doneAt(skey, true));
            else doneAt(skey, false);
        }
        // Tells how many rows were cut off by the window height.
        if (quests.size() > maxRows) {
            String more = "... +" + (quests.size() - maxRows) + " more (resize window)";
            g.m_280056_(minecraft.f_91062_, more, cx - minecraft.f_91062_.m_92895_(more) / 2, oy + ch - 10,
                    COLOR_TEXT_TITLE, false);
        }
    }

    /**
     * Without a title, the name is built from the objectives, e.g. "A x5 + B x3"; an ordinal out
     * of range reads "Quest".
     */
    private String serverObjLabel(GameChangeManager.ServerQuest q) {
        if (q == null || q.objectives == null || q.objectives.isEmpty()) return "Quest";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < q.objectives.size(); i++) {
            GameChangeManager.CustomObjective co = q.objectives.get(i);
            DailyType dt = (co.typeOrdinal >= 0 && co.typeOrdinal < DailyType.VALUES.length)
                    ? DailyType.VALUES[co.typeOrdinal] : null;
            if (i > 0) sb.append(" + ");
            sb.append(dt != null ? dt.displayName : "Quest").append(" x").append(co.target);
        }
        return sb.toString();
    }

    /**
     * Uses § formatting codes per part with grey separators; when nothing applies it reads "none".
     */
    private String serverRewardLabel(GameChangeManager.ServerQuest q) {
        StringBuilder sb = new StringBuilder("\u00a77Reward: ");
        boolean any = false;
        if (q.rewardSp > 0) { sb.append("\u00a7b").append(q.rewardSp).append(" SP"); any = true; }
        if (q.rewardCp > 0) { if (any) sb.append("\u00a77, "); sb.append("\u00a76").append(q.rewardCp).append(" CP"); any = true; }
        if (q.items != null && !q.items.isEmpty()) { if (any) sb.append("\u00a77, "); sb.append("\u00a7a").append(q.items.size()).append(" item(s)"); any = true; }
        if (q.advancementId != null && !q.advancementId.isEmpty()) { if (any) sb.append("\u00a77, "); sb.append("\u00a7dadvancement"); any = true; }
        if (!any) sb.append("\u00a78none");
        return sb.toString();
    }

    // === Hit test helper ===

    private static boolean inRect(int px, int py, int[] rect) {
        // The edges are inclusive, so a 58 px wide rect at x 8 accepts x 8 through 66.
        return px >= rect[0] && px <= rect[0] + rect[2] && py >= rect[1] && py <= rect[1] + rect[3];
    }

    /**
     * actionId is sent as the spawn message id; the label is shown on the pill.
     */
    private record StoryAction(int actionId, String label) {}
    /**
     * Fields in order: card padding, icon size, card gap, counter scale, row pitch for objectives,
     * maximum title lines and maximum description lines.
     */
    private record DailyLayout(int pad, int icon, int gap, float countScale,
                               int objPitch, int maxTitle, int maxDesc) {}
}
