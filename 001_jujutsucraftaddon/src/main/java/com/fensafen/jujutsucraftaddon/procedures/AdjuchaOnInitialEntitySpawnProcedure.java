/*
 * Prepares a newly spawned entity. On the server side it applies resistance, damage boost and
 * movement speed effects. On either side it sets base attack damage, armor and armor toughness.
 * Last, it stores the boolean flags Adjucha and UseCursedTechnique in persistent data.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class AdjuchaOnInitialEntitySpawnProcedure {
   public static void execute(Entity entity) {
      if (entity == null) {
         return;
      } else {
         // Each lookup is wrapped in Objects.requireNonNull, so a null entry throws a
         // NullPointerException here rather than inside an effect or attribute call.
         MobEffect resistance = (MobEffect) Objects.requireNonNull(MobEffects.f_19606_);
         MobEffect damageBoost = (MobEffect)Objects.requireNonNull(MobEffects.f_19600_);
         MobEffect movementSpeed = (MobEffect)Objects.requireNonNull(MobEffects.f_19596_);
         Attribute attackDamageAttr = (Attribute)Objects.requireNonNull(Attributes.f_22281_);
         Attribute armorAttr = (Attribute)Objects.requireNonNull(Attributes.f_22284_);
         Attribute armorToughnessAttr = (Attribute)Objects.requireNonNull(Attributes.f_22285_);
         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            // Amplifier 3 is resistance level IV, which vanilla counts at 20% per level, cutting
            // incoming damage by 80%. Effects are skipped on the client side.
            _entity.m_7292_(new MobEffectInstance(resistance, -1, 3, false, false));
         }

         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            // Amplifier 18 gives damage boost level XIX, and amplifier 9 below gives speed level
            // X.
            _entity.m_7292_(new MobEffectInstance(damageBoost, -1, 18, false, false));
         }

         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            _entity.m_7292_(new MobEffectInstance(movementSpeed, -1, 9, false, false));
         }

         // Attribute writes have no client-side check and are skipped only when the attribute map
         // lacks the attribute. They replace the base value rather than add to it, so attack
         // damage becomes exactly 5.0.
         if (entity instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(attackDamageAttr)) {
            AttributeInstance _ai = _entity.m_21051_(attackDamageAttr);
            if (_ai != null) {
               _ai.m_22100_(5.0);
            }
         }

         if (entity instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(armorAttr)) {
            AttributeInstance _ai = _entity.m_21051_(armorAttr);
            if (_ai != null) {
               _ai.m_22100_(20.0);
            }
         }

         if (entity instanceof LivingEntity _entity && _entity.m_21204_().m_22171_(armorToughnessAttr)) {
            AttributeInstance _ai = _entity.m_21051_(armorToughnessAttr);
            if (_ai != null) {
               _ai.m_22100_(0.2);
            }
         }

         entity.getPersistentData().m_128379_("Adjucha", true);
         entity.getPersistentData().m_128379_("UseCursedTechnique", true);
      }
   }
}
