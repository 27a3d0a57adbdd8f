// Stand-in for the base mod: GetDomainBlockProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GetDomainBlockProcedure {
	protected GetDomainBlockProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
