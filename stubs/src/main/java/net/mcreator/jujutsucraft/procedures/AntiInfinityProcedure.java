// Stand-in for the base mod: AntiInfinityProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class AntiInfinityProcedure {
	protected AntiInfinityProcedure() {
	}
	public static boolean execute(net.minecraft.world.entity.Entity entity) {
		return false;
	}
}
