package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import java.util.Objects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AnimationDodgeProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Adds it only when m_21023_ is false for DODGE, so a call while one is running does not
		// add another.
		if (entity instanceof LivingEntity _livEnt && !_livEnt.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.DODGE.get()))) {
			((LivingEntity) entity).m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftaddonModMobEffects.DODGE.get()), 10, 1, false, false));
		}
	}
}
