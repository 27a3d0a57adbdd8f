/*
 * Each END-phase tick advances AwakeningSystem for server players that pass the m_6084_ check.
 * Deaths end an active awakening without reward and are also passed to the system's general death
 * logic. Hurts are passed on and then canceled while Tsukumo overload protection applies, and
 * falls are canceled while Yuki no-fall is active. Both death handlers catch every Throwable and
 * log it, so a failure there cannot abort death processing.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// AwakeningEvents - server-side hooks that drive the awakening system.
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class AwakeningEvents {
	private AwakeningEvents() {
	}

	// One tick of the awakening system for the player.
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.m_6084_())
			AwakeningSystem.tick(player);
	}

	// A dying player loses their current Awakening without a reward.
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerDeathEndAwakening(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		try {
			// Nothing happens if the capability is absent or no awakening is active. The order is:
			// end the awakening, refresh the legacy mirror from it, then send the player
			// variables, so the sync carries the updated values.
			player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
				if (!vars.awakening.active)
					return;
				AwakeningSystem.endActiveWithoutReward(player, vars);
				AwakeningSystem.syncLegacyMirror(vars);
				vars.syncPlayerVariables(player);
			});
		} catch (Throwable t) {
			// An unexpected capability/sync exception here must never crash the death handling.
			JujutsucraftaddonMod.LOGGER
					.error("JJKUR handler AwakeningEvents.onPlayerDeathEndAwakening failed (crash prevented)", t);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// A failing death hook is logged instead of propagating.
		try {
			AwakeningSystem.onLivingDeath(event);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER
					.error("JJKUR handler AwakeningEvents.onLivingDeath failed (crash prevented)", t);
		}
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		AwakeningSystem.onLivingHurt(event);
		// onLivingHurt always runs first and sees the event even when the protection check then
		// cancels it.
		if (AwakeningSystem.isTsukumoOverloadProtecting(event.getEntity(), event.getSource()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLivingFall(LivingFallEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && AwakeningSystem.isYukiNoFallActive(player))
			event.setCanceled(true);
	}
}
