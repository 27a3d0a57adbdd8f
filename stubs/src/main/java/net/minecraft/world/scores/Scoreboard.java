// Stand-in for Minecraft: Scoreboard, with only what the mod calls.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
	private final Map<String, PlayerTeam> teamsByName = new HashMap<>();
	private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

	public Scoreboard() {
	}

	/** getPlayerTeam */
	public PlayerTeam m_83489_(String name) {
		return teamsByName.get(name);
	}

	/** addPlayerTeam */
	public PlayerTeam m_83492_(String name) {
		PlayerTeam team = m_83489_(name);
		if (team != null)
			throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
		team = new PlayerTeam(this, name);
		// Minecraft also calls onTeamAdded here, which server scoreboards use to send the new team
		// to players.
		teamsByName.put(name, team);
		return team;
	}

	/** addPlayerToTeam */
	public boolean m_6546_(String player, PlayerTeam team) {
		if (m_83500_(player) != null)
			m_83495_(player);
		teamsByPlayer.put(player, team);
		team.m_6809_().add(player);
		return true;
	}

	/** removePlayerFromTeam */
	public boolean m_83495_(String player) {
		PlayerTeam team = teamsByPlayer.remove(player);
		if (team == null)
			return false;
		team.m_6809_().remove(player);
		return true;
	}

	/** getPlayersTeam */
	public PlayerTeam m_83500_(String player) {
		return teamsByPlayer.get(player);
	}
}
