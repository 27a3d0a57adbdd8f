/*
 * Resets a player's copied technique when a copy ends: on death, or when the MANIFESTATION effect
 * expires or is removed. The reset happens only if YutaCTCopied is set and the addon capability
 * has InfusedDomain. It then sets both technique slots of the base capability to 5, syncs each,
 * and clears the copied flag. Without InfusedDomain, the flag is left set.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class YutaTechniqueResetHandler {
	
	@SubscribeEvent
	public static void onPlayerDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof Player player) {
			resetYutaTechnique(player);
		}
	}
	
	@SubscribeEvent
	public static void onEffectExpire(MobEffectEvent.Expired event) {
		if (event.getEntity() instanceof Player player) {
			// The Expired event carries an effect instance, so its effect type is compared, while
			// the Remove handler reads the effect directly.
			if (event.getEffectInstance().m_19544_() == JujutsucraftaddonModMobEffects.MANIFESTATION.get()) {
				resetYutaTechnique(player);
			}
		}
	}
	
	@SubscribeEvent
	public static void onEffectRemoved(MobEffectEvent.Remove event) {
		if (event.getEntity() instanceof Player player) {
			if (event.getEffect() == JujutsucraftaddonModMobEffects.MANIFESTATION.get()) {
				resetYutaTechnique(player);
			}
		}
	}
	
	private static void resetYutaTechnique(Player player) {
		boolean ctWasCopied = player.getPersistentData().m_128471_("YutaCTCopied");
		
		if (ctWasCopied) {
			boolean hasInfusedDomain = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
			
			if (hasInfusedDomain) {
				// Each slot is written and synced in its own ifPresent, so two syncs are sent; the
				// cast only restates the type.
				player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
					JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) cap;
					capability.PlayerCurseTechnique = 5;
					capability.syncPlayerVariables(player);
				});
				
				player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
					JujutsucraftModVariables.PlayerVariables capability = (JujutsucraftModVariables.PlayerVariables) cap;
					capability.PlayerCurseTechnique2 = 5;
					capability.syncPlayerVariables(player);
				});
				
				player.getPersistentData().m_128379_("YutaCTCopied", false);
			}
		}
	}
}
