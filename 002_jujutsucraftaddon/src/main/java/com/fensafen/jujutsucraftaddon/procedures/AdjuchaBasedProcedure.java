/*
 * Gives a living entity four status effects of unlimited duration, but only when the level is not
 * client side: resistance, strength, speed and regeneration, none ambient and none with visible
 * particles.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class AdjuchaBasedProcedure {
   public static void execute(Entity entity) {
      if (entity != null) {
         MobEffect r_effect = Objects.requireNonNull(MobEffects.f_19606_);
         MobEffect s_effect = Objects.requireNonNull(MobEffects.f_19600_);
         MobEffect sp_effect = Objects.requireNonNull(MobEffects.f_19596_);
         MobEffect h_effect = Objects.requireNonNull(MobEffects.f_19605_);
         // A duration of -1 makes the effect infinite, and amplifier 3 is level IV. Strength below
         // uses amplifier 18, so a client-side call adds none of the four.
         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            _entity.m_7292_(new MobEffectInstance(r_effect, -1, 3, false, false));
         }

         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            _entity.m_7292_(new MobEffectInstance(s_effect, -1, 18, false, false));
         }

         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            _entity.m_7292_(new MobEffectInstance(sp_effect, -1, 3, false, false));
         }

         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            _entity.m_7292_(new MobEffectInstance(h_effect, -1, 3, false, false));
         }
      }

   }
}
