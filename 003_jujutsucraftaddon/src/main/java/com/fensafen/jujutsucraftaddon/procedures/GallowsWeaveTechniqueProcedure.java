/*
 * Handles one custom technique: executeNative looks up which skill slot the player triggered and
 * sends it to one of four attack routines, or, for slot 20, prepares and starts a domain
 * expansion. Each attack routine picks targets, damages them through hurtWithFallback, adds
 * effects, sets velocities, spawns particles and sounds, and may break blocks. Every attack
 * routine calls clearTechniqueCast on each of its exit paths, while the domain branch does not
 * clear it here.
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

public class GallowsWeaveTechniqueProcedure {
    /**
     * Passed to resolveSkillSlot and prepareCustomDomainCast to identify this technique;
     * DOMAIN_STYLE_ID is passed only to the domain preparation.
     */
    public static final double CT_ID = 113;
    public static final double DOMAIN_STYLE_ID = 144;
    private static final String CT_NAME = "Gallows Weave";

    public static void executeNative(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof Player player) {
            // Returns before any clearing, so when this level check is true nothing about the cast
            // changes.
            if (player.m_9236_().m_5776_()) return;
            int slot = CustomTechniqueScaffoldSupport.resolveSkillSlot(player, CT_ID);
            switch (slot) {
                case 3 -> cuttingThread(player);
                case 4 -> bindingKnot(player);
                case 5 -> skinPatchDecoy(player);
                case 6 -> executionHoist(player);
                case 20 -> {
                    // The cast is prepared with this technique's ids before the shared domain
                    // procedure runs; the cast state is not cleared in this branch.
                    CustomTechniqueDomainProcedure.prepareCustomDomainCast(player, CT_ID, DOMAIN_STYLE_ID);
                    OtherDomainExpansionProcedure.execute(world, x, y, z, player);
                }
                // Any slot without a routine still resets the cast, so an unmapped slot does not
                // leave it pending.
                default -> CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            }
        } else {
            // Non-player entities never run a skill; their cast state is only cleared.
            CustomTechniqueScaffoldSupport.clearTechniqueCast(entity);
        }
    }

    private static void cuttingThread(Player player) {
        Level level = player.m_9236_();
        Vec3 eye = player.m_20299_(1f);
        Vec3 look = player.m_20252_(1f).m_82541_();
        double range = 14.0D;
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        boolean hit = false;
        // The search radius is 16 blocks (14 + 2), which leaves a margin around the thread; the
        // projection test below does the real filtering.
        for (LivingEntity target : CustomTechniqueScaffoldSupport.nearbyLiving(player, range + 2.0D)) {
            Vec3 center = target.m_20191_().m_82399_();
            Vec3 rel = center.m_82546_(eye);
            // Because look is normalized, this dot product is the distance along the thread to the
            // point nearest the target's center.
            double along = rel.m_82526_(look);
            // Targets behind the eye (negative) or past the 14-block end are skipped.
            if (along < 0.0D || along > range) continue;
            // Only targets within 1.5 blocks of the thread line are cut
            Vec3 closest = eye.m_82549_(look.m_82490_(along));
            // Compared squared against 2.25: a center at along = 10 and 1.2 blocks off the line
            // gives 1.44, so it is cut, while 1.6 blocks off gives 2.56 and is not.
            if (center.m_82557_(closest) <= 1.5D * 1.5D) {
                // A target counts as hit, and gets the effect, only when hurtWithFallback reports
                // success.
                if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 8.0F)) {
                    CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 50, 0);
                    hit = true;
                }
            }
        }
        // Ten particle points at steps of 1.4 blocks (14 × i/10), from 1.4 out to the full 14.
        for (int i = 1; i <= 10; i++) {
            Vec3 point = eye.m_82549_(look.m_82490_(range * (i / 10.0D)));
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, point, 5, 0.12D, 0.12D, 0.12D, 0.02D);
            CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123766_, point, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        CustomTechniqueScaffoldSupport.spawnLineBurst(level, eye, end, ParticleTypes.f_123797_, ParticleTypes.f_123766_, 14, 0.08D, 0.01D);
        // Blocks along the thread break only if at least one target was hurt.
        if (hit) CustomTechniqueScaffoldSupport.destroyBlocksAlongLine(level, eye, end, 0.78D, player);
        CustomTechniqueScaffoldSupport.playSound(level, end, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, 0.8f);
        // The miss message is sent only when no target was hurt; the cast is cleared either way.
        if (!hit) CustomTechniqueScaffoldSupport.sendActionBar(player, "Gallows Weave: Cutting Thread cortou o vazio.");
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    private static void bindingKnot(Player player) {
        // With no target found, the player gets a message and the cast is cleared with no damage
        // or effects.
        LivingEntity target = CustomTechniqueScaffoldSupport.findLookTarget(player, 18.0D, 1.8D);
        if (target == null) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Gallows Weave: sem alvo para Binding Knot.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }
        // The damage result is ignored, so the effects and velocity change below apply even if the
        // hurt fails.
        CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 4.5F);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 70, 6);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 70, 1);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19619_, 70, 0);
        // Horizontal velocity is zeroed and only upward vertical motion is kept: a falling target
        // (negative y) is stopped, a rising one keeps its speed.
        target.m_20334_(0.0D, Math.max(target.m_20184_().f_82480_, 0.0D), 0.0D);
        target.f_19864_ = true;
        Level level = player.m_9236_();
        Vec3 c = target.m_20191_().m_82399_();
        CustomTechniqueScaffoldSupport.spawnLineBurst(level, player.m_20299_(1f), c, ParticleTypes.f_123809_, ParticleTypes.f_123797_, 10, 0.07D, 0.01D);
        CustomTechniqueScaffoldSupport.spawnImpactBurst(level, c, ParticleTypes.f_123809_, ParticleTypes.f_123797_, 1.4D, 18);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123809_, c, 26, 0.35D, 0.6D, 0.35D, 0.10D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, c, 12, 0.25D, 0.45D, 0.25D, 0.02D);
        CustomTechniqueScaffoldSupport.playSound(level, c, SoundEvents.f_11745_, SoundSource.PLAYERS, 0.9f, 1.2f);
        CustomTechniqueScaffoldSupport.playSound(level, c, SoundEvents.f_11744_, SoundSource.PLAYERS, 0.8f, 0.9f);
        CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, c, 1.15D, 1, 1, player);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    private static void skinPatchDecoy(Player player) {
        Level level = player.m_9236_();
        // Taken before the velocity change, one block above the feet, so the burst effects mark
        // the spot being left.
        Vec3 oldPos = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        Vec3 back = player.m_20252_(1f).m_82541_().m_82490_(-0.9D);
        // Pushes the player 0.9 against the look direction horizontally and gives at least 0.15
        // upward velocity, keeping a faster upward motion if it already has one.
        player.m_20334_(back.f_82479_, Math.max(player.m_20184_().f_82480_, 0.15D), back.f_82481_);
        player.f_19864_ = true;
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19609_, 40, 0);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19596_, 40, 1);
        CustomTechniqueScaffoldSupport.addEffect(player, MobEffects.f_19606_, 20, 0);
        int hits = 0;
        // Up to five targets are hurt; only successful hurts count toward the cap, so failed ones
        // do not use up a slot and list order decides who is reached.
        for (LivingEntity target : CustomTechniqueScaffoldSupport.nearbyLiving(player, 4.2D)) {
            if (hits >= 5) break;
            if (CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 5.5F)) {
                CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 35, 2);
                hits++;
            }
        }
        CustomTechniqueScaffoldSupport.spawnImpactBurst(level, oldPos, ParticleTypes.f_123762_, ParticleTypes.f_123766_, 2.1D, 26);
        CustomTechniqueScaffoldSupport.spawnShockwave(level, oldPos, ParticleTypes.f_123797_, ParticleTypes.f_123762_, 2.2D, 18);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123762_, oldPos, 36, 0.7D, 0.5D, 0.7D, 0.03D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, oldPos, 20, 0.7D, 0.4D, 0.7D, 0.08D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123766_, oldPos, 8, 0.9D, 0.2D, 0.9D, 0.0D);
        CustomTechniqueScaffoldSupport.playSound(level, oldPos, SoundEvents.f_12052_, SoundSource.PLAYERS, 0.9f, 1.15f);
        CustomTechniqueScaffoldSupport.playSound(level, oldPos, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, 1.05f);
        // The sphere of block breaking happens only if at least one target was hurt.
        if (hits > 0) CustomTechniqueScaffoldSupport.destroyBlocksSphere(level, oldPos, 1.35D, player);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }

    private static void executionHoist(Player player) {
        LivingEntity target = CustomTechniqueScaffoldSupport.findLookTarget(player, 20.0D, 2.2D);
        // Falls back to the first entry of the 5-block nearby list when nothing is found along the
        // look line, so which target is chosen depends on that list's order.
        if (target == null) {
            List<LivingEntity> nearby = CustomTechniqueScaffoldSupport.nearbyLiving(player, 5.0D);
            target = nearby.isEmpty() ? null : nearby.get(0);
        }
        if (target == null) {
            CustomTechniqueScaffoldSupport.sendActionBar(player, "Gallows Weave: Execution Hoist sem alvo.");
            CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
            return;
        }
        // The damage result is ignored; the effects and lift apply whenever a target was chosen.
        CustomTechniqueScaffoldSupport.hurtWithFallback(player, target, 11.5F);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19620_, 28, 1);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19597_, 45, 4);
        CustomTechniqueScaffoldSupport.addEffect(target, MobEffects.f_19613_, 45, 1);
        // Horizontal motion is zeroed and the target is lifted with at least 0.8 upward velocity,
        // or its current upward speed if larger.
        target.m_20334_(0.0D, Math.max(target.m_20184_().f_82480_, 0.8D), 0.0D);
        target.f_19864_ = true;
        Level level = player.m_9236_();
        Vec3 c = target.m_20191_().m_82399_();
        CustomTechniqueScaffoldSupport.spawnLineBurst(level, player.m_20299_(1f), c, ParticleTypes.f_123797_, ParticleTypes.f_123796_, 12, 0.08D, 0.01D);
        CustomTechniqueScaffoldSupport.spawnImpactBurst(level, c, ParticleTypes.f_123797_, ParticleTypes.f_123796_, 1.7D, 22);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123797_, c, 24, 0.30D, 0.70D, 0.30D, 0.08D);
        CustomTechniqueScaffoldSupport.spawnParticles(level, ParticleTypes.f_123796_, c, 18, 0.20D, 0.50D, 0.20D, 0.02D);
        CustomTechniqueScaffoldSupport.playSound(level, c, SoundEvents.f_11794_, SoundSource.PLAYERS, 0.8f, 0.9f);
        CustomTechniqueScaffoldSupport.playSound(level, c, SoundEvents.f_12558_, SoundSource.PLAYERS, 0.7f, 1.35f);
        CustomTechniqueScaffoldSupport.destroyBlocksCylinder(level, c, 1.35D, 1, 2, player);
        CustomTechniqueScaffoldSupport.clearTechniqueCast(player);
    }
}
