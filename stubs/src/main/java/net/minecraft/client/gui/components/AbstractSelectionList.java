// Stand-in for Minecraft: AbstractSelectionList, with only what the mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractSelectionList<E extends net.minecraft.client.gui.components.AbstractSelectionList.Entry<E>> extends net.minecraft.client.gui.components.events.AbstractContainerEventHandler implements net.minecraft.client.gui.components.Renderable, net.minecraft.client.gui.narration.NarratableEntry {
	protected final net.minecraft.client.Minecraft f_93386_;
	protected final int f_93387_;
	private final java.util.List<E> children = new java.util.ArrayList<>();
	protected int f_93388_;
	protected int f_93389_;
	protected int f_93390_;
	protected int f_93391_;
	protected int f_93392_;
	protected int f_93393_;
	private double scrollAmount;
	private boolean renderSelection = true;
	private boolean renderHeader;
	protected int f_93395_;
	private E selected;
	private E hovered;
	private boolean renderBackground = true;
	private boolean renderTopAndBottom = true;

	public AbstractSelectionList(net.minecraft.client.Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
		this.f_93386_ = minecraft;
		this.f_93388_ = width;
		this.f_93389_ = height;
		this.f_93390_ = y0;
		this.f_93391_ = y1;
		this.f_93387_ = itemHeight;
		this.f_93393_ = 0;
		this.f_93392_ = width;
	}

	public void m_93488_(boolean renderBackground) {
		this.renderBackground = renderBackground;
	}

	public void m_93496_(boolean renderTopAndBottom) {
		this.renderTopAndBottom = renderTopAndBottom;
	}

	public int m_5759_() {
		return 220;
	}

	public E m_93511_() {
		return this.selected;
	}

	public void m_6987_(E entry) {
		this.selected = entry;
	}

	public final java.util.List<E> m_6702_() {
		return this.children;
	}

	protected void m_93516_() {
		this.children.clear();
		this.selected = null;
	}

	protected E m_93500_(int index) {
		return this.children.get(index);
	}

	protected int m_7085_(E entry) {
		entry.f_93521_ = this;
		this.children.add(entry);
		return this.children.size() - 1;
	}

	protected int m_5773_() {
		return this.children.size();
	}

	protected boolean m_7987_(int index) {
		return java.util.Objects.equals(this.m_93511_(), this.m_6702_().get(index));
	}

	protected final E m_93412_(double mouseX, double mouseY) {
		int halfWidth = this.m_5759_() / 2;
		int centerX = this.f_93393_ + this.f_93388_ / 2;
		int left = centerX - halfWidth;
		int right = centerX + halfWidth;
		int listY = (int) Math.floor(mouseY - (double) this.f_93390_) - this.f_93395_ + (int) this.m_93517_() - 4;
		int row = listY / this.f_93387_;
		return mouseX < (double) this.m_5756_() && mouseX >= (double) left && mouseX <= (double) right && row >= 0 && listY >= 0 && row < this.m_5773_() ? this.m_6702_().get(row) : null;
	}

	protected int m_5775_() {
		return this.m_5773_() * this.f_93387_ + this.f_93395_;
	}

	protected E m_168795_() {
		return this.hovered;
	}

	/**
	 * Unlike Minecraft, only the rows are drawn: no background, header, scrollbar or clipping to
	 * the list's bounds, so the background and top-and-bottom flags change nothing.
	 */
	public void m_88315_(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		this.hovered = this.m_5953_(mouseX, mouseY) ? this.m_93412_(mouseX, mouseY) : null;
		this.m_239227_(guiGraphics, mouseX, mouseY, partialTick);
	}

	protected void m_239227_(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		int rowLeft = this.m_5747_();
		int rowWidth = this.m_5759_();
		int rowHeight = this.f_93387_ - 4;
		int count = this.m_5773_();
		for (int index = 0; index < count; ++index) {
			int rowTop = this.m_7610_(index);
			int rowBottom = this.m_93485_(index);
			if (rowBottom >= this.f_93390_ && rowTop <= this.f_93391_)
				this.m_238964_(guiGraphics, mouseX, mouseY, partialTick, index, rowLeft, rowTop, rowWidth, rowHeight);
		}
	}

	/**
	 * Unlike Minecraft, the selected row gets no outline, whatever renderSelection holds.
	 */
	protected void m_238964_(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, int index, int left, int top, int width, int height) {
		E e = this.m_93500_(index);
		e.m_274437_(guiGraphics, index, top, left, width, height, mouseX, mouseY, java.util.Objects.equals(this.hovered, e), partialTick);
		e.m_6311_(guiGraphics, index, top, left, width, height, mouseX, mouseY, java.util.Objects.equals(this.hovered, e), partialTick);
	}

	public int m_5747_() {
		return this.f_93393_ + this.f_93388_ / 2 - this.m_5759_() / 2 + 2;
	}

	protected int m_7610_(int index) {
		return this.f_93390_ + 4 - (int) this.m_93517_() + index * this.f_93387_ + this.f_93395_;
	}

	protected int m_93485_(int index) {
		return this.m_7610_(index) + this.f_93387_;
	}

	public double m_93517_() {
		return this.scrollAmount;
	}

	public void m_93410_(double scroll) {
		this.scrollAmount = Math.max(0, Math.min(scroll, (double) this.m_93518_()));
	}

	public int m_93518_() {
		return Math.max(0, this.m_5775_() - (this.f_93391_ - this.f_93390_ - 4));
	}

	protected int m_5756_() {
		return this.f_93388_ / 2 + 124;
	}

	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		this.m_93410_(this.m_93517_() - delta * (double) this.f_93387_ / 2.0D);
		return true;
	}

	/**
	 * Unlike Minecraft, the scrollbar is not dragged and the clicked entry is not made the focused
	 * child; the click only goes to the entry under the pointer.
	 */
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		E e = this.m_93412_(mouseX, mouseY);
		if (e != null && e.m_6375_(mouseX, mouseY, button))
			return true;
		return false;
	}

	public boolean m_5953_(double mouseX, double mouseY) {
		return mouseY >= (double) this.f_93390_ && mouseY <= (double) this.f_93391_ && mouseX >= (double) this.f_93393_ && mouseX <= (double) this.f_93392_;
	}

	public abstract static class Entry<E extends net.minecraft.client.gui.components.AbstractSelectionList.Entry<E>> implements net.minecraft.client.gui.components.events.GuiEventListener {
		@Deprecated
		protected net.minecraft.client.gui.components.AbstractSelectionList<E> f_93521_;

		public Entry() {
		}

		public void m_93692_(boolean focused) {
		}

		/**
		 * Checks the list's selected entry, where Minecraft checks the list's focused child.
		 */
		public boolean m_93696_() {
			return this.f_93521_ != null && this.f_93521_.m_93511_() == this;
		}

		public abstract void m_6311_(net.minecraft.client.gui.GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick);

		public void m_274437_(net.minecraft.client.gui.GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
		}

		public boolean m_5953_(double mouseX, double mouseY) {
			return java.util.Objects.equals(this.f_93521_ == null ? null : this.f_93521_.m_93412_(mouseX, mouseY), this);
		}
	}
}
