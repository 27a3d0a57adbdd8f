/*
 * Performs a short-range shadow strike against the single nearest enemy in front of the player.
 * Enemies within 6 blocks are collected first, and those more than roughly 66° off the look
 * direction are dropped. The trail particles and cast sound always play. When a target was found,
 * damage and slowness are applied three ticks later, provided both the player and the target are
 * still alive.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shadow extension attack: hits the nearest enemy in front of the player.
 */
public class MegumiShadowAttackProcedure {
    private static final double RANGE = 6.0;
    private static final float DAMAGE = 14f;

    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        if (ProtectedRegionRegistry.isProtected(level, player.m_20185_(), player.m_20186_(), player.m_20189_())) return;

        Vec3 look = player.m_20154_();

        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
            player.m_20191_().m_82400_(RANGE),
            t -> t != player && t.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, t));

        // Keeps only candidates whose direction from the player has a dot product above 0.4 with
        // the look vector, about a 66° half-angle. Among those, the one closest to the player is
        // chosen.
        LivingEntity target = nearby.stream()
            .filter(t -> {
                // A candidate at the player's exact position falls back to the look vector itself,
                // giving a dot of 1 so it passes the filter.
                Vec3 toTarget = TechniqueVectorHelper.normalizeOrFallback(
                    t.m_20182_().m_82546_(player.m_20182_()), look);
                return toTarget.m_82526_(look) > 0.4;
            })
            .min(Comparator.comparingDouble(t -> t.m_20270_(player)))
            .orElse(null);

        // Shadow extension trail particles
        for (int i = -2; i <= 2; i++) {
            double spread = i * 0.4;
            // Steps d = 1, 1.8, 2.6, 3.4, 4.2, 5.0, 5.8, so there are 7 points per row and 35
            // particles in all.
            for (double d = 1; d <= RANGE; d += 0.8) {
                double px = player.m_20185_() + look.f_82479_ * d + (-look.f_82481_ * spread);
                double pz = player.m_20189_() + look.f_82481_ * d + (look.f_82479_ * spread);
                level.m_8767_(ParticleTypes.f_123762_,
                    px, player.m_20186_() + 1.0, pz,
                    1, 0.05, 0.1, 0.05, 0);
            }
        }

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_215770_, SoundSource.PLAYERS, 0.8f, 1.6f);

        // The trail and sound above still play on a miss; only the delayed hit needs a target.
        if (target == null) return;

        JujutsucraftaddonMod.queueServerWork(3, () -> {
            if (!player.m_6084_() || !target.m_6084_()) return;

            float damage = DAMAGE;
            // The base 14 is scaled by the configured multiplier, e.g. 1.2 gives 16.8.
            damage *= GameChangeManager.getDamageMult("megumi_shadow_attack");

            // Clearing the invulnerability timer lets this hit land even if the target was just
            // damaged by something else.
            target.f_19802_ = 0;
            target.m_6469_(player.m_269291_().m_269075_(player), damage);

            // Brief slowness from shadow disruption
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 3));

            // Shadow impact particles
            level.m_8767_(ParticleTypes.f_123746_,
                target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                10, 0.3, 0.3, 0.3, 0.04);
            level.m_8767_(ParticleTypes.f_123755_,
                target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
                8, 0.2, 0.2, 0.2, 0.02);

            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_215771_, SoundSource.PLAYERS, 0.5f, 2.0f);
        });
    }
}
