// Stand-in for Minecraft: ClientboundBlockEntityDataPacket, with only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
	protected ClientboundBlockEntityDataPacket() {
	}
	public static net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket m_195640_(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
		return null;
	}
}
