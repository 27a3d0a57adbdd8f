/*
 * Drives the combat choices of an AngellEntity by writing numeric keys into its persistent data on
 * each call. A stored skill of 220 stops everything; otherwise a skill of 1 or more gets a
 * one-tick cursed technique and cooldown effect unless cursed technique is already active. A
 * separate roll then picks one of two weighted tables that, only while skill is 0, assign a new
 * skill value, often followed by a server command that grants cursed technique and resets PRESS_Z,
 * cnt5 and cnt6. The larger side of that roll also adds the infinity effect when it is missing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.AngellEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Holds one static procedure with no state of its own; everything it reads and writes lives in the
 * entity's persistent data.
 */
public class AIAngellProcedure {
	public static void execute(LevelAccessor world, Entity sourceentity) {
		if (sourceentity == null)
			return;
		if (sourceentity instanceof AngellEntity) {
			// A skill of exactly 220 suspends every decision below, including the infinity upkeep
			// at the end.
			if (sourceentity.getPersistentData().m_128459_("skill") != 220.0) {
				// Only skills of 1 and above qualify, so zero and the negative values chosen below
				// do not. The effect test keeps this from re-adding while cursed technique is
				// active.
				if (sourceentity.getPersistentData().m_128459_("skill") >= 1d
						&& !(sourceentity instanceof LivingEntity _livingEntity0 && _livingEntity0.m_21023_(Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())))))
				{
					// Both effects last one tick with amplifier 1 and are added only on the server
					// side.
					if ((sourceentity instanceof LivingEntity _entity) && !_entity.m_9236_().m_5776_())
						((LivingEntity) _entity).m_7292_(
								new MobEffectInstance(Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())), (int) 1, (int) 1, (false), (false)));
					if ((sourceentity instanceof LivingEntity _entity) && !_entity.m_9236_().m_5776_()) {
						_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get())), (int) 1, (int) 1, (false), (false)));
					}
					// Clears PRESS_Z so a later roll in this same call starts from 0.
					sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
				}
				// This roll is independent of the block above, so one call can both refresh
				// effects and pick a new skill. This side is taken 20% of the time.
				if (Math.random() >= 0.8) {
					// Each nested test is a fresh Math.random draw. 10% picks 204 to 206, then 0.9
					// × 0.2 = 18% uses the mixed table, then 0.9 × 0.8 × 0.3 = 21.6% picks -97 or
					// -96. The remaining 50.4% leaves skill at 0.
					if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
						if (Math.random() >= 0.9) {
							// The random helper includes both bounds, so this yields 204, 205 or
							// 206.
							sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 204, 206));
							// PRESS_Z is raised to 1 so the command block below runs; any value
							// other than 0 or 1 would skip it.
							if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0)
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
							if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
								{
									Entity _ent = sourceentity;
									if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
										// Grants cursed technique for 10 seconds at amplifier 2
										// with hidden particles through the command helper. It is
										// skipped on the client or when there is no server.
										ProcedureCommandHelper.runServerCommand(_ent, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
									}
								}
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
								// cnt5 and cnt6 get 11 and 6, and PRESS_Z ends at 0, cleared for
								// the next call.
								sourceentity.getPersistentData().m_128347_("cnt5", 11);
								sourceentity.getPersistentData().m_128347_("cnt6", 6);
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
							}
						} else if (Math.random() >= 0.8) {
							{
								// Within this 18% slot, 40% gives -99 or -98 and 60% gives 2812 to
								// 2815.
								if (Math.random() < 0.4) {
									sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -99, -98));
								} else {
									sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 2812, 2815));
								}
							}
							if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0)
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
							if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
								{
									Entity _ent = sourceentity;
									if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
										ProcedureCommandHelper.runServerCommand(_ent, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
									}
								}
								// Unlike the 204 to 206 branch, this path leaves cnt5 and cnt6
								// untouched.
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
							}
						} else if (Math.random() >= 0.7) {
							sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -97, -96));
							if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0)
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
							if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
								{
									Entity _ent = sourceentity;
									if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
										ProcedureCommandHelper.runServerCommand(_ent, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
									}
								}
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
							}
						}
					}
				} else {
					// This is the 80% side. Draws chain as follows: 30% sets 2815, then 0.7 × 0.1
					// = 7% picks -97 or -96, then 0.7 × 0.9 × 0.15 = 9.45% sets 206, then 0.7 ×
					// 0.9 × 0.85 × 0.8 = 42.84% sets -98. The last 10.71% changes nothing, and the
					// first slot runs no command.
					if (Math.random() >= 0.7) {
						if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
							sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 2815, 2815));
						}
					} else if (Math.random() >= 0.9) {
						if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
							sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), -97, -96));
							if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0)
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
						}
						// This test sits outside the skill check, so a PRESS_Z already at 1 fires
						// the command even when skill was nonzero.
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							{
								Entity _ent = sourceentity;
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
									ProcedureCommandHelper.runServerCommand(_ent, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
								}
							}
							sourceentity.getPersistentData().m_128347_("cnt5", 11);
							sourceentity.getPersistentData().m_128347_("cnt6", 6);
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
						}
					} else if (Math.random() >= 0.85) {
						if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
							sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(Objects.requireNonNull(RandomSource.m_216327_())), 206, 206));
							if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0)
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
						}
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							{
								Entity _ent = sourceentity;
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
									ProcedureCommandHelper.runServerCommand(_ent, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
								}
							}
							sourceentity.getPersistentData().m_128347_("cnt5", 11);
							sourceentity.getPersistentData().m_128347_("cnt6", 6);
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
						}
					} else if (Math.random() >= 0.2) {
						if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
							sourceentity.getPersistentData().m_128347_("skill", -98);
							if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0)
								sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
						}
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							{
								Entity _ent = sourceentity;
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
									ProcedureCommandHelper.runServerCommand(_ent, ("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
								}
							}
							sourceentity.getPersistentData().m_128347_("cnt5", 11);
							sourceentity.getPersistentData().m_128347_("cnt6", 6);
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
						}
					}
					// This runs on every pass through the 80% side, whichever slot was drawn. The
					// effect is added only when missing, with duration -1 and amplifier 254, and
					// only on the server.
					if (!(sourceentity instanceof LivingEntity _livingEntity1 && _livingEntity1.m_21023_(Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.INFINITY_EFFECT.get()))))) {
						if ((sourceentity instanceof LivingEntity _entity) && !_entity.m_9236_().m_5776_())
							((LivingEntity) _entity).m_7292_(
									new MobEffectInstance(Objects.requireNonNull(Objects.requireNonNull(JujutsucraftModMobEffects.INFINITY_EFFECT.get())), (int) -1, (int) 254, (false), (false)));
					}
				}
			}
		}
	}
}
