// Stand-in for Brigadier: StringReader, a cursor over a typed command line with readers for words, strings and numbers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's StringReader implements ImmutableStringReader and also has skipWhitespace, readLong
 * and readQuotedString; this stub has none of them.
 */
public class StringReader {
	private static final char ESCAPE = '\\';
	private static final char DOUBLE_QUOTE = '"';
	private static final char SINGLE_QUOTE = '\'';

	private final String string;
	private int cursor;

	public StringReader(String string) {
		this.string = string;
	}

	public StringReader(StringReader other) {
		this.string = other.string;
		this.cursor = other.cursor;
	}

	public String getString() {
		return string;
	}

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public int getTotalLength() {
		return string.length();
	}

	/** The text from the cursor on. */
	public String getRemaining() {
		return string.substring(cursor);
	}

	public boolean canRead(int length) {
		return cursor + length <= string.length();
	}

	public boolean canRead() {
		return canRead(1);
	}

	public char peek() {
		return string.charAt(cursor);
	}

	public char peek(int offset) {
		return string.charAt(cursor + offset);
	}

	public char read() {
		return string.charAt(cursor++);
	}

	public void skip() {
		cursor++;
	}

	public void expect(char c) throws CommandSyntaxException {
		if (!canRead() || peek() != c) {
			throw BuiltInExceptions.EXPECTED_SYMBOL.createWithContext(this, String.valueOf(c));
		}
		cursor++;
	}

	public static boolean isAllowedNumber(char c) {
		return (c >= '0' && c <= '9') || c == '.' || c == '-';
	}

	public static boolean isQuotedStringStart(char c) {
		return c == DOUBLE_QUOTE || c == SINGLE_QUOTE;
	}

	public static boolean isAllowedInUnquotedString(char c) {
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '.' || c == '+';
	}

	/** Reads the characters a number may hold; the caller turns them into a value. */
	private String readNumberText() {
		int start = cursor;
		while (canRead() && isAllowedNumber(peek())) {
			cursor++;
		}
		return string.substring(start, cursor);
	}

	public int readInt() throws CommandSyntaxException {
		int start = cursor;
		String text = readNumberText();
		if (text.isEmpty()) {
			throw BuiltInExceptions.EXPECTED_INT.createWithContext(this);
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			cursor = start;
			throw BuiltInExceptions.INVALID_INT.createWithContext(this, text);
		}
	}

	public double readDouble() throws CommandSyntaxException {
		int start = cursor;
		String text = readNumberText();
		if (text.isEmpty()) {
			throw BuiltInExceptions.EXPECTED_DOUBLE.createWithContext(this);
		}
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			cursor = start;
			throw BuiltInExceptions.INVALID_DOUBLE.createWithContext(this, text);
		}
	}

	public float readFloat() throws CommandSyntaxException {
		int start = cursor;
		String text = readNumberText();
		if (text.isEmpty()) {
			throw BuiltInExceptions.EXPECTED_FLOAT.createWithContext(this);
		}
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			cursor = start;
			throw BuiltInExceptions.INVALID_FLOAT.createWithContext(this, text);
		}
	}

	/** Reads a run of the characters allowed in an unquoted word (may be empty). */
	public String readUnquotedString() {
		int start = cursor;
		while (canRead() && isAllowedInUnquotedString(peek())) {
			cursor++;
		}
		return string.substring(start, cursor);
	}

	/** Reads up to the given closing character (the cursor stands after the opening one). */
	public String readStringUntil(char terminator) throws CommandSyntaxException {
		StringBuilder out = new StringBuilder();
		while (canRead()) {
			char c = read();
			if (c == ESCAPE) {
				if (!canRead()) {
					break;
				}
				char next = read();
				if (next != terminator && next != ESCAPE) {
					cursor--;
					throw BuiltInExceptions.INVALID_ESCAPE.createWithContext(this, String.valueOf(next));
				}
				out.append(next);
			} else if (c == terminator) {
				return out.toString();
			} else {
				out.append(c);
			}
		}
		throw BuiltInExceptions.EXPECTED_END_OF_QUOTE.createWithContext(this);
	}

	/** A quoted string when a quote starts it, otherwise an unquoted word. */
	public String readString() throws CommandSyntaxException {
		if (!canRead()) {
			return "";
		}
		if (isQuotedStringStart(peek())) {
			char quote = read();
			return readStringUntil(quote);
		}
		return readUnquotedString();
	}

	public boolean readBoolean() throws CommandSyntaxException {
		int start = cursor;
		String value = readString();
		if (value.isEmpty()) {
			throw BuiltInExceptions.EXPECTED_BOOL.createWithContext(this);
		}
		if (value.equals("true")) {
			return true;
		}
		if (value.equals("false")) {
			return false;
		}
		cursor = start;
		throw BuiltInExceptions.INVALID_BOOL.createWithContext(this, value);
	}
}
