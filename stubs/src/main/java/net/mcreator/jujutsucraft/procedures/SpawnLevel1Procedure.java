// Stand-in for the base mod: SpawnLevel1Procedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SpawnLevel1Procedure {
	protected SpawnLevel1Procedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity) {
	}
}
