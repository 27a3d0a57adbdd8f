// Stand-in for Forge: ForgeCapabilities, the capabilities Forge itself defines.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {
	public static final Capability<IItemHandler> ITEM_HANDLER = CapabilityManager.INSTANCE.register(IItemHandler.class);

	private ForgeCapabilities() {
	}
}
