// Stand-in for the base mod: ActiveTickConditionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ActiveTickConditionProcedure {
	protected ActiveTickConditionProcedure() {
	}
	public static boolean execute(net.minecraft.world.entity.Entity entity) {
		return false;
	}
}
