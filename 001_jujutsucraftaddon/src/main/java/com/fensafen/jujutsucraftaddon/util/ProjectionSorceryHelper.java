/*
 * Runs the server-side projection technique abilities as static helpers whose state lives in
 * persistent data tags under "JJKU_" keys on the user, its targets and its clone entities. Public
 * perform methods check domain, cooldown and cursed-energy gates, write the starting keys and
 * charge the cost. tickProjectionUser then advances stacks and every running ability, while
 * tickFramedTarget drives freezes, holds and delayed hits on whichever entity carries them. Clones
 * are projection entities tagged with owner, purpose, slot and expiry, tracked per owner in
 * concurrent maps and in a weak index. Counters drop by one per call, so tick durations assume one
 * call per game tick.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.UUID;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import net.mcreator.jujutsucraft.init.JujutsucraftModSounds;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import java.util.Comparator;
import java.util.List;
import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.minecraft.world.entity.player.Player;
import java.util.ArrayList;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.sounds.SoundEvent;
import java.util.HashSet;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import java.util.Collections;
import java.util.WeakHashMap;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import java.util.Objects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class ProjectionSorceryHelper {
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
     * Fixed modifier ids let the speed, attack speed and run modifiers be removed by id and
     * re-added on every tick without duplicate modifiers piling up.
     */
    private static final UUID SPEED_UUID = UUID.fromString("6a9ea3b2-2c2e-4d2f-a991-5a39b4eb4a01");
    private static final UUID ATTACK_SPEED_UUID = UUID.fromString("d1d122be-b7bf-4be7-bd7d-1bb51d3d5302");
    private static final UUID LIMITLESS_SPEED_UUID = UUID.fromString("6b0f6b77-4c90-4f3b-aed5-dc065312b849");
    /**
     * Per-stack multiplier applied to movement and attack speed with MULTIPLY_TOTAL; at the
     * five-stack cap this gives 5 × 0.05 = +25%.
     */
    private static final double FRAME_STACK_BONUS = 0.05;
    /**
     * Each stack grant pushes the shared expiry to now + 200 ticks, and all stacks drop to zero
     * together once game time passes it.
     */
    private static final int STACK_DURATION_TICKS = 200;
    /**
     * Amplifiers of the projection animation effect select the pose; removeProjectionAnimation
     * strips the effect only when its amplifier matches the caller's, so one ability cannot cancel
     * another's animation.
     */
    private static final int LIMITLESS_ANIMATION_AMPLIFIER = 0;
    private static final int FRAME_IMPACT_ANIMATION_AMPLIFIER = 2;
    private static final int BARRAGE_ANIMATION_AMPLIFIER = 3;
    private static final int BACK_PUSH_BACKSTEP_ANIMATION_AMPLIFIER = 4;
    private static final int BACK_PUSH_DASH_ANIMATION_AMPLIFIER = 5;
    /**
     * Barrage length in ticks: the stored countdown starts here, the clone share of damage is
     * split into this many equal hits, and frame 12 gets the midpoint flash.
     */
    private static final int BARRAGE_FRAME_COUNT = 24;
    private static final int LIMITLESS_ANIMATION_REFRESH_TICKS = 12;
    private static final int FRAME_IMPACT_ANIMATION_TICKS = 32;
    private static final int BARRAGE_ANIMATION_TICKS = 24;
    private static final int BACK_PUSH_BACKSTEP_ANIMATION_TICKS = 7;
    private static final int BACK_PUSH_DASH_ANIMATION_TICKS = 15;
    /**
     * Back Push phases stored in JJKU_BackPushPhase; 0 or a missing key means idle, and any
     * positive value counts as an active projection action.
     */
    private static final int BACK_PUSH_PHASE_BACKSTEP = 1;
    private static final int BACK_PUSH_PHASE_DASH = 2;
    /**
     * Fallback frame lifetime passed to spawnProjectionFrame, which turns it into the frame's
     * starting cnt1 as 20 minus the lifetime.
     */
    private static final int BACK_PUSH_FRAME_DURATION_TICKS = 60;
    /**
     * Requested backstep length; the backstep search shortens it in 0.25-block steps until both
     * the end box and the swept box are free.
     */
    private static final double BACK_PUSH_BACKSTEP_DISTANCE = 6.0D;
    private static final double BACK_PUSH_DASH_SPEED = 2.2D;
    private static final double BACK_PUSH_KNOCKBACK = 2.0D;
    private static final double BACK_PUSH_FRAMED_KNOCKBACK_MULTIPLIER = 2.0D;
    private static final double BACK_PUSH_SAFE_POSITION_STEP = 0.25D;
    private static final double BACK_PUSH_BACK_CLONE_SPACING = 1.0D;
    /**
     * Cap on trail clones during one backstep; with 1.0 spacing a 6-block backstep places 6 of
     * them, at distances 0 through 5, before the travel distance runs out.
     */
    private static final int BACK_PUSH_BACK_CLONE_MAX_COUNT = 12;
    private static final int BACK_PUSH_FRONT_CLONE_COUNT = 2;
    private static final double BACK_PUSH_FRONT_CLONE_DISTANCE = 1.2D;
    private static final double BACK_PUSH_CLONE_LATERAL_SPACING = 1.2D;
    /**
     * Back Push total damage by grade, chosen in backPushTotalDamage from the highest granted
     * grade advancement down, with grade 4 as the fallback for everyone else.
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
     * Each rebirth level adds 15% of the grade damage: level 2 on the 80-damage grade gives 80 ×
     * 1.3 = 104.
     */
    private static final double BACK_PUSH_REBIRTH_DAMAGE_PER_LEVEL = 0.15D;
    /**
     * Slowness level applied by applyFramed; clearFramed removes a slowness only when its
     * amplifier equals this value, so a different slowness on the target is left alone.
     */
    private static final int FRAMED_SLOWNESS_AMPLIFIER = 255;
    /**
     * Fallback freeze length after a Frame Impact connects; the clone sequence receives the same
     * value as its total duration, so the phase plan is laid out against it.
     */
    private static final int FRAME_IMPACT_FREEZE_TICKS = 100;
    /**
     * Fallback number of ticks the Frame Impact dash lasts before it ends without a hit.
     */
    private static final int FRAME_IMPACT_RUN_DURATION_TICKS = 20;
    private static final double FRAME_IMPACT_RUN_SPEED = 1.0D;
    /**
     * Distance scaling for the delayed hit: each full block travelled adds 0.2 to the damage
     * multiplier and 0.15 to the knockback multiplier, capped at 3.0 and 2.5, so 10 blocks reach
     * both caps.
     */
    private static final double FRAME_IMPACT_DAMAGE_PER_BLOCK = 0.2D;
    private static final double FRAME_IMPACT_KNOCKBACK_PER_BLOCK = 0.15D;
    private static final double FRAME_IMPACT_DAMAGE_MULTIPLIER_CAP = 3.0D;
    private static final double FRAME_IMPACT_KNOCKBACK_MULTIPLIER_CAP = 2.5D;
    /**
     * Horizontal and vertical knockback bases multiplied by the knockback multiplier;
     * addFrameImpactRunKnockback also caps the pending vector at the length these give at the cap.
     */
    private static final double FRAME_IMPACT_BASE_KNOCKBACK = 1.45D;
    private static final double FRAME_IMPACT_VERTICAL_KNOCKBACK = 0.25D;
    /**
     * Windup ticks before the dash; a configured 0 makes performFrameImpact launch the dash in the
     * same call.
     */
    private static final int FRAME_IMPACT_WINDUP_TICKS = 8;
    private static final int FRAME_IMPACT_WINDUP_PARTICLES_PER_TICK = 3;
    private static final double FRAME_IMPACT_WINDUP_RADIUS = 0.75D;
    private static final double FRAME_IMPACT_TRAVEL_PARTICLE_STEP = 0.4D;
    /**
     * Extra trail lanes beside the core lane, clamped to 0..4 when read; lanes alternate sides and
     * move outward in pairs.
     */
    private static final int FRAME_IMPACT_TRAVEL_PARALLEL_LANES = 3;
    private static final double FRAME_IMPACT_TRAVEL_OFFSET_MIN = 0.30D;
    private static final double FRAME_IMPACT_TRAVEL_OFFSET_MAX = 0.55D;
    private static final double FRAME_IMPACT_TRAVEL_ANGLE_SPREAD_DEGREES = 8.0D;
    /**
     * Fallback star burst ray count; every reader clamps it to 6..FRAME_IMPACT_BURST_RAYS_MAX, and
     * it also bounds the run lane count.
     */
    private static final int FRAME_IMPACT_BURST_RAYS = 8;


	/**
	 * Upper limit for rays; with 12 rays the run lanes can use every ray, since
	 * FRAME_IMPACT_RUN_LANES_MAX is also 12.
	 */
	private static final int FRAME_IMPACT_BURST_RAYS_MAX = 12;
	private static final double FRAME_IMPACT_BURST_LENGTH = 5.5D;
	private static final double FRAME_IMPACT_BURST_LENGTH_PER_STACK = 0.2D;
	private static final double FRAME_IMPACT_BURST_PARTICLE_SPACING = 0.35D;
	/**
	 * Fallback lengths of the four authored freeze phases (frame, particles, rays, finish):
	 * together 44 ticks, which leaves 56 ticks of clone slack inside a 100-tick freeze.
	 */
	private static final int FRAME_IMPACT_PHASE_FRAME_TICKS = 10;
	private static final int FRAME_IMPACT_PHASE_PARTICLES_TICKS = 12;
	private static final int FRAME_IMPACT_PHASE_RAYS_TICKS = 10;
	private static final int FRAME_IMPACT_PHASE_FINISH_TICKS = 12;
	private static final double FRAME_IMPACT_FINISH_APPROACH_DISTANCE = 2.5D;
	/**
	 * After its first firing the star burst is redrawn every this many ticks, with a third of the
	 * tick's remaining particle budget.
	 */
	private static final int FRAME_IMPACT_BURST_REFRESH_TICKS = 2;
	private static final int FRAME_IMPACT_REFRESH_PARTICLE_BUDGET = 20;
	/**
	 * Aftermath puffs are queued every 2 ticks up to 14 ticks after the star burst, which makes
	 * seven delayed tasks.
	 */
	private static final int FRAME_IMPACT_AFTERMATH_TICKS = 14;
	private static final int FRAME_IMPACT_AFTERMATH_INTERVAL_TICKS = 2;
	private static final int FRAME_IMPACT_CLONE_COUNT = 5;
	private static final int FRAME_IMPACT_CLONE_COUNT_MAX = 16;
	private static final int FRAME_IMPACT_CLONE_INTERVAL_TICKS = 6;
	/**
	 * Fallback start distance of each run clone from the target; divided by the run step it gives
	 * the clone's approach time, 4.5 / 2.25 = 2 ticks.
	 */
	private static final double FRAME_IMPACT_CLONE_SPACING = 4.5D;

	/**
	 * Distance a run clone closes per tick; when spacing / step would exceed
	 * FRAME_IMPACT_RUN_MAX_TICKS the step is raised so the approach still finishes in 8 ticks.
	 */
	private static final double FRAME_IMPACT_RUN_STEP = 2.25D;
	private static final int FRAME_IMPACT_RUN_MAX_TICKS = 8;
	/**
	 * Lanes per wave ramp from the start count to the end count with a quadratic ease over the
	 * running phase, after both are clamped to the ray count.
	 */
	private static final int FRAME_IMPACT_RUN_LANES_START = 1;
	private static final int FRAME_IMPACT_RUN_LANES_END = 5;
	private static final int FRAME_IMPACT_RUN_LANES_MAX = 12;
	/**
	 * The gap between run waves eases from 7 ticks down to 2, so waves arrive faster as the freeze
	 * goes on.
	 */
	private static final int FRAME_IMPACT_RUN_WAVE_INTERVAL_START_TICKS = 7;
	private static final int FRAME_IMPACT_RUN_WAVE_INTERVAL_END_TICKS = 2;
	/**
	 * Each run clone entity lives this long; a fresh clone is spawned every tick at the lane's new
	 * distance, so up to three copies of one lane overlap.
	 */
	private static final int FRAME_IMPACT_RUN_CLONE_LIFETIME_TICKS = 3;
	/**
	 * Knockback added to the stored delayed knockback each time a run wave arrives; it is not
	 * applied directly while the target is frozen.
	 */
	private static final double FRAME_IMPACT_RUN_CLONE_KNOCKBACK = 0.25D;
	private static final int FRAME_IMPACT_CHARGE_PARTICLE_INTERVAL_TICKS = 3;
	/**
	 * Ground ring particle count around the vortex, floored and clamped to the remaining budget,
	 * drawn only every third game tick.
	 */
	private static final double FRAME_IMPACT_TOP_SPEED_PARTICLE_COUNT = 16.0D;
	/**
	 * Ground ring radius = vortex radius × 4.5, so the 1.1 fallback gives a 4.95-block ring.
	 */
	private static final double FRAME_IMPACT_TOP_SPEED_RADIUS_FACTOR = 4.5D;
	private static final double FRAME_IMPACT_TOP_SPEED_PARTICLE_SPEED = 4.0D;
	private static final double FRAME_IMPACT_TOP_SPEED_RING_HEIGHT = 0.1D;
	/**
	 * Fallback vortex radius and angular speed; the phase is game time × speed in radians, so 0.9
	 * turns about once every 7 ticks.
	 */
	private static final double FRAME_IMPACT_VORTEX_RADIUS = 1.1D;
	private static final double FRAME_IMPACT_VORTEX_SPEED = 0.9D;
	private static final int FRAME_IMPACT_VORTEX_INTERVAL_TICKS = 1;
	private static final int FRAME_IMPACT_CRACK_RAYS = 8;
	private static final int FRAME_IMPACT_CRACK_RAYS_MAX = 32;
	private static final double FRAME_IMPACT_CRACK_BASE_LENGTH = 2.5D;
	private static final double FRAME_IMPACT_CRACK_LENGTH_PER_STACK = 0.4D;
	private static final double FRAME_IMPACT_CRACK_PARTICLE_SPACING = 0.25D;
	private static final int FRAME_IMPACT_GROUND_SEARCH_DEPTH = 3;

	/**
	 * Frame Dash charge cap; release maps the held ticks onto 0..1 of this value.
	 */
	private static final int FRAME_DASH_MAX_CHARGE_TICKS = 40;
	/**
	 * A charge clone appears every 8 charge ticks up to 5, so the fifth appears at tick 40, the
	 * full default charge.
	 */
	private static final int FRAME_DASH_CHARGE_CLONE_INTERVAL_TICKS = 8;
	private static final int FRAME_DASH_CHARGE_CLONE_MAX = 5;
	/**
	 * Distance between lined-up charge clones along the look direction; slot n stands at (n + 1) ×
	 * 1.6 blocks.
	 */
	private static final double FRAME_DASH_CHARGE_CLONE_SPACING = 1.6D;
	/**
	 * Charge clones' expiry is pushed to now + 40 on every charge tick, so once charge ticks stop
	 * they expire within 40 ticks.
	 */
	private static final int FRAME_DASH_CHARGE_CLONE_REFRESH_TICKS = 40;
	/**
	 * After release the combat cooldown effect is replaced by one lasting only this many ticks.
	 */
	private static final int FRAME_DASH_KICK_ATTACK_TICKS = 12;
	/**
	 * A full charge multiplies the launch power by 1 + 30 = 31.
	 */
	private static final double FRAME_DASH_KICK_CHARGE_SCALE = 30.0;
	private static final String FRAME_DASH_READY_AT_KEY = "JJKU_FrameDashReadyAt";

	/**
	 * Default barrage figure count before the target-size bonus; the result is clamped to 2..16.
	 */
	private static final int BARRAGE_CLONE_COUNT = 12;
	private static final int BARRAGE_CLONE_COUNT_MAX = 16;
	/**
	 * Extra figures per unit of size scale above 1, where the scale is target width / 0.6.
	 */
	private static final int BARRAGE_CLONE_COUNT_PER_SIZE = 4;
	private static final double BARRAGE_REFERENCE_TARGET_WIDTH = 0.6D;
	/**
	 * Ring radius band around the target, multiplied by the size scale; 0.7 is the configurable
	 * floor for the minimum.
	 */
	private static final double BARRAGE_CLONE_MIN_RADIUS = 0.8D;
	private static final double BARRAGE_CLONE_MAX_RADIUS = 1.5D;
	private static final double BARRAGE_CLONE_MIN_HEIGHT_OFFSET = 0.0D;
	private static final double BARRAGE_CLONE_MAX_HEIGHT_OFFSET = 0.4D;
	/**
	 * Angle wobble in radians and radius wobble in blocks that make ring figures sway over time.
	 */
	private static final double BARRAGE_CLONE_ANGLE_WOBBLE = 0.10D;
	private static final double BARRAGE_CLONE_RADIUS_WOBBLE = 0.16D;
	/**
	 * Each clone's punch cycle is offset by slot × 3 frames, so neighbouring figures do not punch
	 * in step.
	 */
	private static final int BARRAGE_CLONE_STAGGER_TICKS = 3;
	/**
	 * Frames per punch animation switch; also added to 24 to give barrage clones their lifetime.
	 */
	private static final int BARRAGE_CLONE_PUNCH_INTERVAL_TICKS = 5;
	/**
	 * Barrage total damage by grade, chosen the same way as Back Push; the player and clone shares
	 * then split it.
	 */
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_4 = 40.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_3 = 60.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_2_SEMI = 80.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_2 = 100.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_1_SEMI = 130.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_1 = 160.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_SPECIAL = 200.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_STRONG_SORCERER = 240.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_SPECIAL_GRADE_ONE = 280.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_YIN_YANG = 320.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_WU = 360.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_RYOMEN_SAGE = 400.0D;
	private static final double BARRAGE_REBIRTH_DAMAGE_PER_LEVEL = 0.15D;
	/**
	 * Default split of the total: 40% to the user's finisher hit and 60% to the 24 clone strikes;
	 * configured shares are normalised by their sum.
	 */
	private static final double BARRAGE_PLAYER_DAMAGE_SHARE = 0.40D;
	private static final double BARRAGE_CLONE_DAMAGE_SHARE = 0.60D;
	/**
	 * Height the barrage target is lifted above its ground, lowered in 0.25 steps if that space is
	 * blocked.
	 */
	private static final double BARRAGE_TARGET_LIFT_HEIGHT = 2.0D;
	/**
	 * How far below a ring point findBarrageGroundY looks for ground before the point is rejected.
	 */
	private static final int BARRAGE_GROUND_SEARCH_DEPTH = 12;
	/**
	 * A released barrage target has 80 ticks to touch the ground for the landing effect before the
	 * request expires.
	 */
	private static final int BARRAGE_LANDING_FX_TIMEOUT_TICKS = 80;
	/**
	 * Fallback lifetime of the frame spawned as the barrage finisher.
	 */
	private static final int BARRAGE_FRAME_FINISH_LIFETIME_TICKS = 20;
	/**
	 * Duration and amplifier ceilings used when taking back locks the barrage stun may have added;
	 * a lock longer or stronger than these is kept.
	 */
	private static final int JJC_STUN_CURSED_TECHNIQUE_TICKS = 4;
	/**
	 * Punch animations alternated by barrage clones and by Back Push front clones.
	 */
	private static final String[] BARRAGE_CLONE_ANIMATIONS = {"punch_left", "punch_right"};
	/**
	 * A stun is still removed on release when its duration is at most 60 ticks, even when that
	 * exceeds the recorded remaining time.
	 */
	private static final int JJC_STUN_DAMAGE_EFFECT_MAX_TICKS = 60;
	private static final int JJC_STUN_COMBAT_COOLDOWN_TICKS = 4;
	private static final int JJC_STUN_BACK_STEP_COOLDOWN_TICKS = 2;

	/**
	 * Purpose tags written to each clone; they pick the tracking map, the render state range and
	 * the owner condition that keeps the clone alive.
	 */
	private static final String CLONE_PURPOSE_LIMITLESS = "limitless";
	private static final String CLONE_PURPOSE_LIMITLESS_TRAIL = "limitless_trail";
	private static final String CLONE_PURPOSE_FRAME_IMPACT = "frame_impact";
	private static final String CLONE_PURPOSE_FRAME_DASH = "frame_dash";
	private static final String CLONE_PURPOSE_BACK_PUSH = "back_push";

	private static final String LIMITLESS_ABILITY_ID = "naoya_limitless_acceleration";
	private static final boolean LIMITLESS_WIP = true;
	private static final int LIMITLESS_DURATION_TICKS = 400;
	private static final double LIMITLESS_CE_COST = 300.0D;
	private static final int LIMITLESS_COOLDOWN_TICKS = 220;
	/**
	 * Run progress ranges 0..160; it gains 1 per moving tick and loses 6 per still tick, so a full
	 * build needs 160 moving ticks but drains in about 27.
	 */
	private static final int LIMITLESS_RUN_PROGRESS_MAX = 160;
	private static final int LIMITLESS_RUN_PROGRESS_GAIN = 1;
	private static final int LIMITLESS_RUN_PROGRESS_DECAY = 6;
	/**
	 * Horizontal displacement per tick below which the runner counts as standing still.
	 */
	private static final double LIMITLESS_MOVEMENT_THRESHOLD = 0.015D;
	private static final double LIMITLESS_CLONE_DISTANCE = 3.5D;
	private static final double LIMITLESS_CLONE_SPACING = 1.8D;
	/**
	 * Walking into one of the runner's own clones adds 20 progress and consumes the clone.
	 */
	private static final int LIMITLESS_CLONE_BOOST = 20;
	private static final int LIMITLESS_CLONE_LIFETIME = 80;
	/**
	 * Clone count grows from 1 to 7 with progress, while the spawn gap shortens from 14 ticks to
	 * 4.
	 */
	private static final int LIMITLESS_MAX_CLONES = 7;
	private static final int LIMITLESS_SPAWN_INTERVAL_SLOW = 14;
	private static final int LIMITLESS_SPAWN_INTERVAL_FAST = 4;
	/**
	 * The trail clone spawn gap eases from 3 ticks to 1 with progress; at most 7 exist, the oldest
	 * replaced first.
	 */
	private static final int LIMITLESS_TRAIL_CLONE_INTERVAL_TICKS = 3;
	private static final int LIMITLESS_TRAIL_CLONE_MAX = 7;
	private static final int LIMITLESS_TRAIL_CLONE_LIFETIME_TICKS = 25;
	private static final double LIMITLESS_TRAIL_CLONE_DISTANCE = 2.0D;
	/**
	 * At full progress the movement speed modifier is +250% (MULTIPLY_TOTAL); half progress gives
	 * +125%.
	 */
	private static final double LIMITLESS_MAX_SPEED_BONUS = 2.5D;
	/**
	 * The melee multiplier is 1 + min(1.5, speed × 2 × damage multiplier), so at multiplier 1
	 * speeds of 0.75 blocks per tick and up reach the ×2.5 cap.
	 */
	private static final double LIMITLESS_DAMAGE_FACTOR = 2.0D;
	private static final double LIMITLESS_DAMAGE_BONUS_CAP = 1.5D;
	/**
	 * Radius of the squared-distance test for picking up a clone.
	 */
	private static final double LIMITLESS_CLONE_PICKUP_RADIUS = 1.1D;
	private static final double LIMITLESS_BURST_RADIUS = 3.0D;
	private static final int LIMITLESS_BURST_PARTICLES = 30;
	private static final int LIMITLESS_SPEEDLINE_INTERVAL_TICKS = 2;
	/**
	 * Speed lines per tick scale with progress up to 4, each costing 4 particles from the
	 * 20-particle budget.
	 */
	private static final int LIMITLESS_SPEEDLINE_COUNT_MAX = 4;
	private static final int LIMITLESS_SPEEDLINE_POINTS_PER_LINE = 4;
	/**
	 * Ground debris starts at progress 60, three particles per tick while budget remains.
	 */
	private static final int LIMITLESS_DEBRIS_PROGRESS_MIN = 60;
	private static final int LIMITLESS_DEBRIS_PER_TICK = 3;
	private static final int LIMITLESS_RUNNING_PARTICLE_BUDGET = 20;
	private static final int LIMITLESS_GROUND_SEARCH_DEPTH = 3;
	/**
	 * Block breaking starts at progress 80 and ramming at 120; both also need the runner to be
	 * moving that tick.
	 */
	private static final int LIMITLESS_DESTRUCTION_SPEED_THRESHOLD = 80;
	private static final double LIMITLESS_DESTRUCTION_RADIUS = 3.0D;
	private static final double LIMITLESS_DESTRUCTION_REACH = 4.0D;
	/**
	 * Only blocks whose explosion resistance is below 10 can be broken by the run.
	 */
	private static final double LIMITLESS_DESTRUCTION_BLAST_RESISTANCE = 10.0D;
	/**
	 * Largest upward nudge tried, in 0.5 steps, to free a runner stuck inside blocks.
	 */
	private static final double LIMITLESS_UNSTICK_MAX_LIFT = 3.0D;
	/**
	 * Per-tick caps on broken blocks and on how many of them fly off as falling blocks; the flying
	 * cap is clamped to at most 8.
	 */
	private static final int LIMITLESS_DESTRUCTION_BLOCKS_PER_TICK = 192;
	private static final int LIMITLESS_FLYING_BLOCKS_PER_TICK = 6;
	private static final int LIMITLESS_FLYING_BLOCKS_PER_TICK_MAX = 8;
	private static final int LIMITLESS_RAM_SPEED_THRESHOLD = 120;
	/**
	 * Ram damage and knockback at full effect; both scale linearly with speed up to
	 * LIMITLESS_RAM_FULL_EFFECT_SPEED of 0.5 blocks per tick.
	 */
	private static final double LIMITLESS_RAM_DAMAGE = 60.0D;
	private static final double LIMITLESS_RAM_KNOCKBACK = 3.2D;
	private static final double LIMITLESS_RAM_FULL_EFFECT_SPEED = 0.5D;
	private static final double LIMITLESS_RAM_HIT_RADIUS = 0.9D;
	/**
	 * Written into each clone's cnt5 at spawn and again on every clone tick.
	 */
	private static final double LIMITLESS_NATIVE_TELEPORT_GUARD = 1E06;

	/**
	 * Render state layout written to a clone's skin data: 24024 is a generic addon state, 24025
	 * onward encodes the owner's entity id, and two higher bases mark limitless and trail clones.
	 */
	public static final int ADDON_PROJECTION_RENDER_STATE = 24024;
	public static final int ADDON_PROJECTION_OWNER_BASE = 24025;
	public static final int ADDON_LIMITLESS_PROJECTION_OWNER_BASE = 1000000000;
	public static final int ADDON_LIMITLESS_TRAIL_PROJECTION_OWNER_BASE = 2000000000;

	/**
	 * Owner UUID to clone UUIDs. Limitless, Frame Impact and Frame Dash clones share
	 * LIMITLESS_CLONES, while trail, barrage and Back Push clones each have their own map; the
	 * sets are concurrent key sets, and readers iterate copies while removing from the originals.
	 */
	private static final Map<UUID, Set<UUID>> LIMITLESS_CLONES = new ConcurrentHashMap<>();
	private static final Map<UUID, Set<UUID>> LIMITLESS_TRAIL_CLONES = new ConcurrentHashMap<>();
	private static final java.util.Map<UUID, Set<UUID>> BARRAGE_CLONES =
			new ConcurrentHashMap<>();
	private static final Map<UUID, Set<UUID>> BACK_PUSH_CLONES = new ConcurrentHashMap<>();
	private static final String CLONE_PURPOSE_BARRAGE = "barrage";

	private static final String FRAME_IMPACT_ABILITY_ID = "naoya_frame_impact";
	private static final String FRAME_DASH_ABILITY_ID = "naoya_frame_dash";
	private static final String BARRAGE_ABILITY_ID =
			"naoya_projection_sorcery";
	private static final String BACK_PUSH_ABILITY_ID = "naoya_back_push_punch";

	/**
	 * Base costs and cooldowns, each multiplied by its GameChangeManager multiplier; cooldowns are
	 * rounded and kept at least 1 tick.
	 */
	private static final double FRAME_IMPACT_CE_COST = 160.0;
	private static final int FRAME_IMPACT_COOLDOWN_TICKS = 60;
	private static final double FRAME_DASH_CE_COST = 220.0;
	private static final int FRAME_DASH_COOLDOWN_TICKS = 80;
	private static final double BARRAGE_CE_COST = 360.0;
	private static final int BARRAGE_COOLDOWN_TICKS = 140;
	private static final double BACK_PUSH_CE_COST = 180.0;
	private static final int BACK_PUSH_COOLDOWN_TICKS = 70;
	/**
	 * Values written to the native "skill" key; this helper clears "skill" only while it still
	 * holds the value it wrote.
	 */
	private static final double FRAME_IMPACT_TOP_SPEED_NATIVE_SKILL = 1907.0;
	private static final double BACK_PUSH_NATIVE_SKILL = 1935.0;
	private static final double FRAME_DASH_NATIVE_SKILL = 1940.0;

	/**
	 * True for the generic addon state and for every owner-encoded state, including the limitless
	 * and trail ranges, because those bases lie above ADDON_PROJECTION_OWNER_BASE.
	 */
	public static boolean isAddonProjectionState(int state) {
		return state == ADDON_PROJECTION_RENDER_STATE || state >= ADDON_PROJECTION_OWNER_BASE;
	}

	// Decodes the owner entity id from an addon projection render state, or -1 if none.
	public static int addonProjectionOwnerId(int state) {
		// Bases are tested from highest to lowest because each range also passes the lower
		// thresholds; trail state 2000000042 decodes to owner 42, and plain state 24067 also
		// decodes to 42.
		if (state >= ADDON_LIMITLESS_TRAIL_PROJECTION_OWNER_BASE) {
			return state - ADDON_LIMITLESS_TRAIL_PROJECTION_OWNER_BASE;
		}
		if (state >= ADDON_LIMITLESS_PROJECTION_OWNER_BASE) {
			return state - ADDON_LIMITLESS_PROJECTION_OWNER_BASE;
		}
		// The generic state 24024 and any smaller value carry no owner and give -1.
		return state >= ADDON_PROJECTION_OWNER_BASE ? state - ADDON_PROJECTION_OWNER_BASE : -1;
	}

	/**
	 * Also true for trail states, because the trail base lies above the limitless base; test
	 * isLimitlessTrailProjectionState first to tell them apart.
	 */
	public static boolean isLimitlessProjectionState(int state) {
		return state >= ADDON_LIMITLESS_PROJECTION_OWNER_BASE;
	}

	public static boolean isLimitlessTrailProjectionState(int state) {
		return state >= ADDON_LIMITLESS_TRAIL_PROJECTION_OWNER_BASE;
	}

	private ProjectionSorceryHelper() {}

	/**
	 * Reads the technique slots from the player variables capability, falling back to a fresh
	 * default object when the entity has none; a match in either slot counts.
	 */
	public static boolean isProjectionUser(Entity entity) {
		if (entity == null) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(nn(
						JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY),
				null).orElse(new JujutsucraftModVariables.PlayerVariables());

		return vars.PlayerCurseTechnique == 19.0
				|| vars.PlayerCurseTechnique2 == 19.0;
	}

	public static boolean isBackPushPunchSelected(Entity entity) {
		if (!isProjectionUser(entity)) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(nn(
						JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY),
				null).orElse(new JujutsucraftModVariables.PlayerVariables());

		// Strips each section sign and the character after it, so colour codes in the display name
		// do not break the exact comparison with "Back Push Punch".
		String selectedName = vars.PlayerSelectCurseTechniqueName == null
				? ""
				: vars.PlayerSelectCurseTechniqueName.replaceAll("§.", "");

		// Both the rounded technique index and the cleaned name must match; a null name becomes
		// empty and never matches.
		return Math.round(vars.PlayerSelectCurseTechnique) == 17L
				&& "Back Push Punch".equals(selectedName);
	}

	/**
	 * Configurable reach of the Back Push look ray, never below 0.5 blocks.
	 */
	private static double getBackPushTargetRange() {
		return limitlessValue(
				"naoya.back_push.target_range",
				5.0D,
				0.5D
		);
	}

	/**
	 * Any positive framed tick count counts; a null entity is never framed.
	 */
	public static boolean isFramed(Entity entity) {
		return entity != null
				&& entity.getPersistentData().m_128451_("JJKU_FramedTicks") > 0;
	}

	/**
	 * Compares against PlayerCursePower from the capability; an entity without it is measured
	 * against a default object.
	 */
	public static boolean hasEnoughCE(Entity entity, double cost) {
		if (entity == null) {
			return false;
		}

		double ce = entity.getCapability(nn(
						JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY),
				null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower;

		return ce >= cost;
	}

	/**
	 * Raises the stack count by one up to 5 and refreshes the one expiry shared by all stacks,
	 * then shows feedback that grows with the new count.
	 */
	public static void grantFrameStack(Entity entity) {
		if (!(entity instanceof LivingEntity living)) return;

		long now = living.m_9236_().m_46467_();
		// Clamping to 1..5 turns any stored value below 0 into 1, and a full stack stays at 5
		// while its timer is refreshed.
		int stacks = Mth.m_14045_(
				living.getPersistentData().m_128451_("JJKU_ProjectionStacks") + 1, 1, 5);

		living.getPersistentData().m_128405_("JJKU_ProjectionStacks", stacks);
		living.getPersistentData().m_128356_("JJKU_ProjectionStacksExpire", now + STACK_DURATION_TICKS);

		if (living.m_9236_() instanceof ServerLevel sl) {
			// Particle count is 8 + 3 per stack, so the fifth stack shows 23; from the third stack
			// on a second burst of 2 per stack is added.
			sl.m_8767_(nn(ParticleTypes.f_123810_), living.m_20185_(), living.m_20186_() + 0.5, living.m_20189_(),
					8 + stacks * 3, 0.20, 0.60, 0.20, 0.03);
			sl.m_8767_(nn(ParticleTypes.f_123747_), living.m_20185_(), living.m_20186_() + 0.10, living.m_20189_(),
					1, 0.0, 0.0, 0.0, 0.0);
			if (stacks >= 3) {
				sl.m_8767_(nn(ParticleTypes.f_175830_), living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(),
						stacks * 2, 0.30, 0.40, 0.30, 0.05);
			}
		}

		if (!living.m_9236_().m_5776_()) {
			// Pitch rises by 0.15 per stack, from 1.55 at one stack to 2.15 at five.
			living.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(living.m_20185_(), living.m_20186_(), living.m_20189_())),
					nn(SoundEvents.f_11871_), SoundSource.PLAYERS, 0.3F, 1.4F + stacks * 0.15F);
		}
	}

	/**
	 * Per-tick driver for a projection user. It tears everything down when the user lost the
	 * technique or the infused domain; otherwise it expires stacks, applies their modifiers, runs
	 * due clone cleanups, shows stack particles, feeds cnt6 and ticks each ability in a fixed
	 * order.
	 */
	public static void tickProjectionUser(LivingEntity living) {
		long now = living.m_9236_().m_46467_();

		// Losing the technique removes stacks, modifiers, the run, every action and every clone;
		// the same teardown repeats below when the domain is off.
		if (!isProjectionUser(living)) {
			living.getPersistentData().m_128405_("JJKU_ProjectionStacks", 0);
			living.getPersistentData().m_128356_("JJKU_ProjectionStacksExpire", 0L);
			removeStackModifiers(living);
			stopLimitlessAcceleration(living);
			stopProjectionActions(living);
			cleanupProjectionClones(living);
			return;
		}
		boolean infusedDomain = living.getCapability(nn(
				JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(
				new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
		if (!infusedDomain) {
			living.getPersistentData().m_128405_("JJKU_ProjectionStacks", 0);
			living.getPersistentData().m_128356_("JJKU_ProjectionStacksExpire", 0L);
			removeStackModifiers(living);
			stopLimitlessAcceleration(living);
			stopProjectionActions(living);
			cleanupProjectionClones(living);
			return;
		}

		int stacks = living.getPersistentData().m_128451_("JJKU_ProjectionStacks");
		long expire = living.getPersistentData().m_128454_("JJKU_ProjectionStacksExpire");
		// The expiry test is strict: at game time equal to the expiry the stacks still count and
		// drop on the next tick.
		if (stacks > 0 && now > expire) {
			stacks = 0;
			living.getPersistentData().m_128405_("JJKU_ProjectionStacks", 0);
		}

		// Runs even with zero stacks so the modifiers disappear as soon as the stacks expire.
		applyStackModifiers(living, stacks);
		// Removes clones whose backup cleanup time has passed, before the abilities below can
		// spawn new ones in this call.
		tickProjectionCloneCleanup(living, now);

		if (stacks > 0 && living.m_9236_() instanceof ServerLevel sl) {
			// Every 5 game ticks 1 + stacks particles are shown; from 4 stacks an extra pair
			// appears every 8 ticks.
			if (now % 5L == 0L) {
				sl.m_8767_(nn(ParticleTypes.f_123810_), living.m_20185_(), living.m_20186_() + 0.8, living.m_20189_(),
						1 + stacks, 0.15, 0.20, 0.15, 0.0);
			}
			if (stacks >= 4 && now % 8L == 0L) {
				sl.m_8767_(nn(ParticleTypes.f_175830_), living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(),
						2, 0.25, 0.30, 0.25, 0.01);
			}
		}

		// While the cursed technique effect runs a skill other than the two this helper starts
		// (both set cnt6 themselves), each tick adds 0.08 per stack to cnt6 up to 5.0; with 3
		// stacks that is 0.24 a tick, reaching 5 from 0 in 21 ticks.
		if (stacks > 0
				&& living.m_21023_(nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
				&& living.getPersistentData().m_128459_("skill") != FRAME_DASH_NATIVE_SKILL
				&& living.getPersistentData().m_128459_("skill") != FRAME_IMPACT_TOP_SPEED_NATIVE_SKILL) {
			double current = living.getPersistentData().m_128459_("cnt6");
			if (current < 5.0) {
				living.getPersistentData().m_128347_("cnt6", Math.min(current + 0.08 * stacks, 5.0));
			}
		}

		// Each ability tick reads its own keys and returns at once when idle, so every ability can
		// be ticked on every call.
		tickFrameImpact(living);
		tickFrameImpactTopSpeedSkill(living);
		tickFrameDashCharge(living);
		tickFrameDash(living);
		tickBackPushPunch(living);
		tickMaximumTechnique(living);
		tickBarrage(living);
	}

    /**
     * Per-tick driver for any entity that may be frozen, held or owed knockback by a projection
     * user. Landing effects and pending Back Push knockback run first, independent of any frame.
     * While frame ticks remain it revalidates the owner, keeps a barrage hold in place, reapplies
     * the stored forced motion, and either applies collision damage or, when the count runs out,
     * releases the stored Frame Impact hit.
     */
    public static void tickFramedTarget(LivingEntity living) {
        tickBarrageLandingFx(living);
        tickBackPushPendingKnockback(living);
        int ticks = living.getPersistentData().m_128451_("JJKU_FramedTicks");
        if (ticks <= 0) {
            // A zero count with owner or impact keys still present means leftover state, which is
            // wiped here so it cannot resurface later.
            if (living.getPersistentData().m_128441_("JJKU_FramedOwner")
                    || living.getPersistentData().m_128441_("JJKU_FramedImpactDamage")) {
                clearFramed(living);
            }
            return;
        }
        // The owner is looked up only in the target's own level, so an owner in another dimension
        // counts as gone and the frame ends.
        LivingEntity owner = resolveOwner(living.m_9236_(), safeString(living.getPersistentData().m_128461_("JJKU_FramedOwner")));
        if (!living.m_6084_() || owner == null || !owner.m_6084_() || owner.m_9236_() != living.m_9236_()
                || !isInfusedDomain(owner) || !isValidProjectionEnemy(owner, living)) {
            clearFramed(living);
            return;
        }

        if (living.getPersistentData().m_128471_("JJKU_BarrageHoldActive")) {
            // The hold is kept only while this owner's barrage still names this entity and the
            // hold option is on; otherwise it is released with no landing effect.
            if (isActiveBarrageTarget(owner, living) && isBarrageTargetHoldEnabled()) {
                holdBarrageTarget(living);
            } else {
                releaseBarrageTargetHold(living, null, false);
            }
        }

        int remainingTicks = ticks - 1;
        living.getPersistentData().m_128405_("JJKU_FramedTicks", remainingTicks);
        // The stored motion is reapplied every tick; the callers in this helper store a zero
        // vector, which keeps the target frozen in place.
        Vec3 motion = nn(new Vec3(living.getPersistentData().m_128459_("JJKU_FramedX"),
                living.getPersistentData().m_128459_("JJKU_FramedY"),
                living.getPersistentData().m_128459_("JJKU_FramedZ")));
        living.m_20256_(motion);
        living.f_19864_ = true;
        float bonusDamage = (float) living.getPersistentData().m_128459_("JJKU_FramedDamage");
        // Collision damage needs a positive stored amount and either collision flag set this tick;
        // it ends the frame at once, which also drops any delayed impact stored on the same
        // target.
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
                living.getPersistentData().m_128405_("JJKU_FramedTicks", 1);
                return;
            }
            // The countdown end is one of two routes into releaseDelayedFrameImpact, the other
            // being the sequence finale; whichever comes first clears the frame, so the hit lands
            // once.
            releaseDelayedFrameImpact(living, owner);
        }
    }

    private static void releaseDelayedFrameImpact(LivingEntity target, LivingEntity owner) {
        // Damage and knockback are read before clearFramed, which deletes these keys.
        float damage = (float) target.getPersistentData().m_128459_("JJKU_FramedImpactDamage");
        Vec3 knockback = nn(new Vec3(
                target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackX"),
                target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackY"),
                target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackZ")));

        clearFramed(target);

        // The frame is cleared even when the hit is cancelled here, so a dead owner or a target
        // that became invalid leaves no frame data behind.
        if (damage <= 0.0F || !target.m_6084_() || !owner.m_6084_() || owner.m_9236_() != target.m_9236_()
                || !isInfusedDomain(owner) || !isValidProjectionEnemy(owner, target)) {
            return;
        }

        target.f_19802_ = 0;
        // When the damage call reports no effect, the knockback and the burst are skipped.
        if (!target.m_6469_(nn(target.m_269291_().m_269333_(owner)), damage)) {
            return;
        }
        target.m_20256_(knockback);
        target.f_19864_ = true;

        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            spawnFrameImpactReleaseBurst(serverLevel, target);
        }
    }

    /**
     * Freezes or drives a target for a duration: clears any earlier frame, stores owner, forced
     * motion and collision damage, sets the motion now and adds a slowness it owns when none is
     * present.
     */
    public static void applyFramed(LivingEntity target, LivingEntity owner, int durationTicks, Vec3 forcedMotion, float collisionDamage) {
        // Clearing first also releases any barrage stun and hold on the target, so callers needing
        // those must add them after this call.
        clearFramed(target);
        // Durations below 1 become 1, so a frame lasts at least one tick.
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
            if (existingSlowness == null && target.m_7292_(new MobEffectInstance(nn(MobEffects.f_19597_), duration, FRAMED_SLOWNESS_AMPLIFIER, false, false))) {
                target.getPersistentData().m_128379_("JJKU_FramedOwnSlowness", true);
                // The expiry lets clearFramed tell later whether the slowness is still the one
                // applied here.
                target.getPersistentData().m_128356_("JJKU_FramedSlownessExpiry", target.m_9236_().m_46467_() + duration);
            }
        }
        if (!target.m_9236_().m_5776_()) {
            target.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())), nn(SoundEvents.f_215772_), SoundSource.PLAYERS, 0.5F, 2.0F);
        }
    }
    /**
     * Starts Frame Impact: with the gates passed and a target found near the look line, it stores
     * target, direction and base damage, then either starts a windup or launches the dash at once,
     * and finally applies cooldown and cursed-energy cost.
     */
    public static boolean performFrameImpact(LevelAccessor world, LivingEntity user) {
        if (!(world instanceof ServerLevel serverLevel) || !(user instanceof ServerPlayer serverPlayer) || !isProjectionUser(serverPlayer) || !isInfusedDomain(serverPlayer) || hasTechniqueCooldown(serverPlayer) || hasActiveProjectionAction(serverPlayer)) {
            return false;
        }
        double ceCost = FRAME_IMPACT_CE_COST * GameChangeManager.getCECostMult("naoya_frame_impact");
        if (!hasEnoughCE(serverPlayer, ceCost)) {
            return false;
        }
        // Targets must lie on the look line within 5 blocks, tested against their box inflated by
        // 1.75.
        LivingEntity target = findFirstTarget(serverPlayer, 5.0D, 1.75D);
        if (target == null) {
            return false;
        }
        // Clears leftovers of an earlier sequence, its clones included, before the new keys are
        // written.
        stopFrameImpact(serverPlayer);
        Vec3 direction = horizontalLookTo(serverPlayer, target);
        int stacks = serverPlayer.getPersistentData().m_128451_("JJKU_ProjectionStacks");
        // Base damage = (12 + attack × 0.8 + stacks × 2) × multiplier; attack 4 with 2 stacks at
        // multiplier 1 gives 12 + 3.2 + 4 = 19.2 before distance scaling.
        double baseDamage = (12.0D + getAttackDamage(serverPlayer) * 0.8D + stacks * 2.0D) * GameChangeManager.getDamageMult("naoya_frame_impact");
        int windupTicks = limitlessInt("naoya.frame_impact.windup_ticks", FRAME_IMPACT_WINDUP_TICKS, 0);
        serverPlayer.getPersistentData().m_128405_("JJKU_FrameImpactWindupTicks", windupTicks);
        serverPlayer.getPersistentData().m_128359_("JJKU_FrameImpactTarget", target.m_20149_());
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDirectionX", direction.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDirectionZ", direction.f_82481_);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactBaseDamage", baseDamage);

        // With no windup the dash must start now; if the target is no longer valid the cast fails
        // before anything is charged.
        if (windupTicks <= 0 && !startFrameImpactTravel(serverLevel, serverPlayer)) {
            return false;
        }

        if (windupTicks > 0) {
            // The first windup frame is drawn on the cast tick itself.
            spawnFrameImpactWindup(serverLevel, serverPlayer, 0, windupTicks);
            serverLevel.m_5594_(null, serverPlayer.m_20183_(), nn(JujutsucraftModSounds.FRAME_SET.get()), SoundSource.PLAYERS, 0.35F, 1.7F);
        }

        // Cooldown and cost are charged once the windup or launch succeeded, so a later
        // cancellation does not give them back.
        int cooldown = Math.max(1, Math.round(FRAME_IMPACT_COOLDOWN_TICKS * GameChangeManager.getCooldownMult("naoya_frame_impact")));
        applyCooldown(serverPlayer, cooldown, ceCost);
        return true;
    }

    /**
     * Counts down the windup, drawing the rotating particle ring each tick, and launches the dash
     * when it reaches zero; an invalid user or target stops Frame Impact instead.
     */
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
        // The total is the larger of remaining and configured windup, so elapsed never goes
        // negative after a config change; with 8 configured, remaining 8 gives elapsed 0 and
        // remaining 1 gives 7.
        int totalWindup = Math.max(windupTicks, limitlessInt("naoya.frame_impact.windup_ticks", FRAME_IMPACT_WINDUP_TICKS, 0));
        int elapsed = Math.max(0, totalWindup - windupTicks);
        spawnFrameImpactWindup(serverLevel, serverPlayer, elapsed, totalWindup);
        int remaining = windupTicks - 1;
        if (remaining > 0) {
            user.getPersistentData().m_128405_("JJKU_FrameImpactWindupTicks", remaining);
            return;
        }
        // The windup key is removed before launching so tickFrameImpact sees only the dash state
        // from the next call on.
        user.getPersistentData().m_128473_("JJKU_FrameImpactWindupTicks");
        startFrameImpactTravel(serverLevel, serverPlayer);
    }

    /**
     * Launches the dash: re-aims at the target's current position, snapshots the start position
     * for distance tracking and sets a flat velocity of runSpeed blocks per tick.
     */
    private static boolean startFrameImpactTravel(ServerLevel serverLevel, ServerPlayer serverPlayer) {
        LivingEntity target = resolveOwner(serverPlayer.m_9236_(), safeString(serverPlayer.getPersistentData().m_128461_("JJKU_FrameImpactTarget")));
        if (target == null || !target.m_6084_() || target.m_9236_() != serverPlayer.m_9236_() || !isValidProjectionEnemy(serverPlayer, target)) {
            stopFrameImpact(serverPlayer);
            return false;
        }
        Vec3 direction = horizontalLookTo(serverPlayer, target);
        // The duration is fixed once stored here; the speed is read again on every dash tick.
        int duration = limitlessInt("naoya.frame_impact.run_duration_ticks", FRAME_IMPACT_RUN_DURATION_TICKS, 1);
        double runSpeed = limitlessValue("naoya.frame_impact.run_speed", FRAME_IMPACT_RUN_SPEED, 0.1D);
        serverPlayer.getPersistentData().m_128405_("JJKU_FrameImpactTicks", duration);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDirectionX", direction.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDirectionZ", direction.f_82481_);
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactPreviousX", serverPlayer.m_20185_());
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactPreviousY", serverPlayer.m_20186_());
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactPreviousZ", serverPlayer.m_20189_());
        serverPlayer.getPersistentData().m_128347_("JJKU_FrameImpactDistance", 0.0D);
        serverPlayer.m_20334_(direction.f_82479_ * runSpeed, 0.0D, direction.f_82481_ * runSpeed);
        serverPlayer.f_19864_ = true;
        spawnFrameImpactCastFlash(serverLevel, serverPlayer);
        return true;
    }

    /**
     * Dispatches Frame Impact by state: windup first, then the dash, and with no dash ticks left
     * it hands over to the clone sequence, which returns at once when none is running.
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
        // Only horizontal displacement counts toward the distance bonus.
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
        // Running into a wall ends the dash with no hit; cost and cooldown stay spent.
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
        double runSpeed = limitlessValue("naoya.frame_impact.run_speed", FRAME_IMPACT_RUN_SPEED, 0.1D);
        // Velocity is set again every tick so the dash keeps a constant speed.
        user.m_20334_(directionX * runSpeed, 0.0D, directionZ * runSpeed);
        user.f_19864_ = true;
    }

    /**
     * Turns a dash hit into a frozen target: computes the distance-scaled delayed damage and
     * knockback, freezes the target with zero motion, stores the delayed hit on it, hides the user
     * and starts the clone sequence.
     */
    private static void completeFrameImpact(LivingEntity user, LivingEntity target, double distance) {
        if (!isValidProjectionEnemy(user, target)) {
            stopFrameImpact(user);
            return;
        }
        double directionX = user.getPersistentData().m_128459_("JJKU_FrameImpactDirectionX");
        double directionZ = user.getPersistentData().m_128459_("JJKU_FrameImpactDirectionZ");
        double baseDamage = user.getPersistentData().m_128459_("JJKU_FrameImpactBaseDamage");
        // Only whole blocks count: 7.6 blocks gives 7, so damage × 1.4 and knockback × 2.05; at 10
        // blocks both reach their default caps of 3.0 and 2.5.
        int fullBlocks = Math.max(0, Mth.m_14107_(distance));
        double damagePerBlock = limitlessValue("naoya.frame_impact.damage_per_block", FRAME_IMPACT_DAMAGE_PER_BLOCK, 0D);
        double knockbackPerBlock = limitlessValue("naoya.frame_impact.knockback_per_block", FRAME_IMPACT_KNOCKBACK_PER_BLOCK, 0D);

        double damageCap = Math.max(1D, limitlessValue("naoya.frame_impact.damage_multiplier_cap", FRAME_IMPACT_DAMAGE_MULTIPLIER_CAP, 1D));
        double knockbackCap = Math.max(1D, limitlessValue("naoya.frame_impact.knockback_multiplier_cap", FRAME_IMPACT_KNOCKBACK_MULTIPLIER_CAP, 1D));
        double damageMultiplier = Math.min(damageCap, 1.0D + fullBlocks * damagePerBlock);
        double knockbackMultiplier = Math.min(knockbackCap, 1.0D + fullBlocks * knockbackPerBlock);

        float delayedDamage = (float) (baseDamage * damageMultiplier);
        Vec3 delayedKnockback = nn(new Vec3(directionX * FRAME_IMPACT_BASE_KNOCKBACK * knockbackMultiplier, FRAME_IMPACT_VERTICAL_KNOCKBACK * knockbackMultiplier, directionZ * FRAME_IMPACT_BASE_KNOCKBACK * knockbackMultiplier));
        Vec3 hitDirection = nn(new Vec3(directionX, 0.0D, directionZ));
        // Falls back to the live direction toward the target when no dash direction was stored.
        hitDirection = hitDirection.m_82556_() < 1.0E-8D ? horizontalLookTo(user, target) : nn(hitDirection.m_82541_());
        playProjectionAnimation(user.m_9236_(), user, FRAME_IMPACT_ANIMATION_TICKS, FRAME_IMPACT_ANIMATION_AMPLIFIER);
        int freezeTicks = limitlessInt("naoya.frame_impact.freeze_ticks", FRAME_IMPACT_FREEZE_TICKS, 1);
        // Stopping must come before the sequence starts, because stopFrameImpact deletes the
        // sequence keys; it also releases any top-speed skill from an earlier finale.
        stopFrameImpact(user);
        // Zero motion and zero collision damage make this a pure freeze lasting freezeTicks.
        applyFramed(target, user, freezeTicks, nn(Vec3.f_82478_), 0.0F);
        // 冻结结束时释放的延迟伤害与击退。
        target.getPersistentData().m_128347_("JJKU_FramedImpactDamage", delayedDamage);
        target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackX", delayedKnockback.f_82479_);
        target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackY", delayedKnockback.f_82480_);
        target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackZ", delayedKnockback.f_82481_);
        // Invisibility lasts at most the freeze; the finale releases it earlier.
        applyFrameImpactInvisibility(user, freezeTicks);
        int stacks = user.getPersistentData().m_128451_("JJKU_ProjectionStacks");
        if (user.m_9236_() instanceof ServerLevel serverLevel) {
            startFrameImpactCloneSequence(serverLevel, user, target, freezeTicks, hitDirection, stacks);
        }
        // The stack is granted after the snapshot above, so the burst length reflects the count
        // before this hit.
        grantFrameStack(user);
    }

   /**
    * Tick lengths of the five sequence phases in order: frame hold, particles, rays (where the run
    * starts), clone slack and finish.
    */
   private record FrameImpactPhasePlan(int frameTicks, int particlesTicks, int raysTicks, int cloneTicks,
         int finishTicks) {
   }

   /**
    * Cumulative tick boundaries derived from a plan: ends of the frame and particle phases, the
    * run end and the finish start.
    */
   private record FrameImpactPhaseState(int frameEnd, int particlesEnd, int raysEnd, int finishStart) {
   }

   /**
    * Writes every tunable of the sequence onto the user at its start, so a running sequence
    * ignores later config changes, then records the phase boundaries and a backup clone cleanup
    * time of now + duration + clone lifetime + 2.
    */
   private static void startFrameImpactCloneSequence(ServerLevel level, LivingEntity living, LivingEntity target,
         int duration, Vec3 snapshotDirection, int stacksSnapshot) {
      // Clear any leftover clones before starting this sequence.
      cleanupProjectionClones(living, "frame_impact");

      CompoundTag data = living.getPersistentData();
      // With the default 100-tick freeze the plan is 10, 12, 10, slack 56 and finish 12, giving
      // boundaries 10, 22, 32 and a finish start of 88.
      int safeDuration = Math.max(1, duration);
      FrameImpactPhasePlan phasePlan = frameImpactPhasePlan(safeDuration);
      // The ray count is clamped to 6..12 and caps the lanes below, so the lanes of one wave land
      // on different rays.
      int rays = Mth.m_14045_(limitlessInt("naoya.frame_impact.burst_rays", FRAME_IMPACT_BURST_RAYS, 6), 6, FRAME_IMPACT_BURST_RAYS_MAX);
      double spacing = limitlessValue("naoya.frame_impact.clone_spacing", FRAME_IMPACT_CLONE_SPACING, 0.0D);
      double runStep = limitlessValue("naoya.frame_impact.run_step", FRAME_IMPACT_RUN_STEP, 0.1D);
      int maxFirstRunLanes = Math.min(rays, FRAME_IMPACT_RUN_LANES_MAX);
      // The end lane count is clamped to at least the start count, so lanes can only grow over the
      // sequence.
      int startLanes = Mth.m_14045_(limitlessInt("naoya.frame_impact.run_lanes_start", FRAME_IMPACT_RUN_LANES_START, 1), 1,
            maxFirstRunLanes);
      int endLanes = Mth.m_14045_(limitlessInt("naoya.frame_impact.run_lanes_end", FRAME_IMPACT_RUN_LANES_END, 1), startLanes,
            maxFirstRunLanes);
      int startWaveInterval = limitlessInt("naoya.frame_impact.run_wave_interval_start", FRAME_IMPACT_RUN_WAVE_INTERVAL_START_TICKS, 1);
      // The end interval is capped at the start interval, so waves can only speed up.
      int endWaveInterval = Math.min(startWaveInterval,
            limitlessInt("naoya.frame_impact.run_wave_interval_end", FRAME_IMPACT_RUN_WAVE_INTERVAL_END_TICKS, 1));
      int cloneLifetime = limitlessInt("naoya.frame_impact.run_clone_lifetime_ticks", FRAME_IMPACT_RUN_CLONE_LIFETIME_TICKS, 1);
      double cloneKnockback = limitlessValue("naoya.frame_impact.run_clone_knockback", FRAME_IMPACT_RUN_CLONE_KNOCKBACK, 0.0D);
      int burstRefreshInterval = limitlessInt("naoya.frame_impact.burst_refresh_ticks", FRAME_IMPACT_BURST_REFRESH_TICKS, 1);
      double vortexRadius = limitlessValue("naoya.frame_impact.vortex_radius", FRAME_IMPACT_VORTEX_RADIUS, 0.1D);
      double vortexSpeed = limitlessValue("naoya.frame_impact.vortex_speed", FRAME_IMPACT_VORTEX_SPEED, 0.0D);
      int vortexInterval = limitlessInt("naoya.frame_impact.vortex_interval_ticks", FRAME_IMPACT_VORTEX_INTERVAL_TICKS, 1);

      // The hit direction is flattened and normalised; a near-zero vector falls back to the user's
      // horizontal look.
      Vec3 snapshot = snapshotDirection;
      if (snapshot.m_82556_() < 1.0E-8D) {
         snapshot = horizontalLook(living);
      } else {
         snapshot = nn(new Vec3(snapshot.f_82479_, 0.0D, snapshot.f_82481_).m_82541_());
      }

      data.m_128405_("JJKU_FrameImpactSequenceTicks", safeDuration);
      data.m_128405_("JJKU_FrameImpactSequenceTotalTicks", safeDuration);
      data.m_128359_("JJKU_FrameImpactSequenceTarget", target.m_20149_());
      data.m_128347_("JJKU_FrameImpactCloneDirectionX", snapshot.f_82479_);
      data.m_128347_("JJKU_FrameImpactCloneDirectionZ", snapshot.f_82481_);
      data.m_128405_("JJKU_FrameImpactRayCount", rays);
      data.m_128405_("JJKU_FrameImpactStacksSnapshot", Math.max(0, stacksSnapshot));
      data.m_128347_("JJKU_FrameImpactCloneSpacing", spacing);
      data.m_128347_("JJKU_FrameImpactRunStep", runStep);
      data.m_128405_("JJKU_FrameImpactRunLanesStart", startLanes);
      data.m_128405_("JJKU_FrameImpactRunLanesEnd", endLanes);
      data.m_128405_("JJKU_FrameImpactRunWaveIntervalStart", startWaveInterval);
      data.m_128405_("JJKU_FrameImpactRunWaveIntervalEnd", endWaveInterval);
      data.m_128405_("JJKU_FrameImpactRunCloneLifetime", cloneLifetime);
      data.m_128347_("JJKU_FrameImpactRunCloneKnockback", cloneKnockback);
      data.m_128405_("JJKU_FrameImpactBurstRefreshInterval", burstRefreshInterval);
      data.m_128347_("JJKU_FrameImpactVortexRadius", vortexRadius);
      data.m_128347_("JJKU_FrameImpactVortexSpeed", vortexSpeed);
      data.m_128405_("JJKU_FrameImpactVortexInterval", vortexInterval);
      int particlesEnd = phasePlan.frameTicks() + phasePlan.particlesTicks();
      int raysEnd = particlesEnd + phasePlan.raysTicks();
      int finishStart = safeDuration - phasePlan.finishTicks();
      data.m_128405_("JJKU_FrameImpactPhaseFrameEnd", phasePlan.frameTicks());
      data.m_128405_("JJKU_FrameImpactPhaseParticlesEnd", particlesEnd);
      data.m_128405_("JJKU_FrameImpactPhaseRaysEnd", raysEnd);
      data.m_128405_("JJKU_FrameImpactPhaseFinishStart", finishStart);

      // Game time at which leftover clones get cleaned up as a backup.
      data.m_128356_("JJKU_FrameImpactCloneCleanup", level.m_46467_() + safeDuration + cloneLifetime + 2L);
   }

   /**
    * Ticks the freeze sequence: checks user, domain and target, draws this tick's phase content
    * and counts down; at zero it stops Frame Impact but keeps the top-speed skill.
    */
   private static void tickFrameImpactCloneSequence(LivingEntity living) {
      CompoundTag data = living.getPersistentData();
      int remaining = data.m_128451_("JJKU_FrameImpactSequenceTicks");
      if (remaining <= 0) {
         return;
      }

      Level level = living.m_9236_();
      if (!(level instanceof ServerLevel) || !living.m_6084_() || !isInfusedDomain(living)) {
         stopFrameImpact(living);
         return;
      }
      ServerLevel server = (ServerLevel) level;

      LivingEntity target = resolveOwner(living.m_9236_(),
            safeString(living.getPersistentData().m_128461_("JJKU_FrameImpactSequenceTarget")));
      boolean finishStarted = living.getPersistentData().m_128471_("JJKU_FrameImpactFinishStarted");
      // Before the finale the target must still be framed by this user with the delayed hit
      // pending; once the finale has released that hit, the started flag stands in for it so the
      // last ticks still run.
      if (target == null || !target.m_6084_() || target.m_9236_() != living.m_9236_()
            || !isValidProjectionEnemy(living, target)
            || !(finishStarted
                  || (living.m_20149_().equals(target.getPersistentData().m_128461_("JJKU_FramedOwner"))
                        && target.getPersistentData().m_128441_("JJKU_FramedImpactDamage")))) {
         stopFrameImpact(living);
         return;
      }

      spawnFrameImpactSequenceTick(server, living, target, remaining);

      remaining--;
      if (remaining <= 0) {
         // False keeps the top-speed punch the finale started; it ends through its own checks.
         stopFrameImpact(living, false);
      } else {
         living.getPersistentData().m_128405_("JJKU_FrameImpactSequenceTicks", remaining);
      }
   }

   /**
    * Draws one sequence tick by elapsed time: nothing during the frame phase, a one-time star
    * burst and aftermath at the particles boundary, vortex and burst refreshes after it, run
    * clones from the run start, and the finale once at the finish start.
    */
   private static void spawnFrameImpactSequenceTick(ServerLevel level, LivingEntity living, LivingEntity target, int remaining) {
      CompoundTag data = living.getPersistentData();
      // Elapsed runs 0..total-1 because remaining is still positive here; frameImpactPhaseState
      // keeps the finish start at or below total-1, so the finale is reached.
      int total = Math.max(1, data.m_128451_("JJKU_FrameImpactSequenceTotalTicks"));
      int elapsed = Math.max(0, total - Math.max(0, remaining));
      FrameImpactPhaseState phaseState = frameImpactPhaseState(data, total);

      // From the finish start on only the finale runs, once, and nothing else is drawn.
      if (elapsed >= phaseState.finishStart()) {
         if (!data.m_128471_("JJKU_FrameImpactFinishStarted")) {
            startFrameImpactFinale(level, living, target);
         }
         return;
      }
      if (elapsed < phaseState.frameEnd()) {
         return;
      }

      int rays = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactRayCount"), 6, FRAME_IMPACT_BURST_RAYS_MAX);
      double spacing = Math.max(0.0D, data.m_128459_("JJKU_FrameImpactCloneSpacing"));
      double step = Math.max(0.1D, data.m_128459_("JJKU_FrameImpactRunStep"));
      int cloneLifetime = Math.max(1, data.m_128451_("JJKU_FrameImpactRunCloneLifetime"));
      double hitKnockback = Math.max(0.0D, data.m_128459_("JJKU_FrameImpactRunCloneKnockback"));
      // Approach time is ceil(spacing / step): 4.5 / 2.25 gives 2 ticks; spacing 30 would give 14,
      // which is capped at 8 with the step raised to 3.75 so clones still reach the target.
      int lifetimeTicks = Math.max(1, Mth.m_14165_(spacing / step));
      if (lifetimeTicks > FRAME_IMPACT_RUN_MAX_TICKS) {
         lifetimeTicks = FRAME_IMPACT_RUN_MAX_TICKS;
         step = spacing / lifetimeTicks;
      }
      Vec3 direction = storedFrameImpactHitDirection(living);
      // Per-tick particle budget shared by the burst, vortex, refresh and run sparks; each helper
      // returns how many it used.
      int maxParticles = 20;
      int particlesUsed = 0;
      // The star burst fires once, on the first tick at or past the particles boundary, with half
      // the budget.
      if (elapsed >= phaseState.particlesEnd() && !data.m_128471_("JJKU_FrameImpactRaysStarted")) {
         int burstParticleCap = Math.max(1, maxParticles / 2);
         particlesUsed += spawnFrameImpactStarBurst(level, target, data.m_128451_("JJKU_FrameImpactStacksSnapshot"),
               direction, burstParticleCap);
         data.m_128379_("JJKU_FrameImpactRaysStarted", true);
         // The aftermath begins when the star burst launches.
         scheduleFrameImpactAftermath(level, target);
      }

      int vortexInterval = Math.max(1, data.m_128451_("JJKU_FrameImpactVortexInterval"));
      // With the default interval of 1 the vortex is drawn every tick.
      if (elapsed % vortexInterval == 0) {
         particlesUsed += spawnFrameImpactVortex(level, target,
               Math.max(0.1D, data.m_128459_("JJKU_FrameImpactVortexRadius")),
               Math.max(0.0D, data.m_128459_("JJKU_FrameImpactVortexSpeed")),
               maxParticles - particlesUsed);
      }

      int burstRefreshInterval = Math.max(1, data.m_128451_("JJKU_FrameImpactBurstRefreshInterval"));
      // Refreshes start the tick after the burst and repeat on multiples of the interval, each
      // with a third of what is left.
      if (elapsed >= phaseState.particlesEnd() && data.m_128471_("JJKU_FrameImpactRaysStarted")
            && elapsed > phaseState.particlesEnd() && elapsed % burstRefreshInterval == 0) {
         int refreshParticleCap = Math.max(1, (maxParticles - particlesUsed) / 3);
         particlesUsed += spawnFrameImpactStarBurstRefresh(level, target,
               data.m_128451_("JJKU_FrameImpactStacksSnapshot"), rays, direction, refreshParticleCap);
      }

      particlesUsed += spawnFrameImpactRunClones(level, living, target, elapsed, total, rays, spacing, step,
            lifetimeTicks, cloneLifetime, hitKnockback, phaseState.raysEnd(), phaseState.finishStart(), direction,
            maxParticles - particlesUsed);
   }

   /**
    * Replays the run wave schedule from the run start on every call instead of storing per-wave
    * state. Each wave starts some ticks after the previous one, takes its lane count and interval
    * from the eased progress at its start, places clones that close in on the target over
    * lifetimeTicks, and on its arrival tick adds knockback and a spark.
    */
   private static int spawnFrameImpactRunClones(ServerLevel level, LivingEntity living, LivingEntity target,
         int elapsed, int total, int rays, double spacing, double step, int lifetimeTicks,
         int cloneLifetime, double hitKnockback, int runStart, int finishStart, Vec3 direction, int particleBudget) {
      // Local tick within the running phase; before the run start nothing is drawn.
      int local = elapsed - runStart;
      // Progress is measured over the span between run start and finish start.
      int lifetime = Math.max(1, finishStart - runStart);
      if (local < 0) {
         return 0;
      }
      CompoundTag data = living.getPersistentData();

      int particlesUsed = 0;
      int rayCursor = 0;
      int nextStart = 0;
      int waveIndex = 0;
      // Upper bound on the waves examined per call, since each wave starts at least one tick after
      // the last.
      int maxWaves = Math.max(lifetime + 8 + 1, 1);
      while (nextStart <= local && waveIndex <= maxWaves) {
         double progress = frameImpactFreezeProgress(nextStart, lifetime);
         int clonesPerStart = frameImpactRunLanesForProgress(data, progress, rays);
         int age = local - nextStart;
         int rayStep = frameImpactRayStep(waveIndex, rays);
         // A wave is shown from age 0 through its arrival tick; older waves only advance the
         // cursor and the schedule.
         if (age <= lifetimeTicks) {
            for (int lane = 0; lane < clonesPerStart; lane++) {
               // Each lane's ray steps through the rays by a stride coprime with the ray count,
               // and the cursor moves on by the lanes used, so successive waves come from new
               // angles.
               int ray = Math.floorMod(rayCursor + (lane * rayStep), rays);
               Vec3 rayDirection = frameImpactRayDirection(ray, rays, direction);
               // Clones run inward, opposite to the ray that places them.
               Vec3 runDirection = nn(rayDirection.m_82490_(-1.0D).m_82541_());
               if (age >= lifetimeTicks) {
                  addFrameImpactRunKnockback(target, runDirection, hitKnockback);
                  particlesUsed += spawnFrameImpactRunHitSpark(level, target, particleBudget - particlesUsed);
               } else {
                  // Distance shrinks by the step each tick: 4.5 at age 0, 2.25 at age 1, and
                  // arrival at age 2 with the defaults.
                  double distance = Math.max(0.0D, spacing - age * step);
                  spawnFrameImpactRunClone(level, living, target, ray, rayDirection, runDirection, distance,
                        cloneLifetime);
               }
            }
         }
         // Cursor and next start advance even for finished waves, so every call rebuilds the same
         // schedule.
         rayCursor = Math.floorMod(rayCursor + clonesPerStart, rays);
         int waveInterval = frameImpactRunWaveIntervalForProgress(data, progress);
         nextStart += waveInterval;
         waveIndex++;
      }
      return particlesUsed;
   }

   /**
    * Maps elapsed ticks to 0..1 over total-1 ticks, so the last tick of the span gives exactly 1;
    * a span of 1 or less is treated as 1.
    */
   private static double frameImpactFreezeProgress(int elapsed, int total) {
      int span = Math.max(1, total - 1);
      return Mth.m_14008_(elapsed / (double) span, 0.0D, 1.0D);
   }

   /**
    * Lanes ease quadratically from start to end and round up: start 1, end 5 at progress 0.5 gives
    * 1 + 4 × 0.25 = 2.
    */
   private static int frameImpactRunLanesForProgress(CompoundTag data, double progress, int rays) {
      int safeRays = Math.max(1, rays);
      int maxParallel = Math.min(safeRays, FRAME_IMPACT_RUN_LANES_MAX);
      int start = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactRunLanesStart"), 1, maxParallel);
      int end = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactRunLanesEnd"), start, maxParallel);
      double eased = progress * progress;
      double value = start + ((end - start) * eased);
      return Mth.m_14045_(Mth.m_14165_(value), 1, maxParallel);
   }

   /**
    * The interval eases quadratically from start down to end and rounds up: 7 to 2 at progress 0.5
    * gives 7 - 5 × 0.25 = 5.75, so 6 ticks.
    */
   private static int frameImpactRunWaveIntervalForProgress(CompoundTag data, double progress) {
      int start = Math.max(1, data.m_128451_("JJKU_FrameImpactRunWaveIntervalStart"));
      int end = Math.max(1, Math.min(start, data.m_128451_("JJKU_FrameImpactRunWaveIntervalEnd")));
      double eased = progress * progress;
      double interval = start + ((end - start) * eased);
      return Math.max(1, Mth.m_14165_(interval));
   }

   /**
    * Fits the authored phases into the freeze: if their sum fits, the leftover becomes clone
    * slack; otherwise all but one tick is shared out proportionally and the reserved tick is added
    * back to the finish, so the finish is never empty.
    */
   private static FrameImpactPhasePlan frameImpactPhasePlan(int duration) {
      int safeDuration = Math.max(1, duration);
      int baseFrame = limitlessInt("naoya.frame_impact.phase_frame_ticks", FRAME_IMPACT_PHASE_FRAME_TICKS, 0);
      int baseParticles = limitlessInt("naoya.frame_impact.phase_particles_ticks", FRAME_IMPACT_PHASE_PARTICLES_TICKS, 0);
      int baseRunway = limitlessInt("naoya.frame_impact.phase_rays_ticks", FRAME_IMPACT_PHASE_RAYS_TICKS, 0);
      int baseFinish = limitlessInt("naoya.frame_impact.phase_finish_ticks", FRAME_IMPACT_PHASE_FINISH_TICKS, 1);
      int configuredTotal = baseFrame + baseParticles + baseRunway + baseFinish;

      if (configuredTotal <= safeDuration) {
         int slack = safeDuration - configuredTotal;
         return new FrameImpactPhasePlan(baseFrame, baseParticles, baseRunway, slack, baseFinish);
      }

      // Example: 30 ticks with the 10, 12, 10, 12 defaults shares 29 ticks over 10, 12, 10, 11 and
      // yields 7, 8, 7 and a finish of 7 + 1 = 8, which totals 30.
      int authoredDuration = Math.max(0, safeDuration - 1);
      int[] scaled = scaleFrameImpactPhaseParts(authoredDuration, baseFrame, baseParticles, baseRunway,
            Math.max(0, baseFinish - 1));
      return new FrameImpactPhasePlan(scaled[0], scaled[1], scaled[2], 0, scaled[3] + 1);
   }

   /**
    * Scales parts to sum exactly to the target by largest remainder: floors first, then one extra
    * tick each to the largest fractional parts, ties going to the lowest index. A target of 0 or
    * all-zero parts give all zeros.
    */
   private static int[] scaleFrameImpactPhaseParts(int target, int... baseParts) {
      int[] scaled = new int[baseParts.length];
      if (target <= 0) {
         return scaled;
      }
      int total = 0;
      for (int value : baseParts) {
         total += Math.max(0, value);
      }
      if (total <= 0) {
         return scaled;
      }

      double multiplier = target / (double) total;
      double[] remainders = new double[baseParts.length];
      int assigned = 0;
      for (int i = 0; i < baseParts.length; i++) {
         double exact = Math.max(0, baseParts[i]) * multiplier;
         scaled[i] = Mth.m_14107_(exact);
         remainders[i] = exact - scaled[i];
         assigned += scaled[i];
      }

      while (assigned < target) {
         int best = 0;
         for (int i = 1; i < remainders.length; i++) {
            if (remainders[i] > remainders[best]) {
               best = i;
            }
         }
         scaled[best]++;
         // Marking a used remainder as -1 keeps one part from receiving two extra ticks.
         remainders[best] = -1.0D;
         assigned++;
      }

      return scaled;
   }

   /**
    * Reads the stored boundaries and clamps them into order: 0 ≤ frame end ≤ particles end ≤ run
    * end ≤ finish start ≤ total-1.
    */
   private static FrameImpactPhaseState frameImpactPhaseState(CompoundTag data, int total) {
      int safeTotal = Math.max(1, total);
      int frameEnd = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactPhaseFrameEnd"), 0, safeTotal);
      int particlesEnd = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactPhaseParticlesEnd"), frameEnd, safeTotal);
      int finishStart = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactPhaseFinishStart"), particlesEnd, safeTotal - 1);
      int runEnd = Mth.m_14045_(data.m_128451_("JJKU_FrameImpactPhaseRaysEnd"), particlesEnd, finishStart);
      return new FrameImpactPhaseState(frameEnd, particlesEnd, runEnd, finishStart);
   }

   /**
    * Begins the finish: the started flag is set first so the sequence keeps running after the
    * frame is released, then clones and invisibility go, the user is placed before the target, the
    * top-speed punch starts and the delayed hit is released.
    */
   private static void startFrameImpactFinale(ServerLevel level, LivingEntity living, LivingEntity target) {
      CompoundTag data = living.getPersistentData();
      data.m_128379_("JJKU_FrameImpactFinishStarted", true);
      cleanupProjectionClones(living, "frame_impact");
      releaseFrameImpactInvisibility(living);
      approachFrameImpactFinale(level, living, target);
      startFrameImpactTopSpeedPunch(living);
      releaseDelayedFrameImpact(target, living);
   }

   private static void approachFrameImpactFinale(ServerLevel level, LivingEntity living, LivingEntity target) {
      // Desired stand-off from the target, measured back along the stored hit direction.
      double desiredDistance = limitlessValue("naoya.frame_impact.finish_approach_distance", FRAME_IMPACT_FINISH_APPROACH_DISTANCE, 0.0D);
      Vec3 direction = storedFrameImpactHitDirection(living);
      if (direction.m_82556_() < 1.0E-8D) {
         direction = horizontalLookTo(living, target);
      }
      Vec3 destination = nn(target.m_20182_().m_82546_(direction.m_82541_().m_82490_(desiredDistance)));
      AABB destinationBox = living.m_20191_().m_82386_(
            destination.f_82479_ - living.m_20185_(),
            target.m_20186_() - living.m_20186_(),
            destination.f_82481_ - living.m_20189_());
      // If the stand-off is zero or the destination box collides, the user only turns to face the
      // target.
      if (desiredDistance <= 0.0D || !level.m_45756_(living, destinationBox)) {
         faceFrameImpactTarget(living, target);
      } else {
         moveFrameImpactUser(living, destination.f_82479_, target.m_20186_(), destination.f_82481_, target);
      }
      living.m_20256_(Vec3.f_82478_);
      living.f_19789_ = 0.0F;
      living.f_19864_ = true;
   }

   /**
    * Moves the user to the given point and turns it toward the target, keeping head and body yaw
    * in line.
    */
   private static void moveFrameImpactUser(LivingEntity living, double x, double y, double z, LivingEntity target) {
      // The rotation is computed from the destination's eye height, found by shifting the current
      // eye height by the vertical move.
      float[] rotation = frameImpactLookRotation(x, living.m_20188_() + (y - living.m_20186_()), z, target);
      // ServerPlayer instances are moved through a separate call that also takes the new rotation;
      // other entities get position and rotation set directly.
      if (living instanceof ServerPlayer) {
         ServerPlayer player = (ServerPlayer) living;
         player.f_8906_.m_9774_(x, y, z, rotation[0], rotation[1]);
      } else {
         living.m_6034_(x, y, z);
         living.m_146922_(rotation[0]);
         living.m_146926_(rotation[1]);
      }
      living.m_5616_(rotation[0]);
      living.m_5618_(rotation[0]);
   }

   /**
    * Turns in place to face the target; players also receive the rotation through the same call at
    * their current position.
    */
   private static void faceFrameImpactTarget(LivingEntity living, LivingEntity target) {
      float[] rotation = frameImpactLookRotation(living.m_20185_(), living.m_20188_(), living.m_20189_(), target);
      living.m_146922_(rotation[0]);
      living.m_146926_(rotation[1]);
      living.m_5616_(rotation[0]);
      living.m_5618_(rotation[0]);
      if (living instanceof ServerPlayer) {
         ServerPlayer player = (ServerPlayer) living;
         player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), rotation[0], rotation[1]);
      }
   }

   /**
    * Yaw and pitch in degrees toward a point at 55% of the target's height: yaw = atan2(dz, dx) -
    * 90, so a target due +Z gives 0 and one due +X gives -90; pitch is negative when aiming
    * upward.
    */
   private static float[] frameImpactLookRotation(double sourceX, double sourceEyeY, double sourceZ, LivingEntity target) {
      Vec3 aim = nn(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_()));
      Vec3 delta = nn(aim.m_82492_(sourceX, sourceEyeY, sourceZ));
      double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
      float yaw = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0D);
      float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizontal));
      return new float[] {yaw, pitch};
   }

   /**
    * Hands the finishing punch to the native skill system: sets the skill id, counters and a
    * launch power of look × 9 per axis, plus a cursed technique effect of Integer.MAX_VALUE
    * duration that releaseFrameImpactTopSpeedSkill later removes. Clients do nothing.
    */
   private static void startFrameImpactTopSpeedPunch(LivingEntity living) {
      if (living.m_9236_().m_5776_()) {
         return;
      }
      CompoundTag data = living.getPersistentData();
      Vec3 direction = nn(living.m_20154_());
      if (direction.m_82556_() < 1.0E-8D) {
         direction = horizontalLook(living);
      } else {
         direction = nn(direction.m_82541_());
      }
      data.m_128379_("JJKU_FrameImpactTopSpeedSkill", true);
      data.m_128347_("skill", FRAME_IMPACT_TOP_SPEED_NATIVE_SKILL);
      data.m_128347_("cnt10", 20.0D);
      data.m_128347_("cnt6", 5.0D);
      data.m_128379_("PRESS_Z", false);
      data.m_128347_("x_power", direction.f_82479_ * 9.0D);
      data.m_128347_("y_power", direction.f_82480_ * 9.0D);
      data.m_128347_("z_power", direction.f_82481_ * 9.0D);
      data.m_128347_("yaw", living.m_146908_());
      data.m_128347_("pitch", living.m_146909_());
      living.m_7292_(new MobEffectInstance(nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), Integer.MAX_VALUE, 0, false, false));
   }

   // Picks a step that is coprime with the ray count so each wave visits every ray.
   private static int frameImpactRayStep(int waveIndex, int rays) {
      // Trace with 8 rays: wave 0 starts from 2, made odd to 3, which is coprime with 8, so the
      // step is 3; wave 1 starts from 4, becomes 5, so the step is 5.
      int safeRays = Math.max(1, rays);
      int candidate = 1 + Math.floorMod((waveIndex * 2) + 1, Math.max(1, safeRays - 1));
      if ((candidate & 1) == 0) {
         candidate++;
      }
      candidate = Math.floorMod(candidate, safeRays);
      if (candidate == 0) {
         candidate = 1;
      }
      // Each failed candidate advances by 2 and wraps to 1 on 0; 1 is coprime with any count and
      // is also the final fallback.
      for (int i = 0; i < safeRays; i++) {
         if (gcd(candidate, safeRays) == 1) {
            return candidate;
         }
         candidate = Math.floorMod(candidate + 2, safeRays);
         if (candidate == 0) {
            candidate = 1;
         }
      }
      return 1;
   }

   /**
    * Euclid's algorithm on absolute values; the result is at least 1, so gcd(0, 0) gives 1.
    */
   private static int gcd(int a, int b) {
      int x = Math.abs(a);
      int y = Math.abs(b);
      while (y != 0) {
         int t = x % y;
         x = y;
         y = t;
      }
      return Math.max(1, x);
   }

	/**
	 * Spawns a run-through clone on its ray lane around the target, facing along the run direction.
	 */
	private static void spawnFrameImpactRunClone(ServerLevel level, LivingEntity user, LivingEntity target, int ray, Vec3 rayDirection, Vec3 runDirection, double distance, int lifetime) {
		//Offsets the clone from the target along its ray lane.
		Vec3 offsetPosition = nn(target.m_20182_().m_82549_(rayDirection.m_82490_(distance)));
		double horizontalLength = Math.sqrt(runDirection.f_82479_ * runDirection.f_82479_ + runDirection.f_82481_ * runDirection.f_82481_);
		// Yaw follows the run direction, so the clone faces the target it is running into.
		float cloneYaw = (float)(Math.toDegrees(Math.atan2(runDirection.f_82481_, runDirection.f_82479_)) - 90.0);
		float clonePitch = (float)(-Math.toDegrees(Math.atan2(runDirection.f_82480_, horizontalLength)));
		spawnProjectionClone(level, user, offsetPosition, ray, lifetime, "frame_impact", cloneYaw, clonePitch);
	}

	/**
	 * Adds run-direction knockback to the target's pending framed impact knockback, capped in length.
	 */
	private static void addFrameImpactRunKnockback(LivingEntity target, Vec3 runDirection, double baseStrength) {
		// Adds only while the delayed hit is still pending; with zero strength or a zero direction
		// nothing changes.
		if (baseStrength <= 0.0 || !target.getPersistentData().m_128441_("JJKU_FramedImpactDamage") || runDirection.m_82556_() < 1.0E-8) {
			return;
		}
		Vec3 existing = nn(new Vec3(target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackX"), target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackY"), target.getPersistentData().m_128459_("JJKU_FramedImpactKnockbackZ")));
		Vec3 added = nn(existing.m_82549_(runDirection.m_82541_().m_82490_(baseStrength)));
		// The sum is capped at the length of the largest delayed knockback: with cap 2.5 that is
		// sqrt(3.625² + 0.625²) ≈ 3.68.
		double cap = Math.max(1.0, limitlessValue("naoya.frame_impact.knockback_multiplier_cap", FRAME_IMPACT_KNOCKBACK_MULTIPLIER_CAP, 1.0));
		double maxHorizontal = FRAME_IMPACT_BASE_KNOCKBACK * cap;
		double maxVertical = FRAME_IMPACT_VERTICAL_KNOCKBACK * cap;
		double maxLength = Math.sqrt(maxHorizontal * maxHorizontal + maxVertical * maxVertical);
		if (added.m_82553_() > maxLength) {
			added = nn(added.m_82541_().m_82490_(maxLength));
		}
		target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackX", added.f_82479_);
		target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackY", added.f_82480_);
		target.getPersistentData().m_128347_("JJKU_FramedImpactKnockbackZ", added.f_82481_);
	}

	/**
	 * Sends one cheap dash spark at a run-through target impact pulse.
	 */
	private static int spawnFrameImpactRunHitSpark(ServerLevel level, LivingEntity target, int role) {
		// Spends one particle when the budget argument is positive and reports the count used.
		if (role <= 0) {
			return 0;
		}
		double y = target.m_20186_() + target.m_20206_() * 0.58;
		level.m_8767_(nn(JujutsucraftaddonModParticleTypes.DASH_1.get()), target.m_20185_(), y, target.m_20189_(), 1, 0.12, 0.1, 0.12, 0.01);
		return 1;
	}

	/**
	 * Draws the center vortex around the target with a capped particle budget.
	 */
	private static int spawnFrameImpactVortex(ServerLevel level, LivingEntity target, double radius, double speed, int role) {
		// The budget is clamped to 0..20 and passed down so each part draws only from what is
		// left.
		int budget = Mth.m_14045_(role, 0, 20);
		if (budget <= 0) {
			return 0;
		}
		Vec3 center = nn(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.58, target.m_20189_()));
		// The phase grows with game time, so the rings rotate; the second ring turns the other way
		// at 1.17 times the rate with a fixed offset.
		double phase = level.m_46467_() * speed;
		Vec3 spinA = nn(new Vec3(Math.cos(phase), 0.0, Math.sin(phase)));
		Vec3 spinB = nn(new Vec3(Math.cos(-phase * 1.17 + 1.0471975511965976), 0.0, Math.sin(-phase * 1.17 + 1.0471975511965976)));
		int used = 0;
		used += spawnFrameImpactVortexRing(level, center, radius, -0.06, spinA, budget - used);
		used += spawnFrameImpactVortexRing(level, center, radius * 0.76, 0.18, spinB, budget - used);
		used += spawnFrameImpactVortexBlueTrace(level, center, radius * 0.9, 0.07, spinA, 1, budget - used);
		used += spawnFrameImpactVortexBlueTrace(level, center, radius * 0.62, 0.23, spinB, 4, budget - used);
		// The ground ring is added only every third game tick.
		if (level.m_46467_() % 3L == 0L) {
			used += spawnFrameImpactTopSpeedGroundRing(level, target, radius, phase, budget - used);
		}
		return used;
	}

	/**
	 * Draws a thin configured ground ring for the top-speed presentation.
	 */
	private static int spawnFrameImpactTopSpeedGroundRing(ServerLevel level, LivingEntity target, double radius, double phase, int role) {
		int budget = Mth.m_14045_(role, 0, 20);
		// The ring's particle count comes from configuration, floored and then clamped to the
		// budget.
		int configuredParticles = Mth.m_14107_(limitlessValue("naoya.frame_impact.top_speed_particles", FRAME_IMPACT_TOP_SPEED_PARTICLE_COUNT, 0.0));
		int particles = Mth.m_14045_(configuredParticles, 0, budget);
		if (particles <= 0) {
			return 0;
		}
		// Height above the target's feet is limited to 0..3 blocks.
		double configuredSurfaceOffset = Mth.m_14008_(limitlessValue("naoya.frame_impact.top_speed_ring_height", FRAME_IMPACT_TOP_SPEED_RING_HEIGHT, 0.0), 0.0, 3.0);
		double ringRadius = Math.max(0.1, radius * FRAME_IMPACT_TOP_SPEED_RADIUS_FACTOR);
		double y = target.m_20186_() + configuredSurfaceOffset;
		for (int i = 0; i < particles; i++) {
			double angle = phase + (Math.PI * 2.0) * i / particles;
			double x = target.m_20185_() + Math.cos(angle) * ringRadius;
			double z = target.m_20189_() + Math.sin(angle) * ringRadius;
			level.m_8767_(nn(ParticleTypes.f_123796_), x, y, z, 1, 0.015, 0.0, 0.015, 0.04);
		}
		return particles;
	}

	/**
	 * Spawns up to three dash particles in a rotating ring around the vortex center.
	 */
	private static int spawnFrameImpactVortexRing(ServerLevel level, Vec3 center, double radius, double yOffset, Vec3 spin, int role) {
		int spawned = 0;
		int clusters = 3;
		// Draws up to three evenly spaced clusters, stopping once the budget is spent.
		for (int clusterIndex = 0; clusterIndex < clusters && spawned < role; clusterIndex++) {
			Vec3 tangent = frameImpactVortexDirection(clusterIndex, clusters, spin);
			double x = center.f_82479_ + tangent.f_82479_ * radius;
			double z = center.f_82481_ + tangent.f_82481_ * radius;
			level.m_8767_(nn(JujutsucraftaddonModParticleTypes.DASH_1.get()), x, center.f_82480_ + yOffset, z, 1, 0.02, 0.02, 0.02, 0.0);
			spawned++;
		}
		return spawned;
	}

	/**
	 * Spawns a single blue trace particle on the vortex at the given ray.
	 */
	private static int spawnFrameImpactVortexBlueTrace(ServerLevel level, Vec3 center, double radius, double yOffset, Vec3 spin, int clusterIndex, int role) {
		if (role <= 0) {
			return 0;
		}
		// Places one particle at the given index of six evenly spaced directions.
		Vec3 tangent = frameImpactVortexDirection(clusterIndex, 6, spin);
		double x = center.f_82479_ + tangent.f_82479_ * radius;
		double z = center.f_82481_ + tangent.f_82481_ * radius;
		level.m_8767_(nn(JujutsucraftaddonModParticleTypes.BLUEE.get()), x, center.f_82480_ + yOffset, z, 1, 0.015, 0.015, 0.015, 0.0);
		return 1;
	}

	/**
	 * Converts shared ray geometry to a horizontal tangent direction for the vortex presentation.
	 */
	private static Vec3 frameImpactVortexDirection(int index, int rays, Vec3 spin) {
		// Reuses the ray layout with the spin vector as the base angle, then drops the vertical
		// tilt.
		Vec3 ray = frameImpactRayDirection(index, rays, spin);
		Vec3 horizontal = nn(new Vec3(ray.f_82479_, 0.0, ray.f_82481_));
		return horizontal.m_82556_() < 1.0E-8 ? horizontalLookFromAngle(spin) : nn(horizontal.m_82541_());
	}

	/**
	 * Returns the normalized horizontal part of a direction, or +X when it has none.
	 */
	private static Vec3 horizontalLookFromAngle(Vec3 direction) {
		Vec3 horizontal = nn(new Vec3(direction.f_82479_, 0.0, direction.f_82481_));
		return horizontal.m_82556_() < 1.0E-8 ? nn(new Vec3(1.0, 0.0, 0.0)) : nn(horizontal.m_82541_());
	}

	/**
	 * Returns the stored horizontal clone direction, falling back to the user's horizontal look.
	 */
	private static Vec3 storedFrameImpactHitDirection(LivingEntity user) {
		Vec3 storedHitDirection = nn(new Vec3(user.getPersistentData().m_128459_("JJKU_FrameImpactCloneDirectionX"), 0.0, user.getPersistentData().m_128459_("JJKU_FrameImpactCloneDirectionZ")));
		if (storedHitDirection.m_82556_() < 1.0E-8) {
			return horizontalLook(user);
		}
		return nn(storedHitDirection.m_82541_());
	}

	/**
	 * Distributes projected rays around the locked look direction.
	 */
	private static Vec3 frameImpactRayDirection(int ray, int rays, Vec3 hitDirection) {
		// Rays are evenly spaced from the lock angle, 45° apart for 8 rays. The vertical part
		// cycles -0.1, 0, +0.1 by ray index mod 3 before normalising, so neighbouring rays tilt
		// differently.
		Vec3 lock = hitDirection.m_82556_() < 1.0E-8 ? nn(new Vec3(1.0, 0.0, 0.0)) : nn(hitDirection.m_82541_());
		double baseAngle = Math.atan2(lock.f_82481_, lock.f_82479_);
		double angle = baseAngle + (Math.PI * 2.0) * ray / Math.max(1, rays);
		double vertical = ((ray % 3) - 1) * 0.10;
		return nn(new Vec3(Math.cos(angle), vertical, Math.sin(angle)).m_82541_());
	}

	/**
	 * Spawns one of the frame impact sequence clones facing the target.
	 */
	private static void spawnFrameImpactSequenceClone(ServerLevel level, LivingEntity user, LivingEntity target, int ray, int rays, double distance, int lifetime) {
		Vec3 lock = nn(new Vec3(user.getPersistentData().m_128459_("JJKU_FrameImpactCloneDirectionX"), 0.0, user.getPersistentData().m_128459_("JJKU_FrameImpactCloneDirectionZ")));
		if (lock.m_82556_() < 1.0E-8) {
			lock = horizontalLook(user);
		} else {
			lock = nn(lock.m_82541_());
		}
		Vec3 direction = frameImpactRayDirection(ray, Math.max(1, rays), lock);
		//Offsets the clone from the target along its ray lane.
		Vec3 offsetPosition = nn(target.m_20182_().m_82549_(direction.m_82490_(distance)));
		double dx = target.m_20185_() - offsetPosition.f_82479_;
		double dz = target.m_20189_() - offsetPosition.f_82481_;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		double dy = target.m_20186_() + target.m_20206_() * 0.5 - (offsetPosition.f_82480_ + user.m_20206_() * 0.5);
		float cloneYaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
		float clonePitch = (float)(-Math.toDegrees(Math.atan2(dy, horizontal)));
		spawnProjectionClone(level, user, offsetPosition, ray, lifetime, "frame_impact", cloneYaw, clonePitch);
	}

	/**
	 * Gives the user a hidden invisibility effect when none is active and records that this ability owns it.
	 */
	private static void applyFrameImpactInvisibility(LivingEntity user, int durationTicks) {
		// Server only; earlier ownership keys are dropped first so a stale expiry cannot be used
		// later.
		if (user.m_9236_().m_5776_()) {
			return;
		}
		CompoundTag tag = user.getPersistentData();
		tag.m_128473_("JJKU_FrameImpactOwnInvisibility");
		tag.m_128473_("JJKU_FrameImpactInvisibilityExpiry");
		MobEffectInstance existing = user.m_21124_(nn(MobEffects.f_19609_));
		int duration = Math.max(1, durationTicks);
		// Invisibility is added only when none is present, so an invisibility from elsewhere is
		// never claimed or later removed.
		if (existing == null && user.m_7292_(new MobEffectInstance(nn(MobEffects.f_19609_), duration, 0, false, false, false))) {
			tag.m_128379_("JJKU_FrameImpactOwnInvisibility", true);
			tag.m_128356_("JJKU_FrameImpactInvisibilityExpiry", user.m_9236_().m_46467_() + duration);
		}
	}

	/**
	 * Removes the invisibility only if it still looks like the one this ability applied.
	 */
	private static void releaseFrameImpactInvisibility(LivingEntity user) {
		if (user.getPersistentData().m_128471_("JJKU_FrameImpactOwnInvisibility")) {
			MobEffectInstance current = user.m_21124_(nn(MobEffects.f_19609_));
			long remaining = Math.max(0L, user.getPersistentData().m_128454_("JJKU_FrameImpactInvisibilityExpiry") - user.m_9236_().m_46467_());
			// Removed only when the amplifier is 0 and the remaining duration is not longer than
			// recorded plus one tick; a stronger or extended invisibility is kept.
			if (current != null && current.m_19564_() == 0 && current.m_19557_() <= remaining + 1L) {
				user.m_21195_(nn(MobEffects.f_19609_));
			}
		}
		user.getPersistentData().m_128473_("JJKU_FrameImpactOwnInvisibility");
		user.getPersistentData().m_128473_("JJKU_FrameImpactInvisibilityExpiry");
	}

	/**
	 * Stops pending frame impact work and removes clones that were already registered.
	 */
	private static void stopFrameImpact(LivingEntity user) {
		stopFrameImpact(user, true);
	}

	/**
	 * Stops frame impact work while optionally preserving the active top-speed skill state.
	 */
	private static void stopFrameImpact(LivingEntity user, boolean clearTopSpeedSkill) {
		// Read before the keys go, so velocity is zeroed only when a windup, dash or sequence was
		// actually stopped.
		boolean wasActive = user.getPersistentData().m_128451_("JJKU_FrameImpactTicks") > 0 || user.getPersistentData().m_128451_("JJKU_FrameImpactWindupTicks") > 0 || user.getPersistentData().m_128451_("JJKU_FrameImpactSequenceTicks") > 0;
		user.getPersistentData().m_128473_("JJKU_FrameImpactWindupTicks");
		user.getPersistentData().m_128473_("JJKU_FrameImpactTicks");
		user.getPersistentData().m_128473_("JJKU_FrameImpactTarget");
		user.getPersistentData().m_128473_("JJKU_FrameImpactDirectionX");
		user.getPersistentData().m_128473_("JJKU_FrameImpactDirectionZ");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPreviousX");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPreviousY");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPreviousZ");
		user.getPersistentData().m_128473_("JJKU_FrameImpactDistance");
		user.getPersistentData().m_128473_("JJKU_FrameImpactBaseDamage");
		user.getPersistentData().m_128473_("JJKU_FrameImpactSequenceTicks");
		user.getPersistentData().m_128473_("JJKU_FrameImpactSequenceTotalTicks");
		user.getPersistentData().m_128473_("JJKU_FrameImpactSequenceTarget");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneDirectionX");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneDirectionZ");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneNextIndex");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneNextTick");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneCount");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneInterval");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneSpacing");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRayCount");
		user.getPersistentData().m_128473_("JJKU_FrameImpactStacksSnapshot");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunStep");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunLanesStart");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunLanesEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunWaveIntervalStart");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunWaveIntervalEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunCloneLifetime");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRunCloneKnockback");
		user.getPersistentData().m_128473_("JJKU_FrameImpactBurstRefreshInterval");
		user.getPersistentData().m_128473_("JJKU_FrameImpactVortexRadius");
		user.getPersistentData().m_128473_("JJKU_FrameImpactVortexSpeed");
		user.getPersistentData().m_128473_("JJKU_FrameImpactVortexInterval");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPhaseFrameEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPhaseParticlesEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPhaseRaysEnd");
		user.getPersistentData().m_128473_("JJKU_FrameImpactPhaseFinishStart");
		user.getPersistentData().m_128473_("JJKU_FrameImpactRaysStarted");
		user.getPersistentData().m_128473_("JJKU_FrameImpactFinishStarted");
		// Runs while the cleanup deadline key still exists, because cleanupProjectionClones skips
		// its scan when no map has entries and no deadline is pending.
		cleanupProjectionClones(user, "frame_impact");
		user.getPersistentData().m_128473_("JJKU_FrameImpactCloneCleanup");
		releaseFrameImpactInvisibility(user);
		if (clearTopSpeedSkill) {
			releaseFrameImpactTopSpeedSkill(user);
		}
		if (wasActive) {
			user.m_20256_(Vec3.f_82478_);
			user.f_19864_ = true;
		}
	}

	/**
	 * Keeps the top-speed skill state active only for valid infused domains and cursed technique state.
	 */
	private static void tickFrameImpactTopSpeedSkill(LivingEntity user) {
		// Keeps the flag only while the native skill and its cursed technique effect are still
		// those the finale set; an invalid user releases them, and if something else replaced them
		// only the flag is dropped.
		CompoundTag tag = user.getPersistentData();
		if (!tag.m_128471_("JJKU_FrameImpactTopSpeedSkill")) {
			return;
		}
		if (user.m_9236_().m_5776_()) {
			return;
		}
		if (!user.m_6084_() || !isProjectionUser(user) || !isInfusedDomain(user) || user.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()))) {
			releaseFrameImpactTopSpeedSkill(user);
			return;
		}
		if (tag.m_128459_("skill") != FRAME_IMPACT_TOP_SPEED_NATIVE_SKILL || !user.m_21023_(nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))) {
			tag.m_128473_("JJKU_FrameImpactTopSpeedSkill");
		}
	}

	/**
	 * Clears the top-speed skill id and its cursed technique effect when this ability set them.
	 */
	private static void releaseFrameImpactTopSpeedSkill(LivingEntity user) {
		CompoundTag tag = user.getPersistentData();
		// The skill is reset and the effect removed only while the skill still holds the top-speed
		// value, so a skill started later is left running.
		if (tag.m_128471_("JJKU_FrameImpactTopSpeedSkill") && tag.m_128459_("skill") == FRAME_IMPACT_TOP_SPEED_NATIVE_SKILL) {
			tag.m_128347_("skill", 0.0);
			if (!user.m_9236_().m_5776_()) {
				user.m_21195_(nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
			}
		}
		tag.m_128473_("JJKU_FrameImpactTopSpeedSkill");
	}

	/**
	 * Begins a Frame Dash charge: with the gates, the recharge time and enough energy, it records
	 * charge state, the dimension and a clone cleanup deadline. Nothing is charged yet;
	 * releaseFrameDash checks the energy again and pays.
	 */
	public static boolean performFrameDash(LevelAccessor world, LivingEntity user) {
		if (!(world instanceof ServerLevel level) || !(user instanceof ServerPlayer player)) {
			return false;
		}
		//Frame dash needs an infused projection domain, no instability and no other projection action running.
		if (!isProjectionUser(player) || !isInfusedDomain(player) || player.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get())) || hasActiveProjectionAction(player)) {
			return false;
		}
		long now = level.m_46467_();
		// JJKU_FrameDashReadyAt is a game time written on release; it gates recasts independently
		// of the cooldown effects.
		if (now < player.getPersistentData().m_128454_("JJKU_FrameDashReadyAt")) {
			player.m_5661_(Component.m_237113_("Frame Dash is still recharging"), true);
			return false;
		}
		double cost = FRAME_DASH_CE_COST * GameChangeManager.getCECostMult("naoya_frame_dash");
		if (!hasEnoughCE(player, cost)) {
			return false;
		}
		//Clear leftover frame dash clones before a new charge starts.
		cleanupProjectionClones(player, "frame_dash");
		//Clones are cleaned up 40 ticks after the longest possible charge.
		int maxChargeTicks = limitlessInt("naoya.frame_dash.max_charge_ticks", FRAME_DASH_MAX_CHARGE_TICKS, 1);
		//Starts charge tracking for this dash.
		player.getPersistentData().m_128379_("JJKU_FrameDashChargeActive", true);
		player.getPersistentData().m_128405_("JJKU_FrameDashChargeTicks", 0);
		player.getPersistentData().m_128405_("JJKU_FrameDashChargeCloneCount", 0);
		// The stored dimension id lets tickFrameDashCharge cancel the charge after a dimension
		// change.
		player.getPersistentData().m_128359_("JJKU_FrameDashChargeDimension", level.m_46472_().m_135782_().toString());
		player.getPersistentData().m_128356_("JJKU_FrameDashCloneCleanup", now + maxChargeTicks + 40L);
		level.m_8767_(nn(ParticleTypes.f_123796_), player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(), 4, 0.08, 0.04, 0.08, 0.01);
		return true;
	}


    /**
     * Releases a charge into the dash: after revalidating state, recharge time, cooldown effects
     * and energy, it scales power by the charge, hands the launch to the native skill, charges
     * cost and cooldown, and shortens the combat lock.
     */
    public static boolean releaseFrameDash(LivingEntity user) {
        if (!(user instanceof ServerPlayer serverPlayer)
                || !(serverPlayer.m_9236_() instanceof ServerLevel level)) return false;
        if (!isFrameDashChargeActive(serverPlayer)) return false;
        if (!serverPlayer.m_6084_()
                || !isProjectionUser(serverPlayer)
                || !isInfusedDomain(serverPlayer)
                || serverPlayer.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()))) {
            resetFrameDashCharge(serverPlayer);
            return false;
        }
        long now = level.m_46467_();
        if (now < serverPlayer.getPersistentData()
                .m_128454_("JJKU_FrameDashReadyAt")) {
            resetFrameDashCharge(serverPlayer);
            serverPlayer.m_5661_(Component.m_237113_("Frame Dash is still recharging"), true);
            return false;
        }
        if (serverPlayer.m_21023_(nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()))
                || serverPlayer.m_21023_(nn(
                JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))) {
            resetFrameDashCharge(serverPlayer);
            return false;
        }
        double ce = FRAME_DASH_CE_COST * GameChangeManager.getCECostMult("naoya_frame_dash");
        if (!hasEnoughCE(serverPlayer, ce)) {
            resetFrameDashCharge(serverPlayer);
            return false;
        }
        int maxCharge = limitlessInt("naoya.frame_dash.max_charge_ticks", FRAME_DASH_MAX_CHARGE_TICKS, 1);
        int charge = Mth.m_14045_(serverPlayer.getPersistentData()
                .m_128451_("JJKU_FrameDashChargeTicks"), 0, maxCharge);
        // Charge fraction times the scale gives the multiplier: 20 of 40 ticks gives 1 + 0.5 × 30
        // = 16, so each power axis becomes look × 3 × 16 = look × 48.
        double chargeAmount = Mth.m_14008_(charge / (double) maxCharge, 0.0, 1.0);
        double maxTakaba = limitlessValue("naoya.frame_dash.kick_charge_scale", FRAME_DASH_KICK_CHARGE_SCALE, 0.0);
        double takabaMultiplier = Mth.m_14008_(1.0 + chargeAmount * maxTakaba, 1.0,
                1.0 + maxTakaba);
        int cooldown = Math.max(1, Math.round(FRAME_DASH_COOLDOWN_TICKS
                * GameChangeManager.getCooldownMult("naoya_frame_dash")));
        Vec3 look = frameDashLook(serverPlayer);
        // The charge reset and the dash stop both clear "skill" when it holds the dash value, so
        // any earlier dash state ends before the new skill value is written.
        resetFrameDashCharge(serverPlayer);
        stopFrameDash(serverPlayer);
        serverPlayer.getPersistentData().m_128347_("skill", FRAME_DASH_NATIVE_SKILL);
        serverPlayer.m_7292_(new MobEffectInstance(
                nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()),
                Integer.MAX_VALUE, 0, false, false));
        serverPlayer.getPersistentData().m_128347_("cnt1", 5.0);
        serverPlayer.getPersistentData().m_128347_("cnt6", takabaMultiplier);
        serverPlayer.getPersistentData().m_128347_("x_power",
                look.f_82479_ * 3.0 * takabaMultiplier);
        serverPlayer.getPersistentData().m_128347_("y_power",
                look.f_82480_ * 3.0 * takabaMultiplier);
        serverPlayer.getPersistentData().m_128347_("z_power",
                look.f_82481_ * 3.0 * takabaMultiplier);
        serverPlayer.getPersistentData().m_128347_("yaw", serverPlayer.m_146908_());
        serverPlayer.getPersistentData().m_128347_("pitch", serverPlayer.m_146909_());
        // Applies both cooldown effects and the cost, then replaces the combat cooldown with a
        // 12-tick one; the technique cooldown effect and the ready-at time keep the full length.
        applyCooldown(serverPlayer, cooldown, ce);
        syncFrameDashCombatLock(serverPlayer, FRAME_DASH_KICK_ATTACK_TICKS);
        serverPlayer.getPersistentData().m_128356_("JJKU_FrameDashReadyAt",
                now + cooldown);
        playCastEffects(level, serverPlayer, nn(SoundEvents.f_12317_));
        level.m_5594_(null, serverPlayer.m_20183_(),
                nn(SoundEvents.f_11932_), SoundSource.PLAYERS, 0.6F, 1.6F);
        grantFrameStack(serverPlayer);
        return true;
    }

    public static boolean isFrameDashChargeActive(LivingEntity living) {
        return living != null
                && living.m_6084_()
                && living.getPersistentData().m_128471_("JJKU_FrameDashChargeActive");
    }

    /**
     * Clears every charge key and the cleanup deadline, resets "skill" if it holds the dash value,
     * and removes charge clones on the server.
     */
    public static void resetFrameDashCharge(LivingEntity user) {
        if (user == null) return;
        user.getPersistentData().m_128473_("JJKU_FrameDashChargeActive");
        user.getPersistentData().m_128473_("JJKU_FrameDashChargeTicks");
        user.getPersistentData().m_128473_("JJKU_FrameDashChargeCloneCount");
        user.getPersistentData().m_128473_("JJKU_FrameDashChargeDimension");
        user.getPersistentData().m_128473_("JJKU_FrameDashCloneCleanup");
        if (user.getPersistentData().m_128459_("skill") == FRAME_DASH_NATIVE_SKILL) {
            user.getPersistentData().m_128347_("skill", 0.0);
        }
        if (!user.m_9236_().m_5776_()) {
            cleanupProjectionClones(user, "frame_dash");
        }
    }

    /**
     * Adds one charge tick up to the cap and lines the clones up; cancels the charge when the user
     * dies, loses the technique or domain, becomes unstable or changes dimension.
     */
    private static void tickFrameDashCharge(LivingEntity user) {
        if (!isFrameDashChargeActive(user)) return;
        if (user.m_9236_().m_5776_()) return;
        String chargeDimension = safeString(user.getPersistentData()
                .m_128461_("JJKU_FrameDashChargeDimension"));
        // The charge is cancelled once the user leaves the dimension it was started in
        if (!user.m_6084_()
                || !isProjectionUser(user)
                || !isInfusedDomain(user)
                || user.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()))
                || !chargeDimension.equals(user.m_9236_().m_46472_().m_135782_().toString())) {
            resetFrameDashCharge(user);
            return;
        }
        int maxCharge = limitlessInt("naoya.frame_dash.max_charge_ticks", FRAME_DASH_MAX_CHARGE_TICKS, 1);
        int charge = Math.min(maxCharge, Math.max(0, user.getPersistentData()
                .m_128451_("JJKU_FrameDashChargeTicks")) + 1);
        user.getPersistentData().m_128405_("JJKU_FrameDashChargeTicks", charge);
        if (user.m_9236_() instanceof ServerLevel level) {
            updateFrameDashChargeClones(level, user, charge, maxCharge);
        }
    }

    /**
     * Keeps the charge clones in step: spawns missing slots, then places each at (slot + 1) ×
     * spacing along the full look direction, faces it the same way and pushes its expiry and the
     * cleanup deadline 40 ticks ahead.
     */
    private static void updateFrameDashChargeClones(ServerLevel level, LivingEntity user,
                                                    int charge, int maxCharge) {
        int maxClones = limitlessInt("naoya.frame_dash.charge_clone_max", FRAME_DASH_CHARGE_CLONE_MAX, 0);
        if (maxClones <= 0) return;
        int interval = limitlessInt("naoya.frame_dash.charge_clone_interval_ticks", FRAME_DASH_CHARGE_CLONE_INTERVAL_TICKS, 1);
        // Clones due = charge / interval, capped at the maximum: charge 17 with interval 8 gives
        // 2.
        int targetClones = Math.min(maxClones, charge / interval);
        int currentClones = Math.max(0, user.getPersistentData()
                .m_128451_("JJKU_FrameDashChargeCloneCount"));
        if (targetClones > currentClones) {
            // This spawn lifetime is overwritten in the same call by the 40-tick expiry refresh
            // below.
            int lifetime = Math.max(40, maxCharge + 12 + 40);
            for (int slot = currentClones; slot < targetClones; slot++) {
                spawnProjectionClone(level, user, user.m_20182_(), slot, lifetime,
                        "frame_dash");
            }
            user.getPersistentData().m_128405_("JJKU_FrameDashChargeCloneCount", targetClones);
        }
        List<EntityProjectionSorceryEntity> clones = getOwnedFrameDashClones(user);
        if (clones.isEmpty()) return;
        clones.sort(Comparator.comparingInt(clone ->
                clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot")));
        Vec3 look = frameDashLook(user);
        Vec3 horizontal = nn(new Vec3(look.f_82479_, 0.0, look.f_82481_));
        if (horizontal.m_82556_() < 1.0E-8) {
            horizontal = horizontalLook(user);
        } else {
            horizontal = nn(horizontal.m_82541_());
        }
        double spacing = limitlessValue("naoya.frame_dash.charge_clone_spacing", FRAME_DASH_CHARGE_CLONE_SPACING, 0.1);
        float yaw = (float) (Math.toDegrees(Math.atan2(horizontal.f_82481_, horizontal.f_82479_)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(look.f_82480_, -1.0, 1.0)));
        long expiresAt = level.m_46467_() + FRAME_DASH_CHARGE_CLONE_REFRESH_TICKS;
        // Line the clones up in front of the user along the look direction, one per slot
        for (EntityProjectionSorceryEntity clone : clones) {
            int slot = Math.max(0, clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
            // Slots past the due count, left over after a config change, are discarded.
            if (slot >= targetClones) {
                discardProjectionClone(clone);
                continue;
            }
            Vec3 position = nn(user.m_20182_().m_82549_(look.m_82490_((slot + 1) * spacing)));
            clone.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
            clone.m_146922_(yaw);
            clone.m_146926_(pitch);
            clone.m_5616_(yaw);
            clone.m_5618_(yaw);
            clone.f_19864_ = true;
            clone.getPersistentData().m_128356_("JJKU_LimitlessAccelerationExpire", expiresAt);
        }
        user.getPersistentData().m_128356_("JJKU_FrameDashCloneCleanup", expiresAt);
    }

    /**
     * Ends the dash skill once the user dies, loses the technique or domain, or becomes unstable.
     */
    private static void tickFrameDash(LivingEntity user) {
        if (user.getPersistentData().m_128459_("skill") != FRAME_DASH_NATIVE_SKILL) return;
        if (user.m_9236_().m_5776_()) return;

        if (!user.m_6084_() || !isProjectionUser(user)
                || !isInfusedDomain(user)
                || user.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()))) {
            stopFrameDash(user);
        }
    }

    /**
     * Resets "skill" only when it still holds the Frame Dash value.
     */
    private static void stopFrameDash(LivingEntity user) {
        if (user == null || user.getPersistentData().m_128459_("skill") != FRAME_DASH_NATIVE_SKILL) return;
        user.getPersistentData().m_128347_("skill", 0.0);
    }

    /**
     * Starts Back Push Punch: with the move selected, gates passed and no native skill running, it
     * finds a visible target on the look ray, freezes it with a tracked frame, fixes damage,
     * stores the backstep path and begins the 7-tick backstep.
     */
    public static boolean performBackPushPunch(LevelAccessor world, LivingEntity user) {
        if (!(world instanceof ServerLevel level)) return false;
        if (!(user instanceof ServerPlayer serverPlayer)) return false;

        if (!isBackPushPunchSelected(serverPlayer)
                || !isInfusedDomain(serverPlayer)
                || hasTechniqueCooldown(serverPlayer)
                || hasActiveProjectionAction(serverPlayer)) {
            return false;
        }
        // A running native skill with a non-zero id blocks the cast.
        if (serverPlayer.m_21023_(nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
                && serverPlayer.getPersistentData().m_128459_("skill") != 0.0) {
            return false;
        }

        double range = getBackPushTargetRange();
        LivingEntity target = findBackPushLookTarget(serverPlayer, range);
        if (target == null || !JJKURTargeting.hasLineOfSight(serverPlayer, target)) return false;

        double ce = BACK_PUSH_CE_COST * GameChangeManager.getCECostMult("naoya_back_push_punch");
        if (!hasEnoughCE(serverPlayer, ce)) return false;

        // Any previous frame from this user is discarded and untracked before the new one.
        discardTrackedBackPushFrame(serverPlayer);
        int frameDuration = limitlessInt("naoya.back_push.frame_duration_ticks", BACK_PUSH_FRAME_DURATION_TICKS, 1);
        FrameEntity frame = spawnProjectionFrame(level, target, frameDuration);
        if (frame == null) return false;
        frame.getPersistentData().m_128359_("JJKU_BackPushFrameOwner", serverPlayer.m_20149_());
        serverPlayer.getPersistentData().m_128359_("JJKU_BackPushFrame", frame.m_20149_());
        serverPlayer.getPersistentData().m_128359_("JJKU_BackPushFrameTarget", target.m_20149_());
        // The target keeps an owner-to-frame map so discardBackPushFramesTargeting can find frames
        // aimed at it.
        trackBackPushFrameOnTarget(target, serverPlayer.m_20149_(), frame.m_20149_());
        // Damage is fixed at cast time from grade and rebirth level.
        configureBackPushDamage(serverPlayer);

        // The user first steps back from the framed target, then dashes at it (phase 1, then phase 2)
        Vec3 backward = nn(horizontalLook(serverPlayer).m_82490_(-1.0));
        double requestedDistance = limitlessValue("naoya.back_push.backstep_distance", BACK_PUSH_BACKSTEP_DISTANCE, 0.0);
        Vec3 start = nn(serverPlayer.m_20182_());
        // The anchor is the farthest free point, up to the backstep distance, directly behind the
        // user's horizontal look.
        Vec3 anchor = findSafeBackstepDestination(level, serverPlayer, backward, requestedDistance);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushStartX", start.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushStartY", start.f_82480_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushStartZ", start.f_82481_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushAnchorX", anchor.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushAnchorY", anchor.f_82480_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushAnchorZ", anchor.f_82481_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushTrailDistance", 0.0);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousX", start.f_82479_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousY", start.f_82480_);
        serverPlayer.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousZ", start.f_82481_);
        serverPlayer.getPersistentData().m_128405_("JJKU_BackPushPhase", BACK_PUSH_PHASE_BACKSTEP);
        // Backstep length in ticks; advanceBackPushBackstep uses the same 7 to compute progress.
        serverPlayer.getPersistentData().m_128405_("JJKU_BackPushTicks", 7);
        serverPlayer.m_20256_(Vec3.f_82478_);
        serverPlayer.f_19864_ = true;
        applyCooldown(serverPlayer, Math.max(1, Math.round(BACK_PUSH_COOLDOWN_TICKS
                * GameChangeManager.getCooldownMult("naoya_back_push_punch"))), ce);
        playProjectionAnimation(level, serverPlayer, BACK_PUSH_BACKSTEP_ANIMATION_TICKS, BACK_PUSH_BACKSTEP_ANIMATION_AMPLIFIER);
        playCastEffects(level, serverPlayer, nn(SoundEvents.f_11932_));
        grantFrameStack(serverPlayer);
        return true;
    }

    /**
     * Ticks Back Push: tracks the frame even when idle, moves the user along the backstep, then
     * runs the dash, looking for the first hit along the swept path and ending on collision,
     * timeout or a change of native skill.
     */
    private static void tickBackPushPunch(LivingEntity user) {
        tickTrackedBackPushFrame(user);
        int phase = user.getPersistentData().m_128451_("JJKU_BackPushPhase");
        if (phase <= 0) return;
        if (!user.m_6084_()) {
            stopBackPushPunch(user, true);
            return;
        }

        int ticks = user.getPersistentData().m_128451_("JJKU_BackPushTicks");
        if (phase == BACK_PUSH_PHASE_BACKSTEP) {
            if (!(user instanceof ServerPlayer)
                    || !(user.m_9236_() instanceof ServerLevel)) {
                stopBackPushPunch(user, true);
                return;
            }
            // If the next backstep point is blocked, the dash starts early from where the user
            // stands.
            if (!advanceBackPushBackstep(user, ticks)) {
                startBackPushDash(user);
                return;
            }
            int next = ticks - 1;
            if (next <= 0) {
                startBackPushDash(user);
            } else {
                user.getPersistentData().m_128405_("JJKU_BackPushTicks", next);
            }
            return;
        }
        // Any other phase or an exhausted dash counter is treated as a cancellation and discards
        // the frame.
        if (phase != BACK_PUSH_PHASE_DASH || ticks <= 0) {
            stopBackPushPunch(user, true);
            return;
        }
        // Once the native skill no longer holds the Back Push value, the dash ends without
        // discarding the frame.
        if (user.getPersistentData().m_128459_("skill") != BACK_PUSH_NATIVE_SKILL) {
            stopBackPushPunch(user, false);
            return;
        }

        updateBackPushFrontClones(user, backPushDirection(user), ticks);
        double previousX = user.getPersistentData().m_128459_("JJKU_BackPushPreviousX");
        double previousY = user.getPersistentData().m_128459_("JJKU_BackPushPreviousY");
        double previousZ = user.getPersistentData().m_128459_("JJKU_BackPushPreviousZ");
        AABB previousBox = user.m_20191_().m_82386_(
                previousX - user.m_20185_(),
                previousY - user.m_20186_(),
                previousZ - user.m_20189_());
        Vec3 previousPosition = nn(new Vec3(previousX, previousY, previousZ));
        // Only the first hit of a dash counts.
        LivingEntity mainHit = user.getPersistentData().m_128471_("JJKU_BackPushHitDone") ? null
                : findFirstBackPushHit(user, previousBox, user.m_20191_(), previousPosition);
        if (mainHit != null) {
            hitBackPushTarget(user, mainHit);
            user.getPersistentData().m_128379_("JJKU_BackPushHitDone", true);
        }

        user.getPersistentData().m_128347_("JJKU_BackPushPreviousX", user.m_20185_());
        user.getPersistentData().m_128347_("JJKU_BackPushPreviousY", user.m_20186_());
        user.getPersistentData().m_128347_("JJKU_BackPushPreviousZ", user.m_20189_());
        double dirY = user.getPersistentData().m_128459_("JJKU_BackPushDirectionY");
        // The dash stops on horizontal collision, or on vertical collision only when the dash
        // direction's vertical component exceeds 0.05 in size.
        boolean blocked = user.f_19862_
                || (Math.abs(dirY) > 0.05 && user.f_19863_);
        int next = ticks - 1;
        if (!blocked && next > 0) {
            user.getPersistentData().m_128405_("JJKU_BackPushTicks", next);
            return;
        }
        // A normal end keeps the frame, so any stored knockback waits for it.
        stopBackPushPunch(user, false);
    }

    /**
     * Moves the user to this tick's interpolated backstep point and lays trail clones; returns
     * false when the point collides.
     */
    private static boolean advanceBackPushBackstep(LivingEntity user, int ticksRemaining) {
        if (!(user instanceof ServerPlayer player)
                || !(user.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 start = nn(new Vec3(
                user.getPersistentData().m_128459_("JJKU_BackPushStartX"),
                user.getPersistentData().m_128459_("JJKU_BackPushStartY"),
                user.getPersistentData().m_128459_("JJKU_BackPushStartZ")));
        Vec3 anchor = nn(new Vec3(
                user.getPersistentData().m_128459_("JJKU_BackPushAnchorX"),
                user.getPersistentData().m_128459_("JJKU_BackPushAnchorY"),
                user.getPersistentData().m_128459_("JJKU_BackPushAnchorZ")));
        int totalTicks = 7;
        // Elapsed = 7 - remaining + 1, so remaining 7 covers 1/7 of the way and remaining 1
        // reaches the anchor; a 6-block backstep moves about 0.86 blocks a tick.
        int elapsedTicks = totalTicks - Math.max(1, ticksRemaining) + 1;
        double progress = Mth.m_14008_(elapsedTicks / (double) totalTicks, 0.0, 1.0);
        Vec3 position = nn(start.m_165921_(anchor, progress));
        AABB nextBox = user.m_20191_().m_82386_(
                position.f_82479_ - user.m_20185_(),
                position.f_82480_ - user.m_20186_(),
                position.f_82481_ - user.m_20189_());
        if (!level.m_45756_(user, nextBox)) return false;

        // A player who must move goes through the call that takes its current rotation; one
        // already at the point just has its position set.
        if (player.m_20238_(position) > 1.0E-8) {
            player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_,
                    player.m_146908_(), player.m_146909_());
        } else {
            player.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
        addBackPushTrailClones(level, player, position);
        return true;
    }

   /**
    * Switches to the dash: clears backstep clones and trail, stores the full look direction and
    * start position, drops the anchor and hands the dash to the native skill with power look × 3
    * for 15 ticks, then spawns the front clones.
    */
   private static void startBackPushDash(LivingEntity user) {
      cleanupProjectionClones(user, "back_push");
      clearBackPushTrailState(user);
      Vec3 look = nn(user.m_20154_());
      if (look.m_82556_() < 1.0E-8D) {
         look = horizontalLook(user);
      } else {
         look = nn(look.m_82541_());
      }

      user.getPersistentData().m_128405_("JJKU_BackPushPhase", BACK_PUSH_PHASE_DASH);
      user.getPersistentData().m_128405_("JJKU_BackPushTicks", 15);
      user.getPersistentData().m_128347_("JJKU_BackPushDirectionX", look.f_82479_);
      user.getPersistentData().m_128347_("JJKU_BackPushDirectionY", look.f_82480_);
      user.getPersistentData().m_128347_("JJKU_BackPushDirectionZ", look.f_82481_);
      user.getPersistentData().m_128347_("JJKU_BackPushPreviousX", user.m_20185_());
      user.getPersistentData().m_128347_("JJKU_BackPushPreviousY", user.m_20186_());
      user.getPersistentData().m_128347_("JJKU_BackPushPreviousZ", user.m_20189_());
      user.getPersistentData().m_128473_("JJKU_BackPushAnchorX");
      user.getPersistentData().m_128473_("JJKU_BackPushAnchorY");
      user.getPersistentData().m_128473_("JJKU_BackPushAnchorZ");
      user.getPersistentData().m_128473_("JJKU_BackPushStartX");
      user.getPersistentData().m_128473_("JJKU_BackPushStartY");
      user.getPersistentData().m_128473_("JJKU_BackPushStartZ");
      user.getPersistentData().m_128347_("skill", BACK_PUSH_NATIVE_SKILL);
      if (!user.m_9236_().f_46443_) {
         user.m_7292_(new MobEffectInstance(nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), Integer.MAX_VALUE, 0, false, false));
      }

      user.getPersistentData().m_128347_("cnt1", 0.0D);
      user.getPersistentData().m_128347_("cnt2", 0.0D);
      user.getPersistentData().m_128347_("cnt3", 1.0D);
      user.getPersistentData().m_128347_("x_power", look.f_82479_ * 3.0D);
      user.getPersistentData().m_128347_("y_power", look.f_82480_ * 3.0D);
      user.getPersistentData().m_128347_("z_power", look.f_82481_ * 3.0D);
      playProjectionAnimation(user.m_9236_(), user, BACK_PUSH_DASH_ANIMATION_TICKS, BACK_PUSH_DASH_ANIMATION_AMPLIFIER);
      if (user.m_9236_() instanceof ServerLevel level) {
         spawnBackPushFrontClones(level, user, look);
         level.m_5594_((Player)null, user.m_20183_(), nn(SoundEvents.f_12558_), SoundSource.NEUTRAL, 1.0F, 1.0F);
      }

   }

   /**
    * Lays backstep clones at every spacing along the total path walked: clone n stands where the
    * walk reached n × spacing, and the first call puts slot 0 at the start point. With 1.0 spacing
    * and 0.86 per tick, the second tick places slot 1 at (1 - 0.86) / 0.86 ≈ 0.17 of that tick's
    * segment.
    */
   private static void addBackPushTrailClones(ServerLevel level, LivingEntity user, Vec3 currentPos) {
      Vec3 previousPos = nn(new Vec3(user.getPersistentData().m_128459_("JJKU_BackPushTrailPreviousX"), user.getPersistentData().m_128459_("JJKU_BackPushTrailPreviousY"), user.getPersistentData().m_128459_("JJKU_BackPushTrailPreviousZ")));
      Vec3 movement = nn(currentPos.m_82546_(previousPos));
      double movementLength = movement.m_82553_();
      double travelBefore = Math.max(0.0D, user.getPersistentData().m_128459_("JJKU_BackPushTrailDistance"));
      double travelAfter = travelBefore + movementLength;
      double spacing = limitlessValue("naoya.back_push.back_clone_spacing", BACK_PUSH_BACK_CLONE_SPACING, 0.1D);
      int maxClones = limitlessInt("naoya.back_push.back_clone_max_count", BACK_PUSH_BACK_CLONE_MAX_COUNT, 1);
      // The existing clone count doubles as the next slot and as the number of distances already
      // covered.
      int spawn = getOwnedBackPushClones(user).size();
      // Trail clones get 9 ticks; startBackPushDash removes them anyway when the dash begins.
      int trailLifetime = 9;
      if (movementLength > 1.0E-8D && spawn == 0 && maxClones > 0 && spawnProjectionClone(level, user, previousPos, 0, trailLifetime, "back_push")) {
         EntityProjectionSorceryEntity trailClone = getOwnedBackPushClones(user).stream().filter((clone) -> {
            return clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot") == 0;
         }).findFirst().orElse(null);
         if (trailClone != null) {
            trailClone.setAnimation("backstep");
            trailClone.getPersistentData().m_128405_("JJKU_BackPushCloneAnimation", 1);
         }

         spawn = 1;
      }

      while(movementLength > 1.0E-8D && spawn < maxClones) {
         double cloneTravelDistance = (double)spawn * spacing;
         // Stops once the next clone's distance lies beyond the path walked so far.
         if (cloneTravelDistance >= travelAfter - 1.0E-8D) {
            break;
         }

         double cloneProgress = Mth.m_14008_((cloneTravelDistance - travelBefore) / movementLength, 0.0D, 1.0D);
         Vec3 clonePosition = nn(previousPos.m_165921_(currentPos, cloneProgress));
         int trailSlot = spawn;
         if (!spawnProjectionClone(level, user, clonePosition, trailSlot, trailLifetime, "back_push")) {
            break;
         }

         EntityProjectionSorceryEntity trailClone = getOwnedBackPushClones(user).stream().filter((clone) -> {
            return clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot") == trailSlot;
         }).findFirst().orElse(null);
         if (trailClone != null) {
            trailClone.setAnimation("backstep");
            trailClone.getPersistentData().m_128405_("JJKU_BackPushCloneAnimation", 1);
         }

         ++spawn;
      }

      user.getPersistentData().m_128347_("JJKU_BackPushTrailDistance", travelAfter);
      user.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousX", currentPos.f_82479_);
      user.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousY", currentPos.f_82480_);
      user.getPersistentData().m_128347_("JJKU_BackPushTrailPreviousZ", currentPos.f_82481_);
   }

   /**
    * Replaces any clones with the dash's front clones; 17 ticks covers the 15-tick dash plus 2.
    */
   private static void spawnBackPushFrontClones(ServerLevel level, LivingEntity user, Vec3 direction) {
      cleanupProjectionClones(user, "back_push");
      int frontClones = limitlessInt("naoya.back_push.front_clone_count", BACK_PUSH_FRONT_CLONE_COUNT, 1);

      for(int index = 0; index < frontClones; ++index) {
         spawnProjectionClone(level, user, user.m_20182_(), index, 17, "back_push");
      }

      updateBackPushFrontClones(user, direction, 15);
   }

   /**
    * Keeps the front clones ahead of and beside the user, facing the dash, and switches their
    * punch animations every 5 dash ticks.
    */
   private static void updateBackPushFrontClones(LivingEntity user, Vec3 direction, int currentPhaseTicks) {
      List<EntityProjectionSorceryEntity> clones = getOwnedBackPushClones(user);
      if (!clones.isEmpty()) {
         clones.sort(Comparator.comparingInt((clone) -> {
            return clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot");
         }));
         Vec3 lookDirection = nn(direction);
         if (lookDirection.m_82556_() < 1.0E-8D) {
            lookDirection = horizontalLook(user);
         } else {
            lookDirection = nn(lookDirection.m_82541_());
         }

         Vec3 horizontalForward = nn(new Vec3(lookDirection.f_82479_, 0.0D, lookDirection.f_82481_));
         if (horizontalForward.m_82556_() < 1.0E-8D) {
            horizontalForward = horizontalLook(user);
         } else {
            horizontalForward = nn(horizontalForward.m_82541_());
         }

         Vec3 horizontalRight = nn(new Vec3(-horizontalForward.f_82481_, 0.0D, horizontalForward.f_82479_));
         double frontDistance = limitlessValue("naoya.back_push.front_clone_distance", BACK_PUSH_FRONT_CLONE_DISTANCE, 0.0D);
         double sideSpacing = limitlessValue("naoya.back_push.clone_lateral_spacing", BACK_PUSH_CLONE_LATERAL_SPACING, 0.0D);
         float cloneYaw = (float)(Math.toDegrees(Math.atan2(horizontalForward.f_82481_, horizontalForward.f_82479_)) - 90.0D);
         float clonePitch = (float)(-Math.toDegrees(Math.asin(Mth.m_14008_(lookDirection.f_82480_, -1.0D, 1.0D))));
         int elapsedPhaseTicks = 15 - Math.max(0, currentPhaseTicks);
         int animationCycle = Math.max(0, elapsedPhaseTicks / 5);

         for(int index = 0; index < clones.size(); ++index) {
            EntityProjectionSorceryEntity clone = clones.get(index);
            int slot = Math.max(0, clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
            // Offsets are centred: two clones at 1.2 spacing stand at -0.6 and +0.6 to the side.
            double side = ((double)index - (double)(clones.size() - 1) * 0.5D) * sideSpacing;
            Vec3 clonePosition = nn(user.m_20182_().m_82549_(lookDirection.m_82490_(frontDistance)).m_82549_(horizontalRight.m_82490_(side)));
            clone.m_6034_(clonePosition.f_82479_, clonePosition.f_82480_, clonePosition.f_82481_);
            clone.m_146922_(cloneYaw);
            clone.m_146926_(clonePitch);
            clone.m_5616_(cloneYaw);
            clone.m_5618_(cloneYaw);
            clone.f_19864_ = true;
            // The marker is cycle + 1 so a stored 0 never matches, and the animation is set only
            // when the cycle changes.
            int desiredAnimationMarker = animationCycle + 1;
            if (clone.getPersistentData().m_128451_("JJKU_BackPushCloneAnimation") != desiredAnimationMarker) {
               // Neighbouring slots start on opposite punches and each flips every cycle.
               String animation = BARRAGE_CLONE_ANIMATIONS[Math.floorMod(slot + animationCycle, BARRAGE_CLONE_ANIMATIONS.length)];
               clone.setAnimation(animation);
               clone.getPersistentData().m_128405_("JJKU_BackPushCloneAnimation", desiredAnimationMarker);
            }
         }

      }
   }

   /**
    * Finds the enemy the moving user box touches earliest this tick among valid, visible enemies
    * in the swept area inflated by 0.2.
    */
   private static LivingEntity findFirstBackPushHit(LivingEntity user, AABB previousBox, AABB currentBox, Vec3 previousPosition) {
      AABB sweepBox = previousBox.m_82367_(currentBox).m_82400_(0.2D);
      Vec3 currentPosition = nn(user.m_20182_());
      LivingEntity closestTarget = null;
      double closestEntryTime = Double.POSITIVE_INFINITY;

      for(LivingEntity target : user.m_9236_().m_6443_(LivingEntity.class, sweepBox, (entity) -> {
         return isValidProjectionEnemy(user, entity) && JJKURTargeting.hasLineOfSight(user, entity);
      })) {
         double entryTime = sweptAabbHitTime(previousBox, previousPosition, currentPosition, target.m_20191_().m_82400_(0.2D));
         if (entryTime < closestEntryTime) {
            closestTarget = target;
            closestEntryTime = entryTime;
         }
      }

      return closestTarget;
   }

   // Returns the fraction of the start-to-end move at which the moving box first touches the target box,
   // or positive infinity when it never does.
   private static double sweptAabbHitTime(AABB stationaryBox, Vec3 movingBoxStart, Vec3 movingBoxEnd, AABB movingBoxTemplate) {
      // Grows the target box by the extents of the user's previous box around the user's origin,
      // so the test becomes whether the origin's straight path enters that grown box.
      AABB startBox = new AABB(movingBoxTemplate.f_82288_ - (stationaryBox.f_82291_ - movingBoxStart.f_82479_), movingBoxTemplate.f_82289_ - (stationaryBox.f_82292_ - movingBoxStart.f_82480_), movingBoxTemplate.f_82290_ - (stationaryBox.f_82293_ - movingBoxStart.f_82481_), movingBoxTemplate.f_82291_ - (stationaryBox.f_82288_ - movingBoxStart.f_82479_), movingBoxTemplate.f_82292_ - (stationaryBox.f_82289_ - movingBoxStart.f_82480_), movingBoxTemplate.f_82293_ - (stationaryBox.f_82290_ - movingBoxStart.f_82481_));
      Vec3 delta = nn(movingBoxEnd.m_82546_(movingBoxStart));
      double[] result = new double[]{0.0D, 1.0D};
      // All three axes must overlap in time; the entry fraction is returned, infinity otherwise.
      return clipBackPushSweepAxis(movingBoxStart.f_82479_, delta.f_82479_, startBox.f_82288_, startBox.f_82291_, result) && clipBackPushSweepAxis(movingBoxStart.f_82480_, delta.f_82480_, startBox.f_82289_, startBox.f_82292_, result) && clipBackPushSweepAxis(movingBoxStart.f_82481_, delta.f_82481_, startBox.f_82290_, startBox.f_82293_, result) ? result[0] : Double.POSITIVE_INFINITY;
   }

   // Narrows the [entry, exit] interval to the part of the move that lies within [min, max] on one axis.
   private static boolean clipBackPushSweepAxis(double start, double delta, double min, double max, double[] result) {
      // With no movement on this axis the path is either inside the slab the whole time or never.
      if (Math.abs(delta) < 1.0E-8D) {
         return start >= min && start <= max;
      } else {
         double t1 = (min - start) / delta;
         double t2 = (max - start) / delta;
         if (t1 > t2) {
            double temp = t1;
            t1 = t2;
            t2 = temp;
         }

         result[0] = Math.max(result[0], t1);
         result[1] = Math.min(result[1], t2);
         return result[0] <= result[1];
      }
   }

   /**
    * Applies the punch: damage from the stored amount and knockback along the dash direction,
    * raised by the framed multiplier for a target frozen by this user's live frame; for that
    * frozen target the knockback is stored as pending instead, unless another owner already has
    * one pending.
    */
   private static void hitBackPushTarget(LivingEntity user, LivingEntity target) {
      if (isValidProjectionEnemy(user, target) && JJKURTargeting.hasLineOfSight(user, target)) {
         float damage = (float)user.getPersistentData().m_128459_("JJKU_BackPushDamage") * GameChangeManager.getDamageMult("naoya_back_push_punch");
         target.f_19802_ = 0;
         if (target.m_6469_(nn(target.m_269291_().m_269333_(user)), damage)) {
            String framePayload = safeString(user.getPersistentData().m_128461_("JJKU_BackPushFrame"));
            String frameTargetPayload = safeString(user.getPersistentData().m_128461_("JJKU_BackPushFrameTarget"));
            Entity frameEntity = resolveBackPushEntity(user, framePayload);
            // The framed bonus needs the hit target to be the tracked frame target and the frame
            // to be alive and still owned by this user.
            boolean frameFrozenTarget = target.m_20149_().equals(frameTargetPayload) && frameEntity instanceof FrameEntity && frameEntity.m_6084_() && user.m_20149_().equals(frameEntity.getPersistentData().m_128461_("JJKU_BackPushFrameOwner"));
            double knockbackMultiplier = frameFrozenTarget ? limitlessValue("naoya.back_push.framed_knockback_multiplier", BACK_PUSH_FRAMED_KNOCKBACK_MULTIPLIER, 0.0D) : 1.0D;
            Vec3 knockback = nn(backPushDirection(user).m_82490_(limitlessValue("naoya.back_push.knockback", BACK_PUSH_KNOCKBACK, 0.0D) * knockbackMultiplier));
            boolean canStoreFrozenKnockback = frameFrozenTarget && (target.getPersistentData().m_128461_("JJKU_BackPushPendingOwner").isEmpty() || user.m_20149_().equals(target.getPersistentData().m_128461_("JJKU_BackPushPendingOwner")));
            if (canStoreFrozenKnockback) {
               target.getPersistentData().m_128359_("JJKU_BackPushPendingOwner", user.m_20149_());
               target.getPersistentData().m_128359_("JJKU_BackPushPendingFrame", framePayload);
               target.getPersistentData().m_128347_("JJKU_BackPushPendingX", knockback.f_82479_);
               target.getPersistentData().m_128347_("JJKU_BackPushPendingY", knockback.f_82480_);
               target.getPersistentData().m_128347_("JJKU_BackPushPendingZ", knockback.f_82481_);
            } else {
               // Otherwise the knockback is added to the current velocity at once.
               target.m_20256_(target.m_20184_().m_82549_(knockback));
               target.f_19864_ = true;
            }

            if (user.m_9236_() instanceof ServerLevel level) {
               level.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
               level.m_8767_(nn(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 28, 0.45D, 0.45D, 0.45D, 0.18D);
               level.m_8767_(nn(ParticleTypes.f_235902_), target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
               level.m_5594_((Player)null, target.m_20183_(), nn(SoundEvents.f_12313_), SoundSource.PLAYERS, 1.0F, 0.7F);
            }

            grantFrameStack(user);
         }
      }
   }

   /**
    * Tries the full distance first and shortens by 0.25 until both the end box and the box swept
    * from the start are free; if no distance of at least 0.25 works, the start is returned.
    * Blocked at 6.0 and 5.75 but clear at 5.5 gives a point 5.5 blocks back.
    */
   private static Vec3 findSafeBackstepDestination(ServerLevel level, ServerPlayer user, Vec3 direction, double flat) {
      Vec3 start = nn(user.m_20182_());
      AABB box = user.m_20191_();

      for(double distance = Math.max(0.0D, flat); distance >= BACK_PUSH_SAFE_POSITION_STEP; distance -= BACK_PUSH_SAFE_POSITION_STEP) {
         Vec3 near = nn(start.m_82549_(direction.m_82490_(distance)));
         AABB moved = box.m_82383_(near.m_82546_(start));
         AABB swept = box.m_82367_(moved);
         if (level.m_45756_(user, moved) && level.m_45756_(user, swept)) {
            return near;
         }
      }

      return start;
   }

   /**
    * Stored dash direction, normalised, or the horizontal look when none is stored.
    */
   private static Vec3 backPushDirection(LivingEntity user) {
      Vec3 direction = nn(new Vec3(user.getPersistentData().m_128459_("JJKU_BackPushDirectionX"), user.getPersistentData().m_128459_("JJKU_BackPushDirectionY"), user.getPersistentData().m_128459_("JJKU_BackPushDirectionZ")));
      return direction.m_82556_() < 1.0E-8D ? horizontalLook(user) : nn(direction.m_82541_());
   }

   /**
    * Stores damage = grade damage × (1 + rebirth level × per-level bonus), with the level clamped
    * to 0..max; only players have a rebirth level. Grade 1 at level 2, if the maximum allows it,
    * gives 80 × 1.3 = 104.
    */
   private static void configureBackPushDamage(LivingEntity user) {
      int rebirthLevel = user instanceof Player ? user.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).rebirthLevel : 0;
      rebirthLevel = Mth.m_14045_(rebirthLevel, 0, RebirthManager.getMaxRebirthLevel());
      double rebirthBonus = limitlessValue("naoya.back_push.rebirth_damage_per_level", BACK_PUSH_REBIRTH_DAMAGE_PER_LEVEL, 0.0D);
      user.getPersistentData().m_128347_("JJKU_BackPushDamage", backPushTotalDamage(user) * (1.0D + (double)rebirthLevel * rebirthBonus));
   }

   /**
    * The first match from the highest grade down wins; non-players and players without any listed
    * grade get grade 4.
    */
   private static double backPushTotalDamage(LivingEntity user) {
      if (user instanceof ServerPlayer player) {
         if (hasAdvancement(player, "jujutsucraftaddon:grade_ryomen_sage")) {
            return limitlessValue("naoya.back_push.total_damage_ryomen_sage", BACK_PUSH_TOTAL_DAMAGE_RYOMEN_SAGE, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraftaddon:grade_wu")) {
            return limitlessValue("naoya.back_push.total_damage_wu", BACK_PUSH_TOTAL_DAMAGE_WU, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraftaddon:grade_yin_yang")) {
            return limitlessValue("naoya.back_push.total_damage_yin_yang", BACK_PUSH_TOTAL_DAMAGE_YIN_YANG, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraftaddon:special_grade_one")) {
            return limitlessValue("naoya.back_push.total_damage_special_grade_one", BACK_PUSH_TOTAL_DAMAGE_SPECIAL_GRADE_ONE, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraftaddon:strong_sorcerer_grade")) {
            return limitlessValue("naoya.back_push.total_damage_strong_sorcerer", BACK_PUSH_TOTAL_DAMAGE_STRONG_SORCERER, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_special")) {
            return limitlessValue("naoya.back_push.total_damage_grade_special", BACK_PUSH_TOTAL_DAMAGE_GRADE_SPECIAL, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_1")) {
            return limitlessValue("naoya.back_push.total_damage_grade_1", BACK_PUSH_TOTAL_DAMAGE_GRADE_1, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_1_semi")) {
            return limitlessValue("naoya.back_push.total_damage_grade_1_semi", BACK_PUSH_TOTAL_DAMAGE_GRADE_1_SEMI, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_2")) {
            return limitlessValue("naoya.back_push.total_damage_grade_2", BACK_PUSH_TOTAL_DAMAGE_GRADE_2, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_2_semi")) {
            return limitlessValue("naoya.back_push.total_damage_grade_2_semi", BACK_PUSH_TOTAL_DAMAGE_GRADE_2_SEMI, 0.0D);
         }

         if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_3")) {
            return limitlessValue("naoya.back_push.total_damage_grade_3", BACK_PUSH_TOTAL_DAMAGE_GRADE_3, 0.0D);
         }
      }

      return limitlessValue("naoya.back_push.total_damage_grade_4", BACK_PUSH_TOTAL_DAMAGE_GRADE_4, 0.0D);
   }

   /**
    * Releases stored Back Push knockback once the owner's frame on the target is gone, adding it
    * to current velocity; clears it instead if the owner died, lost the domain or the target is no
    * longer a valid enemy.
    */
   private static void tickBackPushPendingKnockback(LivingEntity target) {
      String ownerPayload = safeString(target.getPersistentData().m_128461_("JJKU_BackPushPendingOwner"));
      if (!ownerPayload.isEmpty()) {
         LivingEntity owner = resolveOwner(target.m_9236_(), ownerPayload);
         if (target.m_6084_() && owner != null && owner.m_6084_() && isInfusedDomain(owner) && isValidProjectionEnemy(owner, target)) {
            String framePayload = safeString(target.getPersistentData().m_128461_("JJKU_BackPushPendingFrame"));
            Entity frameEntity = target.m_9236_() instanceof ServerLevel level ? resolveEntity(level, framePayload) : null;
            if (!(frameEntity instanceof FrameEntity) || !frameEntity.m_6084_() || !ownerPayload.equals(frameEntity.getPersistentData().m_128461_("JJKU_BackPushFrameOwner"))) {
               Vec3 knockback = nn(new Vec3(target.getPersistentData().m_128459_("JJKU_BackPushPendingX"), target.getPersistentData().m_128459_("JJKU_BackPushPendingY"), target.getPersistentData().m_128459_("JJKU_BackPushPendingZ")));
               clearBackPushPendingKnockback(target, ownerPayload);
               target.m_20256_(target.m_20184_().m_82549_(knockback));
               target.f_19864_ = true;
            }
         } else {
            clearBackPushPendingKnockback(target, ownerPayload);
         }
      }
   }


    /**
     * A chosen ring slot with its position and the yaw facing the target.
     */
    private record BarragePlacement(
            int slot,
            Vec3 position,
            float yaw
    ) {
    }

    /**
     * An empty owner id clears unconditionally; otherwise only that owner's pending knockback is
     * removed.
     */
    private static void clearBackPushPendingKnockback(
            LivingEntity target,
            String ownerId
    ) {
        String pendingOwner = safeString(
                target.getPersistentData()
                        .m_128461_("JJKU_BackPushPendingOwner")
        );

        if (!ownerId.isEmpty() && !ownerId.equals(pendingOwner)) {
            return;
        }

        target.getPersistentData().m_128473_("JJKU_BackPushPendingOwner");
        target.getPersistentData().m_128473_("JJKU_BackPushPendingFrame");
        target.getPersistentData().m_128473_("JJKU_BackPushPendingX");
        target.getPersistentData().m_128473_("JJKU_BackPushPendingY");
        target.getPersistentData().m_128473_("JJKU_BackPushPendingZ");
    }

    /**
     * Once the tracked frame dies or belongs to someone else, untracks it on the target and clears
     * the user's frame keys.
     */
    private static void tickTrackedBackPushFrame(LivingEntity user) {
        String frameId = safeString(
                user.getPersistentData().m_128461_("JJKU_BackPushFrame")
        );

        if (frameId.isEmpty()) {
            return;
        }

        Entity frame = resolveBackPushEntity(user, frameId);

        if (frame instanceof FrameEntity
                && frame.m_6084_()
                && user.m_20149_().equals(
                frame.getPersistentData()
                        .m_128461_("JJKU_BackPushFrameOwner")
        )) {
            return;
        }

        Entity target = resolveBackPushEntity(
                user,
                safeString(
                        user.getPersistentData()
                                .m_128461_("JJKU_BackPushFrameTarget")
                )
        );

        if (target instanceof LivingEntity livingTarget) {
            untrackBackPushFrameOnTarget(
                    livingTarget,
                    user.m_20149_(),
                    frameId
            );
        }

        user.getPersistentData().m_128473_("JJKU_BackPushFrame");
        user.getPersistentData().m_128473_("JJKU_BackPushFrameTarget");
    }

    /**
     * Stores the frame id under the owner id, so a newer frame from the same owner replaces the
     * older entry; the edited tag is written back.
     */
    private static void trackBackPushFrameOnTarget(
            LivingEntity target,
            String ownerId,
            String frameId
    ) {
        CompoundTag frames = target.getPersistentData()
                .m_128469_("JJKU_BackPushTargetFrames");

        frames.m_128359_(ownerId, frameId);
        target.getPersistentData()
                .m_128365_("JJKU_BackPushTargetFrames", frames);
    }

    /**
     * Removes the owner's entry only when it still names the expected frame, or unconditionally
     * for an empty expected id, and drops the whole tag once it is empty.
     */
    private static void untrackBackPushFrameOnTarget(
            LivingEntity target,
            String ownerId,
            String expectedFrameId
    ) {
        CompoundTag frames = target.getPersistentData()
                .m_128469_("JJKU_BackPushTargetFrames");

        if (!frames.m_128441_(ownerId)) {
            return;
        }

        String trackedFrameId = safeString(frames.m_128461_(ownerId));

        if (!expectedFrameId.isEmpty()
                && !expectedFrameId.equals(trackedFrameId)) {
            return;
        }

        frames.m_128473_(ownerId);

        if (frames.m_128456_()) {
            target.getPersistentData()
                    .m_128473_("JJKU_BackPushTargetFrames");
        } else {
            target.getPersistentData()
                    .m_128365_("JJKU_BackPushTargetFrames", frames);
        }
    }

    /**
     * Called on death or dimension change: for each owner entry it kills the frame if it still
     * belongs to that owner and freezes this target, stops that owner's Back Push if it still
     * tracks the frame, and clears the owner's pending knockback.
     */
    private static void discardBackPushFramesTargeting(LivingEntity target) {
        CompoundTag frames = target.getPersistentData()
                .m_128469_("JJKU_BackPushTargetFrames");

        if (frames.m_128456_()) {
            return;
        }

        String targetId = target.m_20149_();

        // Iterates a copy of the keys because the loop changes state on the same target.
        for (String ownerId : new ArrayList<>(frames.m_128431_())) {
            String frameId = safeString(frames.m_128461_(ownerId));
            Entity frame = resolveBackPushEntity(target, frameId);

            if (frame instanceof FrameEntity
                    && ownerId.equals(frame.getPersistentData()
                    .m_128461_("JJKU_BackPushFrameOwner"))
                    && targetId.equals(frame.getPersistentData()
                    .m_128461_("FREEZE_UUID"))) {
                frame.m_146870_();
            }

            Entity owner = resolveBackPushEntity(target, ownerId);

            if (owner instanceof LivingEntity livingOwner
                    && frameId.equals(livingOwner.getPersistentData()
                    .m_128461_("JJKU_BackPushFrame"))) {
                stopBackPushPunch(livingOwner, false);
                livingOwner.getPersistentData()
                        .m_128473_("JJKU_BackPushFrame");
                livingOwner.getPersistentData()
                        .m_128473_("JJKU_BackPushFrameTarget");
            }

            clearBackPushPendingKnockback(target, ownerId);
        }

        target.getPersistentData()
                .m_128473_("JJKU_BackPushTargetFrames");
    }

    /**
     * Looks the UUID up in every loaded level and returns the first match; empty or malformed ids
     * give null.
     */
    private static Entity resolveBackPushEntity(
            LivingEntity context,
            String entityId
    ) {
        if (!(context.m_9236_() instanceof ServerLevel contextLevel)
                || entityId.isEmpty()) {
            return null;
        }

        try {
            UUID uuid = UUID.fromString(entityId);

            // Search every loaded dimension for the entity.
            for (ServerLevel level
                    : contextLevel.m_7654_().m_129785_()) {

                Entity entity = level.m_8791_(uuid);

                if (entity != null) {
                    return entity;
                }
            }
        } catch (IllegalArgumentException ignored) {
            return null;
        }

        return null;
    }

    /**
     * Single-level lookup; empty or malformed ids give null.
     */
    private static Entity resolveEntity(
            ServerLevel level,
            String entityId
    ) {
        if (entityId.isEmpty()) {
            return null;
        }

        try {
            return level.m_8791_(UUID.fromString(entityId));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Clears pending knockback and the target's tracking entry, kills the frame if this user still
     * owns it, and drops the user's frame keys.
     */
    private static void discardTrackedBackPushFrame(LivingEntity user) {
        String ownerId = user.m_20149_();

        Entity target = resolveBackPushEntity(
                user,
                safeString(
                        user.getPersistentData()
                                .m_128461_("JJKU_BackPushFrameTarget")
                )
        );

        if (target instanceof LivingEntity livingTarget) {
            clearBackPushPendingKnockback(livingTarget, ownerId);

            untrackBackPushFrameOnTarget(
                    livingTarget,
                    ownerId,
                    safeString(
                            user.getPersistentData()
                                    .m_128461_("JJKU_BackPushFrame")
                    )
            );
        }

        Entity frame = resolveBackPushEntity(
                user,
                safeString(
                        user.getPersistentData()
                                .m_128461_("JJKU_BackPushFrame")
                )
        );

        if (frame instanceof FrameEntity
                && ownerId.equals(frame.getPersistentData()
                .m_128461_("JJKU_BackPushFrameOwner"))) {
            frame.m_146870_();
        }

        user.getPersistentData().m_128473_("JJKU_BackPushFrame");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushFrameTarget");
    }

    /**
     * Ends Back Push, clearing all phase, path, trail and damage keys, its two animations, the
     * native skill value and its clones; the frame is discarded only when asked.
     */
    private static void stopBackPushPunch(
            LivingEntity user,
            boolean discardFrame
    ) {
        // Read first so velocity is zeroed only when a phase was actually running.
        boolean wasActive = user.getPersistentData()
                .m_128451_("JJKU_BackPushPhase") > 0;

        removeProjectionAnimation(user, 4);
        removeProjectionAnimation(user, 5);

        user.getPersistentData().m_128473_("JJKU_BackPushPhase");
        user.getPersistentData().m_128473_("JJKU_BackPushTicks");

        user.getPersistentData().m_128473_("JJKU_BackPushAnchorX");
        user.getPersistentData().m_128473_("JJKU_BackPushAnchorY");
        user.getPersistentData().m_128473_("JJKU_BackPushAnchorZ");

        user.getPersistentData().m_128473_("JJKU_BackPushStartX");
        user.getPersistentData().m_128473_("JJKU_BackPushStartY");
        user.getPersistentData().m_128473_("JJKU_BackPushStartZ");

        user.getPersistentData()
                .m_128473_("JJKU_BackPushDirectionX");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushDirectionY");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushDirectionZ");

        user.getPersistentData()
                .m_128473_("JJKU_BackPushPreviousX");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushPreviousY");
        user.getPersistentData()
                .m_128473_("JJKU_BackPushPreviousZ");

        user.getPersistentData()
                .m_128473_("JJKU_BackPushHitDone");

        clearBackPushTrailState(user);
        user.getPersistentData()
                .m_128473_("JJKU_BackPushDamage");

        if (user.getPersistentData().m_128459_("skill") == BACK_PUSH_NATIVE_SKILL) {
            user.getPersistentData().m_128347_("skill", 0.0);
        }
        cleanupProjectionClones(user, "back_push");

        if (discardFrame) {
            discardTrackedBackPushFrame(user);
        }

        if (wasActive) {
            user.m_20256_(Vec3.f_82478_);
            user.f_19864_ = true;
        }
    }

    /**
     * Starts the barrage: needs an unframed, unheld target on the look line within 5 blocks and a
     * free ring slot for the user. It stores the user's origin and ring spot, pins the user there,
     * freezes, stuns and lifts the target, and fills the other ring slots with clones.
     */
    public static boolean performTwentyFourFrameBarrage(
            LevelAccessor world,
            LivingEntity user
    ) {
        if (!(world instanceof ServerLevel serverLevel)
                || !(user instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        if (!isProjectionUser(serverPlayer)
                || !isInfusedDomain(serverPlayer)
                || hasTechniqueCooldown(serverPlayer)
                || hasActiveProjectionAction(serverPlayer)) {
            return false;
        }

        double ceCost = BARRAGE_CE_COST
                * GameChangeManager.getCECostMult(
                "naoya_projection_sorcery"
        );
        if (!hasEnoughCE(serverPlayer, ceCost)) {
            return false;
        }

        LivingEntity target = findFirstTarget(
                serverPlayer,
                5.0,
                1.8
        );

        if (target == null
                || isFramed(target)
                || target.getPersistentData()
                .m_128471_("JJKU_BarrageHoldActive")) {

            return false;
        }

        // The figure count depends on target width and is used for both the player slot and the
        // clones.
        int visibleFigureCount =
                barrageVisibleFigureCount(target);

        BarragePlacement playerPlacement =
                findBarragePlayerPlacement(
                        serverLevel,
                        serverPlayer,
                        target,
                        visibleFigureCount,
                        serverLevel.m_46467_()
                );

        if (playerPlacement == null) {
            return false;
        }

        user.getPersistentData().m_128405_(
                "JJKU_BarrageTick",
                BARRAGE_FRAME_COUNT
        );

        user.getPersistentData().m_128359_(
                "JJKU_BarrageTarget",
                safeString(target.m_20149_())
        );

        user.getPersistentData().m_128347_(
                "JJKU_BarrageOriginX",
                user.m_20185_()
        );

        user.getPersistentData().m_128347_(
                "JJKU_BarrageOriginY",
                user.m_20186_()
        );

        user.getPersistentData().m_128347_(
                "JJKU_BarrageOriginZ",
                user.m_20189_()
        );
        user.getPersistentData().m_128359_(
                "JJKU_BarrageOriginDimension",
                user.m_9236_()
                        .m_46472_()
                        .m_135782_()
                        .toString()
        );

        user.getPersistentData()
                .m_128347_(
                        "JJKU_BarrageRingX",
                        playerPlacement.position().f_82479_
                );

        user.getPersistentData()
                .m_128347_(
                        "JJKU_BarrageRingY",
                        playerPlacement.position().f_82480_
                );

        user.getPersistentData()
                .m_128347_(
                        "JJKU_BarrageRingZ",
                        playerPlacement.position().f_82481_
                );

        user.getPersistentData()
                .m_128350_(
                        "JJKU_BarrageRingYaw",
                        playerPlacement.yaw()
                );

        user.getPersistentData()
                .m_128405_(
                        "JJKU_BarragePlayerSlot",
                        playerPlacement.slot()
                );
        user.getPersistentData().m_128379_(
                "JJKU_BarrageMovementLock",
                true
        );

        configureBarrageDamage(user);

        // Failure means the ring spot collides; stopBarrage then clears the stored keys, and the
        // target has not been framed yet at this point.
        if (!holdBarrageUser(user)) {
            stopBarrage(user);
            return false;
        }

        playProjectionAnimation(
                serverLevel,
                user,
                BARRAGE_ANIMATION_TICKS,
                BARRAGE_ANIMATION_AMPLIFIER
        );

        // Framing must come before the stun and hold, because applyFramed clears both on the
        // target.
        applyFramed(
                target,
                user,
                24,
                nn(Vec3.f_82478_),
                0.0F
        );

        applyBarrageStun(target, 24);
        startBarrageTargetHold(
                serverLevel,
                user,
                target
        );
        // Motion is zeroed after the lift so the held target starts still.
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;

        cleanupProjectionClones(
                user,
                "barrage"
        );

        spawnBarrageCloneCloud(
                serverLevel,
                user,
                target,
                visibleFigureCount,
                playerPlacement.slot()
        );
        serverLevel.m_8767_(
                nn(ParticleTypes.f_123747_),
                user.m_20185_(),
                user.m_20186_() + 1.0D,
                user.m_20189_(),
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );

        if (!user.m_9236_().m_5776_()) {
            user.m_9236_().m_5594_(
                    null,
                    nn(BlockPos.m_274561_(
                            user.m_20185_(),
                            user.m_20186_(),
                            user.m_20189_()
                    )),
                    nn(SoundEvents.f_215772_),
                    SoundSource.PLAYERS,
                    0.6F,
                    1.5F
            );
        }

        // Stack, cooldown and cost are applied only after every step above succeeded.
        grantFrameStack(user);
        applyCooldown(
                user,
                Math.max(
                        1,
                        Math.round(
                                BARRAGE_COOLDOWN_TICKS
                                        * GameChangeManager.getCooldownMult(
                                        "naoya_projection_sorcery"
                                )
                        )
                ),
                ceCost
        );

        return true;
    }

    /**
     * Runs one barrage frame: revalidates the target, pins the user, keeps the stun, deals one
     * clone strike, animates the clones, and finishes on the last frame.
     */
    private static void tickBarrage(LivingEntity user) {
        int barrageTick = user.getPersistentData()
                .m_128451_("JJKU_BarrageTick");

        // Idle calls still release a leftover movement lock, which does nothing when none is set.
        if (barrageTick <= 0) {
            releaseBarrageMovement(user);
            return;
        }

        LivingEntity target = resolveOwner(
                user.m_9236_(),
                safeString(
                        user.getPersistentData()
                                .m_128461_("JJKU_BarrageTarget")
                )
        );

        // The target must still be framed by this user; otherwise the barrage finishes early with
        // whatever target is known.
        if (target == null
                || !target.m_6084_()
                || !isValidProjectionEnemy(user, target)
                || !user.m_20149_().equals(
                target.getPersistentData()
                        .m_128461_("JJKU_FramedOwner")
        )) {
            finishBarrage(user, target);
            return;
        }

        if (!holdBarrageUser(user)) {
            stopBarrage(user);
            return;
        }

        // After the first frame the target already has stun, so these calls return early until it
        // ends.
        applyBarrageStun(target, barrageTick);

        int frame = BARRAGE_FRAME_COUNT - barrageTick;

        user.getPersistentData()
                .m_128405_("JJKU_BarrageTick", barrageTick - 1);

        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;

        // Per-frame strike = clone share / 24: grade 1 at 160 with default shares gives 160 × 0.6
        // / 24 = 4 per frame, leaving 64 for the finisher.
        float perFrameDamage = (float) user.getPersistentData()
                .m_128459_("JJKU_BarrageCloneStrikeDamage")
                * GameChangeManager.getDamageMult(
                "naoya_projection_sorcery"
        );

        target.f_19802_ = 0;

        target.m_6469_(
                nn(target.m_269291_()
                        .m_269333_(user)),
                perFrameDamage
        );

        if (user.m_9236_()
                instanceof ServerLevel serverLevel) {

            animateBarrageClones(
                    serverLevel,
                    user,
                    target,
                    frame
            );

            if (frame == 12) {
                serverLevel.m_8767_(
                        nn(ParticleTypes.f_123747_),
                        target.m_20185_(),
                        target.m_20186_() + 1.0D,
                        target.m_20189_(),
                        1,
                        0.0D,
                        0.0D,
                        0.0D,
                        0.0D
                );
            }
        }

        // The finisher runs in the same call as the last strike.
        if (barrageTick - 1 <= 0) {
            finishBarrage(user, target);
        }
    }

    /**
     * Ends the barrage: returns the user to the origin if in the same dimension, then, when the
     * target is still framed by this user, deals the finisher and either replaces the frame with a
     * finisher frame or knocks the target back and drops it with a landing effect.
     */
    private static void finishBarrage(
            LivingEntity user,
            LivingEntity target
    ) {
        // Finisher damage is read before clearBarrageDamage removes it at the end.
        float playerFinisherDamage = (float) user.getPersistentData().m_128459_("JJKU_BarragePlayerFinisherDamage")
                * GameChangeManager.getDamageMult("naoya_projection_sorcery");

        user.getPersistentData()
                .m_128473_("JJKU_BarrageTick");

        user.getPersistentData()
                .m_128473_("JJKU_BarrageTarget");

        releaseBarrageInvisibility(user);

        removeProjectionAnimation(user, 3);

        cleanupProjectionClones(user, "barrage");
        user.getPersistentData()
                .m_128473_("JJKU_BarrageCloneCleanup");

        double ox = user.getPersistentData()
                .m_128459_("JJKU_BarrageOriginX");
        double oy = user.getPersistentData()
                .m_128459_("JJKU_BarrageOriginY");
        double oz = user.getPersistentData()
                .m_128459_("JJKU_BarrageOriginZ");

        // The origin teleport is skipped when the user is now in another dimension.
        if (isBarrageOriginInCurrentDimension(user)) {
            user.m_6021_(ox, oy, oz);
            user.f_19789_ = 0.0F;
        }

        releaseBarrageMovement(user);
        user.f_19864_ = true;

        if (target != null
                && target.m_6084_()
                && isValidProjectionEnemy(user, target)
                && user.m_20149_().equals(target.getPersistentData().m_128461_("JJKU_FramedOwner"))) {
            Vec3 finisherMotion = nn(horizontalLookTo(user, target));

            target.f_19802_ = 0;
            boolean damaged = target.m_6469_(nn(target.m_269291_().m_269333_(user)), playerFinisherDamage);

            boolean frameFinish = target.m_6084_()
                    && isBarrageFrameFinishEnabled();

            // With the finisher frame enabled the hold is released without a landing effect, and
            // knockback is applied only when the frame could not be spawned.
            if (frameFinish) {
                releaseBarrageTargetHold(target, user, false);
                clearFramed(target);

                boolean frameSpawned =
                        user.m_9236_() instanceof ServerLevel serverLevel
                                && spawnBarrageFinisherFrame(
                                serverLevel,
                                target
                        );

                if (damaged && !frameSpawned) {
                    target.m_5997_(
                            finisherMotion.f_82479_ * 1.6,
                            0.45,
                            finisherMotion.f_82481_ * 1.6
                    );
                    target.f_19864_ = true;
                }
            } else {
                if (damaged) {
                    target.m_5997_(
                            finisherMotion.f_82479_ * 1.6,
                            0.45,
                            finisherMotion.f_82481_ * 1.6
                    );
                    target.f_19864_ = true;
                }

                // The landing effect is requested only while the target is alive.
                releaseBarrageTargetHold(
                        target,
                        user,
                        target.m_6084_()
                );
                clearFramed(target);
            }

            if (user.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(nn(ParticleTypes.f_123747_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 2, 0, 0, 0, 0);
                serverLevel.m_8767_(nn(ParticleTypes.f_123797_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 40, 0.6, 0.6, 0.6, 0.2);
                serverLevel.m_8767_(nn(ParticleTypes.f_123810_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 25, 0.8, 0.7, 0.8, 0.08);
                serverLevel.m_8767_(nn(ParticleTypes.f_123796_), target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 15, 0.5, 0.3, 0.5, 0.04);
                serverLevel.m_8767_(nn(ParticleTypes.f_235902_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0, 0, 0, 0);
                serverLevel.m_8767_(nn(ParticleTypes.f_175830_), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 16, 0.5, 0.5, 0.5, 0.1);
            }

            if (!user.m_9236_().m_5776_()) {
                user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())), nn(SoundEvents.f_12313_), SoundSource.PLAYERS, 1.0F, 0.7F);
                user.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_())), nn(SoundEvents.f_215771_), SoundSource.PLAYERS, 0.5F, 1.5F);
            }
        } else if (target != null) {
            // The target is no longer framed by this user: only its hold is released, and its
            // frame is cleared if it still names this user.
            releaseBarrageTargetHold(target, user, false);

            if (user.m_20149_().equals(target.getPersistentData().m_128461_("JJKU_FramedOwner"))) {
                clearFramed(target);
            }
        }

        clearBarrageOrigin(user);
        clearBarrageDamage(user);
    }

    /**
     * Cancels the barrage from any state: finds the target even in another dimension, releases the
     * hold and frame this user owns, removes clones and invisibility, and returns the user to the
     * origin when alive and in the origin dimension.
     */
    private static void stopBarrage(LivingEntity user) {
        LivingEntity target = resolveBarrageTargetAcrossDimensions(user);

        if (target != null) {
            releaseBarrageTargetHold(target, user, false);

            if (user.m_20149_().equals(target.getPersistentData()
                    .m_128461_("JJKU_FramedOwner"))) {
                clearFramed(target);
            }
        }

        user.getPersistentData().m_128473_("JJKU_BarrageTick");
        user.getPersistentData().m_128473_("JJKU_BarrageTarget");

        removeProjectionAnimation(user, 3);
        cleanupProjectionClones(user, "barrage");
        user.getPersistentData()
                .m_128473_("JJKU_BarrageCloneCleanup");

        releaseBarrageInvisibility(user);

        if (user.m_6084_()
                && isBarrageOriginInCurrentDimension(user)) {
            user.m_6021_(
                    user.getPersistentData()
                            .m_128459_("JJKU_BarrageOriginX"),
                    user.getPersistentData()
                            .m_128459_("JJKU_BarrageOriginY"),
                    user.getPersistentData()
                            .m_128459_("JJKU_BarrageOriginZ")
            );

            user.f_19789_ = 0.0F;
        }

        releaseBarrageMovement(user);

        clearBarrageOrigin(user);
        clearBarrageDamage(user);
    }
    /**
     * Removes invisibility only if this barrage recorded owning it and it still has amplifier 0
     * and no more than the recorded remaining time plus one tick.
     */
    private static void releaseBarrageInvisibility(LivingEntity user) {
        if (user.getPersistentData()
                .m_128471_("JJKU_BarrageOwnInvisibility")) {

            MobEffectInstance effect = user.m_21124_(
                    nn(MobEffects.f_19609_)
            );

            long remaining = Math.max(
                    0L,
                    user.getPersistentData()
                            .m_128454_("JJKU_BarrageInvisibilityExpiry")
                            - user.m_9236_().m_46467_()
            );

            // Only remove the invisibility this barrage applied itself.
            if (effect != null
                    && effect.m_19564_() == 0
                    && effect.m_19557_() <= remaining + 1L) {

                user.m_21195_(nn(MobEffects.f_19609_));
            }
        }

        user.getPersistentData()
                .m_128473_("JJKU_BarrageOwnInvisibility");

        user.getPersistentData()
                .m_128473_("JJKU_BarrageInvisibilityExpiry");
    }

    /**
     * Zeroes velocity only when the lock was set, then clears the lock.
     */
    private static void releaseBarrageMovement(LivingEntity user) {
        if (user.getPersistentData()
                .m_128471_("JJKU_BarrageMovementLock")) {

            user.m_20256_(Vec3.f_82478_);
            user.f_19864_ = true;
        }

        user.getPersistentData()
                .m_128473_("JJKU_BarrageMovementLock");
    }


	private static void clearBarrageOrigin(LivingEntity user) {
		user.getPersistentData().m_128473_("JJKU_BarrageOriginX");
		user.getPersistentData().m_128473_("JJKU_BarrageOriginY");
		user.getPersistentData().m_128473_("JJKU_BarrageOriginZ");
		user.getPersistentData().m_128473_("JJKU_BarrageOriginDimension");
		user.getPersistentData().m_128473_("JJKU_BarrageRingX");
		user.getPersistentData().m_128473_("JJKU_BarrageRingY");
		user.getPersistentData().m_128473_("JJKU_BarrageRingZ");
		user.getPersistentData().m_128473_("JJKU_BarrageRingYaw");
		user.getPersistentData().m_128473_("JJKU_BarragePlayerSlot");
	}

	/**
	 * Splits the total damage into per-frame clone strikes and one finisher by the configured
	 * shares, normalised by their sum; if the shares sum to zero or less the defaults are used.
	 */
	private static void configureBarrageDamage(LivingEntity user) {
		double gradeBaseDamage = barrageTotalDamage(user);
		int rebirthLevel = user instanceof Player
				? user.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).rebirthLevel
				: 0;
		rebirthLevel = Mth.m_14045_(rebirthLevel, 0, RebirthManager.getMaxRebirthLevel());
		double rebirthDamagePerLevel = limitlessValue("naoya.barrage.rebirth_damage_per_level", BARRAGE_REBIRTH_DAMAGE_PER_LEVEL, 0.0D);
		// Total = grade damage × (1 + rebirth × 0.15): grade 2 (100) at rebirth 3, if the maximum
		// allows it, gives 145.
		double totalDamage = gradeBaseDamage * (1.0D + rebirthLevel * rebirthDamagePerLevel);
		double playerShare = limitlessValue("naoya.barrage.player_damage_share", BARRAGE_PLAYER_DAMAGE_SHARE, 0.0D);
		double cloneShare = limitlessValue("naoya.barrage.clone_damage_share", BARRAGE_CLONE_DAMAGE_SHARE, 0.0D);
		double shareTotal = playerShare + cloneShare;
		if (shareTotal <= 0.0D) {
			playerShare = BARRAGE_PLAYER_DAMAGE_SHARE;
			cloneShare = BARRAGE_CLONE_DAMAGE_SHARE;
			shareTotal = playerShare + cloneShare;
		}
		user.getPersistentData().m_128347_("JJKU_BarrageCloneStrikeDamage",
				totalDamage * (cloneShare / shareTotal) / BARRAGE_FRAME_COUNT);
		user.getPersistentData().m_128347_("JJKU_BarragePlayerFinisherDamage",
				totalDamage * (playerShare / shareTotal));
	}

	private static double barrageTotalDamage(LivingEntity user) {
		if (user instanceof ServerPlayer player) {
			if (hasAdvancement(player, "jujutsucraftaddon:grade_ryomen_sage"))
				return limitlessValue("naoya.barrage.total_damage_ryomen_sage", BARRAGE_TOTAL_DAMAGE_RYOMEN_SAGE, 0.0D);
			if (hasAdvancement(player, "jujutsucraftaddon:grade_wu"))
				return limitlessValue("naoya.barrage.total_damage_wu", BARRAGE_TOTAL_DAMAGE_WU, 0.0D);
			if (hasAdvancement(player, "jujutsucraftaddon:grade_yin_yang"))
				return limitlessValue("naoya.barrage.total_damage_yin_yang", BARRAGE_TOTAL_DAMAGE_YIN_YANG, 0.0D);

			if (hasAdvancement(player, "jujutsucraftaddon:special_grade_one"))
				return limitlessValue("naoya.barrage.total_damage_special_grade_one", BARRAGE_TOTAL_DAMAGE_SPECIAL_GRADE_ONE, 0.0D);
			if (hasAdvancement(player, "jujutsucraftaddon:strong_sorcerer_grade"))
				return limitlessValue("naoya.barrage.total_damage_strong_sorcerer", BARRAGE_TOTAL_DAMAGE_STRONG_SORCERER, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_special"))
				return limitlessValue("naoya.barrage.total_damage_grade_special", BARRAGE_TOTAL_DAMAGE_GRADE_SPECIAL, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_1"))
				return limitlessValue("naoya.barrage.total_damage_grade_1", BARRAGE_TOTAL_DAMAGE_GRADE_1, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_1_semi"))
				return limitlessValue("naoya.barrage.total_damage_grade_1_semi", BARRAGE_TOTAL_DAMAGE_GRADE_1_SEMI, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_2"))
				return limitlessValue("naoya.barrage.total_damage_grade_2", BARRAGE_TOTAL_DAMAGE_GRADE_2, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_2_semi"))
				return limitlessValue("naoya.barrage.total_damage_grade_2_semi", BARRAGE_TOTAL_DAMAGE_GRADE_2_SEMI, 0.0D);
			if (hasAdvancement(player, "jujutsucraft:sorcerer_grade_3"))
				return limitlessValue("naoya.barrage.total_damage_grade_3", BARRAGE_TOTAL_DAMAGE_GRADE_3, 0.0D);
		}
		return limitlessValue("naoya.barrage.total_damage_grade_4", BARRAGE_TOTAL_DAMAGE_GRADE_4, 0.0D);
	}

	/**
	 * Looks the advancement up on the server and checks whether this player completed it; a
	 * missing server or unknown id gives false.
	 */
	private static boolean hasAdvancement(ServerPlayer player, String advancementId) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return false;
		Advancement advancement = server.m_129889_().m_136041_(new ResourceLocation(advancementId));
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	private static void clearBarrageDamage(LivingEntity user) {
		user.getPersistentData().m_128473_("JJKU_BarrageCloneStrikeDamage");
		user.getPersistentData().m_128473_("JJKU_BarragePlayerFinisherDamage");
	}

	/**
	 * Pins a player to the stored ring spot, facing the stored yaw with level pitch; returns false
	 * for non-players, when no spot is stored or when the spot collides.
	 */
	private static boolean holdBarrageUser(LivingEntity user) {
		if (user instanceof ServerPlayer player && user.m_9236_() instanceof ServerLevel level
				&& user.getPersistentData().m_128441_("JJKU_BarrageRingX")) {
			double x = user.getPersistentData().m_128459_("JJKU_BarrageRingX");
			double y = user.getPersistentData().m_128459_("JJKU_BarrageRingY");
			double z = user.getPersistentData().m_128459_("JJKU_BarrageRingZ");
			float yaw = user.getPersistentData().m_128457_("JJKU_BarrageRingYaw");
			AABB destination = user.m_20191_().m_82386_(x - user.m_20185_(), y - user.m_20186_(), z - user.m_20189_());
			if (!level.m_45756_(user, destination))
				return false;
			// The teleport call is used only when position, yaw or pitch has drifted; otherwise
			// the position is set directly.
			if (player.m_20275_(x, y, z) > 1.0E-6D
					|| Math.abs(Mth.m_14177_(player.m_146908_() - yaw)) > 0.1F
					|| Math.abs(player.m_146909_()) > 0.1F) {
				player.f_8906_.m_9774_(x, y, z, yaw, 0.0F);
			} else {
				player.m_6034_(x, y, z);
			}
			player.m_146922_(yaw);
			player.m_146926_(0.0F);
			player.m_5616_(yaw);
			player.m_5618_(yaw);
			player.m_20256_(Vec3.f_82478_);
			player.m_6853_(true);
			player.f_19789_ = 0.0F;
			player.f_19864_ = true;
			return true;
		}
		return false;
	}

	/**
	 * No stored origin gives false; an empty stored dimension is treated as a match.
	 */
	private static boolean isBarrageOriginInCurrentDimension(LivingEntity user) {
		if (!user.getPersistentData().m_128441_("JJKU_BarrageOriginX"))
			return false;
		String originDimension = safeString(user.getPersistentData().m_128461_("JJKU_BarrageOriginDimension"));
		return originDimension.isEmpty()
				|| originDimension.equals(user.m_9236_().m_46472_().m_135782_().toString());
	}

	/**
	 * Searches every level because the user may have left the barrage's dimension.
	 */
	private static LivingEntity resolveBarrageTargetAcrossDimensions(LivingEntity user) {
		String targetId = safeString(user.getPersistentData().m_128461_("JJKU_BarrageTarget"));
		if (!(user.m_9236_() instanceof ServerLevel serverLevel) || targetId.isEmpty())
			return null;
		try {
			UUID targetUuid = UUID.fromString(targetId);
			for (ServerLevel level : serverLevel.m_7654_().m_129785_()) {
				Entity entity = level.m_8791_(targetUuid);
				if (entity instanceof LivingEntity living)
					return living;
			}
		} catch (IllegalArgumentException ignored) {
		}
		return null;
	}

	/**
	 * Stops every projection action; each stop does nothing when its action is idle.
	 */
	private static void stopProjectionActions(LivingEntity user) {
		stopFrameImpact(user);
		resetFrameDashCharge(user);
		stopFrameDash(user);
		stopBackPushPunch(user, true);
		stopBarrage(user);
	}

	/**
	 * Any true condition blocks a new projection action, so only one runs at a time.
	 */
	private static boolean hasActiveProjectionAction(LivingEntity user) {
		return user.getPersistentData().m_128451_("JJKU_FrameImpactWindupTicks") > 0
				|| user.getPersistentData().m_128451_("JJKU_FrameImpactTicks") > 0
				|| user.getPersistentData().m_128451_("JJKU_FrameImpactSequenceTicks") > 0
				|| user.getPersistentData().m_128471_("JJKU_FrameImpactTopSpeedSkill")
				|| user.getPersistentData().m_128471_("JJKU_FrameDashChargeActive")
				|| user.getPersistentData().m_128459_("skill") == FRAME_DASH_NATIVE_SKILL
				|| user.getPersistentData().m_128451_("JJKU_BackPushPhase") > 0
				|| user.getPersistentData().m_128451_("JJKU_BarrageTick") > 0
				|| isLimitlessAccelerationActive(user);
	}

	/**
	 * Rooted means framed with a forced motion shorter than 1e-4, which is what every caller here
	 * stores.
	 */
	private static boolean isFrameRooted(LivingEntity target) {
		if (!isFramed(target))
			return false;
		double x = target.getPersistentData().m_128459_("JJKU_FramedX");
		double y = target.getPersistentData().m_128459_("JJKU_FramedY");
		double z = target.getPersistentData().m_128459_("JJKU_FramedZ");
		return x * x + y * y + z * z < 1.0E-8D;
	}

	/**
	 * True only while the user's barrage is running and names this target.
	 */
	private static boolean isActiveBarrageTarget(LivingEntity user, LivingEntity target) {
		return user.getPersistentData().m_128451_("JJKU_BarrageTick") > 0
				&& target.m_20149_().equals(safeString(user.getPersistentData().m_128461_("JJKU_BarrageTarget")));
	}

	/**
	 * Read on every call; 0 disables the hold, any other value keeps it.
	 */
	private static boolean isBarrageTargetHoldEnabled() {
		return GameChangeManager.getValueInt("naoya.barrage.target_hold", 1) != 0;
	}

	/**
	 * Applies the stun once when the target has none, first recording which related lock effects
	 * are absent so release can take back only those; if the stun is refused the ownership record
	 * is dropped.
	 */
	private static void applyBarrageStun(LivingEntity target, int durationTicks) {
		MobEffect stun = nn(JujutsucraftModMobEffects.STUN.get());
		if (target.m_9236_().m_5776_() || target.m_21023_(stun) || durationTicks <= 0)
			return;
		if (!target.getPersistentData().m_128471_("JJKU_BarrageOwnStun")) {
			markBarrageOwnedLockIfAbsent(target,
					nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "JJKU_BarrageOwnCursedTechniqueLock");
			markBarrageOwnedLockIfAbsent(target,
					nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), "JJKU_BarrageOwnTechniqueCooldown");
			markBarrageOwnedLockIfAbsent(target,
					nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), "JJKU_BarrageOwnCombatCooldown");
			markBarrageOwnedLockIfAbsent(target,
					nn(JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get()), "JJKU_BarrageOwnBackStepCooldown");
		}
		if (target.m_7292_(new MobEffectInstance(stun, durationTicks, 0, false, false, false))) {
			target.getPersistentData().m_128379_("JJKU_BarrageOwnStun", true);
			target.getPersistentData().m_128356_("JJKU_BarrageStunExpiry", target.m_9236_().m_46467_() + durationTicks);
		} else {
			clearBarrageStunOwnership(target);
		}
	}

	private static void markBarrageOwnedLockIfAbsent(LivingEntity target, MobEffect effect, String ownershipKey) {
		// Ownership is true when the effect is absent now; if the stun adds it later, release
		// removes it within the given limits.
		target.getPersistentData().m_128379_(ownershipKey, !target.m_21023_(effect));
	}

	/**
	 * Undoes the barrage stun and the locks it owns: the stun goes if its amplifier is at most 1
	 * and its duration at most max(remaining + 1, 60); each lock goes only within its own duration
	 * and amplifier ceilings.
	 */
	private static void releaseBarrageStun(LivingEntity target) {
		if (target.getPersistentData().m_128471_("JJKU_BarrageOwnStun")) {
			MobEffect stun = nn(JujutsucraftModMobEffects.STUN.get());
			MobEffectInstance current = target.m_21124_(stun);
			long remaining = Math.max(0L, target.getPersistentData().m_128454_("JJKU_BarrageStunExpiry")
					- target.m_9236_().m_46467_());
			if (current != null && current.m_19564_() <= 1 && current.m_19557_() <= Math.max(remaining + 1L, JJC_STUN_DAMAGE_EFFECT_MAX_TICKS)) {
				target.m_21195_(stun);
			}
		}
		removeBarrageOwnedLock(target, nn(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()),
				"JJKU_BarrageOwnCursedTechniqueLock", JJC_STUN_CURSED_TECHNIQUE_TICKS, 0);
		removeBarrageOwnedLock(target, nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()),
				"JJKU_BarrageOwnTechniqueCooldown", 60, 0);
		removeBarrageOwnedLock(target, nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()),
				"JJKU_BarrageOwnCombatCooldown", JJC_STUN_COMBAT_COOLDOWN_TICKS, 1);
		removeBarrageOwnedLock(target, nn(JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get()),
				"JJKU_BarrageOwnBackStepCooldown", JJC_STUN_BACK_STEP_COOLDOWN_TICKS, 9);
		clearBarrageStunOwnership(target);
	}

	/**
	 * Removes an owned effect only within the given duration and amplifier limits, then forgets
	 * ownership either way.
	 */
	private static void removeBarrageOwnedLock(LivingEntity target, MobEffect effect, String ownershipKey,
			int maxDuration, int maxAmplifier) {
		if (target.getPersistentData().m_128471_(ownershipKey)) {
			MobEffectInstance current = target.m_21124_(effect);
			if (current != null && current.m_19564_() <= maxAmplifier && current.m_19557_() <= maxDuration)
				target.m_21195_(effect);
		}
		target.getPersistentData().m_128473_(ownershipKey);
	}

	private static void clearBarrageStunOwnership(LivingEntity target) {
		target.getPersistentData().m_128473_("JJKU_BarrageOwnStun");
		target.getPersistentData().m_128473_("JJKU_BarrageStunExpiry");
		target.getPersistentData().m_128473_("JJKU_BarrageOwnCursedTechniqueLock");
		target.getPersistentData().m_128473_("JJKU_BarrageOwnTechniqueCooldown");
		target.getPersistentData().m_128473_("JJKU_BarrageOwnCombatCooldown");
		target.getPersistentData().m_128473_("JJKU_BarrageOwnBackStepCooldown");
	}

	/**
	 * Lifts the target to a hold height above its ground, remembers its gravity setting and
	 * position, switches gravity off and adds a 26-tick hold effect it owns when none is present.
	 * Nothing happens when the option is off or no height fits.
	 */
	private static void startBarrageTargetHold(ServerLevel level, LivingEntity user, LivingEntity target) {
		if (!isBarrageTargetHoldEnabled())
			return;
		double liftHeight = Math.max(0.0D, GameChangeManager.getValue("naoya.barrage.target_lift_height", BARRAGE_TARGET_LIFT_HEIGHT));
		Double holdY = findBarrageHoldY(level, target, liftHeight);
		if (holdY == null)
			return;
		target.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
		target.getPersistentData().m_128379_("JJKU_BarrageHoldActive", true);
		target.getPersistentData().m_128359_("JJKU_BarrageHoldOwner", user.m_20149_());
		target.getPersistentData().m_128379_("JJKU_BarrageHoldOriginalNoGravity", target.m_20068_());
		target.getPersistentData().m_128347_("JJKU_BarrageHoldX", target.m_20185_());
		target.getPersistentData().m_128347_("JJKU_BarrageHoldY", holdY);
		target.getPersistentData().m_128347_("JJKU_BarrageHoldZ", target.m_20189_());
		target.m_20242_(true);
		moveBarrageTarget(target, target.m_20185_(), holdY, target.m_20189_());
		if (!target.m_21023_(nn(JujutsucraftaddonModMobEffects.BARRAGE_HOLD.get()))) {
			int effectDuration = 26;
			if (target.m_7292_(new MobEffectInstance(nn(JujutsucraftaddonModMobEffects.BARRAGE_HOLD.get()),
					effectDuration, 0, false, false, false))) {
				target.getPersistentData().m_128379_("JJKU_BarrageHoldOwnEffect", true);
				target.getPersistentData().m_128356_("JJKU_BarrageHoldEffectExpiry",
						level.m_46467_() + effectDuration);
			}
		}
	}

	/**
	 * Finds the first solid non-fluid block up to 12 below the feet and returns the highest free
	 * height from ground + lift down to the ground in 0.25 steps: ground top 64 with lift 2 tries
	 * 66, 65.75 and so on. If none fits there it returns null without searching deeper.
	 */
	private static Double findBarrageHoldY(ServerLevel level, LivingEntity target, double liftHeight) {
		BlockPos start = BlockPos.m_274561_(target.m_20185_(), target.m_20186_() - 0.01D, target.m_20189_());
		for (int depth = 0; depth <= 12; depth++) {
			BlockPos groundPos = start.m_6625_(depth);
			BlockState state = level.m_8055_(groundPos);
			VoxelShape collision = state.m_60812_(level, groundPos);
			if (state.m_60795_() || !state.m_60819_().m_76178_() || collision.m_83281_())
				continue;
			double groundY = groundPos.m_123342_() + collision.m_83297_(Direction.Axis.Y);
			double desiredY = groundY + liftHeight;
			for (double lower = 0.0D; lower <= liftHeight; lower += 0.25D) {
				double candidateY = desiredY - lower;
				AABB candidate = target.m_20191_().m_82386_(0.0D, candidateY - target.m_20186_(), 0.0D);
				if (level.m_45756_(target, candidate))
					return candidateY;
			}
			return null;
		}
		return null;
	}

	private static void holdBarrageTarget(LivingEntity target) {
		target.m_20242_(true);
		moveBarrageTarget(target, target.getPersistentData().m_128459_("JJKU_BarrageHoldX"),
				target.getPersistentData().m_128459_("JJKU_BarrageHoldY"),
				target.getPersistentData().m_128459_("JJKU_BarrageHoldZ"));
	}

	/**
	 * Players that must move are teleported keeping their rotation, others have their position
	 * set; motion is cleared either way.
	 */
	private static void moveBarrageTarget(LivingEntity target, double x, double y, double z) {
		if (target instanceof ServerPlayer player) {
			if (player.m_20275_(x, y, z) > 1.0E-6D) {
				player.f_8906_.m_9774_(x, y, z, player.m_146908_(), player.m_146909_());
			} else {
				player.m_6034_(x, y, z);
			}
		} else {
			target.m_6034_(x, y, z);
		}
		target.m_20256_(Vec3.f_82478_);
		target.m_6853_(false);
		target.f_19789_ = 0.0F;
		target.f_19864_ = true;
	}

	/**
	 * Restores gravity and removes the owned hold effect if it is unchanged; a null owner releases
	 * any hold. With landingFx, a living target with gravity gets at least 0.18 downward speed and
	 * a landing effect window.
	 */
	private static void releaseBarrageTargetHold(LivingEntity target, LivingEntity expectedOwner,
			boolean landingFx) {
		if (!target.getPersistentData().m_128471_("JJKU_BarrageHoldActive"))
			return;
		if (expectedOwner != null && !expectedOwner.m_20149_().equals(
				target.getPersistentData().m_128461_("JJKU_BarrageHoldOwner")))
			return;
		boolean originalNoGravity = target.getPersistentData().m_128471_("JJKU_BarrageHoldOriginalNoGravity");
		if (target.getPersistentData().m_128471_("JJKU_BarrageHoldOwnEffect")) {
			MobEffectInstance current = target.m_21124_(nn(JujutsucraftaddonModMobEffects.BARRAGE_HOLD.get()));
			long remaining = Math.max(0L, target.getPersistentData().m_128454_("JJKU_BarrageHoldEffectExpiry")
					- target.m_9236_().m_46467_());
			if (current != null && current.m_19564_() == 0 && current.m_19557_() <= remaining + 1L)
				target.m_21195_(nn(JujutsucraftaddonModMobEffects.BARRAGE_HOLD.get()));
		}
		target.m_20242_(originalNoGravity);
		target.f_19789_ = 0.0F;
		if (landingFx && target.m_6084_() && !originalNoGravity) {
			Vec3 motion = target.m_20184_();
			target.m_20334_(motion.f_82479_, Math.min(-0.18D, motion.f_82480_), motion.f_82481_);
			target.m_6853_(false);
			target.getPersistentData().m_128356_("JJKU_BarrageLandingFxExpiry",
					target.m_9236_().m_46467_() + BARRAGE_LANDING_FX_TIMEOUT_TICKS);
		} else {
			target.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
		}
		target.f_19864_ = true;
		clearBarrageHoldData(target);
	}

	private static void clearBarrageHoldData(Entity target) {
		target.getPersistentData().m_128473_("JJKU_BarrageHoldActive");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldOwner");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldX");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldY");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldZ");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldOriginalNoGravity");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldOwnEffect");
		target.getPersistentData().m_128473_("JJKU_BarrageHoldEffectExpiry");
	}


	/**
	 * Plays the landing smoke and sound once when the released target touches the ground; the
	 * request ends then, on death or after its expiry.
	 */
	private static void tickBarrageLandingFx(LivingEntity target) {
		long expiry = target.getPersistentData().m_128454_("JJKU_BarrageLandingFxExpiry");
		if (expiry <= 0L || target.m_9236_().m_5776_()) {
			return;
		}
		if (!target.m_6084_() || target.m_9236_().m_46467_() > expiry) {
			target.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
			return;
		}
		// wait until the target touches the ground
		if (!target.m_20096_()) {
			return;
		}
		if (target.m_9236_() instanceof ServerLevel level) {
			level.m_8767_(JujutsucraftaddonModParticleTypes.SMOKE_WHITE.get(),
					target.m_20185_(), target.m_20186_() + 0.08, target.m_20189_(), 24, 0.7, 0.16, 0.7, 0.025);
			level.m_5594_(null, target.m_20183_(), JujutsucraftaddonModSounds.TSUKUMOGROUND.get(),
					SoundSource.PLAYERS, 0.9F, 0.8F);
		}
		target.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
	}

	public static boolean startLimitlessAcceleration(LevelAccessor world, LivingEntity user) {
		if (world instanceof ServerLevel serverLevel) {
			if (!user.m_9236_().m_5776_()) {
				limitlessDenied(user, "Limitless Acceleration is work in progress and currently disabled.");
			}
		}
		return false;
	}

	/**
	 * Active while run ticks remain.
	 */
	public static boolean isLimitlessAccelerationActive(Entity entity) {
		return entity != null && entity.getPersistentData().m_128451_("JJKU_ProjectionMaxTicks") > 0;
	}

	/**
	 * Every clone spawned here carries this flag, whatever its purpose.
	 */
	public static boolean isProjectionVisualClone(Entity entity) {
		return entity instanceof EntityProjectionSorceryEntity && entity.getPersistentData().m_128471_("JJKU_LimitlessAccelerationClone");
	}

	/**
	 * Clones with no stored purpose count as limitless clones.
	 */
	public static boolean isLimitlessAccelerationClone(Entity entity) {
		return isProjectionVisualClone(entity) && hasClonePurpose(entity, "limitless");
	}

	/**
	 * Multiplier = 1 + min(cap, max(stored speed, current horizontal speed) × factor × damage
	 * multiplier): speed 0.5 gives 2.0, speed 1.0 gives 2.0 capped at 1.5, so 2.5.
	 */
	public static float getLimitlessAccelerationMeleeMultiplier(LivingEntity user) {
		if (!isLimitlessAccelerationActive(user)) {
			return 1.0F;
		}
		double storedSpeed = user.getPersistentData().m_128459_("JJKU_ProjectionMaxCurrentSpeed");
		Vec3 motion = user.m_20184_();
		double motionSpeed = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
		double factor = limitlessValue("naoya.limitless.melee_damage_speed_factor", LIMITLESS_DAMAGE_FACTOR, 0.0);
		double cap = limitlessValue("naoya.limitless.melee_damage_bonus_cap", LIMITLESS_DAMAGE_BONUS_CAP, 0.0);
		double bonus = Math.min(cap, Math.max(storedSpeed, motionSpeed) * factor * GameChangeManager.getDamageMult("naoya_limitless_acceleration"));
		return (float) (1.0 + Math.max(0.0, bonus));
	}

	/**
	 * Clears all run keys, its animation, the speed modifier and both clone kinds; the burst is
	 * shown only when it was running.
	 */
	public static void stopLimitlessAcceleration(Entity entity) {
		if (entity == null) {
			return;
		}
		boolean wasRunning = isLimitlessAccelerationActive(entity);
		entity.getPersistentData().m_128405_("JJKU_ProjectionMaxTicks", 0);
		entity.getPersistentData().m_128405_("JJKU_ProjectionMaxRunTime", 0);
		entity.getPersistentData().m_128347_("JJKU_ProjectionMaxCurrentSpeed", 0.0);
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxPendingCooldown");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxLastTrailCloneSpawn");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxRammed");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxCeCost");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxCooldown");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxSpeed");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxX");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxZ");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxTarget");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxPhase");
		entity.getPersistentData().m_128473_("JJKU_ProjectionMaxAngle");
		if (entity instanceof LivingEntity living) {
			removeProjectionAnimation(living, 0);
			removeLimitlessSpeedModifier(living);
			cleanupProjectionClones(living, "limitless");
			cleanupProjectionClones(living, "limitless_trail");
		}
		if (wasRunning && entity.m_9236_() instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(nn(ParticleTypes.f_123796_), entity.m_20185_(), entity.m_20186_() + 0.1, entity.m_20189_(), 8, 0.35, 0.08, 0.35, 0.02);
		}
	}

	/**
	 * Server only: ends the run, every frame targeting this entity, its pending knockback, its own
	 * frame, all actions and all clones.
	 */
	public static void onLimitlessAccelerationDimensionChanged(LivingEntity user) {
		if (user.m_9236_().m_5776_()) {
			return;
		}
		if (isLimitlessAccelerationActive(user)) {
			stopLimitlessAcceleration(user);
		}
		discardBackPushFramesTargeting(user);
		clearBackPushPendingKnockback(user, "");
		clearFramed(user);
		stopProjectionActions(user);
		cleanupProjectionClones(user);
	}

	/**
	 * Server only: the same cleanup on death, also ending a pending landing effect.
	 */
	public static void onProjectionEntityDeath(LivingEntity living) {
		if (living.m_9236_().m_5776_()) {
			return;
		}
		discardBackPushFramesTargeting(living);
		clearFramed(living);
		if (isLimitlessAccelerationActive(living)) {
			stopLimitlessAcceleration(living);
		}
		clearBackPushPendingKnockback(living, "");
		stopProjectionActions(living);
		cleanupProjectionClones(living);
		living.getPersistentData().m_128473_("JJKU_BarrageLandingFxExpiry");
	}

	/**
	 * Per tick on each projection clone on the server: zeroes its motion, re-sets its flags and
	 * counters, and discards it when expired or when its owner no longer runs the matching
	 * ability. Barrage clones also follow their ring position.
	 */
	public static void tickProjectionClone(LivingEntity living) {
		if (!isProjectionVisualClone(living)) {
			return;
		}
		if (living.m_9236_().m_5776_()) {
			return;
		}
		living.f_19794_ = true;
		living.m_20242_(true);
		living.m_20331_(true);
		living.m_20256_(Vec3.f_82478_);
		if (hasClonePurpose(living, "limitless") || hasClonePurpose(living, "limitless_trail")) {
			living.m_6858_(true);
		}
		living.getPersistentData().m_128347_("cnt1", 0.0);
		living.getPersistentData().m_128347_("cnt2", 1.0);
		living.getPersistentData().m_128347_("cnt5", LIMITLESS_NATIVE_TELEPORT_GUARD);
		long expires = living.getPersistentData().m_128454_("JJKU_LimitlessAccelerationExpire");
		LivingEntity owner = resolveOwner(living.m_9236_(), safeString(living.getPersistentData().m_128461_("JJKU_LimitlessAccelerationOwner")));
		// Every condition must hold: unexpired, owner alive in the same level with the domain, and
		// the owner state for its purpose (run active for limitless and trail clones, barrage
		// ticks, Frame Dash charge, sequence ticks, or a Back Push phase).
		boolean ownerStillReady = expires > living.m_9236_().m_46467_()
				&& owner != null && owner.m_6084_() && owner.m_9236_() == living.m_9236_()
				&& isInfusedDomain(owner)
				&& ((!isLimitlessAccelerationClone(living) && !hasClonePurpose(living, "limitless_trail")) || isLimitlessAccelerationActive(owner))
				&& (!hasClonePurpose(living, "barrage") || owner.getPersistentData().m_128451_("JJKU_BarrageTick") > 0)
				&& (!hasClonePurpose(living, "frame_dash") || isFrameDashChargeActive(owner))
				&& (!hasClonePurpose(living, "frame_impact") || owner.getPersistentData().m_128451_("JJKU_FrameImpactSequenceTicks") > 0)
				&& (!hasClonePurpose(living, "back_push") || owner.getPersistentData().m_128451_("JJKU_BackPushPhase") > 0);
		if (!ownerStillReady) {
			discardProjectionClone(living);
			return;
		}
		if (hasClonePurpose(living, "barrage")) {
			LivingEntity target = resolveOwner(owner.m_9236_(), safeString(owner.getPersistentData().m_128461_("JJKU_BarrageTarget")));
			if (target != null && target.m_9236_() == living.m_9236_()) {
				int cloneIndex = Math.max(0, living.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
				moveBarrageClone(living, owner.m_20148_(), cloneIndex, target, living.m_9236_().m_46467_());
			}
		}
	}

	/**
	 * Melee hits by a user with the domain grant a stack at most once per 8 ticks, push a framed
	 * target whose forced motion is not zero, and show hit particles.
	 */
	public static void onProjectionMeleeHit(LevelAccessor world, Entity targetEntity, Entity sourceEntity) {
		if (!(sourceEntity instanceof LivingEntity user) || !(targetEntity instanceof LivingEntity target)) {
			return;
		}
		if (!isProjectionUser(user)) {
			return;
		}
		boolean infusedDomain = user.getCapability(nn(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY),
				null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
		if (!infusedDomain) {
			return;
		}
		long now = user.m_9236_().m_46467_();
		// Rate limit: a hit at tick 100 grants a stack, and the next grant comes only from tick
		// 108.
		if (now - user.getPersistentData().m_128454_("JJKU_ProjectionLastHitStack") >= 8L) {
			user.getPersistentData().m_128356_("JJKU_ProjectionLastHitStack", now);
			grantFrameStack(user);
		}
		// Rooted frames and the active barrage target are not pushed; others get look × 0.35
		// horizontally and 0.12 upward.
		if (isFramed(target) && !isFrameRooted(target) && !isActiveBarrageTarget(user, target)) {
			Vec3 look = horizontalLook(user);
			target.m_5997_(look.f_82479_ * 0.35, 0.12, look.f_82481_ * 0.35);
			target.f_19864_ = true;
		}
		if (world instanceof ServerLevel sl) {
			sl.m_8767_(nn(ParticleTypes.f_123810_), target.m_20185_(), target.m_20186_() + 1.0,
					target.m_20189_(), 4, 0.15, 0.2, 0.15, 0.0);
			sl.m_8767_(nn(ParticleTypes.f_175830_), target.m_20185_(), target.m_20186_() + 0.9,
					target.m_20189_(), 3, 0.1, 0.1, 0.1, 0.02);
		}
	}

	/**
	 * Runs one tick of the run technique: measures horizontal speed, grows or decays progress,
	 * consumes nearby own clones for a boost, sets the speed modifier, draws effects, breaks
	 * blocks and rams while moving, spawns clones ahead and counts down.
	 */
	private static void tickMaximumTechnique(LivingEntity user) {
		int ticks = user.getPersistentData().m_128451_("JJKU_ProjectionMaxTicks");
		if (ticks <= 0 || user.m_9236_().m_5776_()) {
			return;
		}
		if (!user.m_6084_() || !isProjectionUser(user) || !isInfusedDomain(user)) {
			stopLimitlessAcceleration(user);
			return;
		}
		MobEffectInstance runningAnimation = user.m_21124_(nn(JujutsucraftaddonModMobEffects.PROJECTION_ANIM.get()));
		// The animation is refreshed when missing, replaced by another amplifier, or about to end.
		if (runningAnimation == null || runningAnimation.m_19564_() != 0 || runningAnimation.m_19557_() <= 1) {
			playProjectionAnimation(user.m_9236_(), user, LIMITLESS_ANIMATION_REFRESH_TICKS, LIMITLESS_ANIMATION_AMPLIFIER);
		}
		unstickLimitlessRunner(user);
		long now = user.m_9236_().m_46467_();
		double previousX = user.getPersistentData().m_128459_("JJKU_ProjectionMaxPreviousX");
		double previousZ = user.getPersistentData().m_128459_("JJKU_ProjectionMaxPreviousZ");
		Vec3 previousPosition = nn(new Vec3(previousX, user.m_20186_(), previousZ));
		double dx = user.m_20185_() - previousX;
		double dz = user.m_20189_() - previousZ;
		// Speed is the horizontal distance moved since the previous tick.
		double currentSpeed = Math.sqrt(dx * dx + dz * dz);
		user.getPersistentData().m_128347_("JJKU_ProjectionMaxPreviousX", user.m_20185_());
		user.getPersistentData().m_128347_("JJKU_ProjectionMaxPreviousZ", user.m_20189_());
		user.getPersistentData().m_128347_("JJKU_ProjectionMaxCurrentSpeed", currentSpeed);
		int progressMax = limitlessInt("naoya.limitless.run_progress_max", LIMITLESS_RUN_PROGRESS_MAX, 1);
		int progress = Mth.m_14045_(user.getPersistentData().m_128451_("JJKU_ProjectionMaxRunTime"), 0, progressMax);
		double movementThreshold = limitlessValue("naoya.limitless.movement_threshold", LIMITLESS_MOVEMENT_THRESHOLD, 0.001);
		if (currentSpeed >= movementThreshold) {
			int gain = limitlessInt("naoya.limitless.run_progress_gain", LIMITLESS_RUN_PROGRESS_GAIN, 1);
			progress = Math.min(progressMax, progress + gain);
		} else {
			int decay = limitlessInt("naoya.limitless.run_progress_decay", LIMITLESS_RUN_PROGRESS_DECAY, 1);
			progress = Math.max(0, progress - decay);
		}

		double pickupRadius = limitlessValue("naoya.limitless.clone_pickup_radius", LIMITLESS_CLONE_PICKUP_RADIUS, 0.1);
		int runningParticleBudget = LIMITLESS_RUNNING_PARTICLE_BUDGET;
		// A copy is iterated because picked-up clones are discarded inside the loop.
		for (EntityProjectionSorceryEntity clone : new ArrayList<>(getOwnedLimitlessClones(user))) {
			if (user.m_20280_(clone) <= pickupRadius * pickupRadius) {
				int boost = limitlessInt("naoya.limitless.clone_boost", LIMITLESS_CLONE_BOOST, 0);
				progress = Math.min(progressMax, progress + boost);
				if (user.m_9236_() instanceof ServerLevel serverLevel) {
					int pickupParticles = Math.min(8, runningParticleBudget);
					if (pickupParticles > 0) {
						serverLevel.m_8767_(nn(ParticleTypes.f_175830_), clone.m_20185_(), clone.m_20186_() + 0.9, clone.m_20189_(), pickupParticles, 0.2, 0.35, 0.2, 0.04);
						runningParticleBudget -= pickupParticles;
					}
					serverLevel.m_5594_(null, clone.m_20183_(), nn(SoundEvents.f_11871_), SoundSource.PLAYERS, 0.35F, 1.7F);
				}
				discardProjectionClone(clone);
			}
		}
		user.getPersistentData().m_128405_("JJKU_ProjectionMaxRunTime", progress);
		applyLimitlessSpeedModifier(user, progress, progressMax);
		if (currentSpeed >= movementThreshold && user.m_9236_() instanceof ServerLevel serverLevel) {
			Vec3 runDirection = nn(new Vec3(dx, 0.0, dz).m_82541_());
			spawnLimitlessRunningEffects(serverLevel, user, runDirection, progress, progressMax, now, runningParticleBudget);
			tickLimitlessTrailClones(serverLevel, user, runDirection, progress, progressMax, now);
			destroyLimitlessTrail(serverLevel, user, runDirection, progress);
			// A successful ram stops the run, so the rest of the tick is skipped.
			if (tryLimitlessRam(serverLevel, user, previousPosition, runDirection, currentSpeed, progress)) {
				return;
			}
		}

		int maxClones = limitlessInt("naoya.limitless.max_clones", LIMITLESS_MAX_CLONES, 1);
		// Desired clones = 1 + floor((max - 1) × progress / progressMax): max 7 at progress 80 of
		// 160 gives 4.
		int desiredClones = 1 + (int) Math.floor((maxClones - 1) * ((double) progress / progressMax));
		int slowInterval = limitlessInt("naoya.limitless.spawn_interval_slow", LIMITLESS_SPAWN_INTERVAL_SLOW, 1);
		int fastInterval = limitlessInt("naoya.limitless.spawn_interval_fast", LIMITLESS_SPAWN_INTERVAL_FAST, 1);
		// The spawn gap moves linearly from slow to fast: at half progress, 14 to 4 gives 9 ticks.
		int spawnInterval = Math.max(1, (int) Math.round(Mth.m_14139_((double) progress / progressMax, slowInterval, fastInterval)));
		if (user.m_9236_() instanceof ServerLevel serverLevel1 && now - user.getPersistentData().m_128454_("JJKU_ProjectionMaxLastCloneSpawn") >= spawnInterval) {
			List<EntityProjectionSorceryEntity> clones = getOwnedLimitlessClones(user);
			int slot = findFreeCloneSlot(clones, desiredClones);
			// With all desired slots taken, the oldest clone is replaced and its slot reused,
			// clamped into range.
			if (slot < 0 && clones.size() >= desiredClones) {
				EntityProjectionSorceryEntity oldest = clones.stream()
						.min((left, right) -> Long.compare(left.getPersistentData().m_128454_("JJKU_LimitlessAccelerationBorn"),
								right.getPersistentData().m_128454_("JJKU_LimitlessAccelerationBorn")))
						.orElse(null);
				if (oldest != null) {
					slot = Mth.m_14045_(oldest.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"), 0, desiredClones - 1);
					discardProjectionClone(oldest);
				}
			}
			if (slot >= 0) {
				spawnLimitlessClone(serverLevel1, user, slot);
				user.getPersistentData().m_128356_("JJKU_ProjectionMaxLastCloneSpawn", now);
			}
		}
		user.getPersistentData().m_128405_("JJKU_ProjectionMaxTicks", ticks - 1);
		if (ticks - 1 <= 0) {
			stopLimitlessAcceleration(user);
		}
	}

	private static void spawnLimitlessStartEffects(ServerLevel level, LivingEntity user) {
		double radius = limitlessValue("naoya.limitless.burst_radius", LIMITLESS_BURST_RADIUS, 0.0);
		int particleCount = limitlessInt("naoya.limitless.burst_particles", LIMITLESS_BURST_PARTICLES, 0);
		BlockPos groundPos = findLimitlessGround(level, user);
		BlockState groundState = groundPos == null ? null : level.m_8055_(groundPos);
		BlockParticleOption groundParticle = groundState == null ? null : new BlockParticleOption(ParticleTypes.f_123794_, groundState);
		double groundY = groundPos == null
				? user.m_20186_() + 0.08
				: groundPos.m_123342_() + groundState.m_60812_(level, groundPos).m_83297_(Direction.Axis.Y) + 0.05;
		// golden-angle spiral spreads the burst evenly over the disc
		double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
		for (int particle = 0; particle < particleCount; particle++) {
			double angle = particle * goldenAngle;
			double fill = Math.sqrt((particle + 0.5) / Math.max(1.0, particleCount));
			double distance = radius * (0.2 + 0.8 * fill);
			double directionX = Math.cos(angle);
			double directionZ = Math.sin(angle);
			double x = user.m_20185_() + directionX * distance;
			double z = user.m_20189_() + directionZ * distance;
			double outwardSpeed = 0.05 + 0.07 * fill;
			if (groundParticle != null && particle % 3 == 0) {
				level.m_8767_(groundParticle, x, groundY, z, 0,
						directionX * outwardSpeed, 0.16 + 0.12 * fill, directionZ * outwardSpeed, 1.0);
			} else if (particle % 3 == 1) {
				level.m_8767_(nn(ParticleTypes.f_123759_), x, groundY + 0.06, z, 0,
						directionX * outwardSpeed, 0.04, directionZ * outwardSpeed, 1.0);
			} else {
				level.m_8767_(nn(ParticleTypes.f_123796_), x, groundY + 0.10, z, 0,
						directionX * outwardSpeed, 0.025, directionZ * outwardSpeed, 1.0);
			}
		}
		level.m_5594_(null, user.m_20183_(), nn(SoundEvents.f_11893_), SoundSource.PLAYERS, 0.9F, 0.6F);
	}

	/**
	 * Spends up to 20 particles on speed lines and debris: line count scales with progress,
	 * rounded up and at least one, limited to what the budget allows at 4 points each; debris uses
	 * the rest.
	 */
	private static void spawnLimitlessRunningEffects(ServerLevel level, LivingEntity user, Vec3 runDirection, int progress, int progressMax, long gameTime, int particleBudget) {
		int remainingBudget = Mth.m_14045_(particleBudget, 0, 20);
		int speedlineInterval = limitlessInt("naoya.limitless.speedline_interval_ticks", LIMITLESS_SPEEDLINE_INTERVAL_TICKS, 1);
		int configuredLineMax = limitlessInt("naoya.limitless.speedline_count_max", LIMITLESS_SPEEDLINE_COUNT_MAX, 0);
		if (configuredLineMax > 0 && gameTime % speedlineInterval == 0L) {
			double progressRatio = Mth.m_14008_((double) progress / progressMax, 0.0, 1.0);
			int lineCount = Math.min(configuredLineMax, Math.max(1, Mth.m_14165_(configuredLineMax * progressRatio)));
			lineCount = Math.min(lineCount, remainingBudget / LIMITLESS_SPEEDLINE_POINTS_PER_LINE);
			spawnLimitlessSpeedLines(level, user, runDirection, lineCount);
			remainingBudget -= lineCount * LIMITLESS_SPEEDLINE_POINTS_PER_LINE;
		}
		int debrisThreshold = limitlessInt("naoya.limitless.debris_progress_min", LIMITLESS_DEBRIS_PROGRESS_MIN, 0);
		if (progress >= debrisThreshold && remainingBudget > 0) {
			int debrisCount = Math.min(remainingBudget, limitlessInt("naoya.limitless.debris_per_tick", LIMITLESS_DEBRIS_PER_TICK, 0));
			spawnLimitlessDebris(level, user, runDirection, debrisCount);
		}
	}

    /**
     * Draws each speed line as 4 stacked points at a random spot behind and to either side of the
     * runner, drifting backward.
     */
    private static void spawnLimitlessSpeedLines(ServerLevel level, LivingEntity user, Vec3 runDirection, int lineCount) {
        Vec3 sideDirection = nn(new Vec3(-runDirection.f_82481_, 0.0, runDirection.f_82479_));
        for (int line = 0; line < lineCount; line++) {
            double sideSign = level.m_213780_().m_188499_() ? 1.0 : -1.0;
            double sideOffset = sideSign * (0.75 + level.m_213780_().m_188500_() * 1.6);
            double behindOffset = 0.5 + level.m_213780_().m_188500_() * 2.4;
            Vec3 base = user.m_20182_().m_82546_(runDirection.m_82490_(behindOffset))
                    .m_82549_(sideDirection.m_82490_(sideOffset));
            for (int point = 0; point < LIMITLESS_SPEEDLINE_POINTS_PER_LINE; point++) {
                double height = 0.18 + point * 0.52;
                level.m_8767_(nn(ParticleTypes.f_123796_), base.f_82479_, user.m_20186_() + height, base.f_82481_, 0,
                        -runDirection.f_82479_ * 0.035, 0.015, -runDirection.f_82481_ * 0.035, 1.0);
            }
        }
    }

    /**
     * Throws block-textured particles from the ground under the runner, behind and sideways, with
     * random upward speed.
     */
    private static void spawnLimitlessDebris(ServerLevel level, LivingEntity user, Vec3 runDirection, int debrisCount) {
        if (debrisCount <= 0) {
            return;
        }
        BlockPos groundPos = findLimitlessGround(level, user);
        if (groundPos == null) {
            return;
        }
        BlockState groundState = level.m_8055_(groundPos);
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.f_123794_, groundState);
        Vec3 sideDirection = nn(new Vec3(-runDirection.f_82481_, 0.0, runDirection.f_82479_));
        double groundY = groundPos.m_123342_() + groundState.m_60812_(level, groundPos).m_83297_(Direction.Axis.Y)
                + 0.08;
        for (int particle = 0; particle < debrisCount; particle++) {
            double sideOffset = (level.m_213780_().m_188500_() - 0.5) * 1.8;
            double behindOffset = level.m_213780_().m_188500_() * 1.2;
            double x = user.m_20185_() - runDirection.f_82479_ * behindOffset + sideDirection.f_82479_ * sideOffset;
            double z = user.m_20189_() - runDirection.f_82481_ * behindOffset + sideDirection.f_82481_ * sideOffset;
            double sidewaysVelocity = (level.m_213780_().m_188500_() - 0.5) * 0.18;
            double backwardVelocity = 0.08 + level.m_213780_().m_188500_() * 0.14;
            level.m_8767_(debris, x, groundY, z, 0,
                    -runDirection.f_82479_ * backwardVelocity + sideDirection.f_82479_ * sidewaysVelocity,
                    0.18 + level.m_213780_().m_188500_() * 0.34,
                    -runDirection.f_82481_ * backwardVelocity + sideDirection.f_82481_ * sidewaysVelocity, 1.0);
        }
    }

    /**
     * Looks from just above the feet down 3 blocks for the first non-air block with no fluid and a
     * non-empty collision shape.
     */
    private static BlockPos findLimitlessGround(ServerLevel level, LivingEntity user) {
        BlockPos start = BlockPos.m_274561_(user.m_20185_(), user.m_20186_() + 0.1, user.m_20189_());
        for (int depth = 0; depth <= LIMITLESS_GROUND_SEARCH_DEPTH; depth++) {
            BlockPos candidate = start.m_6625_(depth);
            BlockState state = level.m_8055_(candidate);
            if (!state.m_60795_() && state.m_60819_().m_76178_() && !state.m_60812_(level, candidate).m_83281_()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Breaks blocks around the runner's line when progress is high enough and the checked game
     * rule allows it: forward and backward up to the reach, sideways up to the radius, from one
     * below the feet up to the radius, skipping protected, repeated and unbreakable cells, up to
     * the per-tick cap.
     */
    private static void destroyLimitlessTrail(ServerLevel level, LivingEntity user, Vec3 runDirection, int progress) {
        int threshold = limitlessInt("naoya.limitless.destruction_speed_threshold", LIMITLESS_DESTRUCTION_SPEED_THRESHOLD, 0);
        double radius = limitlessValue("naoya.limitless.destruction_radius", LIMITLESS_DESTRUCTION_RADIUS, 0.0);
        if (progress >= threshold && !(radius <= 0.0)) {
            if (!level.m_46469_().m_46207_(GameRules.f_46132_)) {
                return;
            }
            double reach = limitlessValue("naoya.limitless.destruction_reach", LIMITLESS_DESTRUCTION_REACH, 0.0);
            double resistanceLimit = limitlessValue("naoya.limitless.destruction_blast_resistance", LIMITLESS_DESTRUCTION_BLAST_RESISTANCE, 0.0);
            int blockLimit = limitlessInt("naoya.limitless.destruction_blocks_per_tick", LIMITLESS_DESTRUCTION_BLOCKS_PER_TICK, 1);
            int flyingBlockLimit = Mth.m_14045_(limitlessInt("naoya.limitless.flying_blocks_per_tick", LIMITLESS_FLYING_BLOCKS_PER_TICK, 0), 0, LIMITLESS_FLYING_BLOCKS_PER_TICK_MAX);
            int lateralRange = Mth.m_14165_(radius);
            int verticalRange = Mth.m_14165_(radius);
            int forwardRange = Mth.m_14165_(reach);
            Vec3 sideDirection = nn(new Vec3(-runDirection.f_82481_, 0.0, runDirection.f_82479_));
            Set<BlockPos> checked = new HashSet<>();
            BlockPos lastBroken = null;
            int broken = 0;
            int flyingBlocks = 0;
            for (int distance = 1; distance <= forwardRange && broken < blockLimit; distance++) {
                // Loop ranges are rounded up, so cells past the exact reach or radius are skipped
                // here; reach 3.5 scans distances 1 to 3 only.
                if (!(distance > reach)) {
                    for (int side = -lateralRange; side <= lateralRange && broken < blockLimit; side++) {
                        if (!(Math.abs(side) > radius)) {
                            for (int vertical = -1; vertical <= verticalRange && broken < blockLimit; vertical++) {
                                if (!(vertical > radius)) {
                                    // Checks the block ahead of the runner, then the one behind.
                                    for (int directionSign = 1; directionSign >= -1 && broken < blockLimit; directionSign -= 2) {
                                        int forward = distance * directionSign;
                                        double x = user.m_20185_() + runDirection.f_82479_ * forward
                                                + sideDirection.f_82479_ * side;
                                        double z = user.m_20189_() + runDirection.f_82481_ * forward
                                                + sideDirection.f_82481_ * side;
                                        BlockPos pos = BlockPos.m_274561_(x, user.m_20186_() + vertical, z).m_7949_();
                                        // The set keeps two offsets that round to the same block
                                        // from being handled twice.
                                        if (checked.add(pos) && !ProtectedRegionRegistry.isProtected(level, pos)) {
                                            BlockState state = level.m_8055_(pos);
                                            if (canLimitlessTrailBreak(level, pos, state, resistanceLimit)
                                                    && level.m_46961_(pos, false)) {
                                                broken++;
                                                lastBroken = pos;
                                                if (flyingBlocks < flyingBlockLimit && spawnLimitlessFlyingBlock(level,
                                                        user, runDirection, pos, state)) {
                                                    flyingBlocks++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (lastBroken != null) {
                level.m_5594_(null, lastBroken, nn(SoundEvents.f_11913_), SoundSource.BLOCKS, 0.35F, 0.65F);
            }
            return;
        }
    }

    /**
     * Spawns a falling block that shows the broken state, with drops and entity damage switched
     * off in its tag, placed at the block centre and flung away from the runner with random
     * spread.
     */
    private static boolean spawnLimitlessFlyingBlock(ServerLevel level, LivingEntity user, Vec3 runDirection,
            BlockPos sourcePos, BlockState state) {
        FallingBlockEntity fallingBlock = EntityType.f_20450_.m_20615_(level);
        if (fallingBlock == null) {
            return false;
        }
        CompoundTag fallingBlockData = new CompoundTag();
        fallingBlock.m_20240_(fallingBlockData);
        fallingBlockData.m_128365_("BlockState", NbtUtils.m_129202_(state));
        fallingBlockData.m_128379_("DropItem", false);
        fallingBlockData.m_128379_("CancelDrop", true);
        fallingBlockData.m_128379_("HurtEntities", false);
        fallingBlock.m_20258_(fallingBlockData);
        double spawnX = sourcePos.m_123341_() + 0.5;
        double spawnY = sourcePos.m_123342_() + 0.15;
        double spawnZ = sourcePos.m_123343_() + 0.5;
        fallingBlock.f_19850_ = true;
        fallingBlock.m_6034_(spawnX, spawnY, spawnZ);
        fallingBlock.f_19854_ = spawnX;
        fallingBlock.f_19855_ = spawnY;
        fallingBlock.f_19856_ = spawnZ;
        fallingBlock.m_31959_(sourcePos);
        fallingBlock.m_272001_();
        fallingBlock.f_31943_ = false;
        Vec3 away = nn(new Vec3(sourcePos.m_123341_() + 0.5 - user.m_20185_(), 0.0,
                sourcePos.m_123343_() + 0.5 - user.m_20189_()));
        // A block directly under the runner falls back to flying backward.
        if (away.m_82556_() < 1.0E-6) {
            away = runDirection.m_82490_(-1.0);
        } else {
            away = nn(away.m_82541_());
        }
        Vec3 side = nn(new Vec3(-away.f_82481_, 0.0, away.f_82479_));
        double outwardSpeed = 0.24 + level.m_213780_().m_188500_() * 0.18;
        double sideSpeed = (level.m_213780_().m_188500_() - 0.5) * 0.18;
        double upwardSpeed = 0.35 + level.m_213780_().m_188500_() * 0.25;
        fallingBlock.m_20334_(away.f_82479_ * outwardSpeed + side.f_82479_ * sideSpeed, upwardSpeed,
                away.f_82481_ * outwardSpeed + side.f_82481_ * sideSpeed);
        fallingBlock.f_19812_ = true;
        return level.m_7967_(fallingBlock);
    }

    /**
     * Breakable by the run if it is solid, fluid-free, has no block entity, is none of six
     * excluded blocks, has non-negative hardness and resistance below the limit.
     */
    private static boolean canLimitlessTrailBreak(ServerLevel level, BlockPos pos, BlockState state,
            double resistanceLimit) {
        if (!state.m_60795_() && state.m_60819_().m_76178_() && !state.m_155947_() && level.m_7702_(pos) == null) {
            if (!state.m_60713_(Blocks.f_50752_) && !state.m_60713_(Blocks.f_50080_) && !state.m_60713_(Blocks.f_50723_)
                    && !state.m_60713_(Blocks.f_220863_) && !state.m_60713_(Blocks.f_50258_)
                    && !state.m_60713_(Blocks.f_50085_)) {
                return state.m_60800_(level, pos) >= 0.0F && state.m_60734_().m_7325_() < resistanceLimit;
            }
            return false;
        }
        return false;
    }

    /**
     * Rams the first enemy in the runner's path once per run: searches along the segment moved
     * this tick within a corridor of half-widths plus hit radius, and picks the one with the
     * smallest forward distance. Damage and knockback scale with speed.
     */
    private static boolean tryLimitlessRam(ServerLevel level, LivingEntity user, Vec3 previousPosition,
            Vec3 runDirection, double currentSpeed, int progress) {
        int threshold = limitlessInt("naoya.limitless.ram_speed_threshold", LIMITLESS_RAM_SPEED_THRESHOLD, 0);
        if (progress >= threshold && !user.getPersistentData().m_128471_("JJKU_ProjectionMaxRammed")
                && user instanceof Player player) {
            double hitRadius = limitlessValue("naoya.limitless.ram_hit_radius", LIMITLESS_RAM_HIT_RADIUS, 0.0);
            double fullEffectSpeed = limitlessValue("naoya.limitless.ram_full_effect_speed", LIMITLESS_RAM_FULL_EFFECT_SPEED, 0.001);
            AABB currentBox = user.m_20191_();
            AABB previousBox = currentBox.m_82386_(previousPosition.f_82479_ - user.m_20185_(), 0.0,
                    previousPosition.f_82481_ - user.m_20189_());
            AABB searchBox = nn(previousBox.m_82367_(currentBox).m_82400_(hitRadius));
            LivingEntity ramTarget = null;
            double firstProjection = Double.MAX_VALUE;
            for (LivingEntity target : level.m_6443_(LivingEntity.class, searchBox,
                    other -> other != user && other.m_6084_())) {
                if (isProjectionVisualClone(target)
                        || target instanceof Player targetPlayer && (targetPlayer.m_7500_() || targetPlayer.m_5833_())
                        || !AwakeningTargetFilter.isValidEnemyTarget(player, target)) {
                    continue;
                }
                Vec3 toTarget = nn(target.m_20182_().m_82546_(previousPosition));
                double forwardDistance = toTarget.f_82479_ * runDirection.f_82479_
                        + toTarget.f_82481_ * runDirection.f_82481_;
                double collisionWidth = (user.m_20205_() + target.m_20205_()) / 2.0 + hitRadius;
                // Candidates behind the start or past this tick's travel, by more than the
                // collision width, are ignored.
                if (!(forwardDistance < -collisionWidth) && !(forwardDistance > currentSpeed + collisionWidth)) {
                    double lateralDistance = Math.abs(toTarget.f_82479_ * -runDirection.f_82481_
                            + toTarget.f_82481_ * runDirection.f_82479_);
                    if (lateralDistance > collisionWidth || !(forwardDistance < firstProjection)) {
                        continue;
                    }
                    firstProjection = forwardDistance;
                    ramTarget = target;
                }
            }
            if (ramTarget == null) {
                return false;
            }
            user.getPersistentData().m_128379_("JJKU_ProjectionMaxRammed", true);
            // Impact scale = speed / full-effect speed, clamped to 0..1: speed 0.25 gives 0.5, so
            // 30 damage and 1.6 knockback with the defaults.
            double impactScale = Mth.m_14008_(currentSpeed / fullEffectSpeed, 0.0, 1.0);
            double damageCap = limitlessValue("naoya.limitless.ram_damage", LIMITLESS_RAM_DAMAGE, 0.0)
                    * GameChangeManager.getDamageMult("naoya_limitless_acceleration");
            double knockbackCap = limitlessValue("naoya.limitless.ram_knockback", LIMITLESS_RAM_KNOCKBACK, 0.0);
            float damage = (float) (damageCap * impactScale);
            double knockback = knockbackCap * impactScale;
            ramTarget.f_19802_ = 0;
            ramTarget.m_6469_(nn(ramTarget.m_269291_().m_269333_(user)), damage);
            ramTarget.m_20334_(runDirection.f_82479_ * knockback, ramTarget.m_20184_().f_82480_,
                    runDirection.f_82481_ * knockback);
            ramTarget.f_19864_ = true;
            level.m_8767_(nn(ParticleTypes.f_123813_), ramTarget.m_20185_(), ramTarget.m_20186_() + 0.9,
                    ramTarget.m_20189_(), 4, 0.25, 0.35, 0.25, 0.0);
            level.m_8767_(nn(ParticleTypes.f_123797_), ramTarget.m_20185_(), ramTarget.m_20186_() + 1.0,
                    ramTarget.m_20189_(), 32, 0.55, 0.55, 0.55, 0.18);
            level.m_8767_(nn(ParticleTypes.f_123796_), ramTarget.m_20185_(), ramTarget.m_20186_() + 0.2,
                    ramTarget.m_20189_(), 18, 0.65, 0.15, 0.65, 0.08);
            level.m_8767_(nn(ParticleTypes.f_235902_), ramTarget.m_20185_(), ramTarget.m_20186_() + 1.0,
                    ramTarget.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            level.m_5594_(null, ramTarget.m_20183_(), nn(SoundEvents.f_215771_), SoundSource.PLAYERS, 0.8F, 0.8F);
            level.m_5594_(null, ramTarget.m_20183_(), nn(SoundEvents.f_11913_), SoundSource.PLAYERS, 0.9F, 0.65F);
            stopLimitlessAcceleration(user);
            return true;
        }
        return false;
    }

    /**
     * If the runner's box collides, tries lifting it 0.5, 1.0 and so on up to 3.0 blocks and moves
     * it to the first free height.
     */
    private static void unstickLimitlessRunner(LivingEntity user) {
        if (user.m_9236_() instanceof ServerLevel level && (!user.f_19794_ && !user.m_5833_())) {
            if (level.m_45756_(user, user.m_20191_())) {
                return;
            }
            for (double lift = 0.5; lift <= LIMITLESS_UNSTICK_MAX_LIFT; lift += 0.5) {
                if (level.m_45756_(user, user.m_20191_().m_82386_(0.0, lift, 0.0))) {
                    user.m_6034_(user.m_20185_(), user.m_20186_() + lift, user.m_20189_());
                    if (user instanceof ServerPlayer player) {
                        player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                                player.m_146908_(), player.m_146909_());
                    }
                    user.f_19789_ = 0.0F;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Places a run clone ahead along the horizontal look at 3.5 + slot × 1.8 blocks, so slot 3
     * stands 8.9 blocks ahead; failure sends the denial message.
     */
    private static void spawnLimitlessClone(ServerLevel level, LivingEntity user, int slot) {
        Vec3 look = horizontalLook(user);
        double distance = limitlessValue("naoya.limitless.clone_distance", LIMITLESS_CLONE_DISTANCE, 0.5)
                + slot * limitlessValue("naoya.limitless.clone_spacing", LIMITLESS_CLONE_SPACING, 0.0);
        Vec3 spawn = user.m_20182_().m_82549_(look.m_82490_(distance));
        int lifetime = limitlessInt("naoya.limitless.clone_lifetime_ticks", LIMITLESS_CLONE_LIFETIME, 1);
        if (!spawnProjectionClone(level, user, spawn, slot, lifetime, "limitless")) {
            limitlessDenied(user, "clone could not be created or added to the world");
        }
    }

    /**
     * Adds a trail clone behind the runner when the eased gap has passed, first removing the
     * oldest until below the cap; the new slot is the count that remains.
     */
    private static void tickLimitlessTrailClones(ServerLevel level, LivingEntity user, Vec3 runDirection, int progress,
            int progressMax, long gameTime) {
        int maxClones = limitlessInt("naoya.limitless.trail_clone_max", LIMITLESS_TRAIL_CLONE_MAX, 0);
        if (maxClones <= 0) {
            cleanupProjectionClones(user, "limitless_trail");
            return;
        }
        int baseInterval = limitlessInt("naoya.limitless.trail_clone_interval_ticks", LIMITLESS_TRAIL_CLONE_INTERVAL_TICKS, 1);
        double progressRatio = Mth.m_14008_((double) progress / progressMax, 0.0, 1.0);
        // The gap eases from the base interval down to 1 tick as progress rises.
        int spawnInterval = Math.max(1, (int) Math.round(Mth.m_14139_(progressRatio, baseInterval, 1.0)));
        if (gameTime - user.getPersistentData().m_128454_("JJKU_ProjectionMaxLastTrailCloneSpawn") < spawnInterval) {
            return;
        }
        List<EntityProjectionSorceryEntity> trailClones = getOwnedLimitlessTrailClones(user);
        // Drops the oldest trail clones until there is room for a new one.
        while (trailClones.size() >= maxClones) {
            EntityProjectionSorceryEntity oldest = trailClones.stream()
                    .min(Comparator.comparingLong(clone -> clone.getPersistentData()
                    .m_128454_("JJKU_LimitlessAccelerationBorn"))).orElse(null);
            if (oldest == null) {
                break;
            }
            discardProjectionClone(oldest);
            trailClones.remove(oldest);
        }
        double distance = limitlessValue("naoya.limitless.trail_clone_distance", LIMITLESS_TRAIL_CLONE_DISTANCE, 0.0);
        int lifetime = limitlessInt("naoya.limitless.trail_clone_lifetime_ticks", LIMITLESS_TRAIL_CLONE_LIFETIME_TICKS, 1);
        Vec3 spawn = user.m_20182_().m_82546_(runDirection.m_82490_(distance));
        if (spawnProjectionClone(level, user, spawn, trailClones.size(), lifetime, "limitless_trail")) {
            user.getPersistentData().m_128356_("JJKU_ProjectionMaxLastTrailCloneSpawn", gameTime);
        }
    }

    /**
     * Figures = base + round((size scale - 1) × per-size), clamped to 2..16: width 1.2 gives scale
     * 2 and 12 + 4 = 16; width 0.6 or less gives 12.
     */
    private static int barrageVisibleFigureCount(LivingEntity target) {
        int baseCount = Math.min(BARRAGE_CLONE_COUNT_MAX, limitlessInt("naoya.barrage.clone_count", BARRAGE_CLONE_COUNT, 2));
        int countPerSize = limitlessInt("naoya.barrage.clone_count_per_size", BARRAGE_CLONE_COUNT_PER_SIZE, 0);
        long sizeBonus = Math.round((barrageTargetSizeScale(target) - 1.0) * countPerSize);
        return (int) Math.min(BARRAGE_CLONE_COUNT_MAX, Math.max(2L, baseCount + sizeBonus));
    }

    private static double barrageTargetSizeScale(LivingEntity target) {
        return Math.max(1.0, target.m_20205_() / BARRAGE_REFERENCE_TARGET_WIDTH);
    }

    /**
     * Picks the user's ring slot and the yaw facing the target, or null when no slot has a free
     * spot.
     */
    private static BarragePlacement findBarragePlayerPlacement(ServerLevel level, LivingEntity user,
            LivingEntity target, int visibleFigureCount, long gameTime) {
        // Tries the ring slots from the last one backwards until the user fits.
        for (int attempt = 0; attempt < visibleFigureCount; attempt++) {
            // Attempt 0 is the last slot, then downward: with 12 figures, slots 11, 10 and so on.
            int slot = Math.floorMod(visibleFigureCount - 1 - attempt, visibleFigureCount);
            Vec3 position = barrageRingPosition(level, user.m_20148_(), slot, target, gameTime, user);
            if (position != null) {
                AABB destination = user.m_20191_()
                        .m_82386_(position.f_82479_ - user.m_20185_(), position.f_82480_ - user.m_20186_(),
                        position.f_82481_ - user.m_20189_());
                if (level.m_45756_(user, destination)) {
                    float inwardYaw = (float) (Math.toDegrees(Math.atan2(target.m_20189_() - position.f_82481_,
                            target.m_20185_() - position.f_82479_)) - 90.0);
                    return new BarragePlacement(slot, position, inwardYaw);
                }
            }
        }
        return null;
    }

    /**
     * Spawns a clone on every ring slot except the user's, facing inward; slots with no free spot
     * are skipped. Lifetime is 24 frames plus one punch interval.
     */
    private static void spawnBarrageCloneCloud(ServerLevel level, LivingEntity user, LivingEntity target,
            int visibleFigureCount, int playerSlot) {
        int punchInterval = limitlessInt("naoya.barrage.clone_punch_interval_ticks", BARRAGE_CLONE_PUNCH_INTERVAL_TICKS, 2);
        int lifetime = 24 + punchInterval;
        for (int cloneIndex = 0; cloneIndex < visibleFigureCount; cloneIndex++) {
            if (cloneIndex != playerSlot) {
                Vec3 spawn = barrageRingPosition(level, user.m_20148_(), cloneIndex, target, level.m_46467_(), user);
                if (spawn != null) {
                    float inwardYaw = (float) (Math.toDegrees(Math.atan2(target.m_20189_() - spawn.f_82481_,
                            target.m_20185_() - spawn.f_82479_)) - 90.0);
                    spawnProjectionClone(level, user, spawn, cloneIndex, lifetime, "barrage", inwardYaw, 0.0F);
                }
            }
        }
    }

	/**
	 * Moves a barrage clone to its ring spot for this game tick and turns it toward the target;
	 * nothing changes if the spot is blocked.
	 */
	private static void moveBarrageClone(LivingEntity clone, UUID ownerUuid, int cloneIndex, LivingEntity target, long gameTime) {
		if (clone.m_9236_() instanceof ServerLevel level) {
			Vec3 position = barrageRingPosition(level, ownerUuid, cloneIndex, target, gameTime, clone);
			if (position == null) {
				return;
			}

			clone.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
			float inwardYaw = (float)(Math.toDegrees(Math.atan2(target.m_20189_() - position.f_82481_, target.m_20185_() - position.f_82479_)) - 90.0);
			clone.m_146922_(inwardYaw);
			clone.m_5616_(inwardYaw);
			clone.m_5618_(inwardYaw);
			clone.f_19864_ = true;
		} else {
			return;
		}
	}

	/**
	 * Computes a ring spot fixed per owner and slot but swaying over time: base angle, radius,
	 * height, phase and speed come from hashes of owner and slot, then sine wobbles move the angle
	 * and radius. The point drops to the ground below and is returned only if the occupant fits
	 * there.
	 */
	private static Vec3 barrageRingPosition(
			ServerLevel level,
			UUID ownerUuid,
			int cloneIndex,
			LivingEntity target,
			long gameTime,
			LivingEntity occupant
	) {
		double configuredMinRadius = limitlessValue("naoya.barrage.clone_min_radius", BARRAGE_CLONE_MIN_RADIUS, 0.7);
		double configuredMaxRadius = Math.max(configuredMinRadius, limitlessValue("naoya.barrage.clone_radius", BARRAGE_CLONE_MAX_RADIUS, configuredMinRadius));
		double sizeScale = barrageTargetSizeScale(target);
		double minRadius = configuredMinRadius * sizeScale;
		double maxRadius = configuredMaxRadius * sizeScale;
		double minHeight = limitlessValue("naoya.barrage.clone_min_height_offset", BARRAGE_CLONE_MIN_HEIGHT_OFFSET, 0.0);
		double maxHeight = Math.max(minHeight, limitlessValue("naoya.barrage.clone_max_height_offset", BARRAGE_CLONE_MAX_HEIGHT_OFFSET, minHeight));
		// Each salt draws an independent value for the same owner and slot.
		double baseAngle = deterministicUnit(ownerUuid, cloneIndex, 336103168321L) * Math.PI * 2.0;
		double baseRadius = Mth.m_14139_(deterministicUnit(ownerUuid, cloneIndex, 18649170286036805L), minRadius, maxRadius);
		double baseHeight = Mth.m_14139_(deterministicUnit(ownerUuid, cloneIndex, 289043076420L), minHeight, maxHeight);
		double phase = deterministicUnit(ownerUuid, cloneIndex, 95937796131909L) * Math.PI * 2.0;
		double speed = Mth.m_14139_(deterministicUnit(ownerUuid, cloneIndex, 357829002564L), 0.11, 0.19);
		double time = gameTime * speed + phase;
		double angle = baseAngle + Math.sin(time) * BARRAGE_CLONE_ANGLE_WOBBLE;
		// The wobble scales with target size and is clamped back into the radius band.
		double radius = Mth.m_14008_(baseRadius + Math.sin(time * 1.37 + phase * 0.5) * BARRAGE_CLONE_RADIUS_WOBBLE * sizeScale, minRadius, maxRadius);
		double x = target.m_20185_() + Math.cos(angle) * radius;
		double z = target.m_20189_() + Math.sin(angle) * radius;
		Double groundY = findBarrageGroundY(level, x, target.m_20186_() + baseHeight, z);
		if (groundY == null) {
			return null;
		}

		AABB destination = occupant.m_20191_().m_82386_(
				x - occupant.m_20185_(),
				groundY - occupant.m_20186_(),
				z - occupant.m_20189_()
		);
		return level.m_45756_(occupant, destination) ? nn(new Vec3(x, groundY, z)) : null;
	}

	/**
	 * Top of the collision shape of the first solid non-fluid block within the search depth below
	 * startY, or null.
	 */
	private static Double findBarrageGroundY(ServerLevel level, double x, double startY, double z) {
		BlockPos start = BlockPos.m_274561_(x, startY - 0.01, z);
		int searchDepth = limitlessInt("naoya.barrage.ground_search_depth", BARRAGE_GROUND_SEARCH_DEPTH, 1);
		for (int depth = 0; depth <= searchDepth; depth++) {
			BlockPos groundPos = start.m_6625_(depth);
			BlockState state = level.m_8055_(groundPos);
			VoxelShape collision = state.m_60812_(level, groundPos);
			if (!state.m_60795_() && state.m_60819_().m_76178_() && !collision.m_83281_()) {
				return groundPos.m_123342_() + collision.m_83297_(Direction.Axis.Y);
			}
		}

		return null;
	}

	// Hashes owner, clone index and salt into a stable value in [0, 1).
	private static double deterministicUnit(UUID ownerUuid, int cloneIndex, long salt) {
		long value = ownerUuid.getMostSignificantBits()
				^ Long.rotateLeft(ownerUuid.getLeastSignificantBits(), 23)
				^ ((long)cloneIndex * -7046029254386353131L)
				^ salt;
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		value ^= value >>> 31;
		return (value >>> 11) * 1.1102230246251565E-16;
	}

	/**
	 * Sets every clone's punch for this frame and plays one fist particle and punch sound; the
	 * strike clone cycles through the sorted clones by frame and only sets the sound pitch.
	 */
	private static void animateBarrageClones(ServerLevel level, LivingEntity user, LivingEntity target, int barrageFrame) {
		List<EntityProjectionSorceryEntity> clones = getOwnedBarrageClones(user);
		if (clones.isEmpty()) {
			return;
		}

		clones.sort(Comparator.comparingInt(clone -> clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot")));
		int staggerTicks = limitlessInt("naoya.barrage.clone_stagger_ticks", BARRAGE_CLONE_STAGGER_TICKS, 1);
		int punchInterval = limitlessInt("naoya.barrage.clone_punch_interval_ticks", BARRAGE_CLONE_PUNCH_INTERVAL_TICKS, 2);
		EntityProjectionSorceryEntity strikeClone = clones.get(Math.floorMod(barrageFrame, clones.size()));
		int strikeIndex = Math.max(0, strikeClone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
		for (EntityProjectionSorceryEntity clone : clones) {
			int cloneIndex = Math.max(0, clone.getPersistentData().m_128451_("JJKU_LimitlessAccelerationSlot"));
			int phaseFrame = barrageFrame + cloneIndex * staggerTicks;
			// Phase frame = frame + slot × stagger: with stagger 3 and interval 5, slot 2 at frame
			// 4 reaches 10, cycle 2, so punch_left.
			int animationCycle = Math.floorDiv(phaseFrame, punchInterval);
			String animation = BARRAGE_CLONE_ANIMATIONS[Math.floorMod(animationCycle, BARRAGE_CLONE_ANIMATIONS.length)];
			clone.setAnimation(animation);
		}

		level.m_8767_(JujutsucraftaddonModParticleTypes.FISTS.get(), target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.58, target.m_20189_(), 1, 0.08, 0.12, 0.08, 0.0);
		// Pitch is 0.95 or 0.99 by the strike slot's parity.
		float pitch = 0.95F + (strikeIndex % BARRAGE_CLONE_ANIMATIONS.length) * 0.04F;
		level.m_5594_(null, target.m_20183_(), JujutsucraftaddonModSounds.PUNCH.get(), SoundSource.PLAYERS, 0.18F, pitch);
	}

	/**
	 * Draws a ring of particles around the user that turns 0.95 radians per tick, alternating two
	 * particle types and stacking them in three height bands.
	 */
	private static void spawnFrameImpactWindup(ServerLevel level, LivingEntity user, int elapsedTicks, int totalTicks) {
		int particles = Mth.m_14045_(limitlessInt("naoya.frame_impact.windup_particles_per_tick", FRAME_IMPACT_WINDUP_PARTICLES_PER_TICK, 1), 1, 8);
		double radius = limitlessValue("naoya.frame_impact.windup_radius", FRAME_IMPACT_WINDUP_RADIUS, 0.1);
		double baseAngle = elapsedTicks * 0.95;
		double heightStep = user.m_20206_() * 0.24;
		for (int i = 0; i < particles; i++) {
			double angle = baseAngle + Math.PI * 2.0 * i / particles;
			double particleX = user.m_20185_() + Math.cos(angle) * radius;
			double particleY = user.m_20186_() + 0.35 + heightStep * (i % 3);
			double particleZ = user.m_20189_() + Math.sin(angle) * radius;
			SimpleParticleType particle = (i & 1) == 0
					? nn(JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get())
					: nn(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get());
			level.m_8767_(particle, particleX, particleY, particleZ, 1, 0.015, 0.025, 0.015, 0.02);
		}
	}

	private static void spawnFrameImpactCastFlash(ServerLevel level, LivingEntity user) {
		double centerY = user.m_20186_() + user.m_20206_() * 0.58;
		level.m_8767_(nn(JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get()), user.m_20185_(), centerY, user.m_20189_(), 1, 0.03, 0.03, 0.03, 0.0);
		level.m_8767_(nn(JujutsucraftaddonModParticleTypes.BLUE_PUNCH.get()), user.m_20185_(), centerY, user.m_20189_(), 3, 0.16, 0.14, 0.16, 0.02);
		level.m_8767_(nn(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get()), user.m_20185_(), centerY, user.m_20189_(), 6, 0.25, 0.25, 0.25, 0.03);
		level.m_5594_(null, user.m_20183_(), nn(JujutsucraftModSounds.FRAME_SET.get()), SoundSource.PLAYERS, 0.75F, 1.35F);
		level.m_5594_(null, user.m_20183_(), nn(JujutsucraftaddonModSounds.DASH.get()), SoundSource.PLAYERS, 0.55F, 1.45F);
	}

	/**
	 * Draws the dash trail between the last and current chest height: a core lane along the motion
	 * and up to four side lanes, alternating sides, offset outward and angled slightly.
	 */
	private static void spawnFrameImpactTravelTrail(ServerLevel level, LivingEntity user, Vec3 from, Vec3 to) {
		Vec3 segment = nn(to.m_82546_(from));
		double length = segment.m_82553_();
		if (length < 0.05) {
			return;
		}

		Vec3 horizontal = nn(new Vec3(segment.f_82479_, 0.0, segment.f_82481_));
		if (horizontal.m_82556_() < 1.0E-8) {
			horizontal = horizontalLook(user);
		} else {
			horizontal = nn(horizontal.m_82541_());
		}

		Vec3 side = nn(new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_));
		Vec3 center = nn(from.m_82549_(to).m_82490_(0.5));
		double step = limitlessValue("naoya.frame_impact.travel_step", FRAME_IMPACT_TRAVEL_PARTICLE_STEP, 0.15);
		int parallelLanes = Mth.m_14045_(limitlessInt("naoya.frame_impact.travel_parallel_lanes", FRAME_IMPACT_TRAVEL_PARALLEL_LANES, 0), 0, 4);
		double offsetMin = limitlessValue("naoya.frame_impact.travel_offset_min", FRAME_IMPACT_TRAVEL_OFFSET_MIN, 0.0);
		double offsetMax = Math.max(offsetMin, limitlessValue("naoya.frame_impact.travel_offset_max", FRAME_IMPACT_TRAVEL_OFFSET_MAX, offsetMin));
		double angleSpread = Math.toRadians(limitlessValue("naoya.frame_impact.travel_angle_spread_degrees", FRAME_IMPACT_TRAVEL_ANGLE_SPREAD_DEGREES, 0.0));
		spawnFrameImpactTrailLane(level, user, center, horizontal, side, 0.0, length, step, true);

		// Lanes pair into bands: with 3 lanes there are 2 bands, lanes 1 and 2 at 0.30 on either
		// side and lane 3 at 0.55, angled by 8° × (0.35 + 0.65 × band fraction).
		int bands = Math.max(1, (parallelLanes + 1) / 2);
		for (int lane = 1; lane <= parallelLanes; lane++) {
			int band = (lane + 1) / 2;
			double fraction = bands <= 1 ? 1.0 : (band - 1.0) / (bands - 1.0);
			double offset = Mth.m_14139_(fraction, offsetMin, offsetMax);
			double sign = (lane & 1) == 1 ? 1.0 : -1.0;
			Vec3 laneDirection = rotateHorizontal(horizontal, sign * angleSpread * (0.35 + 0.65 * fraction));
			spawnFrameImpactTrailLane(level, user, center, laneDirection, side, sign * offset, length, step, false);
		}
	}

	private static void spawnFrameImpactTrailLane(
			ServerLevel level,
			LivingEntity user,
			Vec3 center,
			Vec3 direction,
			Vec3 side,
			double sideOffset,
			double length,
			double step,
			boolean coreLane
	) {
		int index = 0;
		// Points run from -length/2 to +length/2 around the segment centre in the given steps.
		for (double distance = -length * 0.5; distance <= length * 0.5; distance += step) {
			Vec3 point = nn(center.m_82549_(direction.m_82490_(distance)).m_82549_(side.m_82490_(sideOffset)));
			level.m_8767_(nn(JujutsucraftaddonModParticleTypes.DASH_1.get()), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
			if (coreLane || (index & 1) == 0) {
				level.m_8767_(nn(JujutsucraftaddonModParticleTypes.BLUEE.get()), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
			}

			if (!coreLane && index % 3 == 0) {
				level.m_8767_(nn(JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get()), point.f_82479_, user.m_20186_() + 0.08, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
			}

			index++;
		}
	}

	/**
	 * Rotates around the vertical axis and renormalises, keeping the input when the result has no
	 * length.
	 */
	private static Vec3 rotateHorizontal(Vec3 direction, double angle) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		Vec3 rotated = nn(new Vec3(
				direction.f_82479_ * cos - direction.f_82481_ * sin,
				0.0,
				direction.f_82479_ * sin + direction.f_82481_ * cos
		));
		return rotated.m_82556_() < 1.0E-8 ? direction : nn(rotated.m_82541_());
	}

	/**
	 * Draws the one-time star: a few centre particles, then points along each ray in widening
	 * bands until the budget is spent, and plays the impact sounds.
	 */
	private static int spawnFrameImpactStarBurst(
			ServerLevel level,
			LivingEntity target,
			int stacks,
			Vec3 hitDirection,
			int particleBudget
	) {
		int budget = Mth.m_14045_(particleBudget, 0, 20);
		if (budget <= 0) {
			return 0;
		}

		Vec3 center = nn(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_()));
		int rays = Mth.m_14045_(limitlessInt("naoya.frame_impact.burst_rays", FRAME_IMPACT_BURST_RAYS, 6), 6, FRAME_IMPACT_BURST_RAYS_MAX);
		double length = limitlessValue("naoya.frame_impact.burst_length", FRAME_IMPACT_BURST_LENGTH, 0.35)
				+ Math.max(0, stacks) * limitlessValue("naoya.frame_impact.burst_length_per_stack", FRAME_IMPACT_BURST_LENGTH_PER_STACK, 0.0);
		double spacing = limitlessValue("naoya.frame_impact.burst_step", FRAME_IMPACT_BURST_PARTICLE_SPACING, 0.15);
		int used = 0;
		int centerParticles = Math.min(3, budget);
		level.m_8767_(nn(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get()), center.f_82479_, center.f_82480_, center.f_82481_, centerParticles, 0.16, 0.12, 0.16, 0.02);
		used += centerParticles;
		if (used < budget) {
			level.m_8767_(nn(JujutsucraftaddonModParticleTypes.BLUE_PUNCH.get()), center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.12, 0.1, 0.12, 0.01);
			used++;
		}

		int pointIndex = 0;
		while (used < budget) {
			int ray = pointIndex % rays;
			int band = pointIndex / rays;
			double distance = Math.min(length, spacing * (1 + band * 2));
			Vec3 point = nn(center.m_82549_(frameImpactRayDirection(ray, rays, hitDirection).m_82490_(distance)));
			SimpleParticleType particle = (pointIndex & 1) == 0
					? nn(JujutsucraftaddonModParticleTypes.BLUEE.get())
					: nn(JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get());
			level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.012, 0.012, 0.012, 0.0);
			used++;
			pointIndex++;
		}

		level.m_5594_(null, target.m_20183_(), nn(JujutsucraftModSounds.GLASS_CRASH.get()), SoundSource.PLAYERS, 1.15F, 1.25F);
		level.m_5594_(null, target.m_20183_(), nn(JujutsucraftModSounds.THUNDER_IMPACT.get()), SoundSource.PLAYERS, 0.55F, 1.55F);
		return used;
	}

	private static int spawnFrameImpactStarBurstRefresh(
			ServerLevel level,
			LivingEntity target,
			int stacks,
			int rays,
			Vec3 hitDirection,
			int particleBudget
	) {
		int budget = Mth.m_14045_(particleBudget, 0, 20);
		if (budget <= 0) {
			return 0;
		}

		int originalBudget = budget;
		Vec3 center = nn(new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_()));
		double length = limitlessValue("naoya.frame_impact.burst_length", FRAME_IMPACT_BURST_LENGTH, 0.35)
				+ Math.max(0, stacks) * limitlessValue("naoya.frame_impact.burst_length_per_stack", FRAME_IMPACT_BURST_LENGTH_PER_STACK, 0.0);
		int centerParticles = Math.min(2, budget);
		level.m_8767_(nn(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get()), center.f_82479_, center.f_82480_, center.f_82481_, centerParticles, 0.14, 0.12, 0.14, 0.01);
		budget -= centerParticles;
		int rayCount = Mth.m_14045_(rays, 6, FRAME_IMPACT_BURST_RAYS_MAX);
		for (int pointIndex = 0; pointIndex < budget; pointIndex++) {
			int ray = pointIndex % rayCount;
			int band = pointIndex / rayCount;
			double fraction = (band & 1) == 0 ? 0.55 : 1.0;
			Vec3 point = nn(center.m_82549_(frameImpactRayDirection(ray, rayCount, hitDirection).m_82490_(length * fraction)));
			level.m_8767_(nn(JujutsucraftaddonModParticleTypes.BLUEE.get()), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.015, 0.015, 0.015, 0.0);
		}

		return originalBudget;
	}

	private static void spawnFrameImpactReleaseBurst(ServerLevel level, LivingEntity target) {
		double centerY = target.m_20186_() + target.m_20206_() * 0.58;
		level.m_8767_(nn(JujutsucraftaddonModParticleTypes.BLUE_PUNCH.get()), target.m_20185_(), centerY, target.m_20189_(), 1, 0.08, 0.08, 0.08, 0.01);
		level.m_8767_(nn(JujutsucraftaddonModParticleTypes.THUNDER_BLUE.get()), target.m_20185_(), centerY, target.m_20189_(), 5, 0.22, 0.18, 0.22, 0.03);
		level.m_8767_(nn(JujutsucraftaddonModParticleTypes.BLUEE.get()), target.m_20185_(), centerY, target.m_20189_(), 10, 0.32, 0.24, 0.32, 0.02);
		level.m_8767_(nn(JujutsucraftModParticleTypes.PARTICLE_BLUE.get()), target.m_20185_(), centerY, target.m_20189_(), 4, 0.28, 0.2, 0.28, 0.02);
		level.m_5594_(null, target.m_20183_(), nn(JujutsucraftModSounds.CRUSH.get()), SoundSource.PLAYERS, 0.85F, 1.25F);
	}

	private static void scheduleFrameImpactAftermath(ServerLevel level, LivingEntity target) {
		int aftermathTicks = limitlessInt("naoya.frame_impact.aftermath_ticks", FRAME_IMPACT_AFTERMATH_TICKS, 0);
		if (aftermathTicks <= 0) {
			return;
		}

		int interval = Math.max(1, limitlessInt("naoya.frame_impact.aftermath_interval_ticks", FRAME_IMPACT_AFTERMATH_INTERVAL_TICKS, 1));
		UUID targetId = target.m_20148_();
		for (int delay = interval; delay <= aftermathTicks; delay += interval) {
			int age = delay;
			JujutsucraftaddonMod.queueServerWork(delay, () -> {
				Entity entity = level.m_8791_(targetId);
				if (entity instanceof LivingEntity living && living.m_6084_()) {
					spawnFrameImpactAftermath(level, living, age, aftermathTicks, interval);
				}
			});
		}
	}

	private static void spawnFrameImpactAftermath(ServerLevel level, LivingEntity target, int ageTicks, int totalTicks, int intervalTicks) {
		double fade = 1.0 - Mth.m_14008_((double)ageTicks / Math.max(1, totalTicks), 0.0, 1.0);
		int blueCount = Math.max(1, Mth.m_14165_(3.0 * fade));
		double centerY = target.m_20186_() + target.m_20206_() * 0.45;
		level.m_8767_(nn(JujutsucraftaddonModParticleTypes.CURSED_ENERGY.get()), target.m_20185_(), centerY, target.m_20189_(), blueCount, 0.45, 0.26, 0.45, 0.01);
		if (ageTicks % Math.max(1, intervalTicks * 2) == 0) {
			level.m_8767_(nn(JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get()), target.m_20185_(), target.m_20186_() + 0.15, target.m_20189_(), 1, 0.5, 0.05, 0.5, 0.0);
		}
	}

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
	public static final class ProjectionEntityIndex {
		static final Set<EntityProjectionSorceryEntity> ENTITIES = Collections
				.newSetFromMap(new WeakHashMap<EntityProjectionSorceryEntity, Boolean>());

		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void onJoin(EntityJoinLevelEvent event) {
			if (event.getLevel().m_5776_())
				return;
			if (event.getEntity() instanceof EntityProjectionSorceryEntity projection) {
				ENTITIES.add(projection);
			}
		}
	}

	private static void spawnFrameImpactCrackStar(ServerLevel level, LivingEntity target, int stacks) {
		int spokes = Math.min(FRAME_IMPACT_CRACK_RAYS_MAX, limitlessInt("naoya.frame_impact.crack_rays", FRAME_IMPACT_CRACK_RAYS, 1));
		double startDistance = limitlessValue("naoya.frame_impact.crack_base_length", FRAME_IMPACT_CRACK_BASE_LENGTH, 0.25);
		double segmentScale = limitlessValue("naoya.frame_impact.crack_length_per_stack", FRAME_IMPACT_CRACK_LENGTH_PER_STACK, 0.0);
		double endDistance = startDistance + Math.max(0, stacks) * segmentScale;
		double segmentStep = FRAME_IMPACT_CRACK_PARTICLE_SPACING;

		for (int spoke = 0; spoke < spokes; spoke++) {
			double angle = Math.PI * 2.0D * spoke / spokes;
			double dx = Math.cos(angle);
			double dz = Math.sin(angle);
			for (double distance = segmentStep; distance <= endDistance; distance += segmentStep) {
				double x = target.m_20185_() + dx * distance;
				double z = target.m_20189_() + dz * distance;
				BlockPos groundPos = findCrackGround(level, x, target.m_20186_(), z);
				if (groundPos == null)
					continue;
				double y = groundPos.m_7494_().m_123342_() + 0.04D;
				level.m_8767_(
						nn(JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get()),
						x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
				if (((int) (distance / segmentStep) + spoke) % 3 == 0) {
					level.m_8767_(
							nn(JujutsucraftaddonModParticleTypes.BLUEE.get()),
							x, y, z, 1, 0.015D, 0.01D, 0.015D, 0.02D);
				}
			}
		}
	}

	private static BlockPos findCrackGround(ServerLevel level, double x, double startY, double z) {
		BlockPos pos = BlockPos.m_274561_(x, startY, z);
		for (int i = 0; i <= FRAME_IMPACT_GROUND_SEARCH_DEPTH; i++) {
			BlockPos checkPos = pos.m_6625_(i);
			BlockState state = level.m_8055_(checkPos);
			if (state.m_60795_() || !state.m_60819_().m_76178_()
					|| state.m_60812_(level, checkPos).m_83281_())
				continue;
			return checkPos;
		}
		return null;
	}

	private static boolean spawnProjectionClone(ServerLevel level, LivingEntity user, Vec3 pos, int slot, int duration,
			String purpose) {
		return spawnProjectionClone(level, user, pos, slot, duration, purpose, user.m_146908_(), user.m_146909_());
	}

	private static boolean spawnProjectionClone(ServerLevel level, LivingEntity user, Vec3 pos, int slot, int duration,
			String purpose, float yaw, float pitch) {
		EntityProjectionSorceryEntity clone = JujutsucraftModEntities.ENTITY_PROJECTION_SORCERY.get()
				.m_20615_(level);
		if (clone == null)
			return false;

		clone.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
		clone.m_146922_(yaw);
		clone.m_146926_(pitch);
		clone.m_5616_(yaw);
		clone.m_5618_(yaw);
		clone.m_21557_(true);
		if ("limitless".equals(purpose) || "limitless_trail".equals(purpose))
			clone.m_6858_(true);
		clone.m_20242_(true);
		clone.m_20331_(true);
		clone.m_20225_(true);
		clone.f_19794_ = true;
		clone.setTexture("entity_projection_sorcery");
		int ownerId = user.m_19879_();
		clone.m_20088_().m_135381_(EntityProjectionSorceryEntity.DATA_cnt_skin, projectionRenderState(ownerId, purpose));
		double rangedId = user.getPersistentData().m_128459_("NameRanged");
		if (rangedId == 0.0D) {
			rangedId = Math.abs(user.m_20148_().getMostSignificantBits() % 1000000L) + 1.0D;
			user.getPersistentData().m_128347_("NameRanged", rangedId);
		}

		long gameTime = level.m_46467_();
		clone.getPersistentData().m_128379_("JJKU_LimitlessAccelerationClone", true);
		clone.getPersistentData().m_128359_("JJKU_LimitlessAccelerationOwner", user.m_20149_());
		clone.getPersistentData().m_128356_("JJKU_LimitlessAccelerationBorn", gameTime);
		clone.getPersistentData().m_128356_("JJKU_LimitlessAccelerationExpire", gameTime + Math.max(1, duration));
		clone.getPersistentData().m_128405_("JJKU_LimitlessAccelerationSlot", slot);
		clone.getPersistentData().m_128359_("JJKU_ProjectionClonePurpose", safeString(purpose));

		clone.getPersistentData().m_128359_("OWNER_UUID", user.m_20149_());
		clone.getPersistentData().m_128347_("NameRanged_ranged", rangedId);
		clone.getPersistentData().m_128347_("cnt1", 0.0D);
		clone.getPersistentData().m_128347_("cnt2", 1.0D);
		clone.getPersistentData().m_128347_("cnt5", LIMITLESS_NATIVE_TELEPORT_GUARD);
		clone.getPersistentData().m_128347_("x_pos", clone.m_20185_());
		clone.getPersistentData().m_128347_("y_pos", clone.m_20186_());
		clone.getPersistentData().m_128347_("z_pos", clone.m_20189_());
		if (!level.m_7967_(clone))
			return false;
		cloneTrackingMap(purpose).computeIfAbsent(user.m_20148_(), ignored -> ConcurrentHashMap.newKeySet())
				.add(clone.m_20148_());
		return true;
	}

	// Packs the owner's entity id into the skin value, offset by a base that depends on the clone purpose.
	private static int projectionRenderState(int ownerId, String purpose) {
		if (ownerId < 0)
			return ADDON_PROJECTION_RENDER_STATE;
		if ("limitless_trail".equals(purpose) && ownerId <= 147483647)
			return ADDON_LIMITLESS_TRAIL_PROJECTION_OWNER_BASE + ownerId;
		if ("limitless".equals(purpose) && ownerId < 1000000000)
			return ADDON_LIMITLESS_PROJECTION_OWNER_BASE + ownerId;
		if (ownerId < 999975975)
			return ADDON_PROJECTION_OWNER_BASE + ownerId;
		return ADDON_PROJECTION_RENDER_STATE;
	}

	private static Map<UUID, Set<UUID>> cloneTrackingMap(String purpose) {
		if ("limitless_trail".equals(purpose))
			return LIMITLESS_TRAIL_CLONES;
		if ("barrage".equals(purpose))
			return BARRAGE_CLONES;
		if ("back_push".equals(purpose))
			return BACK_PUSH_CLONES;
		return LIMITLESS_CLONES;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedLimitlessClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = LIMITLESS_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)) {
				if (isLimitlessAccelerationClone(clone))
					clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		if (ids.isEmpty())
			LIMITLESS_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedLimitlessTrailClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = LIMITLESS_TRAIL_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)
					&& hasClonePurpose(clone, "limitless_trail")) {
				clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		if (ids.isEmpty())
			LIMITLESS_TRAIL_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedFrameDashClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = LIMITLESS_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)) {
				if (hasClonePurpose(clone, "frame_dash"))
					clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		if (ids.isEmpty())
			LIMITLESS_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedBarrageClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = BARRAGE_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)
					&& hasClonePurpose(clone, "barrage")) {
				clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		if (ids.isEmpty())
			BARRAGE_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static List<EntityProjectionSorceryEntity> getOwnedBackPushClones(LivingEntity owner) {
		List<EntityProjectionSorceryEntity> clones = new ArrayList<>();
		Set<UUID> ids = BACK_PUSH_CLONES.get(owner.m_20148_());
		if (ids == null || ids.isEmpty() || !(owner.m_9236_() instanceof ServerLevel level))
			return clones;
		for (UUID id : new HashSet<>(ids)) {
			Entity entity = findEntity(level, id);
			if (entity instanceof EntityProjectionSorceryEntity clone && isProjectionVisualClone(clone)
					&& hasClonePurpose(clone, "back_push")) {
				clones.add(clone);
			} else {
				ids.remove(id);
			}
		}
		if (ids.isEmpty())
			BACK_PUSH_CLONES.remove(owner.m_20148_());
		return clones;
	}

	private static Entity findEntity(ServerLevel ownerLevel, UUID entityId) {
		for (ServerLevel searchLevel : ownerLevel.m_7654_().m_129785_()) {
			Entity entity = searchLevel.m_8791_(entityId);
			if (entity != null)
				return entity;
		}
		return null;
	}

	private static int findFreeCloneSlot(List<EntityProjectionSorceryEntity> clones, int desired) {
		for (int slot = 0; slot < desired; slot++) {
			final int currentSlot = slot;
			boolean occupied = clones.stream()
					.anyMatch(clone -> clone.getPersistentData()
							.m_128451_("JJKU_LimitlessAccelerationSlot") == currentSlot);
			if (!occupied)
				return slot;
		}
		return -1;
	}

	public static void cleanupProjectionClones(LivingEntity owner) {
		cleanupProjectionClones(owner, null);
		owner.getPersistentData().m_128473_("JJKU_FrameImpactCloneCleanup");
		owner.getPersistentData().m_128473_("JJKU_FrameDashCloneCleanup");
		owner.getPersistentData().m_128473_("JJKU_BarrageCloneCleanup");
	}

	private static void cleanupProjectionClones(LivingEntity owner, String purpose) {
		if (!(owner.m_9236_() instanceof ServerLevel level))
			return;
		Set<UUID> originalIds = LIMITLESS_CLONES.get(owner.m_20148_());
		Set<UUID> trailIds = LIMITLESS_TRAIL_CLONES.get(owner.m_20148_());
		Set<UUID> barrageIds = BARRAGE_CLONES.get(owner.m_20148_());
		Set<UUID> backPushIds = BACK_PUSH_CLONES.get(owner.m_20148_());
		boolean cleanOriginalTracking = purpose == null
				|| (!"barrage".equals(purpose) && !"limitless_trail".equals(purpose) && !"back_push".equals(purpose));
		boolean cleanTrailTracking = purpose == null || "limitless_trail".equals(purpose);
		boolean cleanBarrageTracking = purpose == null || "barrage".equals(purpose);
		boolean cleanBackPushTracking = purpose == null || "back_push".equals(purpose);
		boolean hasOriginals = cleanOriginalTracking && originalIds != null && !originalIds.isEmpty();
		boolean hasTrail = cleanTrailTracking && trailIds != null && !trailIds.isEmpty();
		boolean hasBarrages = cleanBarrageTracking && barrageIds != null && !barrageIds.isEmpty();
		boolean hasBackPush = cleanBackPushTracking && backPushIds != null && !backPushIds.isEmpty();
		boolean hasPendingCleanup = owner.getPersistentData().m_128441_("JJKU_FrameImpactCloneCleanup")
				|| owner.getPersistentData().m_128441_("JJKU_FrameDashCloneCleanup")
				|| owner.getPersistentData().m_128441_("JJKU_BarrageCloneCleanup");
		if (!hasOriginals && !hasTrail && !hasBarrages && !hasBackPush && !hasPendingCleanup)
			return;
		List<LivingEntity> clones = new ArrayList<>();
		for (EntityProjectionSorceryEntity projectionEntity : new ArrayList<>(ProjectionEntityIndex.ENTITIES)) {
			if (!(projectionEntity.m_9236_() instanceof ServerLevel entityLevel)
					|| entityLevel.m_7654_() != level.m_7654_()
					|| entityLevel.m_8791_(projectionEntity.m_20148_()) != projectionEntity)
				continue;
			if (isProjectionVisualClone(projectionEntity)
					&& owner.m_20149_().equals(
							projectionEntity.getPersistentData().m_128461_("JJKU_LimitlessAccelerationOwner"))
					&& (purpose == null || hasClonePurpose(projectionEntity, purpose)))
				clones.add(projectionEntity);
		}
		clones.forEach(ProjectionSorceryHelper::discardProjectionClone);
		if (purpose == null) {
			LIMITLESS_CLONES.remove(owner.m_20148_());
			LIMITLESS_TRAIL_CLONES.remove(owner.m_20148_());
			BARRAGE_CLONES.remove(owner.m_20148_());
			BACK_PUSH_CLONES.remove(owner.m_20148_());
		} else if ("limitless_trail".equals(purpose)) {
			LIMITLESS_TRAIL_CLONES.remove(owner.m_20148_());
		} else if ("barrage".equals(purpose)) {
			BARRAGE_CLONES.remove(owner.m_20148_());
		} else if ("back_push".equals(purpose)) {
			BACK_PUSH_CLONES.remove(owner.m_20148_());
		}
	}

	private static void tickProjectionCloneCleanup(LivingEntity owner, long gameTime) {
		cleanupProjectionClonesWhenDue(owner, "JJKU_FrameImpactCloneCleanup", "frame_impact", gameTime);
		cleanupProjectionClonesWhenDue(owner, "JJKU_FrameDashCloneCleanup", "frame_dash", gameTime);
		cleanupProjectionClonesWhenDue(owner, "JJKU_BarrageCloneCleanup", "barrage", gameTime);
	}

	private static void cleanupProjectionClonesWhenDue(LivingEntity owner, String key, String purpose, long gameTime) {
		long cleanupAt = owner.getPersistentData().m_128454_(key);
		if (cleanupAt <= 0L || gameTime < cleanupAt)
			return;
		cleanupProjectionClones(owner, purpose);
		owner.getPersistentData().m_128473_(key);
	}

	private static boolean hasClonePurpose(Entity clone, String expectedPurpose) {
		String purpose = safeString(clone.getPersistentData().m_128461_("JJKU_ProjectionClonePurpose"));
		if (purpose.isEmpty())
			purpose = "limitless";
		return expectedPurpose.equals(purpose);
	}

	private static void discardProjectionClone(LivingEntity clone) {
		String ownerUuidText = safeString(clone.getPersistentData().m_128461_("JJKU_LimitlessAccelerationOwner"));
		try {
			UUID ownerUuid = UUID.fromString(ownerUuidText);
			removeTrackedClone(LIMITLESS_CLONES, ownerUuid, clone.m_20148_());
			removeTrackedClone(LIMITLESS_TRAIL_CLONES, ownerUuid, clone.m_20148_());
			removeTrackedClone(BARRAGE_CLONES, ownerUuid, clone.m_20148_());
			removeTrackedClone(BACK_PUSH_CLONES, ownerUuid, clone.m_20148_());
		} catch (IllegalArgumentException ignored) {
		}
		clone.m_146870_();
	}

	private static void removeTrackedClone(Map<UUID, Set<UUID>> tracking, UUID ownerUuid, UUID cloneUuid) {
		Set<UUID> ids = tracking.get(ownerUuid);
		if (ids == null)
			return;
		ids.remove(cloneUuid);
		if (ids.isEmpty())
			tracking.remove(ownerUuid);
	}

	private static void applyLimitlessSpeedModifier(LivingEntity user, int progress, int progressMax) {
		AttributeInstance speed = user.m_21051_(nn(Attributes.f_22279_));
		if (speed == null)
			return;
		speed.m_22120_(LIMITLESS_SPEED_UUID);
		double maxBonus = limitlessValue("naoya.limitless.max_speed_bonus", LIMITLESS_MAX_SPEED_BONUS, 0.0D);
		double amount = maxBonus * (double) progress / (double) progressMax;
		if (amount > 0.0D)
			speed.m_22118_(new AttributeModifier(nn(LIMITLESS_SPEED_UUID),
					"jjku_limitless_acceleration_speed", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	private static void removeLimitlessSpeedModifier(LivingEntity user) {
		AttributeInstance speed = user.m_21051_(nn(Attributes.f_22279_));
		if (speed != null)
			speed.m_22120_(LIMITLESS_SPEED_UUID);
	}

	private static boolean isInfusedDomain(Entity entity) {
		return entity.getCapability(nn(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
	}

	private static void limitlessDenied(LivingEntity user, String message) {
		if (user instanceof Player player && !player.m_9236_().m_5776_())
			player.m_5661_(Component.m_237113_("Limitless Acceleration: " + message), true);
	}

    private static boolean hasTechniqueCooldown(LivingEntity user) {
        return user.m_21023_(nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) || user.m_21023_(nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())) || user.m_21023_(nn(JujutsucraftModMobEffects.UNSTABLE.get()));
    }

    private static double limitlessValue(String key, double fallback, double minimum) {
        return Math.max(minimum, GameChangeManager.getValue(key, fallback));
    }

    private static int limitlessInt(String key, int fallback, int minimum) {
        return Math.max(minimum, GameChangeManager.getValueInt(key, fallback));
    }

    private static void applyStackModifiers(LivingEntity living, int stacks) {
        double amount = FRAME_STACK_BONUS * (double) stacks;
        AttributeInstance speed = living.m_21051_(nn(Attributes.f_22279_));
        if (speed != null) {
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
        if (target == null || target == user || !target.m_6084_() || isProjectionVisualClone(target)) {
            return false;
        }
        if (target instanceof Player targetPlayer && (targetPlayer.m_7500_() || targetPlayer.m_5833_())) {
            return false;
        }
        return !(user instanceof Player player) || AwakeningTargetFilter.isValidEnemyTarget(player, target);
    }

    private static LivingEntity findBackPushLookTarget(ServerPlayer user, double range) {
        Vec3 eye = nn(user.m_146892_());
        Vec3 end = nn(eye.m_82549_(user.m_20154_().m_82490_(range)));
        BlockHitResult blockHit = user.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            end = nn(blockHit.m_82450_());
        }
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
        double bestDist = range * range;
        for (LivingEntity target : user.m_9236_().m_6443_(LivingEntity.class, nn(user.m_20191_().m_82400_(range)), e -> isValidProjectionEnemy(user, e))) {
            if (!JJKURTargeting.hasLineOfSight(user, target)) continue;
            for (int i = 1; i <= 10; i++) {
                Vec3 point = nn(eye.m_82549_(look.m_82490_(range * i / 10.0)));
                if (nn(target.m_20191_().m_82400_(radius)).m_82390_(point)) {
                    double dist = user.m_20280_(target);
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
        if (horizontal.m_82556_() < 1.0E-4D) return nn(new Vec3(0.0D, 0.0D, 1.0D));
        return nn(horizontal.m_82541_());
    }

    private static Vec3 frameDashLook(LivingEntity living) {
        Vec3 look = nn(living.m_20154_());
        if (look.m_82556_() < 1.0E-8D) return horizontalLook(living);
        return nn(look.m_82541_());
    }

    private static Vec3 horizontalLookTo(LivingEntity source, LivingEntity target) {
        Vec3 delta = nn(new Vec3(target.m_20185_() - source.m_20185_(), 0.0D, target.m_20189_() - source.m_20189_()));
        if (delta.m_82556_() < 1.0E-4D) return horizontalLook(source);
        return nn(delta.m_82541_());
    }

    private static double getAttackDamage(LivingEntity living) {
        AttributeInstance instance = living.m_21051_(nn(Attributes.f_22281_));
        return instance != null ? instance.m_22135_() : 4.0D;
    }

    private static void applyCooldown(Entity entity, int ticks, double cost) {
        if (entity instanceof LivingEntity living && !living.m_9236_().m_5776_()) {
            living.m_7292_(new MobEffectInstance(nn(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()), ticks, 0, false, false));
            living.m_7292_(new MobEffectInstance(nn(JujutsucraftModMobEffects.COOLDOWN_TIME.get()), ticks, 0, false, false));
        }
        entity.getCapability(nn(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
            cap.PlayerCursePower = Math.max(0.0D, cap.PlayerCursePower - cost);
            cap.syncPlayerVariables(entity);
        });
    }

    private static void syncFrameDashCombatLock(LivingEntity living, int launchTicks) {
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
        return GameChangeManager.getValueInt("naoya.barrage.frame_finish", 1) != 0;
    }

    /**
     * Spawn the finisher frame for Barrage, using the GameChange lifetime.
     */
    private static boolean spawnBarrageFinisherFrame(ServerLevel level, LivingEntity target) {
        int lifetime = limitlessInt("naoya.barrage.frame_finish_duration_ticks", BARRAGE_FRAME_FINISH_LIFETIME_TICKS, 1);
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
        if (targetMarker == 0.0D) {
            targetMarker = (double) (Math.abs(target.m_20148_().getMostSignificantBits() % 1000000L) + 1L);
            target.getPersistentData().m_128347_("NameRanged", targetMarker);
        }
        frame.getPersistentData().m_128347_("NameRanged_ranged", targetMarker);
        frame.getPersistentData().m_128359_("FREEZE_UUID", target.m_20149_());
        frame.getPersistentData().m_128359_("OWNER_UUID", target.m_20149_());
        frame.getPersistentData().m_128347_("cnt1", (double) (20 - Math.max(1, lifetimeTicks)));
        if (!level.m_7967_(frame)) return null;
        target.m_20256_(Vec3.f_82478_);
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
        if (current != null && current.m_19564_() != amplifier) {
            user.m_21195_(projectionAnimation);
        }
        user.m_7292_(new MobEffectInstance(projectionAnimation, Math.max(1, durationTicks), amplifier, false, false, false));
    }

    /** Remove only the animation amplifier that this ability itself applied. */
    private static void removeProjectionAnimation(LivingEntity user, int amplifier) {
        MobEffectInstance animation = user.m_21124_(nn(JujutsucraftaddonModMobEffects.PROJECTION_ANIM.get()));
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
        if (entity instanceof LivingEntity holdTarget
                && holdTarget.getPersistentData().m_128471_("JJKU_BarrageHoldActive")) {
            releaseBarrageTargetHold(holdTarget, null, false);
        }
        if (entity.getPersistentData().m_128471_("JJKU_FramedOwnSlowness") && entity instanceof LivingEntity framedLiving) {
            MobEffectInstance slowness = framedLiving.m_21124_(nn(MobEffects.f_19597_));
            long remaining = Math.max(0L, entity.getPersistentData().m_128454_("JJKU_FramedSlownessExpiry") - entity.m_9236_().m_46467_());
            // Only remove the slowness this ability applied, matched by its level
            // and remaining duration.
            if (slowness != null && slowness.m_19564_() == FRAMED_SLOWNESS_AMPLIFIER && slowness.m_19557_() <= remaining + 1L) {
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
        return value == null ? "" : value;
    }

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

}
