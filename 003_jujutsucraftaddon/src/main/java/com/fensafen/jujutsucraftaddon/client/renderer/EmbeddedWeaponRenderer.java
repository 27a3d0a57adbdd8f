/*
 * Draws an entity as a weapon item held at the entity's interpolated rotation, plus two
 * translucent effects tinted by its style number: a flat pulsing ground ring and a tapered aura
 * over the blade. When the item is empty, only the base renderer runs. Otherwise the rotation is
 * applied once, and the ring, the aura and the item are drawn inside that pose before it is
 * popped. Effect sizes follow the entity's scale and glow, and their alpha follows its fade.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.EmbeddedWeaponEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Renders an embedded weapon item with a style-tinted ground ring and blade aura.
 */
public class EmbeddedWeaponRenderer extends EntityRenderer<EmbeddedWeaponEntity> {
    private final ItemRenderer itemRenderer;

    public EmbeddedWeaponRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
    }

    @Override
    public void m_7392_(
        EmbeddedWeaponEntity entity,
        float entityYaw,
        float partialTicks,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight
    ) {
        ItemStack stack = entity.getVisualItem();
        if (stack.m_41619_()) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }

        // Yaw uses angle-aware interpolation so a turn across ±180 degrees does not swing the long
        // way. Pitch uses plain interpolation, and roll interpolates between the same value, so it
        // is the current roll.
        float yaw = Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
        float roll = Mth.m_14179_(partialTicks, entity.getEmbeddedRoll(), entity.getEmbeddedRoll());
        // Scale is at least 0.30, fade stays in 0–1 and glow in 0–1.5; every size and alpha below
        // derives from these.
        float scale = Math.max(0.30f, entity.getEmbeddedScale());
        float fade = Mth.m_14036_(entity.getFadeAlpha(), 0.0f, 1.0f);
        float glow = Mth.m_14036_(entity.getGlowPulse(), 0.0f, 1.5f);
        int style = entity.getEmbeddedStyle();
        float t = entity.getEmbedAge() + partialTicks;

        // This outer push carries the entity rotation for both effects and the item, and it is
        // matched by the second pop below.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));

        renderGroundAnchor(poseStack, buffer, scale, glow, fade, style, t);
        renderBladeAura(poseStack, buffer, scale, glow, fade, style);

        // The inner push lowers the item by 0.11 times scale, turns it 90 degrees about y then z,
        // and scales it, without affecting the effects drawn above.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, -scale * 0.11, 0.0);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0f));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0f));
        poseStack.m_85841_(scale, scale, scale);
        itemRenderer.m_269128_(
            stack,
            ItemDisplayContext.FIXED,
            packedLight,
            OverlayTexture.f_118083_,
            poseStack,
            buffer,
            entity.m_9236_(),
            entity.m_19879_()
        );
        poseStack.m_85849_();
        poseStack.m_85849_();

        // The base renderer runs after both pops, with the stack back at the caller's pose.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    private void renderGroundAnchor(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float scale,
        float glow,
        float fade,
        int style,
        float t
    ) {
        if (fade <= 0.03f) {
            return;
        }

        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());
        int r = styleColorR(style);
        int g = styleColorG(style);
        int b = styleColorB(style);
        // With glow 1 and fade 1, alpha is 127 and radius is 0.18 times scale, or 0.261 for style
        // 6; glow 1.5 gives 179.5, just under the 180 cap.
        int a = (int) Mth.m_14036_((22.0f + glow * 105.0f) * fade, 0.0f, 180.0f);
        float radius = scale * (0.10f + glow * 0.08f) * (style == 6 ? 1.45f : 1.0f);
        // The wobble swings the radius between 90% and 110%, one cycle every 2π/0.18 ≈ 34.9 units
        // of age.
        float wobble = 1.0f + 0.10f * Mth.m_14031_(t * 0.18f);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, -scale * 0.16, 0.0);
        // Turning 90 degrees about x lays the diamond flat in the plane below the item.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0f));
        drawRingQuad(poseStack, consumer, radius * wobble, r, g, b, a);

        // The second diamond is turned 45 degrees within the same pose, at 78% radius and 75%
        // alpha, so the two together form an eight-point star.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(45.0f));
        drawRingQuad(poseStack, consumer, radius * 0.78f * wobble, r, g, b, (int) (a * 0.75f));
        poseStack.m_85849_();
    }

    private void renderBladeAura(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float scale,
        float glow,
        float fade,
        int style
    ) {
        if (glow <= 0.08f || fade <= 0.05f) {
            return;
        }

        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());
        int r = styleColorR(style);
        int g = styleColorG(style);
        int b = styleColorB(style);
        // At glow 1 and fade 1 the base alpha is 118 and the tip alpha is 43, so the ribbon fades
        // toward its tip.
        int aNear = (int) Mth.m_14036_((28.0f + glow * 90.0f) * fade, 0.0f, 170.0f);
        int aFar = (int) Mth.m_14036_((8.0f + glow * 35.0f) * fade, 0.0f, 90.0f);

        float width = scale * (0.035f + glow * 0.04f) * (style == 6 ? 1.2f : 1.0f);
        float length = scale * (0.22f + glow * 0.26f) * (style == 6 ? 1.55f : 1.0f);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, scale * 0.05, 0.0);
        drawBladeRibbon(poseStack, consumer, width, length, r, g, b, aNear, aFar);

        // The second ribbon, turned 90 degrees about z, points sideways in the same plane at 80%
        // width, 88% length and 80% alpha.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0f));
        drawBladeRibbon(poseStack, consumer, width * 0.8f, length * 0.88f, r, g, b, (int) (aNear * 0.8f), (int) (aFar * 0.8f));
        poseStack.m_85849_();
    }

    /**
     * Emits one four-corner diamond whose corners lie at distance radius from the origin in the
     * current pose's x-y plane.
     */
    private static void drawRingQuad(PoseStack poseStack, VertexConsumer consumer, float radius, int r, int g, int b, int a) {
        Matrix4f m = poseStack.m_85850_().m_252922_();
        // The corners go round the ring: left, bottom, right, top. The x-axis corners carry the
        // alpha and the y-axis corners are fully transparent.
        consumer.m_252986_(m, -radius, 0.0f, 0.0f).m_6122_(r, g, b, a).m_5752_();
        consumer.m_252986_(m, 0.0f, -radius, 0.0f).m_6122_(r, g, b, 0).m_5752_();
        consumer.m_252986_(m, radius, 0.0f, 0.0f).m_6122_(r, g, b, a).m_5752_();
        consumer.m_252986_(m, 0.0f, radius, 0.0f).m_6122_(r, g, b, 0).m_5752_();
    }

    private static void drawBladeRibbon(
        PoseStack poseStack,
        VertexConsumer consumer,
        float halfWidth,
        float length,
        int r,
        int g,
        int b,
        int aNear,
        int aFar
    ) {
        // The base spans -halfWidth to +halfWidth at the origin, and the tip narrows to 20% of
        // that at height length, giving a tapered quad.
        Matrix4f m = poseStack.m_85850_().m_252922_();
        consumer.m_252986_(m, -halfWidth, 0.0f, 0.0f).m_6122_(r, g, b, aNear).m_5752_();
        consumer.m_252986_(m, halfWidth, 0.0f, 0.0f).m_6122_(r, g, b, aNear).m_5752_();
        consumer.m_252986_(m, halfWidth * 0.2f, length, 0.0f).m_6122_(r, g, b, aFar).m_5752_();
        consumer.m_252986_(m, -halfWidth * 0.2f, length, 0.0f).m_6122_(r, g, b, aFar).m_5752_();
    }

    /**
     * Only styles 5 and 6 change red; every other style, including 1 to 4, uses 252.
     */
    private static int styleColorR(int style) {
        return switch (style) {
            case 5 -> 255;
            case 6 -> 255;
            default -> 252;
        };
    }

    /**
     * Style 4 gives (252, 228, 122), and any unlisted style, such as 0, gives (252, 202, 88).
     */
    private static int styleColorG(int style) {
        return switch (style) {
            case 5 -> 168;
            case 6 -> 174;
            case 4 -> 228;
            case 3 -> 172;
            case 2 -> 214;
            case 1 -> 188;
            default -> 202;
        };
    }

    private static int styleColorB(int style) {
        return switch (style) {
            case 5 -> 62;
            case 6 -> 42;
            case 4 -> 122;
            case 3 -> 72;
            case 2 -> 100;
            case 1 -> 70;
            default -> 88;
        };
    }

    @Override
    public ResourceLocation m_5478_(EmbeddedWeaponEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
