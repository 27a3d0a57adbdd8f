// Stand-in for Minecraft: Style, the colour, boldness, font and click/hover events of chat text.
// Unset parts are null; each with... method returns a new Style.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
	/** EMPTY */
	public static final Style f_131099_ = new Style(null, null, null, null, null);
	private final TextColor color;
	private final Boolean bold;
	private final ClickEvent clickEvent;
	private final HoverEvent hoverEvent;
	private final ResourceLocation font;

	private Style(TextColor color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent, ResourceLocation font) {
		this.color = color;
		this.bold = bold;
		this.clickEvent = clickEvent;
		this.hoverEvent = hoverEvent;
		this.font = font;
	}

	/** withColor */
	public Style m_131148_(TextColor color) {
		return new Style(color, bold, clickEvent, hoverEvent, font);
	}

	/** withColor: the colour of a colour formatting (BOLD and RESET give no colour). */
	public Style m_131140_(ChatFormatting format) {
		return m_131148_(TextColor.of(format));
	}

	/** withColor: an RGB colour. */
	public Style m_178520_(int rgb) {
		return m_131148_(TextColor.m_131266_(rgb));
	}

	/** withBold */
	public Style m_131136_(Boolean bold) {
		return new Style(color, bold, clickEvent, hoverEvent, font);
	}

	/** withClickEvent */
	public Style m_131142_(ClickEvent clickEvent) {
		return new Style(color, bold, clickEvent, hoverEvent, font);
	}

	/** withHoverEvent */
	public Style m_131144_(HoverEvent hoverEvent) {
		return new Style(color, bold, clickEvent, hoverEvent, font);
	}

	/** withFont */
	public Style m_131150_(ResourceLocation font) {
		return new Style(color, bold, clickEvent, hoverEvent, font);
	}

	/** This style with the formatting applied: a colour, BOLD, or RESET (which clears everything). */
	Style applyFormat(ChatFormatting format) {
		if (format == ChatFormatting.RESET)
			return f_131099_;
		if (format == ChatFormatting.BOLD)
			return m_131136_(true);
		return m_131148_(TextColor.of(format));
	}

	/** The parts set in this style, laid over the other style. */
	Style applyTo(Style other) {
		if (this == f_131099_)
			return other;
		if (other == f_131099_)
			return this;
		return new Style(color != null ? color : other.color, bold != null ? bold : other.bold,
				clickEvent != null ? clickEvent : other.clickEvent, hoverEvent != null ? hoverEvent : other.hoverEvent,
				font != null ? font : other.font);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
				&& Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
				&& Objects.equals(font, s.font);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, bold, clickEvent, hoverEvent, font);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		if (color != null)
			sb.append("color=").append(color).append(',');
		if (bold != null)
			sb.append("bold=").append(bold).append(',');
		if (clickEvent != null)
			sb.append("clickEvent=").append(clickEvent).append(',');
		if (hoverEvent != null)
			sb.append("hoverEvent=").append(hoverEvent).append(',');
		if (font != null)
			sb.append("font=").append(font).append(',');
		if (sb.length() > 1)
			sb.setLength(sb.length() - 1);
		return sb.append('}').toString();
	}
}
