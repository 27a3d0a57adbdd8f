// Stand-in for Minecraft: Position, with only what the mod calls.
package net.minecraft.core;

public interface Position {
	/** x */
	double m_7096_();

	/** y */
	double m_7098_();

	/** z */
	double m_7094_();
}
