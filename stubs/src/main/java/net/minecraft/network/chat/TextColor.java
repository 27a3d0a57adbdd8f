// Stand-in for Minecraft: TextColor, an RGB text colour (named when it comes from a ChatFormatting).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
	private final int value;
	private final String name;

	private TextColor(int value, String name) {
		this.value = value & 0xFFFFFF;
		this.name = name;
	}

	/** fromRgb */
	public static TextColor m_131266_(int rgb) {
		return new TextColor(rgb, null);
	}

	/** The colour of a colour formatting, or null for BOLD and RESET. */
	static TextColor of(ChatFormatting format) {
		Integer rgb = format == null ? null : format.m_126665_();
		return rgb == null ? null : new TextColor(rgb, format.name().toLowerCase(java.util.Locale.ROOT));
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof TextColor c && value == c.value && java.util.Objects.equals(name, c.name);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(value, name);
	}

	@Override
	public String toString() {
		return name != null ? name : String.format(java.util.Locale.ROOT, "#%06X", value);
	}
}
