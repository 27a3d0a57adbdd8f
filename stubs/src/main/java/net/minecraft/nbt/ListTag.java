// Stand-in for Minecraft: ListTag, an NBT list whose values all have one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
	private final List<Tag> list;
	// The type id of the values, 0 while the list is empty.
	private byte type;

	public ListTag() {
		this(new ArrayList<>(), (byte) 0);
	}

	private ListTag(List<Tag> list, byte type) {
		this.list = list;
		this.type = type;
	}

	byte elementType() {
		return type;
	}

	private void accept(Tag tag) {
		byte id = NbtIo.idOf(tag);
		if (type == 0 || list.isEmpty())
			type = id;
		else if (type != id)
			throw new UnsupportedOperationException("Trying to add tag of type " + id + " to list of " + type);
	}

	@Override
	public Tag get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public Tag set(int index, Tag tag) {
		if (list.size() > 1 || index != 0)
			accept(tag);
		else
			type = NbtIo.idOf(tag);
		return list.set(index, tag);
	}

	@Override
	public void add(int index, Tag tag) {
		accept(tag);
		list.add(index, tag);
	}

	@Override
	public Tag remove(int index) {
		Tag old = list.remove(index);
		if (list.isEmpty())
			type = 0;
		return old;
	}

	/** getCompound: the compound at the index, or a new empty one when it is none. */
	public CompoundTag m_128728_(int index) {
		if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag)
			return tag;
		return new CompoundTag();
	}

	/** getString: the text at the index, or "" when the index is out of range. */
	public String m_128778_(int index) {
		if (index < 0 || index >= list.size())
			return "";
		Tag tag = list.get(index);
		return tag instanceof StringTag s ? s.value() : tag.toString();
	}

	@Override
	public ListTag m_6426_() {
		List<Tag> copy = new ArrayList<>(list.size());
		for (Tag tag : list)
			copy.add(tag.m_6426_());
		return new ListTag(copy, type);
	}

	@Override
	public int m_263179_() {
		int size = 37 + 4 * list.size();
		for (Tag tag : list)
			size += tag.m_263179_();
		return size;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof ListTag t && list.equals(t.list);
	}

	@Override
	public int hashCode() {
		return list.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++)
			sb.append(i == 0 ? "" : ",").append(list.get(i));
		return sb.append(']').toString();
	}
}
