/*
 * Decides, on each call, whether a KashimoFemboyEntity should begin a move by storing a number
 * under "skill" in its persistent data. Entities of other types, or a skill of 2920, make it
 * return without change. When skill is already 1 or more and the cursed technique effect is
 * absent, it first adds brief cursed technique and cooldown effects and resets PRESS_Z. Fresh
 * random rolls then choose a value, mostly only when skill is 0. Apart from the plain 715 to 717
 * pick in the lower half, each choice raises PRESS_Z to 1, has the helper issue an effect command
 * on the server, and returns PRESS_Z to 0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.KashimoFemboyEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AIKashimoFemProcedure {
	public static void execute(LevelAccessor world, Entity sourceentity) {
		if (sourceentity == null)
			return;
		// Only the entity type and the 2920 value gate the work, since null was rejected just
		// above.
		if (((sourceentity instanceof KashimoFemboyEntity) && (sourceentity.getPersistentData().m_128459_("skill") != (double) 2920))) {
			// The skill tested here is the one stored by an earlier call. A new value written
			// further down is only acted on next call. The effects are given for duration 1 at
			// amplifier 1, not ambient and not visible.
			if ((sourceentity.getPersistentData().m_128459_("skill") >= 1)
					&& !((sourceentity instanceof LivingEntity _livEnt ? _livEnt.m_21023_((Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) : false))) {
				if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), (int) 1, (int) 1, (false), (false)));
				if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get()), (int) 1, (int) 1, (false), (false)));
				// Resetting PRESS_Z here lets a later branch in the same call raise it from 0 to 1
				// and reach the command.
				sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 0);
			}
			// Each Math.random() is a new draw, so the chained thresholds multiply: 20% of calls
			// take this upper half and 80% the lower half, regardless of skill.
			if ((Math.random() >= 0.8)) {
				// Nothing in the upper half happens unless skill is 0. Per call, the 705 to 717
				// pick comes up 2% of the time, the mixed pick 3.6%, and -97 or -96 4.32%.
				if ((sourceentity.getPersistentData().m_128459_("skill") == (double) 0)) {
					// Odds within this 20%: 10% picks from 705-717, 18% the mixed pick, 21.6%
					// -97/-96, and 50.4% change nothing.
					if ((Math.random() >= 0.9)) {
						// Both bounds can come up, giving one of thirteen values from 705 to 717.
						sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 705, 717)));
						// PRESS_Z only moves up from 0. A value other than 0 or 1 makes the check
						// below fail, so no command is run.
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 0)) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
						}
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 1)) {
							{
								Entity _ent = (sourceentity);
								// This runs only on the server side with a server present. The
								// command grants cursed_technique for 10 seconds at amplifier 2
								// with particles hidden.
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
									com.fensafen.jujutsucraftaddon.procedures.ProcedureCommandHelper.runServerCommand(_ent, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							}
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
							// Among the upper-half branches, only this one writes cnt5 as 11 and
							// cnt6 as 6. PRESS_Z finishes at 0 for the next call.
							sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
							sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 0);
						}
					} else if ((Math.random() >= 0.8)) {
						// The mixed pick splits again: 40% gives -99 or -98 (1.44% per call), and
						// 60% gives one of 705 to 710 (2.16% per call).
						if ((Math.random() < 0.4)) {
							sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -99, -98)));
						} else {
							sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 705, 710)));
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
				// A skill of 0 becomes 715, 716 or 717, with no PRESS_Z change or command. Per
				// call this happens 24% of the time (0.8 x 0.3).
				if ((Math.random() >= 0.7)) {
					if ((sourceentity.getPersistentData().m_128459_("skill") == (double) 0)) {
						sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 715, 717)));
					}
				} else if ((Math.random() >= 0.9)) {
					if ((sourceentity.getPersistentData().m_128459_("skill") == (double) 0)) {
						sourceentity.getPersistentData().m_128347_("skill", (Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96)));
						if ((sourceentity.getPersistentData().m_128459_("PRESS_Z") == (double) 0)) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) 1);
						}
					}
					// This test is outside the skill check. When skill was nonzero but PRESS_Z
					// already held 1, the command and the counter writes still happen. The branch
					// is reached 5.6% of calls (0.8 x 0.7 x 0.1).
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
						// The pick can be -98, -97 or -96. This branch is reached in 7.56% of
						// calls (0.8 x 0.7 x 0.9 x 0.15).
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
						// Always -98 here, without a random pick.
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
