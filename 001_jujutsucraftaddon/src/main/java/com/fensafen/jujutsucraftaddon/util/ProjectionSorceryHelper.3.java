package com.fensafen.jujutsucraftaddon.util;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import net.mcreator.jujutsucraft.init.JujutsucraftModSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ProjectionSorceryHelper {
    public static void tickFramedTarget(LivingEntity living) {
        tickBarrageLandingFx(living);
        tickBackPushPendingKnockback(living);
        int ticks = living.getPersistentData().m_128451_("JJKU_FramedTicks");
        if (ticks <= 0) {
            // Leftover owner or impact keys with no ticks remaining are cleared, so stale state
            // cannot leak into a later frame.
            if (living.getPersistentData().m_128441_("JJKU_FramedOwner")
                    || living.getPersistentData().m_128441_("JJKU_FramedImpactDamage")) {
                clearFramed(living);
            }
            return;
        }
        LivingEntity owner = resolveOwner(living.m_9236_(), safeString(living.getPersistentData().m_128461_("JJKU_FramedOwner")));
        // Any failed check ends the frame at once. A pending delayed impact is dropped without
        // dealing damage.
        if (!living.m_6084_() || owner == null || !owner.m_6084_() || owner.m_9236_() != living.m_9236_()
                || !isInfusedDomain(owner) || !isValidProjectionEnemy(owner, living)) {
            clearFramed(living);
            return;
        }

        if (living.getPersistentData().m_128471_("JJKU_BarrageHoldActive")) {
            if (isActiveBarrageTarget(owner, living) && isBarrageTargetHoldEnabled()) {
                holdBarrageTarget(living);
            } else {
                releaseBarrageTargetHold(living, null, false);
            }
        }

        int remainingTicks = ticks - 1;
        living.getPersistentData().m_128405_("JJKU_FramedTicks", remainingTicks);
        // The stored motion is reapplied every tick, so the target keeps the forced velocity for
        // the whole frame.
        Vec3 motion = nn(new Vec3(living.getPersistentData().m_128459_("JJKU_FramedX"),
                living.getPersistentData().m_128459_("JJKU_FramedY"),
                living.getPersistentData().m_128459_("JJKU_FramedZ")));
        living.m_20256_(motion);
        living.f_19864_ = true;
        float bonusDamage = (float) living.getPersistentData().m_128459_("JJKU_FramedDamage");
        // The bonus hit ends the frame through clearFramed, so it can land at most once per frame.
        if (bonusDamage > 0.0F && (living.f_19862_ || living.f_19863_)) {
            DamageSource source = nn(living.m_269291_().m_269333_(owner));
            living.m_6469_(source, bonusDamage);
            if (living.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(nn(ParticleTypes.f_123813_), living.m_20185_(), living.m_20186_() + 0.8D, living.m_20189_(), 3, 0.1D, 0.1D, 0.1D, 0.0D);
                serverLevel.m_8767_(nn(ParticleTypes.f_123797_), living.m_20185_(), living.m_20186_() + 1.0D, living.m_20189_(), 18, 0.35D, 0.35D, 0.35D, 0.12D);
                serverLevel.m_8767_(nn(ParticleTypes.f_175830_), living.m_20185_(), living.m_20186_() + 0.8D, living.m_20189_(), 10, 0.3D, 0.25D, 0.3D, 0.08D);
                serverLevel.m_8767_(nn(ParticleTypes.f_123796_), living.m_20185_(), living.m_20186_() + 0.2D, living.m_20189_(), 6, 0.4D, 0.1D, 0.4D, 0.02D);
            }
            if (!living.m_9236_().m_5776_()) {
                living.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(living.m_20185_(), living.m_20186_(), living.m_20189_())), nn(SoundEvents.f_11668_), SoundSource.PLAYERS, 0.6F, 1.5F);
            }
            clearFramed(living);
        } else if (remainingTicks <= 0) {
            // 连击仍在进行时保持冻结，直到连击结束再释放延迟伤害。
            if (isActiveBarrageTarget(owner, living)) {
                // Set to 1 rather than 0 so the next tick passes the ticks <= 0 guard, decrements
                // to 0 and lands here again. The target stays held for as long as the barrage
                // lasts, and the delayed impact waits until it ends.
                living.getPersistentData().m_128405_("JJKU_FramedTicks", 1);
                return;
            }
            releaseDelayedFrameImpact(living, owner);
        }
    }

    private static void releaseDelayedFrameImpact(LivingEntity target, LivingEntity owner) {
        float damage = (float) target.getPersistentData().m_128459_("JJKU_FramedImpactDamage");
        // Read into locals before clearFramed runs. When a later check fails, the frame state is
        // still reset and the impact is dropped without being applied.
        Vec3 knockback = nn(new Vec3(
                target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackX"),
                target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackY"),
                target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackZ")));

        clearFramed(target);

        if (damage <= 0.0F || !target.m_6084_() || !owner.m_6084_() || owner.m_9236_() != target.m_9236_()
                || !isInfusedDomain(owner) || !isValidProjectionEnemy(owner, target)) {
            return;
        }

        target.f_19802_ = 0;
        // Knockback and the release burst follow only when the damage call reports a hit.
        if (!target.m_6469_(nn(target.m_269291_().m_269333_(owner)), damage)) {
            return;
        }
        target.m_20256_(knockback);
        target.f_19864_ = true;

        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            spawnFrameImpactReleaseBurst(serverLevel, target);
        }
    }

    public static void applyFramed(LivingEntity target, LivingEntity owner, int durationTicks, Vec3 forcedMotion, float collisionDamage) {
        // Clearing first makes a new frame replace an existing one instead of stacking with it.
        clearFramed(target);
        // A duration of zero or less would read as unframed on the first tick, so at least 1 is
        // kept.
        int duration = Math.max(1, durationTicks);
        target.getPersistentData().m_128405_("JJKU_FramedTicks", duration);
        target.getPersistentData().m_128359_("JJKU_FramedOwner", safeString(owner.m_20149_()));
        target.getPersistentData().m_128347_("JJKU_FramedX", forcedMotion.f_82479_);
        target.getPersistentData().m_128347_("JJKU_FramedY", forcedMotion.f_82480_);
        target.getPersistentData().m_128347_("JJKU_FramedZ", forcedMotion.f_82481_);
        target.getPersistentData().m_128347_("JJKU_FramedDamage", collisionDamage);
        target.m_20256_(forcedMotion);
        target.f_19864_ = true;
        if (!target.m_9236_().m_5776_()) {
            // 只有在目标原本没有缓慢时才施加并记录自己的缓慢效果。
            MobEffectInstance existingSlowness = target.m_21124_(nn(MobEffects.f_19597_));
            // Slowness is only added when the target had none. The flag and expiry time mark it as
            // belonging to the frame, which keeps it apart from slowness the target already had.
            if (existingSlowness == null && target.m_7292_(new MobEffectInstance(nn(MobEffects.f_19597_), duration, 255, false, false))) {
                target.getPersistentData().m_128379_("JJKU_FramedOwnSlowness", true);
                target.getPersistentData().m_128356_("JJKU_FramedSlownessExpiry", target.m_9236_().m_46467_() + duration);
            }
        }
        if (!target.m_9236_().m_5776_()) {
            target.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())), nn(SoundEvents.f_215772_), SoundSource.PLAYERS, 0.5F, 2.0F);
        }
    }
    public static boolean performFrameImpact(LevelAccessor world, LivingEntity user) {
        if (!(world instanceof ServerLevel serverLevel) || !(user instanceof ServerPlayer serverPlayer) || !isProjectionUser(serverPlayer) || !isInfusedDomain(serverPlayer) || hasTechniqueCooldown(serverPlayer) || hasActiveProjectionAction(serverPlayer)) {
            return false;
        }
        // For example, a cost multiplier of 0.5 gives 80 CE.
        double ceCost = 160D * GameChangeManager.getCECostMult("naoya_frame_impact");
        if (!hasEnoughCE(serverPlayer, ceCost)) {
            return false;
        }
        LivingEntity target = findFirstTarget(serverPlayer, 5.0D, 1.75D);
        if (target == null) {
            return false;
        }
        // Clears any earlier windup or dash before the new state is stored.
        stopFrameImpact(serverPlayer);
        Vec3 direction = horizontalLookTo(serverPlayer, target);
        int stacks = serverPlayer.getPersistentData().m_128451_("JJKU_ProjectionStacks");
        // For example, with attack damage 10, 3 stacks and a multiplier of 1, the damage is 12 + 8
        // + 6 = 26.
        double baseDamage = (12.0D + getAttackDamage(serverPlayer) * 0.8D + stacks * 2.0D) * GameChangeManager.getDamageMult("naoya_frame_impact");
        int windupTicks = limitlessInt("naoya.frame_impact.windup_ticks", 8, 0);
        serverPlayer.getPersistentData().m_128405_("JJKU_FrameImpactWindupTicks", windupTicks);
        serverPlayer.getPersistentData().m_128359_("JJKU_FrameImpactTarget", target.m_20149_());
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDirectionX", direction.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDirectionZ", direction.f_82481_);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactBaseDamage", baseDamage);

        // With no windup, travel starts at once. If the target is no longer valid, false is
        // returned before any CE or cooldown is charged.
        if (windupTicks <= 0 && !startFrameImpactTravel(serverLevel, serverPlayer)) {
            return false;
        }

        if (windupTicks > 0) {
            spawnFrameImpactWindup(serverLevel, serverPlayer, 0, windupTicks);
            serverLevel.m_5594_(null, serverPlayer.m_20183_(), nn(JujutsucraftModSounds.FRAME_SET.get()), SoundSource.PLAYERS, 0.35F, 1.7F);
        }

        // The cooldown and CE are charged when the ability is cast, even if the windup later
        // aborts on a failed target check. For example, a multiplier of 0.5 gives round(30) = 30
        // ticks, and the floor is 1.
        int cooldown = Math.max(1, Math.round(60F * GameChangeManager.getCooldownMult("naoya_frame_impact")));
        applyCooldown(serverPlayer, cooldown, ceCost);
        return true;
    }

    private static void tickFrameImpactWindup(LivingEntity user, int windupTicks) {
        if (!(user instanceof ServerPlayer serverPlayer) || !(user.m_9236_() instanceof ServerLevel serverLevel)) {
            stopFrameImpact(user);
            return;
        }
        LivingEntity target = resolveOwner(user.m_9236_(), safeString(user.getPersistentData().m_128461_("JJKU_FrameImpactTarget")));
        if (!user.m_6084_() || target == null || !target.m_6084_() || target.m_9236_() != user.m_9236_() || !isInfusedDomain(user) || !isValidProjectionEnemy(user, target)) {
            stopFrameImpact(user);
            return;
        }
        // Taking the max with the remaining count keeps elapsed from going negative if the
        // configured windup is lowered mid-windup. With a config of 8, remaining 8 gives elapsed 0
        // and remaining 3 gives elapsed 5.
        int totalWindup = Math.max(windupTicks, limitlessInt("naoya.frame_impact.windup_ticks", 8, 0));
        int elapsed = Math.max(0, totalWindup - windupTicks);
        spawnFrameImpactWindup(serverLevel, serverPlayer, elapsed, totalWindup);
        int remaining = windupTicks - 1;
        if (remaining > 0) {
            user.getPersistentData().m_128405_("JJKU_FrameImpactWindupTicks", remaining);
            return;
        }
        // Removing the windup count sends the next tickFrameImpact call into the dash phase.
        user.getPersistentData().m_128473_("JJKU_FrameImpactWindupTicks");
        startFrameImpactTravel(serverLevel, serverPlayer);
    }

    private static boolean startFrameImpactTravel(ServerLevel serverLevel, ServerPlayer serverPlayer) {
        LivingEntity target = resolveOwner(serverPlayer.m_9236_(), safeString(serverPlayer.getPersistentData().m_128461_("JJKU_FrameImpactTarget")));
        if (target == null || !target.m_6084_() || target.m_9236_() != serverPlayer.m_9236_() || !isValidProjectionEnemy(serverPlayer, target)) {
            stopFrameImpact(serverPlayer);
            return false;
        }
        Vec3 direction = horizontalLookTo(serverPlayer, target);
        int duration = limitlessInt("naoya.frame_impact.run_duration_ticks", 20, 1);
        double runSpeed = limitlessValue("naoya.frame_impact.run_speed", 1.0D, 0.1D);
        serverPlayer.getPersistentData().m_128405_("JJKU_FrameImpactTicks", duration);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDirectionX", direction.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDirectionZ", direction.f_82481_);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactPreviousX", serverPlayer.m_20185_());
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactPreviousY", serverPlayer.m_20186_());
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactPreviousZ", serverPlayer.m_20189_());
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDistance", 0.0D);
        // Vertical velocity is zeroed each tick, so the dash stays flat along the stored
        // direction.
        serverPlayer.m_20334_(direction.f_82479_ * runSpeed, 0.0D, direction.f_82481_ * runSpeed);
        serverPlayer.f_19864_ = true;
        spawnFrameImpactCastFlash(serverLevel, serverPlayer);
        return true;
    }

    /**
     * The phases run in order: a positive windup count first, then the dash while ticks remain,
     * then the clone sequence.
     */
    private static void tickFrameImpact(LivingEntity user) {
        int windupTicks = user.getPersistentData().m_128451_("JJKU_FrameImpactWindupTicks");
        if (windupTicks > 0) {
            tickFrameImpactWindup(user, windupTicks);
            return;
        }
        int ticks = user.getPersistentData().m_128451_("JJKU_FrameImpactTicks");
        if (ticks <= 0) {
            // 冲刺结束后交由克隆序列处理。
            tickFrameImpactCloneSequence(user);
            return;
        }
        LivingEntity target = resolveOwner(user.m_9236_(), safeString(user.getPersistentData().m_128461_("JJKU_FrameImpactTarget")));
        if (!user.m_6084_() || target == null || !target.m_6084_() || target.m_9236_() != user.m_9236_()) {
            stopFrameImpact(user);
            return;
        }
        double previousX = user.getPersistentData().m_128459_("JJKU_FrameImpactPreviousX");
        double previousY = user.getPersistentData().m_128459_("JJKU_FrameImpactPreviousY");
        double previousZ = user.getPersistentData().m_128459_("JJKU_FrameImpactPreviousZ");
        double movedX = user.m_20185_() - previousX;
        double movedZ = user.m_20189_() - previousZ;
        // Distance sums only horizontal movement between ticks. It feeds the damage and knockback
        // scaling in completeFrameImpact.
        double distance = user.getPersistentData().m_128459_("JJKU_FrameImpactDistance") + Math.sqrt(movedX * movedX + movedZ * movedZ);
        if (user.m_9236_() instanceof ServerLevel serverLevel) {
            Vec3 from = nn(new Vec3(previousX, previousY + user.m_20206_() * 0.55D, previousZ));
            Vec3 to = nn(new Vec3(user.m_20185_(), user.m_20186_() + user.m_20206_() * 0.55D, user.m_20189_()));
            spawnFrameImpactTravelTrail(serverLevel, user, from, to);
        }
        user.getPersistentData().m_128347_("JJKU_FrameImpactDistance", distance);
        user.getPersistentData().m_128347_("JJKU_FrameImpactPreviousX", user.m_20185_());
        user.getPersistentData().m_128347_("JJKU_FrameImpactPreviousY", user.m_20186_());
        user.getPersistentData().m_128347_("JJKU_FrameImpactPreviousZ", user.m_20189_());
        // 用上一刻到当前位置的扫掠包围盒检测命中，避免高速时穿过目标。
        AABB previousBox = user.m_20191_().m_82386_(previousX - user.m_20185_(), 0.0D, previousZ - user.m_20189_());
        AABB sweptBox = previousBox.m_82367_(user.m_20191_());
        if (sweptBox.m_82381_(target.m_20191_())) {
            completeFrameImpact(user, target, distance);
            return;
        }
        // Once f_19862_ is set, the dash ends with no hit and no impact.
        if (user.f_19862_) {
            stopFrameImpact(user);
            return;
        }
        int remainingTicks = ticks - 1;
        if (remainingTicks <= 0) {
            stopFrameImpact(user);
            return;
        }
        user.getPersistentData().m_128405_("JJKU_FrameImpactTicks", remainingTicks);
        double directionX = user.getPersistentData().m_128459_("JJKU_FrameImpactDirectionX");
        double directionZ = user.getPersistentData().m_128459_("JJKU_FrameImpactDirectionZ");
        double runSpeed = limitlessValue("naoya.frame_impact.run_speed", 1.0D, 0.1D);
        user.m_20334_(directionX * runSpeed, 0.0D, directionZ * runSpeed);
        user.f_19864_ = true;
    }

    private static void completeFrameImpact(LivingEntity user, LivingEntity target, double distance) {
        if (!isValidProjectionEnemy(user, target)) {
            stopFrameImpact(user);
            return;
        }
        double directionX = user.getPersistentData().m_128459_("JJKU_FrameImpactDirectionX");
        double directionZ = user.getPersistentData().m_128459_("JJKU_FrameImpactDirectionZ");
        double baseDamage = user.getPersistentData().m_128459_("JJKU_FrameImpactBaseDamage");
        // Only whole blocks count. At distance 7.6 that is 7 blocks, giving damage 1 + 7 * 0.20 =
        // 2.4 and knockback 1 + 7 * 0.15 = 2.05. With the defaults, both caps are reached at 10
        // blocks.
        int fullBlocks = Math.max(0, Mth.m_14107_(distance));
        double damagePerBlock = limitlessValue("naoya.frame_impact.damage_per_block", 0.20D, 0D);
        double knockbackPerBlock = limitlessValue("naoya.frame_impact.knockback_per_block", 0.15D, 0D);

        // A floor of 1 on each cap means a short or zero-length dash never deals less than the
        // base damage or knockback.
        double damageCap = Math.max(1D, limitlessValue("naoya.frame_impact.damage_multiplier_cap", 3D, 1D));
        double knockbackCap = Math.max(1D, limitlessValue("naoya.frame_impact.knockback_multiplier_cap", 2.5D, 1D));
        double damageMultiplier = Math.min(damageCap, 1.0D + fullBlocks * damagePerBlock);
        double knockbackMultiplier = Math.min(knockbackCap, 1.0D + fullBlocks * knockbackPerBlock);

        float delayedDamage = (float) (baseDamage * damageMultiplier);
        Vec3 delayedKnockback = nn(new Vec3(directionX * 1.45D * knockbackMultiplier, 0.25D * knockbackMultiplier, directionZ * 1.45D * knockbackMultiplier));
        Vec3 hitDirection = nn(new Vec3(directionX, 0.0D, directionZ));
        // A near-zero stored direction cannot be normalised, so the facing toward the target is
        // used instead.
        hitDirection = hitDirection.m_82556_() < 1.0E-8D ? horizontalLookTo(user, target) : nn(hitDirection.m_82541_());
        playProjectionAnimation(user.m_9236_(), user, 32, 2);
        int freezeTicks = limitlessInt("naoya.frame_impact.freeze_ticks", 100, 1);
        stopFrameImpact(user);
        // Zero motion and zero collision damage hold the target in place. The collision-bonus
        // branch in tickFramedTarget can never fire for this frame, so it can only end through the
        // delayed release or a failed check.
        applyFramed(target, user, freezeTicks, nn(Vec3.f_82478_), 0.0F);
        // 冻结结束时释放的延迟伤害与击退。
        target.getPersistentData().m_128347_("JJKU_FramedImpactDamage", delayedDamage);
        target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackX", delayedKnockback.f_82479_);
        target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackY", delayedKnockback.f_82480_);
        target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackZ", delayedKnockback.f_82481_);
        applyFrameImpactInvisibility(user, freezeTicks);
        int stacks = user.getPersistentData().m_128451_("JJKU_ProjectionStacks");
        if (user.m_9236_() instanceof ServerLevel serverLevel) {
            startFrameImpactCloneSequence(serverLevel, user, target, freezeTicks, hitDirection, stacks);
        }
        grantFrameStack(user);
    }

}
