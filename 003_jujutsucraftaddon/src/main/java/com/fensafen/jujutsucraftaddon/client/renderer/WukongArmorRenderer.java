/*
 * Renders the Wukong armor item through GeckoLib, using WukongModel for its geometry and texture.
 * The constructor gives the model to GeoArmorRenderer and then fills the eight armor slot fields
 * with bones named for their slots, and getRenderType builds the draw layer from the item's
 * texture.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.item.WukongItem;
import com.fensafen.jujutsucraftaddon.item.model.WukongModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Armor renderer for WukongItem, in the same shape as the other armor renderers here.
 */
public class WukongArmorRenderer extends GeoArmorRenderer<WukongItem> {
	public WukongArmorRenderer() {
		super(new WukongModel());
		// The slot bones are parentless and unmirrored, with zero inflation, and each is named
		// after its slot.
		this.head = new GeoBone(null, "armorHead", false, 0.0, false, false);
		this.body = new GeoBone(null, "armorBody", false, 0.0, false, false);
		this.rightArm = new GeoBone(null, "armorRightArm", false, 0.0, false, false);
		this.leftArm = new GeoBone(null, "armorLeftArm", false, 0.0, false, false);
		this.rightLeg = new GeoBone(null, "armorRightLeg", false, 0.0, false, false);
		this.leftLeg = new GeoBone(null, "armorLeftLeg", false, 0.0, false, false);
		this.rightBoot = new GeoBone(null, "armorRightBoot", false, 0.0, false, false);
		this.leftBoot = new GeoBone(null, "armorLeftBoot", false, 0.0, false, false);
	}

	@Override
	public RenderType getRenderType(WukongItem animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// The layer uses the texture the model returns for this item, which the superclass looks
		// up.
		return RenderType.m_110473_(super.getTextureLocation(animatable));
	}
}
