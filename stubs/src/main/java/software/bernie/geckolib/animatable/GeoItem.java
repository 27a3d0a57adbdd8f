// Stand-in for GeckoLib: GeoItem, with only what the mod calls.
package software.bernie.geckolib.animatable;

public interface GeoItem extends software.bernie.geckolib.animatable.SingletonGeoAnimatable {
	String ID_NBT_KEY = "GeckoLibID";

	static void registerSyncedAnimatable(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
		software.bernie.geckolib.animatable.SingletonGeoAnimatable.registerSyncedAnimatable(animatable);
	}

	static long getId(net.minecraft.world.item.ItemStack stack) {
		net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
		return tag == null ? Long.MAX_VALUE : tag.m_128454_(ID_NBT_KEY);
	}

	/**
	 * Ignores level and uses System.nanoTime(); GeckoLib takes the next id from a counter saved
	 * with the level.
	 */
	static long getOrAssignId(net.minecraft.world.item.ItemStack stack, net.minecraft.server.level.ServerLevel level) {
		net.minecraft.nbt.CompoundTag tag = stack.m_41784_();
		long id = tag.m_128454_(ID_NBT_KEY);
		if (id == 0L) {
			id = System.nanoTime();
			tag.m_128356_(ID_NBT_KEY, id);
		}
		return id;
	}

	default boolean isPerspectiveAware() {
		return false;
	}

	default void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
	}

	@Override
	default double getTick(Object itemStack) {
		return software.bernie.geckolib.util.RenderUtils.getCurrentTick();
	}
}
