// Stand-in for the base mod: KurourushiDomainExpansionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class KurourushiDomainExpansionProcedure {
	protected KurourushiDomainExpansionProcedure() {
	}
}
