// Stand-in for Minecraft: ComponentContents, the own content of a component (literal text or a
// translation key), without its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
	/** The stand-in's own helper: the plain text of this content alone. */
	String text();
}
