/*
 * Picks random skills for SukunaFushiguroEntity, SukunaMangaEntity, HusseinDongEntity and
 * IronkkEntity sources, using the same branch layout as the Maki routine but with a mix of
 * positive and negative skill codes. The source's persistent data carries the state: skill, the
 * PRESS_Z flag, and cnt5 and cnt6. If skill is 1 or more without the cursed-technique effect,
 * one-tick cursed-technique and cooldown effects are applied first. Then independent random rolls
 * choose a new code, but only while skill is 0, and most branches run a command that grants the
 * cursed-technique effect.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.HusseinDongEntity;
import com.fensafen.jujutsucraftaddon.entity.IronkkEntity;
import com.fensafen.jujutsucraftaddon.entity.SukunaFushiguroEntity;
import com.fensafen.jujutsucraftaddon.entity.SukunaMangaEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class AIMegunasProcedure {

	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		// Both entities must be non-null, although only sourceentity is read after this check.
		if (entity == null || sourceentity == null)
			return;
		// Any of the four listed types qualifies. A skill of exactly 220 skips the whole routine.
		if ((sourceentity instanceof SukunaFushiguroEntity || sourceentity instanceof SukunaMangaEntity || sourceentity instanceof HusseinDongEntity || sourceentity instanceof IronkkEntity) && (sourceentity.getPersistentData().m_128459_("skill") != 220)) {
			// The codes 105 to 107 and 605 to 618 chosen below do pass this >= 1 test. If such a
			// skill is set but the cursed-technique effect is missing on a later call, that call
			// applies the one-tick effects at amplifier 1 and resets PRESS_Z.
			if ((Objects.requireNonNull(sourceentity.getPersistentData()).m_128459_("skill") >= 1) && !(((sourceentity instanceof LivingEntity _livEnt36) ? _livEnt36.m_21023_((Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) : false))) {
				// Effects are added only when the level is not client side.
				if (((sourceentity instanceof LivingEntity _entity) && !_entity.m_9236_().m_5776_())) {
 					_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), (int) 1, (int) 1, (boolean) false, (boolean) false));
				}
				if (((sourceentity instanceof LivingEntity _entity) && !_entity.m_9236_().m_5776_())) {
					_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get()), (int) 1, (int) 1, (boolean) false, (boolean) false));
				}
				sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
			}
			// The outer roll splits calls about 20%, 24%, 5.6%, 7.56% and 34.27% across the
			// branches in order, and about 8.6% of calls fall through unchanged.
			if (Math.random() >= 0.8) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					// Reached only while skill is 0: 10% take this path, 18% the next and 21.6%
					// the last, and the rest leave skill at 0.
					if (Math.random() >= 0.9) {
						// Mth.nextInt includes both ends, so this yields 105, 106 or 107.
						sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 105, 107));
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
						}
						// The flag was just raised from 0, so this runs unless PRESS_Z held some
						// value other than 0 or 1.
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							// The command runs only server side with a live server. It grants the
							// cursed-technique effect for 10 seconds at amplifier 2 with hidden
							// particles.
							if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
								ProcedureCommandHelper.runServerCommand((Entity) sourceentity, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
							// cnt5 and cnt6 are set to 11 and 6, and then the flag is cleared.
							sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
							sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
							sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
						}
					} else if (Math.random() >= 0.8) {
						// A 40% sub-roll picks -99 or -98; otherwise skill gets one of the
						// fourteen codes from 605 to 618.
						if ((Math.random() < 0.4)) {
							sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -99, -98));
						} else {
							sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 605, 618));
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
				// This branch only sets skill, here to 105 or 106; PRESS_Z and the command are
				// left alone.
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 105, 106));
				}
			} else if (Math.random() >= 0.9) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
					if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
						sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (1));
					}
				}
				// This check is outside the skill test, so a PRESS_Z left at 1 fires the command
				// even when skill was not 0.
				if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
					if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
						ProcedureCommandHelper.runServerCommand((Entity) sourceentity, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
					sourceentity.getPersistentData().m_128347_("cnt5", (double) (11));
					sourceentity.getPersistentData().m_128347_("cnt6", (double) (6));
					sourceentity.getPersistentData().m_128347_("PRESS_Z", (double) (0));
				}
			} else if (Math.random() >= 0.85) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					// The 605 to 618 range reappears here, at about 7.56% of calls.
					sourceentity.getPersistentData().m_128347_("skill", (double) Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 605, 618));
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
					// The most common active branch always writes the fixed code -98.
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
