/*
 * Runs a timed five-phase ability: activate opens the windup, tick works out how many ticks have
 * passed since the start and sends each tick to the windup, domain, Rush I, Rush II or finisher
 * branch, and end undoes every effect. The start is not stored; tick derives it from
 * context.data().activeUntilGameTime minus durationTicks(), so both must stay consistent. The
 * domain branch writes a group of persistent-data keys and calls DomainActiveProcedure, and later
 * phases and end reset those keys. Speed boosts are attribute modifiers under two fixed UUIDs, and
 * applySpeedModifier removes both before adding one, so at most one is present.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.DomainActiveProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GojoFirstAwakening implements AwakeningDefinition {
	/**
	 * Identifier returned by id(); unlockAdvancement() returns the separate UNLOCK location below.
	 */
	public static final ResourceLocation ID = new ResourceLocation("jujutsucraftaddon", "gojo_domain_flash");
	private static final ResourceLocation UNLOCK =
			new ResourceLocation("jujutsucraftaddon", "gojo_awakening_unlock");

	private static final ResourceLocation SND_DOMAIN =
			new ResourceLocation("jujutsucraftaddon", "muryokusho");
	private static final ResourceLocation SND_RUSH =
			new ResourceLocation("jujutsucraftaddon", "kokusen");
	private static final ResourceLocation SND_DASH =
			new ResourceLocation("jujutsucraftaddon", "dash");
	private static final ResourceLocation SND_FINISHER =
			new ResourceLocation("jujutsucraftaddon", "kokusen");
	private static final ResourceLocation SND_DOMAIN_CLOSE =
			new ResourceLocation("jujutsucraftaddon", "muryokusho");

	/**
	 * Fixed modifier ids let applySpeedModifier and clearSpeedModifiers find and remove the same
	 * modifiers on later ticks and in end.
	 */
	private static final UUID UUID_RUSH_I = UUID.fromString("a20aa4a3-3fe7-4183-8e42-7159b77bb2ad");
	private static final UUID UUID_RUSH_II = UUID.fromString("d43c7608-c6b3-4d0d-97b4-5f15ee8b9ef1");

	/**
	 * Phase lengths in ticks, in run order: windup 0–19, domain 20–59, Rush I 60–139, Rush II
	 * 140–199, finisher 200–229.
	 */
	private static final int WINDUP_TICKS = 20;
	private static final int DOMAIN_TICKS = 40;
	private static final int RUSH_I_TICKS = 80;
	private static final int RUSH_II_TICKS = 60;
	private static final int FINISHER_TICKS = 30;
	/**
	 * 20 + 40 + 80 + 60 + 30 = 230 ticks, which durationTicks() returns and tick uses to recover
	 * the start time.
	 */
	private static final int TOTAL = WINDUP_TICKS + DOMAIN_TICKS + RUSH_I_TICKS + RUSH_II_TICKS + FINISHER_TICKS;

	private static final int RUSH_I_HIT_INTERVAL = 4;
	private static final float RUSH_I_HIT_DAMAGE = 15F;
	private static final double RUSH_I_RADIUS = 6D;

	/**
	 * Rush II hits on ticks 0, 12, 24, 36 and 48 of its 60, so 5 hits of 40 inside a 4-block cube.
	 */
	private static final int RUSH_II_HIT_INTERVAL = 12;
	private static final float RUSH_II_HIT_DAMAGE = 40F;
	private static final double RUSH_II_RADIUS = 4D;

	/**
	 * The finisher looks for a target within a cube inflated by 20 blocks; with no target,
	 * fallbackBlast deals 90 instead.
	 */
	private static final float FINISHER_DAMAGE = 150F;
	private static final double FINISHER_TELEPORT_RANGE = 20D;

	private static final double SPEED_RUSH_I = 2.5D;
	private static final double SPEED_RUSH_II = 3.8D;

	@Override
	public ResourceLocation id() {
		return ID;
	}

	@Override
	public String displayName() {
		return "Domain Flash";
	}

	@Override
	public int requiredCtId() {
		return 2;
	}

	@Override
	public ResourceLocation unlockAdvancement() {
		return UNLOCK;
	}

	@Override
	public int durationTicks() {
		return TOTAL;
	}

	@Override
	public void activate(ServerPlayer player, AwakeningContext context) {
		// Resetting pendingFinisher and both speed modifiers here means a run never starts with
		// leftovers from an earlier one.
		AwakeningPresentation.setPhase(player, context.vars(), "gojo_domain_flash_windup");
		context.data().pendingFinisher = false;
		clearSpeedModifiers(player);

		AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(), SND_DOMAIN, 1.2F, 1.05F);

		// The sound above plays on any level; the particles below need a ServerLevel.
		if (!(player.m_9236_() instanceof ServerLevel sl)) return;

		sl.m_8767_(particle(ParticleTypes.f_123747_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				8, 0.3, 0.4, 0.3, 0.0);
		sl.m_8767_(particle(ParticleTypes.f_123810_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				40, 0.7, 1.2, 0.7, 0.07);
		sl.m_8767_(particle(ParticleTypes.f_123809_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				80, 5.0, 2.5, 5.0, 0.04);
		sl.m_8767_(particle(ParticleTypes.f_175830_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				30, 3.0, 1.5, 3.0, 0.1);
	}

	@Override
	public void tick(ServerPlayer player, AwakeningContext context) {
		// The start time is derived, not stored: if activeUntilGameTime is 1230, the start is 1230
		// − 230 = 1000.
		long startTime = context.data().activeUntilGameTime - durationTicks();
		int elapsed = (int) Math.max(0, context.now() - startTime);

		// === Windup ===
		if (elapsed < WINDUP_TICKS) {
			// The windup effects last only 5 ticks and are reapplied each tick, so they fall off
			// soon after the phase ends; speed modifiers are cleared every tick here too.
			AwakeningPresentation.setPhase(player, context.vars(), "gojo_domain_flash_windup");
			clearSpeedModifiers(player);
			player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 1, false, false, false));
			player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 5, 3, false, false, false));
			return;
		}

		// === Phase 2: Domain Expansion ===
		int domainElapsed = elapsed - WINDUP_TICKS;
		// The domain branch covers elapsed 20–59, with domainElapsed 0–39.
		if (elapsed < WINDUP_TICKS + DOMAIN_TICKS) {
			AwakeningPresentation.setPhase(player, context.vars(), "gojo_domain_flash_domain");
			player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 4, false, false, false));
			player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 2, false, false, false));

			// The domain opens exactly once, on the first domain tick, together with the
			// stun-and-push blast.
			if (domainElapsed == 0) {
				activateDomainExpansion(player);
				domainOpenBlast(player);
			} else if (domainElapsed == DOMAIN_TICKS - 2) {
				// The domain closes at domainElapsed 38, two ticks before the phase ends, although
				// the DOMAIN_EXPANSION effect was given 40 ticks.
				deactivateDomainExpansion(player);
				AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(),
						SND_DOMAIN_CLOSE, 0.9F, 0.7F);
			}
			// The ring widens with the tick: radius 4 at tick 0 and 4 + 39 × 0.35 = 17.65 at tick
			// 39.
			domainRingEffect(player, domainElapsed);
			return;
		}
		// Every tick from the domain's end onward resets the domain keys again; the reset only
		// writes fixed values, so repeating it is harmless.
		deactivateDomainExpansion(player);
		int rushIElapsed = elapsed - WINDUP_TICKS - DOMAIN_TICKS;

		// === Phase 3: Rush I ===
		if (elapsed < WINDUP_TICKS + DOMAIN_TICKS + RUSH_I_TICKS) {
			AwakeningPresentation.setPhase(player, context.vars(), "gojo_domain_flash_speed_i");
			applySpeedModifier(player, UUID_RUSH_I, SPEED_RUSH_I);
			player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 8, false, false, false));
			player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 1, false, false, false));
			player.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.HIGH_SPEED.get()),
					10, 0, false, false, false));

			if (rushIElapsed % RUSH_I_HIT_INTERVAL == 0) {
				rushHit(player, RUSH_I_RADIUS, RUSH_I_HIT_DAMAGE, false);
				if (rushIElapsed % 16 == 0) {
					AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(),
							SND_DASH, 0.5F, 1.3F);
				}
			}

			// Curse power returns on ticks 0, 8, …, 72 of Rush I: 10 times 10 = 100 in total.
			if (rushIElapsed % 8 == 0) {
				AwakeningSystem.restoreCursePower(player, 10D);
			}

			rushITrail(player);
			return;
		}
		int rushIIElapsed = elapsed - WINDUP_TICKS - DOMAIN_TICKS - RUSH_I_TICKS;

		// === Phase 4: Rush II ===
		if (elapsed < WINDUP_TICKS + DOMAIN_TICKS + RUSH_I_TICKS + RUSH_II_TICKS) {
			if (rushIIElapsed == 0) {
				AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(),
						SND_RUSH, 1.1F, 0.9F);
				clearSpeedModifiers(player);
			}
			AwakeningPresentation.setPhase(player, context.vars(), "gojo_domain_flash_speed_ii");
			// Called every tick, but it only adds the modifier while none with UUID_RUSH_II
			// exists, so the boost is not stacked.
			applySpeedModifier(player, UUID_RUSH_II, SPEED_RUSH_II);
			player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19596_), 10, 12, false, false, false));
			player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19606_), 10, 2, false, false, false));
			player.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.HIGH_SPEED.get()),
					10, 0, false, false, false));

			// The hit and its sound share one condition, so both happen on the 5 hit ticks.
			if (rushIIElapsed % RUSH_II_HIT_INTERVAL == 0) {
				rushHit(player, RUSH_II_RADIUS, RUSH_II_HIT_DAMAGE, true);
				AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(),
						SND_DASH, 0.7F, 1.0F);
			}

			// Curse power returns on ticks 0, 6, …, 54 of Rush II: 10 times 14 = 140.
			if (rushIIElapsed % 6 == 0) {
				AwakeningSystem.restoreCursePower(player, 14D);
			}

			rushIITrail(player);
			return;
		}

		// === Phase 5: Finisher ===
		if (!"gojo_domain_flash_finisher".equals(context.data().phase)) {
			// The finisher runs only on a tick whose stored phase is not yet the finisher label;
			// setPhase is called with that label before executeFinisher.
			clearSpeedModifiers(player);
			AwakeningPresentation.setPhase(player, context.vars(), "gojo_domain_flash_finisher");
			executeFinisher(player);
		}

		// This 5-tick effect is renewed on each finisher tick up to the end of the 230-tick run.
		player.m_7292_(new MobEffectInstance(effect(MobEffects.f_19597_), 5, 1, false, false, false));
	}

	@Override
	public void end(ServerPlayer player, AwakeningContext context, EndReason reason) {
		// Runs for every EndReason; reason is not read, so an early end undoes the same state as a
		// full run.
		deactivateDomainExpansion(player);
		clearSpeedModifiers(player);

		player.m_21195_(effect(MobEffects.f_19596_));
		player.m_21195_(effect(MobEffects.f_19606_));
		player.m_21195_(effect(MobEffects.f_19597_));
		player.m_21195_(effect(MobEffects.f_19603_));
		player.m_21195_(effect(JujutsucraftModMobEffects.HIGH_SPEED.get()));

		// Cleared here as well as in activate, so the flag is false both before and after a run.
		context.data().pendingFinisher = false;

		if (player.m_9236_() instanceof ServerLevel sl) {
			sl.m_8767_(particle(ParticleTypes.f_123810_),
					player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
					20, 1.0, 1.5, 1.0, 0.04);
			sl.m_8767_(particle(ParticleTypes.f_123809_),
					player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
					30, 2.0, 1.5, 2.0, 0.03);
		}

		AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(),
				SND_RUSH, 0.7F, 0.75F);
	}

	// ─── Domain Expansion ─────────────────────────────────────────────────────

	private void activateDomainExpansion(ServerPlayer player) {
		// These keys are read by DomainActiveProcedure and other jujutsucraft code through the
		// player's persistent data; deactivateDomainExpansion resets each of them.
		player.getPersistentData().m_128347_("skill_domain", 2D);
		player.getPersistentData().m_128347_("select", 0D);
		player.getPersistentData().m_128347_("skill", 0D);
		player.getPersistentData().m_128379_("StartDomainAttack", true);
		player.getPersistentData().m_128379_("DomainAttack", false);
		player.getPersistentData().m_128379_("flag_domain", true);
		player.getPersistentData().m_128379_("onlyLiving", false);
		player.getPersistentData().m_128379_("Failed", false);
		player.getPersistentData().m_128347_("x_pos_doma", player.m_20185_());
		// The domain centre is stored at y plus half of m_20206_, not at the player's feet.
		player.getPersistentData().m_128347_("y_pos_doma", player.m_20186_() + player.m_20206_() * 0.5D);
		player.getPersistentData().m_128347_("z_pos_doma", player.m_20189_());

		// DOMAIN_EXPANSION is added before DomainActiveProcedure.execute runs, and native
		// cooldowns are cleared afterward.
		player.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()), 40, 0, false, false, false));
		DomainActiveProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		AwakeningSystem.clearNativeCooldowns(player);
	}

	private void deactivateDomainExpansion(ServerPlayer player) {
		// The three doma2 coordinates are zeroed here even though activateDomainExpansion never
		// sets them.
		player.m_21195_(effect(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
		player.getPersistentData().m_128347_("skill_domain", 0D);
		player.getPersistentData().m_128347_("select", 0D);
		player.getPersistentData().m_128347_("skill", 0D);
		player.getPersistentData().m_128379_("StartDomainAttack", false);
		player.getPersistentData().m_128379_("DomainAttack", false);
		player.getPersistentData().m_128379_("flag_domain", false);
		player.getPersistentData().m_128379_("onlyLiving", false);
		player.getPersistentData().m_128379_("Failed", false);
		player.getPersistentData().m_128347_("x_pos_doma", 0D);
		player.getPersistentData().m_128347_("y_pos_doma", 0D);
		player.getPersistentData().m_128347_("z_pos_doma", 0D);
		player.getPersistentData().m_128347_("x_pos_doma2", 0D);
		player.getPersistentData().m_128347_("y_pos_doma2", 0D);
		player.getPersistentData().m_128347_("z_pos_doma2", 0D);
	}

	private void domainOpenBlast(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel sl)) return;

		// Each living entity other than the player within a cube inflated by 12 blocks is stunned
		// for 80 ticks and pushed away.
		for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class, box(player.m_20191_().m_82400_(12D)))) {
			if (entity == player || !entity.m_6084_()) continue;
			entity.m_7292_(new MobEffectInstance(effect(JujutsucraftModMobEffects.STUN.get()),
					80, 1, false, false, false));
			// The push is the unit vector from player to entity scaled to 0.5, with a fixed upward
			// 0.15; an entity at the player's exact position is pushed along +x.
			Vec3 away = vec(TechniqueVectorHelper.normalizeOrFallback(
					entity.m_20182_().m_82546_(player.m_20182_()), new Vec3(1D, 0D, 0D)).m_82490_(0.5D));
			entity.m_5997_(away.f_82479_, 0.15D, away.f_82481_);
		}

		sl.m_8767_(particle(ParticleTypes.f_123747_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				6, 0.2, 0.3, 0.2, 0.0);
		sl.m_8767_(particle(ParticleTypes.f_123810_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				80, 7.0, 2.5, 7.0, 0.05);
		sl.m_8767_(particle(ParticleTypes.f_123809_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				160, 8.0, 3.5, 8.0, 0.03);
		sl.m_8767_(particle(ParticleTypes.f_175830_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				60, 5.0, 2.0, 5.0, 0.12);
	}

	private void domainRingEffect(ServerPlayer player, int domainTick) {
		if (!(player.m_9236_() instanceof ServerLevel sl)) return;

		// The spread grows 0.35 blocks per domain tick, so the particles widen as the phase goes
		// on.
		double radius = 4D + domainTick * 0.35D;
		sl.m_8767_(particle(ParticleTypes.f_123810_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				20, radius, 1.2, radius, 0.015);
		sl.m_8767_(particle(ParticleTypes.f_123809_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				40, radius + 1.0, 1.8, radius + 1.0, 0.025);
		sl.m_8767_(particle(ParticleTypes.f_175830_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				18, radius * 0.6, 0.8, radius * 0.6, 0.07);
	}

	// ─── Rush Helpers ─────────────────────────────────────────────────────────

	private void rushHit(ServerPlayer player, double radius, float damage, boolean intense) {
		// Hits are centred at mid-height (position plus half of m_20206_), so the box reaches
		// radius blocks above and below that point.
		Vec3 center = vec(player.m_20182_().m_82520_(0D, player.m_20206_() * 0.5D, 0D));
		AABB area = box(new AABB(
				center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
				center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius));

		// Damage is applied before the ServerLevel check, so hits land even where no particles can
		// be sent.
		for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class, area)) {
			if (entity == player || !entity.m_6084_()) continue;
			AwakeningSystem.applyAwakeningDamage(player, entity, damage);
		}

		// The intense flag only chooses which particles to show; damage and radius come from the
		// caller.
		if (!(player.m_9236_() instanceof ServerLevel sl)) return;

		if (intense) {
			sl.m_8767_(particle(ParticleTypes.f_123747_),
					center.f_82479_, center.f_82480_, center.f_82481_, 2, 0.1, 0.1, 0.1, 0.0);
			sl.m_8767_(particle(ParticleTypes.f_123799_),
					center.f_82479_, center.f_82480_, center.f_82481_, 18, 0.5, 0.7, 0.5, 0.02);
			sl.m_8767_(particle(ParticleTypes.f_175830_),
					center.f_82479_, center.f_82480_, center.f_82481_, 10, 0.4, 0.5, 0.4, 0.08);
		} else {
			sl.m_8767_(particle(ParticleTypes.f_123810_),
					center.f_82479_, center.f_82480_, center.f_82481_, 8, 0.4, 0.5, 0.4, 0.01);
			sl.m_8767_(particle(ParticleTypes.f_123745_),
					center.f_82479_, center.f_82480_, center.f_82481_, 5, 0.3, 0.4, 0.3, 0.005);
		}
	}

	private void rushITrail(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel sl)) return;
		// Trail particles appear only when f_19797_ is even.
		if (player.f_19797_ % 2 == 0) {
			sl.m_8767_(particle(ParticleTypes.f_123745_),
					player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
					4, 0.2, 0.3, 0.2, 0.005);
			sl.m_8767_(particle(ParticleTypes.f_123810_),
					player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(),
					2, 0.15, 0.2, 0.15, 0.01);
		}
	}

	private void rushIITrail(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel sl)) return;
		if (player.f_19797_ % 2 == 0) {
			sl.m_8767_(particle(ParticleTypes.f_123799_),
					player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(),
					8, 0.25, 0.3, 0.25, 0.01);
			sl.m_8767_(particle(ParticleTypes.f_175830_),
					player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(),
					6, 0.2, 0.3, 0.2, 0.07);
			sl.m_8767_(particle(ParticleTypes.f_123810_),
					player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
					3, 0.15, 0.2, 0.15, 0.01);
		}
	}

	// ─── Finisher ─────────────────────────────────────────────────────────────

	private void executeFinisher(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel sl)) return;

		// Sound plays whether or not a target is found.
		LivingEntity target = findNearestTarget(player, FINISHER_TELEPORT_RANGE);
		AwakeningPresentation.playSound(player.m_9236_(), player.m_20183_(),
				SND_DASH, 1.0F, 1.2F);

		// With no living entity in range, the fallback blast replaces the teleport strike.
		if (target == null) {
			fallbackBlast(player, sl);
			return;
		}

		// The target's position is taken once; later steps use this saved value even after the
		// target is pushed.
		Vec3 targetPos = vec(target.m_20182_());
		Vec3 dir = vec(TechniqueVectorHelper.normalizeOrFallback(
				targetPos.m_82546_(player.m_20182_()), new Vec3(1D, 0D, 0D)));
		// The player stands 1.2 blocks short of the target on the line from player to target:
		// player at (0,64,0) and target at (10,64,0) give standPos (8.8,64,0).
		Vec3 standPos = vec(targetPos.m_82546_(dir.m_82490_(1.2D)));

		// Position is set on the player and sent through f_8906_ with the current rotation; the
		// second send below adds the computed facing.
		player.m_6021_(standPos.f_82479_, standPos.f_82480_, standPos.f_82481_);
		player.f_8906_.m_9774_(standPos.f_82479_, standPos.f_82480_, standPos.f_82481_,
				player.m_146908_(), player.m_146909_());

		Vec3 look = vec(TechniqueVectorHelper.normalizeOrFallback(
				targetPos.m_82546_(standPos), new Vec3(1D, 0D, 0D)));
		// Yaw and pitch in degrees from the facing vector: (1,0,0) gives yaw atan2(−1,0) = −90 and
		// pitch 0.
		float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
		float pitch = (float) Math.toDegrees(Math.atan2(-look.f_82480_,
				Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
		// The second send keeps the same position and only changes rotation, so the player faces
		// the target.
		player.f_8906_.m_9774_(standPos.f_82479_, standPos.f_82480_, standPos.f_82481_, yaw, pitch);

		AwakeningSystem.applyAwakeningDamage(player, target, FINISHER_DAMAGE);

		// The knockback direction runs from the stand point toward the target, so the target is
		// pushed onward: in the example above by (1.5, 0.6, 0).
		Vec3 away = vec(TechniqueVectorHelper.normalizeOrFallback(
				targetPos.m_82546_(standPos), new Vec3(1D, 0D, 0D)).m_82490_(1.5D));
		target.m_5997_(away.f_82479_, 0.6D, away.f_82481_);

		sl.m_8767_(particle(ParticleTypes.f_123747_),
				targetPos.f_82479_, targetPos.f_82480_ + target.m_20206_() * 0.5D, targetPos.f_82481_,
				10, 0.25, 0.25, 0.25, 0.0);
		sl.m_8767_(particle(ParticleTypes.f_123813_),
				targetPos.f_82479_, targetPos.f_82480_ + 0.5D, targetPos.f_82481_,
				6, 0.3, 0.3, 0.3, 0.0);
		sl.m_8767_(particle(ParticleTypes.f_123799_),
				targetPos.f_82479_, targetPos.f_82480_ + 0.5D, targetPos.f_82481_,
				80, 3.0, 2.0, 3.0, 0.02);
		sl.m_8767_(particle(ParticleTypes.f_175830_),
				targetPos.f_82479_, targetPos.f_82480_ + 0.5D, targetPos.f_82481_,
				60, 2.5, 1.5, 2.5, 0.1);
		sl.m_8767_(particle(ParticleTypes.f_123810_),
				targetPos.f_82479_, targetPos.f_82480_ + 0.5D, targetPos.f_82481_,
				50, 2.0, 2.0, 2.0, 0.08);
		sl.m_8767_(particle(ParticleTypes.f_123810_),
				standPos.f_82479_, standPos.f_82480_ + 0.8D, standPos.f_82481_,
				20, 0.8, 1.0, 0.8, 0.04);

		AwakeningPresentation.playSound(player.m_9236_(),
				BlockPos.m_274561_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_),
				SND_FINISHER, 1.5F, 0.75F);
	}

	private void fallbackBlast(ServerPlayer player, ServerLevel sl) {
		sl.m_8767_(particle(ParticleTypes.f_123747_),
				player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				6, 0.2, 0.2, 0.2, 0.0);
		sl.m_8767_(particle(ParticleTypes.f_123813_),
				player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
				4, 0.4, 0.4, 0.4, 0.0);
		sl.m_8767_(particle(ParticleTypes.f_123799_),
				player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
				40, 3.0, 2.0, 3.0, 0.02);

		// The box is the player's bounds inflated by 6 blocks, so reach along the diagonals is
		// greater than 6.
		AABB area = box(player.m_20191_().m_82400_(6D));
		for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class, area)) {
			if (entity == player || !entity.m_6084_()) continue;
			AwakeningSystem.applyAwakeningDamage(player, entity, 90F);
		}
	}

	// ─── Speed Modifiers ──────────────────────────────────────────────────────

	private void applySpeedModifier(ServerPlayer player, UUID uuid, double amount) {
		AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
		if (speed == null) return;
		// Adds a modifier only when none with this uuid exists, first removing both rush modifiers
		// so the other phase's boost never remains.
		if (speed.m_22111_(uuid) == null) {
			speed.m_22120_(UUID_RUSH_I);
			speed.m_22120_(UUID_RUSH_II);
			speed.m_22118_(new AttributeModifier(uuid, "jjku_gojo_domain_flash_speed",
					amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
		}
	}

	private void clearSpeedModifiers(ServerPlayer player) {
		AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
		if (speed == null) return;
		// Removing both ids covers every phase; removing an id that is not present leaves the
		// attribute as it was.
		speed.m_22120_(UUID_RUSH_I);
		speed.m_22120_(UUID_RUSH_II);
	}

	// ─── Utility ──────────────────────────────────────────────────────────────

	private LivingEntity findNearestTarget(ServerPlayer player, double range) {
		// Candidates lie in a cube around the player, not a sphere; they are sorted ascending by
		// player.m_20280_ for each entity.
		List<LivingEntity> list = player.m_9236_().m_45976_(LivingEntity.class, box(player.m_20191_().m_82400_(range))).stream()
				.filter(entity -> entity != player && entity.m_6084_())
				.sorted(Comparator.comparingDouble(player::m_20280_))
				.toList();
		// Returns the first after sorting, or null when no living entity other than the player is
		// in the box.
		return list.isEmpty() ? null : list.get(0);
	}

	private static @Nonnull MobEffect effect(@Nonnull MobEffect effect) {
		// Each of these four helpers returns its argument unchanged and throws
		// NullPointerException when it is null.
		return Objects.requireNonNull(effect);
	}

	private static @Nonnull SimpleParticleType particle(@Nonnull SimpleParticleType particle) {
		return Objects.requireNonNull(particle);
	}

	private static @Nonnull Vec3 vec(@Nonnull Vec3 vec) {
		return Objects.requireNonNull(vec);
	}

	private static @Nonnull AABB box(@Nonnull AABB box) {
		return Objects.requireNonNull(box);
	}
}
