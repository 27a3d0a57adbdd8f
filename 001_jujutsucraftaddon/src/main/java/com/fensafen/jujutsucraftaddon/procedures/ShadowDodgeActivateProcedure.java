package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Shadow Dodge active ability — quick dodge via teleport.
 *
 * Teleports the user up to DODGE_DISTANCE blocks in the direction they're looking,
 * stopping just short of any block in the way, grants brief invulnerability frames,
 * and triggers a 4-second cooldown.
 */
public class ShadowDodgeActivateProcedure {

    private static final double DODGE_DISTANCE = 5.0; // blocks (fallback if no block in path)
    private static final int    INVULN_TICKS   = 6;   // ~0.3 seconds of invulnerability
    private static final double CE_COST        = 40.0;
    private static final int    COOLDOWN_TICKS = 80;  // 4 seconds

    /**
     * Order matters: every guard and the Cursed Energy check run before anything changes, so a
     * blocked or unaffordable dodge costs nothing and starts no cooldown.
     */
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        // Client side — skip. Server side — do everything.
        if (world.m_5776_()) return;

        if (!(entity instanceof LivingEntity le)) return;

        // ── Guards ──
        if (le.m_21023_(JujutsucraftaddonModMobEffects.SHADOW_DODGE_CD.get())) return;

        // Also blocked during domain expansion or neutralization, checked before Cursed Energy so
        // a refused dodge costs none.
        if (le.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (le.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()))   return;

        // ── Cursed Energy check + consume ──
        {
            LazyOptional<JujutsucraftModVariables.PlayerVariables> capHolder = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            // Entities without the player-variables capability skip the cost entirely and still
            // dodge for free.
            if (capHolder.isPresent()) {
                JujutsucraftModVariables.PlayerVariables cap = capHolder.orElse(new JujutsucraftModVariables.PlayerVariables());
                // Energy is compared before it is spent, so a failed attempt leaves energy
                // untouched and applies no cooldown.
                if (cap.PlayerCursePower < CE_COST) {
                    if (entity instanceof Player _p) _p.m_5661_(Component.m_237113_("§cNot enough Cursed Energy!"), true);
                    return;
                }
                cap.PlayerCursePower = JJKURCEMath.spend(cap.PlayerCursePower, CE_COST);
                cap.syncPlayerVariables(entity);
            }
        }

        // ── Raycast to find destination ──
        Vec3 eyePos   = entity.m_20299_(1.0f);
        Vec3 lookVec  = entity.m_20252_(1.0f);
        // Cast a ray in the look direction — we dodge the way we look
        Vec3 targetPos = eyePos.m_82549_(lookVec.m_82490_(DODGE_DISTANCE));

        // Check if there's a solid block in the dodge path
        BlockHitResult hitResult = entity.m_9236_().m_45547_(new ClipContext(
                eyePos,
                targetPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity
        ));

        double destX, destY, destZ;
        // Pull back half a block along the look direction, so a hit 3 blocks from the eyes lands
        // 2.5 blocks out. Y is moved from eye level back to feet level, except on the top face of a
        // block, where the feet land on the hit point.
        if (hitResult.m_6662_() != HitResult.Type.MISS) {
            // Block found — teleport to just before the block face
            Vec3 hitPos = hitResult.m_82450_().m_82546_(lookVec.m_82490_(0.5));
            destX = hitPos.f_82479_;
            destY = hitResult.m_82434_() == Direction.UP ? hitPos.f_82480_ : hitPos.f_82480_ - entity.m_20192_();
            destZ = hitPos.f_82481_;
        } else {
            destX = targetPos.f_82479_;
            // Adjust Y from eye level back to feet level
            destY = targetPos.f_82480_ - entity.m_20192_();
            destZ = targetPos.f_82481_;
        }

        // ── Particles & sound at departure ──
        if (world instanceof ServerLevel _level) {
            // The departure spot is read before the teleport below, so these effects play where
            // the dodge started.
            double sx = entity.m_20185_(), sy = entity.m_20186_(), sz = entity.m_20189_();
            _level.m_8767_(ParticleTypes.f_123755_, sx, sy, sz, 12, 0.3, 0.05, 0.3, 0.02);
            _level.m_8767_(ParticleTypes.f_123746_, sx, sy + 0.5, sz, 6, 0.2, 0.3, 0.2, 0.03);
            _level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.7f, 1.2f);
        }

        // ── Teleport ──
        entity.m_6021_(destX, destY, destZ);
        // Players also get the new position pushed through their connection, keeping current yaw
        // and pitch, so their client follows the move.
        if (entity instanceof ServerPlayer _player) {
            _player.f_8906_.m_9774_(destX, destY, destZ,
                    entity.m_146908_(), entity.m_146909_());
        }

        // ── Invulnerability frames (maximum Resistance) ──
        le.m_7292_(new MobEffectInstance(MobEffects.f_19606_, INVULN_TICKS, 254, false, false));

        // ── Cooldown ──
        le.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.SHADOW_DODGE_CD.get(), COOLDOWN_TICKS, 0, false, false));

        // ── Particles & sound at arrival ──
        if (world instanceof ServerLevel _level) {
            _level.m_8767_(ParticleTypes.f_123755_, destX, destY, destZ, 12, 0.3, 0.05, 0.3, 0.02);
            _level.m_8767_(ParticleTypes.f_123746_, destX, destY + 0.5, destZ, 6, 0.2, 0.3, 0.2, 0.03);
            // The block position is read after the teleport, so this sound plays at the
            // destination.
            _level.m_5594_(null, entity.m_20183_(), SoundEvents.f_215781_, SoundSource.PLAYERS, 0.4f, 1.5f);
        }

        // ── Feedback ──
        if (entity instanceof Player _player) {
            _player.m_5661_(Component.m_237113_("§8§lShadow Dodge"), true);
        }
    }
}
