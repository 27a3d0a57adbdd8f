// Stand-in for Forge: RenderTooltipEvent, posted while an item's tooltip is drawn (Color: its background and border colours may change).
package net.minecraftforge.client.event;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Forge's list of ClientTooltipComponents is left out: the stand-ins lack that type and the mod does not use it. */
public abstract class RenderTooltipEvent extends Event {
	protected final ItemStack itemStack;
	protected final GuiGraphics graphics;
	protected int x;
	protected int y;
	protected Font font;

	protected RenderTooltipEvent(ItemStack itemStack, GuiGraphics graphics, int x, int y, Font font) {
		this.itemStack = itemStack;
		this.graphics = graphics;
		this.x = x;
		this.y = y;
		this.font = font;
	}

	public ItemStack getItemStack() {
		return itemStack;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public Font getFont() {
		return font;
	}

	@Cancelable
	public static class Color extends RenderTooltipEvent {
		private final int originalBackground;
		private final int originalBorderStart;
		private final int originalBorderEnd;
		private int backgroundStart;
		private int backgroundEnd;
		private int borderStart;
		private int borderEnd;

		public Color(ItemStack itemStack, GuiGraphics graphics, int x, int y, Font fr, int background, int borderStart, int borderEnd) {
			super(itemStack, graphics, x, y, fr);
			this.originalBackground = background;
			this.originalBorderStart = borderStart;
			this.originalBorderEnd = borderEnd;
			this.backgroundStart = background;
			this.backgroundEnd = background;
			this.borderStart = borderStart;
			this.borderEnd = borderEnd;
		}

		/** Sets both the start and the end of the background gradient. */
		public void setBackground(int background) {
			setBackgroundStart(background);
			setBackgroundEnd(background);
		}

		public void setBackgroundStart(int backgroundStart) {
			this.backgroundStart = backgroundStart;
		}

		public void setBackgroundEnd(int backgroundEnd) {
			this.backgroundEnd = backgroundEnd;
		}

		public void setBorderStart(int borderStart) {
			this.borderStart = borderStart;
		}

		public void setBorderEnd(int borderEnd) {
			this.borderEnd = borderEnd;
		}

	}
}
