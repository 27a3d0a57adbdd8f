// Stand-in for GeckoLib: GeckoLibUtil, with only what the mod calls.
package software.bernie.geckolib.util;

public final class GeckoLibUtil {
	private GeckoLibUtil() {
	}

	public static software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache createInstanceCache(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
		software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache cache = animatable.animatableCacheOverride();
		// Only entities get an instanced cache here; GeckoLib also treats block entities as
		// instanced.
		return cache != null ? cache : createInstanceCache(animatable, !(animatable instanceof net.minecraft.world.entity.Entity));
	}

	public static software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache createInstanceCache(software.bernie.geckolib.core.animatable.GeoAnimatable animatable, boolean singletonObject) {
		return singletonObject ? new software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache(animatable) : new software.bernie.geckolib.core.animatable.instance.InstancedAnimatableInstanceCache(animatable);
	}
}
