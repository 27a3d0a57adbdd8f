/*
 * Fires human bullets for a server player, either at once on a key press or from a per-tick call.
 * The tick call waits until game time reaches a next-shot tick kept in the player's persistent
 * NBT. Each shot checks that the main inventory or offhand holds human stock, then stamps the
 * next-shot tick two ticks ahead. It then plays the animation and sound, takes one item, shows
 * muzzle particles and spawns the bullet.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.MahitoHumanBulletEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Clone Gun — fires human bullets, each shot consuming exactly one {@code jujutsucraft:human_stock}.
 */
public class MahitoCloneGunProcedure {

	/** Minimum game ticks between two shots. */
	private static final int FIRE_INTERVAL_TICKS = 2;
	/**
	 * Both this value and the spread are passed unchanged to MahitoHumanBulletEntity.shoot.
	 */
	private static final double FORWARD_SPEED = 1.6D;
	private static final double SHOT_SPREAD_RAD = 0.04D;

	/**
	 * Server-tick driven auto-fire. Safe no-op if the shot is not yet due.
	 */
	public static void executeTick(LevelAccessor world, Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return;
		if (!(world instanceof ServerLevel level))
			return;
		long now = level.m_46467_();
		// A missing key reads as 0, so the first tick call fires at once.
		long nextShot = player.getPersistentData().m_128454_(NBT_NEXT_SHOT_TICK);
		// For example, a shot at game time 100 stores 102. Tick 101 returns here and tick 102
		// fires, so the tick path fires at most ten shots per second.
		if (now < nextShot)
			return;
		executeSingleShot(level, player, false);
	}

	/**
	 * Key-press handler — fires a shot immediately.
	 */
	public static void execute(ServerPlayer player) {
		if (player == null)
			return;
		if (!(player.m_9236_() instanceof ServerLevel level))
			return;
		// The key path skips the next-shot check but still moves the stamp forward, which delays
		// the next tick-driven shot.
		executeSingleShot(level, player, true);
	}

	private static void executeSingleShot(ServerLevel level, ServerPlayer player, boolean isKeyCast) {
		int available = countAmmo(player);
		if (available <= 0) {
			// The tick-driven path only warns once a second so it doesn't flood the action bar.
			if (isKeyCast || player.f_19797_ % 20 == 0) {
				player.m_5661_(Component.m_237113_("§c§l[!] No Human Stock"), true);
			}
			return;
		}
		// The stamp is written only when ammo exists, so with an empty inventory the tick path
		// retries every tick.
		player.getPersistentData().m_128356_(NBT_NEXT_SHOT_TICK, level.m_46467_() + FIRE_INTERVAL_TICKS);
		ExtensionAnimPlayPacket.sendToTrackers(player, "mahito_clone_gun");
		// Cast SFX — pitch randomised slightly so rapid auto-fire doesn't sound like a loop.
		level.m_5594_(null, player.m_20183_(),
				JujutsucraftaddonModSounds.KOKUSENMAHITO.get(),
				SoundSource.PLAYERS, 0.5f, 1.7F + level.f_46441_.m_188501_() * 0.2f);
		// The item is taken only after the count passed, so consumeOneAmmo always finds a matching
		// stack to shrink.
		consumeOneAmmo(player);
		playMuzzleFx(level, player);
		MahitoHumanBulletEntity.shoot(
				player, FORWARD_SPEED, SHOT_SPREAD_RAD);
	}

	private static void playMuzzleFx(ServerLevel level, ServerPlayer caster) {
		Vec3 eye = caster.m_146892_();
		Vec3 look = caster.m_20154_();
		// The muzzle point sits 0.7 blocks from the eyes along the look vector.
		Vec3 muzzlePos = eye.m_82549_(look.m_82490_(0.7D));
		// Compact burst: one flash, a few cursed-power motes and a brief end-rod puff.
		level.m_8767_(JujutsucraftaddonModParticleTypes.FLASH_BANG.get(),
				muzzlePos.f_82479_, muzzlePos.f_82480_, muzzlePos.f_82481_,
				1, 0, 0, 0, 0);
		for (int i = 0; i < 6; i++) {
			// spread falls in [-0.2, 0.2) and is reused on all three axes, halved for y. As a
			// result, the six motes lie on one slanted line through the muzzle.
			double spread = (level.f_46441_.m_188500_() - 0.5D) * 0.4D;
			level.m_8767_(JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
					muzzlePos.f_82479_ + spread, muzzlePos.f_82480_ + spread * 0.5D, muzzlePos.f_82481_ + spread,
					1,
					look.f_82479_ * 0.3D + (level.f_46441_.m_188500_() - 0.5D) * 0.1D,
					look.f_82480_ * 0.3D + (level.f_46441_.m_188500_() - 0.5D) * 0.1D,
					look.f_82481_ * 0.3D + (level.f_46441_.m_188500_() - 0.5D) * 0.1D,
					0.05D);
		}
		level.m_8767_(ParticleTypes.f_123745_,
				muzzlePos.f_82479_, muzzlePos.f_82480_, muzzlePos.f_82481_,
				2, 0.05D, 0.05D, 0.05D, 0.02D);
	}

	private static final String NBT_NEXT_SHOT_TICK = "jjku_clone_gun_next_shot";

	private static int countAmmo(ServerPlayer player) {
		int count = 0;
		Item ammoItem = JujutsucraftModItems.HUMAN_STOCK.get();
		// Sums main-inventory stacks and then the offhand; armour slots are not counted. For
		// example, 64 in the hotbar and 3 in the offhand give 67.
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (stack.m_150930_(ammoItem)) {
				count += stack.m_41613_();
			}
		}
		for (ItemStack stack : player.m_150109_().f_35976_) {
			if (stack.m_150930_(ammoItem)) {
				count += stack.m_41613_();
			}
		}
		return count;
	}

	private static void consumeOneAmmo(ServerPlayer player) {
		Item ammoItem = JujutsucraftModItems.HUMAN_STOCK.get();
		// Shrinks the first matching main-inventory stack. The offhand is used only when no
		// main-inventory slot holds human stock.
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (stack.m_150930_(ammoItem)) {
				stack.m_41774_(1);
				return;
			}
		}
		for (ItemStack stack : player.m_150109_().f_35976_) {
			if (stack.m_150930_(ammoItem)) {
				stack.m_41774_(1);
				return;
			}
		}
	}
}
