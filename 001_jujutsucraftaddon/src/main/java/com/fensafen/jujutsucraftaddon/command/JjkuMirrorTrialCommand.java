/*
 * Registers /jjkuMirrorTrial for sources passing the level-2 check. The bare command asks
 * SpawnMirrorCloneProcedure to spawn a MirrorCloneEntity for the calling player, and the stop
 * subcommand asks it to remove that player's clones. Both paths reject non-player sources before
 * touching the level, and both act in the source's own level.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.entity.MirrorCloneEntity;
import com.fensafen.jujutsucraftaddon.procedures.SpawnMirrorCloneProcedure;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuMirrorTrialCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("jjkuMirrorTrial")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> start(context.getSource()))
                        .then(Commands.m_82127_("stop")
                                .executes(context -> stop(context.getSource())))
        );
    }

    private static int start(CommandSourceStack source) {
        // Console and command blocks have no ServerPlayer, so they get a failure and 0 before any
        // spawn is attempted.
        ServerPlayer player = source.m_81373_() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (player == null) {
            source.m_81352_(Component.m_237113_("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = source.m_81372_();
        MirrorCloneEntity clone = SpawnMirrorCloneProcedure.spawn(level, player);
        // A null result from spawn is reported as a failure with result 0.
        if (clone == null) {
            source.m_81352_(Component.m_237113_("Could not summon your mirror."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Know Thyself: your mirror has stepped out."), false);
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        ServerPlayer player = source.m_81373_() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (player == null) {
            source.m_81352_(Component.m_237113_("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = source.m_81372_();
        int removed = SpawnMirrorCloneProcedure.removeClones(level, player);
        source.m_288197_(() -> Component.m_237113_("Removed " + removed + " mirror(s)."), false);
        // The command result is the removal count. A stop with no clones present therefore returns
        // 0 while still showing "Removed 0 mirror(s)."
        return removed;
    }
}
