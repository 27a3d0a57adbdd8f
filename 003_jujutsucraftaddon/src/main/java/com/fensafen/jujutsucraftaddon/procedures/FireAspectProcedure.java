/*
 * Gives the item in the entity's main hand Fire Aspect level 2 and leaves its other enchantments
 * as they are. It then plays the experience orb pickup sound at the given position and confirms in
 * chat. An entity that is not living gets the empty stack and stops at the empty-hand check with
 * no change.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.Map;

/**
 * Yorozu enchant, free of SP: puts Fire Aspect at its highest vanilla level (2) on the entity's
 * main-hand item.
 */
public class FireAspectProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// Only a LivingEntity has a main hand to read; any other entity is treated as holding
		// nothing.
		ItemStack itemStack = (entity instanceof LivingEntity livingEntity) ? livingEntity.m_21205_() : ItemStack.f_41583_;
		if (itemStack.m_41619_()) {
			if (entity instanceof Player player && !player.m_9236_().m_5776_())
				player.m_5661_(Component.m_237113_("Hold the item that should receive Fire Aspect."), false);
			return;
		}
		// The enchantment map is read, changed and written back whole. put overwrites an existing
		// Fire Aspect, so level 1 becomes 2 rather than being added to.
		Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(itemStack);
		enchantments.put(Enchantments.f_44981_, 2);
		EnchantmentHelper.m_44865_(enchantments, itemStack);
		if (world instanceof Level level) {
			SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.experience_orb.pickup"));
			// The server plays the sound to nearby players; on the client it is played locally
			// only, so each side produces it once.
			if (!level.m_5776_()) {
				level.m_5594_(null, BlockPos.m_274561_(x, y, z), sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
			} else {
				level.m_7785_(x, y, z, sound, SoundSource.NEUTRAL, 1.0F, 1.0F, false);
			}
		}
		// The confirmation is sent from the server side only.
		if (entity instanceof Player player && !player.m_9236_().m_5776_())
			player.m_5661_(Component.m_237113_("Fire Aspect applied successfully"), false);
	}
}
