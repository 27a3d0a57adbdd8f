// Stand-in for the base mod: IdleDeathGambleProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class IdleDeathGambleProcedure {
	protected IdleDeathGambleProcedure() {
	}
}
