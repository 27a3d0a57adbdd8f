/*
 * Moves a living entity up to 5 blocks along its view, on the server side only. After the
 * cooldown, domain and neutralization checks and a 40 cursed-energy charge, it ray-casts from the
 * eyes to find blocks in the way. It stops half a block short of any hit, turns the eye-level
 * point into a foot position and teleports there. It then applies a brief high-level effect and
 * the dodge cooldown, with particles and sounds at both ends and an action-bar message for
 * players.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * 視線方向に短距離テレポート + 短い無敵 + 影パーティクル。
 */
public class ShadowDodgeActivateProcedure {

    /**
     * Maximum reach in blocks, measured from the eyes along the look vector.
     */
    private static final double DODGE_DISTANCE = 5.0;
    private static final int INVULN_TICKS = 6; // 0.3秒の無敵
    /**
     * An entity holding less than 40 is refused with a message before any movement or cooldown.
     */
    private static final double CE_COST = 40;
    /**
     * 80 ticks is 4 seconds at 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 80;

    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        if (world.m_5776_()) return;

        // Only living entities can hold the cooldown and invulnerability effects, so others are
        // rejected before any cost.
        if (!(entity instanceof LivingEntity livingEntity)) return;

        // クールダウン中ならスキップ
        if (livingEntity.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_DODGE_CD.get())) return;
        // 領域展開中は使用不可
        if (livingEntity.m_21023_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        // Neutralization 中は使用不可
        if (livingEntity.m_21023_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.NEUTRALIZATION.get())) return;

        // CE消費
        var capHolder = entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        // Entities without the player variables capability dodge for free; those with it pay 40,
        // so 55 energy becomes 15.
        if (capHolder.isPresent()) {
            var cap = capHolder.orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());
            if (cap.PlayerCursePower < CE_COST) {
                if (entity instanceof Player player) {
                    player.m_5661_(Component.m_237113_("§cNot enough Cursed Energy!"), true);
                }
                return;
            }
            cap.PlayerCursePower -= CE_COST;
            cap.syncPlayerVariables(entity);
        }

        // 視線方向に短距離テレポート (障害物を考慮)
        Vec3 eyePos = entity.m_20299_(1.0F);
        // Example: eyes at x 0, y 65.62 looking straight along +x give a target at x 5, y 65.62.
        Vec3 lookVec = entity.m_20252_(1.0F);
        Vec3 targetPos = eyePos.m_82549_(lookVec.m_82490_(DODGE_DISTANCE));

        // 障害物チェック: eyePos → targetPos までの衝突判定
        net.minecraft.world.phys.BlockHitResult hitResult = entity.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
            eyePos, targetPos,
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE,
            entity));

        // Example: with no hit and an eye height of 1.62, eyes at y 65.62 give feet at y 64.0.
        // Looking straight down at a floor top at y 64.0, backing off 0.5 along a look y of -1
        // gives y 64.5, which is kept as the foot height.
        double destX, destY, destZ;
        // Both branches convert eye height to foot height, except a hit on the top face of a block,
        // which keeps the Y of the ray point itself.
        if (hitResult.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
            // 障害物あり → ヒット手前 0.5 blockの位置へ
            Vec3 hitPos = hitResult.m_82450_();
            // Backing off half a block along the look vector keeps the point out of the struck
            // block; a wall hit at x 3.0 while looking along +x gives x 2.5.
            Vec3 safePos = hitPos.m_82546_(lookVec.m_82490_(0.5));
            destX = safePos.f_82479_;
            destY = hitResult.m_82434_() == net.minecraft.core.Direction.UP ? safePos.f_82480_ : safePos.f_82480_ - entity.m_20192_();
            destZ = safePos.f_82481_;
        } else {
            destX = targetPos.f_82479_;
            // 目線の高さ分を差し引いて足元の Y にする
            destY = targetPos.f_82480_ - entity.m_20192_();
            destZ = targetPos.f_82481_;
        }

        // 出発点パーティクル
        if (world instanceof ServerLevel serverLevel) {
            // The position is read before the teleport, so these effects mark the departure spot.
            double startX = entity.m_20185_();
            double startY = entity.m_20186_();
            double startZ = entity.m_20189_();
            serverLevel.m_8767_(ParticleTypes.f_123755_, startX, startY, startZ,
                12, 0.3, 0.05, 0.3, 0.02);
            serverLevel.m_8767_(ParticleTypes.f_123746_, startX, startY + 0.5, startZ,
                6, 0.2, 0.3, 0.2, 0.03);
            serverLevel.m_5594_(null, entity.m_20183_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS, 0.7f, 1.2f);
        }

        // テレポート実行
        entity.m_6021_(destX, destY, destZ);
        // For a server player, the connection's teleport call is also made with the current yaw
        // and pitch, so the client gets the same spot without the view turning.
        if (entity instanceof net.minecraft.server.level.ServerPlayer sp) {
            sp.f_8906_.m_9774_(destX, destY, destZ, entity.m_146908_(), entity.m_146909_());
        }

        // 一時無敵
        livingEntity.m_7292_(new MobEffectInstance(
            MobEffects.f_19606_, INVULN_TICKS, 254, false, false));

        // The effect just added uses amplifier 254, shown as level 255, for 6 ticks. The cooldown
        // is added only here, so every early return above leaves the dodge usable.
        livingEntity.m_7292_(new MobEffectInstance(
            JujutsucraftaddonModMobEffects.SHADOW_DODGE_CD.get(), COOLDOWN_TICKS, 0, false, false));

        // 到着点パーティクル
        if (world instanceof ServerLevel destLevel) {
            // Arrival effects use the computed destination, and the sound uses the entity's block
            // position, which by now is the arrival spot.
            destLevel.m_8767_(ParticleTypes.f_123755_, destX, destY, destZ,
                12, 0.3, 0.05, 0.3, 0.02);
            destLevel.m_8767_(ParticleTypes.f_123746_, destX, destY + 0.5, destZ,
                6, 0.2, 0.3, 0.2, 0.03);
            destLevel.m_5594_(null, entity.m_20183_(),
                SoundEvents.f_215781_, SoundSource.PLAYERS, 0.4f, 1.5f);
        }

        // The true flag shows the name on the action bar instead of in chat.
        if (entity instanceof Player player) {
            player.m_5661_(Component.m_237113_("§8§lShadow Dodge"), true);
        }
    }
}
