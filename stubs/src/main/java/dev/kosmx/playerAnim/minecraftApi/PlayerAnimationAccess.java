// Stand-in for the player animation library: PlayerAnimationAccess, with only what the mod calls.
package dev.kosmx.playerAnim.minecraftApi;

public final class PlayerAnimationAccess {
	private PlayerAnimationAccess() {
	}

	/**
	 * Listeners added here are only stored, because nothing in this stub calls them, whereas the
	 * library runs each one when a client player is created.
	 */
	public static final dev.kosmx.playerAnim.core.impl.event.Event<dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess.AnimationRegister> REGISTER_ANIMATION_EVENT = new dev.kosmx.playerAnim.core.impl.event.Event<>();

	public static dev.kosmx.playerAnim.api.layered.AnimationStack getPlayerAnimLayer(net.minecraft.client.player.AbstractClientPlayer player) throws IllegalArgumentException {
		if (player instanceof dev.kosmx.playerAnim.impl.IAnimatedPlayer animatedPlayer)
			return animatedPlayer.getAnimationStack();
		throw new IllegalArgumentException(player + " is not a player or library mixins failed");
	}

	public static dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess.PlayerAssociatedAnimationData getPlayerAssociatedData(net.minecraft.client.player.AbstractClientPlayer player) {
		if (player instanceof dev.kosmx.playerAnim.impl.IAnimatedPlayer animatedPlayer)
			return new PlayerAssociatedAnimationData(animatedPlayer);
		throw new IllegalArgumentException(player + " is not a player or library mixins failed");
	}

	@FunctionalInterface
	public interface AnimationRegister {
		void registerAnimation(net.minecraft.client.player.AbstractClientPlayer player, dev.kosmx.playerAnim.api.layered.AnimationStack animationStack);
	}

	public static class PlayerAssociatedAnimationData {
		private final dev.kosmx.playerAnim.impl.IAnimatedPlayer player;

		public PlayerAssociatedAnimationData(dev.kosmx.playerAnim.impl.IAnimatedPlayer player) {
			this.player = player;
		}

		public dev.kosmx.playerAnim.api.layered.IAnimation get(net.minecraft.resources.ResourceLocation id) {
			return player.playerAnimator_getData(id);
		}

		public dev.kosmx.playerAnim.api.layered.IAnimation set(net.minecraft.resources.ResourceLocation id, dev.kosmx.playerAnim.api.layered.IAnimation animation) {
			return player.playerAnimator_setData(id, animation);
		}
	}
}
