// Stand-in for the player animation library: PlayerAnimationFactory, with only what the mod calls.
package dev.kosmx.playerAnim.minecraftApi;

@FunctionalInterface
public interface PlayerAnimationFactory {
	dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory.FactoryHolder ANIMATION_DATA_FACTORY = new dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory.FactoryHolder();

	dev.kosmx.playerAnim.api.layered.IAnimation invoke(net.minecraft.client.player.AbstractClientPlayer player);

	class FactoryHolder {
		private final java.util.Map<net.minecraft.resources.ResourceLocation, java.util.Map.Entry<Integer, dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory>> factories = new java.util.LinkedHashMap<>();

		private FactoryHolder() {
		}

		/**
		 * Factories are only stored and never run in this stub; the library invokes each one to
		 * create a player's animation.
		 */
		public void registerFactory(net.minecraft.resources.ResourceLocation id, int priority, dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory factory) {
			factories.put(id, new java.util.AbstractMap.SimpleEntry<>(priority, factory));
		}
	}
}
