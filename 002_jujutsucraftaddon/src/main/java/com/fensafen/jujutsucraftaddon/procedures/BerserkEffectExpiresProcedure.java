/*
 * Ends the berserk state by taking two fixed modifiers off a living entity: one by UUID from
 * attack damage and one from movement speed.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;

public class BerserkEffectExpiresProcedure {
   private static final UUID REJECTED_ZENIN_BERSERK_DMG_UUID = UUID.fromString("54f8772b-3c2f-4f27-8c3b-3e2bd8df75af");
   private static final UUID REJECTED_ZENIN_BERSERK_SPD_UUID = UUID.fromString("a03e0ac7-3f2f-4d5d-9d5f-1a7d3f2b2b10");

   public static void execute(LevelAccessor world, Entity entity) {
      if (entity instanceof LivingEntity _entity) {
         AttributeInstance atk = _entity.m_21051_(Attributes.f_22281_);
         // An entity may lack the attribute, so the instance is null-checked first. Removing a
         // UUID that is not present is harmless.
         if (atk != null) atk.m_22120_(REJECTED_ZENIN_BERSERK_DMG_UUID);

         AttributeInstance spd = _entity.m_21051_(Attributes.f_22279_);
         if (spd != null) spd.m_22120_(REJECTED_ZENIN_BERSERK_SPD_UUID);
      }
   }
}
