package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Hit handler for the Mahito technique (PlayerCurseTechnique2 == 15) with InfusedDomain set. The
 * victim and attacker checks are independent, so both can fire on one hit.
 */
public class Mahito3Procedure {

	public static void execute(LevelAccessor world, DamageSource damagesource, Entity entity, Entity sourceentity, double amount) {
		// All three are used without further checks below, so any null aborts the whole handler.
		if (damagesource == null || entity == null || sourceentity == null)
			return;

		/* Mahito Idle Transfiguration (damage scaled by the "mahito_idle_transfig" config multiplier):
		 * Reflection: when the victim is Mahito, 20% chance to deal five times the incoming damage back to the attacker.
		 * Anti-Heal: when the attacker is Mahito, 0.5% chance for the attacker to gain Anti-Heal for 2s.
		 * Finisher: target above 50% health gets stacking Fatigue; otherwise takes its health + 10 (max 80) as damage.
		 * Passive: 10% chance for Anti-Heal (2s) while Instant Spirit Body of Distorted Killing is active.
		 */
		if (((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 15)
				&& (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain) {

			// 20% Chance to reflect five times the incoming hit damage to the attacker.
			if (Math.random() <= 0.2) {
				// Dividing by 0.2 multiplies by five, so a 4-damage hit reflects 20.
				float _mahitoDmg = (float) (amount / 0.2);
				double _mahitoMult = ServerConfigRegistry.getDouble("Damage Multipliers.mahito_idle_transfig");
				// A zero, negative or exactly 1.0 multiplier leaves the damage unscaled rather
				// than zeroing it.
				if (_mahitoMult > 0 && _mahitoMult != 1.0)
					_mahitoDmg = (float) (_mahitoDmg * _mahitoMult);
				// The int cast truncates after scaling, so 7.5 becomes 7. The attacker is hurt
				// with the victim's own damage source.
				sourceentity.m_6469_(damagesource, (int) _mahitoDmg);
			}
		}

		if (((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 15)
				&& (sourceentity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain) {

			// Punishment Merge (Anti-Heal)
			if (Math.random() <= 0.005) {
				if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
					// 40 ticks is 2 s at amplifier 0, with particles hidden.
					_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.ANTI_HEAL.get(), 40, 0, false, false));
				}
			}

			// Finisher Merge
			if (entity instanceof LivingEntity target) {
				float hp = target.m_21223_();
				float maxHp = target.m_21233_();
				// Only health strictly above half gets Fatigue. With max 20 and health 10 the
				// finisher runs for 20 damage. A max health of 0 or less also takes the finisher.
				if (maxHp > 0 && hp > (maxHp * 0.5f)) {
					// High HP: Apply stacking Fatigue
					if (!target.m_9236_().m_5776_()) {
						MobEffectInstance _eff01 = target.m_21023_(JujutsucraftModMobEffects.FATIGUE.get())
								? target.m_21124_(JujutsucraftModMobEffects.FATIGUE.get())
								: null;
						// Each qualifying hit raises the level by one: no Fatigue gives amplifier
						// 1, and amplifier 2 becomes 3. The duration resets to 80 ticks (4 s).
						int _amp01 = _eff01 != null ? _eff01.m_19564_() : 0;
						target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 80, _amp01 + 1, false, false));
					}
				} else {
					// Low HP: Punishment (health + 10 Dmg, capped at 80)
					float finisher = Math.min(hp + 10f, 80f);
					// Health 5 gives 15 damage. Health 75 gives 85, capped to 80, before the
					// multiplier.
					double _mahMult = ServerConfigRegistry.getDouble("Damage Multipliers.mahito_idle_transfig");
					if (_mahMult > 0 && _mahMult != 1.0)
						finisher = (float) (finisher * _mahMult);
					// Unlike the reflection, this damage stays a float and is not truncated.
					target.m_6469_(damagesource, finisher);
				}
			}
		}

		// Passive Merge
		if (((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 15)
				&& (sourceentity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain) {
			// This is rolled separately from the 0.5% Anti-Heal above, so both can apply on one
			// hit.
			if (sourceentity instanceof LivingEntity && ((LivingEntity) sourceentity)
					.m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get())) {
				if (Math.random() <= 0.1) {
					if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
						_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.ANTI_HEAL.get(), 40, 0, false, false));
					}
				}
			}
		}
	}
}
