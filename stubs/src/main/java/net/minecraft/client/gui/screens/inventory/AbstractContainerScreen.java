// Stand-in for Minecraft: AbstractContainerScreen, with only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen implements net.minecraft.client.gui.screens.inventory.MenuAccess<T> {
	protected AbstractContainerScreen() {
	}
	/** render: the background, the widgets, then the labels (moved to the menu's corner). */
	public void m_88315_(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		m_7286_(guiGraphics, partialTicks, mouseX, mouseY);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		guiGraphics.m_280168_().m_85836_();
		guiGraphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
		m_280003_(guiGraphics, mouseX - f_97735_, mouseY - f_97736_);
		guiGraphics.m_280168_().m_85849_();
	}

	protected void m_7286_(net.minecraft.client.gui.GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
	}

	/** keyPressed: as a screen (Escape closes it). */
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	protected void m_280003_(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	/** init: the menu is centred (leftPos, topPos), then the screen's own parts are made. */
	public void m_7856_() {
		this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
		this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
		super.m_7856_();
	}

	protected void m_181908_() {
	}

	/** tick: then the container tick (containerTick). */
	@Override
	public void m_86600_() {
		super.m_86600_();
		m_181908_();
	}

	/** mouseClicked: to the screen's parts; else a click on a slot of the menu (with Shift held, a shift-click). */
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if (super.m_6375_(mouseX, mouseY, button))
			return true;
		if (f_97732_ == null)
			return false;
		for (net.minecraft.world.inventory.Slot slot : f_97732_.f_38839_) {
			double x = mouseX - f_97735_;
			double y = mouseY - f_97736_;
			if (x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17) {
				m_6597_(slot, slot.f_40219_, button, m_96638_() ? net.minecraft.world.inventory.ClickType.QUICK_MOVE : net.minecraft.world.inventory.ClickType.PICKUP);
				return true;
			}
		}
		return false;
	}

	/** slotClicked: the game mode sends the click (the stand-in game gives it to the client's and the server's menus). */
	protected void m_6597_(net.minecraft.world.inventory.Slot slot, int slotId, int button, net.minecraft.world.inventory.ClickType clickType) {
		standin.StandInGame.containerClick(f_97732_.f_38840_, slot == null ? slotId : slot.f_40219_, button, clickType);
	}

	/** mouseScrolled: to the screen's parts. */
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		return super.m_6050_(mouseX, mouseY, delta);
	}

	public int f_97726_;

	public int f_97727_;

	public void m_280072_(net.minecraft.client.gui.GuiGraphics guiGraphics, int iValue, int iValue2) {
	}

	public int f_97735_;

	public int f_97736_;

	/** inventoryLabelY */
	public int f_97731_;

	/** titleLabelX, titleLabelY, inventoryLabelX */
	public int f_97728_;

	public int f_97729_;

	public int f_97730_;

	/** menu */
	protected T f_97732_;

	@SuppressWarnings("unchecked")
	public AbstractContainerScreen(net.minecraft.world.inventory.AbstractContainerMenu abstractContainerMenu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component component) {
		super(component);
		this.f_97732_ = (T) abstractContainerMenu;
		this.f_97726_ = 176;
		this.f_97727_ = 166;
		this.f_97728_ = 8;
		this.f_97729_ = 6;
		this.f_97730_ = 8;
		this.f_97731_ = this.f_97727_ - 94;
	}

	/** getMenu */
	public T m_6262_() {
		return f_97732_;
	}
}
