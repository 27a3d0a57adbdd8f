// Stand-in for Minecraft: AbstractWidget, with only what the mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget implements net.minecraft.client.gui.components.Renderable,net.minecraft.client.gui.components.events.GuiEventListener,net.minecraft.client.gui.narration.NarratableEntry {
	// Stand-in state: where the widget is, its label, and whether it can be used.
	private int standInX, standInY, standInWidth, standInHeight;
	private net.minecraft.network.chat.Component standInMessage = net.minecraft.network.chat.Component.m_237119_();
	private boolean standInFocused;
	/** active: takes clicks. */
	public boolean f_93623_ = true;

	protected AbstractWidget() {
	}

	public AbstractWidget(int x, int y, int width, int height, net.minecraft.network.chat.Component message) {
		this.standInX = x;
		this.standInY = y;
		this.standInWidth = width;
		this.standInHeight = height;
		this.standInMessage = message;
	}

	/** render: the widget draws itself when visible. */
	@Override
	public void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (f_93624_)
			m_87963_(graphics, mouseX, mouseY, partialTick);
	}

	/** renderWidget */
	protected void m_87963_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	/** getMessage */
	public net.minecraft.network.chat.Component m_6035_() {
		return standInMessage;
	}

	/** setMessage */
	public void m_93666_(net.minecraft.network.chat.Component message) {
		this.standInMessage = message;
	}

	/** mouseClicked: a left click inside an active, visible widget runs onClick. */
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (f_93623_ && f_93624_ && button == 0 && m_93680_(mouseX, mouseY)) {
			m_5716_(mouseX, mouseY);
			return true;
		}
		return false;
	}

	/** clicked: the point is inside. */
	protected boolean m_93680_(double mouseX, double mouseY) {
		return mouseX >= standInX && mouseY >= standInY && mouseX < standInX + standInWidth && mouseY < standInY + standInHeight;
	}

	/** onClick */
	public void m_5716_(double mouseX, double mouseY) {
	}

	/** setFocused */
	@Override
	public void m_93692_(boolean focused) {
		this.standInFocused = focused;
	}

	/** visible */
	public boolean f_93624_ = true;

	/** getX */
	public int m_252754_() {
		return standInX;
	}

	/** getWidth */
	public int m_5711_() {
		return standInWidth;
	}

	/** getY */
	public int m_252907_() {
		return standInY;
	}

	/** getHeight */
	public int m_93694_() {
		return standInHeight;
	}

	/** isMouseOver */
	@Override
	public boolean m_5953_(double mouseX, double mouseY) {
		return f_93623_ && f_93624_ && m_93680_(mouseX, mouseY);
	}

	/** setX */
	public void m_252865_(int x) {
		standInX = x;
	}

	/** setY */
	public void m_253211_(int y) {
		standInY = y;
	}

	/** setWidth */
	public void m_93674_(int width) {
		standInWidth = width;
	}

	/** isFocused */
	@Override
	public boolean m_93696_() {
		return standInFocused;
	}

	/** setPosition */
	public void m_264152_(int x, int y) {
		standInX = x;
		standInY = y;
	}

	/** Stand-in: the widget's height can be set too (Button's setHeight). */
	protected void standInSetHeight(int height) {
		standInHeight = height;
	}
}
