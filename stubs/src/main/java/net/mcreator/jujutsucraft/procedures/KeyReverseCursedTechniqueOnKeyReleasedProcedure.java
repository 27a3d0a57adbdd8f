// Stand-in for the base mod: KeyReverseCursedTechniqueOnKeyReleasedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class KeyReverseCursedTechniqueOnKeyReleasedProcedure {
	protected KeyReverseCursedTechniqueOnKeyReleasedProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
