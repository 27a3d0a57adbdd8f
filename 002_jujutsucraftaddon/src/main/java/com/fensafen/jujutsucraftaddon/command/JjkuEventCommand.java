/*
 * Adds the permission-level-2 command jjkuevent, which starts, schedules or ends server events
 * through JjkuEventManager. Each of the four event literals runs runImmediate when given alone and
 * runDelayed when followed by a minutes value. Both ask the manager to schedule the event and turn
 * its boolean answer into a red or green chat reply and a result of 0 or 1. The end literal does
 * the same with endEvent, and the bare command prints usage plus the manager's current state.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.events.JjkuEventManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuEventCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // The argument type limits minutes to 1..60, so runDelayed never gets 0 or more than 60;
        // only runImmediate passes a delay of 0.
        event.getDispatcher().register(
            Commands.m_82127_("jjkuevent")
                .requires(s -> s.m_6761_(2))
                // /jjkuevent boss [minutes]
                .then(Commands.m_82127_("boss")
                    .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 60))
                        .executes(ctx -> runDelayed(ctx, JjkuEventManager.EventType.BOSS)))
                    .executes(ctx -> runImmediate(ctx, JjkuEventManager.EventType.BOSS)))
                // /jjkuevent culling_games [minutes]
                .then(Commands.m_82127_("culling_games")
                    .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 60))
                        .executes(ctx -> runDelayed(ctx, JjkuEventManager.EventType.CULLING_GAMES)))
                    .executes(ctx -> runImmediate(ctx, JjkuEventManager.EventType.CULLING_GAMES)))
                // /jjkuevent clan_war [minutes]
                .then(Commands.m_82127_("clan_war")
                    .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 60))
                        .executes(ctx -> runDelayed(ctx, JjkuEventManager.EventType.CLAN_WAR)))
                    .executes(ctx -> runImmediate(ctx, JjkuEventManager.EventType.CLAN_WAR)))
                // /jjkuevent treasure_hunt [minutes]
                .then(Commands.m_82127_("treasure_hunt")
                    .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 60))
                        .executes(ctx -> runDelayed(ctx, JjkuEventManager.EventType.TREASURE_HUNT)))
                    .executes(ctx -> runImmediate(ctx, JjkuEventManager.EventType.TREASURE_HUNT)))
                // /jjkuevent end
                .then(Commands.m_82127_("end")
                    .executes(ctx -> {
                        MinecraftServer server = ctx.getSource().m_81377_();
                        // A false reply is reported as no running event and returns 0, so a failed
                        // end has a different result from a successful one.
                        boolean ok = JjkuEventManager.endEvent(server);
                        if (!ok) {
                            ctx.getSource().m_243053_(
                                Component.m_237113_("No event is currently running.")
                                         .m_130940_(ChatFormatting.RED));
                            return 0;
                        }
                        ctx.getSource().m_243053_(
                            Component.m_237113_("\u2713 Event ended.")
                                     .m_130940_(ChatFormatting.GREEN));
                        return 1;
                    }))
                // /jjkuevent  (no args = help)
                .executes(ctx -> {
                    // Status reads "Countdown active" while a countdown runs; only otherwise does
                    // it show the name of the current event type.
                    ctx.getSource().m_243053_(
                        Component.m_237113_("Usage: /jjkuevent <boss|culling_games|clan_war|treasure_hunt|end> [minutes]")
                                 .m_130940_(ChatFormatting.YELLOW));
                    JjkuEventManager.EventType cur = JjkuEventManager.current();
                    String status = JjkuEventManager.isCountdownActive() ? "Countdown active" : cur.name();
                    ctx.getSource().m_243053_(
                        Component.m_237113_("Current: " + status)
                                 .m_130940_(ChatFormatting.GRAY));
                    return 1;
                })
        );
    }

    private static int runImmediate(CommandContext<CommandSourceStack> ctx,
                                     JjkuEventManager.EventType type) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        Player caller = getCaller(src);
        // A delay of 0 asks the manager to start at once. A false reply means the manager refused,
        // which is reported as another event already running.
        boolean ok = JjkuEventManager.scheduleEvent(server, caller, type, 0);
        if (!ok) {
            src.m_243053_(Component.m_237113_("Another event is already running. Use /jjkuevent end first.")
                          .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // The chat label comes from the manager's eventLabel, not from the literal typed in the
        // command.
        src.m_243053_(Component.m_237113_("\u2713 " + JjkuEventManager.eventLabel(type) + " started.")
                      .m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    private static int runDelayed(CommandContext<CommandSourceStack> ctx,
                                   JjkuEventManager.EventType type) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        Player caller = getCaller(src);
        // The parser has already checked this int against 1..60, and it is passed on unchanged as
        // the delay.
        int minutes = IntegerArgumentType.getInteger(ctx, "minutes");
        boolean ok = JjkuEventManager.scheduleEvent(server, caller, type, minutes);
        if (!ok) {
            src.m_243053_(Component.m_237113_("Another event is already running. Use /jjkuevent end first.")
                          .m_130940_(ChatFormatting.RED));
            return 0;
        }
        src.m_243053_(Component.m_237113_("\u2713 " + JjkuEventManager.eventLabel(type)
                                        + " scheduled in " + minutes + " min.")
                      .m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Returns the source's entity only when it is a Player. Console and other non-player sources,
     * or any exception while reading the entity, give null, which is passed to the manager as the
     * caller.
     */
    private static Player getCaller(CommandSourceStack src) {
        try {
            return (src.m_81373_() instanceof Player p) ? p : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
