// Stand-in for the base mod: RozetsuDomainExpansionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class RozetsuDomainExpansionProcedure {
	protected RozetsuDomainExpansionProcedure() {
	}
}
