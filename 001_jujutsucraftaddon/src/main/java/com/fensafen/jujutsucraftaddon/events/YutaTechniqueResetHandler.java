/*
 * Restores a player's curse technique values to 5.0 once a copied technique should end: on
 * respawn, when the MANIFESTATION effect expires or is removed, and when a player is cloned while
 * the original still had MANIFESTATION. Respawn and effect events share resetYutaTechnique, which
 * acts only on the server, only if the YutaCTCopied flag is set, and only if the addon capability
 * reports InfusedDomain.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class YutaTechniqueResetHandler {

	/* -----------------------------------------------------------------------
	 * Respawn and clone.
	 * ----------------------------------------------------------------------- */

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		Player player = event.getEntity();
		if (player != null) resetYutaTechnique(player);
	}

	/**
	 * LOWEST priority makes this run after higher-priority Clone handlers, so these writes to the
	 * new player come last.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
		// Any failure is logged instead of propagating out of the event.
		try {
			// Only reset when the original player still had MANIFESTATION.
			if (!event.getOriginal().m_21023_(JujutsucraftaddonModMobEffects.MANIFESTATION.get()))
				return;
			Player player = event.getEntity();
			player.getPersistentData().m_128379_("YutaCTCopied", false);

			// Unlike resetYutaTechnique, this path skips the InfusedDomain check and does not call
			// syncPlayerVariables.
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
				vars.PlayerCurseTechnique = 5.0;
				vars.PlayerCurseTechnique2 = 5.0;
			});
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKU] Yuta copy reset on clone failed", t);
		}
	}

	/* -----------------------------------------------------------------------
	 * MANIFESTATION expired or was removed.
	 * ----------------------------------------------------------------------- */

	@SubscribeEvent
	public static void onEffectExpire(MobEffectEvent.Expired event) {
		if (!(event.getEntity() instanceof Player player)) return;
		if (event.getEffectInstance().m_19544_() != JujutsucraftaddonModMobEffects.MANIFESTATION.get()) return;
		resetYutaTechnique(player);
	}

	@SubscribeEvent
	public static void onEffectRemoved(MobEffectEvent.Remove event) {
		if (!(event.getEntity() instanceof Player player)) return;
		if (event.getEffect() != JujutsucraftaddonModMobEffects.MANIFESTATION.get()) return;
		resetYutaTechnique(player);
	}

	/* -----------------------------------------------------------------------
	 * Shared reset logic
	 * ----------------------------------------------------------------------- */

	private static void resetYutaTechnique(Player player) {
		// Returns on the logical client so only the server edits and syncs player data.
		if (player.m_9236_().m_5776_()) return;
		boolean ctWasCopied = player.getPersistentData().m_128471_("YutaCTCopied");
		if (!ctWasCopied) return; // no technique was copied — nothing to undo

		// Clear the flag FIRST so we never loop on overlapping events.
		player.getPersistentData().m_128379_("YutaCTCopied", false);

		// With no addon capability present, InfusedDomain is read from a freshly built
		// PlayerVariables instead.
		boolean hasInfusedDomain = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
		// The flag is already cleared here, so without InfusedDomain later events also leave the
		// technique values unchanged.
		if (!hasInfusedDomain) return;

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			vars.PlayerCurseTechnique = 5.0;
			vars.PlayerCurseTechnique2 = 5.0;
			// Sends the changed technique values to the client.
			vars.syncPlayerVariables(player);
		});
	}
}
