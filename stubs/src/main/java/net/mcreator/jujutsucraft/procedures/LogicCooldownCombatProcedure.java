// Stand-in for the base mod: LogicCooldownCombatProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicCooldownCombatProcedure {
	protected LogicCooldownCombatProcedure() {
	}
	public static boolean execute(net.minecraft.world.entity.Entity entity) {
		return false;
	}
}
