// Stand-in for Minecraft: PlayerTeam, with only what the mod calls.
package net.minecraft.world.scores;

public class PlayerTeam extends net.minecraft.world.scores.Team {
	private final Scoreboard scoreboard;
	private final String name;
	private final java.util.Set<String> players = new java.util.HashSet<>();
	private boolean allowFriendlyFire = true;

	public PlayerTeam(Scoreboard scoreboard, String name) {
		this.scoreboard = scoreboard;
		this.name = name;
	}

	@Override
	public java.util.Collection<String> m_6809_() {
		return players;
	}

	/** setAllowFriendlyFire */
	public void m_83355_(boolean allow) {
		// Only sets the flag; Minecraft also reports the team change to the scoreboard.
		this.allowFriendlyFire = allow;
	}

}
