/*
 * Registers the operator-only /jjkuchangeplayerstats command with an optional player argument and
 * hands the calling player, plus the target or null when none is given, to AdminPlayerStats.open.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.util.admin.AdminPlayerStats;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuChangePlayerStatsCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("jjkuchangeplayerstats")
                        .requires(s -> s.hasPermission(2))
                        .executes(ctx -> open(ctx.getSource(), null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> open(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"))))
        );
    }

    /**
     * Only a player source can run this; the console or a command block gets a failure message and
     * 0, so the command counts as failed and AdminPlayerStats.open is never reached for them.
     */
    private static int open(CommandSourceStack source, @Nullable ServerPlayer target) {
        if (!(source.getEntity() instanceof ServerPlayer admin)) {
            source.sendFailure(Component.literal("§c[JJKU] This command can only be used by a player."));
            return 0;
        }
        AdminPlayerStats.open(admin, target);
        return 1;
    }
}
