/*
 * Draws the gate entity as stacked, semi-transparent geometry built quad by quad from one texture.
 * The render method reads the entity's portal values (scale, open progress, iris, fire pulse,
 * depth, aperture, age, style and animation state) and bounds each one. It combines them into an
 * overall scale, intensity, aperture and texture scroll, then hands these to the planar portal
 * routine. That routine turns the pose to match the entity and layers a back veil, symmetric outer
 * and accent arcs, an inner ring, a center veil, a front iris slit and an optional flash ring at
 * set offsets along the plane normal. Shared static helpers emit the rings, arcs, discs, quads and
 * blades, and per-style tables supply color, base alpha and texture; each save of the pose stack
 * is matched by a restore.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.GilgameshGateEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Style is a plain int read from the entity; values 1 through 7 have their own cases in the color,
 * alpha and texture tables, and any other value falls to the default entries.
 */
public class GilgameshGateRenderer extends EntityRenderer<GilgameshGateEntity> {
    private static final ResourceLocation GATE_TEXTURE =
            new ResourceLocation("jujutsucraftaddon", "textures/entity/gilgamesh_gate.png");
    private static final ResourceLocation GATE_TEXTURE_KING =
            new ResourceLocation("jujutsucraftaddon", "textures/entity/gilgamesh_gate_king.png");
    private static final ResourceLocation GATE_TEXTURE_RAIN =
            new ResourceLocation("jujutsucraftaddon", "textures/entity/gilgamesh_gate_rain.png");
    private static final ResourceLocation GATE_TEXTURE_CHAIN =
            new ResourceLocation("jujutsucraftaddon", "textures/entity/gilgamesh_gate_chain.png");
    private static final ResourceLocation GATE_TEXTURE_SHOT =
            new ResourceLocation("jujutsucraftaddon", "textures/entity/gilgamesh_gate_shot.png");
    private static final ResourceLocation GATE_TEXTURE_BARRAGE =
            new ResourceLocation("jujutsucraftaddon", "textures/entity/gilgamesh_gate_barrage.png");

    public GilgameshGateRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Per-frame entry point: bounds the entity's animation inputs, derives shared values from them
     * and hands drawing to the planar routine, then calls the base renderer last.
     */
    @Override
    public void m_7392_(GilgameshGateEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The 0.35 floor keeps the gate visible even when the entity reports a scale of zero or
        // less.
        float baseScale = Math.max(0.35F, entity.getPortalScale());
        float openProgress = Mth.m_14036_(entity.getPortalOpenProgress(), 0.0F, 1.15F);
        float irisOpen = Mth.m_14036_(entity.getPortalIrisOpen(), 0.0F, 1.25F);
        float firePulse = Mth.m_14036_(entity.getPortalFirePulse(), 0.0F, 1.5F);
        float depth = Mth.m_14036_(entity.getPortalDepth(), 0.0F, 2.0F);
        int animState = entity.getPortalAnimState();
        // Open progress widens the gate by at most 12%, and the 0.25 floor keeps a closed gate
        // from shrinking further: portalScale 1 gives 0.91 at open 0 and 1.0 at open 1.
        float scale = baseScale * (0.88F + 0.12F * Math.max(0.25F, openProgress));
        // Example: portal intensity 1, open 1 and fire pulse 0 give 1 × (0.65 + 0.45) = 1.1; the
        // 0.12 floor stops a zero intensity from hiding every layer.
        float intensity = Mth.m_14036_(entity.getPortalIntensity() * (0.65F + openProgress * 0.45F + firePulse * 0.3F), 0.12F, 2.8F);
        float apertureRaw = Mth.m_14036_(entity.getPortalAperture(), 0.0F, 1.5F);
        // The iris can force the aperture open even when the raw aperture is small: raw 0.2 with
        // iris 0.5 gives max(0.2, 0.675) = 0.675, still capped at 1.5.
        float aperture = Mth.m_14036_(Math.max(apertureRaw, irisOpen * 1.35F), 0.0F, 1.5F);
        // Adding partialTicks to the integer age gives a smooth time value between ticks, so
        // rotations and scrolls don't step once per tick.
        float t = entity.getPortalAge() + partialTicks;
        int style = entity.getPortalStyle();
        // Scroll speed grows with depth, and the fire pulse and release state (4) add a fixed
        // offset: t = 100, depth 1 and no pulse give 100 × 0.038 = 3.8.
        float uvScroll = t * (0.03F + depth * 0.008F) + firePulse * 0.045F + (animState == 4 ? 0.03F : 0.0F);
        ResourceLocation texture = textureForStyle(style);

        if (usePlanarAnimeRenderer(style)) {
            renderPlanarAnimePortal(entity, poseStack, buffer, packedLight, texture, style, t, scale,
                    intensity, openProgress, irisOpen, firePulse, depth, aperture, uvScroll, animState);

            // The base renderer still runs after the portal geometry, and the early return keeps
            // the code below from drawing the gate a second time.
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, 0.0);
        // Width and height per style set the gate's proportions; both are scaled by scale and
        // reshaped by aperture in coreW and coreH below.
        float styleWidth = switch (style) {
            case 1 -> 0.66F;
            case 2 -> 0.5F;
            case 3 -> 0.42F;
            case 4 -> 0.58F;
            case 5 -> 0.48F;
            case 6 -> 0.96F;
            default -> 0.55F;
        };
        float styleHeight = switch (style) {
            case 1 -> 1.06F;
            case 2 -> 1.2F;
            case 3 -> 1.08F;
            case 4 -> 0.9F;
            case 5 -> 1.1F;
            case 6 -> 1.22F;
            default -> 0.95F;
        };
        // Width wobbles by ±0.1 on a sine of time, offset by the fire pulse, and widens by up to
        // 25% with full aperture; height shrinks by up to 10% as the aperture opens.
        float coreW = (styleWidth + 0.1F * Mth.m_14031_(t * 0.22F + firePulse * 0.65F)) * scale * (1.0F + aperture * 0.25F + depth * 0.03F);
        float coreH = (styleHeight + 0.08F * Mth.m_14089_(t * 0.18F)) * scale * (1.0F - aperture * 0.1F + firePulse * 0.02F);

        // Style 2 is built lying in the XZ plane after turning to the entity's angles; the other
        // styles use the upright quad layers in the else branch.
        if (style == 2) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));

            VertexConsumer voidCore = buffer.m_6299_(RenderType.m_110473_(texture));
            poseStack.m_85836_();
            poseStack.m_85837_(0.0, 0.002 + depth * 0.003, 0.0);
            drawFlatDiscUV(poseStack, voidCore, coreW * 0.7F, coreH * 0.45F, 112, 9, 7, 4, packedLight, uvScroll * 0.15F);
            poseStack.m_85849_();

            VertexConsumer core = buffer.m_6299_(RenderType.m_110473_(texture));
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_(t * 8.0F));
            drawFlatQuadUV(poseStack, core, coreW * 1.22F, coreH * 0.78F, colorA(style, intensity) / 2, 255, 208, 96, packedLight, 0.0F, 1.0F, uvScroll * 0.5F, uvScroll * 0.5F + 1.0F);
            drawFlatQuadUV(poseStack, core, coreW * 0.95F, coreH * 0.6F, colorA(style, intensity), colorR(style), colorG(style), colorB(style), packedLight, 0.0F, 1.0F, uvScroll, uvScroll + 1.0F);
            poseStack.m_85849_();

            // Three glow layers alternate spin direction by layer parity and step 0.008 apart, so
            // they shrink by 0.14 and fade by 16 alpha per layer instead of overlapping exactly.
            for (int i = 0; i < 3; ++i) {
                poseStack.m_85836_();
                poseStack.m_85837_(0.0, 0.008 * i + depth * 0.002, 0.0);
                poseStack.m_252781_(Axis.f_252436_.m_252977_((i % 2 == 0 ? 1.0F : -1.0F) * (18.0F + t * (4.0F + i))));
                VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(texture));
                float layerScale = 0.78F - i * 0.14F;
                float layerAlpha = 96.0F - i * 16.0F;
                float drift = uvScroll * (1.25F + 0.35F * i);
                drawFlatQuadUV(poseStack, glow, coreW * layerScale * (1.0F + aperture * 0.18F), coreH * 0.42F * layerScale, (int) layerAlpha, 255, 226, 112, packedLight, 0.05F * i, 0.95F, drift, drift + 0.72F);
                poseStack.m_85849_();
            }

            poseStack.m_85836_();
            poseStack.m_85837_(0.0, 0.006 + depth * 0.004, 0.0);
            drawSegmentedRingUV(poseStack, buffer.m_6299_(RenderType.m_234338_(texture)), coreW * 1.15F, 0.045F * scale, packedLight, style, intensity * 1.05F, uvScroll * 1.6F, 28, 2, 1);
            poseStack.m_85841_(0.82F, 1.0F, 0.66F);
            drawSegmentedRingUV(poseStack, buffer.m_6299_(RenderType.m_110473_(texture)), coreW * 1.05F, 0.032F * scale, packedLight, style, intensity * 0.85F, -uvScroll, 24, 3, 0);
            poseStack.m_85849_();

            poseStack.m_85836_();
            poseStack.m_85837_(0.0, 0.01 + depth * 0.005, 0.0);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(t * 5.0F));
            drawRadialBladesUV(poseStack, buffer.m_6299_(RenderType.m_234338_(texture)), coreW * 1.05F, coreW * 1.42F, 0.085F * scale, packedLight, 10, 0.0F, 255, 224, 118, (int) Mth.m_14036_(92.0F * intensity, 56.0F, 170.0F), uvScroll * 1.9F);
            poseStack.m_85849_();

            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_(t * 6.5F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            poseStack.m_85841_(0.6F * scale, 1.28F * scale, 0.75F * scale);
            VertexConsumer verticalRing = buffer.m_6299_(RenderType.m_234338_(texture));
            drawRingUV(poseStack, verticalRing, 0.95F, 0.07F, packedLight, style, intensity * 0.9F, uvScroll * 1.2F);
            poseStack.m_85849_();
        } else {
            poseStack.m_252781_(f_114476_.m_253208_());
            VertexConsumer voidCore = buffer.m_6299_(RenderType.m_110473_(texture));
            drawBillboardQuadUV(poseStack, voidCore, coreW * 0.52F, coreH * 0.52F, 116, 11, 8, 5, packedLight, 0.0F, 1.0F, uvScroll * 0.2F, uvScroll * 0.2F + 1.0F);
            VertexConsumer core = buffer.m_6299_(RenderType.m_110473_(texture));
            drawBillboardQuadUV(poseStack, core, coreW * 1.28F, coreH * 1.2F, Math.max(42, colorA(style, intensity) / 2), 255, 200, 90, packedLight, 0.0F, 1.0F, uvScroll * 0.45F, uvScroll * 0.45F + 1.0F);
            drawBillboardQuadUV(poseStack, core, coreW, coreH, colorA(style, intensity), colorR(style), colorG(style), colorB(style), packedLight, 0.0F, 1.0F, uvScroll, uvScroll + 1.0F);

            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252403_.m_252977_(t * 3.5F));
            drawBillboardQuadUV(poseStack, buffer.m_6299_(RenderType.m_234338_(texture)), coreW * 0.34F * (1.0F + aperture * 0.3F), coreH * 0.95F * (1.0F - aperture * 0.08F), 108, 255, 230, 128, packedLight, 0.15F, 0.85F, uvScroll * 1.6F, uvScroll * 1.6F + 0.7F);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            drawBillboardQuadUV(poseStack, buffer.m_6299_(RenderType.m_234338_(texture)), coreW * 0.24F * (1.0F + aperture * 0.2F), coreH * 0.82F, 82, 255, 214, 112, packedLight, 0.15F, 0.85F, -uvScroll * 1.2F, -uvScroll * 1.2F + 0.6F);
            poseStack.m_85849_();

            // Layer count per style: 4 for style 1, 3 for style 4, 5 for style 6, otherwise 2;
            // layers from index 2 up all share the same spin formula.
            int crossLayers = style == 1 ? 4 : (style == 4 ? 3 : (style == 6 ? 5 : 2));
            for (int i = 0; i < crossLayers; ++i) {
                poseStack.m_85836_();
                float angle = switch (i) {
                    case 0 -> 18.0F + t * 4.0F;
                    case 1 -> -18.0F - t * 5.5F;
                    default -> 90.0F + t * 3.4F;
                };
                poseStack.m_252781_(Axis.f_252403_.m_252977_(angle));

                VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(texture));
                float layerScale = i >= 2 ? (i == 2 ? 0.68F : 0.58F) : 0.82F;
                float layerAlpha = i >= 2 ? (i == 2 ? 72.0F : 58.0F) : 90.0F;
                float layerDrift = uvScroll * (1.0F + i * 0.35F);
                drawBillboardQuadUV(poseStack, glow, coreW * layerScale * (1.0F + aperture * 0.14F), coreH * layerScale * (1.0F - aperture * 0.06F), (int) layerAlpha, 255, 220, 90, packedLight, 0.1F * i, 0.9F + 0.1F * i, layerDrift, layerDrift + 0.9F);

                poseStack.m_85849_();
            }
        }
        poseStack.m_85849_();

        poseStack.m_85836_();
        // The slit is skipped below 0.03 aperture; past 0.3 a smaller second slit is drawn, pushed
        // further out along Z on top of the first offset.
        if (aperture > 0.03F) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));
            poseStack.m_85837_(0.0, 0.0, 0.025 + aperture * 0.02 + depth * 0.015);
            VertexConsumer slit = buffer.m_6299_(RenderType.m_234338_(texture));
            float slitW = (0.36F + 0.72F * aperture + 0.08F * firePulse) * scale;
            // Slit height thins as the aperture and iris open: with aperture 0 and iris 0 it is
            // 0.09 × scale, and with aperture 1 and iris 1 it is 0.03 × scale.
            float slitH = (0.03F + 0.05F * (1.0F - aperture) + 0.01F * (1.0F - irisOpen)) * scale;
            drawBillboardQuadUV(poseStack, slit, slitW, slitH, 138, 255, 238, 140, packedLight, 0.0F, 1.0F, uvScroll * 1.8F, uvScroll * 1.8F + 0.22F);
            if (aperture > 0.3F) {
                poseStack.m_85837_(0.0, 0.0, 0.1 + aperture * 0.05);
                drawBillboardQuadUV(poseStack, slit, slitW * 0.35F, slitH * 0.5F, 105, 255, 224, 110, packedLight, 0.25F, 0.75F, uvScroll * 2.1F, uvScroll * 2.1F + 0.14F);
            }
            poseStack.m_85849_();
        }

        poseStack.m_252781_(Axis.f_252436_.m_252977_(t * (style == 2 ? 8.0F : 5.0F)));
        VertexConsumer ring = buffer.m_6299_(RenderType.m_110473_(texture));
        // Ring radius: base 1.05, plus 0.2 for style 1 or 0.3 for style 2, plus 0.05 per unit of
        // depth, all times scale.
        float ringR = (1.05F + (style == 1 ? 0.2F : (style == 2 ? 0.3F : 0.0F)) + depth * 0.05F) * scale;
        // (int) t & 1 flips the phase every tick, so the dashed ring's visible segments shift by
        // one slot each tick.
        drawSegmentedRingUV(poseStack, buffer.m_6299_(RenderType.m_234338_(texture)), ringR * (1.18F + aperture * 0.02F), 0.045F * scale, packedLight, style, intensity * 1.05F, uvScroll * 1.6F, style == 1 ? 36 : (style == 4 ? 28 : (style == 6 ? 44 : 24)), style == 1 ? 3 : (style == 6 ? 4 : 2), (int) t & 1);

        if (style == 1 || style == 4 || style == 5 || style == 6) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_(t * (style == 1 ? 2.0F : 4.0F)));
            drawRadialBladesUV(poseStack, buffer.m_6299_(RenderType.m_234338_(texture)), ringR * (style == 1 ? 1.05F : (style == 6 ? 1.1F : 0.96F)), ringR * (style == 1 ? 1.5F : (style == 6 ? 1.72F : (style == 4 ? 1.28F : 1.2F))), (style == 1 ? 0.09F : (style == 6 ? 0.105F : 0.06F)) * scale, packedLight, style == 1 ? 12 : (style == 6 ? 16 : (style == 4 ? 10 : 8)), style == 5 ? 22.5F : 0.0F, 255, style == 1 ? 206 : (style == 6 ? 214 : 224), style == 1 ? 90 : (style == 6 ? 76 : 120), (int) Mth.m_14036_((style == 1 ? 102.0F : (style == 6 ? 118.0F : 78.0F)) * intensity, 40.0F, 200.0F), uvScroll * 1.4F);
            poseStack.m_85849_();
        }

        drawRingUV(poseStack, ring, ringR * (1.0F + aperture * 0.08F), 0.12F * scale, packedLight, style, intensity, uvScroll);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        drawRingUV(poseStack, ring, ringR * 0.78F, 0.08F * scale, packedLight, style, intensity * 0.8F, -uvScroll * 0.8F);

        if (style == 1) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(45.0F + t * 2.0F));
            drawRingUV(poseStack, ring, ringR * 1.18F, 0.1F * scale, packedLight, style, intensity * 0.72F, uvScroll * 1.4F);
        } else if (style == 2) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            poseStack.m_85841_(1.2F, 0.7F, 1.0F);
            drawRingUV(poseStack, ring, ringR * 0.92F, 0.07F * scale, packedLight, style, intensity * 0.75F, -uvScroll);
            poseStack.m_85849_();
        } else if (style == 3) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            poseStack.m_85841_(0.72F, 1.32F, 1.0F);
            drawRingUV(poseStack, ring, ringR * 0.86F, 0.06F * scale, packedLight, style, intensity * 0.8F, uvScroll * 1.5F);
            poseStack.m_85849_();
        } else if (style == 4) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(30.0F - t * 1.6F));
            drawRingUV(poseStack, ring, ringR * 0.96F, 0.09F * scale, packedLight, style, intensity * 0.7F, uvScroll * 0.65F);
        } else if (style == 5) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            poseStack.m_85841_(0.95F, 1.15F, 1.0F);
            drawRingUV(poseStack, ring, ringR * 0.88F, 0.055F * scale, packedLight, style, intensity * 0.78F, -uvScroll * 1.3F);
            poseStack.m_85849_();
        }

        if (style != 2) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            poseStack.m_85841_(1.05F, style == 1 ? 0.78F : (style == 6 ? 0.72F : 0.92F), 1.0F);
            drawSegmentedRingUV(poseStack, buffer.m_6299_(RenderType.m_110473_(texture)), ringR * (style == 6 ? 1.02F : 0.92F), 0.035F * scale, packedLight, style, intensity * 0.65F, -uvScroll * 0.6F, 22, 2, 0);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();

        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    private static boolean usePlanarAnimeRenderer(int style) {
        return true;
    }

    /**
     * Builds the gate from concentric layers at fixed offsets along the plane normal: back veil at
     * −0.75 × planeDepth, arcs and rings on the plane, center veil at −0.15, iris in front, and
     * the flash ring furthest out. Every size is derived from radiusOuter, so the whole gate grows
     * as one piece as it opens.
     */
    private void renderPlanarAnimePortal(GilgameshGateEntity entity,
                                         PoseStack poseStack,
                                         MultiBufferSource buffer,
                                         int packedLight,
                                         ResourceLocation texture,
                                         int style,
                                         float t,
                                         float scale,
                                         float intensity,
                                         float openProgress,
                                         float irisOpen,
                                         float firePulse,
                                         float depth,
                                         float aperture,
                                         float uvScroll,
                                         int animState) {
        // Style 2 is drawn flat in the XZ plane, style 7 gets its own thickness and alpha choices,
        // and styles 1 and 6 share extra accent alpha and an inner arc.
        boolean horizontalLike = style == 2;
        boolean treasuryLike = style == 7;
        boolean kingLike = style == 1 || style == 6;
        // Smoothstep easing: open 0.5 gives 0.5 and open 0.25 gives 0.156, so growth starts
        // slowly; at the 1.05 cap it gives 0.992, just under full size.
        float open = Mth.m_14036_(openProgress, 0.0F, 1.05F);
        float openEase = open * open * (3.0F - 2.0F * open);
        // State 4 adds a flash boost to aFlash, and state 5 dims the outer arc to 85% intensity.
        float releaseFlash = animState == 4 ? 1.0F : 0.0F;
        float recoverDamp = animState == 5 ? 0.85F : 1.0F;

        float radiusFactor = switch (style) {
            case 1 -> 1.18F;
            case 2 -> 1.12F;
            case 3 -> 0.92F;
            case 4 -> 1.02F;
            case 5 -> 0.95F;
            case 6 -> 1.65F;
            case 7 -> 0.86F;
            default -> 1.0F;
        };
        float baseRadius = radiusFactor * scale;
        // A closed gate is still 28% of full radius: style 1 at scale 1 gives 0.33 at ease 0 and
        // 1.18 at ease 1, and a fire pulse of 1 adds 5% (2.5% for style 7).
        float radiusOuter = baseRadius * (0.28F + 0.72F * openEase) * (1.0F + firePulse * (treasuryLike ? 0.025F : 0.05F));
        float radiusMid = radiusOuter * (style == 6 ? 0.78F : (style == 7 ? 0.84F : 0.82F));
        float radiusInner = radiusOuter * (style == 2 ? 0.44F : (style == 7 ? 0.56F : 0.5F));
        // The void shrinks to 75% when the iris is shut and grows to 105% at iris 1, on top of its
        // per-style fraction of radiusOuter.
        float radiusVoid = radiusOuter * (style == 6 ? 0.36F : (style == 1 ? 0.33F : (style == 7 ? 0.22F : 0.3F))) * (0.75F + irisOpen * 0.3F);
        float planeDepth = (0.02F + depth * (treasuryLike ? 0.02F : 0.035F)) * scale;
        // The iris slit widens from 0.45 to 1.5 times radiusInner as the iris goes from 0 to 1.
        float irisWidth = radiusInner * (0.45F + 1.05F * irisOpen + 0.1F * firePulse);
        // The iris gets thinner as it opens: the factor is 1.1 at iris 0, 0.55 at iris 1 and
        // 0.4125 at the 1.25 cap.
        float irisHeight = (style == 2 ? 0.05F : (treasuryLike ? 0.05F : 0.06F)) * scale * (1.1F - 0.55F * irisOpen);

        int r = colorR(style);
        int g = colorG(style);
        int b = colorB(style);
        // Example for style 1 with intensity 1.1 and ease 1: colorA(1, 1.1 × 0.95 = 1.045) gives
        // 168 × 1.045 = 175 after truncation, inside the 72..255 range.
        int aCore = colorA(style, intensity * (0.75F + 0.20F * openEase));
        int aBlack = colorA(style, intensity * (0.95F + 0.25F * firePulse));
        int aFlash = colorA(style, intensity * (1.10F + 0.30F * releaseFlash));
        int backVeilAlpha = treasuryLike ? 10 : (kingLike ? 18 : (style == 4 || style == 5 || style == 3 ? 16 : 30));
        // With aCore 175 the center veil for styles 1 and 6 is max(18, 175 / 6) = 29; the floors
        // keep the veil faint but never empty.
        int centerGoldVeilAlpha = treasuryLike ? Math.max(14, aCore / 7) : (kingLike ? Math.max(18, aCore / 6) : Math.max(22, aCore / 5));

        // The outer arc runs from −138 to 138 degrees, leaving an 84-degree gap around 180. The
        // accent arcs, 148 to 208 and its mirror −208 to −148, fill that gap area, and style 7
        // widens both slightly.
        float outerArcStart = treasuryLike ? -150.0F : -138.0F;
        float outerArcEnd = -outerArcStart;
        float accentArcStart = treasuryLike ? 156.0F : 148.0F;
        float accentArcEnd = treasuryLike ? 214.0F : 208.0F;

        poseStack.m_85836_();
        // Turning by the entity's two angles here means every later offset along the plane normal
        // follows the gate's facing.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));

        // Each consumer is fetched again whenever the layers switch render type, because
        // requesting the other type ends the batch of the current one. The two render types
        // differ, so layers are split between them by look, not by draw order.
        VertexConsumer em = buffer.m_6299_(RenderType.m_234338_(texture));
        VertexConsumer tr = buffer.m_6299_(RenderType.m_110473_(texture));

        // Escudo trasero: veladura suave detrás del portal.
        poseStack.m_85836_();
        // The back veil sits behind the plane, and its height for style 2 is 70% of its width so
        // it matches the flat ellipse look.
        translatePortalNormal(poseStack, horizontalLike, -planeDepth * 0.75F);
        drawPortalPlaneQuadUV(poseStack, tr, horizontalLike,
                radiusOuter * 1.05F, radiusOuter * (horizontalLike ? 0.70F : 1.08F),
                backVeilAlpha, r, g, b, packedLight, 0.0F, 1.0F, 0.0F, 1.0F);
        poseStack.m_85849_();

        // Anillos principales: arco exterior simétrico y arcos de acento.
        poseStack.m_85836_();
        // Ring thickness scales with scale only, not with opening, so a half-open gate has
        // proportionally thicker bands.
        float outerThickness = (treasuryLike ? 0.082F : (style == 6 ? 0.074F : 0.062F)) * scale;
        em = buffer.m_6299_(RenderType.m_234338_(texture));
        drawPortalPlaneArcUV(poseStack, em, horizontalLike, radiusOuter, outerThickness, packedLight, style,
                intensity * recoverDamp, 0.0F, outerArcStart, outerArcEnd);
        tr = buffer.m_6299_(RenderType.m_110473_(texture));
        // A thinner arc, 54% of the thickness and trimmed 10 degrees at each end, sits just inside
        // the outer arc to give it a two-tone edge.
        drawPortalPlaneArcUV(poseStack, tr, horizontalLike, radiusOuter * 0.972F, outerThickness * 0.54F, packedLight, style,
                intensity * 0.84F, 0.0F, outerArcStart + 10.0F, outerArcEnd - 10.0F);
        em = buffer.m_6299_(RenderType.m_234338_(texture));
        drawPortalPlaneArcUV(poseStack, em, horizontalLike, radiusOuter * 1.018F, outerThickness * 0.40F, packedLight, style,
                intensity * (kingLike ? 0.92F : 0.78F), 0.0F, accentArcStart, accentArcEnd);
        // The second accent call mirrors the first by negating and swapping its angles, so the
        // pair stays symmetric about the 0-degree axis.
        drawPortalPlaneArcUV(poseStack, em, horizontalLike, radiusOuter * 1.018F, outerThickness * 0.40F, packedLight, style,
                intensity * (kingLike ? 0.92F : 0.78F), 0.0F, -accentArcEnd, -accentArcStart);
        poseStack.m_85849_();

        // Anillo secundario.
        poseStack.m_85836_();
        // The mid ring is trimmed 18 degrees at each end, so its gap is wider than the outer
        // ring's gap.
        drawPortalPlaneArcUV(poseStack, em, horizontalLike, radiusMid, (treasuryLike ? 0.032F : 0.028F) * scale, packedLight, style,
                intensity * 0.94F, 0.0F, outerArcStart + 18.0F, outerArcEnd - 18.0F);
        // Style 7 skips the mid accent arcs, which leaves its inner region plainer.
        if (!treasuryLike) {
            tr = buffer.m_6299_(RenderType.m_110473_(texture));
            drawPortalPlaneArcUV(poseStack, tr, horizontalLike, radiusMid * 0.95F, 0.018F * scale, packedLight, style,
                    intensity * 0.70F, 0.0F, accentArcStart + 6.0F, accentArcEnd - 6.0F);
            drawPortalPlaneArcUV(poseStack, tr, horizontalLike, radiusMid * 0.95F, 0.018F * scale, packedLight, style,
                    intensity * 0.70F, 0.0F, -accentArcEnd + 6.0F, -accentArcStart - 6.0F);
        }
        poseStack.m_85849_();

        // Anillo interior del vacío.
        em = buffer.m_6299_(RenderType.m_234338_(texture));
        poseStack.m_85836_();
        // The inner ring is a full circle and swells by 1% at fire pulse 1; its segment count
        // comes from the style table in drawRingUV.
        drawPortalPlaneRingUV(poseStack, em, horizontalLike, radiusInner * (1.0F + firePulse * 0.01F), (treasuryLike ? 0.046F : 0.040F) * scale,
                packedLight, style, intensity * (treasuryLike ? 1.04F : 0.88F), 0.0F);
        // Styles 1 and 6 add a 224-degree arc inside the inner ring.
        if (style == 6 || style == 1) {
            drawPortalPlaneArcUV(poseStack, em, horizontalLike, radiusInner * 0.82F, 0.026F * scale, packedLight, style,
                    intensity * 0.70F, 0.0F, -112.0F, 112.0F);
        }
        poseStack.m_85849_();

        // Núcleo del vacío: velo dorado; en horizontales se dibuja en el plano del suelo.
        tr = buffer.m_6299_(RenderType.m_110473_(texture));
        poseStack.m_85836_();
        translatePortalNormal(poseStack, horizontalLike, -planeDepth * 0.15F);
        drawPortalPlaneQuadUV(poseStack, tr, horizontalLike,
                radiusVoid * 1.35F, radiusVoid * (horizontalLike ? 0.72F : 1.24F),
                centerGoldVeilAlpha, r, g, b, packedLight, 0.0F, 1.0F, 0.0F, 1.0F);
        poseStack.m_85849_();

        // Iris frontal y destellos de apertura plana.
        em = buffer.m_6299_(RenderType.m_234338_(texture));
        poseStack.m_85836_();
        // The iris moves further forward as it opens, from 0.65 to 0.95 times planeDepth.
        translatePortalNormal(poseStack, horizontalLike, planeDepth * (0.65F + 0.30F * irisOpen));
        drawPortalPlaneQuadUV(poseStack, em, horizontalLike,
                irisWidth, irisHeight,
                (int) Mth.m_14036_((treasuryLike ? 105.0F : 120.0F) + 70.0F * firePulse, 50.0F, 235.0F),
                255, treasuryLike ? 192 : 214, treasuryLike ? 28 : 88, packedLight, 0.0F, 1.0F, 0.0F, 0.22F);
        // The second, smaller iris glint is added only past 0.18 iris. Its offset stacks on the
        // one above because both share the same saved pose.
        if (irisOpen > 0.18F) {
            translatePortalNormal(poseStack, horizontalLike, planeDepth * 0.22F);
            drawPortalPlaneQuadUV(poseStack, em, horizontalLike,
                    irisWidth * 0.36F, irisHeight * 0.55F,
                    (int) Mth.m_14036_((treasuryLike ? 75.0F : 90.0F) + 85.0F * firePulse, 42.0F, 220.0F),
                    255, treasuryLike ? 178 : 200, treasuryLike ? 22 : 72,
                    packedLight, 0.2F, 0.8F, 0.0F, 0.16F);
        }
        poseStack.m_85849_();

        // Flash de disparo/descarga.
        if (firePulse > 0.05F || animState == 4) {
            poseStack.m_85836_();
            translatePortalNormal(poseStack, horizontalLike, planeDepth * 1.10F);
            drawPortalPlaneRingUV(poseStack, em, horizontalLike, radiusInner * (0.92F + firePulse * 0.18F), (treasuryLike ? 0.050F : 0.028F) * scale,
                    packedLight, style, intensity * (treasuryLike ? 0.95F + firePulse * 0.55F : 0.60F + firePulse * 0.80F), 0.0F);
            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

    /**
     * Moves along the axis perpendicular to the plane used by drawPortalPlaneQuadUV: Y for flat
     * gates, Z for upright ones. Positive amounts bring a layer forward, negative push it behind.
     */
    private static void translatePortalNormal(PoseStack poseStack, boolean horizontalLike, float amount) {
        if (horizontalLike) {
            poseStack.m_85837_(0.0, amount, 0.0);
        } else {
            poseStack.m_85837_(0.0, 0.0, amount);
        }
    }

    /**
     * Spins about the same normal that translatePortalNormal moves along, so the rotation stays
     * within the portal's plane.
     */
    private static void rotatePortalPlane(PoseStack poseStack, boolean horizontalLike, float angleDeg) {
        if (horizontalLike) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(angleDeg));
        } else {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(angleDeg));
        }
    }

    /**
     * Flat gates get an XZ quad and upright gates an XY quad, both centered on the origin with the
     * given half extents.
     */
    private static void drawPortalPlaneQuadUV(PoseStack poseStack, VertexConsumer vc, boolean horizontalLike,
                                              float halfW, float halfH, int a, int r, int g, int b, int packedLight,
                                              float u0, float u1, float v0, float v1) {
        if (horizontalLike) {
            drawFlatQuadUV(poseStack, vc, halfW, halfH, a, r, g, b, packedLight, u0, u1, v0, v1);
        } else {
            drawBillboardQuadUV(poseStack, vc, halfW, halfH, a, r, g, b, packedLight, u0, u1, v0, v1);
        }
    }

    /**
     * Rings are built in the XZ plane, so upright gates turn them 90 degrees to line up with the
     * XY quads. Saving and restoring the pose around the turn keeps it from leaking into later
     * layers.
     */
    private static void drawPortalPlaneRingUV(PoseStack poseStack, VertexConsumer vc, boolean horizontalLike,
                                              float radius, float thickness, int packedLight, int style,
                                              float intensity, float uvShift) {
        poseStack.m_85836_();
        if (!horizontalLike) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        }
        drawRingUV(poseStack, vc, radius, thickness, packedLight, style, intensity, uvShift);
        poseStack.m_85849_();
    }

    /**
     * Same plane choice as the plain ring wrapper, but it forwards segments, drawSpan and
     * phaseOffset to drawSegmentedRingUV for dashed rings.
     */
    private static void drawPortalPlaneSegmentedRingUV(PoseStack poseStack, VertexConsumer vc, boolean horizontalLike,
                                                       float radius, float thickness, int packedLight, int style,
                                                       float intensity, float uvShift, int segments, int drawSpan, int phaseOffset) {
        poseStack.m_85836_();
        if (!horizontalLike) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        }
        drawSegmentedRingUV(poseStack, vc, radius, thickness, packedLight, style, intensity, uvShift, segments, drawSpan, phaseOffset);
        poseStack.m_85849_();
    }

    /**
     * Same plane choice, passing the start and end angles in degrees to drawArcUV.
     */
    private static void drawPortalPlaneArcUV(PoseStack poseStack, VertexConsumer vc, boolean horizontalLike,
                                             float radius, float thickness, int packedLight, int style,
                                             float intensity, float uvShift, float startDeg, float endDeg) {
        poseStack.m_85836_();
        if (!horizontalLike) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        }
        drawArcUV(poseStack, vc, radius, thickness, packedLight, style, intensity, uvShift, startDeg, endDeg);
        poseStack.m_85849_();
    }

    /**
     * Same plane choice for radial blades; the blades themselves rotate about Y inside
     * drawRadialBladesUV, which is the flat plane's normal before this turn.
     */
    private static void drawPortalPlaneRadialBladesUV(PoseStack poseStack, VertexConsumer vc, boolean horizontalLike,
                                                      float innerRadius, float outerRadius, float halfWidth, int packedLight,
                                                      int count, float angleOffsetDeg, int r, int g, int b, int a, float uvShift) {
        poseStack.m_85836_();
        if (!horizontalLike) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        }
        drawRadialBladesUV(poseStack, vc, innerRadius, outerRadius, halfWidth, packedLight, count, angleOffsetDeg, r, g, b, a, uvShift);
        poseStack.m_85849_();
    }

    /**
     * Emits one quad in local XY at z = 0, with corners bottom-left, top-left, top-right,
     * bottom-right. v1 maps to the bottom edge and v0 to the top, so passing v0 < v1 keeps the
     * texture upright.
     */
    private static void drawBillboardQuadUV(PoseStack poseStack, VertexConsumer vc, float halfW, float halfH, int a, int r, int g, int b, int packedLight, float u0, float u1, float v0, float v1) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f m4 = pose.m_252922_();
        Matrix3f m3 = pose.m_252943_();
        addVertex(vc, m4, m3, -halfW, -halfH, 0.0F, u0, v1, r, g, b, a, packedLight);
        addVertex(vc, m4, m3, -halfW, halfH, 0.0F, u0, v0, r, g, b, a, packedLight);
        addVertex(vc, m4, m3, halfW, halfH, 0.0F, u1, v0, r, g, b, a, packedLight);
        addVertex(vc, m4, m3, halfW, -halfH, 0.0F, u1, v1, r, g, b, a, packedLight);
    }

    /**
     * Same corner order as drawBillboardQuadUV but in the XZ plane at y = 0, with Z taking the
     * role of height.
     */
    private static void drawFlatQuadUV(PoseStack poseStack, VertexConsumer vc, float halfX, float halfZ, int a, int r, int g, int b, int packedLight, float u0, float u1, float v0, float v1) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f m4 = pose.m_252922_();
        Matrix3f m3 = pose.m_252943_();
        addVertex(vc, m4, m3, -halfX, 0.0F, -halfZ, u0, v1, r, g, b, a, packedLight);
        addVertex(vc, m4, m3, -halfX, 0.0F, halfZ, u0, v0, r, g, b, a, packedLight);
        addVertex(vc, m4, m3, halfX, 0.0F, halfZ, u1, v0, r, g, b, a, packedLight);
        addVertex(vc, m4, m3, halfX, 0.0F, -halfZ, u1, v1, r, g, b, a, packedLight);
    }

    /**
     * Builds a closed band from trapezoid quads between radius − thickness/2 and radius +
     * thickness/2. Texture U runs once around the ring, offset by uvShift, and V spans the band's
     * width.
     */
    private static void drawRingUV(PoseStack poseStack, VertexConsumer vc, float radius, float thickness, int packedLight, int style, float intensity, float uvShift) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f m4 = pose.m_252922_();
        Matrix3f m3 = pose.m_252943_();
        // Segment count depends only on style, so a larger radius does not add segments: style 6
        // uses 42 (about 8.6 degrees each) and the default uses 24 (15 degrees).
        int segments = switch (style) {
            case 1 -> 36;
            case 2 -> 30;
            case 6 -> 42;
            case 7 -> 40;
            default -> 24;
        };
        float halfT = thickness * 0.5F;
        int r = colorR(style);
        int g = colorG(style);
        int b = colorB(style);
        int a = colorA(style, intensity);
        // Each segment's corners come from the cosine and sine of its start and end angles on the
        // outer and inner radii, so neighbouring segments share edges with no gaps.
        for (int seg = 0; seg < segments; ++seg) {
            float a0 = (float) (Math.PI * 2.0 * seg / segments);
            float a1 = (float) (Math.PI * 2.0 * (seg + 1) / segments);
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);

            float x0o = c0 * (radius + halfT), z0o = s0 * (radius + halfT);
            float x0i = c0 * (radius - halfT), z0i = s0 * (radius - halfT);
            float x1i = c1 * (radius - halfT), z1i = s1 * (radius - halfT);
            float x1o = c1 * (radius + halfT), z1o = s1 * (radius + halfT);

            float u0 = uvShift + (float) seg / segments;
            float u1 = uvShift + (float) (seg + 1) / segments;

            addVertex(vc, m4, m3, x0o, 0.0F, z0o, u0, 1.0F, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x0i, 0.0F, z0i, u0, 0.0F, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x1i, 0.0F, z1i, u1, 0.0F, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x1o, 0.0F, z1o, u1, 1.0F, r, g, b, a, packedLight);
        }
    }

    /**
     * Draws a filled ellipse as 26 fan triangles, each one the center plus two rim points. Rim UVs
     * trace a circle of radius 0.5 around the texture center rotated by uvShift, while the center
     * UV drifts slightly with uvShift.
     */
    private static void drawFlatDiscUV(PoseStack poseStack, VertexConsumer vc, float radiusX, float radiusZ, int a, int r, int g, int b, int packedLight, float uvShift) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f m4 = pose.m_252922_();
        Matrix3f m3 = pose.m_252943_();
        int segments = 26;
        float cx = 0.0F;
        float cz = 0.0F;
        float cu = 0.5F + uvShift * 0.08F;
        float cv = 0.5F + uvShift * 0.05F;
        for (int i = 0; i < segments; ++i) {
            float a0 = (float) (Math.PI * 2.0 * i / segments);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / segments);
            float x0 = Mth.m_14089_(a0) * radiusX;
            float z0 = Mth.m_14031_(a0) * radiusZ;
            float x1 = Mth.m_14089_(a1) * radiusX;
            float z1 = Mth.m_14031_(a1) * radiusZ;
            float u0 = 0.5F + 0.5F * Mth.m_14089_(a0 + uvShift);
            float v0 = 0.5F + 0.5F * Mth.m_14031_(a0 + uvShift);
            float u1 = 0.5F + 0.5F * Mth.m_14089_(a1 + uvShift);
            float v1 = 0.5F + 0.5F * Mth.m_14031_(a1 + uvShift);
            addVertex(vc, m4, m3, cx, 0.0F, cz, cu, cv, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x0, 0.0F, z0, u0, v0, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x1, 0.0F, z1, u1, v1, r, g, b, a, packedLight);
        }
    }

    /**
     * Dashed version of drawRingUV: with pattern = max(drawSpan + 1, 2), a segment is drawn only
     * when (i + phaseOffset) mod pattern is below drawSpan.
     */
    private static void drawSegmentedRingUV(PoseStack poseStack, VertexConsumer vc, float radius, float thickness, int packedLight, int style, float intensity, float uvShift, int segments, int drawSpan, int phaseOffset) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f m4 = pose.m_252922_();
        Matrix3f m3 = pose.m_252943_();
        float halfT = thickness * 0.5F;
        int r = colorR(style);
        int g = colorG(style);
        int b = colorB(style);
        int a = colorA(style, intensity);
        // Example: drawSpan 2 and phase 1 give pattern 3, so indices 0 and 2 draw and 1 is
        // skipped. drawSpan 1 draws every other segment, and drawSpan 0 draws none.
        int pattern = Math.max(drawSpan + 1, 2);
        for (int i = 0; i < segments; ++i) {
            // floorMod keeps the result non-negative, so a negative phaseOffset still selects
            // segments correctly.
            if (Math.floorMod(i + phaseOffset, pattern) >= drawSpan) {
                continue;
            }
            float a0 = (float) (Math.PI * 2.0 * i / segments);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / segments);
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            float x0o = c0 * (radius + halfT), z0o = s0 * (radius + halfT);
            float x0i = c0 * (radius - halfT), z0i = s0 * (radius - halfT);
            float x1i = c1 * (radius - halfT), z1i = s1 * (radius - halfT);
            float x1o = c1 * (radius + halfT), z1o = s1 * (radius + halfT);
            float u0 = uvShift + (float) i / segments;
            float u1 = uvShift + (float) (i + 1) / segments;
            addVertex(vc, m4, m3, x0o, 0.0F, z0o, u0, 1.0F, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x0i, 0.0F, z0i, u0, 0.0F, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x1i, 0.0F, z1i, u1, 0.0F, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x1o, 0.0F, z1o, u1, 1.0F, r, g, b, a, packedLight);
        }
    }

    /**
     * Builds part of a ring from startDeg to endDeg by interpolating angles. U runs 0..1 along the
     * arc plus uvShift, so arcs of any length stretch the texture once.
     */
    private static void drawArcUV(PoseStack poseStack, VertexConsumer vc, float radius, float thickness, int packedLight, int style, float intensity, float uvShift, float startDeg, float endDeg) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f m4 = pose.m_252922_();
        Matrix3f m3 = pose.m_252943_();
        // About one segment per 6 degrees with a minimum of 10: a 276-degree arc gets 46 segments
        // and a 60-degree accent arc gets 10. The absolute value lets arcs run in either
        // direction.
        int segments = Math.max(10, (int) (Math.abs(endDeg - startDeg) / 6.0F));
        float halfT = thickness * 0.5F;
        int r = colorR(style);
        int g = colorG(style);
        int b = colorB(style);
        int a = colorA(style, intensity);
        // 0.017453292 is π/180, converting degrees to radians.
        float startRad = startDeg * 0.017453292F;
        float endRad = endDeg * 0.017453292F;
        for (int i = 0; i < segments; ++i) {
            float t0 = (float) i / segments;
            float t1 = (float) (i + 1) / segments;
            float a0 = Mth.m_14179_(t0, startRad, endRad);
            float a1 = Mth.m_14179_(t1, startRad, endRad);
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            float x0o = c0 * (radius + halfT), z0o = s0 * (radius + halfT);
            float x0i = c0 * (radius - halfT), z0i = s0 * (radius - halfT);
            float x1i = c1 * (radius - halfT), z1i = s1 * (radius - halfT);
            float x1o = c1 * (radius + halfT), z1o = s1 * (radius + halfT);
            float u0 = uvShift + t0;
            float u1 = uvShift + t1;
            addVertex(vc, m4, m3, x0o, 0.0F, z0o, u0, 1.0F, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x0i, 0.0F, z0i, u0, 0.0F, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x1i, 0.0F, z1i, u1, 0.0F, r, g, b, a, packedLight);
            addVertex(vc, m4, m3, x1o, 0.0F, z1o, u1, 1.0F, r, g, b, a, packedLight);
        }
    }

    /**
     * Each blade is a flat quad rotated evenly about Y and centered halfway between the two radii:
     * 12 blades with no offset sit every 30 degrees. Its pose is saved and restored per blade, so
     * the rotations don't build up.
     */
    private static void drawRadialBladesUV(PoseStack poseStack, VertexConsumer vc, float innerRadius, float outerRadius, float halfWidth, int packedLight, int count, float angleOffsetDeg, int r, int g, int b, int a, float uvShift) {
        for (int i = 0; i < count; ++i) {
            poseStack.m_85836_();
            float angle = angleOffsetDeg + 360.0F * i / count;
            poseStack.m_252781_(Axis.f_252436_.m_252977_(angle));
            poseStack.m_85837_(0.0, 0.0, (innerRadius + outerRadius) * 0.5);
            // The 0.005 floor keeps a blade visible when the outer radius equals or falls below
            // the inner one.
            float halfLen = Math.max(0.005F, (outerRadius - innerRadius) * 0.5F);
            drawFlatQuadUV(poseStack, vc, halfWidth, halfLen, a, r, g, b, packedLight, uvShift, uvShift + 0.6F, 0.0F, 1.0F);
            poseStack.m_85849_();
        }
    }

    /**
     * Writes one vertex through the pose matrix with a fixed overlay and a +Y normal turned by the
     * normal matrix; the final call in the chain completes the vertex.
     */
    private static void addVertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal, float x, float y, float z, float u, float v, int r, int g, int b, int a, int packedLight) {
        vc.m_252986_(pose, x, y, z)
                .m_6122_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * The red, green and blue tables give every style a warm gold tint, with blue kept low so the
     * layers read as yellow-orange.
     */
    private static int colorR(int style) {
        return switch (style) {
            case 1 -> 255;
            case 2 -> 255;
            case 3 -> 255;
            case 4 -> 252;
            case 5 -> 255;
            case 6 -> 255;
            case 7 -> 255;
            default -> 250;
        };
    }

    private static int colorG(int style) {
        return switch (style) {
            case 1 -> 182;
            case 2 -> 192;
            case 3 -> 184;
            case 4 -> 180;
            case 5 -> 172;
            case 6 -> 164;
            case 7 -> 198;
            default -> 182;
        };
    }

    private static int colorB(int style) {
        return switch (style) {
            case 1 -> 18;
            case 2 -> 16;
            case 3 -> 14;
            case 4 -> 10;
            case 5 -> 8;
            case 6 -> 6;
            case 7 -> 24;
            default -> 24;
        };
    }

    /**
     * Alpha is the style's base scaled by intensity, truncated and bounded to 72..255. Style 7 at
     * intensity 1.2 gives 268 and caps at 255, and intensity 0 still yields 72, so no layer
     * vanishes.
     */
    private static int colorA(int style, float intensity) {
        int base = switch (style) {
            case 1 -> 168;
            case 2 -> 182;
            case 3 -> 176;
            case 4 -> 154;
            case 5 -> 182;
            case 6 -> 200;
            case 7 -> 224;
            default -> 156;
        };
        return Mth.m_14045_((int) (base * intensity), 72, 255);
    }

    @Override
    public ResourceLocation m_5478_(GilgameshGateEntity entity) {
        return textureForStyle(entity.getPortalStyle());
    }

    /**
     * Styles 1 through 7 all share one texture, and any other style value falls back to the base
     * gate texture.
     */
    private static ResourceLocation textureForStyle(int style) {
        return switch (style) {
            case 1 -> GATE_TEXTURE_KING;
            case 2 -> GATE_TEXTURE_KING;
            case 3 -> GATE_TEXTURE_KING;
            case 4 -> GATE_TEXTURE_KING;
            case 5 -> GATE_TEXTURE_KING;
            case 6 -> GATE_TEXTURE_KING;
            case 7 -> GATE_TEXTURE_KING;
            default -> GATE_TEXTURE;
        };
    }
}
