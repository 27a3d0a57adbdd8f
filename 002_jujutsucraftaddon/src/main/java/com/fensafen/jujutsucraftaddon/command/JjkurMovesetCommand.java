/*
 * Registers an operator command that takes a moveset number, then a player, writes the number's
 * whole part into the player's addon Moveset variable and syncs it to the client. The same
 * truncated number is echoed to the target in chat and to the command source as feedback.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moveset selector command.
 * /jjkurMoveset <number> <player> - Sets the player's moveset
 */
@Mod.EventBusSubscriber
public class JjkurMovesetCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("jjkurMoveset")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("moveset", Objects.requireNonNull(com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg()))
                                .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            // The argument accepts any double with no bounds, and
                                            // only its whole part is stored.
                                            double moveset = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(ctx, "moveset");

                                            // If the player has no addon capability, nothing is
                                            // stored, yet the messages below still report the new
                                            // moveset.
                                            target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                                                // Java's double-to-int cast also clamps out-of-range
                                                // input: 1e12 is stored as 2147483647 and -1e12 as
                                                // -2147483648, so no number the argument accepts
                                                // makes the cast fail.
                                                cap.Moveset = (int) moveset;
                                                cap.syncPlayerVariables(target);
                                            });

                                            // The cast truncates toward zero, matching the stored
                                            // value: 2.7 is stored and shown as 2.
                                            target.m_5661_(Component.m_237113_("§6Moveset set to: §f" + (int) moveset), false);
                                            // The true flag also shares this feedback with other
                                            // operators.
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Set moveset to " + (int) moveset + " for " + target.m_7755_().getString()), true);
                                            return 1;
                                        })))
        );
    }
}
