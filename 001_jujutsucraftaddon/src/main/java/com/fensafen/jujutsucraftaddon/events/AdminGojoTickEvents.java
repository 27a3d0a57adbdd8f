/*
 * Runs on every server player tick. The Admin Gojo state manager is ticked for each player. The
 * active curse technique is read from the player's capability, and a player holding ADMIN_GOJO_CT
 * either has it removed for lacking permission or is run through AdminGojoTickProcedure. For any
 * other technique, leftover canonical state is cleared. The manager is shut down when the server
 * stops.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.command.AdminGojoCommand;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoCanonicalAbilitiesProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoTickProcedure;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoPermissions;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives {@link AdminGojoTickProcedure} once per server tick for any player
 * who has the Admin Gojo curse technique equipped (CT id 777).
 *
 * Also clears leftover canonical state when CT is not 777, ticks the Admin Gojo state
 * manager and shuts it down when the server stops.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class AdminGojoTickEvents {

  @SubscribeEvent
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    try {
      handlePlayerTick(event);
    } catch (Throwable t) {
      // Any Throwable is logged and swallowed so one player's failure does not escape the event
      // handler.
      JujutsucraftaddonMod.LOGGER.error("JJKUR handler AdminGojoTickEvents.onPlayerTick failed (crash prevented)", t);
    }
  }

  @SubscribeEvent
  public static void onServerStopping(ServerStoppingEvent event) {
    AdminGojoStateManager.shutdown(event.getServer());
  }

  private static void handlePlayerTick(TickEvent.PlayerTickEvent event) {
    // Only the END phase passes, so the work runs once per tick rather than twice.
    if (event.phase != TickEvent.Phase.END)
      return;
    if (event.player.m_9236_().m_5776_())
      return;
    if (!(event.player instanceof ServerPlayer player))
      return;
    // The manager ticks for every server player, before and regardless of the technique check.
    AdminGojoStateManager.tick(player);

    double ct = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
        .map(vars -> {
          // Reads the second slot when SecondTechnique is set, otherwise the first. A missing
          // capability yields 0.0.
          return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        }).orElse(0.0);

    // The double is truncated to int before comparison, so 777.0 matches an ADMIN_GOJO_CT of 777.
    if ((int) ct == AdminGojoCommand.ADMIN_GOJO_CT) {
      // Players without permission lose the technique instead of being ticked.
      if (!AdminGojoPermissions.canUse(player)) {
        // Only the slot currently in use is zeroed, then synced, and the tick procedure is skipped
        // for that tick.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
          if (vars.SecondTechnique)
            vars.PlayerCurseTechnique2 = 0;
          else
            vars.PlayerCurseTechnique = 0;
          vars.syncPlayerVariables(player);
        });
        return;
      }
      AdminGojoTickProcedure.execute(
          player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
    } else if (AdminGojoCanonicalAbilitiesProcedure.hasCanonicalState(player)) {
      AdminGojoCanonicalAbilitiesProcedure.clearCanonicalState(player);
    }
  }
}
