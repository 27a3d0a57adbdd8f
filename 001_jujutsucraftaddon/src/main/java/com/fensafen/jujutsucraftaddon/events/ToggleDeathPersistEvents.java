/*
 * Carries addon state from the old player to the new one when a player is cloned. Persistent-data
 * flags and the Gojo quest stage are copied on every clone, while four capability fields and the
 * shop allocations are copied only after a death. LOW priority makes it run after normal-priority
 * handlers.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class ToggleDeathPersistEvents {
	private ToggleDeathPersistEvents() {}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onClone(PlayerEvent.Clone event) {
		try {
			handleClone(event);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKUR] ToggleDeathPersistEvents.onClone failed (crash prevented)", t);
		}
	}

	private static void handleClone(PlayerEvent.Clone event) {
		Player oldPlayer = event.getOriginal();
		Player newPlayer = event.getEntity();
		// Only true flags and positive stages are written, so missing values stay absent on the
		// new player.
		if (oldPlayer.getPersistentData().m_128471_("DomainMasteryOn"))
			newPlayer.getPersistentData().m_128379_("DomainMasteryOn", true);
		CompoundTag oldData = oldPlayer.getPersistentData();
		if (oldData.m_128471_("GojoTrialAccepted"))
			newPlayer.getPersistentData().m_128379_("GojoTrialAccepted", true);
		if (oldData.m_128451_("GojoQuestStage") > 0)
			newPlayer.getPersistentData().m_128405_("GojoQuestStage", oldData.m_128451_("GojoQuestStage"));

		if (!event.isWasDeath())
			return;
		// The dead player's capabilities must be revived before they can be read, and they are
		// invalidated again in finally even if the copy fails.
		oldPlayer.reviveCaps();
		try {
			JujutsucraftaddonModVariables.PlayerVariables oldVars = oldPlayer
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			// If the old player has no addon capability, nothing is copied.
			if (oldVars != null) {
				JujutsucraftaddonModVariables.PlayerVariables src = oldVars;
				newPlayer.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(newVars -> {
					newVars.InfusedDomain = src.InfusedDomain;
					newVars.RCTMasteryOn = src.RCTMasteryOn;
					newVars.BurnOutRCT = src.BurnOutRCT;
					newVars.RCTOutputActive = src.RCTOutputActive;
					// Syncs the copied values for the new player.
					newVars.syncPlayerVariables(newPlayer);
				});
			}
		} finally {
			oldPlayer.invalidateCaps();
		}

		// Shop allocations live in the old player's PersistentData; carry them over so
		// they survive death
		int shopHp = oldPlayer.getPersistentData().m_128451_("jjku_shop_hp");
		// Only positive allocations are copied.
		if (shopHp > 0) {
			newPlayer.getPersistentData().m_128405_("jjku_shop_hp", shopHp);
		}
		int shopCe = oldPlayer.getPersistentData().m_128451_("jjku_shop_ce");
		if (shopCe > 0) {
			newPlayer.getPersistentData().m_128405_("jjku_shop_ce", shopCe);
		}
	}
}
