// Stand-in for the base mod: CursedSpeechProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class CursedSpeechProcedure {
	protected CursedSpeechProcedure() {
	}
}
