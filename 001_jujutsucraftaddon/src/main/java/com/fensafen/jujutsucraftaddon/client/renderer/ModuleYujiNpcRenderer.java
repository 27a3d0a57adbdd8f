/*
 * GeckoLib dynamic renderer for the NPC entity with its own model, a half-block shadow, and the
 * base mod's item layer added once at construction.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.model.ModuleYujiNpcModel;
import com.fensafen.jujutsucraftaddon.entity.dungeon.ModuleYujiNpcEntity;

import net.mcreator.jujutsucraft.GenericItemLayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.DynamicGeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ModuleYujiNpcRenderer extends DynamicGeoEntityRenderer<ModuleYujiNpcEntity> {
   public ModuleYujiNpcRenderer(EntityRendererProvider.Context context) {
      super(context, new ModuleYujiNpcModel());
      this.f_114477_ = 0.5F;
      this.addRenderLayer((GeoRenderLayer) new GenericItemLayer(this));
   }
}
