/*
 * Runs one step of a five-step melee barrage on each call, keeping the step number in the caster's
 * persistent data under NBT_KEY. Steps 0 to 3 advance the counter, hit every living entity in a
 * forward cone around the caster, and play sounds and particles that grow with the step. Step 4
 * deals heavier hits graded by how directly each target is in front, can break blocks in a disc
 * ahead, and sets the counter to -1. A call that finds -1 only resets it to 0, so the next barrage
 * starts one call later. Step 0 must first pass NanamiExtensionTechniqueHelper.beginTechnique, or
 * the barrage ends at once.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.NanamiExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Nanami's Collapse Barrage: a series of forward-cone hits followed by a finisher.
 * NBT tick states:
 *   tick 0-3 = hits 1-4
 *   tick 4   = finisher
 *   tick -1  = reset to 0 on the next call
 */
public class NanamiCollapseBarrageProcedure {

	/**
	 * Values 0 to 4 pick the step to run; -1 marks a finished or refused barrage.
	 */
	private static final String NBT_KEY = "nanami_barrage_tick";

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Returns without touching the counter when the caster isn't living, the world isn't a
		// Level, or m_5776_ is true, so such calls never advance the barrage.
		if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_())
			return;

		int tick = entity.getPersistentData().m_128451_(NBT_KEY);

		// The -1 left by the finisher or by a refused start is used up here: this call only resets
		// the counter to 0 and does no hit, sound or effect.
		if (tick < 0) {
			entity.getPersistentData().m_128405_(NBT_KEY, 0);
			return;
		}

		// The origin is 1 block above the given position; both the target box and the forward-dot
		// test measure from it.
		Vec3 origin = new Vec3(x, y + 1.0, z);
		Vec3 look = TechniqueVectorHelper.forward(caster);
		// Targets are gathered once, before the step is chosen, so the finisher and the regular
		// hits use the same list: living entities other than the caster in a box reaching 7 blocks
		// from the origin on each axis, with forwardDot above 0.15.
		List<LivingEntity> nearby = level
				.m_6443_(LivingEntity.class, new AABB(origin, origin).m_82400_(7.0),
						e -> e != caster && TechniqueVectorHelper.forwardDot(look, origin, e) > 0.15);
		// Player casters and other living casters get their damage source from different factory
		// methods on the same damage-source object.
		DamageSource ds = entity instanceof Player p
				? level.m_269111_().m_269075_(p)
				: level.m_269111_().m_269333_(caster);

		// Both effects last only 10 ticks but are reapplied on every step, the finisher included.
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 3, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 1, false, false));

		// Start technique on tick 0
		if (tick == 0) {
			// If beginTechnique refuses, the counter becomes -1, so the next call resets to 0
			// instead of retrying this start.
			if (!NanamiExtensionTechniqueHelper.beginTechnique(world, caster, 140, 30, "Collapse Barrage")) {
				entity.getPersistentData().m_128405_(NBT_KEY, -1);
				return;
			}
			// On step 0 this animation plays in addition to the parity-based animation further
			// down, because execution continues into the regular-hit code.
			JJKURAnimHelper.playAnimation(world, caster, -5.0); // first hit
		}

		// ── FINAL HIT (tick 4) ──
		if (tick >= 4) {
			// Any stored value of 4 or more lands here; setting -1 first makes the next call a
			// reset. The "skill" value is cleared and the CURSED_TECHNIQUE effect removed as well.
			entity.getPersistentData().m_128405_(NBT_KEY, -1);
			entity.getPersistentData().m_128347_("skill", 0);
			caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

			JJKURAnimHelper.playAnimation(world, caster, -4.0); // finisher

			level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMIBARRAGE.get(),
					SoundSource.PLAYERS, 1.55F, 0.85F);
			level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMIBREAK.get(),
					SoundSource.PLAYERS, 1.5F, 0.65F);
			level.m_6263_(null, x, y, z, SoundEvents.f_12313_,
					SoundSource.PLAYERS, 1.5F, 0.70F);
			level.m_6263_(null, x, y, z, SoundEvents.f_11913_,
					SoundSource.PLAYERS, 0.8F, 0.8F);

			// The impact point lies 3.5 blocks along the look vector from the raised origin; block
			// breaking and the ground particles centre on it.
			Vec3 bigAreaCenter = origin.m_82549_(look.m_82490_(3.5));

			// Blocks break only on a ServerLevel and only when the f_46132_ game rule is true.
			if (level instanceof ServerLevel && level.m_46469_().m_46207_(GameRules.f_46132_)) {
                int radius = 3;
                for (int ox = -radius; ox <= radius; ox++) {
                    for (int oz = -radius; oz <= radius; oz++) {
                        // Keeps columns with ox²+oz² at most 9, e.g. (3,0) passes at 9 but (2,3)
                        // fails at 13. That leaves 29 columns, each three blocks high around the
                        // given y rather than the raised origin.
                        if (ox * ox + oz * oz <= radius * radius) {
                            for (int oy = -1; oy <= 1; oy++) {
                                BlockPos pos = new BlockPos(
                                        (int) Math.floor(bigAreaCenter.f_82479_) + ox, (int) Math.floor(y) + oy, (int) Math.floor(bigAreaCenter.f_82481_) + oz);
                                BlockState state = level.m_8055_(pos);
                                float hardness = state.m_60800_(level, pos);
                                // Skips blocks for which m_60795_ is true, and blocks whose
                                // hardness is negative or 50 and above.
                                if (!state.m_60795_() && hardness >= 0 && hardness < 50.0F) {
                                    level.m_46961_(pos, true);
                                }
                            }
                        }
                    }
                }
            }

			// The config multiplier applies only when it is positive and not 1, so a zero or
			// negative value leaves the base damage unchanged.
			double _nmRatiMult = ServerConfigRegistry.getDouble("Damage Multipliers.nanami_ratio");
			for (LivingEntity target : nearby) {
				double dot = TechniqueVectorHelper.forwardDot(look, origin, target);
				// Damage depends on the forward dot: 0.8 gives 28, 0.5 gives 22, 0.3 gives 16.
				// With a ratio of 1.5, the 28 becomes 42.
				float dmg = dot > 0.75 ? 28.0F : dot > 0.45 ? 22.0F : 16.0F;
				if (_nmRatiMult > 0.0 && _nmRatiMult != 1.0)
					dmg *= _nmRatiMult;
				target.f_19802_ = 0;
				target.m_6469_(ds, dmg);
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 44, 2, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 36, 1, false, false));
				target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 24, 0, false, false));
				// The 0.70 threshold sits below the 0.75 damage band, so a target at dot 0.72 gets
				// this effect but only 22 damage.
				if (dot > 0.70)
					target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 16, 0, false, false));
				// Target motion is set from the look vector's horizontal parts times 0.55, with a
				// fixed 0.28 upward.
				target.m_20334_(look.f_82479_ * 0.55, 0.28, look.f_82481_ * 0.55);
				target.f_19864_ = true;
			}

			if (level instanceof ServerLevel sl) {
				SimpleParticleType pCore = JujutsucraftModParticleTypes.PARTICLE_NANAMI_2.get();
				SimpleParticleType pFlame = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
				sl.m_8767_(ParticleTypes.f_123812_, bigAreaCenter.f_82479_, bigAreaCenter.f_82480_ - 0.5, bigAreaCenter.f_82481_,
						2, 0.2, 0.1, 0.2, 0.0);
				sl.m_8767_(ParticleTypes.f_123755_, bigAreaCenter.f_82479_, bigAreaCenter.f_82480_, bigAreaCenter.f_82481_,
						20, 1.5, 0.3, 1.5, 0.03);
				sl.m_8767_(ParticleTypes.f_123796_, bigAreaCenter.f_82479_, bigAreaCenter.f_82480_ + 0.5, bigAreaCenter.f_82481_,
						12, 1.0, 0.4, 1.0, 0.02);
				// Three rings of radius 2, 4 and 6, with 10, 16 and 22 particles, each ring 0.15
				// higher than the one inside it.
				double[] rr = { 2.0, 4.0, 6.0 };
				int[] numP = { 10, 16, 22 };
				for (int ring = 0; ring < 3; ring++) {
					for (int i = 0; i < numP[ring]; i++) {
						double angle = Math.PI * 2 * i / numP[ring];
						sl.m_8767_(ParticleTypes.f_123797_,
								bigAreaCenter.f_82479_ + Math.cos(angle) * rr[ring], y + 0.5 + ring * 0.15,
								bigAreaCenter.f_82481_ + Math.sin(angle) * rr[ring],
								1, 0.06, 0.08, 0.06, 0.07);
					}
				}
				// Seven spokes of four points each, 1.5 blocks apart, so each spoke reaches 6
				// blocks from the impact point.
				int spokes = 7;
				for (int s = 0; s < spokes; s++) {
					double angle = Math.PI * 2 * s / spokes;
					for (int step = 1; step <= 4; step++) {
						sl.m_8767_(ParticleTypes.f_123809_,
								bigAreaCenter.f_82479_ + Math.cos(angle) * step * 1.5, y + 1.0,
								bigAreaCenter.f_82481_ + Math.sin(angle) * step * 1.5,
								1, 0.03, 0.04, 0.03, 0.02);
					}
				}
				for (int i = 0; i < 12; i++) {
					double angle = Math.PI * 2 * i / 12.0;
					sl.m_8767_(ParticleTypes.f_123745_,
							bigAreaCenter.f_82479_ + Math.cos(angle) * 2.0, y + 0.6,
							bigAreaCenter.f_82481_ + Math.sin(angle) * 2.0,
							1, 0.03, 0.12, 0.03, 0.03);
				}
				// Shockwave at the impact point
				sl.m_8767_(ParticleTypes.f_123747_, bigAreaCenter.f_82479_, y + 0.8, bigAreaCenter.f_82481_,
						2, 0.1, 0.1, 0.1, 0.0);
				// Each target gets six rays of five points 0.3 apart, reaching 1.5 blocks out at
				// chest height.
				for (LivingEntity target : nearby) {
					sl.m_8767_(pCore, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							4, 0.15, 0.2, 0.15, 0.03);
					sl.m_8767_(pFlame, target.m_20185_(), target.m_20186_() + 1.1, target.m_20189_(),
							5, 0.2, 0.25, 0.2, 0.04);
					for (int s = 0; s < 6; s++) {
						double angle = Math.PI * 2 * s / 6.0;
						for (int l = 1; l <= 5; l++) {
							sl.m_8767_(ParticleTypes.f_123808_,
									target.m_20185_() + Math.cos(angle) * (l * 0.3),
									target.m_20186_() + 1.0,
									target.m_20189_() + Math.sin(angle) * (l * 0.3),
									1, 0.02, 0.02, 0.02, 0.0);
						}
					}
					sl.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 0.95, target.m_20189_(),
							6, 0.4, 0.08, 0.4, 0.0);
					sl.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							28, 0.45, 0.5, 0.45, 0.15);
					sl.m_8767_(ParticleTypes.f_123747_, target.m_20185_(), target.m_20186_() + 0.95, target.m_20189_(),
							1, 0.04, 0.04, 0.04, 0.0);
				}
			}
			// Returning here keeps the finisher from also running the regular-hit code below.
			return;
		}

		// ── INTERMEDIATE HITS (tick 0-3) ──
		entity.getPersistentData().m_128405_(NBT_KEY, tick + 1);

		// The second animation value alternates with the step: steps 0 and 2 use 0.0, steps 1 and
		// 3 use 1.0.
		if (tick % 2 == 0) {
			JJKURAnimHelper.playAnimation(world, caster, -5.0, 0.0);
		} else {
			JJKURAnimHelper.playAnimation(world, caster, -5.0, 1.0);
		}

		// Volume and pitch rise with the step; at step 3 this sound plays at volume 1.3 and pitch
		// 1.07.
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMIBARRAGE.get(),
				SoundSource.PLAYERS, 1.0F + tick * 0.1F, 0.95F + tick * 0.04F);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.NANAMISLASH.get(),
				SoundSource.PLAYERS, 1.1F, 1.0F + tick * 0.06F);
		level.m_6263_(null, x, y, z, SoundEvents.f_12317_,
				SoundSource.PLAYERS, 0.6F + tick * 0.1F, 0.9F + tick * 0.05F);

		double _nmRatiMultBarrage = ServerConfigRegistry.getDouble("Damage Multipliers.nanami_ratio");
		for (LivingEntity target : nearby) {
			// Regular hits do 7, 9, 11 and 14 damage for steps 0 to 3, 41 in total before the
			// multiplier, and unlike the finisher they ignore the forward dot.
			float hitDmg = tick == 0 ? 7.0F : tick == 1 ? 9.0F : tick == 2 ? 11.0F : 14.0F;
			if (_nmRatiMultBarrage > 0.0 && _nmRatiMultBarrage != 1.0)
				hitDmg *= _nmRatiMultBarrage;
			target.f_19802_ = 0;
			target.m_6469_(ds, hitDmg);
			// The upward push grows from 0.12 at step 0 to 0.195 at step 3.
			target.m_20334_(look.f_82479_ * 0.22, 0.12 + tick * 0.025, look.f_82481_ * 0.22);
			if (tick >= 2)
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 14, 0, false, false));
			target.f_19864_ = true;
		}

		if (level instanceof ServerLevel sl) {
			SimpleParticleType pCore = JujutsucraftModParticleTypes.PARTICLE_NANAMI_2.get();
			SimpleParticleType pFlame = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();

			// Wave slash arc in front of caster
			Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
			// The arc widens and gains points with each step: step 0 has 5 points across ±0.8
			// blocks, step 3 has 11 across ±2.0. It sits 2.0 to 3.5 blocks ahead of the given x
			// and z.
			double waveW = 0.8 + tick * 0.4;
			int wavePts = 5 + tick * 2;
			for (int i = 0; i < wavePts; i++) {
				// This maps i from -1 to 1 across the arc; wavePts is always at least 5, so the
				// divisor is never zero.
				double spread = ((double) i / (wavePts - 1) - 0.5) * 2;
				double wx = x + look.f_82479_ * (2.0 + tick * 0.5) + right.f_82479_ * spread * waveW;
				double wz = z + look.f_82481_ * (2.0 + tick * 0.5) + right.f_82481_ * spread * waveW;
				sl.m_8767_(ParticleTypes.f_123766_, wx, y + 0.95, wz,
						1, 0.05, 0.03, 0.05, 0.0);
			}

			// Slash trail on each target
			for (LivingEntity target : nearby) {
				// Horizontal slash cuts
				sl.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 0.95, target.m_20189_(),
						2 + tick, 0.16 + tick * 0.05, 0.04, 0.16 + tick * 0.05, 0.0);

				// Central impact blast
				sl.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
						8 + tick * 4, 0.28 + tick * 0.05, 0.35 + tick * 0.05, 0.28 + tick * 0.05, 0.08 + tick * 0.02);

				sl.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
						3 + tick, 0.14, 0.18, 0.14, 0.02);
				sl.m_8767_(ParticleTypes.f_123745_, target.m_20185_(), target.m_20186_() + 0.8, target.m_20189_(),
						tick + 1, 0.12 + tick * 0.04, 0.2 + tick * 0.04, 0.12 + tick * 0.04, 0.025);

				// From step 2 on, each target also gets rays: 6 rays of 5 points at step 2 and 7
				// rays of 6 points at step 3, spaced 0.25 apart.
				if (tick >= 2) {
					int flC = 4 + tick;
					for (int s = 0; s < flC; s++) {
						double a = Math.PI * 2 * s / flC;
						for (int l = 1; l <= 3 + tick; l++) {
							sl.m_8767_(ParticleTypes.f_123808_, target.m_20185_() + Math.cos(a) * (l * 0.25),
									target.m_20186_() + 1.0, target.m_20189_() + Math.sin(a) * (l * 0.25), 1,
									0.02, 0.02, 0.02, 0.0);
						}
					}
					// The count 2+(tick-2) equals the step itself: 2 particles at step 2, 3 at
					// step 3.
					sl.m_8767_(pCore, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							2 + (tick - 2), 0.12, 0.18, 0.12, 0.03);
					sl.m_8767_(pFlame, target.m_20185_(), target.m_20186_() + 1.1, target.m_20189_(),
							1 + (tick - 2), 0.10, 0.15, 0.10, 0.02);
				}
			}
		}
	}
}
