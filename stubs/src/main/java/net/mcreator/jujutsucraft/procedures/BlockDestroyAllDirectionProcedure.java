// Stand-in for the base mod: BlockDestroyAllDirectionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class BlockDestroyAllDirectionProcedure {
	protected BlockDestroyAllDirectionProcedure() {
	}
	public static void execute(net.minecraft.world.level.Level level, double fValue, double iValue, double fValue2, net.minecraft.world.entity.LivingEntity livingEntity) {
	}
}
