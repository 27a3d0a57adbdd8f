/*
 * Per-call buff and particle routine for a living entity on a level whose m_5776_ is false, active
 * only while the addon InfusedDomain flag is set. A persistent counter, nanami_overtime_ticks,
 * rises by one per call and picks the tier: base effects always, a stronger set from 200 to 399,
 * and the strongest set from 400, after which it wraps to 0. Particle bursts are timed by game
 * time, centred on the passed coordinates, and grow with the tier.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class ProcedureNanamiProcedure {
 public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
  // Any other entity or level is ignored without touching the counter.
  if (entity instanceof LivingEntity living) {
   if (world instanceof Level level && !level.m_5776_()) {
    boolean infusedDomain = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
     .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
    if (!infusedDomain) {
     // Leaving the domain resets the counter, so the next entry starts again from the base tier.
     entity.getPersistentData().m_128405_("nanami_overtime_ticks", 0);
     return;
    }
    // The counter is read once here, and every tier and particle check below uses this
    // pre-increment value.
    int overtimeTicks = entity.getPersistentData().m_128451_("nanami_overtime_ticks");
    // Base effects last only 20 to 25 ticks, so they lapse soon after calls stop.
    living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 0, false, false));
    living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 0, false, false));
    living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20, 0, false, false));
    // The second tier covers counter values 200 through 399 and reapplies two base effects at
    // amplifier 1.
    if (overtimeTicks >= 200 && overtimeTicks < 400) {
     living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 1, false, false));
     living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 1, false, false));
    }
    if (overtimeTicks >= 400) {
     living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 2, false, false));
     living.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 2, false, false));
     living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 1, false, false));
     living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
     if (entity instanceof Player player) {
      // The == 400 test sends the message once per cycle, on the call where the counter first
      // reaches 400.
      if (overtimeTicks == 400)
       player.m_5661_(Component.m_237113_("\u00a7e\u00a7l[Overtime] \u00a7r\u00a76Binding Vow activated! Cursed Energy doubled!"), false);
     }
     // Values 400 to 519 advance by one and 520 goes back to 0, so the top tier lasts 121 calls
     // before the cycle restarts.
     if (overtimeTicks >= 520)
      entity.getPersistentData().m_128405_("nanami_overtime_ticks", 0);
     else
      entity.getPersistentData().m_128405_("nanami_overtime_ticks", overtimeTicks + 1);
    } else {
     entity.getPersistentData().m_128405_("nanami_overtime_ticks", overtimeTicks + 1);
    }
    if (level instanceof ServerLevel serverLevel) {
     // Particle timing uses gameTime from m_46467_ rather than the counter, and rotAngle advances
     // 0.12 rad per tick, which is 1.2 rad between two 10-tick ring bursts.
     long gameTime = level.m_46467_();
     double rotAngle = gameTime * 0.12;

     if (gameTime % 10 == 0) {
      for (int i = 0; i < 7; i++) {
       // Seven points spaced 2π/7 apart sit on a radius-1.3 ring turned by rotAngle, and their
       // height bobs by at most 0.1.
       double a = rotAngle + 2 * Math.PI * i / 7;
       serverLevel.m_8767_(ParticleTypes.f_123809_,
        x + Math.cos(a) * 1.3, y + 0.9 + Math.sin(gameTime * 0.08) * 0.1, z + Math.sin(a) * 1.3,
        1, 0.02, 0.03, 0.02, 0);
      }
     }

     // This burst is offset by 5 from the ring above, so the two never fall on the same tick.
     if (gameTime % 10 == 5) {
      double offset3 = 1.4959965017094252;
      for (int i = 0; i < 3; i++) {
       double a = rotAngle * 0.7 + offset3 + 2 * Math.PI * i / 3;
       serverLevel.m_8767_(ParticleTypes.f_123745_,
        x + Math.cos(a) * 0.9, y + 0.75, z + Math.sin(a) * 0.9,
        1, 0.02, 0.04, 0.02, 0);
      }
     }

     if (gameTime % 6 == 0) {
      double spark = Math.random() * Math.PI * 2;
      serverLevel.m_8767_(ParticleTypes.f_123797_,
       x + Math.cos(spark) * 0.6, y + 0.85, z + Math.sin(spark) * 0.6,
       1, 0.0, 0.0, 0.0, 0.03);
     }

     if (overtimeTicks >= 200 && overtimeTicks < 400) {
      if (gameTime % 8 == 0) {
       // progress runs from 0 to just under 1 across the band; for example, counter 300 gives 0.5,
       // count 1 + (int)1.5 = 2 and horizontal spread 0.275.
       double progress = (overtimeTicks - 200) / 200.0;
       int count = 1 + (int)(progress * 3);
       serverLevel.m_8767_(ParticleTypes.f_123808_,
        x, y + 1.0, z, count,
        0.2 + progress * 0.15, 0.25, 0.2 + progress * 0.15, 0.02);
      }
     }

     if (overtimeTicks >= 400) {
      SimpleParticleType nanami1 = JujutsucraftModParticleTypes.PARTICLE_NANAMI_1.get();
      SimpleParticleType cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK
       .get();

      if (gameTime % 2 == 0) {
       double spiralA = gameTime * 0.35;
       // Height climbs from 0.5 to 1.64 over each 20-tick cycle, because (gameTime % 20) / 20.0 *
       // 1.2 reaches 1.14 at remainder 19.
       serverLevel.m_8767_(ParticleTypes.f_123809_,
        x + Math.cos(spiralA) * 1.0, y + 0.5 + (gameTime % 20) / 20.0 * 1.2, z + Math.sin(spiralA) * 1.0,
        2, 0.06, 0.08, 0.06, 0.02);
      }

      if (gameTime % 6 == 0) {
       serverLevel.m_8767_(nanami1, x, y + 1.0, z, 2, 0.25, 0.3, 0.25, 0.03);
      }

      if (gameTime % 8 == 0) {
       for (int i = 0; i < 6; i++) {
        double a = rotAngle + 2 * Math.PI * i / 6;
        serverLevel.m_8767_(cursePowerBlue,
         x + Math.cos(a) * 1.6, y + 0.9, z + Math.sin(a) * 1.6,
         1, 0.03, 0.05, 0.03, 0.02);
       }
      }

      if (gameTime % 10 == 0) {
       serverLevel.m_8767_(ParticleTypes.f_123747_, x, y + 0.95, z, 1, 0.04, 0.04, 0.04, 0);
      }

      if (gameTime % 3 == 0) {
       double spark = Math.random() * Math.PI * 2;
       serverLevel.m_8767_(ParticleTypes.f_123797_,
        x + Math.cos(spark) * 0.5, y + 0.6 + Math.random() * 0.8, z + Math.sin(spark) * 0.5,
        2, 0.08, 0.12, 0.08, 0.06);
      }
     }

     // This band overlaps the last 50 values of the second tier, adding denser bursts every 4
     // ticks from counter 350 to 399.
     if (overtimeTicks >= 350 && overtimeTicks < 400) {
      if (gameTime % 4 == 0) {
       serverLevel.m_8767_(ParticleTypes.f_123808_,
        x, y + 1.0, z, 3, 0.3, 0.35, 0.3, 0.03);
      }
     }
    }

   }
  }
 }
}
