/*
 * Draws an awakening status card in the bottom-right of the HUD before the GUI renders, using
 * values from AwakeningPresentation and the jujutsucraft player-variables capability. onRenderGui
 * draws nothing when the card is toggled off, a screen is open, there is no player, the client
 * state is 0, or the player's technique is listed in hasOwnUltimate. Otherwise it sizes the panel
 * and paints border strips, the awakening name, a fill bar, a status line with a percentage and an
 * optional phase line. accentForState picks one colour per state, shared by the top border, bar
 * fill and percentage text.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningPresentation;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders a compact, styled "Ultimate" card at the vanilla hotbar anchor.
 * Anchor position: right-aligned, sitting directly above the hotbar with a
 * 12px margin.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class AwakeningHudOverlay {
    /**
     * Sizes are in GUI pixels; PANEL_WIDTH and INNER_PADDING together give a bar width of 160 -
     * 2*8 = 144.
     */
    private static final int OUTER_MARGIN = 12;
    private static final int INNER_PADDING = 8;
    private static final int PANEL_WIDTH = 160;
    private static final int BAR_HEIGHT = 5;

    /**
     * Colours are packed ARGB ints, with alpha in the top byte.
     */
    private static final int PANEL_BG = 0xCC0D0F14;
    private static final int PANEL_BORDER = 0x881F2937;
    private static final int COLOR_CHARGING = 0xFF4A90D9;
    private static final int COLOR_READY = 0xFF44D97A;
    private static final int COLOR_ACTIVE = 0xFFFFD44A;
    private static final int COLOR_COOLDOWN = 0xFFD94444;
    private static final int TEXT_TITLE = 0xFFF0F4FF;
    private static final int TEXT_STATUS = 0xFFCDD5E0;
    private static final int TEXT_PHASE = 0xFFADB8C9;
    private static final int BAR_TRACK = 0x552B3342;

    /** Client-side visibility toggle. */
    private static boolean visible = true;

    private AwakeningHudOverlay() {
    }

    /**
     * Flips the shared visible flag and returns the new value; while it is false, onRenderGui
     * returns before drawing anything.
     */
    public static boolean toggleVisibility() {
        visible = !visible;
        return visible;
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onRenderGui(@Nonnull RenderGuiEvent.Pre event) {
        if (!visible) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // The card is hidden while any screen is open, so it only shows over plain gameplay.
        if (mc.f_91080_ != null) {
            return;
        }

        Player player = mc.f_91074_;
        if (player == null) {
            return;
        }

        int state = AwakeningPresentation.getClientState(player);
        // State 0 hides the card. States 1, 2 and 3 select the ready, active and cooldown accents,
        // and any other non-zero value falls back to the charging colour.
        if (state == 0) {
            return;
        }

        // Don't show if the player already has their awakening as their native ultimate.
        int curseTechnique = (int) player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique;
        // Techniques listed in hasOwnUltimate hide the card. If the capability is absent, the
        // technique is read from a new PlayerVariables instead.
        if (hasOwnUltimate(curseTechnique)) {
            return;
        }

        Font font = Objects.requireNonNull(mc.f_91062_);
        int guiW = event.getWindow().m_85445_();
        int guiH = event.getWindow().m_85446_();

        // A null name becomes empty, which shows as No Awakening, and a null status becomes
        // CHARGING. A null or unmapped phase becomes an empty label, which drops the phase row.
        String selectedName = Objects.requireNonNullElse(AwakeningPresentation.getSelectedLabel(player), "");
        String statusLabel = Objects.requireNonNullElse(AwakeningPresentation.getStatusLabel(player), "CHARGING");
        float fill = AwakeningPresentation.getTargetFill(player);
        String phaseLabel = humanPhase(Objects.requireNonNullElse(AwakeningPresentation.getPhase(player), ""));

        int accentColor = accentForState(state);
        // The fixed rows sum to 8+9+4+5+6+9 = 41. The phase row adds 11 and the bottom padding
        // adds 8, so the panel is 49 or 60 pixels tall.
        int panelH = INNER_PADDING + 9 + 4 + BAR_HEIGHT + 6 + 9;
        if (!phaseLabel.isEmpty())
            panelH += 11;
        panelH += INNER_PADDING;
        // The card sits 12 px from the right edge, and the extra 24 lifts it above the hotbar. For
        // example, a 320x240 GUI with a phase row gives x = 320-160-12 = 148 and y = 240-60-12-24
        // = 144.
        int x = guiW - PANEL_WIDTH - OUTER_MARGIN;
        int y = guiH - panelH - OUTER_MARGIN - 24; // sit above hotbar

        // The left strip reuses the accent with its alpha masked to 0x55, so it is fainter than
        // the top strip; for example, 0xFF44D97A becomes 0x5544D97A.
        GuiGraphics gg = event.getGuiGraphics();

        // Background
        gg.m_280509_(x, y, x + PANEL_WIDTH, y + panelH, PANEL_BG);
        // Outer top border (accent border)
        gg.m_280509_(x, y, x + PANEL_WIDTH, y + 2, accentColor);
        // Outer left border (accent border)
        gg.m_280509_(x, y + 2, x + 2, y + panelH, accentColor & 0x55FFFFFF);
        // Bottom border
        gg.m_280509_(x, y + panelH - 1, x + PANEL_WIDTH, y + panelH, PANEL_BORDER);

        // The content origin is inset by INNER_PADDING on both axes, and dy advances row by row
        // from here.
        int dx = x + INNER_PADDING;
        int dy = y + INNER_PADDING;

        // Row 1: Awakening name
        String nameText = selectedName.isEmpty() ? "No Awakening" : selectedName;
        gg.m_280056_(font, nameText, dx, dy, TEXT_TITLE, false);
        // The name row takes 14 px before the bar starts.
        dy += 14;

        // Row 2: Progress bar
        int barW = PANEL_WIDTH - INNER_PADDING * 2;
        // The filled width scales with fill and is clamped to 0..144, so a fill above 1 or below 0
        // cannot draw past the track; for example, fill 0.5 gives 72 px.
        int fillW = Mth.m_14045_((int) (barW * fill), 0, barW);
        gg.m_280509_(dx, dy, dx + barW, dy + BAR_HEIGHT, BAR_TRACK);
        gg.m_280509_(dx, dy, dx + fillW, dy + BAR_HEIGHT, accentColor);
        // The highlight line along the top of the fill is only drawn once the fill is wider than 2
        // px.
        if (fillW > 2) {
            gg.m_280509_(dx, dy, dx + fillW, dy + 1, highlightColor(accentColor));
        }
        dy += BAR_HEIGHT + 5;

        // Row 3: Status label + percentage
        String pctText = state == 2
                ? formatSeconds(fill, AwakeningPresentation.getClientState(player)) : (int) (fill * 100) + "%";
        // pctText uses formatSeconds only in state 2. Both paths give a truncated whole-number
        // percentage, so fill 0.456 shows 45%.
        gg.m_280056_(font, Objects.requireNonNull(statusLabel), dx, dy, TEXT_STATUS, false);
        // The percentage is right-aligned by subtracting its measured width from the inner right
        // edge, while the status text stays at dx.
        int pctX = x + PANEL_WIDTH - INNER_PADDING - font.m_92895_(pctText);
        gg.m_280056_(font, pctText, pctX, dy, accentColor, false);
        dy += 11;

        // Row 4: Phase label (only when a phase is set)
        if (!phaseLabel.isEmpty()) {
            // The phase text is drawn 11 px below the status row, inside the extra height added
            // when the panel was sized.
            gg.m_280056_(font, phaseLabel, dx, dy, TEXT_PHASE, false);
        }
    }

    /**
     * Any state outside 1..3 gets the charging colour.
     */
    private static int accentForState(int state) {
        return switch (state) {
            case 1 -> COLOR_READY;
            case 2 -> COLOR_ACTIVE;
            case 3 -> COLOR_COOLDOWN;
            default -> COLOR_CHARGING;
        };
    }

    /**
     * Brightens each RGB channel by 60, capped at 255, and sets alpha to 0x88. For example,
     * 0xFF4A90D9 gives channels 134, 204 and 255, which is 0x8886CCFF.
     */
    private static int highlightColor(int base) {
        int r = Math.min(255, ((base >> 16) & 0xFF) + 60);
        int g = Math.min(255, ((base >> 8) & 0xFF) + 60);
        int b = Math.min(255, (base & 0xFF) + 60);
        return 0x88000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Returns fill as a truncated whole percentage for every state; for example, fill 0.999 gives
     * 99%.
     */
    private static String formatSeconds(float fill, int state) {
        if (state != 2) {
            return (int) (fill * 100) + "%";
        }

        return (int) (fill * 100) + "%";
    }

    /**
     * Maps known phase ids to display labels. Any other id, including the empty string, maps to
     * empty, and onRenderGui treats that as no phase row.
     */
    @Nonnull
    private static String humanPhase(@Nonnull String phase) {
        return switch (phase) {
            case "gojo_domain_flash_windup" -> "Windup";
            case "gojo_domain_flash_domain" -> "Domain Burst";
            case "gojo_domain_flash_speed_i" -> "Speed Phase I";
            case "gojo_domain_flash_speed_ii" -> "Speed Phase II";
            case "gojo_domain_flash_damage" -> "Damage Phase";
            case "gojo_domain_flash_finisher" -> "Finisher";
            case "gojo_hollow_ascension_start" -> "Ascending…";
            case "gojo_hollow_ascension_active" -> "Maximum Output";
            case "sukuna_kingly_windup" -> "Kingly Pose";
            case "sukuna_kingly_slash" -> "Slash Aura";
            case "sukuna_kingly_dash" -> "Dash Strikes";
            case "sukuna_shrine_open" -> "Opening Shrine…";
            case "sukuna_shrine_active" -> "Shrine Active";
            case "sukuna_shrine_burst" -> "Cleave Burst!";
            case "sukuna_apex_transform" -> "Transforming…";
            case "sukuna_apex_active" -> "True King Form";
            case "sukuna_apex_final" -> "Final Impact!";
            case "yuji_divergent_fist_stance" -> "Focus Stance";
            case "yuji_divergent_fist_combo" -> "Black Flash Combo";
            case "yuji_divergent_fist_finisher" -> "Supernova!";
            case "maki_restriction_release" -> "Restriction Release";
            case "maki_restriction_combat" -> "Heavenly Combat";
            case "maki_restriction_strike" -> "Phantom Strike!";
            case "yuta_rika_summon" -> "Rika Summoned";
            case "yuta_rika_copy" -> "Rika Active";
            case "yuta_love_bomb" -> "Love Bomb!";
            case "kashimo_lightning_charge" -> "Lightning Charging";
            case "kashimo_lightning_god" -> "Lightning God Form";
            case "kashimo_thunder_strike" -> "Thunder Strike!";
            default -> "";
        };
    }

    /** Returns true if this technique already has its own ultimate skill. */
    private static boolean hasOwnUltimate(int curseTechnique) {
        // Each listed technique id returns true, which hides the card; every other id returns
        // false.
        return switch (curseTechnique) {
            case 1 -> true;
            case 4 -> true;
            case 6 -> true;
            case 9 -> true;
            case 10 -> true;
            case 12 -> true;
            case 16 -> true;
            case 18 -> true;
            case 19 -> true;
            case 24 -> true;
            case 30 -> true;
            case 35 -> true;
            case 36 -> true;
            case 39 -> true;
            default -> false;
        };
    }
}
