/*
 * Recolours addon-made projection sorcery clones at render time by rewriting four float arguments
 * of preRender before its body reads them: the red, green and blue tint, and the alpha. Each value
 * comes from a GameChangeManager key chosen by clone kind (limitless or barrage), falls back to a
 * fixed default, and is clamped to 0..1. Alpha is forced to zero for viewers other than a recorded
 * owner, and limitless trail clones fade linearly over a configured lifetime. Clone kind and owner
 * are decoded by ProjectionSorceryHelper from the entity's synced DATA_cnt_skin value, so
 * projections without the addon state keep their original values.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.ProjectionSorceryHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.jujutsucraft.client.renderer.EntityProjectionSorceryRenderer;
import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = EntityProjectionSorceryRenderer.class, remap = false)
public abstract class EntityProjectionSorceryRendererMixin {

    private static final String PRE_RENDER = "preRender(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/mcreator/jujutsucraft/entity/EntityProjectionSorceryEntity;"
            + "Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;"
            + "Lcom/mojang/blaze3d/vertex/VertexConsumer;ZFIIFFFF)V";

    /**
     * The ordinal counts float parameters only. Ordinal 0 is the first float after the boolean, so
     * ordinals 1 to 4 are the last four floats.
     */
    @ModifyVariable(method = PRE_RENDER, at = @At("HEAD"), ordinal = 1, argsOnly = true, remap = false)
    private float jjku$cloneRed(float original, PoseStack poseStack, EntityProjectionSorceryEntity entity) {
        // The default tint is 0.95 on every channel for limitless clones, and 0.55, 0.82 and 1.0
        // for barrage clones.
        return isAddonClone(entity) ? configured(tintKey(entity, "red"), isLimitlessClone(entity) ? 0.95F : 0.55F)
                : original;
    }

    @ModifyVariable(method = PRE_RENDER, at = @At("HEAD"), ordinal = 2, argsOnly = true, remap = false)
    private float jjku$cloneGreen(float original, PoseStack poseStack, EntityProjectionSorceryEntity entity) {
        return isAddonClone(entity) ? configured(tintKey(entity, "green"), isLimitlessClone(entity) ? 0.95F : 0.82F)
                : original;
    }

    @ModifyVariable(method = PRE_RENDER, at = @At("HEAD"), ordinal = 3, argsOnly = true, remap = false)
    private float jjku$cloneBlue(float original, PoseStack poseStack, EntityProjectionSorceryEntity entity) {
        return isAddonClone(entity) ? configured(tintKey(entity, "blue"), isLimitlessClone(entity) ? 0.95F : 1.0F)
                : original;
    }

    @ModifyVariable(method = PRE_RENDER, at = @At("HEAD"), ordinal = 4, argsOnly = true, remap = false)
    private float jjku$cloneAlpha(float original, PoseStack poseStack, EntityProjectionSorceryEntity entity) {
        if (!isAddonClone(entity)) {
            return original;
        }
        // A clone hidden from this viewer is made fully transparent instead of being skipped.
        if (isHiddenFromLocalPlayer(entity)) {
            return 0.0F;
        }
        // The default alpha is 0.35 for limitless clones and 0.5 for barrage clones.
        float alpha = configured(isLimitlessClone(entity) ? "naoya.limitless.clone_alpha"
                : "naoya.barrage.clone_alpha", isLimitlessClone(entity) ? 0.35F : 0.5F);
        if (!isLimitlessTrailClone(entity)) {
            return alpha;
        }
        // The lifetime is floored at 1 so the divisor is never zero. For example, a lifetime of 25
        // and a tickCount of 10 give a fade of 1 - 10/25 = 0.6, so 0.35 renders as 0.21. From tick
        // 25 on, the clamp holds the fade at 0.
        int lifetime = Math.max(1, GameChangeManager.getValueInt("naoya.limitless.trail_clone_lifetime_ticks", 25));
        float lifetimeFade = Mth.m_14036_(1.0F - (float) entity.f_19797_ / (float) lifetime, 0.0F, 1.0F);
        return alpha * lifetimeFade;
    }

    private static boolean isAddonClone(EntityProjectionSorceryEntity entity) {
        return ProjectionSorceryHelper.isAddonProjectionState(entity.m_20088_().m_135370_(
                EntityProjectionSorceryEntity.DATA_cnt_skin));
    }

    private static boolean isLimitlessClone(EntityProjectionSorceryEntity entity) {
        return ProjectionSorceryHelper.isLimitlessProjectionState(entity.m_20088_().m_135370_(
                EntityProjectionSorceryEntity.DATA_cnt_skin));
    }

    private static boolean isLimitlessTrailClone(EntityProjectionSorceryEntity entity) {
        return ProjectionSorceryHelper.isLimitlessTrailProjectionState(entity.m_20088_().m_135370_(
                EntityProjectionSorceryEntity.DATA_cnt_skin));
    }

    /**
     * For example, a limitless clone's green channel reads naoya.limitless.clone_tint_green.
     */
    private static String tintKey(EntityProjectionSorceryEntity entity, String channel) {
        return (isLimitlessClone(entity) ? "naoya.limitless.clone_tint_" : "naoya.barrage.clone_tint_") + channel;
    }

    private static boolean isHiddenFromLocalPlayer(EntityProjectionSorceryEntity entity) {
        int ownerId = ProjectionSorceryHelper.addonProjectionOwnerId(entity.m_20088_().m_135370_(
                EntityProjectionSorceryEntity.DATA_cnt_skin));
        // A negative owner id means no owner is recorded, so the clone is shown to everyone.
        if (ownerId < 0) {
            return false;
        }

        LocalPlayer localPlayer = Minecraft.m_91087_().f_91074_;
        // Only the local player whose entity id matches the owner sees the clone. When there is no
        // local player, the clone is hidden.
        return localPlayer == null || localPlayer.m_19879_() != ownerId;
    }

    private static float configured(String key, float fallback) {
        // The configured value is cast to float and clamped, so 1.4 renders as 1.0 and -0.2 as
        // 0.0.
        return Mth.m_14036_((float) GameChangeManager.getValue(key, fallback), 0.0F, 1.0F);
    }
}
