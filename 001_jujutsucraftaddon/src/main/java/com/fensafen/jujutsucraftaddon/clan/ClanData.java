package com.fensafen.jujutsucraftaddon.clan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Lower rank priority numbers carry more authority. The field leaderId holds the owner's id.
 * Fields other than the three final maps may be null on a loaded record, so their accessors create
 * them lazily or fall back to empty views.
 */
public class ClanData {

    private final String clanId;
    private String clanName;
    private UUID leaderId;
    private final long createdAt;

    private String clanTag;
    private int clanColorR;
    private int clanColorG;
    private int clanColorB;
    private int bannerIndex;
    private String bannerPattern;

    private List<String> rules;
    public static final int MAX_RULES = 20;
    public static final int MAX_RULE_LEN = 100;
    private boolean friendlyFire;

    private boolean hasTerritory;
    private int territoryX, territoryY, territoryZ;
    private String territoryWorld;
    private int territoryRadius;

    /** Additional chunks owned beyond the home zone, stored as string keys. */
    private Set<String> claimedChunks;

    private final Map<String, ClanMember> members;
    private final Map<String, ClanRank> rankDefinitions;
    private final Map<String, Long> pendingInvites;

    // ===== Progression XP (clan level derived from clan activity) =====
    private long clanXp = 0;

    // ===== Clan wars / social =====
    private Map<String, String> alliedClans;        // allyId -> allyName
    private Map<String, String> incomingAllyRequests; // requesterId -> requesterName
    private String warOpponentId;
    private String warOpponentName;
    private int warScore;

    // ===== Clan-local ban list (never expires): playerId -> recorded name =====
    private Map<String, String> bannedPlayers;

    // ===== Permission-model schema version (for idempotent one-time migration) =====
    static final int PERM_SCHEMA = 1;
    private int permSchema;

    // ===== Persisted claim limit =====
    private int claimLimit;

    public ClanData(String clanId, String clanName, UUID leaderId, String leaderName) {
        this.clanId = clanId;
        this.clanName = clanName;
        this.leaderId = leaderId;
        this.createdAt = System.currentTimeMillis();

        this.clanTag = "";
        this.clanColorR = 0xFF;
        this.clanColorG = 0xD7;
        this.clanColorB = 0x00;
        this.bannerIndex = 0;
        this.rules = new java.util.ArrayList<>();
        this.friendlyFire = false;
        this.hasTerritory = false;
        this.territoryX = 0;
        this.territoryY = 0;
        this.territoryZ = 0;
        this.territoryWorld = "overworld";
        this.territoryRadius = 50;

        // Insertion order decides how ties are ordered in movableRankOrder.
        this.rankDefinitions = new LinkedHashMap<>();
        this.rankDefinitions.put("owner", ClanRank.createOwner());
        this.rankDefinitions.put("leader", ClanRank.createLeader());
        this.rankDefinitions.put("officer", ClanRank.createOfficer());
        this.rankDefinitions.put("member", ClanRank.createMember());

        this.members = new LinkedHashMap<>();
        // The founding player gets the "owner" rank, matching leaderId.
        this.members.put(leaderId.toString(), new ClanMember(leaderId, leaderName, "owner"));

        this.pendingInvites = new LinkedHashMap<>();

        // New clan: born on the current permission schema (permissions already
        // seeded by ClanRank factories) -> migration is a no-op.
        this.permSchema = PERM_SCHEMA;
    }

    /** Persisted permission-schema version; below PERM_SCHEMA means not yet migrated. */
    int getPermSchema() { return permSchema; }
    void setPermSchema(int v) { this.permSchema = v; }

    public int getClaimLimit() { return claimLimit; }
    /**
     * The constructor doesn't set this, so a new clan starts at 0.
     */
    public void setClaimLimit(int limit) { this.claimLimit = limit; }

    public String getClanId() { return clanId; }
    public String getClanName() { return clanName; }
    public UUID getLeaderId() { return leaderId; }
    public long getCreatedAt() { return createdAt; }

    public String getClanTag() { return clanTag; }
    public void setClanTag(String tag) {
        // At most 5 characters are kept: "ABCDEFG" becomes "ABCDE", and null becomes "".
        this.clanTag = tag != null ? tag.substring(0, Math.min(tag.length(), 5)) : "";
    }
    public int getClanColorR() { return clanColorR; }
    public int getClanColorG() { return clanColorG; }
    public int getClanColorB() { return clanColorB; }
    /**
     * Packed clan color as a 0xRRGGBB integer. Alpha is not included.
     */
    public int getClanColorRGB() {
        // setClanColor clamps each channel to 0..255, so the shifted parts never overlap. The
        // default 0xFF, 0xD7, 0x00 packs to 0xFFD700.
        return (clanColorR << 16) | (clanColorG << 8) | clanColorB;
    }
    public void setClanColor(int r, int g, int b) {
        this.clanColorR = Math.max(0, Math.min(255, r));
        this.clanColorG = Math.max(0, Math.min(255, g));
        this.clanColorB = Math.max(0, Math.min(255, b));
    }
    public int getBannerIndex() { return bannerIndex; }
    public void setBannerIndex(int idx) {
        // Clamped to 0..15; for example, -3 gives 0 and 20 gives 15.
        this.bannerIndex = Math.max(0, Math.min(15, idx));
    }
    /** Stored banner pattern; empty when none is set. */
    public String getBannerPattern() { return bannerPattern != null ? bannerPattern : ""; }
    public void setBannerPattern(String p) { this.bannerPattern = p; }
    public void setClanName(String name) { this.clanName = name; }
    public void setLeaderId(UUID id) { this.leaderId = id; }

    // ===== Text rules =====
    // Each rule is its own entry, kept in order.

    /** The enacted rules, in order (never null). */
    public List<String> getRules() { return rules != null ? rules : Collections.emptyList(); }

    /** Joined view (" | "), for callers that read one blob. */
    public String getRulesText() {
        return (rules == null || rules.isEmpty()) ? "" : String.join(" | ", rules);
    }

    /** Legacy full-text setter: set content, collapsed to one rule. */
    public void setRulesText(String text) {
        if (rules == null) rules = new java.util.ArrayList<>();
        rules.clear();
        if (text != null && !text.trim().isEmpty()) {
            // This path truncates but strips no characters. Blank text leaves the list empty.
            rules.add(text.substring(0, Math.min(text.length(), MAX_RULE_LEN)));
        }
    }

    /** Append one rule. Fails beyond MAX_RULES or when empty. Returns true on add. */
    public boolean addRule(String rule) {
        if (rules == null) rules = new java.util.ArrayList<>();
        String r = cleanRule(rule);
        // A rule made only of control characters or '§' cleans to empty and is refused.
        if (r.trim().isEmpty() || rules.size() >= MAX_RULES) return false;
        rules.add(r);
        return true;
    }

    /** Strip chat color codes / control chars and cap length. */
    private static String cleanRule(String rule) {
        if (rule == null) return "";
        // Stripping runs before the length cap, so removed characters don't count toward
        // MAX_RULE_LEN.
        String r = rule.replaceAll("[\\x00-\\x1F\\x7F\\u00A7]", ""); // control + '§'
        return r.substring(0, Math.min(r.length(), MAX_RULE_LEN));
    }

    /** Swap a rule with its neighbour (dir -1=up,+1=down). True if reordered. */
    public boolean moveRule(int index, int dir) {
        int to = index + dir;
        if (rules == null || index < 0 || index >= rules.size()
                || to < 0 || to >= rules.size()) return false;
        Collections.swap(rules, index, to);
        return true;
    }

    public boolean removeRule(int index) {
        if (rules == null || index < 0 || index >= rules.size()) return false;
        rules.remove(index);
        return true;
    }

    /** Replace the whole set. Caps at MAX_RULES, cleans entries. */
    public void setRules(List<String> newRules) {
        if (rules == null) rules = new java.util.ArrayList<>();
        rules.clear();
        if (newRules == null) return;
        for (String r : newRules) {
            if (rules.size() >= MAX_RULES) break;
            // Entries are cleaned but not checked for blankness, so empty entries are kept.
            // Anything past MAX_RULES is dropped.
            rules.add(cleanRule(r));
        }
    }

    /** Live rule count (no copy). */
    public int getRuleCount() { return rules != null ? rules.size() : 0; }

    public boolean isFriendlyFire() { return friendlyFire; }
    public void setFriendlyFire(boolean ff) { this.friendlyFire = ff; }

    public boolean hasTerritory() { return hasTerritory; }
    public int getTerritoryX() { return territoryX; }
    public int getTerritoryY() { return territoryY; }
    public int getTerritoryZ() { return territoryZ; }
    public String getTerritoryWorld() { return territoryWorld; }
    public int getTerritoryRadius() { return territoryRadius; }

    // ===== Claimed chunks (additional owned chunks beyond the home zone) =====

    /** Live view of owned chunk keys; never null. */
    public Set<String> getClaimedChunks() {
        // The set is created on first access, so unlike the map getters this always returns a
        // mutable live set.
        if (claimedChunks == null) claimedChunks = new HashSet<>();
        return claimedChunks;
    }

    public int getClaimedChunkCount() {
        return claimedChunks == null ? 0 : claimedChunks.size();
    }

    public boolean hasClaimedChunk(String key) {
        return claimedChunks != null && claimedChunks.contains(key);
    }

    /** Add a chunk key. Returns true if newly added (false if already owned). */
    public boolean addClaimedChunk(String key) {
        return getClaimedChunks().add(key);
    }

    public boolean removeClaimedChunk(String key) {
        return claimedChunks != null && claimedChunks.remove(key);
    }

    public void setTerritory(int x, int y, int z, String world, int radius) {
        this.hasTerritory = true;
        this.territoryX = x;
        this.territoryY = y;
        this.territoryZ = z;
        this.territoryWorld = world;
        // Radius is clamped to 10..200; for example, 500 becomes 200.
        this.territoryRadius = Math.max(10, Math.min(200, radius));
    }

    /** Release the home zone; claimed chunks are left as they are. */
    public void clearTerritory() {
        // Coordinates, world and radius are kept and only the flag clears. setTerritory must be
        // called again to restore the zone.
        this.hasTerritory = false;
    }

    public boolean isInTerritory(int x, int y, int z, String world) {
        if (!hasTerritory) return false;
        if (!Objects.equals(territoryWorld, world)) return false;
        double dx = x - territoryX, dy = y - territoryY, dz = z - territoryZ;
        // Distance is measured on all three axes, so the zone is a sphere and height counts. The
        // sum is computed in double so squaring large coordinate differences can't overflow int.
        // Example: radius 50 at (0,64,0) includes (30,64,40), since 900 + 0 + 1600 = 2500 ≤ 2500.
        return dx * dx + dy * dy + dz * dz <= (double) territoryRadius * territoryRadius;
    }

    public Map<String, ClanRank> getRankDefinitions() { return rankDefinitions; }

    public ClanRank getRank(String rankId) {
        // An unknown or deleted rank id falls back to the "member" definition. The result is null
        // only when "member" itself is absent.
        return rankDefinitions.getOrDefault(rankId, rankDefinitions.get("member"));
    }

    /** Returns the new custom rank id, or null when the 12-rank cap is reached. */
    public String addCustomRank(String name, Set<ClanPermission> perms) {
        // The cap counts every definition, including the four built-ins, so a fresh clan can add
        // eight custom ranks.
        if (rankDefinitions.size() >= 12) return null;
        // One above the highest priority below 99, capped at 98.
        int nextPriority = rankDefinitions.values().stream()
                .mapToInt(ClanRank::getPriority)
                .filter(p -> p < 99)
                .max().orElse(1) + 1;
        String id = "custom_" + System.currentTimeMillis();
        // Example: priorities below 99 of {1, 2, 5} give 6. With none below 99, the default of 1
        // gives 2. Results above 98 are clamped, so several custom ranks can share 98.
        rankDefinitions.put(id, new ClanRank(name, Math.min(nextPriority, 98), perms));
        return id;
    }

    // ===== Rank hierarchy =====
    // OWNER / LEADER / MEMBER are anchors and are never reordered. Only the other
    // ("movable") ranks -- officer and any custom ranks -- can be moved.

    public static boolean isMovableRank(String rankId) {
        return !"owner".equals(rankId) && !"leader".equals(rankId) && !"member".equals(rankId);
    }

    /** Movable ranks (excludes owner/leader/member) sorted by ascending priority. */
    private List<String> movableRankOrder() {
        List<String> order = new ArrayList<>();
        for (String id : rankDefinitions.keySet()) {
            if (isMovableRank(id)) order.add(id);
        }
        order.sort(Comparator.comparingInt(
                id -> rankDefinitions.get(id).getPriority()));
        return order;
    }

    /**
     * Re-number movable priorities to a compact 1..n sequence, preserving the current
     * relative order. Ranks that shared a priority keep sharing one. Anchors
     * owner/leader/member are never touched.
     */
    void normalizeRankPriorities() {
        // Example: old priorities 2, 2, 7 become 1, 1, 2. List.sort is stable, so tied ranks keep
        // the map's insertion order.
        List<String> order = movableRankOrder();
        int next = 0;
        int lastOld = Integer.MIN_VALUE;
        for (String id : order) {
            ClanRank r = rankDefinitions.get(id);
            if (r.getPriority() != lastOld) {
                lastOld = r.getPriority();
                next++; // new group -> next compact priority (ties share)
            }
            r.setPriority(next);
        }
    }

    /**
     * Move {@code rankId} one step among the movable ranks (swap with the adjacent
     * neighbor). Only movable ranks reorder; owner/leader/member are anchors. Requires
     * the actor to manage both ranks. Returns true if the order changed.
     */
    public boolean moveRank(UUID actor, String rankId, boolean up) {
        List<String> order = movableRankOrder();
        int i = order.indexOf(rankId);
        int j = up ? i - 1 : i + 1;
        // i is negative for anchors and unknown ids. Moving the first movable rank up or the last
        // one down also fails. "Up" means toward a lower priority number, which carries more
        // authority.
        if (i < 0 || j < 0 || j >= order.size()) return false; // top/bottom of the movable band
        // Both ranks must be manageable, so an actor can't pull a rank at or above their own level
        // past another.
        if (!canManageRank(actor, rankId) || !canManageRank(actor, order.get(j))) return false;
        Collections.swap(order, i, j);
        // Reassign priorities by the new order so the move sticks.
        for (int k = 0; k < order.size(); k++) {
            // Every movable rank is renumbered 1..n here, which splits ties. Priorities of 1, 1, 2
            // become three distinct values after any move.
            rankDefinitions.get(order.get(k)).setPriority(k + 1);
        }
        return true;
    }

    public boolean removeRank(String rankId) {
        if ("owner".equals(rankId) || "leader".equals(rankId) || "member".equals(rankId))
            return false;
        ClanRank removed = rankDefinitions.remove(rankId);
        if (removed != null) {
            for (ClanMember m : members.values()) {
                // Members on the removed rank fall back to "member", so no member keeps a rank id
                // without a definition.
                if (rankId.equals(m.getRankId())) m.setRankId("member");
            }
            return true;
        }
        return false;
    }

    public Map<String, ClanMember> getMembers() { return members; }

    public ClanMember getMember(UUID playerId) {
        return members.get(playerId.toString());
    }

    public boolean isMember(UUID playerId) {
        return members.containsKey(playerId.toString());
    }

    public boolean isOwner(UUID playerId) {
        return leaderId.equals(playerId);
    }

    /** True if the player is a member holding the "leader" or "owner" rank. */
    public boolean isLeader(UUID playerId) {
        ClanMember m = members.get(playerId.toString());
        if (m == null) return false;
        // The owner's member entry carries rank "owner", so the owner counts here too. This
        // differs from isOwner, which compares ids.
        return "leader".equals(m.getRankId()) || "owner".equals(m.getRankId());
    }

    /** Move clan ownership from {@code currentOwner} to {@code newOwner}. Owner-only; the new owner must be a member. */
    public boolean transferOwnership(UUID currentOwner, UUID newOwner) {
        if (!leaderId.equals(currentOwner)) return false;
        ClanMember newOwnerMember = members.get(newOwner.toString());
        if (newOwnerMember == null) return false;
        ClanMember oldOwnerMember = members.get(currentOwner.toString());
        // The old owner drops to "leader" rather than "member".
        if (oldOwnerMember != null) oldOwnerMember.setRankId("leader");
        newOwnerMember.setRankId("owner");
        // leaderId changes only after both lookups pass, so a refused transfer leaves ranks and
        // ownership unchanged.
        leaderId = newOwner;
        return true;
    }

    /**
     * True if {@code actor} may promote {@code targetId} to the built-in {@code leader} rank.
     * The target must be a member that is neither the owner nor already a leader. The owner
     * always may; anyone else needs TRANSFER_LEADERSHIP, must outrank the target, and must
     * hold every permission of the leader rank.
     */
    public boolean canAppointLeader(UUID actor, UUID targetId) {
        ClanMember target = members.get(targetId.toString());
        if (target == null) return false;                             // must be a real member
        // The owner is refused as a target even when the owner is the actor.
        if (leaderId.equals(targetId) || "leader".equals(target.getRankId()))
            return false;                                             // not the owner, not already a leader
        if (leaderId.equals(actor)) return true;                      // the owner always may
        if (!hasPermission(actor, ClanPermission.TRANSFER_LEADERSHIP) || !canActOn(actor, targetId))
            return false;
        // The actor's rank must cover every permission of the leader rank.
        ClanMember am = members.get(actor.toString());
        ClanRank own = am != null ? getRank(am.getRankId()) : null;
        ClanRank leader = rankDefinitions.get("leader");
        return own != null && leader != null
            && own.getPermissions().containsAll(leader.getPermissions());
    }

    /** Give a member the leader rank. The owner stays owner. */
    public boolean promoteToLeader(UUID actor, UUID targetId) {
        if (!canAppointLeader(actor, targetId)) return false;
        // This lookup is non-null because canAppointLeader already returned false for a missing
        // member.
        members.get(targetId.toString()).setRankId("leader");
        return true;
    }

    public boolean addMember(UUID playerId, String playerName) {
        if (members.containsKey(playerId.toString())) return false;
        members.put(playerId.toString(), new ClanMember(playerId, playerName, "member"));
        return true;
    }

    public boolean removeMember(UUID playerId) {
        // The owner can't be removed through this path. forceRemoveMember skips that check and
        // leaves leaderId as it is.
        if (leaderId.equals(playerId)) return false;
        return members.remove(playerId.toString()) != null;
    }

    /** Forceful removal: may also remove the clan owner. */
    public boolean forceRemoveMember(UUID playerId) {
        return members.remove(playerId.toString()) != null;
    }

    /**
     * Assign a member to a rank. The "owner" and "leader" ranks are never assigned here,
     * and the owner's own rank is never reassigned here.
     */
    public boolean setMemberRank(UUID playerId, String rankId) {
        ClanMember m = members.get(playerId.toString());
        if (m == null || !rankDefinitions.containsKey(rankId)) return false;
        if ("owner".equals(rankId)) return false;  // the owner rank is never assignable
        if ("leader".equals(rankId)) return false; // handled by promoteToLeader
        if (leaderId.equals(playerId)) return false;  // the owner's own rank is never reassigned here
        // This method takes no actor, so it checks no permission. The "owner" and "leader" ranks
        // are set only through transferOwnership and promoteToLeader.
        m.setRankId(rankId);
        return true;
    }

    /**
     * True if {@code actor} may manage {@code targetRankId}: the owner always; otherwise
     * only when the actor's rank priority is strictly lower than the target rank's.
     */
    public boolean canManageRank(UUID actor, String targetRankId) {
        if (leaderId.equals(actor)) return true; // owner may manage every rank
        ClanMember am = members.get(actor.toString());
        if (am == null) return false;
        ClanRank actorRank = getRank(am.getRankId());
        // This is a direct lookup rather than getRank, so an unknown target rank id is refused
        // instead of being treated as "member".
        ClanRank target = rankDefinitions.get(targetRankId);
        if (actorRank == null || target == null) return false;
        // Strictly lower priority is required, so an actor can't manage their own rank or any rank
        // at the same level.
        return actorRank.getPriority() < target.getPriority();
    }

    /**
     * Like {@link #canManageRank}, but a non-owner actor must additionally hold every
     * permission the target rank carries (no escalation past your own power).
     */
    public boolean canAssignRank(UUID actor, String rankId) {
        if (!canManageRank(actor, rankId)) return false;
        if (leaderId.equals(actor)) return true; // owner is never capped
        ClanMember am = members.get(actor.toString());
        ClanRank own = am != null ? getRank(am.getRankId()) : null;
        ClanRank target = rankDefinitions.get(rankId);
        // containsAll stops a non-owner from granting permissions they don't hold themselves.
        return own != null && target != null
            && own.getPermissions().containsAll(target.getPermissions());
    }

    /**
     * True if {@code actor} may act on {@code targetPlayerId}. The owner may act on anyone;
     * nobody else may act on the owner; otherwise the actor's rank priority must be strictly
     * lower than the target's.
     */
    public boolean canActOn(UUID actor, UUID targetPlayerId) {
        if (leaderId.equals(actor)) return true;          // owner can act on everyone
        if (leaderId.equals(targetPlayerId)) return false; // nobody acts on the owner
        ClanMember am = members.get(actor.toString());
        ClanMember tm = members.get(targetPlayerId.toString());
        if (am == null || tm == null) return false;
        ClanRank ar = getRank(am.getRankId());
        ClanRank tr = getRank(tm.getRankId());
        if (ar == null || tr == null) return false;
        // Equal priorities fail, so peers on one rank can't act on each other.
        return ar.getPriority() < tr.getPriority();
    }

    public boolean hasPermission(UUID playerId, ClanPermission perm) {
        // The owner holds every permission, even without a member entry or a matching rank.
        if (leaderId.equals(playerId)) return true;
        ClanMember m = members.get(playerId.toString());
        if (m == null) return false;
        ClanRank rank = getRank(m.getRankId());
        return rank != null && rank.hasPermission(perm);
    }

    public int getMemberCount() { return members.size(); }

    /** Total accumulated clan XP (drives the clan level via {@link ClanLevel}). */
    public long getClanXp() { return clanXp; }

    /** Current clan level, derived purely from {@link #getClanXp()}. */
    public int getClanLevel() { return ClanLevel.levelForXp(clanXp); }

    /** Add clan XP. Non-positive amounts are ignored; saturates at Long.MAX_VALUE. */
    public void addClanXp(long amount) {
        if (amount <= 0) return;
        long next = clanXp + amount;
        // With amount > 0, a sum smaller than clanXp means the long wrapped. Example:
        // Long.MAX_VALUE - 1 plus 5 stays at Long.MAX_VALUE.
        if (next < clanXp) next = Long.MAX_VALUE; // guard overflow
        clanXp = next;
    }

    // ===== Clan-local ban list (never expires) =====

    /** View of the clan ban list (playerId -> recorded name). */
    public Map<String, String> getBannedPlayers() {
        // Before the first ban this is an immutable empty map, so bans must be added through
        // banPlayer.
        return bannedPlayers != null ? bannedPlayers : Collections.emptyMap();
    }

    /** True if this player is banned by the clan. */
    public boolean isBanned(UUID playerId) {
        return bannedPlayers != null && bannedPlayers.containsKey(playerId.toString());
    }

    /** Record a ban under the player id with the given name (or the id when name is null). */
    public void banPlayer(UUID playerId, String name) {
        if (bannedPlayers == null) bannedPlayers = new LinkedHashMap<>();
        // Re-banning overwrites the recorded name. LinkedHashMap keeps the first ban's position.
        bannedPlayers.put(playerId.toString(), name != null ? name : playerId.toString());
    }

    /** Unban by recorded name (case-insensitive). True if an entry was removed. */
    public boolean unbanByName(String name) {
        if (bannedPlayers == null || name == null) return false;
        String hit = null;
        for (Map.Entry<String, String> e : bannedPlayers.entrySet()) {
            if (name.equalsIgnoreCase(e.getValue())) { hit = e.getKey(); break; }
        }
        // Only the first name match in insertion order is removed. Other entries with the same
        // name stay.
        if (hit != null) { bannedPlayers.remove(hit); return true; }
        return false;
    }

    /** Unban by raw player id. */
    public boolean unbanById(String playerId) {
        return bannedPlayers != null && playerId != null && bannedPlayers.remove(playerId) != null;
    }

    public Map<String, Long> getPendingInvites() { return pendingInvites; }

    public void addInvite(UUID playerId) {
        // An invite expires 5 minutes (300,000 ms) after it is sent. Re-inviting replaces the
        // expiry.
        pendingInvites.put(playerId.toString(), System.currentTimeMillis() + 5 * 60 * 1000L);
    }

    public boolean hasInvite(UUID playerId) {
        Long expiry = pendingInvites.get(playerId.toString());
        if (expiry == null) return false;
        // The comparison is strict, so an invite still holds at its exact expiry millisecond. An
        // expired entry is removed as it is read.
        if (System.currentTimeMillis() > expiry) {
            pendingInvites.remove(playerId.toString());
            return false;
        }
        return true;
    }

    public void removeInvite(UUID playerId) {
        pendingInvites.remove(playerId.toString());
    }

    public void cleanExpiredInvites() {
        long now = System.currentTimeMillis();
        pendingInvites.entrySet().removeIf(e -> now > e.getValue());
    }

    // ===== Alliances =====

    /** View of allied clans (allyId -> allyName). */
    public Map<String, String> getAlliedClans() {
        // Before the first ally this is an immutable empty map, so allies must be added through
        // addAlly.
        return alliedClans != null ? alliedClans : Collections.emptyMap();
    }

    public boolean isAlliedWith(String clanId) {
        return alliedClans != null && alliedClans.containsKey(clanId);
    }

    public void addAlly(String clanId, String clanName) {
        if (alliedClans == null) alliedClans = new LinkedHashMap<>();
        alliedClans.put(clanId, clanName);
    }

    public void removeAlly(String clanId) {
        if (alliedClans != null) alliedClans.remove(clanId);
    }

    // ===== Incoming alliance requests (requesting clan id -> name) =====

    public Map<String, String> getIncomingAllyRequests() {
        return incomingAllyRequests != null ? incomingAllyRequests : Collections.emptyMap();
    }

    public void addAllyRequest(String clanId, String clanName) {
        if (incomingAllyRequests == null) incomingAllyRequests = new LinkedHashMap<>();
        incomingAllyRequests.put(clanId, clanName);
    }

    public boolean hasAllyRequest(String clanId) {
        return incomingAllyRequests != null && incomingAllyRequests.containsKey(clanId);
    }

    public void removeAllyRequest(String clanId) {
        if (incomingAllyRequests != null) incomingAllyRequests.remove(clanId);
    }

    // ===== War =====

    public String getWarOpponentId() { return warOpponentId; }
    public String getWarOpponentName() { return warOpponentName; }
    public int getWarScore() { return warScore; }
    /**
     * An empty opponent id counts as not at war.
     */
    public boolean isAtWar() { return warOpponentId != null && !warOpponentId.isEmpty(); }

    public void startWar(String opponentId, String opponentName) {
        this.warOpponentId = opponentId;
        this.warOpponentName = opponentName;
        // Starting a war replaces any current opponent and resets the score to 0.
        this.warScore = 0;
    }

    /**
     * Update the stored display name of {@code otherClanId} in the ally, incoming-request
     * and war-opponent entries. These key by the other clan's id but keep a copy of its
     * name. Returns true if anything changed.
     */
    public boolean updateClanNameRef(String otherClanId, String newName) {
        boolean changed = false;
        if (alliedClans != null && alliedClans.containsKey(otherClanId)) {
            alliedClans.put(otherClanId, newName);
            changed = true;
        }
        if (incomingAllyRequests != null && incomingAllyRequests.containsKey(otherClanId)) {
            incomingAllyRequests.put(otherClanId, newName);
            changed = true;
        }
        // Calling equals on otherClanId tolerates a null warOpponentId.
        if (otherClanId.equals(warOpponentId)) {
            warOpponentName = newName;
            changed = true;
        }
        return changed;
    }

    /**
     * The score floors at 0; for example, 3 plus -5 gives 0.
     */
    public void addWarScore(int n) { this.warScore = Math.max(0, warScore + n); }

    public void endWar() {
        this.warOpponentId = null;
        this.warOpponentName = null;
        this.warScore = 0;
    }
}
