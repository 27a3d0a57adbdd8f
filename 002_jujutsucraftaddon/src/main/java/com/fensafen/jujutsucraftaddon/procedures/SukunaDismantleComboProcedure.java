/*
 * Runs one of three stages of a slash attack on the server side. execute checks the caster, clears
 * a stored skill value and an effect, and refuses to go on while either cooldown effect is active.
 * It then builds the shared origin, forward vector, damage source and domain multiplier that each
 * stage method takes. Each stage applies effects to the caster, writes matching cooldown effects
 * and a COOLDOWN_TICKS value, and plays an animation and sounds. It then damages every living
 * entity in a box that passes a forward-alignment test and spawns particles. Damage is the stage
 * base, times the config multiplier, times 1.25 with an infused domain.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Multi-stage combo procedure for Sukuna's Dismantle.
 *
 * Stage 0: Single slash in a narrow forward cone (~6 blocks).
 * Stage 1: Double slash in a wider forward cone (~7.5 blocks).
 * Stage 2: Widest forward cone (~10 blocks), damage scaled by alignment with the look direction.
 *
 * Damage is scaled by the "Damage Multipliers.sukuna_dismantle" server config value
 * and by 1.25 while the caster has an infused domain.
 */
public class SukunaDismantleComboProcedure {

	/**
	 * stage: 0 = single slash, 1 = double slash, 2 = wide slash.
	 * Does nothing on the client or while the caster is on cooldown.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, int stage) {
		// Non-living callers are ignored, because every stage needs effects, an animation and a
		// LivingEntity to exclude from its own hit list.
		if (!(entity instanceof LivingEntity shooter)) return;
		if (!(world instanceof Level level) || level.m_5776_()) return;

		// The skill value is zeroed and the effect removed before the cooldown check, so both
		// happen even when the call is then refused or the stage number is unknown.
		entity.getPersistentData().m_128347_("skill", 0.0);
		shooter.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		// Block re-entry during active combo (via combat cooldown)
		if (shooter.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
				|| shooter.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
			return;

		// One block above the given position; used both as the centre of each hit box and as the
		// point the alignment test measures from.
		Vec3 center = new Vec3(x, y + 1.0, z);
		// Only the x and z parts of this vector are used below, for particle offsets, pushes and
		// the arc angle.
		Vec3 look = TechniqueVectorHelper.forward(shooter);

		// Damage source + extension damage bonus
		DamageSource source = entity instanceof Player sp
				? level.m_269111_().m_269075_(sp)
				: level.m_269111_().m_269333_(shooter);
		// A missing capability counts as false, which leaves the multiplier at 1.
		boolean isExtension = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(data -> data.InfusedDomain).orElse(false);
		float extMulti = isExtension ? 1.25f : 1.0f;

		// A stage outside 0 to 2 matches no case and does nothing more, though the reset above has
		// already run.
		switch (stage) {
			case 0 -> executeStage0(level, x, y, z, shooter, center, look, source, extMulti);
			case 1 -> executeStage1(level, x, y, z, shooter, center, look, source, extMulti);
			case 2 -> executeStage2(level, x, y, z, shooter, center, look, source, extMulti);
		}
	}

	/**
	 * Stage 0 — Single slash in a narrow forward cone.
	 */
	private static void executeStage0(Level level, double x, double y, double z, LivingEntity shooter,
			Vec3 center, Vec3 look, DamageSource source, float extMulti) {

		// Startup buffs
		shooter.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 14, 1, false, false));
		// Both effects last under a second (10 and 14 ticks) and are hidden, with no particles, so
		// they cover only the swing.
		shooter.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 10, 0, false, false));

		// Sync cooldown
		shooter.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 35, 0, false, false));
		// The COOLDOWN_TIME effect (35) outlasts the combat one (12), and execute refuses while
		// either is active. So no stage can start again until 35 ticks have passed.
		shooter.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 12, 0, false, false));
		// Stored as the same tick count as the COOLDOWN_TIME effect just applied, so the two stay
		// equal at the start.
		shooter.getPersistentData().m_128347_("COOLDOWN_TICKS", 35.0);

		// Play combo animation
		JJKURAnimHelper.playAnimation(level, shooter, -5.0);

		// Startup sounds
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.DISMANTLE.get(),
				SoundSource.PLAYERS, 1.2f, 1.1f);
		level.m_6263_(null, x, y, z, SoundEvents.f_12317_,
				SoundSource.PLAYERS, 0.8f, 1.15f);

		// Initial damage — single slash in forward cone (~6 blocks)
		List<LivingEntity> hitList = level.m_6443_(LivingEntity.class,
				new AABB(center, center).m_82377_(6.0, 2.5, 6.0),
				target -> target != shooter && TechniqueVectorHelper.forwardDot(look, center, target) > 0.40);
		// The box reaches 6 blocks on x and z and 2.5 up and down from the centre, and only
		// targets scoring above 0.40 on forwardDot are kept. The shooter is always excluded.
		for (LivingEntity hitTarget : hitList) {
			// Reset before each hit, like the reset commented in stage 1, so a target struck
			// shortly before still takes this hit.
			hitTarget.f_19802_ = 0;
			float damage = 14f;
			double damageMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.sukuna_dismantle");
			// The config value is used only when it is positive and not 1; zero or a negative
			// value leaves the base. Example: with 1.5, 14 becomes 21, and 26.25 after the domain
			// multiplier.
			if (damageMultiplier > 0.0 && damageMultiplier != 1.0) {
				damage = (float) (damage * damageMultiplier);
			}
			hitTarget.m_6469_(source, damage * extMulti);
			hitTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 0, false, false));
			// The push follows the caster's horizontal facing at 0.3 of look's x and z, with a
			// fixed 0.12 upward part.
			hitTarget.m_20334_(look.f_82479_ * 0.3, 0.12, look.f_82481_ * 0.3);
			hitTarget.f_19864_ = true;
		}

		// VFX — forward slash with sukuna_slash + horizontal_slash + particle_dismantle_itadori
		if (level instanceof ServerLevel sl) {
			SimpleParticleType sukunaSlash = JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get();
			SimpleParticleType horizSlash = JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get();
			SimpleParticleType dismantleItadori = JujutsucraftModParticleTypes.PARTICLE_DISMANTLE_ITADORI.get();

			// Forward slash lines (short range 1-6 blocks)
			for (int i = 1; i <= 6; i++) {
				// Six points one block apart along look, starting one block out. The height term
				// drops from 0.4 above y+1 at i=1 to 0 at i=6, and points 2, 4 and 6 also get a
				// dismantle particle.
				double dx = x + look.f_82479_ * i * 1.0;
				double dz = z + look.f_82481_ * i * 1.0;
				sl.m_8767_(sukunaSlash, dx, y + 1.0 + (6 - i) * 0.08, dz,
					1, 0.04, 0.04, 0.04, 0.0);
				
				if (i % 2 == 0) {
					sl.m_8767_(dismantleItadori, dx, y + 1.0 + (6 - i) * 0.08, dz,
						1, 0.06, 0.06, 0.06, 0.02);
				}
			}

			// Centred halfway along the 6-block line, 3 blocks out.
			sl.m_8767_(horizSlash, x + look.f_82479_ * 3.0, y + 1.0, z + look.f_82481_ * 3.0,
				2, 0.15, 0.08, 0.15, 0.0);
			sl.m_8767_(ParticleTypes.f_123766_,
				x + look.f_82479_ * 2.0, y + 0.95, z + look.f_82481_ * 2.0,
				1, 0.1, 0.03, 0.1, 0.0);
			sl.m_8767_(ParticleTypes.f_123797_,
				x + look.f_82479_ * 2.5, y + 1.0, z + look.f_82481_ * 2.5,
				6, 0.3, 0.2, 0.3, 0.08);
		}
	}

	/**
	 * Stage 1 — Double slash in a wider forward cone (~7.5 blocks).
	 * Diagonal slash lines with sukuna_slash + horizontal_slash.
	 */
	private static void executeStage1(Level level, double x, double y, double z, LivingEntity shooter,
			Vec3 center, Vec3 look, DamageSource source, float extMulti) {

		// Continuation buffs
		shooter.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 18, 1, false, false));
		shooter.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 14, 0, false, false));
		shooter.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 0, false, false));

		// Sync cooldown
		shooter.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 55, 0, false, false));
		// The cooldown lengths grow to 55 and 18 ticks, and 55 again governs when the next call is
		// accepted.
		shooter.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 18, 0, false, false));
		shooter.getPersistentData().m_128347_("COOLDOWN_TICKS", 55.0);

		JJKURAnimHelper.playAnimation(level, shooter, -5.0, 1.0);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.DISMANTLE.get(),
				SoundSource.PLAYERS, 1.4f, 0.95f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.SLASH2.get(),
				SoundSource.PLAYERS, 1.0f, 1.0f);
		level.m_6263_(null, x, y, z, SoundEvents.f_12313_,
				SoundSource.PLAYERS, 0.9f, 1.0f);

		// Area damage — wider cone (~7.5 blocks)
		List<LivingEntity> hitList = level.m_6443_(LivingEntity.class,
				new AABB(center, center).m_82377_(7.5, 3.0, 7.5),
				target -> target != shooter && TechniqueVectorHelper.forwardDot(look, center, target) > 0.32);
		// The box widens to 7.5 by 3 by 7.5, and the alignment cutoff drops to 0.32, so targets
		// further off the facing are caught.
		for (LivingEntity hitTarget : hitList) {
			hitTarget.f_19802_ = 0;
			float firstDamage = 12f;
			double firstMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.sukuna_dismantle");
			if (firstMultiplier > 0.0 && firstMultiplier != 1.0) {
				firstDamage = (float) (firstDamage * firstMultiplier);
			}
			// The first of two hits per target. Both hits read the same config key, so they scale
			// together: with 2.0, 12 and 16 become 24 and 32, and then 30 and 40 with a domain.
			hitTarget.m_6469_(source, firstDamage * extMulti);
			// Without this second reset the follow-up 16-damage hit could be absorbed by the first
			// one.
			hitTarget.f_19802_ = 0; // reset invulnerability between hits
			float secondDamage = 16f;
			double secondMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.sukuna_dismantle");
			if (secondMultiplier > 0.0 && secondMultiplier != 1.0) {
				secondDamage = (float) (secondDamage * secondMultiplier);
			}
			hitTarget.m_6469_(source, secondDamage * extMulti);
			// The target effects here are longer and stronger than in stage 0: amplifier 1 for 18
			// ticks, plus a second effect for 14 ticks.
			hitTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 18, 1, false, false));
			hitTarget.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 14, 0, false, false));
			hitTarget.m_20334_(look.f_82479_ * 0.4, 0.18, look.f_82481_ * 0.4);
			hitTarget.f_19864_ = true;
		}

		// VFX — diagonal slash with sukuna_slash + horizontal_slash + horizontal_slash_black + particle_dismantle_itadori
		if (level instanceof ServerLevel sl) {
			SimpleParticleType sukunaSlash = JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get();
			SimpleParticleType horizSlash = JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get();
			SimpleParticleType horizSlashBlack = JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_BLACK.get();
			SimpleParticleType dismantleItadori = JujutsucraftModParticleTypes.PARTICLE_DISMANTLE_ITADORI.get();

			// Diagonal slash lines (forward + slightly angled)
			Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
			// right is look turned a quarter turn in the horizontal plane. Each of 7 steps puts
			// one point on each line, with a sideways offset of (3.5 - i) * 0.3: +0.75 at i=1, 0
			// at i=3.5, -1.05 at i=7. The main line's height runs from y+1.36 down to y+1. The
			// mirror line is flipped in both side and height, running from y+0.64 up to y+1, so
			// the two cross at the far end.
			for (int i = 1; i <= 7; i++) {
				// Main diagonal line
				sl.m_8767_(sukunaSlash,
					x + look.f_82479_ * i * 1.0 + right.f_82479_ * (3.5 - i) * 0.3,
					y + 1.0 + (7 - i) * 0.06,
					z + look.f_82481_ * i * 1.0 + right.f_82481_ * (3.5 - i) * 0.3,
					1, 0.03, 0.03, 0.03, 0.0);
				
				// Mirror diagonal line
				sl.m_8767_(sukunaSlash,
					x + look.f_82479_ * i * 1.0 - right.f_82479_ * (3.5 - i) * 0.3,
					y + 1.0 - (7 - i) * 0.06,
					z + look.f_82481_ * i * 1.0 - right.f_82481_ * (3.5 - i) * 0.3,
					1, 0.03, 0.03, 0.03, 0.0);
			}

			// These bursts sit at 3.5 and 4 blocks out, the middle of the 7-block lines.
			sl.m_8767_(dismantleItadori,
				x + look.f_82479_ * 3.5, y + 1.0, z + look.f_82481_ * 3.5,
				2, 0.12, 0.1, 0.12, 0.02);

			sl.m_8767_(horizSlash, x + look.f_82479_ * 3.5, y + 1.0, z + look.f_82481_ * 3.5,
				3, 0.2, 0.1, 0.2, 0.0);
			sl.m_8767_(horizSlashBlack, x + look.f_82479_ * 4.0, y + 0.95, z + look.f_82481_ * 4.0,
				2, 0.15, 0.08, 0.15, 0.0);
			sl.m_8767_(ParticleTypes.f_123766_,
				x + look.f_82479_ * 2.5, y + 0.95, z + look.f_82481_ * 2.5,
				2, 0.12, 0.04, 0.12, 0.0);
			sl.m_8767_(ParticleTypes.f_123797_,
				x + look.f_82479_ * 3.0, y + 1.0, z + look.f_82481_ * 3.0,
				12, 0.35, 0.3, 0.35, 0.1);

			// Hit particles with sukuna_slash + particle_dismantle_itadori
			for (LivingEntity hitTarget : hitList) {
				// Uses the same list that was damaged, placing particles one block above each
				// target's position.
				sl.m_8767_(sukunaSlash,
					hitTarget.m_20185_(), hitTarget.m_20186_() + 1.0, hitTarget.m_20189_(),
					3, 0.15, 0.2, 0.15, 0.0);
				sl.m_8767_(dismantleItadori,
					hitTarget.m_20185_(), hitTarget.m_20186_() + 1.0, hitTarget.m_20189_(),
					2, 0.1, 0.15, 0.1, 0.02);
				sl.m_8767_(ParticleTypes.f_123766_,
					hitTarget.m_20185_(), hitTarget.m_20186_() + 0.95, hitTarget.m_20189_(),
					1, 0.08, 0.03, 0.08, 0.0);
				
			}
		}
	}

	/**
	 * Stage 2 — Wide slash in the widest forward cone (~10 blocks).
	 * Damage scales with how closely a target lines up with the look direction.
	 * Longest cooldown, most intense particles.
	 */
	private static void executeStage2(Level level, double x, double y, double z, LivingEntity shooter,
			Vec3 center, Vec3 look, DamageSource source, float extMulti) {

		// Power buffs
		shooter.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 24, 2, false, false));
		shooter.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20, 1, false, false));
		shooter.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 16, 1, false, false));
		// A fourth caster effect appears only in this stage, and the amplifiers rise to 2 and 1 on
		// the others.
		shooter.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 10, 0, false, false));

		// Sync cooldown
		shooter.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100, 0, false, false));
		shooter.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 30, 0, false, false));
		// The longest cooldown: 100 ticks blocks any stage for five seconds, while the combat
		// effect lasts 30.
		shooter.getPersistentData().m_128347_("COOLDOWN_TICKS", 100.0);

		// Play combo animation
		JJKURAnimHelper.playAnimation(level, shooter, -8.0);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.DISMANTLE.get(),
				SoundSource.PLAYERS, 1.8f, 0.7f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.SLASH2.get(),
				SoundSource.PLAYERS, 1.3f, 0.8f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11913_,
				SoundSource.PLAYERS, 0.7f, 0.85f);
		level.m_6263_(null, x, y, z, SoundEvents.f_12313_,
				SoundSource.PLAYERS, 1.2f, 0.7f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.SUKUNAWAKEN1.get(),
				SoundSource.PLAYERS, 0.8f, 0.9f);

		// Area damage — widest cone
		List<LivingEntity> hitList = level.m_6443_(LivingEntity.class,
				new AABB(center, center).m_82377_(10.0, 4.0, 10.0),
				target -> target != shooter && TechniqueVectorHelper.forwardDot(look, center, target) > 0.20);
		// The box is 10 by 4 by 10, and the cutoff of 0.20 is the loosest, so the widest spread of
		// targets is hit once each with banded damage.
		for (LivingEntity hitTarget : hitList) {
			// The score is computed again per target because the filter above kept only a pass or
			// fail.
			double dot = TechniqueVectorHelper.forwardDot(look, center, hitTarget);
			// Example: a score of 0.8 gives 38, 0.6 gives 28, and 0.3 gives 18. Scores of exactly
			// 0.75 or 0.5 fall into the lower band.
			float baseDmg = dot > 0.75 ? 38f : dot > 0.5 ? 28f : 18f; // more damage closer to the look direction
			float scaledDamage = baseDmg;
			double damageMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.sukuna_dismantle");
			if (damageMultiplier > 0.0 && damageMultiplier != 1.0) {
				scaledDamage = (float) (scaledDamage * damageMultiplier);
			}
			// Domain scaling comes last, after the config step: 38 with a multiplier of 2 gives
			// 76, and 95 with a domain.
			float damage = scaledDamage * extMulti;
			
			hitTarget.f_19802_ = 0;
			hitTarget.m_6469_(source, damage);
			// Four target effects, including one with amplifier 2 for 30 ticks. The push is the
			// strongest of the three stages: 0.55 of look's x and z and 0.22 upward.
			hitTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
			hitTarget.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 24, 1, false, false));
			hitTarget.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 16, 0, false, false));
			hitTarget.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 20, 0, false, false));
			hitTarget.m_20334_(look.f_82479_ * 0.55, 0.22, look.f_82481_ * 0.55);
			hitTarget.f_19864_ = true;
		}

		// VFX — most intense. Forward lines, cone arc, particle rain with sukuna_slash + particle_dismantle_itadori.
		if (level instanceof ServerLevel sl) {
			SimpleParticleType sukunaSlash = JujutsucraftaddonModParticleTypes.SUKUNA_SLASH.get();
			SimpleParticleType horizSlash = JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get();
			SimpleParticleType horizSlashBlack = JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_BLACK.get();
			SimpleParticleType slash = JujutsucraftaddonModParticleTypes.SLASH.get();
			SimpleParticleType dismantleItadori = JujutsucraftModParticleTypes.PARTICLE_DISMANTLE_ITADORI.get();
			SimpleParticleType cursePowerBlue = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
			
			// Curse aura pulse at caster
			sl.m_8767_(cursePowerBlue, x, y + 1.2, z, 8, 0.35, 0.4, 0.35, 0.06);

			// Forward slash lines — dense, long
			for (int i = 1; i <= 12; i++) {
				// Twelve points 0.9 apart reach 10.8 blocks. Black slashes cover the first 8, up
				// to 7.2 blocks, and dismantle particles fall on points 3, 6, 9 and 12.
				sl.m_8767_(sukunaSlash,
					x + look.f_82479_ * i * 0.9, y + 1.0, z + look.f_82481_ * i * 0.9,
					1, 0.03, 0.03, 0.03, 0.0);
				
				if (i <= 8) {
					sl.m_8767_(horizSlashBlack,
						x + look.f_82479_ * i * 0.9, y + 0.95, z + look.f_82481_ * i * 0.9,
						1, 0.05, 0.05, 0.05, 0.0);
				}
				
				if (i % 3 == 0) {
					sl.m_8767_(dismantleItadori,
						x + look.f_82479_ * i * 0.9, y + 1.0, z + look.f_82481_ * i * 0.9,
						1, 0.06, 0.06, 0.06, 0.02);
				}
			}

			// Horizontal ground scratches — cone arc
			double lookAngle = Math.atan2(look.f_82481_, look.f_82479_);
			// lookAngle is the heading of look in the x-z plane. Ten rays start 45 degrees (pi/4)
			// to one side and step 10 degrees (pi/18) each, so i=0 is -45 and i=9 is +45 degrees
			// around the facing.
			for (int i = 0; i < 10; i++) {
				double a = lookAngle - 0.7853981633974483 + i * 0.17453292519943295; // ±45° arc
				// Each ray gets points at radii 3, 6 and 9, making 30 slash points across the arc.
				for (int r = 3; r <= 9; r += 3) {
					sl.m_8767_(sukunaSlash,
						x + Math.cos(a) * r, y + 1.0, z + Math.sin(a) * r,
						1, 0.04, 0.04, 0.04, 0.0);
				}
				
				// Rays 0, 3, 6 and 9 also get a dismantle particle at radius 6.
				if (i % 3 == 0) {
					sl.m_8767_(dismantleItadori,
						x + Math.cos(a) * 6.0, y + 1.0, z + Math.sin(a) * 6.0,
						1, 0.05, 0.05, 0.05, 0.02);
				}
			}

			// Burst at caster and impact center
			sl.m_8767_(ParticleTypes.f_123747_,
				x, y + 0.95, z, 2, 0.1, 0.1, 0.1, 0.0);
			// The impact bursts are centred 5 blocks out along look, near the middle of the
			// 10-block reach.
			sl.m_8767_(ParticleTypes.f_123812_,
				x + look.f_82479_ * 5.0, y + 0.5, z + look.f_82481_ * 5.0, 1, 0.15, 0.1, 0.15, 0.0);
			sl.m_8767_(horizSlash, x + look.f_82479_ * 5.0, y + 1.0, z + look.f_82481_ * 5.0,
				4, 0.3, 0.15, 0.3, 0.0);
			sl.m_8767_(slash, x + look.f_82479_ * 4.0, y + 1.0, z + look.f_82481_ * 4.0,
				3, 0.2, 0.1, 0.2, 0.0);
			sl.m_8767_(ParticleTypes.f_123766_,
				x + look.f_82479_ * 3.0, y + 0.95, z + look.f_82481_ * 3.0,
				3, 0.2, 0.05, 0.2, 0.0);
			sl.m_8767_(ParticleTypes.f_123797_,
				x + look.f_82479_ * 5.0, y + 1.0, z + look.f_82481_ * 5.0,
				20, 0.5, 0.4, 0.5, 0.12);
			sl.m_8767_(ParticleTypes.f_123755_,
				x + look.f_82479_ * 5.0, y + 0.3, z + look.f_82481_ * 5.0,
				8, 0.6, 0.2, 0.6, 0.02);

			// Hit particles — maximum impact
			for (LivingEntity hitTarget : hitList) {
				// Per-target particles use more slash particles (5) than stage 1 and add black
				// slashes plus a burst at each target.
				sl.m_8767_(sukunaSlash,
					hitTarget.m_20185_(), hitTarget.m_20186_() + 1.0, hitTarget.m_20189_(),
					5, 0.2, 0.25, 0.2, 0.0);
				sl.m_8767_(horizSlashBlack,
					hitTarget.m_20185_(), hitTarget.m_20186_() + 0.95, hitTarget.m_20189_(),
					3, 0.15, 0.1, 0.15, 0.0);
				sl.m_8767_(ParticleTypes.f_123766_,
					hitTarget.m_20185_(), hitTarget.m_20186_() + 0.95, hitTarget.m_20189_(),
					2, 0.12, 0.04, 0.12, 0.0);
				sl.m_8767_(ParticleTypes.f_123747_,
					hitTarget.m_20185_(), hitTarget.m_20186_() + 0.95, hitTarget.m_20189_(),
					1, 0.04, 0.04, 0.04, 0.0);
			}
		}

	}
}
