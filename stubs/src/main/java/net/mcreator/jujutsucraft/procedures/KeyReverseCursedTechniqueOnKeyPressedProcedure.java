// Stand-in for the base mod: KeyReverseCursedTechniqueOnKeyPressedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class KeyReverseCursedTechniqueOnKeyPressedProcedure {
	protected KeyReverseCursedTechniqueOnKeyPressedProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
