// Stand-in for Minecraft: CollectionTag, an NBT value that is a list of values.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
	protected CollectionTag() {
	}
}
