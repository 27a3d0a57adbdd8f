package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * One tab of JujutsuMenuScreen: its place in the sidebar, its icon and title, its widgets and its
 * page contents. The page is drawn by drawCustom at the scroll offset, in coordinates relative to
 * the content origin.
 */
public abstract class JJKTab {
	protected final Minecraft minecraft;
	protected final JujutsuMenuScreen screen;
	private final JJKTabType type;
	private final int index;
	private final int page;
	private final ItemStack icon;
	private final Component title;
	private final List<GuiEventListener> renderables = new ArrayList<>();
	protected double scrollX;
	protected double scrollY;
	protected int minX;
	protected int minY;
	protected int maxX;
	protected int maxY;

	/**
	 * The last argument is true for some tabs and false for others; this class does not read it.
	 */
	protected JJKTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page, ItemStack icon, Component title, boolean flag) {
		this.minecraft = minecraft;
		this.screen = screen;
		this.type = type;
		this.index = index;
		this.page = page;
		this.icon = icon;
		this.title = title;
	}

	public JJKTabType getType() {
		return this.type;
	}

	public int getIndex() {
		return this.index;
	}

	public int getPage() {
		return this.page;
	}

	public ItemStack getIcon() {
		return this.icon;
	}

	public Component getTitle() {
		return this.title;
	}

	public Component getSubtitle() {
		return Component.m_237119_();
	}

	public Component getStatusText() {
		return Component.m_237119_();
	}

	public Component getHintText() {
		return Component.m_237119_();
	}

	public Component getHubStatus() {
		return Component.m_237119_();
	}

	/**
	 * Null draws no background behind the page.
	 */
	public ResourceLocation getBackgroundTexture() {
		return null;
	}

	public abstract void addWidgets();

	protected abstract void drawCustom(GuiGraphics graphics, int x, int y);

	/**
	 * Adds the widget to the screen and remembers it as one of this tab's widgets.
	 */
	protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
		this.renderables.add(widget);
		return this.screen.addJjkRenderable(widget);
	}

	public List<GuiEventListener> getRenderables() {
		return this.renderables;
	}

	/**
	 * Takes this tab's widgets off the screen.
	 */
	public void removeWidgets() {
		this.renderables.clear();
		if (this.screen != null)
			this.screen.removeWidgets();
	}

	public void tick() {
	}

	public void drawTab(GuiGraphics graphics, int offsetX, int offsetY, boolean selected, int accentColor) {
		this.type.draw(graphics, offsetX, offsetY, selected, this.index, accentColor);
	}

	public void drawIcon(GuiGraphics graphics, int offsetX, int offsetY) {
		this.type.drawIcon(graphics, offsetX, offsetY, this.index, this.icon);
	}

	public boolean isMouseOver(int offsetX, int offsetY, double mouseX, double mouseY) {
		return this.type.isMouseOver(offsetX, offsetY, this.index, mouseX, mouseY);
	}

	/**
	 * Draws the page clipped to the content area, with the origin moved to x, y.
	 */
	public void drawContents(GuiGraphics graphics, int x, int y) {
		int width = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int height = JujutsuMenuScreen.getContentHeight();
		graphics.m_280588_(x, y, x + width, y + height);
		ResourceLocation background = this.getBackgroundTexture();
		if (background != null)
			graphics.m_280163_(background, x, y, 0, 0, width, height, width, height);
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_((float) x, (float) y, 0.0F);
		this.drawCustom(graphics, (int) Math.floor(this.scrollX), (int) Math.floor(this.scrollY));
		graphics.m_280168_().m_85849_();
		graphics.m_280618_();
	}

	public void drawOverlay(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
	}

	public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int offsetX, int offsetY) {
	}

	/**
	 * The page moves only while its bounds are larger than the content area.
	 */
	public void scroll(double dragX, double dragY) {
		int width = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int height = JujutsuMenuScreen.getContentHeight();
		if (this.maxX - this.minX > width)
			this.scrollX = Math.max(-(this.maxX - width), Math.min(0.0, this.scrollX + dragX));
		if (this.maxY - this.minY > height)
			this.scrollY = Math.max(-(this.maxY - height), Math.min(0.0, this.scrollY + dragY));
	}

	public void mouseClicked(double mouseX, double mouseY, int button) {
	}

	public void mouseReleased(double mouseX, double mouseY, int button) {
	}

	public void mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
	}

	/**
	 * False leaves the wheel to the screen, which scrolls the page.
	 */
	public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
		return false;
	}

	public void keyPressed(int keyCode, int scanCode, int modifiers) {
	}

	/**
	 * A value the screen watches while a button is held: it repeats the button only after the
	 * value changed.
	 */
	public double holdProgress() {
		return 0.0;
	}

	public boolean canHoldRepeat(Button button) {
		return false;
	}

	public boolean isHoldButton(Button button) {
		return this.canHoldRepeat(button);
	}
}
