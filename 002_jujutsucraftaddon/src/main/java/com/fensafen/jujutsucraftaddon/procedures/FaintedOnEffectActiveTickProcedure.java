/*
 * On each call during the fainted effect, loops the fainted animation for a client player on the
 * client side, and on the server reapplies six endless, hidden effects to a living entity. The
 * first two are vanilla effects pinned at amplifier 254. The four jujutsucraft effects are each
 * set one amplifier above the level the entity already has, so repeated calls raise them step by
 * step.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.PlayerAnimationHelper;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class FaintedOnEffectActiveTickProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Only a client-side player gets the animation; the effect calls below are skipped on the
		// client.
		if (world.m_5776_() && entity instanceof AbstractClientPlayer player) {
			PlayerAnimationHelper.play(player, new ResourceLocation("jujutsucraftaddon", "fainted"), true);
		}
		// Amplifier 254 shows as level 255, and a duration of -1 keeps the effect endless.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, -1, 254, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, -1, 254, (false), (false)));
		// The new amplifier is the current one plus one, or 1 when the effect is absent. For
		// example, with COOLDOWN_TIME at amplifier 2, a call applies 3 and the next call applies
		// 4. The same rule holds for the three effects below.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), -1, (_entity.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()) ? _entity.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19564_() : 0) + 1, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), -1, (_entity.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()) ? _entity.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()).m_19564_() : 0) + 1, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), -1, (_entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()) ? _entity.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19564_() : 0) + 1, (false), (false)));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), -1, (_entity.m_21023_(JujutsucraftModMobEffects.FATIGUE.get()) ? _entity.m_21124_(JujutsucraftModMobEffects.FATIGUE.get()).m_19564_() : 0) + 1, (false), (false)));
	}
}
