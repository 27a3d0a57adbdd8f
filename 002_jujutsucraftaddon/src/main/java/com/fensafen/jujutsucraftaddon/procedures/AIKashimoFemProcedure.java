/*
 * Picks and starts combat moves for a KashimoFemboyEntity by keeping numbers in its "ForgeData"
 * NBT compound. The one static method reads "skill". It may put short effects on an entity whose
 * skill is already set. When skill is 0, it uses a chain of fresh random draws to choose a new
 * skill code. Each read saves the whole entity into a new tag, and each write edits that copy and
 * loads it back onto the entity before the next read. On several paths PRESS_Z is raised to 1,
 * gates a server command that gives the cursed technique effect, and is then dropped back to 0
 * within the same call; cnt5 and cnt6 are seeded on some of those paths.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.KashimoFemboyEntity;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Holds no fields, so every value that carries over between calls lives in the entity's ForgeData.
 */
public class AIKashimoFemProcedure {
	/**
	 * Does nothing for a null entity or for any entity that is not a KashimoFemboyEntity. A skill
	 * of 2920 skips the whole body. The only results are NBT writes, mob effects and the server
	 * command.
	 */
	public static void execute(LevelAccessor world, Entity sourceentity) {
		if (sourceentity == null)
			return;
		if ((sourceentity instanceof KashimoFemboyEntity)) {
			// getDouble gives 0 for a missing key, and getCompound gives an empty compound when
			// ForgeData is absent, so an entity with no stored skill counts as skill 0.
			if ((new Object() {
				public double getValue() {
					CompoundTag _nbtFe = new CompoundTag();
					sourceentity.m_20240_(_nbtFe);
					CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
					return _nbtF.m_128459_("skill");
				}
			}.getValue()) != 2920) {
				// Codes of 1 or more get this block when the entity lacks CURSED_TECHNIQUE.
				// Negative codes such as -98 fail both this test and every later skill == 0 test,
				// so nothing in this method changes them.
				if ((new Object() {
					public double getValue() {
						CompoundTag _nbtFe = new CompoundTag();
						sourceentity.m_20240_(_nbtFe);
						CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
						return _nbtF.m_128459_("skill");
					}
				}.getValue()) >= 1
						&& !(sourceentity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) : false)) {
					// Duration 1 tick, amplifier 1, with ambient and visible both false. The
					// client-side check keeps the effect from being added on the client.
					if (sourceentity instanceof LivingEntity _entity)
						if (!_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), 1, 1, false, false));
					if (sourceentity instanceof LivingEntity _entity)
						if (!_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), 1, 1, false, false));
					{
						// Saving the entity into a new tag, editing its ForgeData compound and
						// loading the tag back is how every write here reaches the entity.
						// Clearing PRESS_Z while skill stays at 1 or more means the later PRESS_Z
						// == 1 checks, including those outside the skill == 0 tests, find 0 in
						// this call.
						CompoundTag _nbtFe = new CompoundTag();
						sourceentity.m_20240_(_nbtFe);
						CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
						_nbtF.m_128347_("PRESS_Z", 0);
						sourceentity.m_20258_(_nbtFe);
					}
				}
				// Each else-if below draws a new random number, so the outer shares are 20%, then
				// 24% (0.8 x 0.3), 5.6% (0.56 x 0.1), 7.56% (0.504 x 0.15) and 34.272% (0.4284 x
				// 0.8). That leaves 8.568% of calls with no roll taken.
				if (Math.random() >= 0.8) {
					if ((new Object() {
						public double getValue() {
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							return _nbtF.m_128459_("skill");
						}
					}.getValue()) == 0) {
						// Inside this branch, 10% picks 705 to 717. Then 18% (0.9 x 0.2) picks
						// from -99/-98 or 705 to 710, and 21.6% (0.9 x 0.8 x 0.3) picks -97 to
						// -96. The remaining 50.4% sets nothing.
						if (Math.random() >= 0.9) {
							{
								CompoundTag _nbtFe = new CompoundTag();
								sourceentity.m_20240_(_nbtFe);
								CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
								// Mth.m_216271_ is inclusive at both ends, so 705 to 717 gives 13
								// equally likely codes. A newly created RandomSource is used for
								// each pick.
								_nbtF.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 705, 717));
								sourceentity.m_20258_(_nbtFe);
							}
							// Raises PRESS_Z from 0 to 1 so the next check passes. A stored value
							// other than 0 or 1 fails both checks and skips the command and
							// counter writes.
							if ((new Object() {
								public double getValue() {
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									return _nbtF.m_128459_("PRESS_Z");
								}
							}.getValue()) == 0) {
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									_nbtF.m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(_nbtFe);
								}
							}
							if ((new Object() {
								public double getValue() {
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									return _nbtF.m_128459_("PRESS_Z");
								}
							}.getValue()) == 1) {
								// Needs the server side and a non-null server. The command gives
								// the cursed technique effect for 10 seconds at amplifier 2 with
								// particles hidden, much longer than the 1-tick effect set
								// earlier.
								if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
									ProcedureCommandHelper.runServerCommand(sourceentity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									_nbtF.m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(_nbtFe);
								}
								{
									// cnt5 = 11 and cnt6 = 6 are set on the 705 to 717 path and in
									// the three skill == 0 branches further down. They are not set
									// for the 705 to 710, -99/-98 or -97/-96 picks in this 20%
									// branch.
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									// cnt5 and cnt6 are written only after the command has been
									// issued, and in the same call.
									_nbtF.m_128347_("cnt5", 11);
									sourceentity.m_20258_(_nbtFe);
								}
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									_nbtF.m_128347_("cnt6", 6);
									sourceentity.m_20258_(_nbtFe);
								}
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									// PRESS_Z always finishes this path at 0, so the next call
									// starts from 0 again.
									_nbtF.m_128347_("PRESS_Z", 0);
									sourceentity.m_20258_(_nbtFe);
								}
							}
						} else if (Math.random() >= 0.8) {
							// A new draw splits this sub-branch 40/60. Out of the skill == 0 cases
							// in the 20% outer branch, that is 7.2% for -99 or -98 and 10.8% for
							// 705 to 710.
							if (Math.random() < 0.4) {
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									_nbtF.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -99, -98));
									sourceentity.m_20258_(_nbtFe);
								}
							} else {
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									_nbtF.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 705, 710));
									sourceentity.m_20258_(_nbtFe);
								}
							}
							if ((new Object() {
								public double getValue() {
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									return _nbtF.m_128459_("PRESS_Z");
								}
							}.getValue()) == 0) {
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									_nbtF.m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(_nbtFe);
								}
							}
							// After the raise above, PRESS_Z is 1 here unless it held some other
							// non-zero value before this call.
							if ((new Object() {
								public double getValue() {
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									return _nbtF.m_128459_("PRESS_Z");
								}
							}.getValue()) == 1) {
								if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
									ProcedureCommandHelper.runServerCommand(sourceentity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									// Drops PRESS_Z back to 0 right after the command, so the 1
									// never outlasts this call.
									_nbtF.m_128347_("PRESS_Z", 0);
									sourceentity.m_20258_(_nbtFe);
								}
							}
						} else if (Math.random() >= 0.7) {
							{
								CompoundTag _nbtFe = new CompoundTag();
								sourceentity.m_20240_(_nbtFe);
								CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
								// Two possible codes, -97 or -96, each with equal chance.
								_nbtF.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
								sourceentity.m_20258_(_nbtFe);
							}
							if ((new Object() {
								public double getValue() {
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									return _nbtF.m_128459_("PRESS_Z");
								}
							}.getValue()) == 0) {
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									_nbtF.m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(_nbtFe);
								}
							}
							// Same raise-then-check sequence as the other picks, ending with
							// PRESS_Z at 0.
							if ((new Object() {
								public double getValue() {
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									return _nbtF.m_128459_("PRESS_Z");
								}
							}.getValue()) == 1) {
								if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
									ProcedureCommandHelper.runServerCommand(sourceentity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
								{
									CompoundTag _nbtFe = new CompoundTag();
									sourceentity.m_20240_(_nbtFe);
									CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
									_nbtF.m_128347_("PRESS_Z", 0);
									sourceentity.m_20258_(_nbtFe);
								}
							}
						}
					}
				} else if (Math.random() >= 0.7) {
					// Reached on 24% of calls. Only an idle entity gets a new code here.
					if ((new Object() {
						public double getValue() {
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							return _nbtF.m_128459_("skill");
						}
					}.getValue()) == 0) {
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							// Picks 715, 716 or 717 and nothing else. There is no PRESS_Z change,
							// no command and no counter write on this path.
							_nbtF.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), 715, 717));
							sourceentity.m_20258_(_nbtFe);
						}
					}
				} else if (Math.random() >= 0.9) {
					if ((new Object() {
						public double getValue() {
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							return _nbtF.m_128459_("skill");
						}
					}.getValue()) == 0) {
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							// Reached on 5.6% of calls. Stores -97 or -96 and raises PRESS_Z from
							// 0 to 1.
							_nbtF.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
							sourceentity.m_20258_(_nbtFe);
						}
						if ((new Object() {
							public double getValue() {
								CompoundTag _nbtFe = new CompoundTag();
								sourceentity.m_20240_(_nbtFe);
								CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
								return _nbtF.m_128459_("PRESS_Z");
							}
						}.getValue()) == 0) {
							{
								CompoundTag _nbtFe = new CompoundTag();
								sourceentity.m_20240_(_nbtFe);
								CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
								_nbtF.m_128347_("PRESS_Z", 1);
								sourceentity.m_20258_(_nbtFe);
							}
						}
					}
					// This check sits outside the skill == 0 test. A PRESS_Z of 1 already stored
					// also runs the command here, whatever the skill value, unless the block near
					// the top reset PRESS_Z to 0.
					if ((new Object() {
						public double getValue() {
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							return _nbtF.m_128459_("PRESS_Z");
						}
					}.getValue()) == 1) {
						if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
							ProcedureCommandHelper.runServerCommand(sourceentity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							// Seeds cnt5 to 11 and cnt6 to 6, the same values as the 705 to 717
							// path.
							_nbtF.m_128347_("cnt5", 11);
							sourceentity.m_20258_(_nbtFe);
						}
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							_nbtF.m_128347_("cnt6", 6);
							sourceentity.m_20258_(_nbtFe);
						}
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							// PRESS_Z ends at 0, so the following call needs a new skill == 0 pick
							// before this command runs again.
							_nbtF.m_128347_("PRESS_Z", 0);
							sourceentity.m_20258_(_nbtFe);
						}
					}
				} else if (Math.random() >= 0.85) {
					// Reached on 7.56% of calls. It mirrors the previous branch but draws from a
					// wider range.
					if ((new Object() {
						public double getValue() {
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							return _nbtF.m_128459_("skill");
						}
					}.getValue()) == 0) {
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							// Inclusive range, so -98, -97 or -96, each with one chance in three.
							_nbtF.m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -98, -96));
							sourceentity.m_20258_(_nbtFe);
						}
						if ((new Object() {
							public double getValue() {
								CompoundTag _nbtFe = new CompoundTag();
								sourceentity.m_20240_(_nbtFe);
								CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
								return _nbtF.m_128459_("PRESS_Z");
							}
						}.getValue()) == 0) {
							{
								CompoundTag _nbtFe = new CompoundTag();
								sourceentity.m_20240_(_nbtFe);
								CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
								_nbtF.m_128347_("PRESS_Z", 1);
								sourceentity.m_20258_(_nbtFe);
							}
						}
					}
					// Like the 5.6% branch, this check is not limited to the skill == 0 case.
					if ((new Object() {
						public double getValue() {
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							return _nbtF.m_128459_("PRESS_Z");
						}
					}.getValue()) == 1) {
						if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
							ProcedureCommandHelper.runServerCommand(sourceentity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							// Same counter seeds, 11 and 6, so every path that reaches this
							// command leaves identical cnt5 and cnt6 values.
							_nbtF.m_128347_("cnt5", 11);
							sourceentity.m_20258_(_nbtFe);
						}
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							_nbtF.m_128347_("cnt6", 6);
							sourceentity.m_20258_(_nbtFe);
						}
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							_nbtF.m_128347_("PRESS_Z", 0);
							sourceentity.m_20258_(_nbtFe);
						}
					}
				} else if (Math.random() >= 0.2) {
					// Reached on 34.272% of calls, the largest single share.
					if ((new Object() {
						public double getValue() {
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							return _nbtF.m_128459_("skill");
						}
					}.getValue()) == 0) {
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							// No random pick here: an idle entity always gets -98.
							_nbtF.m_128347_("skill", -98);
							sourceentity.m_20258_(_nbtFe);
						}
						if ((new Object() {
							public double getValue() {
								CompoundTag _nbtFe = new CompoundTag();
								sourceentity.m_20240_(_nbtFe);
								CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
								return _nbtF.m_128459_("PRESS_Z");
							}
						}.getValue()) == 0) {
							{
								CompoundTag _nbtFe = new CompoundTag();
								sourceentity.m_20240_(_nbtFe);
								CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
								_nbtF.m_128347_("PRESS_Z", 1);
								sourceentity.m_20258_(_nbtFe);
							}
						}
					}
					// With skill at -98 and PRESS_Z at 1, the command fires. The counters are
					// seeded and PRESS_Z is cleared.
					if ((new Object() {
						public double getValue() {
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							return _nbtF.m_128459_("PRESS_Z");
						}
					}.getValue()) == 1) {
						if (!sourceentity.m_9236_().m_5776_() && sourceentity.m_20194_() != null)
							ProcedureCommandHelper.runServerCommand(sourceentity, "execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							_nbtF.m_128347_("cnt5", 11);
							sourceentity.m_20258_(_nbtFe);
						}
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							_nbtF.m_128347_("cnt6", 6);
							sourceentity.m_20258_(_nbtFe);
						}
						{
							CompoundTag _nbtFe = new CompoundTag();
							sourceentity.m_20240_(_nbtFe);
							CompoundTag _nbtF = _nbtFe.m_128469_("ForgeData");
							// Final reset. On every path that runs the command, PRESS_Z is 0 again
							// when the method returns.
							_nbtF.m_128347_("PRESS_Z", 0);
							sourceentity.m_20258_(_nbtFe);
						}
					}
				}
			}
		}
	}
}
