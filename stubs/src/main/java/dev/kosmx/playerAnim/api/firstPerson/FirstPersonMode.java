// Stand-in for the player animation library: FirstPersonMode, with only what the mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
	NONE(false),
	VANILLA(true),
	THIRD_PERSON_MODEL(true),
	DISABLED(false);

	private static final ThreadLocal<Boolean> firstPersonPass = ThreadLocal.withInitial(() -> false);
	private final boolean enabled;

	FirstPersonMode(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public static boolean isFirstPersonPass() {
		return firstPersonPass.get();
	}

}
