/*
 * Drives hold-to-charge versions of eight Tsukumo techniques and shares their cooldown, cost and
 * reset bookkeeping. tryStartCharge records the chosen skill id and a zero tick count in the
 * player's persistent data. tickCharge then runs every tick on the server: while PRESS_Z is set it
 * raises the count and draws a growing particle ring. On release it turns the count into a
 * strength ratio and calls the matching procedure's executeCharged. beginTechnique, consumeCE and
 * resetTechniqueState are the shared start, cost and cancel steps, gated by the same cooldown
 * effects that cancel a charge.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGarudaCannonballProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGarudaStrikeProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGravitationalCollapseProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoGroundBreakerProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoInfiniteMassProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMassPunchProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoMasslessDashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TsukumoStarRageOverloadProcedure;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** Shared checks and starters for Tsukumo chargeable skills. */
public final class TsukumoExtensionTechniqueHelper {
	/**
	 * These three keys hold the whole charge state, and clearCharge resets all of them together.
	 */
	private static final String NBT_CHARGE_ACTIVE = "jjku_tsukumo_charge_active";
	private static final String NBT_CHARGE_SKILL = "jjku_tsukumo_charge_skill";
	private static final String NBT_CHARGE_TICKS = "jjku_tsukumo_charge_ticks";

	private TsukumoExtensionTechniqueHelper() {
	}

	public static boolean isTsukumoExtensionUser(Entity entity) {
		if (entity == null)
			return false;
		// A missing capability falls back to fresh defaults instead of failing, so an entity
		// without it simply is not treated as an extension user.
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean tsukumo = jjcVars.PlayerCurseTechnique == 9.0 || jjcVars.PlayerCurseTechnique2 == 9.0;
		// Both conditions are needed: the InfusedDomain flag and a technique value of 9.0 in
		// either slot.
		return addonVars.InfusedDomain && tsukumo;
	}

	public static boolean isChargeSkillName(String selectedPlain) {
		// Matching is by substring, so colour-stripped names with extra text around them still
		// count.
		return selectedPlain.contains("Garuda Strike") || selectedPlain.contains("Garuda Cannonball") || selectedPlain.contains("Infinite Mass Slam")
				|| selectedPlain.contains("Gravitational Collapse") || selectedPlain.contains("Star Rage Overload") || selectedPlain.contains("Mass Punch")
				|| selectedPlain.contains("Massless Dash") || selectedPlain.contains("Ground Breaker");
	}

	/**
	 * Hold-to-charge: sets charge fields; returns true whenever the selected skill is a charge skill of a Tsukumo extension user.
	 */
	public static boolean tryStartCharge(Player player, String selectedPlain) {
		if (!isTsukumoExtensionUser(player) || !isChargeSkillName(selectedPlain))
			return false;
		long overloadEnd = player.getPersistentData().m_128454_("TsukumoOverloadEnd");
		// Overload can't be restarted while game time is still before its stored end time.
		// Returning true still marks the input as handled, so no normal cast follows.
		if (player.m_9236_().m_46467_() < overloadEnd && selectedPlain.contains("Star Rage Overload")) {
			player.m_5661_(Objects.requireNonNull(Component.m_237113_("§c[Star Rage Overload] Already active!")), true);
			return true;
		}
		// A cooldown also returns true, which blocks the input instead of letting it fall through
		// to an uncharged cast.
		if (isOnGlobalCooldown(player)) {
			player.m_5661_(Objects.requireNonNull(Component.m_237113_("Skill On Cooldown")), true);
			return true;
		}
		// The first matching name wins. Because isChargeSkillName already passed, the final
		// fallback 925 is only reached for Garuda Strike.
		int skill = selectedPlain.contains("Star Rage Overload") ? 928
				: selectedPlain.contains("Gravitational Collapse") ? 927
						: selectedPlain.contains("Infinite Mass Slam") ? 926
								: selectedPlain.contains("Garuda Cannonball") ? 929
										: selectedPlain.contains("Ground Breaker") ? 930
												: selectedPlain.contains("Massless Dash") ? 924 : selectedPlain.contains("Mass Punch") ? 922 : 925;
		player.getPersistentData().m_128379_(NBT_CHARGE_ACTIVE, true);
		player.getPersistentData().m_128405_(NBT_CHARGE_SKILL, skill);
		// The tick count is zeroed so a restarted charge never inherits progress from an earlier
		// one.
		player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, 0);
		player.m_5661_(Objects.requireNonNull(Component.m_237113_(selectedPlain + " Charging")), true);
		return true;
	}

	/**
	 * Advances the charge while the key is held and releases the charged skill once it is let go.
	 */
	public static void tickCharge(Player player) {
		// Only the server side advances charges.
		if (player == null || player.m_9236_().m_5776_())
			return;
		if (!player.getPersistentData().m_128471_(NBT_CHARGE_ACTIVE))
			return;
		// Gaining a cooldown or losing extension status mid-charge drops the charge without firing
		// anything.
		if (!isTsukumoExtensionUser(player) || isOnGlobalCooldown(player)) {
			clearCharge(player);
			return;
		}
		int skill = player.getPersistentData().m_128451_(NBT_CHARGE_SKILL);
		String selectedPlain = getSelectedTechniquePlain(player);
		// Switching the selected technique while charging cancels the charge; a null selection
		// becomes "" and fails every name check.
		if (!matchesSelectedSkill(skill, selectedPlain)) {
			clearCharge(player);
			return;
		}
		boolean pressing = player.getPersistentData().m_128471_("PRESS_Z");
		int ticks = player.getPersistentData().m_128451_(NBT_CHARGE_TICKS);
		int maxCharge = getMaxChargeTicks(skill);
		if (pressing) {
			// The count stops at the skill's maximum. For example, Mass Punch (922, max 24) held
			// for 40 ticks stays at 24.
			int next = Math.min(maxCharge, ticks + 1);
			player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, next);
			if (player.m_9236_() instanceof ServerLevel serverLevel) {
				double ratio = (double) next / (double) maxCharge;
				// The ring widens from 0.5 toward 2.5 blocks. At 12 of 24 ticks, ratio 0.5 gives a
				// radius of 1.5.
				double ringRadius = 0.5 + ratio * 2.0;
				long gameTime = player.m_9236_().m_46467_();
				// The game time times 0.18 rad turns the twelve ring points a little each tick, so
				// the ring spins.
				double rotAngle = gameTime * 0.18;
				for (int i = 0; i < 12; i++) {
					double angle = rotAngle + (Math.PI * 2.0 * i / 12.0);
					serverLevel.m_8767_(Objects.requireNonNull(ParticleTypes.f_123799_), player.m_20185_() + Math.cos(angle) * ringRadius, player.m_20186_() + 0.75,
							player.m_20189_() + Math.sin(angle) * ringRadius, 1, 0.0, 0.0, 0.0, 0.0);
				}
				if (next % 2 == 0) {
					// The count is 3 below half charge, 4 from half to just under full, and 5 at
					// full charge.
					int endRodCount = 3 + (int) (ratio * 2.0);
					for (int i = 0; i < endRodCount; i++) {
						double angle = (Math.PI * 2.0 * i / endRodCount);
						// Radius alternates between 1.5 and 2.5 for even and odd indices.
						double radius = 1.5 + (i % 2) * 1.0;
						serverLevel.m_8767_(Objects.requireNonNull(ParticleTypes.f_123810_), player.m_20185_() + Math.cos(angle + rotAngle * 0.5) * radius,
								player.m_20186_() + 1.8, player.m_20189_() + Math.sin(angle + rotAngle * 0.5) * radius, 1, 0.0, 0.0, 0.0, 0.0);
					}
				}
				// This inner ring at 0.65 of the ring radius appears only after half charge, on
				// every third tick.
				if (ratio >= 0.5 && next % 3 == 0) {
					for (int i = 0; i < 4; i++) {
						double angle = rotAngle + (Math.PI * 2.0 * i / 4.0);
						serverLevel.m_8767_(Objects.requireNonNull(ParticleTypes.f_123745_), player.m_20185_() + Math.cos(angle) * (ringRadius * 0.65),
								player.m_20186_() + 0.7, player.m_20189_() + Math.sin(angle) * (ringRadius * 0.65), 1, 0.0, 0.0, 0.0, 0.0);
					}
				}
				// At full charge a marker particle pulses above the player every other tick.
				if (next >= maxCharge && next % 2 == 0) {
					serverLevel.m_8767_(Objects.requireNonNull(ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 1, 0.04, 0.04, 0.04, 0.0);
				}
				// The charging sound repeats every 8 held ticks.
				if (next % 8 == 0) {
					serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), Objects.requireNonNull(JujutsucraftaddonModSounds.INFINITEMASS.get()),
							SoundSource.PLAYERS, 0.3f, 0.5f);
				}
			}
			// While the key is held nothing fires; release is detected on the first tick PRESS_Z
			// is false.
			return;
		}
		// The ratio is read before clearCharge zeroes the ticks, and it has a floor of 0.25. So a
		// tap of 3 ticks on Mass Punch (3/24 = 0.125) still fires at 0.25 strength.
		double ratio = Math.max(0.25, (double) player.getPersistentData().m_128451_(NBT_CHARGE_TICKS) / (double) maxCharge);
		// The state is cleared before the procedure runs, so the next tick sees no active charge.
		clearCharge(player);
		// Each id dispatches to the same procedure its name selected in tryStartCharge. An
		// unmatched id clears the charge and fires nothing.
		if (skill == 922) {
			TsukumoMassPunchProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		} else if (skill == 924) {
			TsukumoMasslessDashProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		} else if (skill == 925) {
			TsukumoGarudaStrikeProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		} else if (skill == 926) {
			TsukumoInfiniteMassProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		} else if (skill == 927) {
			TsukumoGravitationalCollapseProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		} else if (skill == 928) {
			TsukumoStarRageOverloadProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		} else if (skill == 929) {
			TsukumoGarudaCannonballProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		} else if (skill == 930) {
			TsukumoGroundBreakerProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		}
	}

	public static boolean beginTechnique(LevelAccessor world, LivingEntity caster, int cooldownTicks, int combatTicks, String name) {
		// Returns false on the client or on a non-Level accessor, so procedures proceed only
		// server-side.
		if (!(world instanceof Level level) || level.m_5776_())
			return false;
		boolean isOverloaded = level.m_46467_() < caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
		if (isOverloaded) {
			// Compound assignment on ints truncates, so during Overload 100 cooldown ticks become
			// 60 and 25 become 15.
			cooldownTicks *= 0.6;
			combatTicks *= 0.6;
		}
		// If a cooldown is already running, the pending cast is reset ("skill" set to 0, technique
		// effect removed) and the caller must abort.
		if (isOnGlobalCooldown(caster)) {
			resetTechniqueState(caster);
			if (caster instanceof Player player)
				player.m_5661_(Objects.requireNonNull(Component.m_237113_(name + " is on cooldown")), true);
			return false;
		}
		// Both cooldown effects are applied, and each one alone blocks later casts through
		// isOnGlobalCooldown. The chosen cooldown length is also stored as COOLDOWN_TICKS.
		caster.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), cooldownTicks, 0, false, false));
		caster.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), combatTicks, 0, false, false));
		caster.getPersistentData().m_128347_("COOLDOWN_TICKS", cooldownTicks);
		return true;
	}

	public static void consumeCE(LivingEntity caster, double cost) {
		caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			JujutsucraftModVariables.PlayerVariables cap = (JujutsucraftModVariables.PlayerVariables) capability;
			// Energy is clamped at zero rather than going negative, then synced to the client.
			// Without the capability nothing is charged.
			cap.PlayerCursePower = Math.max(0.0, cap.PlayerCursePower - cost);
			cap.syncPlayerVariables(caster);
		});
	}

	public static void resetTechniqueState(LivingEntity caster) {
		// Setting "skill" to 0 and removing the technique effect ends the current cast state.
		caster.getPersistentData().m_128347_("skill", 0.0);
		caster.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
	}

	private static boolean isOnGlobalCooldown(LivingEntity livingEntity) {
		// Any one of the three effects counts as cooldown, so UNSTABLE also blocks charging and
		// casting.
		return livingEntity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) || livingEntity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
				|| livingEntity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.UNSTABLE.get()));
	}

	private static String getSelectedTechniquePlain(Entity entity) {
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		String selected = jjcVars.PlayerSelectCurseTechniqueName;
		if (selected == null)
			return "";
		// Removes each § plus the character after it, so colour codes don't break the substring
		// checks.
		return selected.replaceAll("§.", "");
	}

	private static boolean matchesSelectedSkill(int skill, String selectedPlain) {
		// Pairs each id with the same name used by tryStartCharge's mapping.
		return skill == 922 && selectedPlain.contains("Mass Punch") || skill == 924 && selectedPlain.contains("Massless Dash") || skill == 925 && selectedPlain.contains("Garuda Strike")
				|| skill == 926 && selectedPlain.contains("Infinite Mass Slam") || skill == 927 && selectedPlain.contains("Gravitational Collapse")
				|| skill == 928 && selectedPlain.contains("Star Rage Overload") || skill == 929 && selectedPlain.contains("Garuda Cannonball")
				|| skill == 930 && selectedPlain.contains("Ground Breaker");
	}

	/**
	 * Full-charge lengths range from 24 (Mass Punch) to 56 (Star Rage Overload). Garuda Strike
	 * (925) and any unknown id get 32.
	 */
	private static int getMaxChargeTicks(int skill) {
		if (skill == 928)
			return 56;
		if (skill == 927)
			return 48;
		if (skill == 929)
			return 44;
		if (skill == 926)
			return 40;
		if (skill == 930)
			return 32;
		if (skill == 924)
			return 28;
		if (skill == 922)
			return 24;
		return 32;
	}

	private static void clearCharge(Player player) {
		player.getPersistentData().m_128379_(NBT_CHARGE_ACTIVE, false);
		player.getPersistentData().m_128405_(NBT_CHARGE_SKILL, 0);
		player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, 0);
	}
}
