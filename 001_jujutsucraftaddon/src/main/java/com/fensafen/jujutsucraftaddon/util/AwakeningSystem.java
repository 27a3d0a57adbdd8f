/*
 * Keeps each player's awakening state on the addon capability and turns key presses, combat hits,
 * kills and damage taken into changes to it, then copies the state into older flat fields through
 * syncLegacyMirror before each sync. The key and combat paths refresh the unlock flag first and
 * sync to the client when something changed. That includes the case where only the unlock flag
 * flipped and the action itself was refused. When the capability is present, tick runs shutdown on
 * every call, which ends an active awakening without reward and cleans up a running overload.
 * Progress toward the overload unlock is routed through trackYukiProgress, whose body is empty.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.awakening.AwakeningChargeSource;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningExecutor;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningPresentation;
import com.fensafen.jujutsucraftaddon.awakening.AwakeningSelector;
import com.fensafen.jujutsucraftaddon.awakening.EndReason;
import com.fensafen.jujutsucraftaddon.awakening.TsukumoAwakening;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Thin facade for the awakening system.
 */
public final class AwakeningSystem {

	public static final ResourceLocation ROOT_ADVANCEMENT =
			new ResourceLocation("jujutsucraftaddon", "awakening");

	/**
	 * Looked up through GameChangeManager with CHARGE_PER_HIT_DEFAULT as the fallback; at 5.0,
	 * twenty charging hits take the charge from 0 to the cap of 100.
	 */
	public static final String CHARGE_PER_HIT_KEY = "awakening.charge_per_hit";
	private static final double CHARGE_PER_HIT_DEFAULT = 5.0D;

	public static final boolean DISABLED = true;

	/**
	 * These three thresholds must all be reached together in applyYukiProgress before the overload
	 * unlocks.
	 */
	public static final int YUKI_REQ_KILLS = 100;
	public static final double YUKI_REQ_DAMAGE = 10000.0D;
	public static final int YUKI_REQ_BLACKFLASH = 3;
	/**
	 * Kind codes passed to trackYukiProgress and matched in applyYukiProgress.
	 */
	private static final int YUKI_KIND_KILL = 0;
	private static final int YUKI_KIND_DAMAGE = 1;
	private static final int YUKI_KIND_BLACKFLASH = 2;

	private AwakeningSystem() {
	}

	public static void tick(ServerPlayer player) {
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.ifPresent(cap -> shutdown(player, cap));
	}

	/** Awakening key: cycles the selection while sneaking, requests the finisher while active, otherwise tries to activate. */
	public static void handleKeyPress(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer))
			return;
		serverPlayer.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.ifPresent(vars -> {
					// The unlock flag is refreshed before anything else, so a player whose unlock
					// was lost can do nothing with the key.
					boolean changed = updateUnlockCache(serverPlayer, vars);
					if (!vars.awakening.unlockCache) {
						// Even a refused press is synced when the unlock flag flipped, so the
						// client sees the new flag.
						if (changed)
							vars.syncPlayerVariables(serverPlayer);
						return;
					}
					if (serverPlayer.m_6144_()) {
						if (AwakeningSelector.cycle(serverPlayer, vars))
							changed = true;
					} else {
						// While an awakening runs, the press only queues the finisher, and the
						// state is always marked changed.
						if (vars.awakening.active) {
							AwakeningExecutor.requestFinisher(vars);
							changed = true;
						} else if (AwakeningExecutor.tryActivate(serverPlayer, vars)) {
							changed = true;
						}
					}
					if (changed) {
						// The legacy fields are rewritten before the sync so both copies go out in
						// the same packet.
						syncLegacyMirror(vars);
						vars.syncPlayerVariables(serverPlayer);
					}
				});
	}

	/**
	 * A black flash both counts toward overload progress and adds awakening charge.
	 */
	public static void onBlackFlash(LevelAccessor world, Entity entity) {
		trackYukiProgress(entity, YUKI_KIND_BLACKFLASH, 0.0D);
		onCombatCharge(world, entity, AwakeningChargeSource.BLACK_FLASH);
	}

	public static void onKokousen(LevelAccessor world, Entity entity) {
		onCombatCharge(world, entity, AwakeningChargeSource.KOKOUSEN);
	}

	public static void onCombatCharge(LevelAccessor world, Entity entity, AwakeningChargeSource source) {
		if (!(entity instanceof ServerPlayer player))
			return;
		player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.ifPresent(vars -> {
					boolean changed = updateUnlockCache(player, vars);
					long now = player.m_9236_().m_46467_();
					// No charge is added while locked, while already active, or while the cooldown
					// end time is still ahead of the current game time.
					if (!vars.awakening.unlockCache || vars.awakening.active
							|| vars.awakening.cooldownUntilGameTime > now) {
						if (changed)
							vars.syncPlayerVariables(player);
						return;
					}
					// Example: charge 97 plus the default 5 gives 102, which is clamped to 100.
					vars.awakening.charge = Math.min(100.0D,
							vars.awakening.charge + GameChangeManager.getValue(CHARGE_PER_HIT_KEY, CHARGE_PER_HIT_DEFAULT));
					// The last-hit time is stamped for every charging source, kokousen included.
					vars.AwakeningLastBlackFlashTime = now;
					syncLegacyMirror(vars);
					vars.syncPlayerVariables(player);
				});
	}

	public static void onLivingDeath(LivingDeathEvent event) {
		ServerPlayer player;
		// Credit goes to the server player who directly caused the death, or else to the owner
		// player that KillCreditUtil resolves from the dead entity; with neither, the kill is
		// ignored.
		if (event.getSource().m_7639_() instanceof ServerPlayer direct) {
			player = direct;
		} else {
			Player resolved = KillCreditUtil.resolveOwnerPlayer(event.getEntity());
			if (!(resolved instanceof ServerPlayer rp))
				return;
			player = rp;
		}
		// Only deaths of non-player entities count as kills.
		if (!(event.getEntity() instanceof Player))
			trackYukiProgress(player, YUKI_KIND_KILL, 1.0D);
	}

	public static void onLivingHurt(LivingHurtEvent event) {
		// Here the damaged player is the one credited, with the final hurt amount.
		if (event.getEntity() instanceof ServerPlayer player)
			trackYukiProgress(player, YUKI_KIND_DAMAGE, event.getAmount());
	}

	// Progress tracking is switched off; applyYukiProgress is not called.
	private static void trackYukiProgress(Entity entity, int kind, double amount) {
	}

	/**
	 * Returns true only when a server-player victim is hit by a living attacker other than itself,
	 * within a squared distance of 256 (16 blocks), and the victim's active awakening id equals
	 * the Tsukumo id string.
	 */
	public static boolean isTsukumoOverloadProtecting(Entity victim, DamageSource source) {
		if (!(victim instanceof ServerPlayer player))
			return false;
		if (source == null || !(source.m_7639_() instanceof LivingEntity attacker) || attacker == player)
			return false;
		if (attacker.m_20280_(player) > 256.0D)
			return false;
		return player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.map(vars -> {
					return vars.awakening.active
							&& TsukumoAwakening.ID.toString().equals(vars.awakening.activeAwakeningId);
				})
				.orElse(false);
	}

	public static boolean isYukiNoFallActive(Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return false;
		long now = player.m_9236_().m_46467_();
		return player.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.map(vars -> {
					// Strictly greater, so the no-fall window is already over on the tick equal to
					// yukiNoFallUntil.
					return vars.awakening.yukiNoFallUntil > now;
				})
				.orElse(false);
	}

	public static void applyAwakeningDamage(ServerPlayer attacker, LivingEntity target, float damage) {
		if (attacker == null || target == null || target == attacker)
			return;
		// The hit is sent as a player attack from the attacker, so the usual kill and damage
		// credit apply.
		target.m_6469_(attacker.m_269291_().m_269075_(attacker), damage);
	}

	public static void restoreCursePower(ServerPlayer player, double amount) {
		player.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(jjcVars -> {
			// Example: power 80, max 100, amount 30 gives 100; when power is already at or above
			// max, nothing is written or synced.
			double newCe = Math.min(jjcVars.PlayerCursePower + amount, jjcVars.PlayerCursePowerMAX);
			if (newCe > jjcVars.PlayerCursePower) {
				jjcVars.PlayerCursePower = newCe;
				jjcVars.syncPlayerVariables(player);
			}
		});
	}

	public static void clearNativeCooldowns(LivingEntity entity) {
		entity.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
		entity.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
	}

	public static int getClientState(Player player) {
		return AwakeningPresentation.getClientState(player);
	}

	public static String getClientModeLabel(Player player) {
		// A fresh PlayerVariables stands in when the capability is absent, so a label is still
		// produced.
		JujutsucraftaddonModVariables.PlayerVariables vars = player
				.getCapability(Objects.requireNonNull(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		return AwakeningSelector.getSelectedLabel(player, vars);
	}

	private static boolean updateUnlockCache(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		boolean old = vars.awakening.unlockCache;
		AwakeningSelector.getUnlockedForCurrentCt(player, vars);
		syncLegacyMirror(vars);
		// Returns true only when the refreshed unlock flag differs from its value before the call.
		return old != vars.awakening.unlockCache;
	}

	private static boolean migrateLegacy(JujutsucraftaddonModVariables.PlayerVariables vars) {
		// Imports only when the new state is empty (no charge, inactive, no cooldown) and at least
		// one legacy field is non-zero.
		boolean shouldImport = vars.awakening.charge <= 0.0D
				&& !vars.awakening.active
				&& vars.awakening.cooldownUntilGameTime <= 0L
				&& (vars.AwakeningGauge > 0.0D || vars.AwakeningActiveUntil > 0.0D
						|| vars.AwakeningCooldownUntil > 0.0D || vars.AwakeningType > 0.0D);
		if (!shouldImport)
			return false;
		vars.awakening.unlockCache = vars.AwakeningUnlocked;
		vars.awakening.charge = vars.AwakeningGauge;
		vars.awakening.active = vars.AwakeningActiveUntil > 0.0D;
		vars.awakening.activeUntilGameTime = (long) vars.AwakeningActiveUntil;
		vars.awakening.cooldownUntilGameTime = (long) vars.AwakeningCooldownUntil;
		// Legacy mode is 1-based and selectedIndex is 0-based: mode 3 becomes 2, and mode 0 or
		// below becomes 0.
		vars.awakening.selectedIndex = Math.max(0, (int) vars.AwakeningMode - 1);
		vars.awakening.activeAwakeningId = "";
		vars.awakening.phaseStartedAt = (long) vars.AwakeningStartedAt;
		vars.awakening.blueSphereEntityId = -1;
		vars.awakening.pendingFinisher = false;
		// Legacy fields are zeroed after copying, so the import condition fails on any later call.
		vars.AwakeningUnlocked = false;
		vars.AwakeningGauge = 0.0D;
		vars.AwakeningActiveUntil = 0.0D;
		vars.AwakeningCooldownUntil = 0.0D;
		vars.AwakeningType = 0.0D;
		vars.AwakeningStartedAt = 0.0D;
		vars.AwakeningStoredTargetX = 0.0D;
		vars.AwakeningStoredTargetY = 0.0D;
		vars.AwakeningStoredTargetZ = 0.0D;
		vars.AwakeningStoredTargetUntil = 0.0D;
		return true;
	}

	public static void syncLegacyMirror(JujutsucraftaddonModVariables.PlayerVariables vars) {
		vars.AwakeningUnlocked = vars.awakening.unlockCache;
		vars.AwakeningGauge = vars.awakening.charge;
		vars.AwakeningActiveUntil = vars.awakening.activeUntilGameTime;
		vars.AwakeningCooldownUntil = vars.awakening.cooldownUntilGameTime;
		// Inverse of the import mapping: index 2 is written back as mode 3; the type is always
		// written as 0.
		vars.AwakeningMode = vars.awakening.selectedIndex + 1;
		vars.AwakeningType = 0.0;
		vars.AwakeningStartedAt = vars.awakening.phaseStartedAt;
	}

	private static void shutdown(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		// Captured before ending, because endActiveWithoutReward clears the active flag that
		// signals a change.
		boolean changed = vars.awakening.active;
		endActiveWithoutReward(player, vars);

		long now = player.m_9236_().m_46467_();
		// Overload cleanup runs only while the overload window is still open and the cooldown
		// reaches past its end.
		if (vars.awakening.yukiOverloadUntil > now && vars.awakening.cooldownUntilGameTime > vars.awakening.yukiOverloadUntil) {
			player.m_21195_(Objects.requireNonNull(JujutsucraftModMobEffects.STAR_RAGE.get()));
			TsukumoExtensionTechniqueHelper.endOverloadOnDeath(player);
			changed = true;
		}

		// Uses |= so the unlock refresh runs on every shutdown, not only when something else
		// changed.
		changed |= updateUnlockCache(player, vars);

		if (changed) {
			syncLegacyMirror(vars);
			vars.syncPlayerVariables(player);
		}
	}

	public static void endActiveWithoutReward(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
		if (!vars.awakening.active)
			return;
		// Checked before ending, since ending may reset the active id.
		boolean tsukumo = TsukumoAwakening.ID.toString().equals(vars.awakening.activeAwakeningId);
		MobEffect starRage = Objects.requireNonNull(JujutsucraftModMobEffects.STAR_RAGE.get());
		// A copy of the current star-rage effect is taken here, so the effect as it stood before
		// ending is put back after end.
		MobEffectInstance before = tsukumo && player.m_21124_(starRage) != null
				? new MobEffectInstance(Objects.requireNonNull(player.m_21124_(starRage))) : null;
		AwakeningExecutor.end(player, vars, EndReason.COMPLETED);
		if (!tsukumo)
			return;
		player.m_21195_(starRage);
		if (before != null)
			player.m_7292_(before);
		// Only for Tsukumo, the overload helper is told to end after the effect has been restored.
		TsukumoExtensionTechniqueHelper.endOverloadOnDeath(player);
	}

	private static void applyYukiProgress(int kind, double amount, ServerPlayer player,
			JujutsucraftaddonModVariables.PlayerVariables vars) {
		// Once unlocked, progress stops counting and no further syncs happen here.
		if (vars.awakening.yukiOverloadUnlocked)
			return;
		boolean changed = false;
		if (kind == YUKI_KIND_KILL && vars.awakening.yukiMobsKilled < YUKI_REQ_KILLS) {
			vars.awakening.yukiMobsKilled++;
			changed = true;
		} else if (kind == YUKI_KIND_DAMAGE && amount > 0.0D && vars.awakening.yukiDamageTaken < YUKI_REQ_DAMAGE) {
			// Example: 9,990 taken plus a 25-point hit is clamped to 10,000.
			vars.awakening.yukiDamageTaken = Math.min(YUKI_REQ_DAMAGE, vars.awakening.yukiDamageTaken + amount);
			changed = true;
		} else if (kind == YUKI_KIND_BLACKFLASH && vars.awakening.yukiBlackFlashes < YUKI_REQ_BLACKFLASH) {
			vars.awakening.yukiBlackFlashes++;
			changed = true;
		}
		if (!changed)
			return;
		// The message and sound fire only on the call that completes all three counters, because
		// later calls return at the unlocked check.
		if (vars.awakening.yukiMobsKilled >= YUKI_REQ_KILLS
				&& vars.awakening.yukiDamageTaken >= YUKI_REQ_DAMAGE
				&& vars.awakening.yukiBlackFlashes >= YUKI_REQ_BLACKFLASH) {
			vars.awakening.yukiOverloadUnlocked = true;
			player.m_5661_(Component.m_237113_("§6§lSTAR RAGE OVERLOAD §r§eunlocked! §7Press the Awakening key to activate."), false);
			Level level = player.m_9236_();
			if (level instanceof ServerLevel serverLevel) {
				serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 1.4F);
			}
		}
		vars.syncPlayerVariables(player);
	}
}
