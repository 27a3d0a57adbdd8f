/*
 * Produces a one-shot area shockwave on a server level: it spawns a short-lived ground wave
 * entity, plays four layered sounds, then damages and flings the living entities near the point,
 * excluding the caster. execute uses the fixed 50-block radius and delegates to executeRadius,
 * which does all the work. Damage and knockback both scale linearly with closeness to the centre.
 * The damage source depends on what kind of entity the caster is.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SpawnGiantShockwaveProcedure {
	
	private static final double DEFAULT_RADIUS = 50.0;
	private static final float MAX_DAMAGE = 20.0f;
	private static final float MIN_DAMAGE = 4.0f;
	private static final double KNOCKBACK_HORIZ = 4.5;
	private static final double KNOCKBACK_VERT = 0.85;
	/**
	 * Used as the delay, in ticks, before the queued removal of the wave entity.
	 */
	private static final int LIFETIME_TICKS = 40; // ~2s visible ground wave

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		executeRadius(world, x, y, z, entity, DEFAULT_RADIUS);
	}

	public static void executeRadius(LevelAccessor world, double x, double y, double z, Entity caster, double radius) {
		if (world instanceof Level level && !level.m_5776_()) {
			if (!(level instanceof ServerLevel serverLevel)) return;

			// -- visuals: spawn the ground wave effect with a random facing --
			Entity wave = JujutsucraftaddonModEntities.GIANT_SHOCKWAVE.get().m_262496_(
					serverLevel,
					BlockPos.m_274561_(x, y + 0.1, z),
					MobSpawnType.MOB_SUMMONED);
			// The spawn call may return null, in which case only the sounds and mechanics run.
			if (wave != null) {
				wave.m_146922_(serverLevel.m_213780_().m_188501_() * 360f);
				wave.m_5616_(wave.m_146908_());
				// Removal is only queued here; the method returns at once and the wave is removed
				// LIFETIME_TICKS later.
				JujutsucraftaddonMod.queueServerWork(LIFETIME_TICKS, wave::m_146870_);
			}

			// -- sound: layered impact sounds --
			level.m_6263_(null, x, y, z, SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0f, 0.55f);
			level.m_6263_(null, x, y, z, SoundEvents.f_11668_, SoundSource.PLAYERS, 1.0f, 0.7f);
			level.m_6263_(null, x, y, z, SoundEvents.f_11895_, SoundSource.PLAYERS, 0.9f, 0.6f);
			level.m_6263_(null, x, y, z, SoundEvents.f_12057_, SoundSource.PLAYERS, 0.8f, 0.5f);

			// -- mechanics: instant shockwave damage + knockback in radius --
			Vec3 center = new Vec3(x, y, z);
			// The cube is a coarse pre-filter; its corners lie up to radius times the square root
			// of 3 away, so the true spherical check happens in the loop.
			AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
			// Three cases: a Player, another LivingEntity, or a source built without the caster
			// when it is neither (including null).
			DamageSource src;
			if (caster instanceof Player player) {
				src = level.m_269111_().m_269075_(player);
			} else if (caster instanceof LivingEntity le) {
				src = level.m_269111_().m_269333_(le);
			} else {
				src = level.m_269111_().m_269264_();
			}

			List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
					e -> e != caster && e.m_6084_());

			for (LivingEntity target : targets) {
				Vec3 tpos = target.m_20182_();
				double dist = tpos.m_82554_(center);
				// Drops entities in the cube's corners, outside the sphere.
				if (dist > radius) continue;

				// damage falloff: harder near center, lighter at edge
				double falloff = 1.0 - (dist / radius);
				// With radius 50 and dist 25, falloff is 0.5 and damage is 4 + 16 * 0.5 = 12. At
				// the centre it is 20, and at the edge it is 4.
				float damage = MIN_DAMAGE + (MAX_DAMAGE - MIN_DAMAGE) * (float) falloff;

				target.m_6469_(src, damage);

				// radial knockback: horizontal launch + vertical pop
				Vec3 dir = tpos.m_82546_(center);
				// A target standing on the centre gives a near-zero vector that cannot be
				// normalised, so a random horizontal direction is used instead.
				if (dir.m_82556_() < 0.0001) {
					dir = new Vec3(serverLevel.m_213780_().m_188500_() - 0.5, 0, serverLevel.m_213780_().m_188500_() - 0.5);
				}
				dir = dir.m_82541_();
				// Knockback keeps at least 40% strength at the edge; at falloff 0.5 the scale is
				// 0.7, giving 3.15 horizontal and 0.595 vertical.
				double horizMag = KNOCKBACK_HORIZ * (0.4 + 0.6 * falloff);
				double vertMag = KNOCKBACK_VERT * (0.4 + 0.6 * falloff);
				// Upward velocity is kept and the pop added on top; downward velocity is replaced
				// by zero before adding.
				target.m_20334_(
						dir.f_82479_ * horizMag,
						Math.max(target.m_20184_().f_82480_, 0) + vertMag,
						dir.f_82481_ * horizMag);
				target.f_19864_ = true;
			}
		}
	}
}
