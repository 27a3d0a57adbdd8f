/*
 * Registers jjkuTeamJoin, whose root sets no requires check, unlike the other commands here. It
 * takes the rest of the input as the team name and passes the level, the full command context and
 * an entity to JoinTeamProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.JoinTeamProcedure;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuTeamJoinCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("jjkuTeamJoin")
                        .then(Commands.m_82129_("teamName", Objects.requireNonNull(StringArgumentType.greedyString())).executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();
                            Entity entity = arguments.getSource().m_81373_();
                            // When the source has no entity and the level is a ServerLevel, a
                            // Forge fake player stands in; otherwise entity may stay null.
                            if (entity == null && world instanceof ServerLevel serverLevel)
                                entity = FakePlayerFactory.getMinecraft(serverLevel);
                            // The whole context is passed on so that the procedure reads teamName
                            // itself.
                            JoinTeamProcedure.execute(world, arguments, entity);
                            return 1;
                        }))
        );
    }
}
