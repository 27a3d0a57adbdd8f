/*
 * Registers the operator-only jjkuserverchange command and its subcommands, which all act on the
 * shared ServerConfigRegistry state. Run bare by a player, it copies every registry value into a
 * ServerConfigSyncMessage and sends it to that player, so their client can open the config screen
 * with current data. The reload, reset and save subcommands move values between memory and disk.
 * The two normalize subcommands rescale one rate category, write the changed keys back into the
 * registry and then save.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.ServerConfigSyncMessage;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Command for server admins to open the Server Configuration menu.
 */
@Mod.EventBusSubscriber
public class JjkuServerChangeCommand {

    /**
     * Runs on Forge's command registration event; the whole tree is built in this one chained
     * expression, so new subcommands must be attached inside it.
     */
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkuserverchange")
                .requires(s -> s.m_6761_(2)) // Requires admin/op level 2
                .executes(ctx -> {
                    // The source entity is null for console and command-block sources, and the
                    // instanceof test below is then false, so null needs no separate check.
                    var entity = ctx.getSource().m_81373_();

                    if (entity instanceof ServerPlayer player) {
                        // Send the current config to the player so the config GUI can open
                        ServerConfigSyncMessage syncMsg = new ServerConfigSyncMessage(
                            ServerConfigRegistry.getAll()
                        );

                        // The PLAYER target sends the snapshot over this player's connection only;
                        // no other client receives it.
                        JujutsucraftaddonMod.PACKET_HANDLER.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            syncMsg
                        );

                        ctx.getSource().m_288197_(
                            () -> Component.m_237113_("§a[JJKUR] Opening server configuration menu..."),
                            false
                        );
                        // A result of 1 marks success; the non-player path below returns 0 after
                        // sending only an error.
                        return 1;
                    }

                    // Non-player sources get an error message
                    ctx.getSource().m_81352_(Component.m_237113_("§c[JJKUR] This command can only be used by a player!"));
                    return 0;
                })
                .then(Commands.m_82127_("reload")
                    .executes(ctx -> {
                        // Reads the config file back into the registry; no sync message is sent
                        // from this branch.
                        ServerConfigRegistry.load();
                        ctx.getSource().m_288197_(
                            () -> Component.m_237113_("§a[JJKUR] Server config reloaded from disk."),
                            true
                        );
                        return 1;
                    })
                )
                .then(Commands.m_82127_("reset")
                    .executes(ctx -> {
                        ServerConfigRegistry.resetToDefaults();
                        // Saving right after the reset writes the defaults to disk; without it, a
                        // later reload would bring back the values still in the file.
                        ServerConfigRegistry.save();
                        ctx.getSource().m_288197_(
                            () -> Component.m_237113_("§c[JJKUR] All config values reset to defaults!"),
                            true
                        );
                        return 1;
                    })
                )
                .then(Commands.m_82127_("save")
                    .executes(ctx -> {
                        ServerConfigRegistry.save();
                        ctx.getSource().m_288197_(
                            () -> Component.m_237113_("§a[JJKUR] Server config saved to disk."),
                            true
                        );
                        return 1;
                    })
                )
                .then(Commands.m_82127_("normalize")
                    .then(Commands.m_82127_("ct")
                        .executes(ctx -> {
                            // LinkedHashMap keeps insertion order, so keys are written back in the
                            // order the registry added them.
                            java.util.Map<String, Object> edited = new java.util.LinkedHashMap<>();
                            // The registry fills edited with the rescaled values for the CT Roll
                            // Rates category and returns n, the count shown in the feedback
                            // message.
                            int n = ServerConfigRegistry.normalizeRateCategoryIntoMap("CT Roll Rates", edited);
                            // Persist only edited keys
                            for (java.util.Map.Entry<String, Object> en : edited.entrySet()) {
                                ServerConfigRegistry.set(en.getKey(), en.getValue());
                            }
                            // Save comes after every set call so the file holds the rescaled
                            // values.
                            ServerConfigRegistry.save();
                            ctx.getSource().m_288197_(
                                () -> Component.m_237113_("§a[JJKUR] Normalized " + n + " CT rates to sum 100%"),
                                true
                            );
                            return 1;
                        })
                    )
                    .then(Commands.m_82127_("clan")
                        .executes(ctx -> {
                            // Same steps as the CT branch, applied to the Clan Rates category.
                            java.util.Map<String, Object> edited = new java.util.LinkedHashMap<>();
                            int n = ServerConfigRegistry.normalizeRateCategoryIntoMap("Clan Rates", edited);
                            for (java.util.Map.Entry<String, Object> en : edited.entrySet()) {
                                ServerConfigRegistry.set(en.getKey(), en.getValue());
                            }
                            ServerConfigRegistry.save();
                            ctx.getSource().m_288197_(
                                () -> Component.m_237113_("§a[JJKUR] Normalized " + n + " Clan rates to sum 100%"),
                                true
                            );
                            return 1;
                        })
                    )
                )
        );
    }
}
