// Stand-in for the player animation library: IAnimation, with only what the mod calls.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
	boolean isActive();

	default void tick() {
	}

	dev.kosmx.playerAnim.core.util.Vec3f get3DTransform(String modelName, dev.kosmx.playerAnim.api.TransformType type, float tickDelta, dev.kosmx.playerAnim.core.util.Vec3f value0);

	void setupAnim(float tickDelta);

	default dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode getFirstPersonMode(float tickDelta) {
		return dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode.NONE;
	}

	default dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
		return new dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration();
	}
}
