/*
 * Starts the next fight of a player's Gojo awakening quest by spawning the enemies for the current
 * stage next to them. It only proceeds for a player whose base or addon variables hold technique 2
 * in either slot, who has the Six Eyes effect, whose clan is "Gojo", and for whom
 * QuestWipGuard.blocked is false. GojoQuest picks the stage: 0 through 3 each spawn their own
 * enemies, 4 or more only reports completion. A successful spawn sets a cooldown in game time; the
 * stage itself is not advanced here.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.QuestWipGuard;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class AwakeningQuestSpawnProcedure {
   public static void execute(LevelAccessor world, Entity entity) {
      if (world != null && entity != null) {
         if (!(entity instanceof Player)) {
            return;
         }
         if (QuestWipGuard.blocked(entity)) {
            return;
         }

         // Both variable sets fall back to fresh default objects when the capability is absent, so
         // the checks below read defaults instead of failing.
         JujutsucraftaddonModVariables.PlayerVariables addonVars = entity
            .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
         JujutsucraftModVariables.PlayerVariables jjcVars = entity
            .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());

         boolean hasGojoCt = jjcVars.PlayerCurseTechnique == 2 || jjcVars.PlayerCurseTechnique2 == 2;
         boolean hasSixEyes = entity instanceof LivingEntity le && le.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get());
         if (!(hasGojoCt && hasSixEyes) || !"Gojo".equals(addonVars.Clans)) {
            return;
         }

         double gojoQuest = addonVars.GojoQuest;
         // Stage 4 and above counts as finished; the message is sent only on the server side so it
         // is not shown twice.
         if (gojoQuest >= 4) {
            if (entity instanceof Player p && !p.m_9236_().m_5776_()) {
               p.m_5661_(Component.m_237113_("Gojo quest already completed"), false);
            }
            return;
         }

         if (world instanceof ServerLevel sl) {
            long now = sl.m_46467_();
            // GojoQuestCooldown holds an absolute game time in ticks; the remaining ticks are
            // rounded up to whole seconds at 20 ticks per second, e.g. 30 ticks left gives 1.5,
            // shown as "2s".
            if (now < (long) addonVars.GojoQuestCooldown) {
               int secondsLeft = (int) Math.ceil((addonVars.GojoQuestCooldown - now) / 20.0);
               if (entity instanceof Player p && !p.m_9236_().m_5776_()) {
                  p.m_5661_(Component.m_237113_("Cooldown: " + secondsLeft + "s"), false);
               }
               return;
            }

            // Default spawn point is 4 blocks along +Z from the player; stage 2 uses its own four
            // points instead.
            BlockPos spawnPos = BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_() + 4);
            boolean spawned = false;

            if (gojoQuest == 0) {
               var e = JujutsucraftModEntities.FUSHIGURO_TOJI.get()
                  .m_262496_(sl, spawnPos, MobSpawnType.MOB_SUMMONED);
               if (e != null) {
                  // Marks the stage 0 enemy with a persistent flag, presumably so other code can
                  // recognise it.
                  e.getPersistentData().m_128379_("GojoQuestTarget", true);
                  spawned = true;
               }
            } else if (gojoQuest == 1) {
               var e = JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get()
                  .m_262496_(sl, spawnPos, MobSpawnType.MOB_SUMMONED);
               spawned = e != null;
            } else if (gojoQuest == 2) {
               var e1 = JujutsucraftModEntities.JOGO.get()
                  .m_262496_(sl, BlockPos.m_274561_(entity.m_20185_() + 4, entity.m_20186_(), entity.m_20189_()),
                     MobSpawnType.MOB_SUMMONED);
               var e2 = JujutsucraftModEntities.HANAMI.get()
                  .m_262496_(sl, BlockPos.m_274561_(entity.m_20185_() - 4, entity.m_20186_(), entity.m_20189_()),
                     MobSpawnType.MOB_SUMMONED);
               var e3 = JujutsucraftModEntities.MAHITO.get()
                  .m_262496_(sl, BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_() + 4),
                     MobSpawnType.MOB_SUMMONED);
               var e4 = JujutsucraftModEntities.DAGON.get()
                  .m_262496_(sl, BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_() - 4),
                     MobSpawnType.MOB_SUMMONED);
               // Stage 2 counts as spawned if any one of the four enemies appeared. A non-integer
               // GojoQuest such as 0.5 matches no branch, leaves spawned false and produces the
               // failure message.
               spawned = e1 != null || e2 != null || e3 != null || e4 != null;
            } else if (gojoQuest == 3) {
               var e = JujutsucraftModEntities.SUKUNA_PERFECT.get()
                  .m_262496_(sl, spawnPos, MobSpawnType.MOB_SUMMONED);
               spawned = e != null;
            }

            if (spawned) {
               entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                  .ifPresent(c -> {
                     // 6000 ticks is 300 seconds. The write uses ifPresent, so without the
                     // capability no cooldown is stored.
                     c.GojoQuestCooldown = now + 6000;
                     c.syncPlayerVariables(entity);
                  });
            } else if (entity instanceof Player p && !p.m_9236_().m_5776_()) {
               p.m_5661_(Component.m_237113_("Spawn failed. Try in a different location."), false);
            }
         }
      }
   }
}
