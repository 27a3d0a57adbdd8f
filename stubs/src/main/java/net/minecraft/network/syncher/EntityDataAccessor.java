// Stand-in for Minecraft: EntityDataAccessor, with only what the mod calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
	private final int id;
	/**
	 * The serializer has no getter here, unlike Minecraft.
	 */
	private final EntityDataSerializer<T> serializer;

	public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
		this.id = id;
		this.serializer = serializer;
	}

	/** getId */
	public int m_135015_() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EntityDataAccessor<?> other && other.id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "<entity data: " + id + ">";
	}
}
