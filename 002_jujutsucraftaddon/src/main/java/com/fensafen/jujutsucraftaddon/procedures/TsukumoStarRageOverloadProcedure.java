/*
 * Casts a charged area technique on the server. After a cost check it buffs the caster, grants
 * Star Rage for a configured number of ticks and records the tick that period ends in the caster's
 * persistent data. execute is a fixed half-charge entry point that forwards to executeCharged,
 * which does all the work. Every living entity except the caster inside a box around a point ahead
 * of the caster takes damage scaled by charge, distance band, a Star Rage factor and a server
 * config multiplier. Each target is then debuffed and launched, and particles and sounds are sent
 * from the level.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import java.util.List;
import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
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
 * Star Rage Overload Procedure
 *
 * Grants Star Rage for a configured duration and hits every nearby living entity
 * in front of the caster.
 */
public class TsukumoStarRageOverloadProcedure {

	/**
	 * Persistent-data key holding an absolute game-time tick (game time at cast plus the
	 * configured duration), not a remaining count; subtracting the current game time from it gives
	 * the ticks left.
	 */
	public static final String NBT_OVERLOAD_END = "TsukumoOverloadEnd";

	/**
	 * Uses a fixed charge of 0.5, which lies inside the 0.25 to 1.0 clamp, so mid-range costs,
	 * damage and launch strength apply.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z,
			Entity entity) {
		executeCharged(world, x, y, z, entity, 0.5);
	}

	/**
	 * chargeRatio scales costs, damage and launch strength. It is clamped into 0.25 to 1.0 first,
	 * so 0 behaves like 0.25 and 3 behaves like 1.0.
	 */
	public static void executeCharged(LevelAccessor world, double x, double y, double z,
			Entity entity, double chargeRatio) {
		// Client-side calls, accessors that are not a Level, and non-living entities all return
		// before any state changes.
		if (!(entity instanceof LivingEntity) || !(world instanceof Level level) || level.m_5776_()) return;

		LivingEntity caster = (LivingEntity) entity;
		chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));

		entity.getPersistentData().m_128347_("skill", 0);

		// The cursed-technique effect is also removed before the cost check, so it is gone even
		// when beginTechnique refuses the cast.
		caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		// === DURATION ===
		long OVERLOAD_DURATION_TICKS = (long) ServerConfigRegistry.getInt("Extension Techniques.tsukumo_overload_duration");

		// Blast centre is the cast point plus six times the caster's forward vector. Damage
		// distances, the target box and most rings are measured from here, while the sounds and
		// spoke beams use the raw cast point.
		Vec3 center = new Vec3(x, y, z).m_82549_(TechniqueVectorHelper.forward(caster).m_82490_(6.0));
		// The costs scale with charge. At 0.5 the first value is 240 + 50 = 290 and the second is
		// 46 + 8 = 54. When this returns false, nothing below runs, but the skill reset is
		// already applied.
		if (!TsukumoExtensionTechniqueHelper.beginTechnique(world, caster, 240 + (int) Math.round(100 * chargeRatio),
				46 + (int) Math.round(16 * chargeRatio), "Star Rage Overload")) return;
		// This CE drain is separate from the begin costs and also grows with charge: 250 + 75 =
		// 325 at 0.5, and 400 at 1.0.
		TsukumoExtensionTechniqueHelper.consumeCE(caster, 250 + 150 * chargeRatio);

		// === CASTER BUFFS ===
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 2, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 1, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 50, 3, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 40, 3, false, false));
		caster.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 20, 0, false, false));

		// ========== STAR RAGE (amplifier 19) ==========
		caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STAR_RAGE.get(), (int) OVERLOAD_DURATION_TICKS, 19, false, true));

		// Track overload end time
		long overloadEnd = level.m_46467_() + OVERLOAD_DURATION_TICKS;
		// Stored as a long tick; for example, game time 10000 with a 3600-tick duration stores
		// 13600.
		caster.getPersistentData().m_128356_(NBT_OVERLOAD_END, overloadEnd);

		if (caster instanceof Player _player) {
			_player.m_5661_(Objects.requireNonNull(Component.m_237113_("§6§l[Star Rage Overload] §r§c200% Star Rage for 3 min! §7(Reduced cooldowns on Extension abilities)")), false);
		}

		JJKURAnimHelper.playAnimation(world, caster, -8.0);

		// Sounds
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.TSUKUMOAWAKEN.get(), SoundSource.PLAYERS, 2, 0.5f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.INFINITEMASS.get(), SoundSource.PLAYERS, 2.5f, 0.3f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.PURPLEXPLODE.get(), SoundSource.PLAYERS, 1.2f, 0.5f);
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.GARUDASTRIKE.get(), SoundSource.PLAYERS, 1, 0.45f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11860_, SoundSource.PLAYERS, 1.5f, 0.45f);

		// Both sounds are looked up by id in the jujutsucraft namespace, and the null checks skip
		// a sound whose id is not registered instead of failing.
		SoundEvent electricShock = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft", "electric_shock"));
		if (electricShock != null) {
			level.m_6263_(null, x, y, z, electricShock, SoundSource.PLAYERS, 2.2f, 0.4f);
		}
		SoundEvent frameSet = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft", "frame_set"));
		if (frameSet != null) {
			level.m_6263_(null, x, y, z, frameSet, SoundSource.PLAYERS, 1.6f, 0.55f);
		}

		// ========== AOE NUKE - All nearby living entities except the caster ==========
		MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		// This is read after Star Rage is applied above, so with amplifier 19 the factor is 1 +
		// (19 + 1) * 0.08 = 2.6, capped to 2.0. The fallback when no effect is found is also 2.0.
		// An amplifier of 4 would give 1.4.
		double srMult = srEffect != null ? Math.min(2.0, 1.0 + (srEffect.m_19564_() + 1) * 0.08) : 2.0;
		// Players get a player-attack source and other casters a mob-attack source, so the damage
		// is attributed to the caster either way.
		DamageSource source = (entity instanceof Player _pl)
				? level.m_269111_().m_269075_(_pl) : level.m_269111_().m_269333_(caster);

		// The box reaches 15 blocks each way horizontally and 6 vertically from the centre, making
		// it 30 by 12 by 30. Only the caster is filtered out, so any other living entity in range
		// is hit.
		List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
			new AABB(center, center).m_82377_(15, 6, 15), e -> e != caster);

		for (LivingEntity target : targets) {
			// delta points from the target toward the centre, so the launch below pulls targets
			// inward. The centre-to-caster vector is passed as the second argument of
			// normalizeOrFallback.
			Vec3 delta = center.m_82546_(target.m_20182_());
			// Distance is floored at 0.8. Only the bands at 4 and 8 read it, so the floor never
			// changes which band applies.
			double distance = Math.max(0.8, delta.m_82553_());
			Vec3 dir = TechniqueVectorHelper.normalizeOrFallback(delta, caster.m_20182_().m_82546_(center));

			float damage;
			// Bands at charge 0.5 with factor 2.0 work out as follows: under 4 blocks (30 + 11) *
			// 2 = 82, under 8 blocks (22 + 8) * 2 = 60, and beyond that (16 + 6) * 2 = 44.
			if (distance < 4.0) {
				damage = (float) ((30.0 + 22.0 * chargeRatio) * srMult);
			} else if (distance < 8.0) {
				damage = (float) ((22.0 + 16.0 * chargeRatio) * srMult);
			} else {
				damage = (float) ((16.0 + 12.0 * chargeRatio) * srMult);
			}
			// Server config damage multiplier
			double _multStar = ServerConfigRegistry.getDouble("Damage Multipliers.tsukumo_star_rage");
			// Zero or negative config values are ignored, and 1.0 skips the multiply; a value of
			// 1.5 turns 82 into 123. The config is read again for every target.
			if (_multStar > 0 && _multStar != 1.0) { damage = (float) (damage * _multStar); }

			// Clearing the invulnerability timer lets this hit land even on a target struck
			// moments earlier.
			target.f_19802_ = 0;
			target.m_6469_(source, damage);
			target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 16, 0, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 56, 3, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 1, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
			target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 28, 0, false, false));

			// At charge 0.5 the horizontal factor is 2.0 + 0.65 = 2.65 and the vertical speed is
			// 0.32. This replaces the target's velocity rather than adding to it.
			target.m_20334_(dir.f_82479_ * (2.0 + 1.3 * chargeRatio), 0.22 + 0.2 * chargeRatio, dir.f_82481_ * (2.0 + 1.3 * chargeRatio));
			// Flags the entity so the new velocity is sent to clients.
			target.f_19864_ = true;

			// Per-target hit VFX
			if (level instanceof net.minecraft.server.level.ServerLevel _slTarget) {
				net.minecraft.core.particles.SimpleParticleType _cpbd = (net.minecraft.core.particles.SimpleParticleType) com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
				_slTarget.m_8767_(ParticleTypes.f_123812_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 1, 0.1, 0.1, 0.1, 0);
				// Twelve particles on a 0.7-block ring at chest height, one every 30 degrees.
				for (int i = 0; i < 12; i++) {
					double a = Math.PI * 2.0 * i / 12.0;
					_slTarget.m_8767_(ParticleTypes.f_123799_, target.m_20185_() + Math.cos(a) * 0.7, target.m_20186_() + 0.9, target.m_20189_() + Math.sin(a) * 0.7, 1, 0.05, 0.1, 0.05, 0.02);
				}
				_slTarget.m_8767_(_cpbd, target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(), 8, 0.3, 0.4, 0.3, 0.05);
			}
		}

		// === OVERLOAD AREA VFX ===
		if (level instanceof net.minecraft.server.level.ServerLevel _sl) {
			// Massive radiating beams outward
			for (int spoke = 0; spoke < 8; spoke++) {
				// Eight spokes 45 degrees apart, each with seven particles at 1-block steps,
				// centred on the cast point rather than the blast centre.
				double a = Math.PI * 2.0 * spoke / 8.0;
				for (int step = 1; step <= 7; step++) {
					_sl.m_8767_(ParticleTypes.f_123810_,
						x + Math.cos(a) * step, y + 1.0, z + Math.sin(a) * step,
						1, 0.02, 0.04, 0.02, 0.01);
				}
			}

			// Rings at multiple heights
			for (int i = 0; i < 12; i++) {
				// Rings of radius 3, 7, 11 and 15 with 12, 20, 28 and 36 points. The 15-block ring
				// matches the box's horizontal half-width, and the 3 and 7 rings sit inside the 4-
				// and 8-block damage bands.
				double a = Math.PI * 2.0 * i / 12.0;
				_sl.m_8767_(ParticleTypes.f_123745_, center.f_82479_ + Math.cos(a) * 3.0, center.f_82480_ + 0.6, center.f_82481_ + Math.sin(a) * 3.0, 1, 0.04, 0.1, 0.04, 0.02);
			}
			for (int i = 0; i < 20; i++) {
				double a = Math.PI * 2.0 * i / 20.0;
				_sl.m_8767_(ParticleTypes.f_123810_, center.f_82479_ + Math.cos(a) * 7.0, center.f_82480_ + 0.8, center.f_82481_ + Math.sin(a) * 7.0, 1, 0.03, 0.05, 0.03, 0.02);
			}
			for (int i = 0; i < 28; i++) {
				double a = Math.PI * 2.0 * i / 28.0;
				_sl.m_8767_(ParticleTypes.f_123799_, center.f_82479_ + Math.cos(a) * 11.0, center.f_82480_ + 0.7, center.f_82481_ + Math.sin(a) * 11.0, 1, 0.04, 0.06, 0.04, 0.02);
			}
			for (int i = 0; i < 36; i++) {
				double a = Math.PI * 2.0 * i / 36.0;
				_sl.m_8767_(ParticleTypes.f_123799_, center.f_82479_ + Math.cos(a) * 15.0, center.f_82480_ + 0.5, center.f_82481_ + Math.sin(a) * 15.0, 1, 0.04, 0.06, 0.04, 0.02);
			}

			// Epic central explosion
			_sl.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 6, 0.5, 0.5, 0.5, 0);
			_sl.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, 3, 0.3, 0.15, 0.3, 0);
			_sl.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, 35, 3.0, 0.5, 3.0, 0.03);

			// Central blue curse power fountain
			net.minecraft.core.particles.SimpleParticleType _cpbd2 = (net.minecraft.core.particles.SimpleParticleType) com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes.CURSE_POWER_BLUE_DARK.get();
			// Curse-power rings of radius 5 and 12 with 16 and 24 points, followed by a pillar
			// burst at the centre.
			for (int i = 0; i < 16; i++) {
				double a = Math.PI * 2.0 * i / 16.0;
				_sl.m_8767_(_cpbd2, center.f_82479_ + Math.cos(a) * 5.0, center.f_82480_ + 0.8, center.f_82481_ + Math.sin(a) * 5.0, 1, 0.06, 0.12, 0.06, 0.04);
			}
			// Second ring outer
			for (int i = 0; i < 24; i++) {
				double a = Math.PI * 2.0 * i / 24.0;
				_sl.m_8767_(_cpbd2, center.f_82479_ + Math.cos(a) * 12.0, center.f_82480_ + 0.6, center.f_82481_ + Math.sin(a) * 12.0, 1, 0.06, 0.1, 0.06, 0.03);
			}
			// Central pillar
			_sl.m_8767_(_cpbd2, center.f_82479_, center.f_82480_ + 1.5, center.f_82481_, 18, 0.7, 0.8, 0.7, 0.09);
		}
	}
}
