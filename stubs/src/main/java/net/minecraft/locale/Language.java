// Stand-in for Minecraft: Language, with only what the mod calls.
package net.minecraft.locale;

public abstract class Language {
	// The stand-in game has no language files: a key stands for itself.
	private static Language instance = new Language() {
		@Override
		public net.minecraft.util.FormattedCharSequence m_5536_(net.minecraft.network.chat.FormattedText text) {
			return net.minecraft.util.FormattedCharSequence.f_13691_;
		}
	};

	protected Language() {
	}

	/** getInstance */
	public static Language m_128107_() {
		return instance;
	}

	/** getVisualOrder */
	public abstract net.minecraft.util.FormattedCharSequence m_5536_(net.minecraft.network.chat.FormattedText text);
}
