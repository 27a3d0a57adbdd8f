package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.BalanceDebug;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Toggles per-player combat balance debug. When ON, the player's casts and hits
 * are logged to their chat.
 *
 * <p><b>Usage:</b> {@code /jjkudebugbalance on|off|(no arg = show status)}
 */
@Mod.EventBusSubscriber
public class JjkuDebugBalanceCommand {

    /**
     * With no argument the command reports the status. on and off set the flag explicitly rather
     * than toggling it.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkudebugbalance")
                .requires(s -> s.m_6761_(2))
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("on")
                    .executes(ctx -> set(ctx.getSource(), true)))
                .then(Commands.m_82127_("off")
                    .executes(ctx -> set(ctx.getSource(), false))));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Catch + log so a failure here never propagates out of the event handler.
        try {
            // Free the player's flag on disconnect so a stale ON state
            // never persists for someone who only used the command once.
            BalanceDebug.set(event.getEntity().m_20148_(), false);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler JjkuDebugBalanceCommand.onLogout failed (crash prevented)", t);
        }
    }

    /**
     * Only a player source can run this; the console gets an error and result 0. The flag is keyed
     * by the player's UUID, the same key onLogout clears.
     */
    private static int set(CommandSourceStack src, boolean on) {
        if (!(src.m_81373_() instanceof ServerPlayer p)) {
            src.m_81352_(Component.m_237113_("§cThis command can only be used by a player."));
            return 0;
        }
        BalanceDebug.set(p.m_20148_(), on);
        src.m_288197_(() -> Component.m_237113_(on
            ? "§a[JJKUR] Balance debug ON — your next casts and hits will be logged to chat."
            : "§e[JJKUR] Balance debug OFF."), false);
        return 1;
    }

    /**
     * This only reads the flag. It uses the same player-only guard as set, so a console call
     * returns 0.
     */
    private static int status(CommandSourceStack src) {
        if (!(src.m_81373_() instanceof ServerPlayer p)) {
            src.m_81352_(Component.m_237113_("§cThis command can only be used by a player."));
            return 0;
        }
        boolean on = BalanceDebug.isOn(p.m_20148_());
        src.m_288197_(() -> Component.m_237113_("§7[JJKUR] Balance debug is currently "
            + (on ? "§aON" : "§cOFF") + "§7. Use /jjkudebugbalance on|off."), false);
        return 1;
    }
}
