/*
 * Gives a living entity the addon's YOROZU effect for 4800 ticks, which is four minutes at 20
 * ticks per second, at amplifier 1 (level II), with the ambient and visible flags off, and only
 * when its level is not client-side.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import java.util.Objects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class YorozuReleaseProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftaddonModMobEffects.YOROZU.get()), 4800, 1, (false), (false)));
	}
}
