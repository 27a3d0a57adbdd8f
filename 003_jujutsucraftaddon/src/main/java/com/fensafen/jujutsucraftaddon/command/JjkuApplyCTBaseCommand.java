/*
 * Registers the jjkuApplyCTBase command, which needs permission level 2 and takes a BaseCE double
 * and then a Player selector. On execution the whole command context goes to
 * ApplyCtBaseProfileProcedure.execute, which reads the arguments itself, and the command reports 1
 * whatever the procedure does.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.procedures.ApplyCtBaseProfileProcedure;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuApplyCTBaseCommand {
   @SubscribeEvent
   public static void registerCommand(RegisterCommandsEvent event) {
      event.getDispatcher()
         .register(
            Commands.m_82127_("jjkuApplyCTBase")
               .requires(s -> s.m_6761_(2))
               .then(
                  Commands.m_82129_("BaseCE", DoubleArgumentType.doubleArg(0.0))
                     .then(
                        Commands.m_82129_("Player", EntityArgument.m_91466_())
                           .executes(arguments -> {
                              ApplyCtBaseProfileProcedure.execute(arguments);
                              return 1;
                           })
                     )
               )
         );
   }
}
