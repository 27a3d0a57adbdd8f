/*
 * Holds every clan in memory in two shared maps, clan id to clan record and player id to clan id,
 * and writes both to JSON files after each change. Server start creates the data folder and loads
 * both files, and server stop saves them again. Until start has run, the folder is unset and saves
 * do nothing. Most mutators check that the clan exists and that the actor's rank has the right
 * permission, then change the ClanData record and keep the player map in step with the members.
 * They then save, and where players should see the change at once, send fresh sync packets to
 * online members. Refusals come back as false, null or a ClaimResult; the rename and rule methods
 * instead return a ready message text, with null meaning success.
 */
package com.fensafen.jujutsucraftaddon.clan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ClanEmblemSyncPacket;
import com.fensafen.jujutsucraftaddon.network.ClanSyncPacket;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Singleton manager for all clan data.
 * Loaded on server start, saved on server stop and after every change.
 */
@Mod.EventBusSubscriber
public class ClanManager {

    /**
     * Keyed by the 8-character clan id; this whole map is what gets written to clans.json.
     */
    private static final Map<String, ClanData> CLANS = new ConcurrentHashMap<>();
    /**
     * Reverse index from player to clan id. Membership queries read only this map, so it must
     * match the members stored in CLANS; each method here that adds or removes a member also
     * updates this map.
     */
    private static final Map<UUID, String> PLAYER_CLAN_MAP = new ConcurrentHashMap<>();
    /**
     * Folder holding the two JSON files; null until onServerStarting runs, and saveAll and loadAll
     * return early while it is null.
     */
    private static Path dataDir;

    /**
     * Pretty-printed output; ClanRank goes through its own serializer so its permissions are
     * written as a list of enum names.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(ClanRank.class, new ClanRank.Serializer())
            .create();

    // ─── Initialization / Save / Load ────────────────────────────

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        // The clan folder is a child named jjkur_clans of the path the server returns for this
        // level resource.
        dataDir = server.m_129843_(LevelResource.f_78182_).resolve("jjkur_clans");
        // A failed folder creation is ignored here; later saves then fail and are only logged.
        try { Files.createDirectories(dataDir); } catch (IOException ignored) {}
        // Loading clears both maps first, so a restart within the same process does not keep old
        // clans.
        loadAll();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Saves once more on stop, although each change has already been written through
        // markDirty.
        saveAll();
    }

    // ─── Clan CRUD ────────────────────────────────────────────────

    @Nullable
    public static ClanData createClan(UUID leaderId, String leaderName, String clanName, String clanTag) {
        // Check if player is already in a clan
        if (PLAYER_CLAN_MAP.containsKey(leaderId)) return null;

        // Returns null when the leader already appears in the player map. The clan id is the first
        // group of a random UUID string, the 8 hex characters before the first dash.
        String clanId = UUID.randomUUID().toString().substring(0, 8);
        ClanData clan = new ClanData(clanId, clanName, leaderId, leaderName);
        // A null or empty tag leaves the tag as the ClanData constructor set it.
        if (clanTag != null && !clanTag.isEmpty()) clan.setClanTag(clanTag);

        // Both maps are updated before the save, so the two files agree with each other.
        CLANS.put(clanId, clan);
        PLAYER_CLAN_MAP.put(leaderId, clanId);
        markDirty();
        return clan;
    }

    /**
     * Only the owner may disband. Member entries leave the player map before the clan leaves
     * CLANS. Other clans then lose their war, alliance and request references to it, so none keeps
     * pointing at a removed id.
     */
    public static boolean disbandClan(String clanId, UUID requesterId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null || !clan.isOwner(requesterId)) return false;

        // Remove all members from map
        for (ClanMember m : clan.getMembers().values()) {
            PLAYER_CLAN_MAP.remove(m.getPlayerId());
        }
        CLANS.remove(clanId);
        // Runs after the removal, so its loop covers only the clans that remain.
        clearClanRefs(clanId);
        markDirty();
        return true;
    }

    /**
     * Checks run in order: clan exists, inviter has INVITE, target is in no clan, not already a
     * member, not banned; only then is an invite recorded. The invite is stored on the clan, not
     * the player, so getPendingInvitesFor has to scan every clan.
     */
    public static boolean invitePlayer(String clanId, UUID inviterId, UUID targetId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        if (!clan.hasPermission(inviterId, ClanPermission.INVITE)) return false;
        if (PLAYER_CLAN_MAP.containsKey(targetId)) return false; // already in a clan
        if (clan.isMember(targetId)) return false;
        if (clan.isBanned(targetId)) return false;
        clan.addInvite(targetId);
        markDirty();
        return true;
    }

    /**
     * The invite must still be on the clan, and the player must not have joined another clan since
     * it was sent. The invite is removed before the player is added as a member.
     */
    public static boolean acceptInvite(String clanId, UUID playerId, String playerName) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null || !clan.hasInvite(playerId)) return false;
        if (clan.isBanned(playerId)) return false;
        if (PLAYER_CLAN_MAP.containsKey(playerId)) return false; // already in clan

        clan.removeInvite(playerId);
        clan.addMember(playerId, playerName);
        PLAYER_CLAN_MAP.put(playerId, clanId);
        markDirty();
        return true;
    }

    /**
     * Returns true whenever the clan exists, even if no invite was pending, and still saves.
     */
    public static boolean declineInvite(String clanId, UUID playerId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        clan.removeInvite(playerId);
        markDirty();
        return true;
    }

    /**
     * The kicker needs KICK, both must be members, and the kicker's priority number must be
     * strictly lower than the target's. Example: an Officer (1) may kick a Member (99), since 1 >=
     * 99 is false. An Officer may not kick another Officer (1 >= 1), and by the same test nobody
     * can kick themselves.
     */
    public static boolean kickMember(String clanId, UUID kickerId, UUID targetId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        if (!clan.hasPermission(kickerId, ClanPermission.KICK)) return false;
        // Targets for which isLeader holds are refused before any rank comparison.
        if (clan.isLeader(targetId)) return false; // can't kick leader
        // Can't kick someone with equal or higher rank priority
        ClanMember kickerMember = clan.getMember(kickerId);
        ClanMember targetMember = clan.getMember(targetId);
        if (kickerMember == null || targetMember == null) return false;
        ClanRank kickerRank = clan.getRank(kickerMember.getRankId());
        ClanRank targetRank = clan.getRank(targetMember.getRankId());
        if (kickerRank.getPriority() >= targetRank.getPriority()) return false;

        // The player map entry is dropped only if removeMember reports that the target was
        // actually removed.
        if (clan.removeMember(targetId)) {
            PLAYER_CLAN_MAP.remove(targetId);
            markDirty();
            return true;
        }
        return false;
    }

    /**
     * Finds the clan through the player map; the owner is refused and has to disband instead.
     */
    public static boolean leaveClan(UUID playerId) {
        String clanId = PLAYER_CLAN_MAP.get(playerId);
        if (clanId == null) return false;
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        if (clan.isOwner(playerId)) return false; // owner can't leave, must disband

        // The result of removeMember is not checked here; the map entry is dropped either way.
        clan.removeMember(playerId);
        PLAYER_CLAN_MAP.remove(playerId);
        markDirty();
        return true;
    }

    // ─── Queries ──────────────────────────────────────────────────

    @Nullable
    public static ClanData getClanById(String clanId) {
        return CLANS.get(clanId);
    }

    @Nullable
    public static ClanData getPlayerClan(UUID playerId) {
        // Goes through the player map; if the map names a clan id that is no longer in CLANS, the
        // result is null.
        String clanId = PLAYER_CLAN_MAP.get(playerId);
        return clanId != null ? CLANS.get(clanId) : null;
    }

    @Nullable
    public static String getPlayerClanId(UUID playerId) {
        return PLAYER_CLAN_MAP.get(playerId);
    }

    public static boolean isInClan(UUID playerId) {
        return PLAYER_CLAN_MAP.containsKey(playerId);
    }

    /**
     * Two players without a clan do not count as being in the same clan, because c1 must be
     * non-null.
     */
    public static boolean areInSameClan(UUID player1, UUID player2) {
        String c1 = PLAYER_CLAN_MAP.get(player1);
        String c2 = PLAYER_CLAN_MAP.get(player2);
        return c1 != null && c1.equals(c2);
    }

    /**
     * Read-only view of the live map values, so it reflects later additions and removals; the
     * ClanData objects inside can still be changed by callers.
     */
    public static Collection<ClanData> getAllClans() {
        return Collections.unmodifiableCollection(CLANS.values());
    }

    /**
     * Linear scan of all clans; a fresh list is built on each call and is empty when no clan holds
     * an invite for the player.
     */
    public static List<ClanData> getPendingInvitesFor(UUID playerId) {
        List<ClanData> result = new ArrayList<>();
        for (ClanData clan : CLANS.values()) {
            if (clan.hasInvite(playerId)) result.add(clan);
        }
        return result;
    }

    // ─── Settings mutations ───────────────────────────────────────

    public static void updateSettings(ClanData clan) {
        // Callers change the record themselves; this call only writes all clans to disk.
        markDirty();
    }

    // ─── Admin Force Commands ─────────────────────────────────────

    public static boolean forceDeleteClan(String clanId) {
        // Admin form of disbandClan without the owner check; it takes the same removal steps in
        // the same order.
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        for (ClanMember m : clan.getMembers().values()) {
            PLAYER_CLAN_MAP.remove(m.getPlayerId());
        }
        CLANS.remove(clanId);
        clearClanRefs(clanId);
        markDirty();
        return true;
    }

    /** Ends wars with, and drops alliances and alliance requests from, a removed clan. */
    private static void clearClanRefs(String clanId) {
        for (ClanData c : CLANS.values()) {
            if (c.isAtWar() && clanId.equals(c.getWarOpponentId())) c.endWar();
            if (c.isAlliedWith(clanId)) c.removeAlly(clanId);
            if (c.hasAllyRequest(clanId)) c.removeAllyRequest(clanId);
        }
    }

    /**
     * Removes the player from whatever clan the map names, with no rank or owner check, using
     * forceRemoveMember instead of removeMember.
     */
    public static boolean forceKickPlayer(UUID playerId) {
        String clanId = PLAYER_CLAN_MAP.get(playerId);
        if (clanId == null) return false;
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        clan.forceRemoveMember(playerId);
        PLAYER_CLAN_MAP.remove(playerId);
        markDirty();
        return true;
    }

    /**
     * A null or empty name leaves the name unchanged, but only a null tag is skipped, so an empty
     * tag is passed on to setClanTag. Unlike renameClan, no length or duplicate-name check
     * applies.
     */
    public static boolean forceEditClan(String clanId, String newName, String newTag) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        if (newName != null && !newName.isEmpty()) clan.setClanName(newName);
        if (newTag != null) clan.setClanTag(newTag);
        markDirty();
        return true;
    }

    // ─── Bans ─────────────────────────────────────────────────────

    /**
     * Bans a player from the clan: a member is removed first (the actor must outrank them), a
     * pending invite is dropped, and the ban keeps the player from being invited again.
     */
    public static boolean banMember(String clanId, UUID actorId, UUID targetId, String targetName) {
        // Self-bans and bans of the owner are refused. A non-member, such as someone who only
        // holds an invite, is banned without any rank comparison. The name is stored with the ban
        // so unbanPlayer can find it by name.
        ClanData clan = CLANS.get(clanId);
        if (clan == null || !clan.hasPermission(actorId, ClanPermission.BAN)) return false;
        if (actorId.equals(targetId) || clan.isOwner(targetId)) return false;
        if (clan.isMember(targetId)) {
            if (!clan.canActOn(actorId, targetId)) return false;
            clan.removeMember(targetId);
            PLAYER_CLAN_MAP.remove(targetId);
        }
        // Called even when no invite was pending, so a banned player is never left holding one.
        clan.removeInvite(targetId);
        clan.banPlayer(targetId, targetName);
        markDirty();
        return true;
    }

    /** Unban by the recorded player name (case-insensitive). */
    public static boolean unbanPlayer(String clanId, UUID actorId, String name) {
        // Returns false both for a missing permission and for a name that matched no ban; nothing
        // is saved in either case.
        ClanData clan = CLANS.get(clanId);
        if (clan == null || !clan.hasPermission(actorId, ClanPermission.BAN)) return false;
        if (!clan.unbanByName(name)) return false;
        markDirty();
        return true;
    }

    /** Unban by the player id as text. */
    public static boolean unbanPlayerById(String clanId, UUID actorId, String playerId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null || !clan.hasPermission(actorId, ClanPermission.BAN)) return false;
        if (!clan.unbanById(playerId)) return false;
        markDirty();
        return true;
    }

    // ─── Name, emblem and rules ───────────────────────────────────

    @Nullable
    public static ClanData getClanByName(String name) {
        // The input is trimmed, but stored names are compared as they are, ignoring case; the
        // first matching clan found in the map is returned.
        if (name == null) return null;
        String n = name.trim();
        for (ClanData clan : CLANS.values()) {
            if (clan.getClanName() != null && clan.getClanName().equalsIgnoreCase(n)) return clan;
        }
        return null;
    }

    /**
     * Renames the player's clan. Returns null on success, otherwise the text to show. The other
     * clans' stored copies of the name (allies, requests, war opponent) are updated too.
     */
    @Nullable
    public static String renameClan(MinecraftServer server, UUID playerId, String newName) {
        ClanData clan = getPlayerClan(playerId);
        if (clan == null) return "You are not in a clan!";
        if (!clan.hasPermission(playerId, ClanPermission.RENAME)) return "Your rank cannot rename the clan.";
        // A null name becomes empty and so fails the length check. Example: "  Shadows  " is
        // trimmed to "Shadows" (7 characters) and accepted, while "Eleven Char" has 11 characters
        // and is refused.
        String name = newName != null ? newName.trim() : "";
        // Same length rule as clan creation.
        if (name.isEmpty() || name.length() > 10) return "Clan name must be 1-10 characters!";
        ClanData other = getClanByName(name);
        // A match on the clan itself is allowed, so a clan can change just the case of its own
        // name, for example "shadows" to "Shadows".
        if (other != null && other != clan) return "A clan named '" + name + "' already exists.";
        clan.setClanName(name);
        // Every clan whose stored copy of the name changed is collected so its online members get
        // a fresh sync; clans with no reference to this clan are left alone.
        List<ClanData> touched = new ArrayList<>();
        touched.add(clan);
        for (ClanData c : CLANS.values()) {
            if (c != clan && c.updateClanNameRef(clan.getClanId(), name)) touched.add(c);
        }
        // Saved once for all touched clans, then each one is synced.
        markDirty();
        for (ClanData c : touched) syncMembers(server, c);
        return null;
    }

    /** Emblem patterns are 64 cells, each '.' (empty) or a colour index 0-f. */
    private static boolean isValidBanner(String pattern) {
        // Only lowercase hex digits and '.' pass; an "A" or a space at any position rejects the
        // whole pattern. Example: 64 dots is a valid, fully empty emblem.
        if (pattern == null || pattern.length() != 64) return false;
        for (int i = 0; i < pattern.length(); i++) {
            if (".0123456789abcdef".indexOf(pattern.charAt(i)) < 0) return false;
        }
        return true;
    }

    /**
     * Needs EDIT_SETTINGS, and the pattern is validated before anything changes. Members then get
     * a clan sync, and every online player, not only this clan, gets the emblem packet.
     */
    public static boolean setBanner(UUID playerId, String pattern) {
        ClanData clan = getPlayerClan(playerId);
        if (clan == null || !clan.hasPermission(playerId, ClanPermission.EDIT_SETTINGS)) return false;
        if (!isValidBanner(pattern)) return false;
        clan.setBannerPattern(pattern);
        markDirty();
        // The server comes from the lifecycle hooks; syncMembers and broadcastEmblems both do
        // nothing when it is null.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        syncMembers(server, clan);
        broadcastEmblems(server);
        return true;
    }

    /** Sends every online player the emblems of all online clan members. */
    public static void broadcastEmblems(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            ClanEmblemSyncPacket.sendToPlayer(p);
        }
    }

    /** Returns null on success, otherwise the text to show. */
    @Nullable
    public static String addRule(UUID playerId, String text) {
        // Text and count are checked inside ClanData.addRule; a false result covers both an empty
        // rule and a full list.
        ClanData clan = getPlayerClan(playerId);
        if (clan == null) return "You are not in a clan!";
        if (!clan.hasPermission(playerId, ClanPermission.EDIT_SETTINGS)) return "Your rank cannot edit the rules.";
        if (!clan.addRule(text)) return "The rule is empty or the clan already has " + ClanData.MAX_RULES + " rules.";
        markDirty();
        return null;
    }

    /**
     * The client sends the text it showed at {@code index}; a different text means the list
     * changed in the meantime, and nothing is removed.
     */
    @Nullable
    public static String removeRule(UUID playerId, int index, String expectedText) {
        // The clan may be null here; checkRuleEdit reports that before removeRule runs.
        ClanData clan = getPlayerClan(playerId);
        String err = checkRuleEdit(clan, playerId, index, expectedText);
        if (err != null) return err;
        clan.removeRule(index);
        markDirty();
        return null;
    }

    /** Moves the rule at {@code index} one step: {@code dir} -1 is up, +1 is down. */
    @Nullable
    public static String moveRule(UUID playerId, int index, int dir, String expectedText) {
        ClanData clan = getPlayerClan(playerId);
        String err = checkRuleEdit(clan, playerId, index, expectedText);
        if (err != null) return err;
        if (!clan.moveRule(index, dir)) return "That rule cannot be moved further.";
        markDirty();
        return null;
    }

    /**
     * Shared guard for removeRule and moveRule. The index must be in range, and when expectedText
     * is given it must equal the rule now at that index; a null or empty expectedText skips the
     * text test. Example: with rules ["No griefing", "Be kind"], a client removes index 1
     * expecting "Be kind". If the first rule was removed meanwhile, the list has size 1, index 1
     * is out of range, and the request is refused.
     */
    @Nullable
    private static String checkRuleEdit(@Nullable ClanData clan, UUID playerId, int index, String expectedText) {
        if (clan == null) return "You are not in a clan!";
        if (!clan.hasPermission(playerId, ClanPermission.EDIT_SETTINGS)) return "Your rank cannot edit the rules.";
        List<String> rules = clan.getRules();
        if (index < 0 || index >= rules.size()
                || (expectedText != null && !expectedText.isEmpty() && !expectedText.equals(rules.get(index))))
            return "The rules have changed. Please try again.";
        return null;
    }

    // ─── Chunk claims ─────────────────────────────────────────────

    public enum ClaimResult { OK, NO_CLAN, NO_PERMISSION, ALREADY_OWNED_SELF, ALREADY_OWNED_OTHER, MAX_REACHED, PROTECTED_AREA }

    /** Claimed chunks are stored as "dimension:x,z", for example "minecraft:overworld:10,-4". */
    private static String chunkKey(String dimension, int cx, int cz) {
        // Negative coordinates keep their minus sign, so "...:-3,5" and "...:3,5" are distinct
        // keys. The dimension part may itself contain a colon, and the key is only built and
        // compared, never parsed.
        return dimension + ":" + cx + "," + cz;
    }

    /** Id of the clan that owns the chunk, or null when it is unclaimed. */
    @Nullable
    public static String getClanIdAtChunk(String dimension, int cx, int cz) {
        // Linear search over every clan's claims; an unclaimed chunk gives null.
        String key = chunkKey(dimension, cx, cz);
        for (ClanData clan : CLANS.values()) {
            if (clan.hasClaimedChunk(key)) return clan.getClanId();
        }
        return null;
    }

    /** Chunks a clan may own at its level, with the server config's base and per-level values. */
    public static int claimLimit(ClanData clan) {
        // The level and both config values go to ClanLevel.maxChunks, which does the arithmetic.
        return ClanLevel.maxChunks(clan.getClanLevel(),
                ServerConfigRegistry.getInt(ServerConfigRegistry.CAT_CLANS + ".claims_base"),
                ServerConfigRegistry.getInt(ServerConfigRegistry.CAT_CLANS + ".claims_per_level"));
    }

    /** True when any protected region of the dimension overlaps the chunk's x/z area. */
    private static boolean overlapsProtectedRegion(String dimension, int cx, int cz) {
        // Chunk coordinates times 16 give the chunk's first block, and the chunk spans x0 to x0 +
        // 15 inclusive. Example: cx = -4 gives x0 = -64, covering -64 to -49. A region with x1 =
        // -50 and x2 = 0 overlaps, since -50 <= -49 and 0 >= -64. Height is not considered.
        int x0 = cx << 4, z0 = cz << 4;
        for (ProtectedRegionRegistry.ProtectedRegion r : ProtectedRegionRegistry.all()) {
            if (dimension.equals(r.dimension) && r.x1 <= x0 + 15 && r.x2 >= x0 && r.z1 <= z0 + 15 && r.z2 >= z0)
                return true;
        }
        return false;
    }

    /**
     * The order of checks decides the result. Ownership comes first, so a chunk already owned by
     * anyone reports that even inside a protected region; protection is checked next, then the
     * limit. Example: with a limit of 5 and 5 chunks already held, the next claim gives
     * MAX_REACHED.
     */
    public static ClaimResult claimChunk(UUID playerId, String dimension, int cx, int cz) {
        ClanData clan = getPlayerClan(playerId);
        if (clan == null) return ClaimResult.NO_CLAN;
        if (!clan.hasPermission(playerId, ClanPermission.MANAGE_TERRITORY)) return ClaimResult.NO_PERMISSION;
        String owner = getClanIdAtChunk(dimension, cx, cz);
        if (owner != null) return owner.equals(clan.getClanId()) ? ClaimResult.ALREADY_OWNED_SELF : ClaimResult.ALREADY_OWNED_OTHER;
        if (overlapsProtectedRegion(dimension, cx, cz)) return ClaimResult.PROTECTED_AREA;
        if (clan.getClaimedChunkCount() >= claimLimit(clan)) return ClaimResult.MAX_REACHED;
        // The stored key is built by chunkKey, the same way getClanIdAtChunk and unclaimChunk
        // build theirs, so lookups match.
        clan.addClaimedChunk(chunkKey(dimension, cx, cz));
        markDirty();
        syncMembers(ServerLifecycleHooks.getCurrentServer(), clan);
        return ClaimResult.OK;
    }

    /**
     * Needs UNCLAIM rather than MANAGE_TERRITORY. Also returns false when this clan does not hold
     * the chunk, including chunks owned by other clans.
     */
    public static boolean unclaimChunk(UUID playerId, String dimension, int cx, int cz) {
        ClanData clan = getPlayerClan(playerId);
        if (clan == null || !clan.hasPermission(playerId, ClanPermission.UNCLAIM)) return false;
        if (!clan.removeClaimedChunk(chunkKey(dimension, cx, cz))) return false;
        markDirty();
        syncMembers(ServerLifecycleHooks.getCurrentServer(), clan);
        return true;
    }

    /** Creative players and operators are not held back by claims. */
    public static boolean isClaimBypass(Entity entity) {
        // Entities that are not players never bypass claims.
        return entity instanceof Player player && (player.m_7500_() || player.m_20310_(2));
    }

    // ─── Friendly fire and alliances ──────────────────────────────

    /** Two members of one clan whose friendly fire is off. */
    public static boolean isProtectedClanMate(UUID player1, UUID player2) {
        // Reading friendly fire from player1's clan is enough, since both players are in that clan
        // by this point.
        if (!areInSameClan(player1, player2)) return false;
        ClanData clan = getPlayerClan(player1);
        return clan != null && !clan.isFriendlyFire();
    }

    /** Members of two different clans that are allied. */
    public static boolean areClansAllied(UUID player1, UUID player2) {
        // Only the first clan's ally list is consulted; acceptAlliance and breakAlliance change
        // both sides. Two players of the same clan give false.
        ClanData c1 = getPlayerClan(player1);
        ClanData c2 = getPlayerClan(player2);
        return c1 != null && c2 != null && c1 != c2 && c1.isAlliedWith(c2.getClanId());
    }

    /** Sends an alliance request from the actor's clan to the target clan. */
    public static boolean proposeAlliance(String clanId, UUID actorId, String targetClanId) {
        // The request is stored on the target under the proposer's id with its current name. An
        // ongoing war does not block a proposal, and only the target's members are synced.
        ClanData clan = CLANS.get(clanId);
        ClanData target = CLANS.get(targetClanId);
        if (clan == null || target == null || clanId.equals(targetClanId)) return false;
        if (!clan.hasPermission(actorId, ClanPermission.DIPLOMACY)) return false;
        if (clan.isAlliedWith(targetClanId)) return false;
        target.addAllyRequest(clanId, clan.getClanName());
        markDirty();
        syncMembers(ServerLifecycleHooks.getCurrentServer(), target);
        return true;
    }

    /** Accepts the request that {@code fromClanId} sent to the actor's clan. */
    public static boolean acceptAlliance(String clanId, UUID actorId, String fromClanId) {
        // Requires a request from fromClanId on the actor's clan. Requests in both directions are
        // removed, so a crossing request does not stay open; then each clan records the other as
        // an ally under its current name.
        ClanData clan = CLANS.get(clanId);
        ClanData from = CLANS.get(fromClanId);
        if (clan == null || from == null || clanId.equals(fromClanId)) return false;
        if (!clan.hasPermission(actorId, ClanPermission.DIPLOMACY)) return false;
        if (!clan.hasAllyRequest(fromClanId)) return false;
        clan.removeAllyRequest(fromClanId);
        from.removeAllyRequest(clanId);
        clan.addAlly(fromClanId, from.getClanName());
        from.addAlly(clanId, clan.getClanName());
        markDirty();
        return true;
    }

    /**
     * No check that such a request existed; the call succeeds and saves regardless.
     */
    public static boolean declineAlliance(String clanId, UUID actorId, String fromClanId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null || !clan.hasPermission(actorId, ClanPermission.DIPLOMACY)) return false;
        clan.removeAllyRequest(fromClanId);
        markDirty();
        return true;
    }

    /**
     * Allowed only if the actor's clan lists the other as an ally; the other side is updated only
     * if that clan still exists.
     */
    public static boolean breakAlliance(String clanId, UUID actorId, String otherClanId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null || !clan.hasPermission(actorId, ClanPermission.DIPLOMACY)) return false;
        if (!clan.isAlliedWith(otherClanId)) return false;
        clan.removeAlly(otherClanId);
        ClanData other = CLANS.get(otherClanId);
        if (other != null) other.removeAlly(clanId);
        markDirty();
        return true;
    }

    // ─── Wars ─────────────────────────────────────────────────────

    /** Kills of enemy clan members a clan needs to win a war (the guild screens show "/ 25"). */
    public static final int WAR_KILLS_TO_WIN = 25;

    /**
     * A clan fights one war at a time, so both clans must be free of war and not allied. Each side
     * records the other as its opponent with its name, and both clans' members get the message and
     * a sync.
     */
    public static boolean declareWar(MinecraftServer server, String clanId, UUID actorId, String targetClanId) {
        ClanData clan = CLANS.get(clanId);
        ClanData target = CLANS.get(targetClanId);
        if (clan == null || target == null || clanId.equals(targetClanId)) return false;
        if (!clan.hasPermission(actorId, ClanPermission.DIPLOMACY)) return false;
        if (clan.isAtWar() || target.isAtWar() || clan.isAlliedWith(targetClanId)) return false;
        clan.startWar(targetClanId, target.getClanName());
        target.startWar(clanId, clan.getClanName());
        markDirty();
        String text = "[Clan] " + clan.getClanName() + " declared war on " + target.getClanName() + "!";
        tellMembers(server, clan, text);
        tellMembers(server, target, text);
        syncMembers(server, clan);
        syncMembers(server, target);
        return true;
    }

    /** Counts a kill for the killer's clan when it is at war with the victim's clan. */
    public static void recordWarKill(MinecraftServer server, UUID killerId, UUID victimId) {
        // Both players must be in different clans, and the killer's opponent must be the victim's
        // clan. Each counted kill adds 1 to the killer's clan score only. Example: at score 24,
        // the next kill makes 25, which equals WAR_KILLS_TO_WIN, so both clans are told and the
        // war ends.
        ClanData killer = getPlayerClan(killerId);
        ClanData victim = getPlayerClan(victimId);
        if (killer == null || victim == null || killer == victim) return;
        if (!killer.isAtWar() || !victim.getClanId().equals(killer.getWarOpponentId())) return;
        killer.addWarScore(1);
        if (killer.getWarScore() >= WAR_KILLS_TO_WIN) {
            String text = "[Clan] " + killer.getClanName() + " won the war against " + victim.getClanName() + "!";
            tellMembers(server, killer, text);
            tellMembers(server, victim, text);
            killer.endWar();
            // The victim's war is ended only when its recorded opponent is the killer's clan.
            if (killer.getClanId().equals(victim.getWarOpponentId())) victim.endWar();
        }
        // Saves and syncs after every counted kill, not only when the war ends.
        markDirty();
        syncMembers(server, killer);
        syncMembers(server, victim);
    }

    // ─── Clan XP ──────────────────────────────────────────────────

    /** Adds clan XP to the player's clan, if any. */
    public static void addClanXp(MinecraftServer server, UUID playerId, long amount) {
        // A player with no clan means the XP is dropped.
        ClanData clan = getPlayerClan(playerId);
        if (clan != null) grantClanXp(server, clan, amount);
    }

    /** Adds clan XP; on a level-up the online members are told and resynced. */
    public static void grantClanXp(MinecraftServer server, ClanData clan, long amount) {
        // Zero or negative amounts are ignored. The level is read before and after addClanXp, so
        // gaining several levels at once gives one message with the final level. The save always
        // happens, but the sync only on a level-up.
        if (clan == null || amount <= 0) return;
        int before = clan.getClanLevel();
        clan.addClanXp(amount);
        markDirty();
        if (clan.getClanLevel() > before) {
            tellMembers(server, clan, "[Clan] Your clan reached level " + clan.getClanLevel() + "!");
            syncMembers(server, clan);
        }
    }

    // ─── Online members ───────────────────────────────────────────

    private static void syncMembers(@Nullable MinecraftServer server, @Nullable ClanData clan) {
        // Members whose id lookup gives null, such as those not online, are skipped.
        if (server == null || clan == null) return;
        for (ClanMember m : clan.getMembers().values()) {
            ServerPlayer p = server.m_6846_().m_11259_(m.getPlayerId());
            if (p != null) ClanSyncPacket.sendToPlayer(p);
        }
    }

    /**
     * Sends the text in gold to online members only; unlike syncMembers, the clan must not be
     * null.
     */
    private static void tellMembers(@Nullable MinecraftServer server, ClanData clan, String text) {
        if (server == null) return;
        for (ClanMember m : clan.getMembers().values()) {
            ServerPlayer p = server.m_6846_().m_11259_(m.getPlayerId());
            if (p != null) p.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.GOLD));
        }
    }

    // ─── Persistence ──────────────────────────────────────────────

    private static void markDirty() {
        // Saves immediately on every change.
        saveAll();
    }

    /**
     * Both files are rewritten whole on each call. Player ids are written as strings because
     * loadAll reads the map back with string keys. An IOException on the first file skips the
     * second, and either way it is only logged.
     */
    public static void saveAll() {
        if (dataDir == null) return;
        try {
            // Save clans
            Path clansFile = dataDir.resolve("clans.json");
            // Written as UTF-8 whatever the platform default is.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(clansFile.toFile()), StandardCharsets.UTF_8)) {
                GSON.toJson(CLANS, w);
            }
            // Save player-clan map
            Path mapFile = dataDir.resolve("player_map.json");
            Map<String, String> stringMap = new LinkedHashMap<>();
            for (Map.Entry<UUID, String> e : PLAYER_CLAN_MAP.entrySet()) {
                stringMap.put(e.getKey().toString(), e.getValue());
            }
            try (Writer w = new OutputStreamWriter(new FileOutputStream(mapFile.toFile()), StandardCharsets.UTF_8)) {
                GSON.toJson(stringMap, w);
            }
        } catch (IOException e) {
            System.err.println("[JJKUR Clans] Failed to save clan data: " + e.getMessage());
        }
    }

    /**
     * Maps are cleared before reading, so a missing or unreadable file leaves them empty rather
     * than stale. Each file is read on its own, so a failure in one is logged and the other still
     * loads.
     */
    public static void loadAll() {
        CLANS.clear();
        PLAYER_CLAN_MAP.clear();
        if (dataDir == null) return;

        // Load clans
        Path clansFile = dataDir.resolve("clans.json");
        if (Files.exists(clansFile)) {
            try (Reader r = new InputStreamReader(new FileInputStream(clansFile.toFile()), StandardCharsets.UTF_8)) {
                Type type = new TypeToken<Map<String, ClanData>>() {}.getType();
                Map<String, ClanData> loaded = GSON.fromJson(r, type);
                if (loaded != null) CLANS.putAll(loaded);
            } catch (Exception e) {
                System.err.println("[JJKUR Clans] Failed to load clans.json: " + e.getMessage());
            }
        }

        // Load player-clan map
        Path mapFile = dataDir.resolve("player_map.json");
        if (Files.exists(mapFile)) {
            try (Reader r = new InputStreamReader(new FileInputStream(mapFile.toFile()), StandardCharsets.UTF_8)) {
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                Map<String, String> loaded = GSON.fromJson(r, type);
                if (loaded != null) {
                    // Entries whose key is not a valid UUID are skipped one by one, and the rest
                    // are kept.
                    for (Map.Entry<String, String> e : loaded.entrySet()) {
                        try {
                            PLAYER_CLAN_MAP.put(UUID.fromString(e.getKey()), e.getValue());
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
            } catch (Exception e) {
                System.err.println("[JJKUR Clans] Failed to load player_map.json: " + e.getMessage());
            }
        }

        // Repair fields and rank permissions of the loaded records.
        for (ClanData clan : CLANS.values()) ClanDataHealer.healAfterLoad(clan);

        // Rebuild player map from clan data if map was empty
        if (PLAYER_CLAN_MAP.isEmpty() && !CLANS.isEmpty()) {
            // The map is rebuilt from clan members only when it came back empty; a map that loaded
            // in part is used as it is. Each member maps to the key under which its clan was
            // stored.
            for (Map.Entry<String, ClanData> entry : CLANS.entrySet()) {
                for (ClanMember m : entry.getValue().getMembers().values()) {
                    PLAYER_CLAN_MAP.put(m.getPlayerId(), entry.getKey());
                }
            }
        }

        System.out.println("[JJKUR Clans] Loaded " + CLANS.size() + " clans, "
                + PLAYER_CLAN_MAP.size() + " player mappings.");
    }
}
