/*
 * Registers two Brigadier command trees on the Forge event bus: /clan for players and /clanadmin
 * for sources that pass a level-2 requirement check. Each handler takes the calling ServerPlayer
 * from the command context. It hands the real state change to ClanManager, or edits the ClanData
 * object directly, and then reports the outcome as coloured chat lines through msg or adminMsg.
 * Direct ClanData edits are followed by ClanManager.updateSettings so the manager is handed the
 * changed clan. After an action that changes membership or relations, ClanSyncPacket.sendToPlayer
 * pushes fresh data to each affected online player. Private helpers cover chunk claiming, alliance
 * and war actions, and the clickable invite message.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanLevel;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;
import com.fensafen.jujutsucraftaddon.network.ClanSyncPacket;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ClanCommand {

    /**
     * One shared formatter with pattern day.month.year renders each clan's creation time in both
     * /clan info and /clanadmin info; the value it formats is turned into a Date from a long, so
     * createdAt is read as epoch milliseconds.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yyyy");

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // The bare /clan literal runs the handler below; every subcommand is attached with then(),
        // so its argument nodes must be filled in before its executes lambda runs.
        event.getDispatcher().register(Commands.m_82127_("clan")
            // Basic
            .executes(ctx -> {
                ServerPlayer player = ctx.getSource().m_81375_();
                // The sync packet is sent before the hint, so the client has current clan data by
                // the time the player opens the menu.
                ClanSyncPacket.sendToPlayer(player);
                player.m_213846_(Component.m_237113_("[Clan] Press your Clan keybind (U) to open the menu, or use /clan info").m_130940_(ChatFormatting.GOLD));
                return 1;
            })
            .then(Commands.m_82127_("create")
                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        // greedyString takes the rest of the input, spaces included, and trim
                        // drops outer whitespace. An input of only spaces therefore becomes empty
                        // and is rejected, and "  Abc  " is stored as "Abc".
                        String name = StringArgumentType.getString(ctx, "name").trim();
                        if (name.isEmpty()) { msg(player, "Clan name cannot be empty!", ChatFormatting.RED); return 0; }
                        // The 10-character limit is checked after trimming, so a name with padding
                        // around ten visible characters passes. Rename and admin edit go through
                        // other code and do not use this check.
                        if (name.length() > 10) { msg(player, "Clan name max 10 characters!", ChatFormatting.RED); return 0; }
                        // createClan receives the caller's UUID, display name, the trimmed clan
                        // name and an empty fourth string. A null result is the only failure
                        // signal, and the message assumes the cause is existing membership.
                        ClanData clan = ClanManager.createClan(player.m_20148_(), player.m_7755_().getString(), name, "");
                        // The count returned here is 1 even though nothing was created; only the
                        // red message marks the failure.
                        if (clan == null) { msg(player, "You are already in a clan!", ChatFormatting.RED); return 1; }
                        msg(player, "Clan '" + name + "' created!", ChatFormatting.GREEN);
                        ClanSyncPacket.sendToPlayer(player);
                        return 1;
                    })))
            // Invite
            .then(Commands.m_82127_("invite")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                        // The caller's clan id is resolved first. A known id with no clan record
                        // ends the command silently with 0.
                        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
                        if (clanId == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        ClanData clan = ClanManager.getClanById(clanId);
                        if (clan == null) return 0;
                        // Capacity is checked before the invite is stored. For example, if
                        // maxMembers returns 5 for the clan's level and the clan already has 5
                        // members, no invite goes out. accept checks again because the count can
                        // change between invite and accept.
                        if (clan.getMemberCount() >= ClanLevel.maxMembers(clan.getClanLevel())) {
                            msg(player, "Your clan is full (max " + ClanLevel.maxMembers(clan.getClanLevel()) + " members at level " + clan.getClanLevel() + ").", ChatFormatting.RED);
                            return 0;
                        }
                        // invitePlayer alone decides permission and target eligibility. Only on
                        // success does the target get the two-line clickable invite.
                        if (ClanManager.invitePlayer(clanId, player.m_20148_(), target.m_20148_())) {
                            msg(player, "Invited " + target.m_7755_().getString() + "!", ChatFormatting.GREEN);
                            sendClickableInvite(target, clan.getClanName(), clanId);
                        } else {
                            msg(player, "Could not invite (no permission or player already in a clan).", ChatFormatting.RED);
                        }
                        return 1;
                    })))
            .then(Commands.m_82127_("accept")
                .then(Commands.m_82129_("clanId", StringArgumentType.word())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        String clanId = StringArgumentType.getString(ctx, "clanId");
                        // The clan is looked up here only for the capacity check. If the id is
                        // unknown, the check is skipped and acceptInvite decides on its own.
                        ClanData acceptClan = ClanManager.getClanById(clanId);
                        // Checking before acceptInvite means a full clan refuses the join without
                        // the invite ever being consumed.
                        if (acceptClan != null && acceptClan.getMemberCount() >= ClanLevel.maxMembers(acceptClan.getClanLevel())) {
                            msg(player, "That clan is full (max " + ClanLevel.maxMembers(acceptClan.getClanLevel()) + " members at level " + acceptClan.getClanLevel() + ").", ChatFormatting.RED);
                            return 0;
                        }
                        if (ClanManager.acceptInvite(clanId, player.m_20148_(), player.m_7755_().getString())) {
                            // The clan is read again after joining. The message falls back to the
                            // raw id if that lookup returns null.
                            ClanData clan = ClanManager.getClanById(clanId);
                            msg(player, "Joined clan '" + (clan != null ? clan.getClanName() : clanId) + "'!", ChatFormatting.GREEN);
                            ClanSyncPacket.sendToPlayer(player);
                        } else {
                            msg(player, "No valid invitation found!", ChatFormatting.RED);
                        }
                        return 1;
                    })))
            .then(Commands.m_82127_("decline")
                .then(Commands.m_82129_("clanId", StringArgumentType.word())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        String clanId = StringArgumentType.getString(ctx, "clanId");
                        // The boolean from declineInvite is not checked, so "Invitation declined."
                        // is printed even when no such invite existed.
                        ClanManager.declineInvite(clanId, player.m_20148_());
                        msg(player, "Invitation declined.", ChatFormatting.YELLOW);
                        return 1;
                    })))
            // Diplomacy: ally / allyaccept / allydecline / unally / war (clan = target name)
            .then(Commands.m_82127_("ally")
                .then(Commands.m_82129_("clan", StringArgumentType.greedyString())
                    .executes(ctx -> diplomacy(ctx, "ally"))))
            .then(Commands.m_82127_("allyaccept")
                .then(Commands.m_82129_("clan", StringArgumentType.greedyString())
                    .executes(ctx -> diplomacy(ctx, "allyaccept"))))
            .then(Commands.m_82127_("allydecline")
                .then(Commands.m_82129_("clan", StringArgumentType.greedyString())
                    .executes(ctx -> diplomacy(ctx, "allydecline"))))
            .then(Commands.m_82127_("unally")
                .then(Commands.m_82129_("clan", StringArgumentType.greedyString())
                    .executes(ctx -> diplomacy(ctx, "unally"))))
            .then(Commands.m_82127_("war")
                .then(Commands.m_82129_("clan", StringArgumentType.greedyString())
                    .executes(ctx -> diplomacy(ctx, "war"))))
            // Ban
            .then(Commands.m_82127_("ban")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                        // Ban works only inside the caller's own clan. banMember decides
                        // permission, rank order and the owner exception described in the failure
                        // text.
                        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
                        if (clanId == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        // The target's current display name is passed along with the UUID because
                        // /clan unban takes a typed name rather than a player selector.
                        if (ClanManager.banMember(clanId, player.m_20148_(), target.m_20148_(), target.m_7755_().getString())) {
                            msg(player, "Banned " + target.m_7755_().getString() + " from the clan.", ChatFormatting.GREEN);
                            msg(target, "You have been banned from the clan!", ChatFormatting.RED);
                            // The target's client is resynced because their clan membership has
                            // just changed.
                            ClanSyncPacket.sendToPlayer(target);
                        } else {
                            msg(player, "Could not ban (no permission, cannot ban this player, or target is owner).", ChatFormatting.RED);
                        }
                        return 1;
                    })))
            // Unban
            .then(Commands.m_82127_("unban")
                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        // The name comes from free text instead of an entity selector, so players
                        // who are offline can be unbanned. Trimming removes padding before
                        // unbanPlayer compares it.
                        String name = StringArgumentType.getString(ctx, "name").trim();
                        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
                        if (clanId == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        // unbanPlayer returns one boolean for both "not banned" and "no
                        // permission", so the message cannot tell them apart.
                        if (ClanManager.unbanPlayer(clanId, player.m_20148_(), name)) {
                            msg(player, "Unbanned " + name + ".", ChatFormatting.GREEN);
                        } else {
                            msg(player, "Could not unban '" + name + "' (not banned or no permission).", ChatFormatting.RED);
                        }
                        return 1;
                    })))
            // Leave
            .then(Commands.m_82127_("leave")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // leaveClan needs only the caller's UUID. Any false result is reported as the
                    // owner case, although the call gives no reason.
                    if (ClanManager.leaveClan(player.m_20148_())) {
                        msg(player, "You left the clan.", ChatFormatting.YELLOW);
                        ClanSyncPacket.sendToPlayer(player);
                    } else {
                        msg(player, "Could not leave. The Owner must transfer ownership or disband.", ChatFormatting.RED);
                    }
                    return 1;
                }))
            // Kick
            .then(Commands.m_82127_("kick")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
                        if (clanId == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        // kickMember checks permission and target membership inside the manager.
                        // The kicked target is told and resynced only on success.
                        if (ClanManager.kickMember(clanId, player.m_20148_(), target.m_20148_())) {
                            msg(player, target.m_7755_().getString() + " kicked!", ChatFormatting.GREEN);
                            msg(target, "You have been kicked from the clan!", ChatFormatting.RED);
                            ClanSyncPacket.sendToPlayer(target);
                        } else {
                            msg(player, "Could not kick this player.", ChatFormatting.RED);
                        }
                        return 1;
                    })))
            // Disband
            .then(Commands.m_82127_("disband")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    String clanId = ClanManager.getPlayerClanId(player.m_20148_());
                    if (clanId == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                    ClanData clan = ClanManager.getClanById(clanId);
                    // The notification loop is skipped when there is no clan, no server, or the
                    // caller is not the Owner. disbandClan still runs afterwards.
                    MinecraftServer server = player.m_20194_();
                    // The owner check decides who may trigger the member notices; disbandClan
                    // below runs whatever the outcome of this check.
                    if (clan != null && server != null && clan.isOwner(player.m_20148_())) {
                        for (ClanMember member : clan.getMembers().values()) {
                            // Each member UUID is looked up among players on the server. Null
                            // results, meaning the member was not found online, get no message.
                            ServerPlayer memberPlayer = server.m_6846_().m_11259_(member.getPlayerId());
                            // The caller is skipped here because they receive their own "Clan
                            // disbanded." line after disbandClan succeeds.
                            if (memberPlayer != null && !memberPlayer.m_20148_().equals(player.m_20148_())) {
                                msg(memberPlayer, "Your clan was disbanded!", ChatFormatting.RED);
                            }
                        }
                    }
                    // Only the caller is resynced here; other online members got a chat message
                    // but no sync packet from this handler.
                    if (ClanManager.disbandClan(clanId, player.m_20148_())) {
                        msg(player, "Clan disbanded.", ChatFormatting.YELLOW);
                        ClanSyncPacket.sendToPlayer(player);
                    } else {
                        msg(player, "Only the Owner can disband!", ChatFormatting.RED);
                    }
                    return 1;
                }))
            // Info
            .then(Commands.m_82127_("info")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // getPlayerClan returns the ClanData directly, so this read-only view does not
                    // need the separate id lookup used by the mutating commands.
                    ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                    if (clan == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                    player.m_213846_(Component.m_237113_("=== " + clan.getClanName() + " [" + clan.getClanTag() + "] ===").m_130940_(ChatFormatting.GOLD));
                    player.m_213846_(Component.m_237113_("Members: " + clan.getMemberCount()).m_130940_(ChatFormatting.GRAY));
                    // createdAt is wrapped in Date(long) and formatted with the shared
                    // day.month.year formatter.
                    player.m_213846_(Component.m_237113_("Created: " + DATE_FMT.format(new Date(clan.getCreatedAt()))).m_130940_(ChatFormatting.GRAY));
                    player.m_213846_(Component.m_237113_("Friendly Fire: " + (clan.isFriendlyFire() ? "ON" : "OFF")).m_130940_(ChatFormatting.GRAY));
                    List<String> infoRules = clan.getRules();
                    if (!infoRules.isEmpty()) {
                        player.m_213846_(Component.m_237113_("Rules (" + infoRules.size() + "):").m_130940_(ChatFormatting.AQUA));
                        // Rules are shown numbered from 1, the same numbering that /clan settings
                        // rules remove takes as input.
                        for (int i = 0; i < infoRules.size(); i++) {
                            player.m_213846_(Component.m_237113_("  " + (i + 1) + ". " + infoRules.get(i)).m_130940_(ChatFormatting.GRAY));
                        }
                    }
                    // The claim limit comes from ClanManager.claimLimit, which is given the whole
                    // clan, so the maximum shown here matches the one used by claim and claims.
                    player.m_213846_(Component.m_237113_("Land: " + clan.getClaimedChunkCount() + " / " + ClanManager.claimLimit(clan) + " chunks").m_130940_(ChatFormatting.GRAY));
                    return 1;
                }))
            // Members
            .then(Commands.m_82127_("members")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                    if (clan == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                    player.m_213846_(Component.m_237113_("=== Members (" + clan.getMemberCount() + ") ===").m_130940_(ChatFormatting.GOLD));
                    for (ClanMember member : clan.getMembers().values()) {
                        // A member's rank id is looked up in the clan's rank table. If no rank
                        // matches, the raw id is printed in its place.
                        ClanRank rank = clan.getRank(member.getRankId());
                        String rankName = rank != null ? rank.getName() : member.getRankId();
                        MinecraftServer srv = player.m_20194_();
                        // The online flag needs both a server and a lookup hit. With no server,
                        // every member is listed grey and without "(online)".
                        boolean isOnline = srv != null && srv.m_6846_().m_11259_(member.getPlayerId()) != null;
                        ChatFormatting color = isOnline ? ChatFormatting.GREEN : ChatFormatting.GRAY;
                        player.m_213846_(Component.m_237113_("  " + member.getPlayerName() + " [" + rankName + "]" + (isOnline ? " (online)" : "")).m_130940_(color));
                    }
                    return 1;
                }))
            // List (all clans)
            .then(Commands.m_82127_("list")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // Lists every clan known to ClanManager, not just the caller's. An empty
                    // collection returns 0 after a grey notice.
                    java.util.Collection<ClanData> all = ClanManager.getAllClans();
                    if (all.isEmpty()) {
                        msg(player, "No clans on this server.", ChatFormatting.GRAY);
                        return 0;
                    }
                    player.m_213846_(Component.m_237113_("=== Server Clans (" + all.size() + ") ===").m_130940_(ChatFormatting.GOLD));
                    for (ClanData c : all) {
                        player.m_213846_(Component.m_237113_("  " + c.getClanName() + " [" + c.getClanTag() + "] - " + c.getMemberCount() + " members").m_130940_(ChatFormatting.GRAY));
                    }
                    return 1;
                }))
            // --- SETTINGS (requires EDIT_SETTINGS, except rules list) ---
            .then(Commands.m_82127_("settings")
                .then(Commands.m_82127_("friendlyfire")
                    .then(Commands.m_82129_("enabled", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                            // A null clan and a missing EDIT_SETTINGS permission give the same "No
                            // permission!" message. The same guard opens each settings handler
                            // except rules list and the disabled territory stubs.
                            if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                            // Only "true" or "on", in any letter case, turn friendly fire on.
                            // Every other word, for example "yes" or "1", turns it off instead of
                            // being rejected.
                            boolean ff = "true".equalsIgnoreCase(StringArgumentType.getString(ctx, "enabled")) || "on".equalsIgnoreCase(StringArgumentType.getString(ctx, "enabled"));
                            clan.setFriendlyFire(ff);
                            // The clan object is changed first and then handed to updateSettings.
                            // Every settings handler that edits ClanData follows this order.
                            ClanManager.updateSettings(clan);
                            msg(player, "Friendly Fire: " + (ff ? "ON" : "OFF"), ChatFormatting.GREEN);
                            return 1;
                        })))
                .then(Commands.m_82127_("rules")
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                                if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                                String text = StringArgumentType.getString(ctx, "text");
                                // addRule reports the outcome itself. The "/20" and "Max 20" are
                                // literal text here and are not read from ClanData.
                                if (clan.addRule(text)) {
                                    ClanManager.updateSettings(clan);
                                    msg(player, "Rule added (" + clan.getRuleCount() + "/20).", ChatFormatting.GREEN);
                                } else {
                                    msg(player, "Max 20 rules reached.", ChatFormatting.RED);
                                }
                                return 1;
                            })))
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("number", IntegerArgumentType.integer(1, 20))
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                                if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                                // User numbering is converted to a list index; entering 3 gives
                                // index 2.
                                int idx = IntegerArgumentType.getInteger(ctx, "number") - 1;
                                // removeRule returns false for an index past the current rule
                                // count. For example, with 5 rules, entering 7 gives idx 6 and
                                // prints "Invalid rule number!".
                                if (clan.removeRule(idx)) {
                                    ClanManager.updateSettings(clan);
                                    msg(player, "Rule #" + (idx + 1) + " removed!", ChatFormatting.YELLOW);
                                } else {
                                    msg(player, "Invalid rule number!", ChatFormatting.RED);
                                }
                                return 1;
                            })))
                    .then(Commands.m_82127_("list")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                            // Listing rules needs membership only; no permission is checked.
                            if (clan == null) { msg(player, "Not in a clan!", ChatFormatting.RED); return 0; }
                            List<String> rules = clan.getRules();
                            if (rules.isEmpty()) {
                                msg(player, "No rules set.", ChatFormatting.GRAY);
                            } else {
                                player.m_213846_(Component.m_237113_("[Clan] Rules (" + rules.size() + "/20):").m_130940_(ChatFormatting.GOLD));
                                for (int i = 0; i < rules.size(); i++)
                                    player.m_213846_(Component.m_237113_("  " + (i + 1) + ". " + rules.get(i)).m_130940_(ChatFormatting.GRAY));
                            }
                            return 1;
                        }))
                    .then(Commands.m_82127_("clear")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                            if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                            // Clearing is done by passing null to setRules rather than an empty
                            // list.
                            clan.setRules(null);
                            ClanManager.updateSettings(clan);
                            msg(player, "All rules cleared!", ChatFormatting.YELLOW);
                            return 1;
                        })))
                .then(Commands.m_82127_("tag")
                    .then(Commands.m_82129_("tag", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                            if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                            // word() accepts a single unquoted token, so a tag cannot contain
                            // spaces when set from this command.
                            String tag = StringArgumentType.getString(ctx, "tag");
                            clan.setClanTag(tag);
                            ClanManager.updateSettings(clan);
                            // The confirmation reads getClanTag back instead of echoing the input,
                            // so it shows whatever setClanTag actually stored.
                            msg(player, "Tag set to [" + clan.getClanTag() + "]", ChatFormatting.GREEN);
                            return 1;
                        })))
                .then(Commands.m_82127_("color")
                    .then(Commands.m_82129_("r", IntegerArgumentType.integer(0, 255))
                        .then(Commands.m_82129_("g", IntegerArgumentType.integer(0, 255))
                            .then(Commands.m_82129_("b", IntegerArgumentType.integer(0, 255))
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                                    if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                                    // Each channel has already been limited to 0 to 255 by its
                                    // argument type, so setClanColor never gets an out-of-range
                                    // value from here.
                                    int r = IntegerArgumentType.getInteger(ctx, "r");
                                    int g = IntegerArgumentType.getInteger(ctx, "g");
                                    int b = IntegerArgumentType.getInteger(ctx, "b");
                                    clan.setClanColor(r, g, b);
                                    ClanManager.updateSettings(clan);
                                    msg(player, "Clan color updated!", ChatFormatting.GREEN);
                                    return 1;
                                }))))))
                // --- Artificial radius territory (disabled) ---
                .then(Commands.m_82127_("territory")
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(10, 200))
                            .executes(ctx -> territoryDisabled(ctx.getSource().m_81375_()))))
                    .then(Commands.m_82127_("clear")
                        .executes(ctx -> territoryDisabled(ctx.getSource().m_81375_()))))
                // --- Rename and land management (chunk claims) ---
                .then(Commands.m_82127_("rename")
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            String name = StringArgumentType.getString(ctx, "name").trim();
                            // renameClan gets the server and the caller's UUID and returns null on
                            // success or an error message to show. Unlike create, this handler
                            // does no length check of its own.
                            String err = ClanManager.renameClan(player.m_20194_(), player.m_20148_(), name);
                            if (err == null) {
                                msg(player, "Clan renamed to '" + name + "'.", ChatFormatting.GREEN);
                            } else {
                                msg(player, err, ChatFormatting.RED);
                            }
                            // Unlike most handlers, the result here follows the outcome: 1 on
                            // success, 0 when an error string came back.
                            return err == null ? 1 : 0;
                        })))
                .then(Commands.m_82127_("claim")
                    .executes(ctx -> claimCurrentChunk(ctx)))
                .then(Commands.m_82127_("unclaim")
                    .executes(ctx -> unclaimCurrentChunk(ctx)))
                .then(Commands.m_82127_("claims")
                    .executes(ctx -> listChunkClaims(ctx)))
                // --- TRANSFER OWNERSHIP ---
                .then(Commands.m_82127_("transfer")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                            if (clan == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                            // This owner check runs before transferOwnership, which may still
                            // refuse for its own reasons, such as the target not being a member.
                            if (!clan.isOwner(player.m_20148_())) { msg(player, "Only the Owner can transfer ownership!", ChatFormatting.RED); return 0; }
                            // On success the change is saved through updateSettings, and both
                            // players are resynced because both of their roles changed.
                            if (clan.transferOwnership(player.m_20148_(), target.m_20148_())) {
                                ClanManager.updateSettings(clan);
                                msg(player, "Ownership transferred to " + target.m_7755_().getString() + "! You are now Leader.", ChatFormatting.YELLOW);
                                msg(target, "You are now the Owner of the clan!", ChatFormatting.GREEN);
                                ClanSyncPacket.sendToPlayer(player);
                                ClanSyncPacket.sendToPlayer(target);
                            } else {
                                msg(player, "Could not transfer ownership.", ChatFormatting.RED);
                            }
                            return 1;
                        })))
                // --- PROMOTE ---
                .then(Commands.m_82127_("promote")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                            if (clan == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                            // promoteToLeader gets both UUIDs and decides all rank rules; this
                            // handler does not check permission itself.
                            if (clan.promoteToLeader(player.m_20148_(), target.m_20148_())) {
                                ClanManager.updateSettings(clan);
                                msg(player, target.m_7755_().getString() + " promoted to Leader!", ChatFormatting.GREEN);
                                msg(target, "You have been promoted to Leader!", ChatFormatting.GREEN);
                                ClanSyncPacket.sendToPlayer(target);
                            } else {
                                msg(player, "Could not promote (no permission, target outranks you, or already a leader).", ChatFormatting.RED);
                            }
                            return 1;
                        }))));

        // /clanadmin - Admin commands (OP level 2+)
        event.getDispatcher().register(Commands.m_82127_("clanadmin")
            .requires(src -> src.m_6761_(2))
            .executes(ctx -> {
                // The bare /clanadmin prints only the clan count and a usage hint.
                ServerPlayer player = ctx.getSource().m_81375_();
                java.util.Collection<ClanData> all = ClanManager.getAllClans();
                player.m_213846_(Component.m_237113_("[Admin] " + all.size() + " clans on this server. Use /clanadmin list, delete, kick, edit.").m_130940_(ChatFormatting.GOLD));
                return 1;
            })
            .then(Commands.m_82127_("list")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    java.util.Collection<ClanData> all = ClanManager.getAllClans();
                    // Uses the admin prefix and returns 0 when no clans exist.
                    if (all.isEmpty()) { adminMsg(player, "No clans.", ChatFormatting.GRAY); return 0; }
                    player.m_213846_(Component.m_237113_("=== All Clans (" + all.size() + ") ===").m_130940_(ChatFormatting.GOLD));
                    for (ClanData c : all) {
                        // The clan id is printed in brackets because delete, edit and info all
                        // take that id as a single word argument.
                        player.m_213846_(Component.m_237113_("  [" + c.getClanId() + "] " + c.getClanName() + " [" + c.getClanTag() + "] - " + c.getMemberCount() + " members").m_130940_(ChatFormatting.GRAY));
                    }
                    return 1;
                }))
            .then(Commands.m_82127_("delete")
                .then(Commands.m_82129_("clanId", StringArgumentType.word())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        String clanId = StringArgumentType.getString(ctx, "clanId");
                        // forceDeleteClan runs without any permission or ownership check of its
                        // own; this tree relies on the requires check for that.
                        if (ClanManager.forceDeleteClan(clanId)) {
                            adminMsg(player, "Clan " + clanId + " deleted!", ChatFormatting.GREEN);
                            MinecraftServer server = player.m_20194_();
                            // Every online player is resynced, because this handler does not look
                            // up which of them belonged to the deleted clan.
                            if (server != null) for (ServerPlayer sp : server.m_6846_().m_11314_()) ClanSyncPacket.sendToPlayer(sp);
                        } else {
                            adminMsg(player, "Clan not found!", ChatFormatting.RED);
                        }
                        return 1;
                    })))
            .then(Commands.m_82127_("kick")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                        // The target is removed from whatever clan holds them, found from the UUID
                        // alone, with no clan id needed.
                        if (ClanManager.forceKickPlayer(target.m_20148_())) {
                            adminMsg(player, target.m_7755_().getString() + " removed from their clan!", ChatFormatting.GREEN);
                            target.m_213846_(Component.m_237113_("[Clan] You were removed from your clan by an admin.").m_130940_(ChatFormatting.RED));
                            ClanSyncPacket.sendToPlayer(target);
                        } else {
                            adminMsg(player, "Player not in any clan!", ChatFormatting.RED);
                        }
                        return 1;
                    })))
            .then(Commands.m_82127_("edit")
                .then(Commands.m_82129_("clanId", StringArgumentType.word())
                    .then(Commands.m_82127_("name")
                        .then(Commands.m_82129_("newName", StringArgumentType.string())
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                String clanId = StringArgumentType.getString(ctx, "clanId");
                                String newName = StringArgumentType.getString(ctx, "newName");
                                // The name branch passes null for the tag, and the tag branch
                                // below passes null for the name.
                                if (ClanManager.forceEditClan(clanId, newName, null)) {
                                    adminMsg(player, "Clan name changed to '" + newName + "'!", ChatFormatting.GREEN);
                                } else {
                                    adminMsg(player, "Clan not found!", ChatFormatting.RED);
                                }
                                return 1;
                            })))
                    .then(Commands.m_82127_("tag")
                        .then(Commands.m_82129_("newTag", StringArgumentType.word())
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                String clanId = StringArgumentType.getString(ctx, "clanId");
                                String newTag = StringArgumentType.getString(ctx, "newTag");
                                // newTag is a single word, the same rule as the player-side
                                // settings tag command.
                                if (ClanManager.forceEditClan(clanId, null, newTag)) {
                                    adminMsg(player, "Clan tag changed!", ChatFormatting.GREEN);
                                } else {
                                    adminMsg(player, "Clan not found!", ChatFormatting.RED);
                                }
                                return 1;
                            })))))
            .then(Commands.m_82127_("info")
                .then(Commands.m_82129_("clanId", StringArgumentType.word())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        String clanId = StringArgumentType.getString(ctx, "clanId");
                        // Takes a clan id instead of the caller's membership, so admins can
                        // inspect any clan.
                        ClanData clan = ClanManager.getClanById(clanId);
                        if (clan == null) { adminMsg(player, "Clan not found!", ChatFormatting.RED); return 0; }
                        player.m_213846_(Component.m_237113_("=== [ADMIN] " + clan.getClanName() + " [" + clan.getClanTag() + "] ===").m_130940_(ChatFormatting.GOLD));
                        player.m_213846_(Component.m_237113_("  ID: " + clan.getClanId()).m_130940_(ChatFormatting.GRAY));
                        // The line labelled "Owner" prints the value of getLeaderId as it is
                        // stored.
                        player.m_213846_(Component.m_237113_("  Owner: " + clan.getLeaderId()).m_130940_(ChatFormatting.GRAY));
                        player.m_213846_(Component.m_237113_("  Members: " + clan.getMemberCount()).m_130940_(ChatFormatting.GRAY));
                        player.m_213846_(Component.m_237113_("  Created: " + DATE_FMT.format(new Date(clan.getCreatedAt()))).m_130940_(ChatFormatting.GRAY));
                        player.m_213846_(Component.m_237113_("  FF: " + (clan.isFriendlyFire() ? "ON" : "OFF")).m_130940_(ChatFormatting.GRAY));
                        List<String> adminRules = clan.getRules();
                        if (!adminRules.isEmpty()) {
                            player.m_213846_(Component.m_237113_("  Rules (" + adminRules.size() + "):").m_130940_(ChatFormatting.AQUA));
                            for (int i = 0; i < adminRules.size(); i++)
                                player.m_213846_(Component.m_237113_("    " + (i + 1) + ". " + adminRules.get(i)).m_130940_(ChatFormatting.GRAY));
                        }
                        // Stored territory data is still shown when hasTerritory reports it, even
                        // though the radius commands are routed to territoryDisabled.
                        if (clan.hasTerritory()) {
                            player.m_213846_(Component.m_237113_("  Territory (disabled): " + clan.getTerritoryX() + "," + clan.getTerritoryY() + "," + clan.getTerritoryZ() + " R:" + clan.getTerritoryRadius()).m_130940_(ChatFormatting.GRAY));
                        }
                        // Same rank-name fallback as /clan members, but without the online check.
                        for (ClanMember member : clan.getMembers().values()) {
                            ClanRank rank = clan.getRank(member.getRankId());
                            String rankName = rank != null ? rank.getName() : member.getRankId();
                            player.m_213846_(Component.m_237113_("    " + member.getPlayerName() + " [" + rankName + "]").m_130940_(ChatFormatting.GRAY));
                        }
                        return 1;
                    }))));
    }

    /** Claims the chunk the player is standing in for their clan. */
    private static int claimCurrentChunk(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // Shifting the block position right by 4 gives the chunk index, 16 blocks per chunk. An
        // arithmetic shift rounds down, so block 37 gives chunk 2 and block -1 gives chunk -1,
        // while dividing by 16 would give 0 for -1.
        int cx = player.m_20183_().m_123341_() >> 4;
        int cz = player.m_20183_().m_123343_() >> 4;
        // The dimension key string goes with the two chunk indices, so the same chunk numbers in
        // different dimensions are claimed separately.
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        ClanManager.ClaimResult result = ClanManager.claimChunk(player.m_20148_(), dim, cx, cz);
        // The clan is read after claimChunk, so the count in the OK message already includes the
        // chunk just claimed.
        ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
        // Each ClaimResult case gets its own message. Only OK leads to a 1 result below.
        switch (result) {
            case OK -> {
                // If the clan lookup returns null, the message prints 0/0 instead of failing.
                int count = clan != null ? clan.getClaimedChunkCount() : 0;
                int max = clan != null ? ClanManager.claimLimit(clan) : 0;
                msg(player, "Claimed this chunk for your clan. (" + count + "/" + max + ")", ChatFormatting.GREEN);
            }
            case NO_CLAN -> msg(player, "You are not in a clan!", ChatFormatting.RED);
            case NO_PERMISSION -> msg(player, "You don't have permission to claim territory.", ChatFormatting.RED);
            case ALREADY_OWNED_SELF -> msg(player, "Your clan already owns this chunk.", ChatFormatting.YELLOW);
            case ALREADY_OWNED_OTHER -> msg(player, "This chunk is already claimed by another clan.", ChatFormatting.RED);
            case MAX_REACHED -> {
                // The limit is worked out again here so the message names the maximum that was
                // hit.
                int max = clan != null ? ClanManager.claimLimit(clan) : 0;
                msg(player, "Chunk limit reached for your clan level (max " + max + ").", ChatFormatting.RED);
            }
            case PROTECTED_AREA -> msg(player, "You cannot claim land inside a protected area.", ChatFormatting.RED);
        }
        return result == ClanManager.ClaimResult.OK ? 1 : 0;
    }

    /** Unclaims the chunk the player is standing in if it belongs to their clan. */
    private static int unclaimCurrentChunk(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        int cx = player.m_20183_().m_123341_() >> 4;
        int cz = player.m_20183_().m_123343_() >> 4;
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        // Uses the same chunk and dimension derivation as claiming, so a claim and its unclaim
        // always refer to the same key when made from the same spot.
        if (ClanManager.unclaimChunk(player.m_20148_(), dim, cx, cz)) {
            msg(player, "Unclaimed this chunk.", ChatFormatting.YELLOW);
            return 1;
        }
        // One false result covers no clan, no permission and a chunk not owned by this clan, so
        // the message names two of these.
        msg(player, "Your clan doesn't own this chunk (or no permission).", ChatFormatting.RED);
        return 0;
    }

    /** Summarizes how many chunks your clan has claimed. */
    private static int listChunkClaims(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
        if (clan == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
        // Shows counts only, not chunk positions; the limit comes from the same claimLimit used by
        // claim.
        msg(player, "Claimed chunks: " + clan.getClaimedChunkCount() + " / " + ClanManager.claimLimit(clan), ChatFormatting.GOLD);
        return 1;
    }

    /** Tells the player that the radius territory feature is disabled. */
    private static int territoryDisabled(ServerPlayer player) {
        // Both territory set and territory clear end here. Returning 0 marks them as failed
        // commands even though a message is shown.
        msg(player, "The radius territory is disabled. Claim chunks in the Land tab or with /clan claim.", ChatFormatting.YELLOW);
        return 0;
    }

    /**
     * Sends two chat lines to the invited player: a header naming the clan, then ACCEPT and
     * DECLINE buttons. Clicking a button runs "/clan accept <id>" or "/clan decline <id>" for the
     * player. Those branches parse the id with word(), so this works only for ids made of
     * unquoted-word characters.
     */
    private static void sendClickableInvite(ServerPlayer target, String clanName, String clanId) {
        // Header
        MutableComponent header = Component.m_237113_("[Clan] ").m_130940_(ChatFormatting.GOLD)
            .m_7220_(Component.m_237113_("You've been invited to clan '").m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(clanName).m_130940_(ChatFormatting.GOLD))
            .m_7220_(Component.m_237113_("'!").m_130940_(ChatFormatting.YELLOW));
        // The header is sent as its own line before the buttons are built.
        target.m_213846_(header);

        // Clickable Accept
        MutableComponent accept = Component.m_237113_("[ACCEPT]")
            .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan accept " + clanId))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to join " + clanName))));

        // Same style as ACCEPT, but red and with the decline command. Both buttons carry the same
        // clanId.
        MutableComponent decline = Component.m_237113_("[DECLINE]")
            .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan decline " + clanId))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to decline"))));

        // The RESET-styled spacer keeps the two spaces between the buttons free of their bold
        // colour and click action.
        MutableComponent buttons = Component.m_237113_("[Clan] ")
            .m_130940_(ChatFormatting.GOLD)
            .m_7220_(accept)
            .m_7220_(Component.m_237113_("  ").m_130940_(ChatFormatting.RESET))
            .m_7220_(decline);

        target.m_213846_(buttons);
    }

    /**
     * Every player-facing message in /clan goes through here, so each gets the "[Clan] " prefix in
     * one colour.
     */
    private static void msg(ServerPlayer player, String text, ChatFormatting color) {
        player.m_213846_(Component.m_237113_("[Clan] " + text).m_130940_(color));
    }

    /** Resolves a clan by name and runs an ally/war action: action one of ally|allyaccept|allydecline|unally|war. */
    private static int diplomacy(CommandContext<CommandSourceStack> ctx, String action) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // The target is given by clan name through a greedy argument, so multi-word names work,
        // and trim removes padding before getClanByName.
        String targetName = StringArgumentType.getString(ctx, "clan").trim();
        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
        if (clanId == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
        ClanData myClan = ClanManager.getClanById(clanId);
        if (myClan == null) return 0;
        if (!myClan.hasPermission(player.m_20148_(), ClanPermission.DIPLOMACY)) {
            msg(player, "Your rank cannot manage alliances and wars.", ChatFormatting.RED);
            return 0;
        }
        ClanData target = ClanManager.getClanByName(targetName);
        if (target == null) { msg(player, "Clan '" + targetName + "' not found.", ChatFormatting.RED); return 0; }
        String targetId = target.getClanId();
        // The server can be null. It is handed to declareWar as is, and syncTwo returns early when
        // it is null.
        MinecraftServer server = player.m_20194_();

        switch (action) {
            case "ally" -> {
                // A proposal changes no client view here, so no sync is sent; the sync happens
                // once the alliance is accepted.
                if (ClanManager.proposeAlliance(clanId, player.m_20148_(), targetId))
                    msg(player, "Alliance offer sent to " + target.getClanName() + ".", ChatFormatting.GREEN);
                else msg(player, "Could not offer alliance (already allied, same clan, or invalid).", ChatFormatting.RED);
            }
            case "allyaccept" -> {
                if (ClanManager.acceptAlliance(clanId, player.m_20148_(), targetId)) {
                    msg(player, "You are now allied with " + target.getClanName() + "!", ChatFormatting.GREEN);
                    // Both clans' online members are resynced, since the alliance changes what
                    // each side sees.
                    syncTwo(server, myClan, target);
                } else msg(player, "No alliance offer from that clan.", ChatFormatting.RED);
            }
            case "allydecline" -> {
                // The result of declineAlliance is not checked; the decline message is printed
                // either way.
                ClanManager.declineAlliance(clanId, player.m_20148_(), targetId);
                msg(player, "Alliance offer from " + target.getClanName() + " declined.", ChatFormatting.YELLOW);
            }
            case "unally" -> {
                if (ClanManager.breakAlliance(clanId, player.m_20148_(), targetId)) {
                    msg(player, "Alliance with " + target.getClanName() + " ended.", ChatFormatting.YELLOW);
                    syncTwo(server, myClan, target);
                } else msg(player, "Could not end alliance.", ChatFormatting.RED);
            }
            case "war" -> {
                // declareWar is the only diplomacy call that receives the server. This handler
                // sends no sync packet after it.
                if (ClanManager.declareWar(server, clanId, player.m_20148_(), targetId))
                    msg(player, "War declared on " + target.getClanName() + "!", ChatFormatting.GOLD);
                else msg(player, "Could not declare war (already at war, allied, or same clan).", ChatFormatting.RED);
            }
        }
        // Returns 1 for every action that got this far, including refused ones and any action
        // string outside the five cases.
        return 1;
    }

    /** Pushes fresh clan data to all online members of two clans. */
    private static void syncTwo(MinecraftServer server, ClanData clanA, ClanData clanB) {
        // With no server, nothing is sent to either clan.
        if (server == null) return;
        // Each member of both clans is looked up by UUID. Players not found online are skipped, so
        // they get no packet here.
        for (ClanMember member : clanA.getMembers().values()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.getPlayerId());
            if (player != null) ClanSyncPacket.sendToPlayer(player);
        }
        for (ClanMember member : clanB.getMembers().values()) {
            ServerPlayer player = server.m_6846_().m_11259_(member.getPlayerId());
            if (player != null) ClanSyncPacket.sendToPlayer(player);
        }
    }

    /**
     * Same as msg but with the "[Clan Admin] " prefix, used by most admin replies.
     */
    private static void adminMsg(ServerPlayer player, String text, ChatFormatting color) {
        player.m_213846_(Component.m_237113_("[Clan Admin] " + text).m_130940_(color));
    }
}
