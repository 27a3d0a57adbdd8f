package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Kokusen Scroll: unlocks Kokusen: Rampage (Kokusen 1), after which every Black Flash starts
 * Rampage. One scroll is used up, none in creative; a player who has it already keeps the scroll.
 */
public class KokusenScrollRightclickedProcedure {
	public static void execute(Entity entity) {
		if (!(entity instanceof Player player) || player.m_9236_().m_5776_())
			return;
		if ((player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Kokusen >= 1) {
			player.m_5661_(Component.m_237113_("Kokusen: Rampage is already unlocked."), true);
			return;
		}
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.Kokusen = 1;
			capability.syncPlayerVariables(player);
		});
		if (!player.m_7500_()) {
			ItemStack _setstack = new ItemStack(JujutsucraftaddonModItems.KOKUSEN_SCROLL.get());
			player.m_150109_().m_36022_(p -> _setstack.m_41720_() == p.m_41720_(), 1, player.f_36095_.m_39730_());
		}
		player.m_5661_(Component.m_237113_("\u00a70\u00a7lKokusen: Rampage unlocked"), false);
	}
}
