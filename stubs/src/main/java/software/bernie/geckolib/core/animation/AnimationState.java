// Stand-in for GeckoLib: AnimationState, with only what the mod calls.
package software.bernie.geckolib.core.animation;

public class AnimationState<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
	private final T animatable;
	private final float limbSwing;
	private final float limbSwingAmount;
	private final float partialTick;
	private final boolean isMoving;
	private final java.util.Map<software.bernie.geckolib.core.object.DataTicket<?>, Object> extraData = new java.util.HashMap<>();
	protected software.bernie.geckolib.core.animation.AnimationController<T> controller;
	public double animationTick;

	public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
		this.animatable = animatable;
		this.limbSwing = limbSwing;
		this.limbSwingAmount = limbSwingAmount;
		this.partialTick = partialTick;
		this.isMoving = isMoving;
	}

	public T getAnimatable() {
		return animatable;
	}

	public float getLimbSwingAmount() {
		return limbSwingAmount;
	}

	public float getPartialTick() {
		return partialTick;
	}

	public boolean isMoving() {
		return isMoving;
	}

	public software.bernie.geckolib.core.animation.AnimationController<T> getController() {
		return controller;
	}

	public software.bernie.geckolib.core.animation.AnimationState<T> withController(software.bernie.geckolib.core.animation.AnimationController<T> controller) {
		this.controller = controller;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <D> D getData(software.bernie.geckolib.core.object.DataTicket<D> dataTicket) {
		return (D) extraData.get(dataTicket);
	}

	public <D> void setData(software.bernie.geckolib.core.object.DataTicket<D> dataTicket, D data) {
		extraData.put(dataTicket, data);
	}

	public void setAnimation(software.bernie.geckolib.core.animation.RawAnimation animation) {
		// With no controller set, this stub drops the animation silently, while GeckoLib's
		// AnimationState calls the controller directly and so fails when none is attached.
		if (controller != null)
			controller.setAnimation(animation);
	}

	public software.bernie.geckolib.core.object.PlayState setAndContinue(software.bernie.geckolib.core.animation.RawAnimation animation) {
		setAnimation(animation);
		return software.bernie.geckolib.core.object.PlayState.CONTINUE;
	}

}
