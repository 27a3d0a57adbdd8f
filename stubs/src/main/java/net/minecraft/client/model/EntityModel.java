// Stand-in for Minecraft: EntityModel, with only what the mod calls.
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.Model {
	public float f_102608_;

	public boolean f_102610_ = true;

	protected EntityModel() {
		this(net.minecraft.client.renderer.RenderType::m_110458_);
	}

	protected EntityModel(java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType) {
		super(renderType);
	}

	public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);

}
