/*
 * GeckoLib renderer for FakePurpleClonesEntity, choosing the texture per entity on every call. A
 * texture name other than "purple_clones" picks a file under textures/entities; the default name
 * takes whatever texture the owner's renderer returns, with a fixed skin when the owner is null.
 * The render type and GeckoLib's texture lookup share that one method, so the two cannot diverge.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.FakePurpleClonesEntity;
import com.fensafen.jujutsucraftaddon.entity.model.FakePurpleClonesModel;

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
 * Draws the clone with its owner's skin while its TEXTURE is the default "purple_clones", otherwise
 * with that entity texture; armor comes from FakePurpleClonesRenderer3 and held items from the base mod's
 * item layer.
 */
public class FakePurpleClonesRenderer extends DynamicGeoEntityRenderer<FakePurpleClonesEntity> {
	/**
	 * Only reached for a default-textured clone with a null owner.
	 */
	private static final ResourceLocation FALLBACK = new ResourceLocation("jujutsucraftaddon:textures/entities/pmcskin3d-steve.png");

	public FakePurpleClonesRenderer(EntityRendererProvider.Context renderManager) {
		super(renderManager, new FakePurpleClonesModel());
		// Shadow radius of the clone.
		this.f_114477_ = 0.5f;
		this.addRenderLayer(new FakePurpleClonesRenderer3(this, this));
		this.addRenderLayer((GeoRenderLayer) new GenericItemLayer(this));
	}

	@Override
	public ResourceLocation m_5478_(FakePurpleClonesEntity entity) {
		// For example, a texture named "violet" resolves to
		// jujutsucraftaddon:textures/entities/violet.png.
		if (!"purple_clones".equals(entity.getTexture()))
			return new ResourceLocation("jujutsucraftaddon", "textures/entities/" + entity.getTexture() + ".png");
		LivingEntity owner = entity.m_269323_();
		if (owner == null)
			return FALLBACK;
		EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
		// Fetches the renderer for the owner's entity type, so a player owner's skin is reused
		// here.
		return dispatcher.m_114382_(owner).m_5478_(owner);
	}

	@Override
	public RenderType getRenderType(FakePurpleClonesEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
		// The passed texture is not used; recomputing keeps render type and texture identical.
		return RenderType.m_110473_(m_5478_(animatable));
	}

	@Override
	public ResourceLocation getTextureLocation(FakePurpleClonesEntity animatable) {
		// Delegates so GeckoLib asks the same method as the vanilla lookup.
		return m_5478_(animatable);
	}
}
