// Stand-in for the base mod: LogicAttackDomainProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicAttackDomainProcedure {
	protected LogicAttackDomainProcedure() {
	}
	public static boolean execute(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity livingEntity, net.minecraft.world.entity.Entity entity) {
		return false;
	}
}
