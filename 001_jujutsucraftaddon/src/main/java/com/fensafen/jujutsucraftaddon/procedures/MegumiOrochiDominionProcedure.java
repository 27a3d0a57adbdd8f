/*
 * Drives a two-phase cone attack in front of the player, entirely through delayed server work.
 * First, three particle rings appear at ticks 0, 4 and 8, at 2, 4 and 6 blocks along the look
 * direction captured at cast time. Then three strikes at ticks 10, 14 and 18 each re-read the
 * player's look direction. Each strike damages, knocks back and marks every enemy inside a
 * 6-block, 60-degree half-angle cone. Poison is applied only on the third strike, and isInCone is
 * the shared geometric test for target selection.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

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
 * Orochi Dominion — three approaching particle waves followed by three cone strikes.
 */
public class MegumiOrochiDominionProcedure {
    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;

        if (ProtectedRegionRegistry.isProtected(level, player.m_20185_(), player.m_20186_(), player.m_20189_())) return;

        ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_orochi_dominion");

        // Captured once, so all three rings follow the original aim even if the player turns. The
        // ring centres still follow the player's current position at each wave.
        Vec3 look = player.m_20154_().m_82541_();

        // Phase 1: 3 snake segments approach sequentially
        for (int wave = 0; wave < 3; wave++) {
            final int delay = wave * 4;
            final double dist = 2.0 + wave * 2.0;

            JujutsucraftaddonMod.queueServerWork(delay, () -> {
                if (!player.m_6084_()) return;
                Vec3 center = player.m_20182_().m_82549_(look.m_82490_(dist));

                // Snake head marker
                for (int angle = 0; angle < 360; angle += 30) {
                    double rad = Math.toRadians(angle);
                    double px = center.f_82479_ + Math.cos(rad) * 1.5;
                    double pz = center.f_82481_ + Math.sin(rad) * 1.5;
                    level.m_8767_(ParticleTypes.f_123762_, px, center.f_82480_, pz,
                        3, 0.2, 0.05, 0.2, 0.01);
                }

                level.m_8767_(ParticleTypes.f_123746_,
                    center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                    6, 0.8, 0.2, 0.8, 0.02);
            });
        }

        // Phase 2: 3 strikes hit cone area
        for (int strike = 0; strike < 3; strike++) {
            // Strikes start after the last ring (tick 8) and fire at 10, 14 and 18.
            final int strikeDelay = 10 + strike * 4;
            final int strikeNum = strike;

            JujutsucraftaddonMod.queueServerWork(strikeDelay, () -> {
                if (!player.m_6084_()) return;

                Vec3 currentLook = player.m_20154_().m_82541_();
                // Sits 3, 4.5 and 6 blocks ahead for strikes 0, 1 and 2. It only positions
                // particles and sound; targets come from the cone test, not from this point.
                Vec3 strikeCenter = player.m_20182_().m_82549_(currentLook.m_82490_(3.0 + (strikeNum * 1.5)));

                // The player's box inflated by 6 is a coarse prefilter. isInCone then enforces the
                // true 6-block distance and cos ≥ 0.5, i.e. within 60° of the look.
                List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(6.0),
                    t -> t != player && t.m_6084_() && isInCone(player, t, currentLook, 6.0, 0.5)
                        && AwakeningTargetFilter.isValidEnemyTarget(player, t));

                for (LivingEntity target : targets) {
                    float damage = 10f;
                    damage *= GameChangeManager.getDamageMult("megumi_orochi_dominion");

                    // Bypass invulnerability for multi-hit
                    target.f_19802_ = 0;
                    target.m_6469_(player.m_269291_().m_269075_(player), damage);

                    if (strikeNum == 2) {
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0)); // Poison on last hit
                    }

                    // Pushes directly away from the player at 0.5 blocks per tick plus 0.2 upward,
                    // added to existing motion. A target standing exactly on the player falls back
                    // to the look direction.
                    Vec3 kb = TechniqueVectorHelper.normalizeOrFallback(
                        target.m_20182_().m_82546_(player.m_20182_()), currentLook)
                        .m_82490_(0.5).m_82520_(0, 0.2, 0);
                    target.m_20256_(target.m_20184_().m_82549_(kb));
                    // Marks the entity so the changed velocity is sent to clients.
                    target.f_19864_ = true;

                    level.m_8767_(ParticleTypes.f_123797_,
                        target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                        8, 0.3, 0.3, 0.3, 0.08);
                }

                level.m_8767_(ParticleTypes.f_123755_,
                    strikeCenter.f_82479_, strikeCenter.f_82480_ + 0.5, strikeCenter.f_82481_,
                    12, 0.6, 0.3, 0.6, 0.05);
                level.m_8767_(ParticleTypes.f_123746_,
                    strikeCenter.f_82479_, strikeCenter.f_82480_ + 1, strikeCenter.f_82481_,
                    5, 0.4, 0.4, 0.4, 0.03);

                level.m_6263_(null, strikeCenter.f_82479_, strikeCenter.f_82480_, strikeCenter.f_82481_,
                    SoundEvents.f_12228_, SoundSource.PLAYERS, 0.9f, 0.7f + strikeNum * 0.15f);
            });
        }
    }

    /**
     * Dot product of the unit look vector and the unit vector to the target, compared with
     * cosHalfAngle. For example, a target 45° off-axis gives about 0.71 and passes at 0.5, while
     * one at 70° gives about 0.34 and fails. A target at effectively zero offset counts as inside
     * regardless of maxDist, which avoids normalising a zero vector. direction must already be
     * unit length for the comparison to mean an angle.
     */
    private static boolean isInCone(ServerPlayer origin, LivingEntity target, Vec3 direction, double maxDist, double cosHalfAngle) {
        Vec3 diff = target.m_20182_().m_82546_(origin.m_20182_());
        if (diff.m_82556_() < 1.0E-6) return true;
        Vec3 toTarget = diff.m_82541_();
        double dot = direction.m_82526_(toTarget);
        double dist = origin.m_20270_(target);
        return dot >= cosHalfAngle && dist <= maxDist;
    }
}
