/*
 * Replaces the guard-start procedure outright: the head injection cancels the original body on
 * every call and then runs its own version of the logic. Guard is refused for null entities,
 * entities inside a hostile domain per DomainGuardRules, living entities with SOKA_MONA,
 * non-living entities, and players in creative or spectator mode. Past those gates, an entity with
 * no CURSED_TECHNIQUE effect and a "skill" value of 0 may get an amplifier-1 guard, plus a random
 * animation when PRAYER_SONG is active. It then always receives a 40-tick guard cooldown and a
 * 10-tick base guard, unless PRESS_M with reverse technique or FALLING_BLOSSOM_EMOTION aborts the
 * whole call first.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.DomainGuardRules;
import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.StartGuardProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
    value = StartGuardProcedure.class,
    priority = 1000000
)
public abstract class GuardEffectStartedappliedProcedureMixin {
   /**
    * Used only by the anonymous game-mode checks below, for a Player that is not a ServerPlayer;
    * JjkuClientProxy answers in that case.
    */
   private static boolean isClientMode(Player player, GameType mode) {
      return JjkuClientProxy.checkGameMode(player, mode);
   }

   @Inject(at = {@At("HEAD")}, method = {"execute"}, remap = false, cancellable = true)
   private static void execute(LevelAccessor world, Entity entity, CallbackInfo ci) {
      // Cancelling first means the original StartGuardProcedure body never runs, including on
      // every early return below, so this method carries the whole guard logic.
      ci.cancel();
      if (entity == null) {
         return;
      }

      // A hostile domain suppresses guard entirely, so neither a guard nor a cooldown is applied
      // on this call.
      if (DomainGuardRules.isGuardSuppressedByHostileDomain(entity)) {
         return;
      }

      // animation_num stays 0 unless PRAYER_SONG is active, and that decides later whether an
      // animation plays; tick becomes the duration of the amplifier-1 guard.
      double animation_num = 0.0;
      double tick = 0.0;
      // Outer gate: the entity must be living without SOKA_MONA, and a player must be neither
      // creative nor spectator; any other entity type skips everything.
      if ((entity instanceof LivingEntity _livEnt5 && !_livEnt5.m_21023_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.SOKA_MONA.get())))
         && (
            !(entity instanceof Player)
               || !new Object() {
                  // A ServerPlayer's mode is read from its f_8941_ field; a Player whose level
                  // passes the m_5776_ check is asked through isClientMode; any other entity
                  // counts as not in that mode.
                  public boolean checkGamemode(Entity ent) {
                     if (ent instanceof ServerPlayer _serverPlayer4) {
                        return _serverPlayer4.f_8941_.m_9290_() == GameType.CREATIVE;
                     } else if (ent.m_9236_().m_5776_() && ent instanceof Player _plr3) {
                        return GuardEffectStartedappliedProcedureMixin.isClientMode(_plr3, GameType.CREATIVE);
                     } else {
                        return false;
                     }
                  }
               }
               .checkGamemode(entity)
               && !new Object() {
                  public boolean checkGamemode(Entity ent) {
                     if (ent instanceof ServerPlayer _serverPlayer4) {
                        return _serverPlayer4.f_8941_.m_9290_() == GameType.SPECTATOR;
                     } else if (ent.m_9236_().m_5776_() && ent instanceof Player _plr3) {
                        return GuardEffectStartedappliedProcedureMixin.isClientMode(_plr3, GameType.SPECTATOR);
                     } else {
                        return false;
                     }
                  }
               }
               .checkGamemode(entity)
         )
      ) {
         // Proceeds only with no CURSED_TECHNIQUE effect and a persistent "skill" value of exactly
         // 0.
         if (
            (!(entity instanceof LivingEntity _livEnt17) || !_livEnt17.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())))
               && entity.getPersistentData().m_128459_("skill") == 0.0
         ) {
            // Holding PRESS_M under REVERSE_CURSED_TECHNIQUE returns before any effect is added,
            // so no cooldown is set either.
            if (
               entity instanceof LivingEntity _livEnt25
                  && _livEnt25.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()))
                  && entity.getPersistentData().m_128471_("PRESS_M")
            ) {
               return;
            }

            // FALLING_BLOSSOM_EMOTION also returns with no guard and no cooldown.
            if (entity instanceof LivingEntity _livEnt29 && _livEnt29.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get()))) {
               return;
            }

            // The timed guard needs both DAMAGE_EFFECT and COOLDOWN_TIME_GUARD absent; the
            // cooldown and base guard further down are added either way.
            if (
               (
                     !(entity instanceof LivingEntity _livEnt30) || !_livEnt30.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DAMAGE_EFFECT.get()))
                  )
                  && (
                     !(entity instanceof LivingEntity _livEnt31) || !_livEnt31.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()))
                  )
            ) {
               if (entity instanceof LivingEntity _livEnt47 && _livEnt47.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.PRAYER_SONG.get()))) {
                  tick = 15.0;
                  // Math.random()*4 lies in [0,4), so ceil gives 1 to 4, or 0 only on an exact 0.0
                  // draw; animation_num is then -14 to -11, or -15. For example, a draw of 0.6
                  // gives ceil(2.4) = 3 and an animation_num of -12.
                  animation_num = Math.round(-15.0 + Math.ceil(Math.random() * 4.0));
               } else {
                  tick = 10.0;
               }

               // Without PRAYER_SONG, animation_num is 0, so no attributes are written and
               // PlayAnimationProcedure is not called.
               if (animation_num != 0.0) {
                  if (entity instanceof LivingEntity _entity) {
                     // ANIMATION_1 is written only when the attribute map supports it, while
                     // ANIMATION_2 is reset to 0, both before PlayAnimationProcedure reads the
                     // entity.
                     if (
                        _entity.m_21204_()
                           .m_22171_(Objects.requireNonNull(JujutsucraftModAttributes.ANIMATION_1.get()))
                           && _entity.m_21051_(Objects.requireNonNull(JujutsucraftModAttributes.ANIMATION_1.get())) != null
                     ) {
                        _entity.m_21051_(Objects.requireNonNull(JujutsucraftModAttributes.ANIMATION_1.get())).m_22100_(animation_num);
                     }

                     AttributeInstance animation2 = _entity.m_21051_(JujutsucraftModAttributes.ANIMATION_2.get());
                     if (animation2 != null) {
                        animation2.m_22100_(0.0);
                     }
                  }

                  PlayAnimationProcedure.execute(world, entity);
               }

               // Amplifier-1 guard lasting tick ticks, 15 under PRAYER_SONG and 10 otherwise; it
               // is skipped when the level passes the m_5776_ check.
               if (entity instanceof LivingEntity _livEnt64 && !_livEnt64.m_9236_().m_5776_()) {
                  _livEnt64.m_7292_(
                     new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.GUARD.get()), (int)tick, 1, false, false)
                  );
               }
            }

            // The 40-tick guard cooldown is added whenever the skill gate passed, even when
            // DAMAGE_EFFECT or an existing cooldown blocked the timed guard above.
            if (entity instanceof LivingEntity _livEnt71 && !_livEnt71.m_9236_().m_5776_()) {
               _livEnt71.m_7292_(
                  new MobEffectInstance(
                     Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()), 40, 0, false, false
                  )
               );
            }

            // Added after the amplifier-1 guard within the same call, so both effects reach the
            // entity's effect-adding logic in that order.
            if (entity instanceof LivingEntity _livEnt78 && !_livEnt78.m_9236_().m_5776_()) {
               _livEnt78.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.GUARD.get()), 10, 0, false, false));
            }
         }
      }
   }
}
