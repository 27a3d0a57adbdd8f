/*
 * Seven server-side admin abilities, each a static method that takes the world and the acting
 * entity and does nothing unless the entity is a ServerPlayer in a ServerLevel and world.m_5776_()
 * is false. Each one queries entities in a box around a point, usually trims the result by
 * distance, then applies damage, motion, effects or healing together with particles and sounds.
 * The methods share no state; every call works from the caster's position and look at that moment.
 * Damage in every ability except the nuke is scaled by the config key Damage
 * Multipliers.black_flash_global, but only when that key reads above zero and is not exactly 1.0.
 * Delayed visuals and the barrier's pulses go through JujutsucraftaddonMod.queueServerWork, whose
 * first argument is a delay that grows with the ring or tick index, so later rings appear after
 * earlier ones.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Admin abilities.
 */
public class AdminSetAbilities {

	// ========================================================================
	// 1. TELEPORT STRIKE
	// Flash the caster to the nearest living entity and deal massive damage
	// ========================================================================
	public static void executeTeleportStrike(LevelAccessor world, Entity entity) {
		// A null entity, or a world for which m_5776_() is true, ends the call before any lookup;
		// every method here opens with this same guard.
		if (entity == null || world.m_5776_())
			return;
		// Pattern matching binds player and serverLevel for the rest of the method, so any caster
		// that is not a ServerPlayer gets no effect and no message.
		if (!(entity instanceof ServerPlayer player) || !(world instanceof ServerLevel serverLevel))
			return;

		// Find nearest living target
		Vec3 casterPos = player.m_20182_();
		// The box reaches 50 blocks horizontally but only 25 vertically, and the predicate also
		// requires a distance of at most 50 from the caster. An entity 30 blocks straight above is
		// therefore excluded by the box even though it is within 50.
		List<LivingEntity> candidates = serverLevel.m_6443_(LivingEntity.class,
				new AABB(casterPos.f_82479_ - 50, casterPos.f_82480_ - 25, casterPos.f_82481_ - 50,
						casterPos.f_82479_ + 50, casterPos.f_82480_ + 25, casterPos.f_82481_ + 50),
				e -> e != player && e.m_6084_() && e.m_20270_(player) <= 50);
		// With no candidates the caster only gets a red message and is not moved.
		if (candidates.isEmpty()) {
			player.m_5661_(Component.m_237113_("§cNo targets found."), true);
			return;
		}
		// Sorting by distance to the caster and taking index 0 picks the closest candidate.
		candidates.sort(Comparator.comparingDouble(e -> e.m_20270_(player)));
		LivingEntity target = candidates.get(0);

		// Particles at origin
		serverLevel.m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 30,
				0.5, 1.0, 0.5, 0.1);

		// Teleport behind target
		Vec3 behindPos = target.m_20182_().m_82546_(target.m_20154_().m_82490_(2.0));
		// behindPos is the target's position minus the vector from target.m_20154_() scaled by 2,
		// so the caster lands on the side opposite that direction; the spot is not checked against
		// blocks.
		player.m_6021_(behindPos.f_82479_, behindPos.f_82480_, behindPos.f_82481_);

		// Damage target
		target.f_19802_ = 0;
		// Base damage is 60, scaled by the shared multiplier: a value of 1.5 gives 60 * 1.5 = 90,
		// while 0, a negative value or exactly 1.0 leave it at 60.
		float teleportStrikeDamage = 60f;
		double teleportStrikeMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.black_flash_global");
		if (teleportStrikeMultiplier > 0 && teleportStrikeMultiplier != 1.0)
			teleportStrikeDamage = (float) (teleportStrikeDamage * teleportStrikeMultiplier);
		target.m_6469_(serverLevel.m_269111_().m_269075_(player), teleportStrikeDamage);

		// Knockback target away from player (shockwave)
		Vec3 kbDir = TechniqueVectorHelper
				.normalizeOrFallback(target.m_20182_().m_82546_(player.m_20182_()), player.m_20154_()).m_82490_(2.0)
				.m_82520_(0, 0.8, 0);
		// The direction is computed after the teleport, so it runs from the caster's new spot
		// behind the target through the target. It is normalized, scaled to length 2 and lifted by
		// 0.8, and it replaces the target's velocity rather than adding to it. The caster's
		// m_20154_() vector is passed as the fallback for when the two positions coincide.
		target.m_20256_(kbDir);
		target.f_19864_ = true;

		// Particles at destination
		serverLevel.m_8767_(ParticleTypes.f_123745_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 40,
				1.0, 1.0, 1.0, 0.05);
		// These particles use the caster's position after the teleport, plus a single burst at the
		// target.
		serverLevel.m_8767_(ParticleTypes.f_123747_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 1, 0,
				0, 0, 0);

		// Sound
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11852_, SoundSource.PLAYERS, 2.0f, 1.5f);
		serverLevel.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
				SoundEvents.f_12313_, SoundSource.PLAYERS, 3.0f, 0.5f);
	}

	// ========================================================================
	// 2. CE BOMB
	// Detonates a blast at the look target with AoE damage
	// ========================================================================
	public static void executeCEBomb(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		if (!(entity instanceof ServerPlayer player) || !(world instanceof ServerLevel serverLevel))
			return;

		// Raycast to find look target
		Vec3 eyePos = player.m_20299_(1.0f);
		Vec3 lookDir = player.m_20252_(1.0f);
		// The ray runs 60 blocks from the eye along the look vector; ClipContext.Fluid.NONE lets
		// it pass through fluids, and only blocks take part in the test, so entities do not stop
		// it.
		Vec3 farPoint = eyePos.m_82549_(lookDir.m_82490_(60));

		BlockHitResult hitResult = world.m_45547_(
				new ClipContext(eyePos, farPoint, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		Vec3 impactPos = hitResult.m_82450_();

		double bombRadius = 12.0;

		// Damage all entities in radius
		List<LivingEntity> nearbyEntities = serverLevel.m_6443_(LivingEntity.class,
				new AABB(impactPos.f_82479_ - bombRadius, impactPos.f_82480_ - bombRadius, impactPos.f_82481_ - bombRadius,
						impactPos.f_82479_ + bombRadius, impactPos.f_82480_ + bombRadius, impactPos.f_82481_ + bombRadius),
				e -> e != player && e.m_6084_() && e.m_20270_(player) > 2.0);

		// The query box is a cube of side 24, and the distance test inside the loop trims it to a
		// sphere of radius 12 around impactPos. The query's filter also spares anything within 2
		// blocks of the caster, even if the caster stands in the blast.
		for (LivingEntity nearby : nearbyEntities) {
			double distance = nearby.m_20182_().m_82554_(impactPos);
			if (distance <= bombRadius) {
				// Linear falloff from 50 at the centre to 0 at the edge: an entity 3 blocks away
				// takes 50 * (1 - 3/12) = 37.5 before the multiplier, and one at exactly 12 takes
				// 0.
				float damage = (float) (50.0 * (1.0 - distance / bombRadius)); // Falloff
				nearby.f_19802_ = 0;
				float ceBombDamage = damage;
				// The config is read again for every entity inside the radius, not once per blast.
				double ceBombMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.black_flash_global");
				if (ceBombMultiplier > 0 && ceBombMultiplier != 1.0)
					ceBombDamage = (float) (ceBombDamage * ceBombMultiplier);
				nearby.m_6469_(serverLevel.m_269111_().m_269075_(player), ceBombDamage);

				// Knockback away from impact
				Vec3 kbDir = TechniqueVectorHelper.normalizeOrFallback(
						nearby.m_20182_().m_82546_(impactPos), new Vec3(0, 1, 0));
				// Knockback shrinks the same way from 3 at the centre: at 3 blocks it is 3 * 0.75
				// = 2.25 outward, plus a fixed 1.0 upward added after scaling. Straight up is the
				// fallback direction when the entity sits exactly on impactPos.
				double kbForce = 3.0 * (1.0 - distance / bombRadius);
				nearby.m_20256_(kbDir.m_82490_(kbForce).m_82520_(0, 1.0, 0));
				nearby.f_19864_ = true;
			}
		}

		// Visual explosion rings
		for (int ring = 0; ring < 4; ring++) {
			// The index is copied into r because the lambda runs later and needs a final value;
			// ring r runs after a delay of 2r, giving delays 0, 2, 4 and 6.
			final int r = ring;
			JujutsucraftaddonMod.queueServerWork(ring * 2, () -> {
				// Radii are 2, 5, 8 and 11, all inside the 12-block damage radius, and each ring
				// is drawn half a block higher than the one before.
				double ringRadius = 2.0 + r * 3.0;
				for (int i = 0; i < 50; i++) {
					// 50 points spaced 2π/50 radians apart form the circle in the horizontal
					// plane.
					double angle = (Math.PI * 2.0 / 50) * i;
					double px = impactPos.f_82479_ + Math.cos(angle) * ringRadius;
					double pz = impactPos.f_82481_ + Math.sin(angle) * ringRadius;
					serverLevel.m_8767_(ParticleTypes.f_123744_, px, impactPos.f_82480_ + 0.5 + r * 0.5, pz, 2, 0.2, 0.3,
							0.2, 0.02);
				}
				// The centre cloud grows with the ring: 5 + 3r particles, spread over 0.3 times
				// the ring radius.
				serverLevel.m_8767_(ParticleTypes.f_123813_, impactPos.f_82479_, impactPos.f_82480_ + 1.0,
						impactPos.f_82481_, 5 + r * 3, ringRadius * 0.3, 1.0, ringRadius * 0.3, 0.01);
			});
		}

		// Impact particles
		serverLevel.m_8767_(ParticleTypes.f_123747_, impactPos.f_82479_, impactPos.f_82480_ + 1.0, impactPos.f_82481_, 3,
				0, 0, 0, 0);
		serverLevel.m_6263_(null, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_,
				SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0f, 0.8f);
	}

	// ========================================================================
	// 3. TIME FREEZE
	// Freezes all nearby entities in a large AoE for 5 seconds (100 ticks)
	// ========================================================================
	public static void executeTimeFreeze(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		if (!(entity instanceof ServerPlayer player) || !(world instanceof ServerLevel serverLevel))
			return;

		double freezeRadius = 20.0;
		Vec3 freezePos = player.m_20182_();
		// All four effects share this duration; the freeze consists only of those effects plus the
		// one-time velocity reset below.
		int freezeDuration = 100; // 5 seconds

		// Find all entities in radius
		List<LivingEntity> frozenEntities = serverLevel.m_6443_(LivingEntity.class,
				new AABB(freezePos.f_82479_ - freezeRadius, freezePos.f_82480_ - freezeRadius, freezePos.f_82481_ - freezeRadius,
						freezePos.f_82479_ + freezeRadius, freezePos.f_82480_ + freezeRadius, freezePos.f_82481_ + freezeRadius),
				e -> e != player && e.m_6084_() && e.m_20270_(player) <= freezeRadius);

		for (LivingEntity frozen : frozenEntities) {
			// Apply freeze effects
			frozen.m_7292_(new MobEffectInstance(MobEffects.f_19597_, freezeDuration, 254, false, false)); // Slowness 255 = frozen
			frozen.m_7292_(new MobEffectInstance(MobEffects.f_19599_, freezeDuration, 254, false, false)); // Mining Fatigue 255
			frozen.m_7292_(new MobEffectInstance(MobEffects.f_19613_, freezeDuration, 254, false, false)); // Weakness 255
			frozen.m_7292_(new MobEffectInstance(MobEffects.f_19610_, freezeDuration, 0, false, false));   // Blindness
			// Nullify velocity
			frozen.m_20256_(Vec3.f_82478_);
			frozen.f_19864_ = true;

			// Particles on frozen entity
			serverLevel.m_8767_(ParticleTypes.f_175821_, frozen.m_20185_(), frozen.m_20186_() + frozen.m_20206_() * 0.5,
					frozen.m_20189_(), 20, 0.3, 0.5, 0.3, 0.01);
		}

		// Expanding ice ring particles
		for (int ring = 0; ring < 5; ring++) {
			final int r = ring;
			JujutsucraftaddonMod.queueServerWork(ring * 2, () -> {
				// Five rings run at delays 0, 2, 4, 6 and 8 with radii 4, 8, 12, 16 and 20, so the
				// last ring marks the freeze radius.
				double ringR = 4.0 + r * 4.0;
				for (int i = 0; i < 40; i++) {
					double angle = (Math.PI * 2.0 / 40) * i;
					double px = freezePos.f_82479_ + Math.cos(angle) * ringR;
					double pz = freezePos.f_82481_ + Math.sin(angle) * ringR;
					// Each of the 40 points gets a low cloud at +0.5 and a single particle at +1.5
					// above freezePos, which the lambda captured at cast time, so the rings stay
					// put if the caster moves.
					serverLevel.m_8767_(ParticleTypes.f_175821_, px, freezePos.f_82480_ + 0.5, pz, 3, 0.1, 0.2, 0.1, 0.0);
					serverLevel.m_8767_(ParticleTypes.f_123810_, px, freezePos.f_82480_ + 1.5, pz, 1, 0.1, 0.1, 0.1, 0.0);
				}
			});
		}

		// Sound
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11983_, SoundSource.PLAYERS, 3.0f, 0.3f);

		// The count is the size of the query result, so it covers every living entity in range,
		// players among them.
		player.m_5661_(Component.m_237113_("§b§l❄ TIME FREEZE ❄ §r§7(" + frozenEntities.size() + " entities frozen)"), true);
	}

	// ========================================================================
	// 4. HEAL ZONE
	// Full heal + regeneration + absorption + resistance for all players nearby
	// ========================================================================
	public static void executeHealZone(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		if (!(entity instanceof ServerPlayer player) || !(world instanceof ServerLevel serverLevel))
			return;

		double healRadius = 15.0;
		Vec3 healPos = player.m_20182_();

		// Find all players in radius (including caster)
		List<Player> nearbyPlayers = serverLevel.m_6443_(Player.class,
				new AABB(healPos.f_82479_ - healRadius, healPos.f_82480_ - healRadius, healPos.f_82481_ - healRadius,
						healPos.f_82479_ + healRadius, healPos.f_82480_ + healRadius, healPos.f_82481_ + healRadius),
				e -> e.m_6084_() && e.m_20270_(player) <= healRadius);

		// The query has no e != player clause and the caster is at distance 0, so the caster is
		// included whenever it is alive. Health is then set to the value of m_21233_(),
		// overwriting the current value rather than adding to it.
		for (Player healTarget : nearbyPlayers) {
			// Full heal
			healTarget.m_21153_(healTarget.m_21233_());
			// Regeneration (10 seconds, amplifier 4 = Regen V)
			healTarget.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 4, false, false));
			// Absorption (30 seconds, amplifier 4 = Absorption V)
			healTarget.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 600, 4, false, false));
			// Resistance (5 seconds, amplifier 2 = Resistance III)
			healTarget.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 2, false, false));
			// Saturation (10 seconds, amplifier 1 = Saturation II)
			healTarget.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 200, 1, false, false));

			// Green healing particles on each healed player
			serverLevel.m_8767_(ParticleTypes.f_123750_, healTarget.m_20185_(), healTarget.m_20186_() + 2, healTarget.m_20189_(), 10, 0.5, 0.5, 0.5, 0.1);
			serverLevel.m_8767_(ParticleTypes.f_123748_, healTarget.m_20185_(), healTarget.m_20186_() + 1, healTarget.m_20189_(), 15, 0.5, 0.8, 0.5, 0.1);
		}

		// Ground circle of green particles
		for (int i = 0; i < 60; i++) {
			// 60 points spaced 6 degrees apart lie on the 15-block heal radius and outline the
			// area; this circle is drawn at once, not delayed.
			double angle = (Math.PI * 2.0 / 60) * i;
			double px = healPos.f_82479_ + Math.cos(angle) * healRadius;
			double pz = healPos.f_82481_ + Math.sin(angle) * healRadius;
			serverLevel.m_8767_(ParticleTypes.f_123748_, px, healPos.f_82480_ + 0.5, pz, 2, 0.1, 0.2, 0.1, 0.0);
		}

		// Sound
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11736_, SoundSource.PLAYERS, 2.0f, 1.5f);

		// Reports how many players were processed, the caster included.
		player.m_5661_(Component.m_237113_("§a§l✚ HEAL ZONE ✚ §r§7(" + nearbyPlayers.size() + " players healed)"), true);
	}

	// ========================================================================
	// 5. VOID SLASH
	// Fires a beam in look direction that hits all entities in a line
	// ========================================================================
	public static void executeVoidSlash(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		if (!(entity instanceof ServerPlayer player) || !(world instanceof ServerLevel serverLevel))
			return;

		Vec3 eyePos = player.m_20299_(1.0f);
		Vec3 lookDir = player.m_20252_(1.0f);
		double slashRange = 80.0;
		double hitboxWidth = 3.0; // Half-width of the hit box around each beam point

		// Check entities along the line (step by 1 block increments)
		Set<LivingEntity> alreadyHit = new HashSet<>();
		// Sampling starts 2 blocks in front of the eye and advances 1 block up to 80, giving 79
		// sample points. Each box is a 6-block cube, so the beam sweeps a band about 6 wide. No
		// block test is made, so the beam covers its full range whatever terrain lies in the way.
		for (double step = 2.0; step <= slashRange; step += 1.0) {
			Vec3 checkPos = eyePos.m_82549_(lookDir.m_82490_(step));

			// AABB around this point
			List<LivingEntity> hitEntities = serverLevel.m_6443_(LivingEntity.class,
					new AABB(checkPos.f_82479_ - hitboxWidth, checkPos.f_82480_ - hitboxWidth, checkPos.f_82481_ - hitboxWidth,
							checkPos.f_82479_ + hitboxWidth, checkPos.f_82480_ + hitboxWidth, checkPos.f_82481_ + hitboxWidth),
					e -> e != player && e.m_6084_());

			// The boxes at neighbouring steps overlap, so an entity is returned at every step
			// within 3 blocks of it. Each entity is hit only once per slash.
			for (LivingEntity hit : hitEntities) {
				// Set.add returns false for an entity that is already present, which skips
				// straight to the next entity.
				if (!alreadyHit.add(hit))
					continue;
				hit.f_19802_ = 0;
				// Base damage is 35, scaled by the shared multiplier; a multiplier of 2 gives 70.
				float slashDamage = 35f;
				double slashMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.black_flash_global");
				if (slashMultiplier > 0 && slashMultiplier != 1.0)
					slashDamage = (float) (slashDamage * slashMultiplier);
				// After the damage, 0.5 is added to the entity's current vertical velocity rather
				// than replacing it, so existing motion is kept.
				hit.m_6469_(serverLevel.m_269111_().m_269075_(player), slashDamage);
				// Slight upward push
				hit.m_20256_(hit.m_20184_().m_82520_(0, 0.5, 0));
				hit.f_19864_ = true;
			}

			// Particle beam at every 2 blocks
			if (step % 2.0 < 1.0) {
				// The step % 2.0 < 1.0 test holds only on even steps, because step starts at 2.0
				// and grows by exactly 1.0; that gives 40 particle points from 2 to 80.
				serverLevel.m_8767_(ParticleTypes.f_123745_, checkPos.f_82479_, checkPos.f_82480_, checkPos.f_82481_,
						3, 0.2, 0.2, 0.2, 0.01);
				serverLevel.m_8767_(ParticleTypes.f_123810_, checkPos.f_82479_, checkPos.f_82480_, checkPos.f_82481_,
						2, 0.1, 0.1, 0.1, 0.0);
			}
		}

		// Slash origin flash
		serverLevel.m_8767_(ParticleTypes.f_123747_, eyePos.f_82479_ + lookDir.f_82479_ * 2,
				eyePos.f_82480_ + lookDir.f_82480_ * 2, eyePos.f_82481_ + lookDir.f_82481_ * 2, 1, 0, 0, 0, 0);

		// Sound
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_12090_, SoundSource.PLAYERS, 3.0f, 2.0f);

		player.m_5661_(Component.m_237113_("§5§l⚔ VOID SLASH ⚔"), true);
	}

	// ========================================================================
	// 6. ENTITY NUKE
	// Deals maximum damage to all non-player entities in a giant AoE
	// ========================================================================
	public static void executeEntityNuke(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		if (!(entity instanceof ServerPlayer player) || !(world instanceof ServerLevel serverLevel))
			return;

		double nukeRadius = 50.0;
		Vec3 nukePos = player.m_20182_();

		// Find ALL non-player entities
		List<LivingEntity> allMobs = serverLevel.m_6443_(LivingEntity.class,
				new AABB(nukePos.f_82479_ - nukeRadius, nukePos.f_82480_ - nukeRadius, nukePos.f_82481_ - nukeRadius,
						nukePos.f_82479_ + nukeRadius, nukePos.f_82480_ + nukeRadius, nukePos.f_82481_ + nukeRadius),
				e -> e != player && e.m_6084_() && !(e instanceof Player) && e.m_20270_(player) <= nukeRadius);

		// The query excludes every Player, the caster included, and trims the 100-block cube to a
		// distance of 50 from the caster.
		int killed = 0;
		for (LivingEntity mob : allMobs) {
			// Death particles
			serverLevel.m_8767_(ParticleTypes.f_123746_, mob.m_20185_(),
					mob.m_20186_() + mob.m_20206_() * 0.5, mob.m_20189_(), 5, 0.3, 0.3, 0.3, 0.05);

			mob.f_19802_ = 0;
			// Float.MAX_VALUE is passed directly with no config multiplier; this is the only
			// damage in the class that ignores the shared key.
			mob.m_6469_(serverLevel.m_269111_().m_269075_(player), Float.MAX_VALUE);
			// killed is increased once for each entity passed to the damage call.
			killed++;
		}

		// Massive expanding rings of destruction
		for (int ring = 0; ring < 6; ring++) {
			final int r = ring;
			// Six rings run at delays 0, 3, 6, 9, 12 and 15 with radii 5, 13, 21, 29, 37 and 45,
			// so the outermost stays 5 blocks inside the 50-block radius.
			JujutsucraftaddonMod.queueServerWork(ring * 3, () -> {
				double ringR = 5.0 + r * 8.0;
				for (int i = 0; i < 60; i++) {
					double angle = (Math.PI * 2.0 / 60) * i;
					double px = nukePos.f_82479_ + Math.cos(angle) * ringR;
					double pz = nukePos.f_82481_ + Math.sin(angle) * ringR;
					serverLevel.m_8767_(ParticleTypes.f_123745_, px, nukePos.f_82480_ + 1.0, pz, 2, 0.2, 0.5, 0.2, 0.01);
					serverLevel.m_8767_(ParticleTypes.f_123746_, px, nukePos.f_82480_ + 2.0, pz, 1, 0.3, 0.3, 0.3, 0.02);
				}
			});
		}

		// Center explosion
		serverLevel.m_8767_(ParticleTypes.f_123747_, nukePos.f_82479_, nukePos.f_82480_ + 5.0, nukePos.f_82481_, 5, 2.0, 3.0, 2.0, 0);

		// Loud explosion sound
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11913_, SoundSource.PLAYERS, 5.0f, 0.5f);
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_12563_, SoundSource.PLAYERS, 3.0f, 0.8f);

		player.m_5661_(Component.m_237113_("§4§l☠ ENTITY NUKE ☠ §r§7(" + killed + " entities destroyed)"), true);
	}

	// ========================================================================
	// 7. BARRIER SHIELD
	// Creates a protective barrier around the caster that blocks ALL damage.
	// Also repels nearby entities with a strong knockback.
	// Lasts for 10 seconds (200 ticks).
	// ========================================================================
	public static void executeBarrierShield(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		if (!(entity instanceof ServerPlayer player) || !(world instanceof ServerLevel serverLevel))
			return;

		// This one value sets both the effect lengths and the span of scheduled pulses. The
		// closing message says 10 seconds as fixed text, so it has to change along with this
		// value.
		int barrierDuration = 200; // 10 seconds

		// Apply visual/functional effects for the barrier
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, barrierDuration, 254, false, true)); // Resistance 255
		// These effects pass true as the final constructor flag, where the freeze and heal effects
		// pass false; Absorption with amplifier 9 is level 10.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, barrierDuration, 0, false, true));  // Fire Resistance
		player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, barrierDuration, 9, false, true));  // Absorption X

		// Barrier sphere particles + repel logic over duration
		for (int tick = 0; tick < barrierDuration; tick += 10) {
			// Pulses are queued at delays 0, 10, and so on up to 190, twenty in all, and t keeps
			// each pulse's delay for use inside the lambda.
			final int t = tick;
			JujutsucraftaddonMod.queueServerWork(tick, () -> {
				// Each pulse checks that the caster is alive when it runs. A dead caster skips
				// only that pulse; the later ones are already queued and check again.
				if (!player.m_6084_())
					return;

				// Entities inside the barrier radius
				double barrierRadius = 5.0;
				// The position is read when the pulse runs, so the repel zone follows the caster
				// as it moves.
				Vec3 barrierPos = player.m_20182_();
				List<LivingEntity> shieldCandidates = serverLevel.m_6443_(LivingEntity.class,
						new AABB(barrierPos.f_82479_ - barrierRadius, barrierPos.f_82480_ - barrierRadius, barrierPos.f_82481_ - barrierRadius,
								barrierPos.f_82479_ + barrierRadius, barrierPos.f_82480_ + barrierRadius, barrierPos.f_82481_ + barrierRadius),
						e -> e != player && e.m_6084_() && e.m_20270_(player) <= barrierRadius);

				// Push nearby entities away
				for (LivingEntity pushTarget : shieldCandidates) {
					// Entities within 5 blocks get a new velocity of length 1.5 pointing away from
					// the caster, plus 0.3 upward, replacing their motion. The caster's m_20154_()
					// vector is the fallback when an entity shares the caster's exact position.
					Vec3 pushDir = TechniqueVectorHelper
							.normalizeOrFallback(pushTarget.m_20182_().m_82546_(player.m_20182_()), player.m_20154_());
					pushTarget.m_20256_(pushDir.m_82490_(1.5).m_82520_(0, 0.3, 0));
					pushTarget.f_19864_ = true;

					// Small damage to repelled entities
					pushTarget.f_19802_ = 0;
					// Each pulse deals 5 base damage, scaled by the shared multiplier, so an
					// entity that stays in range for all twenty pulses takes 100 before scaling.
					float shieldReflectDamage = 5f;
					double shieldReflectMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.black_flash_global");
					if (shieldReflectMultiplier > 0 && shieldReflectMultiplier != 1.0)
						shieldReflectDamage = (float) (shieldReflectDamage * shieldReflectMultiplier);
					pushTarget.m_6469_(serverLevel.m_269111_().m_269075_(player), shieldReflectDamage);
				}

				// Spinning barrier ring particles
				if (t % 20 == 0) {
					// Only pulses whose delay divides by 20 draw the ring, ten times in all. Its
					// 30 points on a 3-block circle bob by sin(angle + t * 0.1) * 0.5, so the wave
					// shifts between draws.
					for (int i = 0; i < 30; i++) {
						double angle = (Math.PI * 2.0 / 30) * i;
						double px = player.m_20185_() + Math.cos(angle) * 3.0;
						double pz = player.m_20189_() + Math.sin(angle) * 3.0;
						serverLevel.m_8767_(ParticleTypes.f_123810_, px, player.m_20186_() + 1.0 + Math.sin(angle + t * 0.1) * 0.5, pz, 1,
								0.05, 0.05, 0.05, 0.0);
					}
				}
			});
		}

		// Barrier activation particles
		for (int i = 0; i < 40; i++) {
			// This one-time activation circle uses the same 3-block radius as the pulse rings,
			// with 40 points.
			double angle = (Math.PI * 2.0 / 40) * i;
			double px = player.m_20185_() + Math.cos(angle) * 3.0;
			double pz = player.m_20189_() + Math.sin(angle) * 3.0;
			serverLevel.m_8767_(ParticleTypes.f_123810_, px, player.m_20186_() + 1.0, pz, 2, 0.1, 0.5, 0.1, 0.0);
		}
		serverLevel.m_8767_(ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 1, 0, 0, 0, 0);

		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_11736_, SoundSource.PLAYERS, 2.0f, 0.8f);
		serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				SoundEvents.f_12346_, SoundSource.PLAYERS, 3.0f, 0.5f);

		player.m_5661_(Component.m_237113_("§b§l✧ BARRIER SHIELD ✧ §r§7(10 seconds)"), true);
	}
}
