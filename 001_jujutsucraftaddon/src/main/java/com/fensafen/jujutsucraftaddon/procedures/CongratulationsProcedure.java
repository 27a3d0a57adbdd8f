package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * A Sukuna finger eaten without a fitting technique: Sukuna laughs at the spot where it happened.
 */
public class CongratulationsProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		if (world instanceof Level _level && !_level.m_5776_())
			_level.m_5594_(null, BlockPos.m_274561_(x, y, z), JujutsucraftaddonModSounds.LAUGHSUKUNA.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
	}
}
