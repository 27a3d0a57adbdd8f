// Stand-in for GeckoLib: AnimatableInstanceCache, with only what the mod calls.
package software.bernie.geckolib.core.animatable.instance;

public abstract class AnimatableInstanceCache {
	protected final software.bernie.geckolib.core.animatable.GeoAnimatable animatable;

	public AnimatableInstanceCache(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
		this.animatable = animatable;
	}

	public abstract <T extends software.bernie.geckolib.core.animatable.GeoAnimatable> software.bernie.geckolib.core.animation.AnimatableManager<T> getManagerForId(long uniqueId);

}
