// Stand-in for the player animation library: ModifierLayer, with only what the mod calls.
package dev.kosmx.playerAnim.api.layered;

public class ModifierLayer<T extends dev.kosmx.playerAnim.api.layered.IAnimation> implements dev.kosmx.playerAnim.api.layered.IAnimation {
	private final java.util.List<dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier> modifiers = new java.util.ArrayList<>();
	T animation;

	public ModifierLayer(T animation, dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier... modifiers) {
		this.animation = animation;
		java.util.Collections.addAll(this.modifiers, modifiers);
		this.modifiers.forEach(modifier -> modifier.setHost(this));
	}

	public ModifierLayer() {
		this(null);
	}

	public void tick() {
		for (int i = 0; i < modifiers.size(); i++) {
			if (modifiers.get(i).canRemove())
				removeModifier(i--);
		}
		if (modifiers.size() > 0)
			modifiers.get(0).tick();
		else if (animation != null)
			animation.tick();
	}

	public void removeModifier(int idx) {
		modifiers.remove(idx);
		this.linkModifiers();
	}

	public int size() {
		return modifiers.size();
	}

	public dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier getModifier(int idx) {
		return modifiers.get(idx);
	}

	public T getAnimation() {
		return animation;
	}

	@SuppressWarnings("unchecked")
	public void setAnimation(dev.kosmx.playerAnim.api.layered.IAnimation animation) {
		this.animation = (T) animation;
		this.linkModifiers();
	}

	public void replaceAnimationWithFade(dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier fadeModifier, dev.kosmx.playerAnim.api.layered.IAnimation newAnimation) {
		replaceAnimationWithFade(fadeModifier, newAnimation, false);
	}

	/**
	 * Ignores fadeModifier and fadeFromNothing and swaps the animation at once; the library
	 * instead, when fadeFromNothing is set or the current animation is active, gives the fade the
	 * old and new animations and appends it as the last modifier before swapping.
	 */
	public void replaceAnimationWithFade(dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier fadeModifier, dev.kosmx.playerAnim.api.layered.IAnimation newAnimation, boolean fadeFromNothing) {
		setAnimation(newAnimation);
	}

	public boolean isActive() {
		if (modifiers.size() > 0)
			return modifiers.get(0).isActive();
		else if (animation != null)
			return animation.isActive();
		return false;
	}

	public dev.kosmx.playerAnim.core.util.Vec3f get3DTransform(String modelName, dev.kosmx.playerAnim.api.TransformType type, float tickDelta, dev.kosmx.playerAnim.core.util.Vec3f value0) {
		if (modifiers.size() > 0)
			return modifiers.get(0).get3DTransform(modelName, type, tickDelta, value0);
		else if (animation != null)
			return animation.get3DTransform(modelName, type, tickDelta, value0);
		return value0;
	}

	public void setupAnim(float tickDelta) {
		if (modifiers.size() > 0)
			modifiers.get(0).setupAnim(tickDelta);
		else if (animation != null)
			animation.setupAnim(tickDelta);
	}

	protected void linkModifiers() {
		java.util.Iterator<dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier> modifierIterator = modifiers.iterator();
		if (modifierIterator.hasNext()) {
			dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier modifier = modifierIterator.next();
			while (modifierIterator.hasNext()) {
				dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier next = modifierIterator.next();
				modifier.setAnim(next);
				modifier = next;
			}
			modifier.setAnim(this.animation);
		}
	}

	public dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode getFirstPersonMode(float tickDelta) {
		if (modifiers.size() > 0)
			return modifiers.get(0).getFirstPersonMode(tickDelta);
		else if (animation != null)
			return animation.getFirstPersonMode(tickDelta);
		return dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode.NONE;
	}

	public dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
		if (modifiers.size() > 0)
			return modifiers.get(0).getFirstPersonConfiguration(tickDelta);
		else if (animation != null)
			return animation.getFirstPersonConfiguration(tickDelta);
		return dev.kosmx.playerAnim.api.layered.IAnimation.super.getFirstPersonConfiguration(tickDelta);
	}
}
