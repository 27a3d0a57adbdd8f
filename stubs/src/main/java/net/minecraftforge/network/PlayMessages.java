// Stand-in for Forge: PlayMessages, Forge's own play messages; SpawnEntity is only the type of the client-side entity constructors' parameter.
package net.minecraftforge.network;

public class PlayMessages {
	private PlayMessages() {
	}

	/** No entity spawn message travels in the stand-in: the game makes entities directly. */
	public static class SpawnEntity {
		SpawnEntity() {
		}
	}
}
