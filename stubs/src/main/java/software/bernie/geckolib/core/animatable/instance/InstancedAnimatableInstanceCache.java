// Stand-in for GeckoLib: InstancedAnimatableInstanceCache, with only what the mod calls.
package software.bernie.geckolib.core.animatable.instance;

public class InstancedAnimatableInstanceCache extends software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache {
	protected software.bernie.geckolib.core.animation.AnimatableManager<?> manager;

	public InstancedAnimatableInstanceCache(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
		super(animatable);
	}

	@SuppressWarnings("unchecked")
	public <T extends software.bernie.geckolib.core.animatable.GeoAnimatable> software.bernie.geckolib.core.animation.AnimatableManager<T> getManagerForId(long uniqueId) {
		if (manager == null)
			manager = new software.bernie.geckolib.core.animation.AnimatableManager<>(animatable);
		return (software.bernie.geckolib.core.animation.AnimatableManager<T>) manager;
	}
}
