package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Shared charge state for Sukuna's Dismantle.
 *
 * Behavior:
 * - Press: start charging (untimed; schedules its own tick loop)
 * - Release: return the current charge (cnt6 = 0..5) to scale this cast, then reset the state
 *
 * Persistent data keys:
 * - cnt1: tick counter
 * - cnt5: internal progress
 * - cnt6: charge level (0..5)
 */
public class SukunaDismantleChargeProcedure {
	public static final int MAX_CHARGE_LEVEL = 5;

	private static final String CNT1 = "cnt1";
	private static final String CNT5 = "cnt5";
	private static final String CNT6 = "cnt6";
	private static final String CHARGE_ACTIVE_KEY = "sukuna_dismantle_charge_active";

	public static float getChargeMultiplier(int chargeLevel) {
		int clamped = Math.max(0, Math.min(MAX_CHARGE_LEVEL, chargeLevel));
		// Level 0 gives 1.0, level 3 gives 1.6 and level 5 gives 2.0.
		return 1f + clamped * 0.2f;
	}

	public static int getChargeLevel(Player player) {
		return Math.max(0, Math.min(MAX_CHARGE_LEVEL, (int) player.getPersistentData().m_128459_(CNT6)));
	}

	public static void resetCharge(Player player) {
		player.getPersistentData().m_128347_(CNT1, 0);
		player.getPersistentData().m_128347_(CNT5, 0);
		player.getPersistentData().m_128347_(CNT6, 0);
		player.getPersistentData().m_128379_(CHARGE_ACTIVE_KEY, false);
	}

	/** Call this from the key-down hook. */
	public static void onKeyPress(ServerPlayer player) {
		if (player == null) return;
		// Prevents a second tick loop from running alongside the first.
		if (player.getPersistentData().m_128471_(CHARGE_ACTIVE_KEY)) return; // already charging

		player.getPersistentData().m_128379_(CHARGE_ACTIVE_KEY, true);
		player.getPersistentData().m_128347_(CNT1, 0);
		player.getPersistentData().m_128347_(CNT5, 0);
		player.getPersistentData().m_128347_(CNT6, 0);

		// schedule next tick
		scheduleNextTick(player);
	}

	/** Call this from the key-up hook. Returns the charge level to apply (0..5) and resets state. */
	public static int onKeyRelease(ServerPlayer player) {
		if (player == null) return 0;
		int level = getChargeLevel(player);
		// The level is read before the reset clears cnt6.
		resetCharge(player);
		return level;
	}

	private static void scheduleNextTick(ServerPlayer player) {
		JujutsucraftaddonMod.queueServerWork(1, () -> {
			// A dead player's charge is cleared and the loop ends.
			if (!player.m_6084_()) {
				resetCharge(player);
				return;
			}
			// Clearing the flag ends the loop, because no further tick is queued.
			if (!player.getPersistentData().m_128471_(CHARGE_ACTIVE_KEY)) return; // released/stopped
			tickCharge(player);
			scheduleNextTick(player);
		});
	}

	static void tickCharge(ServerPlayer player) {
		// cnt1 loop tick
		double cnt1 = player.getPersistentData().m_128459_(CNT1);
		cnt1 += 1;
		player.getPersistentData().m_128347_(CNT1, cnt1);

		double cnt5 = player.getPersistentData().m_128459_(CNT5);
		double cnt6 = player.getPersistentData().m_128459_(CNT6);
		int oldLevel = (int) cnt6;

		// Game change: charge time multipliers for net and close range dismantle
		float netMult = GameChangeManager.getChargeTimeMult("sukuna_dismantle_net");
		float closeMult = GameChangeManager.getChargeTimeMult("sukuna_close_dismantle");
		float chargeMult = Math.max(netMult, closeMult); // Use the larger of the two
		// Larger multiplier means slower progress, and the 0.05 floor caps the step at 20. A
		// multiplier of 1 gives step 1 and 21 ticks per level, 2 gives step 0.5 and about 41
		// ticks, and 0 or less gives step 20 and 2 ticks.
		double chargeStep = 1.0 / Math.max(0.05f, chargeMult); // Larger multiplier means slower progress
		
		// - charge up to 3 in ~20-tick chunks
		// - once at 3, jump straight to 5 and hold there
		if (cnt6 < 3) {
			cnt5 += chargeStep;
			// Strictly greater than 20, and the overshoot is dropped on reset. With step 1, levels
			// 1 to 3 take 63 ticks.
			if (cnt5 > 20) {
				cnt5 = 0;
				cnt6 += 1;
			}
		} else if (cnt6 < MAX_CHARGE_LEVEL) {
			// Level 4 is never held. One tick after reaching 3 the charge becomes 5.
			cnt6 = MAX_CHARGE_LEVEL;
		}

		player.getPersistentData().m_128347_(CNT5, cnt5);
		player.getPersistentData().m_128347_(CNT6, cnt6);

		if (player.m_9236_() instanceof ServerLevel serverLevel) {
			int newLevel = (int) cnt6;

			// Ongoing charge vfx (always visible), different particle at max level
			double x = player.m_20185_();
			double y = player.m_20186_() + player.m_20206_() * 0.5;
			double z = player.m_20189_();
			double spreadX = player.m_20205_() * 0.5;
			double spreadY = player.m_20206_() * 0.5;
			double spreadZ = player.m_20205_() * 0.5;
			int count = 2;
			if (cnt6 >= MAX_CHARGE_LEVEL) {
				serverLevel.m_8767_(ParticleTypes.f_123808_, x, y, z, count, spreadX, spreadY, spreadZ, 0.0);
			} else {
				serverLevel.m_8767_(ParticleTypes.f_123797_, x, y, z, count, spreadX, spreadY, spreadZ, 0.0);
			}

			// On reaching max (5), show a one-time burst in front of the player
			if (oldLevel < MAX_CHARGE_LEVEL && newLevel >= MAX_CHARGE_LEVEL) {
				float yaw = player.m_146908_();
				float pitch = player.m_146909_();
				double yawRad = Math.toRadians(yaw);
				double pitchRad = Math.toRadians(pitch);

				double xPos = player.m_20185_() - Math.sin(yawRad) * Math.cos(pitchRad) * (1.0 + player.m_20205_());
				// Pitch is negated because Minecraft pitch is positive when looking down.
				double yPos = player.m_20186_() + player.m_20206_() * 0.75 + Math.sin(pitchRad) * -1.0 * (1.0 + player.m_20205_());
				double zPos = player.m_20189_() + Math.cos(yawRad) * Math.cos(pitchRad) * (1.0 + player.m_20205_());

				// Zero power and no block interaction.
				serverLevel.m_254849_(null, xPos, yPos, zPos, 0.0f, Level.ExplosionInteraction.NONE);
				serverLevel.m_8767_(ParticleTypes.f_123808_, xPos, yPos, zPos, 20, 0.25, 0.25, 0.25, 1.0);
			}
		}
	}
}
