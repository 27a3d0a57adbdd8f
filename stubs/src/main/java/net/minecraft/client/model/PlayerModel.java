// Stand-in for Minecraft: PlayerModel, with only what the mod calls.
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HumanoidModel<T> {
	public final net.minecraft.client.model.geom.ModelPart f_103374_;

	public final net.minecraft.client.model.geom.ModelPart f_103375_;

	public final net.minecraft.client.model.geom.ModelPart f_103376_;

	public final net.minecraft.client.model.geom.ModelPart f_103377_;

	public final net.minecraft.client.model.geom.ModelPart f_103378_;

	/**
	 * This stub ignores slim and adds no sleeves, pants or jacket to the drawn body parts, unlike
	 * Minecraft's PlayerModel.
	 */
	public PlayerModel(net.minecraft.client.model.geom.ModelPart root, boolean slim) {
		super(root, net.minecraft.client.renderer.RenderType::m_110473_);
		this.f_103374_ = child(root, "left_sleeve");
		this.f_103375_ = child(root, "right_sleeve");
		this.f_103376_ = child(root, "left_pants");
		this.f_103377_ = child(root, "right_pants");
		this.f_103378_ = child(root, "jacket");
	}

	public void m_8009_(boolean visible) {
		super.m_8009_(visible);
		f_103374_.f_104207_ = visible;
		f_103375_.f_104207_ = visible;
		f_103376_.f_104207_ = visible;
		f_103377_.f_104207_ = visible;
		f_103378_.f_104207_ = visible;
	}
}
