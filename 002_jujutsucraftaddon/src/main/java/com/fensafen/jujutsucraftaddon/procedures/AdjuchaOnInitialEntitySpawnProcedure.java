/*
 * Sets up a newly spawned Adjucha. It adds infinite resistance, strength and speed effects when
 * not client side, and sets fixed base values for attack damage, armor and armor toughness where
 * the entity has those attributes. It then writes two boolean ForgeData flags through a save, edit
 * and reload of the entity's NBT.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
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
      if (entity != null) {
         MobEffect r_effect = Objects.requireNonNull(MobEffects.f_19606_);
         MobEffect s_effect = Objects.requireNonNull(MobEffects.f_19600_);
         MobEffect sp_effect = Objects.requireNonNull(MobEffects.f_19596_);
         Attribute first = Objects.requireNonNull(Attributes.f_22281_);
         Attribute second = Objects.requireNonNull(Attributes.f_22284_);
         Attribute third = Objects.requireNonNull(Attributes.f_22285_);
         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            _entity.m_7292_(new MobEffectInstance(r_effect, -1, 3, false, false));
         }

         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            _entity.m_7292_(new MobEffectInstance(s_effect, -1, 18, false, false));
         }

         if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
            // Speed here uses amplifier 9, while AdjuchaBasedProcedure applies the same effect at
            // amplifier 3.
            _entity.m_7292_(new MobEffectInstance(sp_effect, -1, 9, false, false));
         }

         // Setting the base value replaces whatever base was there before, so attack damage
         // becomes 5, armor 20 and armor toughness 0.2. An entity lacking an attribute is skipped
         // instead of failing.
         if (entity instanceof LivingEntity _livEnt && _livEnt.m_21204_().m_22171_(first)) {
            AttributeInstance attackDamage = _livEnt.m_21051_(first);
            if (attackDamage != null) {
               attackDamage.m_22100_(5.0D);
            }
         }

         if (entity instanceof LivingEntity _livEnt && _livEnt.m_21204_().m_22171_(second)) {
            AttributeInstance armor = _livEnt.m_21051_(second);
            if (armor != null) {
               armor.m_22100_(20.0D);
            }
         }

         if (entity instanceof LivingEntity _livEnt && _livEnt.m_21204_().m_22171_(third)) {
            AttributeInstance armorToughness = _livEnt.m_21051_(third);
            if (armorToughness != null) {
               armorToughness.m_22100_(0.2D);
            }
         }

         {
            CompoundTag _nbtTag = new CompoundTag();
            entity.m_20240_(_nbtTag);
            CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
            _tagForge.m_128379_("Adjucha", true);
            // getCompound returns a detached empty tag when ForgeData is missing, so putting it
            // back is what lets the flag reach the reloaded entity.
            _nbtTag.m_128365_("ForgeData", _tagForge);
            entity.m_20258_(_nbtTag);
         }

         {
            CompoundTag _nbtTag = new CompoundTag();
            entity.m_20240_(_nbtTag);
            CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
            // Each flag uses its own save-and-reload round trip, so this second save already
            // carries the Adjucha flag written above.
            _tagForge.m_128379_("UseCursedTechnique", true);
            _nbtTag.m_128365_("ForgeData", _tagForge);
            entity.m_20258_(_nbtTag);
         }
      }

   }
}
