// Stand-in for GeckoLib: SingletonAnimatableInstanceCache, with only what the mod calls.
package software.bernie.geckolib.core.animatable.instance;

public class SingletonAnimatableInstanceCache extends software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache {
	protected final java.util.Map<Long, software.bernie.geckolib.core.animation.AnimatableManager<?>> managers = new java.util.HashMap<>();

	public SingletonAnimatableInstanceCache(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
		super(animatable);
	}

	@SuppressWarnings("unchecked")
	public <T extends software.bernie.geckolib.core.animatable.GeoAnimatable> software.bernie.geckolib.core.animation.AnimatableManager<T> getManagerForId(long uniqueId) {
		return (software.bernie.geckolib.core.animation.AnimatableManager<T>) managers.computeIfAbsent(uniqueId, id -> new software.bernie.geckolib.core.animation.AnimatableManager<>(animatable));
	}
}
