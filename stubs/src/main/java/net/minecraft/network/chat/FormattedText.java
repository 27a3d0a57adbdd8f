// Stand-in for Minecraft: FormattedText, a piece of text that can give its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
	/** The plain text. */
	String getString();

	/** of: plain text. */
	static FormattedText m_130775_(String text) {
		return new FormattedText() {
			@Override
			public String getString() {
				return text;
			}

			@Override
			public String toString() {
				return text;
			}
		};
	}

	/** composite: the parts one after another. */
	static FormattedText m_130773_(FormattedText... parts) {
		FormattedText[] copy = parts.clone();
		return new FormattedText() {
			@Override
			public String getString() {
				StringBuilder sb = new StringBuilder();
				for (FormattedText part : copy)
					sb.append(part.getString());
				return sb.toString();
			}

			@Override
			public String toString() {
				return getString();
			}
		};
	}
}
