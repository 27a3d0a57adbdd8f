// Stand-in for the base mod: GetEntityFromUUIDProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GetEntityFromUUIDProcedure {
	protected GetEntityFromUUIDProcedure() {
	}
	public static net.minecraft.world.entity.Entity execute(net.minecraft.world.level.LevelAccessor levelAccessor, String string) {
		return null;
	}
}
