// Stand-in for the base mod: WhenPlayerActiveTickInfinityProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class WhenPlayerActiveTickInfinityProcedure {
	protected WhenPlayerActiveTickInfinityProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
