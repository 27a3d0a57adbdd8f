/*
 * Registers jjkuVeilAccess, which takes a Player target and passes the level, the command context
 * and the resolved source entity to VeilAcessProcedure.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.VeilAcessProcedure;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuVeilAccessCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("jjkuVeilAccess")
                .then(Commands.m_82129_("Player", EntityArgument.m_91466_())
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

                            VeilAcessProcedure.execute(world,arguments, entity);
                            return 0;
                        })));
    }
}
