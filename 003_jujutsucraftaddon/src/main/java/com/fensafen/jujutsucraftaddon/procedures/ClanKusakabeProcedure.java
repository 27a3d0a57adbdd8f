/*
 * Command handler that sets the Clans player variable of the entity named by the "Player" argument
 * to the fixed name "Kusakabe". The argument is resolved first to find the target, and again
 * inside the capability callback to find the entity to sync, so both lookups must name the same
 * entity.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

public class ClanKusakabeProcedure {
   public static void execute(CommandContext<CommandSourceStack> arguments) {
      String clanName = "Kusakabe";
      // The anonymous object wraps the checked CommandSyntaxException, so a bad selector prints a
      // stack trace and yields null.
      Entity entity = new Object() {
         public Entity getEntity() {
            try {
               return EntityArgument.m_91452_(arguments, "Player");
            } catch (CommandSyntaxException e) {
               e.printStackTrace();
               return null;
            }
         }
      }
         .getEntity();
      // A null target ends the command before any variable is touched.
      if (entity == null) {
         return;
      }
      entity
         .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .ifPresent(capability -> {
            capability.Clans = clanName;
            // Resolves "Player" a second time as the target of the sync.
            capability.syncPlayerVariables(new Object() {
               public Entity getEntity() {
                  try {
                     return EntityArgument.m_91452_(arguments, "Player");
                  } catch (CommandSyntaxException e) {
                     e.printStackTrace();
                     return null;
                  }
               }
            }.getEntity());
         });
   }
}
