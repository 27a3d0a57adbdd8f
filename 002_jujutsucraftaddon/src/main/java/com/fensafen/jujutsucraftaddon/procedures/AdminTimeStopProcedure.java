/*
 * Freezes every other living entity near a server-side player: each one within 30 blocks of the
 * player's bounding box gets two effects for 100 ticks and has its motion zeroed, then two
 * particle bursts mark the player's position.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class AdminTimeStopProcedure {
    private static final double RANGE = 30.0;
    private static final int DURATION_TICKS = 100;
    private static final int LEVEL_MAX = 126;

    public static void execute(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Only a server level can search entities and send particles to clients, so a call on the
        // client side does nothing.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        double cx = player.m_20185_();
        double cy = player.m_20186_() + 1.0;
        double cz = player.m_20189_();
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(RANGE),
                target -> target != player && target.m_6084_());
        for (LivingEntity target : targets) {
            // Amplifier 126 is effect level 127, and 100 ticks is five seconds at 20 ticks per
            // second; the two false flags make the effect not ambient and hide its particles.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, DURATION_TICKS, LEVEL_MAX, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, DURATION_TICKS, LEVEL_MAX, false, false));
            target.m_20334_(0.0, 0.0, 0.0);
        }
        level.m_8767_(ParticleTypes.f_175821_, cx, cy, cz, 40, 3.0, 1.5, 3.0, 0.05);
        level.m_8767_(ParticleTypes.f_123810_, cx, cy, cz, 60, 3.0, 1.5, 3.0, 0.02);
    }
}
