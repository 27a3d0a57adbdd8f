// Stand-in for Minecraft: ObjectSelectionList, with only what the mod calls.
package net.minecraft.client.gui.components;

public abstract class ObjectSelectionList<E extends net.minecraft.client.gui.components.ObjectSelectionList.Entry<E>> extends net.minecraft.client.gui.components.AbstractSelectionList<E> {
	public ObjectSelectionList(net.minecraft.client.Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
		super(minecraft, width, height, y0, y1, itemHeight);
	}

	public abstract static class Entry<E extends net.minecraft.client.gui.components.ObjectSelectionList.Entry<E>> extends net.minecraft.client.gui.components.AbstractSelectionList.Entry<E> implements net.minecraft.client.gui.narration.NarratableEntry {
		public Entry() {
		}

		public abstract net.minecraft.network.chat.Component m_142172_();
	}
}
