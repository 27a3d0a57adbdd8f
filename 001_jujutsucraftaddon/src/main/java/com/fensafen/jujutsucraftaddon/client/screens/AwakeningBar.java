/*
 * Draws a vertical awakening meter with a side panel of text at the left edge of the screen, once
 * per frame before the rest of the GUI. displayedFill and displayedGlow persist across frames and
 * ease toward the values AwakeningPresentation and the player's awakening variables imply, so the
 * bar animates instead of jumping. The meter state (active, ready, on cooldown, charging) picks
 * the colours and the two bottom status lines. Players whose current technique is listed in
 * hasOwnUltimate get no bar.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningPresentation;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningSelector;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class AwakeningBar {
    /**
     * Smoothed fill fraction, nominally 0 to 1; it is shared across frames and reset whenever the
     * player or the awakening client state is gone.
     */
    private static float displayedFill = 0.0F;
    private static float displayedGlow = 0.0F;

    private AwakeningBar() {}

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        // Resetting here makes the next appearance of the bar grow from empty rather than resume
        // an old value.
        if (player == null || AwakeningPresentation.getClientState(player) == 0) {
            displayedFill = 0.0F;
            displayedGlow = 0.0F;
            return;
        }
        int ct = AwakeningSelector.getCurrentCt(player);
        // This early return leaves the smoothed values untouched, unlike the reset above.
        if (hasOwnUltimate(ct)) return;

        // If the capability is absent, a fresh default PlayerVariables is used, so the bar still
        // draws from default values.
        JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        GuiGraphics gui = event.getGuiGraphics();
        Font font = Objects.requireNonNull(minecraft.f_91062_);
        long now = player.m_9236_().m_46467_();
        int guiHeight = event.getWindow().m_85446_();
        int left = 10;
        int centerY = guiHeight / 2;
        // The bar is 132 pixels tall and centred vertically: with a GUI height of 240, top is 54
        // and bottom is 186.
        int top = centerY - 66;
        int height = 132;
        int width = 16;
        int bottom = top + height;
        int panelRight = left + 108;
        boolean active = vars.awakening.active;
        // Ready needs all three: not active, cooldown elapsed, and charge of at least 100.
        boolean ready = !active && vars.awakening.cooldownUntilGameTime <= now && vars.awakening.charge >= 100.0D;
        boolean onCooldown = !active && vars.awakening.cooldownUntilGameTime > now;

        float targetFill = AwakeningPresentation.getTargetFill(player);
        // Exponential easing, 18% of the gap per frame: from 0 toward a target of 1 it reads 0.18,
        // then 0.3276.
        displayedFill += (targetFill - displayedFill) * 0.18F;
        displayedGlow += ((active || ready ? 1.0F : 0.35F) - displayedGlow) * 0.12F;

        // Clamped to 0 to height; a displayedFill of 0.5 gives 66 pixels.
        int fillHeight = Math.max(0, Math.min(height, Math.round(height * displayedFill)));
        int bgColor = 0x6A08131E;
        int fillColor = active ? 0xFF6FE1FF : ready ? 0xFFFFD86B : 0xFF8BCFFF;
        int borderColor = ready ? 0x90FFD86B : active ? 0x9071D6FF : 0x40DDEEFF;
        int textColor = 0xFFE7F8FF;
        int statusColor = ready ? 0xFFFFD86B : active ? 0xFF6FE1FF : 0xFF9AB2C4;
        int timeColor = active ? 0xFFC4F6FF : 0xFF9AA6B8;
        int panelFill = 0x8A06121A;
        int panelEdge = 0x66305D74;
        int panelGlowBase = 0x001B536C;

        if (ready) {
            // Alpha swings between 60 and 140 as sin ranges from -1 to 1, with a period of about
            // 25 game ticks.
            int pulse = 0x3C + (int) (0x28 * (1.0D + Math.sin(now * 0.25D)));
            // The pulsing alpha goes in the top byte; 0xFFD86B fills the ready colour bits.
            borderColor = (Math.min(255, pulse) << 24) | 0xFFD86B;
        }

        // Glow alpha is the clamped smoothed glow times 120, so the idle target of 0.35 settles at
        // 42.
        int panelGlow = ((int) (Mth.m_14036_(displayedGlow, 0.0F, 1.0F) * 120.0F) << 24) | panelGlowBase;
        gui.m_280509_(left - 6, top - 10, panelRight, bottom + 24, panelFill);
        gui.m_280509_(left - 6, top - 10, panelRight, top - 8, panelEdge);
        gui.m_280509_(left - 6, bottom + 22, panelRight, bottom + 24, panelEdge);
        gui.m_280509_(left - 7, top - 10, left - 6, bottom + 24, panelGlow);
        gui.m_280509_(panelRight, top - 10, panelRight + 1, bottom + 24, panelGlow);

        gui.m_280509_(left, top, left + width, bottom, bgColor);
        gui.m_280509_(left + 2, top + 2, left + width - 2, bottom - 2, 0x24000000);
        for (int pct : new int[] {25, 50, 75}) {
            // Integer maths: 25% of 132 is 33, so the first notch sits 33 pixels above the bottom.
            int notchY = bottom - (height * pct / 100);
            gui.m_280509_(left, notchY, left + width, notchY + 1, 0x50FFFFFF);
        }
        if (fillHeight > 0) {
            gui.m_280509_(left + 1, bottom - fillHeight, left + width - 1, bottom - 1, fillColor);
            // A thin highlight strip at most 3 pixels tall along the top edge of the fill, kept
            // inside the bar's bottom border.
            gui.m_280509_(left + 2, bottom - fillHeight, left + width - 2, Math.min(bottom - fillHeight + 3, bottom - 1), 0x40FFFFFF);
        }
        gui.m_280509_(left - 1, top - 1, left + width + 1, top, borderColor);
        gui.m_280509_(left - 1, bottom, left + width + 1, bottom + 1, borderColor);
        gui.m_280509_(left - 1, top - 1, left, bottom + 1, borderColor);
        gui.m_280509_(left + width, top - 1, left + width + 1, bottom + 1, borderColor);

        int textX = left + 24;
        gui.m_280614_(font, text("AWAKENING"), textX, top - 2, textColor, true);
        String selectedLabel = AwakeningPresentation.getSelectedLabel(player);
        gui.m_280614_(font, text(selectedLabel), textX, top + 14, 0xFFA3DDFE, false);
        // While active the percentage follows the draining target fill; otherwise it is the raw
        // charge. Flooring makes 99.9 read as 99%.
        double displayPct = active ? targetFill * 100.0D : vars.awakening.charge;
        gui.m_280614_(font, text((int) Math.floor(displayPct) + "%"), textX, top + 30, 0xFFFFFFFF, false);
        String statusLabel = AwakeningPresentation.getStatusLabel(player);
        gui.m_280614_(font, text(statusLabel), textX, top + 46, statusColor, false);
        if (active) {
            // Game ticks are converted to seconds rounded up: 41 ticks left gives 2.05, shown as
            // 3s.
            int remaining = (int) Math.ceil(Math.max(0L, vars.awakening.activeUntilGameTime - now) / 20.0D);
            gui.m_280614_(font, text(remaining + "s left"), textX, top + 62, timeColor, false);
        } else if (onCooldown) {
            int remaining = (int) Math.ceil(Math.max(0L, vars.awakening.cooldownUntilGameTime - now) / 20.0D);
            gui.m_280614_(font, text("CD " + remaining + "s"), textX, top + 62, timeColor, false);
        } else {
            gui.m_280614_(font, text("V / Shift+V"), textX, top + 62, 0xFF7B8FA2, false);
        }
        // Precedence matches the colour choices: active over ready over cooldown.
        gui.m_280614_(font, text(active ? "Drain" : ready ? "Primed" : onCooldown ? "Recover" : "Charge"), textX, top + 78, 0xFF9CBFDB, false);
    }

    // Techniques that bring their own ultimate; the generic bar is hidden for them.
    private static boolean hasOwnUltimate(int ct) {
        return switch (ct) {
            case 4, 6, 9, 10, 12, 16, 18, 19, 24, 30, 35, 36, 39 -> true;
            default -> false;
        };
    }

    @Nonnull
    private static Component text(String value) {
        // A null label becomes an empty component instead of failing.
        return Component.m_237113_(Objects.requireNonNullElse(value, ""));
    }
}
