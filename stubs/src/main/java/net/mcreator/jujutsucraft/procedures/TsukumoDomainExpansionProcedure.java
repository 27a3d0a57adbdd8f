// Stand-in for the base mod: TsukumoDomainExpansionProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class TsukumoDomainExpansionProcedure {
	protected TsukumoDomainExpansionProcedure() {
	}
}
