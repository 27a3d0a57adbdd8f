/*
 * GeckoLib renderer for the slash entity. The model is turned to face 180 degrees plus the aim
 * yaw, rolled about Z, then scaled uniformly by the entity's slash scale. Drawing is skipped when
 * the entity is not visible or its visual age has reached its lifetime. Otherwise the buffers are
 * routed through a render budget fed with the squared distance to the camera.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.model.ModuleYujiHighOutputSlashModel;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiHighOutputSlashEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ModuleYujiHighOutputSlashRenderer
   extends GeoEntityRenderer<ModuleYujiHighOutputSlashEntity> {
   /**
    * One shared quaternion is reset by each rotationY or rotationZ call before use, so no rotation
    * carries over between calls.
    */
   private static final Quaternionf ROTATION = new Quaternionf();
   private final ModuleYujiRenderBudget budget = new ModuleYujiRenderBudget();

   public ModuleYujiHighOutputSlashRenderer(EntityRendererProvider.Context context) {
      super(context, new ModuleYujiHighOutputSlashModel());
      // Shadow radius zero, so the slash casts no shadow.
      this.f_114477_ = 0.0F;
   }

   public RenderType getRenderType(
      ModuleYujiHighOutputSlashEntity entity, ResourceLocation texture, MultiBufferSource buffers, float partialTick
   ) {
      return RenderType.m_110473_(texture);
   }

   public boolean m_6512_(ModuleYujiHighOutputSlashEntity entity) {
      // Always false, so no name label is drawn for the slash.
      return false;
   }

   protected void applyRotations(
      ModuleYujiHighOutputSlashEntity entity, PoseStack poses, float ageInTicks, float yaw, float partialTick
   ) {
      // Yaw is applied before roll, so the roll turns the slash about its own already-aimed Z
      // axis.
      poses.m_252781_(ROTATION.rotationY((float)Math.toRadians(180.0F + entity.getAimYaw())));
      poses.m_252781_(ROTATION.rotationZ((float)Math.toRadians(entity.getRoll())));
      float scale = entity.getSlashScale(partialTick);
      poses.m_85841_(scale, scale, scale);
   }

   public void m_7392_(
      ModuleYujiHighOutputSlashEntity entity,
      float yaw,
      float partialTick,
      PoseStack poses,
      MultiBufferSource buffers,
      int packedLight
   ) {
      if (ModuleYujiRenderBudget.visible(entity)) {
         // The budget is handed the squared distance to the camera position along with three fixed
         // thresholds, and drawing then goes to the buffers it returns.
         buffers = this.budget
            .begin(
               buffers,
               entity.m_20238_(this.f_114476_.f_114358_.m_90583_()),
               128,
               96,
               64
            );
         // Stops drawing from the moment visual age reaches the lifetime, even if the entity is
         // still present.
         if (!(entity.getVisualAge(partialTick) >= entity.getLifetime())) {
            super.m_7392_(entity, yaw, partialTick, poses, buffers, packedLight);
         }
      }
   }
}
