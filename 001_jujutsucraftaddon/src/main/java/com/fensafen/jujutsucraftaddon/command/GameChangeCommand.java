/*
 * Provides the operator-only /jjkugamechange command tree, plus server lifecycle hooks for
 * GameChangeManager and PlayerCTOverrideManager. The bare command syncs the caller's values and
 * then asks their client to open the GameChange screen. reload and reset change the global values
 * and then resync every online player, and onPlayerLoggedIn covers players who join later. The
 * ct1, ct2 and clearct branches edit per-player overrides keyed by UUID. Server start and stop are
 * forwarded to both managers, always GameChangeManager first.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.OpenGameChangeScreenPacket;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.PlayerCTOverrideManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

@Mod.EventBusSubscriber
public class GameChangeCommand {

    /**
     * Builds the whole tree in one register call; every branch below hangs off the root literal.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                LiteralArgumentBuilder.<CommandSourceStack>literal("jjkugamechange")
                        .requires(s -> s.hasPermission(2))

                        // /jjkugamechange  → open the GUI screen for the executing player
                        .executes(ctx -> {
                            // getEntity is null for the console, and instanceof is false for null,
                            // so console use falls into the failure branch.
                            var entity = ctx.getSource().getEntity();
                            if (entity instanceof ServerPlayer p) {
                                // The sync is sent before the open-screen packet, so the values go
                                // out ahead of the request to show the screen.
                                GameChangeManager.syncToPlayer(p);
                                // The packet goes through the mod's channel on this player's
                                // network connection, in the server-to-client direction.
                                JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
                                        new OpenGameChangeScreenPacket(),
                                        p.connection.connection,
                                        NetworkDirection.PLAY_TO_CLIENT
                                );
                            } else {
                                ctx.getSource().sendFailure(Component.literal("§cMust be run by a player."));
                            }
                            // Returns 1 even after sendFailure, so the numeric result does not
                            // tell a non-player apart from a successful open.
                            return 1;
                        })

                        // /jjkugamechange reload  → reload and push to all players
                        .then(Commands.literal("reload")
                                .executes(ctx -> {
                                    // The reload happens first so the loop below pushes the
                                    // freshly loaded values. Only players online now are synced
                                    // here; later joiners get the values from onPlayerLoggedIn.
                                    GameChangeManager.reload();
                                    var server = ctx.getSource().getServer();
                                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                                        GameChangeManager.syncToPlayer(p);
                                    }
                                    // true sends the confirmation to other operators and the
                                    // server log as well as the sender.
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("§a[GameChange] Reloaded jjkugamechange.json"), true
                                    );
                                    return 1;
                                })
                        )

                        // /jjkugamechange reset  → reset all values and push to all players
                        .then(Commands.literal("reset")
                                .executes(ctx -> {
                                    // Same order as reload: change the values, then push them to
                                    // every online player so clients do not keep the old ones.
                                    GameChangeManager.resetAll();
                                    var server = ctx.getSource().getServer();
                                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                                        GameChangeManager.syncToPlayer(p);
                                    }
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("§e[GameChange] All values reset to vanilla"), true
                                    );
                                    return 1;
                                })
                        )

                        // /jjkugamechange ct1 set <player> <ctId>  → force CT1 for any player (op-only)
                        .then(Commands.literal("ct1")
                                .then(Commands.literal("set")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("ctId", IntegerArgumentType.integer(0, 999))
                                                        .executes(ctx -> {
                                                            var target = EntityArgument.getPlayer(ctx, "player");
                                                            int ct = IntegerArgumentType.getInteger(ctx, "ctId");
                                                            // The override is keyed by UUID, not player name, so
                                                            // the target must be online only when the command
                                                            // runs.
                                                            PlayerCTOverrideManager.setCt1Override(target.getUUID(), ct);
                                                            // The feedback lambda captures target and ct, so the
                                                            // message names the player and the exact id that was
                                                            // stored.
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal(
                                                                            "§a[GameChange] " + target.getName().getString()
                                                                                    + " CT1 forced to " + ct), true);
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.literal("clear")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> {
                                                    var target = EntityArgument.getPlayer(ctx, "player");
                                                    // Clearing reuses the same setter with -1, a value
                                                    // the set branch cannot produce because its range
                                                    // starts at 0.
                                                    PlayerCTOverrideManager.setCt1Override(target.getUUID(), -1);
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal(
                                                                    "§e[GameChange] " + target.getName().getString()
                                                                            + " CT1 override removed"), true);
                                                    return 1;
                                                })
                                        )
                                )
                        )

                        // /jjkugamechange ct2 set <player> <ctId>  → force CT2 for any player (op-only)
                        .then(Commands.literal("ct2")
                                .then(Commands.literal("set")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("ctId", IntegerArgumentType.integer(0, 999))
                                                        .executes(ctx -> {
                                                            // This mirrors the ct1 branch, but writes through
                                                            // setCt2Override, so CT1 and CT2 overrides are
                                                            // edited independently.
                                                            var target = EntityArgument.getPlayer(ctx, "player");
                                                            int ct = IntegerArgumentType.getInteger(ctx, "ctId");
                                                            PlayerCTOverrideManager.setCt2Override(target.getUUID(), ct);
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal(
                                                                            "§a[GameChange] " + target.getName().getString()
                                                                                    + " CT2 forced to " + ct), true);
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.literal("clear")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> {
                                                    var target = EntityArgument.getPlayer(ctx, "player");
                                                    // As with ct1, -1 passed to the CT2 setter is what
                                                    // this command uses to remove the override.
                                                    PlayerCTOverrideManager.setCt2Override(target.getUUID(), -1);
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal(
                                                                    "§e[GameChange] " + target.getName().getString()
                                                                            + " CT2 override removed"), true);
                                                    return 1;
                                                })
                                        )
                                )
                        )

                        // /jjkugamechange clearct <player>  → remove ALL CT overrides for a player
                        .then(Commands.literal("clearct")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            var target = EntityArgument.getPlayer(ctx, "player");
                                            // One call removes both slots for the player, instead
                                            // of two clear commands with -1.
                                            PlayerCTOverrideManager.clearAll(target.getUUID());
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal(
                                                            "§e[GameChange] " + target.getName().getString()
                                                                    + " all CT overrides removed"), true);
                                            return 1;
                                        })
                                )
                        )
        );
    }

    @SubscribeEvent
    public static void onServerStart(ServerStartingEvent event) {
        // GameChangeManager is started before PlayerCTOverrideManager, and both receive the server
        // instance being started.
        GameChangeManager.onServerStart(event.getServer());
        PlayerCTOverrideManager.onServerStart(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The login event exposes a Player, so the ServerPlayer check makes sure only server-side
        // players are synced. Each joining player then gets the current values even after a reload
        // or reset that happened while they were offline.
        if (event.getEntity() instanceof ServerPlayer sp) {
            GameChangeManager.syncToPlayer(sp);
        }
    }

    @SubscribeEvent
    public static void onServerStop(ServerStoppingEvent event) {
        // Both managers are told to stop in the same order they were started.
        GameChangeManager.onServerStop();
        PlayerCTOverrideManager.onServerStop();
    }
}
