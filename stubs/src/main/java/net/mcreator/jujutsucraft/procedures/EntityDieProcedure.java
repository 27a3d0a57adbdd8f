// Stand-in for the base mod: EntityDieProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class EntityDieProcedure {
	protected EntityDieProcedure() {
	}
	private static void execute(net.minecraftforge.eventbus.api.Event event, net.minecraft.world.level.LevelAccessor world, double x, double y, double z, net.minecraft.world.damagesource.DamageSource damagesource, net.minecraft.world.entity.Entity entity) {
	}
}
