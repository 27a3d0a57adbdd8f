// Stand-in for Minecraft: CompoundTag, an NBT map from names to values. Getters give 0, "", false or
// an empty value when the name is absent or holds another type, as Minecraft's do.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
	private static final Pattern BARE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
	private final Map<String, Tag> tags;

	public CompoundTag() {
		this(new HashMap<>());
	}

	private CompoundTag(Map<String, Tag> tags) {
		this.tags = tags;
	}

	Map<String, Tag> entries() {
		return tags;
	}

	private Number number(String key) {
		return tags.get(key) instanceof ValueTag t && t.isNumber() ? t.number() : null;
	}

	/** put: stores the value under the name and returns the one it replaced. */
	public Tag m_128365_(String key, Tag value) {
		return tags.put(key, java.util.Objects.requireNonNull(value, "Null value for " + key));
	}

	/** putByte */
	public void m_128344_(String key, byte value) {
		tags.put(key, new ValueTag(ValueTag.BYTE, value));
	}

	/** putInt */
	public void m_128405_(String key, int value) {
		tags.put(key, new ValueTag(ValueTag.INT, value));
	}

	/** putLong */
	public void m_128356_(String key, long value) {
		tags.put(key, new ValueTag(ValueTag.LONG, value));
	}

	/** putFloat */
	public void m_128350_(String key, float value) {
		tags.put(key, new ValueTag(ValueTag.FLOAT, value));
	}

	/** putDouble */
	public void m_128347_(String key, double value) {
		tags.put(key, new ValueTag(ValueTag.DOUBLE, value));
	}

	/** putString */
	public void m_128359_(String key, String value) {
		tags.put(key, StringTag.m_129297_(value));
	}

	/** putBoolean: stored as a byte, 1 or 0. */
	public void m_128379_(String key, boolean value) {
		m_128344_(key, (byte) (value ? 1 : 0));
	}

	/** putLongArray */
	public void m_128388_(String key, long[] value) {
		tags.put(key, new ValueTag(ValueTag.LONG_ARRAY, value));
	}

	/** putUUID: stored as an array of four ints. */
	public void m_128362_(String key, UUID value) {
		long most = value.getMostSignificantBits();
		long least = value.getLeastSignificantBits();
		tags.put(key, new ValueTag(ValueTag.INT_ARRAY, new int[] { (int) (most >> 32), (int) most, (int) (least >> 32), (int) least }));
	}

	/** hasUUID */
	public boolean m_128403_(String key) {
		return tags.get(key) instanceof ValueTag t && t.value instanceof int[] a && a.length == 4;
	}

	/** getUUID: like Minecraft, fails when the name holds no UUID (check with hasUUID first). */
	public UUID m_128342_(String key) {
		if (!(tags.get(key) instanceof ValueTag t && t.value instanceof int[] a && a.length == 4))
			throw new IllegalArgumentException("Expected UUID-Array to be of length 4 under " + key);
		return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
	}

	/** get: the value under the name, or null. */
	public Tag m_128423_(String key) {
		return tags.get(key);
	}

	/** getAllKeys: the live set of names. */
	public Set<String> m_128431_() {
		return tags.keySet();
	}

	/** isEmpty */
	public boolean m_128456_() {
		return tags.isEmpty();
	}

	/** contains */
	public boolean m_128441_(String key) {
		return tags.containsKey(key);
	}

	/** contains: whether the name holds a value of the type id (99 matches any number). */
	public boolean m_128425_(String key, int type) {
		Tag tag = tags.get(key);
		if (tag == null)
			return false;
		if (type == 99)
			return tag instanceof ValueTag t && t.isNumber();
		return NbtIo.idOf(tag) == type;
	}

	/** remove */
	public void m_128473_(String key) {
		tags.remove(key);
	}

	/** getByte */
	public byte m_128445_(String key) {
		Number n = number(key);
		return n == null ? 0 : n.byteValue();
	}

	/** getInt */
	public int m_128451_(String key) {
		Number n = number(key);
		return n == null ? 0 : n.intValue();
	}

	/** getLong */
	public long m_128454_(String key) {
		Number n = number(key);
		return n == null ? 0L : n.longValue();
	}

	/** getFloat */
	public float m_128457_(String key) {
		Number n = number(key);
		return n == null ? 0.0F : n.floatValue();
	}

	/** getDouble */
	public double m_128459_(String key) {
		Number n = number(key);
		return n == null ? 0.0 : n.doubleValue();
	}

	/** getBoolean: true when the number under the name is not 0. */
	public boolean m_128471_(String key) {
		return m_128445_(key) != 0;
	}

	/** getString */
	public String m_128461_(String key) {
		return tags.get(key) instanceof StringTag s ? s.value() : "";
	}

	/** getLongArray */
	public long[] m_128467_(String key) {
		return tags.get(key) instanceof ValueTag t && t.value instanceof long[] a ? a : new long[0];
	}

	/** getCompound: the stored compound (changes reach this tag), or a new empty one not stored here. */
	public CompoundTag m_128469_(String key) {
		return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
	}

	/** getList: the stored list when its values have the type id (or it is empty), else a new empty one. */
	public ListTag m_128437_(String key, int type) {
		if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type))
			return l;
		return new ListTag();
	}

	/** copy: a deep copy. */
	@Override
	public CompoundTag m_6426_() {
		Map<String, Tag> copy = new HashMap<>();
		for (Map.Entry<String, Tag> e : tags.entrySet())
			copy.put(e.getKey(), e.getValue().m_6426_());
		return new CompoundTag(copy);
	}

	@Override
	public int m_263179_() {
		int size = 48;
		for (Map.Entry<String, Tag> e : tags.entrySet())
			size += 64 + 2 * e.getKey().length() + e.getValue().m_263179_();
		return size;
	}

	// Readable names, as some of the mod's files call them.

	public Tag put(String key, Tag value) {
		return m_128365_(key, value);
	}

	public void putInt(String key, int value) {
		m_128405_(key, value);
	}

	public void putLong(String key, long value) {
		m_128356_(key, value);
	}

	public void putDouble(String key, double value) {
		m_128347_(key, value);
	}

	public void putString(String key, String value) {
		m_128359_(key, value);
	}

	public void putBoolean(String key, boolean value) {
		m_128379_(key, value);
	}

	public boolean contains(String key) {
		return m_128441_(key);
	}

	public boolean contains(String key, int type) {
		return m_128425_(key, type);
	}

	public void remove(String key) {
		m_128473_(key);
	}

	public int getInt(String key) {
		return m_128451_(key);
	}

	public long getLong(String key) {
		return m_128454_(key);
	}

	public double getDouble(String key) {
		return m_128459_(key);
	}

	public boolean getBoolean(String key) {
		return m_128471_(key);
	}

	public String getString(String key) {
		return m_128461_(key);
	}

	public CompoundTag getCompound(String key) {
		return m_128469_(key);
	}

	public CompoundTag copy() {
		return m_6426_();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof CompoundTag t && tags.equals(t.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Tag> e : new TreeMap<>(tags).entrySet()) {
			if (sb.length() > 1)
				sb.append(',');
			String key = e.getKey();
			sb.append(BARE_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
