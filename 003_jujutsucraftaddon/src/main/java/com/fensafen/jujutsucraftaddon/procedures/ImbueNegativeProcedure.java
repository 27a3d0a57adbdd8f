/*
 * Spends 400 SP from the addon's player variables to lower the CursePower number stored on the
 * entity's main-hand item by one, down to a floor of -10. If SP is below 400, a player on the
 * server side gets a "Not Enough SP" message and nothing else changes. The item tag is changed
 * first and SP is taken after it, so a call that does nothing leaves SP untouched.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ImbueNegativeProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The SP check comes before the CursePower check. With 399 SP only the message path can
		// run; with 400 or more, the CursePower floor decides whether anything happens.
		if (((JujutsucraftaddonModVariables.PlayerVariables) entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).sp >= 400) {
			// Runs while CursePower is above -10, so it stops at -10. After that, calls do
			// nothing and spend no SP.
			if (!((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.m_21205_() : ItemStack.f_41583_).m_41784_().m_128459_("CursePower") <= -10)) {
				(entity instanceof LivingEntity _entGetArmor ? _entGetArmor.m_21205_() : ItemStack.f_41583_).m_41784_().m_128347_("CursePower", (entity instanceof LivingEntity _entGetArmor ? _entGetArmor.m_21205_() : ItemStack.f_41583_).m_41784_().m_128459_("CursePower") - 1);
				// SP is read again here instead of being cached, so 1000 SP becomes 600. If the
				// capability is absent, the default object is read but nothing is written back.
				double _setval = ((JujutsucraftaddonModVariables.PlayerVariables) entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables())).sp - 400;
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.sp = _setval;
					capability.syncPlayerVariables(entity);
				});
				// Closes the player's open container screen after each successful step.
				if (entity instanceof Player _player)
					_player.m_6915_();
			}
		} else {
			// The message is sent only when the level is not client-side.
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Not Enough SP"), false);
		}
	}
}
