// Stand-in for the base mod: NanamiDomainExpansionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class NanamiDomainExpansionProcedure {
	protected NanamiDomainExpansionProcedure() {
	}
}
