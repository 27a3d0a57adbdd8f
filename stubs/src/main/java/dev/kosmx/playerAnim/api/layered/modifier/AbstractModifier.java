// Stand-in for the player animation library: AbstractModifier, with only what the mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

public abstract class AbstractModifier implements dev.kosmx.playerAnim.api.layered.IAnimation {
	protected dev.kosmx.playerAnim.api.layered.IAnimation anim;
	protected dev.kosmx.playerAnim.api.layered.ModifierLayer<?> host;

	public AbstractModifier() {
	}

	public void setAnim(dev.kosmx.playerAnim.api.layered.IAnimation anim) {
		this.anim = anim;
	}

	public void setHost(dev.kosmx.playerAnim.api.layered.ModifierLayer<?> host) {
		this.host = host;
	}

	public boolean canRemove() {
		return false;
	}

	public boolean isActive() {
		return anim != null && anim.isActive();
	}

	public void tick() {
		if (anim != null)
			anim.tick();
	}

	public dev.kosmx.playerAnim.core.util.Vec3f get3DTransform(String modelName, dev.kosmx.playerAnim.api.TransformType type, float tickDelta, dev.kosmx.playerAnim.core.util.Vec3f value0) {
		return anim == null ? value0 : anim.get3DTransform(modelName, type, tickDelta, value0);
	}

	public void setupAnim(float tickDelta) {
		if (anim != null)
			anim.setupAnim(tickDelta);
	}

	public dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode getFirstPersonMode(float tickDelta) {
		return anim != null ? anim.getFirstPersonMode(tickDelta) : dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode.NONE;
	}

	public dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
		return anim != null ? anim.getFirstPersonConfiguration(tickDelta) : dev.kosmx.playerAnim.api.layered.IAnimation.super.getFirstPersonConfiguration(tickDelta);
	}
}
