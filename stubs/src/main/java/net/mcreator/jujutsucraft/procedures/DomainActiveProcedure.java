// Stand-in for the base mod: DomainActiveProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class DomainActiveProcedure {
	protected DomainActiveProcedure() {
	}
	public static void execute(net.minecraft.world.level.Level level, double fValue, double iValue, double fValue2, net.minecraft.server.level.ServerPlayer serverPlayer) {
	}
}
