// Stand-in for the base mod: KeySpaceOnKeyPressedProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class KeySpaceOnKeyPressedProcedure {
	protected KeySpaceOnKeyPressedProcedure() {
	}
}
