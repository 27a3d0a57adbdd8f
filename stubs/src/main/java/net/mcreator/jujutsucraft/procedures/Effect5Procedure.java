// Stand-in for the base mod: Effect5Procedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class Effect5Procedure {
	protected Effect5Procedure() {
	}
	public static void execute(net.minecraft.server.level.ServerLevel serverLevel, net.minecraft.server.level.ServerPlayer serverPlayer, net.minecraft.world.entity.LivingEntity livingEntity) {
	}
}
