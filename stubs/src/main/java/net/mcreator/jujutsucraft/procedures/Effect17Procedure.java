// Stand-in for the base mod: Effect17Procedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class Effect17Procedure {
	protected Effect17Procedure() {
	}
	public static void execute(net.minecraft.world.level.LevelAccessor world, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Entity entityiterator) {
	}
}
