/*
 * Runs a quest-driven combat kit for entities whose base-mod technique id is 21 (999 is also
 * accepted for the stat-tracking checks), using the quest stage stored in the addon's player
 * variables. That stage drives three things: the derived arc and unlock flags that
 * syncDerivedProgress writes back, the menu list from getYujiMenuOptions, and the stage gate
 * inside each skill. Menu or selected-skill names go through executeYujiMenuAction or
 * performYujiSelectedSkill into the perform methods. Most of those follow one order:
 * stage-or-extension gate, shared cooldown check, frontal target search, CE spend, damage and
 * particles, cooldown, then stat counters. The addon's InfusedDomain flag turns on extension mode,
 * which lifts every stage gate.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.DismantleEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.DivergentProcedure;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class YujiQuestSystem {
	/**
	 * Arc ids that getDerivedArc returns and syncDerivedProgress stores in YujiArcStage; they are
	 * numbered in quest-stage order.
	 */
	public static final int ARC_NONE = 0;
	public static final int ARC_AWAKENING = 1;
	public static final int ARC_COMBAT_TRAINING = 2;
	public static final int ARC_BLACK_FLASH = 3;
	public static final int ARC_BLOOD_AWAKENING = 4;
	public static final int ARC_MASTERY = 5;

	public static final String HYBRID_CHAIN_COUNT_KEY = "JJKU_YujiHybridChains";
	public static final String SOUL_IMPACT_COUNT_KEY = "JJKU_YujiSoulImpactUses";
	/**
	 * Menu labels; executeYujiMenuAction and performYujiSelectedSkill match these exact strings,
	 * so renaming one changes what the menu dispatches to.
	 */
	public static final String OPTION_STRONG_ATTACK = "Strong Attack";
	public static final String OPTION_BARRAGE_ATTACK = "Barrage Attack";
	public static final String OPTION_RUN_ATTACK = "Run Attack";
	public static final String OPTION_JUMP_ATTACK = "Jump Attack";
	public static final String OPTION_DIVERGENT_FIST = "Divergent Fist";
	public static final String OPTION_VESSEL_DISMANTLE = "Vessel Dismantle";
	public static final String OPTION_VESSEL_CLEAVE = "Vessel Cleave";
	public static final String OPTION_FUGA_STRIKE = "Fuga Strike";

	private YujiQuestSystem() {
	}

	/**
	 * True when either the primary or the secondary base-mod technique id is 21. If the capability
	 * is missing, a fresh default object stands in, so the check reads that object's default ids
	 * instead of failing.
	 */
	public static boolean isYujiPath(Entity entity) {
		if (entity == null)
			return false;
		JujutsucraftModVariables.PlayerVariables jjcVars = entity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return jjcVars.PlayerCurseTechnique == 21.0 || jjcVars.PlayerCurseTechnique2 == 21.0;
	}

	/**
	 * Wider than isYujiPath: it also accepts id 999, and it returns false outright when the
	 * capability is absent instead of checking a default object.
	 */
	public static boolean isYujiQuestPath(Entity entity) {
		if (entity == null)
			return false;
		return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> {
					return vars.PlayerCurseTechnique == 21.0 || vars.PlayerCurseTechnique2 == 21.0
							|| vars.PlayerCurseTechnique == 999.0 || vars.PlayerCurseTechnique2 == 999.0;
				})
				.orElse(false);
	}

	/**
	 * Extension mode is the addon's InfusedDomain flag and counts only for Yuji-path entities;
	 * when it is true, the stage checks in the skills and has methods are skipped.
	 */
	public static boolean isYujiExtensionActive(Entity entity) {
		if (!isYujiPath(entity))
			return false;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		return addonVars.InfusedDomain;
	}

	/**
	 * Only a server player can pass, because the advancement lookup needs the server-side player;
	 * clients and non-players get false.
	 */
	public static boolean hasYujiExtensionUnlocked(Entity entity) {
		if (!(entity instanceof ServerPlayer player) || !isYujiPath(entity))
			return false;
		return AdvancementHelper.hasAdvancement(player, "jujutsucraftaddon:extension_technique");
	}

	/**
	 * Maps quest stage to a mastery tier from 0 to 5, checking thresholds from the top down. For
	 * example, stage 12 passes >= 11 but not >= 13, so it gives 3.0.
	 */
	public static double getYujiBlackFlashMastery(int stage) {
		if (stage >= 20)
			return 5.0;
		if (stage >= 13)
			return 4.0;
		if (stage >= 11)
			return 3.0;
		if (stage >= 9)
			return 2.0;
		if (stage >= 8)
			return 1.0;
		return 0.0;
	}

	/**
	 * Truncates YujiQuestStage to an int and clamps negatives to 0; a null entity gives 0, and a
	 * missing capability falls back to a default object's stage, clamped the same way.
	 */
	public static int getQuestStage(Entity entity) {
		if (entity == null)
			return 0;
		return Math.max(0, (int) entity
				.getCapability(java.util.Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())
				.YujiQuestStage);
	}

	/**
	 * Highest threshold first: stage 14 fails >= 18 and >= 17 but passes >= 13, so it gives
	 * ARC_BLACK_FLASH; stage 0 or below gives ARC_NONE.
	 */
	public static int getDerivedArc(int questStage) {
		if (questStage >= 18)
			return ARC_MASTERY;
		if (questStage >= 17)
			return ARC_BLOOD_AWAKENING;
		if (questStage >= 13)
			return ARC_BLACK_FLASH;
		if (questStage >= 8)
			return ARC_COMBAT_TRAINING;
		if (questStage >= 1)
			return ARC_AWAKENING;
		return ARC_NONE;
	}

	public static void syncDerivedProgress(Entity entity) {
		// Client-side calls return here, so only the server writes these flags and pushes them
		// with syncPlayerVariables.
		if (entity == null || entity.m_9236_().m_5776_())
			return;
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			int stage = Math.max(0, (int) vars.YujiQuestStage);
			boolean changed = false;
			int derivedArc = getDerivedArc(stage);
			if ((int) vars.YujiArcStage != derivedArc) {
				vars.YujiArcStage = derivedArc;
				changed = true;
			}
			// Unlock flags only ever go from false to true here, and a lower stage later does not
			// clear them, while the arc id is rewritten in both directions.
			if (stage >= 4 && !vars.YujiDivergentUnlocked) {
				vars.YujiDivergentUnlocked = true;
				changed = true;
			}
			if (stage >= 5 && !vars.YujiCeFlowUnlocked) {
				vars.YujiCeFlowUnlocked = true;
				changed = true;
			}
			if (stage >= 7 && !vars.YujiCounterUnlocked) {
				vars.YujiCounterUnlocked = true;
				changed = true;
			}
			if (stage >= 8 && !vars.YujiBlackFlashUnlocked) {
				vars.YujiBlackFlashUnlocked = true;
				changed = true;
			}
			if (stage >= 10 && !vars.YujiZoneUnlocked) {
				vars.YujiZoneUnlocked = true;
				changed = true;
			}
			if (stage >= 15 && !vars.YujiBloodUnlocked) {
				vars.YujiBloodUnlocked = true;
				changed = true;
			}
			if (stage >= 16 && !vars.YujiHybridUnlocked) {
				vars.YujiHybridUnlocked = true;
				changed = true;
			}
			if (stage >= 20 && !vars.YujiFullMasteryUnlocked) {
				vars.YujiFullMasteryUnlocked = true;
				changed = true;
			}
			// Syncs only when a value changed, so calling this every tick through
			// tickYujiExtension sends nothing once progress is settled.
			if (changed)
				vars.syncPlayerVariables(entity);
		});
	}

	/**
	 * Builds options in a fixed order: the four basic attacks for any Yuji-path entity, then the
	 * four gated skills, each from stage 4, 5, 6 or 10, or whenever extension mode is on. Non-Yuji
	 * entities get an empty list.
	 */
	public static List<String> getYujiMenuOptions(Entity entity) {
		List<String> options = new ArrayList<>();
		if (!isYujiPath(entity))
			return options;

		int stage = getQuestStage(entity);
		boolean ext = isYujiExtensionActive(entity);
		options.add(OPTION_STRONG_ATTACK);
		options.add(OPTION_BARRAGE_ATTACK);
		options.add(OPTION_RUN_ATTACK);
		options.add(OPTION_JUMP_ATTACK);
		if (ext || stage >= 4)
			options.add(OPTION_DIVERGENT_FIST);
		if (ext || stage >= 5)
			options.add(OPTION_VESSEL_DISMANTLE);
		if (ext || stage >= 6)
			options.add(OPTION_VESSEL_CLEAVE);
		if (ext || stage >= 10)
			options.add(OPTION_FUGA_STRIKE);
		return options;
	}

	public static boolean executeYujiMenuAction(Player entity, String optionName) {
		// Null or blank labels, and any label matching no option, return false; each perform
		// method applies its own stage and cooldown gates.
		if (entity == null || optionName == null || optionName.isBlank())
			return false;
		LevelAccessor world = entity.m_9236_();
		if (OPTION_STRONG_ATTACK.equals(optionName)) {
			// Strong Attack writes the skill marker -99, the key-press flag and a 60-tick
			// CURSED_TECHNIQUE effect at amplifier 3 directly instead of going through
			// castJjcNamed, and it returns true unconditionally.
			entity.getPersistentData().m_128347_("skill", -99.0);
			entity.getPersistentData().m_128379_("PRESS_Z", true);
			entity.m_7292_(new MobEffectInstance(java.util.Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), 60, 3, false, false));
			return true;
		}
		if (OPTION_BARRAGE_ATTACK.equals(optionName))
			return castJjcNamed(world, entity, net.minecraft.network.chat.Component.m_237115_("jujutsu.technique.attack3").getString());
		if (OPTION_RUN_ATTACK.equals(optionName))
			return castJjcNamed(world, entity, net.minecraft.network.chat.Component.m_237115_("jujutsu.technique.attack5").getString());
		if (OPTION_JUMP_ATTACK.equals(optionName))
			return castJjcNamed(world, entity, net.minecraft.network.chat.Component.m_237115_("jujutsu.technique.attack4").getString());
		if (OPTION_DIVERGENT_FIST.equals(optionName))
			return performDivergentFist(world, entity);
		if (OPTION_VESSEL_DISMANTLE.equals(optionName))
			return performVesselDismantle(world, entity);
		if (OPTION_VESSEL_CLEAVE.equals(optionName))
			return performVesselCleave(world, entity);
		if (OPTION_FUGA_STRIKE.equals(optionName))
			return performFugaStrike(world, entity);
		return false;
	}

	/**
	 * Only the Vessel and Fuga skills count as custom here, even though performYujiSelectedSkill
	 * also dispatches Divergent Fist.
	 */
	public static boolean isYujiCustomSkillName(String selectedName) {
		if (selectedName == null || selectedName.isBlank())
			return false;
		return OPTION_VESSEL_DISMANTLE.equals(selectedName)
				|| OPTION_VESSEL_CLEAVE.equals(selectedName)
				|| OPTION_FUGA_STRIKE.equals(selectedName);
	}

	/**
	 * Unlike executeYujiMenuAction, this accepts any LivingEntity and handles only the four gated
	 * skills; the basic-attack names return false.
	 */
	public static boolean performYujiSelectedSkill(LevelAccessor world, LivingEntity entity, String selectedName) {
		if (entity == null || selectedName == null)
			return false;
		if (OPTION_VESSEL_DISMANTLE.equals(selectedName))
			return performVesselDismantle(world, entity);
		if (OPTION_VESSEL_CLEAVE.equals(selectedName))
			return performVesselCleave(world, entity);
		if (OPTION_FUGA_STRIKE.equals(selectedName))
			return performFugaStrike(world, entity);
		if (OPTION_DIVERGENT_FIST.equals(selectedName))
			return performDivergentFist(world, entity);
		return false;
	}

	public static void tickYujiExtension(LevelAccessor world, LivingEntity entity) {
		// Recomputes derived progress only while extension mode is on; otherwise stored progress
		// changes only where syncDerivedProgress is called directly.
		if (entity != null && isYujiExtensionActive(entity))
			syncDerivedProgress(entity);
	}

	public static boolean hasYujiDivergent(Entity entity) {
		return false;
	}

	public static boolean hasYujiCounter(Entity entity) {
		if (entity == null)
			return false;
		// Reads the live stage (7) instead of the stored YujiCounterUnlocked flag, with the same
		// threshold that syncDerivedProgress uses for that flag.
		return isYujiExtensionActive(entity) || getQuestStage(entity) >= 7;
	}

	public static boolean hasYujiBlackFlash(Entity entity) {
		if (entity == null)
			return false;
		// Same live-stage pattern as hasYujiCounter, with threshold 8.
		return isYujiExtensionActive(entity) || getQuestStage(entity) >= 8;
	}

	public static boolean hasYujiZone(Entity entity) {
		if (entity == null)
			return false;
		// Same pattern, with threshold 10.
		return isYujiExtensionActive(entity) || getQuestStage(entity) >= 10;
	}

	public static void onYujiDamageConfirmed(LevelAccessor world, Entity target, Entity attacker) {
	}

	public static void onYujiMeleeHit(LevelAccessor world, Entity target, Entity attacker) {
	}

	public static void onYujiGuardCounter(LevelAccessor world, Entity defender, Entity attacker) {
		// Both sides must be living entities. The perfect-guard tally below is counted before the
		// counter gate, so it still rises when no counter fires.
		if (!(defender instanceof LivingEntity livingDefender) || !(attacker instanceof LivingEntity livingAttacker))
			return;
		if (defender instanceof Player guardCounter && isYujiQuestPath(defender)) {
			defender.getCapability(java.util.Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
				vars.YujiPerfectGuards += 1.0;
				vars.syncPlayerVariables(guardCounter);
			});
		}
		if (!hasYujiCounter(defender))
			return;
		var counterCooldown = fx(java.util.Objects.requireNonNull(JujutsucraftaddonModMobEffects.COUNTER_CD.get()));
		// The COUNTER_CD effect applied further down blocks another counter until it expires.
		if (livingDefender.m_21023_(counterCooldown))
			return;
		// Deals 8 damage of the curse type, then pushes the attacker along the defender's
		// normalised look direction scaled to 1.1, plus a fixed 0.18 upward.
		livingAttacker.m_6469_(curseDamage(world, defender), 8.0F);
		Vec3 knock = vec(defender.m_20154_().m_82541_().m_82490_(1.1));
		livingAttacker.m_5997_(knock.f_82479_, 0.18, knock.f_82481_);
		livingDefender.m_7292_(new MobEffectInstance(fx(java.util.Objects.requireNonNull(JujutsucraftaddonModMobEffects.COUNTER.get())), 12, 0, false, false, false));
		// COUNTER lasts 12 ticks; the 40-tick COUNTER_CD means at most one counter every two
		// seconds at 20 ticks per second.
		livingDefender.m_7292_(new MobEffectInstance(counterCooldown, 40, 0, false, false, false));
		if (world instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(particle(ParticleTypes.f_123766_), livingAttacker.m_20185_(), livingAttacker.m_20186_() + 1.0, livingAttacker.m_20189_(),
					1, 0.0, 0.0, 0.0, 0.0);
			serverLevel.m_8767_(particle(ParticleTypes.f_123797_), livingAttacker.m_20185_(), livingAttacker.m_20186_() + 1.0, livingAttacker.m_20189_(),
					10, 0.25, 0.35, 0.25, 0.02);
		}

		// Extension-specific add-on: Perfect Guard Counter while sneaking with the extension active
		if (defender instanceof Player player) {
			var addonVars = player
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			boolean infused = addonVars.InfusedDomain;
			// Adds to the normal counter instead of replacing it: 4 more damage and a stronger 2.0
			// push with 0.35 lift. Setting hurtMarked makes the server send the new velocity to
			// clients.
			if (player.m_6144_() && infused) {
				livingAttacker.m_6469_(curseDamage(world, defender), 4.0F);
				Vec3 extKnock = vec(defender.m_20154_().m_82541_().m_82490_(2.0));
				livingAttacker.m_5997_(extKnock.f_82479_, 0.35, extKnock.f_82481_);
				livingAttacker.f_19864_ = true;
				if (world instanceof ServerLevel sl) {
					sl.m_8767_(particle(ParticleTypes.f_123745_), livingAttacker.m_20185_(), livingAttacker.m_20186_()+1, livingAttacker.m_20189_(), 12, 0.3,0.4,0.3, 0.04);
					sl.m_8767_(particle(ParticleTypes.f_123797_), livingAttacker.m_20185_(), livingAttacker.m_20186_()+1, livingAttacker.m_20189_(), 15, 0.3,0.4,0.3, 0.06);
				}
				if (player instanceof ServerPlayer sp) {
					com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket.sendToTrackers(sp, "perfect_guard");
				}
				// Shown in the action bar, because the overlay flag is true, not in chat.
				player.m_5661_(net.minecraft.network.chat.Component.m_237113_("§6§l[Extension] §rPerfect Guard Counter!"), true);
			}
		}
	}

	public static void onYujiBlackFlash(LevelAccessor world, Entity entity) {
		// Only quest-path server players are tracked; the game time of the latest black flash goes
		// into persistent data, and the lifetime total is bumped and synced.
		if (!(entity instanceof ServerPlayer player) || !isYujiQuestPath(entity))
			return;
		entity.getCapability(java.util.Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			entity.getPersistentData().m_128356_("JJKUR_YujiBlackFlashAt", entity.m_9236_().m_46467_());
			vars.YujiBlackFlashTotal += 1.0;
			vars.syncPlayerVariables(player);
		});
	}

	public static double getYujiBlackFlashChance(int questStage, boolean inZone) {
		// Below stage 8 this gives 0 whatever the zone; from stage 8 it gives 110, or 220 in the
		// zone.
		double base = inZone ? 220.0 : 110.0;
		if (questStage >= 8)
			return base;
		return 0.0;
	}

	private static boolean performVesselDismantle(LevelAccessor world, LivingEntity user) {
		int stage = getQuestStage(user);
		// Gate order: stage 5 or extension first, then no shared cooldown; a sneaking user
		// switches to the projectile variant before any target search.
		if ((stage < 5 && !isYujiExtensionActive(user)) || hasAnyCooldown(user))
			return false;
		if (user.m_6144_())
			return performSneakVesselDismantle(world, user, stage);
		// A miss costs no CE and applies no cooldown.
		LivingEntity target = getPrimaryFrontalTarget(world, user, 5.5, 1.8);
		if (target == null || !consumeYujiCursePower(user, 100.0))
			return false;
		// Damage rises from 18 to 22 at stage 10; the knockback is the raw look vector times 0.7,
		// with 0.18 upward.
		float damage = stage >= 10 ? 22.0F : 18.0F;
		target.m_6469_(curseDamage(world, user), damage);
		target.m_5997_(user.m_20154_().f_82479_ * 0.7, 0.18, user.m_20154_().f_82481_ * 0.7);
		if (world instanceof ServerLevel sl) {
			sl.m_8767_(particle(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
					25, 0.35, 0.5, 0.35, 0.05);
			sl.m_8767_(particle(ParticleTypes.f_123766_), target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
					4, 0.0, 0.0, 0.0, 0.0);
		}
		// 60 ticks here also gives a 30-tick combat cooldown through addCooldown.
		addCooldown(user, 60);
		recordSlicingUse(user);
		recordHybridChain(user);
		return true;
	}

	private static boolean performSneakVesselDismantle(LevelAccessor world, LivingEntity user, int stage) {
		// The projectile variant spends 135 CE without looking for a target, so a miss still costs
		// CE and a cooldown.
		if (!consumeYujiCursePower(user, 135.0) || !(world instanceof Level level))
			return false;
		float power = stage >= 10 ? 2.8F : 2.5F;
		double damage = stage >= 10 ? 13.0 : 10.0;
		// Power 2.5 and damage 10 below stage 10, or 2.8 and 13 from stage 10 on; the projectile
		// is set to ignore gravity so it flies straight.
		DismantleEntity projectile = DismantleEntity.shoot(level, user, RandomSource.m_216327_(), power, damage, 1);
		projectile.m_20225_(true);
		if (world instanceof ServerLevel sl) {
			Vec3 eye = vec(user.m_146892_());
			sl.m_8767_(particle(ParticleTypes.f_123766_), eye.f_82479_, eye.f_82480_, eye.f_82481_, 4, 0.0, 0.0, 0.0, 0.0);
			sl.m_8767_(particle(ParticleTypes.f_123797_), eye.f_82479_, eye.f_82480_, eye.f_82481_, 8, 0.2, 0.2, 0.2, 0.03);
		}
		// 78 ticks, which gives a 39-tick combat cooldown.
		addCooldown(user, 78);
		recordSlicingUse(user);
		recordHybridChain(user);
		return true;
	}

	private static boolean performVesselCleave(LevelAccessor world, LivingEntity user) {
		int stage = getQuestStage(user);
		if ((stage < 6 && !isYujiExtensionActive(user)) || hasAnyCooldown(user))
			return false;
		// Hits every living target in a 3.0-wide frontal box instead of only the nearest; the 120
		// CE is spent only when at least one target is found.
		List<LivingEntity> targets = getFrontalTargets(world, user, 5.5, 3.0);
		if (targets.isEmpty() || !consumeYujiCursePower(user, 120.0))
			return false;
		// Each target takes 11 damage, 14 from stage 10 on, with a weaker 0.45 knockback than
		// Dismantle.
		float damage = stage >= 10 ? 14.0F : 11.0F;
		for (LivingEntity target : targets) {
			target.m_6469_(curseDamage(world, user), damage);
			target.m_5997_(user.m_20154_().f_82479_ * 0.45, 0.1, user.m_20154_().f_82481_ * 0.45);
			if (world instanceof ServerLevel sl) {
				sl.m_8767_(particle(ParticleTypes.f_123766_), target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
						3, 0.0, 0.0, 0.0, 0.0);
				sl.m_8767_(particle(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
						12, 0.3, 0.4, 0.3, 0.03);
			}
		}
		addCooldown(user, 70);
		recordSoulImpact(user);
		recordHybridChain(user);
		return true;
	}

	private static boolean performFugaStrike(LevelAccessor world, LivingEntity user) {
		int stage = getQuestStage(user);
		if ((stage < 10 && !isYujiExtensionActive(user)) || hasAnyCooldown(user))
			return false;
		// Longest reach (8.0) and highest cost (180 CE). The user lunges along the look vector
		// scaled to 1.1, and the target is thrown 1.6 times that.
		LivingEntity target = getPrimaryFrontalTarget(world, user, 8.0, 2.0);
		if (target == null || !consumeYujiCursePower(user, 180.0))
			return false;
		Vec3 dashVec = vec(user.m_20154_().m_82541_().m_82490_(1.1));
		user.m_5997_(dashVec.f_82479_, 0.1, dashVec.f_82481_);
		// Damage steps from 22 to 28 at stage 13, not 10 like the other skills.
		float damage = stage >= 13 ? 28.0F : 22.0F;
		target.m_6469_(curseDamage(world, user), damage);
		target.m_5997_(dashVec.f_82479_ * 1.6, 0.3, dashVec.f_82481_ * 1.6);
		if (world instanceof ServerLevel sl) {
			sl.m_8767_(particle(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
					30, 0.45, 0.55, 0.45, 0.05);
			sl.m_8767_(particle(ParticleTypes.f_123813_), target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
					3, 0.15, 0.15, 0.15, 0.0);
		}
		// 100 ticks, which gives a 50-tick combat cooldown.
		addCooldown(user, 100);
		recordPiercingHit(user);
		recordHybridChain(user);
		return true;
	}

	private static boolean performDivergentFist(LevelAccessor world, LivingEntity entity) {
		if (!hasYujiDivergent(entity))
			return false;
		// Cost and cooldown are scaled by GameChangeManager multipliers for this skill id. For
		// example, a cooldown multiplier of 0.5 gives round(23.0) = 23 ticks, and Math.max keeps
		// the cooldown at 1 tick or more.
		double ceCost = 80.0 * GameChangeManager.getCECostMult("yuji_divergent_fist");
		int cooldownTicks = Math.max(1, Math.round(46.0F * GameChangeManager.getCooldownMult("yuji_divergent_fist")));
		// CE is checked last in this condition, so a failed stage or cooldown check costs nothing.
		if ((getQuestStage(entity) < 4 && !isYujiExtensionActive(entity)) || hasAnyCooldown(entity) || !consumeYujiCursePower(entity, ceCost))
			return false;
		executeDivergentFist(world, entity);
		addCooldown(entity, cooldownTicks);
		recordHybridChain(entity);
		return true;
	}

	private static void executeDivergentFist(LevelAccessor world, LivingEntity entity) {
		// Clears the counters that the divergent procedure reads, runs it, and runs it a second
		// time if it left cnt7 non-zero. Errors and linkage failures from the procedure are
		// swallowed.
		entity.getPersistentData().m_128347_("cnt7", 0.0);
		entity.getPersistentData().m_128347_("cnt1", 0.0);
		entity.getPersistentData().m_128347_("skill", 0.0);
		try {
			DivergentProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		} catch (LinkageError | Exception ignored) {
		}
		if (entity.getPersistentData().m_128459_("cnt7") != 0.0) {
			try {
				DivergentProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
			} catch (LinkageError | Exception ignored) {
			}
		}
		// The final reset leaves cnt7, cnt1 and skill at 0 and attack false, so no procedure state
		// carries over to the next technique.
		entity.getPersistentData().m_128347_("cnt7", 0.0);
		entity.getPersistentData().m_128347_("cnt1", 0.0);
		entity.getPersistentData().m_128379_("attack", false);
		entity.getPersistentData().m_128347_("skill", 0.0);
	}

	private static void recordSlicingUse(LivingEntity user) {
		addAddonVar(user, vars -> vars.YujiSlicingExorcismUses += 1.0);
	}

	private static void recordPiercingHit(LivingEntity user) {
		addAddonVar(user, vars -> vars.YujiPiercingBloodHits += 1.0);
	}

	private static void recordSoulImpact(LivingEntity user) {
	}

	private static void recordHybridChain(LivingEntity user) {
	}

	/**
	 * Applies the change to the addon variables and syncs them; non-players are skipped, so these
	 * stat counters only move for players.
	 */
	private static void addAddonVar(LivingEntity user, java.util.function.Consumer<JujutsucraftaddonModVariables.PlayerVariables> bump) {
		if (!(user instanceof Player player))
			return;
		player.getCapability(java.util.Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
			bump.accept(vars);
			vars.syncPlayerVariables(player);
		});
	}

	private static void addNbtCounter(LivingEntity user, String key) {
		user.getPersistentData().m_128405_(key, user.getPersistentData().m_128451_(key) + 1);
	}

	private static LivingEntity getPrimaryFrontalTarget(LevelAccessor world, LivingEntity user, double range, double sideRadius) {
		List<LivingEntity> targets = getFrontalTargets(world, user, range, sideRadius);
		// Returns the nearest target, because getFrontalTargets sorts by squared distance.
		return targets.isEmpty() ? null : targets.get(0);
	}

	private static List<LivingEntity> getFrontalTargets(LevelAccessor world, LivingEntity user, double range, double sideRadius) {
		// The box is centred 0.6 of the range ahead of the eyes, inflated by sideRadius sideways
		// and 1.8 vertically, then stretched by the full range along the look direction. For
		// example, range 5.5 puts the centre 3.3 blocks ahead and extends the box 5.5 further.
		Vec3 eye = vec(user.m_146892_());
		Vec3 forward = vec(user.m_20154_().m_82541_());
		Vec3 center = vec(eye.m_82549_(vec(forward.m_82490_(range * 0.6))));
		AABB box = area(new AABB(center, center).m_82377_(sideRadius, 1.8, sideRadius).m_82369_(vec(forward.m_82490_(range))));
		return world
				.m_6443_(LivingEntity.class, box,
						t -> t != user && t.m_6084_())
				.stream()
				.filter(t -> {
					Vec3 toTarget = vec(t.m_20182_().m_82546_(user.m_20182_()));
					// Drops entities at the user's own position and keeps those whose direction
					// has a dot product above 0.3 with the unit look vector, which is within about
					// 72.5 degrees of straight ahead.
					return toTarget.m_82556_() > 0.01 && forward.m_82526_(vec(toTarget.m_82541_())) > 0.3;
				})
				.sorted(Comparator.comparingDouble(t -> t.m_20280_(user)))
				.toList();
	}

	private static DamageSource curseDamage(LevelAccessor world, Entity attacker) {
		// Looks up the base mod's curse damage type in the world registry on every call; the
		// holder lookup throws if that type is not registered.
		ResourceKey<DamageType> key = java.util.Objects.requireNonNull(
				ResourceKey.m_135785_(java.util.Objects.requireNonNull(Registries.f_268580_), new ResourceLocation("jujutsucraft:damage_curse")));
		Registry<DamageType> registry = java.util.Objects.requireNonNull(
				world.m_9598_().m_175515_(java.util.Objects.requireNonNull(Registries.f_268580_)));
		var holder = java.util.Objects.requireNonNull(registry.m_246971_(key));
		return new DamageSource(holder, attacker);
	}

	private static boolean castJjcNamed(LevelAccessor world, Player entity, String selectionName) {
		// Sets the key-press flag and the selected technique name, syncs them, then runs the base
		// mod's key procedure; it returns true whether or not a technique starts.
		entity.getPersistentData().m_128379_("PRESS_Z", true);
		entity.getCapability(java.util.Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
			cap.PlayerSelectCurseTechniqueName = selectionName;
			cap.syncPlayerVariables(entity);
		});
		KeyStartTechniqueOnKeyPressedProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		return true;
	}

	private static boolean consumeYujiCursePower(Entity entity, double amount) {
		if (entity == null)
			return false;
		// The one-element array lets the lambda report success. If the full amount is not
		// available, nothing changes and the result stays false, as it does with no capability.
		boolean[] ok = {false};
		entity.getCapability(java.util.Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
			if (cap.PlayerCursePower < amount)
				return;
			cap.PlayerCursePower = JJKURCEMath.spend(cap.PlayerCursePower, amount);
			cap.syncPlayerVariables(entity);
			ok[0] = true;
		});
		return ok[0];
	}

	private static boolean hasAnyCooldown(LivingEntity entity) {
		// Either cooldown effect or UNSTABLE blocks every gated skill.
		return entity.m_21023_(java.util.Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()))
				|| entity.m_21023_(java.util.Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
				|| entity.m_21023_(java.util.Objects.requireNonNull(JujutsucraftModMobEffects.UNSTABLE.get()));
	}

	private static void addCooldown(LivingEntity entity, int ticks) {
		// The combat cooldown is half the main ticks but at least 20: 60 ticks gives 30, while 30
		// ticks gives 20.
		entity.m_7292_(new MobEffectInstance(java.util.Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), ticks, 0, false, false, false));
		entity.m_7292_(new MobEffectInstance(java.util.Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), Math.max(ticks / 2, 20), 0, false, false, false));
	}

	/**
	 * fx, particle, vec and area only null-check their argument, so a null fails fast here with a
	 * NullPointerException.
	 */
	private static @Nonnull MobEffect fx(@Nonnull MobEffect e) {
		return java.util.Objects.requireNonNull(e);
	}

	private static @Nonnull SimpleParticleType particle(@Nonnull SimpleParticleType p) {
		return java.util.Objects.requireNonNull(p);
	}

	private static @Nonnull Vec3 vec(@Nullable Vec3 v) {
		return java.util.Objects.requireNonNull(v);
	}

	private static @Nonnull AABB area(AABB v) {
		return java.util.Objects.requireNonNull(v);
	}
}
