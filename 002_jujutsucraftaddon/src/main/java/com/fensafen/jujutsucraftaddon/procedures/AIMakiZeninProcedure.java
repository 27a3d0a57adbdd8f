/*
 * Chooses a random action for a MakiPreparationEntity by reading and writing numeric keys (skill,
 * PRESS_Z, cnt5, cnt6) in the entity's ForgeData NBT. Each read saves the entity into a fresh tag,
 * and each write edits that tag and loads it back, so every step sees the result of the one before
 * it. When skill is at least 1 and no CURSED_TECHNIQUE effect is active, it applies two one-tick
 * effects and clears PRESS_Z. Later random draws, mostly gated on skill being 0, pick a negative
 * skill value and may set PRESS_Z to 1, which triggers a server command and then resets PRESS_Z. A
 * skill of 220 skips everything.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.MakiPreparationEntity;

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
 * Holds one static entry point and no fields; all state that lasts between calls lives in the
 * entity's NBT.
 */
public class AIMakiZeninProcedure {
	/**
	 * A null entity, or an entity of any other type, returns with no state changed.
	 */
	public static void execute(LevelAccessor world, Entity sourceentity) {
		if (sourceentity == null)
			return;
		// A non-living instance reads as lacking CURSED_TECHNIQUE in the check below, so it still
		// gets PRESS_Z reset there, though the effects themselves are only added to a
		// LivingEntity.
		if (sourceentity instanceof MakiPreparationEntity) {
			// A missing ForgeData compound or skill key reads as 0, so a fresh entity takes the
			// skill-0 paths.
			if ((new Object() {
				public double getValue() {
					CompoundTag tag = new CompoundTag();
					sourceentity.m_20240_(tag);
					return tag.m_128469_("ForgeData").m_128459_("skill");
				}
			}.getValue()) != 220) {
				// For example, skill 3 without the effect gets both one-tick effects and PRESS_Z
				// 0. Skill 3 with the effect already active skips this block and reaches the
				// random draws unchanged.
				if (((new Object() {
					public double getValue() {
						CompoundTag tag = new CompoundTag();
						sourceentity.m_20240_(tag);
						return tag.m_128469_("ForgeData").m_128459_("skill");
					}
				}.getValue()) >= 1)
						&& !(sourceentity instanceof LivingEntity _livEnt16 ? _livEnt16.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) : false)) {
					// Effects are added only on the logical server. Each instance lasts 1 tick at
					// amplifier 1, is not ambient and shows no particles.
					if (sourceentity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), 1, (int) (1), (false), (false)));
					if (sourceentity instanceof LivingEntity _entity2 && !_entity2.m_9236_().m_5776_())
						_entity2.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), 1, (int) (1), (false), (false)));
					{
						// The save, edit, load order matters: editing the saved copy alone would
						// not change the entity, so loading the tag back is what applies the new
						// value.
						CompoundTag tag = new CompoundTag();
						sourceentity.m_20240_(tag);
						tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
						sourceentity.m_20258_(tag);
					}
				}
				// Each Math.random() call is a fresh draw. Values of 0.8 or more (about 20%) take
				// this branch, and the rest take the else branch. The skill>=1 block above does
				// not return, so this still runs on the same call, but each sub-branch that
				// changes skill first needs skill to be 0.
				if (Math.random() >= 0.8) {
					if (((new Object() {
						public double getValue() {
							CompoundTag tag = new CompoundTag();
							sourceentity.m_20240_(tag);
							return tag.m_128469_("ForgeData").m_128459_("skill");
						}
					}.getValue()) == 0)) {
						// Within skill 0, this branch takes 10%. A second draw at 0.8 takes 10% of
						// the remaining 90% (9%), and a third at 0.7 takes 30% of the remaining
						// 81% (24.3%). The other 56.7% change nothing.
						if (Math.random() >= 0.9) {
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								// Both bounds are inclusive, so skill becomes -97 or -96 with
								// equal odds.
								tag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
								sourceentity.m_20258_(tag);
							}
							// PRESS_Z is set to 1 only from 0 and then tested for 1 straight
							// after, so the command below fires on this same call. Any other prior
							// value, such as 2, blocks it.
							if (((new Object() {
								public double getValue() {
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
								}
							}.getValue()) == 0)) {
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(tag);
								}
							}
							if (((new Object() {
								public double getValue() {
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
								}
							}.getValue()) == 1)) {
								Entity _ent = sourceentity;
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
									// Runs only on the server side with a running server. The
									// command gives cursed_technique for 10 seconds at amplifier
									// 2, with particles hidden.
									ProcedureCommandHelper.runServerCommand(_ent,
											"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
								}
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(tag);
								}
								{
									// This branch also sets cnt5 to 11 and cnt6 to 6, and leaves
									// PRESS_Z at 0. The 9% and 24.3% branches below only reset
									// PRESS_Z.
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("cnt5", 11);
									sourceentity.m_20258_(tag);
								}
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("cnt6", 6);
									sourceentity.m_20258_(tag);
								}
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
									sourceentity.m_20258_(tag);
								}
							}
						} else if (Math.random() >= 0.8) {
							// A nested draw sends 40% to -99 or -98 and 60% to -97 or -96, with
							// each pair split evenly.
							if (Math.random() < 0.4) {
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -99, -98));
									sourceentity.m_20258_(tag);
								}
							} else {
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
									sourceentity.m_20258_(tag);
								}
							}
							if (((new Object() {
								public double getValue() {
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
								}
							}.getValue()) == 0)) {
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(tag);
								}
							}
							// This uses the same PRESS_Z steps as the 10% branch, but ends without
							// touching cnt5 or cnt6.
							if (((new Object() {
								public double getValue() {
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
								}
							}.getValue()) == 1)) {
								Entity _ent = sourceentity;
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
									ProcedureCommandHelper.runServerCommand(_ent,
											"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
								}
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
									sourceentity.m_20258_(tag);
								}
							}
						} else if (Math.random() >= 0.7) {
							{
								// Only -97 or -96 is possible here, followed by the same PRESS_Z
								// steps with no counter changes.
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
								sourceentity.m_20258_(tag);
							}
							if (((new Object() {
								public double getValue() {
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
								}
							}.getValue()) == 0)) {
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(tag);
								}
							}
							if (((new Object() {
								public double getValue() {
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
								}
							}.getValue()) == 1)) {
								Entity _ent = sourceentity;
								if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
									ProcedureCommandHelper.runServerCommand(_ent,
											"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
								}
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
									sourceentity.m_20258_(tag);
								}
							}
						}
					}
				} else {
					// This else branch gets about 80% of calls. This draw takes 30%. The 0.9 draw
					// takes 10% of the remaining 70% (7%), the 0.85 draw 15% of the remaining 63%
					// (9.45%), and the 0.2 draw 80% of the remaining 53.55% (42.84%). The last
					// 10.71% change nothing.
					if (Math.random() >= 0.7) {
						// This choice only sets skill and never touches PRESS_Z, so no command
						// runs from it.
						if (((new Object() {
							public double getValue() {
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								return tag.m_128469_("ForgeData").m_128459_("skill");
							}
						}.getValue()) == 0)) {
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
								sourceentity.m_20258_(tag);
							}
						}
					} else if (Math.random() >= 0.9) {
						// Unlike the 30% choice, this one can go on to fire the command and set
						// the counters.
						if (((new Object() {
							public double getValue() {
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								return tag.m_128469_("ForgeData").m_128459_("skill");
							}
						}.getValue()) == 0)) {
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -97, -96));
								sourceentity.m_20258_(tag);
							}
							if (((new Object() {
								public double getValue() {
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
								}
							}.getValue()) == 0)) {
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(tag);
								}
							}
						}
						// This check sits outside the skill test. If PRESS_Z already reads 1 on
						// entry and the first block did not reset it, the command fires here even
						// when skill is nonzero.
						if (((new Object() {
							public double getValue() {
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
							}
						}.getValue()) == 1)) {
							Entity _ent = sourceentity;
							if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
								ProcedureCommandHelper.runServerCommand(_ent,
										"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							}
							{
								// Counter values match the 10% skill-0 branch: cnt5 11 and cnt6 6,
								// followed by PRESS_Z 0.
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("cnt5", 11);
								sourceentity.m_20258_(tag);
							}
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("cnt6", 6);
								sourceentity.m_20258_(tag);
							}
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
								sourceentity.m_20258_(tag);
							}
						}
					} else if (Math.random() >= 0.85) {
						if (((new Object() {
							public double getValue() {
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								return tag.m_128469_("ForgeData").m_128459_("skill");
							}
						}.getValue()) == 0)) {
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								// The bounds -98 to -96 are inclusive, giving three values with
								// about one chance in three each.
								tag.m_128469_("ForgeData").m_128347_("skill", Mth.m_216271_(Objects.requireNonNull(RandomSource.m_216327_()), -98, -96));
								sourceentity.m_20258_(tag);
							}
							if (((new Object() {
								public double getValue() {
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
								}
							}.getValue()) == 0)) {
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(tag);
								}
							}
						}
						// Like the 0.9 choice, this PRESS_Z check does not depend on skill.
						if (((new Object() {
							public double getValue() {
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
							}
						}.getValue()) == 1)) {
							Entity _ent = sourceentity;
							if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
								ProcedureCommandHelper.runServerCommand(_ent,
										"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							}
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("cnt5", 11);
								sourceentity.m_20258_(tag);
							}
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("cnt6", 6);
								sourceentity.m_20258_(tag);
							}
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
								sourceentity.m_20258_(tag);
							}
						}
					} else if (Math.random() >= 0.2) {
						// This is the widest band, taking 80% of the calls that reach it.
						if (((new Object() {
							public double getValue() {
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								return tag.m_128469_("ForgeData").m_128459_("skill");
							}
						}.getValue()) == 0)) {
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								// Unlike the other choices, this one sets a fixed -98 with no
								// random pick.
								tag.m_128469_("ForgeData").m_128347_("skill", -98);
								sourceentity.m_20258_(tag);
							}
							if (((new Object() {
								public double getValue() {
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
								}
							}.getValue()) == 0)) {
								{
									CompoundTag tag = new CompoundTag();
									sourceentity.m_20240_(tag);
									tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 1);
									sourceentity.m_20258_(tag);
								}
							}
						}
						// Mirrors the two choices above: the command, then cnt5 11 and cnt6 6,
						// then PRESS_Z 0.
						if (((new Object() {
							public double getValue() {
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								return tag.m_128469_("ForgeData").m_128459_("PRESS_Z");
							}
						}.getValue()) == 1)) {
							Entity _ent = sourceentity;
							if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
								ProcedureCommandHelper.runServerCommand(_ent,
										"execute as @s run effect give @s jujutsucraft:cursed_technique 10 2 true");
							}
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("cnt5", 11);
								sourceentity.m_20258_(tag);
							}
							{
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("cnt6", 6);
								sourceentity.m_20258_(tag);
							}
							{
								// PRESS_Z is cleared last, so the next call must set it from 0 to
								// 1 again before the command can repeat.
								CompoundTag tag = new CompoundTag();
								sourceentity.m_20240_(tag);
								tag.m_128469_("ForgeData").m_128347_("PRESS_Z", 0);
								sourceentity.m_20258_(tag);
							}
						}
					}
				}
			}
		}
	}
}
