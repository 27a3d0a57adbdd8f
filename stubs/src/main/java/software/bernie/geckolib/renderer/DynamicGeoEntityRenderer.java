// Stand-in for GeckoLib: DynamicGeoEntityRenderer, with only what the mod calls.
package software.bernie.geckolib.renderer;

/**
 * Unlike GeckoLib's, overrides nothing, so it renders as its plain GeoEntityRenderer base.
 */
public abstract class DynamicGeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.GeoEntityRenderer<T> {
	protected net.minecraft.resources.ResourceLocation currentTexture = null;

	public DynamicGeoEntityRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context renderManager, software.bernie.geckolib.model.GeoModel<T> model) {
		super(renderManager, model);
	}

}
