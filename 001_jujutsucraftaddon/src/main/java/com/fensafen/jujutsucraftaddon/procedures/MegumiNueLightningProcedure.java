/*
 * Casts a lightning strike at a point chosen along the player's line of sight, then damages
 * enemies around that point. Nothing happens for a missing player, a non-server level or a
 * protected position. The strike point is found at cast time by stepping along the look vector.
 * The bolt, area damage, particles and sound then run together ten ticks later through the server
 * work queue. Enemy checks go through AwakeningTargetFilter both when aiming and when hitting.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Nue — lightning strike at target location. Big AoE damage.
 */
public class MegumiNueLightningProcedure {
    public static void execute(ServerPlayer player) {
        // The protection check uses the caster's own position, not the strike point, so a strike
        // can still land inside a protected region.
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        if (ProtectedRegionRegistry.isProtected(level, player.m_20185_(), player.m_20186_(), player.m_20189_())) return;

        ExtensionAnimPlayPacket.sendToTrackers(player, "megumi_nue_lightning");

        level.m_8767_(ParticleTypes.f_175830_,
            player.m_20185_(), player.m_20186_() + 3, player.m_20189_(),
            30, 1.0, 0.5, 1.0, 0.15);

        // Find target location (up to 20 blocks ahead)
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20154_().m_82541_();
        // Default when neither loop exit fires: the point 20 blocks along the unit look vector
        // from the eyes, even if it is mid-air.
        Vec3 strikePos = eyePos.m_82549_(lookVec.m_82490_(20));

        // Raycast for block or entity hit
        for (int dist = 2; dist <= 20; dist += 2) {
            Vec3 checkPos = eyePos.m_82549_(lookVec.m_82490_(dist));
            BlockPos blockPos = BlockPos.m_274446_(checkPos);
            if (!level.m_8055_(blockPos).m_60795_()) {
                strikePos = checkPos;
                break;
            }
            // The search box spans ±2 on each axis, a 4×4×4 cube around the sample, so enemies up
            // to about 2 blocks off the aim line are caught.
            List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                new AABB(checkPos.m_82492_(2, 2, 2), checkPos.m_82520_(2, 2, 2)),
                e -> e != player && e.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, e));
            if (!nearby.isEmpty()) {
                // Takes the first entity in the list's order, not the closest one, and strikes at
                // its feet position as it stood at cast time.
                strikePos = nearby.get(0).m_20182_();
                break;
            }
        }

        // Copied into a final local because the lambda below cannot capture the reassigned
        // strikePos.
        final Vec3 finalStrikePos = strikePos;

        // Spawn lightning after 0.5 seconds
        JujutsucraftaddonMod.queueServerWork(10, () -> {
            // Only the caster's survival is rechecked, so a target that moved away during the
            // delay is simply missed.
            if (!player.m_6084_()) return;

            LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
            if (lightning != null) {
                lightning.m_6027_(finalStrikePos.f_82479_, finalStrikePos.f_82480_, finalStrikePos.f_82481_);
                lightning.m_20874_(true);
                level.m_7967_(lightning);
            }

            // AoE damage around strike location
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                new AABB(finalStrikePos.m_82492_(4, 4, 4), finalStrikePos.m_82520_(4, 4, 4)),
                t -> t != player && t.m_6084_() && AwakeningTargetFilter.isValidEnemyTarget(player, t));

            for (LivingEntity target : targets) {
                float damage = 22f;
                // The base 22 is scaled per hit by the configured multiplier, e.g. 1.5 gives 33
                // damage.
                damage *= GameChangeManager.getDamageMult("megumi_nue_lightning");

                // Lightning bypasses invulnerability frames
                target.f_19802_ = 0;
                target.m_6469_(player.m_269291_().m_269548_(), damage);

                // Slowness effect
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2));

                level.m_8767_(ParticleTypes.f_175830_,
                    target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                    15, 0.3, 0.5, 0.3, 0.2);
            }

            // The ground-level burst and sound play even when no target was found, so a miss still
            // shows feedback.
            level.m_8767_(ParticleTypes.f_175830_,
                finalStrikePos.f_82479_, finalStrikePos.f_82480_ + 0.5, finalStrikePos.f_82481_,
                40, 1.5, 0.5, 1.5, 0.3);
            level.m_8767_(ParticleTypes.f_123747_,
                finalStrikePos.f_82479_, finalStrikePos.f_82480_ + 1, finalStrikePos.f_82481_,
                3, 0.1, 0.1, 0.1, 0);

            level.m_6263_(null, finalStrikePos.f_82479_, finalStrikePos.f_82480_, finalStrikePos.f_82481_,
                SoundEvents.f_12090_, SoundSource.PLAYERS, 1.5f, 1.2f);
        });
    }
}
