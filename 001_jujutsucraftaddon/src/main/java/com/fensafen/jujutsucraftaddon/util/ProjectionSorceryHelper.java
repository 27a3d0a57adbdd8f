package com.fensafen.jujutsucraftaddon.util;

import java.util.UUID;

/**
 * Shared key names, modifier identifiers and tuning numbers for the projection sorcery moves.
 * Every member is a private static final constant.
 */
public final class ProjectionSorceryHelper {
    /**
     * Every key carries the same "JJKU_" prefix, and each text must stay unique. Two constants
     * with equal text would read and write the same entry. Changing a key's text leaves anything
     * already written under the old text unread.
     */
    private static final String STACKS_KEY = "JJKU_ProjectionStacks";
    private static final String STACK_EXPIRE_KEY = "JJKU_ProjectionStacksExpire";
    private static final String FRAMED_TICKS_KEY = "JJKU_FramedTicks";
    private static final String FRAMED_OWNER_KEY = "JJKU_FramedOwner";
    private static final String FRAMED_X_KEY = "JJKU_FramedX";
    private static final String FRAMED_Y_KEY = "JJKU_FramedY";
    private static final String FRAMED_Z_KEY = "JJKU_FramedZ";
    private static final String FRAMED_DAMAGE_KEY = "JJKU_FramedDamage";
    private static final String FRAMED_IMPACT_DAMAGE_KEY = "JJKU_FramedImpactDamage";
    private static final String FRAMED_IMPACT_KNOCKBACK_X_KEY = "JJKU_FramedImpactKnockbackX";
    private static final String FRAMED_IMPACT_KNOCKBACK_Y_KEY = "JJKU_FramedImpactKnockbackY";
    private static final String FRAMED_IMPACT_KNOCKBACK_Z_KEY = "JJKU_FramedImpactKnockbackZ";
    private static final String FRAMED_OWN_SLOWNESS_KEY = "JJKU_FramedOwnSlowness";
    private static final String FRAMED_SLOWNESS_EXPIRY_KEY = "JJKU_FramedSlownessExpiry";
    private static final String MAX_TICKS_KEY = "JJKU_ProjectionMaxTicks";
    /**
     * The stored text says "MaxRunTime" while the constant says run progress. Renaming the
     * constant does not change the text, and changing the text breaks its link to entries already
     * written.
     */
    private static final String MAX_RUN_PROGRESS_KEY = "JJKU_ProjectionMaxRunTime";
    private static final String MAX_PREVIOUS_X_KEY = "JJKU_ProjectionMaxPreviousX";
    private static final String MAX_PREVIOUS_Z_KEY = "JJKU_ProjectionMaxPreviousZ";
    private static final String MAX_CURRENT_SPEED_KEY = "JJKU_ProjectionMaxCurrentSpeed";
    private static final String MAX_LAST_CLONE_SPAWN_KEY = "JJKU_ProjectionMaxLastCloneSpawn";
    private static final String MAX_LAST_TRAIL_CLONE_SPAWN_KEY = "JJKU_ProjectionMaxLastTrailCloneSpawn";
    private static final String MAX_PENDING_COOLDOWN_KEY = "JJKU_ProjectionMaxPendingCooldown";
    private static final String MAX_CE_COST_KEY = "JJKU_ProjectionMaxCeCost";
    private static final String MAX_COOLDOWN_KEY = "JJKU_ProjectionMaxCooldown";
    private static final String MAX_RAMMED_KEY = "JJKU_ProjectionMaxRammed";
    private static final String LIMITLESS_CLONE_KEY = "JJKU_LimitlessAccelerationClone";
    private static final String LIMITLESS_CLONE_OWNER_KEY = "JJKU_LimitlessAccelerationOwner";
    private static final String LIMITLESS_CLONE_BORN_KEY = "JJKU_LimitlessAccelerationBorn";
    private static final String LIMITLESS_CLONE_EXPIRE_KEY = "JJKU_LimitlessAccelerationExpire";
    private static final String LIMITLESS_CLONE_SLOT_KEY = "JJKU_LimitlessAccelerationSlot";
    private static final String PROJECTION_CLONE_PURPOSE_KEY = "JJKU_ProjectionClonePurpose";
    private static final String LAST_HIT_STACK_KEY = "JJKU_ProjectionLastHitStack";
    private static final String BARRAGE_TICK_KEY = "JJKU_BarrageTick";
    private static final String BARRAGE_TARGET_KEY = "JJKU_BarrageTarget";
    private static final String BARRAGE_ORIGIN_X_KEY = "JJKU_BarrageOriginX";
    private static final String BARRAGE_ORIGIN_Y_KEY = "JJKU_BarrageOriginY";
    private static final String BARRAGE_ORIGIN_Z_KEY = "JJKU_BarrageOriginZ";
    private static final String BARRAGE_ORIGIN_DIMENSION_KEY = "JJKU_BarrageOriginDimension";
    private static final String BARRAGE_RING_X_KEY = "JJKU_BarrageRingX";
    private static final String BARRAGE_RING_Y_KEY = "JJKU_BarrageRingY";
    private static final String BARRAGE_RING_Z_KEY = "JJKU_BarrageRingZ";
    private static final String BARRAGE_RING_YAW_KEY = "JJKU_BarrageRingYaw";
    private static final String BARRAGE_PLAYER_SLOT_KEY = "JJKU_BarragePlayerSlot";
    private static final String BARRAGE_MOVEMENT_LOCK_KEY = "JJKU_BarrageMovementLock";
    private static final String BARRAGE_OWN_INVISIBILITY_KEY = "JJKU_BarrageOwnInvisibility";
    private static final String BARRAGE_INVISIBILITY_EXPIRY_KEY = "JJKU_BarrageInvisibilityExpiry";
    private static final String BARRAGE_HOLD_ACTIVE_KEY = "JJKU_BarrageHoldActive";
    private static final String BARRAGE_HOLD_OWNER_KEY = "JJKU_BarrageHoldOwner";
    private static final String BARRAGE_HOLD_X_KEY = "JJKU_BarrageHoldX";
    private static final String BARRAGE_HOLD_Y_KEY = "JJKU_BarrageHoldY";
    private static final String BARRAGE_HOLD_Z_KEY = "JJKU_BarrageHoldZ";
    private static final String BARRAGE_HOLD_ORIGINAL_NO_GRAVITY_KEY = "JJKU_BarrageHoldOriginalNoGravity";
    private static final String BARRAGE_HOLD_OWN_EFFECT_KEY = "JJKU_BarrageHoldOwnEffect";
    private static final String BARRAGE_HOLD_EFFECT_EXPIRY_KEY = "JJKU_BarrageHoldEffectExpiry";
    private static final String BARRAGE_LANDING_FX_EXPIRY_KEY = "JJKU_BarrageLandingFxExpiry";
    private static final String BARRAGE_OWN_STUN_KEY = "JJKU_BarrageOwnStun";
    private static final String BARRAGE_STUN_EXPIRY_KEY = "JJKU_BarrageStunExpiry";
    private static final String BARRAGE_OWN_CURSED_TECHNIQUE_LOCK_KEY = "JJKU_BarrageOwnCursedTechniqueLock";
    private static final String BARRAGE_OWN_TECHNIQUE_COOLDOWN_KEY = "JJKU_BarrageOwnTechniqueCooldown";
    private static final String BARRAGE_OWN_COMBAT_COOLDOWN_KEY = "JJKU_BarrageOwnCombatCooldown";
    private static final String BARRAGE_OWN_BACK_STEP_COOLDOWN_KEY = "JJKU_BarrageOwnBackStepCooldown";
    private static final String BARRAGE_CLONE_STRIKE_DAMAGE_KEY = "JJKU_BarrageCloneStrikeDamage";
    private static final String BARRAGE_PLAYER_FINISHER_DAMAGE_KEY = "JJKU_BarragePlayerFinisherDamage";
    private static final String FRAME_DASH_CHARGE_ACTIVE_KEY = "JJKU_FrameDashChargeActive";
    private static final String FRAME_DASH_CHARGE_TICKS_KEY = "JJKU_FrameDashChargeTicks";
    private static final String FRAME_DASH_CHARGE_CLONE_COUNT_KEY = "JJKU_FrameDashChargeCloneCount";
    private static final String FRAME_DASH_CHARGE_DIMENSION_KEY = "JJKU_FrameDashChargeDimension";
    private static final String FRAME_IMPACT_WINDUP_TICKS_KEY = "JJKU_FrameImpactWindupTicks";
    private static final String FRAME_IMPACT_TICKS_KEY = "JJKU_FrameImpactTicks";
    private static final String FRAME_IMPACT_TARGET_KEY = "JJKU_FrameImpactTarget";
    private static final String FRAME_IMPACT_DIRECTION_X_KEY = "JJKU_FrameImpactDirectionX";
    private static final String FRAME_IMPACT_DIRECTION_Z_KEY = "JJKU_FrameImpactDirectionZ";
    private static final String FRAME_IMPACT_PREVIOUS_X_KEY = "JJKU_FrameImpactPreviousX";
    private static final String FRAME_IMPACT_PREVIOUS_Y_KEY = "JJKU_FrameImpactPreviousY";
    private static final String FRAME_IMPACT_PREVIOUS_Z_KEY = "JJKU_FrameImpactPreviousZ";
    private static final String FRAME_IMPACT_DISTANCE_KEY = "JJKU_FrameImpactDistance";
    private static final String FRAME_IMPACT_BASE_DAMAGE_KEY = "JJKU_FrameImpactBaseDamage";
    private static final String FRAME_IMPACT_SEQUENCE_TICKS_KEY = "JJKU_FrameImpactSequenceTicks";
    private static final String FRAME_IMPACT_SEQUENCE_TOTAL_TICKS_KEY = "JJKU_FrameImpactSequenceTotalTicks";
    private static final String FRAME_IMPACT_SEQUENCE_TARGET_KEY = "JJKU_FrameImpactSequenceTarget";
    private static final String FRAME_IMPACT_CLONE_DIRECTION_X_KEY = "JJKU_FrameImpactCloneDirectionX";
    private static final String FRAME_IMPACT_CLONE_DIRECTION_Z_KEY = "JJKU_FrameImpactCloneDirectionZ";
    private static final String FRAME_IMPACT_CLONE_NEXT_INDEX_KEY = "JJKU_FrameImpactCloneNextIndex";
    private static final String FRAME_IMPACT_CLONE_NEXT_TICK_KEY = "JJKU_FrameImpactCloneNextTick";
    private static final String FRAME_IMPACT_CLONE_COUNT_KEY = "JJKU_FrameImpactCloneCount";
    private static final String FRAME_IMPACT_CLONE_INTERVAL_KEY = "JJKU_FrameImpactCloneInterval";
    private static final String FRAME_IMPACT_CLONE_SPACING_KEY = "JJKU_FrameImpactCloneSpacing";
    private static final String FRAME_IMPACT_RAY_COUNT_KEY = "JJKU_FrameImpactRayCount";
    private static final String FRAME_IMPACT_STACKS_SNAPSHOT_KEY = "JJKU_FrameImpactStacksSnapshot";
    private static final String FRAME_IMPACT_RUN_STEP_KEY = "JJKU_FrameImpactRunStep";
    private static final String FRAME_IMPACT_RUN_LANES_START_KEY = "JJKU_FrameImpactRunLanesStart";
    private static final String FRAME_IMPACT_RUN_LANES_END_KEY = "JJKU_FrameImpactRunLanesEnd";
    private static final String FRAME_IMPACT_RUN_WAVE_INTERVAL_START_KEY = "JJKU_FrameImpactRunWaveIntervalStart";
    private static final String FRAME_IMPACT_RUN_WAVE_INTERVAL_END_KEY = "JJKU_FrameImpactRunWaveIntervalEnd";
    private static final String FRAME_IMPACT_RUN_CLONE_LIFETIME_KEY = "JJKU_FrameImpactRunCloneLifetime";
    private static final String FRAME_IMPACT_RUN_CLONE_KNOCKBACK_KEY = "JJKU_FrameImpactRunCloneKnockback";
    private static final String FRAME_IMPACT_BURST_REFRESH_INTERVAL_KEY = "JJKU_FrameImpactBurstRefreshInterval";
    private static final String FRAME_IMPACT_VORTEX_RADIUS_KEY = "JJKU_FrameImpactVortexRadius";
    private static final String FRAME_IMPACT_VORTEX_SPEED_KEY = "JJKU_FrameImpactVortexSpeed";
    private static final String FRAME_IMPACT_VORTEX_INTERVAL_KEY = "JJKU_FrameImpactVortexInterval";
    private static final String FRAME_IMPACT_PHASE_FRAME_END_KEY = "JJKU_FrameImpactPhaseFrameEnd";
    private static final String FRAME_IMPACT_PHASE_PARTICLES_END_KEY = "JJKU_FrameImpactPhaseParticlesEnd";
    private static final String FRAME_IMPACT_PHASE_RAYS_END_KEY = "JJKU_FrameImpactPhaseRaysEnd";
    private static final String FRAME_IMPACT_PHASE_FINISH_START_KEY = "JJKU_FrameImpactPhaseFinishStart";
    private static final String FRAME_IMPACT_RAYS_STARTED_KEY = "JJKU_FrameImpactRaysStarted";
    private static final String FRAME_IMPACT_FINISH_STARTED_KEY = "JJKU_FrameImpactFinishStarted";
    private static final String FRAME_IMPACT_TOP_SPEED_SKILL_KEY = "JJKU_FrameImpactTopSpeedSkill";
    private static final String FRAME_IMPACT_OWN_INVISIBILITY_KEY = "JJKU_FrameImpactOwnInvisibility";
    private static final String FRAME_IMPACT_INVISIBILITY_EXPIRY_KEY = "JJKU_FrameImpactInvisibilityExpiry";
    /**
     * The three clone cleanup keys cover separate moves, so each move's cleanup entry stays apart
     * from the others.
     */
    private static final String FRAME_IMPACT_CLONE_CLEANUP_KEY = "JJKU_FrameImpactCloneCleanup";
    private static final String FRAME_DASH_CLONE_CLEANUP_KEY = "JJKU_FrameDashCloneCleanup";
    private static final String BARRAGE_CLONE_CLEANUP_KEY = "JJKU_BarrageCloneCleanup";
    private static final String BACK_PUSH_PHASE_KEY = "JJKU_BackPushPhase";
    private static final String BACK_PUSH_TICKS_KEY = "JJKU_BackPushTicks";
    private static final String BACK_PUSH_ANCHOR_X_KEY = "JJKU_BackPushAnchorX";
    private static final String BACK_PUSH_ANCHOR_Y_KEY = "JJKU_BackPushAnchorY";
    private static final String BACK_PUSH_ANCHOR_Z_KEY = "JJKU_BackPushAnchorZ";
    private static final String BACK_PUSH_START_X_KEY = "JJKU_BackPushStartX";
    private static final String BACK_PUSH_START_Y_KEY = "JJKU_BackPushStartY";
    private static final String BACK_PUSH_START_Z_KEY = "JJKU_BackPushStartZ";
    private static final String BACK_PUSH_DIRECTION_X_KEY = "JJKU_BackPushDirectionX";
    private static final String BACK_PUSH_DIRECTION_Y_KEY = "JJKU_BackPushDirectionY";
    private static final String BACK_PUSH_DIRECTION_Z_KEY = "JJKU_BackPushDirectionZ";
    private static final String BACK_PUSH_PREVIOUS_X_KEY = "JJKU_BackPushPreviousX";
    private static final String BACK_PUSH_PREVIOUS_Y_KEY = "JJKU_BackPushPreviousY";
    private static final String BACK_PUSH_PREVIOUS_Z_KEY = "JJKU_BackPushPreviousZ";
    private static final String BACK_PUSH_DAMAGE_KEY = "JJKU_BackPushDamage";
    private static final String BACK_PUSH_FRAME_KEY = "JJKU_BackPushFrame";
    private static final String BACK_PUSH_FRAME_TARGET_KEY = "JJKU_BackPushFrameTarget";
    private static final String BACK_PUSH_FRAME_OWNER_KEY = "JJKU_BackPushFrameOwner";
    private static final String BACK_PUSH_TARGET_FRAMES_KEY = "JJKU_BackPushTargetFrames";
    private static final String BACK_PUSH_PENDING_OWNER_KEY = "JJKU_BackPushPendingOwner";
    private static final String BACK_PUSH_PENDING_FRAME_KEY = "JJKU_BackPushPendingFrame";
    private static final String BACK_PUSH_PENDING_X_KEY = "JJKU_BackPushPendingX";
    private static final String BACK_PUSH_PENDING_Y_KEY = "JJKU_BackPushPendingY";
    private static final String BACK_PUSH_PENDING_Z_KEY = "JJKU_BackPushPendingZ";
    private static final String BACK_PUSH_CLONE_ANIMATION_KEY = "JJKU_BackPushCloneAnimation";
    private static final String BACK_PUSH_TRAIL_DISTANCE_KEY = "JJKU_BackPushTrailDistance";
    private static final String BACK_PUSH_TRAIL_PREVIOUS_X_KEY = "JJKU_BackPushTrailPreviousX";
    private static final String BACK_PUSH_TRAIL_PREVIOUS_Y_KEY = "JJKU_BackPushTrailPreviousY";
    private static final String BACK_PUSH_TRAIL_PREVIOUS_Z_KEY = "JJKU_BackPushTrailPreviousZ";
    private static final String BACK_PUSH_HIT_DONE_KEY = "JJKU_BackPushHitDone";
    /**
     * Fixed literal identifiers, so every run produces the same values. The three must differ from
     * each other, or two of them would share one identity.
     */
    private static final UUID SPEED_UUID = UUID.fromString("6a9ea3b2-2c2e-4d2f-a991-5a39b4eb4a01");
    private static final UUID ATTACK_SPEED_UUID = UUID.fromString("d1d122be-b7bf-4be7-bd7d-1bb51d3d5302");
    private static final UUID LIMITLESS_SPEED_UUID = UUID.fromString("6b0f6b77-4c90-4f3b-aed5-dc065312b849");
    /**
     * Bonus per stack. Four stacks would add 0.20 in total.
     */
    private static final double FRAME_STACK_BONUS = 0.05;
    /**
     * 200 ticks is 10 seconds at the standard 20 ticks per second.
     */
    private static final int STACK_DURATION_TICKS = 200;
    /**
     * The five animation amplifiers (0, 2, 3, 4 and 5) are all distinct, so each move keeps its
     * own value. Reusing a number would make two moves share it.
     */
    private static final int LIMITLESS_ANIMATION_AMPLIFIER = 0;
    private static final int FRAME_IMPACT_ANIMATION_AMPLIFIER = 2;
    private static final int BARRAGE_ANIMATION_AMPLIFIER = 3;
    private static final int BACK_PUSH_BACKSTEP_ANIMATION_AMPLIFIER = 4;
    private static final int BACK_PUSH_DASH_ANIMATION_AMPLIFIER = 5;
    /**
     * Equal to the barrage animation length of 24 ticks, but defined separately. Changing one does
     * not change the other.
     */
    private static final int BARRAGE_FRAME_COUNT = 24;
    private static final int LIMITLESS_ANIMATION_REFRESH_TICKS = 12;
    private static final int FRAME_IMPACT_ANIMATION_TICKS = 32;
    private static final int BARRAGE_ANIMATION_TICKS = 24;
    private static final int BACK_PUSH_BACKSTEP_ANIMATION_TICKS = 7;
    private static final int BACK_PUSH_DASH_ANIMATION_TICKS = 15;
    /**
     * The phases start at 1, so a zero or absent phase value matches neither the backstep nor the
     * dash.
     */
    private static final int BACK_PUSH_PHASE_BACKSTEP = 1;
    private static final int BACK_PUSH_PHASE_DASH = 2;
    /**
     * 60 ticks is 3 seconds at 20 ticks per second.
     */
    private static final int BACK_PUSH_FRAME_DURATION_TICKS = 60;
    /**
     * Stepping the backstep distance of 6.0 in increments of the 0.25 safe-position step takes 24
     * steps.
     */
    private static final double BACK_PUSH_BACKSTEP_DISTANCE = 6.0D;
    private static final double BACK_PUSH_DASH_SPEED = 2.2D;
    private static final double BACK_PUSH_KNOCKBACK = 2.0D;
    /**
     * Doubles the base back-push knockback of 2.0, giving 4.0 against a framed target.
     */
    private static final double BACK_PUSH_FRAMED_KNOCKBACK_MULTIPLIER = 2.0D;
    private static final double BACK_PUSH_SAFE_POSITION_STEP = 0.25D;
    /**
     * At 1.0 spacing, the maximum of 12 back clones spans up to 12 blocks in a line.
     */
    private static final double BACK_PUSH_BACK_CLONE_SPACING = 1.0D;
    private static final int BACK_PUSH_BACK_CLONE_MAX_COUNT = 12;
    private static final int BACK_PUSH_FRONT_CLONE_COUNT = 2;
    /**
     * The front clone distance and the lateral spacing are both 1.2, so the two front clones sit
     * as far apart sideways as they are ahead.
     */
    private static final double BACK_PUSH_FRONT_CLONE_DISTANCE = 1.2D;
    private static final double BACK_PUSH_CLONE_LATERAL_SPACING = 1.2D;
    /**
     * Total damage rises with each tier, from 20 at the lowest to 200 at the highest. Keep the
     * order ascending so a higher tier never deals less.
     */
    private static final double BACK_PUSH_TOTAL_DAMAGE_GRADE_4 = 20.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_GRADE_3 = 30.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_GRADE_2_SEMI = 40.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_GRADE_2 = 50.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_GRADE_1_SEMI = 65.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_GRADE_1 = 80.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_GRADE_SPECIAL = 100.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_STRONG_SORCERER = 120.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_SPECIAL_GRADE_ONE = 140.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_YIN_YANG = 160.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_WU = 180.0D;
    private static final double BACK_PUSH_TOTAL_DAMAGE_RYOMEN_SAGE = 200.0D;
    /**
     * At 0.15 per level, three levels add 0.45.
     */
    private static final double BACK_PUSH_REBIRTH_DAMAGE_PER_LEVEL = 0.15D;
    /**
     * 255 is the largest value that fits in an unsigned byte.
     */
    private static final int FRAMED_SLOWNESS_AMPLIFIER = 255;
    /**
     * 100 ticks is 5 seconds at 20 ticks per second.
     */
    private static final int FRAME_IMPACT_FREEZE_TICKS = 100;
    /**
     * Twenty ticks at a run speed of 1.0 per tick would cover 20 blocks.
     */
    private static final int FRAME_IMPACT_RUN_DURATION_TICKS = 20;
    private static final double FRAME_IMPACT_RUN_SPEED = 1.0D;
    /**
     * At 0.2 per block, 15 blocks add 3.0, which equals the damage multiplier cap.
     */
    private static final double FRAME_IMPACT_DAMAGE_PER_BLOCK = 0.2D;
    /**
     * At 0.15 per block, about 16.7 blocks add 2.5, which equals the knockback multiplier cap.
     */
    private static final double FRAME_IMPACT_KNOCKBACK_PER_BLOCK = 0.15D;
    /**
     * The damage cap (3.0) is higher than the knockback cap (2.5), so damage keeps scaling for
     * slightly less distance than knockback does.
     */
    private static final double FRAME_IMPACT_DAMAGE_MULTIPLIER_CAP = 3.0D;
    private static final double FRAME_IMPACT_KNOCKBACK_MULTIPLIER_CAP = 2.5D;
    private static final double FRAME_IMPACT_BASE_KNOCKBACK = 1.45D;
    private static final double FRAME_IMPACT_VERTICAL_KNOCKBACK = 0.25D;
    /**
     * Eight windup ticks at three particles per tick give 24 particles over the windup.
     */
    private static final int FRAME_IMPACT_WINDUP_TICKS = 8;
    private static final int FRAME_IMPACT_WINDUP_PARTICLES_PER_TICK = 3;
    private static final double FRAME_IMPACT_WINDUP_RADIUS = 0.75D;
    private static final double FRAME_IMPACT_TRAVEL_PARTICLE_STEP = 0.4D;
    private static final int FRAME_IMPACT_TRAVEL_PARALLEL_LANES = 3;
    /**
     * The minimum travel offset must stay at or below the maximum (0.30 against 0.55), or the
     * range between them is empty.
     */
    private static final double FRAME_IMPACT_TRAVEL_OFFSET_MIN = 0.30D;
    private static final double FRAME_IMPACT_TRAVEL_OFFSET_MAX = 0.55D;
    /**
     * Spread, in degrees, applied across the three parallel travel lanes.
     */
    private static final double FRAME_IMPACT_TRAVEL_ANGLE_SPREAD_DEGREES = 8.0D;
    /**
     * Eight burst rays, evenly spaced around a full circle, would sit 45 degrees apart.
     */
    private static final int FRAME_IMPACT_BURST_RAYS = 8;

}
