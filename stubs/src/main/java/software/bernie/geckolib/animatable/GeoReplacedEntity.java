// Stand-in for GeckoLib: GeoReplacedEntity, with only what the mod calls.
package software.bernie.geckolib.animatable;

public interface GeoReplacedEntity extends software.bernie.geckolib.animatable.SingletonGeoAnimatable {
	net.minecraft.world.entity.EntityType<?> getReplacingEntityType();

	default <D> D getAnimData(net.minecraft.world.entity.Entity entity, software.bernie.geckolib.core.object.DataTicket<D> dataTicket) {
		return getAnimatableInstanceCache().getManagerForId(entity.m_19879_()).getData(dataTicket);
	}

	default <D> void setAnimData(net.minecraft.world.entity.Entity relatedEntity, software.bernie.geckolib.core.object.DataTicket<D> dataTicket, D data) {
		getAnimatableInstanceCache().getManagerForId(relatedEntity.m_19879_()).setData(dataTicket, data);
	}

	/**
	 * Always triggers locally; GeckoLib sends server-side calls to clients.
	 */
	default void triggerAnim(net.minecraft.world.entity.Entity relatedEntity, String controllerName, String animName) {
		triggerAnim(relatedEntity, relatedEntity.m_19879_(), controllerName, animName);
	}

	@Override
	default double getTick(Object entity) {
		return ((net.minecraft.world.entity.Entity) entity).f_19797_;
	}
}
