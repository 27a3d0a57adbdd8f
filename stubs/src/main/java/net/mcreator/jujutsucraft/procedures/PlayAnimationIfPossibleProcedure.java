// Stand-in for the base mod: PlayAnimationIfPossibleProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class PlayAnimationIfPossibleProcedure {
	protected PlayAnimationIfPossibleProcedure() {
	}
}
