package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.FixMeMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.FameLevelSystem;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;
import com.fensafen.jujutsucraftaddon.util.RebirthQuestConfig;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

// ═══════════════════════════════════════════════════════════════
//   REBIRTH TAB — Quest, stats, Fix Me, Rebirth Button (WIP)
// ═══════════════════════════════════════════════════════════════

public class RebirthTab extends JJKTab {
    private static final Component TITLE = Component.m_237115_("jjku.rebirth_tab.title");
    private Button rebirthBtn;
    private Button fixMeBtn;

    public RebirthTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type,
            int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42686_.m_7968_(), TITLE, false);
    }

    @Override
    public Component getSubtitle() {
        return Component.m_237115_("jjku.rebirth_tab.subtitle");
    }

    /**
     * Returns an empty component when the client or the player is missing; a player without the
     * addon capability shows level 0.
     */
    @Override
    public Component getStatusText() {
        if (minecraft == null)
            return Component.m_237119_();
        LocalPlayer p = minecraft.f_91074_;
        if (p == null)
            return Component.m_237119_();
        int lvl = p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> c.rebirthLevel).orElse(0);
        return Component.m_237113_("Rebirth " + lvl + "/" + RebirthManager.getMaxRebirthLevel());
    }

    @Override
    public Component getHintText() {
        return Component.m_237115_("jjku.rebirth_tab.hint");
    }

    @Override
    public void addWidgets() {
        // Created at 0,0; tick sets the positions of both buttons afterwards.
        rebirthBtn = Button.m_253074_(Component.m_237113_("§7§l[WIP] Rebirth"), b -> {
        }).m_252987_(0, 0, 120, 24).m_253136_();
        rebirthBtn.f_93623_ = false;
        addRenderableWidget(rebirthBtn);

        fixMeBtn = Button.m_253074_(Component.m_237113_("§a§l⚠ Fix Me"),
                btn -> JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new FixMeMessage()))
                .m_252987_(0, 0, 80, 20).m_253136_();
        addRenderableWidget(fixMeBtn);
    }

    @Override
    public void tick() {
        super.tick();
        // Returns early until addWidgets has created rebirthBtn.
        if (rebirthBtn == null || minecraft == null)
            return;
        LocalPlayer p = minecraft.f_91074_;
        if (p == null)
            return;

        JujutsucraftaddonModVariables.PlayerVariables addon = p
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjc = p
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        rebirthBtn.f_93623_ = false;
        // gx and gy centre the window inside the REF_WIDTH by REF_HEIGHT area. cx centres the
        // 120-wide rebirth button across WINDOW_INSIDE_WIDTH, and cy places it 32 pixels above the
        // end of the content height.
        int gx = (JujutsuMenuScreen.REF_WIDTH - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
        int gy = (JujutsuMenuScreen.REF_HEIGHT - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
        int cx = gx + 9 + (JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 120) / 2;
        int cy = gy + 50 + JujutsuMenuScreen.getContentHeight() - 32;
        rebirthBtn.m_264152_(cx, cy);

        if (fixMeBtn != null) {
            // Right-aligned: 84 is the 80-pixel button width plus a 4-pixel margin, placed 2
            // pixels below the content top.
            int fx = gx + 9 + JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 84;
            int fy = gy + 50 + 2;
            fixMeBtn.m_264152_(fx, fy);
            fixMeBtn.f_93623_ = true;
        }
    }

    @Override
    protected void drawCustom(GuiGraphics g, int mx, int my) {
        if (minecraft == null)
            return;
        LocalPlayer pl = minecraft.f_91074_;
        if (pl == null)
            return;
        Font font = minecraft.f_91062_;
        // A missing capability falls back to fresh default PlayerVariables, so the tab shows
        // default values rather than failing.
        JujutsucraftaddonModVariables.PlayerVariables addon = pl
                .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        JujutsucraftModVariables.PlayerVariables jjc = pl
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        int lvl = addon.rebirthLevel;
        int w = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;

        // ── WIP Banner (inline only) ───────────────────────────────
        JujutsuMenuScreen.renderPanel(g, 4, 2, w - 8, 22, 0xC0121821, 0xFF334055, 0xFFFFAA00);
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("REBIRTH SYSTEM"), 10, 6, 0xFFF4E6BC);
        JujutsuMenuScreen.renderPanel(g, 4, 26, w - 8, 16, 0xC0331111, 0xFFFF4444, 0xFFFF6666);
        // Centres the banner text by subtracting its measured width from w and halving the result.
        JujutsuMenuScreen.drawGlowString(g, font,
                Component.m_237113_("WORK IN PROGRESS — Use /jjkur rebirth command"),
                (w - font.m_92895_("WORK IN PROGRESS — Use /jjkur rebirth command")) / 2, 30, 0xFFFF4444);

        // ── Rebirth Level Stars + Display ─────────────
        StringBuilder stars = new StringBuilder();
        int maxLevel = RebirthManager.getMaxRebirthLevel();
        // One filled star per level reached and one hollow star per remaining level; e.g. level 2
        // of a maximum of 5 gives ★ ★ ☆ ☆ ☆. Trimming drops the trailing space, so centring uses
        // the visible width.
        for (int i = 1; i <= maxLevel; i++) {
            stars.append(i <= lvl ? "★ " : "☆ ");
        }
        // The gold colour starts at level 5, whatever maxLevel is.
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_(stars.toString().trim()),
                (w - font.m_92895_(stars.toString().trim())) / 2, 44, lvl >= 5 ? 0xFFFFD700 : 0xFFCCCCCC);

        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("Rebirth Level: " + lvl + " / " + maxLevel), 8, 56, 0xFF9AD0FF);

        // ── Bonuses ──────────────────────────
        int by = 72;
        // Each bonus row advances by 12. Multipliers become percentages by subtracting 1 and
        // scaling by 100, e.g. 1.25 gives +25%.
        JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("Current Bonuses:"), 8, by, 0xFFF4E6BC);
        by += 14;

        // CE Regen
        drawBonus(g, 8, by, "CE Regen",
                "+" + Math.round((RebirthManager.getCERegenMultiplier(lvl) - 1.0f) * 100.0f) + "%");
        by += 12;

        // Max Hearts
        int extraHearts = RebirthManager.getExtraHealth(lvl);
        // Integer division by 2 drops any half, e.g. 5 gives +2.
        drawBonus(g, 8, by, "Max Hearts", "+" + (extraHearts / 2));
        by += 12;

        // Damage
        drawBonus(g, 8, by, "Damage",
                "+" + Math.round(RebirthManager.getDamageBonus(lvl) * 100.0f) + "%");
        by += 12;

        // Speed Level
        int speedLvl = RebirthManager.getSpeedBonusLevel(lvl);
        // Shows the percentage only when getSpeedBonusLevel is positive; otherwise it shows +0%
        // whatever getSpeedBonus returns.
        drawBonus(g, 8, by, "Speed", speedLvl > 0
                ? "+" + Math.round(RebirthManager.getSpeedBonus(lvl) * 100.0) + "%"
                : "+0%");
        by += 12;

        // Special Effects
        if (RebirthManager.hasGoldenName(lvl)) {
            // These optional rows advance by only when they are drawn, so the requirement block
            // moves up when they are absent.
            JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("  Golden Name"), 8, by, 0xFFFFD700);
            by += 12;
        }
        if (RebirthManager.hasStarPrefix(lvl)) {
            JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("  ★ Star Prefix"), 8, by, 0xFFFFD700);
            by += 12;
        }

        // ── Progress / Requirements ────────────────────────────────
        if (lvl < maxLevel) {
            by += 6;
            JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("Next Rebirth Requirements:"), 8, by, 0xFFF4E6BC);
            by += 14;

            // The level requirement in this view is 25, and the fame target shown is
            // FameLevelSystem's fame for level 25; PlayerLevel and PlayerFame are cast to int for
            // display, which drops their fractions.
            boolean levelOk = jjc.PlayerLevel >= 25;
            String levelText = "Level 25+ (Lv. " + (int) jjc.PlayerLevel + " | Fame "
                    + (int) jjc.PlayerFame + "/" + FameLevelSystem.getFameForLevel(25) + ")";

            boolean awakenOk = addon.AwakeningUnlocked;
            // The cost depends on the current level; costOk compares it with cursedPoints, which
            // are shown as Cursed Coins.
            int cost = RebirthManager.getRebirthCost(lvl);
            boolean costOk = addon.cursedPoints >= cost;

            drawReq(g, 8, by, levelText, levelOk);
            by += 12;
            drawReq(g, 8, by, "Awakening completed", awakenOk);
            by += 12;
            drawReq(g, 8, by, cost + " Cursed Coins (have: " + addon.cursedPoints + ")", costOk);
            by += 12;

            // Quest progress
            RebirthQuestConfig.QuestRequirement quests = RebirthQuestConfig.getQuestForNextLevel(lvl);
            // No quest row is drawn when the config has no quest for the next level.
            if (quests != null) {
                // e.g. progress 3 with amount 5 draws "key 3/5" with a cross until progress
                // reaches 5.
                int questProgress = RebirthManager.getQuestProgress(addon, quests.key);
                boolean questOk = questProgress >= quests.amount;
                drawReq(g, 8, by, quests.key + " " + questProgress + "/" + quests.amount, questOk);
            }
        } else {
            by += 6;
            // Reached when lvl is at or above maxLevel.
            JujutsuMenuScreen.drawGlowString(g, font, Component.m_237113_("§6§lMAX REBIRTH REACHED"), 8, by, 0xFFFFD700);
        }
    }

    /**
     * Indents the row by two spaces and draws it in light green; draws nothing when minecraft is
     * null.
     */
    private void drawBonus(GuiGraphics g, int x, int y, String label, String value) {
        if (minecraft == null)
            return;
        JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_("  " + label + ": " + value), x, y, 0xFFAAFFAA);
    }

    /**
     * Met requirements get a green tick; unmet ones get a red cross.
     */
    private void drawReq(GuiGraphics g, int x, int y, String text, boolean met) {
        if (minecraft == null)
            return;
        String icon = met ? "✔ " : "✘ ";
        int color = met ? 0xFF44FF44 : 0xFFFF4444;
        JujutsuMenuScreen.drawGlowString(g, minecraft.f_91062_, Component.m_237113_("  " + icon + text), x, y, color);
    }
}
