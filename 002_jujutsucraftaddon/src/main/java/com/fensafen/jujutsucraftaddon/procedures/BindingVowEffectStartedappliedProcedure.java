package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Triggered when the Binding Vow effect is (re)applied.
 * Amplifier 1: refreshes Strength for 200 ticks, its amplifier being the current
 *              Strength amplifier scaled by 1.2.
 * Amplifier 2: applies Regeneration (amplifier 1) for 60 ticks.
 * Does nothing while the Binding Vow cooldown is active.
 */
public class BindingVowEffectStartedappliedProcedure {
	/**
	 * Only amplifiers 1 and 2 have an effect. Any other value does nothing, including the 0 read
	 * when Binding Vow is absent.
	 */
	public static void execute(Entity entity) {
		if (entity == null)
			return;

		// Do not re-apply if the cooldown is still active
		if (entity instanceof LivingEntity _livingEntity
		        && _livingEntity.m_21023_(JujutsucraftaddonModMobEffects.BINDING_VOW_COOLDOWN.get()))
			return;

		// Read the Binding Vow amplifier (0 when the effect is absent)
		int variant = (entity instanceof LivingEntity _le
		               && _le.m_21023_(JujutsucraftaddonModMobEffects.BINDING_VOW.get()))
		        ? _le.m_21124_(JujutsucraftaddonModMobEffects.BINDING_VOW.get()).m_19564_()
		        : 0;

		// The cooldown is checked before the amplifier is read, so an active cooldown blocks both
		// variants. This method never sets the cooldown itself.
		if (variant == 1) {
			// Current Strength amplifier (0 when the effect is absent)
			int zoneAmp = (entity instanceof LivingEntity _le
			               && _le.m_21023_(MobEffects.f_19600_))
			        ? _le.m_21124_(MobEffects.f_19600_).m_19564_()
			        : 0;
			// New amplifier is the current one scaled by 1.2, truncated
			int regenAmp = (int)(zoneAmp * 1.2);
			// Truncation leaves amplifiers 0–4 unchanged (4 × 1.2 = 4.8 → 4). Growth starts at 5
			// (5 × 1.2 = 6). Each call replaces Strength with a fresh 200-tick instance.
			if (entity instanceof LivingEntity _ent && !_ent.m_9236_().m_5776_())
				_ent.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, regenAmp, false, false));
		} else if (variant == 2) {
			// Short Regeneration burst
			if (entity instanceof LivingEntity _ent && !_ent.m_9236_().m_5776_())
				_ent.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 1, false, false));
		}
	}
}
