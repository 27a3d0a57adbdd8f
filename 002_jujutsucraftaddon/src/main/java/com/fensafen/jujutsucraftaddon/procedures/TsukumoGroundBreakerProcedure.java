/*
 * Resolves a charge ratio into a strike point ahead of the caster. It then runs four stages in
 * order: casting through the shared Tsukumo helper, an optional crater, a damage-and-pull pass
 * over nearby entities, and a particle display. Every size, cost, damage and duration grows
 * linearly with the clamped charge, and a Star Rage effect on the caster further scales damage and
 * pull. The cast stops early on a client-side level, for a caster that is not living, or when the
 * helper rejects the cast.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tsukumo Ground Breaker — a charged ground strike a few blocks ahead of the
 * caster. Breaks blocks in a disc around the impact (when the griefing rule
 * allows it), damages nearby foes, pulls them toward the impact with a small
 * lift and applies slowness, weakness and darkness. Costs CE.
 *
 * <p>Casting animation: {@code -4}.</p>
 */
public class TsukumoGroundBreakerProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// With the default charge of 0.35, the reach is 5.7 blocks, the crater radius is 5 and the
		// pull radius is 6.7.
		executeCharged(world, x, y, z, entity, 0.35);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		// Returns at once on the client side, so only the server breaks blocks, deals damage and
		// spawns particles.
		if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_()) {
			return;
		}

		// Clamps the charge to 0.25..1, so an input of 0 behaves as 0.25 and an input of 3 as 1.
		chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));
		// The skill reset and the effect removal happen before beginTechnique, so they still apply
		// when it refuses the cast.
		entity.getPersistentData().m_128347_("skill", 0.0D);
		// Clear the cursed technique effect
		caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		// Star Rage amplifier
		MobEffectInstance _srGb = caster.m_21124_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.STAR_RAGE.get());
		// Each amplifier level adds 0.08, so amplifier 0 gives 1.08 and amplifier 4 gives 1.4;
		// from amplifier 12 upward the factor is capped at 2.0.
		double _srFactorGb = _srGb != null ? Math.min(2.0, 1.0 + (_srGb.m_19564_() + 1) * 0.08) : 1.0;

		Vec3 center = new Vec3(x, y, z);
		Vec3 forward = TechniqueVectorHelper.forward(caster);
		// Reach runs from 5.5 blocks at minimum charge to 7 at full charge, measured from (x, y,
		// z) along the caster's forward vector.
		double reach = 5.0D + 2.0D * chargeRatio;
		Vec3 impactCenter = center.m_82549_(forward.m_82490_(reach));

		// When the helper refuses, nothing further runs, so no CE is spent and no blocks or
		// entities are touched.
		if (!TsukumoExtensionTechniqueHelper.beginTechnique(world, caster, 100 + (int) Math.round(40.0D * chargeRatio), 22 + (int) Math.round(8.0D * chargeRatio), "Ground Breaker")) {
			return;
		}
		// Costs 95 CE at charge 0.25 and 140 at full charge.
		TsukumoExtensionTechniqueHelper.consumeCE(caster, 80.0D + (60.0D * chargeRatio));
		// Caster briefly braced for the strike
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 26, 2, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 14, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 10, 0, false, false));
		JJKURAnimHelper.playAnimation(world, caster, -4.0);

		// Cast sounds
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.TSUKUMOGROUND.get(), SoundSource.PLAYERS, 1.7F, 0.50F);
		level.m_6263_(null, x, y, z, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.00F + (float) (0.30D * chargeRatio), 0.65F);
		level.m_6263_(null, x, y, z, SoundEvents.f_11860_, SoundSource.PLAYERS, 1.10F, 0.45F);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.INFINITEMASS.get(), SoundSource.PLAYERS, 1.50F, 0.40F);
		// Electric shock sound from the base mod, if registered
		SoundEvent electricImpact = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft", "electric_shock"));
		if (electricImpact != null) {
			level.m_6263_(null, x, y, z, electricImpact, SoundSource.PLAYERS, 1.40F, 0.55F);
		}

		// Crater: break breakable blocks in a disc around the impact
		if (level instanceof ServerLevel serverLevelBlocks && level.m_46469_().m_46207_(GameRules.f_46132_)) {
			// Math.round(2c) is 1 or 2 across the clamped range, so the radius is 5 below charge
			// 0.75 and 6 from 0.75 up.
			int craterRadius = 4 + (int) Math.round(2.0D * chargeRatio);
			for (int cx = -craterRadius; cx <= craterRadius; cx++) {
				for (int cz = -craterRadius; cz <= craterRadius; cz++) {
					// Skips columns outside the circle, so the corners of the square are left
					// intact.
					if ((cx * cx) + (cz * cz) > (craterRadius * craterRadius)) {
						continue;
					}
					for (int cy = -2; cy <= 1; cy++) {
						// The layers sit at the caster's y from -2 to +1, not at impactCenter's y,
						// so aiming up or down shifts the crater only horizontally.
						BlockPos pos = new BlockPos((int) Math.floor(impactCenter.f_82479_) + cx, (int) Math.floor(y) + cy, (int) Math.floor(impactCenter.f_82481_) + cz);
						BlockState state = level.m_8055_(pos);
						float hardness = state.m_60800_(level, pos);
						// Air is skipped, negative hardness marks unbreakable blocks, and the 50
						// cap leaves obsidian-strength blocks and harder ones standing.
						if (!state.m_60795_() && hardness >= 0.0F && hardness < 50.0F) {
							// Blocks are destroyed with drops enabled.
							level.m_46961_(pos, true);
						}
					}
				}
			}
		}

		// A player caster gets a player attack source; any other living caster gets a mob attack
		// source.
		DamageSource source = entity instanceof Player player ? level.m_269111_().m_269075_(player) : level.m_269111_().m_269333_(caster);
		double pullRadius = 6.0D + 2.0D * chargeRatio;
		// The search area is a box, not a sphere, so targets near its corners can be up to
		// pullRadius times √2 away horizontally.
		List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
				new AABB(impactCenter, impactCenter).m_82377_(pullRadius, 3.5D, pullRadius),
				candidate -> candidate != caster);
		for (LivingEntity target : targets) {
			Vec3 pull = impactCenter.m_82546_(target.m_20182_());
			// The 0.8 floor keeps a target standing on the impact point from producing a near-zero
			// distance.
			double dist = Math.max(0.8D, pull.m_82553_());
			// A target exactly at the impact has no direction toward it, so it is pushed opposite
			// the caster's facing instead.
			Vec3 inward = TechniqueVectorHelper.normalizeOrFallback(pull, forward.m_82490_(-1.0D));
			// At charge 0.35 with no Star Rage, a target closer than 3.5 takes 28.9 damage and one
			// farther out takes 18.8.
			float centerDmg = dist < 3.5D ? (float) ((24.0D + (14.0D * chargeRatio)) * _srFactorGb) : (float) ((16.0D + (8.0D * chargeRatio)) * _srFactorGb);
			// Server-configurable damage multiplier
			double _dmgMult = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge");
			// A multiplier of zero or below, or exactly 1, leaves the damage unchanged.
			if (_dmgMult > 0.0 && _dmgMult != 1.0) {
				centerDmg = (float) (centerDmg * _dmgMult);
			}
			// Reset invulnerability ticks so the hit always lands
			target.f_19802_ = 0;
			target.m_6469_(source, centerDmg);
			// The (int) casts truncate, so full charge gives durations of 60, 36 and 30 ticks.
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 44 + (int) (16.0D * chargeRatio), 3, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 26 + (int) (10.0D * chargeRatio), 1, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 22 + (int) (8.0D * chargeRatio), 0, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 18, 0, false, false));
			// Because of operator precedence, Star Rage scales only the charge part of the
			// horizontal speed: at charge 1 and factor 1.08 the speed is 1.8 + 1.08 = 2.88. Upward
			// speed shrinks with distance: at distance 0.8 and charge 1 it is 0.15 + 0.168 + 0.1 =
			// 0.418, capped at 0.45.
			target.m_20334_(inward.f_82479_ * (1.8D + (1.0D * chargeRatio) * _srFactorGb),
					Math.min(0.45D, 0.15D + ((5.0D - Math.min(dist, 5.0D)) * 0.04D) + (0.10D * chargeRatio)),
					inward.f_82481_ * (1.8D + (1.0D * chargeRatio) * _srFactorGb));
			// Flags the target so the new motion is sent to clients.
			target.f_19864_ = true;
			if (level instanceof ServerLevel serverLevelTarget) {
				net.minecraft.core.particles.SimpleParticleType _pBlueDark = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
				// Ring around the hit target
				for (int i = 0; i < 10; i++) {
					double a = (Math.PI * 2 * i) / 10.0;
					serverLevelTarget.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123799_, target.m_20185_() + Math.cos(a) * 0.55, target.m_20186_() + 0.9, target.m_20189_() + Math.sin(a) * 0.55, 1, 0.05D, 0.08D, 0.05D, 0.02D);
				}
				serverLevelTarget.m_8767_(_pBlueDark, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 6, 0.25D, 0.35D, 0.25D, 0.05D);
			}
		}

		if (level instanceof ServerLevel serverLevel) {
			net.minecraft.core.particles.SimpleParticleType _pBlueDarkG = JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();

			// Impact burst
			int hellFlash = 2 + (int) (chargeRatio * 2.0);
			serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123812_, impactCenter.f_82479_, impactCenter.f_82480_ + 0.3, impactCenter.f_82481_, hellFlash, 0.25D, 0.10D, 0.25D, 0.0D);
			// (int) chargeRatio is 1 only at full charge, so a second flash appears only then.
			serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123747_, impactCenter.f_82479_, impactCenter.f_82480_ + 0.8, impactCenter.f_82481_, 1 + (int) chargeRatio, 0.15D, 0.15D, 0.15D, 0.0D);
			// Vertical pillar above the impact
			int beamH = 10 + (int) (chargeRatio * 6.0);
			for (int h = 0; h < beamH; h++) {
				// Spacing is 4 / beamH, so the pillar is always about 4 blocks tall; a higher
				// charge only packs the 10 to 16 particles more densely.
				serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_, impactCenter.f_82479_, impactCenter.f_82480_ + h * (4.0 / beamH), impactCenter.f_82481_, 1, 0.02D, 0.0D, 0.02D, 0.01D);
			}
			// Wide spread around the impact
			serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123755_, impactCenter.f_82479_, impactCenter.f_82480_ + 0.30, impactCenter.f_82481_, 22 + (int) (chargeRatio * 12.0), 1.4 + chargeRatio, 0.40D, 1.4 + chargeRatio, 0.03D);

			// 8 crack rays radiating from the impact
			for (int dir = 0; dir < 8; dir++) {
				double angle = (Math.PI * 2 * dir) / 8.0;
				double dx = Math.cos(angle);
				double dz = Math.sin(angle);
				// Each ray has 4 to 7 steps, 1.2 blocks apart, so at full charge it reaches 8.4
				// blocks.
				int crackLen = 4 + (int) (chargeRatio * 3.0);
				for (int s = 1; s <= crackLen; s++) {
					double px = impactCenter.f_82479_ + dx * s * 1.2;
					double pz = impactCenter.f_82481_ + dz * s * 1.2;
					serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_, px, impactCenter.f_82480_ + 0.3, pz, 1, 0.04D, 0.06D, 0.04D, 0.04D);
					// Extra particle on every second step
					if (s % 2 == 0) {
						serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123796_, px, impactCenter.f_82480_ + 0.2, pz, 1, 0.06D, 0.03D, 0.06D, 0.0D);
					}
				}
			}

			// Shockwave rings, 2-3 depending on charge
			int ringsG = 2 + (int) chargeRatio;
			for (int r = 0; r < ringsG; r++) {
				double radius = 5.0 + r * 3.0;
				int count = 14 + r * 6;
				for (int i = 0; i < count; i++) {
					double a = (Math.PI * 2 * i) / count;
					serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123799_, impactCenter.f_82479_ + Math.cos(a) * radius, impactCenter.f_82480_ + 0.4 + r * 0.2, impactCenter.f_82481_ + Math.sin(a) * radius, 1, 0.04D, 0.05D, 0.04D, 0.02D);
				}
			}
			// 12-point ring close to the impact
			for (int i = 0; i < 12; i++) {
				double a = (Math.PI * 2 * i) / 12.0;
				serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123745_, impactCenter.f_82479_ + Math.cos(a) * 2.0, impactCenter.f_82480_ + 0.4, impactCenter.f_82481_ + Math.sin(a) * 2.0, 1, 0.04D, 0.12D, 0.04D, 0.03D);
			}
			// Blue curse power ring and central burst
			int topG = 14 + (int) (chargeRatio * 6.0);
			for (int i = 0; i < topG; i++) {
				double a = (Math.PI * 2 * i) / topG;
				serverLevel.m_8767_(_pBlueDarkG, impactCenter.f_82479_ + Math.cos(a) * 4.5, impactCenter.f_82480_ + 0.6, impactCenter.f_82481_ + Math.sin(a) * 4.5, 1, 0.06D, 0.10D, 0.06D, 0.03D);
			}
			serverLevel.m_8767_(_pBlueDarkG, impactCenter.f_82479_, impactCenter.f_82480_ + 1.1, impactCenter.f_82481_, 10 + (int) (chargeRatio * 6.0), 0.40D, 0.45D, 0.40D, 0.07D);
		}
	}
}
