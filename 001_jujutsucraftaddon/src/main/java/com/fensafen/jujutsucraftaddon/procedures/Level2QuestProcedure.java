/*
 * Promotes the addon's player Level from 1 to 2 once the entity has at least 500 ProfessionEXP,
 * and tells a player in chat whether it worked. At any other Level it returns without a message.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class Level2QuestProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// When the capability is absent, this reads a newly built PlayerVariables, so the result
		// depends on its default Level.
		if (!((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Level == 1)) {
			return;
		}
		// The check is inclusive, so 500 passes and 499 fails. The EXP is only read here and is
		// never spent.
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).ProfessionEXP >= 500) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Unlocked Damage Anti-Heal Damage"), false);
			double setval = 2;
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.Level = setval;
				capability.syncPlayerVariables(entity);
			});
		} else {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Not Enough Profession EXP"), false);
		}
	}
}
