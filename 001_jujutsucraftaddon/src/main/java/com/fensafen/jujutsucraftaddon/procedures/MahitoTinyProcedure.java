package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.SorcererGradeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

/**
 * Sheds physical form — Mahito goes small for 5 minutes. While small:
 * - Pehkui scale set to 0.5 (uses /execute as @s run scale set ...)
 * - Applies SPEED (scaled by sorcerer grade) + WEAKNESS + RESISTANCE
 *
 * After duration expires:
 * - Scale reset to 1.0
 * - 90 second cooldown applied
 *
 * Ending it manually through MahitoRestoreSizeProcedure skips the cooldown.
 */
public class MahitoTinyProcedure {

	/** How long (ticks) Tiny Form lasts. */
	private static final int DURATION_TICKS = 6000; // 5 minutes (300s)
	/** Scale to shrink to (0.5 = half size). */
	private static final double TINY_SCALE = 0.5;
	/** Cooldown after Tiny expires, in ticks (1800 = 90 s). */
	private static final int AUTO_EXPIRE_COOLDOWN = 1800;
	private static final Map<UUID, Object> TINY_CASTS = new HashMap<>();

	/**
	 * Nothing here blocks a repeat call while already tiny. Each call queues its own expiry task,
	 * and only the task of the latest call ends the form and applies the cooldown.
	 */
	public static void execute(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel serverLevel)) return;

		ExtensionAnimPlayPacket.sendToTrackers(player, "mahito_tiny_form");
		serverLevel.m_8767_(JujutsucraftaddonModParticleTypes.FLASH_BANG.get(),
				player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 1, 0, 0, 0, 0);
		serverLevel.m_8767_(JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
				player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 25, 0.6, 0.6, 0.6, 0.06);
		serverLevel.m_5594_(null, player.m_20183_(),
				JujutsucraftaddonModSounds.KOKUSENMAHITO.get(),
				SoundSource.PLAYERS, 1.2f, 1.5f);

		// Pehkui scaling via command
		runScaleCommand(player, TINY_SCALE);

		// Mark active + schedule auto-expire
		player.getPersistentData().m_128347_("jjku_mahito_tiny", 1.0);
		final Object cast = new Object();
		TINY_CASTS.put(player.m_20148_(), cast);

		int gradeTier = SorcererGradeUtil.getGradeTier(player);
		int durationTicks = DURATION_TICKS;
		// The amplifier is half the grade tier, rounded down and capped at 3. For example, tier 5
		// gives 2 (Speed III) and tier 7 or higher gives 3 (Speed IV).
		int speedAmp = Math.min(3, gradeTier / 2);
		// Speed scaled by tier, plus weakness and resistance.
		// f_19596_=SPEED, f_19613_=WEAKNESS, f_19606_=RESISTANCE
		player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, durationTicks, speedAmp, false, false));
		// Weakness uses amplifier 1 (level II) and resistance uses 0 (level I). All three effects
		// share durationTicks, so they run out as the expiry task fires.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, durationTicks, 1, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, durationTicks, 0, false, false));

		player.m_5661_(Component.m_237113_(
				"\u00a7a\u00a7lTiny Form active (" + (durationTicks / 1200) + " min) — Speed "
						+ SorcererGradeUtil.romanLabel(speedAmp + 1)
						+ " (Grade " + SorcererGradeUtil.romanLabel(gradeTier) + "), "
						+ "harder to hit, less Damage. Then 90s cooldown unless ended manually."), false);

		// Schedule auto-expire after durationTicks
		JujutsucraftaddonMod.queueServerWork(durationTicks, () -> {
			// This runs durationTicks later, on the player online by then under the same UUID: one
			// who logged out and back in is a new player object. If none is alive by then, none of
			// the scale, flag or effect resets below happen.
			ServerPlayer current = player.f_8924_.m_6846_().m_11259_(player.m_20148_());
			if (current == null || !current.m_6084_()) return;
			// A flag other than 1.0 means MahitoRestoreSizeProcedure already ended the form. That
			// is how a manual end avoids the cooldown below.
			if (current.getPersistentData().m_128459_("jjku_mahito_tiny") != 1.0) return; // already cancelled
			// A later cast owns the form now; its own task handles expiry.
			if (TINY_CASTS.get(player.m_20148_()) != cast) return;
			runScaleCommand(current, 1.0);
			current.getPersistentData().m_128347_("jjku_mahito_tiny", 0.0);
			// Remove buffs
			current.m_21195_(MobEffects.f_19596_);
			current.m_21195_(MobEffects.f_19613_);
			current.m_21195_(MobEffects.f_19606_);
			// Apply cooldown (harder to go tiny again immediately)
			current.m_7292_(new MobEffectInstance(
					JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
					AUTO_EXPIRE_COOLDOWN, 0, false, false));
			// The level is read again because the player may have changed dimension during the
			// five minutes.
			Level currentLevel = current.m_9236_();
			if (currentLevel instanceof ServerLevel sl) {
				sl.m_8767_(JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
						current.m_20185_(), current.m_20186_() + 1, current.m_20189_(), 20, 0.6, 0.8, 0.6, 0.04);
			}
			current.m_5661_(Component.m_237113_(
					"\u00a7c\u00a7lTiny Form expired — 90s cooldown active"), false);
		});
	}

	/**
	 * The command runs as the player at permission level 4, so it works without op. Any exception
	 * is only logged at debug level, and the form still starts.
	 */
	private static void runScaleCommand(ServerPlayer player, double scale) {
		MinecraftServer server = player.m_20194_();
		if (server == null) return;
		try {
			CommandSourceStack src = new CommandSourceStack(
					CommandSource.f_80164_,
					player.m_20182_(),
					player.m_20155_(),
					(ServerLevel) player.m_9236_(),
					4, // permission level 4 (op)
					player.m_7755_().getString(),
					player.m_5446_(),
					server,
					player
			);
			server.m_129892_().m_230957_(src, "execute as @s run scale set pehkui:base " + scale + " @s");
		} catch (Exception e) {
			JujutsucraftaddonMod.LOGGER.debug("[JJKUR] MahitoTiny pehkui scale-set failed (pehkui mod missing?)", e);
		}
	}
}
