// Stand-in for Minecraft: StringTag, an NBT text value.
package net.minecraft.nbt;

public class StringTag implements Tag {
	private final String data;

	private StringTag(String data) {
		this.data = java.util.Objects.requireNonNull(data, "Null string not allowed");
	}

	/** valueOf */
	public static StringTag m_129297_(String data) {
		return new StringTag(data);
	}

	String value() {
		return data;
	}

	@Override
	public Tag m_6426_() {
		return this;
	}

	@Override
	public int m_263179_() {
		return 36 + 2 * data.length();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof StringTag t && data.equals(t.data);
	}

	@Override
	public int hashCode() {
		return data.hashCode();
	}

	@Override
	public String toString() {
		return quote(data);
	}

	/**
	 * Always double-quotes, while Minecraft switches to single quotes when a double quote appears
	 * first.
	 */
	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\');
			sb.append(c);
		}
		return sb.append('"').toString();
	}
}
