// Stand-in for GeckoLib: AutoGlowingGeoLayer, with only what the mod calls.
package software.bernie.geckolib.renderer.layer;

/**
 * Draws nothing, unlike GeckoLib's glowmask re-render.
 */
public class AutoGlowingGeoLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> {
	public AutoGlowingGeoLayer(software.bernie.geckolib.renderer.GeoRenderer<T> renderer) {
		super(renderer);
	}

	protected net.minecraft.client.renderer.RenderType getRenderType(T animatable) {
		return net.minecraft.client.renderer.RenderType.m_110488_(getTextureResource(animatable));
	}
}
