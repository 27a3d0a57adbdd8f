// Stand-in for Minecraft: SynchedEntityData, with only what the mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
	// Next free id of each entity class (ids go on from the super class's ones, as in the game).
	private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();

	private final net.minecraft.world.entity.Entity entity;
	private final Map<Integer, Object> values = new HashMap<>();

	public SynchedEntityData(net.minecraft.world.entity.Entity entity) {
		this.entity = entity;
	}

	/** defineId */
	public static <T> EntityDataAccessor<T> m_135353_(Class<? extends net.minecraft.world.entity.Entity> clazz, EntityDataSerializer<T> serializer) {
		synchronized (ID_POOL) {
			int id;
			if (ID_POOL.containsKey(clazz)) {
				id = ID_POOL.get(clazz) + 1;
			} else {
				int parent = 0;
				Class<?> c = clazz;
				while (c != net.minecraft.world.entity.Entity.class && c != null) {
					c = c.getSuperclass();
					if (ID_POOL.containsKey(c)) {
						parent = ID_POOL.get(c) + 1;
						break;
					}
				}
				id = parent;
			}
			ID_POOL.put(clazz, id);
			return serializer.m_135021_(id);
		}
	}

	/** define */
	public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
		values.put(key.m_135015_(), value);
	}

	/** get */
	@SuppressWarnings("unchecked")
	public <T> T m_135370_(EntityDataAccessor<T> key) {
		return (T) values.get(key.m_135015_());
	}

	/** set */
	public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
		m_135379_(key, value, false);
	}

	/** set, with force */
	public <T> void m_135379_(EntityDataAccessor<T> key, T value, boolean force) {
		Object old = values.put(key.m_135015_(), value);
		if (force || !java.util.Objects.equals(old, value)) {
			entity.m_7350_(key);
		}
	}
}
