/*
 * Resolves an area technique centred five blocks ahead of a living caster at ground height. After
 * TsukumoExtensionTechniqueHelper.beginTechnique agrees, it calls consumeCE, buffs the caster, may
 * break blocks in a disc around the centre, then damages every other living entity in a wide box,
 * with effects and a m_20334_ call aimed at the centre. A charge ratio clamped to 0.25–1 scales
 * cost, damage, block radius and those m_20334_ values, while STAR_RAGE and a server config factor
 * also scale damage. The skill reset runs before the permission check, and particles run only on a
 * ServerLevel.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class TsukumoGravitationalCollapseProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Fixed charge of 0.45: the cost is 160 + 54 = 214 and near-tier damage is 32 + 10.8 =
		// 42.8 before multipliers.
		executeCharged(world, x, y, z, entity, 0.45D);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		if (!(entity instanceof LivingEntity) || !(world instanceof Level level) || level.m_5776_()) return;
		LivingEntity caster = (LivingEntity) entity;
		chargeRatio = Math.max(0.25D, Math.min(1.0D, chargeRatio));
		MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		// The multiplier is 1 + (m_19564_ value + 1) × 0.08, capped at 2, and 1 without the
		// effect.
		double srMult = srEffect != null ? Math.min(2.0D, 1.0D + (srEffect.m_19564_() + 1) * 0.08D) : 1.0D;

		// This reset and the effect removal apply even if beginTechnique refuses below.
		entity.getPersistentData().m_128347_("skill", 0);
		caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		Vec3 forward = TechniqueVectorHelper.forward(caster);
		// The centre sits five times forward's x and z away from the given position; forward's y
		// part is not used.
		double cx = x + forward.f_82479_ * 5.0D;
		double cz = z + forward.f_82481_ * 5.0D;
		double groundY = y;
		// On a ServerLevel the centre's height comes from the WORLD_SURFACE heightmap at its
		// column; otherwise groundY keeps the given y. Block breaking, the damage box and the
		// particles all use this height.
		if (level instanceof ServerLevel) {
			BlockPos surfacePos = level.m_5452_(Heightmap.Types.WORLD_SURFACE, new BlockPos((int) Math.floor(cx), 0, (int) Math.floor(cz)));
			groundY = surfacePos.m_123342_();
		}
		Vec3 center = new Vec3(cx, groundY, cz);

		// When false is returned nothing else happens: no consumeCE, buffs, sound, block breaking
		// or damage. At charge 0.45 the integer arguments are 200 + 36 = 236 and 38 + round(5.4) =
		// 43.
		if (!TsukumoExtensionTechniqueHelper.beginTechnique(world, caster, 200 + (int) Math.round(80.0D * chargeRatio), 38 + (int) Math.round(12.0D * chargeRatio), "Gravitational Collapse"))
			return;
		// Called only after permission, costing 190 at minimum charge and 280 at full.
		TsukumoExtensionTechniqueHelper.consumeCE(caster, 160.0D + 120.0D * chargeRatio);
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 50, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 34, 2, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 26, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 26, 0, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 12, 0, false, false));

		JJKURAnimHelper.playAnimation(world, caster, -4.0D);

		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.INFINITEMASS.get(), SoundSource.PLAYERS, 2.2f, 0.35f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11860_, SoundSource.PLAYERS, 1.3f, 0.5f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.PURPLEXPLODE.get(), SoundSource.PLAYERS, 0.9f, 0.7f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.TSUKUMOGROUND.get(), SoundSource.PLAYERS, 1.2f, 0.35f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.5f, 0.5f);
		// Optional sound from the base mod, played only if registered
		SoundEvent electricShock = ForgeRegistries.SOUND_EVENTS.getValue(
				new ResourceLocation("jujutsucraft", "electric_shock"));
		if (electricShock != null)
			level.m_6263_(null, x, y, z, electricShock, SoundSource.PLAYERS, 1.8f, 0.55f);
		// Break breakable blocks in a disc around the collapse point when the game rule allows it
		if (level instanceof ServerLevel serverLevelForBlocks && level.m_46469_().m_46207_(GameRules.f_46132_)) {
			// Math.round rounds 0.5 up, so minimum charge gives 5 + round(0.5) = 6. A charge of
			// 0.45 also gives 6, and full charge gives 7.
			int destroyRadius = 5 + (int) Math.round(2.0D * chargeRatio);
			for (int bx = -destroyRadius; bx <= destroyRadius; bx++) {
				for (int bz = -destroyRadius; bz <= destroyRadius; bz++) {
					// Only columns inside the circle are kept: with radius 6, offset (4, 4) gives
					// 32 ≤ 36 and stays, while (5, 4) gives 41 and is skipped.
					if (bx * bx + bz * bz > destroyRadius * destroyRadius)
						continue;
					for (int by = -2; by <= 1; by++) {
						BlockPos bp = new BlockPos((int) Math.floor(center.f_82479_) + bx, (int) groundY + by, (int) Math.floor(center.f_82481_) + bz);
						BlockState bs = level.m_8055_(bp);
						float destroySpeed = bs.m_60800_(level, bp);
						// A block is broken only when the m_60795_ check is false and m_60800_ is
						// at least 0 and below 50. Negative values, and values of 50 or more,
						// leave the block in place.
						if (!bs.m_60795_() && destroySpeed >= 0.0F && destroySpeed < 50.0F)
							level.m_46961_(bp, true);
					}
				}
			}
		}

		DamageSource source = entity instanceof Player player
				? level.m_269111_().m_269075_(player)
				: level.m_269111_().m_269333_(caster);

		// The box comes from m_82377_(13, 6, 13) around the centre. Every LivingEntity in it
		// except the caster is hit, with no facing check.
		List<LivingEntity> targets = level.m_6443_(
				LivingEntity.class,
				new AABB(center, center).m_82377_(13.0D, 6.0D, 13.0D),
				candidate -> candidate != caster
		);
		for (LivingEntity target : targets) {
			Vec3 delta = center.m_82546_(target.m_20182_());
			// delta points from the target to the centre, and its length, floored at 0.8, decides
			// the damage tier below.
			double distance = Math.max(0.8D, delta.m_82553_());
			Vec3 dir = TechniqueVectorHelper.normalizeOrFallback(delta, caster.m_20182_().m_82546_(center));
			// Targets nearer than 4 take the high tier: at charge 0.45 that is 42.8, against 30.1
			// farther out. With a star rage value of 2 these become 53.07 and 37.32.
			float damage = distance < 4.0D
					? (float) ((32.0D + 24.0D * chargeRatio) * srMult)
					: (float) ((22.0D + 18.0D * chargeRatio) * srMult);
			{
				// This reads the tsukumo_charge key, and the factor applies only when it is
				// positive and not 1.
				double dMult = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge");
				if (dMult > 0 && dMult != 1.0D) damage = (float) (damage * dMult);
			}
			target.f_19802_ = 0;
			target.m_6469_(source, damage);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 44, 3, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 36, 1, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 26, 0, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 20, 0, false, false));
			// The x and z values follow dir scaled by 1.5 + 1.1 × charge (1.995 at 0.45). The y
			// value is negative, from −0.6375 at minimum charge to −0.9 at full.
			target.m_20334_(dir.f_82479_ * (1.5D + 1.1D * chargeRatio), -(0.55D + 0.35D * chargeRatio), dir.f_82481_ * (1.5D + 1.1D * chargeRatio));
			target.f_19864_ = true;
			if (level instanceof ServerLevel serverLevelTarget) {
				// Ring around each hit target
				SimpleParticleType cursePowerBlue = (SimpleParticleType) JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
				for (int i = 0; i < 8; i++) {
					double a = (Math.PI * 2.0D) * i / 8.0D;
					serverLevelTarget.m_8767_(ParticleTypes.f_123799_,
							target.m_20185_() + Math.cos(a) * 0.5D, target.m_20186_() + 0.90D, target.m_20189_() + Math.sin(a) * 0.5D,
							1, 0.05D, 0.08D, 0.05D, 0.02D);
				}
				// Blue curse energy compressing
				serverLevelTarget.m_8767_(cursePowerBlue, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(),
						6, 0.25D, 0.35D, 0.25D, 0.04D);
			}
		}

		if (level instanceof ServerLevel serverLevel) {
			serverLevel.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.40D, center.f_82481_, 5, 0.20D, 0.10D, 0.20D, 0.0D);
			serverLevel.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.85D, center.f_82481_, 2, 0.20D, 0.20D, 0.20D, 0.0D);
			// Pillar column rising from center
			for (int h = 0; h < 12; h++) {
				// The 12 points are spaced 4/11 apart, so the column runs from the centre up to
				// exactly 4 above it.
				serverLevel.m_8767_(ParticleTypes.f_123810_,
						center.f_82479_, center.f_82480_ + h * 0.36363636363636365D, center.f_82481_,
						1, 0.02D, 0.0D, 0.02D, 0.01D);
			}
			// Spread at the base of the center
			serverLevel.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 0.4D, center.f_82481_, 35, 2.0D, 0.3D, 2.0D, 0.03D);
			// Multi-layer ground ring
			double[] ringRadii = {10.0D, 7.5D, 5.0D, 2.5D};
			// The three arrays are read by the same index: ring 0 is 28 points at radius 10 and
			// height 0.15, and ring 3 is 10 points at radius 2.5 and height 0.7, for 76 points in
			// all.
			int[] ringPoints = {28, 22, 16, 10};
			double[] ringHeights = {0.15D, 0.30D, 0.50D, 0.70D};
			for (int ring = 0; ring < 4; ring++) {
				for (int i = 0; i < ringPoints[ring]; i++) {
					double angle = (Math.PI * 2.0D) * i / ringPoints[ring];
					serverLevel.m_8767_(ParticleTypes.f_123799_,
							center.f_82479_ + Math.cos(angle) * ringRadii[ring],
							center.f_82480_ + ringHeights[ring],
							center.f_82481_ + Math.sin(angle) * ringRadii[ring],
							1, 0.04D, 0.05D, 0.04D, 0.02D);
				}
			}
			// Spiral arms running from the edge toward the center
			for (int spoke = 0; spoke < 8; spoke++) {
				double baseAngle = (Math.PI * 2.0D) * spoke / 8.0D;
				for (int step = 0; step < 6; step++) {
					// Each arm moves inward from radius 11 to 1 in steps of 2, turning 0.12
					// radians and rising 0.05 per step.
					double r = 11.0D - step * 2.0D;
					double a = baseAngle + step * 0.12D;
					serverLevel.m_8767_(ParticleTypes.f_123799_,
							center.f_82479_ + Math.cos(a) * r,
							center.f_82480_ + 0.25D + step * 0.05D,
							center.f_82481_ + Math.sin(a) * r,
							1, 0.03D, 0.04D, 0.03D, 0.01D);
				}
			}
			// Inner ring near the center
			for (int i = 0; i < 12; i++) {
				double a = (Math.PI * 2.0D) * i / 12.0D;
				serverLevel.m_8767_(ParticleTypes.f_123745_,
						center.f_82479_ + Math.cos(a) * 2.5D, center.f_82480_ + 0.20D, center.f_82481_ + Math.sin(a) * 2.5D,
						1, 0.04D, 0.08D, 0.04D, 0.03D);
			}
			// Blue curse energy ring
			SimpleParticleType cursePowerBlue = (SimpleParticleType) JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
			for (int i = 0; i < 22; i++) {
				double a = (Math.PI * 2.0D) * i / 22.0D;
				serverLevel.m_8767_(cursePowerBlue,
						center.f_82479_ + Math.cos(a) * 7.0D, center.f_82480_ + 0.4D, center.f_82481_ + Math.sin(a) * 7.0D,
						1, 0.06D, 0.10D, 0.06D, 0.03D);
			}
			// Central blue burst
			serverLevel.m_8767_(cursePowerBlue, center.f_82479_, center.f_82480_ + 1.2D, center.f_82481_, 14, 0.5D, 0.6D, 0.5D, 0.07D);
		}
	}
}
