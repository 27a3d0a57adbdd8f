/*
 * Runs the server-side charge, cooldown, cursed-energy cost and overload lifecycle for one set of
 * charged techniques, keeping all per-player state in persistent NBT keys. A key press goes
 * through tryStartCharge, which records the skill, then tickCharge counts ticks while "PRESS_Z"
 * stays set and, on release, hands a charge ratio to the matching procedure; those procedures can
 * in turn use the begin/try helpers to apply cooldown effects and spend energy. While
 * "TsukumoOverloadEnd" lies in the future, cooldowns shrink and the overload buffs apply;
 * selecting Star Rage Overload or holding the Awakening key then runs a 100-tick self-destruct
 * hold instead. The tickOverload helpers and the end* methods clear overload state and apply the
 * burnout cooldown when it expires, is removed, ends in death or ends in self-destruct.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.TsukumoChargeCostSyncMessage;
import com.fensafen.jujutsucraftaddon.network.YukiOverloadSkinSyncMessage;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGarudaCannonballProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGarudaStrikeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGravitationalCollapseProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGroundBreakerProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoInfiniteMassProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMassPunchProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMasslessDashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoOverloadSelfDestructProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoStarRageOverloadProcedure;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Objects;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public final class TsukumoExtensionTechniqueHelper {
	/**
	 * Persistent-data keys for the charge in progress: the active flag, the numeric skill code and
	 * the ticks held so far. tickCharge reads them and clearCharge resets them.
	 */
	private static final String NBT_CHARGE_ACTIVE = "jjku_tsukumo_charge_active";
	private static final String NBT_CHARGE_SKILL = "jjku_tsukumo_charge_skill";
	private static final String NBT_CHARGE_TICKS = "jjku_tsukumo_charge_ticks";
	/**
	 * Set while the player is doing the self-destruct hold through the Star Rage Overload
	 * selection; tickCharge then routes to tickOverloadCancel instead of normal charging.
	 */
	private static final String NBT_OVERLOAD_CANCELLING = "jjku_tsukumo_overload_cancelling";

	/**
	 * Fixed id for the overload armor modifier, so tickOverloadBuffs can check whether it is
	 * already present and remove it later without stacking copies.
	 */
	private static final UUID OVERLOAD_ARMOR_UUID = UUID.fromString(
			"7e3c5a10-94d2-4f6e-b0aa-2f8a11c0de01");
	private static final double OVERLOAD_ARMOR_BONUS = 10.0;

	/**
	 * Records that a nonzero overload skin end was broadcast, so the reset to 0 is sent only once
	 * after the overload ends.
	 */
	private static final String NBT_SKIN_BCAST = "jjku_overload_skin_bcast";
	/**
	 * State of the separate Awakening-key self-destruct hold, driven by the
	 * start/tick/stop/clearAwakeningKeyHold methods.
	 */
	private static final String NBT_AWK_HOLD = "jjku_awakening_key_held";
	private static final String NBT_AWK_HOLD_TICKS = "jjku_awakening_key_hold_ticks";

	/**
	 * 100 ticks, shown to players as five seconds; the hold count must reach this before
	 * self-destruct fires.
	 */
	private static final int SELF_DESTRUCT_HOLD_TICKS = 5 * 20;

	private TsukumoExtensionTechniqueHelper() {
	}

	/**
	 * Maps a display name to the id used by GameChangeManager multipliers; null for any name not
	 * listed, which makes callers fall back to unscaled values.
	 */
	private static String abilityIdForName(String name) {
		if (name == null) {
			return null;
		}
		return switch (name) {
			case "Mass Punch" -> "tsukumo_mass_punch";
			case "Massless Dash" -> "tsukumo_massless_dash";
			case "Garuda Strike" -> "tsukumo_garuda_strike";
			case "Infinite Mass Slam" -> "tsukumo_infinite_mass";
			case "Gravitational Collapse" -> "tsukumo_grav_collapse";
			case "Star Rage Overload" -> "tsukumo_star_rage_overload";
			case "Ground Breaker" -> "tsukumo_ground_breaker";
			default -> null;
		};
	}

	/**
	 * Same ids keyed by numeric skill code; 929 has no entry, so its maximum charge time is never
	 * scaled.
	 */
	private static String abilityIdForSkill(int skill) {
		return switch (skill) {
			case 922 -> "tsukumo_mass_punch";
			case 924 -> "tsukumo_massless_dash";
			case 925 -> "tsukumo_garuda_strike";
			case 926 -> "tsukumo_infinite_mass";
			case 927 -> "tsukumo_grav_collapse";
			case 928 -> "tsukumo_star_rage_overload";
			case 930 -> "tsukumo_ground_breaker";
			default -> null;
		};
	}

	/**
	 * Applies the per-ability cooldown multiplier, rounded and floored at 1 so a small multiplier
	 * cannot remove a cooldown; e.g. 100 ticks at 0.5 becomes 50. Unknown names and non-positive
	 * ticks pass through unchanged.
	 */
	private static int scaledCooldown(String name, int ticks) {
		String id = abilityIdForName(name);
		return (id == null || ticks <= 0) ? ticks
				: Math.max(1, Math.round(ticks * GameChangeManager.getCooldownMult(id)));
	}

	/**
	 * Returns 1.0 for names without an id, so unknown abilities pay their base cost.
	 */
	private static double ceCostMult(String name) {
		String id = abilityIdForName(name);
		return id == null ? 1.0 : GameChangeManager.getCECostMult(id);
	}

	/**
	 * True only when the addon's InfusedDomain flag is set and either curse technique slot equals
	 * 9.0. Capabilities that are missing fall back to freshly constructed variable objects rather
	 * than failing.
	 */
	public static boolean isTsukumoExtensionUser(Entity source) {
		if (source == null)
			return false;
		var addonVars = source
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		var jjcVars = source
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean tsukumo = (jjcVars.PlayerCurseTechnique == 9.0D) || (jjcVars.PlayerCurseTechnique2 == 9.0D);
		return addonVars.InfusedDomain && tsukumo;
	}

	/**
	 * Substring match against the plain selection text; selectedPlain must be non-null.
	 */
	public static boolean isChargeSkillName(String selectedPlain) {
		return selectedPlain.contains("Garuda Strike")
				|| selectedPlain.contains("Garuda Cannonball")
				|| selectedPlain.contains("Infinite Mass Slam")
				|| selectedPlain.contains("Gravitational Collapse")
				|| selectedPlain.contains("Mass Punch")
				|| selectedPlain.contains("Massless Dash")
				|| selectedPlain.contains("Ground Breaker")
				|| selectedPlain.contains("Pulling Garuda")
				|| selectedPlain.contains("Star Rage Overload");
	}

	/**
	 * Returns true whenever the player qualifies and a charge skill is selected, even when a
	 * cooldown stops the charge from starting. True means the selection was consumed as a charge
	 * skill, not that charging began.
	 */
	public static boolean tryStartCharge(Player player, String selectedPlain) {
		if (!(isTsukumoExtensionUser(player) && isChargeSkillName(selectedPlain))) {
			return false;
		}
		long overloadEnd_ts = player.getPersistentData().m_128454_("TsukumoOverloadEnd");
		long nowGT_ts = player.m_9236_().m_46467_();
		// An end time more than 7200 ahead of now is treated as invalid and cleared before the
		// overload check. The same guard appears in each begin method and in
		// tickOverloadForceRemovedCheck.
		if (overloadEnd_ts > nowGT_ts + 7200L) {
			player.getPersistentData().m_128356_("TsukumoOverloadEnd", 0L);
			overloadEnd_ts = 0L;
		}
		boolean isOverloaded = nowGT_ts < overloadEnd_ts;
		// During an active overload, selecting Star Rage Overload starts the self-destruct hold
		// instead of a normal charge, unless self-destruct is already flagged, in which case the
		// press is swallowed.
		if (isOverloaded && selectedPlain.contains("Star Rage Overload")) {
			if (player.getPersistentData().m_128471_("jjku_overload_selfdestruct")) {
				return true;
			}
			player.getPersistentData().m_128379_(NBT_CHARGE_ACTIVE, true);
			player.getPersistentData().m_128405_(NBT_CHARGE_SKILL, 928);
			player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, 0);
			player.getPersistentData().m_128379_(NBT_OVERLOAD_CANCELLING, true);
			player.m_5661_(
					Component.m_237113_("\u00A74SELF-DESTRUCT: \u00A7chold for 5s \u2014 massive damage to YOU and EVERYTHING around you!"),
					true);
			return true;
		}
		// The order of these checks decides the code when a name contains several keywords: Star
		// Rage first, Garuda Cannonball before the fallback, and 925 for anything left, such as
		// "Garuda Strike".
		int skill = selectedPlain.contains("Star Rage Overload") ? 928
				: selectedPlain.contains("Gravitational Collapse") ? 927
						: selectedPlain.contains("Infinite Mass Slam") ? 926
								: selectedPlain.contains("Garuda Cannonball") ? 929
										: selectedPlain.contains("Pulling Garuda") || selectedPlain.contains("Ground Breaker") ? 930
												: selectedPlain.contains("Massless Dash") ? 924
														: selectedPlain.contains("Mass Punch") ? 922 : 925;
		// Physical codes (922, 926, 930) are blocked by combat cooldown or UNSTABLE, 924 by any of
		// the three cooldown effects, and all others by ability cooldown or UNSTABLE. tickCharge
		// repeats this test every tick.
		if (isPhysicalSkill(skill)) {
			if (hasCombatCooldown(player) || hasUnstable(player))
				return true;
		} else if (isMixedSkill(skill)) {
			if (isOnGlobalCooldown(player))
				return true;
		} else {
			if (hasAbilityCooldown(player) || hasUnstable(player))
				return true;
		}
		player.getPersistentData().m_128379_(NBT_CHARGE_ACTIVE, true);
		player.getPersistentData().m_128405_(NBT_CHARGE_SKILL, skill);
		player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, 0);
		// Only 924 and 926 have a charge animation; clearCharge and the release path in tickCharge
		// send the matching cancel for the same two codes.
		if (skill == 924 && player instanceof ServerPlayer tsChargeEntity) {
			ExtensionAnimPlayPacket.sendToTrackers(
					tsChargeEntity, "tsukumo_dash_charge");
		}
		if (skill == 926 && player instanceof ServerPlayer imsChargeEntity) {
			ExtensionAnimPlayPacket.sendToTrackers(
					imsChargeEntity, "tsukumo_ims_charge");
		}
		return true;
	}

	private static boolean isPhysicalSkill(int skill) {
		return skill == 922 || skill == 926 || skill == 930;
	}

	private static boolean isMixedSkill(int skill) {
		return skill == 924;
	}

	private static boolean hasCombatCooldown(LivingEntity le) {
		return le.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
	}

	private static boolean hasAbilityCooldown(LivingEntity le) {
		return le.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
	}

	private static boolean hasUnstable(LivingEntity le) {
		return le.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.UNSTABLE.get()));
	}

	/**
	 * Called each tick. It bails out unless the charge flag is set, and it re-validates the
	 * player, cooldowns and selection so that any change mid-charge drops the charge.
	 */
	public static void tickCharge(Player player) {
		if (player == null || player.m_9236_().m_5776_())
			return;
		if (!player.getPersistentData().m_128471_(NBT_CHARGE_ACTIVE))
			return;
		int skill = player.getPersistentData().m_128451_(NBT_CHARGE_SKILL);
		if (player.getPersistentData().m_128471_(NBT_OVERLOAD_CANCELLING)) {
			tickOverloadCancel(player);
			return;
		}
		boolean blockedByCooldown;
		if (isPhysicalSkill(skill)) {
			blockedByCooldown = hasCombatCooldown(player) || hasUnstable(player);
		} else if (isMixedSkill(skill)) {
			blockedByCooldown = isOnGlobalCooldown(player);
		} else {
			blockedByCooldown = hasAbilityCooldown(player) || hasUnstable(player);
		}
		if (!(isTsukumoExtensionUser(player) && !blockedByCooldown)) {
			clearCharge(player);
			return;
		}
		{
			String selectedPlain = getSelectedTechniquePlain(player);
			// Switching the selected technique during a charge cancels it; the code 930 accepts
			// either "Pulling Garuda" or "Ground Breaker".
			if (!matchesSelectedSkill(skill, selectedPlain)) {
				clearCharge(player);
				return;
			}
			boolean pressing = player.getPersistentData().m_128471_("PRESS_Z");
			int ticks = player.getPersistentData().m_128451_(NBT_CHARGE_TICKS);
			int maxCharge = getMaxChargeTicks(skill);
			// While the key is held, ticks climb and cap at maxCharge; the first tick without the
			// key falls through to the release block below.
			if (pressing) {
				int next = Math.min(maxCharge, ticks + 1);
				player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, next);
				if (player instanceof ServerPlayer sp) {
					// Sends the fraction of full cost for the current charge, with a max cost of
					// 1.0; e.g. 12 of 24 ticks gives r 0.5 and 0.4.
					TsukumoChargeCostSyncMessage.sendTo(
							sp,
							(float) chargedCeCost(1.0, (double) next / (double) maxCharge),
							true);
				}
				// Reapplied every held tick with a 5-tick duration and amplifier 3, so the effect
				// lapses shortly after charging stops.
				player.m_7292_(new MobEffectInstance(
						Objects.requireNonNull(MobEffects.f_19597_), 5, 3, false, false));
				// Maps progress to 0..5 and stores it in "cnt6"; e.g. Mass Punch at 12 of 24 ticks
				// gives 2.5. Only the full value 5.0 switches to the mode-1 particle call.
				double chargeIntensity = ((double) next / (double) maxCharge) * (double) 5.0f;
				player.getPersistentData().m_128347_("cnt6", chargeIntensity);
				if (player.m_9236_() instanceof ServerLevel _level) {
					try {
						if (chargeIntensity >= 5.0) {
							ChargeParticleProcedure.execute(_level, player, 1);
						} else {
							ChargeParticleProcedure.execute(_level, player, 0);
						}
					} catch (Throwable ignored) {
						_level.m_8767_(
								(chargeIntensity >= 5.0 ? ParticleTypes.f_123745_ : ParticleTypes.f_123771_),
								player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(),
								2, player.m_20205_() * 0.5, player.m_20206_() * 0.5, player.m_20205_() * 0.5, 0.0);
					}
					// Fires once, on the tick the count first reaches max, because the previous
					// tick's value is required to be below max.
					if (next == maxCharge && ticks < maxCharge) {
						try {
							player.m_9236_().m_254849_(null, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 0.0f,
									Level.ExplosionInteraction.NONE);
						} catch (Throwable ignored) {
						}
						_level.m_8767_(ParticleTypes.f_123745_,
								player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
								20, 0.25, 0.25, 0.25, 1.5);
						_level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
								SoundEvents.f_12211_.m_203334_(),
								SoundSource.PLAYERS, 0.5f, 1.4f);
					}
					// Plays the charge sound every 8 held ticks.
					if (next % 8 == 0) {
						_level.m_6263_(
								null,
								player.m_20185_(), player.m_20186_(), player.m_20189_(),
								Objects.requireNonNull(JujutsucraftaddonModSounds.INFINITEMASS.get()),
								SoundSource.PLAYERS, 0.3f, 0.5f);
					}
				}
				return;
			}
			{
				// A release always counts at least a quarter charge; e.g. releasing a 48-tick
				// skill at 6 ticks gives 0.25 rather than 0.125.
				double ratio = Math.max(0.25, (double) player.getPersistentData().m_128451_(NBT_CHARGE_TICKS) / (double) maxCharge);
				// State is cleared before the procedure runs, and without the cancel animation,
				// since the release path decides on that itself below.
				clearCharge(player, false);
				if (skill == 922) {
					TsukumoMassPunchProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
							player,
							ratio);
				} else if (skill == 924) {
					TsukumoMasslessDashProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(),
							player.m_20189_(),
							player, ratio);
				} else if (skill == 925) {
					TsukumoGarudaStrikeProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(),
							player.m_20189_(),
							player, ratio);
				} else if (skill == 926) {
					TsukumoInfiniteMassProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(),
							player.m_20189_(),
							player, ratio);
				} else if (skill == 927) {
					TsukumoGravitationalCollapseProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(),
							player.m_20189_(), player, ratio);
				} else if (skill == 928) {
					// Re-checks the overload here, so a release while Star Rage is already running
					// shows a message instead of restarting it.
					long olEnd = player.getPersistentData().m_128454_("TsukumoOverloadEnd");
					if (player.m_9236_().m_46467_() < olEnd) {
						player.m_5661_(Component.m_237113_("§6Star Rage Overload §cis already active!"),
								true);
					} else {
						TsukumoStarRageOverloadProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(),
								player.m_20189_(), player, ratio);
					}
				} else if (skill == 929) {
					TsukumoGarudaCannonballProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(),
							player.m_20189_(), player, ratio);
				} else if (skill == 930) {
					TsukumoGroundBreakerProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(),
							player.m_20189_(),
							player, ratio);
				}
				// The cancel animation for 924 and 926 is sent only when no combat cooldown is
				// present after the procedure call.
				if ((skill == 924 || skill == 926)
						&& !hasCombatCooldown(player)
						&& (player instanceof ServerPlayer sAnim)) {
					ExtensionAnimPlayPacket.sendToTrackers(
							sAnim, "jujutsucraft:cancel");
				}
			}
		}
	}

	/**
	 * Applies both the ability and combat cooldown effects and stores the ability ticks in
	 * "COOLDOWN_TICKS". It returns false, and resets the technique state, if any of the three
	 * cooldown effects is already present.
	 */
	public static boolean beginTechnique(LevelAccessor world, LivingEntity caster, int cooldownTicks, int combatTicks,
			String name) {
		if (!(world instanceof Level level) || level.m_5776_()) {
			return false;
		}
		long overloadEnd_ts2 = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
		long nowGT_ts2 = level.m_46467_();
		// Discard overload end times implausibly far in the future
		if (overloadEnd_ts2 > nowGT_ts2 + 7200L) {
			caster.getPersistentData().m_128356_("TsukumoOverloadEnd", 0L);
			overloadEnd_ts2 = 0L;
		}
		boolean isOverloaded = nowGT_ts2 < overloadEnd_ts2;
		// Overload cuts both durations to 60% before the per-ability multiplier; e.g. 100 ticks
		// becomes 60, then 30 at a 0.5 multiplier.
		if (isOverloaded) {
			cooldownTicks = (int) (cooldownTicks * 0.6);
			combatTicks = (int) (combatTicks * 0.6);
		}
		cooldownTicks = scaledCooldown(name, cooldownTicks);
		combatTicks = scaledCooldown(name, combatTicks);
		// Durations are computed before this check but applied only after it passes, so a blocked
		// call adds no cooldown.
		if (isOnGlobalCooldown(caster)) {
			resetTechniqueState(caster);
			return false;
		}
		caster.m_7292_(new MobEffectInstance(
				Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), cooldownTicks, 0, false,
				false));
		caster.m_7292_(new MobEffectInstance(
				Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), combatTicks, 0,
				false, false));
		caster.getPersistentData().m_128347_("COOLDOWN_TICKS", cooldownTicks);
		return true;
	}

	/**
	 * Combat-only form of beginTechnique: it is blocked only by combat cooldown or UNSTABLE, so an
	 * ability cooldown does not stop it.
	 */
	public static boolean beginPhysicalAttack(LevelAccessor world, LivingEntity caster, int combatTicks, String name) {
		if (!(world instanceof Level level) || level.m_5776_()) {
			return false;
		}
		long overloadEnd_ts = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
		long nowGT_ts = level.m_46467_();
		// Discard overload end times implausibly far in the future
		if (overloadEnd_ts > nowGT_ts + 7200L) {
			caster.getPersistentData().m_128356_("TsukumoOverloadEnd", 0L);
			overloadEnd_ts = 0L;
		}
		if (nowGT_ts < overloadEnd_ts) {
			combatTicks = (int) (combatTicks * 0.6);
		}
		combatTicks = scaledCooldown(name, combatTicks);
		if (isOnCombatCooldown(caster)) {
			resetTechniqueState(caster);
			return false;
		}
		caster.m_7292_(new MobEffectInstance(
				Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), combatTicks, 0,
				false, false));
		caster.getPersistentData().m_128347_("COOLDOWN_TICKS", combatTicks);
		return true;
	}

	/**
	 * Ability-only form: it is blocked only by ability cooldown or UNSTABLE, and applies only
	 * COOLDOWN_TIME.
	 */
	public static boolean beginAbilityCast(LevelAccessor world, LivingEntity caster, int abilityTicks, String name) {
		if (!(world instanceof Level level) || level.m_5776_()) {
			return false;
		}
		long overloadEnd_ts = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
		long nowGT_ts = level.m_46467_();
		// Discard overload end times implausibly far in the future
		if (overloadEnd_ts > nowGT_ts + 7200L) {
			caster.getPersistentData().m_128356_("TsukumoOverloadEnd", 0L);
			overloadEnd_ts = 0L;
		}
		if (nowGT_ts < overloadEnd_ts) {
			abilityTicks = (int) (abilityTicks * 0.6);
		}
		abilityTicks = scaledCooldown(name, abilityTicks);
		if (isOnAbilityCooldown(caster)) {
			resetTechniqueState(caster);
			return false;
		}
		caster.m_7292_(new MobEffectInstance(
				Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), abilityTicks, 0, false,
				false));
		caster.getPersistentData().m_128347_("COOLDOWN_TICKS", abilityTicks);
		return true;
	}

	private static boolean isOnCombatCooldown(LivingEntity le) {
		return le.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
				|| le.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.UNSTABLE.get()));
	}

	private static boolean isOnAbilityCooldown(LivingEntity le) {
		return le.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()))
				|| le.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.UNSTABLE.get()));
	}

	/**
	 * Clamps energy at zero rather than going negative, and syncs the variables after the change.
	 * Nothing happens if the capability is absent.
	 */
	public static void consumeCE(LivingEntity caster, double cost) {
		caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			vars.PlayerCursePower = Math.max(0, vars.PlayerCursePower - cost);
			vars.syncPlayerVariables(caster);
		});
	}

	/**
	 * False when the capability is absent, so such entities can never pay for a cast.
	 */
	public static boolean hasEnoughCE(LivingEntity caster, double cost) {
		return caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> vars.PlayerCursePower >= cost)
				.orElse(false);
	}

	/**
	 * Each Star Rage level adds 10%: amplifier 0 gives 1.1 and amplifier 2 gives 1.3. Without the
	 * effect the cost is unchanged.
	 */
	public static double starRageCostMult(LivingEntity caster) {
		MobEffectInstance sr = caster.m_21124_(
				JujutsucraftModMobEffects.STAR_RAGE.get());
		if (sr == null) {
			return 1.0;
		}
		return 1.0 + (sr.m_19564_() + 1) * 0.10;
	}

	public static double scaledCeCost(LivingEntity caster, double baseCost) {
		return baseCost * starRageCostMult(caster);
	}

	/**
	 * Maps the charge ratio, clamped to 0.25..1, linearly onto 10%..100% of maxCost; e.g. ratio
	 * 0.25 gives 0.10, 0.5 gives 0.40 and 1.0 gives the full cost.
	 */
	public static double chargedCeCost(double maxCost, double chargeRatio) {
		double r = Math.max(0.25, Math.min(1.0, chargeRatio));
		double factor = 0.10 + 0.90 * ((r - 0.25) / 0.75);
		return maxCost * factor;
	}

	/**
	 * Cost is checked first, then cooldowns are applied, and energy is spent only after both pass,
	 * so a blocked cast costs nothing.
	 */
	public static boolean tryAbilityCast(LevelAccessor world, LivingEntity caster,
			int abilityTicks, double baseCeCost, String name) {
		double cost = scaledCeCost(caster, baseCeCost * ceCostMult(name));
		if (!hasEnoughCE(caster, cost))
			return false;
		if (!beginAbilityCast(world, caster, abilityTicks, name))
			return false;
		consumeCE(caster, cost);
		return true;
	}

	public static boolean tryPhysicalAttack(LevelAccessor world, LivingEntity caster,
			int combatTicks, double baseCeCost, String name) {
		double cost = scaledCeCost(caster, baseCeCost * ceCostMult(name));
		if (!hasEnoughCE(caster, cost))
			return false;
		if (!beginPhysicalAttack(world, caster, combatTicks, name))
			return false;
		consumeCE(caster, cost);
		return true;
	}

	/**
	 * Zeroes the target's f_19802_ before hitting, then tries the addon's "true_curse" damage
	 * type. If that lookup or hit throws, it falls back to a vanilla source chosen by whether the
	 * attacker is a Player. Null targets and non-positive amounts do nothing.
	 */
	public static void trueDamage(LivingEntity target, LivingEntity attacker, float amount) {
		if (target == null || amount <= 0.0f)
			return;
		target.f_19802_ = 0;
		try {
			Holder<DamageType> holder = target.m_9236_()
					.m_9598_()
					.m_175515_(Registries.f_268580_)
					.m_246971_(ResourceKey
							.m_135785_(Registries.f_268580_,
									new ResourceLocation(
											"jujutsucraftaddon", "true_curse")));
			target.m_6469_(new DamageSource(holder, attacker), amount);
			// Returning here stops the fallback from dealing the damage a second time.
			return;
		} catch (Throwable ignored) {
		}
		DamageSource src = (attacker instanceof Player)
				? target.m_9236_().m_269111_().m_269075_((Player) attacker)
				: target.m_9236_().m_269111_().m_269333_(attacker);
		target.m_6469_(src, amount);
	}

	/**
	 * Zeroes the "skill" value and removes the CURSED_TECHNIQUE effect; the begin methods call
	 * this whenever they refuse a cast.
	 */
	public static void resetTechniqueState(LivingEntity caster) {
		caster.getPersistentData().m_128347_("skill", 0.0);
		caster.m_21195_(
				Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
	}

	private static boolean isOnGlobalCooldown(LivingEntity livingEntity) {
		return livingEntity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()))
				|| livingEntity
						.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
				|| livingEntity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.UNSTABLE.get()));
	}

	/**
	 * Strips "§" and the character after it, so formatted names compare as plain text; a null
	 * selection yields an empty string, which matches no skill.
	 */
	private static String getSelectedTechniquePlain(Entity entity) {
		var jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		var selected = jjcVars.PlayerSelectCurseTechniqueName;
		if (selected == null)
			return "";
		return selected.replaceAll("§.", "");
	}

	private static boolean matchesSelectedSkill(int skill, String selectedPlain) {
		return (skill == 922 && selectedPlain.contains("Mass Punch"))
				|| (skill == 924 && selectedPlain.contains("Massless Dash"))
				|| (skill == 925 && selectedPlain.contains("Garuda Strike"))
				|| (skill == 926 && selectedPlain.contains("Infinite Mass Slam"))
				|| (skill == 927 && selectedPlain.contains("Gravitational Collapse"))
				|| (skill == 928 && selectedPlain.contains("Star Rage Overload"))
				|| (skill == 929 && selectedPlain.contains("Garuda Cannonball"))
				|| (skill == 930 && (selectedPlain.contains("Pulling Garuda") || selectedPlain.contains("Ground Breaker")));
	}

	/**
	 * Scales the base charge time by the ability's charge-time multiplier with a floor of 1; e.g.
	 * 40 ticks at 1.5 becomes 60.
	 */
	private static int getMaxChargeTicks(int skill) {
		String id = abilityIdForSkill(skill);
		int base = baseMaxChargeTicks(skill);
		if (id == null) {
			return base;
		}
		return Math.max(1, Math.round(base * GameChangeManager.getChargeTimeMult(id)));
	}

	/**
	 * Base maximums: 928 takes 56, 927 48, 929 44, 926 40, 930 32, 924 28, 922 24, and any other
	 * code, 925 included, 32.
	 */
	private static int baseMaxChargeTicks(int skill) {
		if (skill == 928) {
			return 10 * 5 + 6;
		}
		if (skill == 927) {
			return 8 * 5 + 8;
		}
		if (skill == 929) {
			return 8 * 5 + 4;
		}
		if (skill == 926) {
			return 8 * 5;
		}
		if (skill == 930) {
			return 6 * 5 + 2;
		}
		if (skill == 924) {
			return 5 * 5 + 3;
		}
		if (skill == 922) {
			return 4 * 5 + 4;
		}
		return 6 * 5 + 2;
	}

	private static void clearCharge(Player player) {
		clearCharge(player, true);
	}

	/**
	 * Reads the charge flag and skill before wiping them, so the cancel animation and the stop
	 * sync go out only if a charge was actually in progress.
	 */
	private static void clearCharge(Player player, boolean sendStop) {
		boolean wasCharging = player.getPersistentData().m_128471_(NBT_CHARGE_ACTIVE);
		int clearedSkill = player.getPersistentData().m_128451_(NBT_CHARGE_SKILL);
		if (sendStop && wasCharging && (clearedSkill == 924 || clearedSkill == 926)) {
			if (player instanceof ServerPlayer spAnim) {
				ExtensionAnimPlayPacket.sendToTrackers(
						spAnim, "jujutsucraft:cancel");
			}
		}
		player.getPersistentData().m_128379_(NBT_CHARGE_ACTIVE, false);
		player.getPersistentData().m_128405_(NBT_CHARGE_SKILL, 0);
		player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, 0);
		// Resets the charge intensity written in tickCharge.
		player.getPersistentData().m_128347_("cnt6", 0.0);
		if (wasCharging && player instanceof ServerPlayer sp) {
			TsukumoChargeCostSyncMessage.sendTo(sp, 1.0f, false);
		}
	}

	/**
	 * Each held tick counts toward 100. Releasing the key, changing the selection, the overload
	 * ending or Star Rage being removed ends the hold, and only a release during an active
	 * overload prints the abort message.
	 */
	private static void tickOverloadCancel(Player player) {
		long oEnd = player.getPersistentData().m_128454_("TsukumoOverloadEnd");
		long now = player.m_9236_().m_46467_();
		boolean overloadStillActive = now < oEnd
				&& player.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.STAR_RAGE.get()));
		boolean pressing = player.getPersistentData().m_128471_("PRESS_Z");
		String selectedPlain = getSelectedTechniquePlain(player);
		if (overloadStillActive && selectedPlain.contains("Star Rage Overload") && pressing) {
			int held = player.getPersistentData().m_128451_(NBT_CHARGE_TICKS) + 1;
			player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, held);
			final int NEEDED = SELF_DESTRUCT_HOLD_TICKS;
			player.m_7292_(new MobEffectInstance(
					Objects.requireNonNull(MobEffects.f_19597_), 5, 3, false, false));
			int secsHeld = held / 20;
			player.m_5661_(
					Component.m_237113_("\u00A74SELF-DESTRUCT: \u00A7c" + secsHeld + "\u00A74/5s \u2014 keep holding\u2026"),
					true);
			// A sound plays at each whole second, with pitch rising by 0.08 per second held.
			if ((held % 20 == 0) && (player.m_9236_() instanceof ServerLevel sl)) {
				sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
						SoundEvents.f_12208_.m_203334_(),
						SoundSource.PLAYERS, 0.7f, 0.6f + secsHeld * 0.08f);
			}
			if (held >= 100) {
				player.getPersistentData().m_128379_(NBT_OVERLOAD_CANCELLING, false);
				clearCharge(player);
				// Self-destruct runs only if it is not already flagged, so a second hold cannot
				// trigger it twice.
				if (player instanceof ServerPlayer sp
						&& !player.getPersistentData().m_128471_("jjku_overload_selfdestruct")) {
					TsukumoOverloadSelfDestructProcedure.execute(sp);
				}
			}
			return;
		}
		boolean releasedEarly = overloadStillActive && !pressing;
		player.getPersistentData().m_128379_(NBT_OVERLOAD_CANCELLING, false);
		clearCharge(player);
		if (releasedEarly) {
			player.m_5661_(Component.m_237113_("§7Self-destruct aborted (released too early)."), true);
		}
	}

	/**
	 * Skips players for whom m_7500_ or m_5833_ is true; everyone else gets 6000 ticks of
	 * COOLDOWN_TIME at amplifier 1, the five minutes named in the burnout message.
	 */
	public static void applyOverloadEndCooldown(LivingEntity caster) {
		if (caster instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) {
			return;
		}
		caster.m_7292_(new MobEffectInstance(
				Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), 6000, 1, false, false));
	}

	/**
	 * Ends the overload either when its time runs out, with sound and burnout message, or when
	 * STAR_RAGE disappears early, with a quieter sound and no message. Both apply the burnout
	 * cooldown and clear the overload variables.
	 */
	public static void tickOverloadForceRemovedCheck(Player player) {
		long oEnd = player.getPersistentData().m_128454_("TsukumoOverloadEnd");
		// A zero end time means no overload is running, which also makes this a no-op after the
		// end* methods reset the key.
		if (oEnd <= 0)
			return;
		long now = player.m_9236_().m_46467_();
		if (oEnd > now + 7200L) {
			player.getPersistentData().m_128356_("TsukumoOverloadEnd", 0L);
			return;
		}
		if (now >= oEnd) {
			player.getPersistentData().m_128356_("TsukumoOverloadEnd", 0L);
			player.getPersistentData().m_128379_(NBT_OVERLOAD_CANCELLING, false);
			clearOverloadVars(player);
			applyOverloadEndCooldown(player);
			if (player.m_9236_() instanceof ServerLevel sl) {
				sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
						SoundEvents.f_11914_,
						SoundSource.PLAYERS, 1.5f, 0.5f);
			}
			if (!player.m_7500_() && !player.m_5833_()) {
				player.m_5661_(
						Component.m_237113_(
								"\u00A7c\u00A7l[Star Rage Burnout] \u00A7r\u00A7c5 minute ability cooldown! \u00A77(physical attacks still available)"),
						false);
			}
			return;
		}
		if (!player.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.STAR_RAGE.get()))) {
			player.getPersistentData().m_128356_("TsukumoOverloadEnd", 0L);
			player.getPersistentData().m_128379_(NBT_OVERLOAD_CANCELLING, false);
			clearOverloadVars(player);
			applyOverloadEndCooldown(player);
			if (player.m_9236_() instanceof ServerLevel sl) {
				sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
						SoundEvents.f_11914_,
						SoundSource.PLAYERS, 1.2f, 0.5f);
			}
		}
	}

	/**
	 * Runs both while active and after, so it also removes the armor modifier and skin once the
	 * end time passes.
	 */
	public static void tickOverloadBuffs(Player player) {
		long oEnd = player.getPersistentData().m_128454_("TsukumoOverloadEnd");
		boolean active = oEnd > 0L && player.m_9236_().m_46467_() < oEnd;
		AttributeInstance armorAttr = player.m_21051_(Attributes.f_22284_);
		if (active) {
			// Refreshes a 60-tick effect every 20 ticks, so it never lapses while the overload
			// lasts.
			if (player.f_19797_ % 20 == 0) {
				player.m_7292_(new MobEffectInstance(
						Objects.requireNonNull(MobEffects.f_19600_), 60, 1, false, false, true));
			}
			// Checks the fixed UUID before adding the modifier, so the +10 armor is added once
			// rather than every tick.
			if (armorAttr != null && armorAttr.m_22111_(OVERLOAD_ARMOR_UUID) == null) {
				armorAttr.m_22118_(new AttributeModifier(
						OVERLOAD_ARMOR_UUID, "jjku_overload_armor", OVERLOAD_ARMOR_BONUS,
						AttributeModifier.Operation.ADDITION));
			}
			if (player instanceof ServerPlayer sp) {
				// Broadcasts the skin end time on the first active tick, then every 40 ticks while
				// the overload lasts.
				if (!player.getPersistentData().m_128471_(NBT_SKIN_BCAST) || player.f_19797_ % 40 == 0) {
					YukiOverloadSkinSyncMessage.sendToTrackers(sp, oEnd);
					player.getPersistentData().m_128379_(NBT_SKIN_BCAST, true);
				}
			}
		} else {
			if (armorAttr != null && armorAttr.m_22111_(OVERLOAD_ARMOR_UUID) != null) {
				armorAttr.m_22120_(OVERLOAD_ARMOR_UUID);
			}
			if (player.getPersistentData().m_128471_(NBT_SKIN_BCAST)) {
				player.getPersistentData().m_128379_(NBT_SKIN_BCAST, false);
				if (player instanceof ServerPlayer sp) {
					YukiOverloadSkinSyncMessage.sendToTrackers(sp, 0L);
				}
			}
		}
	}

	/**
	 * Returns false when no overload is active, so the caller can treat the key normally. It
	 * returns true without starting a hold if self-destruct is already flagged.
	 */
	public static boolean startAwakeningKeyHold(Player player) {
		long oEnd = player.getPersistentData().m_128454_("TsukumoOverloadEnd");
		if (player.m_9236_().m_46467_() >= oEnd)
			return false;
		if (player.getPersistentData().m_128471_("jjku_overload_selfdestruct"))
			return true;
		player.getPersistentData().m_128379_(NBT_AWK_HOLD, true);
		player.getPersistentData().m_128405_(NBT_AWK_HOLD_TICKS, 0);
		player.m_5661_(
				Component.m_237113_(
						"\u00A74SELF-DESTRUCT: \u00A7chold the Awakening key for 5s \u2014 massive damage to YOU and EVERYTHING around you!"),
				true);
		return true;
	}

	public static void stopAwakeningKeyHold(Player player) {
		if (!player.getPersistentData().m_128471_(NBT_AWK_HOLD))
			return;
		// A release counts as early below 100 held ticks; the abort message is suppressed once
		// self-destruct has been flagged.
		boolean early = player.getPersistentData().m_128451_(NBT_AWK_HOLD_TICKS) < SELF_DESTRUCT_HOLD_TICKS;
		player.getPersistentData().m_128379_(NBT_AWK_HOLD, false);
		player.getPersistentData().m_128405_(NBT_AWK_HOLD_TICKS, 0);
		if (early && !player.getPersistentData().m_128471_("jjku_overload_selfdestruct")) {
			player.m_5661_(Component.m_237113_("\u00A77Self-destruct aborted (released too early)."), true);
		}
	}

	public static void clearAwakeningKeyHold(Player player) {
		player.getPersistentData().m_128379_(NBT_AWK_HOLD, false);
		player.getPersistentData().m_128405_(NBT_AWK_HOLD_TICKS, 0);
	}

	/**
	 * Same countdown as tickOverloadCancel, but for the Awakening key. It stops silently if the
	 * overload ended or STAR_RAGE is gone, and uses its own tick counter and a steeper pitch
	 * curve.
	 */
	public static void tickAwakeningKeyHold(Player player) {
		if (!player.getPersistentData().m_128471_(NBT_AWK_HOLD))
			return;
		long oEnd = player.getPersistentData().m_128454_("TsukumoOverloadEnd");
		long now = player.m_9236_().m_46467_();
		if (now >= oEnd || !player.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.STAR_RAGE.get()))) {
			clearAwakeningKeyHold(player);
			return;
		}
		int held = player.getPersistentData().m_128451_(NBT_AWK_HOLD_TICKS) + 1;
		player.getPersistentData().m_128405_(NBT_AWK_HOLD_TICKS, held);
		player.m_7292_(new MobEffectInstance(
				Objects.requireNonNull(MobEffects.f_19597_), 5, 3, false, false));
		int secs = held / 20;
		player.m_5661_(
				Component.m_237113_("\u00A74SELF-DESTRUCT: \u00A7c" + secs + "\u00A74/5s \u2014 keep holding\u2026"), true);
		if ((held % 20 == 0) && (player.m_9236_() instanceof ServerLevel sl)) {
			sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					SoundEvents.f_12208_.m_203334_(),
					SoundSource.PLAYERS, 0.8f, 0.6f + secs * 0.1f);
		}
		if (held >= SELF_DESTRUCT_HOLD_TICKS) {
			clearAwakeningKeyHold(player);
			if (player instanceof ServerPlayer sp
					&& !player.getPersistentData().m_128471_("jjku_overload_selfdestruct")) {
				TsukumoOverloadSelfDestructProcedure.execute(sp);
			}
		}
	}

	/**
	 * Syncs the capability only when the overload end value actually changes, but always
	 * broadcasts the reset skin.
	 */
	private static void clearOverloadVars(Player player) {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			if (vars.awakening.yukiOverloadUntil != 0L) {
				vars.awakening.yukiOverloadUntil = 0L;
				vars.syncPlayerVariables(player);
			}
		});
		if (player instanceof ServerPlayer sp) {
			YukiOverloadSkinSyncMessage.sendToTrackers(sp, 0L);
		}
	}

	/**
	 * Clamps the overload end to now rather than zero and clears the ability cooldown end, and it
	 * resets the self-destruct and Awakening-hold flags whether or not an overload was running.
	 */
	public static void endOverloadOnDeath(ServerPlayer player) {
		long now = player.m_9236_().m_46467_();
		long oEnd = player.getPersistentData().m_128454_("TsukumoOverloadEnd");
		if (oEnd > 0) {
			player.getPersistentData().m_128356_("TsukumoOverloadEnd", 0L);
			player.getPersistentData().m_128379_(NBT_OVERLOAD_CANCELLING, false);
		}
		player.getPersistentData().m_128379_("jjku_overload_selfdestruct", false);
		player.getPersistentData().m_128379_(NBT_AWK_HOLD, false);
		player.getPersistentData().m_128405_(NBT_AWK_HOLD_TICKS, 0);
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			if (vars.awakening.yukiOverloadUntil > now) {
				vars.awakening.yukiOverloadUntil = now;
				vars.awakening.yukiAbilityCooldownUntil = 0L;
				vars.syncPlayerVariables(player);
			}
		});
		YukiOverloadSkinSyncMessage.sendToTrackers(player, 0L);
	}

	/**
	 * Removes STAR_RAGE and zeroes the end time together, so tickOverloadForceRemovedCheck sees no
	 * overload afterwards and does not apply its end logic a second time on top of the cooldown
	 * applied here.
	 */
	public static void endOverloadAfterSelfDestruct(ServerPlayer player) {
		player.m_21195_(
				Objects.requireNonNull(JujutsucraftModMobEffects.STAR_RAGE.get()));
		player.getPersistentData().m_128356_("TsukumoOverloadEnd", 0L);
		player.getPersistentData().m_128379_(NBT_OVERLOAD_CANCELLING, false);
		player.getPersistentData().m_128379_("jjku_overload_selfdestruct", false);
		player.getPersistentData().m_128379_(NBT_AWK_HOLD, false);
		player.getPersistentData().m_128405_(NBT_AWK_HOLD_TICKS, 0);
		clearOverloadVars(player);
		applyOverloadEndCooldown(player);
	}
}
