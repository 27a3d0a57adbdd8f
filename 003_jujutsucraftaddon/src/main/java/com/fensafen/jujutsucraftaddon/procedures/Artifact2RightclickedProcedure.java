/*
 * Handles right-clicking an artifact item. If the item's CT tag is 0, it stores the user's second
 * technique and UUID on the item. Later, when the stored UUID owner uses it, the Six Eyes flag is
 * cleared, m_21219_ is called on living entities, and both technique slots are set from CT. One
 * copy of that stack is then removed from the inventory. Anyone else only gets a refusal message.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class Artifact2RightclickedProcedure {

	public static void execute(LevelAccessor world, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		{
			ItemStack _ist = (itemstack);
			// CT of 0 is treated as empty, so a technique value of 0 cannot be told apart from an
			// unfilled item and such an item keeps taking this storing branch.
			if (_ist.m_41784_().m_128459_("CT") == 0) {
				_ist.m_41784_().m_128347_("CT", (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2);
				_ist.m_41784_().m_128359_("UUID", entity.m_20149_());
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("Stored Success"), false);
			} else {
				// Ownership is a string comparison between the UUID saved at storing time and the
				// current entity's id.
				if (itemstack.m_41784_().m_128461_("UUID").equals(entity.m_20149_())) {
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
						capability.FlagSixEyes = false;
						capability.syncPlayerVariables(entity);
					});
					if (entity instanceof LivingEntity _livEnt)
						_livEnt.m_21219_();
					{
						// Both technique slots receive the same stored CT value, each written and
						// synced separately.
						final double _setval = itemstack.m_41784_().m_128459_("CT");
						entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.PlayerCurseTechnique = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					{
						final double _setval = itemstack.m_41784_().m_128459_("CT");
						entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
							capability.PlayerCurseTechnique2 = _setval;
							capability.syncPlayerVariables(entity);
						});
					}
					if (entity instanceof Player _player) {
						ItemStack _stktoremove = itemstack;
						// The predicate matches only this exact stack instance, so the one removed
						// is always this one.
						_player.m_150109_().m_36022_(p -> p == _stktoremove, 1, _player.f_36095_.m_39730_());
					}
				} else {
					if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
						_player.m_5661_(Component.m_237113_("Only The Owner can do this"), false);
				}
			}
		}
	}
}
