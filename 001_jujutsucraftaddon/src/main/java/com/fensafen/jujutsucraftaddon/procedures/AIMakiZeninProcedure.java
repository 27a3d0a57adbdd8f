/*
 * Picks a random skill for a MakiPreparationEntity on each call, using the entity's persistent
 * data as shared state. When skill is 1 or more but the cursed-technique effect is gone, it first
 * applies one-tick cursed-technique and cooldown effects and resets PRESS_Z. A chain of
 * independent random rolls then picks a new negative skill code, but only while skill is 0. Most
 * branches use PRESS_Z as a flag that lasts one call: it is raised to 1, a command grants the
 * cursed-technique effect, cnt5 and cnt6 may be loaded, and PRESS_Z drops back to 0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.MakiPreparationEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AIMakiZeninProcedure {

	public static void execute(LevelAccessor world, Entity sourceentity) {
		// Returning early here means none of the persistent-data reads below ever see a null
		// entity.
		if (sourceentity == null)
			return;
		// Only Maki entities act, and a skill value of exactly 220 turns off the whole routine for
		// that call.
		if (sourceentity instanceof MakiPreparationEntity && (sourceentity.getPersistentData().m_128459_("skill") != 220)) {
			// The test needs skill to be 1 or more, and this method only ever writes negative
			// codes, so the test only reacts to values it did not set. The effects last one tick
			// at amplifier 1 and are neither ambient nor visible.
			if ((Objects.requireNonNull(sourceentity.getPersistentData()).m_128459_("skill") >= 1) && !(((sourceentity instanceof LivingEntity _livEnt21) ? _livEnt21.m_21023_((Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) : false))) {
				// Effects are added only when the level is not client side.
				if (((sourceentity instanceof LivingEntity _entity) && !_entity.m_9236_().m_5776_())) {
 					_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), (int) 1, (int) 1, (boolean) false, (boolean) false));
				}
				if (((sourceentity instanceof LivingEntity _entity) && !_entity.m_9236_().m_5776_())) {
					_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get()), (int) 1, (int) 1, (boolean) false, (boolean) false));
				}
				sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
			}
			// Outer roll from independent Math.random() draws: this branch runs 20% of the time,
			// the next 0.8*0.3 = 24%, then 5.6%, 7.56% and 34.27%, and about 8.6% of calls change
			// nothing here.
			if (Math.random() >= 0.8) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					// Inner roll, reached only while skill is 0: 10% take this path, 0.9*0.2 = 18%
					// the next, 0.72*0.3 = 21.6% the last, and the other 50.4% leave skill at 0.
					if (Math.random() >= 0.9) {
						// Mth.nextInt includes both ends, so skill becomes -97 or -96.
						sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
						// PRESS_Z is raised only from 0. The check below therefore fires for a
						// flag of 0 or 1, but not for any other stored value.
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
						}
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							// The command needs the server side and a running server. It grants
							// the cursed-technique effect for 10 seconds at amplifier 2, with
							// particles hidden.
							if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
								ProcedureCommandHelper.runServerCommand((Entity) sourceentity, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
							// cnt5 and cnt6 are set to 11 and 6 before PRESS_Z goes back to 0.
							sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
							sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
						}
					} else if (Math.random() >= 0.8) {
						// A 40% sub-roll picks -99 or -98; otherwise skill gets -97 or -96.
						if ((Math.random() < 0.4)) {
							sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -99, -98));
						} else {
							sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
						}
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
						}
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
								ProcedureCommandHelper.runServerCommand((Entity) sourceentity, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
						}
					} else if (Math.random() >= 0.7) {
						sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
						}
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
								ProcedureCommandHelper.runServerCommand((Entity) sourceentity, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
						}
					}
				}
			} else if (Math.random() >= 0.7) {
				// This branch only sets skill; it does not touch PRESS_Z or run the command.
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
				}
			} else if (Math.random() >= 0.9) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
					if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
						sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
					}
				}
				// This flag check sits outside the skill test. A PRESS_Z already at 1 therefore
				// still fires the command even when skill was not 0.
				if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
					if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
						ProcedureCommandHelper.runServerCommand((Entity) sourceentity, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
					sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
					sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
					sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
				}
			} else if (Math.random() >= 0.85) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					// The range -98 to -96 gives three possible codes here instead of two.
					sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -98, -96));
					if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
						sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
					}
				}
				if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
					if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
						ProcedureCommandHelper.runServerCommand((Entity) sourceentity, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
					sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
					sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
					sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
				}
			} else if (Math.random() >= 0.2) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					// The most likely active branch, at about 34%, uses the fixed code -98.
					sourceentity.getPersistentData().m_128347_("skill", (double) -98);
					if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
						sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
					}
				}
				if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
					if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
						ProcedureCommandHelper.runServerCommand((Entity) sourceentity, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
					sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
					sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
					sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
				}
			}
		}
	}
}
