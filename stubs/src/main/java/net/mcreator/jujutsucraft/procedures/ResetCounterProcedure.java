// Stand-in for the base mod: ResetCounterProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ResetCounterProcedure {
	protected ResetCounterProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
