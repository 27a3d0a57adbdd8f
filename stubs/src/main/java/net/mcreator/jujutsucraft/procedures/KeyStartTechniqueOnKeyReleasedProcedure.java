// Stand-in for the base mod: KeyStartTechniqueOnKeyReleasedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class KeyStartTechniqueOnKeyReleasedProcedure {
	protected KeyStartTechniqueOnKeyReleasedProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
