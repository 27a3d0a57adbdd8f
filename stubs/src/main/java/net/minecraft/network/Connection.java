// Stand-in for Minecraft: Connection, with only what the mod calls.
package net.minecraft.network;

public class Connection {
	public Connection() {
	}
	public Object m_129538_() {
		return null;
	}
	/** send: the stand-in connection carries no packets. */
	public void m_129512_(net.minecraft.network.protocol.Packet<?> packet) {
	}
	/** send (readable name; hands on to m_129512_) */
	public void send(net.minecraft.network.protocol.Packet<?> packet) {
		m_129512_(packet);
	}
}
