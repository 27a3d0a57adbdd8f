/*
 * Draws a wood bolt in two phases from its age. During its flight ticks a single stretched block
 * is drawn at the entity's visual position. After that, four smaller pieces fly out from the
 * target on arcs, and they shrink to nothing over the debris ticks. Each bolt's UUID seeds the
 * random jitter, so the same bolt looks the same on every frame. Nothing is drawn without a path
 * or once both phases are over.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.WoodDomainBoltEntity;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMassMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class WoodDomainBoltRenderer extends EntityRenderer<WoodDomainBoltEntity> {
	public static final int FLIGHT_MODELS = 1;
	public static final int DEBRIS_MODELS = 4;

	public WoodDomainBoltRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0.0F;
	}

	@Override
	public ResourceLocation m_5478_(WoodDomainBoltEntity entity) {
		return InventoryMenu.f_39692_;
	}

	@Override
	public void m_7392_(WoodDomainBoltEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		if (!entity.hasPath()) {
			return;
		}
		double age = entity.visualAge(partialTicks);
		double totalLifetime = entity.flightTicks() + entity.debrisTicks();
		if (age >= totalLifetime) {
			return;
		}
		Vec3 actual = new Vec3(Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()));
		VertexConsumer consumer = buffer.m_6299_(RenderType.m_110451_());
		BlockState state = material(entity.material());
		Vec3 axis = entity.target().m_82546_(entity.source()).m_82541_();
		// With the axis straight up, pitch is 0. With the axis along +z, yaw is 0 and pitch is 90.
		// The clamp keeps rounding from pushing acos outside its domain.
		float yaw = (float) Math.toDegrees(Math.atan2(axis.f_82479_, axis.f_82481_));
		float pitch = (float) Math.toDegrees(Math.acos(Mth.m_14008_(axis.f_82480_, -1.0D, 1.0D)));
		double side = entity.side();
		// The two UUID halves are combined so each bolt gets a stable seed. Each later call passes
		// a different salt so its values differ.
		long seed = entity.m_20148_().getMostSignificantBits() ^ entity.m_20148_().getLeastSignificantBits();
		double spin = age * entity.spin() + WoodSlamMassMath.random(seed, 6) * 90.0D;
		if (age < entity.flightTicks()) {
			draw(entity.visualPosition(partialTicks), actual, side * 0.68D, side * 1.2D, side * 0.3D, yaw, pitch, spin, state, poseStack, consumer, packedLight);
		} else {
			double debrisAge = age - entity.flightTicks();
			// Stays 1 for the first half, then falls linearly to 0. With debrisTicks 10 and
			// debrisAge 7, alpha is 3/5 = 0.6. The max keeps a tiny or zero debrisTicks from
			// dividing by zero.
			double alpha = Math.min(1.0D, (entity.debrisTicks() - debrisAge) / Math.max(1.0D, entity.debrisTicks() * 0.5D));
			for (int index = 0; index < DEBRIS_MODELS; index++) {
				double particleAngle = index * Math.PI * 0.5D + WoodSlamMassMath.random(seed, index + 12) * 0.6D;
				double velocity = 0.07D + WoodSlamMassMath.random(seed, index + 20) * 0.055D;
				// The pieces are spread a quarter turn apart plus jitter. Each follows a parabola:
				// for index 0 at age 5 the height is 0.5 - 0.55 = -0.05. They also drift 0.025 per
				// tick along the bolt's axis.
				Vec3 offset = new Vec3(Math.cos(particleAngle) * velocity * debrisAge, (0.10D + index * 0.02D) * debrisAge - 0.022D * debrisAge * debrisAge, Math.sin(particleAngle) * velocity * debrisAge)
					.m_82549_(axis.m_82490_(debrisAge * 0.025D));
				Vec3 localOrigin = entity.target().m_82549_(offset);
				draw(localOrigin, actual, side * 0.24D * alpha, side * 0.50D * alpha, side * 0.14D * alpha, yaw + index * 47 + debrisAge * 13.0D, pitch + debrisAge * 9.0D, spin + index * 31 + debrisAge * 15.0D, state, poseStack, consumer, packedLight);
			}
		}
		super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
	}

	private static BlockState material(int materialId) {
		// Ids other than 1 and 2 fall back to the default block.
		return switch (materialId) {
			case 1 -> Blocks.f_50741_.m_49966_();
			case 2 -> Blocks.f_50745_.m_49966_();
			default -> Blocks.f_50705_.m_49966_();
		};
	}

	private static void draw(Vec3 position, Vec3 origin, double x, double y, double z, double yaw, double pitch, double roll, BlockState state, PoseStack poseStack, VertexConsumer consumer, int light) {
		poseStack.m_85836_();
		// Positions are taken relative to origin because the pose stack is already placed at the
		// entity's interpolated position.
		poseStack.m_85837_(position.f_82479_ - origin.f_82479_, position.f_82480_ - origin.f_82480_, position.f_82481_ - origin.f_82481_);
		poseStack.m_252781_(Axis.f_252436_.m_252977_((float) yaw));
		poseStack.m_252781_(Axis.f_252529_.m_252977_((float) pitch));
		// The roll turns about the same axis as the yaw.
		poseStack.m_252781_(Axis.f_252436_.m_252977_((float) roll));
		poseStack.m_85841_((float) x, (float) y, (float) z);
		// Centers the unit block model on the rotation point before it is drawn.
		poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
		WoodSlamRenderer.renderWood(state, consumer, poseStack, light);
		poseStack.m_85849_();
	}
}
