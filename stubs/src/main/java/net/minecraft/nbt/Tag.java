// Stand-in for Minecraft: Tag, the common type of the NBT values (compound, list, string, numbers).
package net.minecraft.nbt;

public interface Tag {
	int TAG_BYTE = 1;
	int TAG_DOUBLE = 6;
	int TAG_STRING = 8;
	int TAG_LIST = 9;
	int TAG_COMPOUND = 10;

	/** copy: a deep copy of this value. */
	Tag m_6426_();

	/** sizeInBytes: a rough size of this value in memory. */
	int m_263179_();
}
