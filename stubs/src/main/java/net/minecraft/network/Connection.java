// Stand-in for Minecraft: Connection, with only what the mod calls.
package net.minecraft.network;

public class Connection {
	protected Connection() {
	}
	public Object m_129538_() {
		return null;
	}
}
