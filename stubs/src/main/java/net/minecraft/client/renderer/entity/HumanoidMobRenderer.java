// Stand-in for Minecraft: HumanoidMobRenderer, with only what the mod calls.
package net.minecraft.client.renderer.entity;

public abstract class HumanoidMobRenderer<T extends net.minecraft.world.entity.Mob, M extends net.minecraft.client.model.HumanoidModel<T>> extends net.minecraft.client.renderer.entity.MobRenderer<T, M> {
	public HumanoidMobRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context, M model, float shadowRadius) {
		super(context, model, shadowRadius);
	}

	public HumanoidMobRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context, M model, float shadowRadius, float scaleX, float scaleY, float scaleZ) {
		// Ignores the scales; Minecraft hands them to the head layer it adds.
		super(context, model, shadowRadius);
	}
}
