// Stand-in for Minecraft: LiteralContents, the content of a literal (plain text) component.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
	@Override
	public String toString() {
		return "literal{" + text + "}";
	}
}
