/*
 * Turns a player's stored awakening data into what the HUD shows: a state code, a fill fraction, a
 * status label, the selected awakening's name and the current phase key. All the read methods take
 * the addon capability and fall back to a fresh PlayerVariables when it is absent, so they never
 * return null. setPhase is the only writer of phase data. playSound plays a sound from either side
 * of the level.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

public final class AwakeningPresentation {

	/**
	 * The empty phase doubles as the value getPhase returns when the capability is missing, so a
	 * player without data reads as idle.
	 */
	public static final String PHASE_IDLE = "";
	/**
	 * Phase keys are compared by string equality in setPhase, so each key must stay distinct from
	 * the others.
	 */
	public static final String PHASE_GOJO_DOMAIN_WINDUP = "gojo_domain_flash_windup";
	public static final String PHASE_GOJO_DOMAIN = "gojo_domain_flash_domain";
	public static final String PHASE_GOJO_SPEED_I = "gojo_domain_flash_speed_i";
	public static final String PHASE_GOJO_SPEED_II = "gojo_domain_flash_speed_ii";
	public static final String PHASE_GOJO_DAMAGE = "gojo_domain_flash_damage";
	public static final String PHASE_GOJO_FINISHER = "gojo_domain_flash_finisher";
	public static final String PHASE_GOJO_ASCENSION_START = "gojo_hollow_ascension_start";
	public static final String PHASE_GOJO_ASCENSION_ACTIVE = "gojo_hollow_ascension_active";
	public static final String PHASE_SUKUNA_KINGLY_WINDUP = "sukuna_kingly_windup";
	public static final String PHASE_SUKUNA_KINGLY_SLASH = "sukuna_kingly_slash";
	public static final String PHASE_SUKUNA_KINGLY_CLEAVE = "sukuna_kingly_cleave";
	public static final String PHASE_SUKUNA_KINGLY_DASH = "sukuna_kingly_dash";
	public static final String PHASE_SUKUNA_SHRINE_OPEN = "sukuna_shrine_open";
	public static final String PHASE_SUKUNA_SHRINE_ACTIVE = "sukuna_shrine_active";
	public static final String PHASE_SUKUNA_SHRINE_BURST = "sukuna_shrine_burst";
	public static final String PHASE_SUKUNA_APEX_TRANSFORM = "sukuna_apex_transform";
	public static final String PHASE_SUKUNA_APEX_ACTIVE = "sukuna_apex_active";
	public static final String PHASE_SUKUNA_APEX_FINAL = "sukuna_apex_final";
	public static final String PHASE_YUJI_STANCE = "yuji_divergent_fist_stance";
	public static final String PHASE_YUJI_COMBO = "yuji_divergent_fist_combo";
	public static final String PHASE_YUJI_FINISHER = "yuji_divergent_fist_finisher";
	public static final String PHASE_MAKI_RELEASE = "maki_restriction_release";
	public static final String PHASE_MAKI_COMBAT = "maki_restriction_combat";
	public static final String PHASE_MAKI_STRIKE = "maki_restriction_strike";
	public static final String PHASE_YUTA_SUMMON = "yuta_rika_summon";
	public static final String PHASE_YUTA_COPY = "yuta_rika_copy";
	public static final String PHASE_YUTA_FINISHER = "yuta_love_bomb";
	public static final String PHASE_KASHIMO_CHARGE = "kashimo_lightning_charge";
	public static final String PHASE_KASHIMO_ACTIVE = "kashimo_lightning_god";
	public static final String PHASE_KASHIMO_FINISHER = "kashimo_thunder_strike";
	public static final String PHASE_TSUKUMO_SURGE = "tsukumo_star_rage_surge";
	public static final String PHASE_TSUKUMO_POWER = "tsukumo_star_rage_power";
	public static final String PHASE_TSUKUMO_COLLAPSE = "tsukumo_star_rage_collapse";
	public static final String PHASE_NANAMI_ENTER = "nanami_overtime_enter";
	public static final String PHASE_NANAMI_OVERTIME = "nanami_overtime_active";
	public static final String PHASE_NANAMI_COLLAPSE = "nanami_overtime_collapse";

	private AwakeningPresentation() {
	}

	/**
	 * The phase and its start time change only when the phase differs from the stored one. Calling
	 * this every tick with the same key leaves phaseStartedAt at the first tick of that phase.
	 */
	public static void setPhase(Player player, JujutsucraftaddonModVariables.PlayerVariables vars, @Nonnull String phase) {
		if (!Objects.equals(vars.awakening.phase, phase)) {
			vars.awakening.phase = phase;
			vars.awakening.phaseStartedAt = player.m_9236_().m_46467_();
		}
	}

	/**
	 * Returns 0 when the unlock cache is false, 2 while active and unexpired, 3 while cooling
	 * down, else 1. The checks run in that order, so an active awakening reports 2 even during a
	 * cooldown.
	 */
	public static int getClientState(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(playerCap(), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// unlockCache is written only by the server-side path of
		// AwakeningSelector.getUnlockedForCurrentCt, so this reads whatever value was last stored
		// there.
		if (!vars.awakening.unlockCache) {
			return 0;
		}
		long now = player.m_9236_().m_46467_();
		// Expiry is strict: with activeUntilGameTime 1000 and now 1000 this is not active and
		// falls through to the cooldown check.
		if (vars.awakening.active && vars.awakening.activeUntilGameTime > now) {
			return 2;
		}
		if (vars.awakening.cooldownUntilGameTime > now) {
			return 3;
		}
		return 1;
	}

	/**
	 * While active with a known definition, returns the fraction of the duration left, else charge
	 * over 100. Both are clamped to 0..1.
	 */
	public static float getTargetFill(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(playerCap(), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		long now = player.m_9236_().m_46467_();
		if (vars.awakening.active) {
			AwakeningDefinition definition = AwakeningRegistry.get(vars.awakening.activeAwakeningId);
			if (definition != null && definition.durationTicks() > 0) {
				// For example, a 600-tick duration with 150 ticks left gives 0.25. An expired
				// awakening clamps remaining to 0 and gives 0.
				long remaining = Math.max(0L, vars.awakening.activeUntilGameTime - now);
				return Math.max(0.0F, Math.min(1.0F, (float) remaining / (float) definition.durationTicks()));
			}
		}
		// Charge is on a 0..100 scale: a charge of 150 gives 1.0 and a negative charge gives 0.
		return (float) Math.max(0.0D, Math.min(1.0D, vars.awakening.charge / 100.0D));
	}

	/**
	 * Uses the same active and cooldown tests as getClientState but ignores unlockCache. READY
	 * needs charge of at least 100.
	 */
	public static String getStatusLabel(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(playerCap(), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		long now = player.m_9236_().m_46467_();
		if (vars.awakening.active && vars.awakening.activeUntilGameTime > now) {
			return "ACTIVE";
		}
		if (vars.awakening.cooldownUntilGameTime > now) {
			return "COOLDOWN";
		}
		return vars.awakening.charge >= 100.0D ? "READY" : "CHARGING";
	}

	/**
	 * The selector may rewrite selectedIndex in vars while clamping it, so this read has a side
	 * effect.
	 */
	public static String getSelectedLabel(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(playerCap(), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		return AwakeningSelector.getSelectedLabel(player, vars);
	}

	public static String getPhase(Player player) {
		return player.getCapability(playerCap(), null)
				.map(vars -> vars.awakening.phase)
				.orElse("");
	}

	/**
	 * An unregistered sound id makes this return without doing anything. The side check decides
	 * between the level call that takes a block position and the one that takes its coordinates.
	 */
	public static void playSound(Level level, @Nonnull BlockPos pos, @Nonnull ResourceLocation soundId, float volume, float pitch) {
		if (!ForgeRegistries.SOUND_EVENTS.containsKey(soundId)) {
			return;
		}
		BlockPos safePos = Objects.requireNonNull(pos);
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
		if (sound == null) {
			return;
		}
		if (!level.m_5776_()) {
			level.m_5594_(null, safePos, sound, SoundSource.PLAYERS, volume, pitch);
		} else {
			level.m_7785_(safePos.m_123341_(), safePos.m_123342_(), safePos.m_123343_(), sound,
					SoundSource.PLAYERS, volume, pitch, false);
		}
	}

	/**
	 * Fails fast with an exception if the capability field has not been set yet.
	 */
	@Nonnull
	private static Capability<JujutsucraftaddonModVariables.PlayerVariables> playerCap() {
		return Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY);
	}
}
