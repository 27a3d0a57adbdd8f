// Stand-in for Minecraft: EntityRenderDispatcher, with only what the mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
	public java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> f_114362_ = java.util.Map.of();
	private java.util.Map<String, net.minecraft.client.renderer.entity.EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers = java.util.Map.of();
	public net.minecraft.client.Camera f_114358_ = new net.minecraft.client.Camera();
	private final org.joml.Quaternionf cameraOrientation = new org.joml.Quaternionf();

	public EntityRenderDispatcher() {
	}

	@SuppressWarnings("unchecked")
	public <T extends net.minecraft.world.entity.Entity> net.minecraft.client.renderer.entity.EntityRenderer<? super T> m_114382_(T entity) {
		// Looks up by entity type only, on a map that starts empty, so this gives null; Minecraft
		// picks player renderers by skin model.
		return (net.minecraft.client.renderer.entity.EntityRenderer<? super T>) f_114362_.get(entity.m_6095_());
	}

	public org.joml.Quaternionf m_253208_() {
		return cameraOrientation;
	}

}
