/*
 * Starts a one-time boss trial for a Fushiguro-clan player on the server. If the trial is already
 * completed or already running, it refuses with a chat message. Otherwise it spawns a Toji mob
 * four blocks along the z axis from the player, links mob and player by UUID in persistent data,
 * strengthens the mob and marks the trial active. Nothing here sets the completion flag or clears
 * the active one.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.QuestStateService;

import java.util.Objects;

import net.mcreator.jujutsucraft.entity.FushiguroTojiEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class RejectedZeninQuestProcedure {
   /**
    * Persistent-data key names; the body repeats these same strings as literals, so renaming one
    * means changing both places.
    */
   public static final String ACTIVE_KEY = "JJKU_RejectedZeninQuestActive";
   public static final String OWNER_KEY = "RejectedZeninQuestOwner";
   public static final String TARGET_UUID_KEY = "RejectedZeninQuestTargetUUID";

   public static void execute(LevelAccessor world, Entity entity) {
      if (entity instanceof Player player && world instanceof ServerLevel serverLevel) {
         // A missing capability falls back to a fresh default PlayerVariables, so the guards below
         // compare against defaults rather than throwing.
         JujutsucraftaddonModVariables.PlayerVariables addonVars = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
         if (!"Fushiguro".equals(addonVars.Clans)) {
            if (!player.m_9236_().m_5776_()) {
               player.m_5661_(Component.m_237113_("Need Fushiguro clan"), false);
            }

            return;
         }

         if (addonVars.RejectedZeninQuestComplete) {
            if (!player.m_9236_().m_5776_()) {
               player.m_5661_(Component.m_237113_("Rejected Zenin quest already completed"), false);
            }

            return;
         }

         // While the active flag is set no further mob is spawned, so repeated calls cannot stack
         // quest mobs.
         if (player.getPersistentData().m_128471_("JJKU_RejectedZeninQuestActive")) {
            if (!player.m_9236_().m_5776_()) {
               player.m_5661_(Component.m_237113_("Kill quest Toji to finish Rejected Zenin"), false);
            }

            return;
         }

         // The position is the block containing the player's coordinates with z raised by 4; the
         // spawn call can return null, hence the guard below.
         FushiguroTojiEntity toji = (FushiguroTojiEntity)((EntityType)JujutsucraftModEntities.FUSHIGURO_TOJI.get())
            .m_262496_(serverLevel, BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 4.0), MobSpawnType.MOB_SUMMONED);
         if (toji != null) {
            // The mob stores a target flag and its owner's UUID string, and the player stores the
            // mob's UUID string, so each side can later be matched to the other.
            toji.getPersistentData().m_128379_("RejectedZeninQuestTarget", true);
            toji.getPersistentData().m_128359_("RejectedZeninQuestOwner", player.m_20149_());
            player.getPersistentData().m_128359_("RejectedZeninQuestTargetUUID", toji.m_20149_());
            if (toji instanceof LivingEntity) {
               ((LivingEntity)toji).m_6593_(Component.m_237113_("Rejected Zenin Trial: Toji"));
               ((LivingEntity)toji).m_20340_(true);
            }

            buffQuestToji(toji, player);
         }

         player.getPersistentData().m_128379_("JJKU_RejectedZeninQuestActive", true);
         if (player instanceof ServerPlayer serverPlayer) {
            QuestStateService.refresh(serverPlayer);
         }

         if (!player.m_9236_().m_5776_()) {
            player.m_5661_(Component.m_237113_("Rejected Zenin trial started: kill the buffed Toji"), false);
         }
      }
   }

   /**
    * Raises the mob's base attributes, refills its health, adds three long hidden effects and aims
    * it at the owner; a boolean tag records that the buff ran.
    */
   private static void buffQuestToji(Entity toji, Player owner) {
      if (toji instanceof LivingEntity living) {
         toji.getPersistentData().m_128379_("RejectedZeninQuestBuffed", true);
         // Each attribute changes only when the mob has it and the lookup is non-null, so a
         // missing one is skipped rather than throwing; setting the base value overwrites the
         // previous base instead of adding to it, so the values 1200, 35, 30, 10, 0.38 and 1.0 are
         // absolute.
         if (living.m_21204_().m_22171_(Objects.requireNonNull(Attributes.f_22276_))
            && living.m_21051_(Objects.requireNonNull(Attributes.f_22276_)) != null) {
            Objects.requireNonNull(living.m_21051_(Objects.requireNonNull(Attributes.f_22276_)))
               .m_22100_(1200.0);
            // Health is set to the new maximum afterwards; otherwise the mob would keep its
            // earlier health under the raised cap.
            living.m_21153_(living.m_21233_());
         }

         if (living.m_21204_().m_22171_(Objects.requireNonNull(Attributes.f_22281_))
            && living.m_21051_(Objects.requireNonNull(Attributes.f_22281_)) != null) {
            Objects.requireNonNull(living.m_21051_(Objects.requireNonNull(Attributes.f_22281_)))
               .m_22100_(35.0);
         }

         if (living.m_21204_().m_22171_(Objects.requireNonNull(Attributes.f_22284_))
            && living.m_21051_(Objects.requireNonNull(Attributes.f_22284_)) != null) {
            Objects.requireNonNull(living.m_21051_(Objects.requireNonNull(Attributes.f_22284_)))
               .m_22100_(30.0);
         }

         if (living.m_21204_().m_22171_(Objects.requireNonNull(Attributes.f_22285_))
            && living.m_21051_(Objects.requireNonNull(Attributes.f_22285_)) != null) {
            Objects.requireNonNull(living.m_21051_(Objects.requireNonNull(Attributes.f_22285_)))
               .m_22100_(10.0);
         }

         if (living.m_21204_().m_22171_(Objects.requireNonNull(Attributes.f_22279_))
            && living.m_21051_(Objects.requireNonNull(Attributes.f_22279_)) != null) {
            Objects.requireNonNull(living.m_21051_(Objects.requireNonNull(Attributes.f_22279_)))
               .m_22100_(0.38);
         }

         if (living.m_21204_().m_22171_(Objects.requireNonNull(Attributes.f_22278_))
            && living.m_21051_(Objects.requireNonNull(Attributes.f_22278_)) != null) {
            Objects.requireNonNull(living.m_21051_(Objects.requireNonNull(Attributes.f_22278_)))
               .m_22100_(1.0);
         }

         if (!living.m_9236_().m_5776_()) {
            // 18000 ticks is 15 minutes at 20 ticks per second; amplifiers 2 and 1 mean levels III
            // and II, and the two false flags make each effect non-ambient with hidden particles.
            living.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19600_), 18000, 2, false, false));
            living.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19596_), 18000, 1, false, false));
            living.m_7292_(new MobEffectInstance(Objects.requireNonNull(MobEffects.f_19606_), 18000, 1, false, false));
         }

         // Only a Mob has a target, so another LivingEntity gets the buffs but is not turned
         // toward the owner.
         if (living instanceof Mob mob) {
            mob.m_6710_(owner);
            mob.m_21561_(true);
         }
      }
   }
}
