// Stand-in for Minecraft: ServerboundMovePlayerPacket, with only what the mod calls.
package net.minecraft.network.protocol.game;

public abstract class ServerboundMovePlayerPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ServerGamePacketListener> {
	protected ServerboundMovePlayerPacket() {
	}

	public static class PosRot extends net.minecraft.network.protocol.game.ServerboundMovePlayerPacket {
		protected PosRot() {
		}
		/**
		 * Ignores its arguments; Minecraft's PosRot stores position, rotation and onGround.
		 */
		public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround) {
		}
	}
}
