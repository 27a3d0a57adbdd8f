package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Limb loss while the limbs effect lasts: Limb 1 is a lost arm (Weakness II), Limb 2 a lost leg
 * (Slowness II). Both are renewed each tick for one second, so they end with the effect.
 */
public class LimbsEffectOnEffectActiveTickProcedure {
	/** The animation clip of the missing limb's pose, or null when no limb is gone. */
	public static String goneClip(double limb) {
		if (limb == 1)
			return "arm_gone";
		if (limb == 2)
			return "leg_gone";
		return null;
	}

	public static void execute(LevelAccessor world, Entity entity) {
		if (!(entity instanceof LivingEntity _entity) || _entity.m_9236_().m_5776_())
			return;
		double limb = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Limb;
		if (limb == 1)
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 1, false, false));
		else if (limb == 2)
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, false));
	}
}
