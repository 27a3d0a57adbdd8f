/*
 * Runs a hold-to-charge flow for two Nanami techniques, plus cooldown checks shared with other
 * techniques. tryStartCharge stores an active flag, a skill code and a zero tick count in the
 * player's persistent data. tickCharge, called repeatedly, reads those back and counts up, drawing
 * particles and sounds while the PRESS_Z flag is set. On release it clears the state and fires the
 * matching charged procedure with a ratio. Charging is cancelled without firing if the player
 * stops qualifying, gains a cooldown effect, or selects another technique. beginTechnique applies
 * two of the effects that isOnGlobalCooldown checks.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.NanamiOvertimeMaximumProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NanamiOvertimeSlashProcedure;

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

public final class NanamiExtensionTechniqueHelper {
	/**
	 * These three keys are written together in tryStartCharge and reset together in clearCharge.
	 */
	private static final String NBT_CHARGE_ACTIVE = "jjku_nanami_charge_active";
	private static final String NBT_CHARGE_SKILL = "jjku_nanami_charge_skill";
	private static final String NBT_CHARGE_TICKS = "jjku_nanami_charge_ticks";
	private NanamiExtensionTechniqueHelper() {
	}
	/**
	 * Requires both the addon's InfusedDomain flag and curse technique 13 in either slot; an
	 * entity lacking a capability is judged against a fresh default variables object.
	 */
	public static boolean isNanamiExtensionUser(Entity entity) {
		if (entity == null) return false;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean nanami = jjcVars.PlayerCurseTechnique == 13 || jjcVars.PlayerCurseTechnique2 == 13;
		return addonVars.InfusedDomain && nanami;
	}
	/**
	 * The regex drops each section sign together with the character after it, so "§6Overtime
	 * Slash" becomes "Overtime Slash"; null gives an empty string.
	 */
	public static String getSelectedTechniquePlain(Entity entity) {
		if (entity == null) return "";
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		String selected = jjcVars.PlayerSelectCurseTechniqueName;
		if (selected == null) return "";
		return selected.replaceAll("§.", "");
	}
	/**
	 * Uses a substring match, so names carrying extra text around these phrases still count.
	 */
	public static boolean isChargeSkillName(String selectedPlain) {
		return selectedPlain.contains("Overtime Slash") || selectedPlain.contains("Overtime Ratio");
	}
	/**
	 * Returns true for any qualifying player and skill, including the cooldown case where nothing
	 * is stored. Returns false only when the player or the skill name does not qualify.
	 */
	public static boolean tryStartCharge(Player player, String selectedPlain) {
		if (!isNanamiExtensionUser(player) || !isChargeSkillName(selectedPlain)) return false;
		if (isOnGlobalCooldown(player)) {
			player.m_5661_(Objects.requireNonNull(Component.m_237113_("Skill On Cooldown")), true);
			return true;
		}
		// A name containing "Overtime Ratio" maps to code 1327 and any other qualifying name to
		// 1324; getMaxChargeTicks and the release branch both key off these two codes.
		int skill = selectedPlain.contains("Overtime Ratio") ? 1327 : 1324;
		player.getPersistentData().m_128379_(NBT_CHARGE_ACTIVE, true);
		player.getPersistentData().m_128405_(NBT_CHARGE_SKILL, skill);
		player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, 0);
		player.m_5661_(Objects.requireNonNull(Component.m_237113_(selectedPlain + " Charging")), true);
		return true;
	}
	public static void tickCharge(Player player) {
		if (player == null || player.m_9236_().m_5776_()) return;
		if (!player.getPersistentData().m_128471_(NBT_CHARGE_ACTIVE)) return;
		if (!isNanamiExtensionUser(player) || isOnGlobalCooldown(player)) {
			clearCharge(player);
			return;
		}
		int skill = player.getPersistentData().m_128451_(NBT_CHARGE_SKILL);
		String selectedPlain = getSelectedTechniquePlain(player);
		// A change of selected technique mid-charge cancels the charge without firing, since the
		// stored code no longer matches the name.
		if ((skill == 1324 && !selectedPlain.contains("Overtime Slash")) || (skill == 1327 && !selectedPlain.contains("Overtime Ratio"))) {
			clearCharge(player);
			return;
		}
		boolean pressing = player.getPersistentData().m_128471_("PRESS_Z");
		int ticks = player.getPersistentData().m_128451_(NBT_CHARGE_TICKS);
		int maxCharge = getMaxChargeTicks(skill);
		if (pressing) {
			// Keeps counting past maxCharge while the ratio stays capped at 1, so the full-charge
			// particles keep appearing.
			int next = ticks + 1;
			player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, next);
			if (player.m_9236_() instanceof ServerLevel serverLevel) {
				// For code 1324 the maximum is 32, so at next = 16 the ratio is 0.5, giving an
				// outer radius of 1.8 and an inner radius of 1.15.
				double ratio = Math.min(1.0, (double) next / maxCharge);
				// Every third tick draws seven particles evenly around an outer circle and three
				// around an inner circle rotated by innerOffset radians; both circles widen as the
				// ratio grows.
				if (next % 3 == 0) {
					double outerRadius = 0.8 + ratio * 2.0;
					for (int i = 0; i < 7; i++) {
						double angle = Math.PI * 2.0 * i / 7.0;
						serverLevel.m_8767_(Objects.requireNonNull(net.minecraft.core.particles.ParticleTypes.f_123809_), player.m_20185_() + Math.cos(angle) * outerRadius, player.m_20186_() + 1.0, player.m_20189_() + Math.sin(angle) * outerRadius, 1, 0.0, 0.0, 0.0, 0.0);
					}
					double innerRadius = 0.5 + ratio * 1.3;
					double innerOffset = 1.4959965017094252;
					for (int i = 0; i < 3; i++) {
						double angle = innerOffset + Math.PI * 2.0 * i / 3.0;
						serverLevel.m_8767_(Objects.requireNonNull(net.minecraft.core.particles.ParticleTypes.f_123745_), player.m_20185_() + Math.cos(angle) * innerRadius, player.m_20186_() + 0.9, player.m_20189_() + Math.sin(angle) * innerRadius, 1, 0.0, 0.0, 0.0, 0.0);
					}
				}
				if (ratio >= 0.7 && next % 2 == 0) {
					// A ratio of 0.7 gives 3 particles, 0.85 gives 3 + (int)1.5 = 4, and 1.0 gives
					// 6.
					int critCount = 3 + (int) ((ratio - 0.7) / 0.3 * 3.0);
					serverLevel.m_8767_(Objects.requireNonNull(net.minecraft.core.particles.ParticleTypes.f_123797_), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), critCount, 0.3, 0.3, 0.3, 0.05);
				}
				// Only once the count reaches the maximum, on even ticks.
				if (next >= maxCharge && next % 2 == 0) {
					serverLevel.m_8767_(Objects.requireNonNull(net.minecraft.core.particles.ParticleTypes.f_123747_), player.m_20185_(), player.m_20186_() + 0.95, player.m_20189_(), 1, 0.03, 0.03, 0.03, 0.0);
				}
				// A quiet sound every eighth tick of holding.
				if (next % 8 == 0) {
					serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), Objects.requireNonNull(JujutsucraftaddonModSounds.NANAMIBREAK.get()), SoundSource.PLAYERS, 0.25F, 1.1F);
				}
			}
			return;
		}
		// On release the ratio is floored at 0.25, so letting go after 4 of 32 ticks gives 0.25
		// rather than 0.125; holding past the maximum stays at 1. The state is cleared before the
		// procedure runs, so a throw inside the procedure cannot leave the charge active.
		double ratio = Math.max(0.25, Math.min(1.0, (double) player.getPersistentData().m_128451_(NBT_CHARGE_TICKS) / maxCharge));
		clearCharge(player);
		if (skill == 1324) {
			NanamiOvertimeSlashProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		} else if (skill == 1327) {
			NanamiOvertimeMaximumProcedure.executeCharged(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ratio);
		}
	}
	/**
	 * Returns false with no effect unless world is a Level that passes the side check. When on
	 * cooldown, it also resets the caster's skill state and tells a player the technique name.
	 * Otherwise it applies both cooldown effects for the given durations, records cooldownTicks
	 * under COOLDOWN_TICKS, and returns true.
	 */
	public static boolean beginTechnique(LevelAccessor world, LivingEntity caster, int cooldownTicks, int combatTicks, String name) {
		if (!(world instanceof Level level) || level.m_5776_()) return false;
		if (isOnGlobalCooldown(caster)) {
			resetTechniqueState(caster);
			if (caster instanceof Player player) player.m_5661_(Objects.requireNonNull(Component.m_237113_(name + " is on cooldown")), true);
			return false;
		}
		caster.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), cooldownTicks, 0, false, false));
		caster.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), combatTicks, 0, false, false));
		caster.getPersistentData().m_128347_("COOLDOWN_TICKS", cooldownTicks);
		return true;
	}
	/**
	 * Zeroes the "skill" value and removes the CURSED_TECHNIQUE effect.
	 */
	public static void resetTechniqueState(LivingEntity caster) {
		caster.getPersistentData().m_128347_("skill", 0.0);
		caster.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
	}
	/**
	 * Any one of the three effects counts as a cooldown, UNSTABLE included, even though
	 * beginTechnique applies only the first two.
	 */
	private static boolean isOnGlobalCooldown(LivingEntity livingEntity) {
		return livingEntity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) || livingEntity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) || livingEntity.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.UNSTABLE.get()));
	}
	/**
	 * 48 ticks for code 1327 and 32 for any other code.
	 */
	private static int getMaxChargeTicks(int skill) {
		if (skill == 1327) return 48;
		return 32;
	}
	private static void clearCharge(Player player) {
		player.getPersistentData().m_128379_(NBT_CHARGE_ACTIVE, false);
		player.getPersistentData().m_128405_(NBT_CHARGE_SKILL, 0);
		player.getPersistentData().m_128405_(NBT_CHARGE_TICKS, 0);
	}
}
