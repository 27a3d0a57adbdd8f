// Stand-in for Minecraft: MenuScreens, with only what the mod calls.
package net.minecraft.client.gui.screens;

public class MenuScreens {
	protected MenuScreens() {
	}

	private static final java.util.Map<net.minecraft.world.inventory.MenuType<?>, ScreenConstructor<?, ?>> STANDIN_SCREENS = new java.util.HashMap<>();

	public interface ScreenConstructor<M extends net.minecraft.world.inventory.AbstractContainerMenu,U extends net.minecraft.client.gui.screens.Screen & net.minecraft.client.gui.screens.inventory.MenuAccess<M>> {
		/** create */
		U m_96214_(M menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title);
	}

	/** Stand-in: the screen of a menu, made by the constructor registered for its type; null when none is. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static net.minecraft.client.gui.screens.Screen standInCreate(net.minecraft.world.inventory.AbstractContainerMenu menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title) {
		ScreenConstructor ctor;
		synchronized (STANDIN_SCREENS) {
			ctor = STANDIN_SCREENS.get(menu.m_6772_());
		}
		return ctor == null ? null : ctor.m_96214_(menu, inventory, title);
	}
	/** register: the screen constructor for a menu type. */
	public static <M extends net.minecraft.world.inventory.AbstractContainerMenu, U extends net.minecraft.client.gui.screens.Screen & net.minecraft.client.gui.screens.inventory.MenuAccess<M>> void m_96206_(net.minecraft.world.inventory.MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
		synchronized (STANDIN_SCREENS) {
			STANDIN_SCREENS.put(type, factory);
		}
	}
}
