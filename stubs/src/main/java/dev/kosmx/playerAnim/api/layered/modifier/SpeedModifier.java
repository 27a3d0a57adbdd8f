// Stand-in for the player animation library: SpeedModifier, with only what the mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

public class SpeedModifier extends dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier {
	public float speed;

	public SpeedModifier(float speed) {
		if (!Float.isFinite(speed))
			throw new IllegalArgumentException("Speed must be a finite number");
		this.speed = speed;
	}

	public SpeedModifier() {
		this(1);
	}
}
