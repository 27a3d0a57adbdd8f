package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.abilities.EarthWallAbility;
import com.fensafen.jujutsucraftaddon.abilities.FireBlastAbility;
import com.fensafen.jujutsucraftaddon.abilities.WaterSurgeAbility;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.RebirthQuestConfig;
import com.fensafen.jujutsucraftaddon.util.WoodDomainTechnique;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class ServerConfigLifecycleHandler {

   @SubscribeEvent
   public static void onServerStarted(ServerStartedEvent event) {
      JujutsucraftaddonMod.LOGGER.info("[JJKUR] Loading server configuration...");
      // Gamerule sync runs after the file load, so bridged values are applied on top of what the
      // file held.
      ServerConfigRegistry.load();
      // Apply any values that still live in the GameRules bridge.
      ServerConfigRegistry.syncFromGameRules();

      // Load external quest configurations
      RebirthQuestConfig.load();

      // Protected region config
      ProtectedRegionRegistry.load();

      // Paired with onServerStop, so the audit log is opened only after every config has loaded.
      JjkuAuditLog.onServerStart();
   }

   @SubscribeEvent
   public static void onServerStopping(ServerStoppingEvent event) {
      JujutsucraftaddonMod.LOGGER.info("[JJKUR] Saving server configuration...");
      // Sync happens before save, so current gamerule values are what gets written.
      ServerConfigRegistry.syncFromGameRules();
      ServerConfigRegistry.save();
      JjkuAuditLog.onServerStop();
   }

   /**
    * Copy the overworld's mirrored gamerule values into every other dimension
    * as it loads.
    */
   @SubscribeEvent
   public static void onLevelLoad(net.minecraftforge.event.level.LevelEvent.Load event) {
      // Client levels are skipped. Only server levels carry the mirrored rules.
      if (!(event.getLevel() instanceof ServerLevel sl)) return;
      ServerConfigRegistry.copyMirroredRulesFromOverworld(sl);
   }

   @SubscribeEvent
   public static void onLevelUnload(LevelEvent.Unload event) {
      if (!(event.getLevel() instanceof ServerLevel sl)) return;
      // Drop per-level state held by techniques and event handlers.
      EarthWallAbility.forgetLevel(sl);
      FireBlastAbility.forgetLevel(sl);
      WaterSurgeAbility.forgetLevel(sl);
      WoodDomainTechnique.forgetLevel(sl);
      BlackHoleLifecycleEvents.forgetLevel(sl);
      ShikigamiDupeFixEvents.forgetLevel(sl);
   }

   /**
    * Server-tick periodic scanner. Runs once a second to see
    * whether any mirrored gamerule value changed and, if so,
    * syncs the WorldVariables.
    */
   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      // The event fires at both START and END. Filtering to END makes the body run once per tick.
      if (event.phase != TickEvent.Phase.END) return;
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      if (server == null) return;
      // The audit log ticks every tick, ahead of the once-per-second gate below.
      JjkuAuditLog.onServerTick();
      // WorldVariables lives on the overworld; only refresh once per second.
      if ((server.m_129921_() % 20) != 0) return;
      // Only ticks divisible by 20 reach here: 0, 20, 40 and so on, once a second at 20 TPS.
      ServerLevel overworld = server.m_129783_();
      if (overworld == null) return;
      JujutsucraftaddonModVariables.WorldVariables wv = JujutsucraftaddonModVariables.WorldVariables.get(overworld);
      // Data is sent only when a mirrored value changed, not every second.
      if (wv.refreshGameRuleMirrors(overworld)) {
         wv.syncData(overworld);
      }
   }
}
