/*
 * Draws a living entity upside down while it has the barrage-hold effect, applied after the
 * renderer's own rotation setup.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({LivingEntityRenderer.class})
public abstract class BarrageHoldLivingRendererMixin {
   @Inject(
      method = "setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFF)V",
      at = {@At("TAIL")}
   )
   private void jjku$flipBarrageTarget(LivingEntity entity, PoseStack poseStack, float bob, float bodyRot, float partialTick, CallbackInfo ci) {
      // Entities the renderer already draws upside down are skipped, so the two flips do not
      // cancel each other out.
      if (entity.m_21023_(JujutsucraftaddonModMobEffects.BARRAGE_HOLD.get()) && !LivingEntityRenderer.m_194453_(entity)) {
         // Lifting by height plus 0.1 before the 180-degree turn about Z keeps the flipped model
         // above its position; a 1.8-tall entity shifts 1.9.
         poseStack.m_252880_(0.0F, entity.m_20206_() + 0.1F, 0.0F);
         poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
      }
   }
}
