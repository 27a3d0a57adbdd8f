/*
 * On a key press, switches the RCTMasteryOn flag, but only on the server. It needs both the
 * jjkuAutoRCT game rule and the reverse_cursed_mastery advancement. The new state is synced and
 * shown on the action bar.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class RCTMasteryKeyOnKeyPressedProcedure {
	/**
	 * Turns Auto RCT on or off. It needs the jujutsucraftaddon:reverse_cursed_mastery advancement
	 * and the jjkuAutoRCT game rule.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The client returns here, so the flag is flipped once, by the server.
		if (entity.m_9236_().m_5776_())
			return;
		// Either gate failing gives the same "locked" notice, so the player cannot tell whether
		// the game rule is off or the advancement is missing.
		if (!entity.m_9236_().m_46469_().m_46207_(JujutsucraftaddonModGameRules.JJKU_AUTO_RCT) || !AdvancementHelper.hasAdvancement(entity, "jujutsucraftaddon:reverse_cursed_mastery")) {
			if (entity instanceof Player _player)
				_player.m_5661_(Component.m_237113_("Auto RCT is locked."), true);
			return;
		}
		// The new value is the negation of the stored one. If the capability is missing, the read
		// falls back to default variables and the write below changes nothing.
		boolean _setval = !(entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).RCTMasteryOn;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.RCTMasteryOn = _setval;
			capability.syncPlayerVariables(entity);
		});
		if (entity instanceof Player _player)
			_player.m_5661_(Component.m_237113_("Auto RCT: " + (_setval ? "ON" : "OFF")), true);
	}
}
