// Stand-in for Minecraft: StringSplitter, with only what the mod calls.
package net.minecraft.client;

public class StringSplitter {
	private final int charWidth;

	public StringSplitter(int charWidth) {
		this.charWidth = charWidth;
	}

	/**
	 * Fixed width per character, style ignored; unlike Minecraft, overlong words stay unbroken.
	 */
	public java.util.List<net.minecraft.network.chat.FormattedText> m_92432_(String text, int maxWidth, net.minecraft.network.chat.Style style) {
		java.util.List<net.minecraft.network.chat.FormattedText> lines = new java.util.ArrayList<>();
		int perLine = Math.max(1, maxWidth / charWidth);
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
					lines.add(net.minecraft.network.chat.FormattedText.m_130775_(line.toString()));
					line.setLength(0);
				}
				if (line.length() > 0)
					line.append(' ');
				line.append(word);
			}
			lines.add(net.minecraft.network.chat.FormattedText.m_130775_(line.toString()));
		}
		return lines;
	}

}
