// Stand-in for GeckoLib: GeoAnimatable, with only what the mod calls.
package software.bernie.geckolib.core.animatable;

public interface GeoAnimatable {
	void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers);

	software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache();

	default double getBoneResetTime() {
		return 1;
	}

	default boolean shouldPlayAnimsWhileGamePaused() {
		return false;
	}

	double getTick(Object object);

	default software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache animatableCacheOverride() {
		return null;
	}
}
