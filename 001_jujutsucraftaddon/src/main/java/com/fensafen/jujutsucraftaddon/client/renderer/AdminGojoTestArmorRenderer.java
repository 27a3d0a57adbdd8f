/*
 * GeckoLib armor renderer that draws the rig item with AdminGojoTestModel. It builds its render
 * type from the item's own texture location and gives the "eyes" bone a fixed light value and
 * blue-white tint, leaving every other bone to the normal render path. AdminGojoRigRenderLayer
 * owns one instance per layer and must call prepForRender on it before rendering.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public final class AdminGojoTestArmorRenderer extends GeoArmorRenderer<AdminGojoRigItem> {
    public AdminGojoTestArmorRenderer() {
        super(new AdminGojoTestModel());
        // Each armor part field gets a fresh standalone bone with no parent, created here rather
        // than taken from the loaded model, so all eight fields hold objects from construction on.
        head = new GeoBone(null, "armorHead", false, 0.0, false, false);
        body = new GeoBone(null, "armorBody", false, 0.0, false, false);
        rightArm = new GeoBone(null, "armorRightArm", false, 0.0, false, false);
        leftArm = new GeoBone(null, "armorLeftArm", false, 0.0, false, false);
        rightLeg = new GeoBone(null, "armorRightLeg", false, 0.0, false, false);
        leftLeg = new GeoBone(null, "armorLeftLeg", false, 0.0, false, false);
        rightBoot = new GeoBone(null, "armorRightBoot", false, 0.0, false, false);
        leftBoot = new GeoBone(null, "armorLeftBoot", false, 0.0, false, false);
    }

    @Override
    public RenderType getRenderType(AdminGojoRigItem animatable, ResourceLocation texture,
                                    MultiBufferSource buffers, float partialTick) {
        // The texture argument is ignored; the location comes from getTextureLocation on the item,
        // which resolves through the model to a fixed texture.
        return RenderType.m_110473_(this.getTextureLocation(animatable));
    }

    @Override
    public void renderRecursively(PoseStack poseStack, AdminGojoRigItem animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // Matched by exact bone name. The eyes get the constant light value 15728880 in place of
        // packedLight, and the caller's red, green and blue are replaced by 0.55, 0.85 and 1.0,
        // while alpha is kept.
        if ("eyes".equals(bone.getName())) {
            // Full-bright, tinted eyes
            super.renderRecursively(poseStack, animatable, bone, renderType, buffers, buffer, isReRender,
                    partialTick, 15728880, packedOverlay, 0.55F, 0.85F, 1.0F, alpha);
            return;
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, buffers, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
