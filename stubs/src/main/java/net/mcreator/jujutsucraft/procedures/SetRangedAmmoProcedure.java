// Stand-in for the base mod: SetRangedAmmoProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class SetRangedAmmoProcedure {
	protected SetRangedAmmoProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Entity entityiterator) {
	}
}
