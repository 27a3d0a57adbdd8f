/*
 * Renders the decisive armor item with GeckoLib using DecisiveModel, filling the base armor
 * renderer's eight bone slots with parentless bones named after body parts. The render type is
 * derived from the item's texture location rather than the passed texture.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.item.DecisiveItem;
import com.fensafen.jujutsucraftaddon.item.model.DecisiveModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class DecisiveArmorRenderer extends GeoArmorRenderer<DecisiveItem> {
	public DecisiveArmorRenderer() {
		super(new DecisiveModel());

		// Set after the super constructor finishes, so these eight bones replace any the base
		// class assigned.
		this.head = new GeoBone(null,"armorHead", false, 0.0,false, false);
		this.body = new GeoBone(null,"armorBody", false, 0.0, false, false);
		this.rightArm = new GeoBone(null,"armorRightArm", false,0.0, false, false);
		this.leftArm = new GeoBone(null,"armorLeftArm", false, 0.0,false, false);
		this.rightLeg = new GeoBone(null,"armorRightLeg", false,0.0 ,false, false);
		this.leftLeg = new GeoBone(null,"armorLeftLeg", false,0.0, false, false);
		this.rightBoot = new GeoBone(null,"armorRightBoot", false, 0.0,false, false);
		this.leftBoot = new GeoBone(null,"armorLeftBoot", false, 0.0,false, false);
	}

	@Override
	public RenderType getRenderType(DecisiveItem animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// Ignores the texture parameter and looks the texture up again for the animatable, so the
		// render type always uses the item's own texture.
		return RenderType.m_110473_(super.getTextureLocation(animatable));
	}
}
