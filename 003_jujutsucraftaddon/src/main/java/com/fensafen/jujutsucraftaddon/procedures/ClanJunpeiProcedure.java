/*
 * Command handler that sets the entity's Clans player variable to the text of the "Junpei" string
 * argument, then syncs the player variables.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

public class ClanJunpeiProcedure {
   public static void execute(CommandContext<CommandSourceStack> arguments, Entity entity) {
      if (entity != null) {
         // The stored clan is whatever text the command argument holds, so no name is checked
         // here.
         String clan = StringArgumentType.getString(arguments, "Junpei");

         entity
            .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(capability -> {
               capability.Clans = clan;
               // Syncing right after the assignment lets the new Clans value leave the server.
               capability.syncPlayerVariables(entity);
            });
      }
   }
}
