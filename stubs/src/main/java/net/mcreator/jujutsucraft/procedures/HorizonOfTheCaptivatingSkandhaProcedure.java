// Stand-in for the base mod: HorizonOfTheCaptivatingSkandhaProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class HorizonOfTheCaptivatingSkandhaProcedure {
	protected HorizonOfTheCaptivatingSkandhaProcedure() {
	}
}
