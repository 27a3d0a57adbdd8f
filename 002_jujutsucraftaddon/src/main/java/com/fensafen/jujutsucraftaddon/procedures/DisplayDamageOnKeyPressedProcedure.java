/*
 * Toggles the player's damage display, which is stored as the string "True" or "False" in the
 * addon's player capability. Each toggle syncs the change and reports the new state in chat.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DisplayDamageOnKeyPressedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Any value other than exactly "True", including "False", switches the display on. The
		// else branch reads the capability again and switches it off.
		if (!((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Damage.equals("True"))) {
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.Damage = "True";
				capability.syncPlayerVariables(entity);
			});
			// Both chat notices go out only from the server side.
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Objects.requireNonNull(Component.m_237113_("Damage Now Displaying")), false);
		} else if (((entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Damage.equals("True"))) {
			entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.Damage = "False";
				capability.syncPlayerVariables(entity);
			});
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Objects.requireNonNull(Component.m_237113_("Display Damage Now Removed")), false);
		}
	}
}
