/*
 * Handles one hit in a fixed order. It places two CURSED_POWER_HAKARI particles beside the
 * attacker according to its facing, gives the hit entity two short effects and the attacker one,
 * and runs a particle command at the hit entity. Last, it overwrites the hit entity's motion with
 * a horizontal unit vector taken from the attacker's yaw. Every step needs both entities to be
 * non-null. The particle calls also need world to be a ServerLevel, and the effect and command
 * steps run only where the entity's level is not client side.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class FistHakariProcedure {
   public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
      if (entity != null && sourceentity != null) {
         // For NORTH and SOUTH the pair goes at ±0.35 on X, 1 block up and 0.2 back on Z. Each
         // call uses count 0 with zero offsets, so one particle lands exactly on each point.
         if (sourceentity.m_6350_() == Direction.NORTH) {
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.CURSED_POWER_HAKARI.get(),
                  sourceentity.m_20185_() + 0.35,
                  sourceentity.m_20186_() + 1.0,
                  sourceentity.m_20189_() - 0.2,
                  0,
                  0.0,
                  0.0,
                  0.0,
                  1.0
               );
            }

            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.CURSED_POWER_HAKARI.get(),
                  sourceentity.m_20185_() - 0.35,
                  sourceentity.m_20186_() + 1.0,
                  sourceentity.m_20189_() - 0.2,
                  0,
                  0.0,
                  0.0,
                  0.0,
                  1.0
               );
            }
         } else if (sourceentity.m_6350_() == Direction.SOUTH) {
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.CURSED_POWER_HAKARI.get(),
                  sourceentity.m_20185_() + 0.35,
                  sourceentity.m_20186_() + 1.0,
                  sourceentity.m_20189_() - 0.2,
                  0,
                  0.0,
                  0.0,
                  0.0,
                  1.0
               );
            }

            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.CURSED_POWER_HAKARI.get(),
                  sourceentity.m_20185_() - 0.35,
                  sourceentity.m_20186_() + 1.0,
                  sourceentity.m_20189_() - 0.2,
                  0,
                  0.0,
                  0.0,
                  0.0,
                  1.0
               );
            }
         } else if (sourceentity.m_6350_() == Direction.WEST) {
            // For WEST and EAST the pair keeps the attacker's X, is raised 1 block and sits ±0.5
            // on Z.
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.CURSED_POWER_HAKARI.get(),
                  sourceentity.m_20185_(),
                  sourceentity.m_20186_() + 1.0,
                  sourceentity.m_20189_() + 0.5,
                  0,
                  0.0,
                  0.0,
                  0.0,
                  1.0
               );
            }

            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.CURSED_POWER_HAKARI.get(),
                  sourceentity.m_20185_(),
                  sourceentity.m_20186_() + 1.0,
                  sourceentity.m_20189_() - 0.5,
                  0,
                  0.0,
                  0.0,
                  0.0,
                  1.0
               );
            }
         } else if (sourceentity.m_6350_() == Direction.EAST) {
            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.CURSED_POWER_HAKARI.get(),
                  sourceentity.m_20185_(),
                  sourceentity.m_20186_() + 1.0,
                  sourceentity.m_20189_() + 0.5,
                  0,
                  0.0,
                  0.0,
                  0.0,
                  1.0
               );
            }

            if (world instanceof ServerLevel _level) {
               _level.m_8767_(
                  JujutsucraftaddonModParticleTypes.CURSED_POWER_HAKARI.get(),
                  sourceentity.m_20185_(),
                  sourceentity.m_20186_() + 1.0,
                  sourceentity.m_20189_() - 0.5,
                  0,
                  0.0,
                  0.0,
                  0.0,
                  1.0
               );
            }
         }

         // The hit entity gets a fresh f_19597_ lasting 20 ticks at amplifier 1. It is not stacked
         // on any existing level.
         if (entity instanceof LivingEntity _entity
            && !_entity.m_9236_().m_5776_()) {
            _entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, false));
         }

         // A second effect, f_19604_, is also given to the hit entity for 20 ticks at amplifier 1.
         if (entity instanceof LivingEntity _entity1
            && !_entity1.m_9236_().m_5776_()) {
            _entity1.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 20, 1, false, false));
         }

         // The attacker, not the target, receives f_19605_ for 20 ticks at amplifier 3.
         if (sourceentity instanceof LivingEntity _entity2
            && !_entity2.m_9236_().m_5776_()) {
            _entity2.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 20, 3, false, false));
         }

         {
            // Builds a command source at the hit entity's position with its rotation, level and
            // name, permission level 4 and the entity itself as executor, so @s and ~ in the
            // command resolve to the hit entity.
            Entity _ent = entity;
            if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel _level) {
               MinecraftServer _server = _ent.m_20194_();
               // When m_20194_ yields no server, the command is skipped and the rest of the method
               // still runs.
               if (_server != null) {
                  // The command's result is ignored. It spawns 10 particle_curse_power_green
                  // particles one block above the target with zero spread, speed 1 and normal
                  // display mode.
                  _server.m_129892_()
                     .m_230957_(
                        new CommandSourceStack(
                              CommandSource.f_80164_,
                              new Vec3(_ent.m_20185_(), _ent.m_20186_(), _ent.m_20189_()),
                              _ent.m_20155_(),
                              _level,
                              4,
                              _ent.m_7755_().getString(),
                              _ent.m_5446_(),
                              _server,
                              _ent
                           ),
                        "execute as @s run particle jujutsucraft:particle_curse_power_green ~ ~1 ~ 0 0 0 1 10 normal"
                     );
               }
            }
         }

         // Motion is replaced, not added to. The angle is yaw plus 90 degrees, converted by
         // pi/180, and it gives a length-1 vector in X and Z with Y set to 0. Yaw 0 gives 90
         // degrees, so motion is about (0, 0, 1); yaw 90 gives 180 degrees, so motion is (-1, 0,
         // 0).
         entity.m_20256_(new Vec3(1.0 * Math.cos((sourceentity.m_146908_() + 90.0F) * 0.017453292519943295), 0.0, 1.0 * Math.sin((sourceentity.m_146908_() + 90.0F) * 0.017453292519943295)));
      }
   }
}
