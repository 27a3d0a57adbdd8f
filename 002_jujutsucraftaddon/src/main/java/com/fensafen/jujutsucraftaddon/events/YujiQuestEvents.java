/*
 * Runs a twenty-step Yuji questline whose position is the YujiQuestStage player variable.
 * handleButtonAction starts whatever the current stage needs by hand: timed survival trials
 * tracked by persistent-data flags and deadlines, or boss trials that spawn a tagged target mob
 * with escorts. runQuestStageTick checks each stage's goal and moves forward through advance, and
 * recordDeathProgress feeds the kill counters. Most goals are measured against a baseline captured
 * when a stage or trial begins, held either in YujiQuestMetricBase or in per-trial persistent-data
 * keys, and clearQuestTarget wipes those keys along with the per-player boss bar kept in a static
 * map. The public getters turn the same state into title, arc, reward, accent, progress percentage
 * and checklist lines, and setQuest pushes them to QuestStateService.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.QuestDisplaySource;
import com.fensafen.jujutsucraftaddon.util.QuestStateService;
import com.fensafen.jujutsucraftaddon.util.YujiQuestSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class YujiQuestEvents {
   /**
    * Persistent-data keys for the two timed survival trials. The Active flag marks a running
    * trial. The Deadline key holds the level time at which the trial ends: start time plus 1200
    * for Pain Tolerance, plus 900 for The Pit.
    */
   private static final String Q2_ACTIVE_KEY = "JJKU_YujiQ2Active";
   private static final String Q2_DEADLINE_KEY = "JJKU_YujiQ2Deadline";
   private static final String Q6_ACTIVE_KEY = "JJKU_YujiQ6Active";
   private static final String Q6_DEADLINE_KEY = "JJKU_YujiQ6Deadline";
   /**
    * Stage N means N quests are complete.
    */
   private static final int QUEST_NOT_STARTED = 0;
   private static final int QUEST_Q1_COMPLETE = 1;
   private static final int QUEST_Q2_COMPLETE = 2;
   private static final int QUEST_Q3_COMPLETE = 3;
   private static final int QUEST_Q4_COMPLETE = 4;
   private static final int QUEST_Q5_COMPLETE = 5;
   private static final int QUEST_Q6_COMPLETE = 6;
   private static final int QUEST_Q7_COMPLETE = 7;
   private static final int QUEST_Q8_COMPLETE = 8;
   private static final int QUEST_Q9_COMPLETE = 9;
   private static final int QUEST_Q10_COMPLETE = 10;
   private static final int QUEST_Q11_COMPLETE = 11;
   private static final int QUEST_Q12_COMPLETE = 12;
   private static final int QUEST_Q13_COMPLETE = 13;
   private static final int QUEST_Q14_COMPLETE = 14;
   private static final int QUEST_Q15_COMPLETE = 15;
   private static final int QUEST_Q16_COMPLETE = 16;
   private static final int QUEST_Q17_COMPLETE = 17;
   private static final int QUEST_Q18_COMPLETE = 18;
   private static final int QUEST_Q19_COMPLETE = 19;
   private static final int QUEST_Q20_COMPLETE = 20;
   /**
    * Persistent-data keys for the boss trials of stages 16 to 19. Each Phase key holds the fight
    * phase, seeded at 1 and raised step by step by the tick*Phase methods. Each Base key holds a
    * counter value captured beforehand, and the progress helpers count the current value minus
    * that base. clearQuestTarget removes every one of these keys.
    */
   private static final String Q17_PHASE_KEY = "JJKU_YujiQ17Phase";
   private static final String Q17_BF_BASE_KEY = "JJKU_YujiQ17BlackFlashBase";
   private static final String Q17_PB_BASE_KEY = "JJKU_YujiQ17PiercingBase";
   private static final String Q18_PHASE_KEY = "JJKU_YujiQ18Phase";
   private static final String Q18_HYBRID_BASE_KEY = "JJKU_YujiQ18HybridBase";
   private static final String Q18_BF_BASE_KEY = "JJKU_YujiQ18BlackFlashBase";
   private static final String Q19_PHASE_KEY = "JJKU_YujiQ19Phase";
   private static final String Q19_HYBRID_BASE_KEY = "JJKU_YujiQ19HybridBase";
   private static final String Q19_SOUL_BASE_KEY = "JJKU_YujiQ19SoulBase";
   private static final String Q19_BF_KILL_BASE_KEY = "JJKU_YujiQ19BlackFlashKillBase";
   private static final String Q20_PHASE_KEY = "JJKU_YujiQ20Phase";
   private static final String Q20_PB_BASE_KEY = "JJKU_YujiQ20PiercingBase";
   private static final String Q20_SLICE_BASE_KEY = "JJKU_YujiQ20SliceBase";
   private static final String Q20_BF_KILL_BASE_KEY = "JJKU_YujiQ20BlackFlashKillBase";
   private static final String Q20_HYBRID_BASE_KEY = "JJKU_YujiQ20HybridBase";
   private static final String Q20_SOUL_BASE_KEY = "JJKU_YujiQ20SoulBase";
   /**
    * The owner and kind keys are written onto the spawned target mob's own persistent data. The
    * deadline key is written onto the player's persistent data as a double holding an absolute
    * level time.
    */
   private static final String TARGET_OWNER_KEY = "YujiQuestOwner";
   private static final String TARGET_KIND_KEY = "YujiQuestKind";
   private static final String TARGET_DEADLINE_KEY = "JJKU_YujiQuestDeadline";
   /**
    * One boss bar per player UUID, created lazily by updateTrialBossBar and removed by
    * clearBossBar. As a static map it is shared by every player on the server and lives only in
    * memory.
    */
   private static final Map<UUID, ServerBossEvent> TRIAL_BOSS_BARS = new HashMap<>();

   private YujiQuestEvents() {
   }

   /**
    * Entry point for a quest card click; only a ServerPlayer on the Yuji path gets past the guard.
    * Stages 1, 5 and 16 to 19 start their trial, stage 3 advances straight to stage 4, and stages
    * 0, 2, 4 and 13 refresh the display and report progress. Every other stage takes the default
    * branch. When the capability is absent, ifPresent skips the lambda and the click does nothing.
    */
   public static void handleButtonAction(Player player) {
      if (!(player instanceof ServerPlayer serverPlayer) || !YujiQuestSystem.isYujiPath(serverPlayer)) {
         return;
      }

      // nnCap only checks that the capability object itself is non-null; the player may still lack
      // the capability, in which case the lambda is not run.
      serverPlayer.getCapability(nnCap(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
         .ifPresent(
            vars -> {
               int stage = stage(vars);
               switch (stage) {
                  case QUEST_NOT_STARTED:
                     setQuest(serverPlayer, vars, title(stage), description(stage));
                     send(serverPlayer, "Yuji questline started", false);
                     break;
                  case QUEST_Q1_COMPLETE:
                     startPainTolerance(serverPlayer, vars);
                     break;
                  case QUEST_Q2_COMPLETE:
                     setQuest(serverPlayer, vars, title(stage), description(stage));
                     // The counter is cast to int for the message, so a value of 4.0 prints as
                     // "4/5".
                     send(serverPlayer, "First Pulse progress: " + (int)vars.YujiPulseKills + "/5", false);
                     break;
                  case QUEST_Q3_COMPLETE:
                     unlockDivergentFist(serverPlayer, vars);
                     break;
                  case QUEST_Q4_COMPLETE:
                     setQuest(serverPlayer, vars, title(stage), description(stage));
                     send(serverPlayer, "Divergent Fist progress: " + (int)vars.YujiDivergentKills + "/25", false);
                     break;
                  case QUEST_Q5_COMPLETE:
                     startPitTrial(serverPlayer, vars);
                     break;
                  case QUEST_Q13_COMPLETE:
                     // Each click re-baselines the Blood Awakening count, so the stage 13 goal of
                     // three completions counts from this press. The sync comes before setQuest so
                     // the rebuilt display measures from the new base.
                     vars.YujiQuestMetricBase = vars.YujiBloodAwakeningCompletions;
                     vars.syncPlayerVariables(serverPlayer);
                     setQuest(serverPlayer, vars, title(stage), description(stage));
                     send(serverPlayer, "Blood Awakening arc started", false);
                     break;
                  case QUEST_Q16_COMPLETE:
                     startBloodGodTrial(serverPlayer, vars);
                     break;
                  case QUEST_Q17_COMPLETE:
                     startHybridGauntletTrial(serverPlayer, vars);
                     break;
                  case QUEST_Q18_COMPLETE:
                     startSoloSpecialGradeTrial(serverPlayer, vars);
                     break;
                  case QUEST_Q19_COMPLETE:
                     startFinalMasteryTrial(serverPlayer, vars);
                     break;
                  // Stages 6 to 12, 14, 15 and 20 or above advance on counters checked in
                  // runQuestStageTick rather than on a click, so here the click only refreshes the
                  // display.
                  default:
                     setQuest(serverPlayer, vars, title(stage), description(stage));
                     send(serverPlayer, "Yuji quest is already active", false);
               }
            }
         );
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
   }

   @SubscribeEvent
   public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
   }

   @SubscribeEvent
   public static void onEntityDeath(LivingDeathEvent event) {
   }

   /**
    * Public access to the stage table. Any stage outside 0 to 19, including a negative one, gets
    * the questline-complete entry from stageData.
    */
   public static String getQuestTitle(int stage) {
      return title(stage);
   }

   public static String getQuestDescription(int stage) {
      return description(stage);
   }

   /**
    * The description of the player's current stage, as the quest HUD and the quest tab show it,
    * followed by one "[x] " (met) or "[ ] " (not yet) line per requirement.
    */
   public static String getQuestDisplayDescription(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      Component[] requirements = getQuestRequirements(player, vars);
      boolean[] states = getQuestStates(player, vars);
      StringBuilder text = new StringBuilder(description(stage(vars)));
      // Requirements and states come from parallel switches, but their lengths differ at stages
      // 16, 18 and 19 (three requirements, two states). The i < states.length test avoids reading
      // past the states array and shows the third line as not met.
      for (int i = 0; i < requirements.length; i++)
         text.append(i < states.length && states[i] ? "\n[x] " : "\n[ ] ").append(requirements[i].getString());
      return text.toString();
   }

   /**
    * During a running trial the accent is picked by stage group. The survival trial stages 1 and 5
    * share one value, the boss trial stages 16 to 19 share another, and any other stage gets a
    * third. With no trial running, the stage's own accent from stageData is used. The ints are
    * passed unchanged to the display.
    */
   public static int getHudAccentColor(int stage, boolean activeTrial) {
      if (activeTrial) {
         int color;
         switch (stage) {
            case QUEST_Q1_COMPLETE:
            case QUEST_Q5_COMPLETE:
               color = -1801905;
               break;
            case QUEST_Q16_COMPLETE:
            case QUEST_Q17_COMPLETE:
            case QUEST_Q18_COMPLETE:
            case QUEST_Q19_COMPLETE:
               color = -30882;
               break;
            default:
               color = -1938885;
         }
         return color;
      }
      return stageData(stage).accentColor();
   }

   /**
    * Groups stages into five arcs by hand. Stage 20, the finished questline, still reports Arc 5;
    * only stages above 20 or below 0 fall to the generic name.
    */
   public static String getArcName(int stage) {
      String arcName;
      switch (stage) {
         case QUEST_NOT_STARTED:
         case QUEST_Q1_COMPLETE:
         case QUEST_Q2_COMPLETE:
         case QUEST_Q3_COMPLETE:
            arcName = "Arc 1 - Awakening";
            break;
         case QUEST_Q4_COMPLETE:
         case QUEST_Q5_COMPLETE:
         case QUEST_Q6_COMPLETE:
         case QUEST_Q7_COMPLETE:
            arcName = "Arc 2 - Combat Training";
            break;
         case QUEST_Q8_COMPLETE:
         case QUEST_Q9_COMPLETE:
         case QUEST_Q10_COMPLETE:
         case QUEST_Q11_COMPLETE:
         case QUEST_Q12_COMPLETE:
            arcName = "Arc 3 - Black Flash";
            break;
         case QUEST_Q13_COMPLETE:
         case QUEST_Q14_COMPLETE:
         case QUEST_Q15_COMPLETE:
         case QUEST_Q16_COMPLETE:
            arcName = "Arc 4 - Blood Awakening";
            break;
         case QUEST_Q17_COMPLETE:
         case QUEST_Q18_COMPLETE:
         case QUEST_Q19_COMPLETE:
         case QUEST_Q20_COMPLETE:
            arcName = "Arc 5 - Mastery";
            break;
         default:
            arcName = "Yuji Progression";
      }
      return arcName;
   }

   /**
    * Reward line for the quest being worked on, so stage 0 previews the reward of quest 1. At
    * stage 20 and above it is the completion text.
    */
   public static String getNextRewardPreview(int stage) {
      return stageData(stage).reward();
   }

   /**
    * Returns a percentage for the current stage, capped at 100 by Math.min at each counting stage.
    * Counter stages divide the gain by the goal; for example, stage 4 with 10 Divergent kills
    * gives 10 * 100 / 25 = 40. Stages 3 and 20 and above report a full 100 because nothing there
    * is counted.
    */
   public static double getQuestProgress(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      int stage = stage(vars);
      double progress;
      switch (stage) {
         case QUEST_NOT_STARTED:
            progress = Math.min(100.0, vars.YujiFistKills * 100.0 / 20.0);
            break;
         case QUEST_Q1_COMPLETE:
            // Survival progress is elapsed time over trial length. The deadline minus 1200
            // recovers the start time, so 600 ticks after the start gives 600 * 100 / 1200 = 50.
            // With no trial running the value is 0.
            progress = player.getPersistentData().m_128471_("JJKU_YujiQ2Active")
               ? Math.min(
                  100.0,
                  (double)(player.m_9236_().m_46467_() - (player.getPersistentData().m_128454_("JJKU_YujiQ2Deadline") - 1200L))
                     * 100.0
                     / 1200.0
               )
               : 0.0;
            break;
         case QUEST_Q2_COMPLETE:
            progress = Math.min(100.0, vars.YujiPulseKills * 100.0 / 5.0);
            break;
         case QUEST_Q3_COMPLETE:
            progress = 100.0;
            break;
         case QUEST_Q4_COMPLETE:
            progress = Math.min(100.0, vars.YujiDivergentKills * 100.0 / 25.0);
            break;
         case QUEST_Q5_COMPLETE:
            // Same elapsed-time scheme with a 900-tick trial: 450 ticks after the start gives 450
            // * 100 / 900 = 50.
            progress = player.getPersistentData().m_128471_("JJKU_YujiQ6Active")
               ? Math.min(
                  100.0,
                  (double)(player.m_9236_().m_46467_() - (player.getPersistentData().m_128454_("JJKU_YujiQ6Deadline") - 900L)) * 100.0 / 900.0
               )
               : 0.0;
            break;
         case QUEST_Q6_COMPLETE:
            // From stage 6 on, most goals are relative: the counter minus YujiQuestMetricBase,
            // captured when the stage was entered. For example, 37 perfect guards over a base of
            // 30 gives 7 * 100 / 10 = 70.
            progress = Math.min(100.0, (double)(vars.YujiPerfectGuards - vars.YujiQuestMetricBase) * 100.0 / 10.0);
            break;
         case QUEST_Q7_COMPLETE:
            progress = Math.min(100.0, (double)(vars.CursedSpiritsKilled - vars.YujiQuestMetricBase) * 100.0 / 20.0);
            break;
         case QUEST_Q8_COMPLETE:
            // The goal is a single Black Flash, so the gain is multiplied by 100 with no divisor;
            // one or more gives the capped 100.
            progress = Math.min(100.0, (double)(vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase) * 100.0);
            break;
         case QUEST_Q9_COMPLETE:
            progress = Math.min(100.0, (double)(vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase) * 100.0 / 5.0);
            break;
         case QUEST_Q10_COMPLETE:
            progress = Math.min(100.0, (double)(vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase) * 100.0 / 8.0);
            break;
         case QUEST_Q11_COMPLETE:
            progress = Math.min(100.0, (double)(vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase) * 100.0 / 20.0);
            break;
         case QUEST_Q12_COMPLETE:
            progress = Math.min(100.0, (double)(vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase) * 100.0 / 30.0);
            break;
         case QUEST_Q13_COMPLETE:
            progress = Math.min(100.0, (double)(vars.YujiBloodAwakeningCompletions - vars.YujiQuestMetricBase) * 100.0 / 3.0);
            break;
         case QUEST_Q14_COMPLETE:
            // Stages 14 and 15 read lifetime counters with no baseline, so uses and hits made
            // before reaching the stage already count toward it.
            progress = Math.min(100.0, vars.YujiSlicingExorcismUses * 100.0 / 30.0);
            break;
         case QUEST_Q15_COMPLETE:
            progress = Math.min(100.0, vars.YujiPiercingBloodHits * 100.0 / 10.0);
            break;
         case QUEST_Q16_COMPLETE:
            // The boss trial stages delegate to weighted helpers that mix the fight phase with
            // capped counter gains.
            progress = Math.min(100.0, bloodGodProgress(player, vars));
            break;
         case QUEST_Q17_COMPLETE:
            progress = Math.min(100.0, hybridGauntletProgress(player, vars));
            break;
         case QUEST_Q18_COMPLETE:
            progress = Math.min(100.0, soloSpecialGradeProgress(player, vars));
            break;
         case QUEST_Q19_COMPLETE:
            progress = Math.min(100.0, finalMasteryProgress(player, vars));
            break;
         case QUEST_Q20_COMPLETE:
            progress = 100.0;
            break;
         default:
            progress = 100.0;
      }
      return progress;
   }

   /**
    * Literal checklist labels for the current stage. They line up by index with the flags from
    * getQuestStates, which decide whether each line is shown as met.
    */
   public static Component[] getQuestRequirements(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      int stage = stage(vars);
      Component[] components;
      switch (stage) {
         case QUEST_NOT_STARTED:
            components = new Component[]{
               Component.m_237113_("Need Yuji/Itadori cursed technique"),
               Component.m_237113_("Kill 20 mobs with bare fists only"),
               Component.m_237113_("No weapons, no armor")
            };
            break;
         case QUEST_Q1_COMPLETE:
            components = new Component[]{Component.m_237113_("Start the survival trial"), Component.m_237113_("Stay above 2 hearts for 60 seconds")};
            break;
         case QUEST_Q2_COMPLETE:
            components = new Component[]{
               Component.m_237113_("Kill 5 cursed spirits"), Component.m_237113_("Be at full health"), Component.m_237113_("Be at full hunger")
            };
            break;
         case QUEST_Q3_COMPLETE:
            components = new Component[]{Component.m_237113_("Mentor's Test ready"), Component.m_237113_("Click to unlock Divergent Fist")};
            break;
         case QUEST_Q4_COMPLETE:
            components = new Component[]{
               Component.m_237113_("Kill 25 cursed spirits"), Component.m_237113_("The delayed Divergent Fist hit should finish them")
            };
            break;
         case QUEST_Q5_COMPLETE:
            components = new Component[]{Component.m_237113_("Start The Pit trial"), Component.m_237113_("Survive for 45 seconds")};
            break;
         case QUEST_Q6_COMPLETE:
            components = new Component[]{Component.m_237113_("Guard-counter 10 times"), Component.m_237113_("Perfect guard timing required")};
            break;
         case QUEST_Q7_COMPLETE:
            components = new Component[]{Component.m_237113_("Defeat 20 cursed spirits"), Component.m_237113_("Crucible certification fight")};
            break;
         case QUEST_Q8_COMPLETE:
            components = new Component[]{Component.m_237113_("Land your first Black Flash"), Component.m_237113_("Black Flash Awareness active")};
            break;
         case QUEST_Q9_COMPLETE:
            components = new Component[]{Component.m_237113_("Land 5 total Black Flashes"), Component.m_237113_("Zone unlock on completion")};
            break;
         case QUEST_Q10_COMPLETE:
            components = new Component[]{Component.m_237113_("Land 8 more Black Flashes"), Component.m_237113_("Get at least 1 Black Flash kill")};
            break;
         case QUEST_Q11_COMPLETE:
            components = new Component[]{Component.m_237113_("Land 20 Black Flashes"), Component.m_237113_("Perfected chain pressure unlock")};
            break;
         case QUEST_Q12_COMPLETE:
            components = new Component[]{Component.m_237113_("Land 30 more Black Flashes"), Component.m_237113_("Get at least 3 Black Flash kills")};
            break;
         case QUEST_Q13_COMPLETE:
            components = new Component[]{Component.m_237113_("Trigger Blood Awakening 3 times"), Component.m_237113_("Defeat cursed spirits while below 40% HP")};
            break;
         case QUEST_Q14_COMPLETE:
            components = new Component[]{Component.m_237113_("Use Slicing Exorcism 30 times"), Component.m_237113_("Piercing Blood unlocks next")};
            break;
         case QUEST_Q15_COMPLETE:
            components = new Component[]{Component.m_237113_("Land 10 Piercing Blood hits"), Component.m_237113_("Blood God trial primes on completion")};
            break;
         case QUEST_Q16_COMPLETE:
            components = new Component[]{
               Component.m_237113_("Land 1 Black Flash"),
               Component.m_237113_("Land 5 more Piercing Blood hits"),
               Component.m_237113_("Use Slicing Exorcism 5 more times")
            };
            break;
         case QUEST_Q17_COMPLETE:
            components = new Component[]{Component.m_237113_("Build 8 hybrid chains"), Component.m_237113_("Land 2 Black Flashes during hybrid flow")};
            break;
         case QUEST_Q18_COMPLETE:
            components = new Component[]{
               Component.m_237113_("Reach Special Grade"),
               Component.m_237113_("Build 5 more hybrid chains"),
               Component.m_237113_("Score 1 Black Flash kill")
            };
            break;
         case QUEST_Q19_COMPLETE:
            components = new Component[]{Component.m_237113_("Use Soul Impact Strike once"), Component.m_237113_("Build 10 more hybrid chains"), Component.m_237113_("Score 2 Black Flash kills")};
            break;
         case QUEST_Q20_COMPLETE:
            components = new Component[]{Component.m_237113_("Yuji mastery complete"), Component.m_237113_("Full Module/Modulo-style kit unlocked")};
            break;
         default:
            components = new Component[]{Component.m_237113_("Yuji mastery complete"), Component.m_237113_("All endgame Yuji upgrades unlocked")};
      }

      return components;
   }

   /**
    * Returns one flag per checklist line for the current stage. Several flags test live player
    * state rather than stored counters (health, hunger, being alive, bare-hand readiness), so the
    * same stage can show different marks from one call to the next.
    */
   public static boolean[] getQuestStates(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      int stage = stage(vars);
      boolean hasYuji = YujiQuestSystem.isYujiPath(player);
      boolean[] states;
      switch (stage) {
         case QUEST_NOT_STARTED:
            states = new boolean[]{hasYuji, vars.YujiFistKills >= 20.0, isBareHandReady(player)};
            break;
         case QUEST_Q1_COMPLETE:
            // The first flag is true while the trial runs. The second is true when no trial runs,
            // and during a trial only while health is above 4, the same threshold at which
            // runQuestStageTick fails the trial.
            states = new boolean[]{player.getPersistentData().m_128471_("JJKU_YujiQ2Active"), !player.getPersistentData().m_128471_("JJKU_YujiQ2Active") || player.m_21223_() > 4.0F};
            break;
         case QUEST_Q2_COMPLETE:
            states = new boolean[]{
               vars.YujiPulseKills >= 5.0, player.m_21223_() >= player.m_21233_(), (float)player.m_36324_().m_38702_() >= 20.0F
            };
            break;
         case QUEST_Q3_COMPLETE:
            // Stage 3 has nothing to meet, because the card click in handleButtonAction advances
            // it; both lines show as met.
            states = new boolean[]{true, true};
            break;
         case QUEST_Q4_COMPLETE:
            states = new boolean[]{vars.YujiDivergentKills >= 25.0, vars.YujiDivergentUnlocked};
            break;
         case QUEST_Q5_COMPLETE:
            // While The Pit runs, the second flag tracks whether the player is alive; with no
            // trial running it stays true.
            states = new boolean[]{player.getPersistentData().m_128471_("JJKU_YujiQ6Active"), !player.getPersistentData().m_128471_("JJKU_YujiQ6Active") || player.m_6084_()};
            break;
         case QUEST_Q6_COMPLETE:
            states = new boolean[]{vars.YujiPerfectGuards - vars.YujiQuestMetricBase >= 10.0, vars.YujiCounterUnlocked};
            break;
         case QUEST_Q7_COMPLETE:
            states = new boolean[]{vars.CursedSpiritsKilled - vars.YujiQuestMetricBase >= 20.0, vars.YujiCounterUnlocked};
            break;
         case QUEST_Q8_COMPLETE:
            states = new boolean[]{vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 1.0, vars.YujiBlackFlashUnlocked};
            break;
         case QUEST_Q9_COMPLETE:
            states = new boolean[]{vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 5.0, vars.YujiZoneUnlocked};
            break;
         case QUEST_Q10_COMPLETE:
            // The kill requirement reads the lifetime YujiBlackFlashKills count, not a difference
            // from a base, so kills from earlier stages satisfy it. Stage 12 does the same with a
            // threshold of 3.
            states = new boolean[]{vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 8.0, vars.YujiBlackFlashKills >= 1.0};
            break;
         case QUEST_Q11_COMPLETE:
            states = new boolean[]{vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 20.0, vars.YujiBlackFlashUnlocked};
            break;
         case QUEST_Q12_COMPLETE:
            states = new boolean[]{vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 30.0, vars.YujiBlackFlashKills >= 3.0};
            break;
         case QUEST_Q13_COMPLETE:
            states = new boolean[]{
               vars.YujiBloodAwakeningCompletions - vars.YujiQuestMetricBase >= 3.0, player.m_21223_() <= player.m_21233_() * 0.4F
            };
            break;
         case QUEST_Q14_COMPLETE:
            states = new boolean[]{vars.YujiSlicingExorcismUses >= 30.0, vars.YujiBloodUnlocked};
            break;
         case QUEST_Q15_COMPLETE:
            states = new boolean[]{vars.YujiPiercingBloodHits >= 10.0, vars.YujiHybridUnlocked};
            break;
         case QUEST_Q16_COMPLETE:
            states = new boolean[]{bloodGodProgress(player, vars) >= 100.0, vars.YujiHybridUnlocked};
            break;
         case QUEST_Q17_COMPLETE:
            states = new boolean[]{hybridGauntletProgress(player, vars) >= 100.0, vars.YujiHybridUnlocked};
            break;
         case QUEST_Q18_COMPLETE:
            // The special-grade flag checks the advancement directly. The progress flag counts the
            // advancement too, as one of its nine points.
            states = new boolean[]{hasSpecialGrade(player), soloSpecialGradeProgress(player, vars) >= 100.0};
            break;
         case QUEST_Q19_COMPLETE:
            states = new boolean[]{finalMasteryProgress(player, vars) >= 100.0, vars.YujiFullMasteryUnlocked};
            break;
         case QUEST_Q20_COMPLETE:
            states = new boolean[]{true, true};
            break;
         default:
            states = new boolean[]{true, true};
      }

      return states;
   }

   /**
    * Reads the stored stage as an int. Any fraction is truncated (3.9 becomes 3) and a negative
    * value is raised to 0, so every switch here sees 0 or more.
    */
   private static int stage(JujutsucraftaddonModVariables.PlayerVariables vars) {
      return Math.max(0, (int)vars.YujiQuestStage);
   }

   private static String title(int stage) {
      return stageData(stage).title();
   }

   private static String description(int stage) {
      return stageData(stage).description();
   }

   /**
    * Moves the stage forward only; a newStage at or below the current stage returns with no change
    * and no message, so repeated calls are no-ops. The stage is written first so
    * applyStageUnlocks, the sync and syncDerivedProgress all see the new value. setQuest runs
    * after them so the display reads the new stage's title and progress.
    */
   private static void advance(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars, int newStage) {
      if (newStage <= stage(vars)) {
         return;
      }

      vars.YujiQuestStage = newStage;
      applyStageUnlocks(vars, newStage);
      vars.syncPlayerVariables(player);
      YujiQuestSystem.syncDerivedProgress(player);
      setQuest(player, vars, title(newStage), description(newStage));
      // Announces the quest just finished. Stage N's title names the quest that is completed on
      // reaching N+1, so advancing to 4 prints "Yuji Quest 4: Mentor's Test complete".
      send(player, title(newStage - 1) + " complete", false);
   }

   private static void applyStageUnlocks(JujutsucraftaddonModVariables.PlayerVariables vars, int stage) {
   }

   /**
    * advance ignores the move if the stage is already 4 or more, but the unlock message is sent
    * either way.
    */
   private static void unlockDivergentFist(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      advance(player, vars, QUEST_Q4_COMPLETE);
      send(player, "Divergent Fist unlocked", false);
   }

   /**
    * Captures the three baselines the Blood God goal is measured from. Black Flash total and
    * Piercing Blood hits go into persistent data, and Slicing Exorcism uses go into
    * YujiQuestMetricBase. bloodGodProgress and bloodGodTrialComplete subtract all three. Calling
    * it again, as startBloodGodTrial does, sets every gain back to zero.
    */
   private static void primeBloodGodTrial(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      player.getPersistentData().m_128405_("JJKU_YujiQ17BlackFlashBase", (int)vars.YujiBlackFlashTotal);
      player.getPersistentData().m_128405_("JJKU_YujiQ17PiercingBase", (int)vars.YujiPiercingBloodHits);
      vars.YujiQuestMetricBase = vars.YujiSlicingExorcismUses;
      vars.syncPlayerVariables(player);
   }

   /**
    * Does nothing while a living target is recorded, so extra clicks during the fight neither
    * spawn a second boss nor re-prime the baselines. Otherwise it primes, spawns the Grade 1 boss
    * 7 ahead with a 7200-tick deadline, and places two escorts 4.5 ahead and 2.5 to either side.
    */
   private static void startBloodGodTrial(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      if (hasActiveTarget(player, vars)) {
         send(player, "Blood God trial already active", false);
         return;
      }
      primeBloodGodTrial(player, vars);
      spawnQuestTarget(player, vars, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(), "blood_god", "Yuji Trial: Blood God", 1200.0, 900.0, 32.0, 20.0, 2, 7200L, 7.0, 0.0);
      spawnTrialSupport(player, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_02.get(), "Blood Echo", 260.0, 140.0, 26.0, 10.0, 1, 4.5, 2.5);
      spawnTrialSupport(player, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_02.get(), "Blood Echo", 260.0, 140.0, 26.0, 10.0, 1, 4.5, -2.5);
      send(player, "Blood God trial started", false);
   }

   /**
    * Uses the same running-target guard as the Blood God start. It spawns the boss 8 ahead with a
    * 7200-tick deadline and two escorts 6 ahead and 3 to either side.
    */
   private static void startHybridGauntletTrial(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      if (hasActiveTarget(player, vars)) {
         send(player, "Hybrid Gauntlet already active", false);
         return;
      }
      spawnQuestTarget(player, vars, JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU.get(), "hybrid_gauntlet", "Yuji Trial: Hybrid Master", 1400.0, 1000.0, 34.0, 22.0, 2, 7200L, 8.0, 0.0);
      spawnTrialSupport(player, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_02.get(), "Hybrid Pressure", 320.0, 180.0, 28.0, 12.0, 1, 6.0, 3.0);
      spawnTrialSupport(player, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_02.get(), "Hybrid Pressure", 320.0, 180.0, 28.0, 12.0, 1, 6.0, -3.0);
      send(player, "Hybrid Gauntlet started", false);
   }

   /**
    * Heaviest set of escorts: two at 6... 7 ahead and 4 to either side, plus a third straight
    * ahead at 11. The deadline is shorter, at 6000 ticks.
    */
   private static void startSoloSpecialGradeTrial(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      if (hasActiveTarget(player, vars)) {
         send(player, "Solo Special Grade trial already active", false);
         return;
      }
      spawnQuestTarget(player, vars, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(), "solo_special", "Yuji Trial: Special Grade", 1800.0, 1400.0, 40.0, 28.0, 3, 6000L, 9.0, 0.0);
      spawnTrialSupport(player, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_02.get(), "Special Guard", 420.0, 260.0, 30.0, 14.0, 1, 7.0, 4.0);
      spawnTrialSupport(player, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_02.get(), "Special Guard", 420.0, 260.0, 30.0, 14.0, 1, 7.0, -4.0);
      spawnTrialSupport(player, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_02.get(), "Special Guard", 420.0, 260.0, 30.0, 14.0, 1, 11.0, 0.0);
      send(player, "Solo Special Grade trial started", false);
   }

   /**
    * Writes phase 1 and six baselines before spawning, because spawnQuestTarget seeds a phase only
    * for the other three kinds. finalMasteryProgress and finalMasteryComplete subtract these
    * bases. Hybrid chain and Soul Impact counts come from persistent-data keys; the rest come from
    * player variables.
    */
   private static void startFinalMasteryTrial(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      if (hasActiveTarget(player, vars)) {
         send(player, "Final mastery trial already active", false);
         return;
      }
      player.getPersistentData().m_128405_("JJKU_YujiQ20Phase", 1);
      player.getPersistentData().m_128405_("JJKU_YujiQ20PiercingBase", (int)vars.YujiPiercingBloodHits);
      player.getPersistentData().m_128405_("JJKU_YujiQ20SliceBase", (int)vars.YujiSlicingExorcismUses);
      player.getPersistentData().m_128405_("JJKU_YujiQ20BlackFlashKillBase", (int)vars.YujiBlackFlashKills);
      player.getPersistentData().m_128405_("JJKU_YujiQ20HybridBase", player.getPersistentData().m_128451_("JJKU_YujiHybridChains"));
      player.getPersistentData().m_128405_("JJKU_YujiQ20SoulBase", player.getPersistentData().m_128451_("JJKU_YujiSoulImpactUses"));
      spawnQuestTarget(player, vars, JujutsucraftModEntities.SUKUNA_PERFECT.get(), "final_sukuna", "Yuji Final Trial: Sukuna", 2600.0, 2200.0, 55.0, 36.0, 4, 9600L, 10.0, 0.0);
      spawnTrialSupport(player, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(), "Shrine Pressure", 700.0, 500.0, 32.0, 16.0, 2, 7.0, 5.0);
      spawnTrialSupport(player, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(), "Shrine Pressure", 700.0, 500.0, 32.0, 16.0, 2, 7.0, -5.0);
      send(player, "Final Yuji mastery trial started", false);
   }

   /**
    * Starts only when the flag is clear, otherwise it just reports the running trial. The deadline
    * is now plus 1200 ticks, which is 60 seconds at the standard 20 ticks per second. The flag is
    * set before setQuest so the display switches to the trial source and accent.
    */
   private static void startPainTolerance(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      if (!player.getPersistentData().m_128471_("JJKU_YujiQ2Active")) {
         player.getPersistentData().m_128379_("JJKU_YujiQ2Active", true);
         player.getPersistentData().m_128356_("JJKU_YujiQ2Deadline", player.m_9236_().m_46467_() + 1200L);
         setQuest(player, vars, title(QUEST_Q1_COMPLETE), "Survive 60 seconds and stay above 2 hearts");
         send(player, "Pain Tolerance trial started", false);
      } else {
         send(player, "Pain Tolerance trial already running", false);
      }
   }

   /**
    * Same pattern as Pain Tolerance, with a 900-tick deadline, which is 45 seconds.
    */
   private static void startPitTrial(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      if (!player.getPersistentData().m_128471_("JJKU_YujiQ6Active")) {
         player.getPersistentData().m_128379_("JJKU_YujiQ6Active", true);
         player.getPersistentData().m_128356_("JJKU_YujiQ6Deadline", player.m_9236_().m_46467_() + 900L);
         setQuest(player, vars, title(QUEST_Q5_COMPLETE), "Survive The Pit for 45 seconds");
         send(player, "The Pit trial started", false);
      } else {
         send(player, "The Pit trial already running", false);
      }
   }

   /**
    * Removes both trial keys before setQuest so the display leaves trial mode. The stage stays at
    * 1, so a later card click restarts the trial.
    */
   private static void failQ2(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars, String message) {
      player.getPersistentData().m_128473_("JJKU_YujiQ2Active");
      player.getPersistentData().m_128473_("JJKU_YujiQ2Deadline");
      setQuest(player, vars, title(QUEST_Q1_COMPLETE), "Click the Yuji quest card to retry the 60 second survival trial");
      send(player, message, false);
   }

   /**
    * Same reset for The Pit. The stage stays at 5 so the card click can start it again.
    */
   private static void failQ6(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars, String message) {
      player.getPersistentData().m_128473_("JJKU_YujiQ6Active");
      player.getPersistentData().m_128473_("JJKU_YujiQ6Deadline");
      setQuest(player, vars, title(QUEST_Q5_COMPLETE), "Click the Yuji quest card to retry The Pit survival trial");
      send(player, message, false);
   }

   /**
    * Adds "both hands empty" to the slot check, so stage 0 kills count only when the player holds
    * nothing.
    */
   private static boolean isBareHandKill(ServerPlayer player) {
      return isBareHandReady(player) && player.m_21205_().m_41619_() && player.m_21206_().m_41619_();
   }

   /**
    * Requires the first four entries of that inventory list to be empty. The stage 0 checklist
    * line uses this check alone, so that line does not look at the hands.
    */
   private static boolean isBareHandReady(Player player) {
      return player.m_150109_().f_35975_.get(0).m_41619_()
         && player.m_150109_().f_35975_.get(1).m_41619_()
         && player.m_150109_().f_35975_.get(2).m_41619_()
         && player.m_150109_().f_35975_.get(3).m_41619_();
   }

   /**
    * A kill counts for stage 2 only if the victim passes isJujutsuCraftSpirit, health is at least
    * max health, and the food level is at least 20.
    */
   private static boolean isPulseKill(ServerPlayer player, LivingEntity victim) {
      return isJujutsuCraftSpirit(victim) && player.m_21223_() >= player.m_21233_() && (float)player.m_36324_().m_38702_() >= 20.0F;
   }

   /**
    * Any Monster whose entity type is registered under the jujutsucraft namespace qualifies. A
    * type with no registry key fails the check.
    */
   private static boolean isJujutsuCraftSpirit(LivingEntity entity) {
      ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
      return entity instanceof Monster && key != null && "jujutsucraft".equals(key.m_135827_());
   }

   /**
    * A trial counts as active when either survival flag is set or a target UUID is stored. That
    * choice selects the YUJI_TRIAL source, the trial accent and priority 100 instead of 90.
    * Progress and reward are recomputed from vars on every call, so counters and bases must
    * already be written when it runs.
    */
   private static void setQuest(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars, String title, String description) {
      boolean activeTrial = player.getPersistentData().m_128471_("JJKU_YujiQ2Active")
         || player.getPersistentData().m_128471_("JJKU_YujiQ6Active")
         || !vars.YujiQuestTargetUUID.isEmpty();
      int stage = stage(vars);
      QuestStateService.setDisplay(
         player,
         activeTrial ? QuestDisplaySource.YUJI_TRIAL : QuestDisplaySource.YUJI,
         title,
         description,
         getQuestProgress(player, vars),
         getNextRewardPreview(stage),
         getHudAccentColor(stage, activeTrial),
         activeTrial ? 100 : 90
      );
   }

   /**
    * Sends a chat line when actionBar is false; every caller in this class passes false.
    */
   private static void send(ServerPlayer player, String message, boolean actionBar) {
      player.m_5661_(text(message), actionBar);
   }

   /**
    * Weighted total out of 14: up to 3 for the phase, 1 for a Black Flash, 5 for Piercing Blood
    * hits and 5 for Slicing uses, each capped. For example, phase 2, one Black Flash, 3 hits and 5
    * uses gives 11 * 100 / 14 ≈ 78.6.
    */
   private static double bloodGodProgress(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      double phase = Math.min(3.0, player.getPersistentData().m_128451_("JJKU_YujiQ17Phase"));
      double blackFlash = Math.min(1.0, vars.YujiBlackFlashTotal - player.getPersistentData().m_128451_("JJKU_YujiQ17BlackFlashBase"));
      double piercing = Math.min(5.0, vars.YujiPiercingBloodHits - player.getPersistentData().m_128451_("JJKU_YujiQ17PiercingBase"));
      double slicing = Math.min(5.0, vars.YujiSlicingExorcismUses - vars.YujiQuestMetricBase);
      return (phase + blackFlash + piercing + slicing) * 100.0 / 14.0;
   }

   /**
    * Needs every part at its full value. Because the caps in bloodGodProgress add up to 14,
    * reaching 100 there needs the same four conditions.
    */
   private static boolean bloodGodTrialComplete(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      return player.getPersistentData().m_128451_("JJKU_YujiQ17Phase") >= 3
         && vars.YujiBlackFlashTotal - player.getPersistentData().m_128451_("JJKU_YujiQ17BlackFlashBase") >= 1.0
         && vars.YujiPiercingBloodHits - player.getPersistentData().m_128451_("JJKU_YujiQ17PiercingBase") >= 5.0
         && vars.YujiSlicingExorcismUses - vars.YujiQuestMetricBase >= 5.0;
   }

   /**
    * Weighted total out of 13: phase up to 3, hybrid chains since the base up to 8, and Black
    * Flashes since the base up to 2. For example, phase 3, 4 chains and 1 flash gives 8 * 100 / 13
    * ≈ 61.5.
    */
   private static double hybridGauntletProgress(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      double phase = Math.min(3.0, player.getPersistentData().m_128451_("JJKU_YujiQ18Phase"));
      double chains = Math.min(8.0, player.getPersistentData().m_128451_("JJKU_YujiHybridChains") - player.getPersistentData().m_128451_("JJKU_YujiQ18HybridBase"));
      double blackFlashes = Math.min(2.0, vars.YujiBlackFlashTotal - player.getPersistentData().m_128451_("JJKU_YujiQ18BlackFlashBase"));
      return (phase + chains + blackFlashes) * 100.0 / 13.0;
   }

   /**
    * Needs phase 3, at least 8 chains and at least 2 Black Flashes since their bases, matching the
    * caps of hybridGauntletProgress.
    */
   private static boolean hybridGauntletComplete(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      return player.getPersistentData().m_128451_("JJKU_YujiQ18Phase") >= 3
         && player.getPersistentData().m_128451_("JJKU_YujiHybridChains") - player.getPersistentData().m_128451_("JJKU_YujiQ18HybridBase") >= 8
         && vars.YujiBlackFlashTotal - player.getPersistentData().m_128451_("JJKU_YujiQ18BlackFlashBase") >= 2.0;
   }

   /**
    * Looks up the jujutsucraft special-grade advancement and reports whether the player's progress
    * on it is done. A player that is not a ServerPlayer, a null f_8924_, or an advancement that
    * cannot be found all give false.
    */
   private static boolean hasSpecialGrade(Player player) {
      if (player instanceof ServerPlayer serverPlayer && serverPlayer.f_8924_ != null) {
         Advancement advancement = serverPlayer.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft:sorcerer_grade_special"));
         return advancement != null && serverPlayer.m_8960_().m_135996_(advancement).m_8193_();
      }
      return false;
   }

   /**
    * Weighted total out of 9: phase up to 2, chains up to 5, one Black Flash kill, and one point
    * for holding special grade. For example, phase 2, 5 chains, no kill and the grade held gives 8
    * * 100 / 9 ≈ 88.9.
    */
   private static double soloSpecialGradeProgress(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      double phase = Math.min(2.0, player.getPersistentData().m_128451_("JJKU_YujiQ19Phase"));
      double chains = Math.min(5.0, player.getPersistentData().m_128451_("JJKU_YujiHybridChains") - player.getPersistentData().m_128451_("JJKU_YujiQ19HybridBase"));
      double bfKills = Math.min(1.0, vars.YujiBlackFlashKills - player.getPersistentData().m_128451_("JJKU_YujiQ19BlackFlashKillBase"));
      double grade = hasSpecialGrade(player) ? 1.0 : 0.0;
      return (phase + chains + bfKills + grade) * 100.0 / 9.0;
   }

   /**
    * Needs the same four parts at full. The special-grade check is live, so losing or gaining the
    * advancement changes the result immediately.
    */
   private static boolean soloSpecialGradeComplete(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      return player.getPersistentData().m_128451_("JJKU_YujiQ19Phase") >= 2
         && hasSpecialGrade(player)
         && player.getPersistentData().m_128451_("JJKU_YujiHybridChains") - player.getPersistentData().m_128451_("JJKU_YujiQ19HybridBase") >= 5
         && vars.YujiBlackFlashKills - player.getPersistentData().m_128451_("JJKU_YujiQ19BlackFlashKillBase") >= 1.0;
   }

   /**
    * Weighted total out of 17: phase up to 4, Piercing Blood 1, Slicing 3, Soul Impact 1, chains 6
    * and Black Flash kills 2. For example, everything full except 3 of 6 chains gives 14 * 100 /
    * 17 ≈ 82.4.
    */
   private static double finalMasteryProgress(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      double phase = Math.min(4.0, player.getPersistentData().m_128451_("JJKU_YujiQ20Phase"));
      double piercing = Math.min(1.0, vars.YujiPiercingBloodHits - player.getPersistentData().m_128451_("JJKU_YujiQ20PiercingBase"));
      double slicing = Math.min(3.0, vars.YujiSlicingExorcismUses - player.getPersistentData().m_128451_("JJKU_YujiQ20SliceBase"));
      double soul = Math.min(1.0, player.getPersistentData().m_128451_("JJKU_YujiSoulImpactUses") - player.getPersistentData().m_128451_("JJKU_YujiQ20SoulBase"));
      double chains = Math.min(6.0, player.getPersistentData().m_128451_("JJKU_YujiHybridChains") - player.getPersistentData().m_128451_("JJKU_YujiQ20HybridBase"));
      double bfKills = Math.min(2.0, vars.YujiBlackFlashKills - player.getPersistentData().m_128451_("JJKU_YujiQ20BlackFlashKillBase"));
      return (phase + piercing + slicing + soul + chains + bfKills) * 100.0 / 17.0;
   }

   /**
    * Every one of the six parts must reach the cap used in finalMasteryProgress.
    */
   private static boolean finalMasteryComplete(Player player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      return player.getPersistentData().m_128451_("JJKU_YujiQ20Phase") >= 4
         && vars.YujiPiercingBloodHits - player.getPersistentData().m_128451_("JJKU_YujiQ20PiercingBase") >= 1.0
         && vars.YujiSlicingExorcismUses - player.getPersistentData().m_128451_("JJKU_YujiQ20SliceBase") >= 3.0
         && player.getPersistentData().m_128451_("JJKU_YujiSoulImpactUses") - player.getPersistentData().m_128451_("JJKU_YujiQ20SoulBase") >= 1
         && player.getPersistentData().m_128451_("JJKU_YujiHybridChains") - player.getPersistentData().m_128451_("JJKU_YujiQ20HybridBase") >= 6
         && vars.YujiBlackFlashKills - player.getPersistentData().m_128451_("JJKU_YujiQ20BlackFlashKillBase") >= 2.0;
   }

   /**
    * Counts the jjku_blackflash_recent window down by one per call and stops at 0. While the
    * window is above 0, recordDeathProgress credits kills as Black Flash kills, so a value of 3
    * stays open for three calls.
    */
   private static void tickRecentBlackFlash(ServerPlayer player) {
      int recent = player.getPersistentData().m_128451_("jjku_blackflash_recent");
      if (recent > 0) {
         player.getPersistentData().m_128405_("jjku_blackflash_recent", recent - 1);
      }
   }

   /**
    * From stage 13 on, falling to 40% of max health or less (8 of 20) sets the low-HP flag.
    * Nothing here clears it; only a jujutsucraft monster kill in recordDeathProgress consumes it,
    * so healing back up leaves it set.
    */
   private static void tickBloodAwakeningLowHp(ServerPlayer player) {
      player.getCapability(nnCap(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(vars -> {
         int stage = Math.max(0, (int)vars.YujiQuestStage);
         if (stage >= QUEST_Q13_COMPLETE && player.m_21223_() <= player.m_21233_() * 0.4F) {
            player.getPersistentData().m_128379_("JJKU_YujiBloodAwakeningLowHp", true);
         }
      });
   }

   /**
    * True only for a recorded target that resolves in the player's current level and is alive; a
    * dead or unresolved target lets a new trial start.
    */
   private static boolean hasActiveTarget(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      LivingEntity current = getTarget(player.m_284548_(), vars);
      return current != null && current.m_6084_();
   }

   /**
    * Checks the boss trial on each pass and returns true only when the stored target is alive, has
    * the expected kind and is within its deadline. Each failing case clears the boss bar and the
    * target state, so the stage can be started again with a click. The boss bar is refreshed on
    * the passing path, before the deadline check.
    */
   private static boolean validateQuestTarget(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars, String expectedKind) {
      LivingEntity current = getTarget(player.m_284548_(), vars);
      if (current != null && current.m_6084_()) {
         if (!expectedKind.equals(current.getPersistentData().m_128461_("YujiQuestKind"))) {
            send(player, "Quest target state mismatched. Trial was reset.", false);
            clearBossBar(player);
            clearQuestTarget(player, vars);
            return false;
         } else {
            updateTrialBossBar(player, current);
            // The deadline is stored as a double and cast back to long. A value of zero or less
            // means no deadline was recorded, and the timeout check is skipped.
            long deadline = (long)player.getPersistentData().m_128459_("JJKU_YujiQuestDeadline");
            if (deadline > 0L && player.m_9236_().m_46467_() > deadline) {
               send(player, "Quest trial failed. Time ran out.", false);
               // m_146870_ is called on the expired target before the shared state is cleared,
               // since afterwards no stored UUID leads back to it.
               current.m_146870_();
               clearBossBar(player);
               clearQuestTarget(player, vars);
               return false;
            } else {
               return true;
            }
         }
      } else {
         clearBossBar(player);
         send(player, "Quest target lost. Spawn the trial again.", false);
         clearQuestTarget(player, vars);
         return false;
      }
   }

   /**
    * Advances the Blood God fight at most one phase per call, based on the target's health ratio.
    * Phase 1 goes to 2 at 66% or less, and 2 goes to 3 at 33% or less; each step gives the target
    * stronger 1200-tick effects. A drop from full to 20% reaches phase 2 on this call and phase 3
    * on the next.
    */
   private static void tickBloodGodPhase(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      LivingEntity target = getTarget(player.m_284548_(), vars);
      if (target != null && target.m_6084_() && "blood_god".equals(target.getPersistentData().m_128461_("YujiQuestKind"))) {
         // Max health is floored at 1 so a zero max cannot give an infinite or NaN ratio.
         double hpRatio = target.m_21223_() / Math.max(1.0F, target.m_21233_());
         // A missing phase key reads as 0 and is treated as phase 1.
         int phase = Math.max(1, player.getPersistentData().m_128451_("JJKU_YujiQ17Phase"));
         if (phase == 1 && hpRatio <= 0.66) {
            player.getPersistentData().m_128405_("JJKU_YujiQ17Phase", 2);
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19600_), 1200, 3, false, false, false));
            send(player, "Blood God Phase 2: land Piercing Blood under pressure.", false);
         } else if (phase == 2 && hpRatio <= 0.33) {
            player.getPersistentData().m_128405_("JJKU_YujiQ17Phase", 3);
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19606_), 1200, 1, false, false, false));
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19596_), 1200, 2, false, false, false));
            send(player, "Blood God Final Phase: finish with Black Flash and Slicing chains.", false);
         }
      }
   }

   /**
    * Same one-step-per-call scheme and 66%/33% thresholds as the Blood God fight, with different
    * effects and messages.
    */
   private static void tickHybridGauntletPhase(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      LivingEntity target = getTarget(player.m_284548_(), vars);
      if (target != null && target.m_6084_() && "hybrid_gauntlet".equals(target.getPersistentData().m_128461_("YujiQuestKind"))) {
         double hpRatio = target.m_21223_() / Math.max(1.0F, target.m_21233_());
         int phase = Math.max(1, player.getPersistentData().m_128451_("JJKU_YujiQ18Phase"));
         if (phase == 1 && hpRatio <= 0.66) {
            player.getPersistentData().m_128405_("JJKU_YujiQ18Phase", 2);
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19596_), 1200, 2, false, false, false));
            send(player, "Hybrid Gauntlet Phase 2: chain blood and melee cleanly.", false);
         } else if (phase == 2 && hpRatio <= 0.33) {
            player.getPersistentData().m_128405_("JJKU_YujiQ18Phase", 3);
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19600_), 1200, 4, false, false, false));
            send(player, "Hybrid Gauntlet Final Phase: force Black Flash into your chain route.", false);
         }
      }
   }

   /**
    * A single step at 50% health. Phase 2 is final here, matching the cap of 2 in
    * soloSpecialGradeProgress.
    */
   private static void tickSoloSpecialGradePhase(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      LivingEntity target = getTarget(player.m_284548_(), vars);
      if (target != null && target.m_6084_() && "solo_special".equals(target.getPersistentData().m_128461_("YujiQuestKind"))) {
         double hpRatio = target.m_21223_() / Math.max(1.0F, target.m_21233_());
         int phase = Math.max(1, player.getPersistentData().m_128451_("JJKU_YujiQ19Phase"));
         if (phase == 1 && hpRatio <= 0.5) {
            player.getPersistentData().m_128405_("JJKU_YujiQ19Phase", 2);
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19600_), 1200, 4, false, false, false));
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19606_), 1200, 1, false, false, false));
            send(player, "Special Grade Final Phase: finish the fight with Black Flash pressure.", false);
         }
      }
   }

   /**
    * Three steps at 75%, 50% and 25% health, one per call, ending at phase 4, the cap used by
    * finalMasteryProgress. Each step stacks more 1200-tick effects on the target.
    */
   private static void tickFinalSukunaPhase(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      LivingEntity target = getTarget(player.m_284548_(), vars);
      if (target != null && target.m_6084_() && "final_sukuna".equals(target.getPersistentData().m_128461_("YujiQuestKind"))) {
         double hpRatio = target.m_21223_() / Math.max(1.0F, target.m_21233_());
         int phase = Math.max(1, player.getPersistentData().m_128451_("JJKU_YujiQ20Phase"));
         if (phase == 1 && hpRatio <= 0.75) {
            player.getPersistentData().m_128405_("JJKU_YujiQ20Phase", 2);
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19607_), 1200, 0, false, false, false));
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19596_), 1200, 2, false, false, false));
            send(player, "Q20 Phase 2: Land Piercing Blood to answer Sukuna's pressure.", false);
         } else if (phase == 2 && hpRatio <= 0.5) {
            player.getPersistentData().m_128405_("JJKU_YujiQ20Phase", 3);
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19600_), 1200, 5, false, false, false));
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19606_), 1200, 1, false, false, false));
            send(player, "Q20 Phase 3: Land 3 Slicing Exorcisms and keep chaining.", false);
         } else if (phase == 3 && hpRatio <= 0.25) {
            player.getPersistentData().m_128405_("JJKU_YujiQ20Phase", 4);
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19600_), 1200, 6, false, false, false));
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19596_), 1200, 3, false, false, false));
            target.m_7292_(new MobEffectInstance(fx(MobEffects.f_19606_), 1200, 2, false, false, false));
            send(player, "Q20 Final Phase: Finish with Soul Impact, hybrid chains and Black Flash kills.", false);
         }
      }
   }

   /**
    * Resolves the stored UUID string in the given level only. A null or empty string gives null,
    * and so does an entity that is not a LivingEntity.
    */
   private static LivingEntity getTarget(ServerLevel level, JujutsucraftaddonModVariables.PlayerVariables vars) {
      String uuid = vars.YujiQuestTargetUUID;
      if (uuid != null && !uuid.isEmpty()) {
         try {
            Entity entity = level.m_8791_(uuid(uuid));
            return entity instanceof LivingEntity living ? living : null;
         } catch (IllegalArgumentException ex) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Resets the shared trial state. The target UUID becomes empty, which setQuest reads as no
    * trial; the deadline becomes 0 in both stores; every Q17 to Q20 phase and base key is removed;
    * and the boss bar is hidden. The two survival trial flags are left untouched.
    */
   private static void clearQuestTarget(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      vars.YujiQuestTargetUUID = "";
      vars.YujiQuestDeadline = 0.0;
      vars.syncPlayerVariables(player);
      player.getPersistentData().m_128473_("JJKU_YujiQuestDeadline");
      player.getPersistentData().m_128473_("JJKU_YujiQ17Phase");
      player.getPersistentData().m_128473_("JJKU_YujiQ17BlackFlashBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ17PiercingBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ18Phase");
      player.getPersistentData().m_128473_("JJKU_YujiQ18HybridBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ18BlackFlashBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ19Phase");
      player.getPersistentData().m_128473_("JJKU_YujiQ19HybridBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ19SoulBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ19BlackFlashKillBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ20Phase");
      player.getPersistentData().m_128473_("JJKU_YujiQ20PiercingBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ20SliceBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ20BlackFlashKillBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ20HybridBase");
      player.getPersistentData().m_128473_("JJKU_YujiQ20SoulBase");
      clearBossBar(player);
   }

   /**
    * Spawns the trial boss and, only if it is a LivingEntity, binds it to the player: owner UUID
    * and kind go on the mob, the phase key for its kind is seeded at 1, and the target UUID and
    * deadline are stored. If the spawn yields null or a non-living entity, nothing is recorded,
    * hasActiveTarget stays false, and the click can be retried.
    */
   private static void spawnQuestTarget(
      ServerPlayer player,
      JujutsucraftaddonModVariables.PlayerVariables vars,
      EntityType<?> type,
      String kind,
      String name,
      double health,
      double damage,
      double moveSpeedPercent,
      double armor,
      int strengthAmp,
      long deadlineTicks,
      double forwardOffset,
      double sideOffset
   ) {
      Entity spawned = spawnConfiguredMob(player, type, name, health, damage, moveSpeedPercent, armor, strengthAmp, forwardOffset, sideOffset);
      if (spawned instanceof LivingEntity living) {
         // A null owner or kind becomes an empty string, so requireNonNull does not throw and both
         // tags are written.
         String ownerId = player.m_20149_() == null ? "" : player.m_20149_();
         String safeKind = kind == null ? "" : kind;
         living.getPersistentData().m_128359_("YujiQuestOwner", Objects.requireNonNull(ownerId));
         living.getPersistentData().m_128359_("YujiQuestKind", Objects.requireNonNull(safeKind));
         if (living instanceof Mob mob) {
            mob.m_6710_(player);
            mob.m_21561_(true);
         }

         if ("blood_god".equals(kind)) {
            player.getPersistentData().m_128405_("JJKU_YujiQ17Phase", 1);
         } else if ("hybrid_gauntlet".equals(kind)) {
            player.getPersistentData().m_128405_("JJKU_YujiQ18Phase", 1);
         } else if ("solo_special".equals(kind)) {
            player.getPersistentData().m_128405_("JJKU_YujiQ19Phase", 1);
         }

         vars.YujiQuestTargetUUID = living.m_20149_();
         // The deadline is absolute: now plus deadlineTicks. A 7200-tick window ends 6 minutes of
         // game time later at 20 ticks per second.
         vars.YujiQuestDeadline = player.m_9236_().m_46467_() + deadlineTicks;
         vars.syncPlayerVariables(player);
         player.getPersistentData().m_128347_("JJKU_YujiQuestDeadline", vars.YujiQuestDeadline);
      }
   }

   /**
    * Creates the player's bar on first use. On every call it renames the bar to the target's
    * display name, sets its fill to health over max health clamped to 0..1 (150 of 600 gives
    * 0.25), attaches the player, and colours it by kind. final_sukuna and any other kind get red.
    */
   private static void updateTrialBossBar(ServerPlayer player, LivingEntity target) {
      Component defaultName = text("Yuji Trial");
      ServerBossEvent bossBar = TRIAL_BOSS_BARS.computeIfAbsent(
         player.m_20148_(),
         key -> new ServerBossEvent(defaultName, BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS)
      );
      Component displayName = Objects.requireNonNull(target.m_5446_());
      bossBar.m_6456_(displayName);
      bossBar.m_142711_(Math.max(0.0F, Math.min(1.0F, target.m_21223_() / Math.max(1.0F, target.m_21233_()))));
      bossBar.m_6543_(player);
      String kind = target.getPersistentData().m_128461_("YujiQuestKind");
      if ("blood_god".equals(kind)) {
         bossBar.m_6451_(BossEvent.BossBarColor.PURPLE);
      } else if ("hybrid_gauntlet".equals(kind)) {
         bossBar.m_6451_(BossEvent.BossBarColor.BLUE);
      } else if ("solo_special".equals(kind)) {
         bossBar.m_6451_(BossEvent.BossBarColor.YELLOW);
      } else {
         bossBar.m_6451_(BossEvent.BossBarColor.RED);
      }

      bossBar.m_8321_(true);
   }

   /**
    * Removing the map entry first means a later updateTrialBossBar builds a fresh bar. For a
    * player without a bar this does nothing.
    */
   private static void clearBossBar(ServerPlayer player) {
      ServerBossEvent bossBar = TRIAL_BOSS_BARS.remove(player.m_20148_());
      if (bossBar != null) {
         bossBar.m_6539_(player);
         bossBar.m_8321_(false);
      }
   }

   /**
    * Escorts get the same stat setup as the boss but no owner or kind tags and no stored UUID, so
    * validation and completion, which go through getTarget, never look at them.
    */
   private static void spawnTrialSupport(
      ServerPlayer player, EntityType<?> type, String name, double health, double damage, double moveSpeedPercent, double armor, int strengthAmp, double forwardOffset, double sideOffset
   ) {
      Entity spawned = spawnConfiguredMob(player, type, name, health, damage, moveSpeedPercent, armor, strengthAmp, forwardOffset, sideOffset);
      if (spawned instanceof Mob mob) {
         mob.m_6710_(player);
         mob.m_21561_(true);
      }
   }

   private static Entity spawnConfiguredMob(
      ServerPlayer player, EntityType<?> type, String name, double health, double damage, double moveSpeedPercent, double armor, int strengthAmp, double forwardOffset, double sideOffset
   ) {
      // Spawn point is offset forward and sideways relative to the player's facing direction
      double yaw = Math.toRadians(player.m_146908_());
      // Facing vector from yaw. At yaw 0, forward is (0, +1) in X/Z and side is (-1, 0), so
      // offsets 7 and 2.5 place the mob at x - 2.5, z + 7; a side offset of -2.5 mirrors it to x +
      // 2.5.
      double forwardX = -Math.sin(yaw);
      double forwardZ = Math.cos(yaw);
      double sideX = -forwardZ;
      double sideZ = forwardX;
      double spawnX = player.m_20185_() + forwardX * forwardOffset + sideX * sideOffset;
      // Height is the player's own Y, with no search for ground.
      double spawnY = player.m_20186_();
      double spawnZ = player.m_20189_() + forwardZ * forwardOffset + sideZ * sideOffset;
      ServerLevel level = player.m_284548_();
      BlockPos pos = BlockPos.m_274561_(spawnX, spawnY, spawnZ);
      // Spawns with the MOB_SUMMONED reason; the result may be null or a non-living entity, and
      // both are returned unchanged.
      Entity spawned = type.m_262496_(Objects.requireNonNull(level), Objects.requireNonNull(pos), MobSpawnType.MOB_SUMMONED);
      if (spawned instanceof LivingEntity living) {
         living.m_6593_(text(name));
         living.m_20340_(true);
         // The first two effects have duration -1, at amplifiers strengthAmp and strengthAmp - 1
         // floored at 0; for example, 2 gives amplifiers 2 and 1. The third effect lasts 200
         // ticks.
         living.m_7292_(new MobEffectInstance(fx(MobEffects.f_19600_), -1, strengthAmp, false, false, false));
         living.m_7292_(new MobEffectInstance(fx(MobEffects.f_19596_), -1, Math.max(0, strengthAmp - 1), false, false, false));
         living.m_7292_(new MobEffectInstance(fx(MobEffects.f_19619_), 200, 0, false, false, false));
         Attribute maxHealth = attr(Attributes.f_22276_);
         Attribute attackDamage = attr(Attributes.f_22281_);
         Attribute armorAttr = attr(Attributes.f_22284_);
         Attribute moveSpeed = attr(Attributes.f_22279_);
         setAttribute(living, maxHealth, health);
         setAttribute(living, attackDamage, damage);
         setAttribute(living, armorAttr, armor);
         // Movement speed arrives as a percent, so 32.0 becomes 0.32.
         setAttribute(living, moveSpeed, moveSpeedPercent / 100.0);
         // Health is set to the new max after the attribute change, so a boss given 1200 max
         // health starts at 1200 rather than at its default health.
         living.m_21153_(living.m_21233_());
         return living;
      } else {
         return spawned;
      }
   }

   /**
    * Sets the base value only when the entity's attribute map has the attribute; for other entity
    * types that setting is silently skipped.
    */
   private static void setAttribute(LivingEntity living, @Nonnull Attribute attribute, double value) {
      if (living.m_21204_().m_22171_(attribute) && living.m_21051_(attribute) != null) {
         Objects.requireNonNull(living.m_21051_(attribute)).m_22100_(value);
      }
   }

   /**
    * Table indexed by completed-quest count: entry N describes the quest being worked on, titled
    * "Yuji Quest N+1". So stage 0 is quest 1 and stage 19 is quest 20, and 20 or anything outside
    * the range gets the completion entry. A new record is built on each call.
    */
   private static YujiQuestStageData stageData(int stage) {
      YujiQuestStageData data;
      switch (stage) {
         case QUEST_NOT_STARTED:
            data = new YujiQuestStageData("Yuji Quest 1: Raw Strength", "Kill 20 mobs using only fists with no weapons and no armor", "Reward: Heavy Hands", -6406611);
            break;
         case QUEST_Q1_COMPLETE:
            data = new YujiQuestStageData(
               "Yuji Quest 2: Pain Tolerance", "Click the Yuji quest card to start the 60 second survival trial", "Reward: Pain Conversion", -5616844
            );
            break;
         case QUEST_Q2_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 3: First Pulse", "Land 5 cursed spirit killing blows at full health and full hunger", "Reward: CE Flow + Pulse Spark", -4892102);
            break;
         case QUEST_Q3_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 4: Mentor's Test", "Click the Yuji quest card to unlock Divergent Fist", "Reward: Divergent Fist", -4036032);
            break;
         case QUEST_Q4_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 5: Divergent Fist Training", "Kill 25 cursed spirits with Divergent Fist", "Reward: Enhanced Divergent Fist", -3114427);
            break;
         case QUEST_Q5_COMPLETE:
            data = new YujiQuestStageData(
               "Yuji Quest 6: Survival Trial: The Pit", "Click the Yuji quest card to start The Pit survival trial", "Reward: CE Reinforcement", -2586036
            );
            break;
         case QUEST_Q6_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 7: The Counter Fighter", "Guard-counter 10 times against cursed spirits", "Reward: Counter Fist", -2580917);
            break;
         case QUEST_Q7_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 8: Crucible", "Defeat 20 cursed spirits to clear Crucible certification", "Reward: Black Flash Awareness", -1920694);
            break;
         case QUEST_Q8_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 9: The 0.000001 Second Window", "Land 1 successful Black Flash", "Reward: Black Flash", -931492);
            break;
         case QUEST_Q9_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 10: Accidental Lightning", "Land 5 more Black Flashes to unlock Zone", "Reward: Zone + Flash Surge", -666518);
            break;
         case QUEST_Q10_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 11: Flash Under Pressure", "Land 8 more Black Flashes and score 1 Black Flash kill", "Reward: Consistent Black Flash", -991620);
            break;
         case QUEST_Q11_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 12: Chain Lightning", "Land 20 more Black Flashes to perfect your chain pressure", "Reward: Perfected Black Flash", -1321350);
            break;
         case QUEST_Q12_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 13: Lightning God", "Land 30 more Black Flashes and 3 Black Flash kills", "Reward: Black Flash Mastery", -1848729);
            break;
         case QUEST_Q13_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 14: Blood Memory", "Trigger Blood Awakening 3 times by winning below 40% HP", "Reward: Slicing Exorcism", -3910821);
            break;
         case QUEST_Q14_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 15: Blood and Fist", "Use Slicing Exorcism 30 times to unlock Piercing Blood flow", "Reward: Piercing Blood + Hybrid Fighter", -3454106);
            break;
         case QUEST_Q15_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 16: Precision Strikes", "Land 10 Piercing Blood hits", "Reward: Auto-Homing I", -3061902);
            break;
         case QUEST_Q16_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 17: Blood God", "Mix blood and Black Flash pressure to clear Blood God", "Reward: Crimson Barrage", -2929278);
            break;
         case QUEST_Q17_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 18: Hybrid Gauntlet", "Build 8 hybrid chains and land 2 Black Flashes", "Reward: Flow State", -3838751);
            break;
         case QUEST_Q18_COMPLETE:
            data = new YujiQuestStageData("Yuji Quest 19: Solo Special Grade", "Reach Special Grade and prove solo mastery", "Reward: Unyielding + Soul Impact", -4684545);
            break;
         case QUEST_Q19_COMPLETE:
            data = new YujiQuestStageData(
               "Yuji Quest 20: The Strongest Vessel",
               "Use Soul Impact Strike, chain hybrid combat, and finish with Black Flash kills",
               "Reward: Full Yuji Mastery",
               -6390529
            );
            break;
         default:
            data = new YujiQuestStageData("Yuji Questline Complete", "Yuji mastery complete. The full evolved Yuji kit is active.", "Reward: Endgame Yuji kit complete", -7441672);
      }

      return data;
   }

   @Nonnull
   private static <T> Capability<T> nnCap(Capability<T> capability) {
      return Objects.requireNonNull(capability);
   }

   /**
    * Parses a UUID string. A null or malformed value does not throw out of here; it returns a
    * fixed fallback UUID instead.
    */
   @Nonnull
   private static UUID uuid(String value) {
      try {
         return Objects.requireNonNull(UUID.fromString(value == null ? "" : value));
      } catch (IllegalArgumentException ex) {
         return new UUID(0L, 0L);
      }
   }

   /**
    * Builds a literal component; null becomes the empty string.
    */
   @Nonnull
   private static Component text(String value) {
      return Objects.requireNonNull(Component.m_237113_(value == null ? "" : value));
   }

   @Nonnull
   private static MobEffect fx(MobEffect effect) {
      return Objects.requireNonNull(effect);
   }

   @Nonnull
   private static Attribute attr(Attribute attribute) {
      return Objects.requireNonNull(attribute);
   }

   /**
    * Credits one kill to every counter whose condition holds, then syncs once at the end. The
    * stage 0 and stage 2 counters grow only at their own stage, Blood Awakening from stage 13 on,
    * and Black Flash and Divergent kills at any stage while their recent windows are open.
    */
   private static void recordDeathProgress(ServerPlayer player, LivingEntity victim, JujutsucraftaddonModVariables.PlayerVariables vars) {
      int stage = stage(vars);
      if (stage == QUEST_NOT_STARTED && isBareHandKill(player)) {
         vars.YujiFistKills++;
      }

      if (stage == QUEST_Q2_COMPLETE && isPulseKill(player, victim)) {
         vars.YujiPulseKills++;
      }

      // Consumes the low-HP flag on a qualifying kill, so each drop to 40% health earns at most
      // one completion.
      if (stage >= QUEST_Q13_COMPLETE && player.getPersistentData().m_128471_("JJKU_YujiBloodAwakeningLowHp") && isJujutsuCraftSpirit(victim)) {
         vars.YujiBloodAwakeningCompletions++;
         player.getPersistentData().m_128379_("JJKU_YujiBloodAwakeningLowHp", false);
      }

      // The Black Flash window is read but not counted down here; tickRecentBlackFlash does that,
      // so several kills inside one window each count.
      if (player.getPersistentData().m_128451_("jjku_blackflash_recent") > 0) {
         vars.YujiBlackFlashKills++;
      }

      // The Divergent window works as a count of credits: each kill spends one, so a value of 2
      // credits two kills.
      if (player.getPersistentData().m_128451_("jjku_divergent_fist_recent") > 0) {
         vars.YujiDivergentKills++;
         player.getPersistentData()
            .m_128405_("jjku_divergent_fist_recent", player.getPersistentData().m_128451_("jjku_divergent_fist_recent") - 1);
      }

      vars.syncPlayerVariables(player);
   }

   /**
    * Each trial is checked separately, and only a running one is failed and reset for retry. With
    * neither running, nothing changes.
    */
   private static void failActiveTrialsOnDeath(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      if (player.getPersistentData().m_128471_("JJKU_YujiQ2Active")) {
         failQ2(player, vars, "Pain Tolerance failed. You died.");
      }

      if (player.getPersistentData().m_128471_("JJKU_YujiQ6Active")) {
         failQ6(player, vars, "The Pit failed. You died.");
      }
   }

   /**
    * Sends a message only when the dead mob's kind matches the boss of the owner's current stage.
    * The stage is not advanced here, since completion also needs the counter goals checked in
    * runQuestStageTick.
    */
   private static void announceTrialTargetDefeat(Entity dead, ServerPlayer owner, JujutsucraftaddonModVariables.PlayerVariables vars) {
      String kind = dead.getPersistentData().m_128461_("YujiQuestKind");
      if ("blood_god".equals(kind) && stage(vars) == QUEST_Q16_COMPLETE) {
         send(owner, "Blood God target defeated", false);
      } else if ("hybrid_gauntlet".equals(kind) && stage(vars) == QUEST_Q17_COMPLETE) {
         send(owner, "Hybrid Gauntlet target defeated", false);
      } else if ("solo_special".equals(kind) && stage(vars) == QUEST_Q18_COMPLETE) {
         send(owner, "Solo Special Grade target defeated", false);
      } else if ("final_sukuna".equals(kind) && stage(vars) == QUEST_Q19_COMPLETE) {
         send(owner, "Final Sukuna defeated. Finish the mastery conditions.", false);
      }
   }

   /**
    * Checks one stage per call: refreshes the display, tests the stage's goal and, once it is met,
    * stores the next stage's baseline before calling advance. Baselines are written and synced
    * before advance because advance rebuilds the display, and that progress reads the new base;
    * written later, the first display of the new stage would measure from the old value.
    */
   private static void runQuestStageTick(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
      int stage = stage(vars);
      if (stage == QUEST_NOT_STARTED) {
         // At stage 0 the display is set only while QuestActive holds exactly that quoted literal;
         // later stages refresh on every call.
         if ("\"None\"".equals(vars.QuestActive)) {
            setQuest(player, vars, title(stage), description(stage));
         }

         // Twenty bare-hand kills move the player to stage 1.
         if (vars.YujiFistKills >= 20.0) {
            advance(player, vars, QUEST_Q1_COMPLETE);
         }
      } else if (stage == QUEST_Q1_COMPLETE) {
         if (player.getPersistentData().m_128471_("JJKU_YujiQ2Active")) {
            long deadline = player.getPersistentData().m_128454_("JJKU_YujiQ2Deadline");
            // Health is checked before the deadline, so dropping to 4 or less on the final tick
            // still fails the trial.
            if (player.m_21223_() <= 4.0F) {
               failQ2(player, vars, "Pain Tolerance failed. Health dropped too low.");
            } else if (player.m_9236_().m_46467_() >= deadline) {
               // The trial keys are removed before advance, so setQuest inside it no longer sees a
               // survival trial running.
               player.getPersistentData().m_128473_("JJKU_YujiQ2Active");
               player.getPersistentData().m_128473_("JJKU_YujiQ2Deadline");
               advance(player, vars, QUEST_Q2_COMPLETE);
            }
         } else {
            // With no trial running, stage 1 waits for the card click to start it.
            setQuest(player, vars, title(stage), description(stage));
         }
      } else if (stage == QUEST_Q2_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.YujiPulseKills >= 5.0) {
            advance(player, vars, QUEST_Q3_COMPLETE);
         }
      } else if (stage == QUEST_Q3_COMPLETE) {
         // Stage 3 waits for the card click; nothing here advances it.
         setQuest(player, vars, title(stage), description(stage));
      } else if (stage == QUEST_Q4_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.YujiDivergentKills >= 25.0) {
            advance(player, vars, QUEST_Q5_COMPLETE);
         }
      } else if (stage == QUEST_Q5_COMPLETE) {
         if (player.getPersistentData().m_128471_("JJKU_YujiQ6Active")) {
            long deadline = player.getPersistentData().m_128454_("JJKU_YujiQ6Deadline");
            // While The Pit runs, only the deadline is checked; death is handled by
            // failActiveTrialsOnDeath.
            if (player.m_9236_().m_46467_() >= deadline) {
               player.getPersistentData().m_128473_("JJKU_YujiQ6Active");
               player.getPersistentData().m_128473_("JJKU_YujiQ6Deadline");
               // The baseline for stage 6's guard goal is taken before advance, so the new stage
               // starts at 0 of 10.
               vars.YujiQuestMetricBase = vars.YujiPerfectGuards;
               vars.syncPlayerVariables(player);
               advance(player, vars, QUEST_Q6_COMPLETE);
            }
         } else {
            setQuest(player, vars, title(stage), description(stage));
         }
      } else if (stage == QUEST_Q6_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.YujiPerfectGuards - vars.YujiQuestMetricBase >= 10.0) {
            // Each completion stores the counter the next stage measures. For example, leaving
            // stage 7 with a Black Flash total of 12 makes stage 8 need a total of 13.
            vars.YujiQuestMetricBase = vars.CursedSpiritsKilled;
            vars.syncPlayerVariables(player);
            advance(player, vars, QUEST_Q7_COMPLETE);
         }
      } else if (stage == QUEST_Q7_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.CursedSpiritsKilled - vars.YujiQuestMetricBase >= 20.0) {
            vars.YujiQuestMetricBase = vars.YujiBlackFlashTotal;
            vars.syncPlayerVariables(player);
            advance(player, vars, QUEST_Q8_COMPLETE);
         }
      } else if (stage == QUEST_Q8_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 1.0) {
            vars.YujiQuestMetricBase = vars.YujiBlackFlashTotal;
            vars.syncPlayerVariables(player);
            advance(player, vars, QUEST_Q9_COMPLETE);
         }
      } else if (stage == QUEST_Q9_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 5.0) {
            vars.YujiQuestMetricBase = vars.YujiBlackFlashTotal;
            vars.syncPlayerVariables(player);
            advance(player, vars, QUEST_Q10_COMPLETE);
         }
      } else if (stage == QUEST_Q10_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         // Needs both 8 Black Flashes since the base and a lifetime Black Flash kill count of at
         // least 1.
         if (vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 8.0 && vars.YujiBlackFlashKills >= 1.0) {
            vars.YujiQuestMetricBase = vars.YujiBlackFlashTotal;
            vars.syncPlayerVariables(player);
            advance(player, vars, QUEST_Q11_COMPLETE);
         }
      } else if (stage == QUEST_Q11_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 20.0) {
            vars.YujiQuestMetricBase = vars.YujiBlackFlashTotal;
            vars.syncPlayerVariables(player);
            advance(player, vars, QUEST_Q12_COMPLETE);
         }
      } else if (stage == QUEST_Q12_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.YujiBlackFlashTotal - vars.YujiQuestMetricBase >= 30.0 && vars.YujiBlackFlashKills >= 3.0) {
            // Stage 13 counts Blood Awakening completions from this value; the card click in
            // handleButtonAction can set the base again.
            vars.YujiQuestMetricBase = vars.YujiBloodAwakeningCompletions;
            vars.syncPlayerVariables(player);
            advance(player, vars, QUEST_Q13_COMPLETE);
         }
      } else if (stage == QUEST_Q13_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.YujiBloodAwakeningCompletions - vars.YujiQuestMetricBase >= 3.0) {
            advance(player, vars, QUEST_Q14_COMPLETE);
         }
      } else if (stage == QUEST_Q14_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         // Lifetime Slicing Exorcism uses with no baseline; 30 moves the player to stage 15.
         if (vars.YujiSlicingExorcismUses >= 30.0) {
            advance(player, vars, QUEST_Q15_COMPLETE);
         }
      } else if (stage == QUEST_Q15_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (vars.YujiPiercingBloodHits >= 10.0) {
            // Priming before advance lets the first stage 16 display measure from the current
            // counts.
            primeBloodGodTrial(player, vars);
            advance(player, vars, QUEST_Q16_COMPLETE);
         }
      } else if (stage == QUEST_Q16_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         // An invalid or expired target ends this call early; validateQuestTarget has already
         // reset the trial.
         if (!validateQuestTarget(player, vars, "blood_god")) {
            return;
         }

         // The phase update runs before the completion test, so a phase reached on this call
         // already counts.
         tickBloodGodPhase(player, vars);
         if (bloodGodTrialComplete(player, vars)) {
            player.getPersistentData().m_128405_("JJKU_YujiQ18HybridBase", player.getPersistentData().m_128451_("JJKU_YujiHybridChains"));
            player.getPersistentData().m_128405_("JJKU_YujiQ18BlackFlashBase", (int)vars.YujiBlackFlashTotal);
            clearQuestTarget(player, vars);
            advance(player, vars, QUEST_Q17_COMPLETE);
         }
      } else if (stage == QUEST_Q17_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (!validateQuestTarget(player, vars, "hybrid_gauntlet")) {
            return;
         }

         tickHybridGauntletPhase(player, vars);
         if (hybridGauntletComplete(player, vars)) {
            player.getPersistentData().m_128405_("JJKU_YujiQ19HybridBase", player.getPersistentData().m_128451_("JJKU_YujiHybridChains"));
            player.getPersistentData().m_128405_("JJKU_YujiQ19SoulBase", player.getPersistentData().m_128451_("JJKU_YujiSoulImpactUses"));
            player.getPersistentData().m_128405_("JJKU_YujiQ19BlackFlashKillBase", (int)vars.YujiBlackFlashKills);
            clearQuestTarget(player, vars);
            advance(player, vars, QUEST_Q18_COMPLETE);
         }
      } else if (stage == QUEST_Q18_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (!validateQuestTarget(player, vars, "solo_special")) {
            return;
         }

         tickSoloSpecialGradePhase(player, vars);
         // Completion also needs the special-grade advancement, which is checked live.
         if (soloSpecialGradeComplete(player, vars)) {
            clearQuestTarget(player, vars);
            advance(player, vars, QUEST_Q19_COMPLETE);
         }
      } else if (stage == QUEST_Q19_COMPLETE) {
         setQuest(player, vars, title(stage), description(stage));
         if (!validateQuestTarget(player, vars, "final_sukuna")) {
            return;
         }

         tickFinalSukunaPhase(player, vars);
         // All six final conditions must hold at once; the target's death alone does not complete
         // the stage.
         if (finalMasteryComplete(player, vars)) {
            clearQuestTarget(player, vars);
            advance(player, vars, QUEST_Q20_COMPLETE);
         }
      } else {
         // Stage 20 and above only keep the completed display current.
         setQuest(player, vars, title(stage), description(stage));
      }
   }

   /**
    * Display data for one stage: title, description, reward line, and the accent int used when no
    * trial is running.
    */
   private record YujiQuestStageData(String title, String description, String reward, int accentColor) {
   }
}
