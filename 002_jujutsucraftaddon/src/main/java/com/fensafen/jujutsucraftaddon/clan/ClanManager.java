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

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Singleton manager for all clan data.
 * Loaded on server start, saved on server stop and after every change.
 */
@Mod.EventBusSubscriber
public class ClanManager {

    /**
     * Primary store, keyed by clan id. PLAYER_CLAN_MAP indexes player to clan id so each player
     * belongs to at most one clan; every mutation below updates both maps together.
     */
    private static final Map<String, ClanData> CLANS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> PLAYER_CLAN_MAP = new ConcurrentHashMap<>();
    private static Path dataDir;

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(ClanRank.class, new ClanRank.Serializer())
            .create();

    // ─── Initialization / Save / Load ────────────────────────────

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        // dataDir stays null until this runs, and saveAll and loadAll do nothing while it is null.
        dataDir = server.m_129843_(LevelResource.f_78182_).resolve("jjkur_clans");
        try { Files.createDirectories(dataDir); } catch (IOException ignored) {}
        loadAll();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        saveAll();
    }

    // ─── Clan CRUD ────────────────────────────────────────────────

    @Nullable
    public static ClanData createClan(UUID leaderId, String leaderName, String clanName, String clanTag) {
        // Check if player is already in a clan
        if (PLAYER_CLAN_MAP.containsKey(leaderId)) return null;

        // Id is the first 8 characters of a random UUID, for example "3f9a1c2e".
        String clanId = UUID.randomUUID().toString().substring(0, 8);
        ClanData clan = new ClanData(clanId, clanName, leaderId, leaderName);
        // A null or empty tag keeps whatever tag ClanData starts with.
        if (clanTag != null && !clanTag.isEmpty()) clan.setClanTag(clanTag);

        // The clan is stored before the index entry, so a lookup through PLAYER_CLAN_MAP finds it.
        CLANS.put(clanId, clan);
        PLAYER_CLAN_MAP.put(leaderId, clanId);
        markDirty();
        return clan;
    }

    public static boolean disbandClan(String clanId, UUID requesterId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null || !clan.isOwner(requesterId)) return false;

        // Remove all members from map
        for (ClanMember m : clan.getMembers().values()) {
            // Every member's index entry is cleared before the clan is dropped, so no player is
            // left pointing at a missing clan.
            PLAYER_CLAN_MAP.remove(m.getPlayerId());
        }
        CLANS.remove(clanId);
        markDirty();
        return true;
    }

    public static boolean invitePlayer(String clanId, UUID inviterId, UUID targetId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        if (!clan.hasPermission(inviterId, ClanPermission.INVITE)) return false;
        // Membership in any clan blocks the invite, not only membership in this one.
        if (PLAYER_CLAN_MAP.containsKey(targetId)) return false; // already in a clan
        if (clan.isMember(targetId)) return false;
        clan.addInvite(targetId);
        markDirty();
        return true;
    }

    public static boolean acceptInvite(String clanId, UUID playerId, String playerName) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null || !clan.hasInvite(playerId)) return false;
        // Returning here leaves the invite pending; it is only consumed when the join succeeds.
        if (PLAYER_CLAN_MAP.containsKey(playerId)) return false; // already in clan

        clan.removeInvite(playerId);
        clan.addMember(playerId, playerName);
        PLAYER_CLAN_MAP.put(playerId, clanId);
        markDirty();
        return true;
    }

    public static boolean declineInvite(String clanId, UUID playerId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        // Returns true and saves even when no invite existed.
        clan.removeInvite(playerId);
        markDirty();
        return true;
    }

    public static boolean kickMember(String clanId, UUID kickerId, UUID targetId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        if (!clan.hasPermission(kickerId, ClanPermission.KICK)) return false;
        if (clan.isLeader(targetId)) return false; // can't kick leader
        // Can't kick someone with equal or higher rank priority
        ClanMember kickerMember = clan.getMember(kickerId);
        ClanMember targetMember = clan.getMember(targetId);
        if (kickerMember == null || targetMember == null) return false;
        ClanRank kickerRank = clan.getRank(kickerMember.getRankId());
        ClanRank targetRank = clan.getRank(targetMember.getRankId());
        // Lower priority number means higher rank, and the kicker must be strictly higher. An
        // Officer (1) can kick a Member (99), but an Officer cannot kick another Officer (1 >= 1).
        if (kickerRank.getPriority() >= targetRank.getPriority()) return false;

        if (clan.removeMember(targetId)) {
            PLAYER_CLAN_MAP.remove(targetId);
            markDirty();
            return true;
        }
        return false;
    }

    public static boolean leaveClan(UUID playerId) {
        String clanId = PLAYER_CLAN_MAP.get(playerId);
        if (clanId == null) return false;
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        // The owner can only go through disbandClan.
        if (clan.isOwner(playerId)) return false; // owner can't leave, must disband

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

    public static boolean areInSameClan(UUID player1, UUID player2) {
        String c1 = PLAYER_CLAN_MAP.get(player1);
        String c2 = PLAYER_CLAN_MAP.get(player2);
        // Two players with no clan count as not in the same clan, because c1 is null.
        return c1 != null && c1.equals(c2);
    }

    public static Collection<ClanData> getAllClans() {
        // Read-only view over the live map, so it reflects later changes.
        return Collections.unmodifiableCollection(CLANS.values());
    }

    /**
     * One player can hold pending invites from several clans at once.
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
        // Changes are made on the clan object before this call; this only persists them.
        markDirty();
    }

    // ─── Admin Force Commands ─────────────────────────────────────

    public static boolean forceDeleteClan(String clanId) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        // Same cleanup as disbandClan, but without the owner check.
        for (ClanMember m : clan.getMembers().values()) {
            PLAYER_CLAN_MAP.remove(m.getPlayerId());
        }
        CLANS.remove(clanId);
        markDirty();
        return true;
    }

    public static boolean forceKickPlayer(UUID playerId) {
        String clanId = PLAYER_CLAN_MAP.get(playerId);
        if (clanId == null) return false;
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        // No owner or permission check here.
        clan.forceRemoveMember(playerId);
        PLAYER_CLAN_MAP.remove(playerId);
        markDirty();
        return true;
    }

    public static boolean forceEditClan(String clanId, String newName, String newTag) {
        ClanData clan = CLANS.get(clanId);
        if (clan == null) return false;
        if (newName != null && !newName.isEmpty()) clan.setClanName(newName);
        // Name is kept when null or empty, but an empty tag is applied, unlike in createClan.
        if (newTag != null) clan.setClanTag(newTag);
        markDirty();
        return true;
    }

    // ─── Persistence ──────────────────────────────────────────────

    private static void markDirty() {
        // Saves immediately on every change.
        saveAll();
    }

    /**
     * Called after every change, so both files are fully rewritten each time.
     */
    public static void saveAll() {
        // Before the server starts there is nowhere to write, so nothing is saved.
        if (dataDir == null) return;
        try {
            // Save clans
            Path clansFile = dataDir.resolve("clans.json");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(clansFile.toFile()), StandardCharsets.UTF_8)) {
                GSON.toJson(CLANS, w);
            }
            // Save player-clan map
            Path mapFile = dataDir.resolve("player_map.json");
            // UUID keys are written as strings so loadAll can parse them back with
            // UUID.fromString.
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

    public static void loadAll() {
        // Maps are cleared first so a reload replaces the data, and they stay empty if dataDir is
        // null.
        CLANS.clear();
        PLAYER_CLAN_MAP.clear();
        if (dataDir == null) return;

        // Load clans
        Path clansFile = dataDir.resolve("clans.json");
        if (Files.exists(clansFile)) {
            try (Reader r = new InputStreamReader(new FileInputStream(clansFile.toFile()), StandardCharsets.UTF_8)) {
                Type type = new TypeToken<Map<String, ClanData>>() {}.getType();
                Map<String, ClanData> loaded = GSON.fromJson(r, type);
                // Gson returns null for an empty file, which leaves CLANS empty.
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

        // Rebuild player map from clan data if map was empty
        if (PLAYER_CLAN_MAP.isEmpty() && !CLANS.isEmpty()) {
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
