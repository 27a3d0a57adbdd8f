/*
 * Holds one member's id, display name, rank id and join time in milliseconds; the id and join time
 * are fixed, while name and rank can change. The three-argument constructor stamps the current
 * time, and the four-argument one restores a stored time.
 */
package com.fensafen.jujutsucraftaddon.clan;

import java.util.UUID;

/**
 * Data for a single clan member.
 */
public class ClanMember {
    private final UUID playerId;
    private String playerName;
    /**
     * Points to a rank by id; ClanManager resolves it through the clan's getRank.
     */
    private String rankId;
    private final long joinedAt;

    public ClanMember(UUID playerId, String playerName, String rankId) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.rankId = rankId;
        this.joinedAt = System.currentTimeMillis();
    }

    public ClanMember(UUID playerId, String playerName, String rankId, long joinedAt) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.rankId = rankId;
        this.joinedAt = joinedAt;
    }

    public UUID getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public String getRankId() { return rankId; }
    public long getJoinedAt() { return joinedAt; }

    public void setPlayerName(String playerName) { this.playerName = playerName; }
    public void setRankId(String rankId) { this.rankId = rankId; }
}
