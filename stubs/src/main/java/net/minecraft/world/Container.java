// Stand-in for Minecraft: Container, with only what the mod calls.
package net.minecraft.world;

public interface Container {
	/** getItem */
	default net.minecraft.world.item.ItemStack m_8020_(int slot) {
		return net.minecraft.world.item.ItemStack.f_41583_;
	}

	/** getContainerSize */
	default int m_6643_() {
		return 0;
	}

	/** setItem */
	default void m_6836_(int slot, net.minecraft.world.item.ItemStack stack) {
	}

	/** setChanged */
	default void m_6596_() {
	}

	/** clearContent */
	default void m_6211_() {
		for (int i = 0; i < m_6643_(); i++)
			m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
	}

	/** isEmpty */
	default boolean m_7983_() {
		for (int i = 0; i < m_6643_(); i++)
			if (!m_8020_(i).m_41619_())
				return false;
		return true;
	}

	/** stillValid */
	default boolean m_6542_(net.minecraft.world.entity.player.Player player) {
		return true;
	}
}
