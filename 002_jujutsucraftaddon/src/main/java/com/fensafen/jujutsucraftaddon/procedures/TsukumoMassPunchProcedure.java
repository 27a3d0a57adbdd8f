/*
 * Server-side punch that clamps a charge ratio and picks the living entity nearest the caster
 * within a charge-scaled radius. It then passes an energy gate in TsukumoExtensionTechniqueHelper
 * and spends energy, buffs the caster, plays the animation and sounds. Only if a target was found
 * does it deal a heavy hit plus a box-shaped splash around it. Damage scales by a Star Rage
 * multiplier and a server config multiplier, and knockback follows the forward vector from
 * TechniqueVectorHelper.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraftforge.network.NetworkDirection;

/**
 * Mass Punch — strikes the nearest living entity with a heavy kinetic blow
 * that knocks it back and splashes into surrounding enemies.
 *
 * <ul>
 *   <li>Energy-cost gate via {@link TsukumoExtensionTechniqueHelper}</li>
 *   <li>Star Rage damage scaling + Damage Multipliers config + heavy knockback</li>
 *   <li>Charged: wider search and splash radius, harder impact</li>
 * </ul>
 */
public class TsukumoMassPunchProcedure {

	/**
	 * Uncharged entry point; 0.3 is inside the clamp range, so it passes through unchanged and
	 * gives the worked numbers below.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		executeCharged(world, x, y, z, entity, 0.3);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		// Nothing happens unless the entity is a LivingEntity and the world is a Level for which
		// m_5776_ is false.
		if (!(entity instanceof LivingEntity user) || !(world instanceof Level level) || level.m_5776_()) return;

		// Star Rage bonus
		MobEffectInstance srEffect = user.m_21124_((MobEffect) JujutsucraftModMobEffects.STAR_RAGE.get());
		// Amplifier a gives 1 + (a+1)*0.08, capped at 2.0: amplifier 0 gives 1.08, amplifier 11
		// gives 1.96, and 12 or more hit the cap.
		double srMult = (srEffect != null) ? Math.min(2.0, 1.0 + (srEffect.m_19564_() + 1) * 0.08) : 1.0;

		entity.getPersistentData().m_128347_("skill", 0.0);
		user.m_21195_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		Vec3 eyePos = new Vec3(x, y + 1.0, z);
		Vec3 dir = TechniqueVectorHelper.forward(user);

		// Find nearest target
		chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));
		// Charge is clamped to 0.25–1.0 just above, so the radius runs 6.625–8.5 (6.75 for plain
		// execute). The box is a cube around eye height, so corner candidates farther than the
		// radius are dropped by the distance check.
		double searchRadius = 6.0 + chargeRatio * 2.5;
		List<Entity> nearby = level.m_6443_(Entity.class,
				new AABB(eyePos, eyePos).m_82400_(searchRadius), e -> e != entity && e instanceof LivingEntity
						&& e.m_20238_(eyePos) <= searchRadius * searchRadius);
		// Candidates are filtered by distance from eyePos but ranked by m_20280_ against the
		// caster entity itself; with no candidate, target stays null until the later check.
		Entity target = nearby.stream().min(Comparator.comparingDouble(e -> e.m_20280_(entity))).orElse(null);

		// When this returns false nothing below runs, but the skill reset and the CURSED_TECHNIQUE
		// removal above are already applied. The int casts truncate, so at charge 0.3 the arguments
		// are 95 and 21.
		if (!TsukumoExtensionTechniqueHelper.beginTechnique(world, user, 80 + (int)(50.0 * chargeRatio), 18 + (int)(10.0 * chargeRatio), "Mass Punch")) return;

		// Cost is 60 + 60*charge, 78 at 0.3 and 120 at full charge, and it is spent even when no
		// target was found.
		TsukumoExtensionTechniqueHelper.consumeCE(user, 60.0 + 60.0 * chargeRatio);
		user.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 14, 1, false, false));
		user.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 14, 1, false, false));
		user.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 10, 0, false, false));
		user.m_7292_(new MobEffectInstance(MobEffects.f_19619_,  6, 0, false, false));

		// ── send animation to the caster's client ──
		if (user instanceof ServerPlayer sp) {
			// Only server players receive the animation packet; other living casters skip it.
			JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
					new ExtensionAnimPlayPacket("mass_punch", sp.m_19879_()),
					sp.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
		}

		// ── sounds ──
		level.m_6263_(null, x, y, z,
				(SoundEvent) JujutsucraftaddonModSounds.TSUKUMOPUNCH.get(),
				SoundSource.PLAYERS, 1.35f, 0.85f);
		level.m_6263_(null, x, y, z, SoundEvents.f_12316_, SoundSource.PLAYERS, 1.0f,  0.7f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.35f, 1.4f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11895_, SoundSource.PLAYERS, 0.3f,  0.9f);
		level.m_6263_(null, x, y, z, SoundEvents.f_12057_, SoundSource.PLAYERS, 0.8f,  0.65f);

		// A missing target ends here, after energy, caster effects, animation and sounds have all
		// been applied.
		if (target == null) return;

		DamageSource ds = entity instanceof Player p
				? level.m_269111_().m_269075_(p)
				: level.m_269111_().m_269333_(user);
		LivingEntity primary = (LivingEntity) target;
		Vec3 impactPos = primary.m_20182_();

		// ── primary impact ──
		float impactDmg = (float)((28.0 + chargeRatio * 20.0) * srMult);
		{ double _m = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge"); if (_m > 0 && _m != 1.0) impactDmg *= _m; }
		// At 0.3 the push is 5.05 on dir's x and z and a fixed 0.62 upward, so the vertical launch
		// ignores where the caster looks.
		double pushStrength = 4.0 + chargeRatio * 3.5;
		double upVel = 0.5 + chargeRatio * 0.4;

		primary.f_19802_ = 0;
		// Damage is (28 + 20*charge) * srMult, 34.0 at 0.3 without Star Rage; the config value
		// scales it only when positive and not exactly 1.0, so 0 or a negative entry leaves the
		// base amount.
		primary.m_6469_(ds, impactDmg);
		// Duration casts truncate: at 0.3 this is 24 + 6 = 30 ticks, and the next line gives 16 +
		// 4 = 20 because 4.8 drops to 4.
		primary.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24 + (int)(chargeRatio * 20), 3, false, false));
		primary.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 16 + (int)(chargeRatio * 16), 1, false, false));
		primary.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 14,                           0, false, false));
		primary.m_20334_(dir.f_82479_ * pushStrength, upVel, dir.f_82481_ * pushStrength);
		primary.f_19864_ = true;

		// ── splash cascade ──
		double splashRadius = 2.5 + chargeRatio * 2.5;
		// The splash radius (3.25 at 0.3) is applied as a box with a fixed half-height of 2.0
		// around the target's position, so corners count and no distance check follows. Excluding
		// primary keeps it from being hit twice; any other living entity is caught.
		List<LivingEntity> splashTargets = level.m_6443_(LivingEntity.class,
				new AABB(impactPos, impactPos).m_82377_(splashRadius, 2.0, splashRadius),
				e -> e != user && e != primary);
		for (LivingEntity splash : splashTargets) {
			Vec3 toSplash = TechniqueVectorHelper.direction(impactPos, splash.m_20182_(), dir);
			splash.f_19802_ = 0;
			// (12 + 10*charge) * srMult is 15.0 at 0.3; the config multiplier is reread for each
			// splash target.
			float _splashDmg = (float)((12.0 + chargeRatio * 10.0) * srMult);
			{ double _m = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_charge"); if (_m > 0 && _m != 1.0) _splashDmg *= _m; }
			splash.m_6469_(ds, _splashDmg);
			// Horizontal factor 2.2 + 1.8*charge is 2.74 at 0.3, applied to toSplash's x and z;
			// the upward part is a fixed 0.4.
			splash.m_20334_(toSplash.f_82479_ * (2.2 + chargeRatio * 1.8), 0.4, toSplash.f_82481_ * (2.2 + chargeRatio * 1.8));
			splash.f_19864_ = true;
		}

		// ── server particles ──
		if (level instanceof ServerLevel sl) {
			// Burst rings at player
			for (int i = 0; i < 8; i++) {
				// Eight points 45 degrees apart on a circle of radius 0.8 around the caster at y +
				// 0.9.
				double ang = 6.283185307179586 * i / 8.0;
				sl.m_8767_(ParticleTypes.f_123799_,
						x + Math.cos(ang) * 0.8, y + 0.9, z + Math.sin(ang) * 0.8,
						1, 0.03, 0.03, 0.03, 0.02);
			}
			// Impact explosion at target
			sl.m_8767_(ParticleTypes.f_123810_,
					impactPos.f_82479_, impactPos.f_82480_ + 1.0, impactPos.f_82481_,
					6, 0.22, 0.28, 0.22, 0.06);
			sl.m_8767_(ParticleTypes.f_123747_,
					impactPos.f_82479_, impactPos.f_82480_ + 0.8, impactPos.f_82481_,
					1, 0.05, 0.05, 0.05, 0);
			sl.m_8767_(ParticleTypes.f_123799_,
					impactPos.f_82479_, impactPos.f_82480_ + 1.0, impactPos.f_82481_,
					12, 0.32, 0.4, 0.32, 0.04);
			sl.m_8767_(ParticleTypes.f_123797_,
					impactPos.f_82479_, impactPos.f_82480_ + 1.0, impactPos.f_82481_,
					22, 0.4, 0.5, 0.4, 0.14);
			sl.m_8767_(ParticleTypes.f_123766_,
					impactPos.f_82479_, impactPos.f_82480_ + 0.9, impactPos.f_82481_,
					3, 0.2, 0.05, 0.2, 0.0);
			sl.m_8767_(ParticleTypes.f_123796_,
					impactPos.f_82479_, impactPos.f_82480_ + 0.15, impactPos.f_82481_,
					10, 0.4, 0.1, 0.4, 0.02);
			SimpleParticleType pwrP = (SimpleParticleType)
					JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
			sl.m_8767_(pwrP, impactPos.f_82479_, impactPos.f_82480_ + 1.0, impactPos.f_82481_,
					7, 0.3, 0.35, 0.3, 0.06);
		}
	}
}
