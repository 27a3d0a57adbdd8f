/*
 * Plays the "counter" player animation on the client side and, on the server side, applies
 * MobEffects.f_19597_ to the entity for a single tick at amplifier 254.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.PlayerAnimationHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class CounterAnimationOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null) {
			return;
		}
		// The animation only plays on the client-side level (m_5776_ true) and only for Player
		// entities.
		if (world.m_5776_() && entity instanceof Player player) {
			PlayerAnimationHelper.play(player, new ResourceLocation("jujutsucraftaddon", "counter"), true);
		}
		if (entity instanceof LivingEntity livingEntity && !livingEntity.m_9236_().m_5776_()) {
			// With a 1-tick duration the effect lapses almost at once unless the next call
			// reapplies it.
			livingEntity.m_7292_(new MobEffectInstance(
					MobEffects.f_19597_, 1,
					254, false, false));
		}
	}
}
