/*
 * Registers the /enchain command, whose six subcommands each resolve the executing player and
 * delegate the real work to SukunaEnchainManager. propose also resolves a target player, and
 * status prints the manager's status line back to the player. For the action subcommands, the
 * boolean the manager returns becomes the Brigadier result, 1 for success and 0 otherwise. The
 * tree has no permission requirement, so every player can use it.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.bindingvow.enchain.SukunaEnchainManager;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /enchain <sub-command>
 *
 *   propose &lt;player&gt;  — offer an enchain bond to the target
 *   accept               — accept the pending proposal
 *   decline              — decline the pending proposal
 *   release              — dissolve your current enchain
 *   transfer             — attempt a transfer
 *   status               — show your current enchain status
 */
@Mod.EventBusSubscriber
public class EnchainCommand {

    /**
     * Private constructor because the class only carries static registration code.
     */
    private EnchainCommand() {}

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // There is no .requires here, unlike the other command trees, so players without operator
        // rights can run every subcommand.
        event.getDispatcher().register(Commands.literal("enchain")

            // /enchain propose <player>
            .then(Commands.literal("propose")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> {
                        // getPlayerOrException throws a command exception when the source is not a
                        // player, such as the console or a command block. That makes every
                        // /enchain subcommand player-only.
                        ServerPlayer self   = ctx.getSource().getPlayerOrException();
                        // EntityArgument.player() resolves exactly one online player; a name or
                        // selector matching none or several fails before this lambda runs.
                        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                        // This converts the manager's boolean into 1 or 0, so command blocks and
                        // /execute can see whether the proposal went through.
                        return SukunaEnchainManager.propose(self, target) ? 1 : 0;
                    })))

            // /enchain accept
            .then(Commands.literal("accept")
                .executes(ctx -> {
                    ServerPlayer self = ctx.getSource().getPlayerOrException();
                    return SukunaEnchainManager.accept(self) ? 1 : 0;
                }))

            // /enchain decline
            .then(Commands.literal("decline")
                .executes(ctx -> {
                    ServerPlayer self = ctx.getSource().getPlayerOrException();
                    return SukunaEnchainManager.decline(self) ? 1 : 0;
                }))

            // /enchain release
            .then(Commands.literal("release")
                .executes(ctx -> {
                    ServerPlayer self = ctx.getSource().getPlayerOrException();
                    return SukunaEnchainManager.release(self) ? 1 : 0;
                }))

            // /enchain transfer
            .then(Commands.literal("transfer")
                .executes(ctx -> {
                    ServerPlayer self = ctx.getSource().getPlayerOrException();
                    return SukunaEnchainManager.attemptTransfer(self) ? 1 : 0;
                }))

            // /enchain status
            .then(Commands.literal("status")
                .executes(ctx -> {
                    ServerPlayer self = ctx.getSource().getPlayerOrException();
                    // Passing false shows the text in chat rather than the action bar. status
                    // always returns 1 because it only reads state.
                    self.displayClientMessage(
                            Component.literal(SukunaEnchainManager.statusLine(self))
                                    .withStyle(ChatFormatting.AQUA), false);
                    return 1;
                }))
        );
    }
}
