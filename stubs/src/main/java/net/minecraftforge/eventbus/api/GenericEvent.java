// Stand-in for Forge: GenericEvent, an event whose listeners are filtered by a generic type (e.g. AttachCapabilitiesEvent<Entity>).
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public class GenericEvent<T> extends Event {
	private final Class<T> type;

	public GenericEvent() {
		this.type = null;
	}

	protected GenericEvent(Class<T> type) {
		this.type = type;
	}

	public Type getGenericType() {
		return type;
	}
}
