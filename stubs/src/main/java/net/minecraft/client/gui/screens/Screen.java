// Stand-in for Minecraft: Screen, with only what the mod calls.
package net.minecraft.client.gui.screens;

public abstract class Screen extends net.minecraft.client.gui.components.events.AbstractContainerEventHandler implements net.minecraft.client.gui.components.Renderable {
	// Stand-in state: the screen's parts (children take input, renderables draw) and the focused part.
	private final java.util.List<net.minecraft.client.gui.components.events.GuiEventListener> standInChildren = new java.util.ArrayList<>();
	private final java.util.List<net.minecraft.client.gui.components.Renderable> standInRenderables = new java.util.ArrayList<>();
	private net.minecraft.client.gui.components.events.GuiEventListener standInFocused;
	/** renderables (the same list the stand-in draws) */
	public final java.util.List<net.minecraft.client.gui.components.Renderable> f_169369_ = standInRenderables;
	/** renderables (readable name of f_169369_; the same list) */
	public final java.util.List<net.minecraft.client.gui.components.Renderable> renderables = standInRenderables;
	/** minecraft (readable name of f_96541_) */
	public net.minecraft.client.Minecraft minecraft;
	/** font (readable name of f_96547_) */
	public net.minecraft.client.gui.Font font;

	protected Screen() {
		this(net.minecraft.network.chat.Component.m_237119_());
	}

	/** children */
	public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> m_6702_() {
		return standInChildren;
	}

	public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
		return m_6702_();
	}

	/** Stand-in: the parts that draw (for the game's listing). */
	public java.util.List<net.minecraft.client.gui.components.Renderable> standInRenderables() {
		return standInRenderables;
	}

	/** getTitle */
	public net.minecraft.network.chat.Component m_96636_() {
		return f_96539_;
	}

	/** charTyped: to the focused part. */
	@Override
	public boolean m_5534_(char codePoint, int modifiers) {
		return standInFocused != null && standInFocused.m_5534_(codePoint, modifiers);
	}
	/** init: calls init() for screens that override it by that name. */
	protected void m_7856_() {
		init();
	}

	/** render: each renderable part draws itself. */
	public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		for (net.minecraft.client.gui.components.Renderable r : new java.util.ArrayList<>(standInRenderables))
			r.m_88315_(g, mouseX, mouseY, partialTick);
	}

	/** mouseClicked: the first child that takes the click gets the focus. */
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		for (net.minecraft.client.gui.components.events.GuiEventListener child : new java.util.ArrayList<>(standInChildren)) {
			if (child.m_6375_(mouseX, mouseY, button)) {
				m_7522_(child);
				return true;
			}
		}
		return false;
	}

	/** mouseDragged: to the focused part. */
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return standInFocused != null && standInFocused.m_7979_(mouseX, mouseY, button, dragX, dragY);
	}

	/** mouseReleased: to the focused part. */
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		return standInFocused != null && standInFocused.m_6348_(mouseX, mouseY, button);
	}

	/** mouseScrolled: to the part under the point. */
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		for (net.minecraft.client.gui.components.events.GuiEventListener child : new java.util.ArrayList<>(standInChildren))
			if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta))
				return true;
		return false;
	}

	/** keyPressed: Escape closes the screen (when it allows); other keys go to the focused part. */
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == 256 && m_6913_()) {
			m_7379_();
			return true;
		}
		return standInFocused != null && standInFocused.m_7933_(keyCode, scanCode, modifiers);
	}

	/** onClose: back to the game (no screen). */
	public void m_7379_() {
		if (f_96541_ != null)
			f_96541_.m_91152_(null);
	}

	/** isPauseScreen */
	public boolean m_7043_() {
		return true;
	}

	public void m_280273_(net.minecraft.client.gui.GuiGraphics pGuiGraphics) {
	}

	public void m_86600_() {
	}

	public void m_7861_() {
	}

	/** keyReleased: to the focused part. */
	public boolean m_7920_(int pKeyCode, int pScanCode, int pModifiers) {
		return standInFocused != null && standInFocused.m_7920_(pKeyCode, pScanCode, pModifiers);
	}

	/** rebuildWidgets: the parts are dropped, nothing has the focus, and init builds them again. */
	protected void m_232761_() {
		m_169413_();
		m_7522_(null);
		m_7856_();
	}

	public void m_7819_() {
	}

	/** shouldCloseOnEsc */
	public boolean m_6913_() {
		return true;
	}

	public void m_94757_(double mouseX, double mouseY) {
	}

	/** init: the screen takes the client, font and size, drops its old parts and builds them again. */
	public void m_6574_(net.minecraft.client.Minecraft mc, int w, int h) {
		this.f_96541_ = mc;
		this.f_96547_ = mc == null ? null : mc.f_91062_;
		this.minecraft = this.f_96541_;
		this.font = this.f_96547_;
		this.f_96543_ = w;
		this.f_96544_ = h;
		this.width = w;
		this.height = h;
		m_169413_();
		standInFocused = null;
		m_7856_();
	}

	protected void init() {
	}

	public boolean isPauseScreen() {
		return m_7043_();
	}

	public int f_96543_;

	public Screen(net.minecraft.network.chat.Component mutableComponent) {
		this.f_96539_ = mutableComponent;
	}

	public net.minecraft.client.gui.Font f_96547_;

	public net.minecraft.client.Minecraft f_96541_;

	public static boolean m_96638_() {
		return false;
	}

	public int f_96544_;

	/** clearWidgets */
	public void m_169413_() {
		standInChildren.clear();
		standInRenderables.clear();
	}

	/** addRenderableWidget: the part takes input and draws. */
	public <T extends net.minecraft.client.gui.components.events.GuiEventListener> T m_142416_(T guiEventListener) {
		standInChildren.add(guiEventListener);
		if (guiEventListener instanceof net.minecraft.client.gui.components.Renderable r)
			standInRenderables.add(r);
		return guiEventListener;
	}

	public <T extends net.minecraft.client.gui.components.events.GuiEventListener> T addRenderableWidget(T widget) {
		return m_142416_(widget);
	}

	/** getFocused */
	public net.minecraft.client.gui.components.events.GuiEventListener m_7222_() {
		return standInFocused;
	}

	/** setFocused: the old focused part loses the focus, the new one gets it. */
	public void m_7522_(net.minecraft.client.gui.components.events.GuiEventListener abstractWidget) {
		if (standInFocused != null && standInFocused != abstractWidget)
			standInFocused.m_93692_(false);
		standInFocused = abstractWidget;
		if (abstractWidget != null)
			abstractWidget.m_93692_(true);
	}

	/** addWidget: the part takes input but does not draw. */
	public <T extends net.minecraft.client.gui.components.events.GuiEventListener> T m_7787_(T abstractWidget) {
		standInChildren.add(abstractWidget);
		return abstractWidget;
	}

	/** setInitialFocus */
	public void m_264313_(net.minecraft.client.gui.components.events.GuiEventListener editBox) {
		m_7522_(editBox);
	}

	public int width;

	public int height;

	public void onClose() {
		m_7379_();
	}

	public net.minecraft.network.chat.Component f_96539_;
}
