/*
 * Adds on-hit effects for an entity whose PlayerCurseTechnique2 is 15 and whose addon
 * InfusedDomain flag is set. The first check looks at the damaged entity and may strike back at
 * the attacker. The other three look at the attacker and may give the attacker Anti-Heal, or
 * fatigue or finish the target. Each check rereads both capabilities and rolls its own
 * Math.random(), so any mix of them can fire on one hit.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class Mahito3Procedure {
	/**
	 * Four independent checks per hit; all but the finisher are chance rolls. The first keys on
	 * the damaged entity, the rest on the attacker.
	 */
	public static void execute(LevelAccessor world, DamageSource damagesource, Entity entity, Entity sourceentity, double amount) {
		if (damagesource == null || entity == null || sourceentity == null)
			return;
		if ((entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 15
				&& (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain && Math.random() <= 0.2) {
			// Dividing by 0.2 multiplies by five, so a 4-damage hit returns 20 before the
			// multiplier. The value is truncated to int at the hurt call, so 16.5 becomes 16.
			float mahitoDmg = (float) (amount / 0.2);
			mahitoDmg *= GameChangeManager.getDamageMult("mahito_idle_transfig");
			sourceentity.m_6469_(damagesource, (int) mahitoDmg);
		}
		if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 15
				&& (sourceentity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain && Math.random() <= 0.005) {
			// This is a 0.5% roll, and the 40-tick Anti-Heal goes on the attacker itself, not the
			// target.
			if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftaddonModMobEffects.ANTI_HEAL.get(), 40, 0, false, false));
		}
		if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 15
				&& (sourceentity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain && entity instanceof LivingEntity target) {
			float hp = target.m_21223_();
			float maxHp = target.m_21233_();

			// A target with zero max health skips this branch and takes the finisher. For example,
			// a target at 60 of 100 HP is fatigued, while one at exactly 50 is finished.
			if (maxHp > 0 && hp > maxHp * 0.5f) {
				// Target still has more than 50% HP — stack Fatigue instead of dealing finisher damage.
				if (!target.m_9236_().m_5776_()) {
					MobEffectInstance fatigue = target.m_21023_(JujutsucraftModMobEffects.FATIGUE.get())
							? target.m_21124_(JujutsucraftModMobEffects.FATIGUE.get()) : null;
					// The amplifier grows by one on each qualifying hit and the duration resets to
					// 80 ticks. With no Fatigue the amplifier becomes 1, and amplifier 2 becomes
					// 3.
					int amp = (fatigue != null ? fatigue.m_19564_() : 0);
					target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 80, amp + 1, false, false));
				}
			} else {
				// Finisher: target at or below 50% HP — current HP + 10, capped at 80, then scaled by the game-change multiplier.
				float finisher = Math.min(hp + 10f, 80f);
				// For example, 30 HP gives min(40, 80) = 40 before the multiplier. The cap of 80
				// applies from 70 HP upward.
				finisher *= GameChangeManager.getDamageMult("mahito_idle_transfig");
				target.m_6469_(damagesource, finisher);
			}
		}
		// Unlike the 0.5% roll above, this 10% roll requires the attacker to carry the instant
		// spirit body effect. Both rolls can fire on the same hit.
		if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 15
				&& (sourceentity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).InfusedDomain && sourceentity instanceof LivingEntity
				&& ((LivingEntity) sourceentity).m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get()) && Math.random() <= 0.1) {
			if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftaddonModMobEffects.ANTI_HEAL.get(), 40, 0, false, false));
		}
	}
}
