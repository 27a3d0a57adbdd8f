// Stand-in for Minecraft: the number tags and array tags (ByteTag, ShortTag, IntTag, LongTag, FloatTag,
// DoubleTag, ByteArrayTag, IntArrayTag, LongArrayTag), held here as one class: a type id and a value.
package net.minecraft.nbt;

import java.util.Arrays;

final class ValueTag implements Tag {
	static final byte BYTE = 1;
	static final byte SHORT = 2;
	static final byte INT = 3;
	static final byte LONG = 4;
	static final byte FLOAT = 5;
	static final byte DOUBLE = 6;
	static final byte BYTE_ARRAY = 7;
	static final byte INT_ARRAY = 11;
	static final byte LONG_ARRAY = 12;

	final byte id;
	// Byte, Short, Integer, Long, Float or Double for the numbers; byte[], int[] or long[] for the arrays.
	final Object value;

	ValueTag(byte id, Object value) {
		this.id = id;
		this.value = value;
	}

	boolean isNumber() {
		return id >= BYTE && id <= DOUBLE;
	}

	Number number() {
		return (Number) value;
	}

	@Override
	public Tag m_6426_() {
		if (value instanceof byte[] a)
			return new ValueTag(id, a.clone());
		if (value instanceof int[] a)
			return new ValueTag(id, a.clone());
		if (value instanceof long[] a)
			return new ValueTag(id, a.clone());
		return this;
	}

	@Override
	public int m_263179_() {
		if (value instanceof byte[] a)
			return 24 + a.length;
		if (value instanceof int[] a)
			return 24 + 4 * a.length;
		if (value instanceof long[] a)
			return 24 + 8 * a.length;
		// Every number gives 16 here; Minecraft sizes each number tag by its type, such as 9 for a
		// byte and 12 for an int.
		return 16;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ValueTag t) || t.id != id)
			return false;
		if (value instanceof byte[] a)
			return Arrays.equals(a, (byte[]) t.value);
		if (value instanceof int[] a)
			return Arrays.equals(a, (int[]) t.value);
		if (value instanceof long[] a)
			return Arrays.equals(a, (long[]) t.value);
		return value.equals(t.value);
	}

	@Override
	public int hashCode() {
		if (value instanceof byte[] a)
			return Arrays.hashCode(a);
		if (value instanceof int[] a)
			return Arrays.hashCode(a);
		if (value instanceof long[] a)
			return Arrays.hashCode(a);
		return value.hashCode();
	}

	@Override
	public String toString() {
		switch (id) {
			case BYTE:
				return value + "b";
			case SHORT:
				return value + "s";
			case LONG:
				return value + "L";
			case FLOAT:
				return value + "f";
			case DOUBLE:
				return value + "d";
			case BYTE_ARRAY: {
				StringBuilder sb = new StringBuilder("[B;");
				byte[] a = (byte[]) value;
				for (int i = 0; i < a.length; i++)
					sb.append(i == 0 ? "" : ",").append(a[i]).append('B');
				return sb.append(']').toString();
			}
			case INT_ARRAY: {
				StringBuilder sb = new StringBuilder("[I;");
				int[] a = (int[]) value;
				for (int i = 0; i < a.length; i++)
					sb.append(i == 0 ? "" : ",").append(a[i]);
				return sb.append(']').toString();
			}
			case LONG_ARRAY: {
				StringBuilder sb = new StringBuilder("[L;");
				long[] a = (long[]) value;
				for (int i = 0; i < a.length; i++)
					sb.append(i == 0 ? "" : ",").append(a[i]).append('L');
				return sb.append(']').toString();
			}
			default:
				return String.valueOf(value);
		}
	}
}
