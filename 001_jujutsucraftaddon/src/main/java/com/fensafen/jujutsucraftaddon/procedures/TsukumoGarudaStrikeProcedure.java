package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.ReplacedGarudaAnimatable;
import com.fensafen.jujutsucraftaddon.entity.SpaceRissEntity;
import com.fensafen.jujutsucraftaddon.entity.TsukumoStrikeGarudaEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.GarudaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TsukumoGarudaStrikeProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		executeCharged(world, x, y, z, entity, 0.35);
	}

	public static void executeCharged(LevelAccessor world, double x, double y, double z, Entity entity, double chargeRatio) {
		if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_()) return;
		// Charge is clamped to the range 0.25 to 1.0. The uncharged entry point passes 0.35.
		chargeRatio = Math.max(0.25, Math.min(1.0, chargeRatio));
		MobEffectInstance srEffect = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		// Star Rage adds 0.08 per level. Amplifier 0 gives 1.08 and amplifier 11 gives 1.96;
		// amplifier 12 or higher reaches the 2.0 cap.
		double srMult = (srEffect != null) ? Math.min(2.0, 1.0 + (srEffect.m_19564_() + 1) * 0.08) : 1.0;

		// Super Void Overload: while active, Garuda Strike damage is doubled.
		// An end time more than 7200 ticks in the future is treated as stale and ignored.
		long overloadEnd = caster.getPersistentData().m_128454_("TsukumoOverloadEnd");
		long nowGT = level.m_46467_();
		// An absent end time reads as 0, which leaves Overload off.
		if (overloadEnd > nowGT + 7200L) overloadEnd = 0L;
		boolean overloadActive = nowGT < overloadEnd;
		double overloadDamageMult = overloadActive ? 2.0 : 1.0;

		// Clear the active skill and the cursed technique effect
		entity.getPersistentData().m_128347_("skill", 0);
		caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		Vec3 start = new Vec3(x, y + 1, z);
		Vec3 look = TechniqueVectorHelper.forward(caster);
		List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
				new AABB(start, start).m_82400_(10),
				target -> target != caster && TechniqueVectorHelper.forwardDot(look, start, target) > 0.15
						&& (!(entity instanceof Player player) || AwakeningTargetFilter.isValidEnemyTarget(player, target)));
		if (targets.isEmpty()) return;

		// The closest target is the primary
		LivingEntity primary = targets.stream().min(Comparator.comparingDouble(target -> target.m_20280_(caster))).orElse(null);
		// Both returns come before the cast gate, so a cast with no target costs no cooldown or
		// CE.
		if (primary == null) return;

		// Cooldown and CE cost gate, both scaled by charge.
		int baseAbilityCd = 80 + (int)Math.round(40.0 * chargeRatio);
		if (!TsukumoExtensionTechniqueHelper.tryAbilityCast(world, caster, baseAbilityCd,
				TsukumoExtensionTechniqueHelper.chargedCeCost(140, chargeRatio), "Garuda Strike")) return;
		// Flourish anim for clients tracking the caster, then on the caster itself.
		if (caster instanceof ServerPlayer _sp) {
			ExtensionAnimPlayPacket.sendToTrackers(_sp, "tsukumo_garuda_strike");
		}
		JJKURAnimHelper.playAnimation(world, caster, -4);

		// This point is captured at cast time. The 8-tick impact and the splash box use it even if
		// the primary has moved since.
		Vec3 impact = primary.m_20182_();

		// Trigger sounds
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.GARUDASTRIKE.get(), SoundSource.PLAYERS, 1.6f, 0.7f);
		level.m_6263_(null, x, y, z, SoundEvents.f_12316_, SoundSource.PLAYERS, 1.1f, 0.6f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11893_, SoundSource.PLAYERS, 0.7f, 1.2f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.4f, 1.4f);
		// Launch the caster's bound Garuda (within 48 blocks) at the primary, or spawn
		// a temporary strike Garuda if there is none.
		if (level instanceof ServerLevel _slStrike) {
			// Bird speed scales with charge and is higher under Overload.
			double _birdSpeed = overloadActive ? (2.4 + 0.8 * chargeRatio) : (1.6 + 0.6 * chargeRatio);
			Entity _summon = findOwnGarudaSummon(_slStrike, caster);
			if (_summon != null) {
				Vec3 _dashDir = impact.m_82546_(_summon.m_20182_()).m_82541_();
				// The fallback keeps a heading when the summon already sits on the impact point.
				if (_dashDir.m_82556_() < 1.0e-4) _dashDir = look;
				aimAndLaunch(_summon, _dashDir, _birdSpeed);
				if (_summon instanceof Mob _summonMob)
					_summonMob.m_6710_(primary);
				// Mark the summon as attacking and as a pure VFX entity.
				_summon.getPersistentData().m_128379_("flag_attack", true);
				// The tag keeps this summon out of the splash below and out of Garuda Restraint's
				// targets.
				_summon.getPersistentData().m_128379_("jjkur_pure_vfx", true);
				ReplacedGarudaAnimatable.triggerStrikeAnim(
						_summon, overloadActive);
			} else {
				// Temporary strike Garuda spawned 1.5 blocks ahead of the caster. Lifetime:
				//   - regular: 16 ticks
				//   - overload: 12 ticks
				Vec3 _spawnPos = new Vec3(x, y + 1, z).m_82549_(look.m_82490_(1.5));
				Vec3 _flightDir = impact.m_82546_(_spawnPos).m_82541_();
				if (_flightDir.m_82556_() < 1.0e-4) _flightDir = look;
				Entity _bird =
					JujutsucraftaddonModEntities.TSUKUMO_STRIKE_GARUDA.get().m_262496_(
							_slStrike,
							BlockPos.m_274561_(_spawnPos.f_82479_, _spawnPos.f_82480_, _spawnPos.f_82481_),
							MobSpawnType.MOB_SUMMONED);
				if (_bird != null) {
					if (_bird instanceof TsukumoStrikeGarudaEntity _garuda)
						_garuda.setOverloadMode(overloadActive);
					_bird.getPersistentData().m_128379_("jjkur_pure_vfx", true);
					aimAndLaunch(_bird, _flightDir, _birdSpeed);
					int _birdLifetime = overloadActive ? 12 : 16;
					// The temporary bird is removed after its lifetime whether or not it reached
					// the target.
					JujutsucraftaddonMod.queueServerWork(_birdLifetime, _bird::m_146870_);
				}
			}
		}
		if (overloadActive) {
			// Overload-only sounds at the impact point.
			level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_12090_, SoundSource.PLAYERS, 1.4f, 0.7f);
			level.m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_215771_, SoundSource.PLAYERS, 1.2f, 0.9f);
		}
		// Damage source
		DamageSource source = entity instanceof Player player ? level.m_269111_().m_269075_(player) : level.m_269111_().m_269333_(caster);

		// Impact after 8 ticks: splash on nearby enemies, then heavy hit + knockback on the primary
		final LivingEntity _primaryFinal = primary;
		final double _chargeRatioFinal = chargeRatio;
		final double _srMultFinal = srMult;
		final Vec3 _lookFinal = look;
		final DamageSource _sourceFinal = source;
		final double _overloadMultFinal = overloadDamageMult;
		final LivingEntity _casterFinal = caster;
		JujutsucraftaddonMod.queueServerWork(8, () -> {
			// Splash: other nearby enemies take reduced damage with outward knockback
			List<LivingEntity> _splash = level.m_6443_(LivingEntity.class, new AABB(impact, impact).m_82377_(3.25, 2.2, 3.25),
					target -> target != _casterFinal && target != _primaryFinal
							&& !target.getPersistentData().m_128471_("jjkur_pure_vfx")
							&& (!(entity instanceof Player player) || AwakeningTargetFilter.isValidEnemyTarget(player, target)));
			for (LivingEntity secondary : _splash) {
				Vec3 push = TechniqueVectorHelper.direction(impact, secondary.m_20182_(), _lookFinal);
				secondary.f_19802_ = 0;
				// Splash damage: 18 + 14 × charge, scaled by Star Rage and Overload,
				// then by the configured damage multiplier.
				float _dmg2 = (float) ((18.0 + 14.0 * _chargeRatioFinal) * _srMultFinal * _overloadMultFinal);
				double _mult2 = GameChangeManager.getDamageMult("tsukumo_star_rage");
				// Only a positive multiplier other than 1 is applied. Zero or negative config
				// values leave the damage unchanged.
				if (_mult2 > 0.0 && _mult2 != 1.0) _dmg2 = (float)(_dmg2 * _mult2);
				TsukumoExtensionTechniqueHelper.trueDamage(secondary, _casterFinal, _dmg2);
				// Horizontal knockback scales with charge.
				double _kb2 = 0.55 + 0.45 * _chargeRatioFinal;
				secondary.m_20334_(push.f_82479_ * _kb2, 0.18 + 0.12 * _chargeRatioFinal, push.f_82481_ * _kb2);
				secondary.f_19864_ = true;
			}

			// Primary target: heavy impact, skipped if it is no longer alive.
			if (!_primaryFinal.m_6084_()) return;
			boolean _isSlam = _overloadMultFinal > 1.0;
			// Primary hit: 55 + 45 × charge, scaled by Star Rage and Overload.
			float _dmg1 = (float) ((55.0 + 45.0 * _chargeRatioFinal) * _srMultFinal * _overloadMultFinal);
			double _mult1 = GameChangeManager.getDamageMult("tsukumo_star_rage");
			if (_mult1 > 0.0 && _mult1 != 1.0) _dmg1 = (float)(_dmg1 * _mult1);
			_primaryFinal.f_19802_ = 0;
			TsukumoExtensionTechniqueHelper.trueDamage(_primaryFinal, _casterFinal, _dmg1);

			// Control effects — longer and stronger on Overload
			_primaryFinal.m_7292_(new MobEffectInstance(MobEffects.f_19597_, _isSlam ? 70 : 45, _isSlam ? 4 : 3, false, false));
			_primaryFinal.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 1, false, false));

			// Launch the primary along the look direction, harder on Overload.
			double _kbH = _isSlam ? (1.7 + 1.0 * _chargeRatioFinal) : (1.3 + 0.9 * _chargeRatioFinal);
			double _kbY = _isSlam ? 0.55 : (0.45 + 0.3 * _chargeRatioFinal);
			_primaryFinal.m_20334_(_lookFinal.f_82479_ * _kbH, _kbY, _lookFinal.f_82481_ * _kbH);
			_primaryFinal.f_19864_ = true;

			// On Overload, leave a space rift at the struck target.
			if (_isSlam && level instanceof ServerLevel _slImpact) {
				double _MODEL_CENTER_OFFSET = 3.1;
				double _rx = _primaryFinal.m_20185_();
				// Centre the rift model on the target's mid-body. A target at y 64 that is 1.8
				// high gives 64 + 0.9 - 3.1 = 61.8.
				double _ry = _primaryFinal.m_20186_() + _primaryFinal.m_20206_() * 0.5 - _MODEL_CENTER_OFFSET;
				double _rz = _primaryFinal.m_20189_();
				Entity _riss =
					JujutsucraftaddonModEntities.SPACE_RISS_GARUDA.get().m_262496_(
							_slImpact,
							BlockPos.m_274561_(_rx, _ry, _rz),
							MobSpawnType.MOB_SUMMONED);
				if (_riss != null) {
					// The spawn only takes a whole-block position, so the exact coordinates are
					// applied afterwards.
					_riss.m_6034_(_rx, _ry, _rz);
					if (_riss instanceof SpaceRissEntity _rissEnt)
						_rissEnt.setOwner(_casterFinal);
				}
				_slImpact.m_6263_(null, _rx, _ry, _rz,
						SoundEvents.f_11913_,
						SoundSource.PLAYERS, 1.5f, 0.5f);
				_slImpact.m_6263_(null, _rx, _ry, _rz,
						SoundEvents.f_11668_,
						SoundSource.PLAYERS, 1.0f, 0.7f);
			}
		});
	}

	/** Set yaw, pitch and velocity so the bird flies nose-first along dir. */
	private static void aimAndLaunch(Entity bird, Vec3 dir, double speed) {
		float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
		float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
		bird.m_146922_(yaw);
		bird.m_146926_(pitch);
		bird.f_19859_ = yaw;
		bird.f_19860_ = pitch;
		if (bird instanceof LivingEntity liv) {
			liv.m_5618_(yaw);
			liv.m_5616_(yaw);
			liv.f_20884_ = yaw;
			liv.f_20886_ = yaw;
		}
		bird.m_20334_(dir.f_82479_ * speed, dir.f_82480_ * speed, dir.f_82481_ * speed);
		bird.f_19864_ = true;
	}

	/** Returns the caster's bound Garuda summon if it is loaded, alive and
	 *  within 48 blocks of the caster; otherwise null. */
	private static Entity findOwnGarudaSummon(ServerLevel sl, LivingEntity caster) {
		String uuidStr = caster.getPersistentData().m_128461_("GARUDA_UUID");
		if (uuidStr == null || uuidStr.isEmpty()) return null;
		try {
			Entity e = sl.m_8791_(UUID.fromString(uuidStr));
			if (!(e instanceof GarudaEntity)) return null;
			if (!e.m_6084_()) return null;
			// 2304 is 48 squared, compared against the squared distance to the caster.
			return (e.m_20280_(caster) < 2304) ? e : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
