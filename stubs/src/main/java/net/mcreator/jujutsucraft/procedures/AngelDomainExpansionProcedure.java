// Stand-in for the base mod: AngelDomainExpansionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class AngelDomainExpansionProcedure {
	protected AngelDomainExpansionProcedure() {
	}
}
