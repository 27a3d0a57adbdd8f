// Stand-in for the base mod: GraveyardDomainProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GraveyardDomainProcedure {
	protected GraveyardDomainProcedure() {
	}
}
