// Stand-in for Minecraft: ChatFormatting, the chat colours and formats with their section-sign codes.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting {
	DARK_AQUA('3', 0x00AAAA),
	DARK_RED('4', 0xAA0000),
	DARK_PURPLE('5', 0xAA00AA),
	GOLD('6', 0xFFAA00),
	GRAY('7', 0xAAAAAA),
	DARK_GRAY('8', 0x555555),
	BLUE('9', 0x5555FF),
	GREEN('a', 0x55FF55),
	AQUA('b', 0x55FFFF),
	RED('c', 0xFF5555),
	LIGHT_PURPLE('d', 0xFF55FF),
	YELLOW('e', 0xFFFF55),
	WHITE('f', 0xFFFFFF),
	BOLD('l', null),
	RESET('r', null);

	private static final Pattern CODES = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");
	private final char code;
	private final Integer color;

	ChatFormatting(char code, Integer color) {
		this.code = code;
		this.color = color;
	}

	/** getChar: the code letter after the section sign. */
	public char m_178510_() {
		return code;
	}

	/** getColor: the RGB colour, or null for BOLD and RESET (used by the stand-in's Style). */
	public Integer m_126665_() {
		return color;
	}

	/** stripFormatting: the text without section-sign codes (null stays null). */
	public static String m_126649_(String text) {
		return text == null ? null : CODES.matcher(text).replaceAll("");
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
