/*
 * Clears a client-side cast marker on the local player at the end of each client tick. When the
 * cursed technique effect is present, only the marker is removed. When the player's counter
 * exceeds the stored value by more than 40, the "skill" entry is also set to 0.
 */
package com.fensafen.jujutsucraftaddon.client;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class YutaCopyClientTick {
	private YutaCopyClientTick() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		// Nothing happens without a local player or without the marker.
		if (player == null || !player.getPersistentData().m_128441_("jjkuClientCastAt")) return;
		var data = player.getPersistentData();
		if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
			data.m_128473_("jjkuClientCastAt");
		else if (player.f_19797_ - data.m_128451_("jjkuClientCastAt") > 40) {
			data.m_128347_("skill", 0);
			data.m_128473_("jjkuClientCastAt");
		}
	}
}
