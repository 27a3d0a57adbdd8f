/*
 * Before each HUD render, draws two translated labels at fixed offsets from the window centre
 * whenever the procedure returns true for the local player. Nothing is drawn without a player,
 * while any screen is open, or when the checked client options flag is set.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.procedures.FutureSightSukunaDisplayOverlayIngameProcedure;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber({Dist.CLIENT})
public class FutureSightSukunaOverlay {
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void eventHandler(RenderGuiEvent.Pre event) {
		Player entity = Minecraft.m_91087_().f_91074_;
		if (entity == null)
			return;
		if (Minecraft.m_91087_().f_91080_ != null)
			return;
		if (Minecraft.m_91087_().f_91066_.f_92062_)
			return;
		int w = event.getWindow().m_85445_();
		int h = event.getWindow().m_85446_();

		// The procedure decides visibility every frame, so the labels appear and disappear without
		// any stored state.
		if (FutureSightSukunaDisplayOverlayIngameProcedure.execute(entity)) {
			event.getGuiGraphics().m_280614_(Minecraft.m_91087_().f_91062_,
					Component.m_237115_("gui.jujutsucraftaddon.future_sight_sukuna.label_tes"), w / 2 + 120, h / 2 + 21,
					-16711681, false);
			event.getGuiGraphics().m_280614_(Minecraft.m_91087_().f_91062_,
					Component.m_237115_("gui.jujutsucraftaddon.future_sight_sukuna.label_someone_is_aiming_a_cursed_techn"),
					w / 2 - 18, h / 2 + 41, -65536, false);
		}
	}
}
