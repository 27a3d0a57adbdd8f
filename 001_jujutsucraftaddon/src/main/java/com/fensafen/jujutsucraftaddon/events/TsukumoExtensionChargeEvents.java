/*
 * Drives the Tsukumo helper from player events. On each END-phase tick where m_5776_ is false, it
 * calls the charge tick, the overload force-removed check, the overload buff tick and the
 * awakening key-hold tick, in that order. Login clears the awakening key-hold state and runs the
 * force-removed check once. The death of a server player ends overload, with any error logged
 * rather than thrown.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ticks Tsukumo charge, overload checks, overload buffs and awakening key-hold;
 * clears key-hold state on login.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class TsukumoExtensionChargeEvents {

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		Player player = event.player;
		if (player == null || player.m_9236_().m_5776_())
			return;
		// The calls run in this fixed order each tick, so the buff tick always follows that same
		// tick's force-removed check.
		TsukumoExtensionTechniqueHelper.tickCharge(player);
		TsukumoExtensionTechniqueHelper.tickOverloadForceRemovedCheck(player);
		TsukumoExtensionTechniqueHelper.tickOverloadBuffs(player);
		TsukumoExtensionTechniqueHelper.tickAwakeningKeyHold(player);
	}

	/** Clears key-held state on login. */
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		Player player = event.getEntity();
		// Key-hold clearing runs before the side check, so it happens on either side; the
		// force-removed check runs only where m_5776_ is false.
		TsukumoExtensionTechniqueHelper.clearAwakeningKeyHold(player);
		if (!player.m_9236_().m_5776_()) {
			TsukumoExtensionTechniqueHelper.tickOverloadForceRemovedCheck(player);
		}
	}

	@SubscribeEvent
	public static void onPlayerDeath(LivingDeathEvent event) {
		try {
			// Entities that are not server players pass through untouched.
			if (event.getEntity() instanceof ServerPlayer sp)
				TsukumoExtensionTechniqueHelper.endOverloadOnDeath(sp);
		} catch (Throwable t) {
			// Log and continue so the handler never crashes the server
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler TsukumoExtensionChargeEvents.onPlayerDeath failed (crash prevented)", t);
		}
	}
}
