/*
 * Draws a value for the local player as text on the HUD before each GUI render, at a fixed offset
 * from the screen centre. Drawing is skipped when there is no player, when any screen is open or
 * when a client options flag is set. Otherwise it draws only when
 * TimeLeftOVDisplayOverlayIngameProcedure returns true for the player.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.procedures.TimeLeftOVDisplayOverlayIngameProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TimeLeftProcedure;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber({Dist.CLIENT})
public class TimeLeftOVOverlay {
    @SubscribeEvent(
        priority = EventPriority.NORMAL
    )
    public static void eventHandler(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        Player entity = mc.f_91074_;
        if (entity == null) {
            return;
        }

        if (mc.f_91080_ != null) {
            return;
        }

        if (mc.f_91066_.f_92062_) {
            return;
        }
        
        int w = event.getWindow().m_85445_();
        int h = event.getWindow().m_85446_();
        if(TimeLeftOVDisplayOverlayIngameProcedure.execute(entity)){
            Font fontSafe = Objects.requireNonNull(mc.f_91062_);
            // Text sits 122 pixels right of and 68 below the centre of the window size given by
            // the event, in colour -256 (0xFFFFFF00, opaque yellow) with no shadow.
            event.getGuiGraphics().m_280056_(fontSafe, Objects.requireNonNull(String.valueOf(TimeLeftProcedure.execute(entity))), w / 2 + 122, h / 2 + 68, -256, false);
        }
    }
}
