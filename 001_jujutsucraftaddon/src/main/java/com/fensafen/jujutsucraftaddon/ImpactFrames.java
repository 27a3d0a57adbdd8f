package com.fensafen.jujutsucraftaddon;

/**
 * Impact frames: a hit-stop that holds the calling thread (the server tick) for a few
 * milliseconds so a heavy hit lands with a short freeze.
 */
public final class ImpactFrames {
	private ImpactFrames() {
	}

	/**
	 * Holds for ms milliseconds; 0 or less does nothing. An interrupt ends the hold early and is
	 * passed on.
	 */
	public static void execute(int ms) {
		if (ms <= 0)
			return;
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
