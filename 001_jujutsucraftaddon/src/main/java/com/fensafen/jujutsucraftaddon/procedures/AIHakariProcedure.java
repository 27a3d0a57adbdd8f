/*
 * Decides, on each call, whether a HakariEntity should start a new move by writing a number into
 * "skill" in its persistent data. It does nothing for other entities or while skill holds 2920. If
 * skill is already at least 1 and the cursed technique effect is missing, it first applies short
 * cursed technique and cooldown effects and clears PRESS_Z. A chain of fresh Math.random() rolls
 * then picks a value, mostly only when skill is 0. Except for the plain 2906 pick in the lower
 * half, each pick raises PRESS_Z to 1, has the helper run an effect command on the server, and
 * drops PRESS_Z back to 0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.HakariEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AIHakariProcedure {
	public static void execute(LevelAccessor world, Entity sourceentity) {
		if (sourceentity == null)
			return;
		// A null entity has already returned above, so only the entity type and the 2920 value
		// decide whether anything happens.
		if (((sourceentity instanceof HakariEntity) && (sourceentity.getPersistentData().m_128459_("skill") != (double) 2920))) {
			// This check reads skill as an earlier call left it. A value chosen further down in
			// this call is only seen here on the next call. Both effects use duration 1 and
			// amplifier 1, with ambient and visible both false.
			if ((sourceentity.getPersistentData().m_128459_("skill") >= 1)
					&& !((sourceentity instanceof LivingEntity _livEnt ? _livEnt.m_21023_((Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) : false))) {
				if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), (int) 1, (int) 1, (false), (false)));
				if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get()), (int) 1, (int) 1, (false), (false)));
				// Because PRESS_Z is cleared here, a branch later in this same call finds it at 0
				// and raises it to 1, so the command path can run.
				sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 0);
			}
			// Each Math.random() call draws a new number, so nested thresholds multiply. Per call,
			// this upper half is taken 20% of the time and the lower half 80%, whatever skill
			// holds.
			if ((Math.random() >= 0.8)) {
				// The whole upper half changes nothing unless skill is 0. Per call it gives 2904
				// or 2905 at 2% (0.2 x 0.1), the mixed pick at 3.6% and -97 or -96 at 4.32% (0.2 x
				// 0.9 x 0.8 x 0.3).
				if ((sourceentity.getPersistentData().m_128459_("skill") == (double) 0)) {
					if ((Math.random() >= 0.9)) {
						// The random pick includes both bounds, so skill becomes 2904 or 2905,
						// stored as a double.
						sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 2904, 2905)));
						// PRESS_Z is raised only from 0. The check below therefore passes when it
						// held 0 or 1, and it skips the command for any other value.
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 0)) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
						}
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 1)) {
							{
								Entity _ent = (sourceentity);
								// The command runs only on the server side and only when a server
								// is present. It gives the entity cursed_technique for 10 seconds
								// at amplifier 2 with particles hidden.
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
									com.fensafen.jujutsucraftaddon.procedures.ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							}
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
							// In the upper half, only this branch sets cnt5 to 11 and cnt6 to 6.
							// PRESS_Z is left at 0 for the next call.
							sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
							sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 0);
						}
					} else if ((Math.random() >= 0.8)) {
						// A fresh roll splits the 3.6%: 40% gives -99 or -98 (1.44% per call), and
						// 60% gives 2905 or 2906 (2.16% per call).
						if ((Math.random() < 0.4)) {
							sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -99, -98)));
						} else {
							sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 2905, 2906)));
						}
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 0)) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
						}
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 1)) {
							{
								Entity _ent = (sourceentity);
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
									com.fensafen.jujutsucraftaddon.procedures.ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							}
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 0);
						}
					} else if ((Math.random() >= 0.7)) {
						sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96)));
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 0)) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
						}
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 1)) {
							{
								Entity _ent = (sourceentity);
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
									com.fensafen.jujutsucraftaddon.procedures.ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							}
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 0);
						}
					}
				}
			} else {
				// Only a skill of 0 is replaced. The one-value range always yields 2906, and no
				// PRESS_Z change or command follows. Per call this is 24% (0.8 x 0.3).
				if ((Math.random() >= 0.7)) {
					if ((sourceentity.getPersistentData().m_128459_("skill") == (double) 0)) {
						sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 2906, 2906)));
					}
				} else if ((Math.random() >= 0.9)) {
					if ((sourceentity.getPersistentData().m_128459_("skill") == (double) 0)) {
						sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96)));
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 0)) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
						}
					}
					// This check sits outside the skill test. If skill was nonzero but PRESS_Z
					// already held 1, the command and the counter writes still run. Per call this
					// branch is reached 5.6% of the time (0.8 x 0.7 x 0.1).
					if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 1)) {
						{
							Entity _ent = (sourceentity);
							if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
								com.fensafen.jujutsucraftaddon.procedures.ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
						}
						sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
						sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
						sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 0);
					}
				} else if ((Math.random() >= 0.85)) {
					if ((sourceentity.getPersistentData().m_128459_("skill") == (double) 0)) {
						// Three values are possible: -98, -97 or -96. Per call this branch is
						// reached 7.56% of the time (0.8 x 0.7 x 0.9 x 0.15).
						sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -98, -96)));
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 0)) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
						}
					}
					if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 1)) {
						{
							Entity _ent = (sourceentity);
							if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
								com.fensafen.jujutsucraftaddon.procedures.ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
						}
						sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
						sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
						sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 0);
					}
				} else if ((Math.random() >= 0.2)) {
					if ((sourceentity.getPersistentData().m_128459_("skill") == (double) 0)) {
						// A fixed -98, with no random pick.
						sourceentity.getPersistentData().m_128347_("skill", (double) (-98));
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 0)) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
						}
					}
					if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 1)) {
						{
							Entity _ent = (sourceentity);
							if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
								com.fensafen.jujutsucraftaddon.procedures.ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
						}
						sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
						sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
						sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 0);
					}
				}
			}
		}
	}
}
