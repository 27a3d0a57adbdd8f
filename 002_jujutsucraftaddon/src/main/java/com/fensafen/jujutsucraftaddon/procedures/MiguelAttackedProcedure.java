/*
 * Builds a per-attacker stack counter in sourceentity's persistent data, rising by one per call up
 * to 20. The counter sets how much curse power is drained from sourceentity and how strong its
 * Weakness is. Three independent random rolls may then raise Weakness on sourceentity, or Guard or
 * Strength on entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Miguel → on hurt: +1 stack on attacker (max 20).
 * effects: -(2 + stacks) cursePower on attacker, Weakness on attacker, 20% Guard on self,
 *          10% extra Weakness on attacker, 10% Strength on self.
 */
public class MiguelAttackedProcedure {

	public static void execute(LevelAccessor world,
			Entity entity,
			Entity sourceentity) {
		// Both entities are required, because stacks and drains land on sourceentity while Guard
		// and Strength land on entity.
		if (entity == null || sourceentity == null) return;

		// ── Increment stack ───────────────────────────────────────────────
		int stacks = sourceentity.getPersistentData().m_128451_("jjku_miguel_stacks");
		// Once the counter reaches 20, each further call keeps it at 20.
		stacks = Math.min(20, stacks + 1);
		sourceentity.getPersistentData().m_128405_("jjku_miguel_stacks", stacks);

		// ── Apply effects ─────────────────────────────────────────────────

		// -(2 + stacks) cursePower
		double drain = 2 + stacks;
		{
			// The drain is 2 + stacks, so the first call drains 3 and the twentieth and later
			// calls drain 22. If the capability is absent, the read uses a new PlayerVariables and
			// the ifPresent write below is skipped.
			double _setval = sourceentity
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower - drain;
			sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(
					capability -> {
						// Clamped so curse power never goes below 0.
						capability.PlayerCursePower = Math.max(0.0, _setval);
						capability.syncPlayerVariables(sourceentity);
					});
		}

		// Weakness on attacker, scaled by stacks (amplifier capped at 4)
		if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			// The amplifier is stacks / 4, capped at 4: stacks 1–3 give 0, 4–7 give 1, and 16–20
			// give 4.
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, Math.min(4, stacks / 4), false, false));
		}

		// 10% extra Weakness on attacker
		if (Math.random() < 0.1f) {
			if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
				MobEffectInstance _eff1 = _entity.m_21023_(MobEffects.f_19613_)
						? _entity.m_21124_(MobEffects.f_19613_) : null;
				// Reads the Weakness currently on the attacker, which includes the one just
				// applied, and adds 1. At 8 stacks the base amplifier 2 becomes 3 for 100 ticks.
				int _amp1 = _eff1 != null ? _eff1.m_19564_() : 0;
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
						100, _amp1 + 1, false, false));
			}
		}
		// 20% Guard on self
			if (Math.random() < 0.2f) {
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
					MobEffectInstance _eff0 = _entity.m_21023_(JujutsucraftModMobEffects.GUARD.get())
							? _entity.m_21124_(JujutsucraftModMobEffects.GUARD.get()) : null;
					// The Guard amplifier grows by 1 per proc with no cap and lasts 40 ticks.
					int _amp0 = _eff0 != null ? _eff0.m_19564_() : 0;
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.GUARD.get(),
							40, _amp0 + 1, false, false));
				}
		}

		// ── 10% Strength on self for 5s (+1 amplifier per proc, capped at 3) ──
		if (Math.random() < 0.1f) {
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
				MobEffectInstance _eff2 = _entity.m_21023_(MobEffects.f_19600_)
						? _entity.m_21124_(MobEffects.f_19600_) : null;
				int _amp2 = _eff2 != null ? _eff2.m_19564_() : 0;
				// Capped at 3, so repeated procs never raise Strength above that amplifier.
				int nextAmp = Math.min(_amp2 + 1, 3);
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, nextAmp, false, false));
			}
		}
	}
}
