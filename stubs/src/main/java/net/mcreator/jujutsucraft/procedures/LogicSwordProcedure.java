// Stand-in for the base mod: LogicSwordProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicSwordProcedure {
	protected LogicSwordProcedure() {
	}
	public static boolean execute(net.minecraft.world.entity.monster.Monster monster) {
		return false;
	}
}
