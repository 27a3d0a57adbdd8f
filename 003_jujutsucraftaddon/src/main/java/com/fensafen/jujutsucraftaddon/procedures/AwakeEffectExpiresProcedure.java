/*
 * Handles the end of an awakening effect. It finds every jujutsucraft:meteor entity within 50
 * blocks of the given point. For each one it plays particles and sounds, then removes it on the
 * server. Last, it gives the triggering entity a short hidden respawn effect.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class AwakeEffectExpiresProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// A null entity stops the run before any meteor is cleared.
		if (entity == null)
			return;
		{
			final Vec3 center = new Vec3(x, y, z);
			// Gathers all entities in a box reaching 50 blocks from the point on each axis and
			// sorts them nearest first by squared distance; the order only decides which meteor is
			// handled first.
			List<Entity> _entfound = world
					.m_6443_(Entity.class, new AABB(center, center).m_82400_(50), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(center)))
					.toList();
			for (Entity entityiterator : _entfound) {
				// Matches by registry id string, so other entities in range are left alone.
				if ((ForgeRegistries.ENTITY_TYPES.getKey(entityiterator.m_6095_())).toString().equals("jujutsucraft:meteor")) {
					// The first four bursts centre on the passed point, not the meteor; each sends
					// 50 particles spread 3 blocks per axis at speed 1, and only on a server
					// level.
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123755_, x, y, z, 50, 3, 3, 3, 1);
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123790_, x, y, z, 50, 3, 3, 3, 1);
					if (world instanceof ServerLevel _level)
						_level.m_8767_(ParticleTypes.f_123783_, x, y, z, 50, 3, 3, 3, 1);
					if (world instanceof ServerLevel _level)
						_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.SMOKE_WHITE.get()), x, y, z, 50, 3, 3, 3, 1);
					// These two bursts follow the meteor's own position instead.
					if (world instanceof ServerLevel _level)
						_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_8.get()), entityiterator.m_20185_(), entityiterator.m_20186_(),
								entityiterator.m_20189_(), 50, 3, 3, 3, 1);
					if (world instanceof ServerLevel _level)
						_level.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_9.get()), entityiterator.m_20185_(), entityiterator.m_20186_(),
								entityiterator.m_20189_(), 50, 3, 3, 3, 1);
					{
						// A server level plays the sound for nearby players, while a client level
						// plays it locally; the next block repeats it, so each meteor sounds
						// twice.
						if (world instanceof Level _level) {
							if (!_level.m_5776_()) {
								_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:swing3")), SoundSource.NEUTRAL, 1, 1);
							} else {
								_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:swing3")),
										SoundSource.NEUTRAL, 1, 1, false);
							}
						}
					}
					{
						if (world instanceof Level _level) {
							if (!_level.m_5776_()) {
								_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
										ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:swing3")), SoundSource.NEUTRAL, 1, 1);
							} else {
								_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:swing3")),
										SoundSource.NEUTRAL, 1, 1, false);
							}
						}
					}
					// Removal comes after the effects and only on the server, so the meteor's
					// position is still readable above.
					if (!entityiterator.m_9236_().m_5776_())
						entityiterator.m_146870_();
				}
			}
		}
		// Given once per call, whether or not any meteor was found: 60 ticks at amplifier 1, not
		// ambient, particles hidden.
		if (entity instanceof LivingEntity _livEnt) {
			if (!_livEnt.m_9236_().m_5776_())
				_livEnt.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.RESPAWNED.get(), 60, 1, false, false));
		}
	}
}
