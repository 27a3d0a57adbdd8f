// Stand-in for Forge: ForgeMod, with only what the mod calls.
package net.minecraftforge.common;

public class ForgeMod {
	protected ForgeMod() {
	}
}
