/*
 * Provides a list widget that sits at an explicit rectangle, paints a dark backdrop and then lets
 * ObjectSelectionList draw rows over it. Row placement in m_7610_ and hit-testing in getMouseOver
 * both use f_93390_, f_93395_, m_93517_() and f_93387_, so changing the offsets in one needs the
 * matching change in the other.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.util.Mth;

public abstract class JJKSelectionList<T, E extends ObjectSelectionList.Entry<E>> extends ObjectSelectionList<E>
{
	protected final IBuilder<T, E> builder;
	protected final ICallback<E> callback;

	public JJKSelectionList(IBuilder<T, E> builderIn, ICallback<E> callbackIn, Minecraft minecraft, int width, int height, int left, int top)
	{
		//noinspection ConstantConditions
		super(minecraft, width, height, top, (9 * 2) - 2, 0);

		this.f_93393_ = left;
		this.f_93390_ = top;

		this.f_93392_ = left + width;
		this.f_93391_ = top + height;

		this.builder = builderIn;

		// builder is assigned before refreshList runs, so an override can use it, but callback is
		// still null during this call.
		this.refreshList();

		this.callback = callbackIn;
	}

	@Nullable
	public E getMouseOver(double mouseX, double mouseY)
	{
		// m_5759_ returns f_93388_, so the hit span is the full width: left 10 and f_93388_ 100
		// give centre 60 and a span from 10 to 110.
		int halfRowWidth = this.m_5759_() / 2;
		int centerX = this.f_93393_ + this.f_93388_ / 2;
		int rowLeft = centerX - halfRowWidth;
		int rowRight = centerX + halfRowWidth;
		int relativeY = Mth.m_14107_(mouseY - (double) this.f_93390_) - this.f_93395_ + (int) this.m_93517_() - 4;
		// rowIndex is the row under the mouse. The separate check on relativeY matters because
		// integer division rounds toward zero, so -5 / 16 would be 0 and pick row 0.
		int rowIndex = relativeY / this.f_93387_;

		// Returns null unless the mouse is left of the right edge, inside the span, and on a row
		// index from 0 up to one below m_5773_().
		return mouseX < (double) this.m_5756_() && mouseX >= (double) rowLeft && mouseX <= (double) rowRight && rowIndex >= 0 && relativeY >= 0 && rowIndex < this.m_5773_() ? this.m_6702_().get(rowIndex) : null;
	}

	public void refreshList()
	{
		this.m_93516_();
	}

	@SuppressWarnings("unchecked")
	protected void m_238964_(@Nonnull GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick, int pIndex, int pLeft, int pTop, int pWidth, int pHeight)
	{
		E e = this.m_93500_(pIndex);
		e.m_274437_(guiGraphics, pIndex, pTop, pLeft, pWidth, pHeight, pMouseX, pMouseY, Objects.equals(this.m_168795_(), e), pPartialTick);

		// The -1 (all bits set) rectangle is drawn between the two entry calls, so it lies over
		// m_274437_ output and under m_6311_ output, shifted 2 up and left.
		if (this.m_7987_(pIndex))
		{
			guiGraphics.m_280637_(pLeft - 2, pTop - 2, pWidth, pHeight + 3, -1);
		}

		e.m_6311_(guiGraphics, pIndex, pTop, pLeft, pWidth, pHeight, pMouseX, pMouseY, Objects.equals(this.m_168795_(), e), pPartialTick);
	}

	protected void renderList(@Nonnull GuiGraphics guiGraphics)
	{
	}

	@Override
	public void m_88315_(@Nonnull GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick)
	{
		// Both fills run before super so rows paint on top; this one takes width and height, the
		// next takes corner coordinates with alpha 0xC0.
		guiGraphics.m_280637_(this.f_93393_, this.f_93390_, this.f_93388_, this.f_93389_, 0xFF000000);
		guiGraphics.m_280509_(this.f_93393_, this.f_93390_, this.f_93392_, this.f_93391_, 0xC0101010);

		super.m_88315_(guiGraphics, pMouseX, pMouseY, pPartialTick);
	}

	protected int m_7610_(int pIndex)
	{
		// With f_93387_ 16, top 20, m_93517_() 0 and f_93395_ 0, row 3 starts at 20 + 2 + 48 = 70.
		return this.f_93390_ + 2 - (int) this.m_93517_() + pIndex * this.f_93387_ + this.f_93395_;
	}

	protected int m_5756_()
	{
		return this.f_93392_;
	}

	public int m_5759_()
	{
		return this.f_93388_;
	}

	public interface ICallback<E extends Entry<E>>
	{
		void setSelected(E entry);
	}

	public interface IBuilder<T, E extends Entry<E>>
	{
		void build(Consumer<E> entryListSetter, Function<T, E> entryCreator);
	}
}
