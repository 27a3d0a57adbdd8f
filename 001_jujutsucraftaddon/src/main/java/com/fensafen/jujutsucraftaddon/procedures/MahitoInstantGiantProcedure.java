package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.SorcererGradeUtil;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Instant Giant.
 *
 * <ul>
 *   <li>Pehkui-grows the caster to 1.4× by running {@code execute as @s run scale set pehkui:base 1.4}.</li>
 *   <li>Applies {@code jujutsucraft:physical_gifted_effect}, its amplifier scaled by the caster's
 *       sorcerer grade tier and capped at 3.</li>
 *   <li>After {@link #DURATION_TICKS} (5 min) the technique auto-expires: pehkui scale reverts to 1.0
 *       and the caster is put on {@code jujutsucraft:cooldown_time} (90 s), unless the
 *       {@code jjku_mahito_giant} persistent-data flag was cleared in the meantime.</li>
 * </ul>
 *
 * Particles use signature Mahito cursed power.
 */
public class MahitoInstantGiantProcedure {

	/**
	 * 6000 ticks = 5 min and 1800 ticks = 90 s, at 20 ticks per second.
	 */
	private static final int DURATION_TICKS = 6000;
	private static final double ACTIVE_SCALE = 1.4D;
	private static final int AUTO_EXPIRE_COOLDOWN = 1800;

	public static void execute(ServerPlayer player) {
		if (player == null)
			return;
		if (!(player.m_9236_() instanceof ServerLevel level))
			return;
		ExtensionAnimPlayPacket.sendToTrackers(player, "mahito_instant_giant");
		// Spawn-pop: bright flash centered on the caster.
		level.m_8767_(JujutsucraftaddonModParticleTypes.FLASH_BANG.get(),
				player.m_20185_(), player.m_20186_() + 1.5D, player.m_20189_(),
				1, 0, 0, 0, 0);
		// Cast SFX at the caster's position.
		level.m_5594_(null, player.m_20183_(),
				JujutsucraftaddonModSounds.KOKUSENMAHITO.get(),
				SoundSource.PLAYERS, 1.4f, 1.0f);
		// Persistent flag marking the technique as "active" (checked by the auto-expire callback).
		player.getPersistentData().m_128347_(NBT_GIANT_ACTIVE, 1D);
		// Identifies this cast so only its own expiry callback may end it.
		final Object cast = new Object();
		GIANT_CASTS.put(player, cast);
		// --- Activate -------------------------------------------------------
		runScaleCommand(player, ACTIVE_SCALE);
		int gradeTier = SorcererGradeUtil.getGradeTier(player);
		// Amplifier is half the grade tier, capped at 3.
		int physicalAmp = Math.min(3, gradeTier / 2);
		player.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(),
				DURATION_TICKS, physicalAmp, false, false));
		// Secondary particle pop around the grown caster.
		for (int i = 0; i < 6; i++) {
			// Six points 60° apart, each at radius 1.2 around the caster.
			double ang = (Math.PI * 2D / 6D) * i;
			double rx = Math.cos(ang) * 1.2D;
			double rz = Math.sin(ang) * 1.2D;
			level.m_8767_(JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
					player.m_20185_() + rx, player.m_20186_() + 1.0D, player.m_20189_() + rz,
					8, 0.1D, 0.4D, 0.1D, 0.05D);
		}
		// Amplifier 0 shows +10% and amplifier 3 shows +40%. This number is only used in the
		// message.
		int damagePercent = (physicalAmp + 1) * 10;
		player.m_5661_(Component.m_237113_(
				"§a§lInstant Giant active (5 min) — Tier "
						+ SorcererGradeUtil.romanLabel(physicalAmp)
						+ " (Grade " + SorcererGradeUtil.romanLabel(gradeTier)
						+ ", +" + damagePercent + "% Damage). Then 90s cooldown unless ended manually."),
				false);
		// --- Auto-expire (only if flag stays active) ------------------------
		JujutsucraftaddonMod.queueServerWork(DURATION_TICKS, () -> {
			if (!player.m_6084_())
				return;
			// Any value other than exactly 1 means the technique ended some other way, so no
			// revert and no cooldown.
			if (player.getPersistentData().m_128459_(NBT_GIANT_ACTIVE) != 1D)
				return;
			// A later cast owns the technique now; its own callback handles expiry.
			if (GIANT_CASTS.get(player) != cast)
				return;
			// Revert scale
			runScaleCommand(player, 1.0D);
			// Clearing the flag stops a second expiry from applying the cooldown again.
			player.getPersistentData().m_128347_(NBT_GIANT_ACTIVE, 0D);
			player.m_21195_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
			player.m_7292_(new MobEffectInstance(
					JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
					AUTO_EXPIRE_COOLDOWN, 0, false, false));
			// Closing puff signaling the buff ended.
			if (player.m_9236_() instanceof ServerLevel serverLevel) {
				serverLevel.m_8767_(
						JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
						player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
						20, 0.6D, 0.8D, 0.6D, 0.04D);
			}
			player.m_5661_(Component.m_237113_(
					"§c§lInstant Giant expired — 90s cooldown active"), false);
		});
	}

	private static final String NBT_GIANT_ACTIVE = "jjku_mahito_giant";
	private static final Map<ServerPlayer, Object> GIANT_CASTS = new WeakHashMap<>();

	/**
	 * Pehkui scale helper — wraps the execute-as command and swallows errors so a missing / broken
	 * Pehkui jar can't crash the mod.
	 */
	private static void runScaleCommand(ServerPlayer player, double scale) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return;
		try {
			// Runs as the player at permission level 4, so the scale command is accepted whatever
			// the player's own permission level.
			CommandSourceStack src = new CommandSourceStack(
					CommandSource.f_80164_, player.m_20182_(), player.m_20155_(),
					(ServerLevel) player.m_9236_(), 4, player.m_7755_().getString(),
					player.m_5446_(), server, player);
			// The double is concatenated directly into the command, e.g. 1.4 gives "1.4" and 1.0
			// gives "1.0".
			server.m_129892_().m_230957_(src,
					"execute as @s run scale set pehkui:base " + scale + " @s");
		} catch (Exception e) {
			// Failures are logged only at debug level and the caller carries on.
			JujutsucraftaddonMod.LOGGER.debug("[JJKUR] MahitoInstantGiant pehkui scale-set failed", e);
		}
	}
}
