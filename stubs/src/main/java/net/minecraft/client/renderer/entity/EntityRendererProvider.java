// Stand-in for Minecraft: EntityRendererProvider, with only what the mod calls.
package net.minecraft.client.renderer.entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
	net.minecraft.client.renderer.entity.EntityRenderer<T> m_174009_(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context);

	public static class Context {
		private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher;
		private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer;
		private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher;
		private final net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer;
		private final net.minecraft.server.packs.resources.ResourceManager resourceManager;
		private final net.minecraft.client.model.geom.EntityModelSet modelSet;
		private final net.minecraft.client.gui.Font font;

		public Context(net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher, net.minecraft.client.renderer.entity.ItemRenderer itemRenderer, net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderDispatcher, net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer, net.minecraft.server.packs.resources.ResourceManager resourceManager, net.minecraft.client.model.geom.EntityModelSet modelSet, net.minecraft.client.gui.Font font) {
			this.entityRenderDispatcher = entityRenderDispatcher;
			this.itemRenderer = itemRenderer;
			this.blockRenderDispatcher = blockRenderDispatcher;
			this.itemInHandRenderer = itemInHandRenderer;
			this.resourceManager = resourceManager;
			this.modelSet = modelSet;
			this.font = font;
		}

		public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_174022_() {
			return entityRenderDispatcher;
		}

		public net.minecraft.client.renderer.entity.ItemRenderer m_174025_() {
			return itemRenderer;
		}

		public net.minecraft.client.renderer.block.BlockRenderDispatcher m_234597_() {
			return blockRenderDispatcher;
		}

		public net.minecraft.client.renderer.ItemInHandRenderer m_234598_() {
			return itemInHandRenderer;
		}

		public net.minecraft.client.resources.model.ModelManager m_266367_() {
			// Builds a fresh, empty ModelManager on each call here; Minecraft hands back the one
			// manager the game shares.
			return new net.minecraft.client.resources.model.ModelManager();
		}

		public net.minecraft.client.model.geom.ModelPart m_174023_(net.minecraft.client.model.geom.ModelLayerLocation layer) {
			return modelSet.m_171103_(layer);
		}

		public net.minecraft.client.gui.Font m_174028_() {
			return font;
		}
	}
}
