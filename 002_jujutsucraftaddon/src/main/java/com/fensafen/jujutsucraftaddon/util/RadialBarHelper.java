/*
 * Selects a technique for a player by resolving the player's active curse technique from the
 * jujutsucraft player-variables capability and passing it, with slot, cost, name and the passive
 * and physical flags, to TechniqueDecideProcedure. selectAndExecute then stores the skill id in
 * the player's persistent data and fires KeyStartTechniqueOnKeyPressedProcedure with the world,
 * three position values read from the player, and the player. selectOnly performs only the decide
 * step.
 */
package com.fensafen.jujutsucraftaddon.util;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class RadialBarHelper {
	private RadialBarHelper() {}

	public static void selectAndExecute(Player entity, Level world, double slot, double skillId,
			String name, double cost, boolean passive, boolean physical) {
		// Uses PlayerCurseTechnique2 when SecondTechnique is set and PlayerCurseTechnique
		// otherwise, and falls back to 0.0 when the player has no such capability.
		double ct = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(c -> c.SecondTechnique ? c.PlayerCurseTechnique2 : c.PlayerCurseTechnique)
				.orElse(0.0);
		TechniqueDecideProcedure.execute(entity, passive, physical, cost, ct, slot, name);
		// Written under "skill" after the decide call and before the start call, so the value is
		// already in persistent data when the start procedure runs.
		entity.getPersistentData().m_128347_("skill", skillId);
		KeyStartTechniqueOnKeyPressedProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
	}

	public static void selectAndExecute(Player entity, Level world, double slot, double skillId,
			String name, double cost) {
		// Shorthand for the full call with passive and physical both false.
		selectAndExecute(entity, world, slot, skillId, name, cost, false, false);
	}

	public static void selectOnly(Player entity, double slot, String name, double cost, boolean passive, boolean physical) {
		double ct = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(c -> c.SecondTechnique ? c.PlayerCurseTechnique2 : c.PlayerCurseTechnique)
				.orElse(0.0);
		TechniqueDecideProcedure.execute(entity, passive, physical, cost, ct, slot, name);
	}
}
