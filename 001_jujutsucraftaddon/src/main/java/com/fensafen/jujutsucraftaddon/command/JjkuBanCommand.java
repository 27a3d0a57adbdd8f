/*
 * Registers the operator-only /jjkuban command (permission 2), which bans one or more game
 * profiles for a number of minutes with a free-text reason. Each profile is written to the
 * server's BanRegistry with an expiry time and the issuer's UUID, and any of them that is online
 * is disconnected with the reason. The command returns how many profiles were banned and
 * broadcasts a summary to operators.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.moderation.BanRegistry;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuBanCommand {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.literal("jjkuban")
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", GameProfileArgument.gameProfile())
                    .then(Commands.argument("minutes", IntegerArgumentType.integer(0))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                Collection<GameProfile> profiles =
                                        GameProfileArgument.getGameProfiles(ctx, "target");
                                int minutes = IntegerArgumentType.getInteger(ctx, "minutes");
                                String reason = StringArgumentType.getString(ctx, "reason");
                                BanRegistry reg = BanRegistry.get(ctx.getSource().getServer());
                                // Expiry is in epoch milliseconds; the L makes the multiplication
                                // long, so 60 minutes gives now + 3,600,000 and large minute
                                // counts do not overflow int.
                                long expiresAt = minutes == 0 ? 0
                                        : System.currentTimeMillis() + minutes * 60_000L;
                                Entity issuerEntity = ctx.getSource().getEntity();
                                // The issuer is null when the command comes from the console or
                                // another source with no entity.
                                UUID issuer = issuerEntity != null
                                        ? issuerEntity.getUUID() : null;
                                int count = 0;
                                for (GameProfile p : profiles) {
                                    reg.ban(p.getId(), reason, expiresAt, issuer);
                                    // Offline profiles are still stored in the registry; only
                                    // players found online are kicked.
                                    ServerPlayer online = ctx.getSource().getServer()
                                            .getPlayerList().getPlayer(p.getId());
                                    if (online != null) {
                                        online.connection.disconnect(
                                                Component.literal(
                                                        "§cBanned: " + reason + "\n"
                                                        + (minutes == 0 ? "§7(permanent)"
                                                                : "§7(expires in "
                                                                + minutes + " min)")));
                                    }
                                    count++;
                                }
                                final int finalCount = count;
                                // The count is copied into a final local for the lambda; true
                                // broadcasts the message to other operators as well.
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                        "§cBanned " + finalCount + " player(s) — "
                                        + (minutes == 0 ? "permanent"
                                                : minutes + " min"))
                                        .withStyle(ChatFormatting.GOLD), true);
                                return finalCount;
                            })))));
    }
}
