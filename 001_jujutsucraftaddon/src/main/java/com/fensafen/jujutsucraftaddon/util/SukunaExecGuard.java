package com.fensafen.jujutsucraftaddon.util;

/**
 * Marks that an addon Sukuna technique is running a base-mod procedure for the player
 * (set(true) just before the call, set(false) after it). While it is set, the Sukuna extension
 * handlers of the key mixins stand aside, so the forwarded call does not start an extension
 * again. The mark belongs to the thread that set it.
 */
public final class SukunaExecGuard {
	private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

	private SukunaExecGuard() {
	}

	public static void set(boolean active) {
		ACTIVE.set(active);
	}

	public static boolean isActive() {
		return ACTIVE.get();
	}
}
