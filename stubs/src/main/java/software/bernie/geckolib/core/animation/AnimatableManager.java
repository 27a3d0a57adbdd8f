// Stand-in for GeckoLib: AnimatableManager, with only what the mod calls.
package software.bernie.geckolib.core.animation;

/**
 * Keeps only controller registration, the data tickets and animation triggers; GeckoLib's manager
 * also tracks update and first-tick timing, which this stub never does.
 */
public class AnimatableManager<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
	private final java.util.Map<String, software.bernie.geckolib.core.animation.AnimationController<T>> animationControllers;
	private java.util.Map<software.bernie.geckolib.core.object.DataTicket<?>, Object> extraData;

	@SuppressWarnings({"unchecked", "rawtypes"})
	public AnimatableManager(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
		java.util.List<software.bernie.geckolib.core.animation.AnimationController<? extends software.bernie.geckolib.core.animatable.GeoAnimatable>> controllers = new java.util.ArrayList<>();
		this.animationControllers = new java.util.LinkedHashMap<>();
		animatable.registerControllers(new ControllerRegistrar(controllers));
		for (software.bernie.geckolib.core.animation.AnimationController controller : controllers)
			animationControllers.put(controller.getName(), controller);
	}

	public java.util.Map<String, software.bernie.geckolib.core.animation.AnimationController<T>> getAnimationControllers() {
		return animationControllers;
	}

	public <D> void setData(software.bernie.geckolib.core.object.DataTicket<D> dataTicket, D data) {
		if (extraData == null)
			extraData = new java.util.HashMap<>();
		extraData.put(dataTicket, data);
	}

	@SuppressWarnings("unchecked")
	public <D> D getData(software.bernie.geckolib.core.object.DataTicket<D> dataTicket) {
		return extraData != null ? (D) extraData.get(dataTicket) : null;
	}

	public void tryTriggerAnimation(String animName) {
		for (software.bernie.geckolib.core.animation.AnimationController<?> controller : animationControllers.values())
			if (controller.tryTriggerAnimation(animName))
				return;
	}

	public void tryTriggerAnimation(String controllerName, String animName) {
		software.bernie.geckolib.core.animation.AnimationController<?> controller = animationControllers.get(controllerName);
		if (controller != null)
			controller.tryTriggerAnimation(animName);
	}

	public static final class ControllerRegistrar {
		private final java.util.List<software.bernie.geckolib.core.animation.AnimationController<? extends software.bernie.geckolib.core.animatable.GeoAnimatable>> controllers;

		public ControllerRegistrar(java.util.List<software.bernie.geckolib.core.animation.AnimationController<? extends software.bernie.geckolib.core.animatable.GeoAnimatable>> controllers) {
			this.controllers = controllers;
		}

		public software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar add(software.bernie.geckolib.core.animation.AnimationController<?>... controllers) {
			this.controllers.addAll(java.util.Arrays.asList(controllers));
			return this;
		}

		public software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar remove(String name) {
			this.controllers.removeIf(controller -> controller.getName().equals(name));
			return this;
		}
	}
}
