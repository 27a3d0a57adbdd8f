/*
 * Reads the addon player variables twice, first to require Level 0 and then to test ProfessionEXP,
 * and on success writes Level 1 back through the capability and syncs it to the client. Each
 * outcome is reported in chat, but only to a player on the server side.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Same gate as Level2QuestProcedure, one step down: Level 0 becomes Level 1 at 500 ProfessionEXP
 * or more. The EXP is only checked, never spent.
 */
public class Level1QuestProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// When the capability is missing, fresh default PlayerVariables are read instead. Any
		// Level other than 0, such as 1 after an earlier promotion, returns with no message.
		if (!((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Level == 0)) {
			return;
		}
		// The boundary is inclusive: 500 passes and 499 fails.
		if ((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).ProfessionEXP >= 500) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Unlocked Anti-Heal"), false);
			double setval = 1;
			// ifPresent writes only when the capability exists, and syncPlayerVariables pushes the
			// new Level to the client.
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
