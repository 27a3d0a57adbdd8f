package com.fensafen.jujutsucraftaddon;

import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ground Breaker shockwave: a ring that runs out over the ground one block per tick from the
 * centre block, throwing up dust of the ground it crosses and knocking every enemy it reaches up
 * and away once, with {@code strength} damage.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class WaveEffect {
	private static final List<Wave> WAVES = new CopyOnWriteArrayList<>();

	public static void createShockwave(ServerLevel level, BlockPos center, int radius, int strength, LivingEntity caster) {
		if (level == null || center == null || radius <= 0)
			return;
		WAVES.add(new Wave(level, center, radius, strength, caster));
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		for (Wave wave : WAVES) {
			if (wave.tick())
				WAVES.remove(wave);
		}
	}

	private static class Wave {
		private final ServerLevel level;
		private final BlockPos center;
		private final int radius;
		private final int strength;
		private final LivingEntity caster;
		private final Set<UUID> hit = new HashSet<>();
		private int ring;

		Wave(ServerLevel level, BlockPos center, int radius, int strength, LivingEntity caster) {
			this.level = level;
			this.center = center;
			this.radius = radius;
			this.strength = strength;
			this.caster = caster;
		}

		/** Grows the ring by one block; true once it has passed the radius. */
		boolean tick() {
			ring++;
			if (ring > radius)
				return true;
			double cx = center.m_123341_() + 0.5D;
			double cy = center.m_123342_() + 1.0D;
			double cz = center.m_123343_() + 0.5D;
			// Dust of the ground block under each point of the ring, about one point per block.
			int points = Math.max(8, (int) Math.round(2 * Math.PI * ring));
			for (int i = 0; i < points; i++) {
				double a = i * 2 * Math.PI / points;
				double x = cx + Math.cos(a) * ring, z = cz + Math.sin(a) * ring;
				BlockState ground = level.m_8055_(BlockPos.m_274561_(x, center.m_123342_(), z));
				if (!ground.m_60795_())
					level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), x, cy, z, 3, 0.2D, 0.1D, 0.2D, 0.15D);
			}
			AABB box = new AABB(cx - ring, cy - 2, cz - ring, cx + ring, cy + 3, cz + ring);
			for (Entity entity : level.m_45933_(caster, box)) {
				if (!(entity instanceof LivingEntity living) || hit.contains(living.m_20148_()))
					continue;
				if (caster != null && !AwakeningTargetFilter.isValidEnemyTarget(caster, living))
					continue;
				double dx = living.m_20185_() - cx, dz = living.m_20189_() - cz;
				double dist = Math.sqrt(dx * dx + dz * dz);
				// Only the band the ring front has reached this tick.
				if (dist > ring || dist < ring - 1)
					continue;
				hit.add(living.m_20148_());
				living.m_6469_(caster != null ? living.m_269291_().m_269333_(caster) : living.m_269291_().m_269425_(), strength);
				Vec3 away = dist < 1.0E-6D ? Vec3.f_82478_ : new Vec3(dx / dist, 0, dz / dist);
				living.m_20334_(away.f_82479_ * 0.8D, 0.6D, away.f_82481_ * 0.8D);
				living.f_19864_ = true;
			}
			return false;
		}
	}
}
