// Stand-in for the player animation library: Event, with only what the mod calls.
package dev.kosmx.playerAnim.core.impl.event;

public class Event<T> {
	private final java.util.List<T> listeners = new java.util.ArrayList<>();

	public Event() {
	}

	public void register(T listener) {
		listeners.add(listener);
	}

	public void unregister(T listener) {
		listeners.remove(listener);
	}

	public java.util.List<T> listeners() {
		return listeners;
	}
}
