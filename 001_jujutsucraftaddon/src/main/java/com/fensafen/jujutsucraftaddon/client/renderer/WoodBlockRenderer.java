/*
 * Draws one block model for a shot wood entity or a wood fragment, choosing size, spin and
 * placement per kind, and skips any other entity. Both kinds then share the same three-axis tumble
 * and centering before the block is drawn.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

public final class WoodBlockRenderer<T extends Entity> extends EntityRenderer<T> {
	public WoodBlockRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0.15F;
	}

	@Override
	public ResourceLocation m_5478_(T entity) {
		return InventoryMenu.f_39692_;
	}

	@Override
	public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		poseStack.m_85836_();
		float size;
		float angle;
		if (entity instanceof WoodShootingEntity wood) {
			size = wood.visualSize(partialTicks);
			angle = wood.spin(partialTicks);
			// actual is built from the entity's older and current coordinates by partialTicks;
			// shifting by visualPosition minus actual draws the block at the visual position
			// instead of the entity's own.
			Vec3 actual = new Vec3(Mth.m_14139_(partialTicks, wood.f_19790_, wood.m_20185_()), Mth.m_14139_(partialTicks, wood.f_19791_, wood.m_20186_()), Mth.m_14139_(partialTicks, wood.f_19792_, wood.m_20189_()));
			Vec3 offset = wood.visualPosition(partialTicks).m_82546_(actual);
			poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
		} else if (entity instanceof WoodFragmentEntity fragment) {
			size = fragment.side();
			poseStack.m_85837_(0.0D, size * 0.5D, 0.0D);
			// Spin stops growing at 60% of lifetime: with lifetime 20 the term caps at 12 ticks,
			// adding 336 degrees.
			angle = fragment.m_146908_() + Math.min(fragment.f_19797_ + partialTicks, fragment.lifetime() * 0.6F) * 28.0F;
		} else {
			// The entry opened at the start is closed here too, so other entities leave the pose
			// stack balanced.
			poseStack.m_85849_();
			return;
		}
		// The axes turn at different rates; angle 500 gives 140, 5 and 185 degrees.
		poseStack.m_252781_(Axis.f_252436_.m_252977_(angle % 360.0F));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(angle * 0.73F % 360.0F));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(angle * 0.37F % 360.0F));
		poseStack.m_85841_(size, size, size);
		if (entity instanceof WoodFragmentEntity) {
			// Applied after the uniform size, so a fragment becomes a flattened, elongated slab.
			poseStack.m_85841_(0.65F, 0.4F, 1.3F);
		}
		// Moves the unit block so its middle sits on the rotation point.
		poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
		Minecraft.m_91087_().m_91289_().renderSingleBlock(Blocks.f_50705_.m_49966_(), poseStack, buffer, packedLight, OverlayTexture.f_118083_, ModelData.EMPTY, null);
		poseStack.m_85849_();
		super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
	}
}
