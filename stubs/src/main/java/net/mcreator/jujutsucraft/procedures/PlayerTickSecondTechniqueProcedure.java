// Stand-in for the base mod: PlayerTickSecondTechniqueProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class PlayerTickSecondTechniqueProcedure {
	protected PlayerTickSecondTechniqueProcedure() {
	}
}
