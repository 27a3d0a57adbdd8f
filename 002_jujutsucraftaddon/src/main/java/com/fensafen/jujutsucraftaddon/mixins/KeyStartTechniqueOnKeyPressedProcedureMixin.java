/*
 * Intercepts the base mod's technique key-press procedure. Four HEAD hooks read the selected
 * technique name and slot, plus capability variables from both mods, and may run an addon skill
 * and cancel the original. A TAIL hook adds summon, counter, clone and animation effects to every
 * press that reaches the end of the original. Cancelling at HEAD returns before the original body,
 * so the TAIL hook runs only for presses that no HEAD hook cancelled. The Megumi hook calls the
 * original procedure again under a static re-entry flag, so that nested call still passes through
 * the other hooks and the TAIL hook.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.Animations2Procedure;
import com.fensafen.jujutsucraftaddon.procedures.HRAttack1Procedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowJutsuProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowStalkProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowTransportProcedure;
import com.fensafen.jujutsucraftaddon.procedures.NueSummonProcedure;
import com.fensafen.jujutsucraftaddon.procedures.RemoveCE;
import com.fensafen.jujutsucraftaddon.procedures.SpawnCloneProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SukunaCleaveRushProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SukunaCloseRangeDismantleProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SukunaDismantleNetProcedure;
import com.fensafen.jujutsucraftaddon.util.JinichiRantaExtensionHelper;
import com.fensafen.jujutsucraftaddon.util.ProjectionSorceryHelper;
import com.fensafen.jujutsucraftaddon.util.SukunaExecGuard;
import com.fensafen.jujutsucraftaddon.util.YujiQuestSystem;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin applies this class before other mixins on the same procedure that use higher priority
 * values; every injector is static because the target method is static.
 */
@Mixin(value = KeyStartTechniqueOnKeyPressedProcedure.class, priority = -10000)
public abstract class KeyStartTechniqueOnKeyPressedProcedureMixin {

   @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
   private static void jjku$yujiExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo cir) {
      // Entities flagged module_yuji in persistent data, and entities without an active Yuji
      // extension, leave the press to the original procedure unchanged.
      if (!(entity instanceof LivingEntity living)) return;
      if (entity.getPersistentData().m_128471_("module_yuji")) return;
      if (!YujiQuestSystem.isYujiExtensionActive(entity)) return;

      // When the capability is absent, a fresh default PlayerVariables is used, so the checks
      // below read default values instead of failing; every hook uses the same fallback.
      JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
              .orElse(new JujutsucraftModVariables.PlayerVariables());
      // A null name becomes empty so the substring and name checks below need no null handling.
      String selected = jjcVars.PlayerSelectCurseTechniqueName == null
              ? ""
              : jjcVars.PlayerSelectCurseTechniqueName;

      // Only names the quest system recognises are taken over; the skill then runs here and the
      // press is cancelled, so the original procedure never sees it.
      if (!YujiQuestSystem.isYujiCustomSkillName(selected)) return;

      YujiQuestSystem.performYujiSelectedSkill(world, living, selected);
      cir.cancel();
   }

   @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
   private static void jjku$projectionExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo cir) {
      if (!(entity instanceof LivingEntity living)) return;

      JujutsucraftaddonModVariables.PlayerVariables addonVars =
              entity.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                      .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

      JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
              .orElse(new JujutsucraftModVariables.PlayerVariables());

      // Each technique id is compared against both the primary and secondary slots, so either slot
      // holding 19, 22 or 45 qualifies.
      boolean projection = jjcVars.PlayerCurseTechnique == 19.0 || jjcVars.PlayerCurseTechnique2 == 19.0;
      boolean jinichi = jjcVars.PlayerCurseTechnique == 22.0 || jjcVars.PlayerCurseTechnique2 == 22.0;
      boolean ranta = jjcVars.PlayerCurseTechnique == 45.0 || jjcVars.PlayerCurseTechnique2 == 45.0;

      // The addon's InfusedDomain flag and one of the three techniques are both required;
      // otherwise the original procedure runs.
      if (!addonVars.InfusedDomain || !(projection || jinichi || ranta)) return;

      String selected = jjcVars.PlayerSelectCurseTechniqueName == null
              ? ""
              : jjcVars.PlayerSelectCurseTechniqueName;

      // The regex removes each section sign and the character after it, stripping Minecraft
      // formatting codes so that a coloured name still matches, for example, "Frame Impact".
      String stripped = selected.replaceAll("\u00A7.", "");
      // The name list is not tied to which of the three techniques the player holds; any of them
      // can reach any listed skill while the domain flag is set.
      boolean projectionExtensionSkill = stripped.contains("Frame Impact")
              || stripped.contains("Frame Dash")
              || stripped.contains("24 Frame Barrage")
              || stripped.contains("Limitless Acceleration")
              || stripped.contains("Nuclear Fist Machinegun")
              || stripped.contains("Hunter Dash");

      if (projectionExtensionSkill) {
         // Cooldown, combat cooldown or the unstable effect blocks a listed skill, and the press
         // is still cancelled so the original procedure cannot fire in its place.
         boolean blocked = living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                 || living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
                 || living.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get());

         if (blocked) {
            cir.cancel();
            return;
         }
      }

      boolean handled = false;

      // The first matching substring in this order wins; each helper reports whether it acted.
      if (stripped.contains("Frame Impact")) {
         handled = ProjectionSorceryHelper.performFrameImpact(world, living);
      } else if (stripped.contains("Frame Dash")) {
         handled = ProjectionSorceryHelper.performFrameDash(world, living);
      } else if (stripped.contains("24 Frame Barrage")) {
         handled = ProjectionSorceryHelper.performTwentyFourFrameBarrage(world, living);
      } else if (stripped.contains("Limitless Acceleration")) {
         handled = ProjectionSorceryHelper.startLimitlessAcceleration(world, living);
      } else if (stripped.contains("Nuclear Fist Machinegun")) {
         handled = JinichiRantaExtensionHelper.startJinichiMaximum(world, living);
      } else if (stripped.contains("Hunter Dash")) {
         handled = JinichiRantaExtensionHelper.performRantaHunterDash(world, living);
      }

      // Cancel the original procedure on all extension inputs
      if (projectionExtensionSkill || handled) {
         // handled can only be true when a listed name matched, so every listed skill is cancelled
         // here even when its helper returned false.
         cir.cancel();
      }
   }

   /**
    * Sukuna extension bar, for technique 1 in either slot with InfusedDomain set. While
    * SukunaExecGuard reports active, this hook returns at once and leaves the press to the
    * original procedure.
    */
   @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
   private static void jjku$sukunaExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo cir) {
      // Safety Switch Check
      if (SukunaExecGuard.isActive()) return;

      if (!(entity instanceof LivingEntity living)) return;

      JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
              .orElse(new JujutsucraftModVariables.PlayerVariables());

      boolean isSukuna = jjcVars.PlayerCurseTechnique == 1.0 || jjcVars.PlayerCurseTechnique2 == 1.0;
      if (!isSukuna) return;

      // Active Domain (InfusedDomain) required for Sukuna skills
      JujutsucraftaddonModVariables.PlayerVariables addonVars =
              entity.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                      .orElse(new JujutsucraftaddonModVariables.PlayerVariables());

      if (!addonVars.InfusedDomain) return;

      String selected = jjcVars.PlayerSelectCurseTechniqueName == null ? "" : jjcVars.PlayerSelectCurseTechniqueName;
      String stripped = selected.replaceAll("\u00A7.", "");

      boolean isSukunaExtension = stripped.contains("Cleave Rush")
              || stripped.contains("Close-Range Dismantle")
              || stripped.contains("Dismantle Net");

      // Other names fall through to the original procedure, even for a Sukuna player in the
      // domain.
      if (!isSukunaExtension) return;

      // Prevent Sukuna Extension Bar skills while ANY cooldown state is active.
      boolean blocked = living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
              || living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
      // Unlike the projection hook, the unstable effect does not block here; a blocked press is
      // cancelled rather than passed on.
      if (blocked) {
         cir.cancel();
         return;
      }

      // The addon procedures take a ServerPlayer, so on the client or for non-player entities the
      // press goes back to the original procedure uncancelled.
      if (!(entity instanceof ServerPlayer sp)) return;

      boolean handled = false;
      if (stripped.contains("Cleave Rush")) {
         SukunaCleaveRushProcedure.execute(sp);
         handled = true;
      } else if (stripped.contains("Close-Range Dismantle")) {
         SukunaCloseRangeDismantleProcedure.execute(sp);
         handled = true;
      } else if (stripped.contains("Dismantle Net")) {
         // Dismantle Net also receives the entity's sneak state.
         SukunaDismantleNetProcedure.execute(sp, entity.m_6144_());
         handled = true;
      }

      if (handled) {
         // RemoveCE runs only after one of the three skills actually fired.
         RemoveCE.execute(entity, (Level) world);
         cir.cancel();
      }
   }

   /**
    * Re-entry flag for the Megumi hook. It is true only while that hook's nested call to the
    * original procedure runs, so the nested HEAD invocation of the hook returns at once instead of
    * looping. It is static and shared by every caller.
    */
   private static boolean jjku$insideMegumiExec = false;

   /**
    * Megumi extension, for technique 6 in either slot with InfusedDomain set. It mostly chooses by
    * slot number; only the auxiliary slots choose by name.
    */
   @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
   private static void jjku$megumiExtensionBar(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo cir) {
      if (jjku$insideMegumiExec) return;
      if (!(entity instanceof LivingEntity living)) return;

      JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
              .orElse(new JujutsucraftModVariables.PlayerVariables());

      boolean isMegumi = jjcVars.PlayerCurseTechnique == 6.0 || jjcVars.PlayerCurseTechnique2 == 6.0;
      if (!isMegumi) return;

      JujutsucraftaddonModVariables.PlayerVariables addonVars =
              entity.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
                      .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
      if (!addonVars.InfusedDomain) return;

      // Get current selected skill slot and name
      double selectSlot = jjcVars.PlayerSelectCurseTechnique;
      String selected = jjcVars.PlayerSelectCurseTechniqueName == null
              ? ""
              : jjcVars.PlayerSelectCurseTechniqueName;
      String stripped = selected.replaceAll("\u00A7.", "");

      // The slot is stored as a double; rounding turns 7.0, or 6.9999, into 7 before the integer
      // comparisons.
      int slot = (int) Math.round(selectSlot);

      // Slots 0-2 are left to the original procedure
      if (slot >= 0 && slot <= 2) return;

      // Slots 20 and 21, like 0-2 and later slot 4, are left to the original procedure; these
      // return before the cooldown check, so they are never blocked here.
      if (slot == 20 || slot == 21) return;

      // Check cooldown (all Megumi keyboard skills)
      boolean blocked = living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
              || living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
      // Every slot that reaches this check is cancelled while on cooldown, including slots that
      // the switch below would otherwise pass to the original procedure.
      if (blocked) {
         cir.cancel();
         return;
      }

      // AUXILIARY TECHNIQUES (slots 30, 33, 37)
      if (slot == 30 || slot == 33 || slot == 37) {
         // Auxiliary skills need a ServerPlayer; on the client the press returns uncancelled.
         if (!(entity instanceof ServerPlayer sp)) return;

         boolean handled = false;
         if (stripped.contains("Shadow Transport")) {
            // Both effects are applied. The blocking check above tests either one, so the skill
            // cannot be pressed again until the longer COOLDOWN_TIME ends, 1000 ticks here.
            MegumiShadowTransportProcedure.execute(sp);
            handled = true;
            // Startup Lag: 5s
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100));
            // Cooldown: 50s (Post-Use)
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 1000));
         } else if (stripped.contains("Shadow Stalk")) {
            MegumiShadowStalkProcedure.execute(sp);
            handled = true;
            // Startup Lag: 3.0s
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60));
            // Cooldown: 6.0s (Post-Use)
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
         } else if (stripped.contains("Shadow Jutsu")) {
            MegumiShadowJutsuProcedure.execute(sp);
            handled = true;
            // Startup Lag: 4.0s
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 80));
            // Cooldown: 8.0s (Post-Use)
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 160));
         }

         if (handled) {
            RemoveCE.execute(entity, (Level) world);
            cir.cancel();
         }
         // If none of the three names matched, this return leaves the press to the original
         // procedure without cancelling it.
         return;
      }

      // Slot 4 passes to the original procedure only after the cooldown check, so a slot-4 press
      // on cooldown is cancelled.
      if (slot == 4) return;

      // Slot 7: skill 607
      if (slot == 7) {
         // Instead of re-entering the key procedure, this slot stores the skill id and calls
         // StartCursedTechniqueProcedure directly; the cooldown is added only on the server.
         entity.getPersistentData().m_128347_("skill", 607.0);
         StartCursedTechniqueProcedure.execute(world, x, y, z, entity);
         if (!entity.m_9236_().m_5776_()) {
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
         }
         RemoveCE.execute(entity, (Level) world);
         cir.cancel();
         return;
      }

      // Map selectCurseTechnique slot to skill id
      int skillValue = switch (slot) {
         // Mostly 600 plus the slot, with exceptions: slot 16 maps to 620, and slot 19 reuses 608
         // from slot 8. Any unlisted slot, such as 3, 5, 6 or 22, gives -1, and that press returns
         // to the original procedure.
         case 8  -> 608; case 9  -> 609; case 10 -> 610; case 11 -> 611;
         case 12 -> 612; case 13 -> 613; case 14 -> 614; case 15 -> 615;
         case 16 -> 620; case 17 -> 617; case 18 -> 618; case 19 -> 608;
         default -> -1;
      };
      if (skillValue < 0) return;

      // Summon Checks for Ten Shadows
      if (slot == 17 && entity.getPersistentData().m_128459_("TenShadowsTechnique13") <= -1) { cir.cancel(); return; }
      // For slots 17 and 18, a stored TenShadowsTechnique13 or TenShadowsTechnique14 of -1 or less
      // cancels the press without running anything. A missing key reads as 0 and passes.
      if (slot == 18 && entity.getPersistentData().m_128459_("TenShadowsTechnique14") <= -1) { cir.cancel(); return; }

      // Set skill in persistentData
      entity.getPersistentData().m_128347_("skill", skillValue);

      // Slot 19: set the selected technique name to Nue Totality
      if (slot == 19) {
         // Slot 19 shares skill 608 with slot 8. The difference is this rename to the string
         // resolved from the nue_totality translation key, synced before the nested call runs.
         entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables playerVariables = (JujutsucraftModVariables.PlayerVariables) capability;
            playerVariables.PlayerSelectCurseTechniqueName = Component.m_237115_("entity.jujutsucraft.nue_totality").getString();
            playerVariables.syncPlayerVariables(entity);
         });
      }

      // Execute with re-entry guard
      jjku$insideMegumiExec = true;
      try {
         // The nested call reaches the original body because this hook returns on the flag, but
         // the other HEAD hooks and the TAIL hook still run for it. The finally resets the flag
         // even if the call throws; otherwise every later Megumi press would skip this hook.
         KeyStartTechniqueOnKeyPressedProcedure.execute(world, x, y, z, entity);
      } finally {
         jjku$insideMegumiExec = false;
      }

      // Set cooldown (6 seconds) and remove CE
      if (!entity.m_9236_().m_5776_()) {
         living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
      }
      RemoveCE.execute(entity, (Level) world);

      // The outer call is cancelled after the nested call has already run the original, so the
      // original body and the TAIL hook each run once for this press.
      cir.cancel();
   }

   /**
    * Runs after the original body, for any entity type, only on presses that no HEAD hook
    * cancelled, including the Megumi hook's nested call.
    */
   @Inject(method = "execute", at = @At("TAIL"), remap = false)
   private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo cir) {
      NueSummonProcedure.execute(world, x, y, z, entity);
      // cnt6 grows by Output while it is at most Output. With Output 3 and cnt6 0, it becomes 3,
      // then 6, and 6 > 3 stops further growth. An Output of 0 or less never changes it.
      if (((JujutsucraftaddonModVariables.PlayerVariables) entity
              .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Output > 0
              && entity.getPersistentData().m_128459_("cnt6") <=
              ((JujutsucraftaddonModVariables.PlayerVariables) entity
                      .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                      .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Output) {
         entity.getPersistentData().m_128347_("cnt6",
                 entity.getPersistentData().m_128459_("cnt6")
                         + ((JujutsucraftaddonModVariables.PlayerVariables) entity
                         .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                         .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Output);
      }
      // A secondary technique of -1 also triggers HRAttack1Procedure on every such press.
      if (((JujutsucraftModVariables.PlayerVariables) entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == -1.0) {
         HRAttack1Procedure.execute(world, x, y, z, entity);
      }
      // A clone needs more than 1500 curse power, a selected name containing "Clone", no
      // CLONE_TICKED effect and no sneaking; a non-living entity passes the effect test.
      if (((JujutsucraftModVariables.PlayerVariables) entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower > 1500
              && ((JujutsucraftModVariables.PlayerVariables) entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerSelectCurseTechniqueName.contains("Clone")
              && (!(entity instanceof LivingEntity _livEnt1) || !_livEnt1.m_21023_(JujutsucraftaddonModMobEffects.CLONE_TICKED.get()))
              && !entity.m_6144_()) {
         SpawnCloneProcedure.execute(world, x, y, z, entity);
         // Wukong clan members get CLONE_TICKED only on about one press in three, so they can
         // often spawn again next press. Everyone else always gets it, on the server only, and it
         // then blocks further clones through the check above.
         if (((JujutsucraftaddonModVariables.PlayerVariables) entity
                 .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                 .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans.equals("Wukong")
                 && Math.random() < 0.3333333432674408) {
            if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
               _entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.CLONE_TICKED.get(), -1, 1, false, false));
         } else if (!((JujutsucraftaddonModVariables.PlayerVariables) entity
                 .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                 .orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans.equals("Wukong")
                 && entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
            _entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.CLONE_TICKED.get(), -1, 1, false, false));
         if (entity instanceof Player) {
            // Only players pay: 2000 curse power becomes 500, and the new value is synced.
            // Non-player entities spawn a clone without cost.
            double _setval = ((JujutsucraftModVariables.PlayerVariables) entity
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCursePower - 1500;
            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
               JujutsucraftModVariables.PlayerVariables playerVariables = (JujutsucraftModVariables.PlayerVariables) capability;
               playerVariables.PlayerCursePower = _setval;
               playerVariables.syncPlayerVariables(entity);
            });
         }
         // Passing true shows the message on the action bar rather than in chat.
         if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
            _player.m_5661_(Component.m_237113_("Clone Spawned"), true);
      }
      // Runs when the secondary technique is 1 or 2, whether or not a clone was spawned.
      if (((JujutsucraftModVariables.PlayerVariables) entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 2
              || ((JujutsucraftModVariables.PlayerVariables) entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 1) {
         Animations2Procedure.execute(world, x, y, z, entity);
      }
   }
}
