// Stand-in for Forge: FakePlayerFactory, with only what the mod calls.
package net.minecraftforge.common.util;

public class FakePlayerFactory {
	protected FakePlayerFactory() {
	}
	public static net.minecraft.world.entity.player.Player getMinecraft(net.minecraft.server.level.ServerLevel serverLevel) {
		return null;
	}
}
