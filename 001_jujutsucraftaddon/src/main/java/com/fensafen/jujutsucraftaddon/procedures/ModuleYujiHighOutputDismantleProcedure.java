/*
 * Runs a charged high-output dismantle slash for players and mobs, keeping one in-flight cast per
 * caster UUID in a server-side map. A player cast starts in execute, stays in a charge phase that
 * is re-checked each tick, and is fired by releaseJjcCharge; a mob cast fires at once from
 * castFromMob. After release, tickCast advances the slash once per game tick: it clips the step to
 * loaded chunks and uncuttable walls, cuts blocks, damages targets in sweep order and pushes them
 * back. finishCast is the single teardown path, and the death, logout, dimension-change and
 * server-stop handlers all route through it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodNeedleEntity;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiHighOutputSlashEntity;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiBloodDamageBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiCasterLock;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiGradeAtk;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiHighOutputMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiJjcCharge;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.SorcererGradeUtil;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiHighOutputDismantleProcedure {
	public static final String ABILITY_ID = "yuji_high_output_dismantle";
	/**
	 * Compared against the player's selected technique and passed to the visual scene and the
	 * charge helpers.
	 */
	public static final int SLOT = 33;
	private static final String PREFIX = "module_yuji.high_output_dismantle.";
	private static final ResourceKey<DamageType> DAMAGE_CURSE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"));
	/**
	 * Keyed by caster UUID, so each caster has at most one cast. Every start path refuses a caster
	 * already present, and finishCast removes the entry before cleaning up.
	 */
	private static final Map<UUID, CastState> ACTIVE_CASTS = new HashMap<>();

	private ModuleYujiHighOutputDismantleProcedure() {}

	public static boolean hasAbilityDefinition() {
		return ability() != null;
	}

	private static AbilityRegistry.Ability ability() {
		return AbilityRegistry.find(ABILITY_ID);
	}

	/**
	 * Reads a tunable under PREFIX and clamps it to [min, max]. A NaN or infinite value returns
	 * the fallback unclamped instead, so fallbacks must already lie inside the range.
	 */
	private static double value(String suffix, double fallback, double min, double max) {
		final double value = GameChangeManager.getValue(PREFIX + suffix, fallback);
		return Double.isFinite(value) ? Mth.m_14008_(value, min, max) : fallback;
	}

	public static double configuredCeCost() {
		final AbilityRegistry.Ability definition = ability();
		// A missing definition costs nothing, and a negative multiplier is floored at zero.
		return definition == null ? 0.0D : Math.max(0.0F, definition.vanillaCECost() * GameChangeManager.getCECostMult(ABILITY_ID));
	}

	public static int configuredCooldownTicks() {
		final AbilityRegistry.Ability definition = AbilityRegistry.find(ABILITY_ID);
		// The float product is rounded to whole ticks, e.g. 200 * 0.75 gives 150.
		return definition == null ? 0 : Math.round(definition.vanillaCooldownTicks() * GameChangeManager.getCooldownMult(ABILITY_ID));
	}

	public static boolean debugEnabled() {
		// The default of 1.0 means logging stays on unless the tunable is set below 0.5.
		return value("debug_log", 1.0D, 0.0D, 1.0D) >= 0.5D;
	}

	private static void log(String message, Object... arguments) {
		if (debugEnabled())
			JujutsucraftaddonMod.LOGGER.info("[HighOutput] " + message, arguments);
	}

	public static boolean execute(ServerPlayer caster) {
		// The caster must be a living server-side player with this slot selected, the ability must
		// be defined and the game's start logic must accept the caster. A caster already casting
		// is refused, so a second press cannot stack casts.
		if (caster == null || caster.m_9236_().m_5776_() || !caster.m_6084_() || !isSelected(caster) || !hasAbilityDefinition() || !LogicStartProcedure.execute(caster)
				|| ACTIVE_CASTS.containsKey(caster.m_20148_())) {
			return false;
		}
		final JujutsucraftModVariables.PlayerVariables variables = caster
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		// Creative players skip the cursed energy check. This method only compares the energy
		// against the cost.
		if (variables == null || (!caster.m_7500_() && variables.PlayerCursePower < variables.PlayerSelectCurseTechniqueCost))
			return false;
		final CastState state = new CastState(caster);
		// The state is registered before anything can throw, so the catch block's finishCast can
		// find it and release whatever was acquired.
		ACTIVE_CASTS.put(caster.m_20148_(), state);
		try {
			state.lock = new ModuleYujiCasterLock(caster, state.startedAt, state.sceneTicks, true, (int) value("self_lock_amplifier", 6.0D, 4.0D, 9.0D));
			state.lock.acquire(false);
			state.scene = ModuleYujiVisualEntity.spawn((ServerLevel) caster.m_9236_(), caster, caster.m_20182_(), Vec3.f_82478_, SLOT, 0.0F, 2.0F, 10, state.sceneTicks, Vec3.f_82478_);
			// When the visual cannot be spawned, the whole cast is abandoned through finishCast,
			// which also releases the lock just taken.
			if (state.scene == null) {
				finishCast(caster.m_20148_(), "scene-budget");
				return false;
			}
			ModuleYujiJjcCharge.start(caster, SLOT);
			log("cast-start caster={} cast={} ce={} cooldown={} size={} damage={} targets={} scene={}",
					caster.m_20148_(), state.startedAt, variables.PlayerSelectCurseTechniqueCost, configuredCooldownTicks(),
					state.sizeMult, state.damage, state.maxTargets, state.sceneTicks);
			return true;
		} catch (RuntimeException | Error error) {
			finishCast(caster.m_20148_(), "start-error");
			if (error instanceof Error fatal)
				throw fatal;
			JujutsucraftaddonMod.LOGGER.error("[HighOutput] Cast start failed", error);
			return false;
		}
	}

	public static boolean castFromMob(Mob caster, LivingEntity target) {
		if (caster == null || target == null || caster.m_9236_().m_5776_() || !caster.m_6084_() || !hasAbilityDefinition() || !LogicStartProcedure.execute(caster)
				|| ACTIVE_CASTS.containsKey(caster.m_20148_())) {
			return false;
		}
		// Turns the mob's eyes toward the target's box centre, so the look vector read in release
		// aims the slash at the target.
		caster.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_20191_().m_82399_());
		final CastState state = new CastState(caster);
		ACTIVE_CASTS.put(caster.m_20148_(), state);
		try {
			state.lock = new ModuleYujiCasterLock(caster, state.startedAt, state.sceneTicks, true, (int) value("self_lock_amplifier", 6.0D, 4.0D, 9.0D));
			state.lock.acquire(false);
			// A mob skips the charge phase and fires at full ratio at once, so its scene length
			// becomes 0 + 10 + recoveryTicks.
			releaseCharge(caster, state, 1.0D);
			log("mob-cast caster={} target={} damage={}", caster.m_20148_(), target.m_20148_(), state.damage);
			return true;
		} catch (RuntimeException | Error error) {
			finishCast(caster.m_20148_(), "mob-start-error");
			if (error instanceof Error fatal)
				throw fatal;
			JujutsucraftaddonMod.LOGGER.error("[HighOutput] Mob cast failed", error);
			return false;
		}
	}

	/**
	 * Mob casts get no player tick event, so the mob's own logic must call this every tick for the
	 * slash to advance and finish.
	 */
	public static void tickFromMob(LivingEntity caster) {
		try {
			tickCast(caster);
		} catch (RuntimeException | Error error) {
			finishCast(caster.m_20148_(), "mob-tick-error");
			if (error instanceof Error fatal)
				throw fatal;
			JujutsucraftaddonMod.LOGGER.error("[HighOutput] Mob cast tick failed", error);
		}
	}

	public static boolean isCasting(LivingEntity caster) {
		return ACTIVE_CASTS.containsKey(caster.m_20148_());
	}

	public static void cancel(LivingEntity caster) {
		finishCast(caster.m_20148_(), "removed");
	}

	private static boolean isSelected(LivingEntity entity) {
		// Only server players who are not spectators, have the module active and have SLOT
		// selected qualify, so mobs always fail this check.
		return entity instanceof ServerPlayer caster
				&& !caster.m_5833_()
				&& ModuleYujiAbilitySystem.isModuleYujiActive(caster)
				&& caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(variables -> variables.PlayerSelectCurseTechnique == (double) SLOT).orElse(false);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs once per player tick, in the END phase and on the server only.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer caster))
			return;
		try {
			tickCast(caster);
		} catch (RuntimeException | Error error) {
			finishCast(caster.m_20148_(), "tick-error");
			if (error instanceof Error fatal)
				throw fatal;
			JujutsucraftaddonMod.LOGGER.error("[HighOutput] Cast tick failed", error);
		}
	}

	private static void tickCast(LivingEntity caster) {
		final CastState state = ACTIVE_CASTS.get(caster.m_20148_());
		if (state == null)
			return;
		final long now = caster.m_9236_().m_46467_();
		final long age = now - state.startedAt;
		// A removed, dead or spectating caster, a dimension change, or a game clock behind
		// startedAt ends the cast.
		if (!caster.m_6084_() || caster.m_213877_() || caster.m_5833_() || !state.dimension.equals(caster.m_9236_().m_46472_()) || age < 0L) {
			finishCast(caster.m_20148_(), "invalid-caster");
			return;
		}
		// Guards against ticking twice in the same game tick when more than one caller drives the
		// same caster.
		if (state.lastTick == now)
			return;
		state.lastTick = now;
		state.lock.tick();
		// After release, the scene lives for sceneTicks; once its age reaches that length the
		// scene is removed and the cooldown applied. applyEndCooldown applies it only once.
		if (state.released && age >= state.sceneTicks && state.scene != null) {
			state.scene.m_146870_();
			state.scene = null;
		}
		if (state.released && age >= state.sceneTicks)
			applyEndCooldown(state);
		if (state.scene != null)
			state.scene.m_146884_(caster.m_20182_());
		if (!state.released) {
			// Charge phase: losing the selection or being stunned cancels the cast, and finishCast
			// still applies the cooldown.
			if (!isSelected(caster) || caster.m_21023_(JujutsucraftModMobEffects.STUN.get())) {
				finishCast(caster.m_20148_(), "preparation-cancel");
				return;
			}
			if (!caster.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
					|| caster.getPersistentData().m_128459_("skill") != 99933.0D) {
				finishCast(caster.m_20148_(), "native-charge-ended");
				return;
			}
			// Native charge is still running: extend the lock and scene by two ticks
			state.lock.release();
			// Each charging tick replaces the lock with one that lasts two ticks from now. A
			// charge that stops being ticked therefore lets the caster go within two ticks.
			state.lock = new ModuleYujiCasterLock(caster, now, 2, true, (int) value("self_lock_amplifier", 6.0D, 4.0D, 9.0D));
			state.lock.acquire(false);
			if (state.scene != null)
				state.scene.updateJjcDismantleScene((int) age + 2, (int) age + 2);
			return;
		}
		// On the tick of release itself the slash does not move, so the first step happens one
		// tick later.
		if (state.releasedAt == now)
			return;
		if (!state.flightDone)
			advance(caster, state);
		// The cast ends only after the flight is done and the full scene length has passed,
		// whichever comes last.
		if (state.flightDone && age >= state.sceneTicks)
			finishCast(caster.m_20148_(), "complete");
	}

	public static boolean isJjcCharging(ServerPlayer caster) {
		final CastState state = ACTIVE_CASTS.get(caster.m_20148_());
		return state != null && !state.released;
	}

	public static void releaseJjcCharge(ServerPlayer caster, double ratio) {
		final CastState state = ACTIVE_CASTS.get(caster.m_20148_());
		// Ignored when there is no cast or it has already fired, so a repeated release has no
		// effect.
		if (state == null || state.released)
			return;
		if (!isSelected(caster) || !caster.m_6084_() || caster.m_21023_(JujutsucraftModMobEffects.STUN.get())) {
			finishCast(caster.m_20148_(), "native-release-invalid");
			return;
		}
		releaseCharge(caster, state, ratio);
	}

	private static void releaseCharge(LivingEntity caster, CastState state, double ratio) {
		final long now = caster.m_9236_().m_46467_();
		// Scene length becomes the time already charged plus ten ticks plus recovery. Started at
		// tick 100 and released at 140 with recovery 10, that gives 40 + 10 + 10 = 60 ticks, and
		// the new lock runs for 20.
		final int actualElapsed = (int) (now - state.startedAt);
		state.sceneTicks = actualElapsed + 10 + state.recoveryTicks;
		state.lock.release();
		state.lock = new ModuleYujiCasterLock(caster, now, 10 + state.recoveryTicks, true, (int) value("self_lock_amplifier", 6.0D, 4.0D, 9.0D));
		state.lock.acquire(false);
		if (state.scene != null)
			state.scene.updateJjcDismantleScene(actualElapsed, state.sceneTicks);
		// Ratio 0 keeps the base size and ratio 1 reaches baseSize * chargeSizeMax. With base 5,
		// max 2 and ratio 0.5, sizeMult is 5 * 1.5 = 7.5, and damage is scaled by 1 + 0.5 * 0.25 =
		// 1.125 under the default damage maximum.
		state.sizeMult = state.baseSize * (1.0D + ratio * (state.chargeSizeMax - 1.0D));
		state.damage *= (float) (1.0D + ratio * (state.chargeDamageMax - 1.0D));
		ModuleYujiJjcCharge.finish(caster, SLOT);
		release(caster, state);
	}

	private static void release(LivingEntity caster, CastState state) {
		state.released = true;
		// Builds the slash frame: forward is the look vector, right is horizontal from yaw + 90,
		// and up is right crossed with forward.
		state.forward = caster.m_20154_().m_82541_();
		state.right = Vec3.m_82498_(0.0F, caster.m_146908_() + 90.0F).m_82541_();
		state.up = state.right.m_82537_(state.forward).m_82541_();
		state.position = caster.m_146892_();
		final Vec3 end = caster.m_20182_().m_82520_(0.0D, -4.0D, 0.0D);
		// The floor defaults to the world's minimum build height plus clearance. It is raised when
		// a block lies within four blocks below the caster's feet.
		state.minimumY = caster.m_9236_().m_141937_() + state.groundClearance;
		// Keep the slash above the floor under the caster when that floor is loaded
		if (ModuleYujiBloodNeedleEntity.isSegmentLoaded((ServerLevel) caster.m_9236_(), state.position, end)) {
			final HitResult ground = caster.m_9236_().m_45547_(new ClipContext(state.position, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			if (ground.m_6662_() == HitResult.Type.BLOCK)
				state.minimumY = ((BlockHitResult) ground).m_82450_().f_82480_ + state.groundClearance;
		}
		state.releasedAt = caster.m_9236_().m_46467_();
		state.slash = ModuleYujiHighOutputSlashEntity.spawn((ServerLevel) caster.m_9236_(), caster, state.position, state.forward,
				0.0F, (float) (ModuleYujiHighOutputMath.nativeScale(state.casterSize, 0) * state.sizeMult), state.flightTicks + 2);
		if (state.slash == null) {
			endFlight(state, "visual-budget");
			return;
		}
		for (final float pitch : new float[] {0.5F, 0.75F, 1.0F})
			sound((ServerLevel) caster.m_9236_(), state.position, "jujutsucraft:sword_sweep", 0.5F, pitch);
		sound((ServerLevel) caster.m_9236_(), state.position, "jujutsucraft:sword_sweep", 2.0F, 2.0F);
		log("release caster={} cast={} range={} flight={} origin={}", caster.m_20148_(), state.startedAt, state.range, state.flightTicks, state.position);
	}

	private static void advance(LivingEntity caster, CastState state) {
		final ServerLevel level = (ServerLevel) caster.m_9236_();
		// Flight ends when the slash entity is gone or more than flightTicks + 1 ticks have passed
		// since release.
		if (state.slash == null || state.slash.m_213877_() || level.m_46467_() - state.releasedAt > state.flightTicks + 1) {
			endFlight(state, "visual-ended");
			return;
		}
		final double nativeScale = ModuleYujiHighOutputMath.nativeScale(state.casterSize, state.flightStep + 1);
		final ModuleYujiHighOutputMath.Shape shape = ModuleYujiHighOutputMath.shape(point(state.right), point(state.up), point(state.forward), nativeScale, state.sizeMult);
		// Block cutting uses the slash's axes and width but swaps in blockHalfHeight and 0.05 for
		// the other two dimensions, so blocks are cut only by a thin sheet.
		final ModuleYujiHighOutputMath.Shape blockShape = new ModuleYujiHighOutputMath.Shape(shape.right(), shape.up(), shape.forward(), shape.width(), state.blockHalfHeight, 0.05D);
		final Vec3 start = state.position;
		// Each step moves range / flightTicks along forward, e.g. 198 / 11 = 18 blocks per tick.
		final Vec3 unclampedEnd = start.m_82549_(state.forward.m_82490_(state.range / state.flightTicks));
		// The end point is never lowered below minimumY plus the block half-height, so the slash
		// skims above the floor found at release.
		Vec3 end = new Vec3(unclampedEnd.f_82479_, Math.max(state.minimumY + state.blockHalfHeight, unclampedEnd.f_82480_), unclampedEnd.f_82481_);
		// Once a stop reason is set, every later step has zero length, cuts nothing and hits
		// nothing. It still calls impact, and the step count still runs out to flightTicks.
		final boolean wasBlocked = state.stoppedReason != null;
		final int writesBefore = state.blocksRemoved;
		final int hitsBefore = state.confirmedHits;
		// A step running partly into unloaded chunks or past the build limits is shortened to the
		// part that is loaded and in range, and the flight is marked stopped.
		final double availableFraction = wasBlocked ? 0.0D : loadedFraction(level, start, end);
		if (!wasBlocked && availableFraction < 1.0D)
			state.stoppedReason = "unloaded-chunk";
		end = start.m_165921_(end, availableFraction);
		if (!wasBlocked) {
			final double wallFraction = centerWall(level, caster, state, start, end, true);
			if (wallFraction < 1.0D) {
				// Stops just short of the wall hit, so the end point stays outside the uncuttable
				// block.
				end = start.m_165921_(end, Math.max(0.0D, wallFraction - 0.000001D));
				state.stoppedReason = "wall";
			}
		}
		final ModuleYujiHighOutputMath.Point extent = shape.worldHalf();
		final AABB broad = new AABB(start, end).m_82377_(extent.x(), extent.y(), extent.z());
		if (!wasBlocked && state.blocksRemoved < state.maxBlocks) {
			final ModuleYujiHighOutputMath.Point blockExtent = blockShape.worldHalf();
			final AABB blockBounds = new AABB(start, end).m_82377_(blockExtent.x(), blockExtent.y(), blockExtent.z());
			int examined = 0;
			// The vertical range is clamped to the slash floor and the build limits, so blocks
			// below minimumY are never scanned.
			for (final BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(blockBounds.f_82288_), Math.max(Mth.m_14107_(state.minimumY),
					Math.max(level.m_141937_(), Mth.m_14107_(blockBounds.f_82289_))), Mth.m_14107_(blockBounds.f_82290_), Mth.m_14107_(blockBounds.f_82291_),
					Math.min(level.m_151558_() - 1, Mth.m_14107_(blockBounds.f_82292_)), Mth.m_14107_(blockBounds.f_82293_))) {
				// Caps both the blocks examined in one step and the total removed during the cast.
				if (examined++ >= state.maxBlockChecks || state.blocksRemoved >= state.maxBlocks)
					break;
				// Block removal runs other game code, which may end or replace this cast. The map
				// identity check stops work on a cast that is no longer current.
				if (!isCurrent(caster, state))
					return;
				// Blocks in chunks that are not loaded are skipped rather than loaded.
				if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null)
					continue;
				final BlockState statePresent = level.m_8055_(pos);
				boolean immediateRemoval = false;
				for (final AABB box : statePresent.m_60812_(level, pos).m_83299_()) {
					final AABB world = box.m_82338_(pos);
					// A block is cut only if one of its collision boxes reaches above the floor
					// and the thin slice actually meets it during this step.
					if (world.f_82292_ <= state.minimumY || !Double.isFinite(contact(start, end, blockShape, world)))
						continue;
					immediateRemoval = true;
					break;
				}
				if (immediateRemoval)
					removeBlock(level, caster, state, pos);
			}
		}
		if (!isCurrent(caster, state))
			return;
		final List<TargetContact> contacts = new ArrayList<>();
		// The box search covers the whole step, widened by the slash's half extents. Spectators,
		// invulnerable entities and creative players are excluded up front.
		for (final LivingEntity target : level.m_6443_(LivingEntity.class, broad, entity -> AwakeningTargetFilter.isValidEnemyTarget(caster, entity)
				&& !entity.m_5833_() && !entity.m_20147_() && !(entity instanceof Player player && player.m_7500_()))) {
			if (wasBlocked || ProtectedRegionRegistry.isProtected(level, target.m_20183_())
					|| !ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, start, target.m_20191_().m_82399_()))
				continue;
			final Vec3 center = target.m_20191_().m_82399_();
			// When the slash stopped this step, targets whose centre lies past the stopping point
			// along forward are skipped.
			if (state.stoppedReason != null && center.m_82546_(end).m_82526_(state.forward) > 0.0D)
				continue;
			// Targets behind an uncuttable block on the line from the step start are skipped.
			// Passing false means this check never cuts blocks.
			if (centerWall(level, caster, state, start, center, false) < 1.0D)
				continue;
			final double fraction = contact(start, end, shape, target.m_20191_());
			if (Double.isFinite(fraction))
				contacts.add(new TargetContact(target, fraction));
		}
		// Sorted by contact time and then UUID, so the maxTargets cap keeps the earliest targets
		// in the sweep, in a fixed order.
		contacts.sort(Comparator.comparingDouble(TargetContact::time).thenComparing(entry -> entry.target.m_20148_()));
		for (final TargetContact contact : contacts) {
			if (!isCurrent(caster, state))
				return;
			if (state.damagedTargets.size() >= state.maxTargets)
				break;
			final LivingEntity target = contact.target;
			// Each target is counted once per cast, even if its damage is not confirmed, and that
			// attempt counts toward maxTargets.
			if (!state.damagedTargets.add(target.m_20148_()))
				continue;
			// Only players get a damage budget capped at playerCap; other targets are damaged
			// without one.
			final ModuleYujiBloodDamageBudget budget = target instanceof Player ? new ModuleYujiBloodDamageBudget(target, state.playerCap) : null;
			final ModuleYujiBloodDamageBudget.DamageResult result = ModuleYujiBloodDamageBudget.deal(budget, target,
					new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE_CURSE), caster, caster),
					state.damage, caster, ABILITY_ID, false);
			log("hits cast={} target={} attempt={} confirmed={} hp={} absorption={}", state.startedAt,
					target.m_20148_(), state.damagedTargets.size(), result.confirmedDamage(), result.healthLost(), result.absorptionLost());
			if (!isCurrent(caster, state))
				return;
			if (result.confirmedDamage()) {
				state.confirmedHits++;
				// Knockback fades by 0.95 for each step and is divided by sqrt(resistance + 1).
				// With knockback 3 at step 2 that is 3 * 0.9025 = 2.71, or about 1.91 at
				// resistance 1, and vertical speed is clamped to ±1.5.
				final double velocity = state.knockback * Math.pow(0.95D, state.flightStep)
						/ Math.sqrt(Math.max(0.0D, target.m_21133_(Attributes.f_22278_)) + 1.0D);
				target.m_5997_(state.forward.f_82479_ * velocity, Mth.m_14008_(state.forward.f_82480_ * velocity, -1.5D, 1.5D), state.forward.f_82481_ * velocity);
				// Marks the target so its new velocity is sent to clients.
				target.f_19864_ = true;
			}
		}
		state.position = end;
		if (state.slash != null && !state.slash.m_213877_()) {
			state.slash.setSlashScale((float) (nativeScale * state.sizeMult));
			state.slash.m_146884_(state.position);
		}
		// Impact effects play only on a step that cut a block, confirmed a hit or is already
		// stopped.
		if (wasBlocked || state.blocksRemoved > writesBefore || state.confirmedHits > hitsBefore)
			impact(level, state);
		state.flightStep++;
		if (state.flightStep >= state.flightTicks)
			endFlight(state, state.stoppedReason == null ? "range" : state.stoppedReason);
	}

	private static boolean removeBlock(ServerLevel level, LivingEntity caster, CastState state, BlockPos pos) {
		final BlockState blockState = level.m_8055_(pos);
		// Air or a block without collision counts as cut, so the centre-line walk passes through
		// it.
		if (blockState.m_60795_() || blockState.m_60812_(level, pos).m_83281_())
			return true;
		final float hardness = blockState.m_60800_(level, pos);
		// Applies the same rules as canCut, plus the removal budget, and refuses when the budget
		// is spent.
		if (!state.breakBlocks || !level.m_46469_().m_46207_(GameRules.f_46132_) || state.blocksRemoved >= state.maxBlocks || blockState.m_155947_()
				|| !blockState.m_60819_().m_76178_() || hardness < 0.0F || hardness > state.maxHardness
				|| ProtectedRegionRegistry.isProtected(level, pos) || !level.m_6857_().m_61937_(pos))
			return false;
		// The block is read again, so a block changed since the first read is not destroyed.
		if (!isCurrent(caster, state) || !level.m_8055_(pos).equals(blockState))
			return false;
		if (!level.m_46961_(pos, false))
			return false;
		state.blocksRemoved++;
		return true;
	}

	private static void impact(ServerLevel level, CastState state) {
		// The burst radius grows with the square root of the native scale times sizeMult. The
		// explosion volume is capped at 2 and the crush volume at 1.
		final double radius = Math.sqrt(0.63D * ModuleYujiHighOutputMath.nativeScale(state.casterSize, state.flightStep + 1)) * state.sizeMult;
		for (int i = 0; i < state.maxParticles; i++) {
			final Vec3 offset = new Vec3(level.f_46441_.m_188583_(), level.f_46441_.m_188583_(), level.f_46441_.m_188583_()).m_82490_(radius * 0.5D);
			// Gaussian offsets spread the particles around the slash, each moving outward at 0.2.
			// The loop stops as soon as the shared feedback refuses a particle.
			if (!state.feedback.emit(level, ParticleTypes.f_123797_, state.position.m_82549_(offset), offset.m_82541_().m_82490_(0.2D)))
				break;
		}
		// The impact sounds play once per cast, while particles can repeat every step.
		if (!state.impactSound) {
			sound(level, state.position, "minecraft:entity.generic.explode", (float) Math.min(2.0D, radius), 0.9F);
			sound(level, state.position, "jujutsucraft:crush", (float) Math.min(1.0D, radius * 0.5D), 1.0F);
			state.impactSound = true;
		}
	}

	private static void sound(ServerLevel level, Vec3 position, String id, float volume, float pitch) {
		// Unknown sound ids are skipped silently.
		final SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(id));
		if (event != null)
			level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, event, SoundSource.PLAYERS, volume, pitch);
	}

	private static double contact(Vec3 start, Vec3 end, ModuleYujiHighOutputMath.Shape shape, AABB box) {
		// The block or entity box is passed as its centre and half sizes. A non-finite result
		// means no contact during the step.
		return ModuleYujiHighOutputMath.firstContact(point(start), point(end), shape, new ModuleYujiHighOutputMath.Box(
				point(box.m_82399_()), new ModuleYujiHighOutputMath.Point(box.m_82362_() / 2.0D, box.m_82376_() / 2.0D, box.m_82385_() / 2.0D)));
	}

	private static ModuleYujiHighOutputMath.Point point(Vec3 vector) {
		return new ModuleYujiHighOutputMath.Point(vector.f_82479_, vector.f_82480_, vector.f_82481_);
	}

	private static boolean isCurrent(LivingEntity caster, CastState state) {
		// True only while this exact state is still the map's entry for the caster, the caster is
		// alive, not removed, not a spectator and in the starting dimension.
		return ACTIVE_CASTS.get(caster.m_20148_()) == state && caster.m_6084_() && !caster.m_213877_() && !caster.m_5833_()
				&& state.dimension.equals(caster.m_9236_().m_46472_());
	}

	// Binary search for the furthest point of the segment that is loaded and inside the build height
	private static double loadedFraction(ServerLevel level, Vec3 start, Vec3 end) {
		if (ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, start, end) && end.f_82480_ >= level.m_141937_() && end.f_82480_ < level.m_151558_())
			return 1.0D;
		double low = 0.0D;
		double high = 1.0D;
		// Eighteen halvings narrow the answer to about 1/262144 of the step. The result is pulled
		// back by a small margin to stay on the loaded side.
		for (int i = 0; i < 18; i++) {
			final double middle = (low + high) * 0.5D;
			final Vec3 probe = start.m_165921_(end, middle);
			if (probe.f_82480_ >= level.m_141937_() && probe.f_82480_ < level.m_151558_()
					&& ModuleYujiBloodNeedleEntity.isSegmentLoaded(level, start, probe))
				low = middle;
			else
				high = middle;
		}
		return Math.max(0.0D, low - 0.000001D);
	}

	// Walks the centre line through blocks; returns the fraction travelled before a wall that cannot be cut
	private static double centerWall(ServerLevel level, LivingEntity caster, CastState state, Vec3 start, Vec3 end, boolean removeBlocks) {
		Vec3 scan = start;
		final double length = start.m_82554_(end);
		// A zero-length segment counts as fully clear.
		if (length < 0.00000001D)
			return 1.0D;
		final Vec3 direction = end.m_82546_(start).m_82541_();
		// The pass limit of 1024 bounds the walk through a long run of cuttable blocks.
		for (int pass = 0; pass < 1024 && scan.m_82554_(start) <= length; pass++) {
			final HitResult hit = level.m_45547_(new ClipContext(scan, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			if (hit.m_6662_() != HitResult.Type.BLOCK)
				return 1.0D;
			final BlockHitResult block = (BlockHitResult) hit;
			final BlockPos pos = block.m_82425_();
			final BlockState blockState = level.m_8055_(pos);
			// Returns the fraction of the segment reached before the first block that cannot be
			// cut.
			if (!canCut(level, caster, state, pos, blockState))
				return start.m_82554_(block.m_82450_()) / length;
			// In removal mode, a cuttable block stops the walk if removing it fails. Once
			// maxBlocks is reached, cuttable blocks are passed without being removed.
			if (removeBlocks && state.blocksRemoved < state.maxBlocks && !removeBlock(level, caster, state, pos))
				return start.m_82554_(block.m_82450_()) / length;
			final double exit = ModuleYujiHighOutputMath.cellExit(point(block.m_82450_()), point(direction),
					pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
			// Moves the scan point just past the block cell's exit along the direction, so the
			// next clip does not hit the same block.
			scan = block.m_82450_().m_82549_(direction.m_82490_(exit + 0.00001D));
		}
		return 1.0D;
	}

	private static boolean canCut(ServerLevel level, LivingEntity caster, CastState state, BlockPos pos, BlockState blockState) {
		final float hardness = blockState.m_60800_(level, pos);
		// Requires block destruction enabled, the game rule on, no block entity, no fluid, a
		// hardness from 0 to maxHardness, an unprotected position and a position inside the world
		// border. Unbreakable blocks, with negative hardness, always fail.
		return state.breakBlocks
				&& level.m_46469_().m_46207_(GameRules.f_46132_)
				&& !blockState.m_155947_()
				&& blockState.m_60819_().m_76178_()
				&& hardness >= 0.0F
				&& hardness <= state.maxHardness
				&& !ProtectedRegionRegistry.isProtected(level, pos)
				&& level.m_6857_().m_61937_(pos);
	}

	private static void endFlight(CastState state, String reason) {
		// Marks the flight as done and removes the slash, but the cast stays in the map until the
		// scene time runs out in tickCast.
		state.flightDone = true;
		if (state.slash != null) {
			state.slash.m_146870_();
			state.slash = null;
		}
		log("flight-end cast={} reason={} attempts={} hits={} blocks={}", state.startedAt, reason, state.damagedTargets.size(), state.confirmedHits, state.blocksRemoved);
	}

	private static void applyEndCooldown(CastState state) {
		// The flag makes this idempotent, since both the scene timeout and finishCast can reach
		// it.
		if (state.cooldownApplied)
			return;
		state.cooldownApplied = true;
		state.caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), configuredCooldownTicks(), 0, false, false));
	}

	private static void finishCast(UUID id, String reason) {
		// The entry is removed first, so repeated or overlapping calls find nothing and return.
		// Every end path, including cancellation, applies the cooldown.
		final CastState state = ACTIVE_CASTS.remove(id);
		if (state == null)
			return;
		ModuleYujiJjcCharge.finish(state.caster, SLOT);
		applyEndCooldown(state);
		if (state.lock != null)
			state.lock.release();
		if (state.scene != null)
			state.scene.m_146870_();
		if (state.slash != null)
			state.slash.m_146870_();
		log("cleanup caster={} cast={} reason={} attempts={} hits={} blocks={}", id, state.startedAt, reason, state.damagedTargets.size(),
				state.confirmedHits, state.blocksRemoved);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Only server-side deaths end a cast.
		if (!event.getEntity().m_9236_().m_5776_())
			finishCast(event.getEntity().m_20148_(), "death");
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		finishCast(event.getEntity().m_20148_(), "logout");
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		finishCast(event.getEntity().m_20148_(), "dimension");
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The keys are copied because finishCast removes entries while the loop runs.
		for (final UUID id : new ArrayList<>(ACTIVE_CASTS.keySet()))
			finishCast(id, "server-stop");
	}

	/**
	 * Holds a target with the fraction of the current step at which the slash first touches it.
	 */
	private record TargetContact(LivingEntity target, double time) {}

	private static final class CastState {
		final LivingEntity caster;
		boolean cooldownApplied;
		final ResourceKey<Level> dimension;
		final long startedAt;
		/**
		 * Every tunable is read once when the state is built, so a change in configuration affects
		 * only later casts.
		 */
		final int recoveryTicks = (int) value("recovery_ticks", 10.0D, 1.0D, 10.0D);
		/**
		 * Stays at two ticks until release replaces it with the real scene length.
		 */
		int sceneTicks = 2;
		long releasedAt;
		String stoppedReason;
		final int flightTicks = (int) value("flight_ticks", 11.0D, 1.0D, 20.0D);
		final int maxTargets = (int) value("max_targets", 12.0D, 1.0D, 32.0D);
		final int maxBlocks = (int) value("max_blocks", 256.0D, 0.0D, 1024.0D);
		final int maxBlockChecks = (int) value("max_block_checks_per_tick", 131072.0D, 1024.0D, 262144.0D);
		final ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback feedback = new ModuleYujiMultiPiercingBloodProcedure.NeedleFeedback(
				true, true, (int) value("charge_particle_cap", 32.0D, 0.0D, 48.0D));
		final int maxParticles = (int) value("max_particles_per_tick", 24.0D, 0.0D, 48.0D);
		final double baseSize = value("size_mult", 5.0D, 1.0D, 8.0D);
		final double range = value("base_range", 198.0D, 16.0D, 256.0D);
		final double chargeSizeMax = value("charge_size_max", 2.0D, 1.0D, 3.0D);
		final double chargeDamageMax = value("charge_damage_max", 1.25D, 1.0D, 2.0D);
		final double groundClearance = value("ground_clearance", 0.3D, 0.3D, 2.0D);
		double sizeMult;
		double minimumY;
		final double maxHardness = value("max_block_hardness", 3.0D, 0.0D, 50.0D);
		final double knockback = value("knockback", 3.0D, 0.0D, 6.0D);
		final double blockHalfHeight = value("block_slice_half_height", 0.05D, 0.01D, 0.25D);
		final boolean breakBlocks = value("block_destruction", 1.0D, 0.0D, 1.0D) >= 0.5D;
		final float playerCap = (float) value("player_damage_cap_fraction", 0.7D, 0.0D, 0.7D);
		final double casterSize;
		float damage;
		final Set<UUID> damagedTargets = new HashSet<>();
		long lastTick = Long.MIN_VALUE;
		int flightStep;
		int blocksRemoved;
		int confirmedHits;
		boolean released;
		boolean flightDone;
		boolean impactSound;
		Vec3 position;
		Vec3 forward;
		Vec3 right;
		Vec3 up;
		ModuleYujiCasterLock lock;
		ModuleYujiVisualEntity scene;
		ModuleYujiHighOutputSlashEntity slash;

		/**
		 * Field initialisers run before this body, so baseSize is already set when it is copied
		 * into sizeMult.
		 */
		CastState(LivingEntity caster) {
			this.caster = caster;
			sizeMult = baseSize;
			dimension = caster.m_9236_().m_46472_();
			startedAt = caster.m_9236_().m_46467_();
			// The caster's size from the game is clamped to [0.25, 4] before it feeds the slash
			// scale.
			casterSize = Mth.m_14008_(ReturnEntitySizeProcedure.execute(caster), 0.25D, 4.0D);
			final double effectiveAtk = ModuleYujiGradeAtk.effectiveAtk(
					caster.m_21133_(Attributes.f_22281_),
					caster instanceof ServerPlayer player ? SorcererGradeUtil.getGradeTier(player) : 0,
					value("atk_floor_enabled", 1.0D, 0.0D, 1.0D) >= 0.5D);
			// ability() is non-null here because every start path checks hasAbilityDefinition
			// before building the state. Negative results are floored at zero damage.
			damage = (float) Math.max(0.0D, effectiveAtk * ability().vanillaDamage()
					* value("damage_mult", 2.0D, 1.0D, 5.0D));
		}
	}
}
