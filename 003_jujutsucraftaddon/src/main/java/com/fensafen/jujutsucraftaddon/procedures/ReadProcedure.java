/*
 * Fills two slots of the open menu from saved state. Slot 0 gets a single copy of the stored slot0
 * stack. Slot 18 gets or loses the ring item depending on the clan, the RikaRing value in
 * ForgeData and whether the inventory already holds a ring. Like the other read procedure, it
 * needs the open menu to supply its slots as a Map, and it ends by broadcasting the changes.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public class ReadProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof Player _player && _player.f_36096_ instanceof Supplier _supplier && _supplier.get() instanceof Map _slots) {
			JujutsucraftaddonModVariables.PlayerVariables _vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			{
				Slot _setval = ((Slot) _slots.get(0));
				ItemStack stack = _vars.slot0.m_41777_();
				// The count is forced to 1, whatever the saved stack holds.
				stack.m_41764_(1);
				_setval.m_5852_(stack);
			}
			double rika_ring = 0;
			boolean curse_object = false;
			{
				CompoundTag _nbtTag = new CompoundTag();
				entity.m_20240_(_nbtTag);
				// A missing RikaRing key reads as 0.
				rika_ring = _nbtTag.m_128469_("ForgeData").m_128459_("RikaRing");
			}
			curse_object = (_player.m_150109_().m_36063_(new ItemStack(JujutsucraftaddonModItems.YUTA_RING.get())));
			// Only the Okkotsu clan can be given the ring, and the comparison is case-sensitive.
			if ((_vars.Clans).equals("Okkotsu")) {
				// The ring is offered when RikaRing is 0 and none is held, and taken away when
				// RikaRing is 1 and one is held. Mixed states, such as RikaRing 1 with no ring in
				// the inventory, leave slot 18 as it was.
				if (rika_ring == 0 && curse_object == false) {
					{
						Slot _setval = ((Slot) _slots.get(18));
						ItemStack stack = new ItemStack(JujutsucraftaddonModItems.YUTA_RING.get());
						stack.m_41764_(1);
						_setval.m_5852_(stack);
					}
				} else if (rika_ring == 1 && curse_object == true) {
					{
						Slot _setval = ((Slot) _slots.get(18));
						ItemStack stack = new ItemStack(Blocks.f_50016_);
						stack.m_41764_(1);
						_setval.m_5852_(stack);
					}
				}
			} else {
				{
					// For any other clan, slot 18 is always overwritten with this block stack.
					Slot _setval = ((Slot) _slots.get(18));
					ItemStack stack = new ItemStack(Blocks.f_50016_);
					stack.m_41764_(1);
					_setval.m_5852_(stack);
				}
			}
			_player.f_36096_.m_38946_();
		}
	}
}
