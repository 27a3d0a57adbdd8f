/*
 * Picks the next skill for a SatushiEntity at random and, when a pick is made, has the entity give
 * itself the cursed_technique effect through a server command. Each call first handles a skill
 * that is already set and lacks that effect, then makes a chain of random rolls. A roll can write
 * a new skill only while skill is 0, and it raises PRESS_Z from 0 to 1. Whenever PRESS_Z is 1, the
 * command runs and the flag goes back to 0. The skill, PRESS_Z, cnt5 and cnt6 values live in the
 * entity's persistent data, so they carry over between calls.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.SatushiEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class SatushiAIProcedure {
	public static void execute(LevelAccessor world, Entity sourceentity) {
		if (sourceentity == null)
			return;
		// A skill of exactly 120 skips the whole procedure, so no new skill is picked and no
		// effect is given while that value holds.
		if (sourceentity instanceof SatushiEntity && !(sourceentity.getPersistentData().m_128459_("skill") == 120)) {
			// A skill of 1 or more without the cursed technique effect gets one-tick cursed
			// technique and cooldown effects at amplifier 1, added only on the server side, and
			// PRESS_Z is reset to 0. Negative skills such as -98 never pass this test.
			if (sourceentity.getPersistentData().m_128459_("skill") >= 1 && (!(sourceentity instanceof LivingEntity _livEnt0 && _livEnt0.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())))) {
				if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 1, 1, false, false));
				if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 1, 1, false, false));
				sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
			}
			// The branches form one else-if chain and each test makes a fresh roll. Per call that
			// gives about 20% for this branch and 24% for the next, then 5.6% (0.8 × 0.7 × 0.1),
			// 7.56% and 34.3%, which leaves roughly 8.6% for none.
			if (Math.random() >= 0.8) {
				// A new skill is chosen here only when none is set. The nested rolls give about
				// 10%, 18% (0.9 × 0.2) and 21.6% (0.9 × 0.8 × 0.3), so roughly half of these calls
				// change nothing.
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					if (Math.random() >= 0.9) {
						// Picks a value from 105 to 106.
						sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), (int) (105), (int) (106)));
						// PRESS_Z is raised to 1 only from 0, so the block below runs the command
						// for this pick. Any other stored PRESS_Z value skips it.
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
						}
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							Entity _ent = sourceentity;
							MinecraftServer _mcServ = _ent.m_20194_();
							// The command runs only on the server and only when a server instance
							// exists. It runs as the entity at permission level 4 and gives it
							// cursed_technique for 10 seconds at amplifier 2, with particles
							// hidden.
							if (!_ent.m_9236_().m_5776_() && _mcServ != null)
								_mcServ.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _slevel ? _slevel : null, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _mcServ, _ent),
										"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
							// cnt5 is set to 11 and cnt6 to 6 before PRESS_Z returns to 0, so the
							// next call starts with the flag cleared.
							sourceentity.getPersistentData().m_128347_("cnt5", 11);
							sourceentity.getPersistentData().m_128347_("cnt6", 6);
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
						}
					} else if (Math.random() >= 0.8) {
						// 40% of this sub-branch picks -99 or -98; the rest picks a value from 105
						// to 3000.
						if (Math.random() < 0.4)
							sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), (int) (-99), (int) (-98)));
						else
							sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), (int) (105), (int) (3000)));
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
						}
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							Entity _ent = sourceentity;
							MinecraftServer _mcServ = _ent.m_20194_();
							if (!_ent.m_9236_().m_5776_() && _mcServ != null)
								_mcServ.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _slevel ? _slevel : null, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _mcServ, _ent),
										"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							// Unlike the 105–106 pick, this path leaves cnt5 and cnt6 unchanged.
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
						}
					} else if (Math.random() >= 0.7) {
						// Picks -97 or -96.
						sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), (int) (-97), (int) (-96)));
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
						}
						if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
							Entity _ent = sourceentity;
							MinecraftServer _mcServ = _ent.m_20194_();
							if (!_ent.m_9236_().m_5776_() && _mcServ != null)
								_mcServ.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _slevel ? _slevel : null, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _mcServ, _ent),
										"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
						}
					}
				}
			} else if (Math.random() >= 0.7) {
				// This branch sets a 105–106 skill only when none is set, and it neither raises
				// PRESS_Z nor runs the command.
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), (int) (105), (int) (106)));
				}
			} else if (Math.random() >= 0.9) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), (int) (-97), (int) (-96)));
					if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
						sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
					}
				}
				// This check sits outside the skill test, so a PRESS_Z of 1 left from an earlier
				// call also runs the command here even when skill is nonzero.
				if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
					Entity _ent = sourceentity;
					MinecraftServer _mcServ = _ent.m_20194_();
					if (!_ent.m_9236_().m_5776_() && _mcServ != null)
						_mcServ.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _slevel ? _slevel : null, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _mcServ, _ent), "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
					sourceentity.getPersistentData().m_128347_("cnt5", 11);
					sourceentity.getPersistentData().m_128347_("cnt6", 6);
					sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
				}
			} else if (Math.random() >= 0.85) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					// Picks a value from 605 to 618.
					sourceentity.getPersistentData().m_128347_("skill", Mth.m_216271_(RandomSource.m_216327_(), (int) (605), (int) (618)));
					if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
						sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
					}
				}
				if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
					Entity _ent = sourceentity;
					MinecraftServer _mcServ = _ent.m_20194_();
					if (!_ent.m_9236_().m_5776_() && _mcServ != null)
						_mcServ.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _slevel ? _slevel : null, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _mcServ, _ent), "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
					sourceentity.getPersistentData().m_128347_("cnt5", 11);
					sourceentity.getPersistentData().m_128347_("cnt6", 6);
					sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
				}
			} else if (Math.random() >= 0.2) {
				if (sourceentity.getPersistentData().m_128459_("skill") == 0) {
					// This most frequent branch uses the fixed skill -98 instead of a random
					// range.
					sourceentity.getPersistentData().m_128347_("skill", -98);
					if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 0) {
						sourceentity.getPersistentData().m_128347_("PRESS_Z", 1);
					}
				}
				if (sourceentity.getPersistentData().m_128459_("PRESS_Z") == 1) {
					Entity _ent = sourceentity;
					MinecraftServer _mcServ = _ent.m_20194_();
					if (!_ent.m_9236_().m_5776_() && _mcServ != null)
						_mcServ.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _slevel ? _slevel : null, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _mcServ, _ent), "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
					sourceentity.getPersistentData().m_128347_("cnt5", 11);
					sourceentity.getPersistentData().m_128347_("cnt6", 6);
					sourceentity.getPersistentData().m_128347_("PRESS_Z", 0);
				}
			}
		}
	}
}
