// Stand-in for Minecraft: Team, with only what the mod calls.
package net.minecraft.world.scores;

public abstract class Team {
	protected Team() {
	}

	/** isAlliedTo */
	public boolean m_83536_(Team other) {
		return other == this;
	}

	/** getName */
	public abstract String m_5758_();

	/** getPlayers */
	public abstract java.util.Collection<String> m_6809_();
}
