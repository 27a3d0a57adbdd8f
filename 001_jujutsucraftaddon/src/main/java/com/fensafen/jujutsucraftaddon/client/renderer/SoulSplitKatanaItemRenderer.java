/*
 * Draws the Soul Split Katana item from a StaticMeshModelData mesh. m_108829_ applies a fixed base
 * offset, then tunable offset, rotation and scale from GameChangeManager, then draws three fixed
 * groups and finally the fur group. The fur group gets an extra angle each frame from
 * SoulSplitKatanaFurMotion, turned about a tunable pivot so it moves apart from the blade. Tuning
 * values are read again on every draw, so changes show on the next frame.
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

/** Static-model Soul Split Katana renderer with independently swinging fur. */
public final class SoulSplitKatanaItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Keys looked up through GameChangeManager.getValue on each draw, with per-call defaults such
     * as 0.24 for SCALE and 0.15 for OFFSET_Y.
     */
    public static final String SCALE = "soul_split_katana.scale";
    public static final String OFFSET_X = "soul_split_katana.offset_x";
    public static final String OFFSET_Y = "soul_split_katana.offset_y";
    public static final String OFFSET_Z = "soul_split_katana.offset_z";
    public static final String ROTATION_X = "soul_split_katana.rotation_x";
    public static final String ROTATION_Y = "soul_split_katana.rotation_y";
    public static final String ROTATION_Z = "soul_split_katana.rotation_z";
    public static final String FUR_SWING_DEGREES = "soul_split_katana.fur_swing_degrees";
    public static final String FUR_DAMPING = "soul_split_katana.fur_damping";
    public static final String FUR_PIVOT_X = "soul_split_katana.fur_pivot_x";
    /**
     * Drawn with the blade's transform and no motion; FUR_GROUP_NAME stays out of this list
     * because renderFur draws it with its own swing.
     */
    private static final String[] STATIC_GROUP_NAMES = {"Blade_Main_Realistic_Curved",
            "Habaki_Tapered_Bronze", "Handle_Optimized_Combined"};
    private static final String FUR_GROUP_NAME = "Guard_Optimized_Combined";
    /**
     * Applied before any tuning; with zero tuning offsets and the default OFFSET_Y of 0.15, the Y
     * total is -0.7075 + 0.15 = -0.5575.
     */
    private static final double BASE_OFFSET_X = 0.5D;
    private static final double BASE_OFFSET_Y = -0.7075D;
    private static final double BASE_OFFSET_Z = 0.5D;
    /**
     * Used after the scale step, so at the default scale 0.24 it amounts to 0.9 × 0.24 = 0.216.
     */
    private static final double GRIP_TO_ORIGIN_X = 0.9D;
    private static final StaticMeshModelData MODEL_DATA = new StaticMeshModelData(
            new ResourceLocation("jujutsucraftaddon",
                    "models/soul_split_katana/soul_split_katana.jwm"),
            "textures/item", 1, 4, 4, 0, 17550, true, true,
            "Soul Split Katana (4 static groups, 17550 faces)");
    private static SoulSplitKatanaItemRenderer shared;

    public static SoulSplitKatanaItemRenderer shared() {
        if (shared == null) shared = new SoulSplitKatanaItemRenderer();
        return shared;
    }

    public static StaticMeshModelData modelData() { return MODEL_DATA; }

    public SoulSplitKatanaItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // While the model is not loaded the method returns before any pose stack call, so the
        // m_85836_/m_85849_ pair stays balanced.
        StaticMeshModelData.Model model = MODEL_DATA.current();
        if (!model.isLoaded()) return;
        poseStack.m_85836_();
        poseStack.m_85837_(BASE_OFFSET_X, BASE_OFFSET_Y, BASE_OFFSET_Z);
        poseStack.m_85837_(GameChangeManager.getValue(OFFSET_X, 0D),
                GameChangeManager.getValue(OFFSET_Y, 0.15D),
                GameChangeManager.getValue(OFFSET_Z, 0D));
        // This fixed 90-degree step comes before applyTuningRotation, so ROTATION_X/Y/Z act on the
        // already turned frame.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(90F));
        applyTuningRotation(poseStack);
        float scale = (float) GameChangeManager.getValue(SCALE, 0.24D);
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_85837_(GRIP_TO_ORIGIN_X, 0D, 0D);
        for (String groupName : STATIC_GROUP_NAMES) {
            model.renderGroup(groupName, poseStack, buffers, packedLight, packedOverlay);
        }
        renderFur(model, poseStack, buffers, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    private static void renderFur(StaticMeshModelData.Model model, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        SoulSplitKatanaFurMotion.Swing swing =
                SoulSplitKatanaFurMotion.sample(minecraft.m_91296_());
        float maxDegrees = (float) GameChangeManager.getValue(FUR_SWING_DEGREES, 18D);
        // Side lag is negated and both lags are scaled by the maximum angle; e.g. sideLag 0.5 and
        // forwardLag 0.25 with the default 18 give -9 and 4.5 degrees.
        float sideDegrees = -swing.sideLag() * maxDegrees;
        float forwardDegrees = swing.forwardLag() * maxDegrees;
        // Divided by 16, so the default -1.08 becomes -0.0675.
        double pivotX = GameChangeManager.getValue(FUR_PIVOT_X, -1.08D) / 16D;
        poseStack.m_85836_();
        // Moving to pivotX, turning, then moving back by -pivotX makes the fur swing about x =
        // pivotX instead of the origin; the inner push/pop pair keeps this out of later draws.
        poseStack.m_85837_(pivotX, 0D, 0D);
        if (sideDegrees != 0F) poseStack.m_252781_(Axis.f_252403_.m_252977_(sideDegrees));
        if (forwardDegrees != 0F) poseStack.m_252781_(Axis.f_252436_.m_252977_(forwardDegrees));
        poseStack.m_85837_(-pivotX, 0D, 0D);
        model.renderGroup(FUR_GROUP_NAME, poseStack, buffers, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    private static void applyTuningRotation(PoseStack poseStack) {
        // Applied Z, then Y, then X, each acting in the frame left by the previous one, so
        // reordering changes the final pose; zero angles skip the call.
        float zDegrees = (float) GameChangeManager.getValue(ROTATION_Z, 0D);
        float yDegrees = (float) GameChangeManager.getValue(ROTATION_Y, 0D);
        float xDegrees = (float) GameChangeManager.getValue(ROTATION_X, 0D);
        if (zDegrees != 0F) poseStack.m_252781_(Axis.f_252403_.m_252977_(zDegrees));
        if (yDegrees != 0F) poseStack.m_252781_(Axis.f_252436_.m_252977_(yDegrees));
        if (xDegrees != 0F) poseStack.m_252781_(Axis.f_252529_.m_252977_(xDegrees));
    }
}
