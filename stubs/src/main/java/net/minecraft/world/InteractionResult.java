// Stand-in for Minecraft: InteractionResult, with only what the mod calls.
package net.minecraft.world;

public enum InteractionResult {
	CONSUME,
	SUCCESS,
	PASS,
	FAIL,
	;
	/** sidedSuccess: SUCCESS on the client, CONSUME on the server. */
	public static net.minecraft.world.InteractionResult m_19078_(boolean clientSide) {
		return clientSide ? SUCCESS : CONSUME;
	}
}
