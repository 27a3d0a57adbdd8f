/*
 * When given an effect string containing "jackpot" for an entity whose clan is Hakari, reapplies
 * the JACKPOT effect on the server for 5020 ticks (251 seconds). It keeps the amplifier of any
 * JACKPOT instance still present, else uses 0.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class RemovedProcedure {
   public static void execute(LevelAccessor world, Entity entity, String effect) {
      if (entity != null && effect != null) {
         if (effect.contains("jackpot") && entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Hakari")) {
            if (entity instanceof LivingEntity _entity) {
               if (!_entity.m_9236_().m_5776_()) {
                  // The lookup runs before the new instance is added, so the level comes from
                  // whatever instance is current; both false flags make the effect non-ambient and
                  // hide its particles.
                  MobEffectInstance _effJp = entity instanceof LivingEntity _livEnt
                     ? _livEnt.m_21124_(JujutsucraftModMobEffects.JACKPOT.get())
                     : null;
                  _entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.JACKPOT.get(), 5020, _effJp != null ? _effJp.m_19564_() : 0, false, false));
               }
            }
         }
      }
   }
}
