// Stand-in for the player animation library: Helper, with only what the mod calls.
package dev.kosmx.playerAnim.impl;

public final class Helper {
	private Helper() {
	}

	public static boolean isBendEnabled() {
		return false;
	}
}
