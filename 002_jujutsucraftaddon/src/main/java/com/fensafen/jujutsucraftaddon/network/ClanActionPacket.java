/*
 * Carries clan actions from a client to the server as a one-byte action code plus two string
 * arguments, and carries them out there. The constructor and buffer fix the wire order: byte, then
 * arg1, then arg2. handler dispatches on the code to a per-action method. Each method checks the
 * sender's state through ClanManager, replies in chat through sendMsg, and pushes fresh clan state
 * with ClanSyncPacket to each affected online player. Invites reach the target as two chat lines
 * whose buttons run /clan accept or /clan decline with the clan id, and registration happens
 * during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClanActionPacket {

    // İşlem tipleri
    public static final byte CREATE = 0;
    public static final byte INVITE = 1;
    public static final byte ACCEPT = 2;
    public static final byte DECLINE = 3;
    public static final byte KICK = 4;
    public static final byte LEAVE = 5;
    public static final byte DISBAND = 6;
    public static final byte SET_RANK = 7;

    private final byte action;
    /**
     * The meaning depends on the action: clan name for CREATE, target player name for INVITE, clan
     * id for ACCEPT and DECLINE, and target UUID text for KICK and SET_RANK; LEAVE and DISBAND do
     * not read it.
     */
    private final String stringArg1;
    /**
     * Second argument: the clan tag for CREATE and the rank id for SET_RANK; no other action reads
     * it.
     */
    private final String stringArg2;

    public ClanActionPacket(byte action, String arg1, String arg2) {
        this.action = action;
        // Null arguments become empty strings, so buffer always has a string to write and the
        // handlers never see null.
        this.stringArg1 = arg1 != null ? arg1 : "";
        this.stringArg2 = arg2 != null ? arg2 : "";
    }

    /**
     * Decoding side of buffer: the reads must follow the exact order buffer writes, which is the
     * action byte, then arg1, then arg2, each string with the same 256 limit.
     */
    public ClanActionPacket(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.stringArg1 = buf.m_130136_(256);
        this.stringArg2 = buf.m_130136_(256);
    }

    public static void buffer(ClanActionPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.action);
        buf.m_130072_(msg.stringArg1, 256);
        buf.m_130072_(msg.stringArg2, 256);
    }

    public static void handler(ClanActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued rather than run on the network thread, so the ClanManager calls and
        // chat messages happen on the server's main thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender is null when the packet did not come from a connected player, and in that
            // case nothing runs.
            if (player == null) return;

            switch (msg.action) {
                case CREATE -> handleCreate(player, msg.stringArg1, msg.stringArg2);
                case INVITE -> handleInvite(player, msg.stringArg1);
                case ACCEPT -> handleAccept(player, msg.stringArg1);
                case DECLINE -> handleDecline(player, msg.stringArg1);
                case KICK -> handleKick(player, msg.stringArg1);
                case LEAVE -> handleLeave(player);
                case DISBAND -> handleDisband(player);
                case SET_RANK -> handleSetRank(player, msg.stringArg1, msg.stringArg2);
            }
        });
        // The packet is marked handled right away, even though the queued work runs later.
        ctx.get().setPacketHandled(true);
    }

    // --- CREATE: Yeni clan kur ---
    private static void handleCreate(ServerPlayer player, String clanName, String clanTag) {
        // The name must be 1 to 24 characters and the tag at most 5, and the tag may be empty;
        // "Dragons" with an empty tag passes, while a 6-character tag is rejected.
        if (clanName.isEmpty() || clanName.length() > 24) {
            sendMsg(player, "Clan name must be 1-24 characters!", ChatFormatting.RED);
            return;
        }
        if (clanTag.length() > 5) {
            sendMsg(player, "Clan tag max 5 characters!", ChatFormatting.RED);
            return;
        }

        // A null from createClan is reported as the sender already being in a clan; on success the
        // creator is synced so their client shows the new clan at once.
        ClanData clan = ClanManager.createClan(player.m_20148_(), player.m_7755_().getString(), clanName, clanTag);
        if (clan == null) {
            sendMsg(player, "You are already in a clan!", ChatFormatting.RED);
        } else {
            sendMsg(player, "Clan '" + clanName + "' created!", ChatFormatting.GREEN);
            ClanSyncPacket.sendToPlayer(player);
        }
    }

    // --- INVITE: Oyuncuyu clana davet et ---
    private static void handleInvite(ServerPlayer player, String targetPlayerName) {
        // Only a sender who is already in a clan can invite; the permission check is left to
        // invitePlayer, and its false result also covers a target who is already in a clan.
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) {
            sendMsg(player, "You are not in a clan!", ChatFormatting.RED);
            return;
        }

        MinecraftServer server = player.m_20194_();
        // The target is resolved from the name among online players, and a null server is treated
        // the same as an unknown name.
        ServerPlayer target = server != null ? server.m_6846_().m_11255_(targetPlayerName) : null;

        if (target == null) {
            sendMsg(player, "Player not found!", ChatFormatting.RED);
            return;
        }

        // Self-invites are caught by comparing ids, not names.
        if (target.m_20148_().equals(player.m_20148_())) {
            sendMsg(player, "You can't invite yourself!", ChatFormatting.RED);
            return;
        }

        ClanData clan = ClanManager.getClanById(clanId);
        // Returns silently if the clan id no longer resolves to a clan.
        if (clan == null) return;

        if (ClanManager.invitePlayer(clanId, player.m_20148_(), target.m_20148_())) {
            sendMsg(player, "Invited " + targetPlayerName + " to the clan!", ChatFormatting.GREEN);

            // Tıklanabilir davet mesajı gönder
            sendClickableInvite(target, clan.getClanName(), clanId);
        } else {
            sendMsg(player, "Could not invite player (no permission or player already in a clan).", ChatFormatting.RED);
        }
    }

    // --- ACCEPT: Daveti kabul et ---
    private static void handleAccept(ServerPlayer player, String clanId) {
        // acceptInvite is given the player's display string along with the id; on success the clan
        // name is looked up for the message, falling back to the raw id if the clan is gone.
        if (ClanManager.acceptInvite(clanId, player.m_20148_(), player.m_7755_().getString())) {
            ClanData clan = ClanManager.getClanById(clanId);
            sendMsg(player, "You joined clan '" + (clan != null ? clan.getClanName() : clanId) + "'!", ChatFormatting.GREEN);
            ClanSyncPacket.sendToPlayer(player);
        } else {
            sendMsg(player, "No valid invitation found or you are already in a clan!", ChatFormatting.RED);
        }
    }

    // --- DECLINE: Daveti reddet ---
    private static void handleDecline(ServerPlayer player, String clanId) {
        // Declining affects no other player, so no sync is sent.
        if (ClanManager.declineInvite(clanId, player.m_20148_())) {
            sendMsg(player, "Invitation declined.", ChatFormatting.YELLOW);
        } else {
            sendMsg(player, "No invitation found.", ChatFormatting.RED);
        }
    }

    // --- KICK: Üyeyi at ---
    private static void handleKick(ServerPlayer player, String targetUuidStr) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) {
            sendMsg(player, "You are not in a clan!", ChatFormatting.RED);
            return;
        }

        // UUID.fromString throws IllegalArgumentException on malformed text such as "abc"; the
        // catch below answers that with "Invalid player ID."
        try {
            UUID targetId = UUID.fromString(targetUuidStr);
            if (ClanManager.kickMember(clanId, player.m_20148_(), targetId)) {
                sendMsg(player, "Member kicked!", ChatFormatting.GREEN);
                // Atılan oyuncuya bildir
                MinecraftServer srv = player.m_20194_();
                // If the kicked player is online, they are told and synced separately, because
                // syncAllClanMembers only reaches the players listed in the clan as it is fetched
                // after the kick.
                ServerPlayer target = srv != null ? srv.m_6846_().m_11259_(targetId) : null;
                if (target != null) {
                    sendMsg(target, "You have been kicked from the clan!", ChatFormatting.RED);
                    ClanSyncPacket.sendToPlayer(target);
                }
                // Tüm üyelere senkronize et
                syncAllClanMembers(srv, ClanManager.getClanById(clanId));
            } else {
                sendMsg(player, "Could not kick (no permission or can't kick this player).", ChatFormatting.RED);
            }
        } catch (IllegalArgumentException e) {
            sendMsg(player, "Invalid player ID.", ChatFormatting.RED);
        }
    }

    // --- LEAVE: Clandan ayrıl ---
    private static void handleLeave(ServerPlayer player) {
        // The clan id is read before leaveClan runs so the remaining members can still be found
        // and synced afterwards; if the clan no longer resolves, syncAllClanMembers returns early.
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (ClanManager.leaveClan(player.m_20148_())) {
            sendMsg(player, "You left the clan.", ChatFormatting.YELLOW);
            ClanSyncPacket.sendToPlayer(player);
            syncAllClanMembers(player.m_20194_(), clanId != null ? ClanManager.getClanById(clanId) : null);
        } else {
            // Every false result from leaveClan is reported with this owner message.
            sendMsg(player, "Could not leave. The Owner must transfer ownership or disband.", ChatFormatting.RED);
        }
    }

    // --- DISBAND: Clanı dağıt ---
    private static void handleDisband(ServerPlayer player) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) {
            sendMsg(player, "You are not in a clan!", ChatFormatting.RED);
            return;
        }

        ClanData clan = ClanManager.getClanById(clanId);
        if (clan == null) return;
        // The members are copied before disbandClan runs, because once the clan is gone they could
        // no longer be looked up to be notified.
        List<ClanMember> members = new ArrayList<>(clan.getMembers().values());
        boolean disbanded = ClanManager.disbandClan(clanId, player.m_20148_());

        // Üyelere bildir
        MinecraftServer server = player.m_20194_();
        // Only online members other than the sender are notified here, and the sender gets a
        // separate reply below; a null server skips these notifications but not the sender's
        // reply.
        if (disbanded && server != null) {
            for (ClanMember m : members) {
                ServerPlayer mp = server.m_6846_().m_11259_(m.getPlayerId());
                if (mp != null && !mp.m_20148_().equals(player.m_20148_())) {
                    sendMsg(mp, "Your clan has been disbanded by the leader!", ChatFormatting.RED);
                    ClanSyncPacket.sendToPlayer(mp);
                }
            }
        }

        if (disbanded) {
            sendMsg(player, "Clan disbanded.", ChatFormatting.YELLOW);
            ClanSyncPacket.sendToPlayer(player);
        } else {
            // Every false result from disbandClan is reported as the sender lacking the owner
            // right.
            sendMsg(player, "Only the Owner can disband the clan!", ChatFormatting.RED);
        }
    }

    // --- SET_RANK: Üyenin rütbesini değiştir ---
    private static void handleSetRank(ServerPlayer player, String targetUuidStr, String rankId) {
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        // A sender without a clan gets no message at all.
        if (clanId == null) return;

        ClanData clan = ClanManager.getClanById(clanId);
        // The sender needs EDIT_RANKS, and this is checked before the UUID is parsed, so a member
        // without the permission sees the permission error even when the id is malformed.
        if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_RANKS)) {
            sendMsg(player, "No permission to change ranks!", ChatFormatting.RED);
            return;
        }

        try {
            UUID targetId = UUID.fromString(targetUuidStr);
            // setMemberRank changes the clan object in place; only when it succeeds is the clan
            // passed to ClanManager.updateSettings and the change pushed to online members.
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

    // ── YARDIMCI ─────────────────────────────────────────────────────

    private static void syncAllClanMembers(MinecraftServer server, ClanData clan) {
        // If either argument is null there is nothing to sync; offline members are skipped by the
        // null check on each lookup.
        if (server == null || clan == null) return;
        for (ClanMember m : clan.getMembers().values()) {
            ServerPlayer mp = server.m_6846_().m_11259_(m.getPlayerId());
            if (mp != null) ClanSyncPacket.sendToPlayer(mp);
        }
    }

    /**
     * Sends two chat lines to the target: a header that names the clan, then ACCEPT and DECLINE
     * buttons. Clicking a button runs /clan accept or /clan decline followed by clanId, and
     * hovering over it shows a hint.
     */
    private static void sendClickableInvite(ServerPlayer target, String clanName, String clanId) {
        // Mesaj başlığı
        net.minecraft.network.chat.MutableComponent header = Component.m_237113_("[Clan] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("You've been invited to clan '")
                        .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(clanName)
                        .m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_("'!")
                        .m_130940_(ChatFormatting.YELLOW));
        target.m_213846_(header);

        // ACCEPT butonu
        net.minecraft.network.chat.MutableComponent accept = Component.m_237113_("[ACCEPT]")
                .m_6270_(net.minecraft.network.chat.Style.f_131099_
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131136_(true)
                        .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                "/clan accept " + clanId))
                        .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                Component.m_237113_("Click to join " + clanName))));

        // DECLINE butonu
        net.minecraft.network.chat.MutableComponent decline = Component.m_237113_("[DECLINE]")
                .m_6270_(net.minecraft.network.chat.Style.f_131099_
                        .m_131140_(ChatFormatting.RED)
                        .m_131136_(true)
                        .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                "/clan decline " + clanId))
                        .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                Component.m_237113_("Click to decline"))));

        net.minecraft.network.chat.MutableComponent buttons = Component.m_237113_("[Clan] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(accept)
                .m_7220_(Component.m_237113_("  ").m_130940_(ChatFormatting.RESET))
                .m_7220_(decline);

        target.m_213846_(buttons);
    }

    private static void sendMsg(ServerPlayer player, String msg, ChatFormatting color) {
        // Every reply carries the "[Clan] " prefix, and the whole line is shown in one color.
        player.m_213846_(Component.m_237113_("[Clan] " + msg).m_130940_(color));
    }

    /**
     * Registers buffer as the encoder, the FriendlyByteBuf constructor as the decoder and handler
     * as the receiver when the mod bus fires common setup.
     */
    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(
                ClanActionPacket.class,
                ClanActionPacket::buffer,
                ClanActionPacket::new,
                ClanActionPacket::handler
        );
    }
}
