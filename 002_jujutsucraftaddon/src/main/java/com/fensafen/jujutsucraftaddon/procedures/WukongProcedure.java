/*
 * Applies a hit reaction between a struck entity and its striker, branching on a boolean "Mode"
 * flag in the tag of the striker's main-hand item. With the flag set, the struck entity gets
 * anti-heal plus stacked poison and weakness, the striker gets stacked strength, and 10 base
 * damage is dealt. Without it, the striker gets stacked strength and speed, the struck entity gets
 * stacked weakness, and 5 base damage is dealt. Both paths scale the damage by the same server
 * config multiplier.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class WukongProcedure {
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		// A non-living striker is read as holding the empty stack, and a tag without a "Mode" key
		// reads as false, so such strikers always take the else branch.
		if ((sourceentity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41784_().m_128471_("Mode")) {
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.ANTI_HEAL.get(), 60, 1, false, false));
			// Each stacked effect lasts 60 ticks with hidden particles, one level above what the
			// struck entity already has: no poison gives amplifier 1, and poison at amplifier 2
			// gives 3.
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60,
						((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19614_)) ? _livEnt.m_21124_(MobEffects.f_19614_).m_19564_() : 0) + 1, false, false));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60,
						((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19613_)) ? _livEnt.m_21124_(MobEffects.f_19613_).m_19564_() : 0) + 1, false, false));
			// The striker's new strength level is counted from the struck entity's current
			// strength, not from the striker's own.
			if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60,
						((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)) ? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_() : 0) + 1, false, false));
			{
				float _wukongDmg = (float) 10;
				double _wukongMult = ServerConfigRegistry.getDouble("Damage Multipliers.wukong_reflection");
				// A zero, negative or exactly 1 multiplier leaves the base as is; 1.5 turns 10
				// into 15.
				if (_wukongMult > 0 && _wukongMult != 1)
					_wukongDmg = (float) (_wukongDmg * _wukongMult);
				// The jujutsucraft:damage_curse type is looked up from the registry, and unlike
				// the effects, this damage is dealt without a client-side check.
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse")))), (_wukongDmg));
			}
		} else {
			if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 60,
						((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_)) ? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_() : 0) + 1, false, false));
			if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60,
						((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19596_)) ? _livEnt.m_21124_(MobEffects.f_19596_).m_19564_() : 0) + 1, false, false));
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60,
						((entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19613_)) ? _livEnt.m_21124_(MobEffects.f_19613_).m_19564_() : 0) + 1, false, false));
			{
				// Same scaling as the Mode branch from a base of 5, so a 2.0 multiplier gives 10.
				float _wukongDmg = (float) 5;
				double _wukongMult = ServerConfigRegistry.getDouble("Damage Multipliers.wukong_reflection");
				if (_wukongMult > 0 && _wukongMult != 1)
					_wukongDmg = (float) (_wukongDmg * _wukongMult);
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse")))), (_wukongDmg));
			}
		}
	}
}
