/*
 * Holds one clan's state in memory: identity, look, up to ten text rules, friendly fire, an
 * optional spherical territory, rank definitions, members and timed invites. Members and invites
 * are keyed by the player UUID as a string. Each member points at a rank id in rankDefinitions, so
 * the two maps must change together, as removeRank does. leaderId is kept beside the owner
 * member's rank: transferOwnership updates both, and hasPermission trusts leaderId first. Setters
 * clamp or truncate their input, while membership and rank changes return false when refused.
 */
package com.fensafen.jujutsucraftaddon.clan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class ClanData {
    private final String clanId;
    private String clanName;
    private UUID leaderId;
    private final long createdAt;

    // ── Customização Visual ──
    private String clanTag;            // max 5 chars
    private int clanColorR;            // 0-255
    private int clanColorG;            // 0-255
    private int clanColorB;            // 0-255
    private int bannerIndex;           // 0-15

    // ── Regras ──
    private List<String> rules;

    // ── Configurações ──
    private boolean friendlyFire;

    // ── Territory ──
    private boolean hasTerritory;
    /**
     * Territory center, which keeps its last values after clearTerritory and only counts while
     * hasTerritory is true.
     */
    private int territoryX, territoryY, territoryZ;
    private String territoryWorld;
    /**
     * Kept between 10 and 200 by setTerritory; the constructor default is 50.
     */
    private int territoryRadius;

    // ── Membros e Ranks ──
    private final Map<String, ClanMember> members;        // UUID string -> ClanMember
    private final Map<String, ClanRank> rankDefinitions;  // rank id -> ClanRank
    private final Map<String, Long> pendingInvites;       // UUID string -> expiry timestamp

    /**
     * Starts with the four built-in ranks and the founding player as the only member, with rank
     * owner. That player's UUID also becomes leaderId.
     */
    public ClanData(String clanId, String clanName, UUID leaderId, String leaderName) {
        this.clanId = clanId;
        this.clanName = clanName;
        this.leaderId = leaderId;
        this.createdAt = System.currentTimeMillis();

        // Defaults
        this.clanTag = "";
        this.clanColorR = 255;
        this.clanColorG = 215;
        this.clanColorB = 0;
        this.bannerIndex = 0;
        this.rules = new ArrayList<>();
        this.friendlyFire = false;
        this.hasTerritory = false;
        this.territoryX = 0;
        this.territoryY = 0;
        this.territoryZ = 0;
        this.territoryWorld = "overworld";
        this.territoryRadius = 50;

        // Rank definitions iniciais
        this.rankDefinitions = new LinkedHashMap<>();
        // LinkedHashMap keeps these four first in iteration order, ahead of custom ranks added
        // later.
        rankDefinitions.put("owner", ClanRank.createOwner());
        rankDefinitions.put("leader", ClanRank.createLeader());
        rankDefinitions.put("officer", ClanRank.createOfficer());
        rankDefinitions.put("member", ClanRank.createMember());

        // Leader inicial
        this.members = new LinkedHashMap<>();
        members.put(leaderId.toString(), new ClanMember(leaderId, leaderName, "owner"));
        this.pendingInvites = new LinkedHashMap<>();
    }

    // ── Getters básicos ──
    public String getClanId() { return clanId; }
    public String getClanName() { return clanName; }
    public UUID getLeaderId() { return leaderId; }
    public long getCreatedAt() { return createdAt; }

    // ── Tag & Visual ──
    public String getClanTag() { return clanTag; }
    public void setClanTag(String tag) {
        // Keeps at most the first five characters, so "ABCDEFG" becomes "ABCDE"; null becomes the
        // empty string.
        this.clanTag = tag != null ? tag.substring(0, Math.min(tag.length(), 5)) : "";
    }

    public int getClanColorR() { return clanColorR; }
    public int getClanColorG() { return clanColorG; }
    public int getClanColorB() { return clanColorB; }
    /**
     * Packs the channels as 0xRRGGBB, so the defaults 255, 215, 0 give 0xFFD700, or 16766720.
     * setClanColor clamps each channel to 0..255, so the shifted fields never overlap.
     */
    public int getClanColorRGB() { return (clanColorR << 16) | (clanColorG << 8) | clanColorB; }
    public void setClanColor(int r, int g, int b) {
        // Channels are clamped rather than rejected, so (300, -5, 128) is stored as (255, 0, 128).
        this.clanColorR = Math.max(0, Math.min(255, r));
        this.clanColorG = Math.max(0, Math.min(255, g));
        this.clanColorB = Math.max(0, Math.min(255, b));
    }

    public int getBannerIndex() { return bannerIndex; }
    /**
     * Out-of-range indexes clamp to the nearest end, so 20 stores 15 and -1 stores 0.
     */
    public void setBannerIndex(int idx) { this.bannerIndex = Math.max(0, Math.min(15, idx)); }

    // ── Nome & Lider ──
    public void setClanName(String name) { this.clanName = name; }
    public void setLeaderId(UUID id) { this.leaderId = id; }

    // ── Rules Management ──
    public List<String> getRules() { return rules != null ? rules : Collections.emptyList(); }

    /** Retorna regras como string com separador " | " */
    public String getRulesText() {
        if (rules == null || rules.isEmpty()) return "";
        return String.join(" | ", rules);
    }

    /** Seta regras a partir de um texto unico */
    public void setRulesText(String text) {
        // Replaces all rules with the whole text as one rule of at most 100 characters. It does
        // not split on the " | " that getRulesText joins with, so a round trip of three rules
        // yields one. Blank or null text leaves no rules.
        if (rules == null) rules = new ArrayList<>();
        rules.clear();
        if (text != null && !text.trim().isEmpty()) {
            rules.add(text.substring(0, Math.min(text.length(), 100)));
        }
    }

    /** Adiciona uma nova regra. Retorna true se adicionou. Max 10 regras. */
    public boolean addRule(String rule) {
        if (rules == null) rules = new ArrayList<>();
        // Blank or null rules are refused, as is an eleventh rule; accepted text is cut to 100
        // characters.
        if (rule == null || rule.trim().isEmpty()) return false;
        if (rules.size() >= 10) return false;
        rules.add(rule.substring(0, Math.min(rule.length(), 100)));
        return true;
    }

    /** Remove uma regra por indice. Retorna true se removeu. */
    public boolean removeRule(int index) {
        // The index must lie in 0..size-1. Later rules shift down by one, so their indexes change
        // after a removal.
        if (rules == null || index < 0 || index >= rules.size()) return false;
        rules.remove(index);
        return true;
    }

    /** Substitui todas as regras. Max 10 regras. */
    public void setRules(List<String> newRules) {
        if (rules == null) rules = new ArrayList<>();
        rules.clear();
        if (newRules != null) {
            for (String r : newRules) {
                // Entries past the tenth are dropped without error, and each kept entry is cut to
                // 100 characters.
                if (rules.size() >= 10) break;
                rules.add(r.substring(0, Math.min(r.length(), 100)));
            }
        }
    }

    /** Retorna a quantidade de regras */
    public int getRuleCount() { return rules != null ? rules.size() : 0; }

    // ── Friendly Fire ──
    public boolean isFriendlyFire() { return friendlyFire; }
    public void setFriendlyFire(boolean ff) { this.friendlyFire = ff; }

    // ── Territory ──
    public boolean hasTerritory() { return hasTerritory; }
    public int getTerritoryX() { return territoryX; }
    public int getTerritoryY() { return territoryY; }
    public int getTerritoryZ() { return territoryZ; }
    public String getTerritoryWorld() { return territoryWorld; }
    public int getTerritoryRadius() { return territoryRadius; }

    public void setTerritory(int x, int y, int z, String world, int radius) {
        // Replaces any previous territory; a radius of 5 stores 10 and 500 stores 200.
        this.hasTerritory = true;
        this.territoryX = x;
        this.territoryY = y;
        this.territoryZ = z;
        this.territoryWorld = world;
        this.territoryRadius = Math.max(10, Math.min(200, radius));
    }

    public void clearTerritory() {
        // Only the flag is cleared; coordinates, world and radius stay until the next
        // setTerritory.
        this.hasTerritory = false;
    }

    /** Verifica se um ponto esta dentro do territorio do cla */
    public boolean isInTerritory(int x, int y, int z, String world) {
        if (!hasTerritory) return false;
        if (!Objects.equals(territoryWorld, world)) return false;
        // Distance is three-dimensional, so the territory is a sphere rather than a column. With
        // radius 50, an offset of (30, 0, 40) gives 900 + 1600 = 2500, equal to 50 squared and so
        // inside; the same point 10 blocks higher gives 2600 and is outside. Working in doubles
        // keeps the squares of large offsets from overflowing int.
        double dx = x - territoryX;
        double dy = y - territoryY;
        double dz = z - territoryZ;
        return dx * dx + dy * dy + dz * dz <= (double) territoryRadius * territoryRadius;
    }

    // ── Rank Management ──
    public Map<String, ClanRank> getRankDefinitions() { return rankDefinitions; }

    public ClanRank getRank(String rankId) {
        // Unknown ids resolve to the member definition. The result is null only if "member" itself
        // is absent from the map.
        return rankDefinitions.getOrDefault(rankId, rankDefinitions.get("member"));
    }

    public String addCustomRank(String name, Set<ClanPermission> perms) {
        // The cap of twelve includes the four built-ins, leaving room for eight custom ranks; null
        // means the cap was reached.
        if (rankDefinitions.size() >= 12) return null;
        // The new priority is one above the highest existing one, capped at 98. A highest of 40
        // gives 41, and once the highest is 98 each later rank also gets 98. An empty map would
        // give 2.
        int nextPriority = rankDefinitions.values().stream()
            .mapToInt(ClanRank::getPriority)
            .max().orElse(1) + 1;
        // The id comes from the clock, not the name, so callers need the returned id to refer to
        // this rank later.
        String id = "custom_" + System.currentTimeMillis();
        rankDefinitions.put(id, new ClanRank(name, Math.min(nextPriority, 98), perms));
        return id;
    }

    public boolean removeRank(String rankId) {
        // Owner, leader and member cannot be deleted; officer and custom ranks can.
        if ("owner".equals(rankId) || "leader".equals(rankId) || "member".equals(rankId)) return false;
        ClanRank removed = rankDefinitions.remove(rankId);
        // Members holding the deleted rank drop to member, so no member keeps a rank id missing
        // from the map.
        if (removed != null) {
            for (ClanMember m : members.values()) {
                if (rankId.equals(m.getRankId())) {
                    m.setRankId("member");
                }
            }
            return true;
        }
        return false;
    }

    // ── Membros ──
    public Map<String, ClanMember> getMembers() { return members; }

    public ClanMember getMember(UUID playerId) { return members.get(playerId.toString()); }

    public boolean isMember(UUID playerId) { return members.containsKey(playerId.toString()); }

    /**
     * Ownership follows leaderId rather than the rank id, while isLeader reads the rank and counts
     * both leader and owner.
     */
    public boolean isOwner(UUID playerId) { return leaderId.equals(playerId); }

    public boolean isLeader(UUID playerId) {
        ClanMember m = members.get(playerId.toString());
        if (m == null) return false;
        return "leader".equals(m.getRankId()) || "owner".equals(m.getRankId());
    }

    public boolean transferOwnership(UUID currentOwner, UUID newOwner) {
        // Only the current owner can hand over, and only to an existing member. The old owner
        // drops to leader and stays in the clan.
        if (!leaderId.equals(currentOwner)) return false;
        ClanMember newOwnerMember = members.get(newOwner.toString());
        if (newOwnerMember == null) return false;

        ClanMember oldOwnerMember = members.get(currentOwner.toString());
        // If the old owner has no member entry, only the new owner's rank and leaderId change.
        if (oldOwnerMember != null) oldOwnerMember.setRankId("leader");

        newOwnerMember.setRankId("owner");
        this.leaderId = newOwner;
        return true;
    }

    public boolean promoteToLeader(UUID ownerId, UUID targetId) {
        if (!leaderId.equals(ownerId)) return false;
        ClanMember target = members.get(targetId.toString());
        if (target == null) return false;
        // A target holding the owner rank is refused; any other member, officer or custom rank
        // included, becomes leader.
        if ("owner".equals(target.getRankId())) return false;
        target.setRankId("leader");
        return true;
    }

    public boolean addMember(UUID playerId, String playerName) {
        // A player already present is refused rather than reset, keeping their rank; new entries
        // start at member.
        if (members.containsKey(playerId.toString())) return false;
        members.put(playerId.toString(), new ClanMember(playerId, playerName, "member"));
        return true;
    }

    public boolean removeMember(UUID playerId) {
        // The owner cannot leave through this call.
        if (leaderId.equals(playerId)) return false;
        return members.remove(playerId.toString()) != null;
    }

    public boolean forceRemoveMember(UUID playerId) {
        // Unlike removeMember, this also removes the owner's entry, and leaderId stays unchanged
        // when it does.
        return members.remove(playerId.toString()) != null;
    }

    public boolean setMemberRank(UUID playerId, String rankId) {
        ClanMember m = members.get(playerId.toString());
        if (m == null) return false;
        // The rank must exist and must not be owner. For the owner player, the last check then
        // lets only leader through: setting them to officer fails, while leader succeeds and they
        // keep leaderId.
        if (!rankDefinitions.containsKey(rankId)) return false;
        // Nao promover ninguem a Dono, apenas Lider
        if ("owner".equals(rankId)) return false;
        // Nao rebaixar o Dono via setMemberRank
        if (leaderId.equals(playerId) && !"owner".equals(rankId) && !"leader".equals(rankId)) return false;
        m.setRankId(rankId);
        return true;
    }

    // ── Permission Check ──
    public boolean hasPermission(UUID playerId, ClanPermission perm) {
        // The owner passes every check by UUID, whatever rank their entry holds. Other players
        // need a member entry whose rank grants perm, with unknown rank ids falling back to
        // member.
        if (leaderId.equals(playerId)) return true;
        ClanMember m = members.get(playerId.toString());
        if (m == null) return false;
        ClanRank rank = getRank(m.getRankId());
        return rank != null && rank.hasPermission(perm);
    }

    // ── Helper ──
    public int getMemberCount() { return members.size(); }

    // ── Invites ──
    public Map<String, Long> getPendingInvites() { return pendingInvites; }

    public void addInvite(UUID playerId) {
        // An invite expires five minutes, 300,000 ms, after this call. Inviting again overwrites
        // the expiry and so restarts the timer.
        pendingInvites.put(playerId.toString(), System.currentTimeMillis() + (5 * 60 * 1000));
    }

    public boolean hasInvite(UUID playerId) {
        Long expiry = pendingInvites.get(playerId.toString());
        if (expiry == null) return false;
        // An expired invite is removed as soon as this check finds it, so the call can change the
        // map. An expiry equal to the current time still counts as valid.
        if (System.currentTimeMillis() > expiry) {
            pendingInvites.remove(playerId.toString());
            return false;
        }
        return true;
    }

    public void removeInvite(UUID playerId) { pendingInvites.remove(playerId.toString()); }

    public void cleanExpiredInvites() {
        long now = System.currentTimeMillis();
        // Removes every invite whose expiry is strictly in the past, the same test hasInvite uses.
        pendingInvites.entrySet().removeIf(e -> now > e.getValue());
    }
}
