package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ProjectionSorceryHelper {
    private static final UUID SPEED_UUID = UUID.fromString("6a9ea3b2-2c2e-4d2f-a991-5a39b4eb4a01");
    private static final UUID ATTACK_SPEED_UUID = UUID.fromString("d1d122be-b7bf-4be7-bd7d-1bb51d3d5302");

    private static boolean hasTechniqueCooldown(LivingEntity user) {
        // Any one of the three effects counts as a cooldown.
        return user.m_21023_(nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) || user.m_21023_(nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) || user.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()));
    }

    /**
     * The configured value is raised to the minimum when it is lower.
     */
    private static double limitlessValue(String key, double fallback, double minimum) {
        return Math.max(minimum, GameChangeManager.getValue(key, fallback));
    }

    private static int limitlessInt(String key, int fallback, int minimum) {
        return Math.max(minimum, GameChangeManager.getValueInt(key, fallback));
    }

    private static void applyStackModifiers(LivingEntity living, int stacks) {
        // Each stack adds 5% and multiplies the total, so 3 stacks give a factor of 1.15.
        double amount = 0.05D * (double) stacks;
        AttributeInstance speed = living.m_21051_(nn(Attributes.f_22279_));
        if (speed != null) {
            // The old modifier must be removed first, because an attribute refuses a second
            // modifier with the same UUID. This also resets the bonus to the new stack count, and
            // zero or negative stacks leave no bonus at all.
            speed.m_22120_(SPEED_UUID);
            if (stacks > 0) {
                speed.m_22118_(new AttributeModifier(nn(SPEED_UUID), "jjku_projection_speed", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }

        AttributeInstance attackSpeed = living.m_21051_(nn(Attributes.f_22283_));
        if (attackSpeed != null) {
            attackSpeed.m_22120_(ATTACK_SPEED_UUID);
            if (stacks > 0) {
                attackSpeed.m_22118_(new AttributeModifier(nn(ATTACK_SPEED_UUID), "jjku_projection_attack_speed", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    private static void removeStackModifiers(LivingEntity living) {
        AttributeInstance speed = living.m_21051_(nn(Attributes.f_22279_));
        if (speed != null) {
            speed.m_22120_(nn(SPEED_UUID));
        }

        AttributeInstance attackSpeed = living.m_21051_(nn(Attributes.f_22283_));
        if (attackSpeed != null) {
            attackSpeed.m_22120_(nn(ATTACK_SPEED_UUID));
        }
    }

    private static boolean isValidProjectionEnemy(LivingEntity user, LivingEntity target) {
        // Rejects the user itself, dead entities, projection visual clones, and creative or
        // spectator players.
        if (target == null || target == user || !target.m_6084_() || isProjectionVisualClone(target)) {
            return false;
        }
        if (target instanceof Player targetPlayer && (targetPlayer.m_7500_() || targetPlayer.m_5833_())) {
            return false;
        }
        // Only player users go through the awakening filter. Any other user accepts every target
        // that passes the checks above.
        return !(user instanceof Player player) || AwakeningTargetFilter.isValidEnemyTarget(player, target);
    }

    private static LivingEntity findBackPushLookTarget(ServerPlayer user, double range) {
        Vec3 eye = nn(user.m_146892_());
        Vec3 end = nn(eye.m_82549_(user.m_20154_().m_82490_(range)));
        BlockHitResult blockHit = user.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        // Cuts the ray at the first solid block so entities behind walls are not picked.
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            end = nn(blockHit.m_82450_());
        }
        // The search box is grown by 1 block. The last argument is the squared ray length, which
        // limits how far candidates may be.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(user, eye, end, nn(new AABB(eye, end).m_82400_(1.0D)), candidate ->
                candidate instanceof LivingEntity candidateLiving && candidate.m_6087_() && !candidate.m_5833_() && isValidProjectionEnemy(user, candidateLiving), eye.m_82557_(end));
        return entityHit != null && entityHit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    private static void clearBackPushTrailState(LivingEntity user) {
        user.getPersistentData().m_128473_("JJKU_BackPushTrailDistance");
        user.getPersistentData().m_128473_("JJKU_BackPushTrailPreviousX");
        user.getPersistentData().m_128473_("JJKU_BackPushTrailPreviousY");
        user.getPersistentData().m_128473_("JJKU_BackPushTrailPreviousZ");
    }

    private static LivingEntity findFirstTarget(LivingEntity user, double range, double radius) {
        Vec3 eye = nn(user.m_146892_());
        Vec3 look = nn(user.m_20154_().m_82541_());
        LivingEntity best = null;
        // Starts at range squared because it is compared against squared distances.
        double bestDist = range * range;
        for (LivingEntity target : user.m_9236_().m_6443_(LivingEntity.class, nn(user.m_20191_().m_82400_(range)), e -> isValidProjectionEnemy(user, e))) {
            if (!JJKURTargeting.hasLineOfSight(user, target)) continue;
            // Samples 10 points along the look ray, at every tenth of the range. With a range of
            // 10 the points are 1 block apart. A target counts if any point falls inside its box
            // grown by radius, so a small radius can let a target slip between points.
            for (int i = 1; i <= 10; i++) {
                Vec3 point = nn(eye.m_82549_(look.m_82490_(range * i / 10.0)));
                if (nn(target.m_20191_().m_82400_(radius)).m_82390_(point)) {
                    double dist = user.m_20280_(target);
                    // Among all targets the ray passes through, the nearest one wins, not the
                    // first one met along the ray.
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = target;
                    }
                    break;
                }
            }
        }
        return best;
    }

    private static Vec3 horizontalLook(LivingEntity living) {
        Vec3 look = nn(living.m_20154_());
        Vec3 horizontal = nn(new Vec3(look.f_82479_, 0.0D, look.f_82481_));
        // A look straight up or down has no horizontal part, so it falls back to +Z.
        if (horizontal.m_82556_() < 1.0E-4D) return nn(new Vec3(0.0D, 0.0D, 1.0D));
        return nn(horizontal.m_82541_());
    }

    private static Vec3 frameDashLook(LivingEntity living) {
        Vec3 look = nn(living.m_20154_());
        // A zero look vector cannot be normalized, so it uses the horizontal fallback instead.
        if (look.m_82556_() < 1.0E-8D) return horizontalLook(living);
        return nn(look.m_82541_());
    }

    private static Vec3 horizontalLookTo(LivingEntity source, LivingEntity target) {
        Vec3 delta = nn(new Vec3(target.m_20185_() - source.m_20185_(), 0.0D, target.m_20189_() - source.m_20189_()));
        // A target directly above or below gives no horizontal direction, so the user's own facing
        // is used.
        if (delta.m_82556_() < 1.0E-4D) return horizontalLook(source);
        return nn(delta.m_82541_());
    }

    private static double getAttackDamage(LivingEntity living) {
        AttributeInstance instance = living.m_21051_(nn(Attributes.f_22281_));
        // Falls back to 4.0 when the entity has no attack damage attribute.
        return instance != null ? instance.m_22135_() : 4.0D;
    }

    private static void applyCooldown(Entity entity, int ticks, double cost) {
        // Cooldown effects are only given to living entities on the server. The cost applies to
        // any entity that has the player variables capability.
        if (entity instanceof LivingEntity living && !living.m_9236_().m_5776_()) {
            living.m_7292_(new MobEffectInstance(nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), ticks, 0, false, false));
            living.m_7292_(new MobEffectInstance(nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), ticks, 0, false, false));
        }
        entity.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(capability -> {
            JujutsucraftModVariables.PlayerVariables cap = (JujutsucraftModVariables.PlayerVariables) capability;
            // Curse power never drops below 0. For example, 30 minus a cost of 50 gives 0.
            cap.PlayerCursePower = Math.max(0.0D, cap.PlayerCursePower - cost);
            cap.syncPlayerVariables(entity);
        });
    }

    private static void syncFrameDashCombatLock(LivingEntity living, int launchTicks) {
        // Runs only on the server. Any longer combat lock already present is cut short, and a
        // launch of zero ticks leaves no lock.
        if (living.m_9236_().m_5776_()) return;
        // Clear the current combat lock, then re-apply it only for the launch duration.
        living.m_21195_(nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
        if (launchTicks > 0) {
            living.m_7292_(new MobEffectInstance(nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), launchTicks, 0, false, false));
        }
    }

    private static void playProjectionAnimation(LevelAccessor world, LivingEntity user, int durationTicks, int amplifier) {
        if (user.m_9236_().m_5776_()) return;
        refreshProjectionAnimation(user, durationTicks, amplifier);
        JJKURAnimHelper.playAnimation(world, user, -49.0);

        String directAnimation = projectionAnimationName(amplifier);
        // Only server players get the packet, and only for amplifiers 0 to 3, which have a name.
        if (directAnimation != null && user instanceof ServerPlayer serverPlayer) {
            ExtensionAnimPlayPacket.sendToTrackers(serverPlayer, directAnimation);
        }
    }

    /**
     * Maps a projection animation amplifier to the addon animation name sent to
     * tracking clients, or null when there is none.
     */
    private static String projectionAnimationName(int amplifier) {
        return switch (amplifier) {
            case 0 -> "naoya_limitless_run";
                case 1 -> "naoya_frame_dash";
                case 2 -> "naoya_frame_impact";
                case 3 -> "naoya_barrage";
                default -> null;
        };
    }

    /**
     * Whether the Barrage finisher frame is enabled through its GameChange value.
     */
    private static boolean isBarrageFrameFinishEnabled() {
        // Any non-zero value enables the finisher, and it is on by default.
        return GameChangeManager.getValueInt("naoya.barrage.frame_finish", 1) != 0;
    }

    /**
     * Spawn the finisher frame for Barrage, using the GameChange lifetime.
     */
    private static boolean spawnBarrageFinisherFrame(ServerLevel level, LivingEntity target) {
        // Defaults to 20 ticks and is never below 1.
        int lifetime = limitlessInt("naoya.barrage.frame_finish_duration_ticks", 20, 1);
        return spawnProjectionFrame(level, target, lifetime) != null;
    }

    /**
     * Spawn one freeze frame on the target and stop the target's motion. The
     * lifetime is applied through the frame's cnt1 counter.
     */
    private static FrameEntity spawnProjectionFrame(ServerLevel level, LivingEntity target, int lifetimeTicks) {
        FrameEntity frame = JujutsucraftModEntities.FRAME.get().m_20615_(level);
        if (frame == null) return null;
        float yaw = level.f_46441_.m_188501_() * 360.0F;
        frame.m_6034_(target.m_20185_(), target.m_20186_() + 0.75D, target.m_20189_());
        frame.m_146922_(yaw);
        frame.m_146926_(target.m_146909_());
        frame.m_5616_(yaw);
        frame.m_5618_(yaw);
        frame.m_21557_(true);
        frame.m_20242_(true);
        double targetMarker = target.getPersistentData().m_128459_("NameRanged");
        // Reuses any existing marker, so every frame spawned on the same target carries the same
        // value.
        if (targetMarker == 0.0D) {
            // Builds the marker from the target's UUID as abs(bits % 1000000) + 1, which always
            // lands in 1..1000000. It is never 0, so it cannot be confused with the unset case
            // checked above. Two targets can end up sharing a marker.
            targetMarker = (double) (Math.abs(target.m_20148_().getMostSignificantBits() % 1000000L) + 1L);
            target.getPersistentData().m_128347_("NameRanged", targetMarker);
        }
        frame.getPersistentData().m_128347_("NameRanged_ranged", targetMarker);
        frame.getPersistentData().m_128359_("FREEZE_UUID", target.m_20149_());
        frame.getPersistentData().m_128359_("OWNER_UUID", target.m_20149_());
        // Stores 20 minus the lifetime, so the frame has that many ticks left before its counter
        // reaches 20. For example, 5 ticks gives 15 and 20 ticks gives 0. The lifetime is floored
        // at 1, so the value is at most 19. Lifetimes above 20 give a negative start.
        frame.getPersistentData().m_128347_("cnt1", (double) (20 - Math.max(1, lifetimeTicks)));
        // The target's motion is only stopped once the frame was actually added. If adding fails,
        // the method returns null and leaves the target untouched.
        if (!level.m_7967_(frame)) return null;
        target.m_20256_(Vec3.f_82478_);
        // Flags the entity so the zeroed motion is sent to clients.
        target.f_19864_ = true;
        return frame;
    }

    /**
     * Apply or refresh the visible projection animation effect, replacing an
     * existing one that has a different amplifier.
     */
    private static void refreshProjectionAnimation(LivingEntity user, int durationTicks, int amplifier) {
        if (user.m_9236_().m_5776_()) return;
        MobEffect projectionAnimation = nn(JujutsucraftaddonModMobEffects.PROJECTION_ANIM.get());
        MobEffectInstance current = user.m_21124_(projectionAnimation);
        // A new effect with a different amplifier may not replace the current one, so the current
        // one is removed first to make the new amplifier take effect.
        if (current != null && current.m_19564_() != amplifier) {
            user.m_21195_(projectionAnimation);
        }
        // Duration is floored at 1 tick.
        user.m_7292_(new MobEffectInstance(projectionAnimation, Math.max(1, durationTicks), amplifier, false, false, false));
    }

    /** Remove only the animation amplifier that this ability itself applied. */
    private static void removeProjectionAnimation(LivingEntity user, int amplifier) {
        MobEffectInstance animation = user.m_21124_(nn(JujutsucraftaddonModMobEffects.PROJECTION_ANIM.get()));
        // A different amplifier means another ability owns the animation, so it is left in place.
        if (animation != null && animation.m_19564_() == amplifier) {
            user.m_21195_(nn(JujutsucraftaddonModMobEffects.PROJECTION_ANIM.get()));
        }
    }

    private static void playCastEffects(LevelAccessor world, LivingEntity user, SoundEvent sound) {
        if (world instanceof ServerLevel sl) {
            sl.m_8767_(nn(ParticleTypes.f_123810_), user.m_20185_(), user.m_20186_() + 1.0, user.m_20189_(), 12, 0.35, 0.45, 0.35, 0.04);
        }
        if (world instanceof Level level) {
            level.m_5594_(null, nn(BlockPos.m_274561_(user.m_20185_(), user.m_20186_(), user.m_20189_())), nn(sound), SoundSource.PLAYERS, 0.8F, 1.2F);
        }
    }

    private static LivingEntity resolveOwner(Level level, String uuidString) {
        // Returns null on client levels and for a null or empty UUID.
        if (!(level instanceof ServerLevel serverLevel) || uuidString == null || uuidString.isEmpty()) return null;
        try {
            UUID uuid = nn(UUID.fromString(uuidString));
            Entity entity = serverLevel.m_8791_(uuid);
            return entity instanceof LivingEntity living ? living : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void clearFramed(Entity entity) {
        if (entity instanceof LivingEntity living) {
            releaseBarrageStun(living);
        }
        // The hold is released only while its flag is set. The stun above is released for every
        // living entity.
        if (entity instanceof LivingEntity holdTarget
                && holdTarget.getPersistentData().m_128471_("JJKU_BarrageHoldActive")) {
            releaseBarrageTargetHold(holdTarget, null, false);
        }
        if (entity.getPersistentData().m_128471_("JJKU_FramedOwnSlowness") && entity instanceof LivingEntity framedLiving) {
            MobEffectInstance slowness = framedLiving.m_21124_(nn(MobEffects.f_19597_));
            // Clamped at 0 so an expiry that has already passed compares as zero.
            long remaining = Math.max(0L, entity.getPersistentData().m_128454_("JJKU_FramedSlownessExpiry") - entity.m_9236_().m_46467_());
            // Only remove the slowness this ability applied, matched by its level
            // and remaining duration.
            if (slowness != null && slowness.m_19564_() == 255 && slowness.m_19557_() <= remaining + 1L) {
                framedLiving.m_21195_(nn(MobEffects.f_19597_));
            }
        }
        entity.getPersistentData().m_128473_("JJKU_FramedTicks");
        entity.getPersistentData().m_128473_("JJKU_FramedOwner");
        entity.getPersistentData().m_128473_("JJKU_FramedX");
        entity.getPersistentData().m_128473_("JJKU_FramedY");
        entity.getPersistentData().m_128473_("JJKU_FramedZ");
        entity.getPersistentData().m_128473_("JJKU_FramedDamage");
        entity.getPersistentData().m_128473_("JJKU_FramedImpactDamage");
        entity.getPersistentData().m_128473_("JJKU_FramedImpactKnockbackX");
        entity.getPersistentData().m_128473_("JJKU_FramedImpactKnockbackY");
        entity.getPersistentData().m_128473_("JJKU_FramedImpactKnockbackZ");
        entity.getPersistentData().m_128473_("JJKU_FramedOwnSlowness");
        entity.getPersistentData().m_128473_("JJKU_FramedSlownessExpiry");
    }

    private static String safeString(String value) {
        // Turns null into an empty string and returns every other value unchanged.
        return value == null ? "" : value;
    }

    /**
     * Throws NullPointerException at the call site instead of passing a null along.
     */
    private static <T> T nn(T value) {
        return Objects.requireNonNull(value);
    }

    private static SimpleParticleType nn(SimpleParticleType value) {
        return Objects.requireNonNull(value);
    }

    private static Attribute nn(Attribute value) {
        return Objects.requireNonNull(value);
    }

    private static AABB nn(AABB value) {
        return Objects.requireNonNull(value);
    }

    private static Vec3 nn(Vec3 value) {
        return Objects.requireNonNull(value);
    }

    private static BlockPos nn(BlockPos value) {
        return Objects.requireNonNull(value);
    }

    private static SoundEvent nn(SoundEvent value) {
        return Objects.requireNonNull(value);
    }

    private static UUID nn(UUID value) {
        return Objects.requireNonNull(value);
    }

    private static DamageSource nn(DamageSource value) {
        return Objects.requireNonNull(value);
    }

    private record BarragePlacement(int slot, Vec3 position, float yaw) {}

    private record FrameImpactPhasePlan(int frameTicks, int particlesTicks, int raysTicks, int cloneTicks,
            int finishTicks) {}

    private record FrameImpactPhaseState(int frameEnd, int particlesEnd, int raysEnd, int finishStart) {}

    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
    public static final class ProjectionEntityIndex {
        /**
         * A weak set, so entities drop out once they are no longer referenced. Only server-side
         * joins are added.
         */
        static final Set<EntityProjectionSorceryEntity> ENTITIES =
                Collections.newSetFromMap(new WeakHashMap<>());

        /**
         * Lowest priority runs after all other handlers. A join cancelled earlier is not delivered
         * here, so that entity is never indexed.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onJoin(EntityJoinLevelEvent event) {
            if (!event.getLevel().m_5776_()
                    && event.getEntity() instanceof EntityProjectionSorceryEntity entity) {
                ENTITIES.add(entity);
            }
        }
    }
}
