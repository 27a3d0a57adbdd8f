/*
 * Carries a clan command from a client to the server and carries it out there. A packet holds one
 * action byte and two string arguments, written by the static encoder, read back by the decoding
 * constructor, and registered during common setup. When a packet arrives, the handler queues work
 * that finds the sending player, switches on the action byte and calls one handler method. That
 * method checks the arguments, asks ClanManager or ClanData to make the change, and answers the
 * sender with colored chat text. After a change, affected online players get fresh data through
 * ClanSyncPacket or ClanInvitesSyncPacket, most often every online clan member through
 * syncAllClanMembers.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S packet for clan actions.
 * action byte: 0=create, 1=invite, 2=accept, 3=decline, 4=kick, 5=leave, 6=disband, 7=setRank, 8=promoteLeader
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClanActionPacket {

    /**
     * Each code is the byte the client writes and the handler switches on, so sender and receiver
     * must use the same numbers; a byte with no matching case is decoded and then ignored by the
     * default branch.
     */
    public static final byte CREATE = 0;
    public static final byte INVITE = 1;
    public static final byte ACCEPT = 2;
    public static final byte DECLINE = 3;
    public static final byte KICK = 4;
    public static final byte LEAVE = 5;
    public static final byte DISBAND = 6;
    public static final byte SET_RANK = 7;
    public static final byte PROMOTE_LEADER = 8;
    // === Diplomacy ===
    public static final byte ALLY_PROPOSE = 9;
    public static final byte ALLY_ACCEPT = 10;
    public static final byte ALLY_DECLINE = 11;
    public static final byte ALLY_BREAK = 12;
    public static final byte DECLARE_WAR = 13;
    public static final byte BAN_PLAYER = 14; // stringArg1 = online player name
    public static final byte BAN_MEMBER = 15; // ban a clan member (with rank guard)
    /**
     * The claim and unclaim actions carry the chunk as "cx,cz" text in stringArg1, for example
     * "12,-4", parsed by parseChunkCoords.
     */
    public static final byte CLAIM_CHUNK = 16;
    public static final byte UNCLAIM_CHUNK = 17;
    public static final byte SET_BANNER = 18; // stringArg1 = banner pattern
    public static final byte RENAME = 19; // stringArg1 = new clan name
    public static final byte UNBAN = 20; // stringArg1 = target player UUID to unban
    public static final byte TRANSFER_OWNER = 21; // stringArg1 = target player UUID to make Owner
    public static final byte RULE_ADD = 22; // stringArg1 = rule text
    public static final byte RULE_REMOVE = 23; // stringArg1 = index
    public static final byte RULE_MOVE = 24; // stringArg1 = two comma-separated integers

    /**
     * Action code from the constants above; it picks the handler and decides how the two strings
     * are read.
     */
    private final byte action;
    /**
     * Its meaning depends on the action: a clan name, player name, UUID text, clan id, chunk
     * coordinates, banner pattern, rule text or an index pair.
     */
    private final String stringArg1;
    /**
     * Passed on only for CREATE (clan tag), SET_RANK (rank id) and the three rule actions; the
     * other handlers never read it.
     */
    private final String stringArg2;

    /**
     * Null arguments become empty strings, so the handlers can call isEmpty, trim or split without
     * null checks.
     */
    public ClanActionPacket(byte action, String stringArg1, String stringArg2) {
        this.action = action;
        this.stringArg1 = stringArg1 != null ? stringArg1 : "";
        this.stringArg2 = stringArg2 != null ? stringArg2 : "";
    }

    /**
     * Reads in exactly the order buffer writes: the byte first, then the two strings, each with a
     * limit of 256. Reordering or changing the limit on only one side would misread every field
     * after the change.
     */
    public ClanActionPacket(FriendlyByteBuf buffer) {
        this.action = buffer.readByte();
        this.stringArg1 = buffer.m_130136_(256);
        this.stringArg2 = buffer.m_130136_(256);
    }

    /**
     * Writes the byte and then both strings, each with the same 256 limit the decoding constructor
     * uses.
     */
    public static void buffer(ClanActionPacket message, FriendlyByteBuf buffer) {
        buffer.writeByte(message.action);
        buffer.m_130072_(message.stringArg1, 256);
        buffer.m_130072_(message.stringArg2, 256);
    }

    public static void handler(ClanActionPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        // enqueueWork runs the body later on the server's main thread, where clan state and the
        // player list are touched; the sender is looked up inside that task.
        contextSupplier.get().enqueueWork(() -> {
            ServerPlayer player = contextSupplier.get().getSender();
            // A packet with no sending player is dropped with no reply.
            if (player == null) return;

            // Each case hands the relevant strings to one handler; every handler reports success
            // or failure to the sender itself.
            switch (message.action) {
                case CREATE:
                    handleCreate(player, message.stringArg1, message.stringArg2);
                    break;
                case INVITE:
                    handleInvite(player, message.stringArg1);
                    break;
                case ACCEPT:
                    handleAccept(player, message.stringArg1);
                    break;
                case DECLINE:
                    handleDecline(player, message.stringArg1);
                    break;
                case KICK:
                    handleKick(player, message.stringArg1);
                    break;
                case LEAVE:
                    handleLeave(player);
                    break;
                case DISBAND:
                    handleDisband(player);
                    break;
                case SET_RANK:
                    handleSetRank(player, message.stringArg1, message.stringArg2);
                    break;
                case PROMOTE_LEADER:
                    handlePromoteLeader(player, message.stringArg1);
                    break;
                case ALLY_PROPOSE:
                case ALLY_ACCEPT:
                case ALLY_DECLINE:
                case ALLY_BREAK:
                case DECLARE_WAR:
                case BAN_PLAYER:
                    // All six diplomacy and ban-by-name codes share one handler, which switches on
                    // the action byte again.
                    handleDiplomacy(player, message.action, message.stringArg1);
                    break;
                case BAN_MEMBER:
                    handleBanMember(player, message.stringArg1);
                    break;
                case CLAIM_CHUNK:
                    handleClaimChunk(player, message.stringArg1);
                    break;
                case UNCLAIM_CHUNK:
                    handleUnclaimChunk(player, message.stringArg1);
                    break;
                case SET_BANNER:
                    handleSetBanner(player, message.stringArg1);
                    break;
                case RENAME: {
                    // renameClan returns null on success or an error text ready to show. On
                    // success, the message shows the requested name with its surrounding spaces
                    // trimmed.
                    String err = ClanManager.renameClan(
                            player.m_20194_(), player.m_20148_(), message.stringArg1);
                    if (err == null) {
                        sendMsg(player, "Clan renamed to '" + message.stringArg1.trim() + "'.",
                                ChatFormatting.GREEN);
                    } else {
                        sendMsg(player, err, ChatFormatting.RED);
                    }
                    break;
                }
                case UNBAN:
                    handleUnban(player, message.stringArg1);
                    break;
                case TRANSFER_OWNER:
                    handleTransferOwner(player, message.stringArg1);
                    break;
                case RULE_ADD:
                case RULE_REMOVE:
                case RULE_MOVE:
                    handleRule(player, message.action, message.stringArg1, message.stringArg2);
                    break;
                // Unknown action bytes do nothing and send no reply.
                default:
                    break;
            }
        });
        // Marked handled as soon as the work is queued, before the queued body has run.
        contextSupplier.get().setPacketHandled(true);
    }

    /**
     * Limits the name to 1–10 characters and the tag to at most 5, so an empty tag is allowed.
     * Example: "Shibuya" with tag "" passes, while an 11-character name is refused before
     * ClanManager is asked. A null result from createClan is reported as already being in a clan.
     * On success only the creator is resynced, and an audit entry records the name and tag.
     */
    private static void handleCreate(ServerPlayer player, String clanName, String clanTag) {
        if (clanName.isEmpty() || clanName.length() > 10) {
            sendMsg(player, "Clan name must be 1-10 characters!", ChatFormatting.RED);
            return;
        }
        if (clanTag.length() > 5) {
            sendMsg(player, "Clan tag max 5 characters!", ChatFormatting.RED);
            return;
        }
        ClanData clan = ClanManager.createClan(player.m_20148_(), player.m_7755_().getString(), clanName, clanTag);
        if (clan == null) {
            sendMsg(player, "You are already in a clan!", ChatFormatting.RED);
        } else {
            sendMsg(player, "Clan '" + clanName + "' created!", ChatFormatting.GREEN);
            ClanSyncPacket.sendToPlayer(player);
            com.fensafen.jujutsucraftaddon.util.JjkuAuditLog.log(
                    com.fensafen.jujutsucraftaddon.util.JjkuAuditLog.Category.CLAN,
                    player, "CLAN_CREATE", "name='" + clanName + "' tag='" + clanTag + "'");
        }
    }

    /**
     * Checks, in order: the sender has a clan, the target is online under that exact name, the
     * target is not the sender, and the clan is below its cap. ClanManager.invitePlayer then
     * decides the remaining rules. On success, the target gets clickable chat buttons and a fresh
     * invite list.
     */
    private static void handleInvite(ServerPlayer player, String targetName) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) {
            sendMsg(player, "You are not in a clan!", ChatFormatting.RED);
            return;
        }
        MinecraftServer server = player.m_20194_();
        ServerPlayer target = server != null ? server.m_6846_().m_11255_(targetName) : null;
        if (target == null) {
            sendMsg(player, "Player not found!", ChatFormatting.RED);
            return;
        }

        // Prevent inviting yourself
        if (target.m_20148_().equals(player.m_20148_())) {
            sendMsg(player, "You can't invite yourself!", ChatFormatting.RED);
            return;
        }

        // Enforce hard member cap by clan level
        ClanData clan = ClanManager.getClanById(clanId);
        // If the id no longer resolves to a clan, the request ends with no reply.
        if (clan == null) return;
        // The cap comes from the clan level. Example: if maxMembers gives 8, a clan with 8 members
        // is refused and one with 7 may invite. Pending invites are not counted, so several can be
        // open at once, which is why handleAccept checks the cap again.
        if (clan.getMemberCount() >= com.fensafen.jujutsucraftaddon.clan.ClanLevel.maxMembers(clan.getClanLevel())) {
            sendMsg(player, "Your clan is full (max " + com.fensafen.jujutsucraftaddon.clan.ClanLevel.maxMembers(clan.getClanLevel()) + " members at level " + clan.getClanLevel() + ").", ChatFormatting.RED);
            return;
        }

        if (ClanManager.invitePlayer(clanId, player.m_20148_(), target.m_20148_())) {
            sendMsg(player, "Invited " + targetName + " to the clan!", ChatFormatting.GREEN);
            sendClickableInvite(target, clan.getClanName(), clanId);
            // Push the updated invites to the target
            ClanInvitesSyncPacket.sendToPlayer(target);
        } else {
            sendMsg(player, "Could not invite player (no permission or player already in a clan).", ChatFormatting.RED);
        }
    }

    /**
     * The clan id comes from the packet, not from the player's current clan. The cap is checked
     * again here because members may have joined since the invite was sent. If the id resolves to
     * no clan, the check is skipped and acceptInvite alone decides.
     */
    private static void handleAccept(ServerPlayer player, String clanId) {
        // Enforce hard member cap by clan level at accept-time
        ClanData fullCheck = ClanManager.getClanById(clanId);
        if (fullCheck != null && fullCheck.getMemberCount() >= com.fensafen.jujutsucraftaddon.clan.ClanLevel.maxMembers(fullCheck.getClanLevel())) {
            sendMsg(player, "That clan is full (max " + com.fensafen.jujutsucraftaddon.clan.ClanLevel.maxMembers(fullCheck.getClanLevel()) + " members at level " + fullCheck.getClanLevel() + ").", ChatFormatting.RED);
            return;
        }
        if (ClanManager.acceptInvite(clanId, player.m_20148_(), player.m_7755_().getString())) {
            // Fetched after joining for the message; if the lookup fails, the raw clan id is shown
            // instead.
            ClanData clan = ClanManager.getClanById(clanId);
            sendMsg(player, "You joined clan '" + (clan != null ? clan.getClanName() : clanId) + "'!", ChatFormatting.GREEN);
            ClanSyncPacket.sendToPlayer(player);
            // Resync the player's invites
            ClanInvitesSyncPacket.sendToPlayer(player);
        } else {
            sendMsg(player, "No valid invitation found or you are already in a clan!", ChatFormatting.RED);
        }
    }

    /**
     * Only the decliner's invite list is resynced; the inviting clan gets no message.
     */
    private static void handleDecline(ServerPlayer player, String clanId) {
        if (ClanManager.declineInvite(clanId, player.m_20148_())) {
            sendMsg(player, "Invitation declined.", ChatFormatting.YELLOW);
            ClanInvitesSyncPacket.sendToPlayer(player);
        } else {
            sendMsg(player, "No invitation found.", ChatFormatting.RED);
        }
    }

    /**
     * The target arrives as UUID text, so a malformed string lands in the IllegalArgumentException
     * branch. On success, the kicked player is told and resynced if online, then every online
     * member of the clan as fetched after the kick is resynced.
     */
    private static void handleKick(ServerPlayer player, String targetUuidStr) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) {
            sendMsg(player, "You are not in a clan!", ChatFormatting.RED);
            return;
        }
        try {
            UUID targetId = UUID.fromString(targetUuidStr);
            if (ClanManager.kickMember(clanId, player.m_20148_(), targetId)) {
                sendMsg(player, "Member kicked!", ChatFormatting.GREEN);
                // Notify and resync the kicked player, then resync all remaining members
                MinecraftServer srv = player.m_20194_();
                ServerPlayer target = srv != null ? srv.m_6846_().m_11259_(targetId) : null;
                if (target != null) {
                    sendMsg(target, "You have been kicked from the clan!", ChatFormatting.RED);
                    ClanSyncPacket.sendToPlayer(target);
                }
                syncAllClanMembers(srv, ClanManager.getClanById(clanId));
            } else {
                sendMsg(player, "Could not kick (no permission or can't kick this player).", ChatFormatting.RED);
            }
        } catch (IllegalArgumentException e) {
            sendMsg(player, "Invalid player ID.", ChatFormatting.RED);
        }
    }

    /**
     * The display name is read from the member entry before the ban call and passed to banMember.
     * If the target is not a member, the UUID text stands in as the name. Notifications and
     * resyncs follow the same pattern as handleKick.
     */
    private static void handleBanMember(ServerPlayer player, String targetUuidStr) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) { sendMsg(player, "You are not in a clan!", ChatFormatting.RED); return; }
        ClanData clan = ClanManager.getClanById(clanId);
        if (clan == null) return;
        try {
            UUID targetId = UUID.fromString(targetUuidStr);
            com.fensafen.jujutsucraftaddon.clan.ClanMember tm = clan.getMember(targetId);
            String tname = tm != null ? tm.getPlayerName() : targetUuidStr;
            if (ClanManager.banMember(clanId, player.m_20148_(), targetId, tname)) {
                sendMsg(player, "Banned " + tname + " from the clan.", ChatFormatting.GREEN);
                MinecraftServer srv = player.m_20194_();
                ServerPlayer target = srv != null ? srv.m_6846_().m_11259_(targetId) : null;
                if (target != null) {
                    sendMsg(target, "You have been banned from the clan!", ChatFormatting.RED);
                    ClanSyncPacket.sendToPlayer(target);
                }
                syncAllClanMembers(srv, clan);
            } else {
                sendMsg(player, "Could not ban (no permission, target is owner, or outranks you).", ChatFormatting.RED);
            }
        } catch (IllegalArgumentException e) {
            sendMsg(player, "Invalid player ID.", ChatFormatting.RED);
        }
    }

    /** Parse a "cx,cz" chunk coordinate string. Returns [cx, cz] or null. */
    private static int[] parseChunkCoords(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        if (p.length != 2) return null;
        try { return new int[]{ Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()) }; }
        catch (NumberFormatException e) { return null; }
    }

    /** A requested chunk must be within a small radius of the player's current chunk. */
    private static boolean chunkInRange(ServerPlayer player, int cx, int cz) {
        // Allows up to 4 chunks away on each axis, a 9×9 square around the player. Example:
        // standing in chunk (10, -3), a request for (14, -7) passes and (15, -3) fails.
        net.minecraft.world.level.ChunkPos pc = player.m_146902_();
        return Math.abs(cx - pc.f_45578_) <= 4 && Math.abs(cz - pc.f_45579_) <= 4;
    }

    /**
     * Bad coordinate text is dropped with no reply, while a chunk out of range gets a message.
     * Claims are keyed by the player's current dimension plus the chunk, so claiming works only in
     * the dimension the player stands in.
     */
    private static void handleClaimChunk(ServerPlayer player, String coords) {
        int[] cc = parseChunkCoords(coords);
        if (cc == null) return;
        if (!chunkInRange(player, cc[0], cc[1])) { sendMsg(player, "That chunk is too far away.", ChatFormatting.RED); return; }
        // The dimension key is turned into text here; the same expression in handleUnclaimChunk
        // must produce the same text, or claims could not be found again.
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        ClanManager.ClaimResult r = ClanManager.claimChunk(player.m_20148_(), dim, cc[0], cc[1]);
        // Each ClaimResult gets its own message and color; a result with no case here sends
        // nothing.
        switch (r) {
            case OK -> sendMsg(player, "Claimed chunk " + cc[0] + ", " + cc[1] + ".", ChatFormatting.GREEN);
            case NO_CLAN -> sendMsg(player, "You are not in a clan!", ChatFormatting.RED);
            case NO_PERMISSION -> sendMsg(player, "You don't have permission to claim territory.", ChatFormatting.RED);
            case ALREADY_OWNED_SELF -> sendMsg(player, "Your clan already owns this chunk.", ChatFormatting.YELLOW);
            case ALREADY_OWNED_OTHER -> sendMsg(player, "This chunk is claimed by another clan.", ChatFormatting.RED);
            // Looks the clan up again to show the limit, and shows 0 if the player no longer has a
            // clan.
            case MAX_REACHED -> { com.fensafen.jujutsucraftaddon.clan.ClanData c = ClanManager.getPlayerClan(player.m_20148_());
                sendMsg(player, "Chunk limit reached for your clan level (max " + (c != null ? ClanManager.claimLimit(c) : 0) + ").", ChatFormatting.RED); }
            case PROTECTED_AREA -> sendMsg(player, "You cannot claim land inside a protected area.", ChatFormatting.RED);
        }
    }

    /**
     * Runs the same parse and range checks as claiming. A false result from unclaimChunk covers
     * both "not owned by this clan" and "no permission", and the message cannot tell them apart.
     */
    private static void handleUnclaimChunk(ServerPlayer player, String coords) {
        int[] cc = parseChunkCoords(coords);
        if (cc == null) return;
        if (!chunkInRange(player, cc[0], cc[1])) { sendMsg(player, "That chunk is too far away.", ChatFormatting.RED); return; }
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        if (ClanManager.unclaimChunk(player.m_20148_(), dim, cc[0], cc[1])) {
            sendMsg(player, "Unclaimed chunk " + cc[0] + ", " + cc[1] + ".", ChatFormatting.YELLOW);
        } else {
            sendMsg(player, "Your clan doesn't own this chunk (or no permission).", ChatFormatting.RED);
        }
    }

    /**
     * The pattern text goes to ClanManager.setBanner unchanged, which decides permission and
     * validity; no clan data is resynced afterwards.
     */
    private static void handleSetBanner(ServerPlayer player, String pattern) {
        if (ClanManager.setBanner(player.m_20148_(), pattern)) {
            sendMsg(player, "Clan emblem saved.", ChatFormatting.GREEN);
        } else {
            sendMsg(player, "Could not save emblem (no permission or invalid).", ChatFormatting.RED);
        }
    }

    /**
     * The target is kept as raw UUID text and never parsed here, so malformed text simply makes
     * unbanPlayerById fail.
     */
    private static void handleUnban(ServerPlayer player, String targetUuidStr) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) { sendMsg(player, "You are not in a clan.", ChatFormatting.RED); return; }
        com.fensafen.jujutsucraftaddon.clan.ClanData clan = ClanManager.getClanById(clanId);
        if (clan == null) return;
        // The stored name is read before the unban call so the message can show it; if the key is
        // absent, the UUID text itself is shown.
        String name = clan.getBannedPlayers().getOrDefault(targetUuidStr, targetUuidStr);
        if (ClanManager.unbanPlayerById(clanId, player.m_20148_(), targetUuidStr)) {
            sendMsg(player, "Unbanned " + name + ".", ChatFormatting.GREEN);
            syncAllClanMembers(player.m_20194_(), clan);
        } else {
            sendMsg(player, "Could not unban (not banned or no permission).", ChatFormatting.RED);
        }
    }

    /**
     * Only the current owner may transfer, checked here before any parsing. The target must be an
     * existing member other than the sender.
     */
    private static void handleTransferOwner(ServerPlayer player, String targetUuidStr) {
        com.fensafen.jujutsucraftaddon.clan.ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
        if (clan == null) { sendMsg(player, "You are not in a clan.", ChatFormatting.RED); return; }
        if (!clan.isOwner(player.m_20148_())) { sendMsg(player, "Only the Owner can transfer ownership.", ChatFormatting.RED); return; }
        try {
            UUID targetId = UUID.fromString(targetUuidStr);
            com.fensafen.jujutsucraftaddon.clan.ClanMember tm = clan.getMember(targetId);
            // A non-member target and a transfer to oneself give the same generic refusal.
            if (tm == null || targetId.equals(player.m_20148_())) {
                sendMsg(player, "Could not transfer ownership.", ChatFormatting.RED); return;
            }
            if (clan.transferOwnership(player.m_20148_(), targetId)) {
                // The changed ClanData goes to updateSettings only after transferOwnership reports
                // success; then every online member is resynced, not just the two players
                // involved.
                ClanManager.updateSettings(clan);
                sendMsg(player, "Ownership transferred to " + tm.getPlayerName() + ". You are now Leader.", ChatFormatting.YELLOW);
                MinecraftServer srv = player.m_20194_();
                ServerPlayer target = srv != null ? srv.m_6846_().m_11259_(targetId) : null;
                if (target != null) sendMsg(target, "You are now the Owner of the clan.", ChatFormatting.GREEN);
                syncAllClanMembers(srv, clan);
            } else {
                sendMsg(player, "Could not transfer ownership.", ChatFormatting.RED);
            }
        } catch (IllegalArgumentException e) {
            sendMsg(player, "Invalid player ID.", ChatFormatting.RED);
        }
    }

    /**
     * RULE_ADD passes the text; RULE_REMOVE parses one index; RULE_MOVE parses two. The last two
     * also pass arg2 on unchanged. Each ClanManager call returns null on success or an error text.
     */
    private static void handleRule(ServerPlayer player, byte action, String arg1, String arg2) {
        String err;
        try {
            if (action == RULE_ADD) {
                err = ClanManager.addRule(player.m_20148_(), arg1);
            } else if (action == RULE_REMOVE) {
                err = ClanManager.removeRule(player.m_20148_(), Integer.parseInt(arg1.trim()), arg2);
            } else {
                // Example: "2,0" becomes moveRule(sender, 2, 0, arg2); any text without exactly
                // one comma is dropped silently.
                String[] p = arg1.split(",");
                if (p.length != 2) return;
                err = ClanManager.moveRule(player.m_20148_(), Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), arg2);
            }
        } catch (NumberFormatException e) {
            return;
        }
        if (err != null) {
            sendMsg(player, err, ChatFormatting.RED);
        } else {
            if (action == RULE_ADD) sendMsg(player, "Rule added.", ChatFormatting.GREEN);
            // All three rule actions resync every online member on success, but only RULE_ADD also
            // sends a confirmation text.
            syncAllClanMembers(player.m_20194_(), ClanManager.getPlayerClan(player.m_20148_()));
        }
    }

    /**
     * The ClanManager.leaveClan call decides every refusal; the failure message names the owner
     * case.
     */
    private static void handleLeave(ServerPlayer player) {
        // Captured before leaving because the resync afterwards needs the clan the player belonged
        // to; a null id skips that resync.
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (ClanManager.leaveClan(player.m_20148_())) {
            sendMsg(player, "You left the clan.", ChatFormatting.YELLOW);
            ClanSyncPacket.sendToPlayer(player);
            // Sync remaining members of the clan
            syncAllClanMembers(player.m_20194_(), clanId != null ? ClanManager.getClanById(clanId) : null);
        } else {
            sendMsg(player, "Could not leave. The Owner must transfer ownership or disband.", ChatFormatting.RED);
        }
    }

    private static void handleDisband(ServerPlayer player) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) {
            sendMsg(player, "You are not in a clan!", ChatFormatting.RED);
            return;
        }
        // Get clan data before disbanding to notify everyone
        ClanData clan = ClanManager.getClanById(clanId);
        if (clan == null) return;

        // Collect the other online clan members before disbanding
        MinecraftServer disbandServer = player.m_20194_();
        List<ServerPlayer> others = new ArrayList<>();
        if (disbandServer != null) {
            for (com.fensafen.jujutsucraftaddon.clan.ClanMember m : clan.getMembers().values()) {
                ServerPlayer mp = disbandServer.m_6846_().m_11259_(m.getPlayerId());
                // The sender is left out because they get their own message below.
                if (mp != null && !mp.m_20148_().equals(player.m_20148_())) {
                    others.add(mp);
                }
            }
        }

        // Only the members collected while the clan still existed are told and resynced; offline
        // members get nothing now.
        if (ClanManager.disbandClan(clanId, player.m_20148_())) {
            sendMsg(player, "Clan disbanded.", ChatFormatting.YELLOW);
            ClanSyncPacket.sendToPlayer(player);
            for (ServerPlayer mp : others) {
                sendMsg(mp, "Your clan has been disbanded by the leader!", ChatFormatting.RED);
                ClanSyncPacket.sendToPlayer(mp);
            }
        } else {
            sendMsg(player, "Only the Owner can disband the clan!", ChatFormatting.RED);
        }
    }

    /**
     * Checks run in this order: ASSIGN_RANKS permission, forbidden rank ids, whether the sender
     * can act on the target, and whether the sender can assign this rank. Only then is
     * setMemberRank applied, passed to updateSettings and synced to all online members.
     */
    private static void handleSetRank(ServerPlayer player, String targetUuidStr, String rankId) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        // Unlike most handlers, a clanless sender gets no message here.
        if (clanId == null) return;
        ClanData clan = ClanManager.getClanById(clanId);
        if (clan == null || !clan.hasPermission(player.m_20148_(),
                com.fensafen.jujutsucraftaddon.clan.ClanPermission.ASSIGN_RANKS)) {
            sendMsg(player, "No permission to change ranks!", ChatFormatting.RED);
            return;
        }
        // These two rank ids are refused on this path before the target is even parsed, whoever
        // the sender is.
        if ("leader".equals(rankId) || "owner".equals(rankId)) {
            sendMsg(player, "Only the owner can grant leader/owner rank.", ChatFormatting.RED);
            return;
        }
        try {
            UUID targetId = UUID.fromString(targetUuidStr);
            // canActOn guards the target's current rank; canAssignRank then guards the rank being
            // given.
            if (!clan.canActOn(player.m_20148_(), targetId)) {
                sendMsg(player, "You cannot change the rank of someone equal to or above you.", ChatFormatting.RED);
                return;
            }
            if (!clan.canAssignRank(player.m_20148_(), rankId)) {
                sendMsg(player, "You cannot assign a rank equal to or above your own, or one with permissions you do not have.", ChatFormatting.RED);
                return;
            }
            if (clan.setMemberRank(targetId, rankId)) {
                ClanManager.updateSettings(clan);
                sendMsg(player, "Rank updated!", ChatFormatting.GREEN);
                syncAllClanMembers(player.m_20194_(), clan);
            } else {
                sendMsg(player, "Could not change rank.", ChatFormatting.RED);
            }
        } catch (IllegalArgumentException e) {
            sendMsg(player, "Invalid player ID.", ChatFormatting.RED);
        }
    }

    /**
     * ClanData.promoteToLeader decides all permission and rank rules. This method only resolves
     * the clan, parses the UUID, and passes the result to updateSettings and a resync.
     */
    private static void handlePromoteLeader(ServerPlayer player, String targetUuidStr) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) {
            sendMsg(player, "You are not in a clan!", ChatFormatting.RED);
            return;
        }
        ClanData clan = ClanManager.getClanById(clanId);
        if (clan == null) return;
        try {
            UUID targetId = UUID.fromString(targetUuidStr);
            if (clan.promoteToLeader(player.m_20148_(), targetId)) {
                ClanManager.updateSettings(clan);
                sendMsg(player, "Promoted member to leader!", ChatFormatting.GREEN);
                syncAllClanMembers(player.m_20194_(), clan);
            } else {
                sendMsg(player, "Could not promote (no permission, target outranks you, or already a leader).", ChatFormatting.RED);
            }
        } catch (IllegalArgumentException e) {
            sendMsg(player, "Invalid player ID.", ChatFormatting.RED);
        }
    }

    /**
     * Diplomacy actions: ally / war / break / ban.
     * stringArg1 = player name (BAN_PLAYER), clan name (ALLY_PROPOSE, DECLARE_WAR)
     * or clan id (ALLY_ACCEPT, ALLY_DECLINE, ALLY_BREAK).
     */
    private static void handleDiplomacy(ServerPlayer player, byte action, String arg) {
        // Every diplomacy action needs the sender to be in a clan that still resolves, before the
        // action is examined.
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) { sendMsg(player, "You are not in a clan!", ChatFormatting.RED); return; }
        com.fensafen.jujutsucraftaddon.clan.ClanData myClan = ClanManager.getClanById(clanId);
        if (myClan == null) return;
        MinecraftServer server = player.m_20194_();
        UUID me = player.m_20148_();
        switch (action) {
            case ALLY_PROPOSE -> {
                // Clans are looked up by name for proposals and wars. Only ALLY_ACCEPT and
                // ALLY_BREAK resync clans; a proposal or war declaration sends no sync here.
                com.fensafen.jujutsucraftaddon.clan.ClanData target = ClanManager.getClanByName(arg);
                if (target == null) { sendMsg(player, "Clan '" + arg + "' not found.", ChatFormatting.RED); return; }
                if (ClanManager.proposeAlliance(clanId, me, target.getClanId())) {
                    sendMsg(player, "Alliance offer sent to " + target.getClanName() + ".", ChatFormatting.GREEN);
                } else {
                    sendMsg(player, "Could not offer alliance (already allied, same clan, or no permission).", ChatFormatting.RED);
                }
            }
            case ALLY_ACCEPT -> {
                // Looked up before accepting so both clans can be resynced; syncTwoClans skips it
                // if the id did not resolve.
                com.fensafen.jujutsucraftaddon.clan.ClanData from = ClanManager.getClanById(arg);
                if (ClanManager.acceptAlliance(clanId, me, arg)) {
                    sendMsg(player, "Alliance accepted" + (from != null ? " with " + from.getClanName() : "") + "!", ChatFormatting.GREEN);
                    syncTwoClans(server, myClan, from);
                } else {
                    sendMsg(player, "Could not accept alliance.", ChatFormatting.RED);
                }
            }
            case ALLY_DECLINE -> {
                if (ClanManager.declineAlliance(clanId, me, arg)) {
                    sendMsg(player, "Alliance request declined.", ChatFormatting.YELLOW);
                    // Declining resyncs only the sender's own clan, not the proposing one.
                    syncAllClanMembers(server, myClan);
                } else sendMsg(player, "Could not decline (no permission).", ChatFormatting.RED);
            }
            case ALLY_BREAK -> {
                com.fensafen.jujutsucraftaddon.clan.ClanData other = ClanManager.getClanById(arg);
                if (ClanManager.breakAlliance(clanId, me, arg)) {
                    sendMsg(player, "Alliance ended.", ChatFormatting.YELLOW);
                    syncTwoClans(server, myClan, other);
                } else sendMsg(player, "Could not end alliance.", ChatFormatting.RED);
            }
            case DECLARE_WAR -> {
                com.fensafen.jujutsucraftaddon.clan.ClanData target = ClanManager.getClanByName(arg);
                if (target == null) { sendMsg(player, "Clan '" + arg + "' not found.", ChatFormatting.RED); return; }
                // The server is passed in here, unlike the other ClanManager diplomacy calls.
                if (ClanManager.declareWar(server, clanId, me, target.getClanId())) {
                    sendMsg(player, "War declared on " + target.getClanName() + "!", ChatFormatting.GOLD);
                } else {
                    sendMsg(player, "Could not declare war (already at war, allied, or no permission).", ChatFormatting.RED);
                }
            }
            case BAN_PLAYER -> {
                // The name must match an online player; offline players cannot be banned through
                // this action.
                if (server == null) return;
                ServerPlayer target = server.m_6846_().m_11255_(arg);
                if (target == null) { sendMsg(player, "Player '" + arg + "' not found (must be online).", ChatFormatting.RED); return; }
                // Uses the same banMember rule check as BAN_MEMBER, but takes the target's current
                // name rather than a member entry.
                if (ClanManager.banMember(clanId, me, target.m_20148_(), target.m_7755_().getString())) {
                    sendMsg(player, "Banned " + target.m_7755_().getString() + ".", ChatFormatting.GREEN);
                    sendMsg(target, "You have been banned from the clan!", ChatFormatting.RED);
                    ClanSyncPacket.sendToPlayer(target);
                    syncAllClanMembers(server, myClan);
                } else sendMsg(player, "Could not ban that player (no permission, owner, or outranks you).", ChatFormatting.RED);
            }
        }
    }

    /** Resync the online members of both clans. */
    private static void syncTwoClans(MinecraftServer server, com.fensafen.jujutsucraftaddon.clan.ClanData a,
                                     com.fensafen.jujutsucraftaddon.clan.ClanData b) {
        // Each side is resynced only if it is non-null, so one clan that does not resolve does not
        // stop the other from syncing.
        if (a != null) syncAllClanMembers(server, a);
        if (b != null) syncAllClanMembers(server, b);
    }

    /** Syncs all online members of a clan with fresh data. */
    private static void syncAllClanMembers(MinecraftServer server, ClanData clan) {
        // Nothing happens when either argument is null. Each online member gets their own
        // ClanSyncPacket, and offline members are skipped.
        if (server == null || clan == null) return;
        for (com.fensafen.jujutsucraftaddon.clan.ClanMember m : clan.getMembers().values()) {
            ServerPlayer mp = server.m_6846_().m_11259_(m.getPlayerId());
            if (mp != null) {
                ClanSyncPacket.sendToPlayer(mp);
            }
        }
    }

    /**
     * Sends two chat lines to the target: a header naming the clan, then a line with the accept
     * and decline buttons.
     */
    private static void sendClickableInvite(ServerPlayer target, String clanName, String clanId) {
        MutableComponent header = Component.m_237113_("[Clan] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("You've been invited to clan '").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(clanName).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("'!").m_130940_(ChatFormatting.YELLOW));
        target.m_213846_(header);

        // Clicking runs a chat command that carries the clan id, so the id put here must be the
        // one acceptance expects; hovering shows the clan name.
        MutableComponent accept = Component.m_237113_("[ACCEPT]").m_6270_(Style.f_131099_
            .m_131140_(ChatFormatting.GREEN).m_131136_(true)
            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan accept " + clanId))
            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, net.minecraft.network.chat.Component.m_237113_("Click to join " + clanName))));

        MutableComponent decline = Component.m_237113_("[DECLINE]").m_6270_(Style.f_131099_
            .m_131140_(ChatFormatting.RED).m_131136_(true)
            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan decline " + clanId))
            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, net.minecraft.network.chat.Component.m_237113_("Click to decline"))));

        // The RESET-styled double space keeps the two buttons visually apart.
        MutableComponent buttons = Component.m_237113_("[Clan] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(accept).m_7220_(Component.m_237113_("  ").m_130940_(ChatFormatting.RESET))
                .m_7220_(decline);
        target.m_213846_(buttons);
    }

    /**
     * Every reply is one line starting with "[Clan] ", in a single color for the whole line.
     */
    private static void sendMsg(ServerPlayer player, String message, ChatFormatting color) {
        player.m_213846_(Component.m_237113_("[Clan] " + message).m_130940_(color));
    }

    /**
     * Registered on the MOD bus during common setup, pairing the encoder, the decoding constructor
     * and the handler for this packet class.
     */
    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(ClanActionPacket.class, ClanActionPacket::buffer,
                ClanActionPacket::new, ClanActionPacket::handler);
    }
}
