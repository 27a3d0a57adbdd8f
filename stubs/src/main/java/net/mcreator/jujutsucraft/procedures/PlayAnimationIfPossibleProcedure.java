// Stand-in for the base mod: PlayAnimationIfPossibleProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class PlayAnimationIfPossibleProcedure {
	protected PlayAnimationIfPossibleProcedure() {
	}
	public static void onEntityAttacked(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
	}
}
