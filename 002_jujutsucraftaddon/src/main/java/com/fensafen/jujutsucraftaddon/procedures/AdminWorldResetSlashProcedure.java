/*
 * Hits every other living entity within 50 blocks of a server-side player with 100 damage credited
 * to that player, then marks each target and the player's position with particles.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class AdminWorldResetSlashProcedure {
    private static final double RANGE = 50.0;
    private static final float DAMAGE = 100.0F;

    public static void execute(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        double cx = player.m_20185_();
        double cy = player.m_20186_() + 1.0;
        double cz = player.m_20189_();
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(RANGE),
                target -> target != player && target.m_6084_());
        for (LivingEntity target : targets) {
            // Clearing the invulnerability timer lets this hit land even if the target was struck
            // moments before.
            target.f_19802_ = 0;
            target.m_6469_(player.m_269291_().m_269075_(player), DAMAGE);
            // Flagging the target as hurt makes the server send its velocity to clients this tick.
            target.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 5, 0.4, 0.3, 0.4, 0.0);
        }
        level.m_8767_(ParticleTypes.f_123766_, cx, cy, cz, 30, 2.0, 0.5, 2.0, 0.0);
        level.m_8767_(ParticleTypes.f_123812_, cx, cy, cz, 3, 1.0, 0.5, 1.0, 0.0);
    }
}
