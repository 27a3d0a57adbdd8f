/*
 * Registers an operator-gated /jjkuentities command that, when run by a server player, sends that
 * player an OpenEntityViewerMessage through the mod's packet handler and confirms in chat. Any
 * other source gets a failure message and a 0 result.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.OpenEntityViewerMessage;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber
public class JjkuEntitiesCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // The requires predicate with 2 is checked before execution, so sources that fail it never
        // reach openViewer.
        event.getDispatcher().register(Commands.m_82127_("jjkuentities")
            .requires(s -> s.m_6761_(2))
            .executes(JjkuEntitiesCommand::openViewer));
    }

    private static int openViewer(CommandContext<CommandSourceStack> ctx) {
        // The pattern match filters out console and command-block sources and also binds the
        // player used as the packet target. It returns 1 on success and 0 otherwise.
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new OpenEntityViewerMessage());
            ctx.getSource().m_288197_(() -> Component.m_237113_("§a[JJKUR] Opening entity viewer..."), false);
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_("§c[JJKUR] This command can only be used by a player!"));
        return 0;
    }
}
