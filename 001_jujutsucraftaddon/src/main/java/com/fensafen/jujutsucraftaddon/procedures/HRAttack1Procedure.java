package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Technique key press with Heavenly Restriction (Maki, second technique -1): plays the first
 * attack animation. AttackAnimation is set to 1 and the ANIMATION_ONE effect runs for half a
 * second; its expiry resets AttackAnimation to 0.
 */
public class HRAttack1Procedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (!(entity instanceof LivingEntity _entity) || _entity.m_9236_().m_5776_())
			return;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			capability.AttackAnimation = 1;
			capability.syncPlayerVariables(entity);
		});
		_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.ANIMATION_ONE.get(), 10, 0, false, false));
	}
}
