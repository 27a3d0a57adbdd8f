/*
 * Draws a static mesh model as an item, using the shared MODEL_DATA and tuning values read from
 * GameChangeManager on every draw. shared() creates one instance the first time it is called and
 * returns it after that. Each draw pushes the pose stack, applies a fixed translate, the tuned
 * offset, the tuned rotation, the tuned scale and a second fixed translate, renders every part of
 * the model, then pops the pose stack.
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

public final class KusakabeSwordItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Keys read through GameChangeManager.getValue on every draw; offsets and rotations default to
     * 0.0 and scale defaults to 1.0, so with no value set only the fixed translates apply.
     */
    public static final String SCALE = "kusakabe.sword.scale";
    public static final String OFFSET_X = "kusakabe.sword.offset_x";
    public static final String OFFSET_Y = "kusakabe.sword.offset_y";
    public static final String OFFSET_Z = "kusakabe.sword.offset_z";
    public static final String ROTATION_X = "kusakabe.sword.rotation_x";
    public static final String ROTATION_Y = "kusakabe.sword.rotation_y";
    public static final String ROTATION_Z = "kusakabe.sword.rotation_z";
    /**
     * Created on the first call to shared() and returned by every later call.
     */
    private static KusakabeSwordItemRenderer shared;
    private static final StaticMeshModelData MODEL_DATA = new StaticMeshModelData(
            new ResourceLocation("jujutsucraftaddon", "models/kusakabe_sword/kusakabe_sword.jwm"),
            "textures/item", 1, 1, 1, 0, 8527, true, true,
            "Kusakabe sword (1 static group, 8527 faces)");

    public KusakabeSwordItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /**
     * Gives other code the same StaticMeshModelData instance that this renderer draws from.
     */
    public static StaticMeshModelData modelData() {
        return MODEL_DATA;
    }

    public static KusakabeSwordItemRenderer shared() {
        if (shared == null) {
            shared = new KusakabeSwordItemRenderer();
        }
        return shared;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Asks for the current model on every draw, so a model that is swapped or reloaded later
        // is picked up without building a new renderer.
        StaticMeshModelData.Model model = MODEL_DATA.current();
        // Returns before the push, so an unloaded model draws nothing and leaves the pose stack
        // untouched.
        if (!model.isLoaded()) {
            return;
        }
        // Paired with the pop at the end of the method so these transforms never reach later
        // draws.
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, -0.67375, 0.5);
        poseStack.m_85837_(GameChangeManager.getValue(OFFSET_X, 0.0), GameChangeManager.getValue(OFFSET_Y, 0.0), GameChangeManager.getValue(OFFSET_Z, 0.0));
        applyTuningRotation(poseStack);
        // Scale comes after the rotation, so the model is scaled about the rotated origin.
        float s = (float) GameChangeManager.getValue(SCALE, 1.0);
        poseStack.m_85841_(s, s, s);
        // This translate comes after the scale, so it is scaled as well: with scale 2 the model
        // moves 0.7375 instead of 0.36875.
        poseStack.m_85837_(0.0, 0.36875, 0.0);
        model.renderAll(poseStack, buffers, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    private static void applyTuningRotation(PoseStack poseStack) {
        rotate(poseStack, (float) GameChangeManager.getValue(ROTATION_X, 0.0), (float) GameChangeManager.getValue(ROTATION_Y, 0.0), (float) GameChangeManager.getValue(ROTATION_Z, 0.0));
    }

    /**
     * Applies the z angle first, then y, then x. An angle of exactly 0 skips its multiply, so with
     * all defaults the pose is unchanged.
     */
    private static void rotate(PoseStack poseStack, float x, float y, float z) {
        if (z != 0.0F) poseStack.m_252781_(Axis.f_252403_.m_252977_(z));
        if (y != 0.0F) poseStack.m_252781_(Axis.f_252436_.m_252977_(y));
        if (x != 0.0F) poseStack.m_252781_(Axis.f_252529_.m_252977_(x));
    }

}
