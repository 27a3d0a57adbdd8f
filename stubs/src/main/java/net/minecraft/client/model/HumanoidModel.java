// Stand-in for Minecraft: HumanoidModel, with only what the mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.AgeableListModel<T> {
	public final net.minecraft.client.model.geom.ModelPart f_102808_;

	public final net.minecraft.client.model.geom.ModelPart f_102809_;

	public final net.minecraft.client.model.geom.ModelPart f_102810_;

	public final net.minecraft.client.model.geom.ModelPart f_102811_;

	public final net.minecraft.client.model.geom.ModelPart f_102812_;

	public final net.minecraft.client.model.geom.ModelPart f_102813_;

	public final net.minecraft.client.model.geom.ModelPart f_102814_;

	public boolean f_102817_;

	public float f_102818_;

	public enum ArmPose {
		EMPTY(false),
		ITEM(false),
		BLOCK(false),
		BOW_AND_ARROW(true),
		THROW_SPEAR(false),
		CROSSBOW_CHARGE(true),
		CROSSBOW_HOLD(true),
		SPYGLASS(false),
		TOOT_HORN(false),
		BRUSH(false);

		private final boolean twoHanded;

		ArmPose(boolean twoHanded) {
			this.twoHanded = twoHanded;
		}

	}

	public HumanoidModel(net.minecraft.client.model.geom.ModelPart root) {
		this(root, net.minecraft.client.renderer.RenderType::m_110458_);
	}

	public HumanoidModel(net.minecraft.client.model.geom.ModelPart root, java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType) {
		super(renderType);
		this.f_102808_ = child(root, "head");
		this.f_102809_ = child(root, "hat");
		this.f_102810_ = child(root, "body");
		this.f_102811_ = child(root, "right_arm");
		this.f_102812_ = child(root, "left_arm");
		this.f_102813_ = child(root, "right_leg");
		this.f_102814_ = child(root, "left_leg");
	}

	/**
	 * In this stub, a part the root lacks becomes an empty ModelPart, whereas Minecraft's getChild
	 * throws for a missing child.
	 */
	static net.minecraft.client.model.geom.ModelPart child(net.minecraft.client.model.geom.ModelPart root, String name) {
		return root.m_233562_(name) ? root.m_171324_(name) : new net.minecraft.client.model.geom.ModelPart(java.util.List.of(), java.util.Map.of());
	}

	protected Iterable<net.minecraft.client.model.geom.ModelPart> m_5607_() {
		return java.util.List.of(f_102808_);
	}

	protected Iterable<net.minecraft.client.model.geom.ModelPart> m_5608_() {
		return java.util.List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_);
	}

	/**
	 * This stub leaves setupAnim empty, so the arguments never pose the head or limbs, unlike
	 * Minecraft, which swings the limbs and turns the head.
	 */
	public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	public void m_8009_(boolean visible) {
		f_102808_.f_104207_ = visible;
		f_102809_.f_104207_ = visible;
		f_102810_.f_104207_ = visible;
		f_102811_.f_104207_ = visible;
		f_102812_.f_104207_ = visible;
		f_102813_.f_104207_ = visible;
		f_102814_.f_104207_ = visible;
	}

	/** setupAnim (readable name; hands on to m_6973_) */
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
	}
}
