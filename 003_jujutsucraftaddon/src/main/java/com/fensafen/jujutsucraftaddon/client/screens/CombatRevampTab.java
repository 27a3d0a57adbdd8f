/*
 * Shows a menu tab of four stacked cards (Black Flash mastery, domain clash, binding vows and
 * build traits), all drawn from the client's cached revamp snapshot tag. The tab asks the server
 * for a fresh snapshot when its widgets are added and again every 60 ticks, so the cards redraw
 * from whatever the cache holds at that moment. Clicks and tooltips test fixed rectangles in
 * scrolled content space, and a click sends the matching action name to the server. The only state
 * the tab keeps is the sync counter, so each button rectangle in the click and tooltip tests must
 * stay in step with the position where its card draws that button.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.RevampActionMessage;
import com.fensafen.jujutsucraftaddon.network.RevampSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.revamp.RevampSystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

/**
 * The card tops chain from the constants below: domain at 8+96+8=112, vows at 112+94+8=214 and
 * traits at 214+138+8=360. The scroll height is therefore 360+152+16=528.
 */
public class CombatRevampTab extends JJKTab {
    private static final Component TITLE = Component.m_237113_("Combat Systems");

    private static final int CARD_X = 8;
    private static final int CARD_GAP = 8;
    private static final int CARD_W_PAD = 16;

    private static final int BF_CARD_Y = 8;
    private static final int BF_CARD_H = 96;

    private static final int DOMAIN_CARD_Y = BF_CARD_Y + BF_CARD_H + CARD_GAP;
    private static final int DOMAIN_CARD_H = 94;

    private static final int VOW_CARD_Y = DOMAIN_CARD_Y + DOMAIN_CARD_H + CARD_GAP;
    private static final int VOW_CARD_H = 138;

    private static final int SPEC_CARD_Y = VOW_CARD_Y + VOW_CARD_H + CARD_GAP;
    private static final int SPEC_CARD_H = 152;

    /**
     * Counts ticks since the last sync request; it is reset to zero on each request.
     */
    private int syncTick;

    public CombatRevampTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        // The boolean passed to the parent and the item stack are handed on unchanged; the bounds
        // set below define the scrollable content area.
        super(minecraft, screen, type, index, page, Items.f_42690_.m_7968_(), TITLE, true);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = SPEC_CARD_Y + SPEC_CARD_H + 16;
    }

    @Override
    public void addWidgets() {
        // Resetting the counter here makes the next periodic request come a full 60 ticks after
        // this immediate one, instead of soon after it.
        this.syncTick = 0;
        JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
    }

    @Override
    public void tick() {
        // At the game's 20 ticks per second, 60 ticks is one request about every three seconds
        // while the tab is ticking.
        super.tick();
        this.syncTick += 1;
        if (this.syncTick >= 60) {
            this.syncTick = 0;
            JujutsucraftaddonModNetworkHandler.sendToServer(new RevampSyncRequestMessage());
        }
        // Reapplies the bounds each tick so maxX follows the current static WINDOW_INSIDE_WIDTH
        // rather than the value seen at construction.
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        this.maxY = SPEC_CARD_Y + SPEC_CARD_H + 16;
    }

    @Override
    protected void drawCustom(GuiGraphics graphics, int x, int y) {
        CompoundTag snap = RevampSystemManager.getClientCachedSnapshotView();
        // The width has a floor of 140. With an inside width of 300, cards are 284 wide and
        // right-aligned buttons start at 8+284-124=168 in content space.
        int cardWidth = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - CARD_W_PAD);

        // Each frame is painted before its contents, because the frame fills the card background
        // that the text and buttons sit on.
        drawCard(graphics, x + CARD_X, y + BF_CARD_Y, cardWidth, BF_CARD_H, "Black Flash Mastery", 0xFF2056AF);
        drawBlackFlashCard(graphics, snap, x + CARD_X, y + BF_CARD_Y, cardWidth);

        drawCard(graphics, x + CARD_X, y + DOMAIN_CARD_Y, cardWidth, DOMAIN_CARD_H, "Domain Clash / Anti-Domain", 0xFF476E7F);
        drawDomainCard(graphics, snap, x + CARD_X, y + DOMAIN_CARD_Y, cardWidth);

        drawCard(graphics, x + CARD_X, y + VOW_CARD_Y, cardWidth, VOW_CARD_H, "Binding Vows", 0xFF4C93CF);
        drawVowCard(graphics, snap, x + CARD_X, y + VOW_CARD_Y, cardWidth);

        drawCard(graphics, x + CARD_X, y + SPEC_CARD_Y, cardWidth, SPEC_CARD_H, "Build Traits", 0xFF5A5A5A);
        drawSpecCard(graphics, snap, x + CARD_X, y + SPEC_CARD_Y, cardWidth);
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button triggers actions; other buttons fall through without sending
        // anything.
        if (button != 0) {
            return;
        }

        // The click is moved into the same content space the card constants use, by removing the
        // scroll and the content top inset, and then rounded to whole pixels.
        int contentX = (int) Math.round(mouseX - this.scrollX);
        int contentY = (int) Math.round(mouseY - JujutsuMenuScreen.getContentTopInset() - this.scrollY);

        int cardWidth = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - CARD_W_PAD);
        int rightButtonX = CARD_X + cardWidth - 124;

        // Tests run in order and the first hit sends a single action and returns. The rectangles
        // mirror the draw offsets: card top plus the in-card offset, for example VOW_CARD_Y+60 =
        // 274 for the first vow row.
        if (isInside(contentX, contentY, rightButtonX, DOMAIN_CARD_Y + 64, 114, 20)) {
            sendAction("domain_mode");
            return;
        }

        if (isInside(contentX, contentY, CARD_X + 10, VOW_CARD_Y + 60, 130, 20)) {
            sendAction("vow_rct_lock");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 146, VOW_CARD_Y + 60, 130, 20)) {
            sendAction("vow_open_domain");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 10, VOW_CARD_Y + 88, 130, 20)) {
            sendAction("vow_rapid");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 146, VOW_CARD_Y + 88, 130, 20)) {
            sendAction("vow_sure_hit");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 10, VOW_CARD_Y + 116, 130, 20)) {
            sendAction("vow_glass");
            return;
        }

        if (isInside(contentX, contentY, CARD_X + 10, SPEC_CARD_Y + 60, 130, 20)) {
            sendAction("spec_black_flash");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 146, SPEC_CARD_Y + 60, 130, 20)) {
            sendAction("spec_domain");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 10, SPEC_CARD_Y + 88, 130, 20)) {
            sendAction("spec_engine");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 146, SPEC_CARD_Y + 88, 130, 20)) {
            sendAction("spec_vow");
            return;
        }
        // The Clear Trait rectangle is 18 high, matching its drawn height, while the other buttons
        // are 20 high.
        if (isInside(contentX, contentY, CARD_X + cardWidth - 124, SPEC_CARD_Y + 126, 114, 18)) {
            sendAction("spec_clear");
        }
    }

    @Override
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
        super.drawTooltips(graphics, mouseX, mouseY, offsetX, offsetY);
        // Converts screen coordinates into the content space that mouseClicked tests. It removes
        // the window offset plus the 9/50 inset and the content top inset, then the scroll.
        int insideMouseX = mouseX - (offsetX + JujutsuMenuScreen.WINDOW_INSIDE_X);
        int insideMouseY = mouseY - (offsetY + JujutsuMenuScreen.WINDOW_INSIDE_Y + JujutsuMenuScreen.getContentTopInset());
        int contentX = (int) Math.round(insideMouseX - this.scrollX);
        int contentY = (int) Math.round(insideMouseY - this.scrollY);
        int cardWidth = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - CARD_W_PAD);
        int rightButtonX = CARD_X + cardWidth - 124;

        // The same rectangles as in mouseClicked are used, so a tooltip shows only over a button
        // that would react to a click.
        if (isInside(contentX, contentY, rightButtonX, DOMAIN_CARD_Y + 64, 114, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Alterna entre dominio fechado e aberto. O aberto ganha alcance, mas piora o burnout.");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 10, VOW_CARD_Y + 60, 130, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Lock RCT: mais pressao ofensiva e resistencia a domain. Quebra se voce usar RCT.");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 146, VOW_CARD_Y + 60, 130, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Open Domain Edict: forca dominio aberto. Mais range e sure-hit, mais burnout.");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 10, VOW_CARD_Y + 88, 130, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Rapid Cycle: reduz cooldowns ativos mais rapido, mas pede jogo agressivo.");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 146, VOW_CARD_Y + 88, 130, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Sure-Hit Compression: sure-hit/domain mais explosivo, mas piora o burnout.");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 10, VOW_CARD_Y + 116, 130, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Glass Engine: mais dano e Black Flash, menos vida maxima.");
            return;
        }

        if (isInside(contentX, contentY, CARD_X + 10, SPEC_CARD_Y + 60, 130, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Build trait focada em consistencia, dano e chain de Black Flash.");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 146, SPEC_CARD_Y + 60, 130, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Build trait focada em clash, anti-domain e burnout menor.");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 10, SPEC_CARD_Y + 88, 130, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Build trait glass cannon: mais pressao ofensiva, menos margem de erro.");
            return;
        }
        if (isInside(contentX, contentY, CARD_X + 146, SPEC_CARD_Y + 88, 130, 20)) {
            renderTooltip(graphics, mouseX, mouseY, "Build trait para quem joga em volta de vows e aceita punicoes maiores.");
        }
    }

    private void drawBlackFlashCard(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;

        // bfChanceValue is stored in tenths of a percent and goes through formatPercent. Each text
        // row steps down 11 pixels.
        drawLine(graphics, textX, textY, "Mastery Lv " + snap.m_128451_("bfLevel") + " | Chance "
                + formatPercent(snap.m_128451_("bfChanceValue")), 0xFFF4E7C6);
        textY += 11;
        drawLine(graphics, textX, textY, "Consistency " + snap.m_128451_("bfConsistency")
                + "% | BFs " + snap.m_128451_("bfSuccesses"), 0xFFEFEFEF);
        textY += 11;
        drawLine(graphics, textX, textY, "Current chain " + snap.m_128451_("bfChain")
                + " | Best " + snap.m_128451_("bfBestChain"), 0xFFEFEFEF);
        textY += 11;
        // fallback supplies placeholder text when a string key is absent or blank, as it is before
        // the first snapshot arrives.
        drawLine(graphics, textX, textY, "Last result: " + fallback(snap.m_128461_("bfLast"), "-"), 0xFFA3A3A3);
        textY += 11;
        drawLine(graphics, textX, textY, fallback(snap.m_128461_("bfHint"), "Open the tab to sync Black Flash data."), 0xFF8D97AD);

        // The bar spans y+80 to y+88, inside the 96-pixel card, and its fill comes from the
        // experience ladder in progressToNext.
        drawProgressBar(graphics, x + 10, y + 80, width - 20, 8,
                progressToNext(snap.m_128451_("bfExp"), snap.m_128451_("bfNext")), 0xFF2056AF);
    }

    private void drawDomainCard(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;

        drawLine(graphics, textX, textY, "Level " + snap.m_128451_("domainLevel")
                + " | Mode " + (snap.m_128471_("domainOpen") ? "Open" : "Closed"), 0xFFF4E7C6);
        textY += 11;
        drawLine(graphics, textX, textY, "Clash " + fallback(snap.m_128461_("domainClash"), "Idle")
                + " | Burnout " + ticksToSeconds(snap.m_128451_("domainBurnout")), 0xFFEFEFEF);
        textY += 11;
        drawLine(graphics, textX, textY, "Uses " + snap.m_128451_("domainUses")
                + " | W " + snap.m_128451_("domainWins")
                + " / L " + snap.m_128451_("domainLosses"), 0xFFEFEFEF);
        textY += 11;
        drawLine(graphics, textX, textY, fallback(snap.m_128461_("domainHint"), "Use domains near rivals to test clash logic."), 0xFF8D97AD);

        // Placed at width-124 and 64 pixels down, matching the rightButtonX rectangle tested in
        // mouseClicked and drawTooltips.
        drawButton(graphics, x + width - 124, y + 64, 114, 20, "Toggle Domain Mode", 0xFF476E7F, true);
        drawProgressBar(graphics, x + 10, y + 84, width - 20, 8,
                progressToNext(snap.m_128451_("domainExp"), snap.m_128451_("domainNext")), 0xFF476E7F);
    }

    private void drawVowCard(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;
        drawLine(graphics, textX, textY, "Active vows " + snap.m_128451_("activeVows")
                + " | Breaks " + snap.m_128451_("vowBreaks"), 0xFFF4E7C6);
        textY += 11;
        drawLine(graphics, textX, textY, "Penalty " + ticksToSeconds(snap.m_128451_("vowPenalty"))
                + " | Hint: " + fallback(snap.m_128461_("vowHint"), "-"), 0xFF8D97AD);

        // The vow toggles use the short overload, so they never show as locked, only as ON or OFF
        // from their snapshot flags.
        drawToggleButton(graphics, x + 10, y + 60, 130, 20, "Lock RCT", snap.m_128471_("vowRct"));
        drawToggleButton(graphics, x + 146, y + 60, 130, 20, "Open Domain Edict", snap.m_128471_("vowOpen"));
        drawToggleButton(graphics, x + 10, y + 88, 130, 20, "Rapid Cycle", snap.m_128471_("vowRapid"));
        drawToggleButton(graphics, x + 146, y + 88, 130, 20, "Sure-Hit Compress", snap.m_128471_("vowSureHit"));
        drawToggleButton(graphics, x + 10, y + 116, 130, 20, "Glass Engine", snap.m_128471_("vowGlass"));

        drawLine(graphics, x + 146, y + 120, "All consequences are explicit. Broken vows apply backlash immediately.", 0xFFA3A3A3);
    }

    private void drawSpecCard(GuiGraphics graphics, CompoundTag snap, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;
        drawLine(graphics, textX, textY, "Active trait: " + fallback(snap.m_128461_("specName"), "Neutral"), 0xFFF4E7C6);
        textY += 11;
        drawLine(graphics, textX, textY, "Unlocked " + unlockedCount(snap) + "/4 | Ops completed "
                + snap.m_128451_("opsCompleted"), 0xFFEFEFEF);
        textY += 11;
        drawLine(graphics, textX, textY, fallback(snap.m_128461_("specHint"), "Choose one specialization to define the build direction."), 0xFF8D97AD);

        // A trait button is active when specActive holds its id string, and it is unlocked by its
        // own boolean flag. When the flag is false the button reads LOCKED whatever specActive
        // holds.
        drawToggleButton(graphics, x + 10, y + 60, 130, 20, "Black Flash Savant",
                "black_flash_adept".equals(snap.m_128461_("specActive")), snap.m_128471_("specBf"));
        drawToggleButton(graphics, x + 146, y + 60, 130, 20, "Domain Savant",
                "domain_savant".equals(snap.m_128461_("specActive")), snap.m_128471_("specDomain"));
        drawToggleButton(graphics, x + 10, y + 88, 130, 20, "Cursed Engine",
                "cursed_engine".equals(snap.m_128461_("specActive")), snap.m_128471_("specEngine"));
        drawToggleButton(graphics, x + 146, y + 88, 130, 20, "Vowbound",
                "vowbound".equals(snap.m_128461_("specActive")), snap.m_128471_("specVow"));

        drawLine(graphics, x + 10, y + 118, "Unlocks: BF " + snap.m_128451_("specBfProgress") + "/" + snap.m_128451_("specBfGoal")
                + " | Domain " + snap.m_128451_("specDomainProgress") + "/" + snap.m_128451_("specDomainGoal"), 0xFFA3A3A3);
        // The leading spaces indent this second row under the first row's progress entries.
        drawLine(graphics, x + 10, y + 129, "          Ops " + snap.m_128451_("specEngineProgress") + "/" + snap.m_128451_("specEngineGoal")
                + " | Vows " + snap.m_128451_("specVowProgress") + "/" + snap.m_128451_("specVowGoal"), 0xFFA3A3A3);

        drawButton(graphics, x + width - 124, y + 126, 114, 18, "Clear Trait", 0xFF5A5A5A, true);
    }

    private void drawCard(GuiGraphics graphics, int x, int y, int w, int h, String title, int accent) {
        // Paints the background, an outline, a 12-pixel header band and a 3-pixel accent stripe on
        // the left edge, then the title inside the header.
        graphics.m_280509_(x, y, x + w, y + h, 0xFF10141B);
        graphics.m_280637_(x, y, w, h, 0xFF333333);
        graphics.m_280509_(x, y, x + w, y + 12, 0xFF191919);
        graphics.m_280509_(x, y, x + 3, y + h, accent);
        drawLine(graphics, x + 8, y + 3, title, 0xFFE8E9F1);
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, String label, int accent, boolean active) {
        // The active flag chooses both the fill and the border colour. The same colour also draws
        // the left stripe, so an inactive button loses its accent.
        int bg = active ? 0xFF1C1C1C : 0xFF0C0F12;
        int line = active ? accent : 0xFF3F3F3F;
        graphics.m_280509_(x, y, x + w, y + h, bg);
        graphics.m_280637_(x, y, w, h, line);
        graphics.m_280509_(x, y, x + 3, y + h, line);
        drawCenteredLine(graphics, x, y + 6, w, label, active ? 0xFFEFEFEF : 0xFFA0A0A0);
    }

    private void drawToggleButton(GuiGraphics graphics, int x, int y, int w, int h, String label, boolean active) {
        drawToggleButton(graphics, x, y, w, h, label, active, true);
    }

    private void drawToggleButton(GuiGraphics graphics, int x, int y, int w, int h, String label, boolean active,
            boolean unlocked) {
        // Green marks an active toggle and teal an inactive one. A locked toggle ignores both and
        // uses grey, so being locked takes precedence over the active state.
        int accent = active ? 0xFF00AA00 : 0xFF56EBC7;
        int bg = unlocked ? 0xFF1C1C1C : 0xFF0C0F12;
        int line = unlocked ? accent : 0xFF3F3F3F;
        graphics.m_280509_(x, y, x + w, y + h, bg);
        graphics.m_280637_(x, y, w, h, line);
        graphics.m_280509_(x, y, x + 3, y + h, line);
        // Produces labels such as "Rapid Cycle [ON]" or "Vowbound [LOCKED]".
        String text = unlocked ? label + (active ? " [ON]" : " [OFF]") : label + " [LOCKED]";
        drawCenteredLine(graphics, x, y + 6, w, text, unlocked ? 0xFFEFEFEF : 0xFFA0A0A0);
    }

    private void drawLine(GuiGraphics graphics, int x, int y, String text, int color) {
        JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
    }

    private void drawCenteredLine(GuiGraphics graphics, int x, int y, int w, String text, int color) {
        int textWidth = this.minecraft.f_91062_.m_92895_(text);
        // Integer halving centres the text, and the floor of 4 pins over-wide text to the left
        // edge rather than a negative offset. For example, 130-wide with 90-pixel text gives an
        // offset of 20.
        drawLine(graphics, x + Math.max(4, (w - textWidth) / 2), y, text, color);
    }

    private void drawProgressBar(GuiGraphics graphics, int x, int y, int w, int h, float pct, int accent) {
        // The fill spans the inner width, inset by one pixel on each side: w=200 with pct 0.5
        // gives 99 pixels. pct arrives clamped, so the fill never passes the border.
        int fill = Math.round((w - 2) * pct);
        graphics.m_280509_(x, y, x + w, y + h, 0xFF0C0F12);
        graphics.m_280637_(x, y, w, h, 0xFF3F3F3F);
        if (fill > 0) {
            graphics.m_280509_(x + 1, y + 1, x + 1 + fill, y + h - 1, accent);
        }
    }

    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY, String line) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(line));
        // Shows the single line at the cursor with no extra tooltip component.
        graphics.m_280677_(this.minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
    }

    private void sendAction(String action) {
        JujutsucraftaddonModNetworkHandler.sendToServer(new RevampActionMessage(action));
    }

    private static float progressToNext(int exp, int nextThreshold) {
        // A zero or negative next threshold is treated as a full bar.
        if (nextThreshold <= 0) {
            return 1.0F;
        }

        // Threshold of the previous level, used as the start of the current bar
        int previous = nextThreshold <= 12 ? 0
                : nextThreshold <= 30 ? 12
                : nextThreshold <= 60 ? 30
                : nextThreshold <= 100 ? 60
                : 100;

        // The span is kept at least 1 before dividing. Example: exp 20 with next 30 gives previous
        // 12 and (20-12)/18 ≈ 0.44, and exp below previous clamps to 0.
        int delta = Math.max(1, nextThreshold - previous);
        return Mth.m_14036_((float) (exp - previous) / delta, 0.0F, 1.0F);
    }

    private static String ticksToSeconds(int ticks) {
        // Rounds up, so 1 to 20 ticks show as 1s and 21 ticks as 2s.
        return ticks <= 0 ? "ready" : ((ticks + 19) / 20) + "s";
    }

    private static String formatPercent(int chanceValue) {
        // Locale.ROOT keeps a dot as the decimal mark, so 125 shows as "12.5%" in every locale.
        return String.format(Locale.ROOT, "%.1f%%", chanceValue / 10.0D);
    }

    private static String fallback(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * Counts the four trait unlock flags, giving the numerator shown against "/4" in the trait
     * card.
     */
    private static int unlockedCount(CompoundTag snap) {
        int count = 0;
        count += snap.m_128471_("specBf") ? 1 : 0;
        count += snap.m_128471_("specDomain") ? 1 : 0;
        count += snap.m_128471_("specEngine") ? 1 : 0;
        count += snap.m_128471_("specVow") ? 1 : 0;
        return count;
    }

    private boolean isInside(int mouseX, int mouseY, int x, int y, int w, int h) {
        // The ranges are inclusive at the start and exclusive at the end, so a point on a shared
        // edge falls into only one rectangle.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
}
