package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class SelectMastery {
	/**
	 * Selects the cursed energy shield mode: 0 is Disabled, 1 to 4 the modes MainMenuSystemManager
	 * labels. The mode is stored in CEShield.
	 */
	public static void execute(LevelAccessor world, Entity entity, int mode) {
		if (entity == null)
			return;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.CEShield = mode;
			capability.syncPlayerVariables(entity);
		});
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Shield mode: " + mode), true);
	}
}
