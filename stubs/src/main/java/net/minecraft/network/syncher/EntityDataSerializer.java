// Stand-in for Minecraft: EntityDataSerializer, with only what the mod calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
	/** createAccessor */
	default EntityDataAccessor<T> m_135021_(int id) {
		return new EntityDataAccessor<>(id, this);
	}

	/** simple: a serializer of values that need no copying. */
	static <T> EntityDataSerializer<T> m_238095_() {
		return new EntityDataSerializer<T>() {
		};
	}
}
