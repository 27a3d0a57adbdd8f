package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lifecycle hooks for the Wood Technique: per-tick checks, death / disconnect
 * / dimension cleanup, and a login-time legacy-planks migration. The login
 * migration is wrapped in try/catch so a failure there is logged instead of
 * propagating out of the handler.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class WoodEvents {

	private WoodEvents() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		// This fires once per tick, in the END phase only, and for server players only.
		if (event.phase == TickEvent.Phase.END
				&& event.player instanceof ServerPlayer player)
			WoodTechnique.check(player);
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			WoodTechnique.cancel(player);
	}

	/**
	 * HIGHEST lets the legacy migration run before lower-priority login handlers see the player.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		// Catching Throwable includes errors, so any migration failure is logged and the login
		// carries on without the migration.
		try {
			if (event.getEntity() instanceof ServerPlayer player)
				WoodTechnique.migrateLegacy(player);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler WoodEvents.login (Planks CT migration) failed (crash prevented)", t);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			WoodTechnique.cancel(player);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			WoodTechnique.cancel(player);
	}
}
