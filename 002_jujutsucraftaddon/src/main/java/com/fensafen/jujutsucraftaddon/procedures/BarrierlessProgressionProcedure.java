/*
 * Summons a Sukuna entity at the given coordinates as a stronger "Barrierless" variant, then tells
 * the triggering player. The spawned mob gets a random facing, five times its base max health, a
 * persistent "Barrierless" marker, a hidden effect with no end time, and health refilled to the
 * new maximum. Whether or not anything spawned, m_6915_ is then called on a player entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class BarrierlessProgressionProcedure {
   public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
      if (entity != null) {
         if (world instanceof ServerLevel _level) {
            Entity _ent = ((EntityType)JujutsucraftModEntities.SUKUNA.get())
               .m_262496_(_level, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
            if (_ent != null) {
               // A random float in [0,1) times 360 gives a random yaw in degrees.
               _ent.m_146922_(world.m_213780_().m_188501_() * 360.0F);
               if (_ent instanceof LivingEntity _entity
                  && _entity.m_21204_().m_22171_(Attributes.f_22276_)) {
                  // Only the base value is multiplied, e.g. a base of 100 becomes 500; modifiers
                  // stay as they were.
                  _entity.m_21051_(Attributes.f_22276_).m_22100_(_entity.m_21051_(Attributes.f_22276_).m_22115_() * 5.0);
               }

               CompoundTag _nbtTag = new CompoundTag();
               // The entity is saved to a full tag, the "Barrierless" value is put into its
               // ForgeData sub-tag, and the tag is loaded back. That round trip stores the value
               // in the mob's persistent data.
               _ent.m_20240_(_nbtTag);
               CompoundTag _tagForge = _nbtTag.m_128469_("ForgeData");
               _tagForge.m_128347_("Barrierless", 1.0);
               _nbtTag.m_128365_("ForgeData", _tagForge);
               _ent.m_20258_(_nbtTag);
               if (_ent instanceof LivingEntity _livingEntity && !_livingEntity.m_9236_().m_5776_()) {
                  // Duration -1 means the effect does not run out; amplifier 29 is level 30. The
                  // two false flags make it non-ambient and hide its particles.
                  _livingEntity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 29, false, false));
               }

               if (_ent instanceof LivingEntity _livingEntity) {
                  // This must run after max health is raised; otherwise health would be capped at
                  // the old maximum, so the mob would not start at full health.
                  _livingEntity.m_21153_(_ent instanceof LivingEntity _entity ? _entity.m_21233_() : -1.0F);
               }

               if (entity instanceof Player _player && !_player.m_9236_().m_5776_()) {
                  // The translation key is turned into a string on the server, and that text is
                  // sent as a literal message.
                  _player.m_5661_(
                     Component.m_237113_(Component.m_237115_("barrierless1").getString()), false
                  );
               }
            }
         }

         if (entity instanceof Player _player) {
            _player.m_6915_();
         }
      }
   }
}
