/*
 * Caps one attribute of each server player at the end of every player tick, and on login rewrites
 * the three team flags in persistent data from the player's profession. The tick handler takes a
 * MahoragaPerformance timestamp at entry, and its finally block reports it on every return path.
 * The login handler runs at LOWEST priority and queues the resync on the server thread.
 * resyncTeamFlags is public and can be called on its own.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.HeavenlyRestrictionRaceGuard;
import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class PowerLevelGuardEvents {
   public static final double MAX_PLAYER_ATTACK_DAMAGE = 25.0;

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // A real timestamp is taken only when the player exists and its level's m_5776_ is false;
      // otherwise 0L is handed to MahoragaPerformance.event.
      long t = event.player != null && !event.player.m_9236_().m_5776_() ? MahoragaPerformance.start() : 0L;
      try {
         // START-phase calls return here, but the finally block still records them.
         if (event.phase != TickEvent.Phase.END) {
            return;
         }

         if (event.player instanceof ServerPlayer sp) {
            AttributeInstance atk = sp.m_21051_(Attributes.f_22281_);
            if (atk != null) {
               // For example, a configured 18 gives a cap of 25, and a configured 40 gives 40.
               double max = Math.max(MAX_PLAYER_ATTACK_DAMAGE, GameChangeManager.getValue("upgrade.damage_max", MAX_PLAYER_ATTACK_DAMAGE));
               // The cap only lowers the value; values at or below max are left as they are.
               if (atk.m_22115_() > max) {
                  atk.m_22100_(max);
               }
               return;
            }
            return;
         }
      } finally {
         MahoragaPerformance.event("PowerLevelGuardEvents", t);
      }
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof ServerPlayer sp) {
         MinecraftServer server = sp.m_20194_();
         if (server != null) {
            server.execute(() -> {
               // The queued task runs later, so it checks m_213877_ again in case the player was
               // removed in the meantime.
               if (sp != null && !sp.m_213877_()) {
                  resyncTeamFlags(sp);
               }
            });
         } else {
            // With no server available, the resync runs at once on the current thread.
            resyncTeamFlags(sp);
         }
      }
   }

   /**
    * All three flags are cleared first, so the profession branch below leaves one or two set,
    * never stale ones from a previous state. Players who pass isHeavenlyRestricted skip that
    * branch and get the fallback instead.
    */
   public static void resyncTeamFlags(ServerPlayer sp) {
      sp.getPersistentData().m_128379_("JujutsuSorcerer", false);
      sp.getPersistentData().m_128379_("CurseUser", false);
      sp.getPersistentData().m_128379_("CursedSpirit", false);

      if (HeavenlyRestrictionRaceGuard.isHeavenlyRestricted(sp)) {
         HeavenlyRestrictionRaceGuard.setSorcererFallback(sp);
         return;
      }

      // If the capability is absent, a freshly built PlayerVariables supplies the default
      // PlayerProfession.
      double prof = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerProfession;
      // The comparisons are exact double matches: -2 sets CursedSpirit and CurseUser, -1 sets
      // CursedSpirit, 1 sets CurseUser, and any other value, including 0, sets JujutsuSorcerer.
      if (prof == -2.0) {
         sp.getPersistentData().m_128379_("CursedSpirit", true);
         sp.getPersistentData().m_128379_("CurseUser", true);
      } else if (prof == -1.0) {
         sp.getPersistentData().m_128379_("CursedSpirit", true);
      } else if (prof == 1.0) {
         sp.getPersistentData().m_128379_("CurseUser", true);
      } else {
         sp.getPersistentData().m_128379_("JujutsuSorcerer", true);
      }
   }
}
