/*
 * Flips a player's Simple Domain flag on the server once the perfect_simple_domain advancement is
 * held, syncs the flag, and shows ON or OFF in the action bar.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class SimpleDomainToggleProcedure {
	/**
	 * Turns the Simple Domain toggle on or off. It needs the
	 * jujutsucraftaddon:perfect_simple_domain advancement.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Only the server side toggles, so each call flips the flag once and the sync below starts
		// from the server.
		if (entity.m_9236_().m_5776_())
			return;
		if (!AdvancementHelper.hasAdvancement(entity, "jujutsucraftaddon:perfect_simple_domain")) {
			if (entity instanceof Player _player)
				_player.m_5661_(Component.m_237113_("Simple Domain is locked."), true);
			return;
		}
		// An entity without the capability reads a fresh default, so a new value is computed but
		// nothing is stored.
		boolean _setval = !(entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).SimpleDomain;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.SimpleDomain = _setval;
			capability.syncPlayerVariables(entity);
		});
		if (entity instanceof Player _player)
			_player.m_5661_(Component.m_237113_("Simple Domain: " + (_setval ? "ON" : "OFF")), true);
	}
}
