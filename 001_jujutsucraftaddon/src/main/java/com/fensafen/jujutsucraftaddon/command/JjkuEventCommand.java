/*
 * Builds the /jjkuevent command tree that lets sources passing the level-2 check start, schedule
 * or end server events through JjkuEventManager, and open the event configuration menu. Each of
 * the four event literals either runs at once with no argument or takes a minutes argument that
 * becomes the delay. Both paths go through scheduleEvent, and a false result is reported as
 * another event already running. The config branch pushes the server config registry to the
 * calling player, and the bare command prints usage plus the current state.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.events.JjkuEventManager;
import com.fensafen.jujutsucraftaddon.network.ServerConfigSyncMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber
public class JjkuEventCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // The requires check sits on the root literal, so it covers every branch below, including
        // end and the bare usage output.
        event.getDispatcher().register(Commands.m_82127_("jjkuevent")
                .requires(s -> s.m_6761_(2))

                // ---------- BOSS EVENT ----------
                .then(Commands.m_82127_("boss")
                        .executes(ctx -> runImmediate(ctx, JjkuEventManager.EventType.BOSS))
                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 60))
                                .executes(ctx -> runDelayed(ctx, JjkuEventManager.EventType.BOSS))
                        )
                )

                // ---------- CULLING GAMES EVENT ----------
                .then(Commands.m_82127_("culling_games")
                        .executes(ctx -> runImmediate(ctx, JjkuEventManager.EventType.CULLING_GAMES))
                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 60))
                                .executes(ctx -> runDelayed(ctx, JjkuEventManager.EventType.CULLING_GAMES))
                        )
                )

                // ---------- CLAN WAR EVENT ----------
                .then(Commands.m_82127_("clan_war")
                        .executes(ctx -> runImmediate(ctx, JjkuEventManager.EventType.CLAN_WAR))
                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 60))
                                .executes(ctx -> runDelayed(ctx, JjkuEventManager.EventType.CLAN_WAR))
                        )
                )

                // ---------- TREASURE HUNT EVENT ----------
                .then(Commands.m_82127_("treasure_hunt")
                        .executes(ctx -> runImmediate(ctx, JjkuEventManager.EventType.TREASURE_HUNT))
                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 60))
                                .executes(ctx -> runDelayed(ctx, JjkuEventManager.EventType.TREASURE_HUNT))
                        )
                )

                // ---------- CONFIGURATION MENU ----------
                .then(Commands.m_82127_("config")
                        .executes(ctx -> openConfig(ctx))
                )

                // ---------- END & HELP ----------
                .then(Commands.m_82127_("end")
                        .executes(ctx -> {
                            // endEvent reports whether anything was running, but the command
                            // returns 1 either way; only the message text and colour tell the two
                            // cases apart.
                            MinecraftServer server = ctx.getSource().m_81377_();
                            boolean ok = JjkuEventManager.endEvent(server);
                            if (!ok) {
                                ctx.getSource().m_243053_(Component.m_237113_("No event is currently running.")
                                        .m_130940_(ChatFormatting.RED));
                            } else {
                                ctx.getSource().m_243053_(Component.m_237113_("✓ Event ended.")
                                        .m_130940_(ChatFormatting.GREEN));
                            }
                            return 1;
                        })
                )

                .executes(ctx -> {
                    // Runs when no subcommand is given.
                    ctx.getSource().m_243053_(Component.m_237113_("Usage: /jjkuevent <boss|culling_games|clan_war|treasure_hunt|config|end> [minutes]")
                            .m_130940_(ChatFormatting.YELLOW));
                    JjkuEventManager.EventType cur = JjkuEventManager.current();
                    // While a countdown is active, the status line shows that instead of cur's
                    // name.
                    String status = JjkuEventManager.isCountdownActive() ? "Countdown active" : cur.name();
                    ctx.getSource().m_243053_(Component.m_237113_("Current: " + status)
                            .m_130940_(ChatFormatting.GRAY));
                    return 1;
                })
        );
    }

    private static int openConfig(CommandContext<CommandSourceStack> ctx) {
        // Only a ServerPlayer can be the packet target, so console and command-block sources get a
        // failure and 0.
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            // Send server config sync message first
            ServerConfigSyncMessage syncMsg = new ServerConfigSyncMessage(ServerConfigRegistry.getAll(), true);
            // The packet carries the result of ServerConfigRegistry.getAll() with the flag true,
            // and goes only to this player.
            JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), syncMsg);
            
            ctx.getSource().m_288197_(() -> Component.m_237113_("§a[JJKUR] Opening event configuration menu..."), false);
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_("§c[JJKUR] This command can only be used by a player!"));
        return 0;
    }

    /**
     * Passes a delay of 0 to scheduleEvent. A false result returns 0 with the "already running"
     * message.
     */
    private static int runImmediate(CommandContext<CommandSourceStack> ctx, JjkuEventManager.EventType type) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        // caller is null for non-player sources and is passed on as is.
        Player caller = getCaller(src);

        boolean ok = JjkuEventManager.scheduleEvent(server, caller, type, 0);
        if (!ok) {
            src.m_243053_(Component.m_237113_("Another event is already running. Use /jjkuevent end first.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        src.m_243053_(Component.m_237113_("✓ " + JjkuEventManager.eventLabel(type) + " started.")
                .m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    private static int runDelayed(CommandContext<CommandSourceStack> ctx, JjkuEventManager.EventType type) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        Player caller = getCaller(src);
        // This value is already bounded to 1–60 by Brigadier. For example, /jjkuevent boss 5 calls
        // scheduleEvent with 5 and reports "scheduled in 5 min."
        int minutes = IntegerArgumentType.getInteger(ctx, "minutes");

        boolean ok = JjkuEventManager.scheduleEvent(server, caller, type, minutes);
        if (!ok) {
            src.m_243053_(Component.m_237113_("Another event is already running. Use /jjkuevent end first.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        src.m_243053_(Component.m_237113_("✓ " + JjkuEventManager.eventLabel(type) + " scheduled in " + minutes + " min.")
                .m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Returns the source entity if it is a Player, else null. Any exception thrown while reading
     * the entity is swallowed and also yields null, so callers never see a throw from here.
     */
    private static Player getCaller(CommandSourceStack src) {
        try {
            return (src.m_81373_() instanceof Player p) ? p : null;
        } catch (Exception e) {
            return null;
        }
    }
}
