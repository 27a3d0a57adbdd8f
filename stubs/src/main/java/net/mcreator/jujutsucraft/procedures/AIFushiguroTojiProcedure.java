// Stand-in for the base mod: AIFushiguroTojiProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class AIFushiguroTojiProcedure {
	protected AIFushiguroTojiProcedure() {
	}
}
