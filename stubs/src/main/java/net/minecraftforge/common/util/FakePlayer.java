// Stand-in for Forge: FakePlayer, with only what the mod calls.
package net.minecraftforge.common.util;

public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
	protected FakePlayer() {
	}
}
