// Stand-in for the base mod: EntityVectorProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class EntityVectorProcedure {
	protected EntityVectorProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity, double iValue, double iValue2, double iValue3) {
	}
}
