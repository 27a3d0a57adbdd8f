// Stand-in for Minecraft: Font, with only what the mod calls.
package net.minecraft.client.gui;

public class Font {
	private static final int CHAR_WIDTH = 6;

	public final int f_92710_ = 9;

	public final int f_92711_ = 9;

	public final int f_92712_ = 9;

	public final int f_92714_ = 9;

	public final int f_92725_ = 9;

	private final net.minecraft.client.StringSplitter splitter = new net.minecraft.client.StringSplitter(CHAR_WIDTH);

	public Font() {
	}

	/**
	 * Six per character here; Minecraft instead sums each glyph's own width and skips formatting
	 * codes.
	 */
	public int m_92895_(String text) {
		return text == null ? 0 : text.length() * CHAR_WIDTH;
	}

	public int m_92852_(net.minecraft.network.chat.FormattedText text) {
		return text == null ? 0 : m_92895_(text.getString());
	}

	public int m_92724_(net.minecraft.util.FormattedCharSequence text) {
		return text == null ? 0 : m_92895_(text.toString());
	}

	/**
	 * Lines keep only plain text, dropping the style Minecraft would keep.
	 */
	public java.util.List<net.minecraft.util.FormattedCharSequence> m_92923_(net.minecraft.network.chat.FormattedText text, int maxWidth) {
		java.util.List<net.minecraft.util.FormattedCharSequence> lines = new java.util.ArrayList<>();
		for (net.minecraft.network.chat.FormattedText line : splitter.m_92432_(text.getString(), maxWidth, net.minecraft.network.chat.Style.f_131099_)) {
			String plain = line.getString();
			lines.add(new net.minecraft.util.FormattedCharSequence() {
				@Override
				public String toString() {
					return plain;
				}
			});
		}
		return lines;
	}

	public String m_92834_(String text, int maxWidth) {
		int chars = Math.max(0, maxWidth / CHAR_WIDTH);
		return text.length() <= chars ? text : text.substring(0, chars);
	}

	public net.minecraft.network.chat.FormattedText m_92854_(net.minecraft.network.chat.FormattedText text, int maxWidth) {
		return net.minecraft.network.chat.FormattedText.m_130775_(m_92834_(text.getString(), maxWidth));
	}

	public net.minecraft.client.StringSplitter m_92865_() {
		return splitter;
	}

}
