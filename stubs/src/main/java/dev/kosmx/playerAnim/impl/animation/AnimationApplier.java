// Stand-in for the player animation library: AnimationApplier, with only what the mod calls.
package dev.kosmx.playerAnim.impl.animation;

public class AnimationApplier {
	private final dev.kosmx.playerAnim.api.layered.IAnimation animation;
	/**
	 * tickDelta stays 0 because this stub has no setter for it, so every transform is sampled at
	 * 0; the library's applier is given the current partial tick.
	 */
	private float tickDelta = 0f;

	public AnimationApplier(dev.kosmx.playerAnim.api.layered.IAnimation animation) {
		this.animation = animation;
	}

	public boolean isActive() {
		return animation.isActive();
	}

	public dev.kosmx.playerAnim.core.util.Vec3f get3DTransform(String modelName, dev.kosmx.playerAnim.api.TransformType type, dev.kosmx.playerAnim.core.util.Vec3f value0) {
		return animation.get3DTransform(modelName, type, tickDelta, value0);
	}

	public dev.kosmx.playerAnim.core.util.Pair<Float, Float> getBend(String modelName) {
		dev.kosmx.playerAnim.core.util.Vec3f bendVec = this.get3DTransform(modelName, dev.kosmx.playerAnim.api.TransformType.BEND, dev.kosmx.playerAnim.core.util.Vec3f.ZERO);
		return new dev.kosmx.playerAnim.core.util.Pair<>(bendVec.getX(), bendVec.getY());
	}

}
