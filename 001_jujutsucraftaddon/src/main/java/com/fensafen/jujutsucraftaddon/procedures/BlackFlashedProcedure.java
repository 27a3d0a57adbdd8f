package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * A landed Black Flash with the full Kokusen effect: the Black Flash itself (BlackFlashProcedure:
 * Zone and the Black Flash entity), its sound, and 10 seconds of the Kokusen effect. With Kokusen:
 * Rampage unlocked (the Kokusen Scroll) every Black Flash also starts Rampage; without it each
 * one has a 0.5 percent chance.
 */
public class BlackFlashedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		BlackFlashProcedure.execute(world, x, y, z, entity);
		if (world instanceof Level _level && !_level.m_5776_())
			_level.m_5594_(null, BlockPos.m_274561_(x, y, z), JujutsucraftaddonModSounds.BLACKFLASH.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.KOKUSEN_EFFECT.get(), 200, 0, false, false));
			boolean rampageUnlocked = (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Kokusen >= 1;
			if (rampageUnlocked || Math.random() < 0.005)
				_entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.ITADORI_RAMPAGE.get(), 200, 0, false, false));
		}
	}
}
