/*
 * Runs a one-shot shadow dash for a server player. It plays an enter animation, applies two short
 * effects, and queues every later step with queueServerWork at tick offsets from the call. Ticks
 * 0, 4 and 9 spawn widening ripple rings, and ticks 0, 5 and 10 spawn smoke. At tick 15 it picks
 * the nearest valid enemy within 12 of the player's box. On a hit the player is placed behind that
 * enemy and damage lands 3 ticks later; with no enemy the player jumps 6 along their m_20154_ x
 * and z. Each queued task re-reads the player's position and re-checks m_6084_, so it acts on the
 * state at its own tick.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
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

public class MegumiShadowStalkProcedure {
    public static void execute(ServerPlayer player) {
        if (player == null) return;
        // Every queued lambda below captures this ServerLevel, so the method stops here for any
        // other level type.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Block stalk inside protected regions
        if (ProtectedRegionRegistry.isProtected(level, player.m_20185_(), player.m_20186_(), player.m_20189_())) return;

        // ═══ ANIMATION — enter, then loop after 12 ticks ═══
        ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_shadow_stalk_enter");
        // The loop animation is sent only if m_6084_ still holds 12 ticks later; otherwise the
        // enter animation is left as the last one sent.
        com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(12, () -> {
            if (!player.m_6084_()) return;
            ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_shadow_loop");
        });

        // ═══ PHASE 1: Instant invisibility ═══
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 20, 0, false, false));
        // Both effects are brief, 20 and 15 ticks, the second at amplifier 2; the two false
        // arguments are the ambient and visible flags of MobEffectInstance.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 15, 2, false, false));

        // ═══ PHASE 2: Expanding shadow ripples (tick-based) ═══
        int[] rippleTicks = {0, 4, 9};
        double[] rippleRadii = {0.3, 0.7, 1.2};
        int[] rippleCount = {8, 12, 16};
        double[] rippleSpeeds = {1.2, 1.5, 1.8};

        // Ring r fires at rippleTicks[r] and reads index r of all four arrays, so they must stay
        // the same length; the values go into finals because the lambda runs later.
        for (int r = 0; r < rippleTicks.length; r++) {
            final int count = rippleCount[r];
            final double radius = rippleRadii[r];
            final double speed = rippleSpeeds[r];
            com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(rippleTicks[r], () -> {
                if (!player.m_6084_()) return;
                double px = player.m_20185_();
                double py = player.m_20186_() + 0.05;
                double pz = player.m_20189_();
                for (int i = 0; i < count; i++) {
                    // Points are spaced evenly: ring 0 has 8 points 45 degrees apart, so i = 2
                    // gives angle pi/2, a point at (px, pz + 0.3) with offset arguments (0, 0,
                    // 1.2) pointing outward.
                    double angle = 2 * Math.PI * i / count;
                    double ox = Math.cos(angle) * radius;
                    double oz = Math.sin(angle) * radius;
                    level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
                            px + ox, py, pz + oz, 1,
                            Math.cos(angle) * speed, 0, Math.sin(angle) * speed, 0);
                }
                // Center burst on the first (smallest) ring
                if (radius < 0.5) {
                    // Only ring 0, radius 0.3, passes the under-0.5 test; the 0.7 and 1.2 rings
                    // skip the centre burst.
                    level.m_8767_(JujutsucraftaddonModParticleTypes.SHADOW_RIPPLE.get(),
                            px, py, pz, 3, 0.15, 0, 0.15, 0);
                }
            });
        }

        // ═══ PHASE 3: Shadow smoke coverage ═══
        for (int t = 0; t < 3; t++) {
            // Smoke lands at ticks 0, 5 and 10, so the last puff comes before the tick-15 move.
            int tick = t * 5;
            com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(tick, () -> {
                if (!player.m_6084_()) return;
                level.m_8767_(ParticleTypes.f_123762_,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        15, 0.4, 0.05, 0.4, 0.02);
                level.m_8767_(ParticleTypes.f_123755_,
                        player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(),
                        8, 0.3, 0.1, 0.3, 0.01);
            });
        }

        // ═══ PHASE 4: TP behind enemy (tick 15) ═══
        com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(15, () -> {
            if (!player.m_6084_()) return;

            // Candidates must be another entity, pass m_6084_, not be a ServerPlayer with m_7500_
            // set, and pass AwakeningTargetFilter against this player.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(12.0),
                    candidate -> candidate != player
                            && candidate.m_6084_()
                            && !(candidate instanceof ServerPlayer sp && sp.m_7500_())
                            && AwakeningTargetFilter.isValidEnemyTarget(player, candidate));

            LivingEntity target = null;
            double closestDist = Double.MAX_VALUE;
            // The strict less-than keeps the earliest entity in list order on equal distances; an
            // empty list leaves target null and takes the miss branch.
            for (LivingEntity e : targets) {
                double dist = player.m_20270_(e);
                if (dist < closestDist) {
                    closestDist = dist;
                    target = e;
                }
            }

            if (target != null) {
                // ═══ HIT: TP behind enemy ═══
                Vec3 targetLook = target.m_20154_().m_82541_();
                // The player lands at the target's feet height, shifted 1.5 times against the
                // target's facing in x and z: a target at (10, 64, 10) facing (0, 0, 1) puts the
                // player at (10, 64, 8.5).
                double tx = target.m_20185_() - targetLook.f_82479_ * 1.5;
                double ty = target.m_20186_();
                double tz = target.m_20189_() - targetLook.f_82481_ * 1.5;

                player.m_6021_(tx, ty, tz);

                // ═══ ANIMATION on arrival behind enemy ═══
                ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_shadow_stalk_exit");

                // Arrival particles
                level.m_8767_(ParticleTypes.f_123762_, tx, ty, tz, 20, 0.5, 0.3, 0.5, 0.05);
                level.m_8767_(ParticleTypes.f_123746_, tx, ty + 0.5, tz, 8, 0.3, 0.3, 0.3, 0.03);

                // The lambda needs an effectively final copy, because target is reassigned in the
                // loop.
                LivingEntity finalTarget = target;
                com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.queueServerWork(3, () -> {
                    // Three ticks pass after arrival, so both lives and the enemy filter are
                    // checked again before any damage.
                    if (!player.m_6084_() || !finalTarget.m_6084_()) return;
                    if (!AwakeningTargetFilter.isValidEnemyTarget(player, finalTarget)) return;
                    float stalkDamage = 18.0f;
                    // With the default 18 and a multiplier of 1.5, the hit deals 27; a multiplier
                    // of 0 makes it 0.
                    stalkDamage *= GameChangeManager.getDamageMult("megumi_shadow_stalk");
                    // f_19802_ is cleared on the target right before m_6469_ applies the hit.
                    finalTarget.f_19802_ = 0;
                    // The damage source is built from the player, so the hit is credited to them.
                    finalTarget.m_6469_(player.m_269291_().m_269075_(player), stalkDamage);
                    finalTarget.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
                    level.m_8767_(ParticleTypes.f_123797_,
                            finalTarget.m_20185_(), finalTarget.m_20186_() + 1, finalTarget.m_20189_(),
                            12, 0.3, 0.3, 0.3, 0.1);
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_12313_, SoundSource.PLAYERS, 1.0f, 0.8f);
                });
            } else {
                // ═══ MISS: dash forward ═══
                Vec3 look = player.m_20154_().m_82541_();
                // Only the horizontal look components are used and y is kept: a look of (0.6, y,
                // 0.8) moves the player by +3.6 in x and +4.8 in z.
                player.m_6021_(
                        player.m_20185_() + look.f_82479_ * 6,
                        player.m_20186_(),
                        player.m_20189_() + look.f_82481_ * 6);

                // ═══ ANIMATION on miss dash ═══
                ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_shadow_stalk_exit");

                // The position is read after m_6021_, so the smoke marks where the dash ended.
                level.m_8767_(ParticleTypes.f_123762_,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        15, 0.4, 0.2, 0.4, 0.03);
            }
        });
    }
}
