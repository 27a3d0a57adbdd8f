/*
 * Routes a fist hit to exactly one technique handler, or to none, chosen from the attacker's
 * jujutsucraft PlayerVariables. The else-if chain tests PlayerCurseTechnique2 and
 * PlayerCurseTechnique against fixed values in a set order, so the first matching test wins and
 * later matches are ignored. The handlers take different arguments, and only the branch for value
 * 9 passes on the coordinates. An attacker without the capability is tested against the field
 * values of a newly constructed PlayerVariables.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class FistsProcedureProcedure {
   public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity) {
      if (entity != null && sourceentity != null) {
         // PlayerCurseTechnique2 equal to 7 is tested before every PlayerCurseTechnique value, so
         // such an attacker goes to FistKashimoProcedure even when PlayerCurseTechnique also
         // matches a later branch. The values are doubles compared exactly with ==.
         if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables()))
               .PlayerCurseTechnique2
            == 7.0) {
            FistKashimoProcedure.execute(world, entity, sourceentity);
         } else if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftModVariables.PlayerVariables()))
            .PlayerCurseTechnique
            == 21.0) {
            // The handlers for PlayerCurseTechnique 21, 15 and 5 receive only world and the
            // attacker, so they are never given the hit entity.
            FistItadoriProcedure.execute(world, sourceentity);
         } else if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftModVariables.PlayerVariables()))
            .PlayerCurseTechnique
            == 15.0) {
            FistMahitoProcedure.execute(world, sourceentity);
         } else if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftModVariables.PlayerVariables()))
            .PlayerCurseTechnique
            == 5.0) {
            FistYutaProcedure.execute(world, sourceentity);
         } else if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftModVariables.PlayerVariables()))
            .PlayerCurseTechnique
            == 9.0) {
            // PlayerCurseTechnique 9 is the only branch that forwards x, y and z along with both
            // entities.
            FistTsukumoProcedure.execute(world, x, y, z, entity, sourceentity);
         } else if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftModVariables.PlayerVariables()))
            .PlayerCurseTechnique2
            == 29.0) {
            // The chain goes back to PlayerCurseTechnique2 only after the PlayerCurseTechnique
            // tests. For example, an attacker with PlayerCurseTechnique2 29 and
            // PlayerCurseTechnique 15 runs FistMahitoProcedure, not this handler.
            FistHakariProcedure.execute(world, entity, sourceentity);
         } else if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftModVariables.PlayerVariables()))
            .PlayerCurseTechnique2
            == 10.0) {
            FistChosoProcedure.execute(world, entity, sourceentity);
         } else if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftModVariables.PlayerVariables()))
            .PlayerCurseTechnique2
            == 4.0
         ) {
            FistJogoProcedure.execute(world, entity, sourceentity);
         } else if ((sourceentity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
               .orElse(new JujutsucraftModVariables.PlayerVariables()))
               .PlayerCurseTechnique2
            == 2.0
            && sourceentity instanceof ServerPlayer _player
            && _player.m_9236_() instanceof ServerLevel) {
            // PlayerCurseTechnique2 2 also requires a ServerPlayer whose level is a ServerLevel.
            // The advancement is then looked up by its id jujutsucraftaddon:gojo_training_part_4.
            Advancement _adv = _player.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:gojo_training_part_4"));
            // Nothing happens unless the advancement exists and m_8193_ is true on the player's
            // progress for it. A non-player attacker with this value matches no branch and
            // triggers nothing.
            if (_adv != null && _player.m_8960_().m_135996_(_adv).m_8193_()) {
               if (entity instanceof LivingEntity _entity
                  && !_entity.m_9236_().m_5776_()) {
                  // Before the handler runs, the hit entity gets f_19604_ for 100 ticks at a fixed
                  // amplifier of 25, which is not stacked.
                  _entity.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 25, false, false));
               }

               FistGojoProcedure.execute(world, sourceentity);
            }
         }
      }
   }
}
