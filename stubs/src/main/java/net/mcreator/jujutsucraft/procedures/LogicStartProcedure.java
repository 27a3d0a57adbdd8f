// Stand-in for the base mod: LogicStartProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicStartProcedure {
	protected LogicStartProcedure() {
	}
	public static boolean execute(net.minecraft.world.entity.Entity entity) {
		return false;
	}
}
