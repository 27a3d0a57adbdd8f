/*
 * Equips a freshly spawned living entity with fixed gear: three endless, hidden status effects at
 * set amplifiers, a Nyoi staff in the main hand, and the four Kashimo Hajime clothing pieces on
 * head, chest, legs and feet. Players get each armor piece written straight into their inventory's
 * armor list, and the inventory is then marked changed; other living entities get each piece
 * through their equipment slot instead. Non-living entities are left untouched. Effects are added
 * only where the level is not client-side, while the items are set on either side.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class EntitySpawnedProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// A duration of -1 makes the effect endless, and amplifier 23 shows as level 24. The two
		// false flags make the effect non-ambient and hide its particles.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 23, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 9, (false), (false)));
		if (entity instanceof LivingEntity _entity) {
			// A new one-item staff stack replaces whatever the main hand held. For a player, the
			// inventory is then flagged as changed.
			ItemStack _setstack = new ItemStack(JujutsucraftModItems.NYOI_STAFF.get());
			_setstack.m_41764_(1);
			_entity.m_21008_(InteractionHand.MAIN_HAND, _setstack);
			if (_entity instanceof Player _player)
				_player.m_150109_().m_6596_();
		}
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_HELMET.get());
			// The player armor list is indexed from the feet up, so index 3 is the head, 2 the
			// chest, 1 the legs and 0 the feet. These match the EquipmentSlot values used for
			// other entities in each else branch.
			_player.m_150109_().f_35975_.set(3, _setstack);
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _entity)
			_entity.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_HELMET.get()));
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_CHESTPLATE.get());
			_player.m_150109_().f_35975_.set(2, _setstack);
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _entity)
			_entity.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_CHESTPLATE.get()));
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_LEGGINGS.get());
			_player.m_150109_().f_35975_.set(1, _setstack);
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _entity)
			_entity.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_LEGGINGS.get()));
		if (entity instanceof Player _player) {
			ItemStack _setstack = new ItemStack(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_BOOTS.get());
			_player.m_150109_().f_35975_.set(0, _setstack);
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _entity)
			_entity.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_BOOTS.get()));
	}
}
