/*
 * Builds the player-facing /clan and the operator-only /clanadmin command trees when Forge fires
 * its command registration event. Each handler takes the calling player from the command source,
 * finds their clan through ClanManager, and checks rank or permission on ClanData. It then changes
 * the clan, persists it with ClanManager.updateSettings or a ClanManager action, and replies
 * through the prefixed msg and adminMsg helpers. Players whose membership or rank changed also get
 * a ClanSyncPacket so their client view catches up. Invites work in two steps: the invite handler
 * sends clickable buttons that run the accept and decline subcommands with the clan id already
 * filled in.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.clan.ClanMember;
import com.fensafen.jujutsucraftaddon.clan.ClanPermission;
import com.fensafen.jujutsucraftaddon.clan.ClanRank;
import com.fensafen.jujutsucraftaddon.network.ClanSyncPacket;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import net.minecraft.ChatFormatting;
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

/**
 * Forge registers the static registerCommand handler through this annotation; every member is
 * static, so the class keeps no per-instance state apart from the shared formatter.
 */
@Mod.EventBusSubscriber
public class ClanCommand {

    /**
     * Formats creation timestamps as two-digit day, two-digit month and four-digit year separated
     * by dots; both the /clan info and /clanadmin info handlers share this one instance.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Registers both command roots on the dispatcher the event supplies. Every handler follows one
     * convention: a failed guard at the top returns 0, and reaching the end returns 1 whether or
     * not the manager call it made succeeded.
     */
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // The /clan root sets no requires predicate, so the bare command and every subcommand
        // below it are offered to any source.
        event.getDispatcher().register(
            Commands.m_82127_("clan")
                .executes(ctx -> {
                    // The bare /clan sends the caller their current clan data first and then a
                    // gold hint, so a menu opened straight after already has fresh state.
                    ServerPlayer player = ctx.getSource().m_81375_();
                    ClanSyncPacket.sendToPlayer(player);
                    player.m_213846_(Component.m_237113_("[Clan] Press your Clan keybind (V) to open the menu, or use /clan info").m_130940_(ChatFormatting.GOLD));
                    return 1;
                })

                .then(Commands.m_82127_("create")
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        // greedyString takes the rest of the input, spaces included, and trim
                        // strips only the outer whitespace, so "  Night Owls  " becomes "Night
                        // Owls".
                        String name = StringArgumentType.getString(ctx, "name").trim();
                        if (name.isEmpty()) { msg(player, "Clan name cannot be empty!", ChatFormatting.RED); return 0; }
                        // The limit applies after trimming, so surrounding spaces don't count; a
                        // 25-character name is rejected, and one of exactly 24 passes.
                        if (name.length() > 24) { msg(player, "Clan name max 24 characters!", ChatFormatting.RED); return 0; }
                        // The caller's id and display name go in with the chosen name; a null
                        // result is reported as the caller already having a clan, and only a
                        // successful creation triggers a sync.
                        ClanData clan = ClanManager.createClan(player.m_20148_(), player.m_7755_().getString(), name, "");
                        if (clan == null) msg(player, "You are already in a clan!", ChatFormatting.RED);
                        else { msg(player, "Clan '" + name + "' created!", ChatFormatting.GREEN); ClanSyncPacket.sendToPlayer(player); }
                        return 1;
                    })))

                .then(Commands.m_82127_("invite")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                        // The clan is always the inviter's own clan, looked up from their id; no
                        // clan can be named in the command.
                        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
                        if (clanId == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        ClanData clan = ClanManager.getClanById(clanId);
                        // A stored id that no longer resolves to a clan ends the command with 0
                        // and no message to the caller.
                        if (clan == null) return 0;
                        // invitePlayer alone decides whether the inviter may invite and whether
                        // the target can be invited; the target sees the clickable invite only
                        // when it returns true.
                        if (ClanManager.invitePlayer(clanId, player.m_20148_(), target.m_20148_())) {
                            msg(player, "Invited " + target.m_7755_().getString() + "!", ChatFormatting.GREEN);
                            sendClickableInvite(target, clan.getClanName(), clanId);
                        } else msg(player, "Could not invite (no permission or player already in a clan).", ChatFormatting.RED);
                        return 1;
                    })))

                .then(Commands.m_82127_("accept")
                    .then(Commands.m_82129_("clanId", StringArgumentType.word())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        // word() accepts a single unquoted token, which matches the bare clan id
                        // that the ACCEPT button puts into the command it runs.
                        String clanId = StringArgumentType.getString(ctx, "clanId");
                        // acceptInvite checks that a matching invite exists and adds the player
                        // under the given display name; a false result is reported as no valid
                        // invitation.
                        if (ClanManager.acceptInvite(clanId, player.m_20148_(), player.m_7755_().getString())) {
                            ClanData clan = ClanManager.getClanById(clanId);
                            // The clan is looked up again just for its display name, and the raw
                            // id is shown if that lookup comes back null.
                            msg(player, "Joined clan '" + (clan != null ? clan.getClanName() : clanId) + "'!", ChatFormatting.GREEN);
                            ClanSyncPacket.sendToPlayer(player);
                        } else msg(player, "No valid invitation found!", ChatFormatting.RED);
                        return 1;
                    })))

                .then(Commands.m_82127_("decline")
                    .then(Commands.m_82129_("clanId", StringArgumentType.word())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        String clanId = StringArgumentType.getString(ctx, "clanId");
                        // declineInvite's result is not checked, so the caller sees the declined
                        // message even when no invite was pending.
                        ClanManager.declineInvite(clanId, player.m_20148_());
                        msg(player, "Invitation declined.", ChatFormatting.YELLOW);
                        return 1;
                    })))

                .then(Commands.m_82127_("leave")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        // A false result from leaveClan is always reported with the owner message;
                        // leaving members are synced only on success.
                        if (ClanManager.leaveClan(player.m_20148_())) { msg(player, "You left the clan.", ChatFormatting.YELLOW); ClanSyncPacket.sendToPlayer(player); }
                        else msg(player, "Could not leave. The Owner must transfer ownership or disband.", ChatFormatting.RED);
                        return 1;
                    }))

                .then(Commands.m_82127_("kick")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                        // Kicking acts on the kicker's own clan, and kickMember decides whether
                        // the kicker outranks or may remove the target.
                        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
                        if (clanId == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        if (ClanManager.kickMember(clanId, player.m_20148_(), target.m_20148_())) {
                            msg(player, target.m_7755_().getString() + " kicked!", ChatFormatting.GREEN);
                            msg(target, "You have been kicked from the clan!", ChatFormatting.RED);
                            // Only the kicked player is resynced, because their membership is the
                            // only one that changed; the kicker's view is not refreshed here.
                            ClanSyncPacket.sendToPlayer(target);
                        } else msg(player, "Could not kick this player.", ChatFormatting.RED);
                        return 1;
                    })))

                .then(Commands.m_82127_("disband")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        String clanId = ClanManager.getPlayerClanId(player.m_20148_());
                        if (clanId == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        ClanData clan = ClanManager.getClanById(clanId);
                        MinecraftServer server = player.m_20194_();
                        // The null checks and the Owner check guard the notification loop.
                        // Disbanding itself is attempted even if one fails.
                        if (clan != null && server != null && clan.isOwner(player.m_20148_())) {
                            // Members who are not online resolve to null and are skipped, and the
                            // disbanding owner is excluded so they get only the result message
                            // below.
                            for (ClanMember m : clan.getMembers().values()) {
                                ServerPlayer mp = server.m_6846_().m_11259_(m.getPlayerId());
                                if (mp != null && !mp.m_20148_().equals(player.m_20148_())) msg(mp, "Your clan was disbanded!", ChatFormatting.RED);
                            }
                        }
                        // disbandClan enforces ownership itself, so every false result is reported
                        // as the owner-only message.
                        if (ClanManager.disbandClan(clanId, player.m_20148_())) { msg(player, "Clan disbanded.", ChatFormatting.YELLOW); ClanSyncPacket.sendToPlayer(player); }
                        else msg(player, "Only the Owner can disband!", ChatFormatting.RED);
                        return 1;
                    }))

                .then(Commands.m_82127_("info")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        // Unlike the id-based lookups above, getPlayerClan returns the ClanData
                        // directly, so one null check covers both having no clan and a clan id
                        // that no longer resolves.
                        ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                        if (clan == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        player.m_213846_(Component.m_237113_("=== " + clan.getClanName() + " [" + clan.getClanTag() + "] ===").m_130940_(ChatFormatting.GOLD));
                        player.m_213846_(Component.m_237113_("Members: " + clan.getMemberCount()).m_130940_(ChatFormatting.GRAY));
                        // getCreatedAt is read as epoch milliseconds, which is what the Date
                        // constructor expects, and is then formatted through the shared DATE_FMT.
                        player.m_213846_(Component.m_237113_("Created: " + DATE_FMT.format(new Date(clan.getCreatedAt()))).m_130940_(ChatFormatting.GRAY));
                        player.m_213846_(Component.m_237113_("Friendly Fire: " + (clan.isFriendlyFire() ? "ON" : "OFF")).m_130940_(ChatFormatting.GRAY));
                        // Show rules
                        java.util.List<String> infoRules = clan.getRules();
                        // The rules header and list appear only when at least one rule exists; the
                        // display numbers start at 1, which matches the numbering that /clan
                        // settings rules remove expects.
                        if (!infoRules.isEmpty()) {
                            player.m_213846_(Component.m_237113_("Rules (" + infoRules.size() + "):").m_130940_(ChatFormatting.AQUA));
                            for (int i = 0; i < infoRules.size(); i++) {
                                player.m_213846_(Component.m_237113_("  " + (i + 1) + ". " + infoRules.get(i)).m_130940_(ChatFormatting.GRAY));
                            }
                        }
                        // The territory line appears only for clans with a territory and shows
                        // centre coordinates followed by the radius.
                        if (clan.hasTerritory()) player.m_213846_(Component.m_237113_("Territory: " + clan.getTerritoryX() + ", " + clan.getTerritoryY() + ", " + clan.getTerritoryZ() + " (R:" + clan.getTerritoryRadius() + ")").m_130940_(ChatFormatting.GRAY));
                        return 1;
                    }))

                .then(Commands.m_82127_("members")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                        if (clan == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        player.m_213846_(Component.m_237113_("=== Members (" + clan.getMemberCount() + ") ===").m_130940_(ChatFormatting.GOLD));
                        for (ClanMember m : clan.getMembers().values()) {
                            // A member whose rank id has no matching ClanRank is shown with the
                            // raw rank id instead of a rank name.
                            ClanRank rank = clan.getRank(m.getRankId());
                            String rankName = rank != null ? rank.getName() : m.getRankId();
                            MinecraftServer srv = player.m_20194_();
                            // A member counts as online when the server's player lookup by their
                            // id returns a player; with no server every member shows as offline in
                            // gray.
                            boolean isOnline = srv != null && srv.m_6846_().m_11259_(m.getPlayerId()) != null;
                            ChatFormatting color = isOnline ? ChatFormatting.GREEN : ChatFormatting.GRAY;
                            player.m_213846_(Component.m_237113_("  " + m.getPlayerName() + " [" + rankName + "]" + (isOnline ? " (online)" : "")).m_130940_(color));
                        }
                        return 1;
                    }))

                .then(Commands.m_82127_("list")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        Collection<ClanData> all = ClanManager.getAllClans();
                        // An empty clan collection returns 0 after a gray notice, so the header
                        // never shows a count of zero.
                        if (all.isEmpty()) { msg(player, "No clans on this server.", ChatFormatting.GRAY); return 0; }
                        player.m_213846_(Component.m_237113_("=== Server Clans (" + all.size() + ") ===").m_130940_(ChatFormatting.GOLD));
                        for (ClanData c : all) player.m_213846_(Component.m_237113_("  " + c.getClanName() + " [" + c.getClanTag() + "] - " + c.getMemberCount() + " members").m_130940_(ChatFormatting.GRAY));
                        return 1;
                    }))

                .then(Commands.m_82127_("settings")
                    .then(Commands.m_82127_("friendlyfire")
                        .then(Commands.m_82129_("enabled", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                            // One guard covers both having no clan and lacking EDIT_SETTINGS, so
                            // both get the same "No permission!" reply.
                            if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                            // Only "true" or "on", in any letter case, enable friendly fire; any
                            // other word, such as "yes" or "1", turns it off.
                            boolean ff = "true".equalsIgnoreCase(StringArgumentType.getString(ctx, "enabled")) || "on".equalsIgnoreCase(StringArgumentType.getString(ctx, "enabled"));
                            clan.setFriendlyFire(ff);
                            // The ClanData is changed in place first and then handed to
                            // updateSettings to persist, so a reply that names the new value
                            // always follows the write.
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
                                // The rule text is the rest of the input, spaces included, and it
                                // is stored without trimming.
                                String text = StringArgumentType.getString(ctx, "text");
                                // addRule returns false when no more rules fit, and that result is
                                // shown as the 10-rule limit; on success the count shown already
                                // includes the new rule, for example "(3/10)" after adding a third
                                // rule.
                                if (clan.addRule(text)) {
                                    ClanManager.updateSettings(clan);
                                    msg(player, "Rule added! (" + clan.getRuleCount() + "/10)", ChatFormatting.GREEN);
                                } else msg(player, "Max 10 rules reached!", ChatFormatting.RED);
                                return 1;
                            })))
                        .then(Commands.m_82127_("remove")
                            .then(Commands.m_82129_("number", IntegerArgumentType.integer(1, 10))
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                                if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                                // The argument is capped at 1 to 10 by its parser and converted to
                                // a 0-based index, so "remove 3" removes index 2 and reports it as
                                // "Rule #3".
                                int idx = IntegerArgumentType.getInteger(ctx, "number") - 1;
                                // removeRule is expected to return false when the index has no
                                // rule; with two rules, "remove 5" passes the parser but is
                                // reported as invalid.
                                if (clan.removeRule(idx)) {
                                    ClanManager.updateSettings(clan);
                                    msg(player, "Rule #" + (idx + 1) + " removed!", ChatFormatting.YELLOW);
                                } else msg(player, "Invalid rule number!", ChatFormatting.RED);
                                return 1;
                            })))
                        .then(Commands.m_82127_("list")
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                                // Listing rules needs only membership, not EDIT_SETTINGS, so any
                                // member can read them.
                                if (clan == null) { msg(player, "Not in a clan!", ChatFormatting.RED); return 0; }
                                java.util.List<String> rules = clan.getRules();
                                if (rules.isEmpty()) { msg(player, "No rules set.", ChatFormatting.GRAY); }
                                else {
                                    player.m_213846_(Component.m_237113_("[Clan] Rules (" + rules.size() + "/10):").m_130940_(ChatFormatting.GOLD));
                                    for (int i = 0; i < rules.size(); i++) {
                                        player.m_213846_(Component.m_237113_("  " + (i + 1) + ". " + rules.get(i)).m_130940_(ChatFormatting.GRAY));
                                    }
                                }
                                return 1;
                            }))
                        .then(Commands.m_82127_("clear")
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                                if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.EDIT_SETTINGS)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                                // Clearing goes through setRules with null and is then persisted
                                // like every other settings change.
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
                            // word() stops at the first space, so a tag is always a single token.
                            String tag = StringArgumentType.getString(ctx, "tag");
                            clan.setClanTag(tag);
                            ClanManager.updateSettings(clan);
                            // The confirmation reads the tag back from the clan rather than
                            // echoing the argument, so it shows whatever setClanTag actually
                            // stored.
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
                            int r = IntegerArgumentType.getInteger(ctx, "r");
                            int g = IntegerArgumentType.getInteger(ctx, "g");
                            int b = IntegerArgumentType.getInteger(ctx, "b");
                            clan.setClanColor(r, g, b);
                            ClanManager.updateSettings(clan);
                            msg(player, "Clan color updated!", ChatFormatting.GREEN);
                            return 1;
                        }))))))

                .then(Commands.m_82127_("territory")
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(10, 200))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                            // Territory commands check MANAGE_TERRITORY, not the EDIT_SETTINGS
                            // permission that the settings subcommands use.
                            if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.MANAGE_TERRITORY)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                            int radius = IntegerArgumentType.getInteger(ctx, "radius");
                            // The dimension is stored as the string form of the level's resource
                            // key, so a territory belongs to one dimension.
                            String world = player.m_9236_().m_46472_().m_135782_().toString();
                            // The centre is the set of three coordinates read from the caller at
                            // the moment the command runs, so moving afterwards does not move the
                            // territory.
                            clan.setTerritory(player.m_146903_(), player.m_146904_(), player.m_146907_(), world, radius);
                            ClanManager.updateSettings(clan);
                            msg(player, "Territory set at your location (radius " + radius + ")!", ChatFormatting.GREEN);
                            return 1;
                        })))
                    .then(Commands.m_82127_("clear")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                            if (clan == null || !clan.hasPermission(player.m_20148_(), ClanPermission.MANAGE_TERRITORY)) { msg(player, "No permission!", ChatFormatting.RED); return 0; }
                            // Clearing needs the same MANAGE_TERRITORY permission as setting; it
                            // succeeds even when no territory was set.
                            clan.clearTerritory();
                            ClanManager.updateSettings(clan);
                            msg(player, "Territory cleared.", ChatFormatting.YELLOW);
                            return 1;
                        })))

                // Transfer ownership
                .then(Commands.m_82127_("transfer")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                        // Transfer works on the caller's own clan; the target is resolved by the
                        // entity argument, so they must be an online player.
                        ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                        if (clan == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        // Ownership is checked here before the call, yet transferOwnership may
                        // still return false, and that case gets a generic failure message.
                        if (!clan.isOwner(player.m_20148_())) { msg(player, "Only the Owner can transfer ownership!", ChatFormatting.RED); return 0; }
                        if (clan.transferOwnership(player.m_20148_(), target.m_20148_())) {
                            ClanManager.updateSettings(clan);
                            msg(player, "Ownership transferred to " + target.m_7755_().getString() + "! You are now Leader.", ChatFormatting.YELLOW);
                            msg(target, "You are now the Owner of the clan!", ChatFormatting.GREEN);
                            // Both players are resynced because both ranks changed: per the
                            // message, the old owner becomes Leader and the target becomes Owner.
                            ClanSyncPacket.sendToPlayer(player);
                            ClanSyncPacket.sendToPlayer(target);
                        } else msg(player, "Could not transfer ownership.", ChatFormatting.RED);
                        return 1;
                    })))

                // Promote to leader
                .then(Commands.m_82127_("promote")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                        ClanData clan = ClanManager.getPlayerClan(player.m_20148_());
                        if (clan == null) { msg(player, "You are not in a clan!", ChatFormatting.RED); return 0; }
                        // Only the owner may promote; ClanData.promoteToLeader decides whether the
                        // target is eligible.
                        if (!clan.isOwner(player.m_20148_())) { msg(player, "Only the Owner can promote to Leader!", ChatFormatting.RED); return 0; }
                        if (clan.promoteToLeader(player.m_20148_(), target.m_20148_())) {
                            ClanManager.updateSettings(clan);
                            msg(player, target.m_7755_().getString() + " promoted to Leader!", ChatFormatting.GREEN);
                            msg(target, "You have been promoted to Leader!", ChatFormatting.GREEN);
                            // Only the target is resynced, since the promoter's own rank does not
                            // change.
                            ClanSyncPacket.sendToPlayer(target);
                        } else msg(player, "Could not promote player.", ChatFormatting.RED);
                        return 1;
                    })))
        );

        // /clanadmin - Admin commands (OP level 2+)
        event.getDispatcher().register(
            Commands.m_82127_("clanadmin")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    Collection<ClanData> all = ClanManager.getAllClans();
                    // The bare /clanadmin only reports how many clans exist and names the
                    // subcommands; it changes nothing.
                    player.m_213846_(Component.m_237113_("[Admin] " + all.size() + " clans on this server. Use /clanadmin list, delete, kick, edit.").m_130940_(ChatFormatting.GOLD));
                    return 1;
                })

                .then(Commands.m_82127_("list")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        Collection<ClanData> all = ClanManager.getAllClans();
                        if (all.isEmpty()) { adminMsg(player, "No clans.", ChatFormatting.GRAY); return 0; }
                        player.m_213846_(Component.m_237113_("=== All Clans (" + all.size() + ") ===").m_130940_(ChatFormatting.GOLD));
                        for (ClanData c : all) {
                            // Unlike the player list, each line starts with the clan id, which
                            // delete, edit and info need as their argument.
                            player.m_213846_(Component.m_237113_("  [" + c.getClanId() + "] " + c.getClanName() + " [" + c.getClanTag() + "] - " + c.getMemberCount() + " members").m_130940_(ChatFormatting.GRAY));
                        }
                        return 1;
                    }))

                .then(Commands.m_82127_("delete")
                    .then(Commands.m_82129_("clanId", StringArgumentType.word())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        String clanId = StringArgumentType.getString(ctx, "clanId");
                        // forceDeleteClan bypasses ownership and permission checks, and a false
                        // result is reported as the clan not being found.
                        if (ClanManager.forceDeleteClan(clanId)) {
                            adminMsg(player, "Clan " + clanId + " deleted!", ChatFormatting.GREEN);
                            // Sync all players
                            MinecraftServer server = player.m_20194_();
                            if (server != null) {
                                // Every online player is resynced because the deleted clan's
                                // member list is not kept here to pick out just its members.
                                for (ServerPlayer sp : server.m_6846_().m_11314_()) ClanSyncPacket.sendToPlayer(sp);
                            }
                        } else adminMsg(player, "Clan not found!", ChatFormatting.RED);
                        return 1;
                    })))

                .then(Commands.m_82127_("kick")
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                        // forceKickPlayer removes the target from whatever clan they are in, with
                        // no rank check; a false result means they had none.
                        if (ClanManager.forceKickPlayer(target.m_20148_())) {
                            adminMsg(player, target.m_7755_().getString() + " removed from their clan!", ChatFormatting.GREEN);
                            target.m_213846_(Component.m_237113_("[Clan] You were removed from your clan by an admin.").m_130940_(ChatFormatting.RED));
                            ClanSyncPacket.sendToPlayer(target);
                        } else adminMsg(player, "Player not in any clan!", ChatFormatting.RED);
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
                                // Name edits pass null in the tag slot and tag edits pass null in
                                // the name slot; neither sends a sync packet afterwards.
                                if (ClanManager.forceEditClan(clanId, newName, null)) {
                                    adminMsg(player, "Clan name changed to '" + newName + "'!", ChatFormatting.GREEN);
                                } else adminMsg(player, "Clan not found!", ChatFormatting.RED);
                                return 1;
                            })))
                        .then(Commands.m_82127_("tag")
                            .then(Commands.m_82129_("newTag", StringArgumentType.word())
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                String clanId = StringArgumentType.getString(ctx, "clanId");
                                String newTag = StringArgumentType.getString(ctx, "newTag");
                                if (ClanManager.forceEditClan(clanId, null, newTag)) {
                                    adminMsg(player, "Clan tag changed!", ChatFormatting.GREEN);
                                } else adminMsg(player, "Clan not found!", ChatFormatting.RED);
                                return 1;
                            })))))

                .then(Commands.m_82127_("info")
                    .then(Commands.m_82129_("clanId", StringArgumentType.word())
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        String clanId = StringArgumentType.getString(ctx, "clanId");
                        ClanData clan = ClanManager.getClanById(clanId);
                        if (clan == null) { adminMsg(player, "Clan not found!", ChatFormatting.RED); return 0; }
                        player.m_213846_(Component.m_237113_("=== [ADMIN] " + clan.getClanName() + " [" + clan.getClanTag() + "] ===").m_130940_(ChatFormatting.GOLD));
                        player.m_213846_(Component.m_237113_("  ID: " + clan.getClanId()).m_130940_(ChatFormatting.GRAY));
                        // The line labelled Owner prints the raw leader id from getLeaderId, not a
                        // player name.
                        player.m_213846_(Component.m_237113_("  Owner: " + clan.getLeaderId()).m_130940_(ChatFormatting.GRAY));
                        player.m_213846_(Component.m_237113_("  Members: " + clan.getMemberCount()).m_130940_(ChatFormatting.GRAY));
                        // This uses the same epoch-millisecond conversion and shared formatter as
                        // the player-facing info command.
                        player.m_213846_(Component.m_237113_("  Created: " + DATE_FMT.format(new Date(clan.getCreatedAt()))).m_130940_(ChatFormatting.GRAY));
                        player.m_213846_(Component.m_237113_("  FF: " + (clan.isFriendlyFire() ? "ON" : "OFF")).m_130940_(ChatFormatting.GRAY));
                        java.util.List<String> adminRules = clan.getRules();
                        if (!adminRules.isEmpty()) {
                            player.m_213846_(Component.m_237113_("  Rules (" + adminRules.size() + "):").m_130940_(ChatFormatting.AQUA));
                            for (int i = 0; i < adminRules.size(); i++) {
                                player.m_213846_(Component.m_237113_("    " + (i + 1) + ". " + adminRules.get(i)).m_130940_(ChatFormatting.GRAY));
                            }
                        }
                        // This territory line has the same content as the player one but is more
                        // compact, with no spaces after the commas.
                        if (clan.hasTerritory()) player.m_213846_(Component.m_237113_("  Territory: " + clan.getTerritoryX() + "," + clan.getTerritoryY() + "," + clan.getTerritoryZ() + " R:" + clan.getTerritoryRadius()).m_130940_(ChatFormatting.GRAY));
                        // Unlike /clan members, this list shows no online status; it uses the same
                        // fallback to the raw rank id when no rank matches.
                        for (ClanMember m : clan.getMembers().values()) {
                            ClanRank rank = clan.getRank(m.getRankId());
                            String rankName = rank != null ? rank.getName() : m.getRankId();
                            player.m_213846_(Component.m_237113_("    " + m.getPlayerName() + " [" + rankName + "]").m_130940_(ChatFormatting.GRAY));
                        }
                        return 1;
                    })))
        );
    }

    /**
     * Sends the invited player two chat lines: first a styled header naming the clan, then a line
     * with the two clickable buttons.
     */
    private static void sendClickableInvite(ServerPlayer target, String clanName, String clanId) {
        MutableComponent header = Component.m_237113_("[Clan] ").m_130940_(ChatFormatting.GOLD)
            .m_7220_(Component.m_237113_("You've been invited to clan '").m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(clanName).m_130940_(ChatFormatting.GOLD))
            .m_7220_(Component.m_237113_("'!").m_130940_(ChatFormatting.YELLOW));
        target.m_213846_(header);

        // Clicking runs "/clan accept <clanId>" as the target, so the id must stay a single token
        // for accept's word() argument to parse it; hovering shows the clan name.
        MutableComponent accept = Component.m_237113_("[ACCEPT]").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GREEN).m_131136_(true).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan accept " + clanId)).m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to join " + clanName))));
        // The decline button mirrors accept with a red style and runs "/clan decline <clanId>", so
        // clicking it has the same effect as typing that command.
        MutableComponent decline = Component.m_237113_("[DECLINE]").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED).m_131136_(true).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan decline " + clanId)).m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to decline"))));

        // The button line repeats the gold prefix and puts a two-space spacer with RESET
        // formatting between the buttons.
        MutableComponent buttons = Component.m_237113_("[Clan] ").m_130940_(ChatFormatting.GOLD)
            .m_7220_(accept)
            .m_7220_(Component.m_237113_("  ").m_130940_(ChatFormatting.RESET))
            .m_7220_(decline);
        target.m_213846_(buttons);
    }

    /**
     * Every player-facing reply goes through this helper, which adds the "[Clan] " prefix and
     * colors the whole line in the given color.
     */
    private static void msg(ServerPlayer player, String text, ChatFormatting color) {
        player.m_213846_(Component.m_237113_("[Clan] " + text).m_130940_(color));
    }

    /**
     * This admin helper works the same way with the "[Clan Admin] " prefix; the /clanadmin
     * handlers use it for short replies, but their multi-line listings are sent directly.
     */
    private static void adminMsg(ServerPlayer player, String text, ChatFormatting color) {
        player.m_213846_(Component.m_237113_("[Clan Admin] " + text).m_130940_(color));
    }
}
