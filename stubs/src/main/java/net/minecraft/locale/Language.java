// Stand-in for Minecraft: Language, with only what the mod calls.
package net.minecraft.locale;

public class Language {
	protected Language() {
	}
}
