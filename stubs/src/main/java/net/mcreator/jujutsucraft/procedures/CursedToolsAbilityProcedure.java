// Stand-in for the base mod: CursedToolsAbilityProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedToolsAbilityProcedure {
	protected CursedToolsAbilityProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Entity entityiterator) {
	}
}
