// Stand-in for the base mod: BulletFlameWhileBulletFlyingTickProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class BulletFlameWhileBulletFlyingTickProcedure {
	protected BulletFlameWhileBulletFlyingTickProcedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Entity immediatesourceentity) {
	}
}
