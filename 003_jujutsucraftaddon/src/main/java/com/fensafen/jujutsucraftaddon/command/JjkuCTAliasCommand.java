/*
 * Adds a lowercase jjkuct root that redirects to an existing jjkuCT node, with its own
 * permission-level-2 check. If no jjkuCT child is on the dispatcher root when this handler runs,
 * no alias is registered.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuCTAliasCommand {
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void registerCommand(RegisterCommandsEvent event) {
      // Runs last so the primary command is already registered, then redirects the lowercase alias to it.
      CommandNode<CommandSourceStack> primary = event.getDispatcher().getRoot().getChild("jjkuCT");
      if (primary != null) {
         event.getDispatcher()
            .register(
               Commands.m_82127_("jjkuct").requires(s -> s.m_6761_(2))
                  .redirect(primary)
            );
      }
   }
}
