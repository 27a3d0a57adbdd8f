package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.FameLevelSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Recomputes fame at LOWEST priority, so it sees the changes earlier advancement listeners made.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class FameLevelGuardEvents {

	/**
	 * Subscribing to the parent AdvancementEvent means every subtype the bus posts arrives here,
	 * so one advancement can trigger several recomputations.
	 */
	@SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
	public static void onAdvancement(AdvancementEvent event) {
		// Recompute the player's fame level on any advancement event, after
		// all other handlers have run. Server players only.
		if (event.getEntity() instanceof ServerPlayer sp) {
			FameLevelSystem.updatePlayerLevel(sp);
		}
	}
}
