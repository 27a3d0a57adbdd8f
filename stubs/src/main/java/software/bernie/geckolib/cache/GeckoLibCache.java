// Stand-in for GeckoLib: GeckoLibCache, with only what the mod calls.
package software.bernie.geckolib.cache;

public final class GeckoLibCache {
	private static final java.util.Map<net.minecraft.resources.ResourceLocation, software.bernie.geckolib.cache.object.BakedGeoModel> MODELS = new java.util.HashMap<>();

	private GeckoLibCache() {
	}

	public static java.util.Map<net.minecraft.resources.ResourceLocation, software.bernie.geckolib.cache.object.BakedGeoModel> getBakedModels() {
		return MODELS;
	}
}
