/*
 * Registers a server command that takes a requester's UUID as one word and passes it, with the
 * command source's ServerPlayer as the accepter, to SwapWithYourVowManager.accept. It returns 1
 * when that call succeeds and 0 otherwise.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.bindingvow.SwapWithYourVowManager;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class JjkuAcceptSwapVowCommand {

    private JjkuAcceptSwapVowCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Any Throwable thrown while building or registering the command is caught and logged
        // below instead of leaving this event handler.
        try {
            event.getDispatcher().register(Commands
                .m_82127_("jjkuacceptswapvow")
                .then(Commands.m_82129_("requester", StringArgumentType.word())
                    .executes(context -> {
                        ServerPlayer accepter = context.getSource().m_81375_();
                        UUID requesterId;
                        try {
                            // word() stops at the first space. A malformed UUID makes fromString
                            // throw, and the command then returns 0 without sending the player any
                            // message.
                            requesterId = UUID.fromString(StringArgumentType.getString(context, "requester"));
                        } catch (IllegalArgumentException invalid) {
                            return 0;
                        }
                        return SwapWithYourVowManager.accept(accepter, requesterId) ? 1 : 0;
                    })));
        } catch (Throwable throwable) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR: Swap Vow command registration failed", throwable);
        }
    }
}
