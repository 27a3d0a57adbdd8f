package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * One Kusakabe sword slash at x, y, z: a horizontal slash and a sweep sound. The damage is dealt
 * by the caller.
 */
public class KusakabeSlashesProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (world instanceof ServerLevel _level) {
			_level.m_8767_(JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH.get(), x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
			_level.m_5594_(null, BlockPos.m_274561_(x, y, z), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.6f, 1.2f);
		}
	}
}
