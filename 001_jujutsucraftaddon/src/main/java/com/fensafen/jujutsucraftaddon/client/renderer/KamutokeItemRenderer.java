/*
 * Draws the Kamutoke item from a static mesh: six base groups on each render, then the lightning
 * groups, each scaled by its animation track for the current time. MODEL_DATA and ANIMATION_DATA
 * are filled by reload listeners registered elsewhere, and nothing is drawn until the mesh has
 * loaded. Position, rotation, scale and the lightning toggle are read from GameChangeManager under
 * the string keys declared here, each read with a default.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class KamutokeItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * These keys are read through GameChangeManager on every render and are not cached here.
     */
    public static final String SCALE = "kamutoke.scale";
    public static final String OFFSET_X = "kamutoke.offset_x";
    public static final String OFFSET_Y = "kamutoke.offset_y";
    public static final String OFFSET_Z = "kamutoke.offset_z";
    public static final String ROTATION_X = "kamutoke.rotation_x";
    public static final String ROTATION_Y = "kamutoke.rotation_y";
    public static final String ROTATION_Z = "kamutoke.rotation_z";
    public static final String LIGHTNING = "kamutoke.lightning";

    private static final String[] BASE_GROUP_NAMES = {
            "P01", "P02", "P03", "P04", "P05", "P06",
    };
    /**
     * Lightning groups whose largest absolute scale component falls below this value are not
     * drawn.
     */
    private static final float MIN_VISIBLE_SCALE = 0.01F;
    /**
     * This is the pivot height for the tuning rotation and scale: the pose moves up by this
     * amount, rotates and scales, then moves back down.
     */
    private static final double GRIP_CENTER_Y = 0.833125D;
    // Fixed displacement of the model relative to the item origin.
    private static final double BASE_OFFSET_X = 0.5D;
    /**
     * 5.5 / 16 is 0.34375 of a block.
     */
    private static final double BASE_OFFSET_Y = 5.5D / 16.0D;
    private static final double BASE_OFFSET_Z = 0.03D;

    private static final StaticMeshModelData MODEL_DATA = new StaticMeshModelData(
            new ResourceLocation("jujutsucraftaddon", "models/kamutoke/kamutoke.jwm"),
            "textures/item",
            20, 31, 31, 0, 33908,
            true, true, "Kamutoke (31 groups, 33908 faces)");
    private static final KamutokeAnimationData ANIMATION_DATA = new KamutokeAnimationData(
            new ResourceLocation("jujutsucraftaddon", "models/kamutoke/lightning.json"));
    /**
     * Created lazily by shared() without synchronization, then reused for every later call.
     */
    private static KamutokeItemRenderer shared;

    public static KamutokeItemRenderer shared() {
        if (shared == null) shared = new KamutokeItemRenderer();
        return shared;
    }

    public static StaticMeshModelData modelData() {
        return MODEL_DATA;
    }

    public static KamutokeAnimationData animationData() {
        return ANIMATION_DATA;
    }

    public KamutokeItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext,
                          PoseStack poseStack, MultiBufferSource buffers,
                          int packedLight, int packedOverlay) {
        StaticMeshModelData.Model model = MODEL_DATA.current();
        // Before the first successful mesh reload nothing is drawn, lightning included.
        if (!model.isLoaded()) return;

        poseStack.m_85836_();
        poseStack.m_85837_(BASE_OFFSET_X, BASE_OFFSET_Y, BASE_OFFSET_Z);
        poseStack.m_85837_(
                GameChangeManager.getValue(KamutokeItemRenderer.OFFSET_X, 0.0D),
                GameChangeManager.getValue(KamutokeItemRenderer.OFFSET_Y, 0.0D),
                GameChangeManager.getValue(KamutokeItemRenderer.OFFSET_Z, 0.0D));
        // The offsets are applied before this fixed 90 degree turn, so they move the model along
        // the untransformed axes.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        // Rotate and scale around the grip center
        poseStack.m_85837_(0.0D, GRIP_CENTER_Y, 0.0D);
        applyTuningRotation(poseStack);
        // 0.83 is the default passed for the scale key.
        float scale = (float) GameChangeManager.getValue(
                KamutokeItemRenderer.SCALE, 0.83D);
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_85837_(0.0D, -GRIP_CENTER_Y, 0.0D);
        for (String name : BASE_GROUP_NAMES) {
            model.renderGroup(name, poseStack, buffers, packedLight, packedOverlay);
        }
        // Lightning is on by default (1.0) and is turned off by any tuning value below 0.5.
        if (GameChangeManager.getValue(KamutokeItemRenderer.LIGHTNING, 1.0D) >= 0.5D) {
            renderLightning(model, poseStack, buffers, packedLight, packedOverlay);
        }
        // This pops the push made at the top, so callers get their pose back.
        poseStack.m_85849_();
    }

    private static void renderLightning(StaticMeshModelData.Model model, PoseStack poseStack,
                                        MultiBufferSource buffers, int packedLight,
                                        int packedOverlay) {
        KamutokeAnimationData.Animation animation = ANIMATION_DATA.current();
        if (!animation.loaded()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        // The animation time comes from minecraft.f_91073_, so no lightning is drawn while it is
        // null.
        if (minecraft.f_91073_ == null) return;
        // Derive from world time rather than frame deltas.
        double renderedTick = (double) minecraft.f_91073_.m_46467_() + minecraft.m_91296_();
        // Example: at tick 130 with a partial tick of 0.5 and a 2.0 second animation, 130.5 / 20 =
        // 6.525 s, which wraps to 0.525 s.
        float animationSeconds = (float) ((renderedTick / 20.0D) % animation.lengthSeconds());

        for (KamutokeAnimationData.Track track : animation.tracks()) {
            // Tracks that name groups missing from the mesh are skipped rather than causing a
            // failure.
            if (!model.hasGroup(track.groupName())) continue;
            KamutokeAnimationData.Scale keyframe = track.scaleAt(animationSeconds);
            // Skip groups scaled down to practically nothing.
            if (keyframe.largestAbsoluteComponent() < MIN_VISIBLE_SCALE) continue;

            poseStack.m_85836_();
            // Each group's scale is pushed and popped on its own, so it multiplies onto the shared
            // item pose without carrying into the next group.
            poseStack.m_85841_(keyframe.x(), keyframe.y(), keyframe.z());
            model.renderGroup(track.groupName(), poseStack, buffers, packedLight, packedOverlay);
            poseStack.m_85849_();
        }
    }

    /**
     * Rotations are stacked Z, then Y, then X. The order matters because rotations don't commute,
     * and zero angles are skipped.
     */
    private static void applyTuningRotation(PoseStack poseStack) {
        float zDegrees = (float) GameChangeManager.getValue(KamutokeItemRenderer.ROTATION_Z, 0.0D);
        float yDegrees = (float) GameChangeManager.getValue(KamutokeItemRenderer.ROTATION_Y, 0.0D);
        float xDegrees = (float) GameChangeManager.getValue(KamutokeItemRenderer.ROTATION_X, 0.0D);
        if (zDegrees != 0.0F) poseStack.m_252781_(Axis.f_252403_.m_252977_(zDegrees));
        if (yDegrees != 0.0F) poseStack.m_252781_(Axis.f_252436_.m_252977_(yDegrees));
        if (xDegrees != 0.0F) poseStack.m_252781_(Axis.f_252529_.m_252977_(xDegrees));
    }
}
