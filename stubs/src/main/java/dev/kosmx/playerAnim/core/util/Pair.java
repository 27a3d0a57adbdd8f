// Stand-in for the player animation library: Pair, with only what the mod calls.
package dev.kosmx.playerAnim.core.util;

public class Pair<L, R> {
	private final L left;
	private final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public R getRight() {
		return right;
	}
}
