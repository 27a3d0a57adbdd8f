/*
 * Copies the five stored armory stacks from the addon's player variables into slots 1 to 5 of the
 * player's open menu, then broadcasts the change. It acts only when the open menu supplies its
 * slots as a Map; otherwise it does nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class Read1Procedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof Player _player && _player.f_36096_ instanceof Supplier _supplier && _supplier.get() instanceof Map _slots) {
			// If the capability is absent, a fresh PlayerVariables is used, so the slots are
			// filled from its default values.
			JujutsucraftaddonModVariables.PlayerVariables _vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			{
				// Stored index n goes to menu slot n+1, for example InventoryArmorySlot0 to slot
				// 1. This file never writes slot 0.
				Slot _setval = ((Slot) _slots.get(1));
				// The stack is copied so the menu slot and the saved variable do not share one
				// instance.
				ItemStack stack = _vars.InventoryArmorySlot0.m_41777_();
				stack.m_41764_(_vars.InventoryArmorySlot0.m_41613_());
				_setval.m_5852_(stack);
			}
			{
				Slot _setval = ((Slot) _slots.get(2));
				ItemStack stack = _vars.InventoryArmorySlot1.m_41777_();
				stack.m_41764_(_vars.InventoryArmorySlot1.m_41613_());
				_setval.m_5852_(stack);
			}
			{
				Slot _setval = ((Slot) _slots.get(3));
				ItemStack stack = _vars.InventoryArmorySlot2.m_41777_();
				stack.m_41764_(_vars.InventoryArmorySlot2.m_41613_());
				_setval.m_5852_(stack);
			}
			{
				Slot _setval = ((Slot) _slots.get(4));
				ItemStack stack = _vars.InventoryArmorySlot3.m_41777_();
				stack.m_41764_(_vars.InventoryArmorySlot3.m_41613_());
				_setval.m_5852_(stack);
			}
			{
				Slot _setval = ((Slot) _slots.get(5));
				ItemStack stack = _vars.InventoryArmorySlot4.m_41777_();
				stack.m_41764_(_vars.InventoryArmorySlot4.m_41613_());
				_setval.m_5852_(stack);
			}
			// Pushes the changed slot contents out to the menu's listeners.
			_player.f_36096_.m_38946_();
		}
	}
}
