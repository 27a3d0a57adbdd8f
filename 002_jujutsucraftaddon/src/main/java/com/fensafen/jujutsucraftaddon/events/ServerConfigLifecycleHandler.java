package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.RebirthQuestConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Handles server config lifecycle:
 * - Loads server config on server start
 * - Saves server config on server stop
 * - Applies game rules to the world
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class ServerConfigLifecycleHandler {

    /**
     * Called when the server has started and the world is loaded.
     * Loads config from disk and applies values to game rules.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        JujutsucraftaddonMod.LOGGER.info("[JJKUR] Loading server configuration...");

        // Config must load before it is applied to game rules. The rebirth quest and region data
        // load after.
        ServerConfigRegistry.load();
        ServerConfigRegistry.applyToGameRules();
        RebirthQuestConfig.load();
        ProtectedRegionRegistry.load();
    }

    /**
     * Called when the server is stopping.
     * Syncs game rules back to config and saves to disk.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        JujutsucraftaddonMod.LOGGER.info("[JJKUR] Saving server configuration...");
        // Game rules are read back before saving, so values changed in-game are kept on disk.
        ServerConfigRegistry.syncFromGameRules();
        ServerConfigRegistry.save();
    }

    /**
     * Periodically refresh WorldVariables mirrors from gamerules.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so this runs once per server tick.
        if (event.phase != TickEvent.Phase.END)
            return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null)
            return;

        // Run every 20 ticks
        if (server.m_129921_() % 20 != 0)
            return;

        ServerLevel overworld = server.m_129783_();
        if (overworld == null)
            return;

        JujutsucraftaddonModVariables.WorldVariables worldVars = JujutsucraftaddonModVariables.WorldVariables.get(overworld);
        // A sync is sent only when the refresh reports a change, not on every 20-tick pass.
        if (worldVars.refreshGameRuleMirrors(overworld)) {
            worldVars.syncData(overworld);
        }
    }
}
