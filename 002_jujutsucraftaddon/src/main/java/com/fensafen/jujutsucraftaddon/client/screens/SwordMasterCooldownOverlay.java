/*
 * Draws a Sword Master cooldown readout on the left edge of the HUD before the GUI renders, only
 * for players whose TraitSwordMaster flag is set and while at least one cooldown is positive. The
 * cooldowns are tick counts read from the player's persistent data and shown in whole seconds,
 * rounded up. Each line is drawn only while its own cooldown is above zero.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class SwordMasterCooldownOverlay {

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void eventHandler(RenderGuiEvent.Pre event) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(
                Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY),
                null
        ).orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        if (!vars.TraitSwordMaster) return;

        int moonCd = player.getPersistentData().m_128451_("jjku_sm_moon_cd");
        int dismantleCd = player.getPersistentData().m_128451_("jjku_sm_dismantle_cd");

        // Nothing is drawn, including the heading, once both cooldowns reach zero or are absent.
        if (moonCd <= 0 && dismantleCd <= 0) return;

        Font safeFont = Objects.requireNonNull(Minecraft.m_91087_().f_91062_);

        int h = event.getWindow().m_85446_();
        int x = 8;
        // The block starts 24 pixels above the vertical middle, with 11 pixels below the heading
        // and 10 between the cooldown lines.
        int y = h / 2 - 24;

        event.getGuiGraphics().m_280056_(safeFont, "Sword Master", x, y, 0xFFD700, false);
        y += 11;

        if (moonCd > 0) {
            // Rounds up at 20 ticks per second: 21 ticks show 2s, 20 ticks show 1s, and 1 tick
            // still shows 1s.
            int secs = (moonCd + 19) / 20;
            event.getGuiGraphics().m_280056_(safeFont, "Moon: " + secs + "s", x, y, 0xFFFFFF, false);
            y += 10;
        }

        if (dismantleCd > 0) {
            int secs = (dismantleCd + 19) / 20;
            event.getGuiGraphics().m_280056_(safeFont, "Dismantle: " + secs + "s", x, y, 0xFF5555, false);
        }
    }
}
