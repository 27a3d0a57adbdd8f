/*
 * Picks the next skill for a YutaCullingGamesEntity by writing numbers into its persistent data
 * under "skill", "PRESS_Z", "cnt5" and "cnt6". It acts only when LocatePartialSource.execute
 * returns true and the stored skill is not 520. A running positive skill without the
 * cursed-technique effect first gets one-tick cursed-technique and cooldown effects. An idle
 * entity (skill 0) may then get a random skill code through a chain of independent Math.random
 * draws. Most picks also run a server command that grants the cursed-technique effect.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.YutaCullingGamesEntity;

import java.util.Objects;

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
import net.minecraft.world.phys.Vec2;

public class YutaAIProcedure {
	/**
	 * Both arguments must be non-null; the world is passed only to LocatePartialSource.execute,
	 * and everything else goes through the entity and its own level.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world == null) {
			return;
		}
		if (LocatePartialSource.execute(world, entity)) {
			if (entity instanceof YutaCullingGamesEntity) {
				// A skill of 520 makes the whole call do nothing.
				if (!(entity.getPersistentData().m_128459_("skill") == 520)) {
					// Only positive skills count here, so the negative codes chosen below never
					// trigger this refresh, and an entity already carrying the effect is skipped.
					if (entity.getPersistentData().m_128459_("skill") >= 1 && !((entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) : false))) {
						// Effects are added only on the server side, each for 1 tick at amplifier
						// 1 with the ambient and visible flags off.
						if (entity instanceof LivingEntity _entity)
							if (!_entity.m_9236_().m_5776_())
								_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), 1, 1, (false), (false)));
						if (entity instanceof LivingEntity _entity)
							if (!_entity.m_9236_().m_5776_())
								_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), 1, 1, (false), (false)));
						// PRESS_Z returns to 0 after the refresh.
						entity.getPersistentData().m_128347_("PRESS_Z", 0);
					}
					// Each Math.random() is a fresh draw, so this branch is taken 20% of the time
					// and every nested threshold applies to its own draw.
					if (Math.random() >= 0.8) {
						// For an idle entity in this branch: 10% picks 105 or 106, 0.9×0.2 = 18%
						// picks -99..-98 or 206..208, 0.9×0.8×0.3 = 21.6% picks -97 or -96, and
						// the other 50.4% leaves skill at 0.
						if (entity.getPersistentData().m_128459_("skill") == 0) {
							if (Math.random() >= 0.9) {
								// Mth.nextInt includes both bounds, so this yields 105 or 106,
								// stored as a double.
								entity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 105, 106));
								// PRESS_Z is raised only from 0; if it holds any value other than
								// 0 or 1, the command block below is skipped.
								if (entity.getPersistentData().m_128459_("PRESS_Z") == 0)
									entity.getPersistentData().m_128347_("PRESS_Z", 1);
								if (entity.getPersistentData().m_128459_("PRESS_Z") == 1) {
									{
										MinecraftServer _mcserv = entity.m_20194_();
										if ((entity.m_9236_() instanceof ServerLevel serverLevel) && _mcserv != null) {
											// Runs the vanilla effect command as the entity at
											// permission level 4, granting cursed_technique for 10
											// seconds at amplifier 2 with particles hidden;
											// without a server and a ServerLevel, only the data
											// writes follow.
											_mcserv.m_129892_().m_230957_(new CommandSourceStack(Objects.requireNonNull(CommandSource.f_80164_), Objects.requireNonNull(entity.m_20182_()),
													Objects.requireNonNull(new Vec2(entity.m_146909_(), entity.m_146908_())), serverLevel, 4, Objects.requireNonNull(entity.m_7755_().getString()),
													Objects.requireNonNull(entity.m_5446_()), Objects.requireNonNull(_mcserv), entity),
													Objects.requireNonNull("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
										}
									}
									entity.getPersistentData().m_128347_("PRESS_Z", 1);
									// This path also sets cnt5 to 11 and cnt6 to 6, and PRESS_Z
									// ends at 0; the 206..208 and -97/-96 paths in this branch
									// leave both counters alone.
									entity.getPersistentData().m_128347_("cnt5", 11);
									entity.getPersistentData().m_128347_("cnt6", 6);
									entity.getPersistentData().m_128347_("PRESS_Z", 0);
								}
							} else if (Math.random() >= 0.8) {
								if (Math.random() < 0.4) {
									// 40% of this draw gives -99 or -98, and the other 60% gives
									// 206, 207 or 208.
									entity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -99, -98));
								} else {
									entity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 206, 208));
								}
								if (entity.getPersistentData().m_128459_("PRESS_Z") == 0)
									entity.getPersistentData().m_128347_("PRESS_Z", 1);
								if (entity.getPersistentData().m_128459_("PRESS_Z") == 1) {
									{
										MinecraftServer _mcserv = entity.m_20194_();
										if ((entity.m_9236_() instanceof ServerLevel serverLevel) && _mcserv != null) {
											_mcserv.m_129892_().m_230957_(new CommandSourceStack(Objects.requireNonNull(CommandSource.f_80164_), Objects.requireNonNull(entity.m_20182_()),
													Objects.requireNonNull(new Vec2(entity.m_146909_(), entity.m_146908_())), serverLevel, 4, Objects.requireNonNull(entity.m_7755_().getString()),
													Objects.requireNonNull(entity.m_5446_()), Objects.requireNonNull(_mcserv), entity),
													Objects.requireNonNull("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
										}
									}
									entity.getPersistentData().m_128347_("PRESS_Z", 0);
								}
							} else if (Math.random() >= 0.7) {
								entity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
								if (entity.getPersistentData().m_128459_("PRESS_Z") == 0)
									entity.getPersistentData().m_128347_("PRESS_Z", 1);
								if (entity.getPersistentData().m_128459_("PRESS_Z") == 1) {
									{
										MinecraftServer _mcserv = entity.m_20194_();
										if ((entity.m_9236_() instanceof ServerLevel serverLevel) && _mcserv != null) {
											_mcserv.m_129892_().m_230957_(new CommandSourceStack(Objects.requireNonNull(CommandSource.f_80164_), Objects.requireNonNull(entity.m_20182_()),
													Objects.requireNonNull(new Vec2(entity.m_146909_(), entity.m_146908_())), serverLevel, 4, Objects.requireNonNull(entity.m_7755_().getString()),
													Objects.requireNonNull(entity.m_5446_()), Objects.requireNonNull(_mcserv), entity),
													Objects.requireNonNull("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
										}
									}
									entity.getPersistentData().m_128347_("PRESS_Z", 0);
								}
							}
						}
					} else {
						// In the other 80%, a 30% draw gives an idle entity a skill from 105 to
						// 2200 inclusive, without touching PRESS_Z or running the command.
						if (Math.random() >= 0.7) {
							if (entity.getPersistentData().m_128459_("skill") == 0) {
								entity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 105, 2200));
							}
						} else {
							// The remaining 70% is split by further draws. 10% (7% of the branch)
							// sets -97 or -96. Then 15% of the rest (9.45%) sets 105..2200. Then
							// 80% of what remains (42.84%) sets -98. Each of these paths runs the
							// command and sets cnt5 and cnt6.
							if (Math.random() >= 0.9) {
								if (entity.getPersistentData().m_128459_("skill") == 0) {
									entity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
									if (entity.getPersistentData().m_128459_("PRESS_Z") == 0)
										entity.getPersistentData().m_128347_("PRESS_Z", 1);
								}
								// This PRESS_Z test sits outside the skill == 0 check, so a
								// PRESS_Z already at 1 also runs the command and resets the
								// counters while another skill is set.
								if (entity.getPersistentData().m_128459_("PRESS_Z") == 1) {
									{
										MinecraftServer _mcserv = entity.m_20194_();
										if ((entity.m_9236_() instanceof ServerLevel serverLevel) && _mcserv != null) {
											_mcserv.m_129892_().m_230957_(new CommandSourceStack(Objects.requireNonNull(CommandSource.f_80164_), Objects.requireNonNull(entity.m_20182_()),
													Objects.requireNonNull(new Vec2(entity.m_146909_(), entity.m_146908_())), serverLevel, 4, Objects.requireNonNull(entity.m_7755_().getString()),
													Objects.requireNonNull(entity.m_5446_()), Objects.requireNonNull(_mcserv), entity),
													Objects.requireNonNull("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
										}
									}
									entity.getPersistentData().m_128347_("cnt5", 11);
									entity.getPersistentData().m_128347_("cnt6", 6);
									entity.getPersistentData().m_128347_("PRESS_Z", 0);
								}
							} else {
								if (Math.random() >= 0.85) {
									if (entity.getPersistentData().m_128459_("skill") == 0) {
										// This is the same 105..2200 range as the 30% branch, but
										// here PRESS_Z is raised and the command follows.
										entity.getPersistentData().m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 105, 2200));
										if (entity.getPersistentData().m_128459_("PRESS_Z") == 0)
											entity.getPersistentData().m_128347_("PRESS_Z", 1);
									}
									if (entity.getPersistentData().m_128459_("PRESS_Z") == 1) {
										{
											MinecraftServer _mcserv = entity.m_20194_();
											if ((entity.m_9236_() instanceof ServerLevel serverLevel) && _mcserv != null) {
												_mcserv.m_129892_().m_230957_(new CommandSourceStack(Objects.requireNonNull(CommandSource.f_80164_), Objects.requireNonNull(entity.m_20182_()),
														Objects.requireNonNull(new Vec2(entity.m_146909_(), entity.m_146908_())), serverLevel, 4, Objects.requireNonNull(entity.m_7755_().getString()),
														Objects.requireNonNull(entity.m_5446_()), Objects.requireNonNull(_mcserv), entity),
														Objects.requireNonNull("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
											}
										}
										entity.getPersistentData().m_128347_("cnt5", 11);
										entity.getPersistentData().m_128347_("cnt6", 6);
										entity.getPersistentData().m_128347_("PRESS_Z", 0);
									}
								} else {
									// A draw below 0.2 leaves everything unchanged for this call.
									if (Math.random() >= 0.2) {
										if (entity.getPersistentData().m_128459_("skill") == 0) {
											// -98 is written directly rather than drawn, so this
											// path gives only that code.
											entity.getPersistentData().m_128347_("skill", (-98));
											if (entity.getPersistentData().m_128459_("PRESS_Z") == 0)
												entity.getPersistentData().m_128347_("PRESS_Z", 1);
										}
										// As in the paths above, the command and counter writes
										// depend only on PRESS_Z, not on whether this call chose
										// the skill.
										if (entity.getPersistentData().m_128459_("PRESS_Z") == 1) {
											{
												MinecraftServer _mcserv = entity.m_20194_();
												if ((entity.m_9236_() instanceof ServerLevel serverLevel) && _mcserv != null) {
													_mcserv.m_129892_().m_230957_(new CommandSourceStack(Objects.requireNonNull(CommandSource.f_80164_), Objects.requireNonNull(entity.m_20182_()),
															Objects.requireNonNull(new Vec2(entity.m_146909_(), entity.m_146908_())), serverLevel, 4, Objects.requireNonNull(entity.m_7755_().getString()),
															Objects.requireNonNull(entity.m_5446_()), Objects.requireNonNull(_mcserv), entity),
															Objects.requireNonNull("execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true"));
												}
											}
											entity.getPersistentData().m_128347_("cnt5", 11);
											entity.getPersistentData().m_128347_("cnt6", 6);
											entity.getPersistentData().m_128347_("PRESS_Z", 0);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
