package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/**
 * A Sukuna finger that took: the finger goes into the body slot (one more finger if the slot
 * already holds fingers, else a first one) and the Sukuna vessel flag is set. The first finger
 * tells the player they became Sukuna's vessel.
 */
public class FingerEatedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		JujutsucraftModVariables.PlayerVariables jjc = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean first = jjc.BodyItem.m_41720_() != JujutsucraftModItems.SUKUNA_FINGER.get() || jjc.BodyItem.m_41613_() <= 0;
		final ItemStack fingers = first ? new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get()) : jjc.BodyItem.m_41777_();
		if (!first)
			fingers.m_41764_(jjc.BodyItem.m_41613_() + 1);
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.BodyItem = fingers;
			capability.flag_sukuna = true;
			capability.syncPlayerVariables(entity);
		});
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_()) {
			if (first)
				_player.m_5661_(Component.m_237113_("\u00a74\u00a7lYou became Sukuna's vessel."), false);
			else
				_player.m_5661_(Component.m_237113_("\u00a74Sukuna fingers: " + fingers.m_41613_()), true);
		}
	}
}
