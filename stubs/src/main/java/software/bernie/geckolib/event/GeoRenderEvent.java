// Stand-in for GeckoLib: GeoRenderEvent, with only what the mod calls.
package software.bernie.geckolib.event;

/**
 * Only the entity render events exist in this stub; GeckoLib also has such events for armour,
 * blocks, items and replaced entities.
 */
public interface GeoRenderEvent {
	software.bernie.geckolib.renderer.GeoRenderer<?> getRenderer();

	abstract class Entity extends net.minecraftforge.eventbus.api.Event implements software.bernie.geckolib.event.GeoRenderEvent {
		private final software.bernie.geckolib.renderer.GeoEntityRenderer<?> renderer;
		private final com.mojang.blaze3d.vertex.PoseStack poseStack;
		private final software.bernie.geckolib.cache.object.BakedGeoModel model;
		/**
		 * Stored, but unlike GeckoLib's event this stub gives it no getBufferSource getter.
		 */
		private final net.minecraft.client.renderer.MultiBufferSource bufferSource;
		private final float partialTick;
		private final int packedLight;

		public Entity(software.bernie.geckolib.renderer.GeoEntityRenderer<?> renderer, com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
			this.renderer = renderer;
			this.poseStack = poseStack;
			this.model = model;
			this.bufferSource = bufferSource;
			this.partialTick = partialTick;
			this.packedLight = packedLight;
		}

		public software.bernie.geckolib.renderer.GeoEntityRenderer<?> getRenderer() {
			return renderer;
		}

		public net.minecraft.world.entity.Entity getEntity() {
			return renderer.getAnimatable();
		}

		public com.mojang.blaze3d.vertex.PoseStack getPoseStack() {
			return poseStack;
		}

		public software.bernie.geckolib.cache.object.BakedGeoModel getModel() {
			return model;
		}

		public float getPartialTick() {
			return partialTick;
		}

		public int getPackedLight() {
			return packedLight;
		}

		@net.minecraftforge.eventbus.api.Cancelable
		public static class Pre extends software.bernie.geckolib.event.GeoRenderEvent.Entity {
			public Pre(software.bernie.geckolib.renderer.GeoEntityRenderer<?> renderer, com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
				super(renderer, poseStack, model, bufferSource, partialTick, packedLight);
			}
		}

		public static class Post extends software.bernie.geckolib.event.GeoRenderEvent.Entity {
			public Post(software.bernie.geckolib.renderer.GeoEntityRenderer<?> renderer, com.mojang.blaze3d.vertex.PoseStack poseStack, software.bernie.geckolib.cache.object.BakedGeoModel model, net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick, int packedLight) {
				super(renderer, poseStack, model, bufferSource, partialTick, packedLight);
			}
		}
	}
}
