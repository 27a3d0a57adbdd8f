/*
 * Server-side dash that clamps the charge ratio, resets skill state, passes the energy gate and
 * launches the caster along the forward vector. In the same call it damages living entities in two
 * axis-aligned boxes, one spanning the projected path and one around its end point. Hits are found
 * before the caster has moved, and the box queries do not consider blocks. Damage scales by Star
 * Rage and the tsukumo_charge config key, and particles trace the path on a ServerLevel.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Massless Dash — Extension-themed dash along the look direction.
 *
 * <ul>
 *   <li>Energy-cost gate via {@link TsukumoExtensionTechniqueHelper}</li>
 *   <li>Star Rage damage scaling + Damage Multipliers config</li>
 *   <li>Charged: longer dash, wider hitbox, stronger knockback</li>
 * </ul>
 */
public class TsukumoMasslessDashProcedure {

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		executeCharged(world, x, y, z, entity, 0.3);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		if (!(entity instanceof LivingEntity user) || !(world instanceof Level level) || level.m_5776_()) return;

		// Every charge-scaled value below sees a ratio between 0.25 and 1.0.
		chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));

		entity.getPersistentData().m_128347_("skill", 0.0);
		user.m_21195_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		// Star Rage bonus
		MobEffectInstance srEffect = user.m_21124_((MobEffect) JujutsucraftModMobEffects.STAR_RAGE.get());
		// Same formula as the punch: 1.08 at amplifier 0, capped at 2.0.
		double srMult = (srEffect != null) ? Math.min(2.0, 1.0 + (srEffect.m_19564_() + 1) * 0.08) : 1.0;

		// Look direction
		Vec3 dir = TechniqueVectorHelper.forward(user);
		// Both hit boxes and endPos are built from start, while the particle trail uses x and z
		// with its own y + 1.0.
		Vec3 start = new Vec3(x, y + 1.0, z);

		// ── energy gate ──
		if (!TsukumoExtensionTechniqueHelper.beginTechnique(world, user, 80 + (int)(40.0 * chargeRatio), 18 + (int)(8.0 * chargeRatio), "Massless Dash")) return;

		// Gate arguments truncate to 92 and 20 at 0.3. The cost is 45 + 45*charge, 58.5 at 0.3 and
		// 90 at full; a failed gate returns after the skill reset and effect removal already ran.
		TsukumoExtensionTechniqueHelper.consumeCE(user, 45.0 + 45.0 * chargeRatio);

		// ── client animation ──
		JJKURAnimHelper.playAnimation(world, user, 1706.0);

		// ── sounds ──
		level.m_6263_(null, x, y, z,
				(SoundEvent) JujutsucraftaddonModSounds.TSUKUMODASH.get(),
				SoundSource.PLAYERS, 1.5f, 1.1f);
		level.m_6263_(null, x, y, z,
				SoundEvents.f_11852_, SoundSource.PLAYERS, 0.7f, 1.3f);
		level.m_6263_(null, x, y, z,
				SoundEvents.f_12316_, SoundSource.PLAYERS, 0.9f, 1.2f);
		// SFX: electric shock layered under dash
		SoundEvent _zap = ForgeRegistries.SOUND_EVENTS.getValue(
				new ResourceLocation("jujutsucraft", "electric_shock"));
		// The shock sound is looked up by id on each call and skipped when the registry returns
		// null.
		if (_zap != null)
			level.m_6263_(null, x, y, z, _zap, SoundSource.PLAYERS, 1.0f, 1.4f);

		// ── velocity launch ──
		// Charged launch is stronger, Star Rage adds more
		double launchForce = 6.5 + chargeRatio * 4.5 + srMult * 1.0;
		// launchForce is 6.5 + 4.5*charge + srMult; srMult is added, so even without Star Rage it
		// contributes 1.0. That gives 8.85 at 0.3 and 12.0 at full charge, or 13.0 with capped
		// Star Rage; the upward part is a fixed 0.15.
		entity.m_20334_(dir.f_82479_ * launchForce, 0.15, dir.f_82481_ * launchForce);
		entity.f_19864_ = true;

		user.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 28, 3, false, false));
		user.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20, 1, false, false));
		user.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 14, 1, false, false));
		user.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 10, 0, false, false));

		// ── hit detection along dash path ──
		double dashDist = 12.0 + chargeRatio * 10.0;
		// Dash length is 12 + 10*charge, 15 at 0.3 and 22 at full. endPos adds the whole scaled
		// dir including any y part, while the trail uses only x and z.
		Vec3 endPos = start.m_82549_(dir.m_82490_(dashDist));
		DamageSource ds = entity instanceof Player p
				? level.m_269111_().m_269075_(p)
				: level.m_269111_().m_269333_(user);

		double hitWidth = 1.8 + chargeRatio * 1.0;
		// The box joining start and endPos is axis-aligned, so a diagonal dash covers the whole
		// rectangle between them. It is widened by 2.1 on x and z at 0.3 and by 1.5 vertically,
		// and only the caster is excluded.
		List<LivingEntity> hits = level.m_6443_(LivingEntity.class,
				new AABB(start, endPos).m_82377_(hitWidth, 1.5, hitWidth),
				target -> target != user);

		for (LivingEntity target : hits) {
			target.f_19802_ = 0;
			// (10 + 8*charge) * srMult is 12.4 at 0.3, with the same config rule as the punch.
			float _pathDmg = (float)((10.0 + 8.0 * chargeRatio) * srMult);
			{ double _m = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge"); if (_m > 0 && _m != 1.0) _pathDmg *= _m; }
			target.m_6469_(ds, _pathDmg);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 0, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 14 + (int)(10 * chargeRatio), 1, false, false));
			// Path victims are pushed along the dash direction with factor 0.98 at 0.3 and a fixed
			// 0.25 upward.
			target.m_20334_(dir.f_82479_ * (0.8 + 0.6 * chargeRatio), 0.25, dir.f_82481_ * (0.8 + 0.6 * chargeRatio));
			target.f_19864_ = true;
		}

		// Final burst at endpoint
		List<LivingEntity> endHits = level.m_6443_(LivingEntity.class,
				new AABB(endPos, endPos).m_82377_(3.5, 2.0, 3.5),
				target -> target != user);
		// The end box overlaps the path box, so entities near the end are damaged by both loops.
		// The two impact sounds play only when the end box caught someone.
		if (!endHits.isEmpty()) {
			level.m_6263_(null, endPos.f_82479_, endPos.f_82480_, endPos.f_82481_, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.6f, 1.1f);
			level.m_6263_(null, endPos.f_82479_, endPos.f_82480_, endPos.f_82481_, SoundEvents.f_12057_, SoundSource.PLAYERS, 0.7f, 0.7f);
		}
		for (LivingEntity target : endHits) {
			Vec3 toTarget = TechniqueVectorHelper.direction(endPos, target.m_20182_(), dir);
			target.f_19802_ = 0;
			// (16 + 14*charge) * srMult is 20.2 at 0.3; the push below is 2.45 horizontally and
			// 0.425 upward at 0.3, pointing from endPos toward the target.
			float _endDmg = (float)((16.0 + 14.0 * chargeRatio) * srMult);
			{ double _m = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge"); if (_m > 0 && _m != 1.0) _endDmg *= _m; }
			target.m_6469_(ds, _endDmg);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 28, 2, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 1, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 14, 0, false, false));
			target.m_20334_(toTarget.f_82479_ * (2.0 + 1.5 * chargeRatio), 0.35 + 0.25 * chargeRatio, toTarget.f_82481_ * (2.0 + 1.5 * chargeRatio));
			target.f_19864_ = true;
		}

		// ── server particles ──
		if (level instanceof ServerLevel sl) {
			SimpleParticleType pwrP = (SimpleParticleType)
					JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();

			// Launch burst at player
			for (int ring = 0; ring < 8; ring++) {
				// Eight particles stacked 0.25 apart, from y + 0.1 up to y + 1.85.
				sl.m_8767_(ParticleTypes.f_123810_,
						x, y + 0.1 + ring * 0.25, z, 1, 0.1, 0.02, 0.1, 0);
			}
			sl.m_8767_(pwrP, x, y + 1.0, z,
					10, 0.3, 0.4, 0.3, 0.06);
			sl.m_8767_(ParticleTypes.f_123766_, x, y + 0.95, z,
					2, 0.2, 0.05, 0.2, 0.0);
			sl.m_8767_(ParticleTypes.f_123747_, x, y + 0.9, z,
					1, 0.05, 0.05, 0.05, 0.0);
			for (int i = 0; i < 10; i++) {
				double ang = 6.283185307179586 * i / 10.0;
				sl.m_8767_(ParticleTypes.f_123745_, x + Math.cos(ang) * 0.9, y + 0.7,
						z + Math.sin(ang) * 0.9, 1, 0.03, 0.07, 0.03, 0.02);
			}

			// Trail along dash path
			int steps = 20 + (int)(chargeRatio * 8);
			// steps is 22 at 0.3 and 28 at full charge, never below 22, so steps - 1 is never
			// zero. frac runs from 0 to 1 inclusive, putting the first particle at the caster and
			// the last at dashDist.
			for (int i = 0; i < steps; i++) {
				double frac = (double) i / (steps - 1);
				double px = x + dir.f_82479_ * (frac * dashDist);
				// The sine lifts the trail by up to 0.3 at the midpoint and returns to y + 1.0 at
				// both ends.
				double py = y + 1.0 + Math.sin(frac * Math.PI) * 0.3;
				double pz = z + dir.f_82481_ * (frac * dashDist);
				sl.m_8767_(ParticleTypes.f_123810_, px, py, pz, 1, 0.04, 0.05, 0.04, 0.03);
				if (i % 2 == 0) {
					// perp is dir's x and z rotated 90 degrees in the horizontal plane; each even
					// step adds one particle 0.5 to either side.
					Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
					sl.m_8767_(ParticleTypes.f_123796_, px + perp.f_82479_ * 0.5, y + 0.8, pz + perp.f_82481_ * 0.5, 1, 0.04, 0.04, 0.04, 0);
					sl.m_8767_(ParticleTypes.f_123796_, px - perp.f_82479_ * 0.5, y + 0.8, pz - perp.f_82481_ * 0.5, 1, 0.04, 0.04, 0.04, 0);
				}
			}

			// Afterimage columns along the path
			for (int clone = 0; clone < 5; clone++) {
				// Five columns at 1/6 through 5/6 of the dash length, so none lands on either end;
				// each stacks five particles from y + 0.2 to y + 1.6.
				double frac = (double)(clone + 1) / 6.0;
				double clx = x + dir.f_82479_ * (frac * dashDist);
				double clz = z + dir.f_82481_ * (frac * dashDist);
				for (int h = 0; h < 5; h++)
					sl.m_8767_(ParticleTypes.f_123810_, clx, y + 0.2 + h * 0.35, clz, 1, 0.06, 0.01, 0.06, 0);
				sl.m_8767_(ParticleTypes.f_123799_, clx, y + 0.85, clz,
						2, 0.08, 0.10, 0.08, 0.01);
				sl.m_8767_(ParticleTypes.f_123745_, clx, y + 0.7, clz,
						1, 0.06, 0.08, 0.06, 0.02);
			}

			// End burst
			sl.m_8767_(ParticleTypes.f_123747_,
					endPos.f_82479_, endPos.f_82480_ + 0.8, endPos.f_82481_, 1, 0.08, 0.08, 0.08, 0);
			sl.m_8767_(ParticleTypes.f_123813_,
					endPos.f_82479_, endPos.f_82480_ + 0.5, endPos.f_82481_, 1, 0.1, 0.1, 0.1, 0);
			sl.m_8767_(pwrP, endPos.f_82479_, endPos.f_82480_ + 1.0, endPos.f_82481_,
					8, 0.3, 0.4, 0.3, 0.05);
			sl.m_8767_(ParticleTypes.f_123797_, endPos.f_82479_, endPos.f_82480_ + 1.0, endPos.f_82481_,
					14, 0.35, 0.4, 0.35, 0.10);
			// Ten points 36 degrees apart on a circle of radius 2.0 around endPos.
			for (int i = 0; i < 10; i++) {
				double ang = 6.283185307179586 * i / 10.0;
				sl.m_8767_(ParticleTypes.f_123799_, endPos.f_82479_ + Math.cos(ang) * 2.0,
						endPos.f_82480_ + 0.5, endPos.f_82481_ + Math.sin(ang) * 2.0,
						1, 0.04, 0.06, 0.04, 0.02);
			}
		}
	}
}
