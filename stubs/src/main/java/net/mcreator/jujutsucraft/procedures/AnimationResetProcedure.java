// Stand-in for the base mod: AnimationResetProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class AnimationResetProcedure {
	protected AnimationResetProcedure() {
	}
	public static void execute(net.minecraft.world.entity.Entity entity) {
	}
}
