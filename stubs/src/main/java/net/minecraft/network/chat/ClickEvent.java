// Stand-in for Minecraft: ClickEvent, what clicking a piece of chat text does.
package net.minecraft.network.chat;

public class ClickEvent {
	private final Action action;
	private final String value;

	public ClickEvent(Action action, String value) {
		this.action = action;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof ClickEvent e && action == e.action && java.util.Objects.equals(value, e.value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(action, value);
	}

	@Override
	public String toString() {
		return "ClickEvent{action=" + action + ", value='" + value + "'}";
	}

	public enum Action {
		/**
		 * Only RUN_COMMAND exists here; Minecraft also has OPEN_URL, SUGGEST_COMMAND and others.
		 */
		RUN_COMMAND;
	}
}
