/*
 * Runs a five-hit melee combo against whichever living entity is nearest the player within a box
 * reaching RANGE blocks out on every side. If nothing is found, it only plays a smoke puff and a
 * sound and returns. Otherwise it plays launch effects at once and schedules the hits through
 * queueServerWork, 3 ticks apart. Each hit scales its damage by the server config multiplier and
 * clears the target's invulnerability window. A last burst of effects follows one interval after
 * the final hit. The player, target and level are captured by the scheduled lambdas, so every
 * delayed task acts on these same objects.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Megumi Shadow Barrage — fires 5 rapid shadow hits at the nearest entity
 * with 3-tick intervals.
 */
public class MegumiShadowBarrageProcedure {

    /**
     * Grows the player's bounding box by this much on each side, so the search area is a box
     * rather than a sphere; the nearest entity is then picked by true distance.
     */
    private static final double RANGE = 5.0;
    private static final float DAMAGE_PER_HIT = 6f;
    private static final int HIT_COUNT = 5;
    private static final int TICKS_BETWEEN_HITS = 3;

    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level))
            return;

        // Only the look vector's x and z are used for the effect offsets below, so looking steeply
        // up or down pulls the particles in toward the player.
        Vec3 look = player.m_20154_();
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(RANGE),
                e -> e != player && e.m_6084_());

        // An empty list gives null here, which selects the miss branch below.
        LivingEntity target = nearby.stream()
                .min(Comparator.comparingDouble(e -> e.m_20270_(player)))
                .orElse(null);

        // Miss case: smoke shows 2 blocks ahead and the launch sound plays, but no hits are
        // scheduled.
        if (target == null) {
            level.m_8767_(ParticleTypes.f_123762_,
                    player.m_20185_() + look.f_82479_ * 2.0, player.m_20186_() + 1.0, player.m_20189_() + look.f_82481_ * 2.0,
                    10, 0.3, 0.3, 0.3, 0.02);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_215770_, SoundSource.PLAYERS, 0.7f, 1.8f);
            return;
        }

        // Launch visual
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215770_, SoundSource.PLAYERS, 0.7f, 1.8f);
        for (int i = 0; i < 5; i++) {
            // r steps through 0, 0.6, 1.2, 1.8 and 2.4, so five small puffs trace a line from the
            // player toward where they face.
            double r = i * 0.6;
            level.m_8767_(ParticleTypes.f_123762_,
                    player.m_20185_() + look.f_82479_ * r, player.m_20186_() + 1.0, player.m_20189_() + look.f_82481_ * r,
                    2, 0.1, 0.1, 0.1, 0.01);
        }

        for (int hit = 0; hit < HIT_COUNT; hit++) {
            // Copied into a final local so the lambda can capture it; the delays come out as 0, 3,
            // 6, 9 and 12 ticks.
            final int hitNum = hit;
            JujutsucraftaddonMod.queueServerWork(hitNum * TICKS_BETWEEN_HITS, () -> {
                // Each hit checks again that both sides are alive, because either can die between
                // scheduling and running; each remaining hit makes this check on its own.
                if (!player.m_6084_() || !target.m_6084_())
                    return;
                
                float _sb_dmg = DAMAGE_PER_HIT;
                double _sb_mult = ServerConfigRegistry.getDouble("Damage Multipliers.megumi_shadows");
                // The multiplier is applied only when it is positive and not 1; 1.5 turns 6 into
                // 9, while 0 or a negative value leaves the base 6.
                if (_sb_mult > 0 && _sb_mult != 1.0) _sb_dmg = (float) (_sb_dmg * _sb_mult);

                // Reset invulnerability for rapid multi-hits
                target.f_19802_ = 0;
                target.m_6469_(player.m_269291_().m_269075_(player), _sb_dmg);

                level.m_8767_(ParticleTypes.f_123746_,
                        target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                        5, 0.25, 0.4, 0.25, 0.04);
                level.m_8767_(ParticleTypes.f_123762_,
                        target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
                        4, 0.2, 0.3, 0.2, 0.01);

                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        SoundEvents.f_215763_, SoundSource.PLAYERS, 0.5f, 1.8f + hitNum * 0.1f);
            });
        }

        // Final burst
        JujutsucraftaddonMod.queueServerWork(HIT_COUNT * TICKS_BETWEEN_HITS, () -> {
            // Runs at tick 15, one interval after the last hit at tick 12; only the player being
            // alive gates it.
            if (!player.m_6084_())
                return;
            level.m_8767_(ParticleTypes.f_123755_,
                    target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
                    15, 0.4, 0.5, 0.4, 0.03);
            level.m_8767_(ParticleTypes.f_123745_,
                    target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                    8, 0.3, 0.4, 0.3, 0.03);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_215771_, SoundSource.PLAYERS, 0.6f, 1.6f);
        });
    }
}
