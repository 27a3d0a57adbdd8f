/*
 * Fires a splash along the player's look direction. Damage is read from server config and scaled
 * by the multiplier. Ten sample points, at steps 1 to 10 along that direction, each get particles
 * and a box search. Each box damages and debuffs every living target inside it except the caster.
 * Boxes overlap, so one target can be hit once for each box it falls in.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Fanta Splash: a splash along the player's look direction that damages
 * and debuffs every living target it passes.
 */
public class TakabaFantaSplashProcedure {

    public static void execute(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level))
            return;

        // Base damage comes straight from config, with no fallback value applied here.
        double damage = com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry
                .getDouble("Extension Techniques.takaba_fanta_dmg");
        // Apply the configured damage multiplier
        double takabaMultiplier = com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry
                .getDouble("Damage Multipliers.takaba_fanta");
        // The multiplier applies only when it is positive and not 1.0; damage 6 with a multiplier
        // of 0.5 becomes 3.
        if (takabaMultiplier > 0 && takabaMultiplier != 1.0) {
            damage *= takabaMultiplier;
        }

        // Only the x and z parts of this unit vector are used below, so looking up or down
        // shortens the reach. At 60 degrees up the horizontal length is 0.5, and the tenth point
        // lands 5 blocks out.
        Vec3 look = player.m_20154_().m_82541_();

        // Origin one block above the player's feet
        double ox = player.m_20185_();
        // Every sample point keeps this height, so the splash stays level even when the player
        // looks up or down.
        double oy = player.m_20186_() + 1.0;
        double oz = player.m_20189_();

        // Hit along a horizontal line in front of the player
        for (int i = 1; i <= 10; i++) {
            double bx = ox + look.f_82479_ * i;
            double by = oy;
            double bz = oz + look.f_82481_ * i;
            level.m_8767_(ParticleTypes.f_123804_, bx, by, bz, 8, 0.5, 0.3, 0.5, 0.05);

            // This is a 4-block cube centred on the sample point; points 1 block apart make
            // neighbouring boxes overlap by 3 blocks.
            AABB hitBox = new AABB(bx - 2, by - 2, bz - 2, bx + 2, by + 2, bz + 2);
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, hitBox,
                    t -> t != player && t.m_6084_());
            for (LivingEntity target : targets) {
                target.f_19802_ = 0;
                target.m_6469_(player.m_269291_().m_269075_(player), (float) damage);
                // Stumble effect
                target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 1, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, false));
                target.f_19864_ = true;
            }
        }

        // A closing burst at the origin, after all ten points are processed.
        level.m_8767_(ParticleTypes.f_123769_, ox, oy, oz, 20, 0.4, 0.2, 0.4, 0.1);
    }
}
