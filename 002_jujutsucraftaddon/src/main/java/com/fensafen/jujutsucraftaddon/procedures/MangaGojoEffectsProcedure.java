/*
 * Gives a living entity on the server three effects with duration -1, which the game treats as
 * endless, at amplifiers 9, 3 and 25 (levels 10, 4 and 26).
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MangaGojoEffectsProcedure {

	public static void execute(Entity entity) {
		if (entity == null) {
			return;
		}

		// Apply permanent buffs
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 9, false, false));
		}
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false));
		}
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 25, false, false));
		}
		// Logged on every non-null call, even when the entity is not living or the call is
		// client-side and no effect was added.
		JujutsucraftaddonMod.LOGGER.info("Gojo Manga Effects Applied");
	}
}
