// Stand-in for Minecraft: Team, with only what the mod calls.
package net.minecraft.world.scores;

public abstract class Team {
	protected Team() {
	}

	/** getPlayers */
	public abstract java.util.Collection<String> m_6809_();
}
