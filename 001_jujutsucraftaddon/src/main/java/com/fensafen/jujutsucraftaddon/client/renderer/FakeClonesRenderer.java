/*
 * GeckoLib renderer for FakeClonesEntity that picks its texture per entity each time it is asked.
 * Any texture name besides "fake_clones" maps to a file under textures/entities; the default name
 * borrows the owner's current renderer texture, and a fixed skin is used when the owner is null.
 * Both the render type and GeckoLib's texture lookup go through that single method.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.FakeClonesEntity;
import com.fensafen.jujutsucraftaddon.entity.model.FakeClonesModel;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.GenericItemLayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.renderer.DynamicGeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws the clone with its owner's skin while its TEXTURE is the default "fake_clones", otherwise
 * with that entity texture; armor comes from FakeClonesRenderer3 and held items from the base mod's
 * item layer.
 */
public class FakeClonesRenderer extends DynamicGeoEntityRenderer<FakeClonesEntity> {
	/**
	 * Skin used only when a default-textured clone has no owner.
	 */
	private static final ResourceLocation FALLBACK = new ResourceLocation("jujutsucraftaddon:textures/entities/pmcskin3d-steve.png");

	public FakeClonesRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new FakeClonesModel());
		// Shadow radius of the clone.
		this.f_114477_ = 0.5f;
		this.addRenderLayer(new FakeClonesRenderer3(this, this));
		this.addRenderLayer((GeoRenderLayer) new GenericItemLayer(this));
	}

	@Override
	public ResourceLocation m_5478_(FakeClonesEntity entity) {
		// For example, a texture named "dark" resolves to
		// jujutsucraftaddon:textures/entities/dark.png.
		if (!"fake_clones".equals(entity.getTexture()))
			return new ResourceLocation("jujutsucraftaddon", "textures/entities/" + entity.getTexture() + ".png");
		LivingEntity owner = entity.m_269323_();
		if (owner == null)
			return FALLBACK;
		EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
		// The owner's own renderer supplies the texture, so a player owner's skin appears on the
		// clone.
		return dispatcher.m_114382_(owner).m_5478_(owner);
	}

	@Override
	public RenderType getRenderType(FakeClonesEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
		// Ignores the texture argument and recomputes it, keeping render type and texture in step.
		return RenderType.m_110473_(m_5478_(animatable));
	}

	@Override
	public ResourceLocation getTextureLocation(FakeClonesEntity animatable) {
		// Delegates so GeckoLib and the vanilla lookup return the same location.
		return m_5478_(animatable);
	}
}
