/*
 * Hooks Forge server events into the revamp and rebirth systems. Each handler only checks whether
 * the entities involved are players and then hands off to RevampSystemManager or
 * RebirthSystemManager. Damage changes are made by writing the returned amount back into the hurt
 * event.
 */
package com.fensafen.jujutsucraftaddon.revamp;

import com.fensafen.jujutsucraftaddon.rebirth.RebirthSystemManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class RevampGameplayEvents {

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Player ticks fire in both the START and END phases, so this guard makes tickPlayer run
		// once per tick.
		if (event.phase == TickEvent.Phase.END) {
			RevampSystemManager.tickPlayer(event.player);
		}
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		LivingEntity target = event.getEntity();

		// handleCombatHit sees the raw amount. For a player hitting another player, the outgoing
		// change is applied first, and the incoming change below then works on that already
		// changed amount.
		if (event.getSource().getEntity() instanceof Player attacker) {
			RevampSystemManager.handleCombatHit(attacker, target, event.getAmount());
			event.setAmount(RevampSystemManager.modifyOutgoingDamage(attacker, target, event.getAmount()));
		}

		if (event.getEntity() instanceof Player player) {
			event.setAmount(RevampSystemManager.modifyIncomingDamage(player, event.getSource().getEntity(), event.getAmount()));
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof Player player) {
			RevampSystemManager.onPlayerDeath(player);
		}
		// Every kill by a player goes to both managers, whatever kind of entity died, including
		// other players.
		if (event.getSource().getEntity() instanceof Player killer) {
			RevampSystemManager.onKill(killer, event.getEntity());
			RebirthSystemManager.onBossKill(killer, event.getEntity());
		}
	}
}
