// Stand-in for the base mod: DomainExpansionEffectStartedappliedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class DomainExpansionEffectStartedappliedProcedure {
	protected DomainExpansionEffectStartedappliedProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
