/*
 * Each frame, before the vanilla HUD is drawn, this draws a small panel centred at the top of the
 * screen with the player's level, fame and a progress bar toward the next level. Level and fame
 * come from the base mod's player capability, the cap and fame per level from FameLevelSystem, and
 * the rebirth count from the addon's own capability. Nothing is cached, so every value is reread
 * on each render event.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.FameLevelSystem;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class LevelOverlay {

    private static final int MARGIN = 4;
    /**
     * Colours are packed ARGB, so the top byte is alpha: the panel and bar track are translucent,
     * while the text and fills are opaque.
     */
    private static final int PANEL_BG = 0xA0101520;
    private static final int PANEL_BORDER = 0x60334055;
    private static final int LEVEL_COLOR = 0xFFFFD700;
    private static final int FAME_COLOR = 0xFFAABBCC;
    private static final int BAR_BG = 0x60222838;
    private static final int BAR_FILL = 0xFFFFAA00;
    private static final int BAR_FILL_MAX = 0xFF44FF44;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn when there is no local player, when the HUD is hidden, or while any
        // screen is open.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (mc.f_91080_ != null) return;

        Player player = mc.f_91074_;
        if (player == null) return;

        // If a capability is missing, a fresh default PlayerVariables stands in, so the panel
        // still draws with default values.
        JujutsucraftModVariables.PlayerVariables jujutsuVars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
        JujutsucraftaddonModVariables.PlayerVariables addonVars =
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        int level = (int) jujutsuVars.PlayerLevel;
        double fame = jujutsuVars.PlayerFame;
        int maxLevel = FameLevelSystem.getMaxLevel();
        int famePerLevel = FameLevelSystem.getFamePerLevel();
        int rebirthLvl = addonVars.rebirthLevel;

        Font font = Objects.requireNonNull(mc.f_91062_);

        GuiGraphics graphics = event.getGuiGraphics();

        String levelStr;
        if (rebirthLvl > 0) {
            // No more than five stars are shown, so a rebirth level of 7 at level 12 renders five
            // stars followed by Lv. 12.
            levelStr = "★".repeat(Math.min(rebirthLvl, 5)) + " Lv. " + level;
        } else {
            levelStr = "Lv. " + level;
        }

        boolean isMax = level >= maxLevel;
        String fameStr;
        float barProgress;

        if (isMax) {
            fameStr = "Fame " + (int) fame + " (MAX)";
            barProgress = 1.0F;
        } else {
            // Each level spans famePerLevel fame. With 100 per level, level 3 and 350 fame gives
            // 50 of 100, a progress of 0.5 and the text Fame 350/400.
            int nextLevelFame = (level + 1) * famePerLevel;
            int currentLevelFame = level * famePerLevel;
            int fameInLevel = (int) fame - currentLevelFame;
            int fameNeeded = nextLevelFame - currentLevelFame;
            barProgress = Math.max(0, Math.min(1.0F, fameInLevel / (float) fameNeeded));
            fameStr = "Fame " + (int) fame + "/" + nextLevelFame;
        }

        int screenWidth = event.getGuiGraphics().m_280182_();
        int textW = Math.max(font.m_92895_(levelStr), font.m_92895_(fameStr));
        // There are six pixels of padding on each side of the wider text line, and the 30-pixel
        // height fits two text rows and the bar.
        int panelW = textW + 12;
        int panelH = 30;

        int px = (screenWidth - panelW) / 2;
        int py = MARGIN;

        graphics.m_280509_(px, py, px + panelW, py + panelH, PANEL_BG);
        graphics.m_280509_(px, py, px + panelW, py + 1, PANEL_BORDER);
        graphics.m_280509_(px, py + panelH - 1, px + panelW, py + panelH, PANEL_BORDER);
        graphics.m_280509_(px, py, px + 1, py + panelH, PANEL_BORDER);
        graphics.m_280509_(px + panelW - 1, py, px + panelW, py + panelH, PANEL_BORDER);

        graphics.m_280137_(font, levelStr, px + panelW / 2, py + 3, LEVEL_COLOR);
        graphics.m_280137_(font, fameStr, px + panelW / 2, py + 14, FAME_COLOR);

        int barX = px + 6;
        int barY = py + 24;
        int barW = panelW - 12;
        int barH = 3;
        graphics.m_280509_(barX, barY, barX + barW, barY + barH, BAR_BG);
        // The fill width truncates, so a 60-pixel bar at 0.5 fills 30 pixels and very small
        // progress draws no fill at all.
        int fillW = (int)(barW * barProgress);
        if (fillW > 0) {
            graphics.m_280509_(barX, barY, barX + fillW, barY + barH,
                    isMax ? BAR_FILL_MAX : BAR_FILL);
        }
    }
}
