/*
 * Runs an awakening's server-side lifecycle on the player's stored awakening state. tryActivate
 * checks the vow, cooldown and charge, resets the per-activation fields and calls the definition's
 * activate hook. tick runs the active definition each game tick and ends it when its time runs
 * out. end runs the end hook, clears the state, starts a cooldown of at least 1200 ticks and
 * empties the charge. A blue sphere entity is tracked by id, stale ids are dropped on each tick,
 * and native cooldown effects can be shortened by two ticks per call.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVowManager;
import com.fensafen.jujutsucraftaddon.entity.AwakeningBlueSphereEntity;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Shared lifecycle, native cooldown correction, and durable cleanup for awakenings. */
public final class AwakeningExecutor {
	private AwakeningExecutor() {}

	/**
	 * Returns true only after state is reset and the hook has run. It fails when nothing is
	 * selected, the restraint vow is held, an activation is already running, the cooldown lies in
	 * the future, or a charged definition has less than 100 charge.
	 */
	public static boolean tryActivate(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		AwakeningDefinition definition = AwakeningSelector.getSelected(player, vars);
		if (definition == null) {
			return false;
		}
		if (BindingVowManager.has(player, "restraint")) {
			player.m_5661_(Component.m_237113_("§d[Vow of Restraint] Awakening is forsworn."), true);
			return false;
		}
		long now = player.m_9236_().m_46467_();
		// The cooldown check is a strict future comparison, so a cooldown ending exactly at now
		// already allows activation.
		if (vars.awakening.active || vars.awakening.cooldownUntilGameTime > now
				|| (definition.requiresCharge() && vars.awakening.charge < 100.0)) {
			return false;
		}
		// All per-activation fields are reset before activate runs so the hook sees clean state;
		// for example, now 5000 with a duration of 600 gives activeUntilGameTime 5600.
		vars.awakening.active = true;
		vars.awakening.gojoMaximumOutput = false;
		vars.awakening.activeAwakeningId = definition.id().toString();
		vars.awakening.activeUntilGameTime = now + definition.durationTicks();
		vars.awakening.phaseStartedAt = now;
		vars.awakening.pendingFinisher = false;
		vars.awakening.blueSphereEntityId = -1;
		vars.awakening.lastBlueCastUntil = 0L;
		vars.awakening.sukunaKillStacks = 0;
		vars.awakening.charge = 100.0;
		definition.activate(player, new AwakeningContext(player, vars, now));
		return true;
	}

	/**
	 * Returns true when something changed that the caller should act on: a finished cooldown was
	 * cleared, an unknown definition was cancelled, a timed-out awakening completed, or the
	 * definition's own tick ended it.
	 */
	public static boolean tick(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		long now = player.m_9236_().m_46467_();
		// Runs first so a sphere that is gone is forgotten even when nothing is active.
		cleanupSphereReference(player, vars);
		if (!vars.awakening.active) {
			if (vars.awakening.cooldownUntilGameTime > 0L && vars.awakening.cooldownUntilGameTime <= now) {
				vars.awakening.cooldownUntilGameTime = 0L;
				return true;
			}
			return false;
		}

		AwakeningDefinition definition = AwakeningRegistry.get(vars.awakening.activeAwakeningId);
		if (definition == null) {
			end(player, vars, EndReason.CANCELLED);
			return true;
		}
		definition.tick(player, new AwakeningContext(player, vars, now));
		// Checks active again because the definition's tick may already have ended the awakening.
		if (vars.awakening.active && vars.awakening.activeUntilGameTime <= now) {
			end(player, vars, EndReason.COMPLETED);
			return true;
		}
		return !vars.awakening.active;
	}

	public static void requestFinisher(JujutsucraftaddonModVariables.PlayerVariables vars) {
		vars.awakening.pendingFinisher = true;
	}

	public static void end(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars,
			EndReason reason) {
		// The hook runs before state is cleared so it can still read the active id, phase and
		// sphere id.
		AwakeningDefinition definition = AwakeningRegistry.get(vars.awakening.activeAwakeningId);
		if (definition != null) {
			definition.end(player, new AwakeningContext(player, vars, player.m_9236_().m_46467_()), reason);
		}
		discardSphere(player, vars);
		player.m_21195_(effect(JujutsucraftModMobEffects.STUN.get()));
		vars.awakening.active = false;
		vars.awakening.gojoMaximumOutput = false;
		vars.awakening.activeAwakeningId = "";
		vars.awakening.activeUntilGameTime = 0L;
		// Max keeps any longer cooldown already set; at game time 5000 with no earlier cooldown,
		// the result is 6200.
		vars.awakening.cooldownUntilGameTime = Math.max(vars.awakening.cooldownUntilGameTime,
				player.m_9236_().m_46467_() + 1200L);
		// Sends the change from the current phase to idle to other players before the phase is
		// wiped, so a held clip gets cancelled.
		AwakeningPresentation.sendPhaseClipToOthers(player, vars.awakening.phase, "");
		vars.awakening.phase = "";
		vars.awakening.phaseStartedAt = player.m_9236_().m_46467_();
		vars.awakening.pendingFinisher = false;
		vars.awakening.lastBlueCastUntil = 0L;
		vars.awakening.sukunaKillStacks = 0;
		vars.awakening.charge = 0.0;
	}

	public static void discardSphere(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		if (vars.awakening.blueSphereEntityId >= 0 && player.m_9236_() instanceof ServerLevel serverLevel) {
			Entity entity = serverLevel.m_6815_(vars.awakening.blueSphereEntityId);
			if (entity instanceof AwakeningBlueSphereEntity sphere) {
				sphere.m_146870_();
			}
			vars.awakening.blueSphereEntityId = -1;
		} else {
			vars.awakening.blueSphereEntityId = -1;
		}
	}

	public static void accelerateNativeCooldowns(LivingEntity entity) {
		accelerateEffect(entity, effect(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
		accelerateEffect(entity, effect(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
	}

	private static void accelerateEffect(LivingEntity entity, @Nonnull MobEffect effect) {
		MobEffectInstance current = entity.m_21124_(effect);
		if (current == null) {
			return;
		}
		// The effect is removed and added again two ticks shorter, keeping amplifier and flags; at
		// 2 ticks or fewer it just ends.
		int newDuration = current.m_19557_() - 2;
		entity.m_21195_(effect);
		if (newDuration > 0) {
			entity.m_7292_(new MobEffectInstance(effect, newDuration, current.m_19564_(),
					current.m_19571_(), current.m_19572_(), current.m_19575_()));
		}
	}

	private static void cleanupSphereReference(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		if (player.m_9236_() instanceof ServerLevel serverLevel && vars.awakening.blueSphereEntityId >= 0) {
			Entity entity = serverLevel.m_6815_(vars.awakening.blueSphereEntityId);
			if (!(entity instanceof AwakeningBlueSphereEntity sphere) || sphere.m_213877_()) {
				vars.awakening.blueSphereEntityId = -1;
			}
		}
	}

	@Nonnull
	private static MobEffect effect(@Nonnull MobEffect effect) {
		return Objects.requireNonNull(effect);
	}
}
