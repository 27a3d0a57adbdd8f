// Stand-in for Minecraft: Button, with only what the mod calls.
package net.minecraft.client.gui.components;

public class Button extends net.minecraft.client.gui.components.AbstractButton {
	private OnPress standInOnPress;

	protected Button() {
	}

	protected Button(int x, int y, int width, int height, net.minecraft.network.chat.Component message, OnPress onPress) {
		super(x, y, width, height, message);
		this.standInOnPress = onPress;
	}

	/** Made from a builder (subclasses made through build(Function) pass it on). */
	protected Button(Builder builder) {
		this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress);
	}

	/** builder */
	public static Builder m_253074_(net.minecraft.network.chat.Component message, OnPress onPress) {
		return new Builder(message, onPress);
	}

	public static Builder builder(net.minecraft.network.chat.Component message, OnPress onPress) {
		return m_253074_(message, onPress);
	}

	public static class Builder {
		private final net.minecraft.network.chat.Component message;
		private final OnPress onPress;
		private int x;
		private int y;
		private int width = 150;
		private int height = 20;

		protected Builder() {
			this(net.minecraft.network.chat.Component.m_237119_(), b -> {
			});
		}

		public Builder(net.minecraft.network.chat.Component message, OnPress onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		/** pos */
		public Builder m_252794_(int x, int y) {
			this.x = x;
			this.y = y;
			return this;
		}

		/** width */
		public Builder m_252780_(int width) {
			this.width = width;
			return this;
		}

		/** size */
		public Builder m_253046_(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		/** bounds */
		public Builder m_252987_(int x, int y, int width, int height) {
			return m_252794_(x, y).m_253046_(width, height);
		}

		/** createNarration: the stand-in narrates nothing. */
		public Builder m_252778_(CreateNarration narration) {
			return this;
		}

		/** build */
		public net.minecraft.client.gui.components.Button m_253136_() {
			return new Button(this);
		}

		public net.minecraft.client.gui.components.Button build() {
			return m_253136_();
		}

		public Builder pos(int x, int y) {
			return m_252794_(x, y);
		}

		public Builder width(int width) {
			return m_252780_(width);
		}

		public Builder size(int width, int height) {
			return m_253046_(width, height);
		}

		public Builder bounds(int x, int y, int width, int height) {
			return m_252987_(x, y, width, height);
		}

		/** build, with the button made by the given factory (usually a subclass of Button). */
		public net.minecraft.client.gui.components.Button build(java.util.function.Function<Builder, Button> builder) {
			return builder.apply(this);
		}
	}

	public interface CreateNarration {
		/** createNarrationMessage */
		net.minecraft.network.chat.MutableComponent m_253229_(java.util.function.Supplier<net.minecraft.network.chat.MutableComponent> defaultNarration);
	}

	public interface OnPress {
		/** onPress */
		void m_93750_(Button button);
	}
	/**
	 * Draws nothing; Minecraft draws the button's background and label.
	 */
	public void m_87963_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	/**
	 * Plays nothing, unlike Minecraft, which plays the click sound.
	 */
	public void m_7435_(net.minecraft.client.sounds.SoundManager soundManager) {
	}

	public boolean m_7933_(int key, int scan, int mods) {
		return super.m_7933_(key, scan, mods);
	}

	// active (f_93623_) is AbstractWidget's field.

	/** onPress: runs the button's action. */
	public void m_5691_() {
		if (standInOnPress != null)
			standInOnPress.m_93750_(this);
	}

	/**
	 * Always false here, where Minecraft reports whether the pointer is over the button or it has
	 * focus.
	 */
	public boolean m_198029_() {
		return false;
	}

	public boolean m_274382_() {
		return false;
	}

	public double f_93625_;

	public void m_93666_(net.minecraft.network.chat.MutableComponent mutableComponent) {
		super.m_93666_(mutableComponent);
	}

	public void m_93650_(float fValue) {
	}

	public void setHeight(int height) {
		standInSetHeight(height);
	}
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		return super.m_6375_(mouseX, mouseY, button);
	}
}
