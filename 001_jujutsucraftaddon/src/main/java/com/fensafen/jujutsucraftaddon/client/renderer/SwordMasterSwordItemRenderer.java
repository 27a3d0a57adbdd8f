/*
 * Draws the sword item from a loaded mesh model, placed by a scale chosen per display context and
 * by live tuning values from GameChangeManager. Each call pushes one pose, centres and scales it,
 * and applies the tuning offset, rotation and scale. It then draws the fixed groups and, while the
 * animation switch is on, the animated groups with transforms sampled at the current world time.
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

import org.joml.Quaternionf;

public final class SwordMasterSwordItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Tuning keys are read every frame; the defaults in the render code (scale 1, offsets and
     * rotations 0, animation 1) leave the sword unchanged and animated.
     */
    public static final String SCALE = "sword_master_sword.scale";
    public static final String OFFSET_X = "sword_master_sword.offset_x";
    public static final String OFFSET_Y = "sword_master_sword.offset_y";
    public static final String OFFSET_Z = "sword_master_sword.offset_z";
    public static final String ROTATION_X = "sword_master_sword.rotation_x";
    public static final String ROTATION_Y = "sword_master_sword.rotation_y";
    public static final String ROTATION_Z = "sword_master_sword.rotation_z";
    public static final String ANIMATION = "sword_master_sword.animation";

    /**
     * These groups are drawn every frame, in this order, before any animated group.
     */
    private static final String[] STATIC_GROUP_NAMES = new String[] {
            "01_Blade_Combined",
            "02_Ornate_Guard_Combined",
            "03_Wrapped_Handle_Combined",
            "04_Pommel_Chain_Combined",
            "05_Charm_And_Tassels_Combined"
    };
    /**
     * Applied before any scaling, so the model always shifts half a unit whatever the display
     * context.
     */
    private static final double VANILLA_CENTERING_COMPENSATION = 0.5D;
    private static final StaticMeshModelData MODEL_DATA = new StaticMeshModelData(
            new ResourceLocation("jujutsucraftaddon", "models/jwm/sword_master_sword.jwm"),
            "textures",
            2,
            12,
            12,
            0,
            12094,
            true,
            true,
            "Sword Master Sword (5 static and 7 animated groups, 12094 faces)"
    );
    private static final SwordMasterSwordAnimationData ANIMATION_DATA = new SwordMasterSwordAnimationData(
            new ResourceLocation("jujutsucraftaddon", "models/jwm/sword_master_sword_animation.json")
    );
    private static SwordMasterSwordItemRenderer shared;

    public static SwordMasterSwordItemRenderer shared() {
        if (shared == null) {
            shared = new SwordMasterSwordItemRenderer();
        }
        return shared;
    }

    public static StaticMeshModelData modelData() {
        return MODEL_DATA;
    }

    public static SwordMasterSwordAnimationData animationData() {
        return ANIMATION_DATA;
    }

    /**
     * Needs the running client instance for its dispatcher and model set.
     */
    public SwordMasterSwordItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        StaticMeshModelData.Model model = MODEL_DATA.current();
        // Returns before any push, so an unloaded model draws nothing and the pose stack stays
        // balanced.
        if (!model.isLoaded()) {
            return;
        }

        poseStack.m_85836_();
        poseStack.m_85837_(VANILLA_CENTERING_COMPENSATION, VANILLA_CENTERING_COMPENSATION,
                VANILLA_CENTERING_COMPENSATION);
        float blockbenchDisplayScale = blockbenchDisplayScale(displayContext);
        poseStack.m_85841_(blockbenchDisplayScale, blockbenchDisplayScale, blockbenchDisplayScale);

        // Offsets come after the display scale, so they are in scaled units: an OFFSET_X of 1.0
        // moves a hand-held sword 0.18 units but a GUI one a full unit.
        poseStack.m_85837_(
                GameChangeManager.getValue(OFFSET_X, 0.0D),
                GameChangeManager.getValue(OFFSET_Y, 0.0D),
                GameChangeManager.getValue(OFFSET_Z, 0.0D));
        applyTuningRotation(poseStack);
        float scale = (float) GameChangeManager.getValue(SCALE, 1.0D);
        poseStack.m_85841_(scale, scale, scale);

        for (String groupName : STATIC_GROUP_NAMES) {
            model.renderGroup(groupName, poseStack, buffers, packedLight, packedOverlay);
        }

        // The default 1.0 turns the smoke on; any value below 0.5, such as 0, leaves only the
        // static groups.
        if (GameChangeManager.getValue(ANIMATION, 1.0D) >= 0.5D) {
            renderSmoke(model, poseStack, buffers, packedLight, packedOverlay);
        }

        poseStack.m_85849_();
    }

    /**
     * Loops the animation on world time and draws each track's group, skipping everything while
     * the animation is unloaded or no client level exists.
     */
    private static void renderSmoke(StaticMeshModelData.Model model, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, int packedOverlay) {
        SwordMasterSwordAnimationData.Animation animation = ANIMATION_DATA.current();
        Minecraft minecraft = Minecraft.m_91087_();
        if (!animation.loaded() || minecraft.f_91073_ == null) {
            return;
        }

        double renderTicks = (double) minecraft.f_91073_.m_46467_() + minecraft.m_91296_();
        // At game time 1000, partial tick 0.5 and a 4-second animation: 1000.5 / 20 = 50.025 s,
        // wrapped to 2.025 s.
        float seconds = (float) ((renderTicks / 20.0D) % animation.lengthSeconds());
        for (SwordMasterSwordAnimationData.Track track : animation.tracks()) {
            // Tracks whose group the model lacks are skipped rather than drawn.
            if (!model.hasGroup(track.groupName())) {
                continue;
            }
            SwordMasterSwordAnimationData.Transform transform = track.transformAt(seconds);
            SwordMasterSwordAnimationData.Vector3 position = transform.position();
            SwordMasterSwordAnimationData.Vector3 rotation = transform.rotation();
            SwordMasterSwordAnimationData.Vector3 groupScale = transform.scale();
            SwordMasterSwordAnimationData.Vector3 origin = track.origin();

            // Each track gets its own push and pop, so one track's transform never leaks into the
            // next.
            poseStack.m_85836_();
            poseStack.m_252880_(position.x(), position.y(), position.z());
            // Moving to the origin, rotating, scaling, then moving back by -origin makes rotation
            // and scale pivot on the track origin; the sampled position is applied outside that
            // pivot.
            poseStack.m_252880_(origin.x(), origin.y(), origin.z());
            poseStack.m_252781_(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                    (float) Math.toRadians(rotation.y()), (float) Math.toRadians(rotation.z())));
            poseStack.m_85841_(groupScale.x(), groupScale.y(), groupScale.z());
            poseStack.m_252880_(-origin.x(), -origin.y(), -origin.z());
            model.renderGroup(track.groupName(), poseStack, buffers, packedLight, packedOverlay);
            poseStack.m_85849_();
        }
    }

    /**
     * Contexts not listed, such as NONE, fall back to 1.0 as GUI does.
     */
    private static float blockbenchDisplayScale(ItemDisplayContext displayContext) {
        return switch (displayContext) {
            case GUI -> 1.0F;
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND,
                    THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> 0.18F;
            case HEAD -> 0.09F;
            case GROUND -> 0.14F;
            case FIXED -> 0.20F;
            default -> 1.0F;
        };
    }

    /**
     * Rotates Z, then Y, then X, in degrees, skipping exact zeros; when several axes are set, this
     * order decides the final pose.
     */
    private static void applyTuningRotation(PoseStack poseStack) {
        float zDegrees = (float) GameChangeManager.getValue(ROTATION_Z, 0.0D);
        float yDegrees = (float) GameChangeManager.getValue(ROTATION_Y, 0.0D);
        float xDegrees = (float) GameChangeManager.getValue(ROTATION_X, 0.0D);

        if (zDegrees != 0.0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_(zDegrees));
        }
        if (yDegrees != 0.0F) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yDegrees));
        }
        if (xDegrees != 0.0F) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(xDegrees));
        }
    }
}
