// Stand-in for Minecraft: StateDefinition, with only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
	private final O owner;
	private final Map<String, Property<?>> properties = new LinkedHashMap<>();

	public StateDefinition(O owner) {
		this.owner = owner;
	}

	/** getProperty: the block's property of that name, or null. */
	public Property<?> m_61081_(String name) {
		return properties.get(name);
	}

}
