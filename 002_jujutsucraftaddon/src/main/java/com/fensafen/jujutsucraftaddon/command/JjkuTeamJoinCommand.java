/*
 * Registers jjkuTeamJoin, which takes one teamName word and passes the level, the command context
 * and the resolved source entity to JoinTeamProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.JoinTeamProcedure;
import com.mojang.brigadier.arguments.StringArgumentType;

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
        // word() reads one unquoted token of letters, digits and the characters _ - . +, so team
        // names with spaces or other symbols are rejected by the parser.
        event.getDispatcher().register(Commands.m_82127_("jjkuTeamJoin")
                .then(Commands.m_82129_("teamName", StringArgumentType.word())
                        .executes(arguments -> {
                            Level world = arguments.getSource().getUnsidedLevel();

                            Entity entity = null;
                            // Prefers the issuing entity; only when there is none, as from the
                            // console, does Forge's fake player for the server level take its
                            // place.
                            if(arguments.getSource().m_81373_() != null)
                                entity = arguments.getSource().m_81373_();
                            else if(world instanceof ServerLevel _servLevel)
                                entity = FakePlayerFactory.getMinecraft(_servLevel);

                            // The team name stays in the context, so the procedure reads teamName
                            // from it.
                            JoinTeamProcedure.execute(world,arguments, entity);
                            return 0;
                        })));
    }
}
