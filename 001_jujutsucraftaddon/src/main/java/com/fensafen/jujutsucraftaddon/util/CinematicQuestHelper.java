package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.ImpactFrames;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.QuestScreenShakeMessage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;

/**
 * Small helpers for scripted quest encounters.
 */
public final class CinematicQuestHelper {

	private CinematicQuestHelper() {
	}

	/** Cinematic boss title banner — ~0.4s fade in, ~2.75s hold, ~0.9s fade out. */
	public static void bossTitle(ServerPlayer player, String title, String subtitle) {
		// Timing goes first so the banner below uses it: 8, 55 and 18 ticks at 20 ticks a second
		// give 0.4s in, 2.75s hold and 0.9s out. The subtitle is sent before the title so both
		// appear together when the title arrives.
		player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(8, 55, 18));
		player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(subtitle)));
		player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(title)));
	}

	/** Sends a line of text to the player's chat. */
	public static void say(ServerPlayer player, String line) {
		player.m_5661_(Component.m_237113_(line), false);
	}

	/** Dialogue script: fires each line one gap apart ({@code startTick}, {@code startTick+gap}, ...), skipping if the player has gone. */
	public static void sayScript(ServerPlayer player, int startTick, int gapTicks, String... lines) {
		for (int i = 0; i < lines.length; i++) {
			final String line = lines[i];
			// Line i fires at startTick + i * gapTicks; for example start 20 and gap 40 give ticks
			// 20, 60 and 100. Each task captures its own copy of the line.
			JujutsucraftaddonMod.queueServerWork(startTick + i * gapTicks, () -> {
				// The player reference is captured when the line is scheduled, so it is checked
				// again just before each line is sent.
				if (!player.m_213877_())
					say(player, line);
			});
		}
	}

	/** Tells the player's client to play the named animation on this player. */
	public static void playPose(Player player, String animName) {
		// Only a ServerPlayer has a connection to send on; calls with any other Player do nothing.
		if (player instanceof ServerPlayer sp) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new ExtensionAnimPlayPacket(animName, sp.m_19879_()),
					sp.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
		}
	}

	/** Client screen shake with the given intensity and duration. */
	public static void screenShake(Player player, float intensity, int ticks) {
		if (player instanceof ServerPlayer sp) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendTo(new QuestScreenShakeMessage(intensity, ticks),
					sp.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
		}
	}

	/** Impact hit-stop, clamped to 0..200 ms. */
	public static void hitStop(int ms) {
		// Out-of-range values are pinned, not rejected: 350 becomes 200 and -5 becomes 0.
		ImpactFrames.execute(Math.max(0, Math.min(200, ms)));
	}

	/** Arrival burst: black lightning plus ground smoke. */
	public static void arrivalVfx(ServerLevel level, double x, double y, double z) {
		// The y offsets raise the burst to body height. The trailing numbers are count, x/y/z
		// spread and speed.
		level.m_8767_(JujutsucraftaddonModParticleTypes.THUNDER_BLACK.get(), x, y + 1.0, z, 40,
				0.6, 1.0, 0.6, 0.05);
		level.m_8767_(JujutsucraftaddonModParticleTypes.SMOKE_WHITE.get(), x, y + 0.2, z, 25,
				0.7, 0.2, 0.7, 0.02);
	}

	/** Heavy boss-drop impact: flash + impact + blood + ground smoke. */
	public static void bossDropVfx(ServerLevel level, double x, double y, double z) {
		level.m_8767_(JujutsucraftaddonModParticleTypes.FLASH_BANG.get(), x, y + 1.2, z, 2, 0, 0, 0, 0);
		level.m_8767_(JujutsucraftaddonModParticleTypes.IMPACT.get(), x, y + 1.0, z, 50,
				0.8, 0.8, 0.8, 0.10);
		level.m_8767_(JujutsucraftaddonModParticleTypes.BLOOD_RED.get(), x, y + 1.0, z, 30,
				0.7, 0.7, 0.7, 0.08);
		level.m_8767_(JujutsucraftaddonModParticleTypes.SMOKE_WHITE.get(), x, y + 0.3, z, 40,
				1.2, 0.3, 1.2, 0.03);
	}

	/** Plays an optional theme (null = none) plus the purple explosion cue. */
	public static void bossSound(ServerLevel level, double x, double y, double z, SoundEvent theme) {
		// With a null theme, only the explosion cue plays.
		if (theme != null)
			level.m_6263_(null, x, y, z, theme, SoundSource.HOSTILE, 1.6f, 1.0f);
		// This uses the PLAYERS source while the theme uses HOSTILE, so different volume sliders
		// control each. A pitch of 0.7 plays it lower.
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.PURPLEXPLODE.get(), SoundSource.PLAYERS, 1.4f,
				0.7f);
	}

	/**
	 * Spawns a quest ally tagged with the quest id, the owner's UUID and the
	 * owner's friend number (stored as both friend_num and friend_num2).
	 */
	public static Entity spawnAlly(ServerLevel level, EntityType<?> type, double x, double y, double z, Player owner, int questId) {
		// The spawn can return null, and null is passed back to the caller unchanged.
		Entity e = type.m_262496_(level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
		if (e != null) {
			e.getPersistentData().m_128379_("jjku_history_mob", true);
			// Gives a random yaw in 0..360 degrees.
			e.m_146922_(level.m_213780_().m_188501_() * 360.0f);
			// The same friend number is written under both keys below.
			double friendNum = owner.getPersistentData().m_128459_("friend_num");
			e.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
			e.getPersistentData().m_128347_("Quest", questId);
			e.getPersistentData().m_128347_("friend_num", friendNum);
			e.getPersistentData().m_128347_("friend_num2", friendNum);
		}
		return e;
	}

	/** Spawns a hostile quest boss, stamping the Quest numbers plus an optional extra key. */
	public static Entity spawnBoss(ServerLevel level, EntityType<?> type, double x, double y, double z, int questId, String specificKey) {
		Entity e = type.m_262496_(level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
		if (e != null) {
			e.getPersistentData().m_128379_("jjku_history_mob", true);
			e.m_146922_(level.m_213780_().m_188501_() * 360.0f);
			e.getPersistentData().m_128347_("Quest", questId);
			e.getPersistentData().m_128347_("QuestBoss", questId);
			// A null or empty key adds nothing; any other key stores questId under that name.
			if (specificKey != null && !specificKey.isEmpty())
				e.getPersistentData().m_128347_(specificKey, questId);
		}
		return e;
	}
}
