// Stand-in for the base mod: RotateEntityProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class RotateEntityProcedure {
	protected RotateEntityProcedure() {
	}
	public static void execute(double fValue, double dValue, double fValue2, net.minecraft.world.entity.Entity entity) {
	}
}
