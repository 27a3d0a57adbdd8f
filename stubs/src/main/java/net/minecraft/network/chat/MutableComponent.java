// Stand-in for Minecraft: MutableComponent, a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
	private final ComponentContents contents;
	private final List<Component> siblings;
	private Style style;

	MutableComponent(ComponentContents contents) {
		this(contents, new ArrayList<>(), Style.f_131099_);
	}

	private MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
		this.contents = contents;
		this.siblings = siblings;
		this.style = style;
	}

	@Override
	public String getString() {
		StringBuilder sb = new StringBuilder(contents.text());
		for (Component sibling : siblings)
			sb.append(sibling.getString());
		return sb.toString();
	}

	@Override
	public ComponentContents m_214077_() {
		return contents;
	}

	@Override
	public MutableComponent m_6881_() {
		return new MutableComponent(contents, new ArrayList<>(siblings), style);
	}

	/** setStyle */
	public MutableComponent m_6270_(Style style) {
		this.style = style;
		return this;
	}

	/** append */
	public MutableComponent m_7220_(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	/** append: literal text. */
	public MutableComponent m_130946_(String text) {
		return m_7220_(Component.m_237113_(text));
	}

	/** withStyle: the style changed by the function. */
	public MutableComponent m_130938_(UnaryOperator<Style> change) {
		return m_6270_(change.apply(style));
	}

	/** withStyle: the set parts of the style laid over this one. */
	public MutableComponent m_130948_(Style style) {
		return m_6270_(style.applyTo(this.style));
	}

	/** withStyle: a colour, BOLD or RESET. */
	public MutableComponent m_130940_(ChatFormatting format) {
		return m_6270_(style.applyFormat(format));
	}

	/** withStyle: several formattings in order. */
	public MutableComponent m_130944_(ChatFormatting... formats) {
		Style s = style;
		for (ChatFormatting format : formats)
			s = s.applyFormat(format);
		return m_6270_(s);
	}

	// Readable names, as some of the mod's files call them.

	public MutableComponent withStyle(ChatFormatting format) {
		return m_130940_(format);
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		return m_130944_(formats);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style)
				&& siblings.equals(c.siblings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(contents, style, siblings);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(contents.toString());
		if (!style.equals(Style.f_131099_))
			sb.append(", style=").append(style);
		if (!siblings.isEmpty())
			sb.append(", siblings=").append(siblings);
		return sb.toString();
	}
}
