/*
 * Routes Forge entity and player events to ProjectionSorceryHelper, wrapping each handler in a
 * catch of Throwable that logs and continues, so a helper exception never reaches the event bus.
 * Living ticks go either to clone handling or to framed-target handling. Player ticks drive the
 * user logic in END phase. Melee hurt events may scale damage and then notify the helper. Target
 * changes onto clones are cancelled. Deaths, dimension changes and logouts forward cleanup.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.ProjectionSorceryHelper;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class ProjectionSorceryEvents {

   @SubscribeEvent
   public static void onLivingTick(LivingEvent.LivingTickEvent event) {
      try {
         LivingEntity living = event.getEntity();
         // Every living entity, every tick, goes to exactly one of the two tick methods.
         if (ProjectionSorceryHelper.isProjectionVisualClone(living)) {
            ProjectionSorceryHelper.tickProjectionClone(living);
         } else {
            ProjectionSorceryHelper.tickFramedTarget(living);
         }
      } catch (final Throwable throwable) {
         JujutsucraftaddonMod.LOGGER.error("JJKUR handler ProjectionSorceryEvents.onLivingTick failed (crash prevented)", throwable);
      }
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      try {
         // Only END-phase ticks reach the helper.
         if (event.phase != TickEvent.Phase.END) {
            return;
         }

         ProjectionSorceryHelper.tickProjectionUser(event.player);
      } catch (final Throwable throwable) {
         JujutsucraftaddonMod.LOGGER.error("JJKUR handler ProjectionSorceryEvents.onPlayerTick failed (crash prevented)", throwable);
      }
   }

   @SubscribeEvent
   public static void onAttackHit(LivingHurtEvent event) {
      try {
         LivingEntity damaged = event.getEntity();
         Entity target = damaged;
         // The target is the damaged entity; the source is the damage source's m_7639_ entity,
         // which may be null.
         Entity source = event.getSource().m_7639_();
         // A hit counts only with a non-null source, no self-damage, a level whose m_5776_ is
         // false, and a source that is a projection user.
         if (source != null && source != target && !source.m_9236_().m_5776_() && ProjectionSorceryHelper.isProjectionUser(source)) {
            // Scaling needs m_7640_ to equal the source, a damage type of f_268464_, and active
            // limitless acceleration. For example, amount 6 with multiplier 1.5 becomes 9.
            if (source instanceof LivingEntity living && event.getSource().m_7640_() == source && event.getSource().m_276093_(DamageTypes.f_268464_) && ProjectionSorceryHelper.isLimitlessAccelerationActive(living)) {
               event.setAmount(event.getAmount() * ProjectionSorceryHelper.getLimitlessAccelerationMeleeMultiplier(living));
            }

            // This runs on every qualifying hit, even when no multiplier applied, and only after
            // any scaling.
            ProjectionSorceryHelper.onProjectionMeleeHit(source.m_9236_(), target, source);
         }
      } catch (final Throwable throwable) {
         JujutsucraftaddonMod.LOGGER.error("JJKUR handler ProjectionSorceryEvents.onAttackHit failed (crash prevented)", throwable);
      }
   }

   @SubscribeEvent
   public static void onChangeTarget(LivingChangeTargetEvent event) {
      try {
         // Cancelling stops a mob from switching its target to a projection clone.
         if (!event.getEntity().m_9236_().m_5776_() && ProjectionSorceryHelper.isProjectionVisualClone(event.getNewTarget())) {
            event.setCanceled(true);
         }
      } catch (final Throwable throwable) {
         JujutsucraftaddonMod.LOGGER.error("JJKUR handler ProjectionSorceryEvents.onChangeTarget failed (crash prevented)", throwable);
      }
   }

   @SubscribeEvent
   public static void onLivingDeath(LivingDeathEvent event) {
      try {
         LivingEntity living = event.getEntity();
         if (!living.m_9236_().m_5776_()) {
            // Forwards deaths only when the level's m_5776_ is false.
            ProjectionSorceryHelper.onProjectionEntityDeath(living);
         }
      } catch (final Throwable throwable) {
         JujutsucraftaddonMod.LOGGER.error("JJKUR handler ProjectionSorceryEvents.onLivingDeath failed (crash prevented)", throwable);
      }
   }

   @SubscribeEvent
   public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      try {
         if (!event.getEntity().m_9236_().m_5776_()) {
            ProjectionSorceryHelper.onLimitlessAccelerationDimensionChanged(event.getEntity());
         }
      } catch (final Throwable throwable) {
         JujutsucraftaddonMod.LOGGER.error("JJKUR handler ProjectionSorceryEvents.onPlayerChangedDimension failed (crash prevented)", throwable);
      }
   }

   @SubscribeEvent
   public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
      try {
         if (!event.getEntity().m_9236_().m_5776_()) {
            // Logout reuses the dimension-change handler, so both events trigger the same
            // limitless-acceleration cleanup.
            ProjectionSorceryHelper.onLimitlessAccelerationDimensionChanged(event.getEntity());
         }
      } catch (final Throwable throwable) {
         JujutsucraftaddonMod.LOGGER.error("JJKUR handler ProjectionSorceryEvents.onPlayerLoggedOut failed (crash prevented)", throwable);
      }
   }
}
