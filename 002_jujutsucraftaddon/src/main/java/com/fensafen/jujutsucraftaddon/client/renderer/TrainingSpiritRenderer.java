/*
 * Renders the training spirit with its owner's player skin, looked up from the owner UUID string
 * the entity stores. The texture lookup first resolves that UUID against the client's player list.
 * If that fails it uses the default skin derived from the UUID, and if the string is empty or not
 * a valid UUID it uses the plain default skin. getRenderType and getTextureLocation both go
 * through that lookup, so getRenderType ignores the texture it is given. The armor and held-item
 * layers draw on top of the body.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity;
import com.fensafen.jujutsucraftaddon.entity.model.TrainingSpiritModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.GenericArmorLayer;
import net.mcreator.jujutsucraft.GenericItemLayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.DynamicGeoEntityRenderer;

public class TrainingSpiritRenderer extends DynamicGeoEntityRenderer<TrainingSpiritEntity> {
   public TrainingSpiritRenderer(EntityRendererProvider.Context renderManager) {
      super(renderManager, new TrainingSpiritModel());
      this.f_114477_ = 0.5F;
      this.addRenderLayer(new GenericArmorLayer(this));
      this.addRenderLayer(new GenericItemLayer(this));
   }

   // === SKIN AUTOMÁTICO: usa a skin do dono pelo UUID ===
   @Override
   public ResourceLocation m_5478_(TrainingSpiritEntity entity) {
      // An empty string means no owner and skips straight to the generic default at the end.
      String ownerUUIDStr = entity.getOwnerUUID();
      if (!ownerUUIDStr.isEmpty()) {
         try {
            // A malformed string makes fromString throw IllegalArgumentException, which is
            // swallowed below so rendering continues with the generic default skin.
            UUID uuid = UUID.fromString(ownerUUIDStr);
            // Tenta buscar a skin no tablist do client (funciona para players na mesma sessão)
            ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
            // The connection can be null, so it is checked before the player lookup.
            if (connection != null) {
               PlayerInfo playerInfo = connection.m_104949_(uuid);
               // A null result means the owner isn't in the client's list, so the UUID-based
               // default is used instead.
               if (playerInfo != null) {
                  return playerInfo.m_105337_();
               }
            }
            // Fallback: usa a skin padrão do Minecraft para o UUID (sem baixar da Mojang diretamente aqui)
            return DefaultPlayerSkin.m_118627_(uuid);
         } catch (IllegalArgumentException ignored) {}
      }
      return DefaultPlayerSkin.m_118626_();
   }

   // Usa sempre a skin do dono, ignorando a textura recebida
   @Override
   public RenderType getRenderType(TrainingSpiritEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
      // The skin is recomputed on every call, so the spirit switches to the owner's real skin as
      // soon as the owner appears in the list.
      return RenderType.m_110473_(this.m_5478_(animatable));
   }

   @Override
   public void preRender(PoseStack poseStack, TrainingSpiritEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
      // Scale is forced back to 1 before every render, so no scale set elsewhere carries into a
      // frame.
      this.scaleHeight = this.scaleWidth = 1.0F;
      super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
   }

   @Override
   protected float getDeathMaxRotation(TrainingSpiritEntity entityLivingBaseIn) {
      // Returning 0 keeps the body from rotating during the death animation.
      return 0.0F;
   }

   public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
      // The cast throws ClassCastException if anything but a TrainingSpiritEntity is passed.
      return this.m_5478_((TrainingSpiritEntity) animatable);
   }
}
