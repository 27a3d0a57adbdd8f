/*
 * Tick schedule for a 40-tick crossfire attack, giving the hand and chain cycle index for each
 * tick or -1 for none.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

public final class BossCrossfireSequence {
	public static final int DURATION = 40;
	public static final float HAND_DAMAGE_SCALE = 0.5f;
	public static final float CHAIN_DAMAGE_SCALE = 0.8f;

	private BossCrossfireSequence() {}

	public static int handCycle(int tick) {
		if (tick < 1 || tick > DURATION) return -1;
		int local = tick % 10;
		// Ticks 6 to 8 of each ten-tick block are active. Tick 16 gives cycle 1, and tick 40 has
		// local 0, so it gives -1.
		return local >= 6 && local <= 8 ? tick / 10 : -1;
	}

	public static int chainCycle(int tick) {
		// Two fixed windows: ticks 6 to 10 are cycle 0, and ticks 21 to 25 are cycle 1.
		return tick >= 6 && tick <= 10 ? 0 : tick >= 21 && tick <= 25 ? 1 : -1;
	}
}
