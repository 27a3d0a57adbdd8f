/*
 * Draws an item on the client as one core model plus three arc models that each spin about their
 * own pivot, spinning faster as the holding player charges the item. The render method resolves
 * all models, derives a bounded time value and a 0–1 charge, then draws the core and each arc
 * inside its own push/pop pair on the pose stack, so no arc inherits another's transforms. Shared
 * helpers add hand-specific pose corrections for first- and third-person contexts and emit the
 * quads for every face plus the unfaced ones. Arcs reuse those helpers but take their motion phase
 * from their own spin angle instead of the shared time.
 */
package com.fensafen.jujutsucraftaddon.item.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class EaEnumaElishItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * The base model is never drawn itself; it only serves as the fallback for the core model when
     * the core lookup fails.
     */
    private static final ModelResourceLocation EA_BASE_MODEL = new ModelResourceLocation(
            new ResourceLocation("jujutsucraftaddon", "ea_enuma_elish_base"),
            "inventory"
    );

    private static final ModelResourceLocation EA_CORE_MODEL = new ModelResourceLocation(
            new ResourceLocation("jujutsucraftaddon", "ea_enuma_elish_core"),
            "inventory"
    );

    /**
     * Each arc has its own model so it can be rotated separately; an arc whose model does not
     * resolve is skipped, not replaced.
     */
    private static final ModelResourceLocation EA_ARC_01_MODEL = new ModelResourceLocation(
            new ResourceLocation("jujutsucraftaddon", "ea_enuma_elish_arc_01"),
            "inventory"
    );

    private static final ModelResourceLocation EA_ARC_02_MODEL = new ModelResourceLocation(
            new ResourceLocation("jujutsucraftaddon", "ea_enuma_elish_arc_02"),
            "inventory"
    );

    private static final ModelResourceLocation EA_ARC_03_MODEL = new ModelResourceLocation(
            new ResourceLocation("jujutsucraftaddon", "ea_enuma_elish_arc_03"),
            "inventory"
    );

    /**
     * Pivot points in model space that the matching arc rotates about, so each arc turns around
     * its own centre instead of the model origin.
     */
    private static final Vec3 ARC_01_PIVOT = new Vec3(0.014972D, -1.673201D, 0.001056D);
    private static final Vec3 ARC_02_PIVOT = new Vec3(0.016799D, -0.829491D, 0.001055D);
    private static final Vec3 ARC_03_PIVOT = new Vec3(0.018647D, -0.031181D, 0.001056D);

    /**
     * Spin speed in degrees per time unit when idle; the charge value adds up to ARC_CHARGE_SPIN
     * on top of this.
     */
    private static final float ARC_IDLE_SPIN = 6.0F;
    private static final float ARC_CHARGE_SPIN = 312.0F;
    /**
     * Arcs are drawn with this fixed packed light value instead of the light passed in, so their
     * brightness does not follow the surroundings.
     */
    private static final int ARC_FULL_BRIGHT_LIGHT = 0x00F000F0;

    public EaEnumaElishItemRenderer() {
        super(null, null);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                          MultiBufferSource buffer, int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        ItemRenderer itemRenderer = minecraft.m_91291_();

        BakedModel baseModel = minecraft.m_91304_().m_119422_(EA_BASE_MODEL);
        // A lookup that returns the same object as m_119409_ counts as not found, and the stack's
        // own model from the item renderer is used in its place.
        if (baseModel == minecraft.m_91304_().m_119409_()) {
            baseModel = itemRenderer.m_174264_(stack, null, null, 0);
        }

        // The core falls back to the base model, while arcs fall back to null so renderRotatingArc
        // returns early for them.
        BakedModel coreModel = resolveModel(minecraft, EA_CORE_MODEL, baseModel);
        BakedModel arc01Model = resolveModel(minecraft, EA_ARC_01_MODEL, null);
        BakedModel arc02Model = resolveModel(minecraft, EA_ARC_02_MODEL, null);
        BakedModel arc03Model = resolveModel(minecraft, EA_ARC_03_MODEL, null);

        float frame = minecraft.m_91296_();
        // Without f_91073_, the wall clock is used. Taking it modulo 200000 ms keeps this value
        // below 10000 before the sine calls; the game time is wrapped to the same range.
        float time = minecraft.f_91073_ != null
                ? (minecraft.f_91073_.m_46467_() % 10000L) + frame
                : (System.currentTimeMillis() % 200000L) / 20.0F;

        float charge = 0.0F;
        // using holds only when f_91074_ exists, its m_6117_ is true and its m_21211_ matches this
        // stack under ItemStack.m_150942_; otherwise charge stays 0.
        boolean using = minecraft.f_91074_ != null
                && minecraft.f_91074_.m_6117_()
                && ItemStack.m_150942_(minecraft.f_91074_.m_21211_(), stack);

        if (using) {
            // Ticks of use so far, measured as the stack's m_41779_ minus the player's m_21212_.
            int used = stack.m_41779_() - minecraft.f_91074_.m_21212_();
            // Charge reaches 1 after 52 ticks: used 13 gives 0.25, used 80 is clamped to 1, and a
            // negative count is clamped to 0.
            charge = Mth.m_14036_(used / 52.0F, 0.0F, 1.0F);
        }

        if (isFirstPersonContext(displayContext)) {
            poseStack.m_85836_();
            // applyTransform changes poseStack for the display context and returns the model to
            // draw; the grip fix is applied afterwards, so it works in the already transformed
            // space.
            BakedModel transformedModel = coreModel.applyTransform(displayContext, poseStack, false);
            applyFirstPersonGripFix(displayContext, poseStack, using, time, charge);
            renderModelQuads(poseStack, buffer, transformedModel, light, overlay, true);
            poseStack.m_85849_();
        } else {
            poseStack.m_85836_();
            BakedModel transformedModel = coreModel.applyTransform(displayContext, poseStack, false);

            if (isThirdPersonContext(displayContext)) {
                applyThirdPersonHandFix(displayContext, poseStack, using, time, charge);
            }

            renderModelQuads(poseStack, buffer, transformedModel, light, overlay, true);
            poseStack.m_85849_();
        }

        // Worked example: charge 0.5 while using gives 6 + 0.5·312 + 18 = 180 degrees per time
        // unit, against 6 when idle.
        float spinSpeed = ARC_IDLE_SPIN + charge * ARC_CHARGE_SPIN;
        if (using) {
            spinSpeed += 18.0F;
        }
        float spinBase = time * spinSpeed;
        // pulse scales the arc angle, not the arc size: idle it swings between 0.97 and 1.03, and
        // at full charge by up to ±0.20.
        float pulse = 1.0F + Mth.m_14031_(time * 0.19F) * (using ? 0.09F + charge * 0.11F : 0.03F);

        // Each arc gets its own speed factor and start angle (12°, 136°, 268°), and the middle arc
        // turns the opposite way, so the three never line up; later arcs also sway more.
        renderRotatingArc(arc01Model, displayContext, poseStack, buffer, light, overlay,
                spinBase * 1.00F + 12.0F, ARC_01_PIVOT, using, charge, pulse, 0.0052F);
        renderRotatingArc(arc02Model, displayContext, poseStack, buffer, light, overlay,
                -spinBase * 1.23F + 136.0F, ARC_02_PIVOT, using, charge, pulse, 0.0068F);
        renderRotatingArc(arc03Model, displayContext, poseStack, buffer, light, overlay,
                spinBase * 1.49F + 268.0F, ARC_03_PIVOT, using, charge, pulse, 0.0080F);
    }

    /**
     * Returns the fallback when either argument is null or the lookup gives the m_119409_ model.
     */
    private static BakedModel resolveModel(Minecraft minecraft, ModelResourceLocation location, BakedModel fallback) {
        if (minecraft == null || location == null) {
            return fallback;
        }
        BakedModel model = minecraft.m_91304_().m_119422_(location);
        return model == minecraft.m_91304_().m_119409_() ? fallback : model;
    }

    private static void renderRotatingArc(BakedModel arcModel, ItemDisplayContext displayContext, PoseStack poseStack,
                                          MultiBufferSource buffer, int light, int overlay, float spinDeg, Vec3 pivot,
                                          boolean using, float charge, float pulse, float radialAmplitude) {
        if (arcModel == null || poseStack == null) {
            return;
        }

        poseStack.m_85836_();
        BakedModel transformedModel = arcModel.applyTransform(displayContext, poseStack, false);

        if (isThirdPersonContext(displayContext)) {
            // The hand fix here takes a phase from the arc's spin angle, so arc bobbing runs at a
            // different rate from the core's.
            applyThirdPersonHandFix(displayContext, poseStack, using, timeFromSpin(spinDeg), charge);
            if (using) {
                poseStack.m_85837_(
                        0.0D,
                        Mth.m_14031_((spinDeg + 15.0F) * 0.01F) * 0.008D * charge,
                        -0.004D * charge
                );
            }
        } else if (isFirstPersonContext(displayContext)) {
            applyFirstPersonGripFix(displayContext, poseStack, using, timeFromSpin(spinDeg), charge);
        }

        float phase = timeFromSpin(spinDeg);
        // Idle sway uses 0.12 of the amplitude; with the first arc's 0.0052 that caps the sideways
        // offset near 0.0006.
        float swayScale = using ? 0.32F + charge * 0.55F : 0.12F;
        double radialSway = Mth.m_14031_(phase * 0.94F) * radialAmplitude * swayScale;
        double axialDrift = Mth.m_14089_(phase * 0.52F) * radialAmplitude * 0.18F * swayScale;
        // The sway moves along x, drifts along y by a smaller cosine term, and pulls z back by a
        // tenth of the x offset.
        poseStack.m_85837_(radialSway, axialDrift, -radialSway * 0.10D);

        // Translating to the pivot, rotating and translating back makes the rotation happen about
        // the pivot; reordering these three steps would swing the arc around the model origin.
        poseStack.m_85837_(pivot.f_82479_, pivot.f_82480_, pivot.f_82481_);
        // Example: spinDeg 200 with pulse 1.05 rotates by 210 degrees about Axis.f_252436_.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spinDeg * pulse));

        if (using) {
            // Torsion wobbles up to 0.8 degrees at zero charge and up to 3.2 at full charge, with
            // the second axis turning about a quarter as far in the opposite direction.
            float torsion = Mth.m_14031_(phase * 1.12F) * (0.8F + 2.4F * charge);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(torsion));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(-torsion * 0.24F));
        }

        poseStack.m_85837_(-pivot.f_82479_, -pivot.f_82480_, -pivot.f_82481_);
        renderModelQuads(poseStack, buffer, transformedModel, ARC_FULL_BRIGHT_LIGHT, overlay, false);
        poseStack.m_85849_();
    }

    /**
     * Turns an arc angle into a phase for the sine terms; 100 degrees gives 3.0.
     */
    private static float timeFromSpin(float spinDeg) {
        return spinDeg * 0.03F;
    }

    private static void applyFirstPersonGripFix(ItemDisplayContext context, PoseStack poseStack,
                                                boolean using, float time, float charge) {
        if (context == null || poseStack == null) {
            return;
        }

        // The left flag mirrors every sideways rotation and offset below, so both hands get the
        // same pose reflected.
        boolean left = isLeftHandContext(context);

        // Base pose for first-person hand rendering.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-42.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(left ? 40.0F : -40.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(left ? -18.0F : 18.0F));
        // The translation comes before the scale below, so it is not enlarged by the 1.76 factor.
        poseStack.m_85837_(left ? -0.030D : 0.030D, 0.275D, 0.325D);

        // Extra sideways offset for the right hand.
        if (!left) {
            poseStack.m_85837_(0.020D, 0.0D, 0.0D);
        }

        // First-person scale.
        poseStack.m_85841_(1.76F, 1.76F, 1.76F);

        if (using) {
            // Light pose shift while the item is in use.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-3.0F));
            poseStack.m_85837_(left ? -0.004D : 0.004D, 0.052D, 0.022D);

            // Subtle hand animation, scaled by charge.
            float waveSpeed = 0.62F;
            double bob = 0.014D;
            double recoil = -0.007D;
            double sideDrift = (left ? -1.0D : 1.0D) * Mth.m_14089_(time * 0.6F) * 0.0045D;
            // All three offsets are multiplied by charge, so at charge 0 this movement vanishes
            // even while the item is in use.
            poseStack.m_85837_(
                    sideDrift * charge,
                    Mth.m_14031_(time * waveSpeed) * bob * charge,
                    recoil * charge
            );
        }
    }

    private static void applyThirdPersonHandFix(ItemDisplayContext context, PoseStack poseStack,
                                                boolean using, float time, float charge) {
        if (context == null || poseStack == null) {
            return;
        }

        // Turns the model half a turn about Axis.f_252403_ and enlarges it by 1.24 for both
        // third-person hands alike.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        poseStack.m_85841_(1.24F, 1.24F, 1.24F);

        if (using) {
            poseStack.m_85837_(0.0D, Mth.m_14031_(time * 0.62F) * 0.018D * charge, -0.010D * charge);
        }
    }

    private static void renderModelQuads(PoseStack poseStack, MultiBufferSource buffer, BakedModel model,
                                         int light, int overlay, boolean cull) {
        if (poseStack == null || buffer == null || model == null) {
            return;
        }

        // The cull flag selects one of two render types over the same atlas; the core passes true
        // and arcs pass false.
        RenderType renderType = cull
                ? RenderType.m_110452_(TextureAtlas.f_118259_)
                : RenderType.m_110458_(TextureAtlas.f_118259_);

        VertexConsumer consumer = buffer.m_6299_(renderType);
        PoseStack.Pose pose = poseStack.m_85850_();
        // The random source is reseeded to 42 before each quad query, so every face and every
        // frame gets the same quad selection from models that depend on randomness.
        RandomSource random = RandomSource.m_216335_(42L);

        for (Direction direction : Direction.values()) {
            random.m_188584_(42L);
            List<BakedQuad> quads = model.m_213637_(null, direction, random);
            if (quads == null || quads.isEmpty()) {
                continue;
            }
            for (BakedQuad quad : quads) {
                consumer.m_85987_(pose, quad, 1.0F, 1.0F, 1.0F, light, overlay);
            }
        }

        random.m_188584_(42L);
        // Quads with no face direction are queried with a null side after the six faces, so no
        // part of the model is left out.
        List<BakedQuad> unculled = model.m_213637_(null, null, random);
        if (unculled != null) {
            for (BakedQuad quad : unculled) {
                consumer.m_85987_(pose, quad, 1.0F, 1.0F, 1.0F, light, overlay);
            }
        }
    }

    private static boolean isHandContext(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    private static boolean isFirstPersonContext(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
    }

    private static boolean isThirdPersonContext(ItemDisplayContext context) {
        return context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    /**
     * Only the two left-hand contexts count as left, so other contexts get the right-hand pose in
     * the grip fix.
     */
    private static boolean isLeftHandContext(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }
}
