/*
 * Renders the black variant of the decisive armor with GeckoLib, driven by DecisiveBlackModel. Its
 * setup mirrors the other armor renderers: eight named, parentless bones fill the base slots, and
 * the render type comes from the item's texture.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.item.DecisiveBlackItem;
import com.fensafen.jujutsucraftaddon.item.model.DecisiveBlackModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class DecisiveBlackArmorRenderer extends GeoArmorRenderer<DecisiveBlackItem> {

	public DecisiveBlackArmorRenderer() {
    	super(new DecisiveBlackModel());

		// Bone names use armorRightArm/armorLeftArm and armorRightBoot/armorLeftBoot, the same set
		// as the other armor renderers.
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
	public RenderType getRenderType(DecisiveBlackItem animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // The texture argument is replaced by the base renderer's texture lookup for this item.
        return RenderType.m_110473_(super.getTextureLocation(animatable));
    }
}
