// Stand-in for the base mod: ReturnEntitySizeProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ReturnEntitySizeProcedure {
	protected ReturnEntitySizeProcedure() {
	}
	public static double execute(net.minecraft.world.entity.Entity entity) {
		return 0.0D;
	}
}
