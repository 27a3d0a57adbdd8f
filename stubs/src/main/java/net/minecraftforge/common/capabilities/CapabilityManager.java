// Stand-in for Forge: CapabilityManager, hands out the one Capability of each type.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public enum CapabilityManager {
	INSTANCE;

	private final Map<String, Capability<?>> providers = new HashMap<>();

	public static <T> Capability<T> get(CapabilityToken<T> type) {
		return INSTANCE.byName(type.getType());
	}

	@SuppressWarnings("unchecked")
	synchronized <T> Capability<T> byName(String name) {
		return (Capability<T>) providers.computeIfAbsent(name, Capability::new);
	}

	/** Marks the capability of this type registered (RegisterCapabilitiesEvent.register). */
	<T> Capability<T> register(Class<T> type) {
		Capability<T> cap = byName(type.getName());
		cap.setRegistered();
		return cap;
	}
}
