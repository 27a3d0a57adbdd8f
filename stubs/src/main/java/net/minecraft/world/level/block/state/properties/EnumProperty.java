// Stand-in for Minecraft: EnumProperty, with only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
	private final java.util.List<T> values;

	protected EnumProperty(String name, Class<T> clazz, java.util.Collection<T> values) {
		super(name, clazz);
		this.values = java.util.List.copyOf(values);
	}

	/** create */
	public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) {
		return new EnumProperty<>(name, clazz, java.util.Arrays.asList(clazz.getEnumConstants()));
	}

}
