package com.fensafen.jujutsucraftaddon.events;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Pushes a player's JJC capability to anyone who starts TRACKING them, so a
 * viewer who gets the player in range sees their current variables.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JjcVariablesTrackingEvents {

	private JjcVariablesTrackingEvents() {}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// Both sides must be server players. Tracking any other entity sends nothing.
		if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
		if (!(event.getTarget() instanceof ServerPlayer target)) return;

		// Sent to the new viewer only, not broadcast. A target without the capability sends
		// nothing.
		target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(vars -> JujutsucraftMod.PACKET_HANDLER.send(
				PacketDistributor.PLAYER.with(() -> viewer),
				new JujutsucraftModVariables.PlayerVariablesSyncMessage(vars, target.m_19879_())
			));
	}
}
