/*
 * LockItem spends one lock to raise one of two per-player counters held in the addon capability.
 * Sneaking (m_6144_) raises ClanSaveSlots, and a normal use raises CTSaveSlots. Each counter stops
 * at 3. All changes happen only when world.m_5776_() is false.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class LockItem extends Item {
	public LockItem() {
		super(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC));
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237113_("§6Right-click to unlock a Save Slot"));
		list.add(Component.m_237113_("§7Sneak + Right-click = Clan Slot"));
		list.add(Component.m_237113_("§7Normal Right-click = CT Slot"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);

		if (!world.m_5776_()) {
			// If the player has no addon capability, the lambda never runs, so nothing changes and
			// no item is taken.
			player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;

				if (player.m_6144_()) {
					// Shift: Clan Slot
					if (cap.ClanSaveSlots < 3) {
						cap.ClanSaveSlots++;
						// The item is taken only on the success path, after the counter has been
						// raised and synced.
						cap.syncPlayerVariables(player);
						stack.m_41774_(1);
						player.m_5661_(Component.m_237113_("§6+1 Clan Save Slot §7(" + cap.ClanSaveSlots + "/3)"), true);
					} else {
						player.m_5661_(Component.m_237113_("§cAll Clan Save Slots already unlocked!"), true);
					}
				} else {
					// Normal: CT Slot
					if (cap.CTSaveSlots < 3) {
						cap.CTSaveSlots++;
						cap.syncPlayerVariables(player);
						stack.m_41774_(1);
						player.m_5661_(Component.m_237113_("§6+1 CT Save Slot §7(" + cap.CTSaveSlots + "/3)"), true);
					} else {
						player.m_5661_(Component.m_237113_("§cAll CT Save Slots already unlocked!"), true);
					}
				}
			});
		}

		// Both sides return the same kind of holder, with the flag taken from world.m_5776_().
		return InteractionResultHolder.m_19092_(stack, world.m_5776_());
	}
}
