// Stand-in for GeckoLib: GeoEntity, with only what the mod calls.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends software.bernie.geckolib.core.animatable.GeoAnimatable {
	default <D> D getAnimData(software.bernie.geckolib.core.object.DataTicket<D> dataTicket) {
		return getAnimatableInstanceCache().getManagerForId(((net.minecraft.world.entity.Entity) this).m_19879_()).getData(dataTicket);
	}

	default <D> void setAnimData(software.bernie.geckolib.core.object.DataTicket<D> dataTicket, D data) {
		getAnimatableInstanceCache().getManagerForId(((net.minecraft.world.entity.Entity) this).m_19879_()).setData(dataTicket, data);
	}

	/**
	 * Always triggers locally; GeckoLib sends server-side calls to clients.
	 */
	default void triggerAnim(String controllerName, String animName) {
		net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) this;
		software.bernie.geckolib.core.animation.AnimatableManager<?> manager = getAnimatableInstanceCache().getManagerForId(entity.m_19879_());
		if (controllerName == null)
			manager.tryTriggerAnimation(animName);
		else
			manager.tryTriggerAnimation(controllerName, animName);
	}

	/**
	 * Empty here; GeckoLib stops the named triggered animation.
	 */
	default void stopTriggeredAnimation(String controllerName, String animName) {
	}

	default void onRemovedFromWorld() {
	}

	@Override
	default double getTick(Object entity) {
		return ((net.minecraft.world.entity.Entity) entity).f_19797_;
	}
}
