// Stand-in for GeckoLib: GeoModel, with only what the mod calls.
package software.bernie.geckolib.model;

public abstract class GeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
	private final software.bernie.geckolib.core.animation.AnimationProcessor<T> processor = new software.bernie.geckolib.core.animation.AnimationProcessor<>();
	private software.bernie.geckolib.cache.object.BakedGeoModel currentModel = null;
	private double animTime;
	private double lastGameTickTime;
	private long lastRenderedInstance = -1;

	public GeoModel() {
	}

	public abstract net.minecraft.resources.ResourceLocation getModelResource(T animatable);

	public abstract net.minecraft.resources.ResourceLocation getTextureResource(T animatable);

	public abstract net.minecraft.resources.ResourceLocation getAnimationResource(T animatable);

	public net.minecraft.client.renderer.RenderType getRenderType(T animatable, net.minecraft.resources.ResourceLocation texture) {
		return net.minecraft.client.renderer.RenderType.m_110458_(texture);
	}

	public software.bernie.geckolib.cache.object.BakedGeoModel getBakedModel(net.minecraft.resources.ResourceLocation location) {
		software.bernie.geckolib.cache.object.BakedGeoModel model = software.bernie.geckolib.cache.GeckoLibCache.getBakedModels().get(location);
		// GeckoLib throws for a location missing from its cache; this stub substitutes an empty
		// model with no bones.
		if (model == null)
			model = new software.bernie.geckolib.cache.object.BakedGeoModel(new java.util.ArrayList<>());
		if (model != currentModel) {
			processor.setActiveModel(model.topLevelBones());
			currentModel = model;
		}
		return currentModel;
	}

	public java.util.Optional<software.bernie.geckolib.cache.object.GeoBone> getBone(String name) {
		return java.util.Optional.ofNullable((software.bernie.geckolib.cache.object.GeoBone) processor.getBone(name));
	}

	public software.bernie.geckolib.core.animation.Animation getAnimation(T animatable, String name) {
		// Always null here; GeckoLib looks the name up in its baked animation cache.
		return null;
	}

	public software.bernie.geckolib.core.animation.AnimationProcessor<T> getAnimationProcessor() {
		return processor;
	}

	public void setCustomAnimations(T animatable, long instanceId, software.bernie.geckolib.core.animation.AnimationState<T> animationState) {
	}
}
