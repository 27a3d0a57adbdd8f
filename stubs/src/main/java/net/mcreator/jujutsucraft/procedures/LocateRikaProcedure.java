// Stand-in for the base mod: LocateRikaProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LocateRikaProcedure {
	protected LocateRikaProcedure() {
	}
	public static boolean execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity) {
		return false;
	}
}
