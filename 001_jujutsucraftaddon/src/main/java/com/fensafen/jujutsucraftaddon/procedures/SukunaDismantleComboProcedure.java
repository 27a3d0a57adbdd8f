/*
 * Runs one stage of a three-stage forward slash combo. execute turns away non-living casters,
 * non-Level worlds, levels where m_5776_ is true and casters that have either cooldown effect. It
 * then builds the inputs all stages share and dispatches on stage: a centre one block above the
 * given point, the forward vector, a damage source and a 1.25 bonus when InfusedDomain is set.
 * Each stage method runs the same steps in order: caster effects, scaled cooldowns, animation,
 * sounds, then a box query filtered by a forwardDot cutoff. Per-target damage, debuffs and push
 * follow, and particles come last, only in a ServerLevel. Later stages widen the box, lower the
 * cutoff and raise damage and cooldown.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.JJKURDamageHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dismantle Combo (3 Stages)
 * Stage 0: Initial Dismantle, single hit in a forward cone
 * Stage 1: Rapid Dismantle, two hits per target
 * Stage 2: Cursed Energy Dismantle with wide AOE
 */
public class SukunaDismantleComboProcedure {

    /**
     * Tag passed to every dealDamage call. The cooldown lookups in the stage methods repeat the
     * same text as a literal, so a rename must change both.
     */
    private static final String ABILITY_ID = "sukuna_dismantle_combo";

    /**
     * stage selects the attack: 0, 1 or 2. Any other value passes every check and then falls
     * through the switch without acting.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, int stage) {
        if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_()) return;

        // These two steps run before the cooldown check. A call that is rejected for cooldown
        // still zeroes "skill" and removes CURSED_TECHNIQUE from the caster.
        entity.getPersistentData().m_128347_("skill", 0);
        caster.m_21195_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

        // Every stage applies both cooldown effects again, so the next call is refused until both
        // are gone. With a multiplier of 1, stage 0 blocks later calls for 35 ticks, not 12,
        // because COOLDOWN_TIME outlasts COOLDOWN_TIME_COMBAT.
        if (caster.m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                || caster.m_21023_((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
            return;

        // Hit boxes, forwardDot checks and stage 2 alignment are measured from this raised point.
        // Sounds and most particles use the raw x, y, z instead.
        Vec3 center = new Vec3(x, y + 1.0, z);
        Vec3 look = TechniqueVectorHelper.forward(caster);
        // Players get a source built by m_269075_ and every other living caster one built by
        // m_269333_. The same source is used for all hits of the call.
        DamageSource source = entity instanceof Player player
                ? level.m_269111_().m_269075_(player)
                : level.m_269111_().m_269333_(caster);

        // A missing capability yields false, so callers without the player capability always deal
        // base damage.
        boolean isExtension = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> c.InfusedDomain).orElse(false);
        // Multiplies the per-hit damage figures only, not cooldowns or knockback. Stage 0's 14
        // becomes 17.5 with the bonus.
        float extBonus = isExtension ? 1.25f : 1.0f;

        switch (stage) {
            case 0 -> executeStage0(level, x, y, z, caster, center, look, source, extBonus);
            case 1 -> executeStage1(level, x, y, z, caster, center, look, source, extBonus);
            case 2 -> executeStage2(level, x, y, z, caster, center, look, source, extBonus);
        }
    }

    // --- Stage 0: Initial Dismantle ---
    private static void executeStage0(Level level, double x, double y, double z,
            LivingEntity caster, Vec3 center, Vec3 look, DamageSource source, float extBonus) {
        // Stage 0 gives the caster two short effects. Stage 1 adds a third and stage 2 a fourth,
        // with higher amplifiers.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 14, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 10, 0, false, false));

        // Each cooldown is round(base × multiplier), floored at 1. With 0.5 the figures are 35 →
        // 17.5 → 18 and 12 → 6. With 0.01 they are 35 → 0.35 → 0 → 1, so a cooldown can never
        // vanish entirely.
        float cdMult0 = GameChangeManager.getCooldownMult("sukuna_dismantle_combo");
        int ctCd0 = Math.max(1, Math.round(35.0f * cdMult0));
        int combatCd0 = Math.max(1, Math.round(12.0f * cdMult0));
        caster.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ctCd0, 0, false, false));
        caster.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), combatCd0, 0, false, false));
        // Stores the same duration as the COOLDOWN_TIME effect under "COOLDOWN_TICKS", so the two
        // stay equal for this stage.
        caster.getPersistentData().m_128347_("COOLDOWN_TICKS", ctCd0);

        JJKURAnimHelper.playAnimation(level, caster, -5.0);

        level.m_6263_(null, x, y, z,
                (SoundEvent) JujutsucraftaddonModSounds.DISMANTLE.get(),
                SoundSource.PLAYERS, 1.2f, 1.1f);
        level.m_6263_(null, x, y, z,
                SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.8f, 1.15f);

        // Candidates lie in a box around center with half-extents 6, 2.5, 6. The filter keeps only
        // entities other than the caster whose forwardDot score exceeds 0.40, which is the
        // tightest cutoff of the three stages.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82377_(6, 2.5, 6),
                t -> t != caster && TechniqueVectorHelper.forwardDot(look, center, t) > 0.40);

        for (LivingEntity target : targets) {
            // f_19802_ is zeroed before every dealDamage call here. Stage 1 also zeroes it between
            // its two hits.
            target.f_19802_ = 0;
            JJKURDamageHelper.dealDamage(target, source, 14f * extBonus, caster, ABILITY_ID);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 0, false, false));
            // Replaces the target's velocity with a horizontal push of 0.30 × look plus a fixed
            // 0.12 upward. f_19864_ is set after the velocity change.
            target.m_20334_(look.f_82479_ * 0.30, 0.12, look.f_82481_ * 0.30);
            target.f_19864_ = true;
        }

        // Particles are sent only through a ServerLevel, while sounds, damage and effects above
        // run for any Level that passed the checks.
        if (level instanceof ServerLevel sl) {
            // Sukuna directional slash
            SimpleParticleType sukunaSlash = (SimpleParticleType) JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get();
            SimpleParticleType horizSlash = (SimpleParticleType) JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get();
            SimpleParticleType dismantleItadori = (SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_DISMANTLE_ITADORI.get();

            // Six slash points, 1 unit apart along look, fall from y+1.4 at i = 1 to y+1.0 at i =
            // 6. The Itadori particle is added at i = 2, 4 and 6 only.
            for (int i = 1; i <= 6; i++) {
                sl.m_8767_(sukunaSlash,
                        x + look.f_82479_ * i * 1.0, y + 1.0 + (6 - i) * 0.08, z + look.f_82481_ * i * 1.0,
                        1, 0.04, 0.04, 0.04, 0);
                if (i % 2 == 0) {
                    sl.m_8767_(dismantleItadori,
                            x + look.f_82479_ * i * 1.0, y + 1.0 + (6 - i) * 0.08, z + look.f_82481_ * i * 1.0,
                            1, 0.06, 0.06, 0.06, 0.02);
                }
            }
            sl.m_8767_(horizSlash,
                    x + look.f_82479_ * 3, y + 1.0, z + look.f_82481_ * 3,
                    2, 0.15, 0.08, 0.15, 0);
            sl.m_8767_(ParticleTypes.f_123766_,
                    x + look.f_82479_ * 2.0, y + 0.95, z + look.f_82481_ * 2.0, 1, 0.1, 0.03, 0.1, 0);
            sl.m_8767_(ParticleTypes.f_123797_,
                    x + look.f_82479_ * 2.5, y + 1.0, z + look.f_82481_ * 2.5, 6, 0.3, 0.2, 0.3, 0.08);
        }
    }

    // --- Stage 1: Rapid Dismantle ---
    private static void executeStage1(Level level, double x, double y, double z,
            LivingEntity caster, Vec3 center, Vec3 look, DamageSource source, float extBonus) {
        // Stage 1 effects: the same two as stage 0 with longer durations, plus a third for 10
        // ticks.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 18, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 14, 0, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 0, false, false));

        float cdMult1 = GameChangeManager.getCooldownMult("sukuna_dismantle_combo");
        // Base cooldowns are 55 and 18. A 0.5 multiplier gives round(27.5) = 28 and 9.
        int ctCd1 = Math.max(1, Math.round(55.0f * cdMult1));
        int combatCd1 = Math.max(1, Math.round(18.0f * cdMult1));
        caster.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ctCd1, 0, false, false));
        caster.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), combatCd1, 0, false, false));
        caster.getPersistentData().m_128347_("COOLDOWN_TICKS", ctCd1);

        JJKURAnimHelper.playAnimation(level, caster, -5.0, 1.0);

        level.m_6263_(null, x, y, z,
                (SoundEvent) JujutsucraftaddonModSounds.DISMANTLE.get(),
                SoundSource.PLAYERS, 1.4f, 0.95f);
        level.m_6263_(null, x, y, z,
                (SoundEvent) JujutsucraftaddonModSounds.SLASH2.get(),
                SoundSource.PLAYERS, 1.0f, 1.0f);
        level.m_6263_(null, x, y, z,
                SoundEvents.f_12313_,
                SoundSource.PLAYERS, 0.9f, 1.0f);

        // A wider box (7.5, 3, 7.5) and a lower forwardDot cutoff of 0.32 than stage 0.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82377_(7.5, 3, 7.5),
                t -> t != caster && TechniqueVectorHelper.forwardDot(look, center, t) > 0.32);

        // Two consecutive hits per target
        for (LivingEntity target : targets) {
            // The two hits total 28 per target, or 35 with the extension bonus. f_19802_ is reset
            // before each hit.
            target.f_19802_ = 0;
            JJKURDamageHelper.dealDamage(target, source, 12f * extBonus, caster, ABILITY_ID);
            target.f_19802_ = 0;
            JJKURDamageHelper.dealDamage(target, source, 16f * extBonus, caster, ABILITY_ID);

            // Debuffs use the higher amplifier 1 and a second effect lasting 14 ticks. The push is
            // 0.40 × look with 0.18 upward, stronger than stage 0.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 18, 1, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 14, 0, false, false));
            target.m_20334_(look.f_82479_ * 0.40, 0.18, look.f_82481_ * 0.40);
            target.f_19864_ = true;
        }

        if (level instanceof ServerLevel sl) {
            SimpleParticleType sukunaSlash = (SimpleParticleType) JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get();
            SimpleParticleType horizSlash = (SimpleParticleType) JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get();
            SimpleParticleType horizSlashBlack = (SimpleParticleType) JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_BLACK.get();
            SimpleParticleType dismantleItadori = (SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_DISMANTLE_ITADORI.get();

            // Two crossing diagonal slash lines
            Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
            // Points run 1 unit apart along look and are shifted sideways by ±(3.5 − i) × 0.3
            // along right, which is look's horizontal part turned 90 degrees. At i = 1 the shift
            // is 0.75 and at i = 7 it is −1.05, so the two mirrored lines swap sides between i = 3
            // and i = 4. One line descends from y+1.36 and the other rises from y+0.64, and both
            // end at y+1.0.
            for (int i = 1; i <= 7; i++) {
                sl.m_8767_(sukunaSlash,
                        x + look.f_82479_ * i * 1.0 + right.f_82479_ * (3.5 - i) * 0.3,
                        y + 1.0 + (7 - i) * 0.06,
                        z + look.f_82481_ * i * 1.0 + right.f_82481_ * (3.5 - i) * 0.3,
                        1, 0.03, 0.03, 0.03, 0);
                sl.m_8767_(sukunaSlash,
                        x + look.f_82479_ * i * 1.0 - right.f_82479_ * (3.5 - i) * 0.3,
                        y + 1.0 - (7 - i) * 0.06,
                        z + look.f_82481_ * i * 1.0 - right.f_82481_ * (3.5 - i) * 0.3,
                        1, 0.03, 0.03, 0.03, 0);
            }
            // Center thrust
            sl.m_8767_(dismantleItadori,
                    x + look.f_82479_ * 3.5, y + 1.0, z + look.f_82481_ * 3.5, 2, 0.12, 0.1, 0.12, 0.02);
            sl.m_8767_(horizSlash,
                    x + look.f_82479_ * 3.5, y + 1.0, z + look.f_82481_ * 3.5, 3, 0.2, 0.1, 0.2, 0);
            sl.m_8767_(horizSlashBlack,
                    x + look.f_82479_ * 4.0, y + 0.95, z + look.f_82481_ * 4.0, 2, 0.15, 0.08, 0.15, 0);
            sl.m_8767_(ParticleTypes.f_123766_,
                    x + look.f_82479_ * 2.5, y + 0.95, z + look.f_82481_ * 2.5, 2, 0.12, 0.04, 0.12, 0);
            sl.m_8767_(ParticleTypes.f_123797_,
                    x + look.f_82479_ * 3.0, y + 1.0, z + look.f_82481_ * 3.0, 12, 0.35, 0.3, 0.35, 0.1);

            // Reuses the list gathered before damage, so every target that was hit gets a burst at
            // its own position.
            for (LivingEntity target : targets) {
                sl.m_8767_(sukunaSlash,
                        target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 3, 0.15, 0.2, 0.15, 0);
                sl.m_8767_(dismantleItadori,
                        target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 2, 0.1, 0.15, 0.1, 0.02);
                sl.m_8767_(ParticleTypes.f_123766_,
                        target.m_20185_(), target.m_20186_() + 0.95, target.m_20189_(), 1, 0.08, 0.03, 0.08, 0);
            }
        }
    }

    // --- Stage 2: Cursed Energy Dismantle ---
    private static void executeStage2(Level level, double x, double y, double z,
            LivingEntity caster, Vec3 center, Vec3 look, DamageSource source, float extBonus) {
        // Stage 2 gives four caster effects, with higher amplifiers than the earlier stages.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 24, 2, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 16, 1, false, false));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 10, 0, false, false));

        float cdMult2 = GameChangeManager.getCooldownMult("sukuna_dismantle_combo");
        // Base cooldowns are 100 and 30, the longest of the three stages. A 0.5 multiplier gives
        // 50 and 15.
        int ctCd2 = Math.max(1, Math.round(100.0f * cdMult2));
        int combatCd2 = Math.max(1, Math.round(30.0f * cdMult2));
        caster.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME.get(), ctCd2, 0, false, false));
        caster.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), combatCd2, 0, false, false));
        caster.getPersistentData().m_128347_("COOLDOWN_TICKS", ctCd2);

        JJKURAnimHelper.playAnimation(level, caster, -8.0);

        level.m_6263_(null, x, y, z,
                (SoundEvent) JujutsucraftaddonModSounds.DISMANTLE.get(),
                SoundSource.PLAYERS, 1.8f, 0.7f);
        level.m_6263_(null, x, y, z,
                (SoundEvent) JujutsucraftaddonModSounds.SLASH2.get(),
                SoundSource.PLAYERS, 1.3f, 0.8f);
        level.m_6263_(null, x, y, z,
                SoundEvents.f_11913_,
                SoundSource.PLAYERS, 0.7f, 0.85f);
        level.m_6263_(null, x, y, z,
                SoundEvents.f_12313_,
                SoundSource.PLAYERS, 1.2f, 0.7f);
        level.m_6263_(null, x, y, z,
                (SoundEvent) JujutsucraftaddonModSounds.SUKUNAWAKEN1.get(),
                SoundSource.PLAYERS, 0.8f, 0.9f);

        // Wide AOE (10 blocks)
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82377_(10, 4, 10),
                t -> t != caster && TechniqueVectorHelper.forwardDot(look, center, t) > 0.20);

        // Damage scales with how well the target lines up with the look direction
        for (LivingEntity target : targets) {
            // forwardDot is computed again for each target to pick a damage tier. Scores above
            // 0.75 deal 38, 0.8 falls in that tier, and with the bonus 38 × 1.25 = 47.5. A score
            // of 0.6 deals 28. Any score from just over 0.20 up to 0.50 deals 18, since the filter
            // already removed anything at 0.20 or below.
            double alignment = TechniqueVectorHelper.forwardDot(look, center, target);
            float baseDamage = alignment > 0.75 ? 38f : alignment > 0.50 ? 28f : 18f;
            float damage = baseDamage * extBonus;

            target.f_19802_ = 0;
            JJKURDamageHelper.dealDamage(target, source, damage, caster, ABILITY_ID);

            // Applies four debuffs per target. The push is 0.55 × look with 0.22 upward, the
            // largest of the combo.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 24, 1, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 16, 0, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 20, 0, false, false));

            target.m_20334_(look.f_82479_ * 0.55, 0.22, look.f_82481_ * 0.55);
            target.f_19864_ = true;
        }

        if (level instanceof ServerLevel sl) {
            SimpleParticleType sukunaSlash = (SimpleParticleType) JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get();
            SimpleParticleType horizSlash = (SimpleParticleType) JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get();
            SimpleParticleType horizSlashBlack = (SimpleParticleType) JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_BLACK.get();
            SimpleParticleType slash = (SimpleParticleType) JujutsucraftaddonModParticleTypes.SLASH.get();
            SimpleParticleType dismantleItadori = (SimpleParticleType) JujutsucraftModParticleTypes.PARTICLE_DISMANTLE_ITADORI.get();
            SimpleParticleType cursePowerBlue = (SimpleParticleType) JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();

            // Cursed energy release
            sl.m_8767_(cursePowerBlue, x, y + 1.2, z, 8, 0.35, 0.4, 0.35, 0.06);

            // Dismantle wave
            for (int i = 1; i <= 12; i++) {
                sl.m_8767_(sukunaSlash,
                        x + look.f_82479_ * i * 0.9, y + 1.0, z + look.f_82481_ * i * 0.9, 1, 0.03, 0.03, 0.03, 0);
                if (i <= 8) {
                    sl.m_8767_(horizSlashBlack,
                            x + look.f_82479_ * i * 0.9, y + 0.95, z + look.f_82481_ * i * 0.9, 1, 0.05, 0.05, 0.05, 0);
                }
                if (i % 3 == 0) {
                    sl.m_8767_(dismantleItadori,
                            x + look.f_82479_ * i * 0.9, y + 1.0, z + look.f_82481_ * i * 0.9, 1, 0.06, 0.06, 0.06, 0.02);
                }
            }

            // Frontal arc of slashes, starting 45 degrees left of the look direction in 10 degree steps
            double lookAngle = Math.atan2(look.f_82481_, look.f_82479_);
            // i = 0 gives −45 degrees and i = 9 gives −45 + 90 = +45, so ten rays cover the full
            // 90-degree arc. Each ray gets points at radius 3, 6 and 9, making 30 slash particles
            // in all.
            for (int i = 0; i < 10; i++) {
                double a = lookAngle - Math.PI / 4 + i * (Math.PI / 18);
                for (int r = 3; r <= 9; r += 3) {
                    sl.m_8767_(sukunaSlash,
                            x + Math.cos(a) * r, y + 1.0, z + Math.sin(a) * r, 1, 0.04, 0.04, 0.04, 0);
                }
                // i = 0, 3, 6 and 9 place Itadori particles at −45, −15, +15 and +45 degrees, on
                // the radius-6 ring only.
                if (i % 3 == 0) {
                    sl.m_8767_(dismantleItadori,
                            x + Math.cos(a) * 6, y + 1.0, z + Math.sin(a) * 6, 1, 0.05, 0.05, 0.05, 0.02);
                }
            }

            // Forward wave effects
            sl.m_8767_(ParticleTypes.f_123747_, x, y + 0.95, z, 2, 0.1, 0.1, 0.1, 0);
            sl.m_8767_(ParticleTypes.f_123812_,
                    x + look.f_82479_ * 5, y + 0.5, z + look.f_82481_ * 5, 1, 0.15, 0.1, 0.15, 0);
            sl.m_8767_(horizSlash,
                    x + look.f_82479_ * 5, y + 1.0, z + look.f_82481_ * 5, 4, 0.3, 0.15, 0.3, 0);
            sl.m_8767_(slash,
                    x + look.f_82479_ * 4, y + 1.0, z + look.f_82481_ * 4, 3, 0.2, 0.1, 0.2, 0);
            sl.m_8767_(ParticleTypes.f_123766_,
                    x + look.f_82479_ * 3, y + 0.95, z + look.f_82481_ * 3, 3, 0.2, 0.05, 0.2, 0);
            sl.m_8767_(ParticleTypes.f_123797_,
                    x + look.f_82479_ * 5.0, y + 1.0, z + look.f_82481_ * 5.0, 20, 0.5, 0.4, 0.5, 0.12);
            sl.m_8767_(ParticleTypes.f_123755_,
                    x + look.f_82479_ * 5, y + 0.3, z + look.f_82481_ * 5, 8, 0.6, 0.2, 0.6, 0.02);

            // Each target caught by the stage 2 query gets a heavier burst at its position than in
            // stage 1, including a black slash.
            for (LivingEntity target : targets) {
                sl.m_8767_(sukunaSlash,
                        target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 5, 0.2, 0.25, 0.2, 0);
                sl.m_8767_(horizSlashBlack,
                        target.m_20185_(), target.m_20186_() + 0.95, target.m_20189_(), 3, 0.15, 0.1, 0.15, 0);
                sl.m_8767_(ParticleTypes.f_123766_,
                        target.m_20185_(), target.m_20186_() + 0.95, target.m_20189_(), 2, 0.12, 0.04, 0.12, 0);
                sl.m_8767_(ParticleTypes.f_123747_,
                        target.m_20185_(), target.m_20186_() + 0.95, target.m_20189_(), 1, 0.04, 0.04, 0.04, 0);
            }
        }
    }
}
