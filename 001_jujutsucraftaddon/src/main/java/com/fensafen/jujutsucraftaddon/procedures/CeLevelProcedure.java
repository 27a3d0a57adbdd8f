/*
 * Grants a player a permanent, particle-free Strength effect. Its amplifier comes from the
 * power-cap game rule, or from the player's active rebirth rank when that rule is zero or
 * negative. The current Strength amplifier is read first, so the effect is only ever raised, never
 * lowered or reapplied at the same level.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class CeLevelProcedure {
	public static void execute(LevelAccessor world, Entity sourceentity) {
		if (sourceentity == null)
			return;
		// Stays 0 when the entity has no Strength, so any positive target amplifier counts as an
		// upgrade.
		int currentAmp = 0;
		if (sourceentity instanceof LivingEntity _livEnt0 && _livEnt0.m_21023_(MobEffects.f_19600_)) {
			MobEffectInstance _ei = _livEnt0.m_21124_(MobEffects.f_19600_);
			if (_ei != null) {
				currentAmp = _ei.m_19564_();
			}
		}

		// A positive cap takes priority over rank. For example, a cap of 3 with a current
		// amplifier of 1 gives Strength amplifier 3 with an infinite duration (-1).
		if ((world.m_6106_().m_5470_().m_46215_(JujutsucraftaddonModGameRules.JJKU_POWER_CAP)) > 0) {
			if (sourceentity instanceof ServerPlayer) {

				if (((sourceentity.m_9236_()) instanceof ServerLevel _ServerLevel0)
						&& (currentAmp < world.m_6106_().m_5470_().m_46215_(JujutsucraftaddonModGameRules.JJKU_POWER_CAP))
						&& sourceentity instanceof LivingEntity _entity) {
					if (!_entity.m_9236_().m_5776_()) {
						MobEffectInstance effectinstance = new MobEffectInstance(MobEffects.f_19600_, -1,
								world.m_6106_().m_5470_().m_46215_(JujutsucraftaddonModGameRules.JJKU_POWER_CAP), false, false);
						_entity.m_7292_(effectinstance);
					}
				}
			}
		} else {
			if (sourceentity instanceof ServerPlayer player && player.m_9236_() instanceof ServerLevel) {
				int rankAmp = RebirthManager.getRankStrengthAmp(RebirthManager.getActiveRankIndex(player));
				// A negative rank amplifier skips the grant entirely.
				if (rankAmp >= 0 && currentAmp < rankAmp) {
					player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, rankAmp, false, false));
				}
			}
		}

	}
}
