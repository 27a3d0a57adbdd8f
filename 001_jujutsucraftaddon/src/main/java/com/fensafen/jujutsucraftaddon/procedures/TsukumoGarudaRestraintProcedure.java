package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.TsukumoStrikeGarudaEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURAnimHelper;
import com.fensafen.jujutsucraftaddon.util.TechniqueVectorHelper;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.GarudaEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TsukumoGarudaRestraintProcedure {

	/**
	 * The search box reaches RANGE blocks along each axis rather than forming a sphere, so a
	 * target in a corner can be about 34.6 blocks away.
	 */
	private static final double RANGE = 20.0;
	private static final int HOLD_TICKS = 100;
	private static final int ABILITY_CD = 200;
	private static final double CE_COST = 250;

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof LivingEntity caster) || !(world instanceof Level level) || level.m_5776_()) return;

		Vec3 start = new Vec3(x, y + 1, z);
		Vec3 look = TechniqueVectorHelper.forward(caster);

		// Entities tagged jjkur_pure_vfx are filtered out, so birds spawned or marked by these
		// techniques are never picked as targets.
		List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
				new AABB(start, start).m_82400_(RANGE),
				enemy -> enemy != caster && TechniqueVectorHelper.forwardDot(look, start, enemy) > 0.12
						&& !enemy.getPersistentData().m_128471_("jjkur_pure_vfx")
						&& (!(entity instanceof Player player) || AwakeningTargetFilter.isValidEnemyTarget(player, enemy)));

		LivingEntity primary = targets.stream().min(Comparator.comparingDouble(enemy -> enemy.m_20280_(caster))).orElse(null);
		// Returning before the cast gate means no cooldown or CE is spent when nothing is in front
		// of the caster.
		if (primary == null) return;

		// Cooldown and CE cost gate.
		if (!TsukumoExtensionTechniqueHelper.tryAbilityCast(world, caster, ABILITY_CD, CE_COST, "Garuda Restraint")) return;
		JJKURAnimHelper.playAnimation(world, caster, -4);
		// Flourish anim for clients tracking the caster.
		if (caster instanceof ServerPlayer _sp) {
			ExtensionAnimPlayPacket.sendToTrackers(_sp, "tsukumo_garuda_strike");
		}

		// Cast sounds.
		level.m_6263_(null, x, y, z, JujutsucraftaddonModSounds.GARUDASTRIKE.get(),
				SoundSource.PLAYERS, 1.4f, 0.8f);
		level.m_6263_(null, x, y, z, SoundEvents.f_11893_, SoundSource.PLAYERS, 0.9f, 1.0f);

		// Reuse the caster's bound Garuda, or spawn a temporary strike Garuda in bind mode.
		final Entity[] birdRef = new Entity[1];
		// One-element arrays let the scheduled tasks read the bird and whether this cast spawned
		// it.
		final boolean[] spawnedVfx = {false};
		if (level instanceof ServerLevel sl) {
			Entity summon = findOwnGarudaSummon(sl, caster);
			if (summon != null) {
				birdRef[0] = summon;
			} else {
				// Spawn 1.5 blocks ahead of the cast origin along the look direction.
				Vec3 spawnPos = start.m_82549_(look.m_82490_(1.5));
				Entity bird = JujutsucraftaddonModEntities.TSUKUMO_STRIKE_GARUDA.get().m_262496_(sl,
						BlockPos.m_274561_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_), MobSpawnType.MOB_SUMMONED);
				if (bird != null) {
					if (bird instanceof TsukumoStrikeGarudaEntity garuda) {
						garuda.setBindMode(true);
					}
					bird.getPersistentData().m_128379_("jjkur_pure_vfx", true);
					birdRef[0] = bird;
					spawnedVfx[0] = true;
				}
			}
			Entity b0 = birdRef[0];
			if (b0 != null) {
				// Aim one block above the primary's feet. A near-zero vector is not normalised;
				// look is used instead.
				Vec3 fdir = primary.m_20182_().m_82520_(0, 1.0, 0).m_82546_(b0.m_20182_());
				aimAndLaunch(b0, fdir.m_82556_() < 1.0E-4 ? look : fdir.m_82541_(), 2.2);
			}
		}

		// Pin the primary and orbit the bird around them every 2 ticks for HOLD_TICKS.
		// The target is re-resolved by UUID each time.
		final UUID targetUuid = primary.m_20148_();
		// Schedules 51 tasks, at ticks 0, 2, ..., 100. Each task looks the target up again and
		// does nothing once it is gone or dead.
		for (int t = 0; t <= HOLD_TICKS; t += 2) {
			final int tick = t;
			JujutsucraftaddonMod.queueServerWork(t, () -> {
				if (!(level instanceof ServerLevel serverLevel)) return;
				Entity entity_ = serverLevel.m_8791_(targetUuid);
				if (!(entity_ instanceof LivingEntity target) || !target.m_6084_()) return;
				// Target height (at least 1 block) bounds the orbit and particle rings.
				double bbh = Math.max(1.0, target.m_20206_());
				Vec3 v = target.m_20184_();
				// Horizontal motion and upward motion are cancelled, but a falling target keeps
				// its downward speed.
				target.m_20334_(0, Math.min(0, v.f_82480_), 0);
				target.f_19864_ = true;
				// An 8-tick effect renewed every 2 ticks cannot lapse while the hold lasts.
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 8, 6, false, false));

				// Orbit the bird at radius 0.85 around the target, bobbing
				// between just above its feet and just below its top.
				if (birdRef[0] != null && birdRef[0].m_6084_()) {
					double ang = tick * 0.18;
					double r = 0.85;
					// For a target 1.8 high, h swings between 0.2 and 1.6. The angle advances 0.18
					// rad per tick, which is about 2.9 turns over the hold.
					double h = 0.20 + (bbh - 0.4) * (0.5 + 0.5 * Math.sin(tick * 0.12));
					double bx = target.m_20185_() + Math.cos(ang) * r;
					double by = target.m_20186_() + h;
					double bz = target.m_20189_() + Math.sin(ang) * r;
					// Yaw that faces the bird towards the target.
					float byaw = (float) Math.toDegrees(Math.atan2(bx - target.m_20185_(), target.m_20189_() - bz));
					birdRef[0].m_7678_(bx, by, bz, byaw, 0);
					birdRef[0].m_20334_(0, 0, 0);
					birdRef[0].f_19864_ = true;
				}

				// Particle rings at three heights around the target's body.
				if (tick % 6 == 0) {
					double[] ringH = {0.3, bbh * 0.5, bbh * 0.85};
					for (double hh : ringH) {
						for (int k = 0; k < 8; k++) {
							double ra = tick * 0.1 + k * (Math.PI / 4.0);
							double px = target.m_20185_() + Math.cos(ra) * 0.75;
							double pz = target.m_20189_() + Math.sin(ra) * 0.75;
							serverLevel.m_8767_(ParticleTypes.f_123789_, px, target.m_20186_() + hh, pz, 1, 0, 0, 0, 0);
						}
					}
					serverLevel.m_8767_(ParticleTypes.f_235898_, target.m_20185_(), target.m_20186_() + bbh * 0.5, target.m_20189_(),
							3, 0.3, 0.5, 0.3, 0.01);
				}
			});
		}

		// Release: discard the bird if this cast spawned it and play a sound on the target.
		JujutsucraftaddonMod.queueServerWork(HOLD_TICKS, () -> {
			// Pre-existing summons are left intact.
			if (spawnedVfx[0]) {
				Entity bird = birdRef[0];
				if (bird != null && !bird.m_213877_())
					bird.m_146870_();
			}
			if (level instanceof ServerLevel serverLevel) {
				Entity entity_ = serverLevel.m_8791_(targetUuid);
				if (entity_ instanceof LivingEntity target && target.m_6084_()) {
					serverLevel.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11794_, SoundSource.PLAYERS, 1.0f, 0.8f);
				}
			}
		});
	}

	/** Returns the caster's bound Garuda summon if it is loaded, alive and
	 *  within 48 blocks of the caster; otherwise null. */
	private static Entity findOwnGarudaSummon(ServerLevel sl, LivingEntity caster) {
		String uuidStr = caster.getPersistentData().m_128461_("GARUDA_UUID");
		// A missing or empty stored UUID means there is no bound summon. A malformed string is
		// caught below and also yields null.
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

	/** Mirror of TsukumoGarudaStrikeProcedure.aimAndLaunch — set yaw, pitch and
	 *  velocity so the bird flies nose-first along dir. */
	private static void aimAndLaunch(Entity bird, Vec3 dir, double speed) {
		// Yaw comes from atan2(-x, z), so (0, 0, 1) gives 0 degrees and (-1, 0, 0) gives 90. Pitch
		// is negated, so an upward direction gives a negative pitch; straight up is -90.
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
}
