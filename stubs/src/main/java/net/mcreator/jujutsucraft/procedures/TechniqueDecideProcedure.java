// Stand-in for the base mod: TechniqueDecideProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TechniqueDecideProcedure {
	protected TechniqueDecideProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity, boolean bValue, boolean bValue2, double dValue, double dValue2, double dValue3, String string) {
	}
}
