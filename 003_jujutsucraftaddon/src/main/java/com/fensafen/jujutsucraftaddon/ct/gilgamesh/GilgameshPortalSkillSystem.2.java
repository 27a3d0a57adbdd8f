package com.fensafen.jujutsucraftaddon.ct.gilgamesh;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GilgameshPortalSkillSystem {
	private static final double EA_BEAM_BASE_RANGE = 72.0D;
	private static final double EA_BEAM_EXTRA_RANGE = 408.0D;
	private static final int EA_BEAM_BASE_MAX_STEPS = 1800;
	private static final int EA_BEAM_EXTRA_MAX_STEPS = 10200;
	private static final double EA_BEAM_BASE_RADIUS = 2.8D;
	private static final double EA_BEAM_EXTRA_RADIUS = 10.4D;
	private static final int EA_BEAM_BASE_DURATION = 18;
	private static final int EA_BEAM_EXTRA_DURATION = 8;
	private static final int EA_ATTACK_LOCK_EXTRA_TICKS = 6;
	private static final int EA_DURABILITY_COST_CHARGED = 2;
	private static final String EA_CAST_LOCK_UNTIL = "jjku_gilgamesh_ea_lock_until";
	private static final List<ActivePortalCast> ACTIVE_CASTS = new ArrayList<>();
	private static final List<ActiveWeaponProjectile> ACTIVE_WEAPONS = new ArrayList<>();
	private static final List<EmbeddedWeaponRemnant> EMBEDDED_WEAPONS = new ArrayList<>();
	private static final List<ActiveEaManifest> ACTIVE_EA_MANIFESTS = new ArrayList<>();
	private static final List<ActiveEaBeamAttack> ACTIVE_EA_ATTACKS = new ArrayList<>();
	private static final Map<Long, PendingCastCleanup> PENDING_CAST_CLEANUPS = new HashMap<>();

	/**
	 * A later or longer cast can only push the stored lock end forward, never shorten it. The new
	 * lock length is clamped to 2..240 ticks.
	 */
	private static void applyEaAttackMovementLock(ServerPlayer player, int durationTicks) {
		if (player == null || durationTicks <= 0 || player.m_9236_() == null) {
			return;
		}

		long now = player.m_9236_().m_46467_();
		long until = now + Mth.m_14045_(durationTicks, 2, 240);
		long previousUntil = player.getPersistentData().m_128454_(EA_CAST_LOCK_UNTIL);
		if (until > previousUntil) {
			player.getPersistentData().m_128356_(EA_CAST_LOCK_UNTIL, until);
		}
		// Re-reads the stored end so the longer of the two locks is enforced at once, on the cast
		// tick, instead of waiting for the next server tick.
		enforceEaAttackMovementLock(player, now, player.getPersistentData().m_128454_(EA_CAST_LOCK_UNTIL));
	}

	private static void enforceEaAttackMovementLock(ServerPlayer player, long now, long lockUntil) {
		if (player == null || player.m_9236_() == null || lockUntil <= now) {
			return;
		}

		// Stop sprinting.
		player.m_6858_(false);

		// Cancel horizontal motion; only a damped fall is allowed.
		Vec3 velocity = player.m_20184_();
		// On the ground, vertical motion is zeroed. In the air, only downward speed survives, at a
		// quarter: falling at -0.8 becomes -0.2, and rising at +0.4 becomes 0.
		double yLock = player.m_20096_() ? 0.0D : Math.min(0.0D, velocity.f_82480_ * 0.25D);
		player.m_20334_(0.0D, yLock, 0.0D);
		player.f_19864_ = true;
		player.f_19789_ = 0.0F;

		// Heavy slowness for the rest of the lock.
		int remaining = Mth.m_14045_((int) (lockUntil - now), 2, 20);
		// The slowness lasts at most 20 ticks and is renewed every tick the lock holds, so it
		// fades within a second after the lock ends. Amplifier 7 is level 8.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, remaining, 7, false, false, false));
	}

	/**
	 * Returns false without touching any state on null input or when 12 beams are already live.
	 * chargeNorm is not clamped here, so values outside 0..1 stretch every scaled value linearly.
	 */
	private static boolean launchEaBeam(ServerPlayer player, ServerLevel level, float chargeNorm, boolean hitKill,
			float nonLethalDamage, float hitAreaScale, boolean consumeEaItemOnSuccess) {
		if (player == null || level == null) {
			return false;
		}

		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_().m_82541_();
		Vec3 origin = eye.m_82549_(look.m_82490_(0.98D));
		// At charge 0: range 72, steps 1800, radius 2.8, duration 18. At charge 1: 480, 12000,
		// 13.2, 26. At 0.5: 276, 6900, 8.0, 22.
		double range = EA_BEAM_BASE_RANGE + (EA_BEAM_EXTRA_RANGE * chargeNorm);
		int maxSteps = (int) Math.round(EA_BEAM_BASE_MAX_STEPS + (EA_BEAM_EXTRA_MAX_STEPS * (double) chargeNorm));
		double radius = EA_BEAM_BASE_RADIUS + (EA_BEAM_EXTRA_RADIUS * chargeNorm);
		int duration = EA_BEAM_BASE_DURATION + Math.round(chargeNorm * EA_BEAM_EXTRA_DURATION);
		// Crossing with world up degenerates when looking straight up or down, so the X axis is
		// used as the fallback side vector.
		Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
		if (right.m_82556_() < 1.0E-4D) {
			right = new Vec3(1.0D, 0.0D, 0.0D);
		} else {
			right = right.m_82541_();
		}
		Vec3 up = right.m_82537_(look);
		if (up.m_82556_() < 1.0E-4D) {
			up = new Vec3(0.0D, 1.0D, 0.0D);
		} else {
			up = up.m_82541_();
		}
		// This is a global cap shared by all players. It is checked before the cooldown stamp or
		// lock is written, so a refused cast costs nothing.
		if (ACTIVE_EA_ATTACKS.size() >= 12) {
			player.m_5661_(Component.m_237113_("Muitos feixes da Ea ativos. Aguarde."), true);
			return false;
		}

		// isEaAttackOnCooldown compares against this stamp with a 64-tick window.
		player.getPersistentData().m_128356_("jjku_gilgamesh_ea_attack_cd", level.m_46467_());
		ActiveEaBeamAttack attack = new ActiveEaBeamAttack(level, player.m_20148_(), origin, look, right, up, range, radius,
				maxSteps, chargeNorm, duration, hitKill, nonLethalDamage, hitAreaScale);
		ACTIVE_EA_ATTACKS.add(attack);
		// The lock lasts at least 8 ticks. At full charge it is 26 + 6 = 32 ticks.
		applyEaAttackMovementLock(player, Math.max(8, duration + EA_ATTACK_LOCK_EXTRA_TICKS));
		// Advances the beam once now, rather than leaving its first step to onServerTick.
		attack.tick();

		if (consumeEaItemOnSuccess) {
			consumeEaItemAfterUse(player);
		}

		level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS,
				0.94F, 0.52F + (0.10F * chargeNorm));
		level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS,
				0.80F, 0.56F + (0.08F * chargeNorm));
		// Cooldown is 62 ticks uncharged and 154 fully charged, with the fraction truncated.
		CustomTechniqueScaffoldSupport.applyCooldown(player, (int) (62 + (92 * chargeNorm)));
		return true;
	}

	/**
	 * Locks are measured against each world's own game time. An expired lock is reset to 0 so
	 * later ticks skip the player early.
	 */
	private static void tickEaAttackMovementLocks(TickEvent.ServerTickEvent event) {
		if (event == null || event.getServer() == null) {
			return;
		}
		for (ServerLevel world : event.getServer().m_129785_()) {
			long now = world.m_46467_();
			for (ServerPlayer player : world.m_6907_()) {
				long lockUntil = player.getPersistentData().m_128454_(EA_CAST_LOCK_UNTIL);
				if (lockUntil <= 0L) {
					continue;
				}
				if (now >= lockUntil) {
					player.getPersistentData().m_128356_(EA_CAST_LOCK_UNTIL, 0L);
					continue;
				}
				enforceEaAttackMovementLock(player, now, lockUntil);
			}
		}
	}

	private static void applyEaLevitation(ServerPlayer player, float chargeNorm) {
		if (player == null || chargeNorm <= 0.0F) {
			return;
		}
		// Charge of 0.85 or more gives amplifier 5, 0.55 or more gives 4, anything else gives 3.
		// The effect lasts only 8 ticks, so it ends shortly after calls stop.
		int amplifier = chargeNorm >= 0.85F ? 5 : (chargeNorm >= 0.55F ? 4 : 3);
		player.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 8, amplifier, false, false, true));
		player.f_19789_ = 0.0F;
	}

	private static void damageEaDurability(ServerPlayer player, ItemStack heldStack, float chargeNorm) {
		if (player == null || heldStack == null || heldStack.m_41619_()) {
			return;
		}
		if (!heldStack.m_41763_()) {
			return;
		}
		// Charge of 0.80 or more costs 2 durability, otherwise 1. The break callback names the
		// hand currently in use.
		int durabilityLoss = chargeNorm >= 0.80F ? EA_DURABILITY_COST_CHARGED : 1;
		heldStack.m_41622_(durabilityLoss, player, living -> living.m_21190_(player.m_7655_()));
	}

	private static void spawnEaChargeWeaponParticles(ServerLevel level, ServerPlayer player, int chargeTicks) {
		if (level == null || player == null || !player.m_6117_()) {
			return;
		}

		Vec3 look = player.m_20154_().m_82541_();
		Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
		if (right.m_82556_() < 1.0E-4D) {
			right = new Vec3(1.0D, 0.0D, 0.0D);
		} else {
			right = right.m_82541_();
		}
		Vec3 up = right.m_82537_(look);
		if (up.m_82556_() < 1.0E-4D) {
			up = new Vec3(0.0D, 1.0D, 0.0D);
		} else {
			up = up.m_82541_();
		}

		// Maps charge ticks 14..120 onto 0..1. For example, 67 ticks gives 53/106 = 0.5, and
		// anything under 14 gives 0.
		float progress = Mth.m_14036_((chargeTicks - 14) / (float) Math.max(1, 120 - 14), 0.0F, 1.0F);
		Vec3 weaponTip = computeEaWeaponTip(player, look, right, up, progress);
		double spread = 0.04D + (progress * 0.22D);

		DustParticleOptions weaponFx = new DustParticleOptions(new Vector3f(1.0F, 0.04F, 0.06F), 0.72F + (1.12F * progress));
		DustParticleOptions weaponFxDark = new DustParticleOptions(new Vector3f(0.82F, 0.02F, 0.02F), 0.36F + (0.64F * progress));

		level.m_8767_(weaponFx, weaponTip.f_82479_, weaponTip.f_82480_, weaponTip.f_82481_,
				3 + (int) (progress * 8.0F), spread, spread, spread, 0.0D);
		// The darker layer appears only past 18% progress.
		if (progress > 0.18F) {
			level.m_8767_(weaponFxDark, weaponTip.f_82479_, weaponTip.f_82480_, weaponTip.f_82481_,
					2 + (int) (progress * 5.0F), spread * 0.72D, spread * 0.72D, spread * 0.72D, 0.0D);
		}
	}

	private static Vec3 computeEaWeaponTip(ServerPlayer player, Vec3 look, Vec3 right, Vec3 up, float progress) {
		boolean leftHand = isUsingLeftHand(player);
		double handSideSign = leftHand ? -1.0D : 1.0D;
		double forward = 0.96D + (0.22D * progress);
		double upward = 0.34D - (0.06D * progress);
		double sideward = 0.24D * handSideSign;
		return player.m_146892_()
				.m_82549_(look.m_82490_(forward))
				.m_82549_(up.m_82490_(-upward))
				.m_82549_(right.m_82490_(sideward));
	}

	/**
	 * A null hand counts as the main hand. The off hand is on the left only when the main arm is
	 * right.
	 */
	private static boolean isUsingLeftHand(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		InteractionHand usedHand = player.m_7655_();
		if (usedHand == null) {
			usedHand = InteractionHand.MAIN_HAND;
		}
		HumanoidArm mainArm = player.m_5737_();
		if (usedHand == InteractionHand.MAIN_HAND) {
			return mainArm == HumanoidArm.LEFT;
		}
		return mainArm == HumanoidArm.RIGHT;
	}

	private static boolean isEaAttackOnCooldown(ServerPlayer player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		long now = level.m_46467_();
		long last = player.getPersistentData().m_128454_("jjku_gilgamesh_ea_attack_cd");
		// A missing key reads as 0, so a player who has never cast is off cooldown once game time
		// reaches 64.
		return (now - last) < 64L;
	}

	private static double currentCursePower(Player player) {
		if (player == null) {
			return 0.0D;
		}
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return Math.max(0.0D, vars.PlayerCursePower);
	}

	/**
	 * Spending nothing counts as success. If the capability is absent, the result stays false.
	 */
	private static boolean trySpendCursePower(ServerPlayer player, int amount) {
		if (player == null || amount <= 0) {
			return true;
		}
		boolean[] success = { false };
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(vars -> _lambda$trySpendCursePower$1(amount, player, success, vars));
		return success[0];
	}

	public static void cyclePortalPattern(ServerPlayer player) {
		if (player == null) {
			return;
		}

		long now = player.m_9236_().m_46467_();
		long last = player.getPersistentData().m_128454_("jjku_gilgamesh_pattern_cd");
		// This 2-tick debounce keeps a held key from flipping the side on every tick.
		if ((now - last) < 2L) {
			return;
		}
		player.getPersistentData().m_128356_("jjku_gilgamesh_pattern_cd", now);

		// An absent flag reads as false, so the first toggle selects front portals.
		boolean next = !player.getPersistentData().m_128471_("jjku_gilgamesh_portal_side_front");
		player.getPersistentData().m_128379_("jjku_gilgamesh_portal_side_front", next);
		player.m_5661_(Component.m_237113_("Portal side -> " + portalPatternName(player)), true);
	}

	public static String portalPatternName(Player player) {
		return player.getPersistentData().m_128471_("jjku_gilgamesh_portal_side_front")
				? "Front Portals" : "Back Portals";
	}

	/**
	 * Must be called every tick the domain runs. isDomainEmpowered treats the stored state as
	 * stale once 30 ticks pass without a call.
	 */
	public static void onDomainTick(ServerLevel level, Player player, Vec3 centerAtTime, double radius, long currentTime,
			boolean openDomainActive) {
		if (level == null || player == null) {
			return;
		}

		player.getPersistentData().m_128379_("jjku_gilgamesh_domain_active", true);
		player.getPersistentData().m_128356_("jjku_gilgamesh_domain_last_tick", level.m_46467_());
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_radius", radius);
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_center_x", centerAtTime.f_82479_);
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_center_y", centerAtTime.f_82480_);
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_center_z", centerAtTime.f_82481_);
		if (player instanceof ServerPlayer sp) {
			ensureDomainFlight(sp);
		}

		Vec3 orbitCenter = player.m_20182_().m_82520_(0.0D, 0.35D, 0.0D);
		Vec3 look = player.m_20154_().m_82541_();
		Vec3 lookTrail = orbitCenter.m_82549_(look.m_82490_(openDomainActive ? 1.8D : 1.2D));
		// Particles run on tick 1 and then on every even tick.
		if (currentTime == 1L || (currentTime % 2L) == 0L) {
			double spread = openDomainActive ? 1.6D : 1.1D;
			double ySpread = openDomainActive ? 0.35D : 0.25D;
			level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.16F), openDomainActive ? 1.35F : 1.0F),
					orbitCenter.f_82479_, orbitCenter.f_82480_, orbitCenter.f_82481_,
					openDomainActive ? 26 : 16, spread, ySpread, spread, 0.01D);
			level.m_8767_(ParticleTypes.f_123810_,
					lookTrail.f_82479_, lookTrail.f_82480_ + 0.05D, lookTrail.f_82481_,
					openDomainActive ? 12 : 8, spread * 0.35D, 0.18D, spread * 0.35D, 0.01D);
		}

		if ((currentTime % 6L) == 0L) {
			level.m_8767_(ParticleTypes.f_175830_,
					orbitCenter.f_82479_, orbitCenter.f_82480_ + 0.03D, orbitCenter.f_82481_,
					6, 0.32D, 0.12D, 0.32D, 0.03D);
		}

		// Treasure rain pulses only in the open domain, and only every 8 ticks.
		if (openDomainActive && player instanceof ServerPlayer sp && (currentTime % 8L) == 0L) {
			spawnDomainRainPulse(sp, currentTime);
		}
	}

	public static void onDomainEnd(Player player) {
		if (player == null) {
			return;
		}
		player.getPersistentData().m_128379_("jjku_gilgamesh_domain_active", false);
		player.getPersistentData().m_128356_("jjku_gilgamesh_domain_last_tick", 0L);
		player.getPersistentData().m_128347_("jjku_gilgamesh_domain_radius", 0.0D);
		player.getPersistentData().m_128473_("jjku_gilgamesh_domain_center_x");
		player.getPersistentData().m_128473_("jjku_gilgamesh_domain_center_y");
		player.getPersistentData().m_128473_("jjku_gilgamesh_domain_center_z");

		if (player instanceof ServerPlayer sp) {
			// Flight is restored only if ensureDomainFlight granted it. Creative and spectator
			// players keep their own flight. Both keys are cleared afterwards so the next domain
			// captures a fresh previous state.
			boolean flyOwned = sp.getPersistentData().m_128471_("jjku_gilgamesh_domain_fly_owned");
			if (flyOwned) {
				boolean prevMayfly = sp.getPersistentData().m_128471_("jjku_gilgamesh_prev_mayfly");
				if (!sp.m_7500_() && !sp.m_5833_()) {
					sp.m_150110_().f_35936_ = prevMayfly;
					if (!prevMayfly) {
						sp.m_150110_().f_35935_ = false;
					}
				}
				sp.m_6885_();
			}
		}
		player.getPersistentData().m_128473_("jjku_gilgamesh_domain_fly_owned");
		player.getPersistentData().m_128473_("jjku_gilgamesh_prev_mayfly");
	}

	public static boolean isDomainEmpowered(Player player) {
		if (player == null) {
			return false;
		}
		if (!player.getPersistentData().m_128471_("jjku_gilgamesh_domain_active")) {
			return false;
		}
		long last = player.getPersistentData().m_128454_("jjku_gilgamesh_domain_last_tick");
		return last > 0L && (player.m_9236_().m_46467_() - last) <= 30L;
	}

	private static void ensureDomainFlight(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// The original mayfly value is captured only on the first call. Later ticks would
		// otherwise record the true this method has already set.
		if (!player.getPersistentData().m_128471_("jjku_gilgamesh_domain_fly_owned")) {
			player.getPersistentData().m_128379_("jjku_gilgamesh_domain_fly_owned", true);
			player.getPersistentData().m_128379_("jjku_gilgamesh_prev_mayfly", player.m_150110_().f_35936_);
		}

		// Abilities are synced to the client only when something changes. Flying is forced only
		// while airborne.
		if (!player.m_150110_().f_35936_ || !player.m_150110_().f_35935_) {
			player.m_150110_().f_35936_ = true;
			if (!player.m_20096_()) {
				player.m_150110_().f_35935_ = true;
			}
			player.m_6885_();
		}
	}

	private static void spawnDomainRainPulse(ServerPlayer player, long currentTime) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		if (!player.m_6084_()) {
			return;
		}
		// Pulses are skipped at 64 casts overall or 3 per player.
		if (ACTIVE_CASTS.size() >= 64) {
			return;
		}
		if (activeCastCount(player.m_20148_()) >= 3) {
			return;
		}

		ActivePortalCast pulse = new ActivePortalCast(level, player.m_20148_(), GilgameshSkill.RAIN_OF_TREASURES, 0, false);
		pulse.domainPulse = true;
		pulse.wavesOverride = 1;
		pulse.windupOverride = 2;
		pulse.intervalOverride = 1;
		pulse.tick = (int) (currentTime % 2L);
		addActiveCast(pulse);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Work runs only in the END phase, so every list advances once per server tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		if (!ACTIVE_CASTS.isEmpty()) {
			Iterator<ActivePortalCast> iterator = ACTIVE_CASTS.iterator();
			while (iterator.hasNext()) {
				ActivePortalCast cast = iterator.next();
				cast.tick();
				if (cast.isFinished()) {
					// Removal goes through the iterator, because removing from the list inside
					// this loop would throw ConcurrentModificationException.
					removeActiveCast(iterator, cast);
				}
			}
		}
		if (!ACTIVE_WEAPONS.isEmpty()) {
			Iterator<ActiveWeaponProjectile> projectileIterator = ACTIVE_WEAPONS.iterator();
			while (projectileIterator.hasNext()) {
				ActiveWeaponProjectile projectile = projectileIterator.next();
				projectile.tick();
				if (projectile.isFinished()) {
					projectileIterator.remove();
				}
			}
		}
		if (!ACTIVE_EA_MANIFESTS.isEmpty()) {
			Iterator<ActiveEaManifest> summonIterator = ACTIVE_EA_MANIFESTS.iterator();
			while (summonIterator.hasNext()) {
				ActiveEaManifest summon = summonIterator.next();
				summon.tick();
				if (summon.isFinished()) {
					summonIterator.remove();
				}
			}
		}
		if (!ACTIVE_EA_ATTACKS.isEmpty()) {
			Iterator<ActiveEaBeamAttack> attackIterator = ACTIVE_EA_ATTACKS.iterator();
			while (attackIterator.hasNext()) {
				ActiveEaBeamAttack attack = attackIterator.next();
				attack.tick();
				if (attack.isFinished()) {
					attackIterator.remove();
				}
			}
		}
		if (!EMBEDDED_WEAPONS.isEmpty()) {
			Iterator<EmbeddedWeaponRemnant> iterator = EMBEDDED_WEAPONS.iterator();
			while (iterator.hasNext()) {
				EmbeddedWeaponRemnant remnant = iterator.next();
				remnant.tick();
				if (remnant.isFinished()) {
					iterator.remove();
				}
			}
		}
		if (!PENDING_CAST_CLEANUPS.isEmpty()) {
			processPendingCastCleanups();
		}
		// Movement locks are enforced after the beams have ticked in the same server tick.
		tickEaAttackMovementLocks(event);
	}

	private static boolean hasEaItem(Player player) {
		if (player == null) {
			return false;
		}
		Item eaItem = JujutsucraftaddonModItems.EA_ENUMA_ELISH.get();
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (!stack.m_41619_() && stack.m_150930_(eaItem)) {
				return true;
			}
		}
		for (ItemStack stack : player.m_150109_().f_35976_) {
			if (!stack.m_41619_() && stack.m_150930_(eaItem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes one item from the main hand, then the off hand, then the first match in the same two
	 * inventory lists hasEaItem scans. Returns false if none is found.
	 */
	private static boolean consumeEaItemAfterUse(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		Item eaItem = JujutsucraftaddonModItems.EA_ENUMA_ELISH.get();
		ItemStack main = player.m_21205_();
		if (!main.m_41619_() && main.m_150930_(eaItem)) {
			main.m_41774_(1);
			player.m_21190_(InteractionHand.MAIN_HAND);
			return true;
		}
		ItemStack off = player.m_21206_();
		if (!off.m_41619_() && off.m_150930_(eaItem)) {
			off.m_41774_(1);
			player.m_21190_(InteractionHand.OFF_HAND);
			return true;
		}
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (!stack.m_41619_() && stack.m_150930_(eaItem)) {
				stack.m_41774_(1);
				return true;
			}
		}
		for (ItemStack stack : player.m_150109_().f_35976_) {
			if (!stack.m_41619_() && stack.m_150930_(eaItem)) {
				stack.m_41774_(1);
				return true;
			}
		}
		return false;
	}

}
