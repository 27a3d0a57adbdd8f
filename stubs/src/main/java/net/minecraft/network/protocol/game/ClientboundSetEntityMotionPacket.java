// Stand-in for Minecraft: ClientboundSetEntityMotionPacket, with only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
	protected ClientboundSetEntityMotionPacket() {
	}
	public ClientboundSetEntityMotionPacket(net.minecraft.world.entity.LivingEntity livingEntity) {
	}
}
