/*
 * Registers jjkuserverchange, which moves server settings between ServerConfigRegistry, the
 * world's game rules, the config file on disk and clients. The bare command pulls current
 * game-rule values into the registry and sends a snapshot of all entries to the requesting player
 * in a ServerConfigSyncMessage. reload and reset push registry values into the game rules and
 * refresh the world-variable mirrors. save only writes to disk. normalize rewrites one rate
 * category and saves it, without applying it to game rules or refreshing mirrors.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.ServerConfigSyncMessage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkuServerChangeCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher()
                .register(
                        Commands.m_82127_("jjkuserverchange")
                                .requires(s -> s.m_6761_(2))
                                .executes(ctx -> {
                                    // Only a ServerPlayer sender can receive the snapshot packet;
                                    // any other sender gets an error and result 0.
                                    Entity sender = ctx.getSource().m_81373_();
                                    if (sender instanceof ServerPlayer player) {
                                        // Called before getAll() so that whatever
                                        // syncFromGameRules pulls into the registry is included in
                                        // the snapshot sent.
                                        ServerConfigRegistry.syncFromGameRules();
                                        ServerConfigSyncMessage syncMsg = new ServerConfigSyncMessage(
                                                ServerConfigRegistry.getAll());
                                        // PacketDistributor.PLAYER targets this single player's
                                        // connection, so other players receive nothing.
                                        JujutsucraftaddonMod.PACKET_HANDLER.send(
                                                net.minecraftforge.network.PacketDistributor.PLAYER
                                                        .with(() -> player),
                                                syncMsg);
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                "§a[JJKUR] Opening server configuration menu..."), false);
                                        return 1;
                                    } else {
                                        ctx.getSource().m_81352_(Component.m_237113_(
                                                "§c[JJKUR] This command can only be used by a player!"));
                                        return 0;
                                    }
                                })
                                .then(Commands.m_82127_("reload")
                                        .executes(ctx -> {
                                            // The order matters: the disk values must be loaded
                                            // before applyToGameRules pushes them into the world,
                                            // and the mirrors are refreshed last so they read the
                                            // updated state.
                                            ServerConfigRegistry.load();
                                            ServerConfigRegistry.applyToGameRules();
                                            JujutsucraftaddonModVariables.WorldVariables.refreshAllMirrors(
                                                    ctx.getSource().m_81377_());
                                            ctx.getSource().m_288197_(
                                                    () -> Component.m_237113_(
                                                            "§a[JJKUR] Server config reloaded from disk and applied to the world."),
                                                    true);
                                            return 1;
                                        }))
                                .then(Commands.m_82127_("reset")
                                        .executes(ctx -> {
                                            // Saving right after the reset writes the defaults to
                                            // disk, so a later reload loads the defaults instead
                                            // of bringing back the old values.
                                            ServerConfigRegistry.resetToDefaults();
                                            ServerConfigRegistry.save();
                                            ServerConfigRegistry.applyToGameRules();
                                            JujutsucraftaddonModVariables.WorldVariables.refreshAllMirrors(
                                                    ctx.getSource().m_81377_());
                                            ctx.getSource().m_288197_(
                                                    () -> Component
                                                            .m_237113_("§c[JJKUR] All config values reset to defaults!"),
                                                    true);
                                            return 1;
                                        }))
                                .then(Commands.m_82127_("save")
                                        .executes(ctx -> {
                                            // Persists the registry as it is; game rules and
                                            // mirrors are left untouched.
                                            ServerConfigRegistry.save();
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "§a[JJKUR] Server config saved to disk."), true);
                                            return 1;
                                        }))
                                .then(Commands.m_82127_("normalize")
                                        .then(Commands.m_82127_("ct")
                                                .executes(ctx -> {
                                                    // normalizeRateCategoryIntoMap fills this map with
                                                    // the rewritten entries for the named category and
                                                    // returns a count that is echoed to the source. The
                                                    // LinkedHashMap keeps the entries in the order they
                                                    // were added when they are applied.
                                                    Map<String, Object> edited = new LinkedHashMap<>();
                                                    int count = ServerConfigRegistry
                                                            .normalizeRateCategoryIntoMap("CT Roll Rates",
                                                                    edited);
                                                    for (Map.Entry<String, Object> entry : edited
                                                            .entrySet()) {
                                                        // Each edited value is written back through set()
                                                        // one entry at a time before a single save persists
                                                        // them all.
                                                        ServerConfigRegistry.set(entry.getKey(),
                                                                entry.getValue());
                                                    }
                                                    ServerConfigRegistry.save();
                                                    ctx.getSource().m_288197_(() -> Component
                                                            .m_237113_("§a[JJKUR] Normalized "
                                                                    + count
                                                                    + " CT rates to sum 100%"),
                                                            true);
                                                    return 1;
                                                }))
                                        .then(Commands.m_82127_("clan")
                                                .executes(ctx -> {
                                                    // The same flow as the ct branch, applied to the
                                                    // "Clan Rates" category instead.
                                                    Map<String, Object> edited = new LinkedHashMap<>();
                                                    int count = ServerConfigRegistry
                                                            .normalizeRateCategoryIntoMap("Clan Rates",
                                                                    edited);
                                                    for (Map.Entry<String, Object> entry : edited
                                                            .entrySet()) {
                                                        ServerConfigRegistry.set(entry.getKey(),
                                                                entry.getValue());
                                                    }
                                                    // As with ct, the changes are saved to disk but not
                                                    // applied to game rules or mirrors here.
                                                    ServerConfigRegistry.save();
                                                    ctx.getSource().m_288197_(() -> Component
                                                            .m_237113_("§a[JJKUR] Normalized "
                                                                    + count
                                                                    + " Clan rates to sum 100%"),
                                                            true);
                                                    return 1;
                                                })))
                );
    }
}
