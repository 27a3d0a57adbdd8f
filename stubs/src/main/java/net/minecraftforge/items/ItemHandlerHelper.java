// Stand-in for Forge: ItemHandlerHelper, with only what the mod calls.
package net.minecraftforge.items;

public class ItemHandlerHelper {
	protected ItemHandlerHelper() {
	}

	/** Puts the stack into the player's inventory, dropping what does not fit. */
	public static void giveItemToPlayer(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack stack) {
		if (stack.m_41619_())
			return;
		if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_())
			player.m_36176_(stack, false);
	}
}
