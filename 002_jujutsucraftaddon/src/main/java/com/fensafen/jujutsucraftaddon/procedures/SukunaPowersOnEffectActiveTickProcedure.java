package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class SukunaPowersOnEffectActiveTickProcedure {
	/**
	 * The effect has no end of its own (KeyChangeTechniqueOnKeyPressedProcedureMixin gives it with
	 * duration -1), so it is removed once its grant no longer holds: technique 1 active, the
	 * Sukuna clan and the JJKU_OVERPOWERED_STUFF game rule.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		boolean keep = (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 == 1.0D
				&& (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Clans.equals("Sukuna")
				&& world.m_6106_().m_5470_().m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF);
		if (!keep && entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_21195_(JujutsucraftaddonModMobEffects.SUKUNA_POWERS.get());
	}
}
