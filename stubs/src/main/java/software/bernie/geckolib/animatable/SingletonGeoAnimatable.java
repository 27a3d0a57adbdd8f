// Stand-in for GeckoLib: SingletonGeoAnimatable, with only what the mod calls.
package software.bernie.geckolib.animatable;

public interface SingletonGeoAnimatable extends software.bernie.geckolib.core.animatable.GeoAnimatable {
	/**
	 * Empty here; GeckoLib records the animatable so its animations can be synced over the
	 * network.
	 */
	static void registerSyncedAnimatable(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
	}

	default <D> D getAnimData(long instanceId, software.bernie.geckolib.core.object.DataTicket<D> dataTicket) {
		return getAnimatableInstanceCache().getManagerForId(instanceId).getData(dataTicket);
	}

	default <D> void setAnimData(net.minecraft.world.entity.Entity relatedEntity, long instanceId, software.bernie.geckolib.core.object.DataTicket<D> dataTicket, D data) {
		getAnimatableInstanceCache().getManagerForId(instanceId).setData(dataTicket, data);
	}

	/**
	 * Always triggers locally; GeckoLib sends server-side calls to clients.
	 */
	default void triggerAnim(net.minecraft.world.entity.Entity relatedEntity, long instanceId, String controllerName, String animName) {
		software.bernie.geckolib.core.animation.AnimatableManager<?> manager = getAnimatableInstanceCache().getManagerForId(instanceId);
		if (controllerName == null)
			manager.tryTriggerAnimation(animName);
		else
			manager.tryTriggerAnimation(controllerName, animName);
	}

	default void createRenderer(java.util.function.Consumer<Object> consumer) {
	}

	default java.util.function.Supplier<Object> getRenderProvider() {
		return null;
	}

	@Override
	default software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache animatableCacheOverride() {
		return new software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache(this);
	}
}
