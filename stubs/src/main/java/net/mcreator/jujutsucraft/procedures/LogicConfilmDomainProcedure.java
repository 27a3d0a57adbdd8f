// Stand-in for the base mod: LogicConfilmDomainProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicConfilmDomainProcedure {
	protected LogicConfilmDomainProcedure() {
	}
	public static boolean execute(net.minecraft.world.level.LevelAccessor levelAccessor, double dValue, double dValue2, double dValue3, net.minecraft.world.entity.Entity entity) {
		return false;
	}
}
