/*
 * Command handler that turns the player named by the "Player" argument into the "Sung" clan. It
 * runs in a fixed order: it sets Clans, then sets Shadow and ShadowName to empty strings, and
 * syncs the player variables after each of the three writes. Last, it gives the player one
 * SWORD_JIN_WOO and one SWORD_JIN_WOO_TWO. Each step resolves the argument on its own, so the
 * steps share no entity reference, only the command context.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.items.ItemHandlerHelper;

public class ClanSungProcedure {
   public static void execute(CommandContext<CommandSourceStack> arguments) {
      String clanName = "Sung";
      try {
         // The resolved entity is thrown away, and this call serves only as an early check that
         // ends the command on a syntax error.
         EntityArgument.m_91452_(arguments, "Player");
      } catch (CommandSyntaxException e) {
         e.printStackTrace();
         return;
      }
      // The "Player" argument is checked once above, and every step then resolves it again, eight
      // times more. A failed first resolution prints the stack trace and ends the command.
      new Object() {
         public Entity getEntity() {
            try {
               return EntityArgument.m_91452_(arguments, "Player");
            } catch (CommandSyntaxException e) {
               e.printStackTrace();
               return null;
            }
         }
      }
         .getEntity()
         .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .ifPresent(capability -> {
            // The clan name is written first, before the shadow fields are reset.
            capability.Clans = clanName;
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
      String shadow = "";
      new Object() {
         public Entity getEntity() {
            try {
               return EntityArgument.m_91452_(arguments, "Player");
            } catch (CommandSyntaxException e) {
               e.printStackTrace();
               return null;
            }
         }
      }
         .getEntity()
         .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .ifPresent(capability -> {
            // Shadow is set to the empty string in shadow and then synced on its own, so the
            // client receives a separate update for it.
            capability.Shadow = shadow;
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
      String shadowName = "";
      new Object() {
         public Entity getEntity() {
            try {
               return EntityArgument.m_91452_(arguments, "Player");
            } catch (CommandSyntaxException e) {
               e.printStackTrace();
               return null;
            }
         }
      }
         .getEntity()
         .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
         .ifPresent(capability -> {
            // ShadowName gets the same treatment as Shadow: it is set to an empty string and
            // synced separately.
            capability.ShadowName = shadowName;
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
      // The pattern match means only a Player receives the sword, and any other entity type skips
      // the gift silently.
      if (new Object() {
         public Entity getEntity() {
            try {
               return EntityArgument.m_91452_(arguments, "Player");
            } catch (CommandSyntaxException e) {
               e.printStackTrace();
               return null;
            }
         }
      }.getEntity() instanceof Player _player) {
         // Builds a one-item stack from the registered SWORD_JIN_WOO item, copying it and then
         // setting its count to 1.
         ItemStack _setstack = new ItemStack((ItemLike)JujutsucraftaddonModItems.SWORD_JIN_WOO.get()).m_41777_();
         _setstack.m_41764_(1);
         // Forge's giveItemToPlayer puts the stack into the inventory and drops into the world
         // whatever does not fit.
         ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
      }

      // The second sword goes through its own resolution and type check, so it is given even when
      // the first gift's stack was dropped.
      if (new Object() {
         public Entity getEntity() {
            try {
               return EntityArgument.m_91452_(arguments, "Player");
            } catch (CommandSyntaxException e) {
               e.printStackTrace();
               return null;
            }
         }
      }.getEntity() instanceof Player _player) {
         // Same one-item build as the first sword, using SWORD_JIN_WOO_TWO.
         ItemStack _setstack = new ItemStack((ItemLike)JujutsucraftaddonModItems.SWORD_JIN_WOO_TWO.get()).m_41777_();
         _setstack.m_41764_(1);
         ItemHandlerHelper.giveItemToPlayer(_player, _setstack);
      }
   }
}
