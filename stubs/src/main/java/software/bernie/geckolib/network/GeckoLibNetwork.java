// Stand-in for GeckoLib: GeckoLibNetwork, with only what the mod calls.
package software.bernie.geckolib.network;

public final class GeckoLibNetwork {
	private GeckoLibNetwork() {
	}

	public static void registerSyncedAnimatable(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
	}
}
