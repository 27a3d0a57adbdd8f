/*
 * Runs the Carrion Requiem technique on the server side for players: executeNative resolves the
 * player's selected skill slot and dispatches to one of four skills or to the shared domain
 * expansion. The skills share a mark counter kept in each target's persistent data. Scavenger
 * Murder, Putrid Touch and Open Grave add marks, while Funeral Bell and Open Grave read them to
 * scale damage and effects. Marks reset to zero once more than MARK_TIMEOUT time units pass
 * without a refresh, and the count is capped at 8. Each skill method ends by clearing the
 * technique cast through the scaffold support.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.mcreator.jujutsucraft.procedures.OtherDomainExpansionProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Native addon implementation for Carrion Requiem.
 *
 * Slot mapping:
 * 3 = Scavenger Murder
 * 4 = Putrid Touch
 * 5 = Funeral Bell
 * 6 = Open Grave
 * 20 = Carrion Requiem Domain
 */
public class CarrionRequiemTechniqueProcedure {
   /**
    * Technique id used both to resolve the skill slot and to prepare the domain cast.
    */
   public static final double CT_ID = 112.0D;
   public static final double DOMAIN_STYLE_ID = 143.0D;

   private static final String CT_NAME = "Carrion Requiem";
   /**
    * Persistent-data keys on the target: the stacked mark count (int) and the time of the last
    * mark (long).
    */
   private static final String TAG_CARRION_MARK_STACK = "jjkur_carrion_mark_stack";
   private static final String TAG_CARRION_MARK_LAST = "jjkur_carrion_mark_last";
   /**
    * Maximum elapsed time between marks; a gap strictly greater than this resets the stack.
    */
   private static final long MARK_TIMEOUT = 200L;

   public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
      if (entity instanceof Player) {
         Player player = (Player)entity;
         // The method returns here, before any slot is resolved or the cast is cleared, when this
         // level check is true.
         if (player.m_9236_().m_5776_()) {
            return;
         }

         int slot = CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID);
         switch (slot) {
            case 3:
               scavengerMurder(player);
               break;
            case 4:
               putridTouch(player);
               break;
            case 5:
               funeralBell(player);
               break;
            case 6:
               openGrave(player);
               break;
            case 20:
               // The domain cast is prepared with the technique id and domain style id before
               // control passes to the shared domain procedure, which receives the original
               // coordinates.
               CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
               OtherDomainExpansionProcedure.execute(world, x, y, z, player);
               break;
            default:
               // Unmapped slots do nothing except clear the pending cast, so a stray slot never
               // leaves it set.
               CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
               break;
         }
      } else {
         // Non-player entities cannot use these skills, but their cast state is still cleared.
         CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
      }
   }

   private static void scavengerMurder(Player player) {
      Level level = player.m_9236_();
      Vec3 eye = player.m_20299_(1.0F);
      // The view vector is normalized, so projecting onto it gives a distance in blocks along the
      // look ray.
      Vec3 view = player.m_20252_(1.0F).m_82541_();
      int hits = 0;

      // Nearby entities within 12 are tested in the order the helper returns them, and the loop
      // stops after 5 successful hits.
      for (LivingEntity target : CustomTechniqueScaffoldSupport.nearbyLiving(player, 12.0D)) {
         if (hits >= 5) {
            break;
         }
         // The vector from the eye to the target's box center is projected onto the view. Targets
         // behind the eye (negative) or farther than 14 along the ray are skipped.
         Vec3 rel = target.m_20191_().m_82399_().m_82546_(eye);
         double along = rel.m_82526_(view);
         if (along < 0.0D || along > 14.0D) {
            continue;
         }
         // This is the point on the ray closest to the target's center. If the center is more than
         // 4.0 from it by this distance measure, the target is off the slash line.
         Vec3 closest = eye.m_82549_(view.m_82490_(along));
         if (target.m_20191_().m_82399_().m_82557_(closest) > 4.0D) {
            continue;
         }
         // A mark and an effect are applied only when the hurt call reports success, and only
         // those targets count toward the 5-hit limit.
         if (!CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 6.5F)) {
            continue;
         }
         addCarrionMark(player, target, 1);
         CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19619_, 80, 0);
         hits++;
      }

      Vec3 pos = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
      // The visual slash reaches 10.5 along the view, and blocks along it are broken only if at
      // least one target was hit.
      Vec3 slashEnd = eye.m_82549_(view.m_82490_(10.5D));
      CustomTechniqueScaffoldSupport.spawnLineBurst(level, eye, slashEnd, ParticleTypes.f_123746_, ParticleTypes.f_123797_, 12, 0.10D, 0.01D);
      if (hits > 0) {
         CustomTechniqueScaffoldSupport.destroyBlocksAlongLine(level, eye, slashEnd, 0.72D, player);
      }
      CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123746_, pos, 24, 1.0D, 0.5D, 1.0D, 0.02D);
      CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, pos, 18, 0.9D, 0.4D, 0.9D, 0.08D);
      CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 0.75F);

      if (hits == 0) {
         CustomTechniqueScaffoldSupport.sendActionBar(player, "Carrion Requiem: nenhum alvo cortado.");
      }

      CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
   }

   private static void putridTouch(Player player) {
      // The look-ray target comes first. If there is none, the first entity within 3 is used as a
      // fallback.
      LivingEntity target = CustomTechniqueScaffoldSupport.findLookTarget(player, 6.0D, 2.1D);
      if (target == null) {
         List<LivingEntity> nearby = CustomTechniqueScaffoldSupport.nearbyLiving(player, 3.0D);
         target = nearby.isEmpty() ? null : nearby.get(0);
      }

      if (target == null) {
         CustomTechniqueScaffoldSupport.sendActionBar(player, "Carrion Requiem: Putrid Touch sem alvo.");
         CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
         return;
      }

      // The hurt result is ignored here, so effects and two marks are applied even if the damage
      // did not land.
      CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 9.0F);
      CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19614_, 120, 1);
      CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19615_, 50, 0);
      CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 45, 1);
      addCarrionMark(player, target, 2);

      Level level = player.m_9236_();
      Vec3 pos = target.m_20191_().m_82399_();
      CustomTechniqueScaffoldSupport.spawnImpactBurst(level, pos, ParticleTypes.f_123771_, ParticleTypes.f_123762_, 1.6D, 22);
      CustomTechniqueScaffoldSupport.spawnShockwave(level, pos, ParticleTypes.f_123746_, ParticleTypes.f_123762_, 1.6D, 14);
      CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, pos, 1.15D, player);
      CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123771_, pos, 24, 0.35D, 0.55D, 0.35D, 0.04D);
      CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, pos, 20, 0.30D, 0.50D, 0.30D, 0.03D);
      CustomTechniqueScaffoldSupport.playSound(level, pos, SoundEvents.f_12609_, SoundSource.PLAYERS, 0.9F, 0.8F);
      CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
   }

   private static void funeralBell(Player player) {
      Level level = player.m_9236_();
      Vec3 center = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
      int affected = 0;

      // Each entity within 9 is damaged using its current marks. For example, 3 stacks give 3.5 +
      // 3 × 2.1 = 9.8 damage.
      for (LivingEntity target : CustomTechniqueScaffoldSupport.nearbyLiving(player, 9.0D)) {
         int stacks = getCarrionMarks(player, target);
         float damage = 3.5F + stacks * 2.1F;
         if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, damage)) {
            affected++;
         }
         if (stacks > 0) {
            // Only marked targets are pulled toward the caster. The first effect's amplifier is 1
            // + stacks/2 in integer division, capped at 4, so 3 stacks give 2 and 8 stacks give 4.
            pullToward(player, target, 0.40D, 0.06D);
            CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 50, Math.min(4, 1 + (stacks / 2)));
            CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 50, 0);
            // At 3 or more stacks, an extra effect lasting 80 is added.
            if (stacks >= 3) {
               CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19604_, 80, 0);
            }
         } else {
            CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 25, 0);
         }
      }

      CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_123746_, ParticleTypes.f_123771_, 3.6D, 24);
      // Blocks are broken only when at least one hurt call succeeded.
      if (affected > 0) {
         CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, center, 1.85D, 1, 1, player);
      }
      CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123746_, center, 45, 2.0D, 1.0D, 2.0D, 0.03D);
      CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123771_, center, 24, 1.4D, 0.8D, 1.4D, 0.06D);
      CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_11699_, SoundSource.PLAYERS, 1.4F, 0.65F);

      if (affected == 0) {
         CustomTechniqueScaffoldSupport.sendActionBar(player, "Carrion Requiem: Funeral Bell sem resposta.");
      }

      CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
   }

   private static void openGrave(Player player) {
      Level level = player.m_9236_();
      Vec3 eye = player.m_20299_(1.0F);
      // The area is centered 8 blocks ahead of the eye along the normalized view, and entities are
      // gathered within 4.8 of that point rather than around the player.
      Vec3 center = eye.m_82549_(player.m_20252_(1.0F).m_82541_().m_82490_(8.0D));
      int affected = 0;

      for (LivingEntity target : CustomTechniqueScaffoldSupport.livingAroundPoint(player, center, 4.8D)) {
         // Stacks are read before this cast adds its own mark, so the bonus reflects earlier marks
         // only. For example, 4 stacks give 7 + 4 × 1.5 = 13 damage.
         int stacks = getCarrionMarks(player, target);
         float damage = 7.0F + stacks * 1.5F;
         if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, damage)) {
            affected++;
         }
         // A mark is added whether or not the hurt succeeded.
         addCarrionMark(player, target, 1);
         // The amplifier is 1 when the target had more than 2 stacks, otherwise 0. The outer
         // Math.min never changes the result.
         CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19615_, 70, Math.min(1, stacks > 2 ? 1 : 0));
         CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19612_, 100, 1);
         CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 55, 2);
      }

      // Three particle rings are stacked at heights 0, 0.5 and 1.0 above the center.
      for (int i = 0; i < 3; i++) {
         Vec3 ring = center.m_82520_(0.0D, i * 0.5D, 0.0D);
         CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, ring, 36, 2.0D, 0.25D, 2.0D, 0.02D);
         CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123746_, ring, 24, 1.6D, 0.25D, 1.6D, 0.02D);
      }

      CustomTechniqueScaffoldSupport.spawnLineBurst(level, eye, center, ParticleTypes.f_123746_, ParticleTypes.f_123762_, 12, 0.12D, 0.01D);
      CustomTechniqueScaffoldSupport.spawnImpactBurst(level, center, ParticleTypes.f_123762_, ParticleTypes.f_123746_, 2.6D, 32);
      CustomTechniqueScaffoldSupport.spawnShockwave(level, center, ParticleTypes.f_123746_, ParticleTypes.f_123771_, 3.0D, 26);
      if (affected > 0) {
         CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, center, 2.35D, 2, 0, player);
      }
      CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123771_, center, 18, 0.80D, 0.60D, 0.80D, 0.05D);
      CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7F, 0.7F);
      CustomTechniqueScaffoldSupport.playSound(level, center, SoundEvents.f_11699_, SoundSource.PLAYERS, 0.9F, 0.5F);

      if (affected == 0) {
         CustomTechniqueScaffoldSupport.sendActionBar(player, "Carrion Requiem: Open Grave caiu em area vazia.");
      }

      CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
   }

   private static void addCarrionMark(Player owner, LivingEntity target, int amount) {
      // A null owner or target, or a non-positive amount, leaves the stored data untouched.
      if (owner == null || target == null || amount <= 0) {
         return;
      }
      long now = owner.m_9236_().m_46467_();
      // If the last mark is older than MARK_TIMEOUT, the stack is zeroed before adding, so a stale
      // target restarts at the new amount.
      if (now - target.getPersistentData().m_128454_(TAG_CARRION_MARK_LAST) > MARK_TIMEOUT) {
         target.getPersistentData().m_128405_(TAG_CARRION_MARK_STACK, 0);
      }

      int current = target.getPersistentData().m_128451_(TAG_CARRION_MARK_STACK);
      // The count is capped at 8. For example, 7 stacks plus 2 become 8. Every successful add also
      // refreshes the timestamp, extending the window.
      target.getPersistentData().m_128405_(TAG_CARRION_MARK_STACK, Math.min(8, current + amount));
      target.getPersistentData().m_128356_(TAG_CARRION_MARK_LAST, now);
   }

   /**
    * Reading is not side-effect free: an expired stack is written back as zero before 0 is
    * returned. A read does not refresh the timestamp.
    */
   private static int getCarrionMarks(Player owner, LivingEntity target) {
      if (owner == null || target == null) {
         return 0;
      }
      long now = owner.m_9236_().m_46467_();
      long last = target.getPersistentData().m_128454_(TAG_CARRION_MARK_LAST);
      if (now - last > MARK_TIMEOUT) {
         target.getPersistentData().m_128405_(TAG_CARRION_MARK_STACK, 0);
         return 0;
      }
      // Math.max guards against a negative stored count, so callers always get a value of 0 or
      // more.
      return Math.max(0, target.getPersistentData().m_128451_(TAG_CARRION_MARK_STACK));
   }

   private static void pullToward(Player player, LivingEntity target, double strength, double yBoost) {
      // Only the horizontal direction from target to player is used, so the pull never moves the
      // target sideways off that line.
      Vec3 delta = player.m_20182_().m_82546_(target.m_20182_());
      Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
      // A target almost directly above or below the player has no usable horizontal direction, and
      // normalizing it would fail, so no pull is applied.
      if (horizontal.m_82556_() < 0.0001D) {
         return;
      }
      Vec3 push = horizontal.m_82541_().m_82490_(strength);
      // Horizontal motion is replaced by the scaled direction. Vertical motion keeps whichever is
      // larger, the current value or yBoost, so a rising target is not slowed.
      target.m_20334_(push.f_82479_, Math.max(target.m_20184_().f_82480_, yBoost), push.f_82481_);
      target.f_19864_ = true;
   }
}
