/*
 * Renders VergilItem armor through GeckoLib using a VergilModel for geometry and texture. The
 * constructor overwrites each of the eight armor bone fields with its own parentless GeoBone.
 * getRenderType derives the render type from the model's texture for the item and does not use its
 * texture argument.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.item.VergilItem;
import com.fensafen.jujutsucraftaddon.item.model.VergilModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class VergilArmorRenderer extends GeoArmorRenderer<VergilItem> {
    public VergilArmorRenderer() {
        super(new VergilModel());
        // These eight bones are identical apart from their armorX names: no parent, zero inflate,
        // every flag false.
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
    public RenderType getRenderType(VergilItem animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Looks the texture up again through getTextureLocation instead of using the texture
        // parameter, then wraps it with RenderType.m_110473_.
        return RenderType.m_110473_(super.getTextureLocation(animatable));
    }
}
