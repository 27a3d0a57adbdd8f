// Stand-in for the player animation library: AbstractFadeModifier, with only what the mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

public abstract class AbstractFadeModifier extends dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier {
	protected int time = 0;
	protected int length;
	protected dev.kosmx.playerAnim.api.layered.IAnimation beginAnimation;

	protected AbstractFadeModifier(int length) {
		this.length = length;
	}

	public boolean isActive() {
		return super.isActive() || beginAnimation != null && beginAnimation.isActive();
	}

	public boolean canRemove() {
		return length <= time;
	}

	public void tick() {
		super.tick();
		if (beginAnimation != null)
			beginAnimation.tick();
		time++;
	}

	protected abstract float getAlpha(String modelName, dev.kosmx.playerAnim.api.TransformType type, float progress);

	public static dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier standardFadeIn(int length, dev.kosmx.playerAnim.core.util.Ease ease) {
		return new dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier(length) {
			// Returns progress as is and ignores ease, whereas the library's standard fade-in
			// passes progress through ease.
			protected float getAlpha(String modelName, dev.kosmx.playerAnim.api.TransformType type, float progress) {
				return progress;
			}
		};
	}
}
