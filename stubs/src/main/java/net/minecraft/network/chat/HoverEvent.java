// Stand-in for Minecraft: HoverEvent, what hovering over a piece of chat text shows.
package net.minecraft.network.chat;

/**
 * Only the show-text action exists here, unlike Minecraft, which also shows items and entities.
 */
public class HoverEvent {
	private final Action<?> action;
	private final Object value;

	public <T> HoverEvent(Action<T> action, T value) {
		this.action = action;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof HoverEvent e && action == e.action && java.util.Objects.equals(value, e.value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(action, value);
	}

	@Override
	public String toString() {
		return "HoverEvent{action=" + action + ", value='" + value + "'}";
	}

	public static class Action<T> {
		/** SHOW_TEXT: shows a component. */
		public static final Action<Component> f_130831_ = new Action<>("show_text");
		private final String name;

		private Action(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return "<action " + name + ">";
		}
	}
}
