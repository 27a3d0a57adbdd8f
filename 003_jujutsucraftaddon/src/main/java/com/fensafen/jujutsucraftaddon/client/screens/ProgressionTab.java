/*
 * Draws a scrollable progression page for the jujutsu menu as five stacked cards: a status
 * readout, permanent stat purchases, training routes, rebirth progress and a closing hint. Player
 * values come from the procedure classes, and rebirth state comes from a client-side cached
 * CompoundTag. That tag is requested from the server when widgets are added and again every 60
 * ticks. Clicks and tooltips turn the mouse position into content coordinates by subtracting
 * scroll, then test it against fixed rectangles that must match where the draw methods put the
 * buttons. A hit either sends a SkillTreeSPButtonMessage with an action id or switches to another
 * tab.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.network.RebirthSyncRequestMessage;
import com.fensafen.jujutsucraftaddon.network.SkillTreeSPButtonMessage;
import com.fensafen.jujutsucraftaddon.procedures.ReturnBarrierlessExpProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnBurnoutExpProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnSecretProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnSimpleProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ReturnSkillPointsProcedure;
import com.fensafen.jujutsucraftaddon.rebirth.RebirthSystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

public class ProgressionTab extends JJKTab {
    private static final Component TITLE = Component.m_237113_("Progression");
    private static final int PANEL_FILL = 0xFF10141B;
    private static final int PANEL_LINE = 0xFF333333;
    private static final int HEADER_FILL = 0xFF191919;
    private static final int BODY_TEXT = 0xFFEFEFEF;
    private static final int DIM_TEXT = 0xFF8D97AD;
    private static final int TITLE_TEXT = 0xFFE8E9F1;

    /**
     * Content-space y of the first button in each card, which is the card's y plus the button's
     * offset: 88 + 34 = 122, 210 + 34 = 244, and 350 + 86 = 436 for the rebirth button drawn once
     * snapshot data exists. If a card or button moves, these must change with it.
     */
    private static final int GROWTH_Y = 122;
    private static final int TRAINING_Y = 244;
    private static final int REBIRTH_Y = 436;
    /**
     * 18 is the card inset of 8 plus the button inset of 10. The hit tests use the literal 18 and
     * the width and height constants, so drawing and hit testing only stay aligned while these
     * agree.
     */
    private static final int BUTTON_X = 18;
    private static final int BUTTON_W = 132;
    private static final int BUTTON_H = 20;

    /**
     * Counts calls to tick since the last rebirth sync request. It is reset to zero whenever a
     * request is sent, so a request goes out once every 60 counted ticks.
     */
    private int rebirthSyncTicks;

    public ProgressionTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42686_.m_7968_(), TITLE, true);
        this.minX = 0;
        this.minY = 0;
        this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
        // Scroll bounds for the page: horizontal range is the inner window width, vertical range
        // runs to 490.
        this.maxY = 490;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    @Override
    public void drawContents(GuiGraphics graphics, int x, int y) {
        // Clips drawing to the inner window, then shifts the pose by the window origin so
        // drawCustom can use content coordinates. The pose is popped and the clip is removed in
        // reverse order, so later screen drawing is neither clipped nor offset.
        graphics.m_280588_(x, y, x + JujutsuMenuScreen.WINDOW_INSIDE_WIDTH, y + JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_((float)x, (float)y, 0.0F);
        // Scroll is floored to whole pixels before drawing. Because of that, each card sits at
        // scroll plus its fixed content offset.
        this.drawCustom(graphics, Mth.m_14107_(this.scrollX), Mth.m_14107_(this.scrollY));
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    @Override
    protected void drawCustom(GuiGraphics graphics, int x, int y) {
        // Nothing is drawn until a local player exists, since every card reads values from that
        // player.
        if (this.minecraft.f_91074_ == null) {
            return;
        }

        CompoundTag rebirth = RebirthSystemManager.getClientCachedSnapshotView();
        // Card width follows the inner window width minus 8 px on each side, with a floor of 140
        // px.
        int width = Math.max(140, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16);

        // Cards are stacked with 8 px gaps: 8 + 72 = 80 leads to 88, 88 + 114 = 202 leads to 210,
        // 210 + 132 = 342 leads to 350, and 350 + 112 = 462 leads to 470.
        this.drawCard(graphics, x + 8, y + 8, width, 72, "Status Snapshot", 0xFF56EBC7);
        this.drawStatus(graphics, x + 8, y + 8, width);

        this.drawCard(graphics, x + 8, y + 88, width, 114, "Permanent Growth", 0xFFFF3300);
        this.drawGrowth(graphics, x + 8, y + 88, width);

        this.drawCard(graphics, x + 8, y + 210, width, 132, "Training Routes", 0xFFCBB2FF);
        this.drawTraining(graphics, x + 8, y + 210, width);

        this.drawCard(graphics, x + 8, y + 350, width, 112, "Rebirth Track", 0xFF00AA00);
        this.drawRebirth(graphics, rebirth, x + 8, y + 350, width);

        this.drawCard(graphics, x + 8, y + 470, width, 48, "Next Steps", 0xFF400040);
        this.drawNextSteps(graphics, rebirth, x + 8, y + 470, width);
    }

    @Override
    public void addWidgets() {
        // Opening the tab restarts the sync countdown and asks the server for a fresh rebirth
        // snapshot right away, so the rebirth card leaves its placeholder state quickly.
        this.rebirthSyncTicks = 0;
        JujutsucraftaddonModNetworkHandler.sendToServer(new RebirthSyncRequestMessage());
    }

    @Override
    public void tick() {
        super.tick();
        if (this.minecraft != null && this.minecraft.f_91074_ != null) {
            // Only counts while a player exists. On the 60th counted tick it sends another sync
            // request and starts counting again.
            if (++this.rebirthSyncTicks >= 60) {
                this.rebirthSyncTicks = 0;
                JujutsucraftaddonModNetworkHandler.sendToServer(new RebirthSyncRequestMessage());
            }
        }
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled. The checks run top to bottom and stop at the first
        // rectangle that contains the click.
        if (button == 0 && this.minecraft != null && this.minecraft.f_91074_ != null) {
            // Subtracting scroll turns the click into the same content coordinates that drawCustom
            // lays out.
            int contentX = (int) Math.round(mouseX - this.scrollX);
            int contentY = (int) Math.round(mouseY - this.scrollY);
            boolean canRct = ReturnSecretProcedure.execute(this.minecraft.f_91074_);
            boolean canRebirth = RebirthSystemManager.clientCanRebirth();

            if (this.isInside(contentX, contentY, 18, GROWTH_Y, BUTTON_W, BUTTON_H)) {
                this.sendSkillTreeAction(0);
                return;
            }
            if (this.isInside(contentX, contentY, 18, GROWTH_Y + 28, BUTTON_W, BUTTON_H)) {
                this.sendSkillTreeAction(1);
                return;
            }
            if (this.isInside(contentX, contentY, 18, GROWTH_Y + 56, BUTTON_W, BUTTON_H)) {
                this.sendSkillTreeAction(2);
                return;
            }
            if (this.isInside(contentX, contentY, 18, TRAINING_Y, BUTTON_W, BUTTON_H)) {
                this.sendSkillTreeAction(3);
                return;
            }
            // The RCT quest action (4) is sent only when ReturnSecretProcedure reports the route
            // as unlocked. This is the same check that draws that button as active.
            if (this.isInside(contentX, contentY, 18, TRAINING_Y + 28, BUTTON_W, BUTTON_H) && canRct) {
                this.sendSkillTreeAction(4);
                return;
            }
            // These two rows do not send a message. They switch the parent screen to another tab
            // class.
            if (this.isInside(contentX, contentY, 18, TRAINING_Y + 56, BUTTON_W, BUTTON_H)) {
                this.screen.selectTab(CombatRevampTab.class);
                return;
            }
            if (this.isInside(contentX, contentY, 18, TRAINING_Y + 84, BUTTON_W, BUTTON_H)) {
                this.screen.selectTab(UtilitySystemsTab.class);
                return;
            }
            // The rebirth action (6) is gated by RebirthSystemManager.clientCanRebirth(), not by
            // the snapshot's "ready" flag that the card displays.
            if (this.isInside(contentX, contentY, 18, REBIRTH_Y, BUTTON_W, BUTTON_H) && canRebirth) {
                this.sendSkillTreeAction(6);
            }
            return;
        }
    }

    @Override
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
        if (this.minecraft != null && this.minecraft.f_91074_ != null) {
            // The 9 and 18 px offsets move the screen mouse position into the window's inner area
            // before scroll is removed. The result matches the content coordinates used in
            // mouseClicked.
            int insideMouseX = mouseX - (offsetX + 9);
            int insideMouseY = mouseY - (offsetY + 18);
            int contentX = (int) Math.round(insideMouseX - this.scrollX);
            int contentY = (int) Math.round(insideMouseY - this.scrollY);
            boolean canRct = ReturnSecretProcedure.execute(this.minecraft.f_91074_);
            boolean canRebirth = RebirthSystemManager.clientCanRebirth();

            if (this.tryTooltip(graphics, mouseX, mouseY, contentX, contentY, 18, GROWTH_Y, "Health",
                    "Cost: 100 SP. Aumenta sua vida maxima base.", true)) {
                return;
            }
            if (this.tryTooltip(graphics, mouseX, mouseY, contentX, contentY, 18, GROWTH_Y + 28, "Cursed Energy",
                    "Cost: 100 SP. Aumenta sua energia amaldicoada base permanente.", true)) {
                return;
            }
            if (this.tryTooltip(graphics, mouseX, mouseY, contentX, contentY, 18, GROWTH_Y + 56, "Speed",
                    "Cost: 100 SP. Aumenta sua velocidade base permanente.", true)) {
                return;
            }
            if (this.tryTooltip(graphics, mouseX, mouseY, contentX, contentY, 18, TRAINING_Y, "Fight Your Spirit",
                    "Inicia o treino de espirito para o loop de progressao.", true)) {
                return;
            }
            if (this.tryTooltip(graphics, mouseX, mouseY, contentX, contentY, 18, TRAINING_Y + 28, "RCT Mastery Quest",
                    "Abre a quest de RCT quando a mastery secreta ja estiver liberada.", canRct)) {
                return;
            }
            if (this.tryTooltip(graphics, mouseX, mouseY, contentX, contentY, 18, TRAINING_Y + 56, "Combat Systems",
                    "Leva para vows, Black Flash, domain clash e traits de build.", true)) {
                return;
            }
            if (this.tryTooltip(graphics, mouseX, mouseY, contentX, contentY, 18, TRAINING_Y + 84, "Utility Systems",
                    "Leva para speed preset, toggles e ajustes de apresentacao.", true)) {
                return;
            }
            // The rebirth tooltip shows while hovering either the rebirth button or anywhere on
            // the rebirth card itself (REBIRTH_Y - 86 = 350, 112 px tall).
            if (this.isInside(contentX, contentY, 18, REBIRTH_Y, BUTTON_W, BUTTON_H)
                    || this.isInside(contentX, contentY, 8, REBIRTH_Y - 86, JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 16, 112)) {
                // The manager's lines are copied into a new list before lines are appended. An
                // empty result means no snapshot has arrived yet, so a syncing line is shown in
                // its place. Otherwise a blocked-status line is added while rebirth is
                // unavailable.
                List<Component> tooltip = new ArrayList(RebirthSystemManager.buildClientRebirthTooltip());
                if (tooltip.isEmpty()) {
                    tooltip.add(Component.m_237113_("Rebirth sincronizando..."));
                } else if (!canRebirth) {
                    tooltip.add(Component.m_237113_("Status: bloqueado ate fechar os requisitos."));
                }

                graphics.m_280677_(this.minecraft.f_91062_, tooltip, Optional.empty(), mouseX, mouseY);
            }

            return;
        }
    }

    /**
     * Four player readouts are stacked 11 px apart in the left column. The rebirth ready or locked
     * label is pinned 96 px from the card's right edge on the first row.
     */
    private void drawStatus(GuiGraphics graphics, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;
        this.drawLine(graphics, textX, textY, ReturnSimpleProcedure.execute(this.minecraft.f_91074_), 0xFFEFEFEF);
        textY += 11;
        this.drawLine(graphics, textX, textY, ReturnBurnoutExpProcedure.execute(this.minecraft.f_91074_), 0xFF8D97AD);
        textY += 11;
        this.drawLine(graphics, textX, textY, ReturnBarrierlessExpProcedure.execute(this.minecraft.f_91074_), 0xFF8D97AD);
        textY += 11;
        this.drawLine(graphics, textX, textY, ReturnSkillPointsProcedure.execute(this.minecraft.f_91074_), 0xFFEFEFEF);
        this.drawLine(graphics, x + width - 96, y + 18,
                RebirthSystemManager.clientCanRebirth() ? "Rebirth: READY" : "Rebirth: LOCKED",
                RebirthSystemManager.clientCanRebirth() ? 0xFF00AA00 : -6250336);
    }

    /**
     * All three stat buttons are always drawn as active. Their descriptions start at x + 154,
     * which is just past the 132 px button that begins at x + 10.
     */
    private void drawGrowth(GuiGraphics graphics, int x, int y, int width) {
        int textX = x + 154;
        this.drawLine(graphics, x + 10, y + 18,
                "Spend SP here to raise permanent base stats. CT swaps should only touch CT base, not these bonuses.", 0xFF8D97AD);
        this.drawActionButton(graphics, x + 10, y + 34, BUTTON_W, BUTTON_H, "Health", true, 0xFFFF3300);
        this.drawLine(graphics, textX, y + 40, "More max health. Safe generic upgrade for every build.", 0xFFEFEFEF);
        this.drawActionButton(graphics, x + 10, y + 62, BUTTON_W, BUTTON_H, "Cursed Energy", true, 0xFF56EBC7);
        this.drawLine(graphics, textX, y + 68, "Raises your permanent CE pool. Story and other bonuses stack on top.",
                0xFFEFEFEF);
        this.drawActionButton(graphics, x + 10, y + 90, BUTTON_W, BUTTON_H, "Speed", true, 0xFF00AA00);
        this.drawLine(graphics, textX, y + 96,
                "Raises movement speed. Good for pressure, contracts and manual precision.", 0xFFEFEFEF);
    }

    /**
     * The RCT button and its caption switch between an active accent and the dimmed color based on
     * the same ReturnSecretProcedure check that mouseClicked uses.
     */
    private void drawTraining(GuiGraphics graphics, int x, int y, int width) {
        boolean canRct = ReturnSecretProcedure.execute(this.minecraft.f_91074_);
        int textX = x + 154;
        this.drawLine(graphics, x + 10, y + 18,
                "These routes unlock side systems or send you straight to the tabs that explain them.", 0xFF8D97AD);
        this.drawActionButton(graphics, x + 10, y + 34, BUTTON_W, BUTTON_H, "Fight Your Spirit", true, 0xFFFF3300);
        this.drawLine(graphics, textX, y + 40, "Starts the spirit fight route and pushes your combat progression loop.",
                0xFFEFEFEF);
        this.drawActionButton(graphics, x + 10, y + 62, BUTTON_W, BUTTON_H, "RCT Mastery Quest", canRct, 0xFF00AA00);
        this.drawLine(graphics, textX, y + 68,
                canRct ? "Unlocked. Use this when your build is ready for reverse technique growth."
                        : "Blocked until the secret RCT route is unlocked.",
                canRct ? 0xFFEFEFEF : -6250336);
        this.drawActionButton(graphics, x + 10, y + 90, BUTTON_W, BUTTON_H, "Combat Systems", true, 0xFFCBB2FF);
        this.drawLine(graphics, textX, y + 96, "Open vows, Black Flash mastery, anti-domain and specialization traits.",
                0xFFEFEFEF);
        this.drawActionButton(graphics, x + 10, y + 118, BUTTON_W, BUTTON_H, "Utility Systems", true, 0xFF56EBC7);
        this.drawLine(graphics, textX, y + 124, "Open speed presets, HUD toggles and menu-side quality-of-life options.",
                0xFFEFEFEF);
    }

    private void drawRebirth(GuiGraphics graphics, CompoundTag rebirth, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;
        // An empty tag means no snapshot has been received yet. The card then shows a fixed 15%
        // bar and an inactive button drawn 14 px higher than in the synced layout.
        if (rebirth.m_128456_()) {
            this.drawLine(graphics, textX, textY, "Rebirth data syncing...", 0xFFEFEFEF);
            this.drawProgressBar(graphics, x + 10, y + 48, width - 20, 8, 0.15F, 0xFF56EBC7);
            this.drawActionButton(graphics, x + 10, y + 72, BUTTON_W, BUTTON_H, "Attempt Rebirth", false, 0xFFCBB2FF);
        } else {
            int tier = rebirth.m_128451_("tier");
            int reqCount = countRebirthRequirements(rebirth);
            // The requirement groups add up to nine: JJC has two flags, bosses have the three
            // Sukuna flags plus gojo, build has two, and coins has one. The tier line shows
            // progress out of 3.
            int jjcCount = (rebirth.m_128471_("specialGrade") ? 1 : 0) + (rebirth.m_128471_("fameSpecial") ? 1 : 0);
            int sukunaCount = (rebirth.m_128471_("sukuna") ? 1 : 0) + (rebirth.m_128471_("sukunaFushiguro") ? 1 : 0)
                    + (rebirth.m_128471_("sukunaPerfect") ? 1 : 0);
            int bossCount = sukunaCount + (rebirth.m_128471_("gojo") ? 1 : 0);
            int buildCount = (rebirth.m_128471_("rct") ? 1 : 0) + (rebirth.m_128471_("domainOrGifted") ? 1 : 0);
            boolean ready = rebirth.m_128471_("ready");
            this.drawLine(graphics, textX, textY, "Tier " + tier + "/3 | Status: " + (ready ? "READY" : "LOCKED"),
                    ready ? 0xFF00AA00 : 0xFFEFEFEF);
            textY += 11;
            this.drawLine(graphics, textX, textY, "JJC " + jjcCount + "/2 | Bosses " + bossCount + "/4 | Build " + buildCount
                    + "/2 | Coins " + Math.min(rebirth.m_128451_("coins"), 64) + "/64", 0xFFEFEFEF);
            textY += 11;
            this.drawLine(graphics, textX, textY,
                    ready ? "You can rebirth now. Review the reward below before clicking."
                            : "Close all requirements first, then rebirth becomes available.",
                    0xFF8D97AD);
            // The fill is the number of met requirements out of nine. For example, 6 met gives
            // 0.667, and on a 200 px bar that fills round(198 × 0.667) = 132 px.
            this.drawProgressBar(graphics, x + 10, y + 50, width - 20, 8, (float) reqCount / 9.0F,
                    ready ? 0xFF00AA00 : 0xFF56EBC7);
            // At tier 3 or higher the reward line is replaced with a completion message. Otherwise
            // the three next-bonus doubles are printed with no decimals.
            textY = this.drawWrapped(graphics,
                    tier >= 3 ? "Max tier reached. This track is complete."
                            : String.format("Next reward: +%.0f output, +%.0f RCT regen, +%.0f CE base.",
                            rebirth.m_128459_("nextBonusOutput"), rebirth.m_128459_("nextBonusRctRegen"),
                            rebirth.m_128459_("nextBonusCeBase")),
                    textX, y + 64, width - 20, 0xFFEFEFEF);
            this.drawActionButton(graphics, x + 10, y + 86, BUTTON_W, BUTTON_H, "Attempt Rebirth", ready, 0xFFCBB2FF);
        }
    }

    private void drawNextSteps(GuiGraphics graphics, CompoundTag rebirth, int x, int y, int width) {
        int textX = x + 10;
        int textY = y + 18;
        this.drawLine(graphics, textX, textY,
                "1. Buy permanent stats here. 2. Use Combat Systems for build decisions. 3. Come back when Rebirth turns READY.",
                0xFFEFEFEF);
    }

    /**
     * Sends the action id together with the player's position floored to block coordinates. It
     * does nothing when no player is present.
     */
    private void sendSkillTreeAction(int id) {
        if (this.minecraft != null && this.minecraft.f_91074_ != null) {
            int x = Mth.m_14107_(this.minecraft.f_91074_.m_20185_());
            int y = Mth.m_14107_(this.minecraft.f_91074_.m_20186_());
            int z = Mth.m_14107_(this.minecraft.f_91074_.m_20189_());
            JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new SkillTreeSPButtonMessage(id, x, y, z));
            return;
        }
    }

    /**
     * Draws a filled panel with an outline, a 12 px header strip and a 3 px accent bar down the
     * left edge, then writes the title inside the header.
     */
    private void drawCard(GuiGraphics graphics, int x, int y, int width, int height, String title, int accent) {
        graphics.m_280509_(x, y, x + width, y + height, -15723493);
        graphics.m_280637_(x, y, width, height, -13421773);
        graphics.m_280509_(x, y, x + width, y + 12, -15132391);
        graphics.m_280509_(x, y, x + 3, y + height, accent);
        this.drawLine(graphics, x + 8, y + 3, title, -1512975);
    }

    private void drawActionButton(GuiGraphics graphics, int x, int y, int width, int height, String label,
            boolean active, int accent) {
        // Inactive buttons get a darker fill, and both the outline and the label use the dimmed
        // color instead of the accent.
        int fill = active ? -14935012 : -15986926;
        int line = active ? accent : -6250336;
        int textColor = active ? -1052689 : -6250336;
        graphics.m_280509_(x, y, x + width, y + height, fill);
        graphics.m_280637_(x, y, width, height, line);
        graphics.m_280509_(x, y, x + 3, y + height, line);
        int textWidth = this.minecraft.f_91062_.m_92895_(label);
        // Centers the label horizontally, but keeps it at least 4 px from the left edge. For
        // example, a 100 px label in a 132 px button starts at 16, and a label wider than the
        // button starts at 4.
        this.drawLine(graphics, x + Math.max(4, (width - textWidth) / 2), y + 6, label, textColor);
    }

    private void drawLine(GuiGraphics graphics, int x, int y, String text, int color) {
        JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, Component.m_237113_(text), x, y, color);
    }

    private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        int drawY = y;

        // Splits the text into lines that fit the given width and draws them 10 px apart. It
        // returns the y just below the last line, so two lines starting at 64 return 84.
        for (FormattedCharSequence line : this.minecraft.f_91062_.m_92923_(Component.m_237113_(text), width)) {
            JujutsuMenuScreen.drawGlowString(graphics, this.minecraft.f_91062_, line, x, drawY, color);
            drawY += 10;
        }

        return drawY;
    }

    private void drawProgressBar(GuiGraphics graphics, int x, int y, int width, int height, float pct, int accent) {
        // The percentage is clamped to [0, 1] and applied to the width minus the 1 px border on
        // each side. At 0 the fill rectangle is skipped entirely.
        int fill = Math.round((float) (width - 2) * Mth.m_14036_(pct, 0.0F, 1.0F));
        graphics.m_280509_(x, y, x + width, y + height, -15986926);
        graphics.m_280637_(x, y, width, height, -12632257);
        if (fill > 0) {
            graphics.m_280509_(x + 1, y + 1, x + 1 + fill, y + height - 1, accent);
        }
    }

    /**
     * Tooltip hover box for one 132 × 20 button. When it matches, it renders title, description
     * and a status line, then returns true so drawTooltips stops checking.
     */
    private boolean tryTooltip(GuiGraphics graphics, int mouseX, int mouseY, int contentX, int contentY, int x, int y,
            String title, String description, boolean active) {
        if (!this.isInside(contentX, contentY, x, y, 132, 20)) {
            return false;
        } else {
            List<Component> lines = new ArrayList();
            lines.add(Component.m_237113_(title));
            lines.add(Component.m_237113_(description));
            lines.add(Component.m_237113_(active ? "Status: available" : "Status: blocked"));
            graphics.m_280677_(this.minecraft.f_91062_, lines, Optional.empty(), mouseX, mouseY);
            return true;
        }
    }

    private boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        // Half-open bounds: a button at 18 with width 132 accepts x values 18 through 149, so
        // rectangles that touch never both match.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Adds one for each of the nine requirement flags. Missing keys count as false, which is why
     * an unsynced tag gives zero.
     */
    private static int countRebirthRequirements(CompoundTag rebirth) {
        int reqCount = 0;
        reqCount += rebirth.m_128471_("specialGrade") ? 1 : 0;
        reqCount += rebirth.m_128471_("fameSpecial") ? 1 : 0;
        reqCount += rebirth.m_128471_("sukuna") ? 1 : 0;
        reqCount += rebirth.m_128471_("sukunaFushiguro") ? 1 : 0;
        reqCount += rebirth.m_128471_("sukunaPerfect") ? 1 : 0;
        reqCount += rebirth.m_128471_("gojo") ? 1 : 0;
        reqCount += rebirth.m_128471_("rct") ? 1 : 0;
        reqCount += rebirth.m_128471_("domainOrGifted") ? 1 : 0;
        reqCount += rebirth.m_128471_("coinsReq") ? 1 : 0;
        return reqCount;
    }
}
