/*
 * On each tick of the effect, clears the entity's PRESS_M flag and strips the Reverse Cursed
 * Technique effect. On the server it also applies Slowness at amplifier 254 for 60 ticks (3
 * seconds), without ambient or visible particles, so the slowdown is refreshed for as long as the
 * effect keeps ticking.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class RCTCutOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (entity.getPersistentData().m_128459_("PRESS_M") == 1) {
			entity.getPersistentData().m_128347_("PRESS_M", 0);
		}
		if (entity instanceof LivingEntity _entity)
			_entity.m_21195_((JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 254, false, false));
	}
}
