// Stand-in for Forge: ScreenEvent, posted about a screen: opening, init, drawing, background, mouse clicks.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
	private final Screen screen;

	protected ScreenEvent(Screen screen) {
		this.screen = screen;
	}

	public Screen getScreen() {
		return screen;
	}

	/** The screen's widgets are made (Pre: before, cancel to skip init; Post: after). Widgets may be added or removed. */
	public static abstract class Init extends ScreenEvent {
		private final Consumer<GuiEventListener> add;
		private final Consumer<GuiEventListener> remove;
		private final List<GuiEventListener> listenerList;

		protected Init(Screen screen, List<GuiEventListener> listenerList, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
			super(screen);
			this.listenerList = Collections.unmodifiableList(listenerList);
			this.add = add;
			this.remove = remove;
		}

		public List<GuiEventListener> getListenersList() {
			return listenerList;
		}

		public void addListener(GuiEventListener listener) {
			add.accept(listener);
		}

		@Cancelable
		public static class Pre extends Init {
			public Pre(Screen screen, List<GuiEventListener> list, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
				super(screen, list, add, remove);
			}
		}

		public static class Post extends Init {
			public Post(Screen screen, List<GuiEventListener> list, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
				super(screen, list, add, remove);
			}
		}
	}

	/** The screen is drawn (Pre: before, cancel to skip drawing it; Post: after). */
	public static abstract class Render extends ScreenEvent {
		private final GuiGraphics guiGraphics;
		private final int mouseX;
		private final int mouseY;
		private final float partialTick;

		protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
			super(screen);
			this.guiGraphics = guiGraphics;
			this.mouseX = mouseX;
			this.mouseY = mouseY;
			this.partialTick = partialTick;
		}

		public GuiGraphics getGuiGraphics() {
			return guiGraphics;
		}

		public int getMouseX() {
			return mouseX;
		}

		public int getMouseY() {
			return mouseY;
		}

		public float getPartialTick() {
			return partialTick;
		}

		@Cancelable
		public static class Pre extends Render {
			public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
				super(screen, guiGraphics, mouseX, mouseY, partialTick);
			}
		}

		public static class Post extends Render {
			public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
				super(screen, guiGraphics, mouseX, mouseY, partialTick);
			}
		}
	}

	/** The screen's background was drawn. */
	public static class BackgroundRendered extends ScreenEvent {
		private final GuiGraphics guiGraphics;

		public BackgroundRendered(Screen screen, GuiGraphics guiGraphics) {
			super(screen);
			this.guiGraphics = guiGraphics;
		}

		public GuiGraphics getGuiGraphics() {
			return guiGraphics;
		}
	}

	/** Mouse input on the screen, at a position in screen coordinates. */
	public static abstract class MouseInput extends ScreenEvent {
		private final double mouseX;
		private final double mouseY;

		protected MouseInput(Screen screen, double mouseX, double mouseY) {
			super(screen);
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

	/** A mouse button was pressed on the screen (Pre: before the screen handles it, cancel to stop that; Post: after). */
	public static abstract class MouseButtonPressed extends MouseInput {
		private final int button;

		protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
			super(screen, mouseX, mouseY);
			this.button = button;
		}

		@Cancelable
		public static class Pre extends MouseButtonPressed {
			public Pre(Screen screen, double mouseX, double mouseY, int button) {
				super(screen, mouseX, mouseY, button);
			}
		}

		/** ALLOW marks the click as handled, DENY as not handled. */
		@Event.HasResult
		public static class Post extends MouseButtonPressed {
			private final boolean handled;

			public Post(Screen screen, double mouseX, double mouseY, int button, boolean handled) {
				super(screen, mouseX, mouseY, button);
				this.handled = handled;
			}

		}
	}

	/** A screen is about to open (the new screen may change; cancel to keep the current one). */
	@Cancelable
	public static class Opening extends ScreenEvent {
		private final Screen currentScreen;
		private Screen newScreen;

		/** The current screen is null when no screen is open. */
		public Opening(Screen currentScreen, Screen screen) {
			super(screen);
			this.currentScreen = currentScreen;
			this.newScreen = screen;
		}

		public Screen getCurrentScreen() {
			return currentScreen;
		}

		public Screen getNewScreen() {
			return newScreen;
		}

		public void setNewScreen(Screen newScreen) {
			this.newScreen = newScreen;
		}
	}

	/** A screen is closing. */
	public static class Closing extends ScreenEvent {
		public Closing(Screen screen) {
			super(screen);
		}
	}
}
