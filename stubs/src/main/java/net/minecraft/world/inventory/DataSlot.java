// Stand-in for Minecraft: DataSlot, with only what the mod calls.
package net.minecraft.world.inventory;

public abstract class DataSlot {
	private int prevValue;

	protected DataSlot() {
	}

	/** get */
	public abstract int m_6501_();

	/** set */
	public abstract void m_6422_(int value);

}
