// Stand-in for the base mod: ChosoDomainExpansionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class ChosoDomainExpansionProcedure {
	protected ChosoDomainExpansionProcedure() {
	}
}
