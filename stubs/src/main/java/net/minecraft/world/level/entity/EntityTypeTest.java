// Stand-in for Minecraft: EntityTypeTest, with only what the mod calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
	/** forClass */
	static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
		return new EntityTypeTest<B, T>() {
			@Override
			public T m_141992_(B object) {
				return type.isInstance(object) ? type.cast(object) : null;
			}

			@Override
			public Class<? extends B> m_142225_() {
				return type;
			}
		};
	}

	/** tryCast */
	T m_141992_(B object);

	/** getBaseClass */
	Class<? extends B> m_142225_();
}
