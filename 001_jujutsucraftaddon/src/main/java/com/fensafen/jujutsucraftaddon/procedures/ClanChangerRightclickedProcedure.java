/*
 * Turns one Clan Changer item into one clan reroll on the server. The main hand is tried first,
 * then every inventory slot in index order. If no Clan Changer is found, the player gets an
 * action-bar warning and nothing changes. Otherwise one item is taken, RerollsClan rises by one
 * and is synced, and the new count is shown.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class ClanChangerRightclickedProcedure {
	/**
	 * Spends one Clan Changer, the one in the main hand first, else the first one in the
	 * inventory, for one clan reroll.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof Player player))
			return;
		// Returns on the client, so the item is taken and the counter raised once, by the server
		// only.
		if (player.m_9236_().m_5776_())
			return;
		ItemStack stack = player.m_21205_();
		if (stack.m_41619_() || stack.m_41720_() != JujutsucraftaddonModItems.CLAN_CHANGER.get()) {
			stack = ItemStack.f_41583_;
			// Reached when the main hand holds something else. The search starts from the empty
			// stack, so a failed search leaves stack empty and triggers the warning below.
			for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
				ItemStack st = player.m_150109_().m_8020_(i);
				if (!st.m_41619_() && st.m_41720_() == JujutsucraftaddonModItems.CLAN_CHANGER.get()) {
					stack = st;
					break;
				}
			}
		}
		if (stack.m_41619_()) {
			player.m_5661_(Component.m_237113_("\u00a7cNo Clan Changer in inventory!"), true);
			return;
		}
		// The stack is the live one from the hand or slot, so shrinking it removes the item from
		// the inventory itself.
		stack.m_41774_(1);
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.RerollsClan += 1;
			capability.syncPlayerVariables(player);
		});
		// The count is read again after the increment, so a player who had 2 rerolls sees "+1 Clan
		// Reroll (3)".
		player.m_5661_(Component.m_237113_("\u00a7a+1 Clan Reroll (" + player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).RerollsClan + ")"), true);
	}
}
