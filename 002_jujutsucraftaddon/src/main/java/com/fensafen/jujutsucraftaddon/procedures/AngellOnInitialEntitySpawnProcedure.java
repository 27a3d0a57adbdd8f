/*
 * Outfits a newly spawned entity. A living entity gets three mob effects, each with duration -1,
 * the listed amplifier, and the ambient and visible flags off, each added only when m_5776_ on its
 * level is false. The angel helmet and chestplate then go into its head and chest armor positions.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AngellOnInitialEntitySpawnProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		// Each effect check repeats the same pattern-match, so the three effects are independent
		// and applied in order.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19606_), -1, 3, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19600_), -1, 23, false, false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19596_), -1, 9, false, false));
		// Players get the item written straight into index 3 (helmet) or index 2 (chestplate) of
		// the inventory list f_35975_, followed by m_6596_ on the inventory. Other living entities
		// use m_8061_ with HEAD or CHEST, so both paths fill the same two positions.
		if (entity instanceof Player _player) {
			_player.m_150109_().f_35975_.set(3, new ItemStack(Objects.requireNonNull(JujutsucraftModItems.CLOTHES_ANGEL_HELMET.get())));
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _entity) {
			_entity.m_8061_(EquipmentSlot.HEAD, new ItemStack(Objects.requireNonNull(JujutsucraftModItems.CLOTHES_ANGEL_HELMET.get())));
		}
		if (entity instanceof Player _player) {
			_player.m_150109_().f_35975_.set(2, new ItemStack(Objects.requireNonNull(JujutsucraftModItems.CLOTHES_ANGEL_CHESTPLATE.get())));
			_player.m_150109_().m_6596_();
		} else if (entity instanceof LivingEntity _entity) {
			_entity.m_8061_(EquipmentSlot.CHEST, new ItemStack(Objects.requireNonNull(JujutsucraftModItems.CLOTHES_ANGEL_CHESTPLATE.get())));
		}
	}
}
