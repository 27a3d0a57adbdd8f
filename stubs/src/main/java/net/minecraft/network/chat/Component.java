// Stand-in for Minecraft: Component, a tree of chat text: own content, a style and sibling parts.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
	/** The plain text: this content followed by the siblings' text. */
	@Override
	String getString();

	/** getContents */
	ComponentContents m_214077_();

	/** copy: a mutable copy with the same content, style and siblings (in a new list). */
	MutableComponent m_6881_();

	/** getVisualOrderText: carries the plain text (its toString), which the stand-in's drawing notes. */
	default FormattedCharSequence m_7532_() {
		String text = getString();
		return new FormattedCharSequence() {
			@Override
			public String toString() {
				return text;
			}
		};
	}

	/** literal */
	static MutableComponent m_237113_(String text) {
		return new MutableComponent(new LiteralContents(text));
	}

	/** translatable */
	static MutableComponent m_237115_(String key) {
		return new MutableComponent(new TranslatableContents(key, new Object[0]));
	}

	/** translatable, with arguments */
	static MutableComponent m_237110_(String key, Object... args) {
		return new MutableComponent(new TranslatableContents(key, args));
	}

	/** empty */
	static MutableComponent m_237119_() {
		return m_237113_("");
	}

	// Readable names, as some of the mod's files call them.

	static MutableComponent literal(String text) {
		return m_237113_(text);
	}

	static MutableComponent translatable(String key) {
		return m_237115_(key);
	}

	static MutableComponent empty() {
		return m_237119_();
	}
}
