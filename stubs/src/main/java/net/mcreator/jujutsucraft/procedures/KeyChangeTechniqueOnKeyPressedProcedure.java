// Stand-in for the base mod: KeyChangeTechniqueOnKeyPressedProcedure, the change-technique key; here it moves the selected technique over a small fixed set.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;

public class KeyChangeTechniqueOnKeyPressedProcedure {
	/** The techniques a player with a cursed technique can select, in cycle order: their numbers and names. */
	private static final double[] SLOTS = { 1, 2, 3 };
	private static final String[] NAMES = { "Technique 1", "Technique 2", "Technique 3" };

	protected KeyChangeTechniqueOnKeyPressedProcedure() {
	}

	/**
	 * One press: the next technique (the one before when sneaking); with noChangeTechnique set, the selected one stays
	 * and its name is set again. A selection outside the set goes to the first. A player without a technique has
	 * nothing to select.
	 */
	public static void execute(net.minecraft.world.level.LevelAccessor levelAccessor, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.Entity entity) {
		if (entity == null)
			return;
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			if ((vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique) == 0)
				return;
			int i = 0;
			while (i < SLOTS.length && SLOTS[i] != vars.PlayerSelectCurseTechnique)
				i++;
			if (i == SLOTS.length)
				i = 0;
			else if (!vars.noChangeTechnique)
				i = (i + (entity.m_6144_() ? SLOTS.length - 1 : 1)) % SLOTS.length;
			vars.PlayerSelectCurseTechnique = SLOTS[i];
			vars.PlayerSelectCurseTechniqueName = NAMES[i];
			vars.syncPlayerVariables(entity);
		});
	}
}
