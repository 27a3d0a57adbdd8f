/*
 * Forwards player and entity events to ModuleYujiAbilitySystem and wraps every handler in a catch
 * of Throwable that logs and swallows the failure, so no exception from the ability system reaches
 * the event bus. Player state is cleared on login, death, dimension change and logout, so each of
 * those transitions starts from a fresh state. Damage passes through the system twice on the same
 * hurt event, once first and once last. A per-entity tick drives poison for every living entity.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class ModuleYujiExtensionEvents {
	private ModuleYujiExtensionEvents() {
	}

	/**
	 * Legacy technique data is migrated before the states are cleared. This handler runs at normal
	 * priority, after the HIGHEST-priority sanitizer in PlayerStateRepairEvents.
	 */
	@SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		try {
			if (event.getEntity() instanceof ServerPlayer player) {
				ModuleYujiAbilitySystem.migrateLegacyTechnique(player);
				ModuleYujiAbilitySystem.clearAllPlayerStates(player);
			}
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler ModuleYujiExtensionEvents.onLogin failed (crash prevented)", throwable);
		}
	}

	@SubscribeEvent public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		try {
			if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)
				ModuleYujiAbilitySystem.tickPlayer(player);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler ModuleYujiExtensionEvents.onPlayerTick failed (crash prevented)", throwable);
		}
	}

	/**
	 * HIGHEST priority lets the outgoing handler see the damage amount before any other handler
	 * changes it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onOutgoingHurt(LivingHurtEvent event) {
		try {
			ModuleYujiAbilitySystem.handleOutgoingHurt(event);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler ModuleYujiExtensionEvents.onOutgoingHurt failed (crash prevented)", throwable);
		}
	}

	/**
	 * LOWEST priority makes the incoming handler act on the amount left after every other handler,
	 * including the outgoing one above, has adjusted it. Because receiveCanceled stays false, it
	 * is skipped when an earlier handler cancels the event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onIncomingHurt(LivingHurtEvent event) {
		try {
			ModuleYujiAbilitySystem.handleIncomingHurt(event);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler ModuleYujiExtensionEvents.onIncomingHurt failed (crash prevented)", throwable);
		}
	}

	@SubscribeEvent public static void onHeal(LivingHealEvent event) {
		try {
			ModuleYujiAbilitySystem.handleHeal(event);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler ModuleYujiExtensionEvents.onHeal failed (crash prevented)", throwable);
		}
	}

	/**
	 * This fires for every living entity on each tick, so tickLivingPoison sits on a hot path. The
	 * negated level check confines it to the non-client side.
	 */
	@SubscribeEvent public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		try {
			LivingEntity living = event.getEntity();
			if (!living.m_9236_().m_5776_()) ModuleYujiAbilitySystem.tickLivingPoison(living);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler ModuleYujiExtensionEvents.onLivingTick failed (crash prevented)", throwable);
		}
	}

	@SubscribeEvent public static void onDeath(LivingDeathEvent event) {
		try {
			// Any Player matches here, not only the ServerPlayer required at login.
			if (event.getEntity() instanceof Player player) ModuleYujiAbilitySystem.clearAllPlayerStates(player);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler ModuleYujiExtensionEvents.onDeath failed (crash prevented)", throwable);
		}
	}

	@SubscribeEvent public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		try {
			ModuleYujiAbilitySystem.clearAllPlayerStates(event.getEntity());
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler ModuleYujiExtensionEvents.onChangedDimension failed (crash prevented)", throwable);
		}
	}

	@SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		try {
			ModuleYujiAbilitySystem.clearAllPlayerStates(event.getEntity());
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("JJKUR handler ModuleYujiExtensionEvents.onLogout failed (crash prevented)", throwable);
		}
	}
}
