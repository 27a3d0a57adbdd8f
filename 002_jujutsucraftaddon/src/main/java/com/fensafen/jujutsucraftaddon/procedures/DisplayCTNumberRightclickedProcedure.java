/*
 * If the player carries the display-skill item, tells them in chat the curse-technique number
 * stored in the jujutsucraft player capability.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class DisplayCTNumberRightclickedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Non-players fail this check, so only players can get the message.
		if ((entity instanceof Player _player ? _player.m_150109_().m_36063_(new ItemStack(Objects.requireNonNull(JujutsucraftaddonModItems.DISPLAY_SKILL.get()))) : false) == true) {
			// If the capability is missing, a fresh PlayerVariables supplies the default technique
			// number instead of failing.
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(
						Objects.requireNonNull(Component.m_237113_("Number: "
								+ (((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables()))).PlayerCurseTechnique))),
						false);
		}
	}
}
