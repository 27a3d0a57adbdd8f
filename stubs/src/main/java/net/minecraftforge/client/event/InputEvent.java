// Stand-in for Forge: InputEvent, posted for keyboard and mouse input (key presses, mouse buttons, scrolling, interaction key mappings).
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
	protected InputEvent() {
	}

	/** A mouse button was pressed or released (Pre: before the game handles it, cancel to stop that; Post: after). */
	public static abstract class MouseButton extends InputEvent {
		private final int button;
		private final int action;
		private final int modifiers;

		protected MouseButton(int button, int action, int modifiers) {
			this.button = button;
			this.action = action;
			this.modifiers = modifiers;
		}

		/** GLFW_PRESS or GLFW_RELEASE. */
		public int getAction() {
			return action;
		}

		public int getModifiers() {
			return modifiers;
		}

		@Cancelable
		public static class Pre extends MouseButton {
			public Pre(int button, int action, int modifiers) {
				super(button, action, modifiers);
			}
		}

		public static class Post extends MouseButton {
			public Post(int button, int action, int modifiers) {
				super(button, action, modifiers);
			}
		}
	}

	/** The mouse wheel was turned outside a screen; cancel to stop the game handling it. */
	@Cancelable
	public static class MouseScrollingEvent extends InputEvent {
		private final double scrollDelta;
		private final double mouseX;
		private final double mouseY;
		private final boolean leftDown;
		private final boolean middleDown;
		private final boolean rightDown;

		public MouseScrollingEvent(double scrollDelta, boolean leftDown, boolean middleDown, boolean rightDown, double mouseX, double mouseY) {
			this.scrollDelta = scrollDelta;
			this.leftDown = leftDown;
			this.middleDown = middleDown;
			this.rightDown = rightDown;
			this.mouseX = mouseX;
			this.mouseY = mouseY;
		}

		public double getMouseX() {
			return mouseX;
		}

		public double getMouseY() {
			return mouseY;
		}
	}

	/** A key was pressed, repeated or released (posted after the game handled it). */
	public static class Key extends InputEvent {
		private final int key;
		private final int scanCode;
		private final int action;
		private final int modifiers;

		public Key(int key, int scanCode, int action, int modifiers) {
			this.key = key;
			this.scanCode = scanCode;
			this.action = action;
			this.modifiers = modifiers;
		}

		/** The GLFW key code. */
		public int getKey() {
			return key;
		}

		/** GLFW_PRESS, GLFW_RELEASE or GLFW_REPEAT. */
		public int getAction() {
			return action;
		}

		public int getModifiers() {
			return modifiers;
		}
	}

	/** The attack, use or pick-block key mapping was triggered; cancel to stop the interaction. */
	@Cancelable
	public static class InteractionKeyMappingTriggered extends InputEvent {
		private final int button;
		private final KeyMapping keyMapping;
		private final InteractionHand hand;
		private boolean handSwing = true;

		public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
			this.button = button;
			this.keyMapping = keyMapping;
			this.hand = hand;
		}

		public InteractionHand getHand() {
			return hand;
		}

		public void setSwingHand(boolean value) {
			handSwing = value;
		}

	}
}
