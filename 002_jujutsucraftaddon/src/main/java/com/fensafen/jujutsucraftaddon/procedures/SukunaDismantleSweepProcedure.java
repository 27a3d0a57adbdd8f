package com.fensafen.jujutsucraftaddon.procedures;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side handler for the Sukuna Dismantle Sweep skill.
 * <p>
 * Steps along the player's look direction (up to 30 blocks), hits every living
 * entity inside a ±1.5 block box along the path once (no hits limit), deals 30
 * damage, refreshes Fatigue for 20 ticks at its current level, knocks targets
 * back along the look vector, and plays both sword_sweep and dismantle sounds.
 * Particles are spawned at each step; the sweep stops at the first solid block.
 */
public class SukunaDismantleSweepProcedure {

    /**
     * Does nothing unless the player is in a server level. Sounds play once at the cast position
     * before the path is walked.
     */
    public static void execute(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel world)) return;

        final float sweepDamage = 30.0F;
        BlockPos soundPos = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_());

        // sword_sweep layered for heavy blade feel
        SoundEvent swordSweepSound = ForgeRegistries.SOUND_EVENTS.getValue(
                new ResourceLocation("jujutsucraft:sword_sweep"));
        // Skipped quietly when the sound id is not registered; otherwise it plays twice, at pitch
        // 0.75 and 1.0.
        if (swordSweepSound != null) {
            world.m_5594_(null, soundPos, swordSweepSound, SoundSource.NEUTRAL, 1.0F, 0.75F);
            world.m_5594_(null, soundPos, swordSweepSound, SoundSource.NEUTRAL, 1.0F, 1.0F);
        }

        // Dismantle sound alongside the sweep
        SoundEvent dismantleSound = ForgeRegistries.SOUND_EVENTS.getValue(
                new ResourceLocation("jujutsucraftaddon:dismantle"));
        if (dismantleSound != null) {
            world.m_5594_(null, soundPos, dismantleSound, SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        // Eye position and view vector. Points are start + look * i, sampled 1 block apart from 0
        // to 29 blocks out.
        Vec3 start    = player.m_20299_(1.0F);
        Vec3 look     = player.m_20252_(1.0F);
        int  maxRange = 30;
        // Entity ids already hit. The 3-block boxes at 1-block steps overlap, so without this a
        // target would take damage at several steps.
        Set<Integer> damaged = new HashSet<>();
        // Credits the player as the source of every hit in this sweep.
        DamageSource dmgSrc = new DamageSource(
                world.m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(DamageTypes.f_268566_),
                player);

        for (int i = 0; i < maxRange; i++) {
            Vec3 point = start.m_82549_(look.m_82490_(i));
            double px = point.f_82479_;
            double py = point.f_82480_;
            double pz = point.f_82481_;

            // Damage entities within ±1.5 of this point — NO hit limit
            List<LivingEntity> hits = world.m_6443_(LivingEntity.class,
                    new AABB(px - 1.5, py - 1.5, pz - 1.5, px + 1.5, py + 1.5, pz + 1.5),
                    e -> e != player && e.m_6084_());

            for (LivingEntity target : hits) {
                if (damaged.add(target.m_19879_())) {
                    target.m_6469_(dmgSrc, sweepDamage);

                    // Fatigue: refreshed for 20 ticks, keeping the current level
                    MobEffect fatigue = JujutsucraftModMobEffects.FATIGUE.get();
                    if (fatigue != null && !target.m_9236_().m_5776_()) {
                        MobEffectInstance existing = target.m_21124_(fatigue);
                        // Level 0 is used when the target has no Fatigue yet.
                        int amp = existing != null ? existing.m_19564_() : 0;
                        target.m_7292_(new MobEffectInstance(fatigue, 20, amp, false, false));
                    }

                    // Small knockback along look direction with a slight upward push
                    Vec3 kb = look.m_82490_(0.25);
                    // Horizontal push is a quarter of the look vector; the upward part is always
                    // 0.1, whatever the pitch.
                    target.m_5997_(kb.f_82479_, 0.1, kb.f_82481_);
                }
            }

            // Trail particles along the path, with extra ones every third step
            world.m_8767_(ParticleTypes.f_123766_, px, py, pz, 1, 0.1, 0.1, 0.1, 0.0);
            if (i % 3 == 0) {
                world.m_8767_(ParticleTypes.f_123808_, px, py, pz, 3, 0.2, 0.2, 0.2, 0.0);
            }

            // Checked after damage and particles, so entities near the blocking point are still
            // hit before the sweep ends.
            BlockPos blockPos = BlockPos.m_274561_(px, py, pz);
            if (world.m_8055_(blockPos).m_60815_()) {
                world.m_8767_(ParticleTypes.f_123796_, px, py, pz, 3, 0.15, 0.15, 0.15, 0.0);
                return;
            }
        }
    }
}
