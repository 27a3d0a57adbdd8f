/*
 * Drives a boss that keeps the behavior of SukunaPerfectEntity and adds two GeckoLib animation
 * controllers plus short-lived aiming during attacks. triggerActionAnimation is the entry point
 * for action animations. It checks the name, starts a timer for the action, locks the current
 * target's UUID and fires the triggered animation. On each m_6075_ call where m_5776_ is false,
 * tickRushAnimationCadence first reads persistent-data counters to alternate left and right rush
 * punches every three calls. tickCombatTargeting then turns the body toward the locked target and,
 * during rushes, bends the stored x/y/z_power vector. A teleport animation that arrives during an
 * action only pauses aiming for three calls; it does not replace the action.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.entity.dungeon.AbstractDungeonBossEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonBossSupport;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.EntityVectorProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PlayMessages;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class ShadowProgenyEntity extends SukunaPerfectEntity {
    /**
     * Names used both as triggerable animation keys on the action controller and as the accepted
     * arguments of triggerActionAnimation. A name must also be in ACTION_ANIMATIONS, or the
     * trigger is refused.
     */
    public static final String ACTION_CONTROLLER = "action";
    public static final String ACTION_HOOK_LEFT = "hook_left";
    public static final String ACTION_HOOK_RIGHT = "hook_right";
    public static final String ACTION_PUNCH_RIGHT = "punch_right";
    public static final String ACTION_PUNCH_LEFT = "punch_left";
    public static final String ACTION_PUNCH_RIGHT_RUSH = "punch_right_rush";
    public static final String ACTION_PUNCH_LEFT_RUSH = "punch_left_rush";
    public static final String ACTION_HEAVY_PUNCH_LEFT = "heavy_punch_left";
    public static final String ACTION_HEAVY_PUNCH_RIGHT = "heavy_punch_right";
    public static final String ACTION_IDLE_SIT = "idle_sit";
    public static final String ACTION_TELEPORT_START = "teleport_start";
    public static final String ACTION_TELEPORT_END = "teleport_end";

    private static final String MOVEMENT_CONTROLLER = "movement";
    private static final int MOVEMENT_TRANSITION_TICKS = 3;
    /**
     * Number of m_6153_ calls the body stays in the world after dying, while movementPredicate
     * plays DEATH.
     */
    private static final int DEATH_ANIMATION_TICKS = 143;
    /**
     * While this pause counts down, tickCombatTargeting skips aiming but keeps decrementing the
     * action timer.
     */
    private static final int TELEPORT_TRACKING_PAUSE_TICKS = 3;
    private static final int RUSH_ANIMATION_INTERVAL_TICKS = 3;
    private static final double RUSH_CLOSE_RANGE = 1.75D;
    /**
     * Upper bound on how far steerNativeRushPower rotates the stored power direction in one call.
     */
    private static final double RUSH_MAX_TURN_RADIANS = Math.toRadians(12.0D);

    /**
     * Name of the action currently steering aim, or null when none. It always changes together
     * with activeCombatTicks and lockedActionTarget, and all three are reset only through
     * clearCombatTargeting.
     */
    @Nullable
    private String activeCombatAction;
    private int activeCombatTicks;
    /**
     * UUID captured when the action starts, so aiming follows that entity even if m_5448_ changes
     * mid-swing.
     */
    @Nullable
    private UUID lockedActionTarget;
    private int teleportTrackingPauseTicks;
    /**
     * Cycles 0, 1, 2, 0 while a rush is active; a rush punch is triggered only on 0.
     */
    private int rushAnimationCadenceTicks;

    /**
     * Whitelist checked by triggerActionAnimation; unknown names are rejected before anything is
     * changed.
     */
    private static final Set<String> ACTION_ANIMATIONS = Set.of(
            ACTION_HOOK_LEFT,
            ACTION_HOOK_RIGHT,
            ACTION_PUNCH_RIGHT,
            ACTION_PUNCH_LEFT,
            ACTION_PUNCH_RIGHT_RUSH,
            ACTION_PUNCH_LEFT_RUSH,
            ACTION_HEAVY_PUNCH_LEFT,
            ACTION_HEAVY_PUNCH_RIGHT,
            ACTION_IDLE_SIT,
            ACTION_TELEPORT_START,
            ACTION_TELEPORT_END);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation SPRINT = RawAnimation.begin().thenLoop("sprint");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("guard");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlay("death");
    private static final RawAnimation HOOK_LEFT = RawAnimation.begin().thenPlay("hook_left");
    private static final RawAnimation HOOK_RIGHT = RawAnimation.begin().thenPlay("hook_right");
    private static final RawAnimation PUNCH_RIGHT = RawAnimation.begin().thenPlay("punch_right");
    private static final RawAnimation PUNCH_LEFT = RawAnimation.begin().thenPlay("punch_left");
    private static final RawAnimation PUNCH_RIGHT_RUSH = RawAnimation.begin().thenPlay("punch_right_rush");
    private static final RawAnimation PUNCH_LEFT_RUSH = RawAnimation.begin().thenPlay("punch_left_rush");
    private static final RawAnimation HEAVY_PUNCH_LEFT = RawAnimation.begin().thenPlay("heavy_punch_left");
    private static final RawAnimation HEAVY_PUNCH_RIGHT = RawAnimation.begin().thenPlay("heavy_punch_right");
    private static final RawAnimation IDLE_SIT = RawAnimation.begin().thenPlay("idle_sit");
    private static final RawAnimation TELEPORT_START = RawAnimation.begin().thenPlay("teleport_start");
    private static final RawAnimation TELEPORT_END = RawAnimation.begin().thenPlay("teleport_end");

    public ShadowProgenyEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(JujutsucraftaddonModEntities.SHADOW_PROGENY.get(), world);
    }

    public ShadowProgenyEntity(EntityType<ShadowProgenyEntity> type, Level world) {
        super(type, world);
    }

    /**
     * Order matters here. A rush triggered by the cadence sets activeCombatTicks to 3 before
     * tickCombatTargeting decrements it in the same call. Faction flags are applied on every call,
     * including when m_5776_ is true.
     */
    @Override
    public void m_6075_() {
        super.m_6075_();
        if (!m_9236_().m_5776_()) {
            tickRushAnimationCadence();
        }
        DungeonBossSupport.applyFactionFlags(this, AbstractDungeonBossEntity.NpcFaction.CURSE_USER);
        if (!m_9236_().m_5776_()) {
            tickCombatTargeting();
        }
    }

    @Override
    @Deprecated
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(world, difficulty, reason, data, tag);
        // The effect has duration -1 and amplifier 19, with both boolean flags false.
        m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 19, false, false));
        getPersistentData().m_128379_("FlagSukuna", true);
        // Fills TenShadowsTechnique1 through TenShadowsTechnique14 with 1.0 only where the key is
        // missing, so values already in the tag are kept.
        for (int i = 1; i <= 14; i++) {
            String key = "TenShadowsTechnique" + i;
            if (!getPersistentData().m_128441_(key)) {
                getPersistentData().m_128347_(key, 1.0D);
            }
        }
        return result;
    }

    public static void init() {
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from Mob.m_21552_ and overrides seven attribute values.
        AttributeSupplier.Builder builder = Mob.m_21552_();
        builder = builder.m_22268_(Attributes.f_22279_, 0.32D);
        builder = builder.m_22268_(Attributes.f_22276_, 6000.0D);
        builder = builder.m_22268_(Attributes.f_22284_, 26.0D);
        builder = builder.m_22268_(Attributes.f_22281_, 55.0D);
        builder = builder.m_22268_(Attributes.f_22277_, 64.0D);
        builder = builder.m_22268_(Attributes.f_22278_, 1.0D);
        builder = builder.m_22268_(Attributes.f_22282_, 3.0D);
        return builder;
    }

    /**
     * Checks run in priority order, and the first match wins: death, then m_6144_ for guard, then
     * sprint (m_20142_, or m_5912_ while moving), then walk, then idle.
     */
    private PlayState movementPredicate(AnimationState<ShadowProgenyEntity> state) {
        if (m_21224_()) {
            return state.setAndContinue(DEATH);
        }
        if (m_6144_()) {
            return state.setAndContinue(GUARD);
        }
        if (m_20142_() || (m_5912_() && state.isMoving())) {
            return state.setAndContinue(SPRINT);
        }
        if (state.isMoving()) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(IDLE);
    }

    /**
     * Keeps the action layer alive only while a triggered animation is playing. It returns STOP
     * once m_21224_ is true, which leaves only the movement controller's DEATH.
     */
    private PlayState actionPredicate(AnimationState<ShadowProgenyEntity> state) {
        if (m_21224_()) {
            return PlayState.STOP;
        }
        return state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, MOVEMENT_CONTROLLER, MOVEMENT_TRANSITION_TICKS, this::movementPredicate));
        // A one-tick transition. receiveTriggeredAnimations lets triggers sent with triggerAnim
        // start these animations.
        AnimationController<ShadowProgenyEntity> actionController = new AnimationController<>(this, ACTION_CONTROLLER, 1, this::actionPredicate);
        actionController.triggerableAnim(ACTION_HOOK_LEFT, HOOK_LEFT)
                .triggerableAnim(ACTION_HOOK_RIGHT, HOOK_RIGHT)
                .triggerableAnim(ACTION_PUNCH_RIGHT, PUNCH_RIGHT)
                .triggerableAnim(ACTION_PUNCH_LEFT, PUNCH_LEFT)
                .triggerableAnim(ACTION_PUNCH_RIGHT_RUSH, PUNCH_RIGHT_RUSH)
                .triggerableAnim(ACTION_PUNCH_LEFT_RUSH, PUNCH_LEFT_RUSH)
                .triggerableAnim(ACTION_HEAVY_PUNCH_LEFT, HEAVY_PUNCH_LEFT)
                .triggerableAnim(ACTION_HEAVY_PUNCH_RIGHT, HEAVY_PUNCH_RIGHT)
                .triggerableAnim(ACTION_IDLE_SIT, IDLE_SIT)
                .triggerableAnim(ACTION_TELEPORT_START, TELEPORT_START)
                .triggerableAnim(ACTION_TELEPORT_END, TELEPORT_END)
                .receiveTriggeredAnimations();
        controllers.add(actionController);
    }

    /**
     * Returns false without side effects for null, for a set m_5776_ flag, for a removed or dying
     * entity, and for names outside ACTION_ANIMATIONS. Otherwise it always fires the animation and
     * returns true.
     */
    public boolean triggerActionAnimation(@Nullable String animationName) {
        if (animationName == null || m_9236_().m_5776_() || m_213877_() || m_21224_() || !ACTION_ANIMATIONS.contains(animationName)) {
            return false;
        }
        // A teleport during an action only pauses aiming. A teleport with no action running falls
        // through and clears targeting, because its duration is 0.
        if ((ACTION_TELEPORT_START.equals(animationName) || ACTION_TELEPORT_END.equals(animationName)) && activeCombatTicks > 0) {
            teleportTrackingPauseTicks = TELEPORT_TRACKING_PAUSE_TICKS;
        } else {
            // For example, hook_left gives 18 calls of aiming, and idle_sit gives 0, which clears
            // any lock.
            int duration = combatActionDuration(animationName);
            if (duration > 0) {
                activeCombatAction = animationName;
                activeCombatTicks = duration;
                LivingEntity target = m_5448_();
                // A dead or missing target leaves the lock null, so the next tickCombatTargeting
                // clears the action at once.
                lockedActionTarget = target == null || !target.m_6084_() ? null : target.m_20148_();
            } else {
                clearCombatTargeting();
            }
        }
        triggerAnim(ACTION_CONTROLLER, animationName);
        return true;
    }

    /**
     * Passes the live target's current velocity components to EntityVectorProcedure.execute. It
     * does nothing when m_5776_ is set or when there is no living target.
     */
    public void syncNativeKnockbackTargetVelocity() {
        if (m_9236_().m_5776_()) {
            return;
        }
        LivingEntity victim = m_5448_();
        if (victim == null || !victim.m_6084_()) {
            return;
        }
        Vec3 velocity = victim.m_20184_();
        EntityVectorProcedure.execute(victim, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
    }

    private void tickRushAnimationCadence() {
        CompoundTag data = getPersistentData();
        // A rush counts as active only while skill floors to 4206, cnt1 is exactly 0 and cnt3 is
        // nonzero.
        boolean rushActive = Mth.m_14107_(data.m_128459_("skill")) == 4206
                && data.m_128459_("cnt1") == 0.0D
                && data.m_128459_("cnt3") != 0.0D;
        // Resetting to 0 means the first call of a new rush triggers an animation at once.
        if (!rushActive) {
            rushAnimationCadenceTicks = 0;
            return;
        }
        if (rushAnimationCadenceTicks == 0) {
            boolean useLeft = data.m_128471_("ShadowProgenyUseLeft");
            String animation = useLeft ? ACTION_PUNCH_LEFT_RUSH : ACTION_PUNCH_RIGHT_RUSH;
            // The side flips only when the trigger succeeds, so a rejected trigger retries the
            // same side next time.
            if (triggerActionAnimation(animation)) {
                data.m_128379_("ShadowProgenyUseLeft", !useLeft);
            }
        }
        // Trace: trigger at 0, then 1, 2, and back to 0, where it triggers again. With a rush
        // duration of 3, aiming expires on exactly the call before the retrigger, so it never
        // lapses mid-rush.
        rushAnimationCadenceTicks = (rushAnimationCadenceTicks + 1) % RUSH_ANIMATION_INTERVAL_TICKS;
    }

    /**
     * The pause is decremented before anything else, so a 3-call pause skips aiming on three
     * consecutive calls, starting with the current one.
     */
    private void tickCombatTargeting() {
        if (teleportTrackingPauseTicks > 0) {
            teleportTrackingPauseTicks--;
        }
        if (activeCombatTicks <= 0 || activeCombatAction == null) {
            clearCombatTargeting();
            return;
        }

        LivingEntity target = resolveLockedActionTarget();
        if (target == null) {
            clearCombatTargeting();
            return;
        }
        if (teleportTrackingPauseTicks == 0) {
            // Aims at target feet plus 55% of its height, clamped to 0.75..1.15. A 1.8-high target
            // gives 0.99, and a 3.0-high target is capped at 1.15.
            Vec3 targetPoint = new Vec3(
                    target.m_20185_(),
                    target.m_20186_() + Mth.m_14008_(target.m_20206_() * 0.55D, 0.75D, 1.15D),
                    target.m_20189_());
            Vec3 bossChest = new Vec3(
                    m_20185_(),
                    m_20186_() + m_20206_() * 0.58D,
                    m_20189_());
            Vec3 desired = targetPoint.m_82546_(bossChest);
            // Skips the zero-length case, where the angles and normalization below would be
            // undefined.
            if (desired.m_82556_() > 1.0e-6D) {
                faceCombatTarget(targetPoint, desired);
                if (ACTION_PUNCH_RIGHT_RUSH.equals(activeCombatAction) || ACTION_PUNCH_LEFT_RUSH.equals(activeCombatAction)) {
                    steerNativeRushPower(desired, target.m_20270_(this));
                }
            }
        }
        // The countdown still runs during a teleport pause, so a pause longer than the action
        // would end it.
        if (--activeCombatTicks <= 0) {
            clearCombatTargeting();
        }
    }

    /**
     * yaw = atan2(-dx, dz) in degrees, so +z gives 0 and +x gives -90. Pitch is negative when the
     * target point is above the chest. The same yaw goes into the rotation and into two extra
     * rotation fields, and yaw and pitch are mirrored into the persistent keys yaw and pitch.
     */
    private void faceCombatTarget(Vec3 targetPoint, Vec3 desired) {
        double horizontal = Math.sqrt(desired.f_82479_ * desired.f_82479_ + desired.f_82481_ * desired.f_82481_);
        float yaw = (float) Math.toDegrees(Math.atan2(-desired.f_82479_, desired.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(-desired.f_82480_, horizontal));
        m_21563_().m_24950_(targetPoint.f_82479_, targetPoint.f_82480_, targetPoint.f_82481_, 90.0F, 90.0F);
        m_146922_(yaw);
        f_20883_ = yaw;
        f_20885_ = yaw;
        m_146926_(pitch);
        getPersistentData().m_128347_("yaw", yaw);
        getPersistentData().m_128347_("pitch", pitch);
    }

    /**
     * Turns the stored power vector toward the target by at most 12 degrees per call and keeps its
     * length. Within 1.75 blocks, or with near-zero power, it leaves the vector alone.
     */
    private void steerNativeRushPower(Vec3 desired, float distance) {
        if (distance < RUSH_CLOSE_RANGE) {
            return;
        }
        CompoundTag data = getPersistentData();
        Vec3 currentPower = new Vec3(data.m_128459_("x_power"), data.m_128459_("y_power"), data.m_128459_("z_power"));
        double speed = currentPower.m_82553_();
        if (speed < 1.0e-5D) {
            return;
        }
        Vec3 currentDirection = currentPower.m_82490_(1.0D / speed);
        Vec3 desiredDirection = desired.m_82541_();
        // The clamp keeps rounding from pushing the dot product outside [-1, 1], where acos
        // returns NaN.
        double angle = Math.acos(Mth.m_14008_(currentDirection.m_82526_(desiredDirection), -1.0D, 1.0D));
        // Worked example at 60 degrees: blend is 0.2, and 0.8·(1,0) + 0.2·(0.5,0.866) normalizes
        // to a turn of about 10.9 degrees, slightly under the cap.
        double blend = angle <= RUSH_MAX_TURN_RADIANS ? 1.0D : RUSH_MAX_TURN_RADIANS / angle;
        Vec3 steeredDirection = currentDirection.m_82490_(1.0D - blend).m_82549_(desiredDirection.m_82490_(blend));
        if (steeredDirection.m_82556_() < 1.0e-6D) {
            return;
        }
        Vec3 steeredPower = steeredDirection.m_82541_().m_82490_(speed);
        data.m_128347_("x_power", steeredPower.f_82479_);
        data.m_128347_("y_power", steeredPower.f_82480_);
        data.m_128347_("z_power", steeredPower.f_82481_);
    }

    /**
     * Returns null off a ServerLevel, with no lock, or when the entity is gone, not living or not
     * alive.
     */
    @Nullable
    private LivingEntity resolveLockedActionTarget() {
        if (!(m_9236_() instanceof ServerLevel serverLevel) || lockedActionTarget == null) {
            return null;
        }
        Entity entity = serverLevel.m_8791_(lockedActionTarget);
        return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    private void clearCombatTargeting() {
        activeCombatAction = null;
        activeCombatTicks = 0;
        lockedActionTarget = null;
    }

    private static int combatActionDuration(String animationName) {
        return switch (animationName) {
            case ACTION_HOOK_LEFT, ACTION_HOOK_RIGHT -> 18;
            case ACTION_PUNCH_RIGHT, ACTION_PUNCH_LEFT -> 10;
            // Matches the cadence interval, so each rush punch aims exactly until the next one is
            // triggered.
            case ACTION_PUNCH_RIGHT_RUSH, ACTION_PUNCH_LEFT_RUSH -> RUSH_ANIMATION_INTERVAL_TICKS;
            case ACTION_HEAVY_PUNCH_LEFT, ACTION_HEAVY_PUNCH_RIGHT -> 24;
            // Zero means the action does not steer aim, and triggerActionAnimation clears
            // targeting for it.
            default -> 0;
        };
    }

    /**
     * Counts up on each call. At 143 it removes the entity as KILLED and calls m_21226_, and the
     * m_213877_ check keeps this from running twice.
     */
    @Override
    protected void m_6153_() {
        this.f_20919_++;
        if (this.f_20919_ >= DEATH_ANIMATION_TICKS && !this.m_213877_()) {
            this.m_142687_(Entity.RemovalReason.KILLED);
            this.m_21226_();
        }
    }

    @Override
    public String getTexture() {
        return "textures/entities/shadow_progeny.png";
    }
}
