package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.JJKURDamageHelper;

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
 * Sukuna's Dismantle Sweep — fascio istantaneo.
 * <p>
 * Spara un <b>fascio singolo</b> immediato lungo la line-of-sight
 * del caster. Raggio massimo 30 blocchi, si ferma al primo blocco solido.
 * <p>
 * <ul>
 *   <li><b>Danno:</b> 30 HP.</li>
 *   <li><b>Range:</b> 30 blocchi.</li>
 *   <li><b>Area:</b> entità entro 1.5 blocchi da ogni punto del raycast.</li>
 *   <li><b>Effetto di impatto:</b> knockback minimo (0.25) + FATIGUE.</li>
 * </ul>
 * <p>
 * Il raycast è eseguito server-side.
 */
public class SukunaDismantleSweepProcedure {

    private static final String ABILITY_ID = "sukuna_dismantle_sweep";

    /**
     * player is dereferenced without a null check. The sounds play on every call, even when
     * nothing is hit.
     */
    public static void execute(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel world)) return;

        // Danno piatto 30 HP.
        float damage = 30f;

        // SFX: 2x sword_sweep + dismantle.
        BlockPos soundPos = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        SoundEvent sweepSound = ForgeRegistries.SOUND_EVENTS.getValue(
                        new ResourceLocation("jujutsucraft:sword_sweep"));
        // Each sound is looked up by id and skipped when missing. The sweeps use NEUTRAL and the
        // dismantle uses PLAYERS.
        if (sweepSound != null) {
            world.m_5594_(null, soundPos, sweepSound, SoundSource.NEUTRAL,
                    1.0f, 0.75f);
            world.m_5594_(null, soundPos, sweepSound, SoundSource.NEUTRAL,
                    1.0f, 1.0f);
        }
        SoundEvent dismantleSound = ForgeRegistries.SOUND_EVENTS.getValue(
                        new ResourceLocation("jujutsucraftaddon:dismantle"));
        if (dismantleSound != null) {
            world.m_5594_(null, soundPos, dismantleSound, SoundSource.PLAYERS,
                    1.0f, 1.0f);
        }

        // Raycast lungo la LOS a passi di 1 blocco.
        Vec3 eyePos = player.m_20299_(1f);
        // The spacing between raycast points equals the length of lookDir, so a unit vector gives
        // 1-block steps.
        Vec3 lookDir = player.m_20252_(1f);

        // Raggio massimo 30 blocchi.
        int maxRange = 30;

        // Collect-but-dedupe: un'entità grossa può stare nella
        // bbox di più step consecutivi (AABB 3x3x3 attorno al punto del raycast,
        // passo 1 blocco) → senza dedup la stessa entità verrebbe colpita
        // più volte lungo lo stesso sweep. 1 sol hit per target.
        Set<Integer> hitEntityIds = new HashSet<>();

        // One source is shared by every hit in the sweep, with the caster as attacker.
        DamageSource dmgSource = new DamageSource(
                world.m_9598_()
                        .m_175515_(Registries.f_268580_)
                        .m_246971_(DamageTypes.f_268566_),
                player);

        // Steps run from 0 to 29, so the first point is the eye itself and the last is 29 blocks
        // out. The spread bursts fall on steps 0, 3 … 27, ten in all.
        for (int step = 0; step < maxRange; step++) {
            Vec3 point = eyePos.m_82549_(lookDir.m_82490_(step));
            // VFX: una particella per passo, più uno spread ogni 3 passi.
            world.m_8767_(ParticleTypes.f_123766_, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.10D, 0.10D, 0.10D, 0.0D);
            if (step % 3 == 0) {
                world.m_8767_(ParticleTypes.f_123808_, point.f_82479_, point.f_82480_, point.f_82481_,
                        3, 0.20D, 0.20D, 0.20D, 0.0D);
            }

            // Entità nel raggio 1.5 dal punto del raycast.
            List<LivingEntity> nearby = world.m_6443_(LivingEntity.class,
                    new AABB(point.f_82479_ - 1.5, point.f_82480_ - 1.5, point.f_82481_ - 1.5,
                             point.f_82479_ + 1.5, point.f_82480_ + 1.5, point.f_82481_ + 1.5),
                    e -> e != player && e.m_6084_());
            // The predicate already excludes the caster and dead entities.
            for (LivingEntity target : nearby) {
                // Skip body già colpito (vedi commento hitEntityIds sopra).
                if (!hitEntityIds.add(target.m_19879_())) continue;

                // Danno diretto, senza scaling sul body part.
                JJKURDamageHelper.dealDamage(
                        target, dmgSource, damage, player, ABILITY_ID);

                // FATIGUE 20 tick (1s). Se il target ha già una Fatigue,
                // viene rinnovata mantenendo il livello attuale.
                MobEffect fatigueEffect =
                        JujutsucraftModMobEffects.FATIGUE.get();
                // The amplifier is 0 when no Fatigue is present, so a new Fatigue starts at level
                // I.
                if (fatigueEffect != null && !target.m_9236_().m_5776_()) {
                    MobEffectInstance existing = target.m_21124_(fatigueEffect);
                    int currentAmp = existing != null ? existing.m_19564_() : 0;
                    target.m_7292_(new MobEffectInstance(
                            fatigueEffect, 20, currentAmp, false, false));
                }

                // Knockback leggero nella direzione del lookDir — fluido,
                // non vanilla KB.
                Vec3 knockVec = lookDir.m_82490_(0.25D);
                // The vertical push is fixed at 0.10, while the horizontal push scales with
                // lookDir. A steep look up or down therefore gives almost no sideways push.
                target.m_5997_(knockVec.f_82479_, 0.10D, knockVec.f_82481_);
            }

            // Se il punto del raycast colpisce un blocco solido → stop. Prima
            // dello stop, spawn di un piccolo particle burst al blocco
            // colpito.
            BlockPos blockAt = BlockPos.m_274561_(
                    point.f_82479_, point.f_82480_, point.f_82481_);
            // Entities at a step are handled before this test, so targets in the box around the
            // stopping point are still hit. Only the sampled points are tested, so a block the ray
            // clips between two samples does not stop it.
            net.minecraft.world.level.block.state.BlockState blockState = world.m_8055_(blockAt);
            if (blockState.m_60815_()) {
                // Burst di fine fascio.
                world.m_8767_(ParticleTypes.f_123796_, point.f_82479_, point.f_82480_, point.f_82481_,
                        3, 0.15D, 0.15D, 0.15D, 0.0D);
                break;
            }
        }
    }
}
