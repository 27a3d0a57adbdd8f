/*
 * Sets up a newly spawned entity as Uraume. It adds three server-side effects with duration -1,
 * sets fixed base values on four attributes, writes two persistent-data keys and equips the four
 * Uraume clothing pieces. Each attribute is changed only when the entity has it. Players get the
 * clothing written into their armor inventory, while other living entities get it through
 * equipment slots.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class UraumeOnInitialEntitySpawnProcedure {

	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// The three effect amplifiers are 33, 9 and 3 in call order, and effects are added only on
		// the server.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 33, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 9, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, (false), (false)));
		// These replace base values, not modifiers: armor 20, toughness 2, attack damage 5 and
		// knockback 20; a missing attribute is skipped.
		if (entity instanceof LivingEntity _entity) {
			AttributeInstance _attrBaseArmor = _entity.m_21051_(Attributes.f_22284_);
			if (_attrBaseArmor != null) {
				_attrBaseArmor.m_22100_(20);
			}
		}
		if (entity instanceof LivingEntity _entity) {
			AttributeInstance _attrBaseToughness = _entity.m_21051_(Attributes.f_22285_);
			if (_attrBaseToughness != null) {
				_attrBaseToughness.m_22100_(2);
			}
		}
		if (entity instanceof LivingEntity _entity) {
			AttributeInstance _attrBaseAttackDamage = _entity.m_21051_(Attributes.f_22281_);
			if (_attrBaseAttackDamage != null) {
				_attrBaseAttackDamage.m_22100_(5);
			}
		}
		if (entity instanceof LivingEntity _entity) {
			AttributeInstance _attrBaseAttackKnockback = _entity.m_21051_(Attributes.f_22282_);
			if (_attrBaseAttackKnockback != null) {
				_attrBaseAttackKnockback.m_22100_(20);
			}
		}
		// These two keys sit outside the LivingEntity checks, so they are written for any entity.
		entity.getPersistentData().m_128379_("CurseUser", true);
		entity.getPersistentData().m_128347_("UseCursedTechnique", 1);
		if (entity instanceof Player _player) {
			// For players, armor list index 0 holds the boots and index 3 the helmet, and the
			// inventory is marked changed after each write.
			_player.m_150109_().f_35975_.set(0, new ItemStack(JujutsucraftModItems.CLOTHES_URAUME_BOOTS.get()));
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _living) {
			// Other living entities receive the same item through the FEET equipment slot;
			// non-living entities get no clothing.
			_living.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.CLOTHES_URAUME_BOOTS.get()));
		}
		if (entity instanceof Player _player) {
			_player.m_150109_().f_35975_.set(1, new ItemStack(JujutsucraftModItems.CLOTHES_URAUME_LEGGINGS.get()));
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _living) {
			_living.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_URAUME_LEGGINGS.get()));
		}
		if (entity instanceof Player _player) {
			_player.m_150109_().f_35975_.set(2, new ItemStack(JujutsucraftModItems.CLOTHES_URAUME_CHESTPLATE.get()));
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _living) {
			_living.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_URAUME_CHESTPLATE.get()));
		}
		if (entity instanceof Player _player) {
			_player.m_150109_().f_35975_.set(3, new ItemStack(JujutsucraftModItems.CLOTHES_URAUME_HELMET.get()));
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _living) {
			_living.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.CLOTHES_URAUME_HELMET.get()));
		}
	}
}
