// Stand-in for the base mod: BulletCursePowerWhileBulletFlyingTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class BulletCursePowerWhileBulletFlyingTickProcedure {
	protected BulletCursePowerWhileBulletFlyingTickProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Entity immediatesourceentity) {
	}
}
