/*
 * Maps awakening phase names to animation clips and sound playback, and turns a player's awakening
 * state into HUD values. setPhase is the writer here: it skips repeated phases, tells other
 * players about the clip change, stamps the phase start time and syncs the variables. The HUD
 * readers fetch the player's capability and fall back to fresh default variables when it is
 * absent. From that they derive a fill fraction, a status word and the selected awakening's label.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

public final class AwakeningPresentation {
	/**
	 * The empty string marks no phase, and end resets the phase to this value.
	 */
	public static final String PHASE_IDLE = "";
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
	public static final String PHASE_GOJO_ASCENSION_START = "gojo_hollow_ascension_start";
	public static final String PHASE_GOJO_ASCENSION_ACTIVE = "gojo_hollow_ascension_active";
	public static final String PHASE_NANAMI_ENTER = "nanami_overtime_enter";
	public static final String PHASE_NANAMI_OVERTIME = "nanami_overtime_active";
	public static final String PHASE_NANAMI_COLLAPSE = "nanami_overtime_collapse";

	private AwakeningPresentation() {
	}

	/**
	 * Only the three Tsukumo phases map to clips; every other phase, idle included, returns null.
	 */
	public static String phaseClip(String phase) {
		if (PHASE_TSUKUMO_SURGE.equals(phase)) return "black_hole_charge";
		if (PHASE_TSUKUMO_POWER.equals(phase)) return "black_hole_suction";
		if (PHASE_TSUKUMO_COLLAPSE.equals(phase)) return "black_hole_recover";
		return null;
	}

	/**
	 * Hold phases have clips that keep playing until a cancel is sent.
	 */
	public static boolean isHoldPhase(String phase) {
		return PHASE_TSUKUMO_SURGE.equals(phase) || PHASE_TSUKUMO_POWER.equals(phase);
	}

	/**
	 * Does nothing for non-server players. A new phase with a clip plays that clip for others;
	 * otherwise, leaving a hold phase sends the cancel clip, and any other change sends nothing.
	 */
	public static void sendPhaseClipToOthers(Player player, String oldPhase, String newPhase) {
		if (!(player instanceof ServerPlayer sp)) return;
		String clip = phaseClip(newPhase);
		if (clip != null) ExtensionAnimPlayPacket.sendToOthers(sp, clip);
		else if (isHoldPhase(oldPhase)) ExtensionAnimPlayPacket.sendToOthers(sp, "jujutsucraft:cancel");
	}

	public static void setPhase(Player player, JujutsucraftaddonModVariables.PlayerVariables vars,
			@Nonnull String phase) {
		// An equal phase returns early, so no packet, timestamp change or sync happens.
		if (Objects.equals(vars.awakening.phase, phase)) return;
		sendPhaseClipToOthers(player, vars.awakening.phase, phase);
		vars.awakening.phase = phase;
		vars.awakening.phaseStartedAt = player.m_9236_().m_46467_();
		vars.syncPlayerVariables(player);
	}

	public static int getClientState(Player player) {
		return 0;
	}

	/**
	 * While an awakening is active and its definition is known with a positive duration, the fill
	 * is remaining time over duration: 150 of 600 ticks left gives 0.25. Otherwise it is charge
	 * over 100, clamped to 0..1, so a charge of 40 gives 0.4.
	 */
	public static float getTargetFill(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(playerCap(), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		long now = player.m_9236_().m_46467_();
		if (vars.awakening.active) {
			AwakeningDefinition definition = AwakeningRegistry.get(vars.awakening.activeAwakeningId);
			if (definition != null && definition.durationTicks() > 0) {
				long remaining = Math.max(0L, vars.awakening.activeUntilGameTime - now);
				return Math.max(0.0f, Math.min(1.0f, (float) remaining / (float) definition.durationTicks()));
			}
		}
		return (float) Math.max(0.0, Math.min(1.0, vars.awakening.charge / 100.0));
	}

	public static String getStatusLabel(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(playerCap(), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		long now = player.m_9236_().m_46467_();
		// The order of checks matters: an active awakening already past its end time falls through
		// to the cooldown and charge checks.
		if (vars.awakening.active && vars.awakening.activeUntilGameTime > now) return "ACTIVE";
		if (vars.awakening.cooldownUntilGameTime > now) return "COOLDOWN";
		return vars.awakening.charge >= 100.0 ? "READY" : "CHARGING";
	}

	public static String getSelectedLabel(Player player) {
		JujutsucraftaddonModVariables.PlayerVariables vars = player.getCapability(playerCap(), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		return AwakeningSelector.getSelectedLabel(player, vars);
	}

	public static String getPhase(Player player) {
		return player.getCapability(playerCap(), null)
				.map(playerVars -> playerVars.awakening.phase).orElse(PHASE_IDLE);
	}


	public static void playSound(Level level, @Nonnull BlockPos pos, @Nonnull ResourceLocation soundId,
			float volume, float pitch) {
		// Sound ids not in the registry are skipped without any error.
		if (!ForgeRegistries.SOUND_EVENTS.containsKey(soundId)) return;
		BlockPos safePos = Objects.requireNonNull(pos);
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
		if (sound == null) return;
		// On a server level the sound is broadcast with no excluded player; on the client it is
		// played locally at the block coordinates with no distance delay.
		if (!level.m_5776_()) {
			level.m_5594_(null, safePos, sound, SoundSource.PLAYERS, volume, pitch);
		} else {
			level.m_7785_(safePos.m_123341_(), safePos.m_123342_(), safePos.m_123343_(), sound,
					SoundSource.PLAYERS, volume, pitch, false);
		}
	}

	@Nonnull
	private static Capability<JujutsucraftaddonModVariables.PlayerVariables> playerCap() {
		return Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY);
	}
}
